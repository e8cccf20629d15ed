package dev.pridaria.flow.util;

import java.util.Map;
import java.util.SequencedMap;

/**
 * The first entry of an ordered map (a LinkedHashMap's eldest), read or removed; null when the map is empty.
 */
public final class PortCollections {
    private PortCollections() {
    }

    public static <K, V> Map.Entry<K, V> pollFirst(SequencedMap<K, V> map) {
        return map.pollFirstEntry();
    }

    public static <K, V> Map.Entry<K, V> first(SequencedMap<K, V> map) {
        return map.firstEntry();
    }
}

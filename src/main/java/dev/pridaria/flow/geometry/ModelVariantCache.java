/*
 * Caches one value per combination of a state object, the exact quad instances in order, and two
 * flags, and evicts the least recently used entries first. Keys compare the state and the quads by
 * identity, not by equals. On a miss, getOrCompute runs the supplier while holding the cache's
 * lock, then makes room before it stores the value. quadReferences holds the sum of the quad
 * counts of all held keys.
 */
package dev.pridaria.flow.geometry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Bounded least-recently-used cache of values derived from a state and the
 * identities of its quads. Both the entry count and the total number of held
 * quad references are limited.
 */
public final class ModelVariantCache<V> {
    private final int maxEntries;
    private final int maxQuadReferences;

    private static final class Key {
        private final Object state;
        private final Object[] quads;
        private final boolean seeThrough;
        private final boolean hidden;
        private final int hash;

        Key(Object state, List<?> quads, boolean seeThrough, boolean hidden) {
            // The state and every quad must be non-null. toArray copies the list, so later changes
            // to the caller's list do not alter the key.
            this.state = Objects.requireNonNull(state);
            this.quads = quads.toArray();
            this.seeThrough = seeThrough;
            this.hidden = hidden;
            // The hash is computed once from identity hashes, which matches equals comparing the
            // state and each quad with ==.
            int k = System.identityHashCode(state);
            k = 31 * k + Boolean.hashCode(seeThrough);
            k = 31 * k + Boolean.hashCode(hidden);
            for (Object quad : this.quads) {
                k = 31 * k + System.identityHashCode(Objects.requireNonNull(quad));
            }
            this.hash = k;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (!(other instanceof Key key)
                    || state != key.state
                    || seeThrough != key.seeThrough
                    || hidden != key.hidden
                    || quads.length != key.quads.length) return false;
            for (int i = 0; i < quads.length; ++i) {
                if (quads[i] != key.quads[i]) return false;
            }
            return true;
        }
    }

    /**
     * With access order enabled, each hit moves its key to the end, so iteration starts at the
     * least recently used key.
     */
    private final LinkedHashMap<Key, V> entries = new LinkedHashMap<>(16, 0.75F, true);
    private int quadReferences;

    public ModelVariantCache(int maxEntries, int maxQuadReferences) {
        if (maxEntries < 1 || maxQuadReferences < 1) {
            throw new IllegalArgumentException("Invalid variant cache limits");
        }
        this.maxEntries = maxEntries;
        this.maxQuadReferences = maxQuadReferences;
    }

    public synchronized V getOrCompute(
        Object state, List<?> quads, boolean seeThrough, boolean hidden, Supplier<V> create
    ) {
        Key key = new Key(state, quads, seeThrough, hidden);
        V known = entries.get(key);
        if (known != null) return known;
        V value = Objects.requireNonNull(create.get());
        // A key with more quads than the whole budget can never fit, so its value is returned
        // uncached and nothing is evicted.
        if (key.quads.length > maxQuadReferences) {
            return value;
        }
        // Evicts from the oldest end until both limits allow the new key. Subtracting the key's
        // length from the limit instead of adding it to quadReferences keeps the values in range.
        // Example: limit 100, 90 held, 20 new, so eviction runs until at most 80 remain.
        while (!entries.isEmpty()
                && (entries.size() >= maxEntries
                        || quadReferences > maxQuadReferences - key.quads.length)) {
            Iterator<Key> iterator = entries.keySet().iterator();
            Key oldest = iterator.next();
            iterator.remove();
            quadReferences -= oldest.quads.length;
        }
        entries.put(key, value);
        quadReferences += key.quads.length;
        return value;
    }

    public synchronized int size() {
        return entries.size();
    }

    public synchronized int quadReferences() {
        return quadReferences;
    }

    public synchronized void clear() {
        entries.clear();
        quadReferences = 0;
    }

}

/*
 * Caches pixel arrays by key under a byte limit, counting four bytes per int and evicting the
 * least recently used entries first; every method holds the instance lock.
 */
package dev.pridaria.flow.geometry;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

public final class ModelTextureSources<K> {
    private final long limit;
    /**
     * Access order puts the least recently read or written entry first in iteration.
     */
    private final LinkedHashMap<K,int[]> images = new LinkedHashMap<>(16, .75f, true);
    private long bytes;

    public ModelTextureSources(long byteLimit) {
        if (byteLimit < 1) throw new IllegalArgumentException();
        limit = byteLimit;
    }

    public synchronized void put(K key, int[] pixels) {
        Objects.requireNonNull(key); Objects.requireNonNull(pixels);
        // An array larger than the whole limit is dropped without touching any existing entry for
        // the key.
        long cost = 4L * pixels.length; if (cost > limit) return;
        int[] old = images.remove(key); if (old != null) bytes -= 4L * old.length;
        while (bytes > limit - cost) { Iterator<int[]> oldest = images.values().iterator(); bytes -= 4L * oldest.next().length; oldest.remove(); }
        images.put(key, pixels); bytes += cost;
    }
    public synchronized int[] get(K key) { return images.get(key); }
    public synchronized long bytes() { return bytes; }
    public synchronized void clear() { images.clear(); bytes = 0; }
}

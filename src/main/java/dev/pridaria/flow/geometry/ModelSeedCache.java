/*
 * Keeps weak references to values keyed by position, each valid only while the state, model and
 * seed it was stored with are the same objects. At most capacity positions are held, in
 * least-recently-used order, and the map empties whenever a different level is passed.
 */
package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;

import java.lang.ref.WeakReference;

public final class ModelSeedCache<T> {
    private record Entry<T>(
        Object state,
        Object model,
        long seed,
        WeakReference<T> value
    ) {
    }

    private final int capacity;
    private final Long2ObjectLinkedOpenHashMap<Entry<T>> entries = new Long2ObjectLinkedOpenHashMap<>(32);
    private WeakReference<Object> world = new WeakReference<>(null);

    public ModelSeedCache(int capacity) {
        if (capacity < 1) {
            throw new IllegalArgumentException("Positive capacity required");
        }
        this.capacity = capacity;
    }

    private void world(Object level) {
        // Levels are compared by identity; any other level, or the old one having been collected,
        // clears every entry.
        if (world.get() != level) {
            entries.clear();
            world = new WeakReference<>(level);
        }
    }

    public synchronized T get(
        Object level,
        long position,
        Object state,
        Object model,
        long seed
    ) {
        world(level);
        Entry<T> entry = entries.getAndMoveToLast(position);
        if (entry == null) {
            return null;
        }
        // State and model must be the same instances, not merely equal ones; a mismatch drops the
        // entry.
        if (entry.state != state || entry.model != model || entry.seed != seed) {
            entries.remove(position);
            return null;
        }
        // A value already collected also drops its entry, and the call returns null.
        T value = entry.value.get();
        if (value == null) {
            entries.remove(position);
        }
        return value;
    }

    public synchronized void put(
        Object level,
        long position,
        Object state,
        Object model,
        long seed,
        T value
    ) {
        world(level);
        if (value == null) {
            return;
        }
        entries.putAndMoveToLast(position, new Entry<>(state, model, seed, new WeakReference<>(value)));
        if (entries.size() > capacity) {
            // The first key is the least recently read or written, because get and put move keys
            // to the end.
            entries.removeFirst();
        }
    }

    public synchronized void clear() {
        entries.clear();
        world.clear();
    }

    synchronized int size() {
        return entries.size();
    }
}

/*
 * Maps live objects, compared by identity, to values through weak keys, keeping at most maximum
 * entries in access order. get, put and size first drain the reference queue, dropping entries
 * whose owner was collected, and put then evicts from the least recently used end.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

/// Bounded weak identity map with least-recently-used eviction.
/// Entries never retain owner objects. Not thread-safe.
public final class ModelWeakRevisionOwners<V> {
    private final int maximum;

    private static final class Key extends WeakReference<Object> {
        /**
         * Fixed at construction so a key keeps its bucket after its referent is cleared and drain
         * can still find it.
         */
        final int hash;

        Key(final Object owner, final ReferenceQueue<Object> queue) {
            super(owner, queue);
            this.hash = System.identityHashCode(owner);
        }

        @Override
        public int hashCode() {
            return this.hash;
        }

        @Override
        public boolean equals(final Object other) {
            // The identity match lets drain remove a cleared key; otherwise both referents must be
            // live and the same object.
            if (this == other) {
                return true;
            }
            final Object owner = get();
            return owner != null && other instanceof Key key && owner == key.get();
        }
    }

    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    /**
     * Access order moves an entry to the end on get and put, so iteration starts at the least
     * recently used.
     */
    private final LinkedHashMap<Key, V> index = new LinkedHashMap<>(16, 0.75f, true);

    public ModelWeakRevisionOwners(final int maximum) {
        if (maximum <= 0) {
            throw new IllegalArgumentException("maximum");
        }
        this.maximum = maximum;
    }

    private void drain() {
        for (Reference<?> dead = queue.poll(); dead != null; dead = queue.poll()) {
            index.remove(dead);
        }
    }

    public V get(final Object owner) {
        Objects.requireNonNull(owner);
        try {
            drain();
            // A lookup key has no queue, so it is never enqueued.
            return index.get(new Key(owner, null));
        } finally {
            // Keeps owner reachable until the lookup ends, so it cannot be cleared mid-comparison.
            Reference.reachabilityFence(owner);
        }
    }

    /// Replaces and promotes one live owner, evicting in exact least-recent order.
    public void put(final Object owner, final V value) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(value);
        try {
            drain();
            // For an owner already present, the map keeps its existing key and replaces only the
            // value.
            index.put(new Key(owner, this.queue), value);
            while (index.size() > this.maximum) {
                final Iterator<Key> first = index.keySet().iterator();
                first.next();
                first.remove();
            }
        } finally {
            Reference.reachabilityFence(owner);
        }
    }

    public void clear() {
        index.clear();
        while (queue.poll() != null) {
            // Drain enqueued reference objects after clearing the index.
        }
    }

    public int size() {
        drain();
        return index.size();
    }
}

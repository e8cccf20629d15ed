package dev.pridaria.flow.util;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

/**
 * A small memoization table keyed by owner identity rather than value equality.
 *
 * <p>Keys are held through weak references, so an entry is dropped once its owner has
 * been collected.</p>
 *
 * @param <K> the owner type
 * @param <V> the cached value; a factory returning {@code null} caches nothing
 */
public final class WeakIdentityCache<K, V> {
	private static final class Key<K> extends WeakReference<K> {
		private final int hash;

		Key(K owner, ReferenceQueue<K> queue) {
			super(owner, queue);
			// Fixed now so the hash survives clearing of the referent and drain can still find the
			// dead key.
			this.hash = System.identityHashCode(owner);
		}

		@Override
		public int hashCode() {
			return hash;
		}

		@Override
		public boolean equals(Object other) {
			// Self-equality lets a cleared key match its own entry; it equals no other key.
			if (this == other) return true;
			Object owner = get();
			return owner != null && other instanceof Key<?> key && owner == key.get();
		}
	}

	private final ReferenceQueue<K> queue = new ReferenceQueue<>();
	private final Map<Key<K>, V> values = new HashMap<>();

	/**
	 * Returns the owner's cached value, or {@code null} if there is none.
	 */
	public synchronized V get(K owner) {
		Objects.requireNonNull(owner);
		try {
			drain();
			// A probe with no queue is never enqueued.
			return values.get(new Key<>(owner, null));
		} finally {
			// Keeps the owner reachable until the lookup ends, so its stored key cannot be cleared
			// midway.
			Reference.reachabilityFence(owner);
		}
	}

	/**
	 * Returns the owner's cached value, computing it outside the lock on a miss. If
	 * another thread stored a value first, that value is returned instead.
	 */
	public V computeIfAbsent(K owner, Function<? super K, ? extends V> factory) {
		Objects.requireNonNull(owner);
		Objects.requireNonNull(factory);

		try {
			synchronized (this) {
				drain();
				V present = values.get(new Key<>(owner, null));
				if (present != null) return present;
			}

			// Runs unlocked, so racing threads may each call the factory; putIfAbsent keeps the
			// first stored value.
			V value = factory.apply(owner);
			if (value == null) return null;

			synchronized (this) {
				V raced = values.putIfAbsent(new Key<>(owner, queue), value);
				return raced != null ? raced : value;
			}
		} finally {
			Reference.reachabilityFence(owner);
		}
	}

	synchronized int size() {
		drain();
		return values.size();
	}

	private void drain() {
		for (Reference<? extends K> dead = queue.poll(); dead != null; dead = queue.poll()) {
			values.remove(dead);
		}
	}
}

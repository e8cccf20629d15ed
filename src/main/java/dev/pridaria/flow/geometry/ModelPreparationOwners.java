/*
 * Maps each owner, by identity, to one stable token object. Keys hold owners weakly and enqueue
 * when cleared, and token drains that queue before each lookup so entries of collected owners
 * disappear.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

/// Hands out one token per owner, keyed by identity and holding the owner only weakly.
public final class ModelPreparationOwners {
	private static final class Key extends WeakReference<Object> {
		/**
		 * The stored hash keeps a cleared key in its bucket; a cleared key equals only itself, so
		 * remove still finds it.
		 */
		final int hash;

		Key(Object owner, ReferenceQueue<Object> queue) {
			super(owner, queue);
			hash = System.identityHashCode(owner);
		}

		@Override public int hashCode() { return hash; }
		@Override public boolean equals(Object other) {
			return this == other || other instanceof Key key && get() != null && get() == key.get();
		}
	}

	/**
	 * A reused lookup key that spares a weak reference per query; HashMap calls its equals against
	 * stored keys.
	 */
	private static final class Probe {
		Object owner;
		int hash;

		@Override public int hashCode() { return hash; }
		@Override public boolean equals(Object other) { return other instanceof Key key && key.get() == owner; }
	}

	private final ReferenceQueue<Object> collected = new ReferenceQueue<>();
	private final Map<Key, Object> tokens = new HashMap<>();
	private final Probe probe = new Probe();

	public Object token(Object owner) {
		if (owner == null) return null;
		Reference<?> dead;
		while ((dead = collected.poll()) != null) tokens.remove(dead);
		probe.owner = owner; probe.hash = System.identityHashCode(owner);
		Object old;
		try {
			old = tokens.get(probe);
		} finally {
			// The shared probe must not keep the owner reachable.
			probe.owner = null;
		}
		if (old != null) return old;
		var added = new Object();
		tokens.put(new Key(owner, collected), added);
		return added;
	}

	public void clear() {
		tokens.clear();
		while (collected.poll() != null) {}
	}

	public int size() { return tokens.size(); }
}

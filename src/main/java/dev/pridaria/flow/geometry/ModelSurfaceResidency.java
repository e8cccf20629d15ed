package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;

/**
 * Pin-aware recency set for reusable surface data.
 *
 * <p>The policy tracks keys and slots only. The caller owns the memory behind
 * {@link Lease#slot()}.</p>
 *
 * @param <K> stable surface identity
 */
public final class ModelSurfaceResidency<K> {

	public static final class Lease<K> {
		private final K key;
		private final int slot;
		private int pins;

		Lease(K key, int slot) {
			this.key = key;
			this.slot = slot;
			this.pins = 1;
		}

		public K key() {
			return key;
		}

		public int slot() {
			return slot;
		}

		public int pins() {
			return pins;
		}
	}

	/**
	 * Access order: get and put move a key to the end, so iteration starts at the least recently
	 * reserved.
	 */
	private final LinkedHashMap<K, Lease<K>> entries = new LinkedHashMap<>(16, 0.75f, true);
	private final Lease<K>[] slots;
	private int pinned;

	@SuppressWarnings("unchecked")
	public ModelSurfaceResidency(int slots) {
		if (slots <= 0) throw new IllegalArgumentException("Positive slot count required");
		this.slots = new Lease[slots];
	}

	/**
	 * Pins a resident key, or binds a free slot or the least-recent unpinned one.
	 *
	 * @return the lease, or null when every slot is pinned
	 */
	public Lease<K> reserve(K key) {
		Objects.requireNonNull(key);
		Lease<K> old = entries.get(key);
		if (old != null) {
			// pinned counts leases with at least one pin, not pins.
			if (old.pins++ == 0) pinned++;
			return old;
		}
		if (pinned == slots.length) return null;

		// Slots 0..size-1 are the ones in use, because a removal either reuses its slot at once or
		// clears everything. So size is the next free slot until all are taken.
		int slot = entries.size();
		if (slot == slots.length) {
			Iterator<Lease<K>> iterator = entries.values().iterator();
			// An unpinned lease must exist here, since fewer than all slots are pinned.
			while (iterator.hasNext()) {
				Lease<K> evicted = iterator.next();
				if (evicted.pins <= 0) {
					slot = evicted.slot;
					iterator.remove();
					break;
				}
			}
		}
		Lease<K> added = new Lease<>(key, slot);
		// Overwriting the slot makes the evicted lease stale, so releasing it throws.
		slots[slot] = added;
		entries.put(key, added);
		pinned++;
		return added;
	}

	/**
	 * Unpins a lease. A stale or doubled release throws rather than unpinning
	 * another key's slot.
	 */
	public void release(Lease<K> lease) {
		if (lease == null) return;
		if (slots[lease.slot] != lease || lease.pins <= 0) {
			throw new IllegalStateException("Unowned surface lease");
		}
		if (--lease.pins == 0) pinned--;
	}

	public int size() {
		return entries.size();
	}

	/**
	 * Leases handed out before clearing become stale, and releasing one throws.
	 */
	public void clear() {
		entries.clear();
		Arrays.fill(slots, null);
		pinned = 0;
	}
}

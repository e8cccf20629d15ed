/*
 * Memoises encoded pigment tile snapshots per merged quad list and draw alpha, holding each list
 * only weakly so that a collected list drops its entry. get drains dead keys from the reference
 * queue and probes the map with one reusable Lookup. On a miss it encodes, rejects snapshots too
 * big for the cap, evicts least recently used entries until the new one fits, and stores it under
 * a new Key. bytes equals baseBytes plus the sizes of the live entries. Methods that touch the map
 * or the shared Lookup are synchronized.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Bounded memoisation of encoded pigment tiles for the exact same merged quad
 * list. Keys hold the source list weakly and compare it by reference together
 * with the alpha float bits. Capacity is bounded by bytes and entry count;
 * snapshots too large for the cap are returned without being cached.
 */
public final class ModelPigmentTileCache {
	/**
	 * Fixed per-entry overhead added to each snapshot's own retained size.
	 */
	private static final long ENTRY_BYTES = 192;
	private static final class Key extends WeakReference<List<ModelBloodMesh.Quad>> {
		final int alpha, hash;
		Key(List<ModelBloodMesh.Quad> source, int alpha, ReferenceQueue<List<ModelBloodMesh.Quad>> queue) {
			super(source, queue);
			this.alpha = alpha;
			// The hash is computed once, while the list is still reachable, so a key whose
			// referent has been cleared keeps its bucket and drain can still remove it.
			hash = hash(source, alpha);
		}
		@Override public int hashCode() { return hash; }
		@Override public boolean equals(Object object) {
			// Identity is checked first so that a cleared key still equals itself; without this,
			// entries.remove in drain could not find dead keys.
			if (this == object) return true;
			List<ModelBloodMesh.Quad> source = get();
			if (source == null) return false;
			if (object instanceof Key key) return alpha == key.alpha && source == key.get();
			return object instanceof Lookup lookup && alpha == lookup.alpha && source == lookup.source;
		}
	}
	/**
	 * Mutable probe reused for every lookup instead of allocating a Key; HashMap calls the probe's
	 * equals, which matches only a live Key holding the same list instance.
	 */
	private static final class Lookup {
		List<ModelBloodMesh.Quad> source;
		int alpha, hash;
		void set(List<ModelBloodMesh.Quad> source, int alpha) {
			this.source = source;
			this.alpha = alpha;
			hash = hash(source, alpha);
		}
		@Override public int hashCode() { return hash; }
		@Override public boolean equals(Object object) {
			return object instanceof Key key && alpha == key.alpha && source == key.get();
		}
	}
	private record Entry(ModelPigmentTiles.Snapshot snapshot, long bytes) {}
	private final long byteCap, baseBytes;
	private final int entryCap;
	private final ReferenceQueue<List<ModelBloodMesh.Quad>> dead = new ReferenceQueue<>();
	private final LinkedHashMap<Key, Entry> entries = new LinkedHashMap<>(16, 0.75F, true);
	private final Lookup lookup = new Lookup();
	private long bytes, hits, misses, evictions, rejected;

	public ModelPigmentTileCache() { this(32L << 20); }

	public ModelPigmentTileCache(long byteCap) {
		if (byteCap < 0 || byteCap > (32L << 20)) throw new IllegalArgumentException("Byte cap must be 0..32MiB");
		this.byteCap = byteCap;
		// One entry per KiB of cap, between 1 and 128 entries.
		entryCap = (int) Math.min(128, Math.max(1, byteCap / 1024));
		// Smallest power of two above the table size entryCap needs at load factor 0.75. With the
		// default 32 MiB cap, entryCap is 128, 128*4/3+2 = 172, capacity is 256 and baseBytes is
		// 280 + 2048 = 2328.
		int capacity = 1;
		while (capacity < entryCap * 4 / 3 + 2) capacity *= 2;
		// Fixed overhead of the cache itself plus its hash table buckets.
		baseBytes = Math.min(byteCap, 280L + 8L * capacity);
		bytes = baseBytes;
	}

	public synchronized ModelPigmentTiles.Snapshot get(List<ModelBloodMesh.Quad> immutableMerged, float drawAlpha) {
		Objects.requireNonNull(immutableMerged, "Immutable merged list");
		drain();
		// Raw float bits make the alpha match exact, so 0.0f and -0.0f, or NaNs with different
		// payloads, are separate keys.
		int alpha = Float.floatToRawIntBits(drawAlpha);
		lookup.set(immutableMerged, alpha);
		Entry found;
		// Clearing the probe's source in finally keeps the cache from holding the caller's list
		// strongly after the call.
		try { found = entries.get(lookup); } finally { lookup.source = null; }
		if (found != null) {
			hits++;
			return found.snapshot;
		}
		misses++;
		// The encoder is given the room left under the cap for one entry, which is zero when the
		// cap is at or below baseBytes plus ENTRY_BYTES.
		ModelPigmentTiles.Snapshot snapshot = ModelPigmentTiles.encode(immutableMerged, drawAlpha,
				Math.max(0, byteCap - baseBytes - ENTRY_BYTES));
		long entryBytes = snapshot.retainedBytes() + ENTRY_BYTES;
		// A snapshot that cannot fit even in an empty cache is returned uncached and counted in
		// rejected, so each later get for the same list and alpha misses and encodes again.
		if (entryBytes > byteCap - baseBytes) { rejected++; return snapshot; }
		// Eviction starts from the least recently used end, and evicted snapshots are simply
		// dropped; since entryBytes passed the check above, emptying the map always leaves room.
		while ((bytes + entryBytes > byteCap || entries.size() >= entryCap) && !entries.isEmpty()) {
			Iterator<Map.Entry<Key, Entry>> oldest = entries.entrySet().iterator();
			Map.Entry<Key, Entry> eldest = oldest.next();
			bytes -= eldest.getValue().bytes;
			oldest.remove();
			evictions++;
		}
		// The Key is registered with the queue, so collection of the list enqueues it for drain.
		entries.put(new Key(immutableMerged, alpha, dead), new Entry(snapshot, entryBytes));
		bytes += entryBytes;
		return snapshot;
	}

	public synchronized void clear() {
		entries.clear();
		bytes = baseBytes;
		lookup.source = null;
		// Pending dead keys are discarded without lookups because the map is already empty; the
		// hit, miss, eviction and rejection counts are kept.
		while (dead.poll() != null) {}
	}

	public synchronized long retainedBytes() { drain(); return bytes; }
	public synchronized int size() { drain(); return entries.size(); }
	public long byteCap() { return byteCap; }
	public synchronized long hits() { return hits; }
	public synchronized long misses() { return misses; }
	public synchronized long evictions() { return evictions; }
	public synchronized long rejected() { return rejected; }

	/** Clears entries whose key/source list has been collected. */
	private void drain() {
		// remove finds nothing when the key's entry was already evicted or cleared before its list
		// was collected.
		for (Key key; (key = (Key) dead.poll()) != null;) {
			Entry stale = entries.remove(key);
			if (stale != null) bytes -= stale.bytes;
		}
	}

	private static int hash(Object source, int alpha) {
		// The identity hash matches the reference equality used by both Key and Lookup, and
		// unequal pairs that share a hash are told apart by equals.
		return 31 * System.identityHashCode(source) + alpha;
	}
}

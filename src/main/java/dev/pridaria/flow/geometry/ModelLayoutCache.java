/*
 * Keeps values in two least-recently-used maps. One holds entries whose declared size fits the
 * regular budget, the other holds larger entries under its own byte budget, and the entry limit
 * counts both maps together. put first retires any earlier value under the same key, then evicts
 * the oldest entries until there is room, then inserts. Every value removed this way goes to the
 * eviction callback, except a value replaced by itself. get looks in the large map first, and a
 * successful lookup refreshes that entry's recency. The class does no locking of its own.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortCollections;

import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.function.Consumer;

/**
 * A size-bounded LRU cache. Regular and over-threshold entries live in
 * separate access-ordered maps with separate byte budgets and a shared entry
 * limit; displaced values are handed to the eviction callback.
 */
public final class ModelLayoutCache<K, V> {
	/**
	 * Preset of 128 entries, a 4 MiB regular budget and an 8 MiB large budget, so any entry above
	 * 4 MiB goes to the large map.
	 */
	public static <K, V> ModelLayoutCache<K, V> battleWorkingSet(Consumer<V> evicted) {
		return new ModelLayoutCache<>(128, 4L << 20, 8L << 20, evicted);
	}

	private final int maxEntries;
	private final long regularLimit, largeLimit;
	private final Consumer<V> evicted;
	private record Entry<V>(V value, long bytes) {}
	private final LinkedHashMap<K, Entry<V>> regular = new LinkedHashMap<>(16, 0.75F, true);
	private final LinkedHashMap<K, Entry<V>> large = new LinkedHashMap<>(4, 0.75F, true);
	/**
	 * Each byte total is the sum of the bytes recorded in that map's entries; the hit, miss and
	 * eviction counters are never reset, not even by clear.
	 */
	private long regularBytes, largeBytes, hits, misses, evictions;

	public ModelLayoutCache(int maxEntries, long regularLimit, long largeLimit, Consumer<V> evicted) {
		// largeLimit may equal regularLimit, in which case nothing can reach the large map,
		// because put rejects any size above largeLimit.
		if (maxEntries < 1 || regularLimit < 1 || largeLimit < regularLimit) throw new IllegalArgumentException("Invalid layout cache limits");
		this.maxEntries = maxEntries;
		this.regularLimit = regularLimit;
		this.largeLimit = largeLimit;
		this.evicted = Objects.requireNonNull(evicted);
	}

	public V get(K key) {
		// A miss returns null and counts toward cacheMisses; a hit also marks the entry as most
		// recently used within its map.
		Entry<V> entry = large.get(key);
		if (entry == null) entry = regular.get(key);
		if (entry == null) misses++; else hits++;
		return entry == null ? null : entry.value();
	}

	/** Stores a mandatory buffer and an optional buffer against one budget. */
	public boolean putWithOptionalBytes(K key, V value, long requiredBytes, long optionalBytes) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		if (requiredBytes < 1 || optionalBytes < 0) throw new IllegalArgumentException("Invalid retained size");
		if (requiredBytes > largeLimit) return false;
		// The subtraction cannot overflow because requiredBytes lies between 1 and largeLimit
		// here. If both buffers together exceed largeLimit, the value is still stored, sized so
		// that it lands in the large map, yet the method reports false. Example: with limits of 4
		// MiB and 8 MiB, 1 MiB required plus 8 MiB optional is stored as 4 MiB + 1 bytes.
		if (optionalBytes > largeLimit - requiredBytes) {
			long retained = regularLimit < largeLimit ? Math.max(requiredBytes, regularLimit + 1) : requiredBytes;
			put(key, value, retained);
			return false;
		}
		return put(key, value, requiredBytes + optionalBytes);
	}

	public boolean put(K key, V value, long retainedBytes) {
		Objects.requireNonNull(key);
		Objects.requireNonNull(value);
		if (retainedBytes < 1) throw new IllegalArgumentException("Invalid retained size");
		if (retainedBytes > largeLimit) return false;
		// If the key held a different value, retire it; replacing it with the same value is ordinary reuse.
		removePrevious(large, key, value, true);
		// Both maps are checked because the key's earlier size may have placed it in the other
		// map; its bytes are subtracted before any budget check below.
		removePrevious(regular, key, value, false);
		// Older large entries are evicted until the new size fits the large budget. The entry
		// limit is then met by evicting regular entries first, and large ones only once no regular
		// entry remains.
		if (retainedBytes > regularLimit) {
			while (!large.isEmpty() && largeBytes > largeLimit - retainedBytes) removeOldest(true);
			while (size() >= maxEntries) removeOldest(regular.isEmpty());
			large.put(key, new Entry<>(value, retainedBytes));
			largeBytes += retainedBytes;
		} else {
			// Only regular entries are evicted for a regular insert, so if the entry limit is
			// still reached afterwards, every remaining entry is large.
			while (!regular.isEmpty()
					&& (size() >= maxEntries || regularBytes > regularLimit - retainedBytes)) removeOldest(false);
			// In that case the insert is refused, unless the limit is one, when the single large
			// entry gives way; a refused insert has already retired the key's earlier value.
			if (size() >= maxEntries) {
				if (maxEntries != 1) return false;
				removeOldest(true);
			}
			regular.put(key, new Entry<>(value, retainedBytes));
			regularBytes += retainedBytes;
		}
		return true;
	}

	private void removePrevious(LinkedHashMap<K, Entry<V>> map, K key, V replacement, boolean isLarge) {
		Entry<V> prior = map.remove(key);
		if (prior == null) return;
		if (isLarge) largeBytes -= prior.bytes(); else regularBytes -= prior.bytes();
		if (prior.value() != replacement) {
			evictions++;
			evicted.accept(prior.value());
		}
	}

	private void removeOldest(boolean isLarge) {
		// Callers reach this only when the chosen map is non-empty, and in an access-ordered
		// LinkedHashMap the first entry is the least recently used.
		var first = PortCollections.pollFirst(isLarge ? large : regular);
		Entry<V> value = first.getValue();
		if (isLarge) largeBytes -= value.bytes(); else regularBytes -= value.bytes();
		evictions++;
		evicted.accept(value.value());
	}

	public int size() { return regular.size() + large.size(); }
	public long retainedBytes() { return regularBytes + largeBytes; }
	public long cacheHits() { return hits; }
	public long cacheMisses() { return misses; }
	public long evictionCount() { return evictions; }

	/** Forgets cached values without passing them to the eviction callback. */
	public void clear() { regular.clear(); large.clear(); regularBytes = 0; largeBytes = 0; }

	/** Passes every cached value to the eviction callback, then clears the cache. */
	public void invalidate() {
		// Values passed to the callback here do not add to evictionCount.
		for (Entry<V> entry : regular.values()) evicted.accept(entry.value());
		for (Entry<V> entry : large.values()) evicted.accept(entry.value());
		clear();
	}
}

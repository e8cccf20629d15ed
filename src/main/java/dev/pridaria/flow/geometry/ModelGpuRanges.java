/*
 * Hands out and takes back contiguous primitive ranges within a fixed capacity. The free map is
 * keyed by run start, with run length as value. Allocation is first fit in ascending start order
 * and splits the chosen run. Release checks the range against its neighbouring free runs and
 * merges it with adjacent ones, so free runs never touch.
 */
package dev.pridaria.flow.geometry;

import java.util.Map;
import java.util.TreeMap;

/** Allocates primitive ranges in one bounded GPU-buffer domain. */
public final class ModelGpuRanges {
	private final int capacity;
	private final TreeMap<Integer, Integer> free = new TreeMap<>();

	public ModelGpuRanges(int capacity) {
		if (capacity <= 0) throw new IllegalArgumentException("capacity");
		this.capacity = capacity;
		free.put(0, capacity);
	}

	public int allocate(int primitiveCount) {
		if (primitiveCount <= 0 || primitiveCount > capacity) return -1;
		for (Map.Entry<Integer, Integer> entry : free.entrySet()) {
			if (entry.getValue() < primitiveCount) continue;
			int start = entry.getKey();
			int remaining = entry.getValue() - primitiveCount;
			// Removed and returned at once, so the iteration never continues over the changed map.
			free.remove(start);
			if (remaining != 0) free.put(start + primitiveCount, remaining);
			return start;
		}
		return -1;
	}

	public void release(int start, int primitiveCount) {
		if (start < 0 || primitiveCount <= 0 || (long) start + primitiveCount > capacity) {
			throw new IllegalArgumentException("range");
		}
		Map.Entry<Integer, Integer> previous = free.floorEntry(start);
		Map.Entry<Integer, Integer> next = free.ceilingEntry(start);
		// Rejects overlap with free space. For example, with free {10→5}, releasing start 12 fails
		// because 10 + 5 > 12.
		if (previous != null && (long) previous.getKey() + previous.getValue() > start
			|| next != null && (long) start + primitiveCount > next.getKey()) {
			throw new IllegalStateException("released interval overlaps free space");
		}
		if (previous != null && previous.getKey() + previous.getValue() == start) {
			int previousStart = previous.getKey();
			primitiveCount += previous.getValue();
			free.remove(previousStart);
			start = previousStart;
		}
		// Re-read after the merge because start may have moved. For example, free {0→4, 8→2}
		// followed by release(4, 4) leaves {0→10}.
		next = free.ceilingEntry(start);
		if (next != null && (long) start + primitiveCount == next.getKey()) {
			primitiveCount += next.getValue();
			free.remove(next.getKey());
		}
		free.put(start, primitiveCount);
	}
}

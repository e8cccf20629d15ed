package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * Blood that arrived in another inventory carries its existing seeds, strengths and stamps. A
 * merge therefore keeps the stronger mark for every seed and colour pair instead of inventing
 * replacement colours or resetting the stack's age. At most 16384 marks are kept.
 */
public final class StackBlood {
	private StackBlood() {}

	public static BloodStains merge(BloodStains dstStains, int dstCount, BloodStains incomingStains, int incomingCount) {
		if (incomingCount <= 0) return dstStains;
		if (dstCount <= 0) return incomingStains;
		// This is the item count of whichever side has no stains, or 0 when both are stained.
		// Clean items water down the merged blood.
		int existingCount = dstStains.isEmpty() ? dstCount : incomingStains.isEmpty() ? incomingCount : 0;
		// Ten or more clean items wipe the merged stack.
		if (existingCount >= 10) return BloodStains.EMPTY;
		LinkedHashMap<Pixel, BloodStains.Mark> marks = new LinkedHashMap<>();
		// Destination marks go in first, so they stay ahead of incoming ones, and trimming takes
		// from the end.
		for (BloodStains.Mark existing : dstStains.marks())
			marks.put(new Pixel(existing.seed(), existing.color()), existing);
		for (BloodStains.Mark mark : incomingStains.marks())
			marks.merge(new Pixel(mark.seed(), mark.color()), mark, (a, b) -> a.strength() >= b.strength() ? a : b);
		// Marks past the cap are dropped from the end, incoming ones first.
		List<BloodStains.Mark> bounded = marks.values().stream().limit(16384L).toList();
		return clean(new BloodStains(bounded), existingCount);
	}

	/** Removes a tenth of the total strength per clean item, trimming from the last marks. */
	public static BloodStains clean(BloodStains stains, int employment) {
		if (employment <= 0 || stains.isEmpty()) return stains;
		// The budget is the total strength kept. For example, a total of 50 with 3 clean items
		// keeps 50 × 7 / 10 = 35.
		int budget = stains.marks().stream().mapToInt(BloodStains.Mark::strength).sum() * (10 - Math.min(10, employment)) / 10;
		if (budget == 0) return BloodStains.EMPTY;
		ArrayList<BloodStains.Mark> dirt = new ArrayList<>();
		for (BloodStains.Mark existing : stains.marks()) {
			if (budget <= 0) break;
			// The last kept mark is cut down to the remaining budget, and every later mark is
			// dropped.
			int strength = Math.min(budget, existing.strength());
			dirt.add(strength == existing.strength() ? existing : new BloodStains.Mark(existing.seed(),
					existing.color(), strength, existing.place(), existing.depositedAt(), existing.approach()));
			budget -= strength;
		}
		return new BloodStains(dirt);
	}

	private record Pixel(long seed, int color) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Pixel that && (seed == that.seed && color == that.color);
		}

		@Override
		public int hashCode() {
			return (int) (seed ^ seed >>> 32) * 31 + color;
		}
	}
}

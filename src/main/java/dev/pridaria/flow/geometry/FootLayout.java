package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;

/** Chooses physical contact patches from the horizontal footprint of each model part. */
public final class FootLayout {
	/** Vertical tolerance from the lowest point within which a vertex counts as touching the ground. */
	static final double TOUCH = 1.0;
	/** Minimum normalised upward normal at which a face can contribute a sole. */
	static final double FACING_DOWN = 0.5;
	/**
	 * Footprints within 1.5 units forward and aft of each other belong to the same
	 * rank, so alternation follows footprint order rather than raw X sign.
	 */
	static final double SAME_RANK = 1.5;
	/** Fraction of the smaller footprint two soles must share to be merged into one foot. */
	static final double ONE_FOOT = 0.5;
	/** Most feet kept; smaller extra footprints are dropped. */
	public static final int MOST_FEET = 16;
	/** Stride length expressed in body heights. */
	static final double STRIDE_PER_HEIGHT = 0.9;
	/** Stride multiplier while running. */
	static final double RUNNING = 1.3;

	private FootLayout() {
	}

	/**
	 * One contact patch. {@code left} is its body-frame X, {@code forward} its
	 * negated Z, {@code group} its gait pair (0 or 1), and width/length span
	 * the patch in those axes.
	 */
	public record Foot(double left, double forward, double width, double length, int group) {
	}

	/**
	 * The chosen patches and the number of true gait pairs among them. One group
	 * means no lateral structure was found, so callers animate the patches in
	 * phase rather than inventing a left/right walk.
	 */
	public record Layout(List<Foot> feet, int groups) {
		/**
		 * Counts patches only, so two patches on one side of one rank still report a biped with a
		 * single group.
		 */
		public boolean biped() {
			return feet.size() == 2;
		}
	}

	/**
	 * Derives patches from soleplate faces only. Each part is one quad of four
	 * vertices in {@code [x0,y0,z0, …]} order; {@code normalY[q]} is the part's
	 * up normal. Vertices of upward-facing quads within {@link #TOUCH} of the
	 * lowest point give one footprint per quad; footprints sharing at least
	 * {@link #ONE_FOOT} of the smaller one's area are merged, and only the
	 * {@link #MOST_FEET} largest are kept. Returns {@code null} when no sole is
	 * found so the caller falls back rather than inventing limbs.
	 */
	public static Layout of(float[] xyz, float[] normalY, int quads) {
		double lowest = Double.NEGATIVE_INFINITY;
		// The largest Y over all vertices is the reference level; a NaN coordinate anywhere makes
		// it NaN.
		for (int i = 0; i < quads * 4; i++) lowest = Math.max(lowest, xyz[i * 3 + 1]);
		// Reached with no quads or a NaN coordinate, and both return null.
		if (!(lowest > Double.NEGATIVE_INFINITY)) return null;
		// Each upward-facing quad near the ground gives one footprint, widened to at least one unit.
		List<double[]> soles = new java.util.ArrayList<>();
		for (int q = 0; q < quads; q++) {
			if (!(normalY[q] > FACING_DOWN)) continue;
			double x0 = Double.MAX_VALUE, z0 = Double.MAX_VALUE, x1 = -Double.MAX_VALUE, z1 = -Double.MAX_VALUE;
			boolean low = false;
			for (int c = 0; c < 4; c++) {
				int at = (q * 4 + c) * 3;
				// Only corners no more than TOUCH below the reference level shape the footprint;
				// the quad's other corners are ignored.
				if (xyz[at + 1] < lowest - TOUCH) continue;
				low = true;
				x0 = Math.min(x0, xyz[at]);
				x1 = Math.max(x1, xyz[at]);
				z0 = Math.min(z0, xyz[at + 2]);
				z1 = Math.max(z1, xyz[at + 2]);
			}
			if (!low) continue;
			// Narrow footprints are widened about their centre, so X 2.0..2.4 becomes 1.7..2.7 and
			// slivers can still overlap and merge.
			if (x1 - x0 < 1.0) {
				double m = (x0 + x1) / 2;
				x0 = m - 0.5;
				x1 = m + 0.5;
			}
			if (z1 - z0 < 1.0) {
				double m = (z0 + z1) / 2;
				z0 = m - 0.5;
				z1 = m + 0.5;
			}
			soles.add(new double[]{x0, z0, x1, z1});
		}
		if (soles.isEmpty()) return null;
		// Merge footprints that share at least half of the smaller one's area,
		// repeating until no pair merges.
		boolean joined = true;
		while (joined) {
			joined = false;
			outer:
			for (int i = 0; i < soles.size(); i++) {
				for (int j = i + 1; j < soles.size(); j++) {
					double[] a = soles.get(i), b = soles.get(j);
					// Overlap extents; footprints that only touch give zero and never merge. A 1x1
					// sole inside a 2x2 one overlaps by 1, at least half of 1, so they merge.
					double w = Math.min(a[2], b[2]) - Math.max(a[0], b[0]);
					double l = Math.min(a[3], b[3]) - Math.max(a[1], b[1]);
					if (w <= 0 || l <= 0) continue;
					double smaller = Math.min(area(a), area(b));
					if (w * l < 0.5 * smaller) continue;
					a[0] = Math.min(a[0], b[0]);
					a[1] = Math.min(a[1], b[1]);
					a[2] = Math.max(a[2], b[2]);
					a[3] = Math.max(a[3], b[3]);
					// Restart after each merge, because indices shift and the grown box may now
					// overlap earlier ones; each merge removes one sole, so the loop ends.
					soles.remove(j);
					joined = true;
					break outer;
				}
			}
		}
		// Largest first, so trimming to MOST_FEET drops the smallest footprints.
		soles.sort((p, q) -> Double.compare(area(q), area(p)));
		while (soles.size() > MOST_FEET) soles.remove(soles.size() - 1);
		var feet = new ArrayList<Foot>(soles.size());
		for (var s : soles) {
			feet.add(new Foot((s[0] + s[2]) / 2, -(s[1] + s[3]) / 2,
					s[2] - s[0], s[3] - s[1], 0));
		}
		return grouped(feet);
	}

	private static double area(double[] s) {
		return (s[2] - s[0]) * (s[3] - s[1]);
	}

	/**
	 * Places feet from the bounding size alone: two feet either side for tall
	 * models, four around the footprint otherwise.
	 */
	public static Layout fallback(double width, double height) {
		// E.g. width 0.6 gives w 9.6, so a tall model gets two soles of size round(4) = 4 at X
		// ±1.92.
		double w = width * 16d;
		var feet = new ArrayList<Foot>();
		// Tall means height at least 1.3 times width.
		if (height >= RUNNING * width) {
			double size = Math.max(1, Math.round(w / 2.4));
			feet.add(new Foot(w / 5, 0, size, size, 0));
			feet.add(new Foot(-w / 5, 0, size, size, 0));
		} else {
			// Width 0.6 gives size 3 with feet at X ±2.88 and forward ±4.32; sizes never drop
			// below 1.
			double size = Math.max(1, Math.round(w / 3.6));
			for (int front = -1; front <= 1; front += 2) {
				for (int side = -1; side <= 1; side += 2) {
					feet.add(new Foot(side * w * 0.3, front * w * 0.45, size, size, 0));
				}
			}
		}
		return grouped(feet);
	}

	/**
	 * Sorts patches front to back into ranks and assigns one of two gait pairs
	 * by rank and side. If every patch lands on the same pair, the patches
	 * switch to a single in-phase group instead.
	 */
	static Layout grouped(List<Foot> patches) {
		var by = new ArrayList<>(patches);
		by.sort((p, q) -> Double.compare(q.forward(), p.forward()));
		var out = new ArrayList<Foot>(by.size());
		int rank = 0, pairs = 0;
		double last = by.isEmpty() ? 0 : by.get(0).forward();
		for (var f : by) {
			// The gap is measured from the first foot of the current rank, not the previous foot:
			// forwards 3, 2, 1.4 give ranks 0, 0, 1.
			if (last - f.forward() > SAME_RANK) {
				rank++;
				last = f.forward();
			}
			// X of exactly zero counts as left. Alternating by rank and side pairs diagonal feet,
			// such as front-left with back-right.
			int side = f.left() >= 0 ? 0 : 1;
			int group = (rank + side) % 2;
			pairs |= 1 << group;
			out.add(new Foot(f.left(), f.forward(), f.width(), f.length(), group));
		}
		// Fewer than both bits set, as with one foot or all feet on one side of one rank,
		// collapses to one in-phase group.
		if (pairs != 3) {
			out.replaceAll(f -> new Foot(f.left(), f.forward(), f.width(), f.length(), 0));
		}
		return new Layout(List.copyOf(out), pairs == 3 ? 2 : 1);
	}

	/** Stride length for a body height, longer when running. */
	public static double stride(double height, boolean running) {
		// The 0.2 floor applies before the running factor, so the least running stride is 0.26;
		// height 2 gives 1.8, or 2.34 running.
		return Math.max(0.2, STRIDE_PER_HEIGHT * height) * (running ? RUNNING : 1);
	}
}

package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Projects grime spots onto sampled surface cells as per-cell water and soot
 * footprints.
 */
public final class GrimeSpots {
	private GrimeSpots() {}

	/**
	 * @param water strongest wet-material darkening for each cell
	 * @param soot index of the most recently deposited soot spot covering each cell, or -1
	 */
	public record Footprint(int[] water, int[] soot) {
		public int water(int cell) { return water[cell]; }
		public int soot(int cell) { return soot[cell]; }

		@Override
		public boolean equals(Object other) {
			return other instanceof Footprint that
				&& Objects.equals(water, that.water)
				&& Objects.equals(soot, that.soot);
		}

		@Override
		public int hashCode() {
			return Objects.hashCode(water) * 31 + Objects.hashCode(soot);
		}
	}

	/**
	 * Returns null when there is nothing to project or no spot touches any cell.
	 */
	public static Footprint of(
		List<Grime.Spot> spots,
		ModelWounds.Surface surface,
		int count
	) {
		if (spots.isEmpty() || surface == null || count == 0) return null;
		int[] water = null;
		int[] soot = null;
		double width = surface.width();
		// A surface 1.8 high gives scale 1. A spot of size 2 then has a radius of .075 + .06 =
		// .135.
		double scale = Math.max(.1D, surface.height()) / 1.8D;
		for (int spotIndex = 0; spotIndex < spots.size(); spotIndex++) {
			Grime.Spot spot = spots.get(spotIndex);
			// Spot coordinates 0..127 map across the surface width. For example, x 127 lands at
			// width.
			double cx = spot.x() / 127D * width;
			double cz = spot.z() / 127D * width;
			double radius = (RADIUS + GROWTH * spot.size()) * scale;
			double reach = radius * 1.2D;
			double top = Double.NEGATIVE_INFINITY;
			// The spot rests on the highest cell inside its radius. If no cell is inside, the spot
			// is skipped, even though cells within reach might exist.
			for (int i = 0; i < count; i++) {
				double dx = surface.x(i) - cx;
				double dz = surface.z(i) - cz;
				if (dx * dx + dz * dz <= radius * radius && surface.y(i) > top)
					top = surface.y(i);
			}
			if (top == Double.NEGATIVE_INFINITY) continue;
			// Only cells at most RUN * scale below that top are marked, so spots do not run down
			// the whole model.
			double floor = top - RUN * scale;
			long salt = 0x5DEECE66DL * (spot.x() + 128)
				^ 0x2545F4914F6CDD1DL * (spot.z() + 128)
				^ spot.kind() * 0x9E3779B97F4A7C95L;
			// amount 85 gives round(64 * .5) = 32. Amounts of 170 and above give the full 64.
			int strength = (int) Math.round(WET_STRENGTH
				* Math.min(1D, spot.amount() / 170D));
			for (int i = 0; i < count; i++) {
				double x = surface.x(i);
				double y = surface.y(i);
				double z = surface.z(i);
				if (y < floor) continue;
				double dx = x - cx;
				double dz = z - cz;
				double distance = dx * dx + dz * dz;
				// Reach is 1.2 radius, the largest edge the blotch term can give. It is a cheap
				// rejection before computing the noise.
				if (distance > reach * reach) continue;
				double edge = radius
					* (.8D + .4D * GrimePattern.blotch(x, y, z, salt));
				if (distance > edge * edge) continue;
				// Kind 0 only adds water. Every other kind goes through the soot test.
				if (spot.kind() == 0) {
					if (strength > 0) {
						if (water == null) water = new int[count];
						water[i] = Math.max(water[i], strength);
					}
					continue;
				}
				if (grain(x, y, z, salt) >= spot.amount() / 255D) continue;
				if (soot == null) {
					soot = new int[count];
					Arrays.fill(soot, -1);
				}
				int previous = soot[i];
				// Ties on depositedAt go to the later spot in the list.
				if (previous < 0
					|| spots.get(previous).depositedAt() <= spot.depositedAt())
					soot[i] = spotIndex;
			}
		}
		// Both arrays are allocated lazily. Once either is needed, the other is filled with no
		// water (0) or no soot (-1), so a Footprint always has both.
		if (water == null && soot == null) return null;
		if (water == null) water = new int[count];
		if (soot == null) {
			soot = new int[count];
			Arrays.fill(soot, -1);
		}
		return new Footprint(water, soot);
	}

	static final double RADIUS = .075D;
	static final double GROWTH = .03D;
	static final double RUN = .07D;
	static final int WET_STRENGTH = 64;

	/**
	 * Returns the soot spots of the list: the input itself when it is empty, an
	 * empty list when it has no soot, and otherwise a filtered copy.
	 */
	public static List<Grime.Spot> soot(List<Grime.Spot> spots) {
		if (spots.isEmpty()) return spots;
		boolean any = false;
		for (Grime.Spot spot : spots) any |= spot.kind() == 1;
		if (!any) return List.of();
		ArrayList<Grime.Spot> result = new ArrayList<>();
		for (Grime.Spot spot : spots) {
			if (spot.kind() == 1) result.add(spot);
		}
		return result;
	}

	private static double grain(double x, double y, double z, long salt) {
		long bits = ModelWounds.mix(
			(long) Math.floor(x * 32D) * 73856093L
			^ (long) Math.floor(y * 32D) * 19349663L
			^ (long) Math.floor(z * 32D) * 83492791L ^ salt);
		return (bits >>> 11) * 0x1P-53D;
	}
}

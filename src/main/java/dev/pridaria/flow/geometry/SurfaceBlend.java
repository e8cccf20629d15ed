/*
 * Builds a 20 by 20 coverage grid around a 16 by 16 tile from its own mask and its neighbours with
 * the same plane and colour. Each stored cell is then resampled through BloodDensityBlend, using
 * that grid as the field.
 */
package dev.pridaria.flow.geometry;

import java.util.Map;
import java.util.function.IntBinaryOperator;

/** Blends one tile's coverage using a window with a two-texel border sampled from the tile and its eight neighbours. */
public final class SurfaceBlend {
	private SurfaceBlend() {}

	public static PuddleMask blend(SurfaceUnion.Tile tile, Map<SurfaceUnion.Tile, PuddleMask> masks) {
		PuddleMask core = masks.get(tile);
		if (core == null || core.isEmpty()) return PuddleMask.EMPTY;
		int[] window = new int[20 * 20];
		int baseU = tile.a() * 16 - 2, baseV = tile.b() * 16 - 2;
		for (int dv = -1; dv <= 1; dv++) for (int du = -1; du <= 1; du++) {
			PuddleMask neighbor = masks.get(new SurfaceUnion.Tile(tile.plane(), tile.a() + du, tile.b() + dv, tile.color()));
			// A missing neighbour leaves its border texels at zero.
			if (neighbor == null) continue;
			// Clipping keeps only the overlap, so the left neighbour supplies just the two columns
			// a*16-2 and a*16-1.
			int minU = Math.max(baseU, (tile.a() + du) * 16), maxU = Math.min(baseU + 20, (tile.a() + du + 1) * 16);
			int minV = Math.max(baseV, (tile.b() + dv) * 16), maxV = Math.min(baseV + 20, (tile.b() + dv + 1) * 16);
			for (int v = minV; v < maxV; v++) for (int u = minU; u < maxU; u++)
				window[(v - baseV) * 20 + u - baseU] = neighbor.coverage(PuddleMask.key(u, v));
		}
		PuddleMask.Cells cells = core.table();
		long[] keys = cells.keys;
		int[] values = cells.values;
		int[] out = new int[keys.length];
		IntBinaryOperator field = (u, v) -> window[(v - baseV) * 20 + u - baseU];
		int changed = 0;
		for (int i = 0; i < keys.length; i++) {
			long key = keys[i];
			int coverage = BloodDensityBlend.sample(PuddleMask.x(key), PuddleMask.z(key), values[i], field);
			out[i] = coverage;
			// Collects differing bits, so zero means no cell changed and the original mask is
			// returned without a copy.
			changed |= coverage ^ values[i];
		}
		return changed == 0 ? core : core.withCoverage(out);
	}
}

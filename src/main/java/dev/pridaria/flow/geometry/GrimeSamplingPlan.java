/*
 * Precomputes per-cell data for a list of sampling cells in one of two modes. Body mode works from
 * a 3D surface's positions and normals, and item mode works from each cell's face, u and v texture
 * coordinates plus optional measured heights. wet() combines immersion, rain bands and water spots
 * into a darkening amount, and sootSpot() picks the covering soot spot. Both read a spot footprint
 * that is rebuilt only when the spot list changes. layer() hands out LayerPlan objects from a
 * small access-ordered cache, and each plan answers coverage and shade per cell using arrays built
 * once in its constructor.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortCollections;
import dev.pridaria.flow.util.PortMath;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Per-model cache for renderer material predicates and colours. Instances
 * retain at most eight material layers.
 */
public final class GrimeSamplingPlan {
	/**
	 * Upper bound on cached LayerPlan entries; layer() evicts before inserting, so the map never
	 * holds more than this.
	 */
	private static final int MAX_LAYER_PLANS = 8;

	@FunctionalInterface
	private interface Visitor {
		/**
		 * The fifth argument is the cell height value supplied by visit(), whichever cell source
		 * is used.
		 */
		void accept(int index, int face, int u, int v, int rows);
	}

	/**
	 * Cache key built from only kind and colour, so layers that differ in other fields share one
	 * cached plan.
	 */
	private record Material(int kind, int color) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Material that && kind == that.kind && color == that.color;
		}

		@Override
		public int hashCode() {
			return kind * 31 + color;
		}
	}

	/**
	 * Salt passed to ItemGrimePattern.unit when deriving each item cell's coverage value.
	 */
	private static final long COVERAGE = 7146057691288625177L;

	private final List<ModelBloodPattern.Cell> cells;
	private final boolean body;
	private final double sourceWidth;
	private final double sourceHeight;
	private final ModelWounds.Surface snapshot;
	private final double[] x;
	private final double[] y;
	private final double[] z;
	private final double[] h;
	private final double[] up;
	private final double[] wetJitter;
	/**
	 * One rain-band side per cell; filled for body plans, and for item plans only when the item
	 * has a body.
	 */
	private final byte[] quarters;
	/**
	 * Body-only per-cell shade step in 0..2, or 127 when the blotch value was NaN.
	 */
	private final byte[] shadeSteps;
	private final double[] itemCoverage;
	private final double[] itemHeight;
	private final boolean measured;
	private final ModelWounds.Surface itemBody;
	private final ItemSurface itemSurface;
	/**
	 * Access-ordered (third argument true), so iteration starts at the least recently looked-up
	 * plan.
	 */
	private final LinkedHashMap<Material, LayerPlan> layers = new LinkedHashMap<>(8, 0.75F, true);
	/**
	 * Reference to the spot list the cached footprint was built from; footprint() compares against
	 * it.
	 */
	private List<Grime.Spot> footprintSpots = List.of();
	private GrimeSpots.Footprint footprint;

	/**
	 * A non-null surface selects body mode and the item argument is then ignored; otherwise item
	 * mode is used.
	 */
	private GrimeSamplingPlan(List<ModelBloodPattern.Cell> cells, ModelWounds.Surface surface, ItemSurface item) {
		this.cells = Objects.requireNonNull(cells);
		body = surface != null;
		int count = cells.size();
		if (body) {
			sourceWidth = surface.width();
			sourceHeight = surface.height();
			this.x = new double[count];
			this.y = new double[count];
			this.z = new double[count];
			this.h = new double[count];
			this.up = new double[count];
			this.wetJitter = new double[count];
			this.shadeSteps = new byte[count];
			itemHeight = null;
			itemCoverage = null;
			itemBody = null;
			itemSurface = null;
			measured = false;
			quarters = new byte[count];
			// Floor of 0.1 keeps the division from blowing up on flat surfaces; y 0.9 with height
			// 1.8 gives h 0.5.
			double height = Math.max(0.1, sourceHeight);
			for (int i = 0; i < count; i++) {
				double sx = surface.x(i);
				double sy = surface.y(i);
				double sz = surface.z(i);
				x[i] = sx;
				y[i] = sy;
				z[i] = sz;
				h[i] = PortMath.clamp(sy / height, 0D, 1D);
				up[i] = surface.ny(i);
				quarters[i] = (byte) RainBands.side(sx, sz, surface.nx(i), sourceWidth);
				// If blotch yields 0..1, this shifts the waterline by up to ±7 on the 0..255
				// scale; a blotch of 0.75 gives +3.5.
				wetJitter[i] = (GrimePattern.blotch(sx, sy, sz, 91L) - .5D) * 14D;
				double step = Math.floor(GrimePattern.blotch(sx, sy, sz, 311L) * 3D);
				// NaN cannot be cast to a meaningful byte, so 127 is stored and bodyShade turns it
				// back into NaN.
				shadeSteps[i] = Double.isNaN(step) ? (byte) 127 : (byte) (int) step;
			}
		} else {
			sourceHeight = 0D;
			sourceWidth = 0D;
			wetJitter = null;
			up = null;
			h = null;
			z = null;
			y = null;
			x = null;
			shadeSteps = null;
			itemCoverage = new double[count];
			itemHeight = new double[count];
			double[] heights = item == null ? null : item.heights();
			// Measured heights must line up one-to-one with cells, since they are read by cell
			// index.
			if (heights != null && heights.length != count) {
				throw new IllegalArgumentException("One height per cell required");
			}
			measured = heights != null;
			// Measured heights replace the texture-derived height ItemGrimePattern.height(v, rows)
			// when present.
			visit((i, face, u, v, rows) -> {
				itemCoverage[i] = ItemGrimePattern.unit(face, u, v, COVERAGE);
				itemHeight[i] = heights == null
					? ItemGrimePattern.height(v, rows)
					: heights[i];
			});
			// Copies the body so later footprint placement reads fixed positions rather than the
			// caller's surface.
			itemBody = item != null && item.body() != null ? copy(item.body(), count) : null;
			quarters = itemBody == null ? null : new byte[count];
			if (quarters != null) {
				for (int i = 0; i < count; i++) {
					quarters[i] = (byte) RainBands.side(
						item.body().x(i),
						item.body().z(i),
						item.body().nx(i),
						item.body().width());
				}
			}
			// Heights are exposed only when measured; texture-derived heights stay internal.
			itemSurface = new ItemSurface(measured ? itemHeight : null, itemBody);
		}
		// Serves as the placement surface for spot footprints in body mode; it reports ny from the
		// stored up values and zero for nx and nz.
		snapshot = body ? new ModelWounds.Surface() {
				@Override public double x(int index) { return x[index]; }
				@Override public double y(int index) { return y[index]; }
				@Override public double z(int index) { return z[index]; }
				@Override public double nx(int index) { return 0D; }
				@Override public double ny(int index) { return up[index]; }
				@Override public double nz(int index) { return 0D; }
				@Override public double width() { return sourceWidth; }
				@Override public double height() { return sourceHeight; }
			} : null;
	}

	/**
	 * Creates the reusable body wetness/material plan from the given surface samples.
	 */
	public static GrimeSamplingPlan body(
		List<ModelBloodPattern.Cell> cells,
		ModelWounds.Surface surface
	) {
		// Rejecting null matters because a null surface would silently build an item plan instead.
		return new GrimeSamplingPlan(cells, Objects.requireNonNull(surface), null);
	}

	/**
	 * Creates the reusable item wetness/material plan with texture-height fallback.
	 */
	public static GrimeSamplingPlan item(List<ModelBloodPattern.Cell> cells) {
		// Without a surface there is no item body, so no spot footprint exists and rain falls back
		// to wetAnywhere by height alone.
		return new GrimeSamplingPlan(cells, null, null);
	}

	/**
	 * Creates the reusable item wetness/material plan from the given item surface.
	 */
	public static GrimeSamplingPlan item(
		List<ModelBloodPattern.Cell> cells,
		ItemSurface surface
	) {
		return new GrimeSamplingPlan(cells, null, surface);
	}

	/**
	 * Returns the sampling cells of this plan.
	 */
	public List<ModelBloodPattern.Cell> cells() { return cells; }
	/**
	 * Reports whether this plan was created by the item algorithm.
	 */
	public boolean isItem() { return !body; }

	/**
	 * Returns a detached copy of the body source surface, or null for item plans.
	 */
	public ModelWounds.Surface surface() { return snapshot; }

	/**
	 * Returns the item surface of this plan, or null for body plans.
	 */
	public ItemSurface itemSurface() { return itemSurface; }

	/**
	 * Evaluates wet darkening for a cell from immersion, rain and water spots.
	 */
	public int wet(int index, Grime grime) {
		Objects.checkIndex(index, cells.size());
		int wet = 0;
		if (body) {
			if (grime.wet() > 0 && (grime.line() == 255 || h[index] * 255D <= grime.line()
				+ wetJitter[index]))
				wet = (int) Math.round(64 * grime.wet() / 255D);
			else if (grime.rain() > 0
				&& (up[index] > -.5D || grime.rain() > 0xCC)
				&& RainBands.wetAt(
					RainBands.of(grime.sky(), grime.rain()),
					quarters[index],
					h[index] + wetJitter[index] / 255D))
				wet = (int) Math.round(51 * grime.rain() / 255D);
		} else {
			// Item mode evaluates both immersion and rain and keeps the larger, so full rain (51)
			// never masks full immersion (64).
			int immersed = grime.wet() > 0 && (grime.line() == 255
				|| itemHeight[index] * 255D <= grime.line()
				+ (itemCoverage[index] - .5D) * 14D)
				? (int) Math.round(64 * grime.wet() / 255D) : 0;
			int rained = grime.rain() > 0 && rained(index, grime)
				? (int) Math.round(51 * grime.rain() / 255D) : 0;
			wet = Math.max(immersed, rained);
		}
		GrimeSpots.Footprint spots = footprint(grime);
		// Spot water can only raise the result, never lower it.
		return spots == null ? wet : Math.max(wet, spots.water(index));
	}

	private boolean rained(int index, Grime grime) {
		int bands = RainBands.of(grime.sky(), grime.rain());
		// Same ragged-waterline offset as immersion, rescaled to the 0..1 height range.
		double ragged = (itemCoverage[index] - .5D) * 14D / 255D;
		if (itemBody == null)
			return RainBands.wetAnywhere(bands, itemHeight[index] + ragged);
		double height = PortMath.clamp(
			itemBody.y(index) / Math.max(0.1D, itemBody.height()),
			0D,
			1D);
		// With a body, height comes from the body's own y normalised like the body-mode h, and the
		// stored side selects the rain band.
		return RainBands.wetAt(bands, quarters[index], height + ragged);
	}

	/**
	 * Returns the soot spot covering this cell, or null. Overlapping spots
	 * resolve to the most recently deposited one.
	 */
	public Grime.Spot sootSpot(int index, Grime grime) {
		GrimeSpots.Footprint spots = footprint(grime);
		// The footprint stores indices into the spot list it was built from, which footprint()
		// keeps equal to grime.spots().
		int spot = spots == null ? -1 : spots.soot(index);
		return spot < 0 ? null : grime.spots().get(spot);
	}

	/**
	 * Returns the soot spot layer's shade for the cell.
	 */
	public int sootShade(int index) { return layer(ItemGrimePattern.SPOT_SOOT).shade(index); }

	private GrimeSpots.Footprint footprint(Grime grime) {
		List<Grime.Spot> spots = grime.spots();
		// Identity check first for speed; an equal but different list keeps the old footprint and
		// only updates the reference so the next call takes the fast path.
		if (spots != footprintSpots) {
			if (!spots.equals(footprintSpots)) {
				// Item plans without a body have no place to project spots, so their footprint
				// stays null.
				ModelWounds.Surface place = body ? snapshot : itemBody;
				footprint = place == null ? null : GrimeSpots.of(spots, place, cells.size());
			}
			footprintSpots = spots;
		}
		return footprint;
	}

	public LayerPlan layer(Grime.Layer layer) {
		Material key = new Material(layer.kind(), layer.color());
		// A hit also moves the entry to the most recently used end of the access-ordered map.
		LayerPlan found = layers.get(key);
		if (found != null)
			return found;
		LayerPlan added = new LayerPlan(layer);
		// Evicts from the least recently used end until there is room, keeping the cache at eight
		// or fewer.
		while (layers.size() >= MAX_LAYER_PLANS)
			PortCollections.pollFirst(layers);
		layers.put(key, added);
		return added;
	}

	/**
	 * Discards retained layer plans whose layer is not present in {@code active}.
	 */
	public void retainActive(List<Grime.Layer> active) {
		Objects.requireNonNull(active);
		// Layers are matched by kind and colour only; an empty active list removes every cached
		// plan.
		for (Iterator<Material> it = layers.keySet().iterator(); it.hasNext(); ) {
			Material material = it.next();
			boolean retained = false;
			for (Grime.Layer layer : active) {
				if (layer.kind() == material.kind() && layer.color() == material.color()) {
					retained = true;
					break;
				}
			}
			if (!retained)
				it.remove();
		}
	}

	public final class LayerPlan {
		private final int kind;
		private final int color;
		private final double[] spot;
		private final double[] topJitter;
		private final int[] shades;
		private final boolean shadePalette;

		private LayerPlan(Grime.Layer layer) {
			kind = layer.kind();
			color = layer.color();
			int count = cells.size();
			// Large body plans store 256 shades indexed by the unsigned shade step instead of one
			// per cell; 1000 cells need 256 ints, not 1000.
			shadePalette = body && count > 256;
			spot = new double[count];
			shades = new int[shadePalette ? 256 : count];
			// Only body plans of ground layers get a ground-edge jitter per cell.
			topJitter = body && layer.ground() ? new double[count] : null;
			if (shadePalette) {
				// Fills all 256 byte values, including the 127 NaN marker, so any stored step has
				// an entry.
				for (int step = 0; step < 256; step++)
					shades[step] = bodyShade(kind, color, (byte) step);
			}
			long salt = ItemGrimePattern.salt(layer);
			if (body) {
				for (int i = 0; i < count; i++) {
					double sx = x[i];
					double sy = y[i];
					double sz = z[i];
					// Hashes the position quantised to a 1/32 grid with the layer salt, so cells
					// in the same grid cube share a grain in [0,1).
					double grain = unit(ModelWounds.mix(
						(long) Math.floor(sx * 32D) * 73856093L
						^ (long) Math.floor(sy * 32D) * 19349663L
						^ (long) Math.floor(sz * 32D) * 83492791L ^ salt));
					spot[i] = grain * (.65D + .7D * GrimePattern.blotch(sx, sy, sz, salt));
					if (topJitter != null)
						topJitter[i] = GrimePattern.groundEdge(sx, sy, sz, kind);
					if (!shadePalette)
						shades[i] = bodyShade(kind, color, shadeSteps[i]);
				}
			} else {
				// Spot values are per texel, while the shade blotch uses 3x3 texel blocks, giving
				// a factor of 0.9, 0.95 or 1.0 (blotch 0.5 gives 0.95).
				visit((i, face, u, v, width) -> {
					spot[i] = ItemGrimePattern.unit(face, u, v, salt);
					double blotch = ItemGrimePattern.unit(
						face,
						Math.floorDiv(u, 3),
						Math.floorDiv(v, 3),
						salt ^ 0x137L);
					double factor = (kind == 1 ? .8D : 1D) * (.9D + .1D
						* Math.floor(blotch * 3D) / 2D);
					int rgb = 0;
					// Scales each of the three channels separately; the factor never exceeds 1, so
					// channels stay within 0..255.
					for (int shift = 16; shift >= 0; shift -= 8)
						rgb |= (int) ((((color >> shift) & 255) * factor)) << shift;
					shades[i] = rgb;
				});
			}
		}

		public boolean covers(int index, Grime.Layer layer) {
			Objects.checkIndex(index, cells.size());
			// A plan answers only for the kind and colour it was built for.
			if (layer.kind() != kind || layer.color() != color)
				throw new IllegalArgumentException("Material sample kind/colour mismatch");
			if (!body)
				return layer.amount() > 0 && layer.reach() > layer.from()
					&& (layer.ground()
						? GrimePattern.groundCovers(layer, itemHeight[index],
							ItemGrimePattern.groundTop(measured),
							ItemGrimePattern.edge(itemCoverage[index]))
						: itemCoverage[index] >= layer.from() / 255D
							&& itemCoverage[index] < ItemGrimePattern.reach(layer)
							&& spot[index] < layer.amount() / 255D
							&& GrimePattern.frostReaches(layer, itemHeight[index],
								ItemGrimePattern.edge(itemCoverage[index])));
			double amount = layer.amount() / 255D;
			if (layer.ground())
				return GrimePattern.groundCovers(layer, h[index], .4D, topJitter[index]);
			// Kind 5 thresholds rise with height; at amount 255 the threshold is 1.36 regardless
			// of height.
			if (kind == 5) {
				double base = .55D + .45D * h[index];
				return spot[index] < amount * base
					+ amount * amount * amount * amount * (1.36D - base);
			}
			// Kind 7 skips faces pointing clearly down and favours upward, higher cells.
			if (kind == 7)
				return up[index] > -.15D
					&& spot[index] < amount * (.3D + .7D * Math.max(0D, up[index]))
					* (.75D + .25D * h[index]);
			// Kind 6 with a partial reach must first pass the frost reach test at this height.
			if (kind == 6 && layer.reach() < 255
				&& !GrimePattern.frostReaches(
					layer,
					h[index],
					GrimePattern.groundEdge(x[index], y[index], z[index], kind)))
				return false;
			// Default kinds scale the threshold by upward normal and height; amount 0.5, up 1, h 1
			// gives 0.425.
			return spot[index] < amount
				* (.25D + .6D * Math.max(0D, up[index]))
				* (.7D + .3D * h[index]);
		}

		public int shade(int index) {
			// Palette plans index by the cell's shade step; other plans store one shade per cell.
			return shades[shadePalette ? Byte.toUnsignedInt(shadeSteps[index]) : index];
		}

		private long retainedBytes() {
			// Header estimate plus the spot, shade and optional jitter arrays.
			return 96L + arrayBytes(8, spot.length) + arrayBytes(4, shades.length)
				+ (topJitter == null ? 0L : arrayBytes(8, topJitter.length));
		}
	}

	static int bodyShade(int kind, int color, byte shadeStep) {
		// Step 127 marks a shade step that was NaN at construction.
		double step = shadeStep == 127 ? Double.NaN : shadeStep;
		// Steps 0, 1 and 2 give factors 0.9, 1.0 and 1.1, times 0.8 for kind 1. A NaN step makes
		// the factor NaN, and casting NaN to int yields 0.
		double factor = (kind == 1 ? .8D : 1D) * (.9D + .2D * step / 2D);
		// Clamps brightening; channel 240 at step 2 gives 264, stored as 255.
		int r = (int) Math.min(255D, ((color >> 16) & 255) * factor);
		int g = (int) Math.min(255D, ((color >> 8) & 255) * factor);
		int b = (int) Math.min(255D, (color & 255) * factor);
		return (r << 16) | (g << 8) | b;
	}

	/**
	 * Returns an estimate of the bytes retained by this plan, its arrays, the
	 * detached item body, the soot/water footprint and the cached layer plans.
	 */
	public long retainedBytes() {
		int count = cells.size();
		long bytes = 256L;
		// Body holds six double arrays and two byte arrays; item mode holds two double arrays
		// (coverage and height).
		bytes += body
			? 64L + 6L * arrayBytes(8, count) + 2L * arrayBytes(1, count)
			: 2L * arrayBytes(8, count);
		// Copied body positions plus the quarters byte array.
		if (itemBody != null) bytes += 96L + 3L * arrayBytes(8, count) + arrayBytes(1, count);
		if (footprint != null) bytes += 64L + 2L * arrayBytes(4, count);
		for (LayerPlan sample : layers.values()) bytes += 96L + sample.retainedBytes();
		return bytes;
	}

	private static long arrayBytes(int elementBytes, int count) {
		// Array header of 24 bytes plus payload, rounded up to 8; ten bytes give 41 rounded down
		// to 40.
		return (24L + (long) elementBytes * count + 7L) & -8L;
	}

	/**
	 * Keeps the top 53 bits and scales by 2^-53, giving a double in [0,1).
	 */
	private static double unit(long bits) { return (bits >>> 11) * 0x1P-53D; }

	/**
	 * Keeps positions and dimensions only; normals read as zero.
	 */
	private static ModelWounds.Surface copy(ModelWounds.Surface surface, int count) {
		double[] x = new double[count];
		double[] y = new double[count];
		double[] z = new double[count];
		for (int i = 0; i < count; i++) {
			x[i] = surface.x(i);
			y[i] = surface.y(i);
			z[i] = surface.z(i);
		}
		double width = surface.width();
		double height = surface.height();
		return new ModelWounds.Surface() {
			@Override public double x(int i) { return x[i]; }
			@Override public double y(int i) { return y[i]; }
			@Override public double z(int i) { return z[i]; }
			@Override public double nx(int i) { return 0D; }
			@Override public double ny(int i) { return 0D; }
			@Override public double nz(int i) { return 0D; }
			@Override public double width() { return width; }
			@Override public double height() { return height; }
		};
	}

	private void visit(Visitor visitor) {
		// Layouts supply cells through forEachCell; other lists are read through get(i) with each
		// cell's own height.
		if (cells instanceof ModelBloodLayout layout) {
			layout.forEachCell((i, face, u, v, width, height) ->
				visitor.accept(i, face, u, v, height));
		} else {
			for (int i = 0; i < cells.size(); i++) {
				ModelBloodPattern.Cell cell = cells.get(i);
				visitor.accept(i, cell.face(), cell.u(), cell.v(), cell.height());
			}
		}
	}
}

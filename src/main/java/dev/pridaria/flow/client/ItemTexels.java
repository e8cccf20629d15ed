package dev.pridaria.flow.client;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.geometry.ItemPictureScale;
import dev.pridaria.flow.geometry.ItemSurface;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.SkinBlood;
import dev.pridaria.flow.util.WeakIdentityCache;

import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;

/**
 * The item paint surface: texel fields built from item masks, one per paint copy,
 * with a height field the flow runs over.
 */
public final class ItemTexels {
	private ItemTexels() {
	}

	/** A single paint copy per mask. */
	public static final int FLAT = 1;

	/** Three paint copies per mask: top, sides, and bottom. */
	public static final int SOLID = 3;

	// The copy indices a quad's direction maps to.
	public static final int TOP = 0;

	public static final int SIDES = 1;

	public static final int BOTTOM = 2;

	/**
	 * The paint copy a face direction belongs to: up is the top, down the bottom,
	 * everything else the sides.
	 */
	public static int copy(Direction face) {
		return face == Direction.UP ? TOP : face == Direction.DOWN ? BOTTOM : SIDES;
	}

	private static final WeakHashMap<BakedModel, Integer> SHAPES = new WeakHashMap<>();

	/**
	 * How many paint copies a model's surface carries: {@link #SOLID} when the model
	 * has a wide horizontal quad, {@link #FLAT} otherwise. Cached per model.
	 */
	public static int copies(Object model) {
		if (model instanceof BakedModel baked) {
			Integer shape;
			synchronized (SHAPES) {
				shape = SHAPES.get(baked);
			}

			if (shape == null) {
				// Worked out once per model; the weak map drops the entry when the model itself is
				// collected.
				shape = ItemTexels.solid(baked) ? 3 : ItemTexels.FLAT;
				synchronized (SHAPES) {
					SHAPES.put(baked, shape);
				}
			}

			return shape;
		}

		return ItemTexels.FLAT;
	}

	private static boolean solid(BakedModel model) {
		try {
			// A fixed seed asks every model for its quads the same way each time, so the cached
			// shape stays stable.
			var random = RandomSource.create(42L);

			// Only a top or bottom quad as wide as WIDE in both X and Z makes the model solid.
			for (var face : new Direction[] { null, Direction.UP, Direction.DOWN }) {
				for (var quad : model.getQuads(null, face, random)) {
					if (quad.getDirection().getAxis() == Direction.Axis.Y
							&& ItemTexels.wide(quad.getVertices())) {
						return true;
					}
				}
			}
		} catch (RuntimeException modelWithoutState) {
			// A model that cannot answer without state is treated as flat.
		}

		return false;
	}

	// Minimum X and Z extent for a horizontal quad to count as wide.
	static final float WIDE = 0.09375f;

	/**
	 * Reads X at int 0 and Z at int 2 of each of the four vertices as float bits. Fewer than three
	 * ints per vertex cannot hold a position, so such a quad never counts.
	 */
	static boolean wide(int[] vertices) {
		var stride = vertices.length / 4;

		if (stride < 3) {
			return false;
		}

		var minX = Float.MAX_VALUE;
		var maxX = -Float.MAX_VALUE;
		var minZ = Float.MAX_VALUE;
		var maxZ = -Float.MAX_VALUE;

		for (var vertex = 0; vertex < 4; vertex++) {
			var x = Float.intBitsToFloat(vertices[vertex * stride]);
			var z = Float.intBitsToFloat(vertices[vertex * stride + 2]);

			minX = Math.min(minX, x);
			maxX = Math.max(maxX, x);
			minZ = Math.min(minZ, z);
			maxZ = Math.max(maxZ, z);
		}

		// Both spans must reach WIDE. A quad spanning 0.0 to 0.1 in X and Z is wide; one spanning
		// 0.1 in X and 0.05 in Z is not.
		return maxX - minX >= ItemTexels.WIDE && maxZ - minZ >= ItemTexels.WIDE;
	}

	/**
	 * A model's stained skin paired with the surface its flow runs over.
	 */
	public record Picture(
			SkinBlood.Skin skin,
			ItemSurface surface,
			int copies) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Picture that && ((skin == that.skin || skin != null && skin.equals(that.skin))
					&& (surface == that.surface || surface != null && surface.equals(that.surface))
					&& copies == that.copies);
		}

		@Override
		public int hashCode() {
			return ((skin == null ? 0 : skin.hashCode()) * 31 + (surface == null ? 0 : surface.hashCode())) * 31
					+ copies;
		}
	}

	/**
	 * The identity of a built picture: the masks, the coarse factor of each, and the
	 * number of paint copies.
	 */
	private record Key(
			List<ScratchAlphaCache.Mask> masks,
			List<Integer> coarse,
			int copies) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Key that && ((masks == that.masks || masks != null && masks.equals(that.masks))
					&& (coarse == that.coarse || coarse != null && coarse.equals(that.coarse))
					&& copies == that.copies);
		}

		@Override
		public int hashCode() {
			return ((masks == null ? 0 : masks.hashCode()) * 31 + (coarse == null ? 0 : coarse.hashCode())) * 31
					+ copies;
		}
	}

	// Coarse factor per mask, keyed by the mask's identity.
	private static final WeakIdentityCache<ScratchAlphaCache.Mask, Integer> COARSE = new WeakIdentityCache<>();

	/**
	 * Whether a coarse factor has already been measured for this mask.
	 */
	public static boolean measured(ScratchAlphaCache.Mask mask) {
		return ItemTexels.COARSE.get(mask) != null;
	}

	/**
	 * Measures (once per mask) the coarse factor the mask's texels are folded by,
	 * chosen by {@link ItemPictureScale#factor} from the stainable cell count at
	 * each factor. When {@code drawn} is given only those texels count.
	 */
	public static int measure(ScratchAlphaCache.Mask mask, double scale, boolean[] drawn) {
		// The first measurement wins. Later calls return the cached factor and ignore their scale
		// and drawn.
		return ItemTexels.COARSE.computeIfAbsent(mask,

				any -> ItemPictureScale.factor(scale, by -> ItemTexels.stainable(any, by, drawn),

						Math.min(any.gridWidth(), any.gridHeight()))).intValue();
	}

	public static int measure(ScratchAlphaCache.Mask mask, double scale) {
		return ItemTexels.measure(mask, scale, null);
	}

	private static int coarse(ScratchAlphaCache.Mask mask) {
		var factor = ItemTexels.COARSE.get(mask);
		// An unmeasured mask folds by 1 and keeps its full grid.
		return factor == null ? 1 : factor.intValue();
	}

	/**
	 * The folded side for a grid side and a fold factor, rounded up.
	 */
	static int side(int grid, int factor) {
		// Example: a grid side of 10 folded by 4 gives 3, not 2.
		return (grid + factor - 1) / factor;
	}

	/**
	 * A mask folded by a factor: {@code true} where any covered texel falls into the
	 * folded cell. When {@code drawn} matches the grid only its texels count.
	 */
	private static boolean[] covered(ScratchAlphaCache.Mask mask, int factor, boolean[] drawn) {
		var gw = mask.gridWidth();
		var gh = mask.gridHeight();
		var w = ItemTexels.side(gw, factor);
		var h = ItemTexels.side(gh, factor);
		// A drawn array of the wrong length is ignored, and every texel counts.
		var part = drawn != null && drawn.length == gw * gh;
		var covered = new boolean[w * h];

		for (var y = 0; y < gh; y++) {
			for (var x = 0; x < gw; x++) {
				if (part && !drawn[y * gw + x]) {
					continue;
				}

				if (mask.sampleCovered((x + 0.5) / gw, (y + 0.5) / gh)) {
					// Texel centers spread over the folded grid by proportion, not by blocks of
					// factor. With gw 10 and w 3, texel 3 lands in cell 1 (3.5 / 10 * 3 = 1.05).
					// The min keeps the last texel inside the grid.
					covered[Math.min(h - 1, (int) ((y + 0.5) / gh * h)) * w
							+ Math.min(w - 1, (int) ((x + 0.5) / gw * w))] = true;
				}
			}
		}

		return covered;
	}

	static int stainable(ScratchAlphaCache.Mask mask, int factor) {
		return ItemTexels.stainable(mask, factor, null);
	}

	static int stainable(ScratchAlphaCache.Mask mask, int factor, boolean[] drawn) {
		var count = 0;

		for (var cell : ItemTexels.covered(mask, factor, drawn)) {
			if (cell) {
				count++;
			}
		}

		return count;
	}

	/**
	 * Access order makes iteration start at the least recently used picture.
	 */
	private static final LinkedHashMap<ItemTexels.Key, ItemTexels.Picture> BUILT = new LinkedHashMap<>(16, 0.75f, true);

	/** The flat picture for these masks. */
	public static synchronized ItemTexels.Picture of(List<ScratchAlphaCache.Mask> masks) {
		return ItemTexels.of(masks, ItemTexels.FLAT);
	}

	/** The picture for these masks with the given copies, cached (least recently used first out). */
	public static synchronized ItemTexels.Picture of(List<ScratchAlphaCache.Mask> masks, int copies) {
		// Coarse factors are read now. A mask measured after this call gives a different key and a
		// new picture.
		var coarse = new Integer[masks.size()];
		for (var slot = 0; slot < coarse.length; slot++) {
			coarse[slot] = ItemTexels.coarse(masks.get(slot));
		}

		// The key copies the list, so later changes to the caller's list leave it untouched;
		// List.copyOf throws on a null mask. Any copies other than SOLID count as FLAT.
		var key = new ItemTexels.Key(List.copyOf(masks), List.of(coarse),
				copies == ItemTexels.SOLID ? ItemTexels.SOLID : ItemTexels.FLAT);

		var built = ItemTexels.BUILT.get(key);
		if (built == null) {
			built = ItemTexels.build(key.masks(), key.coarse(), key.copies());
			ItemTexels.BUILT.put(key, built);

			// Caps the cache at 256 pictures and drops the least recently used first.
			while (ItemTexels.BUILT.size() > 256) {
				var oldest = ItemTexels.BUILT.keySet().iterator();
				oldest.next();
				oldest.remove();
			}
		}

		return built;
	}

	private static ItemTexels.Picture build(List<ScratchAlphaCache.Mask> masks, List<Integer> coarse, int copies) {
		// Each mask owns copies consecutive faces: face / copies picks the mask, face % copies the
		// copy. With two masks and SOLID, face 4 is mask 1, sides.
		var faces = masks.size() * copies;
		var widths = new int[faces];
		var heights = new int[faces];
		var total = 0;

		var builder = new ModelBloodLayout.Builder();

		for (var face = 0; face < faces; face++) {
			var mask = masks.get(face / copies);
			var factor = coarse.get(face / copies);
			var gw = ItemTexels.side(mask.gridWidth(), factor);
			var gh = ItemTexels.side(mask.gridHeight(), factor);
			widths[face] = gw;
			heights[face] = gh;
			total += gw * gh;

			// At factor 1 the mask is sampled at texel centers; otherwise the folded coverage
			// decides.
			if (factor == 1) {
				builder.addFace(face, gw, gh, (x, y) -> mask.sampleCovered((x + 0.5) / gw, (y + 0.5) / gh));
			} else {
				var taken = ItemTexels.covered(mask, factor, null);
				builder.addFace(face, gw, gh, (x, y) -> taken[y * gw + x]);
			}
		}

		var layout = builder.build();
		var positions = new float[layout.size() * 3];
		var normals = new float[positions.length];
		var faceOrdinals = new int[layout.size()];
		var heightValues = new double[layout.size()];
		var cells = new int[total];
		// Grid slots the layout never visits stay -1.
		Arrays.fill(cells, -1);
		// Start of each face's block in the grid-to-cell index.
		var offsets = new int[faces];
		for (var face = 1; face < faces; face++) {
			// Example: faces of 8x8 and 4x4 give offsets 0 and 64, and the next face would start
			// at 80.
			offsets[face] = offsets[face - 1] + widths[face - 1] * heights[face - 1];
		}

		layout.forEachCell((cell, face, cx, cy, gw, gh) -> {
			var copy = face % copies;
			var u = (cx + 0.5) / gw;
			var v = (cy + 0.5) / gh;

			// Each paint copy takes one slot of X; all normals face +Z.
			positions[cell * 3] = (float) ((copy + u) / copies);
			positions[cell * 3 + 1] = (float) (1.0 - v);
			normals[cell * 3 + 2] = 1.0f;
			faceOrdinals[cell] = face;
			cells[offsets[face] + cy * gw + cx] = cell;
			// Flat pictures fall from top to bottom; solid ones use the per-copy height.
			heightValues[cell] = copies == 1 ? 1.0 - v : ItemTexels.solidHeight(copy, u, v);
		});

		var skin = new SkinBlood.Skin(layout, positions, normals, faceOrdinals, cells, widths, heights, 1.0, 1.0, null,
				true);
		return new ItemTexels.Picture(skin, new ItemSurface(heightValues, null), copies);
	}

	/**
	 * The height of a cell on a solid picture: the top falls from its center outward,
	 * the sides fall with V, and the bottom rises from its center outward.
	 */
	static double solidHeight(int copy, double u, double v) {
		// out runs from 0 at the center to 0.5 at the edge. The top gives heights 1.0 to 0.75, the
		// sides 0.75 to 0.25, and the bottom 0.25 to 0. This keeps heights continuous and falling
		// from top to sides to bottom.
		var out = Math.max(Math.abs(u - 0.5), Math.abs(v - 0.5));
		var way = copy == 0 ? out : copy == 1 ? 0.5 + v : 2.0 - out;
		return 1.0 - way / 2.0;
	}
}

package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.WeakIdentityCache;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Supplier;

/**
 * Keeps the blood laid on a skin and the meshes built from it, so a stain state is laid and blended
 * once and afterwards only looked up. Drawn cells are matched to the laid state through the skin texel
 * each of them names.
 *
 * <p>
 * Every cache here is bounded: the laid states and the per-family meshes evict their least recently
 * used entries, and the per-drawn-list caches are cleared once they grow too large. Anything dropped
 * is simply built again on the next request.
 */
public final class SkinBlood {

	/** Most laid states, and most per-family meshes, kept before the oldest is evicted. */
	static final int KEPT = 256;
	/** Most drawn lists remembered per cache before that cache is cleared. */
	static final int VIEWS = 1024;

	/**
	 * Resolves a point of the model against a skin: the texel behind it, given where it lies and the
	 * normalized direction of the impact.
	 */
	@FunctionalInterface
	public interface Anchor {
		/** The skin texel behind the point (px,py,pz) for direction (dx,dy,dz), or {@code -1}. */
		int texel(double px, double py, double pz, double dx, double dy, double dz);
	}

	/**
	 * One or more textures gathered into one skin, with a cell, a position and a normal for every
	 * texel that lies on the body.
	 */
	public static final class Skin implements ModelWounds.Surface {

		private final ModelBloodLayout cells;
		private final float[] points;
		private final float[] normals;
		private final int[] index;
		private final int[] faces;
		private final int[] widths;
		private final int[] heights;
		private final int[] offsets;
		private final double bodyWidth;
		private final double bodyHeight;
		private final Anchor anchor;
		private final boolean anywhere;

		public Skin(ModelBloodLayout cells, float[] points, float[] normals, int[] faces, int[] index,
				int textureWidth, int textureHeight, double bodyWidth, double bodyHeight, Anchor anchor) {
			this(cells, points, normals, faces, index, new int[] { textureWidth }, new int[] { textureHeight },
					bodyWidth, bodyHeight, anchor, false);
		}

		/**
		 * Texture blocks are packed back to back, so offsets[i] is the sum of width times height
		 * of the textures before it. For example, 64x64 and 32x16 give offsets 0 and 4096 and a
		 * total of 4608. An overflowing size throws ArithmeticException rather than wrapping.
		 */
		public Skin(ModelBloodLayout cells, float[] points, float[] normals, int[] faces, int[] index,
				int[] textureWidths, int[] textureHeights, double bodyWidth, double bodyHeight, Anchor anchor,
				boolean anywhere) {
			this.anywhere = anywhere;
			if (textureWidths.length == 0 || textureWidths.length != textureHeights.length)
				throw new IllegalArgumentException("One size per texture");
			offsets = new int[textureWidths.length];
			int total = 0;
			for (int i = 0; i < textureWidths.length; i++) {
				offsets[i] = total;
				total = Math.addExact(total, Math.multiplyExact(textureWidths[i], textureHeights[i]));
			}
			// There are three coordinates per cell in points and normals, one face per cell, and
			// one index entry for every packed texel of every texture.
			if (points.length != cells.size() * 3 || normals.length != points.length
					|| faces.length != cells.size() || index.length != total)
				throw new IllegalArgumentException("Skin arrays do not match its cells");
			// The cell, point, normal, face and index arrays are held as passed, so later writes
			// to them change this skin; only the sizes are cloned.
			this.cells = cells;
			this.points = points;
			this.normals = normals;
			this.faces = faces;
			this.index = index;
			widths = textureWidths.clone();
			heights = textureHeights.clone();
			this.bodyWidth = bodyWidth;
			this.bodyHeight = bodyHeight;
			this.anchor = anchor;
		}

		public ModelBloodLayout cells() {
			return cells;
		}

		/** The width of the first texture; retained for single-texture callers. */
		public int textureWidth() {
			return widths[0];
		}

		/** The height of the first texture; retained for single-texture callers. */
		public int textureHeight() {
			return heights[0];
		}

		/** How many textures the skin gathers. */
		public int textures() {
			return widths.length;
		}

		public int textureWidth(int texture) {
			return widths[texture];
		}

		public int textureHeight(int texture) {
			return heights[texture];
		}

		/**
		 * The packed texel of one pixel of one texture, or {@code -1} outside it. The packing is global
		 * to the skin: each texture's block starts where the one before it ended, at the sum of the
		 * width times height of all textures before it.
		 */
		public int texel(int texture, int u, int v) {
			if (texture < 0 || texture >= widths.length || u < 0 || v < 0 || u >= widths[texture] || v >= heights[texture])
				return -1;
			// With the sizes above, texture 1 at u=3, v=2 packs to 4096 + 2*32 + 3 = 4163.
			return offsets[texture] + v * widths[texture] + u;
		}

		/**
		 * Whether the skin is laid as an item skin, with stains reaching any cell, rather than as a body
		 * skin whose stains are run together after laying.
		 */
		public boolean anywhere() {
			return anywhere;
		}

		public int cell(int texel) {
			// A texel outside the index gives -1; otherwise the result is whatever the index holds
			// for it.
			return texel < 0 || texel >= index.length ? -1 : index[texel];
		}

		public int face(int cell) {
			return faces[cell];
		}

		@Override
		public double x(int cell) {
			return points[cell * 3];
		}

		@Override
		public double y(int cell) {
			return points[cell * 3 + 1];
		}

		@Override
		public double z(int cell) {
			return points[cell * 3 + 2];
		}

		@Override
		public double nx(int cell) {
			return normals[cell * 3];
		}

		@Override
		public double ny(int cell) {
			return normals[cell * 3 + 1];
		}

		@Override
		public double nz(int cell) {
			return normals[cell * 3 + 2];
		}

		@Override
		public double width() {
			return bodyWidth;
		}

		@Override
		public double height() {
			return bodyHeight;
		}

		@Override
		public int anchor(double x, double y, double z, int drop) {
			// Drop 0 carries no direction. A zero or NaN length also fails the test below, so the
			// anchor only ever sees a unit direction.
			if (anchor == null || drop == 0)
				return -1;
			double dx = ImpactDirection.x(drop);
			double dy = ImpactDirection.y(drop);
			double dz = ImpactDirection.z(drop);
			double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
			if (!(length > 1.0E-9))
				return -1;
			return cell(anchor.texel(x, y, z, dx / length, dy / length, dz / length));
		}
	}

	/**
	 * The stains and the state they lay, bound together: the stains are kept beside the result they
	 * produced, so the reuse test compares against them.
	 */
	private record Kept(Skin skin, BloodStains stains, ModelWounds.Laid laid,
			ModelBloodPattern.Painted[] shown) {
	}

	/** The key of a kept state: the family and the skin it was laid for. */
	private record Held(Object family, Skin skin) {
	}

	/**
	 * Access order: every get or put moves the entry to the end, so the first key in iteration is
	 * the least recently used.
	 */
	private final LinkedHashMap<Held, Kept> kept = new LinkedHashMap<>(16, 0.75f, true);
	private WeakIdentityCache<ModelWounds.Laid, IdentityHashMap<List<ModelBloodPattern.Cell>, ModelBloodMesh.Pattern>> shown = new WeakIdentityCache<>();

	/**
	 * The stain state laid on the skin. State laid from unchanged stains is reused as is, and stains
	 * that extend the previous ones are laid on top of it.
	 *
	 * @param family the owner the state belongs to
	 * @return the laid state
	 */
	public ModelWounds.Laid laid(Skin skin, BloodStains stains, Object family) {
		return kept(skin, stains, family).laid;
	}

	/** The laid state and its blended painting per skin cell, as one entry. */
	private Kept kept(Skin skin, BloodStains stains, Object family) {
		Held held = new Held(family, skin);
		Kept before = kept.get(held);
		// Equal stains return the same Kept instance; onSkin relies on that identity to keep its
		// mesh.
		if (before != null && before.skin == skin && before.stains.equals(stains))
			return before;
		// Only stains that extend the kept ones are laid on top of the previous state; any other
		// change lays from nothing.
		ModelWounds.Laid from = before != null && before.skin == skin && stains.extendsFrom(before.stains) ? before.laid : null;
		ModelWounds.Laid laid = skin.anywhere()
				? ModelWounds.layItem(skin.cells(), stains, skin, from)
				: ModelWounds.lay(skin.cells(), stains, skin, from);
		// Body skins run the newly painted cells together, starting after those already laid.
		if (!skin.anywhere())
			laid = ModelWounds.runTogether(skin.cells(), skin, laid, from == null ? 0 : from.painted().size());
		// The per-cell painting is blended once here and shared by every pattern and whole-skin
		// mesh built from this entry.
		Kept result = new Kept(skin, stains, laid, shown(skin, laid));
		kept.put(held, result);
		// Evict the least recently used entries; they are laid again on the next request.
		while (kept.size() > KEPT) {
			Iterator<Held> oldest = kept.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		return result;
	}

	/**
	 * The painted cells moved to the face the skin assigns their texel, blended by layer and indexed
	 * by skin cell; cells without paint stay {@code null}.
	 */
	private static ModelBloodPattern.Painted[] shown(Skin skin, ModelWounds.Laid laid) {
		List<ModelBloodPattern.Painted> painted = laid.painted();
		int[] at = new int[painted.size()];
		ArrayList<ModelBloodPattern.Painted> faced = new ArrayList<>(at.length);
		for (int i = 0; i < at.length; i++) {
			ModelBloodPattern.Painted pixel = painted.get(i);
			ModelBloodPattern.Cell cell = pixel.cell();
			// The cell's face is read as a texture index into the skin's packing; the cell then
			// takes the face the skin assigns that texel.
			at[i] = skin.cell(skin.texel(cell.face(), cell.u(), cell.v()));
			int face = at[i] < 0 ? -1 : skin.faces[at[i]];
			faced.add(new ModelBloodPattern.Painted(new ModelBloodPattern.Cell(
					face, cell.u(), cell.v(), cell.width(), cell.height()
			), pixel.color(), pixel.strength(), pixel.depositedAt()));
		}
		// Cells that resolve to no skin cell are still blended, keeping blended.get(i) aligned
		// with painted.get(i); they are only dropped below.
		List<ModelBloodPattern.Painted> blended = ModelBloodBlend.blend(faced, ModelWounds.layers(laid));
		ModelBloodPattern.Painted[] result = new ModelBloodPattern.Painted[skin.cells().size()];
		for (int i = 0; i < at.length; i++) {
			// When two painted cells resolve to the same skin cell, the later one wins.
			if (at[i] >= 0)
				result[at[i]] = blended.get(i);
		}
		return result;
	}

	/**
	 * The blood of the laid state fitted to the drawn cells.
	 *
	 * @param stains the stains on the body
	 * @param pixels the skin texel of each drawn cell
	 */
	public ModelBloodMesh.Pattern pattern(Skin skin, BloodStains stains,
			Object family,
			List<ModelBloodPattern.Cell> drawn, int[] pixels) {
		return pattern(skin, stains, family, drawn, () -> pixels);
	}

	/**
	 * The blood of the laid state fitted to the drawn cells, or {@code null} when there are no stains
	 * or no drawn cells. Results are remembered per laid state by the identity of {@code drawn}.
	 *
	 * @param drawn  the cells to draw; its identity keys the result
	 * @param pixels the skin texel of each drawn cell, fetched only when the result is not remembered
	 */
	public ModelBloodMesh.Pattern pattern(Skin skin, BloodStains stains,
			Object family,
			List<ModelBloodPattern.Cell> drawn, Supplier<int[]> pixels) {
		if (stains.isEmpty() || drawn.isEmpty())
			return null;
		Kept body = kept(skin, stains, family);
		ModelWounds.Laid laid = body.laid;
		// Results hang off the laid state, so a newly laid state starts with no remembered views.
		IdentityHashMap<List<ModelBloodPattern.Cell>, ModelBloodMesh.Pattern> views = shown.computeIfAbsent(laid, ignored -> new IdentityHashMap<>());
		// Lookup is by list identity: an equal but different list misses, and a list mutated after
		// first use returns its stale pattern.
		ModelBloodMesh.Pattern known = views.get(drawn);
		if (known != null)
			return known;
		// The supplier is only called on a miss, so costly texel lookups are skipped for lists
		// already seen.
		int[] texels = pixels.get();
		if (texels.length != drawn.size())
			throw new IllegalArgumentException("One skin pixel per drawn cell");
		// The pattern is indexed by skin cell; a drawn cell whose texel resolves to -1 or to an
		// unpainted cell is left out.
		ModelBloodPattern.Painted[] byCell = body.shown;
		// Each drawn cell takes the paint of the skin cell its own texel resolves to.
		ArrayList<ModelBloodPattern.Painted> painted = new ArrayList<>();
		for (int c = 0; c < drawn.size(); c++) {
			int at = skin.cell(texels[c]);
			if (at >= 0 && byCell[at] != null) {
				ModelBloodPattern.Painted pixel = byCell[at];
				painted.add(new ModelBloodPattern.Painted(drawn.get(c), pixel.color(), pixel.strength(), pixel.depositedAt()));
			}
		}
		ModelBloodMesh.Pattern pattern = ModelBloodMesh.build(painted);
		// Start over once too many drawn lists are remembered.
		if (views.size() >= VIEWS)
			views.clear();
		views.put(drawn, pattern);
		return pattern;
	}

	/** A family's mesh of the whole skin, with the kept state it was built from. */
	private record OnSkin(Kept body, ModelBloodMesh.Pattern pattern) {
	}

	private final LinkedHashMap<Object, OnSkin> onSkin = new LinkedHashMap<>(16, 0.75f, true);

	/**
	 * Every stained cell of the skin as one mesh, at the blended colour and fade of its stain, or
	 * {@code null} when there are no stains. Kept per family until its state changes.
	 */
	public ModelBloodMesh.Pattern onSkin(Skin skin, BloodStains stains,
			Object family) {
		if (stains.isEmpty())
			return null;
		Kept body = kept(skin, stains, family);
		// Keyed by family alone. The identity test on body also rebuilds when the family switches
		// skin, or when its entry was evicted and laid again.
		OnSkin known = onSkin.get(family);
		if (known != null && known.body == body)
			return known.pattern;
		ArrayList<ModelBloodPattern.Painted> painted = new ArrayList<>();
		for (ModelBloodPattern.Painted pixel : body.shown)
			if (pixel != null)
				painted.add(pixel);
		ModelBloodMesh.Pattern pattern = ModelBloodMesh.build(painted);
		onSkin.put(family, new OnSkin(body, pattern));
		while (onSkin.size() > KEPT) {
			Iterator<Object> oldest = onSkin.keySet().iterator();
			oldest.next();
			oldest.remove();
		}
		return pattern;
	}

	/** The skin texels of a drawn list, with the skin they were computed for. */
	private record Texels(Skin skin, int[] texels) {
	}

	private WeakIdentityCache<ModelBloodMesh.Pattern, IdentityHashMap<List<ModelBloodPattern.Cell>, ModelBloodMesh.Pattern>> mapped = new WeakIdentityCache<>();

	/*
	 * The skin texel of each drawn cell, remembered by the identity of the drawn list. The value keeps
	 * the skin it was computed against, so a changed skin cannot hand back texels of another one.
	 */
	private final IdentityHashMap<List<ModelBloodPattern.Cell>, Texels> texels = new IdentityHashMap<>();

	/**
	 * A mesh produced by {@link #onSkin} fitted to the drawn cells, or {@code null} when there is no
	 * such mesh or no drawn cells. Results are remembered per mesh by the identity of {@code drawn}.
	 *
	 * @param onSkin the mesh {@link #onSkin} produced for this skin
	 * @param drawn  the cells to draw; its identity keys the result
	 * @param pixels the skin texel of each drawn cell, fetched only when it is not remembered
	 */
	public ModelBloodMesh.Pattern show(Skin skin, ModelBloodMesh.Pattern onSkin,
			List<ModelBloodPattern.Cell> drawn, Supplier<int[]> pixels) {
		if (onSkin == null || drawn.isEmpty())
			return null;
		// Keyed by the whole-skin mesh's identity, so a rebuilt onSkin mesh never reuses patterns
		// fitted from an older one.
		IdentityHashMap<List<ModelBloodPattern.Cell>, ModelBloodMesh.Pattern> views = mapped.computeIfAbsent(onSkin, ignored -> new IdentityHashMap<>());
		ModelBloodMesh.Pattern known = views.get(drawn);
		if (known != null)
			return known;
		int[] texels = texels(skin, drawn, pixels);
		ModelBloodMesh.Quad[] byCell = new ModelBloodMesh.Quad[skin.cells().size()];
		// Each quad is placed back at the skin cell its cell's texel resolves to; quads that
		// resolve to none are dropped.
		for (ModelBloodMesh.Quad quad : onSkin.pixels()) {
			ModelBloodPattern.Cell cell = quad.cell();
			int at = skin.cell(skin.texel(cell.face(), cell.u(), cell.v()));
			if (at >= 0)
				byCell[at] = quad;
		}
		// Each drawn cell takes the quad of the skin cell its own texel resolves to.
		ArrayList<ModelBloodPattern.Painted> painted = new ArrayList<>();
		for (int c = 0; c < drawn.size(); c++) {
			int at = skin.cell(texels[c]);
			if (at >= 0 && byCell[at] != null) {
				ModelBloodMesh.Quad quad = byCell[at];
				painted.add(new ModelBloodPattern.Painted(drawn.get(c), quad.color(), quad.strength(), quad.depositedAt()));
			}
		}
		ModelBloodMesh.Pattern pattern = ModelBloodMesh.build(painted);
		// Start over once too many drawn lists are remembered.
		if (views.size() >= VIEWS)
			views.clear();
		views.put(drawn, pattern);
		return pattern;
	}

	/** The skin texel of each drawn cell, remembered for the drawn list and the skin. */
	private int[] texels(Skin skin, List<ModelBloodPattern.Cell> drawn, Supplier<int[]> pixels) {
		// The same drawn list against another skin recomputes, and replaces the remembered texels.
		Texels known = texels.get(drawn);
		if (known != null && known.skin == skin)
			return known.texels;
		int[] found = pixels.get();
		if (found.length != drawn.size())
			throw new IllegalArgumentException("One skin pixel per drawn cell");
		// Clearing happens before the put, so the map holds at most VIEWS lists.
		if (texels.size() >= VIEWS)
			texels.clear();
		texels.put(drawn, new Texels(skin, found));
		return found;
	}

	/** Forget every kept state and mesh. */
	public void clear() {
		kept.clear();
		// Fresh caches replace the old ones rather than clearing them.
		shown = new WeakIdentityCache<>();
		onSkin.clear();
		mapped = new WeakIdentityCache<>();
		texels.clear();
	}
}

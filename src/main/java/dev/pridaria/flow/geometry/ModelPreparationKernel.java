/*
 * Prepares one model's blood and grime overlay. A layout of cells is fetched from a working-set
 * cache, or built and stored on a miss. Blood stains become a pattern either on an item picture's
 * skin or through the blood cache, and grime is composed on top. The merged quads are then encoded
 * into tiles, with an optional stencil and baked texture. Each stage is timed with
 * System.nanoTime, and the result carries an estimate of retained bytes.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.compat.epic.EpicTrianglePairs;
import dev.pridaria.flow.compat.epic.EpicVertexMemo;

import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.function.Supplier;

/// Caches model layouts and prepares their blood and grime overlays.
public final class ModelPreparationKernel {
	/**
	 * Per-model request; prepare calls the suppliers and functions with the resolved layout, and
	 * the fields after opacity may be null to skip the stencil, texture, canonical grime, item
	 * surface, skin blood and item picture steps.
	 */
	public record Input(
		Object layoutKey,
		Supplier<ModelBloodLayout> buildLayout,
		long metadataBytes,
		Object bodyType,
		Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys,
		BloodStains stains,
		Grime grime,
		boolean bodyPlacement,
		boolean protectedBlood,
		boolean transferredBlood,
		boolean itemGrime,
		boolean hasBody,
		boolean standing,
		Object bloodFamily,
		Object grimeFamily,
		BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface,
		Supplier<? extends List<?>> anchors,
		float opacity,
		ModelSurfaceStencil.Geometry drawGeometry,
		BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> grimeSurface,
		Function<ModelBloodLayout, ItemSurface> itemSurface,
		BiFunction<SkinBlood, ModelBloodLayout, ModelBloodMesh.Pattern> skinBlood,
		Function<ModelBloodLayout, ItemPicture> itemPicture
	) {
		/**
		 * Each shorter constructor passes null for the fields it omits and delegates to the next
		 * longer one, so the 18-argument form reaches the canonical constructor with five trailing
		 * nulls.
		 */
		public Input(
			Object layoutKey,
			Supplier<ModelBloodLayout> buildLayout,
			long metadataBytes,
			Object bodyType,
			Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys,
			BloodStains stains,
			Grime grime,
			boolean bodyPlacement,
			boolean protectedBlood,
			boolean transferredBlood,
			boolean itemGrime,
			boolean hasBody,
			boolean standing,
			Object bloodFamily,
			Object grimeFamily,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface,
			Supplier<? extends List<?>> anchors,
			float opacity,
			ModelSurfaceStencil.Geometry drawGeometry,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> grimeSurface,
			Function<ModelBloodLayout, ItemSurface> itemSurface,
			BiFunction<SkinBlood, ModelBloodLayout, ModelBloodMesh.Pattern> skinBlood
		) {
			this(layoutKey, buildLayout, metadataBytes, bodyType, transferKeys, stains, grime, bodyPlacement,
				protectedBlood, transferredBlood, itemGrime, hasBody, standing, bloodFamily, grimeFamily, surface,
				anchors, opacity, drawGeometry, grimeSurface, itemSurface, skinBlood, null);
		}

		public Input(
			Object layoutKey, Supplier<ModelBloodLayout> buildLayout, long metadataBytes, Object bodyType,
			Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys, BloodStains stains, Grime grime,
			boolean bodyPlacement, boolean protectedBlood, boolean transferredBlood, boolean itemGrime,
			boolean hasBody, boolean standing, Object bloodFamily, Object grimeFamily,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface, Supplier<? extends List<?>> anchors,
			float opacity, ModelSurfaceStencil.Geometry drawGeometry,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> grimeSurface,
			Function<ModelBloodLayout, ItemSurface> itemSurface
		) {
			this(layoutKey, buildLayout, metadataBytes, bodyType, transferKeys, stains, grime, bodyPlacement,
				protectedBlood, transferredBlood, itemGrime, hasBody, standing, bloodFamily, grimeFamily, surface,
				anchors, opacity, drawGeometry, grimeSurface, itemSurface, null, null);
		}

		public Input(
			Object layoutKey, Supplier<ModelBloodLayout> buildLayout, long metadataBytes, Object bodyType,
			Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys, BloodStains stains, Grime grime,
			boolean bodyPlacement, boolean protectedBlood, boolean transferredBlood, boolean itemGrime,
			boolean hasBody, boolean standing, Object bloodFamily, Object grimeFamily,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface, Supplier<? extends List<?>> anchors,
			float opacity, ModelSurfaceStencil.Geometry drawGeometry,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> grimeSurface
		) {
			this(layoutKey, buildLayout, metadataBytes, bodyType, transferKeys, stains, grime, bodyPlacement,
				protectedBlood, transferredBlood, itemGrime, hasBody, standing, bloodFamily, grimeFamily, surface,
				anchors, opacity, drawGeometry, grimeSurface, null);
		}

		public Input(
			Object layoutKey, Supplier<ModelBloodLayout> buildLayout, long metadataBytes, Object bodyType,
			Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys, BloodStains stains, Grime grime,
			boolean bodyPlacement, boolean protectedBlood, boolean transferredBlood, boolean itemGrime,
			boolean hasBody, boolean standing, Object bloodFamily, Object grimeFamily,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface, Supplier<? extends List<?>> anchors,
			float opacity, ModelSurfaceStencil.Geometry drawGeometry
		) {
			this(layoutKey, buildLayout, metadataBytes, bodyType, transferKeys, stains, grime, bodyPlacement,
				protectedBlood, transferredBlood, itemGrime, hasBody, standing, bloodFamily, grimeFamily, surface,
				anchors, opacity, drawGeometry, null, null);
		}

		public Input(
			Object layoutKey, Supplier<ModelBloodLayout> buildLayout, long metadataBytes, Object bodyType,
			Function<ModelBloodLayout, ModelBloodCache.Texel[]> transferKeys, BloodStains stains, Grime grime,
			boolean bodyPlacement, boolean protectedBlood, boolean transferredBlood, boolean itemGrime,
			boolean hasBody, boolean standing, Object bloodFamily, Object grimeFamily,
			BiFunction<ModelBloodLayout, Boolean, ModelWounds.Surface> surface, Supplier<? extends List<?>> anchors,
			float opacity
		) {
			this(layoutKey, buildLayout, metadataBytes, bodyType, transferKeys, stains, grime, bodyPlacement,
				protectedBlood, transferredBlood, itemGrime, hasBody, standing, bloodFamily, grimeFamily, surface,
				anchors, opacity, null, null, null);
		}
	}

	/**
	 * The nanos fields are the durations between the successive timestamps taken in prepare; the
	 * shorter constructors set no texture bake or fallback and a stableUntil of 0.
	 */
	public record Result(
		ModelBloodLayout layout,
		List<ModelBloodMesh.Quad> painted,
		float alpha,
		ModelPigmentTiles.Snapshot tiles,
		long retainedBytes,
		long layoutNanos,
		long bloodNanos,
		long grimeNanos,
		long encodeNanos,
		ModelSurfaceStencil stencil,
		ModelTextureBake.Result textureBake,
		String textureFallback,
		long stableUntil
	) {
		public Result(ModelBloodLayout layout, List<ModelBloodMesh.Quad> painted, float alpha,
			ModelPigmentTiles.Snapshot tiles, long retainedBytes, long layoutNanos, long bloodNanos,
			long grimeNanos, long encodeNanos, ModelSurfaceStencil stencil) {
			this(layout, painted, alpha, tiles, retainedBytes, layoutNanos, bloodNanos, grimeNanos, encodeNanos,
				stencil, null, null, 0L);
		}

		public Result(ModelBloodLayout layout, List<ModelBloodMesh.Quad> painted, float alpha,
			ModelPigmentTiles.Snapshot tiles, long retainedBytes, long layoutNanos, long bloodNanos,
			long grimeNanos, long encodeNanos, ModelSurfaceStencil stencil,
			ModelTextureBake.Result textureBake, String textureFallback) {
			this(layout, painted, alpha, tiles, retainedBytes, layoutNanos, bloodNanos, grimeNanos, encodeNanos,
				stencil, textureBake, textureFallback, 0L);
		}
	}

	private final ModelBloodCache blood = new ModelBloodCache();
	private final SkinBlood skins = new SkinBlood();
	private final GrimeCache dirt = new GrimeCache();
	/**
	 * Eviction from the layout cache also removes that layout from the blood and grime caches, so
	 * neither keeps entries for a layout the kernel no longer holds.
	 */
	private final ModelLayoutCache<Object, ModelBloodLayout> layouts = ModelLayoutCache.battleWorkingSet(
		evicted -> {
			blood.removeLayout(evicted);
			dirt.removeLayout(evicted);
		});

	public Result prepare(Input in) {
		// Without an explicit time, drying is evaluated at 0.
		return prepare(in, 0L);
	}

	/// Prepares the overlay for one model, with blood dried as of {@code dryAt}.
	public Result prepare(Input in, long dryAt) {
		long start = System.nanoTime();
		// On a miss the layout is built and stored; transfer texels are computed only when
		// transferred blood is requested with keys and the put returns true.
		ModelBloodLayout cells = layouts.get(in.layoutKey);
		if (cells == null) {
			cells = in.buildLayout.get();
			var transfer = in.transferredBlood && in.transferKeys != null;
			if (layouts.putWithOptionalBytes(in.layoutKey, cells,
				cells.retainedBytes() + in.metadataBytes, transfer ? 48L * cells.size() : 0L) && transfer) {
				blood.texels(cells, in.transferKeys.apply(cells), in.bodyType);
			}
		}
		long laidAt = System.nanoTime();
		var layout = cells;
		// Resolves the body surface once per call and reuses it while non-null; a null result is
		// requested again on the next get. The references flag is true only for non-item grime
		// that is not clean and that the grime cache says needs body references.
		var surface = new Supplier<ModelWounds.Surface>() {
			private ModelWounds.Surface captured;

			@Override public ModelWounds.Surface get() {
				if (captured == null)
					captured = in.surface.apply(layout, !in.itemGrime && !in.grime.clean() &&
						dirt.needsBodyReferences(layout, in.grimeFamily));
				return captured;
			}
		};
		ModelBloodMesh.Pattern pattern = null;
		ItemPicture picture = in.itemPicture == null
			? null
			: in.itemPicture.apply(cells);
		long stableUntil;
		long bloodAt;
		float alpha;
		// With an item picture, blood is placed on the picture's skin instead of going through the
		// blood cache; empty stains give a null fresh pattern.
		if (picture != null) {
			var fresh = in.stains.isEmpty()
				? null
				: skins.onSkin(picture.skin(), in.stains, in.bloodFamily);
			var onPicture = ModelBloodDrying.dried(fresh, dryAt);
			// Stability is read from the fresh, undried pattern at dryAt, the same order as in the
			// other branch.
			stableUntil = ModelBloodDrying.stableUntil(fresh, dryAt);
			bloodAt = System.nanoTime();
			var composed = in.grime.clean() ? onPicture : dirt.getItem(picture.skin().cells(), in.grime,
				onPicture, in.grimeFamily, picture::surface);
			pattern = skins.show(picture.skin(), composed, cells, picture::texels);
			// renderAlpha is applied only when no grime is composed; with grime the raw opacity is
			// kept, matching the non-picture branch.
			alpha = in.grime.clean() ? BloodPigment.renderAlpha(in.opacity) : in.opacity;
		} else {
			// A caller-supplied skin-blood function takes precedence; if it returns null, the
			// blood cache is used instead.
			if (!in.stains.isEmpty() && in.skinBlood != null)
				pattern = in.skinBlood.apply(skins, cells);
			// Branch order picks the cache entry point: protected blood first (given the body
			// surface only under body placement), then transferred blood, then body placement,
			// then the plain lookup. Empty stains leave the pattern null.
			if (pattern == null && !in.stains.isEmpty())
				pattern = in.protectedBlood
					? blood.get(cells, in.stains, in.bodyPlacement ? surface : () -> null, in.bloodFamily,
						in.anchors)
					: in.transferredBlood
					? blood.getTransferred(cells, in.stains, surface, in.bloodFamily)
					: in.bodyPlacement ? blood.get(cells, in.stains, surface) : blood.get(cells, in.stains);

			// Dry the cached pattern, then soak it into baked textures when the geometry has them.
			stableUntil = ModelBloodDrying.stableUntil(pattern, dryAt);
			pattern = ModelBloodDrying.dried(pattern, dryAt);
			if (in.drawGeometry instanceof ModelTextureBake.Geometry textures)
				pattern = ModelBloodSoak.soaked(pattern, textures);
			bloodAt = System.nanoTime();
			alpha = BloodPigment.renderAlpha(in.opacity);

			// Item grime follows the item surface; body grime uses the canonical or the live body surface.
			if (!in.grime.clean() && (in.itemGrime || in.hasBody)) {
				// The canonical grime surface is memoized like the body surface and is always
				// requested without body references.
				var canonical = in.grimeSurface == null ? null : new Supplier<ModelWounds.Surface>() {
					private ModelWounds.Surface captured;

					@Override public ModelWounds.Surface get() {
						if (captured == null) captured = in.grimeSurface.apply(layout, false);
						return captured;
					}
				};
				// The item surface is not memoized; each get calls the function again.
				var item = in.itemSurface == null ? null : (Supplier<ItemSurface>) () ->
					in.itemSurface.apply(layout);
				// Item grime uses the item surface. Otherwise a canonical surface serves as both
				// surfaces, and failing that the live body surface is used, with the first
				// supplier yielding it only for a standing model.
				var composed = in.itemGrime ? dirt.getItem(cells, in.grime, pattern, in.grimeFamily, item)
					: canonical != null
					? dirt.get(cells, in.grime, pattern, canonical, canonical, in.grimeFamily)
					: dirt.get(cells, in.grime, pattern, () -> in.standing ? surface.get() : null, surface,
						in.grimeFamily, in.anchors);
				// A null composition keeps the blood pattern and its render alpha.
				if (composed != null) {
					pattern = composed; alpha = in.opacity;
				}
			}
		}
		long grimeAt = System.nanoTime();
		// Without a pattern the quad list is empty, yet tiles are still encoded so the result
		// always has a snapshot.
		var painted = pattern == null ? List.<ModelBloodMesh.Quad>of() : pattern.merged();
		var tiles = ModelPigmentTiles.encode(painted, alpha);
		// A stencil needs any draw geometry, while baking needs texture-bake geometry; the
		// unsupported fallback is built only when baking returned null for such geometry.
		var stencil = in.drawGeometry == null ? null :
			ModelSurfaceStencil.compile(tiles, in.drawGeometry);
		var texture = in.drawGeometry instanceof ModelTextureBake.Geometry geometry
			? ModelTextureBake.bake(tiles, geometry) : null;
		var fallback = texture == null && in.drawGeometry instanceof ModelTextureBake.Geometry geometry
			? ModelTextureBake.unsupported(tiles, geometry) : null;
		long encodedAt = System.nanoTime();
		// A fixed 256 plus layout, metadata, 96 per painted quad, tiles and stencil, then the
		// baked texture; e.g. 10 quads add 960.
		long bytes = 256 + cells.retainedBytes() + in.metadataBytes + 96L * painted.size() +
			tiles.retainedBytes() + (stencil == null ? 0 : stencil.retainedBytes());
		if (texture != null) bytes += texture.bytes();
		return new Result(cells, painted, alpha, tiles, bytes, laidAt - start, bloodAt - laidAt,
			grimeAt - bloodAt, encodedAt - grimeAt, stencil, texture, fallback, stableUntil);
	}

	/**
	 * Invalidates the layout cache and refreshes the grime masks; the blood and skin caches are
	 * left untouched.
	 */
	public void refreshMasks() {
		layouts.invalidate();
		dirt.refreshMasks();
	}

	/**
	 * Empties all four caches, including the skin cache, which eviction never reaches.
	 */
	public void clear() {
		layouts.clear();
		blood.clear();
		skins.clear();
		dirt.clear();
	}

	/// Runs one synthetic preparation to exercise the preparation path, then clears the caches.
	public void warmup() {
		// Calls the triangle pairing, vertex memo and skin patch helpers once before the full
		// preparation.
		EpicTrianglePairs.analyze(new int[] {
			0, 0, 0, 1, 1, 0,
			2, 2, 0, 0, 0, 0,
			2, 2, 0, 3, 3, 0
		}, new float[] { 0, 0, 1, 0, 1, 1, 0, 1 });
		var nativeMemo = new EpicVertexMemo();
		nativeMemo.position(0, 0, 0, 0);
		nativeMemo.normal(0, 0, 0, 0, 1);
		nativeMemo.clearPart();
		ModelSkinPatch.half(2, 0);
		var builder = new ModelBloodLayout.Builder();
		// A single dense 16 by 16 face gives the synthetic model's layout.
		builder.addDenseFace(0, 16, 16);
		var cells = builder.build();
		var marks = new BloodStains(List.of(new BloodStains.Mark(1, 0xa50315, 255,
			BloodStains.place(0, .5, .5), 1)));
		// A flat surface facing +z that maps cell c onto a 16-wide grid centred on x = 0: cell 0
		// sits at x = -0.46875, y = 0.03125, and cell 17 at x = -0.40625, y = 0.09375.
		var surface = new ModelWounds.Surface() {
			@Override public double x(int c) { return ((c % 16) + .5) / 16 - .5; }
			@Override public double y(int c) { return ((c / 16) + .5) / 16; }
			@Override public double z(int c) { return .3; }
			@Override public double nx(int c) { return 0; }
			@Override public double ny(int c) { return 0; }
			@Override public double nz(int c) { return 1; }
			@Override public double width() { return 1; }
			@Override public double height() { return 1; }
		};
		// One family object serves both blood and grime.
		var family = new Object();
		var grime = new Grime(java.util.List.of(new Grime.Layer(5, 0x1c1814, 80, 0, 255, 2)), 80, 255, 0);
		// The 18-argument input selects protected blood with body placement and item grime, with
		// no transfer keys, draw geometry or item picture, so the blood cache and grime cache run
		// without a stencil or texture bake.
		prepare(new Input(new Object(), () -> cells, 128, null, null, marks, grime,
			true, true, false, true, true, true, family, family, (layout, references) -> surface,
			() -> List.of("warmup"), 1));
		// Clearing afterwards leaves no warmup layout or pattern cached.
		clear();
	}
}

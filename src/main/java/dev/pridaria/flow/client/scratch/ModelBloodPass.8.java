package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.client.CanonicalHumanoid;
import dev.pridaria.flow.client.NeoVertexWrites;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.event.ThingBlood;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.ItemSurface;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelPigmentTileCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelSkinPatch;
import dev.pridaria.flow.geometry.ModelSurfacePatch;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.ModelWounds;
import dev.pridaria.flow.geometry.PlacedBloodFlow;
import dev.pridaria.flow.mixin.PigmentBufferSourceAccessor;
import dev.pridaria.flow.util.PortMath;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.SequencedMap;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import org.joml.Vector3f;

public final class ModelBloodPass implements MultiBufferSource {
	/**
	 * Computes a 0..1 height for every cell, 1.0 at the top. Worn items read it from the canonical
	 * surface; other items use each cell's texture v within the span of its own mask.
	 */
	private static final class ItemPixels {
		static ItemSurface of(List<ModelBloodPattern.Cell> cells,
				IntFunction<FaceKey> keys, CanonicalSurface canonical, double[] bounds) {
			double[] heights = new double[cells.size()];
			if (canonical != null) {
				// Worn items take each cell's height from the canonical surface, normalized into the given range.
				double span = Math.max(1.0e-6, bounds[1] - bounds[0]);
				// Floors keep the divisions finite. Example: bounds {0.2, 0.7}, y 0.9, height 1.8
				// gives (0.5 - 0.2) / 0.5 = 0.6.
				double maxHeight = Math.max(0.1, canonical.height());
				for (int cell = 0; cell < heights.length; cell++) {
					heights[cell] = PortMath.clamp((canonical.y(cell) / maxHeight - bounds[0]) / span, 0.0, 1.0);
				}
				return new ItemSurface(heights, canonical);
			}
			IdentityHashMap<ScratchAlphaCache.Mask, double[]> byMask = new IdentityHashMap<>();
			// The first pass gathers the vertical texture span of each mask; the second places every
			// cell within the span of its own mask.
			ModelBloodLayout.CellConsumer accumulate = (cell, face, u, v, width, height) -> {
				FaceKey registered = keys.apply(face);
				double[] profile = byMask.computeIfAbsent(registered.mask(),
						ignored -> new double[]{Double.MAX_VALUE, -Double.MAX_VALUE});
				for (float value : new float[]{registered.v0(), registered.v1(), registered.v2(), registered.v3()}) {
					if (Float.isFinite(value)) {
						profile[0] = Math.min(profile[0], value);
						profile[1] = Math.max(profile[1], value);
					}
				}
			};
			ModelBloodLayout.CellConsumer heightFor = (cell, face, u, v, width, height) -> {
				FaceKey registered = keys.apply(face);
				double[] profile = byMask.get(registered.mask());
				double vertical = ModelBloodPattern.interpolate(registered.v0(), registered.v1(),
						registered.v2(), registered.v3(), (u + 0.5) / width, (v + 0.5) / height);
				// Smaller v means higher, so the fraction is flipped. Example: span {0.25, 0.75},
				// v 0.375 gives 1 - 0.25 = 0.75. A missing, flat or non-finite span gives 0.5.
				heights[cell] = profile == null || profile[1] - profile[0] <= 1.0e-9 || !Double.isFinite(vertical)
						? 0.5
						: PortMath.clamp(1.0 - (vertical - profile[0]) / (profile[1] - profile[0]), 0.0, 1.0);
			};
			// Every accumulate call must finish before any heightFor call, since heights depend on
			// the complete span of each mask.
			if (cells instanceof ModelBloodLayout layout) {
				layout.forEachCell(accumulate);
				layout.forEachCell(heightFor);
			} else {
				for (int cell = 0; cell < cells.size(); cell++) {
					ModelBloodPattern.Cell item = cells.get(cell);
					accumulate.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
				}
				for (int cell = 0; cell < cells.size(); cell++) {
					ModelBloodPattern.Cell item = cells.get(cell);
					heightFor.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
				}
			}
			return new ItemSurface(heights, null);
		}
	}

	/**
	 * Static, so every pass shares this one cache and its hit and retained-byte counters.
	 */
	private static final ModelPigmentTileCache SURFACE_PIXELS = new ModelPigmentTileCache(16777216L);
	private ModelPigmentTiles.Snapshot preparedTiles;
	private ModelSurfaceStencil preparedStencil;
	// Painted faces, indexed by face number.
	private final List<Face> faces = new ArrayList<>();
	// Number of faces in use.
	private int count;
	// Packed light of the current body.
	private int light;
	// Faces drawn through native skin patches; zero selects the original draw path.
	private int nativeFaces;
	// Clip scratch for ModelSurfacePatch.write.
	private final double[] triangleClip = new double[16];
	private final double[] triangleClipScratch = new double[16];
	// Atlas entries reserved for the tiles of the current surface-map draw.
	private ModelSurfaceAtlas.Entry[] surfaceLeases = new ModelSurfaceAtlas.Entry[0];
	private Face surfaceFace;
	private ModelPigmentTiles.Tile surfaceTile;
	private ModelSurfaceAtlas.Entry surfaceEntry;
	private VertexConsumer surfaceTarget;
	private double surfaceShare;
	private final ModelSurfacePatch.Vertex surfaceEmitter = this::surfaceVertex;
	private MultiBufferSource buffers;
	private Entity entity;
	private long drawNanos;
	private long emittedVertices;
	private long mergedRectangles;
	private boolean worn;
	private boolean captureOnly;
	private float drawAlpha;
	private BodyRenderFrame bodyFrame;

	/**
	 * Negative disables running blood; draw only shifts quads when this is zero or more.
	 */
	private double flowNow = -1.0;

	/**
	 * The native-corner lookup falls back to the plain corners for faces with skin mode 0.
	 */
	private CanonicalSurface canonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map) {
		return new CanonicalSurface(cells, map,
				face -> faces.get(face).key,
				face -> faces.get(face).skin,
				face -> faces.get(face).xyz,
				face -> faces.get(face).skinMode == 0 ? faces.get(face).xyz : faces.get(face).nativeXYZ,
				face -> new float[]{faces.get(face).nx, faces.get(face).ny, faces.get(face).nz},
				face -> faces.get(face).skinMode,
				bodyFrame);
	}

	// Body-space position and normal of every cell. Skin cells use the canonical humanoid where it has
	// a matching part; all other cells use the drawn face, taken through the body frame when one is set.
	private static final class CanonicalSurface implements ModelWounds.Surface {
		private final float[] points;
		private final float[] normals;
		private final double width;
		private final double height;

		CanonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map, IntFunction<FaceKey> keys,
				IntPredicate skin, IntFunction<float[]> drawn, IntFunction<float[]> drawnNative,
				IntFunction<float[]> drawnNormal, IntUnaryOperator mode, BodyRenderFrame frame) {
			this(cells, map, keys, skin, drawn, drawnNative, drawnNormal, mode, frame,
					CanonicalHumanoid.standingWidth(), CanonicalHumanoid.standingHeight());
		}

		CanonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map, IntFunction<FaceKey> keys,
				IntPredicate skin, IntFunction<float[]> drawn, IntFunction<float[]> drawnNative,
				IntFunction<float[]> drawnNormal, IntUnaryOperator mode, BodyRenderFrame frame, double width,
				double height) {
			this.width = width;
			this.height = height;
			// multiplyExact throws on overflow instead of allocating a wrapped length.
			points = new float[Math.multiplyExact(cells.size(), 3)];
			normals = new float[points.length];
			double[] center = new double[2];
			double[] polygon = new double[16];
			double[] scratch = new double[16];
			Vector3f point = new Vector3f();
			float[] drawnPoint = new float[3];
			ModelBloodLayout.CellConsumer place = (cell, face, u, v, cellWidth, cellHeight) -> {
				FaceKey registered = keys.apply(face);
				ModelTriangleDomain domain = registered.domain();
				// Samples the cell centre. Example: u 3 of width 8 gives 3.5 / 8 = 0.4375.
				double s = (u + 0.5) / cellWidth;
				double t = (v + 0.5) / cellHeight;
				// Triangle domains sample at the centre of the cell's clipped area instead.
				if (domain != null && domain.center(u, v, cellWidth, cellHeight, center, polygon, scratch)) {
					s = center[0];
					t = center[1];
				}
				int skinMode = mode.applyAsInt(face);
				if (skinMode != 0) {
					float[] corners = drawnNative.apply(face);
					for (int axis = 0; axis < 3; axis++) {
						drawnPoint[axis] = (float) ModelSkinPatch.sample(skinMode, domain, corners, axis, s, t);
					}
				} else {
					float[] corners = drawn.apply(face);
					for (int axis = 0; axis < 3; axis++) {
						drawnPoint[axis] = (float) ModelBloodPattern.interpolate(corners[axis], corners[3 + axis],
								corners[6 + axis], corners[9 + axis], s, t);
					}
				}
				// Without a body frame the drawn position is used as it is.
				if (frame != null) {
					frame.position(drawnPoint[0], drawnPoint[1], drawnPoint[2], point);
				} else {
					point.set(drawnPoint[0], drawnPoint[1], drawnPoint[2]);
				}
				if (map != null && skin.test(face)) {
					// Snap to the centre of the texture pixel before looking up the canonical part.
					int textureWidth = registered.mask().gridWidth();
					int textureHeight = registered.mask().gridHeight();
					// Example: an interpolated u of 0.51 on a 64-wide mask gives (32 + 0.5) / 64 =
					// 0.5078.
					double tu = (Math.floor(ModelBloodPattern.interpolate(registered.u0(), registered.u1(),
							registered.u2(), registered.u3(), s, t) * textureWidth) + 0.5) / textureWidth;
					double tv = (Math.floor(ModelBloodPattern.interpolate(registered.v0(), registered.v1(),
							registered.v2(), registered.v3(), s, t) * textureHeight) + 0.5) / textureHeight;
					int part = map.find(tu, tv, point.x);
					// With no matching part, the cell falls through to the drawn position and
					// normal below.
					if (part >= 0) {
						map.position(part, tu, tv, points, cell * 3);
						normals[cell * 3] = map.nx(part);
						normals[cell * 3 + 1] = map.ny(part);
						normals[cell * 3 + 2] = map.nz(part);
						return;
					}
				}
				points[cell * 3] = point.x;
				points[cell * 3 + 1] = point.y;
				points[cell * 3 + 2] = point.z;
				float[] normal = drawnNormal.apply(face);
				// Normals go through frame.normal, not frame.position.
				if (frame != null) {
					frame.normal(normal[0], normal[1], normal[2], point);
				} else {
					point.set(normal[0], normal[1], normal[2]);
				}
				normals[cell * 3] = point.x;
				normals[cell * 3 + 1] = point.y;
				normals[cell * 3 + 2] = point.z;
			};
			if (cells instanceof ModelBloodLayout layout) {
				layout.forEachCell(place);
			} else {
				for (int cell = 0; cell < cells.size(); cell++) {
					ModelBloodPattern.Cell item = cells.get(cell);
					place.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
				}
			}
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
			return width;
		}

		@Override
		public double height() {
			return height;
		}
	}

	// Whether the entity stands upright; cached per render frame for the last entity checked.
	private static WeakReference<LivingEntity> standingEntity = new WeakReference<>(null);
	private static long standingFrame = -1L;
	private static boolean standingValue;
	private TextureAtlasSprite pixelSprite;
	private TextureAtlasSprite framedSprite;
	private int[] pixelSpritePixels;
	private ScratchAlphaCache.Mask framedMask;
	private ResourceLocation namedMaterial;
	private String namedMaterialName;

	private boolean standing() {
		if (!(entity instanceof LivingEntity living)) return false;
		if (standingFrame != ModelCompositeTextures.FRAMES || standingEntity.get() != living) {
			standingValue = !living.isPassenger() && !living.isSleeping() && !living.isFallFlying()
					&& !living.isVisuallySwimming() && !living.isAutoSpinAttack()
					&& living.getPose() == Pose.STANDING;
			// Allocates a new reference only when the entity changed.
			if (standingEntity.get() != living) standingEntity = new WeakReference<>(living);
			standingFrame = ModelCompositeTextures.FRAMES;
		}
		return standingValue;
	}

	private void draw(List<ModelBloodMesh.Quad> painted, double partial) {
		if (painted.isEmpty()) {
			return;
		}
		// Running shifts quads first, and a non-negative flowNow then keeps the pass off the
		// surface-map route.
		if (flowNow >= 0.0) {
			painted = running(painted);
		}
		// Surface maps serve only a plain, static, fully lifted pass; everything else draws immediately.
		if (!RealCameraCompat.catching() && !captureOnly && flowNow < 0.0 && partial == 1.0 && drawSurfaceMaps(painted)) {
			return;
		}
		drawImmediate(painted, partial);
	}

	/**
	 * Shifts each painted quad along its face by how far its blood has run since it was deposited.
	 * Quads whose shifted rectangle would leave the face stay in place. Returns the input list when
	 * nothing moves.
	 */
	private List<ModelBloodMesh.Quad> running(List<ModelBloodMesh.Quad> painted) {
		List<ModelBloodMesh.Quad> moved = null;
		for (int index = 0; index < painted.size(); index++) {
			ModelBloodMesh.Quad pixel = painted.get(index);
			double run = ThingBlood.flow(flowNow - pixel.depositedAt());
			if (run <= 0.0) {
				continue;
			}
			ModelBloodPattern.Cell cell = pixel.cell();
			Face face = faces.get(cell.face());
			PlacedBloodFlow.Offset shift = PlacedBloodFlow.offset(face.xyz, cell, run,
					(aim, pixels) -> face.key.visible(aim, pixels, cell.width(), cell.height()));
			// Truncates toward zero. Example: a shift of 0.12 on a width of 16 gives 1.92, so one
			// texel.
			int du = (int) (shift.u() * cell.width());
			int dv = (int) (shift.v() * cell.height());
			if (du == 0 && dv == 0) {
				continue;
			}
			int u = cell.u() + du;
			int v = cell.v() + dv;
			// The whole shifted rectangle must fit inside the cell grid; otherwise the quad keeps
			// its original place.
			if (u < 0 || v < 0 || u + pixel.spanU() > cell.width() || v + pixel.spanV() > cell.height()) {
				continue;
			}
			// Copy on first change, so the caller's list is never modified.
			if (moved == null) {
				moved = new ArrayList<>(painted);
			}
			moved.set(index, new ModelBloodMesh.Quad(new ModelBloodPattern.Cell(cell.face(), u, v,
					cell.width(), cell.height()), pixel.spanU(), pixel.spanV(),
					pixel.color(), pixel.strength(), pixel.depositedAt()));
		}
		return moved == null ? painted : moved;
	}

	private void drawImmediate(List<ModelBloodMesh.Quad> painted, double partial) {
		if (!captureOnly && ShaderPacks.active()) {
			// Later paths draw whatever list drawMixed returns.
			painted = drawMixed(painted, partial);
		}
		if (nativeFaces == 0) {
			drawOriginal(painted, partial);
		} else {
			drawWithSkinPatches(painted, partial);
		}
	}

	/**
	 * Draws the painted quads as pigment tiles from the surface atlas, one polygon per tile on its
	 * face. Returns false, having drawn nothing, when any tile or face cannot take this route, so the
	 * caller can fall back to the immediate path.
	 */
	private boolean drawSurfaceMaps(List<ModelBloodMesh.Quad> painted) {
		if (!(buffers instanceof MultiBufferSource.BufferSource source) || !ModelPigmentShader.ready()) {
			return false;
		}
		// A prepared snapshot takes precedence over the shared cache.
		ModelPigmentTiles.Snapshot snapshot = preparedTiles != null ? preparedTiles : SURFACE_PIXELS.get(painted, drawAlpha);
		if (snapshot.wholeFallback() || snapshot.rejectedPrimitiveCount() != 0) {
			return false;
		}
		List<ModelPigmentTiles.Tile> tiles = snapshot.tiles();
		SequencedMap<RenderType, ByteBufferBuilder> fixed =
				((PigmentBufferSourceAccessor) source).bloodmarks$pigmentFixedBuffers();
		for (ModelPigmentTiles.Tile tile : tiles) {
			if (tile.face() >= count) {
				return false;
			}
			Face face = faces.get(tile.face());
			RenderType type = ScratchRenderType.surfaceType(face.overlay);
			if (type == null
					|| fixed.get(type) == null
					|| face.animationMask != null
					|| face.skinMode == 0 && !face.affine) {
				return false;
			}
			if (face.skinMode != 0) {
				// Allocated once per face: four corners times three components.
				if (face.surfaceNormals == null) face.surfaceNormals = new float[12];
				try {
					// Skin mode 1 has three corners; other skin modes have four.
					ModelSurfacePatch.unitNormals(face.nativeNormals, face.skinMode == 1 ? 3 : 4, face.surfaceNormals);
				} catch (IllegalArgumentException invalid) {
					return false;
				}
			}
		}
		// Every rejection above happens before the atlas is touched or any entry reserved.
		if (!ModelSurfaceAtlas.ensure()) {
			return false;
		}
		// Every target buffer must be a BufferBuilder before any atlas entry is reserved.
		VertexConsumer probe = null;
		RenderType probeType = null;
		for (ModelPigmentTiles.Tile tile : tiles) {
			RenderType type = ScratchRenderType.surfaceType(faces.get(tile.face()).overlay);
			// Skips only a run of tiles with the same type, so the same buffer may be probed again
			// later.
			if (type == probeType) continue;
			probeType = type;
			probe = source.getBuffer(probeType);
			if (!(probe instanceof BufferBuilder)) {
				return false;
			}
		}
		// Grows to fit the tile count and never shrinks.
		if (surfaceLeases.length < tiles.size()) surfaceLeases = new ModelSurfaceAtlas.Entry[tiles.size()];
		long started = System.nanoTime();
		long emittedBefore = emittedVertices;
		int reserved = 0;
		try {
			for (; reserved < tiles.size(); reserved++) {
				ModelSurfaceAtlas.Entry entry = ModelSurfaceAtlas.reserve(tiles.get(reserved));
				// Returning here still runs the finally block, which cancels the entries reserved
				// so far.
				if (entry == null) return false;
				surfaceLeases[reserved] = entry;
			}
			for (int slot = 0; slot < tiles.size(); slot++) {
				surfaceTile = tiles.get(slot);
				surfaceFace = faces.get(surfaceTile.face());
				surfaceEntry = surfaceLeases[slot];
				RenderType type = ScratchRenderType.surfaceType(surfaceFace.overlay);
				BufferBuilder surface = (BufferBuilder) source.getBuffer(type);
				surfaceTarget = surface;
				ModelSurfaceAtlas.submit(surfaceEntry, surface);
				// Cleared once submitted so the finally block no longer holds this entry.
				surfaceLeases[slot] = null;
				ModelSurfaceStencil.Tile stencil = preparedStencil == null
						? null : preparedStencil.tile(slot);
				if (stencil != null && !stencil.matches(surfaceFace.skinMode, surfaceFace.key.domain())) {
					stencil = null;
				}
				// The front pass lifts along the normal; the back pass of a two-sided face uses
				// -1, lifting the same amount to the other side.
				surfaceShare = 1.0;
				surfaceStencilPolygon(stencil);
				if (surfaceFace.twoSided) {
					surfaceShare = -1.0;
					surfaceStencilPolygon(stencil);
				}
			}
			// Statistics are updated only when every tile was drawn.
			mergedRectangles += painted.size();
			drawNanos += System.nanoTime() - started;
			ModelSurfaceAtlas.report(painted.size(), emittedVertices - emittedBefore,
					SURFACE_PIXELS.hits(), SURFACE_PIXELS.retainedBytes());
			return true;
		} finally {
			// Release every reserved slot, whether or not it was submitted.
			for (int slot = 0; slot < reserved; slot++) {
				ModelSurfaceAtlas.cancel(surfaceLeases[slot]);
				surfaceLeases[slot] = null;
			}
			surfaceFace = null;
			surfaceTile = null;
			surfaceEntry = null;
			surfaceTarget = null;
		}
	}

	private void surfaceStencilPolygon(ModelSurfaceStencil.Tile stencil) {
		if (stencil == null) {
			surfaceMapPolygon();
			return;
		}
		for (int vertex = 0; vertex < stencil.vertices(); vertex++) {
			int corner = stencil.corner(vertex);
			// Negative corners are interior points; the rest are exact face corners.
			if (corner < 0) surfaceVertex(stencil.u(vertex), stencil.v(vertex));
			else surfaceCorner(corner, stencil.u(vertex), stencil.v(vertex));
		}
		// Counts one vertex per stencil point, interior or corner.
		emittedVertices += stencil.vertices();
	}

	private void surfaceCorner(int corner, double u, double v) {
		Face face = surfaceFace;
		ModelPigmentTiles.Tile tile = surfaceTile;
		// Corners are packed three floats each in both the position and the normal arrays.
		int at = corner * 3;
		float[] xyz = face.skinMode == 0 ? face.xyz : face.nativeXYZ;
		double nx = face.nx;
		double ny = face.ny;
		double nz = face.nz;
		if (face.skinMode != 0) {
			nx = face.surfaceNormals[at];
			ny = face.surfaceNormals[at + 1];
			nz = face.surfaceNormals[at + 2];
		}
		// The sign of surfaceShare chooses the side of the face the vertex is lifted to.
		double lift = face.lift * surfaceShare;
		NeoVertexWrites.vertex(surfaceTarget, (float) (xyz[at] + nx * lift),
				(float) (xyz[at + 1] + ny * lift), (float) (xyz[at + 2] + nz * lift),
				1.0F, 1.0F, 1.0F, 1.0F,
				surfaceEntry.u(u * tile.gridWidth() - tile.originU()),
				surfaceEntry.v(v * tile.gridHeight() - tile.originV()),
				OverlayTexture.NO_OVERLAY, light, (float) nx, (float) ny, (float) nz);
	}

	private void surfaceMapPolygon() {
		ModelPigmentTiles.Tile tile = surfaceTile;
		Face face = surfaceFace;
		// Tile rectangle as face UV. Example: origin 16, width 8 on a 64 grid gives u 0.25 and du
		// 0.125.
		double u = (double) tile.originU() / tile.gridWidth();
		double v = (double) tile.originV() / tile.gridHeight();
		double du = (double) tile.width() / tile.gridWidth();
		double dv = (double) tile.height() / tile.gridHeight();
		// Skin modes above 1 cover two triangles; the other modes write one patch, index 0.
		if (face.skinMode > 1) {
			for (int triangle = 0; triangle < 2; triangle++) {
				emittedVertices += ModelSurfacePatch.write(face.skinMode, face.key.domain(), triangle,
						u, v, du, dv, triangleClip, triangleClipScratch, surfaceEmitter);
			}
		} else {
			emittedVertices += ModelSurfacePatch.write(face.skinMode, face.key.domain(), 0,
					u, v, du, dv, triangleClip, triangleClipScratch, surfaceEmitter);
		}
	}

}

package dev.pridaria.flow.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.Tesselator;
import com.mojang.blaze3d.vertex.VertexBuffer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.client.BloodParticleShader;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.geometry.DecalCoordinates;
import dev.pridaria.flow.geometry.DecalSide;
import dev.pridaria.flow.geometry.ModelSurfaceResidency;
import dev.pridaria.flow.geometry.SurfaceFlatTile;
import dev.pridaria.flow.geometry.TexelCover;
import dev.pridaria.flow.geometry.TileCovers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

/**
 * The ground stain's one sheet: a 1024-pixel page of 18-pixel slots, each a 16-texel
 * tile with a one-texel guard ring around it, 56 by 56 slots, 3,136 tiles, four megabytes.
 * A tile that does not fit is refused, and the caller keeps its sprites.
 *
 * <p>Static geometry becomes a vertex buffer relative to its build origin and is drawn
 * as one mesh; other tiles are queued and drawn immediately each frame.
 *
 * <p>The stats below go to the log every ten seconds.
 */
final class SurfaceTileAtlas {
	/**
	 * 56 slots of 18 pixels fill 1008 of the 1024 pixels per side, and the last 16 are never
	 * written. COUNT is 56 * 56.
	 */
	private static final int SIDE = 1024;
	private static final int SLOT = 18;
	private static final int COLUMNS = 56;
	private static final int COUNT = 3136;
	private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("bloodmarks", "dynamic/surface_tiles");
	private static final ModelSurfaceResidency<SurfaceFlatTile.Image> RESIDENT = new ModelSurfaceResidency<>(COUNT);
	/** A slot is rewritten only when its occupant changes. */
	private static final SurfaceFlatTile.Image[] uploaded = new SurfaceFlatTile.Image[COUNT];

	/**
	 * A queued tile holds its lease until the pending list is released.
	 */
	private record Draw(ModelSurfaceResidency.Lease<SurfaceFlatTile.Image> lease, double[] corners, int color, int light) {}
	private static final ArrayList<Draw> pending = new ArrayList<>();
	private static Page page;

	/** Time spent uploading tiles this frame, capped so the uploads cannot stall a frame. */
	private static long uploadNanos;
	private static long uploads;
	private static long quads;
	private static long reportedAt;

	private static final class Page extends AbstractTexture {
		@Override
		public void load(ResourceManager ignored) {
			TextureUtil.prepareImage(getId(), SIDE, SIDE);
			// No blur and no mipmaps, so sampling a tile never pulls in a neighbouring slot's
			// texels.
			setFilter(false, false);
		}
	}

	private SurfaceTileAtlas() {}

	static void begin() {
		// Leases left from a frame that never drew are returned before new tiles queue.
		releasePending();
		uploadNanos = 0L;
	}

	/**
	 * One tile, or quietly not: the sprites already beneath it still hold the
	 * impression, so an overflow never costs the stain its place.
	 */
	static boolean queue(SurfaceFlatTile.Image image, double[] corners, int color, int light) {
		if (!BloodParticleShader.supportsDensity()) return false;
		// A slot reserved but never queued is released again below.
		ModelSurfaceResidency.Lease<SurfaceFlatTile.Image> lease = RESIDENT.reserve(image);
		if (lease == null) return false;
		boolean queued = false;
		try {
			int slot = lease.slot();
			// A slot is uploaded only when its last image differs. Equal content already in place
			// is reused.
			if (!image.equals(uploaded[slot])) {
			// Past this frame's upload budget the tile waits and the sprites carry it.
				if (uploadNanos >= 2_500_000L) return false;
				long started = System.nanoTime();
				upload(slot, image);
				uploadNanos += System.nanoTime() - started;
				uploaded[slot] = image;
				uploads++;
			}
			pending.add(new Draw(lease, corners, color, light));
			queued = true;
			return true;
		} finally {
			if (!queued) RESIDENT.release(lease);
		}
	}

	/** The active unit and what it had bound, restored once; these are render-state queries. */
	private static int restoreActive = -1;
	private static int restoreBound;
	private static NativeImage staging;

	private static void upload(int slot, SurfaceFlatTile.Image image) {
		// GL state is saved on the first upload only. endUploads() must follow, or the active unit
		// and binding stay changed.
		if (restoreActive < 0) {
			restoreActive = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
			restoreBound = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
		} else {
			RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		}
		if (page == null) {
			page = new Page();
			Minecraft.getInstance().getTextureManager().register(TEXTURE, page);
		}
		// The staging image is reused. Only its inner 16 by 16 is written, so the ring keeps the
		// zeroed allocation and stays transparent.
		if (staging == null) staging = new NativeImage(SLOT, SLOT, true);
		for (int y = 0; y < 16; y++) {
			for (int x = 0; x < 16; x++) {
				// White with the tile's alpha. The tint comes from each vertex's color.
				staging.setPixelRGBA(x + 1, y + 1, image.alpha(x, y) << 24 | 0xFFFFFF);
			}
		}
		// Bound at unit zero, which is where the draw samples it.
		page.bind();
		// Slot 57 is column 1, row 1, so its copy lands at pixel (18, 18).
		staging.upload(0, slot % COLUMNS * SLOT, slot / COLUMNS * SLOT, 0, 0, SLOT, SLOT, false, true, false, false);
	}

	/** Restores the texture unit and binding the first upload found. */
	static void endUploads() {
		if (restoreActive < 0) return;
		int active = restoreActive;
		restoreActive = -1;
		// Rebinds the saved texture on unit zero, where the uploads bound the page, then reselects
		// the saved unit.
		RenderSystem.activeTexture(GL13.GL_TEXTURE0);
		RenderSystem.bindTexture(restoreBound);
		RenderSystem.activeTexture(active);
	}

	/** Ready for this frame to draw, or the old mesh would show one more time. */
	static void armMesh() {
		// draw() clears this flag, so this must run every frame the mesh should show. A mesh whose
		// tiles trimmed to no quads stays unarmed.
		meshArmed = mesh != null && meshQuads > 0 && meshGpuQuads > 0;
	}

	/** Whether the mesh was built for another shader-pack state than the current one. */
	static boolean meshStale() {
		return mesh != null && meshQuads > 0 && meshTrimmed != ShaderPacks.active();
	}

	static boolean meshSupported() {
		return BloodParticleShader.supportsDensity();
	}

	/** Whether the mesh was built from trimmed covers, which a shader pack calls for. */
	private static boolean meshTrimmed;
	/** The quads the finished mesh actually holds, after trimming. */
	private static int meshGpuQuads;

	/** Trimmed covers for the mesh's tiles. */
	private static final TileCovers COVERS = new TileCovers();

	/** One tile of the mesh, in world space. */
	record MeshTile(Object key, SurfaceFlatTile.Image image, double[] corners, int color, int light)
			implements TileCovers.Face {}

	/** The region's tiles in one vertex buffer, relative to the build origin; replaces whatever was there. */
	private static VertexBuffer mesh;
	/** Reused across rebuilds. */
	private static ByteBufferBuilder meshBytes;
	private static final ArrayList<ModelSurfaceResidency.Lease<SurfaceFlatTile.Image>> meshLeases =
			new ArrayList<>();
	private static int meshQuads;
	private static double meshX;
	private static double meshY;
	private static double meshZ;
	private static long meshBuilds;
	private static long meshFailures;

	/**
	 * The region's tiles as one vertex buffer, replacing whatever was there. {@link #BUSY}
	 * means try again, {@link #FULL} means give up for good.
	 */
	static final int BUILT = 0;
	static final int BUSY = 1;
	static final int FULL = 2;

	static int build(List<MeshTile> tiles, double x, double y, double z) {
		if (!meshSupported()) return FULL;
		// Claimed up front and taken back on success, so every exit below that is not
		// a build counts as a failure.
		meshFailures++;
		ArrayList<ModelSurfaceResidency.Lease<SurfaceFlatTile.Image>> leases =
				new ArrayList<>(tiles.size());
		try {
			for (MeshTile tile : tiles) {
				ModelSurfaceResidency.Lease<SurfaceFlatTile.Image> lease =
						RESIDENT.reserve(tile.image());
				// A failed reservation means the region can never fit, hence FULL rather than
				// BUSY.
				if (lease == null) return FULL;
				leases.add(lease);
				int slot = lease.slot();
				// The identity check comes first and spares equals() when the slot already holds
				// this very image.
				if (tile.image() != uploaded[slot] && !tile.image().equals(uploaded[slot])) {
					// Past the budget the region waits and tries again, while a tile
					// that cannot fit is one it will never hold.
					if (uploadNanos >= 2_500_000L) return BUSY;
					long started = System.nanoTime();
					upload(slot, tile.image());
					uploadNanos += System.nanoTime() - started;
					uploaded[slot] = tile.image();
					uploads++;
				}
			}
			// decision once per region: the region is meshed as a whole or not at all.
			boolean trim = ShaderPacks.active();
			TexelCover[] covers = trim ? COVERS.covers(tiles) : null;

			int gpuQuads = 0;
			if (meshBytes == null) meshBytes = new ByteBufferBuilder(4096);
			BufferBuilder builder = new BufferBuilder(meshBytes, VertexFormat.Mode.QUADS, DefaultVertexFormat.PARTICLE);
			for (int i = 0; i < tiles.size(); i++) {
				MeshTile tile = tiles.get(i);
				int slot = leases.get(i).slot();
				// The +1 skips the guard ring, so slot 57's tile starts at texel (19, 19).
				int u = slot % COLUMNS * SLOT + 1;
				int v = slot / COLUMNS * SLOT + 1;
				double[] c = tile.corners();
				float red = (tile.color() >> 16 & 0xFF) / 255.0f;
				float green = (tile.color() >> 8 & 0xFF) / 255.0f;
				float blue = (tile.color() & 0xFF) / 255.0f;
				// A trimmed tile is drawn as its cover's quads.
				TexelCover cover = covers == null ? null : covers[i];
				// gpuQuads counts cover quads, so it can differ from the tile count.
				int count = cover == null ? 1 : cover.quads();
				gpuQuads += count;
				for (int q = 0; q < count; q++) {
				for (int k = 0; k < 4; k++) {
					float px;
					float py;
					float pz;
					float tu;
					float tv;
					if (cover == null) {
						// The tile's four corners, relative to the mesh origin.
						px = (float) (c[k * 3] - x);
						py = (float) (c[k * 3 + 1] - y);
						pz = (float) (c[k * 3 + 2] - z);
						// Corner order is k = 0 (u, v), 1 (u+16, v), 2 (u+16, v+16), 3 (u, v+16),
						// and the corners array must follow it.
						tu = (u + (k == 1 || k == 2 ? 16 : 0)) / (float) SIDE;
						tv = (v + (k >= 2 ? 16 : 0)) / (float) SIDE;
					} else {
					// The cover's coordinates are texel offsets within the tile.
						float s = cover.s(q, k);
						float t = cover.t(q, k);
						px = (float) (TileCovers.point(c, 0, s, t) - x);
						py = (float) (TileCovers.point(c, 1, s, t) - y);
						pz = (float) (TileCovers.point(c, 2, s, t) - z);
						tu = (u + s) / (float) SIDE;
						tv = (v + t) / (float) SIDE;
					}
					builder.addVertex(px, py, pz).setUv(tu, tv).setColor(red, green, blue, 1.0f).setLight(tile.light());
				}
				}
			}
			// build() gives null when no vertex was added.
			MeshData built = builder.build();
			// Nothing to draw: the old mesh is dropped and the build still counts as done.
			if (built == null) {
				releaseMesh();
				meshTrimmed = trim;
				meshFailures--;
				return BUILT;
			}
			if (mesh == null) mesh = new VertexBuffer(VertexBuffer.Usage.STATIC);
			mesh.bind();
			mesh.upload(built);
			VertexBuffer.unbind();
			// Old leases are returned only after the upload. The new ones move to meshLeases, and
			// emptying the local list keeps finally from releasing them.
			releaseMesh();
			meshLeases.addAll(leases);
			leases.clear();
			// meshQuads counts tiles and meshGpuQuads the quads sent. With trimming, one tile may
			// send several quads.
			meshQuads = tiles.size();
			meshGpuQuads = gpuQuads;
			meshTrimmed = trim;
			meshX = x;
			meshY = y;
			meshZ = z;
			quads += tiles.size();
			meshBuilds++;
			meshFailures--;
			return BUILT;
		} finally {
			// The mesh keeps only the slots of a finished build: any other exit releases
			// the slots it managed to reserve.
			for (ModelSurfaceResidency.Lease<SurfaceFlatTile.Image> lease : leases) RESIDENT.release(lease);
		}
	}

	private static void releaseMesh() {
		for (ModelSurfaceResidency.Lease<SurfaceFlatTile.Image> lease : meshLeases) RESIDENT.release(lease);
		meshLeases.clear();
		meshGpuQuads = 0;
		meshQuads = 0;
	}

	private static boolean meshArmed;

	static void draw(Camera camera) {
		long bloodTimed = BloodTimings.start();
		try {
		// Only a mesh armed this frame draws. Clearing the flag makes each arming show it once.
		boolean drawMesh = meshArmed && mesh != null && meshQuads > 0;
		meshArmed = false;

		// With nothing queued and no mesh, the density flag, the draw and the report are all
		// skipped.
		if (pending.isEmpty() && !drawMesh) return;
		Minecraft minecraft = Minecraft.getInstance();
		Tesselator tesselator = Tesselator.getInstance();
		BufferBuilder buffer = BloodDecalRenderType.INSTANCE.begin(
				tesselator,
				minecraft.getTextureManager()
		);
		BloodParticleShader.density(true);
		// The tile page is sampled from unit zero.
		RenderSystem.setShaderTexture(0, TEXTURE);

		Vec3 eye = camera.getPosition();
		try {
			for (Draw draw : pending) {
				int slot = draw.lease.slot();
				int x = slot % COLUMNS * SLOT + 1;
				int y = slot / COLUMNS * SLOT + 1;
				double[] c = draw.corners;
				double facing = DecalSide.facing(c, eye.x, eye.y, eye.z);
				float red = (draw.color >> 16 & 0xFF) / 255.0f;
				float green = (draw.color >> 8 & 0xFF) / 255.0f;
				float blue = (draw.color & 0xFF) / 255.0f;
				// Wound toward the camera, so back-face culling keeps the decal from either side.
				for (int i = 0; i < 4; i++) {
					int k = facing >= 0.0 ? i : 3 - i;
					buffer.addVertex(
							DecalCoordinates.cameraRelative(c[k * 3], eye.x),
							DecalCoordinates.cameraRelative(c[k * 3 + 1], eye.y),
							DecalCoordinates.cameraRelative(c[k * 3 + 2], eye.z)
					)
							.setUv(
							(x + (k == 1 || k == 2 ? 16 : 0)) / (float) SIDE,
							(y + (k >= 2 ? 16 : 0)) / (float) SIDE
					)
							.setColor(red, green, blue, 1.0f)
							.setLight(draw.light);
				}
				quads++;
			}
			MeshData immediate = buffer.build();
			if (immediate != null) BufferUploader.drawWithShader(immediate);

			// The mesh is shifted from its build origin to the camera and drawn without culling.
			if (drawMesh) {
				Matrix4f modelView = new Matrix4f(RenderSystem.getModelViewMatrix())
						.translate((float) (meshX - eye.x), (float) (meshY - eye.y), (float) (meshZ - eye.z));
				// The mesh's winding is fixed at build time and cannot turn toward the camera, so
				// culling is off here and restored in finally.
				RenderSystem.disableCull();
				try {
					mesh.bind();
					mesh.drawWithShader(modelView, RenderSystem.getProjectionMatrix(), RenderSystem.getShader());
				} finally {
					VertexBuffer.unbind();
					RenderSystem.enableCull();
				}
			}
		} finally {
			// Leaving it on would hand every later draw the flag.
			BloodParticleShader.density(false);
			// Drawn tiles give back their leases every frame. Only the mesh keeps slots across
			// frames.
			releasePending();
		}

		long now = System.nanoTime();
		// gpu_bytes is the page size: 1024 * 1024 * 4 = 4,194,304.
		if (now - reportedAt > 10_000_000_000L) {
			reportedAt = now;
			LogUtils.getLogger().info(
					"[Blood Bits ground textures] maps={} uploads={} quads={} gpu_bytes={} mesh_quads={} mesh_gpu_quads={} trimmed={} covers_made={} covers_kept={} mesh_builds={} mesh_failures={}",
					RESIDENT.size(),
					uploads,
					quads,
					(long) SIDE * SIDE * 4,
					meshQuads,
					meshGpuQuads,
					meshTrimmed,
					COVERS.made(),
					COVERS.kept(),
					meshBuilds,
					meshFailures
			);
		}
		} finally {
			BloodTimings.stop(BloodTimings.Work.ATLAS, bloodTimed);
		}
	}

	private static void releasePending() {
		for (Draw draw : pending) RESIDENT.release(draw.lease);
		pending.clear();
	}

	static void clear() {
		releasePending();
		// The residency is cleared below, so the mesh's leases are simply forgotten.
		meshLeases.clear();
		meshGpuQuads = 0;
		meshQuads = 0;
		meshTrimmed = false;
		meshArmed = false;
		COVERS.clear();
		if (mesh != null) {
			mesh.close();
			mesh = null;
		}
		RESIDENT.clear();
		// Every slot uploads again on its next use.
		Arrays.fill(uploaded, null);
		if (page != null) {
			Minecraft.getInstance().getTextureManager().release(TEXTURE);
		}
		// The next upload registers a fresh page.
		page = null;
		reportedAt = 0L;
		quads = 0L;
		uploads = 0L;
	}
}

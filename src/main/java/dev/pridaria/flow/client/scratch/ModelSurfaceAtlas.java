/*
 * Keeps one 2048 by 2048 texture of small pigment tiles for model surfaces. reserve takes a
 * residency lease for a tile's pixels, copies the tile with a one-pixel edge border into a CPU
 * staging image, and marks its slot row dirty. beforeDraw uploads the dirty rows just before a
 * surface render type draws. submit ties entries to the BufferBuilder that uses them, and drawn
 * releases their leases after the draw. ensure must succeed before reserve, which writes into the
 * staging image ensure creates; clear frees the image, the texture and all tracking.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.ModelAtlasDirtyRows;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelSurfaceResidency;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL13;

public final class ModelSurfaceAtlas {
    static final ResourceLocation TEXTURE =
            ResourceLocation.fromNamespaceAndPath("bloodmarks", "dynamic/model_surfaces");
    private static final int SIDE = 2048;
    /**
     * Each slot is 18 pixels, a 16-pixel interior plus a one-pixel border on each side, so 113
     * slots fit per row and COUNT is 113 * 113 = 12769.
     */
    private static final int SLOT = 18;
    private static final int ROW = SIDE / SLOT;
    private static final int COUNT = ROW * ROW;
    private static final ModelSurfaceResidency<ModelPigmentTiles.Pixels> residency =
            new ModelSurfaceResidency<>(COUNT);
    private static final Entry[] slots = new Entry[COUNT];
    private static final ModelAtlasDirtyRows dirtyRows = new ModelAtlasDirtyRows(ROW, SLOT);
    /**
     * Entries drawn from each buffer; their leases are held until that buffer is reported drawn.
     */
    private static final IdentityHashMap<BufferBuilder, ArrayList<Entry>> submitted =
            new IdentityHashMap<>();
    /**
     * Emptied lists kept for reuse by submit.
     */
    private static final ArrayDeque<ArrayList<Entry>> freeSubmitted = new ArrayDeque<>();
    private static Page page;
    private static NativeImage staging;
    private static long uploads;
    private static long uploadedBytes;
    private static long reuses;
    private static long contentBytes;
    private static long uploadCalls;
    private static long reportedAt;
    private static long draws;
    private static long rectangles;
    private static long surfaceVertices;

    private ModelSurfaceAtlas() {
    }

    static boolean ensure() {
        if (page != null) return true;
        RenderSystem.assertOnRenderThread();
        // Returns false, leaving page null, when the GPU can't hold a texture this large.
        if (RenderSystem.maxSupportedTextureSize() < SIDE) return false;
        // Registering the texture binds it, so the active unit and the 2D binding are saved here
        // and restored afterwards to leave the caller's GL state as it was.
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            Page allocated = new Page();
            Minecraft.getInstance().getTextureManager().register(TEXTURE, allocated);
            staging = new NativeImage(SIDE, SIDE, true);
            // page is set only after registration and the staging allocation both succeed, so
            // ensure returns true only once both exist.
            page = allocated;
            return true;
        } finally {
            RenderSystem.bindTexture(boundTexture);
            RenderSystem.activeTexture(activeTexture);
        }
    }

    static Entry reserve(ModelPigmentTiles.Tile tile) {
        // Null when the residency has no slot to give; the caller then gets no entry.
        var lease = residency.reserve(tile.pixels());
        if (lease == null) return null;
        int selected = lease.slot();
        Entry old = slots[selected];
        // The same lease still owns this slot, so the pixels already in staging are reused without
        // copying.
        if (old != null && old.lease == lease) {
            reuses++;
            return old;
        }
        Entry entry = new Entry(lease);
        for (int y = 0; y < SLOT; y++) {
            for (int x = 0; x < SLOT; x++) {
                // Clamping copies the tile's edge pixels into the border: for a 16-wide tile, x =
                // 0 and x = 1 both read column 0, and x = 16 and x = 17 both read column 15.
                int sourceX = Math.max(0, Math.min(tile.width() - 1, x - 1));
                int sourceY = Math.max(0, Math.min(tile.height() - 1, y - 1));
                int argb = tile.argbAt(sourceX, sourceY);
                // Swaps the red and blue bytes, turning ARGB into the ABGR order setPixelRGBA
                // takes; alpha and green stay in place.
                staging.setPixelRGBA(entry.x - 1 + x, entry.y - 1 + y,
                        (argb & 0xFF00FF00) | (argb >>> 16 & 0xFF) | ((argb & 0xFF) << 16));
            }
        }
        // Only the slot's row is queued here; the upload itself happens later in beforeDraw.
        dirtyRows.mark(selected);
        // contentBytes tracks the retained size of the pixels in all slots, so the replaced
        // entry's size is taken off first.
        if (old != null) contentBytes -= old.lease.key().retainedBytes();
        contentBytes += lease.key().retainedBytes();
        slots[selected] = entry;
        uploads++;
        return entry;
    }

    public static void beforeDraw(RenderType type) {
        // Uploads only when a surface render type is about to draw and something changed since the
        // last flush.
        if (!ScratchRenderType.isSurface(type) || !dirtyRows.dirty()) return;
        int activeTexture = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int boundTexture = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        try {
            page.bind();
            // Each dirty rectangle is copied from the same place in staging to the same place on
            // the page, at 4 bytes per pixel.
            dirtyRows.flush((x, y, width, height) -> {
                staging.upload(0, x, y, x, y, width, height, false, true, false, false);
                uploadedBytes += 4L * width * height;
                uploadCalls++;
            });
        } finally {
            RenderSystem.bindTexture(boundTexture);
            RenderSystem.activeTexture(activeTexture);
        }
    }

    static void submit(Entry entry, BufferBuilder builder) {
        // A list comes from the free pool when one is available.
        submitted.computeIfAbsent(builder, ignored ->
                freeSubmitted.isEmpty() ? new ArrayList<>() : freeSubmitted.removeFirst()).add(entry);
    }

    static void cancel(Entry entry) {
        // Accepts null so callers can pass a failed reservation.
        if (entry != null) residency.release(entry.lease);
    }

    /**
     * Releases the leases submitted with this builder once it has been drawn,
     * keeping a few emptied lists for reuse.
     */
    public static void drawn(BufferBuilder builder) {
        ArrayList<Entry> leases = submitted.remove(builder);
        if (leases == null) return;
        for (Entry lease : leases) {
            cancel(lease);
        }
        // At most four lists are pooled, and a list that held more than 65,536 entries is dropped,
        // since clearing does not shrink its backing array.
        boolean retainContainer = leases.size() <= 65_536 && freeSubmitted.size() < 4;
        leases.clear();
        if (retainContainer) freeSubmitted.addLast(leases);
    }

    static long uploads() {
        return uploads;
    }

    static long uploadedBytes() {
        return uploadedBytes;
    }

    static void report(int originalRectangles, long vertices, long cacheHits, long cacheBytes) {
        draws++;
        rectangles += originalRectangles;
        surfaceVertices += vertices;
        long now = System.nanoTime();
        // Logs at most once per 10 seconds, and a reportedAt of 0 makes the first call log; the
        // counters keep accumulating between logs.
        if (reportedAt != 0L && now - reportedAt < 10_000_000_000L) return;
        reportedAt = now;
        // The gpu and staging figures are each 2048 * 2048 * 4 = 16,777,216 bytes once allocated,
        // and 0 otherwise.
        LogUtils.getLogger().info("[Blood Bits surface maps] draws={} old_rectangles={} surface_vertices={} "
                        + "uploads={} upload_bytes={} gpu_bytes={} pixel_cache_bytes={} pixel_cache_hits={} "
                        + "content_reuses={} resident_maps={} content_bytes={} gpu_transfers={} staging_bytes={}",
                draws, rectangles, surfaceVertices, uploads, uploadedBytes,
                page == null ? 0L : (long) SIDE * SIDE * 4, cacheBytes, cacheHits, reuses,
                residency.size(), contentBytes, uploadCalls, staging == null ? 0L : (long) SIDE * SIDE * 4);
    }

    static void clear() {
        submitted.clear();
        freeSubmitted.clear();
        residency.clear();
        Arrays.fill(slots, null);
        dirtyRows.clear();
        if (staging != null) {
            // The staging image holds native memory and must be closed.
            staging.close();
            staging = null;
        }
        if (page != null) {
            // Drops the page from the texture manager; a later ensure registers a new one.
            Minecraft.getInstance().getTextureManager().release(TEXTURE);
            page = null;
        }
        uploads = 0L;
        uploadedBytes = 0L;
        reuses = 0L;
        contentBytes = 0L;
        uploadCalls = 0L;
        reportedAt = 0L;
        draws = 0L;
        rectangles = 0L;
        surfaceVertices = 0L;
    }

    /**
     * Location of a reserved tile in the atlas; x and y point at the interior's top-left pixel,
     * just past the border.
     */
    static final class Entry {
        final ModelSurfaceResidency.Lease<ModelPigmentTiles.Pixels> lease;
        final int x;
        final int y;

        Entry(ModelSurfaceResidency.Lease<ModelPigmentTiles.Pixels> lease) {
            this.lease = lease;
            int slot = lease.slot();
            // Slot 114 lies in column 1, row 1, giving x = 19 and y = 19.
            this.x = slot % ROW * SLOT + 1;
            this.y = slot / ROW * SLOT + 1;
        }

        /**
         * Converts a tile-local pixel coordinate to an atlas UV; localU 8 in slot 114 gives (19 +
         * 8) / 2048.
         */
        float u(double localU) {
            return (float) ((x + localU) / SIDE);
        }

        float v(double localV) {
            return (float) ((y + localV) / SIDE);
        }
    }

    /**
     * The atlas texture itself; loading allocates empty 2048-square storage that later uploads
     * fill.
     */
    private static final class Page extends AbstractTexture {
        @Override
        public void load(ResourceManager manager) {
            TextureUtil.prepareImage(getId(), SIDE, SIDE);
            // Nearest filtering without mipmaps, so neighbouring slots don't blend.
            setFilter(false, false);
        }
    }
}

package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.platform.TextureUtil;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.geometry.ModelPigmentTiles;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Shared atlas page for model-pigment tiles.
 *
 * A single 4096 RGBA texture is split into 18x18 slots; each tile is uploaded with a one-texel
 * clamped border around it. Slots are handed out round-robin, and a slot is only reused once no
 * draw scope still pins it. When the page is unusable, acquire returns null.
 */
public final class ModelPigmentAtlas {
    public static final ResourceLocation TEXTURE =
            new ResourceLocation("bloodmarks", "dynamic/model_pigment");

    private static final int SIDE = 4096;
    private static final int SLOT = 18; // tile texels plus a one-texel border on every edge
    /**
     * 4096 / 18 = 227 slots per row, leaving 10 texels unused on the right and bottom edges.
     */
    private static final int ROW = SIDE / SLOT;
    private static final int COUNT = ROW * ROW;
    private static final boolean ENABLED =
            Boolean.parseBoolean(System.getProperty("bloodmarks.pigmentAtlas", "false"));

    private static final WeakHashMap<ModelPigmentTiles.Tile, Entry> entries = new WeakHashMap<>();
    private static final Entry[] slots = new Entry[COUNT];
    private static final IdentityHashMap<Object, java.util.ArrayList<Entry>> pinned = new IdentityHashMap<>();
    private static Page page;
    private static NativeImage staging;
    private static long clock;
    private static long uploads;
    private static long uploadBytes;
    private static int nextSlot;
    private static boolean usable;

    private ModelPigmentAtlas() {}
    public static boolean enabled() { return ENABLED; }

    /**
     * Lazily creates and registers the page on the render thread and reports whether it can be
     * used. If the GPU cannot hold a 4096 texture, a 1x1 page is registered and the atlas stays
     * unusable.
     */
    public static boolean ensure() {
        if (!ENABLED) return false;
        // After the first call the result is cached; only clear lets the page be rebuilt.
        if (page != null) return usable;
        RenderSystem.assertOnRenderThread();
        int maximumTexture = RenderSystem.maxSupportedTextureSize();
        usable = maximumTexture >= SIDE;
        page = new Page(usable ? SIDE : 1);
        Minecraft.m_91087_().m_91097_().m_118495_(TEXTURE, page);
        staging = new NativeImage(SLOT, SLOT, false);
        staging.m_84997_(0, 0, SLOT, SLOT, 0xffffffff);
        page.m_117966_();
        // Writes a 3x3 white block at 2047..2049 on a usable page, or the single texel of the 1x1
        // page.
        staging.m_85013_(0, usable ? SIDE / 2 - 1 : 0, usable ? SIDE / 2 - 1 : 0, 0, 0, usable ? 3 : 1, usable ? 3 : 1,
                false, true, false, false);
        LogUtils.getLogger().info("[Blood Bits pigment atlas D2] texture initialized usable={} max_texture={} page_size={}", usable, maximumTexture, page.size);
        return usable;
    }

    public static Entry acquire(ModelPigmentTiles.Tile tile, Object drawScope) {
        if (!usable) return null;
        Entry old = entries.get(tile);
        if (old != null) {
            pin(old, drawScope);
            old.used = ++clock;
            return old;
        }
        int selected = -1;
        // One full lap over every slot; returns null when all free candidates are pinned or
        // reserved.
        for (int n = 0; n < COUNT; n++) {
            int index = nextSlot;
            nextSlot = (nextSlot + 1) % COUNT;
            int x = (index % ROW) * SLOT;
            int y = (index / ROW) * SLOT;
            // Slots overlapping the white block written around the page centre are never used.
            boolean reserved = x <= SIDE / 2 + 1 && x + SLOT > SIDE / 2 - 1
                    && y <= SIDE / 2 + 1 && y + SLOT > SIDE / 2 - 1;
            if (!reserved && (slots[index] == null || slots[index].pins == 0)) {
                selected = index;
                break;
            }
        }
        if (selected < 0) return null;
        Entry evicted = slots[selected];
        Entry result = new Entry(tile, selected, ++clock);
        staging.m_84997_(0, 0, SLOT, SLOT, 0);
        for (int y = 0; y < SLOT; y++) {
            for (int x = 0; x < SLOT; x++) {
                // Shifting by one and clamping repeats edge texels into the border; for a 16-wide
                // tile, slot column 0 and 1 both read texel 0, and column 17 reads texel 15.
                int tx = Math.max(0, Math.min(tile.width() - 1, x - 1));
                int ty = Math.max(0, Math.min(tile.height() - 1, y - 1));
                int rgba = tile.rgbaAt(tx, ty);
                // Swaps the byte at bits 16-23 with the byte at bits 0-7 and keeps the other two;
                // 0x11223344 becomes 0x11443322.
                int abgr = (rgba & 0xff00ff00) | ((rgba >>> 16) & 0xff) | ((rgba & 0xff) << 16);
                staging.m_84988_(x, y, abgr);
            }
        }
        page.m_117966_();
        staging.m_85013_(0, result.x, result.y, 0, 0, SLOT, SLOT, false, true, false, false);
        // The old mapping is dropped only after the new texels are uploaded, and before the new
        // tile is registered.
        if (evicted != null) {
            ModelPigmentTiles.Tile oldTile = evicted.tile.get();
            if (oldTile != null) entries.remove(oldTile);
        }
        slots[selected] = result;
        entries.put(tile, result);
        pin(result, drawScope);
        uploads++;
        // 18 * 18 * 4 = 1296 bytes per upload.
        uploadBytes += (long) SLOT * SLOT * 4;
        return result;
    }

    private static void pin(Entry entry, Object drawScope) {
        entry.pins++;
        // Scopes are matched by identity, and pinning the same entry twice in a scope adds it
        // twice, so drawn releases each pin once.
        pinned.computeIfAbsent(drawScope, ignored -> new java.util.ArrayList<>()).add(entry);
    }

    /**
     * Releases every pin taken under the given draw scope, so those slots can be evicted again.
     */
    public static void drawn(Object drawScope) {
        ArrayList<Entry> leases = pinned.remove(drawScope);
        if (leases != null) for (Entry entry : leases) entry.pins--;
    }

    public static long uploads() { return uploads; }
    public static long uploadedBytes() { return uploadBytes; }
    public static int residentTiles() { return entries.size(); }
    /**
     * A usable page is 4096 * 4096 * 4 = 67,108,864 bytes.
     */
    public static long gpuBytes() { return page == null ? 0 : (long) page.size * page.size * 4; }

    public static void clear() {
        entries.clear();
        Arrays.fill(slots, null);
        pinned.clear();
        nextSlot = 0;
        // The clock and upload counters are not reset here.
        usable = false;
        if (staging != null) { staging.close(); staging = null; }
        if (page != null) { Minecraft.m_91087_().m_91097_().m_118513_(TEXTURE); page = null; }
    }

/** Slot rectangle and UV bounds of one uploaded tile; the tile itself is only weakly referenced. */
    public static final class Entry {
        /**
         * Held weakly so the WeakHashMap value never keeps its own key reachable; a collected tile
         * leaves its slot to be overwritten.
         */
        final java.lang.ref.WeakReference<ModelPigmentTiles.Tile> tile;
        final int x, y;
        final int width, height;
        int pins; long used;
        Entry(ModelPigmentTiles.Tile tile, int slot, long used) {
            this.tile = new java.lang.ref.WeakReference<>(tile);
            width = tile.width(); height = tile.height(); x = (slot % ROW) * SLOT; y = (slot / ROW) * SLOT;
            this.used = used;
        }
        /**
         * UVs skip the one-texel border; slot 0 with a 16-wide tile spans 1/4096 to 17/4096.
         */
        public float u0() { return (x + 1) / (float) SIDE; }
        public float v0() { return (y + 1) / (float) SIDE; }
        public float u1() { return (x + 1 + width) / (float) SIDE; }
        public float v1() { return (y + 1 + height) / (float) SIDE; }
    }

    private static final class Page extends AbstractTexture {
        final int size;
        Page(int size) { this.size = size; }
        @Override public void m_6704_(ResourceManager ignored) {
            TextureUtil.prepareImage(this.m_117963_(), size, size);
            // Nearest filtering without mipmaps, so samples stay within each slot's texels.
            this.m_117960_(false, false);
        }
    }
}

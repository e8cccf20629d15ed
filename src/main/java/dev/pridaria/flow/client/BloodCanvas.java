package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.IntBuffer;
import java.util.ArrayDeque;
import java.util.BitSet;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.AbstractTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL13;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL21;
import org.lwjgl.system.MemoryUtil;

/**
 * Paintable canvases on the BLOCK ATLAS: a bloody block face gets its OWN 16×16 cell
 * on one of them, and that cell is repainted as the blood changes.
 *
 * <p>The canvases are block textures the RESOURCE PACK provides
 * ({@code blood_canvas_0..7}); all of them must be present and of the same size.
 */
public final class BloodCanvas {

    /** Number of canvas textures. */
    public static final int CANVASES = 8;

    /** The canvas sprites' names on the block atlas. */
    public static final ResourceLocation[] NAMES = new ResourceLocation[CANVASES];
    static {
        for (int i = 0; i < CANVASES; i++) {
            NAMES[i] = ResourceLocation.fromNamespaceAndPath("bloodmarks", "block/blood_canvas_" + i);
        }
    }
    /** One canvas cell's side, in texels. */
    public static final int SLOT = 16;

    /**
     * sprites is null until ready() succeeds and doubles as the ready flag; columns, perCanvas and
     * capacity are only meaningful once it is set.
     */
    private static TextureAtlasSprite[] sprites;
    private static int[] firsts;
    private static int columns;
    private static int perCanvas;
    private static int capacity;
    /** The mip levels painted, read from the atlas texture on first paint after a clear. */
    private static int levels = -1;
    /** The canvases were looked up and rejected: don't look again until {@link #clear()}. */
    private static boolean missing;
    /** Slots handed out. */
    private static final BitSet USED = new BitSet();
    /** Freed slots, quarantined: {slot, freed-at-nanos}. */
    private static final ArrayDeque<long[]> COOLING = new ArrayDeque<>();
    /** How long a freed slot sits out before reuse. */
    private static final long COOL_NANOS = 2_000_000_000L;

    private BloodCanvas() {
    }

    /**
     * The canvas textures are present and uniform. Looked up lazily, on first use, from the
     * live block atlas.
     */
    public static boolean ready() {
        if (sprites != null) {
            return true;
        }
        if (missing) {
            return false;
        }
        TextureAtlas atlas = Minecraft.getInstance().getModelManager().getAtlas(InventoryMenu.BLOCK_ATLAS);
        TextureAtlasSprite[] found = new TextureAtlasSprite[CANVASES];
        int w = 0;
        int h = 0;
        for (int i = 0; i < CANVASES; i++) {
            TextureAtlasSprite s = atlas.getSprite(NAMES[i]);
            int sw = s.contents().width();
            int sh = s.contents().height();
            // A sprite without the canvas's name is the atlas's missing sprite standing in.
            // The size and uniform grid are what the UV mapping needs.
            if (!s.contents().name().equals(NAMES[i]) || sw < SLOT || sh < SLOT
                    || i > 0 && (sw != w || sh != h)) {
                missing = true;
                return false;
            }
            found[i] = s;
            w = sw;
            h = sh;
        }
        // Whole cells only: a 64×48 canvas gives 4 columns and 12 cells per canvas, so capacity is
        // 96. A 40-texel width would give 2 columns, and the leftover texels are never used.
        columns = w / SLOT;
        perCanvas = columns * (h / SLOT);
        // Publish sprites last: it is the ready flag.
        capacity = perCanvas * CANVASES;
        sprites = found;
        return true;
    }

    /** A free slot, or -1 when the canvases are missing or all slots are taken. */
    public static int take() {
        if (!ready()) {
            return -1;
        }
        long now = System.nanoTime();
        // The queue is in free order, so it can stop at the first slot still cooling. Until then
        // the slot stays set in USED, so the search below can't hand it out again.
        while (!COOLING.isEmpty() && now - COOLING.peekFirst()[1] >= COOL_NANOS) {
            USED.clear((int) COOLING.pollFirst()[0]);
        }
        // Returns the lowest free slot. Any bit at or past capacity means every cell is taken.
        int slot = USED.nextClearBit(0);
        if (slot >= capacity) {
            return -1;
        }
        USED.set(slot);
        return slot;
    }

    /** Returns a slot's cell for reuse after the cool-down. */
    public static void free(int slot) {
        // Negative slots and slots not currently handed out are ignored. A freed slot keeps its
        // USED bit until take() releases it after COOL_NANOS.
        if (slot < 0 || !USED.get(slot)) {
            return;
        }
        COOLING.addLast(new long[]{slot, System.nanoTime()});
    }

    public static TextureAtlasSprite sprite(int slot) {
        // Requires ready() and 0 <= slot < capacity. With 12 cells per canvas, slot 30 is on
        // canvas 2, local cell 6.
        return sprites[slot / perCanvas];
    }

    /** The slot's cell as a UV rect on its canvas: {u0, v0, u1, v1}. */
    public static float[] uv(int slot) {
        TextureAtlasSprite s = sprite(slot);
        int local = slot % perCanvas;
        int pw = s.contents().width();
        int ph = s.contents().height();
        // With 4 columns, local cell 6 is at px 32, py 16. On a 64×32 canvas its u0 lies halfway
        // across the sprite's U range.
        int px = local % columns * SLOT;
        int py = local / columns * SLOT;
        float du = s.getU1() - s.getU0();
        float dv = s.getV1() - s.getV0();
        return new float[]{
                s.getU0() + du * px / pw, s.getV0() + dv * py / ph,
                s.getU0() + du * (px + SLOT) / pw, s.getV0() + dv * (py + SLOT) / ph};
    }

    /** After a resource reload replaced the canvas textures — the slots still name the old ones. */
    public static void clear() {
        // levels is reset too, so the next paint reads the mip count from the reloaded atlas.
        sprites = null;
        missing = false;
        levels = -1;
        USED.clear();
        COOLING.clear();
    }

    /** Overwrites one slot's cell with a 16×16 ABGR image, on the GL thread. */
    public static void paint(int slot, int[] pixels) {
        paint(new int[]{slot}, new int[][]{pixels}, 1);
    }

    /**
     * Overwrites whole cells, mip levels included: each 16×16 image is uploaded at level 0
     * and halved down for every further mip level of the atlas.
     *
     * <p>The active texture unit, the binding, the unpack buffer and the unpack state are
     * saved and restored.
     */
    public static void paint(int[] slots, int[][] images, int count) {
        if (!ready() || count <= 0) {
            return;
        }
        RenderSystem.assertOnRenderThread();
        AbstractTexture texture = Minecraft.getInstance().getTextureManager().getTexture(InventoryMenu.BLOCK_ATLAS);
        // All GL state touched below is read first, so the finally block can put it back as it
        // was.
        int activeUnit = GL11.glGetInteger(GL13.GL_ACTIVE_TEXTURE);
        RenderSystem.activeTexture(GL13.GL_TEXTURE0);
        int previousBinding = GL11.glGetInteger(GL11.GL_TEXTURE_BINDING_2D);
        int rowLength = GL11.glGetInteger(GL11.GL_UNPACK_ROW_LENGTH);
        int skipRows = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_ROWS);
        int skipPixels = GL11.glGetInteger(GL11.GL_UNPACK_SKIP_PIXELS);
        int unpackAlignment = GL11.glGetInteger(GL11.GL_UNPACK_ALIGNMENT);
        int pbo = GL11.glGetInteger(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING);
        IntBuffer upload = MemoryUtil.memAllocInt(SLOT * SLOT);
        try {
            // While a pixel unpack buffer is bound, glTexSubImage2D treats the data argument as an
            // offset into that buffer, not as client memory.
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, 0);
            }
            // Zero row length and skips make GL read the tightly packed side×side rows as they
            // are. An alignment of 4 matches the 4-byte texels.
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, 0);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, 4);
            RenderSystem.bindTexture(texture.getId());
            if (levels < 0) {
                // Read from the atlas just bound, so it holds the atlas's own mip count.
                int detected = GL11.glGetTexParameteri(GL11.GL_TEXTURE_2D, GL12.GL_TEXTURE_MAX_LEVEL);
                // Clamped: a 16×16 cell has at most levels 0..4.
                levels = Math.max(0, Math.min(SLOT / 4, detected));
            }
            for (int i = 0; i < count; i++) {
                int slot = slots[i];
                // Bad entries are skipped one at a time; the rest of the batch still gets painted.
                if (slot < 0 || slot >= capacity || images[i] == null || images[i].length < SLOT * SLOT) {
                    continue;
                }
                TextureAtlasSprite s = sprite(slot);
                int local = slot % perCanvas;
                // The cell's texel origin on the atlas: the sprite's corner plus the cell offset
                // within the canvas.
                int x = s.getX() + local % columns * SLOT;
                int y = s.getY() + local / columns * SLOT;
                int[] level = images[i];
                // Each level halves both the position and the side. A cell at x = 48 is written at
                // x = 12 with side 4 on level 2, over at most sides 16, 8, 4, 2 and 1.
                for (int l = 0, side = SLOT; l <= levels && side >= 1; l++, side >>= 1) {
                    upload.clear();
                    // Only the first side×side ints are sent. half() returns exactly that many for
                    // the next level.
                    upload.put(level, 0, side * side).flip();
                    GL11.glTexSubImage2D(GL11.GL_TEXTURE_2D, l, x >> l, y >> l, side, side,
                            GL11.GL_RGBA, GL12.GL_UNSIGNED_INT_8_8_8_8_REV, upload);
                    level = half(level, side);
                }
            }
        } finally {
            // Runs even when an upload throws, so the native buffer is freed and GL state never
            // leaks into vanilla rendering.
            MemoryUtil.memFree(upload);
            GL11.glPixelStorei(GL11.GL_UNPACK_ROW_LENGTH, rowLength);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_ROWS, skipRows);
            GL11.glPixelStorei(GL11.GL_UNPACK_SKIP_PIXELS, skipPixels);
            GL11.glPixelStorei(GL11.GL_UNPACK_ALIGNMENT, unpackAlignment);
            if (pbo != 0) {
                GL15.glBindBuffer(GL21.GL_PIXEL_UNPACK_BUFFER, pbo);
            }
            RenderSystem.bindTexture(previousBinding);
            RenderSystem.activeTexture(activeUnit);
        }
    }

    /**
     * One mip step down: each 2×2 block averaged, the color weighted by alpha so fully
     * transparent texels don't tint the result.
     */
    static int[] half(int[] pixels, int side) {
        // A 2×2 input gives a single texel. A 1×1 input is copied as is.
        int next = Math.max(1, side >> 1);
        int[] out = new int[next * next];
        if (side == 1) {
            out[0] = pixels[0];
            return out;
        }
        for (int y = 0; y < next; y++) {
            for (int x = 0; x < next; x++) {
                long r = 0;
                long g = 0;
                long b = 0;
                long a = 0;
                for (int dy = 0; dy < 2; dy++) {
                    for (int dx = 0; dx < 2; dx++) {
                        int p = pixels[(y * 2 + dy) * side + x * 2 + dx];
                        // Bits 0–7 are red and 24–31 alpha, the layout GL_UNSIGNED_INT_8_8_8_8_REV
                        // with GL_RGBA reads.
                        int alpha = p >>> 24;
                        r += (p & 0xFF) * (long) alpha;
                        g += (p >> 8 & 0xFF) * (long) alpha;
                        b += (p >> 16 & 0xFF) * (long) alpha;
                        a += alpha;
                    }
                }
                // Two opaque red (255) texels and two clear ones give a = 510, red 255·255·2 / 510
                // = 255 and alpha 510 / 4 = 127. An all-clear block gives 0.
                int alpha = (int) (a / 4);
                out[y * next + x] = a == 0 ? 0 : (int) (r / a) | (int) (g / a) << 8 | (int) (b / a) << 16 | alpha << 24;
            }
        }
        return out;
    }
}

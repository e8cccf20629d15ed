package dev.pridaria.flow.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.PridaRiaFlow;

import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.DynamicTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;

/**
 * The pictures the panels paint with: blood patches and gear stains, mixed into cached textures.
 */
final class GuiBlood {
    private GuiBlood() {
    }

    /** Size of one patch on the blood sheet, which is three patches across and four down. */
    static final int PATCH_WIDE = 64;
    static final int PATCH_HIGH = 40;

    private static float[][] patches;
    private static float[][] gearStains;

    static float[][] patches() {
        // An empty result from read is not null, so a sheet that failed to load stays empty and is
        // never read again.
        if (patches == null) {
            patches = read(BloodWidgets.PATCHES, PATCH_WIDE, PATCH_HIGH, 3, 4);
        }
        return patches;
    }

    /** The gear stain sheet, six across and two down. */
    static float[][] gearStains() {
        if (gearStains == null) {
            float[][] sheet = read(BloodWidgets.GEAR_STAINS, 20, 20, 6, 2);
            gearStains = new float[sheet.length][];
            // Sheet index i is row * 6 + col and becomes col * 2 + row. Tile 7 (row 1, col 1)
            // moves to 3, so column c fills slots 2c and 2c + 1.
            for (int i = 0; i < sheet.length; i++) {
                // Read row by row, reordered so the two tiles of each column are neighbours.
                gearStains[i % 6 * 2 + i / 6] = sheet[i];
            }
        }
        return gearStains;
    }

    /**
     * The most recently used pictures, at most {@code KEPT}; the eldest texture is released when
     * more are added.
     */
    private static final int KEPT = 96;
    private static final Map<String, ResourceLocation> PICTURES =
            new LinkedHashMap<>(32, 0.75F, true) {
        @Override
        protected boolean removeEldestEntry(Map.Entry<String, ResourceLocation> eldest) {
            // Eviction starts only once a put makes the map hold KEPT + 1 entries, and the dropped
            // texture is released from the texture manager as well.
            if (size() <= KEPT) {
                return false;
            }
            Minecraft.getInstance().getTextureManager().release(eldest.getValue());
            return true;
        }
    };

    /**
     * The texture cached under {@code key}, made from {@code mix} if there is none yet; null if
     * {@code mix} gives none.
     */
    static ResourceLocation picture(String key, Supplier<Mix> mix) {
        ResourceLocation known = PICTURES.get(key);
        if (known != null) {
            return known;
        }
        Mix made = mix.get();
        // Nothing is cached when mix gives null, so the supplier runs again on the next call with
        // this key.
        if (made == null) {
            return null;
        }
        ResourceLocation location = ResourceLocation.fromNamespaceAndPath(
                "bloodmarks", "dynamic/gui_blood_" + GuiBlood.made++);
        Minecraft.getInstance().getTextureManager().register(location, new DynamicTexture(made.image()));
        PICTURES.put(key, location);
        return location;
    }

    private static int made;

    /**
     * Blends alpha pictures in colour: each pixel keeps its highest alpha and an alpha-weighted
     * colour.
     */
    static final class Mix {
        final int wide;
        final int high;
        private final float[] most;
        private final float[] weight;
        private final float[] red;
        private final float[] green;
        private final float[] blue;

        Mix(int wide, int high) {
            this.wide = wide;
            this.high = high;
            int size = wide * high;
            most = new float[size];
            weight = new float[size];
            red = new float[size];
            green = new float[size];
            blue = new float[size];
        }

        /** Lay one alpha picture down at {@code x}, {@code y} in {@code colour}, scaled by {@code shade}. */
        void add(float[] alpha, int alphaWide, int colour, int x, int y, float shade) {
            // colour is read as 0xRRGGBB; its top byte is ignored.
            float r = ((colour >> 16) & 0xFF) * shade;
            float g = ((colour >> 8) & 0xFF) * shade;
            float b = (colour & 0xFF) * shade;
            // A leftover partial row in alpha is never drawn.
            int alphaHigh = alpha.length / alphaWide;
            // Both loops start and stop inside the mix, so any part of the picture past an edge is
            // skipped.
            for (int j = Math.max(0, -y); j < alphaHigh && y + j < high; j++) {
                for (int i = Math.max(0, -x); i < alphaWide && x + i < wide; i++) {
                    float a = alpha[j * alphaWide + i];
                    // Written as a negation so NaN alphas are skipped along with zero.
                    if (!(a > 0.0F)) {
                        continue;
                    }
                    int p = (y + j) * wide + (x + i);
                    most[p] = Math.max(most[p], a);
                    weight[p] += a;
                    // Colour sums are alpha-weighted. Alpha 1 in red 200 over alpha 0.5 in red 100
                    // gives (200 + 50) / 1.5, rounded to 167 in image.
                    red[p] += a * r;
                    green[p] += a * g;
                    blue[p] += a * b;
                }
            }
        }

        NativeImage image() {
            NativeImage image = new NativeImage(wide, high, true);
            for (int y = 0; y < high; y++) {
                for (int x = 0; x < wide; x++) {
                    int p = y * wide + x;
                    // A pixel no picture touched has weight 0, so it is left clear before any
                    // division.
                    if (most[p] <= 0.0F) {
                        image.setPixelRGBA(x, y, 0);
                        continue;
                    }
                    float w = weight[p];
                    // A shade above 1 can push a channel past 255, hence the clamps.
                    int r = Math.min(255, Math.round(red[p] / w));
                    int g = Math.min(255, Math.round(green[p] / w));
                    int b = Math.min(255, Math.round(blue[p] / w));
                    int a = Math.min(255, Math.round(most[p] * 255.0F));
                    // Packed with alpha in the top byte, then blue, green and red.
                    image.setPixelRGBA(x, y, a << 24 | b << 16 | g << 8 | r);
                }
            }
            return image;
        }
    }

    /**
     * Splits a sheet into {@code across} by {@code down} tiles, keeping each pixel's alpha; empty
     * when the sheet cannot be read.
     */
    private static float[][] read(ResourceLocation sheet, int tileWide, int tileHigh, int across, int down) {
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(sheet);
        if (resource.isEmpty()) {
            return new float[0][];
        }

        // Both the stream and the image are closed on leaving, failure included.
        try (InputStream in = resource.get().open(); NativeImage image = NativeImage.read(in)) {
            float[][] tiles = new float[across * down][];

            for (int t = 0; t < tiles.length; t++) {
                // Tiles run left to right, then down. With three across and 64 by 40 tiles, tile 4
                // starts at (64, 40).
                int x0 = t % across * tileWide;
                int y0 = t / across * tileHigh;
                float[] alpha = new float[tileWide * tileHigh];

                for (int y = 0; y < tileHigh; y++) {
                    for (int x = 0; x < tileWide; x++) {
                        // Only the alpha is kept.
                        alpha[y * tileWide + x] = (image.getPixelRGBA(x0 + x, y0 + y) >>> 24) / 255.0F;
                    }
                }
                tiles[t] = alpha;
            }
            return tiles;
        } catch (Exception e) {
            PridaRiaFlow.LOGGER.warn("Blood Bits could not read {}", sheet, e);
            return new float[0][];
        }
    }
}

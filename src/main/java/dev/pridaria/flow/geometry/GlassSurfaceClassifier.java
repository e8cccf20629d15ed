package dev.pridaria.flow.geometry;

import java.util.Set;
import java.util.function.IntBinaryOperator;

/** Recognises glass textures by name or by their framed, pale, translucent look. */
public final class GlassSurfaceClassifier {
    private static final int SIDE = 128; // at most this many samples per axis
    private static final float UV_EDGE_EPS = 1.0e-5f;

    private static final Set<String> COLORS = Set.of("white", "orange", "magenta", "light_blue",
            "yellow", "lime", "pink", "gray", "light_gray", "cyan", "purple", "blue", "brown",
            "green", "red", "black");

    private GlassSurfaceClassifier() {
    }

    /** Known vanilla glass and glass pane textures, with or without the textures/ prefix and .png suffix. */
    public static boolean knownGlass(String texturePath) {
        // Only the minecraft namespace is matched.
        if (texturePath == null || !texturePath.startsWith("minecraft:")) return false;
        String path = texturePath.substring("minecraft:".length());
        if (path.startsWith("textures/")) path = path.substring("textures/".length());
        if (path.endsWith(".png")) path = path.substring(0, path.length() - 4);
        if (path.equals("block/glass") || path.equals("block/tinted_glass")
                || path.equals("block/glass_pane_top")) return true;
        for (String color : COLORS) {
            if (path.equals("block/" + color + "_stained_glass")
                    || path.equals("block/" + color + "_stained_glass_pane_top")) return true;
        }
        return false;
    }

    /**
     * True for a known glass texture, or a UV box whose texels show an opaque
     * pale frame around a translucent interior.
     */
    public static boolean pane(String texturePath, int width, int height, float[] us, float[] vs,
                               java.util.function.IntBinaryOperator rgbaAt) {
        if (knownGlass(texturePath)) return true;
        if (width <= 0 || height <= 0 || rgbaAt == null || us == null || vs == null) return false;
        // Triangles or quads only.
        if (us.length != vs.length || us.length < 3 || us.length > 4) return false;

        // The UVs must span an axis-aligned box with vertices on at least three of its corners.
        float minU = 1, minV = 1, maxU = 0, maxV = 0;
        for (int i = 0; i < us.length; i++) {
            // UVs may stray 1e-5 outside 0..1 and are then clamped; anything further out or
            // non-finite rejects.
            if (!Float.isFinite(us[i]) || !Float.isFinite(vs[i])
                    || us[i] < -UV_EDGE_EPS || us[i] > 1 + UV_EDGE_EPS
                    || vs[i] < -UV_EDGE_EPS || vs[i] > 1 + UV_EDGE_EPS) return false;
            float u = Math.max(0, Math.min(1, us[i]));
            float v = Math.max(0, Math.min(1, vs[i]));
            minU = Math.min(minU, u);
            maxU = Math.max(maxU, u);
            minV = Math.min(minV, v);
            maxV = Math.max(maxV, v);
        }
        if (maxU <= minU || maxV <= minV) return false;
        int corners = 0;
        for (int i = 0; i < us.length; i++) {
            float u = Math.max(0, Math.min(1, us[i]));
            float v = Math.max(0, Math.min(1, vs[i]));
            boolean left = Math.abs(u - minU) < 1.0e-6f, right = Math.abs(u - maxU) < 1.0e-6f;
            boolean top = Math.abs(v - minV) < 1.0e-6f, bottom = Math.abs(v - maxV) < 1.0e-6f;
            if (!(left || right) || !(top || bottom)) return false; // every vertex must sit on a corner of the UV box
            int corner = (right ? 1 : 0) | (bottom ? 2 : 0);
            int bit = 1 << corner;
            corners |= bit;
        }
        // Needs three distinct corners: a triangle over half the box passes, a quad repeating two
        // corners does not.
        if (Integer.bitCount(corners) < 3) return false;

        // Pixel rectangle covered by the UV box, shrunk slightly so edges on texel
        // boundaries do not spill into the neighbouring texel.
        int x0 = Math.max(0, (int) Math.floor((double) minU * width + 1.0e-5));
        int y0 = Math.max(0, (int) Math.floor((double) minV * height + 1.0e-5));
        int x1 = Math.min(width, (int) Math.ceil((double) maxU * width - 1.0e-5));
        int y1 = Math.min(height, (int) Math.ceil((double) maxV * height - 1.0e-5));
        int regionWidth = x1 - x0;
        int regionHeight = y1 - y0;
        if (regionWidth < 4 || regionHeight < 4) return false; // too small for a frame and an interior
        // Up to 128 samples per axis, spread evenly with both ends included; the size check above
        // keeps w - 1 and h - 1 nonzero.
        int w = Math.min(SIDE, regionWidth), h = Math.min(SIDE, regionHeight);
        int opaque = 0, bright = 0, dark = 0, interiorDraw = 0;
        int[] borderOpaque = new int[4];
        long interiorAlpha = 0, borderAlpha = 0;
        for (int y = 0; y < h; y++) {
            int py = y0 + (int) Math.round((double) y * (regionHeight - 1) / (h - 1));
            for (int x = 0; x < w; x++) {
                int px = x0 + (int) Math.round((double) x * (regionWidth - 1) / (w - 1));
                int rgba = rgbaAt.applyAsInt(px, py);
                // Alpha is the top byte; red, green and blue are the lowest, second and third
                // bytes.
                int a = rgba >>> 24;
                boolean edge = x == 0 || y == 0 || x == w - 1 || y == h - 1;
                if (edge) borderAlpha += a; else {
                    interiorAlpha += a;
                    if (a < 245) interiorDraw++; // interior texel not fully opaque
                }
                // Each edge row and column needs 90% of its samples at alpha 128 or more.
                if (a >= 128) {
                    if (y == 0) borderOpaque[0]++;
                    if (y == h - 1) borderOpaque[1]++;
                    if (x == 0) borderOpaque[2]++;
                    if (x == w - 1) borderOpaque[3]++;
                }
                // Only samples with alpha 26 or more count toward the colour tests.
                if (a < 26) continue;
                opaque++;
                int r = rgba & 255, g = (rgba >>> 8) & 255, b = (rgba >>> 16) & 255;
                int mn = Math.min(r, Math.min(g, b)), mx = Math.max(r, Math.max(g, b));
                // Count pale, not reddish pixels and dark pixels among the visible ones.
                if (mn >= 120 && mx - mn <= 105 && g >= r * 0.90 && b >= r * 0.90) bright++;
                // Dark samples may make up at most 2% of the visible ones.
                if (mx < 110) dark++;
            }
        }
        // With w = h = 16 this gives 196 interior and 60 border samples; interior is at least 4,
        // so both means are defined.
        int interior = (w - 2) * (h - 2), border = 2 * w + 2 * h - 4;
        // Also needs 60% of interior samples below alpha 245, 85% of visible samples pale, and
        // mean border alpha at least 50 above the interior's.
        return opaque > 0
                && borderOpaque[0] >= w * 0.90 && borderOpaque[1] >= w * 0.90
                && borderOpaque[2] >= h * 0.90 && borderOpaque[3] >= h * 0.90
                && interiorDraw >= interior * 0.60
                && bright >= opaque * 0.85 && dark <= opaque * 0.02
                && borderAlpha / (double) border - interiorAlpha / (double) interior
                        >= 50.0;
    }
}

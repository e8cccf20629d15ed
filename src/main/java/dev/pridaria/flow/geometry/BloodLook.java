package dev.pridaria.flow.geometry;

/**
 * What a laid blood surface looks like: shading by thickness and distance from the edge,
 * a coarse texture, soaking into the ground beneath, and drying.
 */
public final class BloodLook {
    private BloodLook() {}

    /** Off, laid blood keeps its plain colour. */
    public static volatile boolean on = true;

    public static int color(int rgb, int thick, int edge, float dry, int x, int y, long surface, float soak) {
        // The off path also clears the alpha byte, matching look() for empty texels.
        return on ? look(rgb, thick, edge, dry, x, y, surface, soak) : rgb & 0x00FFFFFF;
    }

    /** Deepest edge distance tracked; texels further in get this. */
    public static final int DEEP = 4;

    /** Soak exponent on porous ground. */
    public static final float POROUS = 0.85f;
    /** Soak exponent on hard ground. */
    public static final float HARD = 0.30f;
    /** Extra dimming of blood soaked into porous ground. */
    public static final float MATTE = 0.93f;
    /** Bounds of the soak factor. */
    static final float SOAK_LEAST = 0.55f;
    static final float SOAK_MOST = 1.4f;

    /**
     * Distance of each blood texel to the nearest texel without blood, 1 at the rim and
     * capped at {@link #DEEP}; 0 where there is no blood.
     */
    public static byte[] edges(int[] blood, int width, int height) {
        int scale = width * height;
        var dist = new byte[scale];
        var queue = new int[scale];
        int head = 0;
        int tail = 0;
        // Seeds a breadth-first search with rim texels: blood next to a blood-free texel. The
        // image border does not count as a rim.
        for (int i = 0; i < scale; i++) {
            if (blood[i] <= 0) {
                continue;
            }
            int x = i % width, y = i / width;
            if ((x > 0 && blood[i - 1] <= 0) || (x < width - 1 && blood[i + 1] <= 0)
                    || (y > 0 && blood[i - width] <= 0) || (y < height - 1 && blood[i + width] <= 0)) {
                dist[i] = 1;
                // A texel is queued only when its distance is first set, so the queue never needs
                // more than width·height slots.
                queue[tail++] = i;
            }
        }
        while (head < tail) {
            int i = queue[head++];
            int d = dist[i] + 1;
            // Texels at DEEP are not expanded further. Anything left unreached is filled in below.
            if (d > DEEP) {
                continue;
            }
            int x = i % width, y = i / width;
            if (x > 0) {
                tail = reach(blood, dist, queue, tail, i - 1, d);
            }
            if (x < width - 1) {
                tail = reach(blood, dist, queue, tail, i + 1, d);
            }
            if (y > 0) {
                tail = reach(blood, dist, queue, tail, i - width, d);
            }
            if (y < height - 1) {
                tail = reach(blood, dist, queue, tail, i + width, d);
            }
        }
        for (int i = 0; i < scale; i++) {
            // Blood never reached is more than DEEP from any gap, including a blob that covers the
            // whole image.
            if (blood[i] > 0 && dist[i] == 0) {
                dist[i] = (byte) DEEP;
            }
        }
        return dist;
    }

    private static int reach(int[] blood, byte[] dist, int[] queue, int tail, int i, int d) {
        if (blood[i] > 0 && dist[i] == 0) {
            dist[i] = (byte) d;
            queue[tail++] = i;
        }
        return tail;
    }

    /** Edge map of a square grid. */
    public static byte[] edges(int[] blood, int side) {
        return edges(blood, side, side);
    }

    /** Shade of blood in flight, as if deep inside a pool. */
    public static float inFlight(int depth) {
        return on && depth > 0 ? thickness(depth, DEEP) : 1f;
    }

    static float thickness(int thick, int edge) {
        float layers = thick / 136f;
        // rim rises from 0.6 at the edge to 1 from edge 3.5 inward.
        float rim = 0.6f + 0.4f * Math.min(1f, Math.max(0, edge - 1) / 2.5f);
        // thin blood is brighter, thick blood darker
        return 1.22f - 0.42f * Math.min(1f, Math.max(0f, (layers * rim - 0.45f) / 1.4f));
    }

    /** Coarse noise over two-texel blocks, with some per-texel detail, in three bands. */
    static float texture(int x, int y, long surface) {
        float cells = hash(x >> 1, y >> 1, surface, 11) * 0.6f + hash(x, y, surface, 5) * 0.4f;
        return cells < 0.33f ? 0.9f : cells < 0.70f ? 1.0f : 1.07f;
    }

    /**
     * Dried blood: a thick rim darkens, the inside brightens a little, and scattered
     * inner texels of thick blood darken into clots.
     */
    static float drying(int thick, int edge, float dry, int x, int y, long surface) {
        // The negated test also treats NaN as not dry.
        if (!(dry > 0f)) return 1f;
        float d = Math.min(1f, dry);
        float f = 1f;
        if (edge == 1 && thick >= 100) {
            f *= 1f - 0.28f * d;
        } else if (edge >= 3) {
            f *= 1f + 0.12f * d;
        }
        if (edge >= 3 && thick > 136 && hash(x, y, surface, 31) < 0.22f) {
            f *= 1f - 0.4f * d;
        }
        return f;
    }

    static int scaled(int rgb, float f) {
        // Factors can exceed 1, so each channel is clamped at 255.
        int r = Math.min(255, Math.round(((rgb >> 16) & 0xFF) * f));
        int g = Math.min(255, Math.round(((rgb >> 8) & 0xFF) * f));
        int b = Math.min(255, Math.round((rgb & 0xFF) * f));
        return (r << 16) | (g << 8) | b;
    }

    /** The soak factor, or 1 when the look is off. */
    public static float soak(int base, float mean, boolean soaps) {
        return on ? soaking(base, mean, soaps) : 1f;
    }

    /**
     * How much the ground beneath shades the blood: its lightness against the mean
     * lightness around it, stronger on porous ground, clamped to the soak bounds.
     */
    public static float soaking(int base, float mean, boolean soaps) {
        if (!(mean > 0f)) {
            return 1f;
        }
        // Both sides are floored at 1 so dark ground or a near-zero mean can't blow up the ratio.
        // On porous ground, lightness 60 against a mean of 120 gives 0.5^0.85·0.93 ≈ 0.52, clamped
        // to 0.55.
        float ratio = Math.max(1f, lightness(base)) / Math.max(1f, mean);
        float s = (float) Math.pow(ratio, soaps ? POROUS : 0.3f) * (soaps ? MATTE : 1f);
        return Math.max(SOAK_LEAST, Math.min(SOAK_MOST, s));
    }

    public static float lightness(int abgr) {
        return 0.299f * (abgr & 0xFF) + 0.587f * ((abgr >> 8) & 0xFF) + 0.114f * ((abgr >> 16) & 0xFF);
    }

    public static int look(int rgb, int thick, int edge, float dry, int x, int y, long surface, float soak) {
        if (thick <= 0) {
            return rgb & 0x00FFFFFF;
        }
        return scaled(rgb, (thickness(thick, edge) * texture(x, y, surface)
                * soak * drying(thick, edge, dry, x, y, surface)));
    }

    static float hash(int x, int y, long surface, int salt) {
        long h = surface * 0x9E3779B97F4A7C15L
                + x * 0xC2B2AE3D27D4EB4FL
                + y * 0x165667B19E3779F9L
                + salt * 0x27D4EB2F165667C5L;
        h = (h ^ (h >>> 30)) * 0xBF58476D1CE4E5B9L;
        h = (h ^ (h >>> 27)) * 0x94D049BB133111EBL;
        h ^= h >>> 31;
        // The top 24 bits give an even value in [0, 1).
        return (h >>> 40) / (float) (1 << 24);
    }
}

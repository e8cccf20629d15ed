package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.HashMap;

/**
 * How opaque layers of blood are: each layer lets through the same share of what is
 * beneath, so thin layers keep the floor visible.
 */
public final class BloodPigment {
    public static final int FLOOR_COVERAGE = 136;
    public static final float ONE_LAYER = 0.86f;
    private static final double THROUGH_ONE = Math.log(1.0 - ONE_LAYER);
    private static final float FULL = ONE_LAYER;

    public static final float MOST_LAYERS = 2.0f;
    public static final float THICKER = 0.33333334f;

    public static float film(float layers) {
        if (!(layers > 0)) return 0.0f;
        // Exactly one layer returns the constant so it matches ONE_LAYER with no rounding drift.
        // Two layers give 1 − 0.14² ≈ 0.98.
        if (layers == 1.0f) return FULL;
        return (float) (1.0 - Math.exp(THROUGH_ONE * Math.min(layers, 64.0f)));
    }

    /** A third of a layer more, up to {@link #MOST_LAYERS}; never less than before. */
    public static int thicker(int coverage) {
        // From 255 (one layer) to 1.333 layers gives strength 275.
        return Math.max(coverage, strength(Math.min(MOST_LAYERS, layers(coverage) + THICKER)));
    }

    static float layers(int coverage) {
        // up to 255 a strength is linear in layers; above it, the inverse of strength(layers)
        if (coverage <= 255) return Math.max(0, coverage) / 255.0f;
        // Above 255 a strength encodes more than one layer, up to MOST_STRENGTH (291 for two
        // layers). So coverage values can exceed a byte.
        return (float) (Math.log(1.0 - FULL * Math.min(coverage, MOST_STRENGTH) / 255.0)
                / Math.log(1.0 - FULL));
    }

    static int strength(float layers) {
        if (layers <= 1.0f) return Math.round(Math.max(0.0f, layers) * 255.0f);
        // Scaled so that one layer gives exactly 255 and two layers give 255·0.98/0.86 ≈ 291.
        return (int) Math.round(255.0 * (1.0 - Math.pow(1.0 - FULL, Math.min(layers, MOST_LAYERS)))
                / FULL);
    }

    public static final int MOST_STRENGTH = strength(MOST_LAYERS);

    public static float modelAlpha(int coverage) {
        return film(layers(coverage));
    }

    /** A strength rescaled so it draws with the film model's alpha, relative to one layer. */
    public static int drawnStrength(int coverage) {
        if (coverage >= 255) return coverage;
        if (coverage <= 0) return 0;
        // Coverage 128 is 0.502 layers, with alpha 0.627, drawn as 0.627 / 0.86 · 255 ≈ 186.
        return Math.min(255, Math.round(modelAlpha(coverage) / ONE_LAYER * 255.0f));
    }

    public static float renderAlpha(float alpha) {
        // a layer or more draws as one layer; non-finite alpha draws nothing
        if (alpha >= 1.0f && alpha <= Float.MAX_VALUE) return FULL;
        return Float.isFinite(alpha) ? film(alpha) : 0.0f;
    }

    /** Drops draw with the same alpha as laid blood. */
    public static float dropAlpha(float lifeAlpha) { return renderAlpha(lifeAlpha); }

    // alpha of every byte coverage, precomputed
    private static final float[] SURFACE = new float[256];
    static { for (int i = 0; i < SURFACE.length; i++) SURFACE[i] = layered(i); }
    public static float surfaceAlpha(int coverage) {
        return coverage >= 0 && coverage < SURFACE.length ? SURFACE[coverage] : layered(coverage);
    }
    private static float layered(int coverage) {
        // Here a whole layer is FLOOR_COVERAGE, not 255, so 136 draws exactly one layer.
        return coverage == FLOOR_COVERAGE ? ONE_LAYER : film(coverage / (float) FLOOR_COVERAGE);
    }

    public static final int POOL_MOST = 170;
    public static int pooled(int current, int delta) {
        // at or above the pool cap the strength stays; below it, a quarter of the excess is added
        if (current >= POOL_MOST) return Math.min(255, current);
        // From current 100 with delta 180, a quarter of the 80 excess is added, giving 120.
        int overflow = Math.max(0, delta - current);
        return Math.min(POOL_MOST, current + overflow / 4);
    }

    /** A texel's coverage, capped at one floor layer. */
    public static int surfaceCoverage(int argb) {
        return Math.min(FLOOR_COVERAGE, coverage(argb));
    }

    private BloodPigment() {}

    /** Alpha times grey level, in steps of 17; faint texels count as none. */
    public static int coverage(int argb) {
        int v = ((argb & 0xFF) + ((argb >>> 8) & 0xFF) + ((argb >>> 16) & 0xFF)) / 3;
        // Alpha times mean grey, in steps of 17: full white opaque gives 15·17 = 255. Results
        // below 34 are treated as no blood.
        int c = PortMath.clamp((int) Math.round((argb >>> 24) * v / 255.0 / 17.0) * 17, 0, 255);
        return c < 34 ? 0 : c;
    }

    /** Full-strength mask of every covered texel of a square image; empty unless the image is side by side. */
    public static PuddleMask opaqueMask(int[] argb, int side) {
        if (side <= 0 || argb.length != side * side) return PuddleMask.EMPTY;
        var fill = new HashMap<Long, Integer>();
        for (int i = 0; i < argb.length; i++) {
            if (coverage(argb[i]) > 0) fill.put(PuddleMask.key(i % side, i / side), 255);
        }
        return PuddleMask.of(fill);
    }
}

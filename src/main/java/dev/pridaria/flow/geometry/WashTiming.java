package dev.pridaria.flow.geometry;

/** Pure timing rules for cleansing, cadence, and fading blood pixels. */
public final class WashTiming {
    public static final int DRY_RECHECK_TICKS = 20;
    public static final int WET_RECHECK_TICKS = 4;
    public static final int DEFAULT_WATER_DISSOLVE_TICKS = 60;
    public static final int WATER_MOST_TICKS = 60;
    public static final int RAIN_MOST_TICKS = 50;
    public static final int PIXEL_FADE_TICKS = 10;
    public static final int WATER_WASH_TICKS = 60;
    public static final int RAIN_WASH_TICKS = 50;

    private WashTiming() {}

    public static int recheck(boolean inWater) {
        return inWater ? WET_RECHECK_TICKS : DRY_RECHECK_TICKS;
    }

    /** Longest time in water before washing completes: one recheck interval plus the dissolve time. */
    public static int longestInWater(int dissolveTicks) {
        return WET_RECHECK_TICKS + waterTicks(dissolveTicks);
    }

    public static int waterTicks(int configured) {
        // Clamps to [PIXEL_FADE_TICKS, WATER_MOST_TICKS], so 5 becomes 10 and 100 becomes 60.
        return Math.min(WATER_MOST_TICKS, Math.max(PIXEL_FADE_TICKS, configured));
    }

    public static int rainTicks(int configured) {
        return Math.min(RAIN_MOST_TICKS, Math.max(PIXEL_FADE_TICKS, configured));
    }

    /**
     * Tick at which a pixel has finished fading.  Thicker coverage tends to finish
     * later, with per-key variation so the fade is not uniform.
     */
    public static int pixelEnd(long key, int coverage, int span) {
        // Spans no longer than the fade end at the span itself, but never before tick 1, with no
        // per-pixel spread.
        if (span <= PIXEL_FADE_TICKS) return Math.max(1, span);
        double thick = Math.max(0, Math.min(255, coverage)) / 255.0;
        // The key hash supplies 85% of the order and coverage 15%, so order is in [0,1). With span
        // 60 and order 0.5 the pixel ends at 10 + 25 = 35.
        double order = 0.85 * unit(key) + 0.15 * thick;
        return PIXEL_FADE_TICKS + (int) Math.round(order * (span - PIXEL_FADE_TICKS));
    }

    static double unit(long key) {
        // Mixes the key and keeps the top 53 bits, giving a double in [0,1).
        long h = key * 0x9E3779B97F4A7C15L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        return (h >>> 11) * 0x1.0p-53;
    }

    public static double shown(long end, double time, int fade) {
        // Stays at 1 until `fade` ticks before end, then falls linearly to 0. A fade below 1 is
        // treated as 1.
        return Math.max(0.0, Math.min(1.0, (end - time) / Math.max(1, fade)));
    }
}

package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/**
 * Timing of a pool's spread.
 */
public final class PoolSpread {
    public static final int MIN_TICKS = 140;
    public static final int MAX_TICKS = 340;

    private PoolSpread() {
    }

    /**
     * The distance the pool has spread {@code elapsed} ticks into a spread of
     * {@code duration} ticks that stops at {@code extent}; eased so it starts
     * fast and ends slow.
     */
    public static double distance(int elapsed, int duration, double extent) {
        if (duration <= 0 || !Double.isFinite(extent) || extent <= 0.0) {
            return 0.0;
        }
        double t = PortMath.clamp((double) elapsed / duration, 0.0, 1.0);
        // This is an ease-out with full speed at the start and zero at the end. Halfway through
        // gives 0.75 of extent.
        return extent * t * (2.0 - t);
    }
}

package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/** Converts a placed splatter's remaining lifetime into renderer fractions. */
public final class PlacedBloodLifetime {
    public static final int MOST_TICKS = 2400;
    public static final int MIN_TICKS = 140;
    public static final int MAX_TICKS = 200;

    private PlacedBloodLifetime() {}

    /** Square of the remaining fraction of the lifetime; zero when the duration is not positive. */
    public static float alpha(double remainingTicks, int duration) {
        // The remaining fraction is clamped to 0..1. Half remaining gives alpha 0.25, and flow is
        // then 0.75.
        double remaining = duration <= 0
                ? 0.0D : PortMath.clamp(remainingTicks / duration, 0.0D, 1.0D);
        return (float) (remaining * remaining);
    }

    /** One minus {@link #alpha}. */
    public static double flow(double remainingTicks, int duration) {
        // Subtracts the float alpha, so the result carries float precision.
        return 1.0F - alpha(remainingTicks, duration);
    }
}

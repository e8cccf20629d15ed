/*
 * Turns an age within a lifetime into a logarithmic progress fraction, scales the progress gained
 * between two ages into a distance over an extent, and picks a re-projection interval in ticks
 * from a per-tick speed.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

public final class LifetimeSpread {
    private LifetimeSpread() {
    }

    public static double progress(double age, int lifetime, double slowdownTicks) {
        if (lifetime <= 0 || !Double.isFinite(age) || !Double.isFinite(slowdownTicks) || slowdownTicks <= 0.0) {
            return 0.0;
        }
        double x = PortMath.clamp(age, 0.0, lifetime);
        // Progress follows log1p, so early ticks count most: age 10, lifetime 100 and slowdown 10
        // give log(2)/log(11) ≈ 0.289, and an age equal to the lifetime gives 1.
        return Math.log1p(x / slowdownTicks) / Math.log1p(lifetime / slowdownTicks);
    }

    public static double distance(int settledAt, int age, int lifetime, double slowdownTicks, double extent) {
        if (!Double.isFinite(extent) || extent <= 0.0) {
            return 0.0;
        }
        return extent * Math.max(0.0, progress(age, lifetime, slowdownTicks) - progress(settledAt, lifetime, slowdownTicks));
    }

    public static int projectionInterval(double distancePerTick) {
        // Adding zero turns -0.0 into 0.0, so it divides to positive infinity and ends at 80
        // instead of falling through to 4.
        double speed = distancePerTick + 0.0;
        // Negative, infinite or NaN speeds use the longest interval.
        if (!(speed >= 0.0 && speed < Double.POSITIVE_INFINITY)) {
            return 80;
        }
        // These are the ticks needed to cover 1/16: speed 0.01 gives ceil(6.25) = 7, and zero
        // speed gives infinity, which casts to Integer.MAX_VALUE and clamps to 80.
        int interval = (int) Math.ceil(0.0625 / speed);
        return Math.min(80, Math.max(4, interval));
    }
}

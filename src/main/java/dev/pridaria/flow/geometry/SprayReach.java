package dev.pridaria.flow.geometry;

/**
 * How far a drop travels once it leaves the wound, so a plan can decide where a drop lands and how fast to send it.
 *
 * <p>The flight is simulated tick by tick: gravity pulls the vertical speed down and drag scales the horizontal speed, until the
 * drop has fallen to the ground below its start.</p>
 */
public final class SprayReach {

    /** Blocks per tick squared. */
    public static final double GRAVITY = 0.0441;
    /** Per-tick horizontal velocity kept by a drop of {@link #REFERENCE} pixels. */
    public static final double DRAG = 0.97901011;
    /** Pixel count at which a drop keeps exactly {@link #DRAG}. */
    public static final int REFERENCE = 10;
    // Fastest speed swept when solving a landing backwards.
    static final double FASTEST = 2.1;

    /**
     * A drop still in the air after 400 ticks reports the distance covered so far.
     */
    private static final int TICKS = 400;

    private SprayReach() {
    }

    /** Per-tick horizontal velocity kept by a drop of this size; bigger drops keep more. */
    public static double drag(float size) {
        int pixels = DropPixels.count(size);
        // Drag falls with the square root of size: 10 pixels keep 0.97901 per tick, 40 pixels
        // 0.9895, 1 pixel 0.9336; results stay within [0.9, 0.992], and 0 pixels count as 1.
        return Math.max(0.9, Math.min(0.992, 1.0 - (1.0 - DRAG) * Math.sqrt(REFERENCE / (double) Math.max(1, pixels))));
    }

    /**
     * A distance within {@code reach} for a random draw in [0,1]; slow emission shortens it, down to 40% of the full range.
     */
    public static double distance(double reach, double emissionSpeed, double random) {
        // Emission at 0.5 or faster throws at full range; slower emission scales it down, to 0.4
        // at most.
        double throttle = Math.max(0.4, Math.min(1.0, emissionSpeed / 0.5));
        // The nearest draw still lands at 10% of reach; reach 3 with a draw of 1 and emission 0.1
        // gives 3 * (0.1 + 0.9 * 0.4) = 1.38.
        return reach * (0.1 + 0.9 * Math.max(0.0, Math.min(1.0, random)) * throttle);
    }

    /**
     * The launch speed a drop needs to land {@code distance} out when it leaves heading {@code (hx,hy,hz)} and
     * comes down {@code drop} below its origin.
     *
     * <p>Returns {@code FASTEST} when even that falls short, and 0.1 when the distance is not positive or the heading has no
     * horizontal part.</p>
     */
    public static double speedFor(double hx, double hy, double hz, double drop, double distance) {
        return speedFor(hx, hy, hz, drop, distance, SprayReach.DRAG);
    }

    /** {@link #speedFor(double, double, double, double, double)} for a drop with a known drag. */
    public static double speedFor(double hx, double hy, double hz, double drop, double distance, double drag) {
        double horizontal = Math.sqrt(hx * hx + hz * hz);
        // A start at or below the ground still gets a 0.01 fall to reach.
        double depth = Math.max(0.01, drop);
        // The negated test also sends a NaN distance to the 0.1 fallback.
        if (!(distance > 0.0) || horizontal < 1.0e-6) {
            return 0.1;
        }
        // A distance beyond what FASTEST reaches returns FASTEST, so the drop falls short instead
        // of flying faster.
        if (reach(FASTEST, horizontal, hy, depth, drag) < distance) {
            return FASTEST;
        }
        // Bisect for the slowest speed that still reaches.
        double lo = 0.0;
        double hi = FASTEST;
        // 48 halvings shrink the 2.1 interval below any distance that matters; the search treats
        // reach as rising with speed.
        for (int i = 0; i < 48; i++) {
            double mid = 0.5 * (lo + hi);
            if (reach(mid, horizontal, hy, depth, drag) < distance) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        // hi always reaches, so the answer never falls short.
        return hi;
    }

    // Launch angles swept by flattest, from this far down to this far up.
    static final double STEEPEST_DOWN = Math.toRadians(80);
    static final double STEEPEST_UP = Math.toRadians(60);

    /**
     * The sine of the lowest launch angle at this speed that still lands {@code distance} out, or {@code NaN} when no angle between
     * {@link #STEEPEST_DOWN} down and {@link #STEEPEST_UP} up reaches, or the distance or speed is not positive.
     */
    public static double flattest(double speed, double drop, double distance, double drag) {
        // A start at or below the ground still gets a 0.01 fall to reach.
        double depth = Math.max(0.01, drop);
        if (!(distance > 0.0 && speed > 0.0)) {
            return Double.NaN;
        }
        // Sweep in 4-degree steps for the angle that reaches farthest.
        double best = -STEEPEST_DOWN;
        double bestReach = -1.0;
        // Steps run from -80 to 60 degrees, 36 angles; the small tolerance keeps 60 in despite
        // rounding in the sum.
        for (double angle = -STEEPEST_DOWN; angle <= STEEPEST_UP + 1.0e-9; angle += Math.toRadians(4)) {
            double far = reach(speed, Math.cos(angle), Math.sin(angle), depth, drag);
            if (far > bestReach) {
                bestReach = far;
                best = angle;
            }
        }
        if (bestReach < distance) {
            return Double.NaN;
        }
        // Bisect between the steepest downward angle and the farthest-reaching one for the lowest angle that reaches.
        double lo = -STEEPEST_DOWN;
        double hi = best;
        // If even the steepest downward throw reaches, it is the lowest angle and no search is
        // needed.
        if (reach(speed, Math.cos(lo), Math.sin(lo), depth, drag) >= distance) {
            return Math.sin(lo);
        }
        // The bisection treats reach as rising from -80 degrees to the farthest angle; hi always
        // reaches.
        for (int i = 0; i < 40; i++) {
            double mid = 0.5 * (lo + hi);
            if (reach(speed, Math.cos(mid), Math.sin(mid), depth, drag) < distance) {
                lo = mid;
            } else {
                hi = mid;
            }
        }
        return Math.sin(hi);
    }

    /** Horizontal distance at which a drop thrown at {@code speed} along {@code (hVel, vUnit)} has fallen {@code drop} below its start. */
    static double reach(double speed, double hVel, double vUnit, double drop) {
        return reach(speed, hVel, vUnit, drop, SprayReach.DRAG);
    }

    /**
     * Steps gravity and drag each tick from height 0 until the drop passes below -drop; hVel and
     * vUnit are the heading's horizontal and vertical parts.
     */
    static double reach(double speed, double hVel, double vUnit, double drop, double drag) {
        double x = 0.0;
        double y = 0.0;
        double vx = speed * hVel;
        double vy = speed * vUnit;
        for (int t = 0; t < TICKS; t++) {
            // Position moves with the old velocity before drag and gravity act on it.
            double ny = y + vy;
            double nx = x + vx;
            if (ny <= -drop) {
                // Interpolate within the tick to where the drop crosses the ground.
                double frac = (y + drop) / (y - ny);
                return x + (nx - x) * frac;
            }
            x = nx;
            y = ny;
            // Drag scales only the horizontal speed; the vertical speed loses only gravity.
            vx *= drag;
            vy -= GRAVITY;
        }
        return x;
    }

}

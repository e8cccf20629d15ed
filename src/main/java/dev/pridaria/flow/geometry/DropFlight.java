package dev.pridaria.flow.geometry;

/** The ballistic flight of a drop, stepped exactly. <p>Each tick the drop moves by its velocity, then the
 *  horizontal velocity is damped by a drag factor and the vertical one loses {@link #FALL}. The first box
 *  the tick's move crosses is where it lands. */
public final class DropFlight {
    /**
     * Subtracted from vy after the move and the drag, so it first shows in the second tick's move.
     */
    static final double FALL = 0.04410000145435333;     // gravity subtracted from vy each tick
    /** The most ticks a flight is followed; past it the drop counts as never landing. */
    public static final int LONGEST = 200;

    private DropFlight() {}

    /** Where a drop first touches down. {@code box} is the index of the box it hits and {@code step} the
     *  tick (1-based) it lands on; {@code x,y,z} is that landing point. {@code vx,vy,vz} is the velocity
     *  during that tick and {@code fromX,fromY,fromZ} the position the tick started from. */
    public record Contact(int box, int step, double x, double y, double z,
                          double vx, double vy, double vz, double fromX, double fromY, double fromZ) {
        @Override
        public boolean equals(Object other) {
            // Compares the doubles by bit pattern, so NaN equals NaN and 0.0 differs from -0.0.
            // hashCode hashes the same bits, which keeps the two consistent.
            return other instanceof Contact that && box == that.box && step == that.step
                    && Double.doubleToLongBits(x) == Double.doubleToLongBits(that.x)
                    && Double.doubleToLongBits(y) == Double.doubleToLongBits(that.y)
                    && Double.doubleToLongBits(z) == Double.doubleToLongBits(that.z)
                    && Double.doubleToLongBits(vx) == Double.doubleToLongBits(that.vx)
                    && Double.doubleToLongBits(vy) == Double.doubleToLongBits(that.vy)
                    && Double.doubleToLongBits(vz) == Double.doubleToLongBits(that.vz)
                    && Double.doubleToLongBits(fromX) == Double.doubleToLongBits(that.fromX)
                    && Double.doubleToLongBits(fromY) == Double.doubleToLongBits(that.fromY)
                    && Double.doubleToLongBits(fromZ) == Double.doubleToLongBits(that.fromZ);
        }

        @Override
        public int hashCode() {
            int h = box * 31 + step;
            h = h * 31 + Double.hashCode(x);
            h = h * 31 + Double.hashCode(y);
            h = h * 31 + Double.hashCode(z);
            h = h * 31 + Double.hashCode(vx);
            h = h * 31 + Double.hashCode(vy);
            h = h * 31 + Double.hashCode(vz);
            h = h * 31 + Double.hashCode(fromX);
            h = h * 31 + Double.hashCode(fromY);
            return h * 31 + Double.hashCode(fromZ);
        }
    }

    /** Fly from {@code (x,y,z)} with {@code (vx,vy,vz)} until the drop's move first crosses one of
     *  {@code boxes} (six values each: min x, y, z, then max x, y, z). Null when there are no boxes, the
     *  drop falls below {@code floor} first, or nothing is hit within {@link #LONGEST} ticks. Uses the
     *  default horizontal drag. */
    public static Contact first(double x, double y, double z, double vx, double vy, double vz,
                                double[] boxes, double floor) {
        // The same flight with the default drag factor.
        return first(x, y, z, vx, vy, vz, boxes, floor, 0.97901011);
    }

    /** As {@link #first(double, double, double, double, double, double, double[], double)}, with the
     *  horizontal {@code drag} factor applied to vx and vz each tick. */
    public static Contact first(double x, double y, double z, double vx, double vy, double vz,
                                double[] boxes, double floor, double drag) {
        // Fewer than six values is not one whole box. The loop below also skips trailing values
        // that fall short of a full box.
        if (boxes.length < 6) return null;
        for (int step = 1; step <= LONGEST; step++) {
            // The move is taken with this tick's velocity, before drag and gravity change it.
            double nx = x + vx, ny = y + vy, nz = z + vz;
            int best = -1;
            double when = Double.POSITIVE_INFINITY;
            for (int b = 0; b + 5 < boxes.length; b += 6) {
                double t = enter(x, y, z, vx, vy, vz, boxes, b);
                // Strict less-than, so on a tie the box with the lower index wins.
                if (t < when) { when = t; best = b / 6; }
            }
            // when lies in [0, 1], so the landing point is on this tick's segment.
            if (best >= 0)
                return new Contact(best, step, x + vx * when, y + vy * when, z + vz * when,
                                   vx, vy, vz, x, y, z);
            // Move, then damp, then fall. Reordering these shifts every trajectory.
            x = nx; y = ny; z = nz;
            vx *= drag; vz *= drag;
            vy -= FALL;
            // Checked after the box test, so a tick that both hits a box and ends below the floor
            // still lands.
            if (y < floor) return null;                          // fell below the floor without a hit
        }
        return null;                                            // still airborne after the longest flight
    }

    /** The fraction {@code t} in [0, 1] at which the move {@code from + t*d} first enters the box whose
     *  min corner is at {@code boxes[e..e+2]} and max corner at {@code boxes[e+3..e+5]} (slab clip);
     *  {@code +inf} when the move misses it. */
    static double enter(double x, double y, double z, double vx, double vy, double vz,
                        double[] boxes, int e) {
        double t0 = 0, t1 = 1;
        double[] p = {x, y, z}, d = {vx, vy, vz};
        for (int a = 0; a < 3; a++) {
            double lo = boxes[e + a], hi = boxes[e + 3 + a];
            // With no motion on this axis, the segment is either inside this slab for the whole
            // move or never.
            if (Math.abs(d[a]) < 1e-12) {
                if (p[a] < lo || p[a] > hi) return Double.POSITIVE_INFINITY;
            } else {
                double ta = (lo - p[a]) / d[a], tb = (hi - p[a]) / d[a];
                // A negative velocity reverses entry and exit.
                if (ta > tb) { double s = ta; ta = tb; tb = s; }
                t0 = Math.max(t0, ta);
                t1 = Math.min(t1, tb);
                // The slabs no longer overlap inside [0, 1]. Touching at a single point (t0 == t1)
                // still counts as a hit.
                if (t0 > t1) return Double.POSITIVE_INFINITY;
            }
        }
        // This is 0 when the tick starts inside the box.
        return t0;
    }
}

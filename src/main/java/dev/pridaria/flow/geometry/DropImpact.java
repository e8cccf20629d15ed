package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.SplittableRandom;

/** The stain a drop leaves on impact: a round or oval pool, or a smear for oblique hits, with a tail,
 *  spines and satellite drips around it, as coverage masks keyed by {@link PuddleMask} cell. */
public final class DropImpact {

    /** The most the pool may be stretched along the flight direction. */
    public static final double LONGEST = 5.0;

    /** Speed below which no spines are thrown. */
    static final double SPINES_FROM = 0.45;
    /** Speed below which no satellites are thrown. */
    static final double SATELLITES_FROM = 0.30;
    /** Speed at which spine and satellite counts reach their ceiling. */
    static final double FASTEST = 1.4;
    /** Coverage of cells deep inside the pool. */
    static final int DENSE = 136;
    /** Coverage of ordinary pool cells. */
    static final int BODY = 119;
    /** Coverage of faint edge cells. */
    static final int RIM = 85;
    /** Below this sine an impact with a direction smears instead of forming an oval. */
    static final double SMEARS_BELOW = 0.87;
    /** Bounds of the share of the remaining cells a smear drags out. */
    static final double SMEAR_LEAST = 0.45;
    static final double SMEAR_MOST = 0.70;

    private DropImpact() {}

    /** The impact's cells relative to its center: the pool proper and the drips kept apart from it.
     *  {@link #all} is the union. */
    public record Stain(Map<Long, Integer> body, Map<Long, Integer> apart) {
        /** Pool and drips together; the pool's coverage wins where both hold a cell. */
        public Map<Long, Integer> all() {
            // The pool is copied first and the drips added only where absent, so pool coverage
            // wins.
            LinkedHashMap<Long, Integer> all = new LinkedHashMap<>(body);
            apart.forEach(all::putIfAbsent);
            return all;
        }

        /** The largest |x| or |z| of any cell, pool and drips both. */
        public int extent() {
            int reach = 0;
            for (long key : body.keySet())
                reach = Math.max(reach, Math.max(Math.abs(PuddleMask.x(key)), Math.abs(PuddleMask.z(key))));
            for (long key : apart.keySet())
                reach = Math.max(reach, Math.max(Math.abs(PuddleMask.x(key)), Math.abs(PuddleMask.z(key))));
            return reach;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Stain that && Objects.equals(body, that.body) && Objects.equals(apart, that.apart);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(body) * 31 + Objects.hashCode(apart);
        }
    }

    /** Shapes a stain of about {@code pixels} cells (at least one). {@code (u, v)} is the flight direction
     *  on the surface, {@code sine} the sine of the incidence angle (near 1 is head-on), {@code speed} the
     *  impact speed and {@code seed} fixes the scatter. */
    public static Stain stain(int pixels, double u, double v, double sine, double speed, long seed) {
        // Every shape decision draws from this one generator in a fixed order. The same seed gives
        // the same stain, and adding or reordering draws changes the stains for existing seeds.
        SplittableRandom random = new SplittableRandom(seed);
        // Zero or negative pixels still give one cell.
        int n = Math.max(1, pixels);
        double length = Math.hypot(u, v);
        // With no usable direction, or a near head-on hit, the orientation is drawn at random.
        boolean straight = length < 1e-6 || sine > 0.985;
        double du, dv;
        if (straight) { double a = random.nextDouble() * Math.PI * 2; du = Math.cos(a); dv = Math.sin(a); }
        else          { du = u / length; dv = v / length; }
        // The stretch is 1/sine, with sine floored at 0.2 and the result capped at LONGEST. For
        // example, sine 0.5 gives 2.0 and sine 0.1 gives 5.0.
        double longer = sine > 0.985 ? 1.0 : Math.min(LONGEST, 1 / Math.max(sine, 0.2));
        // Spine and satellite counts grow with the impact speed.
        double fast = clamp((speed - SPINES_FROM) / (FASTEST - SPINES_FROM));
        double thrown = clamp((speed - SATELLITES_FROM) / (FASTEST - SATELLITES_FROM));
        // For example, with n = 40 and both factors at 1, satellites = min(10, 6) = 6 and spines =
        // 6.
        int satellites = (int) Math.round(thrown * Math.min(n / 4.0, 1 + n / 8.0));
        int spines     = (int) Math.round(fast * n * 0.15);
        // Only a noticeably stretched pool trails a tail.
        int tail = longer > 1.5 ? (int) Math.round(n * 0.14 * (1 - 1 / longer)) : 0;
        int body = n - satellites - spines - tail;
        // Only satellites are given up here, so spines and tail can still leave the pool under
        // half.
        if (body < Math.max(1, n / 2)) {
            // Keep at least half the cells for the pool by giving up satellites.
            int over = Math.max(1, n / 2) - body;
            satellites = Math.max(0, satellites - over);
            body = n - satellites - spines - tail;
        }
        // As a last resort the pool keeps what satellites leave.
        if (body < 1) { tail = 0; spines = 0; body = n - satellites; }
        // The smear path does its own split and ignores tail.
        if (!straight && sine < SMEARS_BELOW)
            return smear(n, satellites, spines, du, dv, sine, fast, longer, random);
        LinkedHashMap<Long, Integer> cells = new LinkedHashMap<>();
        LinkedHashMap<Long, Integer> apart = new LinkedHashMap<>();
        // The radius is chosen so that pi*r^2 is about body, plus a 0.35 margin.
        double radius = Math.sqrt(body / Math.PI) + 0.35;
        // a*b = radius^2 keeps the area, and a/b = longer.
        double a = radius * Math.sqrt(longer), b = radius / Math.sqrt(longer);
        double shift = (longer - 1) * 0.3 * radius;     // the oval rides ahead of the center
        // The grid reaches two cells past the oval's farthest point.
        int reach = (int) Math.ceil(a + shift) + 2;
        int side = 2 * reach + 1;
        int count = side * side;
        long[] scored = new long[count];
        float[] ellipses = new float[count];
        for (int i = 0; i < count; i++) {
            int x = i % side - reach, y = i / side - reach;
            double along = x * du + y * dv - shift, across = -x * dv + y * du;
            double ellipse = (along / a) * (along / a) + (across / b) * (across / b);
            ellipses[i] = (float) ellipse;
            // Jittered oval distance in the high bits, cell index in the low: sorting orders cells inside-out.
            scored[i] = ((long) Float.floatToIntBits((float) (ellipse + random.nextDouble() * 0.35)) << 32) | i;
        }
        Arrays.sort(scored);
        for (int k = 0; k < body && k < count; k++) {
            int i = (int) scored[k];
            float ellipse = ellipses[i];
            // Coverage by how deep the cell sits in the oval; edge cells are sometimes fainter.
            int coverage = ellipse < 0.35f ? 0x88 : ellipse < 0.80f ? 0x77 : random.nextInt(3) == 0 ? 0x55 : 0x77;
            cells.put(PuddleMask.key(i % side - reach, i / side - reach), coverage);
        }

        double front = a + shift;
        if (tail > 0) {
            // Most of the tail is a wavering line ahead of the pool; up to three cells end as separate drops.
            int drop = tail >= 4 ? Math.min(3, tail / 3) : 0;
            int line = tail - drop;
            double t = front, sway = 0;
            // guard bounds the walk when steps keep landing on taken cells, so the line may end
            // short.
            for (int laid = 0, guard = 0; laid < line && guard < 64; guard++) {
                t += 0.9;
                sway += (random.nextDouble() - 0.5) * 0.5;
                int coverage = laid < line / 2 ? 0x77 : 0x55;
                if (put(cells, t, sway, du, dv, coverage)) laid++;
            }
            double far = t + 1.5 + random.nextDouble();
            for (int i = 0; i < drop; i++)
                if (!putApart(cells, apart, far + (i == 2 ? -0.9 : 0), sway + (i == 1 ? 0.9 : 0), du, dv, 0x77))
                    putApart(cells, apart, far + 1.0 + i, sway, du, dv, 0x77);
        }
        for (int i = 0; i < spines; i++) {
            // Spines spread over the full circle for a straight hit, otherwise within 70 degrees
            // each side.
            double limit = straight ? 360.0 : 140.0;
            double angle = (random.nextDouble() - 0.5) * Math.toRadians(limit);
            double ru = du * Math.cos(angle) - dv * Math.sin(angle);
            double rv = du * Math.sin(angle) + dv * Math.cos(angle);
            double edge = edge(a, b, shift, du, dv, ru, rv), t = edge + 0.6;
            boolean laid = false;
            // Tries offsets of 0.6, 1.3, 2.0, 2.7 and 3.4 past the edge, at most five cells, and
            // places one spine cell.
            while (!laid && t < edge + 4.0) { laid = put(cells, apart, ru * t, rv * t, 0x55); t += 0.7; }
        }
        // Satellites land in a cone around the flight direction, or all around for a head-on hit.
        double cone = straight ? Math.PI : Math.toRadians(12 + 48 / longer);
        for (int i = 0; i < satellites; i++) {
            boolean laid = false;
            for (int tries = 0; !laid && tries < 8; tries++) {
                double angle = (random.nextDouble() * 2 - 1) * cone;
                double ru = du * Math.cos(angle) - dv * Math.sin(angle);
                double rv = du * Math.sin(angle) + dv * Math.cos(angle);
                double distance = front * (straight
                        ? 1.5 + 1.5 * random.nextDouble()
                        : 1.2 + (0.4 + 1.2 / longer) * random.nextDouble()) + 1.5;
                // A direction of (1, 0) makes the along/across arguments plain x/y.
                laid = putApart(cells, apart, ru * distance, rv * distance, 1.0, 0.0,
                        random.nextInt(3) == 0 ? 0x77 : 0x55);
            }
        }
        // Top up from the same inside-out order until n cells are placed.
        for (int k = Math.min(body, count); cells.size() + apart.size() < n && k < count; k++) {
            int i = (int) scored[k];
            long key = PuddleMask.key(i % side - reach, i / side - reach);
            if (!apart.containsKey(key)) cells.putIfAbsent(key, 0x55);
        }
        return new Stain(cells, apart);
    }

    /** An oblique impact: a round dot with a tapering smear dragged along the flight direction, a few end
     *  drops past its tip, spines off the dot and satellites ahead. */
    private static Stain smear(int n, int satellites, int spines, double du, double dv,
                               double sine, double fast, double longer, SplittableRandom random) {
        LinkedHashMap<Long, Integer> cells = new LinkedHashMap<>();
        LinkedHashMap<Long, Integer> apart = new LinkedHashMap<>();
        // Spines and satellites come off first, and at least one cell remains.
        int rest = Math.max(1, n - satellites - spines);
        // The flatter and faster the hit, the larger the share dragged into the smear.
        double share = Math.max(SMEAR_LEAST, Math.min(SMEAR_MOST,
                SMEAR_LEAST + 0.5 * (1 - sine) + 0.15 * fast));
        // Fewer than three cells stay a plain dot.
        int smear = rest >= 3 ? (int) Math.round(rest * share) : 0;
        // Very flat hits with a long smear end in up to two separate drops.
        int buds = sine < 0.45 && smear >= 6 ? Math.min(2, smear / 6) : 0;
        smear -= buds;
        // Buds come out of the smear's share, so the dot keeps rest minus the rounded smear.
        int dot = rest - smear - buds;
        double radius = Math.sqrt(dot / Math.PI) + 0.35;
        int reach = (int) Math.ceil(radius) + 2;
        int side = 2 * reach + 1;
        int count = side * side;
        long[] scored = new long[count];
        for (int i = 0; i < count; i++) {
            int x = i % side - reach, y = i / side - reach;
            scored[i] = ((long) Float.floatToIntBits((float) (Math.hypot(x, y) + random.nextDouble() * 0.5)) << 32) | i;
        }
        Arrays.sort(scored);
        for (int k = 0; k < dot && k < count; k++) {
            int i = (int) scored[k];
            int x = i % side - reach, y = i / side - reach;
            cells.put(PuddleMask.key(x, y), Math.hypot(x, y) < radius - 1.0 ? 0x88 : 0x77);
        }
        double width = Math.max(1.0, radius), length = Math.max(1.0, smear * 1.8 / width);
        // The smear starts just inside the dot's rim, so the two join.
        double from = Math.max(0.0, radius - 0.8), t = from, sway = 0;
        for (int laid = 0, guard = 0; laid < smear && guard < 256; guard++) {
            double along = Math.min(1.0, (t - from) / length);
            // Width tapers as (1 - along)^0.8 and never drops below one cell.
            double w = Math.max(1.0, width * Math.pow(1.0 - along, 0.8));
            int coverage = along < 0.35 ? 0x77 : along < 0.75 ? 0x66 : 0x55;
            // The offsets are centered on the line. For example, a width of 3 gives -1, 0, 1 and a
            // width of 2 gives -0.5, 0.5.
            for (double c = -(Math.round(w) - 1) / 2.0; c <= (Math.round(w) - 1) / 2.0 + 1e-9 && laid < smear; c += 1.0)
                if (put(cells, t, sway + c, du, dv, coverage)) laid++;
            t += 0.9;
            sway += (random.nextDouble() - 0.5) * 0.3;
        }
        // End drops past the smear's tip, one step further out when the first spot is taken.
        for (int i = 0; i < buds; i++)
            if (!putApart(cells, apart, t + 1.2 + i, sway, du, dv, 0x77))
                putApart(cells, apart, t + 2.4 + i, sway, du, dv, 0x77);
        // Spines start just outside the dot and walk outward until a free cell is found.
        for (int i = 0; i < spines; i++) {
            double angle = (random.nextDouble() - 0.5) * Math.toRadians(120.0);
            double ru = du * Math.cos(angle) - dv * Math.sin(angle);
            double rv = du * Math.sin(angle) + dv * Math.cos(angle);
            double s = radius + 0.6;
            boolean laid = false;
            while (!laid && s < radius + 4.0) { laid = put(cells, apart, ru * s, rv * s, 0x55); s += 0.7; }
        }
        // This cone is narrower than the oval's.
        double cone = Math.toRadians(8 + 30 / longer);
        for (int i = 0; i < satellites; i++) {
            boolean laid = false;
            for (int tries = 0; !laid && tries < 8; tries++) {
                double angle = (random.nextDouble() * 2 - 1) * cone;
                double ru = du * Math.cos(angle) - dv * Math.sin(angle);
                double rv = du * Math.sin(angle) + dv * Math.cos(angle);
                // Distances count from t, where the smear stopped.
                double distance = t * (1.1 + 0.6 * random.nextDouble()) + 1.5;
                laid = putApart(cells, apart, ru * distance, rv * distance, 1.0, 0.0,
                        random.nextInt(3) == 0 ? 0x77 : 0x55);
            }
        }
        // Top up from the dot's order, then by extending the smear, until n cells are placed.
        for (int k = Math.min(dot, count); cells.size() + apart.size() < n && k < count; k++) {
            int i = (int) scored[k];
            long key = PuddleMask.key(i % side - reach, i / side - reach);
            if (!apart.containsKey(key)) cells.putIfAbsent(key, 0x55);
        }
        // Extends along the last sway until n cells are placed or 256 steps pass.
        for (int guard = 0; cells.size() + apart.size() < n && guard < 256; guard++) {
            put(cells, apart, t * du - sway * dv, t * dv + sway * du, 0x55);
            t += 0.9;
        }
        return new Stain(cells, apart);
    }

    /** Bakes {@code cells} into a square opaque grayscale image of side {@code 2*extent+1}, centered on the
     *  origin cell. */
    public static SurfaceRaster.Image image(Map<Long, Integer> cells, int extent) {
        // Every cell must satisfy |x|, |z| <= extent, as Stain.extent() gives. Otherwise it lands
        // in another row or outside the array.
        int side = 2 * extent + 1;
        int[] abgr = new int[side * side];
        cells.forEach((key, coverage) ->
                abgr[(PuddleMask.z(key) + extent) * side + PuddleMask.x(key) + extent] = gray(coverage));
        return new SurfaceRaster.Image(abgr, side, side, false);
    }

    /** Paints the {@code apart} cells onto a copy of {@code base}, centered on its middle; cells falling
     *  outside the image are skipped. Returns {@code base} itself when there is nothing to paint. */
    public static SurfaceRaster.Image withApart(SurfaceRaster.Image base, Map<Long, Integer> apart) {
        if (apart.isEmpty()) return base;
        int side = base.width();
        // The center taken from the width serves both axes, matching the square images image()
        // produces.
        int center = (side - 1) / 2;
        // The copy leaves base unchanged.
        int[] abgr = base.abgr().clone();
        apart.forEach((key, coverage) -> {
            int x = PuddleMask.x(key) + center, y = PuddleMask.z(key) + center;
            if (x >= 0 && y >= 0 && x < side && y < base.height()) abgr[y * side + x] = gray(coverage);
        });
        return new SurfaceRaster.Image(abgr, side, base.height(), base.smooth());
    }

    private static int gray(int coverage) {
        // Alpha is set to 0xFF and the same value goes into three channels, so channel order does
        // not matter.
        return 0xFF000000 | coverage << 16 | coverage << 8 | coverage;
    }

    /** Places a pool cell given as distances along and across the direction {@code (du, dv)}. */
    private static boolean put(Map<Long, Integer> cells,
                               double along, double across, double du, double dv, int coverage) {
        // Rotates into the grid, with along on (du, dv) and across on (-dv, du).
        return put(cells, along * du - across * dv, along * dv + across * du, coverage);
    }

    /** Like {@link #put(Map, double, double, double, double, int)} but places the cell among the drips,
     *  unless the pool already holds it. */
    private static boolean putApart(Map<Long, Integer> cells, Map<Long, Integer> apart,
                                    double along, double across, double du, double dv, int coverage) {
        long key = PuddleMask.key((int) Math.round(along * du - across * dv),
                (int) Math.round(along * dv + across * du));
        // True only when a new drip was placed.
        return !cells.containsKey(key) && apart.putIfAbsent(key, coverage) == null;
    }

    /** Places a pool cell unless that cell is already a drip, so no cell is in both bands. */
    private static boolean put(Map<Long, Integer> cells, Map<Long, Integer> apart,
                               double x, double y, int coverage) {
        // Rounds exactly as the inner put does, so both check the same key.
        return !apart.containsKey(PuddleMask.key((int) Math.round(x), (int) Math.round(y)))
                && put(cells, x, y, coverage);
    }

    private static boolean put(Map<Long, Integer> cells, double x, double y, int coverage) {
        long key = PuddleMask.key((int) Math.round(x), (int) Math.round(y));
        // The first writer keeps the cell, and the result is true only when the cell was new.
        return cells.putIfAbsent(key, coverage) == null;
    }

    /** Distance from the center along {@code (ru, rv)} to the oval's edge, found by bisection. */
    private static double edge(double a, double b, double shift,
                               double du, double dv, double ru, double rv) {
        // hi lies outside the oval. The center lies inside it because shift < a for every longer
        // up to LONGEST.
        double lo = 0, hi = a + shift + 4;
        for (int i = 0; i < 30; i++) {
            double t = (lo + hi) / 2, x = ru * t, y = rv * t;
            double along = x * du + y * dv - shift, across = -x * dv + y * du;
            if ((along / a) * (along / a) + (across / b) * (across / b) <= 1) lo = t;
            else hi = t;
        }
        return lo;
    }

    private static double clamp(double x) {
        return Math.max(0, Math.min(1, x));
    }
}

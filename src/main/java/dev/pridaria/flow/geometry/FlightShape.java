package dev.pridaria.flow.geometry;

import java.util.Arrays;

/** The mark drawn for a flying droplet: a soft-edged ellipse oriented and stretched along
 *  its velocity, with a bright centre, a darker rim, a tapered tail and an unevenly torn
 *  edge, packed into horizontal runs. Deterministic in the seed, so every client draws the
 *  same mark. */
public final class FlightShape {
    private FlightShape() {}

    static final int CORE = 255, THICK = 204, BODY = 170, THIN = 102, WISP = 51;
    /**
     * The mark is drawn on a 31 by 31 grid with the droplet at the centre cell, so offsets run
     * from -REACH to REACH.
     */
    private static final int REACH = 15, SIDE = REACH * 2 + 1;
    // Growth of the mark over its first stretch of flight, and the smallest share of the pixel budget shown.
    static final double FIRST_SHARE = 0.3;
    static final double WHOLE_BY = 1.0;
    static final double SHOWN = 0.4;
    static final double STRETCH = 3.0, LONGEST = 4.0;
    // Streamlining: how strongly the trailing cap is rounded off into a tapered tail.
    static final double TAPER = 0.35;
    // How torn the edge looks at most.
    static final double RAGGED = 0.22;

    /** The drawn mark: opaque cells re-coded into horizontal runs (1/17ths of an opacity
     *  step, one int a run), plus the outermost lit cell so the fit scale covers the fuzz. */
    public record Drawn(int[] runs, int extent) {}

    /** @param pixels   the droplet's pixel budget
     *  @param age      how long it has been in flight
     *  @param speed    how fast it is moving
     *  @param right    sideways component of its direction
     *  @param down     downward component of its direction */
    public static Drawn of(int pixels, double age, double speed, double right, double down, long seed) {
        int[] opacity = new int[SIDE * SIDE];

        double dist = Math.hypot(right, down);
        // A direction shorter than 0.001 counts as straight down, which avoids dividing by almost
        // zero.
        double aimX = dist > 0.001 ? right / dist : 0, aimY = dist > 0.001 ? down / dist : 1;
        // How much of the speed stretch applies, by how far the direction is from straight down.
        double stretchShare = Math.min(WHOLE_BY, dist);
        // The mark grows from FIRST_SHARE to full size over the first WHOLE_BY of distance flown;
        // SHOWN keeps a floor on the drawn pixel budget.
        double grow = age >= 99.0 ? 1.0
            : Math.min(1.0, FIRST_SHARE + (1.0 - FIRST_SHARE) * (Math.max(0.0, age) * Math.max(0, speed)) / WHOLE_BY);
        double drawnPixels = Math.max(1.0, Math.max(DropPixels.flight(pixels), pixels * SHOWN) * grow);
        // Example: speed 0.5 at full share gives 1 + 3.0 * 0.5 = 2.5; from speed 1 upward the
        // LONGEST cap of 4 holds.
        double eccentricity = 1.0 + (Math.min(LONGEST, 1.0 + STRETCH * Math.max(0.0, speed)) - 1.0) * stretchShare;
        // Sized so the ellipse area, pi * minor * major, equals drawnPixels: 12.57 pixels at
        // eccentricity 1 give minor 2.
        double minor = Math.sqrt(drawnPixels / Math.PI / eccentricity);
        // Capped at REACH - 1 so that field, one cell wider, still fits the grid.
        double major = Math.min(REACH - 1, minor * eccentricity);
        minor = Math.max(0.5, minor);

        long s = mix(seed);
        // The extra ring leaves room for the torn edge, which can reach 11% past the ellipse.
        int field = (int) Math.ceil(major) + 1;
        for (int y = -field; y <= field; y++)
            for (int x = -field; x <= field; x++) {
                // rotated into the flight direction, so the tail points backward along it
                double along = x * aimX + y * aimY, across = -x * aimY + y * aimX;
                double t = along / Math.max(0.5, major);
                // Streamlining: the trailing cap is rounded back into a tapered tail instead of a
                // blunt chopped disc.
                double stream = t < 0 ? 1.0 + TAPER * t : 1.0;
                // Cells with g <= 1 lie inside the ellipse. Behind the centre the width narrows,
                // to 0.65 of minor at t = -1.
                double g = along / Math.max(0.5, major) * (along / Math.max(0.5, major))
                    + across / Math.max(0.35, minor * stream) * (across / Math.max(0.35, minor * stream));
                // A wobbling edge, not one fixed silhouette for every droplet in the air at once.
                double edge = 1.0 + RAGGED * (unit(mix(s ^ x * 73856093L ^ y * 19349663L)) - 0.5);
                if (g > edge) continue;

                // Brightest toward the leading end, dimmer along the body and the thin tail,
                // and dimmer again at the rim.
                int m = t > 0.25
                    ? (drawnPixels >= 8 && g < 0.3 ? CORE : THICK)
                    : (t > -0.45 ? BODY : THIN);
                // 0x22 is two opacity bands of 17, so the rim packs two steps darker.
                if (g > 0.7 * edge) m -= 0x22;
                put(opacity, x, y, m);
            }
        // The centre cell is always lit, so even a one-pixel mark draws something.
        put(opacity, 0, 0, THICK);

        return pack(opacity);
    }

    private static void put(int[] opacity, int x, int y, int value) {
        if (x < -REACH || y < -REACH || x > REACH || y > REACH) return;
        int i = (y + REACH) * SIDE + x + REACH;
        // Overlapping writes keep the brightest value, clamped to 0..255.
        opacity[i] = Math.max(opacity[i], Math.max(0, Math.min(255, value)));
    }

    private static Drawn pack(int[] opacity) {
        int[] runs = new int[SIDE * SIDE];
        int n = 0, extent = 0;
        for (int y = 0; y < SIDE; y++) {
            int x = 0;
            while (x < SIDE) {
                // Opacities below 17 fall into band 0 and are not drawn; CORE 255 becomes band 15.
                int band = opacity[y * SIDE + x] / 17;
                if (band == 0) { x++; continue; }
                int start = x;
                while (x + 1 < SIDE && opacity[y * SIDE + x + 1] / 17 == band) x++;
                // Every coordinate is below 31 and fits its byte: row, first column, last column
                // (inclusive), band.
                runs[n++] = y << 24 | start << 16 | x << 8 | band;
                // Largest distance from the centre cell along either axis.
                extent = Math.max(extent, Math.max(Math.max(Math.abs(start - REACH), Math.abs(x - REACH)),
                    Math.abs(y - REACH)));
                x++;
            }
        }
        return new Drawn(Arrays.copyOf(runs, n), extent);
    }

    // --- deterministic hashing ---

    private static double unit(long bits) { return (bits & 0xFFFFFL) / (double) (1 << 20); }

    /**
     * SplitMix64 finaliser: nearby seeds and cell offsets come out as unrelated bits.
     */
    private static long mix(long v) {
        v = (v ^ (v >>> 30)) * 0xBF58476D1CE4E5B9L;
        v = (v ^ (v >>> 27)) * 0x94D049BB133111EBL;
        return v ^ (v >>> 31);
    }
}

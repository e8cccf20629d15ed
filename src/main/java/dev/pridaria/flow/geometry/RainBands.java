package dev.pridaria.flow.geometry;

/** Packs rain reach and dried progress for four quarters into one int, eight bits per quarter. */
public final class RainBands {
    public static final int STEPS = 15;
    public static final int QUARTERS = 4;
    /**
     * ALL, PLUS_X and MINUS_X are masks of quarters, bit 1 << q per quarter. ALL sets all four
     * bits and equals STEPS only because both are 15.
     */
    public static final int ALL = STEPS;
    /**
     * Quarters 0 and 2 are the ones with x >= 0, and MINUS_X holds quarters 1 and 3.
     */
    public static final int PLUS_X = 5;
    public static final int MINUS_X = 10;
    /** Fraction of the width around the centre line that counts as the middle. */
    static final double MIDDLE = 0.1;
    /** Side flag for a spot in the middle, wet when either neighbouring quarter is. */
    public static final int AT_MIDDLE = 4;

    private RainBands() {}

    public static int quarter(double x, double forward) {
        // Bit 0 is set for negative x and bit 1 for negative forward, so zero counts as positive.
        return (forward >= 0 ? 0 : 2) + (x >= 0 ? 0 : 1);
    }

    public static int side(double x, double forward, double nx, double width) {
        // The width is floored at 0.01 so the middle band never collapses; width 2 makes |x| < 0.2
        // the middle.
        if (Math.abs(x) >= Math.max(0.01, width) * MIDDLE) return quarter(x, forward);
        if (Math.abs(nx) > 0.5) return quarter(-nx, forward);
        return quarter(x, forward) | AT_MIDDLE;
    }

    public static boolean wetAt(int sky, int side, double h) {
        int q = side & 3;
        // q ^ 1 flips only the x bit, giving the quarter across the centre line on the same
        // forward side.
        return wet(sky, q, h) || (side & AT_MIDDLE) != 0 && wet(sky, q ^ 1, h);
    }

    /** Low four bits of a quarter hold its reach, high four bits its dried progress. */
    public static int reach(int sky, int q) { return sky >>> (q * 8) & 0xF; }
    public static int dried(int sky, int q) { return sky >>> (q * 8 + 4) & 0xF; }

    public static int with(int sky, int q, int reach, int dried) {
        int shift = q * Byte.SIZE;
        // Both values are clamped to 0..15 so neither spills into the other nibble or the next
        // quarter.
        int value = (Math.max(0, Math.min(STEPS, dried)) << 4)
                | Math.max(0, Math.min(STEPS, reach));
        return (sky & ~(0xFF << shift)) | (value << shift);
    }

    public static int reachOf(int rain) {
        // Rain is clamped to 0..255 and rounded up, so any positive rain reaches at least one
        // step: 1 gives 1, 128 gives 8, 255 gives 15.
        return (int) Math.ceil(STEPS * Math.max(0, Math.min(255, rain)) / 255.0);
    }

    public static int of(int sky, int rain) {
        // Only an all-empty sky is seeded; any other sky is returned unchanged whatever the rain.
        if (sky == 0 && rain > 0) {
            int reach = reachOf(rain), all = 0;
            for (int q = 0; q < QUARTERS; q++) all = with(all, q, reach, 0);
            return all;
        }
        return sky;
    }

    public static boolean wet(int sky, int q, double h) {
        int reach = reach(sky, q), dried = dried(sky, q);
        // Wet from 1 - reach/15 up to just below 1 - dried/15; reach 6 and dried 3 give 0.6 <= h <
        // 0.8.
        return reach > dried
                && (reach >= STEPS || h >= 1 - (double) reach / STEPS)
                && (dried == 0 || h < 1 - (double) dried / STEPS);
    }

    public static boolean wetAnywhere(int sky, double h) {
        for (int q = 0; q < QUARTERS; q++) if (wet(sky, q, h)) return true;
        return false;
    }

    public static boolean dry(int sky) {
        for (int q = 0; q < QUARTERS; q++) if (reach(sky, q) > dried(sky, q)) return false;
        return true;
    }

    public static int dryFrom(int sky, int q, int more) {
        int reach = reach(sky, q), dried = dried(sky, q);
        if (more <= 0 || reach == 0) return sky;
        dried += more;
        // Once the dried progress catches up with the reach, the quarter is cleared to zero.
        return dried >= reach ? with(sky, q, 0, 0) : with(sky, q, reach, dried);
    }

    /** Rain extends the reach by at least one step and resets dried progress. */
    public static int rainOn(int sky, int q, int more) {
        int reach = Math.max(1, reach(sky, q) + Math.max(0, more));
        return with(sky, q, reach, 0);
    }
}

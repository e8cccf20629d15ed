package dev.pridaria.flow.geometry;

/**
 * A drop measured in pixels, a sixteenth of a block each: how many a drop of a given size covers, how wide they
 * spread, how many a hit of some damage gives, and how a flying drop's packed runs read back.
 */
public final class DropPixels {
    private DropPixels() {}

    /** Pixels of a drop at size 0.83, the point size of spray scale 1 (see SprayPlan.particleSize). */
    static final double UNIT_PIXELS = 12.0;
    static final double UNIT_SIZE = 0.83;
    /** The centre cell of FlightShape's 31 by 31 grid. */
    static final int CENTRE = 15;

    /** Pixels a drop of this point size covers: 12 at 0.83, growing as the size to the power 2.5. */
    public static int count(float size) {
        if (!(size > 0.0F)) return 0;
        return (int) Math.round(UNIT_PIXELS * Math.pow(size / UNIT_SIZE, 2.5));
    }

    /** The point size that covers this many pixels, so that count(sizeFor(n)) is n. */
    public static float sizeFor(int pixels) {
        return (float) (UNIT_SIZE * Math.pow(Math.max(0, pixels) / UNIT_PIXELS, 0.4));
    }

    /** The pixel budget of one drop of a hit of this damage; phase in [0, 1) varies it from 3/4 to 5/4. */
    public static int forDamage(double damage, double phase) {
        double scale = SprayPlan.scale(damage);
        double vary = 0.75 + 0.5 * Math.max(0.0, Math.min(1.0, phase));
        return Math.max(2, (int) Math.round(UNIT_PIXELS * scale * scale * vary));
    }

    /** Width in pixels of a round mark of this many pixels: 12.57 pixels are 4 wide. */
    public static double width(int pixels) {
        return 2.0 * Math.sqrt(Math.max(0, pixels) / Math.PI);
    }

    /** Pixels a drop of this many shows while flying, a ball before it spreads: the count to the power 3/4. */
    public static double flight(int pixels) {
        return Math.pow(Math.max(0, pixels), 0.75);
    }

    /** A drop's stain plan: its seed and pixel budget. */
    public record Plan(long seed, int pixels) {
        public static Plan of(long seed, int pixels) {
            return new Plan(seed, pixels);
        }
    }

    /** Reads FlightShape's runs (row << 24 | first << 16 | last << 8 | band), columns and rows about the centre. */
    public static final class Shape {
        /** The run's opacity, 0 to 255, from its band of 17. */
        public static int density(int run) {
            return (run & 0xFF) * 17;
        }

        public static int from(int run) {
            return (run >>> 16 & 0xFF) - CENTRE;
        }

        public static int to(int run) {
            return (run >>> 8 & 0xFF) - CENTRE;
        }

        public static int row(int run) {
            return (run >>> 24) - CENTRE;
        }
    }
}

/*
 * Turns one footstep into blood marks: thickness, capped at 1, sets up to MOST_PIXELS pixels, a
 * roll rounds the fraction, and sideRoll picks a sideways angle for the impact direction passed to
 * BloodStains.puddle.
 */
package dev.pridaria.flow.geometry;

import java.util.List;

/** Tread geometry. */
public final class FootBlood {
    private FootBlood() {}
    public static final double MOST_PIXELS = 4.0;
    public static final double UP = 0.03;
    public static final double SIDES = Math.toRadians(100.0);
    public static final double RISE = 0.1;

    public static List<BloodStains.Mark> step(double footX, double contactFloorY, double thickness,
            int argb, long pixelSeed, long stepSeed, double pixelRoll, double sideRoll) {
        if (!(thickness > 0)) return List.of();
        // Up to MOST_PIXELS pixels; the fractional part becomes one more pixel by chance.
        double exact = Math.min(1.0, thickness) * MOST_PIXELS;
        int integer = (int) exact;
        // With thickness 0.6, exact is 2.4, so the step draws 2 pixels, or 3 when pixelRoll is
        // below 0.4.
        int count = integer + (pixelRoll < exact - integer ? 1 : 0);
        if (count <= 0) return List.of();
        int anchor = BloodStains.place(footX, UP, contactFloorY);
        double theta = (sideRoll * 2.0 - 1.0) * SIDES;
        return BloodStains.puddle(count, argb, pixelSeed, 0x80000000 | anchor, stepSeed,
            ImpactDirection.pack(Math.sin(theta), RISE, Math.cos(theta)));
    }
}

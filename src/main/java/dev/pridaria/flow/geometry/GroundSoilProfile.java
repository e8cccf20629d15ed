package dev.pridaria.flow.geometry;

/**
 * Soil trail and pooled tone for the ground a stain lands on.
 *
 * <p>On grassy ground the colour is mostly dirt with some vegetation blended in; elsewhere it is the
 * ground's own colour, with a separate profile for rained dirt.</p>
 */
public final class GroundSoilProfile {
    private GroundSoilProfile() {}

    public record Profile(int kind, int color, double rate, double climb) {}

    /** Picks the soil profile for a block from its colours, grass and rain state. */
    public static Profile of(int groundColor, int dirtColor, boolean grassy, boolean rained) {
        // On grassy ground the rained flag is ignored.
        if (grassy) return new Profile(0, blend(dirtColor, groundColor), 0.35, 0.20);
        return rained
                ? new Profile(1, groundColor, 3.0, 0.45)
                : new Profile(0, groundColor, 1.0, 0.30);
    }

    /** Mostly dirt with vegetation showing through, channel by channel. */
    private static int blend(int dirt, int vegetation) {
        int color = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            int d = (dirt >> shift) & 0xFF;
            int g = (vegetation >> shift) & 0xFF;
            // Each channel is at most 255, so it cannot spill into its neighbour. For example,
            // dirt 100 and vegetation 200 give 120. Bits above 23 are never set.
            color |= (int) (d * 0.8 + g * 0.2) << shift;
        }
        return color;
    }
}

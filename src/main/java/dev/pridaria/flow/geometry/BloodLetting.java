package dev.pridaria.flow.geometry;

/** Drips from a wound. */
public final class BloodLetting {
    private BloodLetting() {}

    static final float SPREAD = 1.45f;
    public static final int DRIP_PIXELS = 7;
    // Share of the wound's horizontal motion a drip keeps.
    static final double DRIP_CARRIED = 0.50;

    public static SprayPlan.Drop drip(double[] wound, double[] motion) {
        // Drips fall at a fixed −0.02 and keep half the wound's horizontal motion: 0.4 becomes
        // 0.2.
        return new SprayPlan.Drop(wound[0], wound[1], wound[2],
                motion[0] * DRIP_CARRIED, -0.02, motion[2] * DRIP_CARRIED,
                DropPixels.sizeFor(DRIP_PIXELS), SPREAD);
    }
}

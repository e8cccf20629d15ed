package dev.pridaria.flow.geometry;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Timing curves of the pour animation, in ticks.
 */
public final class PourAnimation {
    public static final int DURATION = 32;
    public static final int POUR_START = 9;

    private PourAnimation() {
    }

    /** Eases 0 to 1 over the first 8 ticks and back to 0 from tick 26. */
    public static float lift(float ticks) {
        // smooth clamps, so each curve holds at 0 or 1 outside its ramps.
        return smooth(ticks / 8.0F) * (1.0F - smooth((ticks - 26.0F) / 6.0F));
    }

    public static float tip(float ticks) {
        // Rises over ticks 6 to 11 and falls over ticks 22 to 27.
        return smooth((ticks - 6.0F) / 5.0F)
                * (1.0F - smooth((ticks - 22.0F) / 5.0F));
    }

    /** Zero until the tip passes 0.45, then rising to 1 at full tip. */
    public static float flow(float ticks) {
        return Math.max(0.0F, (tip(ticks) - 0.45F) / 0.55F);
    }

    public static float blend(float from, float to, float weight) {
        return from + (to - from) * weight;
    }

    public static float raise(float ticks) {
        // Up over ticks 0 to 4 and back to 0 at tick 32, the full duration.
        return smooth(ticks / 4.0F) * (1.0F - smooth((ticks - 28.0F) / 4.0F));
    }

    public static float settle(float ticks) {
        // Rises over ticks 4 to 9 and falls over ticks 24 to 28.
        return smooth((ticks - 4.0F) / 5.0F)
                * (1.0F - smooth((ticks - 24.0F) / 4.0F));
    }

    public static float overhead(float ticks) {
        // Rises over ticks 8 to 12 and falls over ticks 21 to 25.
        return smooth((ticks - 8.0F) / 4.0F)
                * (1.0F - smooth((ticks - 21.0F) / 4.0F));
    }

    /**
     * The rotation that turns the drawn pose into one standing upright,
     * tilted {@code degrees} towards {@code side} and facing -Z.
     */
    public static Quaternionf standUp(float xRot, float yRot, float zRot, float side,
                                      float degrees) {
        Quaternionf drawn = new Quaternionf().rotationZYX(zRot, yRot, xRot)
                .rotateX((float) -Math.PI / 2)
       .rotateY((float) Math.PI);
        float a = (float)Math.toRadians(degrees);
        Vector3f up = new Vector3f(side * (float)Math.sin(a), -(float)Math.cos(a), 0.0F);
        Vector3f facing = new Vector3f(0.0F, 0.0F, -1.0F);
        Vector3f across = new Vector3f(up).cross(facing);
        // The conjugate undoes the drawn pose. The matrix then sets the target basis with columns
        // across, up and facing.
        return drawn.conjugate().mul(new Quaternionf().setFromNormalized(
                new Matrix3f(across, up, facing)));
    }

    private static float smooth(float t) {
        t = Math.max(0.0F, Math.min(1.0F, t));
        return t * t * (3.0F - 2.0F * t);
    }
}

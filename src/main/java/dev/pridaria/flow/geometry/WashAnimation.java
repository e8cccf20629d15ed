/*
 * Gives 0-to-1 envelopes for a 36-tick wash, each built from clamped smoothstep ramps over fixed
 * tick windows so the parts fade in and out in sequence.
 */
package dev.pridaria.flow.geometry;

/** Pure timing for the wash animation: dip, face wipe, then return. */
public final class WashAnimation {
    public static final int DURATION = 36;

    private WashAnimation() {}

    public static float weight(float ticks) {
        return smooth(ticks / 4.0f) * (1.0f - smooth((ticks - 31.0f) / 5.0f));
    }

    public static float dip(float ticks) {
        return smooth(ticks / 6.0f) * (1.0f - smooth((ticks - 11.0f) / 5.0f));
    }

    /**
     * Its rise uses the same ramp as dip's fall, so from tick 11 to 16 the two cross-fade and sum
     * to 1.
     */
    public static float face(float ticks) {
        return smooth((ticks - 11.0f) / 5.0f) * (1.0f - smooth((ticks - 28.0f) / 5.0f));
    }

    public static float rub(float ticks) {
        // Oscillates with a 5-tick period from tick 17, faded in over ticks 16 to 18 and out over
        // 26 to 28.
        return (float) Math.sin(Math.PI * 2.0 * (ticks - 17.0f) / 5.0)
                * smooth((ticks - 16.0f) / 2.0f)
                * (1.0f - smooth((ticks - 26.0f) / 2.0f));
    }

    public static float head(float ticks) {
        return smooth((ticks - 11.0f) / 5.0f) * (1.0f - smooth((ticks - 31.0f) / 4.0f));
    }

    public static float splash(float ticks) {
        return ticks >= 19.0f && ticks < 27.0f ? 1.0f : 0.0f;
    }

    public static float blend(float from, float to, float weight) {
        return from + (to - from) * weight;
    }

    public static float smooth(float t) {
        t = Math.max(0.0f, Math.min(1.0f, t));
        // Cubic 3t² - 2t³ on the clamped input, so 0.25 gives 0.15625 and 0.5 gives 0.5.
        return t * t * (3.0f - 2.0f * t);
    }
}

package dev.pridaria.flow.geometry;

import java.util.function.IntBinaryOperator;

/**
 * Softens a coverage value with its neighbours up to two texels away (binomial weights 1 4 6 4 1 on each axis),
 * so a stain's edge thins out instead of ending in a hard step. A covered texel stays covered.
 */
public final class BloodDensityBlend {
    private BloodDensityBlend() {}

    private static final int[] WEIGHTS = {1, 4, 6, 4, 1};

    public static int sample(int u, int v, int value, IntBinaryOperator field) {
        int sum = 0;
        for (int dv = -2; dv <= 2; dv++) for (int du = -2; du <= 2; du++) {
            int at = du == 0 && dv == 0 ? value : field.applyAsInt(u + du, v + dv);
            sum += WEIGHTS[du + 2] * WEIGHTS[dv + 2] * Math.max(0, Math.min(255, at));
        }
        int blended = (sum + 128) >> 8;
        return value > 0 ? Math.max(1, blended) : blended;
    }
}

package dev.pridaria.flow.util;

/**
 * Clamps with the contract of Java 21's Math.clamp: the value bounded to [min, max], and an
 * IllegalArgumentException when min is greater than max.
 */
public final class PortMath {
    private PortMath() {
    }

    public static int clamp(long value, int min, int max) {
        return Math.clamp(value, min, max);
    }

    public static double clamp(double value, double min, double max) {
        return Math.clamp(value, min, max);
    }

    public static float clamp(float value, float min, float max) {
        return Math.clamp(value, min, max);
    }
}

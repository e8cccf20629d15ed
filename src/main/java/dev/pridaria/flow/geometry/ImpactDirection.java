package dev.pridaria.flow.geometry;

/**
 * Packs one unit travel direction into an integer.
 *
 * <p>Bit 30 marks a packed direction and each axis takes ten bits; zero means no direction. Axis
 * values within one step of zero decode as exactly zero.</p>
 */
public final class ImpactDirection {
    private ImpactDirection() {}

    public static int pack(double x, double y, double z) {
        double length = Math.sqrt(x * x + y * y + z * z);
        // Zero, NaN and infinite lengths all pack to 0, which means no direction.
        if (!Double.isFinite(length) || length < 1.0e-9) return 0;
        // Bit 30 keeps a real direction nonzero even when every axis quantizes to 0, as x = y = z
        // = -1 would. Bit 31 stays clear, so packed values are non-negative.
        return (1 << 30)
                | (quantize(x / length) << 20)
                | (quantize(y / length) << 10)
                | quantize(z / length);
    }

    private static int quantize(double component) {
        double bounded = Math.max(-1.0, Math.min(1.0, component));
        // Maps [-1, 1] onto 0..1023.
        return (int) Math.round((bounded + 1.0) * 511.5);
    }

    private static double component(int packed) {
        double value = (packed & 0x3ff) / 511.5 - 1.0;
        return Math.abs(value) <= 0.0009775180840664712 ? 0.0 : value;
    }

    /**
     * Packed 0 is checked first, because each axis of 0 would otherwise decode to -1.
     */
    public static double x(int packed) { return packed == 0 ? 0.0 : component(packed >>> 20); }
    public static double y(int packed) { return packed == 0 ? 0.0 : component(packed >>> 10); }
    public static double z(int packed) { return packed == 0 ? 0.0 : component(packed); }

    /** Zero, or a non-negative value with the flag bit set. */
    public static boolean valid(int packed) { return packed == 0 || (packed >= 0 && (packed & (1 << 30)) != 0); }
}

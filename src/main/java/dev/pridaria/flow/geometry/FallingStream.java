package dev.pridaria.flow.geometry;

/**
 * A falling column that is emitted for emissionTicks ticks from origin. Its head and tail fall with
 * constant gravity until they reach a terminal speed.
 */
public final class FallingStream {
    public static final double GRAVITY = 0.06; // blocks per tick squared
    public static final double TERMINAL_SPEED = 0.8; // blocks per tick

    private final double origin;
    private final int emissionTicks;
    private int age;

    public FallingStream(double origin, int emissionTicks) {
        this.origin = origin;
        this.emissionTicks = Math.max(1, emissionTicks);
    }

    /**
     * How far the stream has fallen after the given number of ticks: the speed grows by GRAVITY each
     * tick until it would pass TERMINAL_SPEED, then stays there.
     */
    private static double distance(int ticks) {
        // There are floor(0.8 / 0.06) = 13 accelerating ticks at speeds 0.06 .. 0.78, covering
        // 0.06 * 13 * 14 / 2 = 5.46 blocks. 20 ticks fall 5.46 + 7 * 0.8 = 11.06.
        int accelerating = Math.min(ticks, (int) Math.floor(TERMINAL_SPEED / GRAVITY));
        return GRAVITY * accelerating * (accelerating + 1) / 2.0 + (ticks - accelerating) * TERMINAL_SPEED;
    }

    /** Y of the leading edge, which has been falling for the stream's whole age. */
    public double head() {
        return origin - distance(age);
    }

    /** Y of the trailing edge: origin while still emitting, then falling from there. */
    public double tail() {
        // The tail stays at origin until age passes emissionTicks.
        int emitted = Math.max(0, age - emissionTicks);
        return origin - distance(emitted);
    }

    public void tick() {
        age++;
    }
}

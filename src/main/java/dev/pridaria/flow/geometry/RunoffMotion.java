/*
 * Accumulates travel distance, one step per call, as the larger of spread growth since the last
 * call and a speed that falls with age and wobbles with seeded noise. previousSpread and distance
 * carry over between calls, so advance must run once per step in order; clear resets both.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

/** Converts spread and flow age into coherent, time-varying travel distance. */
public final class RunoffMotion {
    private final long seed;
    private double distance;
    private double previousSpread;

    public RunoffMotion() { this(0L); }
    public RunoffMotion(long seed) { this.seed = seed; }

    public double distance() { return distance; }

    public void clear() { previousSpread = 0; distance = 0; }

    public double advance(double spread, boolean flowing, double initialSpeed, int elapsed, int lifetime) {
        // A shrinking spread gives zero growth, never negative movement.
        double growth = Math.max(0, spread - previousSpread);
        previousSpread = spread;
        // Speed is zero once elapsed reaches lifetime or when nothing flows.
        double speed = flowing && lifetime > 0 && elapsed < lifetime
                ? Math.max(0, initialSpeed) * speedFactor(elapsed, lifetime) : 0;
        double movement = Math.max(growth, speed);
        distance += movement;
        return movement;
    }

    double speedFactor(int elapsed, int lifetime) {
        // Age runs 0 to 1 and slows speed by up to a factor of 1.3.
        double age = PortMath.clamp((double) elapsed / Math.max(1, lifetime), 0, 1);
        double time = Math.max(0, elapsed) / 24.0;
        long segment = (long) Math.floor(time);
        double t = time - segment;
        // Smoothstep blend between the noise of this 24-tick segment and the next.
        t = t * t * (3 - 2 * t);
        double pulse = noise(segment) * (1 - t) + noise(segment + 1) * t;
        // Pulse lies in [0, 1), so the factor ranges from 0.84 to about 1.16 times the age term;
        // age 0 with pulse 0.5 gives 1.15.
        return (1.15 / (1 + 0.30 * age)) * (0.84 + 0.32 * pulse);
    }

    private double noise(long segment) {
        // Returns a repeatable value in [0, 1) for each seed and segment, built from the top 53
        // bits.
        long value = seed + segment * 0x9E3779B97F4A7C15L;
        value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
        value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
        return ((value ^ (value >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }
}

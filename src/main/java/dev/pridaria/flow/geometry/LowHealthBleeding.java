/*
 * Decides how likely a creature at low health is to start bleeding, and how many ticks pass before
 * the next bleed. Both values scale with how far the health share sits below a threshold. A
 * creature qualifies only if it is alive, out of water, not a spectator, allowed to bleed, and has
 * at least one wound mark.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.List;

public final class LowHealthBleeding {
    public static final double SHORTEST = 3.0;
    public static final double LONGEST = 14.0;

    private LowHealthBleeding() {
    }

    public static double chance(
            double health,
            double maxHealth,
            double threshold,
            boolean alive,
            boolean inWater,
            boolean spectator,
            boolean player,
            boolean playersCanBleed,
            BloodStains wounds
    ) {
        if (!alive || inWater || spectator || player && !playersCanBleed || wounds.isEmpty()) {
            return 0.0;
        }
        if (!Double.isFinite(health) || !Double.isFinite(maxHealth)
                || !Double.isFinite(threshold) || health <= 0.0
                || maxHealth <= 0.0 || threshold <= 0.0) {
            return 0.0;
        }

        // latestPlace returns 0 when no mark is a wound, so a creature whose stains hold no wound
        // never bleeds here.
        if (latestPlace(wounds) == 0) {
            return 0.0;
        }

        double share = health / maxHealth;
        if (share >= threshold) {
            return 0.0;
        }

        // Urgency rises from 0 at the threshold to 1 at zero health: health 2 of 20 with threshold
        // 0.5 gives share 0.1, urgency 0.8 and chance 0.05 + 0.4 = 0.45.
        double urgency = 1.0 - share / threshold;
        return PortMath.clamp(0.05 + 0.5 * urgency, 0.0, 0.55);
    }

    public static int ticks(double health, double maxHealth, double threshold, double random) {
        double urgency = Double.isFinite(health)
                && Double.isFinite(maxHealth)
                && Double.isFinite(threshold)
                && maxHealth > 0.0
                && threshold > 0.0
                ? PortMath.clamp(1.0 - health / maxHealth / threshold, 0.0, 1.0)
                : 0.0;
        double haste = PortMath.clamp(0.7 * urgency + 0.3 * (Double.isFinite(random) ? random : 0.0), 0.0, 1.0);
        // Haste picks a time between 3 and 14 seconds at 20 ticks each: urgency 0.8 with random
        // 0.5 gives haste 0.71, 3 + 11 × 0.71 = 10.81 seconds, which is 216 ticks.
        return (int) Math.round(20.0 * (SHORTEST + (LONGEST - SHORTEST) * haste));
    }

    /**
     * Walks from the last mark back to the first, so it returns the place of the most recently
     * added wound mark, or 0 when there is none.
     */
    public static int latestPlace(BloodStains wounds) {
        List<BloodStains.Mark> marks = wounds.marks();
        for (int i = marks.size() - 1; i >= 0; i--) {
            if (marks.get(i).wound()) {
                return marks.get(i).place();
            }
        }
        return 0;
    }
}

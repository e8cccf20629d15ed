package dev.pridaria.flow.util;

/**
 * @file BloodSoundRules.java
 * @description Pure decisions of the blood sound pass, no Minecraft types: which hits read as heavy, how loud
 *   and how high a splat plays, and the per-tick drip budget that keeps a burst of kills from droning.
 */
public final class BloodSoundRules {

    /** A hit this large a share of the max health reads as heavy. */
    public static final float HEAVY_SHARE = 0.3F;
    /** At most this many drips play in one tick. */
    public static final int DRIPS_PER_TICK = 3;
    /** A drip must beat this chance to be heard at all — drips are texture, not a drone. */
    public static final float DRIP_CHANCE = 0.4F;

    private BloodSoundRules() {}

    /** @return True when the damage reads as heavy impact — a real share of health, or a killing blow. */
    public static boolean heavy(float damage, float maxHealth, boolean lethal) {
        // The positive max-health guard keeps zero-health entities from making every hit heavy.
        // With 20 max health, 6 damage is heavy.
        return lethal || (maxHealth > 0.0F && damage >= maxHealth * HEAVY_SHARE);
    }

    /** @return The splat volume — full for heavy hits, grown with damage for light ones. */
    public static float volume(float damage, boolean heavy) {
        // Damage is clamped to 0..10, so light volume spans 0.65..0.95. For example, 5 damage
        // gives 0.80.
        return heavy ? 1.0F : 0.65F + Math.min(Math.max(damage, 0.0F), 10.0F) * 0.03F;
    }

    /** @return The splat pitch — varied by {@code roll} and raised for low heights. */
    public static float pitch(float roll, float height) {
        // A roll in [0, 1] gives 0.85..1.15. Heights under 0.9 raise that by 15%, up to about
        // 1.32.
        return (0.85F + roll * 0.3F) * (height < 0.9F ? 1.15F : 1.0F);
    }

    /**
     * @file BloodSoundRules.DripBudget
     * @description Spends a tick's drip allowance across calls; the budget is spent only on an actual play.
     */
    public static final class DripBudget {

        /**
         * This start value makes the first call open a fresh tick.
         */
        private long tick = Long.MIN_VALUE;
        private int heard;

        /**
         * @param time The current tick.
         * @param roll A uniform [0, 1] roll scoring whether the drip is audible at all.
         * @return True when this drip may play — under budget and loud enough to be heard.
         */
        public boolean take(long time, float roll) {
            // Any change of time resets the count, even a step backwards.
            if (time != tick) {
                tick = time;
                heard = 0;
            }
            // Only rolls below 0.4 play, and a rejected roll spends no budget.
            if (heard >= DRIPS_PER_TICK || roll >= DRIP_CHANCE) return false;
            heard++;
            return true;
        }
    }
}

package dev.pridaria.flow.event;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

/** Whether an entity's hand is in use. */
final class HeldTool {

    private HeldTool() {
    }

    /** Whether the given hand is the main hand and the entity is mid-swing. */
    static boolean busy(LivingEntity living, InteractionHand hand) {
        // Off-hand use never counts, even while the entity is swinging.
        return hand == InteractionHand.MAIN_HAND && living.swinging;
    }
}

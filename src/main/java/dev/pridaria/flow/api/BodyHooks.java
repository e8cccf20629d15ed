package dev.pridaria.flow.api;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;

/**
 * How your body model meets the blood systems: report what was struck and whether
 * your model drives the bleeding.
 */
public interface BodyHooks {

    /** Where the hit landed as a place token, {@link #NO_PLACE} = unknown. */
    int hitPlace(LivingEntity victim, DamageSource source);

    /** Sentinel of {@link #hitPlace}: the strike couldn't be classified. */
    int NO_PLACE = 0;

    /** Does your model drive this entity's bleeding? */
    boolean drivesBleeding(LivingEntity entity);
}

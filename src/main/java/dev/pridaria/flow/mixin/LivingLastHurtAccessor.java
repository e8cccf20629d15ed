/*
 * Exposes LivingEntity's lastHurt float for reading, reached by casting an entity to this
 * interface.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(LivingEntity.class)
public interface LivingLastHurtAccessor {
    @Accessor("lastHurt") float bloodmarks$lastHurt();
}

/*
 * Exposes Entity's getSharedFlag so other code can read one shared flag by its index.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Entity.class)
public interface EntityFireAccessor {
    @Invoker("getSharedFlag") boolean bloodmarks$sharedFlag(int flag);
}

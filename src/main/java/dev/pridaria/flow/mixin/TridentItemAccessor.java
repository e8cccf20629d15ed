/*
 * Exposes ThrownTrident's tridentItem stack for reading through a cast to this interface; it
 * offers no setter.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ThrownTrident.class)
public interface TridentItemAccessor {
    @Accessor("tridentItem") ItemStack bloodmarks$item();
}

/*
 * Gives access to the equipment slot of a Spore armour bit and to its stack lookup.
 */
package dev.pridaria.flow.mixin.compat;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.ArmorParts.BaseArmorRenderingBit", remap = false)
public interface SporeArmorPartAccessor {
	@Accessor("slot")
	EquipmentSlot bloodmarks$slot();

	/**
	 * Calls the bit's own stack method and returns the ItemStack it yields for the given entity.
	 */
	@Invoker("stack")
	ItemStack bloodmarks$stack(LivingEntity entity);
}

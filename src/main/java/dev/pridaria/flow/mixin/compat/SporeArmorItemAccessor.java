/*
 * Exposes the item field of Spore's armour rendering bit so it can be matched against a worn
 * stack.
 */
package dev.pridaria.flow.mixin.compat;

import net.minecraft.world.item.Item;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.ArmorParts.BaseArmorRenderingBit", remap = false)
public interface SporeArmorItemAccessor {
	@Accessor("item")
	Item bloodmarks$item();
}

/*
 * Changes every ItemStack.isSameItemSameComponents call in the listed Punchy classes so both
 * stacks pass through PunchyStacks.compared first. method = "*" applies the wrap to any method in
 * those classes, and require = 0 lets absent classes or calls be skipped without failing.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.compat.PunchyStacks;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

@Pseudo
@Mixin(targets = {
		"punchy.client.render.PendulumPhysics",
		"punchy.client.state.ConsumeStateMachine",
		"punchy.client.state.MiningStateMachine",
		"punchy.client.state.ClimbStateMachine",
		"punchy.client.state.HandEquipStateMachine",
		"punchy.client.state.WalkOnWaterStateMachine",
		"punchy.client.bedrockitems.BedrockItemSystem",
		"punchy.client.bedrockitems.BedrockAxolPhysicsStateMachine$ArmState",
		"punchy.client.bedrockitems.BedrockPufferPhysicsStateMachine$ArmState",
		"punchy.compat.ItemPhysicCompat"
}, remap = false)
public abstract class PunchyStackCompareMixin {
	@WrapOperation(
			method = "*",
			at = @At(value = "INVOKE", target = "Lnet/minecraft/world/item/ItemStack;isSameItemSameComponents(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z"),
			require = 0
	)
	private static boolean bloodmarks$sameButOurs(ItemStack first, ItemStack second, Operation<Boolean> original) {
		// Each argument is mapped on its own, and the comparison itself is still the vanilla one,
		// run on the mapped stacks.
		return original.call(PunchyStacks.compared(first), PunchyStacks.compared(second));
	}
}

/*
 * Wraps the renderCustomHand call inside Spore's onRenderHand. A ModelBloodPass is begun for the
 * held stack with the hand's light and replaces the buffers argument for the original call. It is
 * finished after a normal return and released in every case.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Draws blood on Spore's custom first-person hand by rendering it through an item blood pass for
 * the held stack; without a pass the original buffers are used.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.ClientModEvents", remap = false)
public abstract class SporeHandBloodMixin {
	@WrapOperation(
		method = "onRenderHand",
		at = @At(
			value = "INVOKE",
			target = "Lcom/Harbinger/Spore/Client/ArmorParts/ComplexHandModelItem;renderCustomHand(Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/item/ItemStack;FILnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/resources/ResourceLocation;)V"
		),
		require = 0
	)
	private static void bloodmarks$customHand(
		@Coerce Object part,
		LivingEntity entity,
		ItemStack stack,
		float swingProgress,
		int light,
		MultiBufferSource buffers,
		PoseStack pose,
		ResourceLocation texture,
		Operation<Void> original
	) {
		// The begin call uses only the stack, buffers and light, not the entity or pose; a null
		// result means renderCustomHand runs on the untouched buffers.
		ModelBloodPass blood = ModelBloodPass.beginItem(stack, buffers, light, true);
		if (blood == null) {
			original.call(part, entity, stack, swingProgress, light, buffers, pose, texture);
			return;
		}

		try {
			// Every other argument, including the texture and pose, passes through unchanged.
			original.call(part, entity, stack, swingProgress, light, blood, pose, texture);
			blood.finish();
		} finally {
			// Release is in finally so an exception from the hand renderer or from finish still
			// frees the pass.
			blood.release();
		}
	}
}

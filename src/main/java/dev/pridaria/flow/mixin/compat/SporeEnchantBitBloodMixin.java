/*
 * Wraps each tickMovement call made while Spore renders armour enchantment bits. The bit's slot
 * and stack come through SporeArmorPartAccessor, and SporeArmourPasses.bit decides whether a
 * ModelBloodPass exists for them. The bit then draws into that pass in place of the buffers it was
 * given.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.SporeArmourPasses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Routes each of Spore's enchantment bits through a blood pass for the bit's slot and stack.
 *
 * <p>When no pass is opened the bit renders on the original buffers.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Layers.CustomArmorLayer", remap = false)
public abstract class SporeEnchantBitBloodMixin {
	@WrapOperation(
		method = "handleArmorEnchantingPartsRendering",
		at = @At(
			value = "INVOKE",
			target = "Lcom/Harbinger/Spore/Client/ArmorParts/BaseArmorRenderingBit;tickMovement(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/model/HumanoidModel;ILnet/minecraft/client/renderer/MultiBufferSource;)V"
		),
		require = 0
	)
	private void bloodmarks$enchantBit(
		@Coerce Object part,
		LivingEntity entity,
		PoseStack pose,
		HumanoidModel<?> model,
		int light,
		MultiBufferSource buffers,
		Operation<Void> original
	) {
		// A part that does not carry the accessor gets no pass, the same as when bit returns null.
		ModelBloodPass blood = part instanceof SporeArmorPartAccessor access
			? SporeArmourPasses.bit(part, access.bloodmarks$slot(), entity, access.bloodmarks$stack(entity), buffers, light)
			: null;
		if (blood == null) {
			original.call(part, entity, pose, model, light, buffers);
			return;
		}

		try {
			// The pass is handed in the buffers position, so the bit's own render calls land in
			// it.
			original.call(part, entity, pose, model, light, blood);
			blood.finish();
		} finally {
			// Release in finally frees the pass even when the draw throws; finish is then skipped.
			blood.release();
		}
	}
}

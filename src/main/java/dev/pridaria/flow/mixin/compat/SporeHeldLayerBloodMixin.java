package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.SporeArmourPasses;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

/**
 * Adds blood to the bits Spore's armour layer renders.
 *
 * <p>Main- and off-hand bits draw the held item through an item blood pass, released even on a
 * throw. Armour bits whose item matches the worn stack draw through the armour passes for their
 * slot; anything else keeps the original buffers.
 */
@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Layers.CustomArmorLayer", remap = false)
public abstract class SporeHeldLayerBloodMixin {
	/**
	 * Wraps each bit's tickMovement inside handleArmorPartsRendering. SporeArmourLayerBloodMixin
	 * wraps that method as a whole, so these calls run after its passes open and before they
	 * close.
	 */
	@WrapOperation(
		method = "handleArmorPartsRendering",
		at = @At(
			value = "INVOKE",
			target = "Lcom/Harbinger/Spore/Client/ArmorParts/BaseArmorRenderingBit;tickMovement(Lnet/minecraft/world/entity/LivingEntity;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/model/HumanoidModel;ILnet/minecraft/client/renderer/MultiBufferSource;)V"
		),
		require = 0
	)
	private void bloodmarks$heldLayer(
		@Coerce Object part,
		LivingEntity entity,
		PoseStack pose,
		HumanoidModel<?> model,
		int light,
		MultiBufferSource buffers,
		Operation<Void> original
	) {
		// A part without the accessor draws unchanged.
		if (!(part instanceof SporeArmorPartAccessor access)) {
			original.call(part, entity, pose, model, light, buffers);
			return;
		}

		EquipmentSlot slot = access.bloodmarks$slot();
		if (slot == EquipmentSlot.MAINHAND || slot == EquipmentSlot.OFFHAND) {
			ModelBloodPass blood = ModelBloodPass.beginItem(access.bloodmarks$stack(entity), buffers, light, true);
			if (blood == null) {
				original.call(part, entity, pose, model, light, buffers);
				return;
			}

			try {
				original.call(part, entity, pose, model, light, blood);
				blood.finish();
			} finally {
				blood.release();
			}
			// Hand bits never reach the armour check below.
			return;
		}

		// Armour passes need an armour slot, a non-empty worn stack and the same item instance as
		// the bit's own item. Items are compared by identity, so any mismatch, such as a bit of
		// other armour, draws on the plain buffers.
		ItemStack worn = access.bloodmarks$stack(entity);
		original.call(part, entity, pose, model, light,
			slot.isArmor()
				&& !worn.isEmpty()
				&& part instanceof SporeArmorItemAccessor item
				&& worn.getItem() == item.bloodmarks$item()
				? SporeArmourPasses.of(slot, worn, buffers)
				: buffers);
	}
}

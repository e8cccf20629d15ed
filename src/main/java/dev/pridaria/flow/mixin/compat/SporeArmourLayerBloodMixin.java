/*
 * Wraps the whole of Spore's handleArmorPartsRendering in one SporeArmourPasses set opened for the
 * entity, buffers and light. The per-bit hook on that method in SporeHeldLayerBloodMixin therefore
 * runs while the passes are open.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.compat.SporeArmourPasses;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.Harbinger.Spore.Client.Layers.CustomArmorLayer", remap = false)
public abstract class SporeArmourLayerBloodMixin {
	@WrapMethod(method = "handleArmorPartsRendering", require = 0)
	private void bloodmarks$armourLayer(
		LivingEntity entity,
		PoseStack pose,
		int light,
		MultiBufferSource buffers,
		float limbSwing,
		float limbSwingAmount,
		float age,
		float headYaw,
		float headPitch,
		Operation<Void> original
	) {
		SporeArmourPasses passes = SporeArmourPasses.open(entity, buffers, light);
		try {
			original.call(entity, pose, light, buffers, limbSwing, limbSwingAmount, age, headYaw, headPitch);
			passes.finish();
		} finally {
			// finish runs only after a normal return; close runs in finally, even on a throw.
			passes.close();
		}
	}
}

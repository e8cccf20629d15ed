/*
 * Wraps each Curios accessory render call so the renderer draws into a ModelBloodPass instead of
 * the layer's own buffers. Without a pass, the call runs unchanged; otherwise the pass gets the
 * slot, is finished after a successful render and is released either way.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.client.ICurioRenderer;

/** Routes Curios renderers through Bloodmarks while leaving each renderer's mutation and ordering untouched. */
@Pseudo
@Mixin(targets = "top.theillusivec4.curios.client.render.CuriosLayer", remap = false)
public abstract class CuriosLayerBloodMixin {
	@WrapOperation(
			method = "lambda$render$0",
			remap = false,
			at = @At(value = "INVOKE", remap = false, target = "Ltop/theillusivec4/curios/api/client/ICurioRenderer;render(Lnet/minecraft/world/item/ItemStack;Ltop/theillusivec4/curios/api/SlotContext;Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/entity/RenderLayerParent;Lnet/minecraft/client/renderer/MultiBufferSource;IFFFFFF)V"))
	private void bloodmarks$accessory(ICurioRenderer renderer, ItemStack stack, SlotContext slot,
			PoseStack pose, RenderLayerParent<?, ?> parent, MultiBufferSource buffers, int light,
			float swing, float swingAmount, float partial, float age, float yaw, float pitch, Operation<Void> original) {
		ModelBloodPass pass = ModelBloodPass.beginAccessory(stack, buffers, light);
		// A null pass means none was started for this stack, so the original buffers are used.
		if (pass == null) {
			original.call(renderer, stack, slot, pose, parent, buffers, light, swing, swingAmount, partial, age, yaw, pitch);
			return;
		}
		// Set before rendering so the pass knows which slot it is drawing for.
		pass.accessorySlot(slot);
		try {
			// Only the buffer source is swapped; every other argument reaches the renderer as
			// received.
			original.call(renderer, stack, slot, pose, parent, pass, light, swing, swingAmount, partial, age, yaw, pitch);
			// Skipped if the renderer throws, so only completed renders are finished.
			pass.finish();
		} finally {
			// Runs on both success and exception.
			pass.release();
		}
	}
}

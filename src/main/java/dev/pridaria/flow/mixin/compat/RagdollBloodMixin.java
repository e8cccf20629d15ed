/*
 * Wraps a ragdoll drawable's draw so the body entity behind it gets blood. A ModelBloodPass is
 * opened from that entity's renderer, the ragdoll's light and the current pose entry, and the
 * original draw then writes through the pass instead of the given buffers.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.Ragdolls;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "com.raiiiden.ragdollified.client.ClientRagdollRenderer$Drawable", remap = false)
public abstract class RagdollBloodMixin {
	@WrapMethod(method = "draw(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;F)V", require = 0)
	private void bloodmarks$body(PoseStack pose, MultiBufferSource buffers, float partialTick, Operation<Void> original) {
		Entity entity = Ragdolls.body(this);
		// With no body entity, begin is never called; a null pass from either path means the draw
		// runs unchanged.
		ModelBloodPass blood = entity == null ? null : ModelBloodPass.begin(
			entity,
			(net.minecraft.client.renderer.entity.EntityRenderer<Entity>) Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(entity),
			buffers,
			Ragdolls.light(this),
			pose.last()
		);
		if (blood == null) {
			original.call(pose, buffers, partialTick);
			return;
		}

		try {
			// blood.body receives the current pose matrix before the original draw runs.
			blood.body(pose.last().pose(), partialTick);
			original.call(pose, blood, partialTick);
			blood.finish();
		} finally {
			// Release sits in finally so a throw still frees the pass; finish is skipped in that
			// case.
			blood.release();
		}
	}
}

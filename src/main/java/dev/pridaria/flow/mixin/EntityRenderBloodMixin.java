/*
 * Mixin on the entity render dispatcher that swaps its inner call to an entity renderer's render
 * for a call into ModelBloodPass. It hands over the original operation together with every
 * argument, so the pass can run the renderer itself.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.world.entity.Entity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Routes the third-person draw of every entity through ModelBloodPass.dispatched. */
@Mixin(EntityRenderDispatcher.class)
public abstract class EntityRenderBloodMixin {
    /**
     * The target is the single renderer.render call inside the dispatcher's render, not the whole
     * method. Only what that renderer draws goes through the pass, and the dispatcher's own steps
     * before and after the call are left as they were.
     */
    @WrapOperation(method = "render",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/renderer/entity/EntityRenderer;"
                    + "render(Lnet/minecraft/world/entity/Entity;FFLcom/mojang/blaze3d/vertex/PoseStack;"
                    + "Lnet/minecraft/client/renderer/MultiBufferSource;I)V"))
    private void bloodmarks$body(EntityRenderer<Entity> renderer, Entity entity, float yaw, float partial,
                                 PoseStack pose, MultiBufferSource buffers, int light, Operation<Void> original) {
        // The pass decides whether this entity gets blood; without one the renderer runs unchanged.
        ModelBloodPass.dispatched(original, renderer, entity, yaw, partial, pose, buffers, light);
    }
}

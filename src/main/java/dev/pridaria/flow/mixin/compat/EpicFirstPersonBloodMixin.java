/*
 * Routes Epic Fight's first-person body render through a ModelBloodPass so blood can be drawn on
 * it. ModelBloodPass.begin builds a pass for the player and renderer, or returns null, in which
 * case the render runs untouched. Otherwise the pass replaces the buffer source for the wrapped
 * call while EpicFirstPerson marks it active, and finish runs only after a normal return.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.compat.epic.EpicFirstPerson;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/** Epic Fight first-person body. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.renderer.FirstPersonRenderer", remap = false)
public abstract class EpicFirstPersonBloodMixin {

    @WrapMethod(method = "render(Lnet/minecraft/client/player/LocalPlayer;Lyesman/epicfight/client/world/capabilites/entitypatch/player/LocalPlayerPatch;Lnet/minecraft/client/renderer/entity/LivingEntityRenderer;Lnet/minecraft/client/renderer/MultiBufferSource;Lcom/mojang/blaze3d/vertex/PoseStack;IF)V")
    private void bloodmarks$firstPerson(LocalPlayer entity, LocalPlayerPatch patch, LivingEntityRenderer<?, ?> renderer,
            MultiBufferSource buffers, PoseStack pose, int light, float partial, Operation<Void> original) {
        ModelBloodPass pass = ModelBloodPass.begin(entity, (EntityRenderer) (Object) renderer, buffers, light,
                pose.last());
        if (pass == null) {
            original.call(entity, patch, renderer, buffers, pose, light, partial);
            return;
        }

        // enter returns the prior state so that the finally block can restore it, even when
        // renders nest or one throws.
        var previous = EpicFirstPerson.enter(pass);
        try {
            original.call(entity, patch, renderer, pass, pose, light, partial);
            pass.finish();
        } finally {
            EpicFirstPerson.exit(previous);
            // release runs even when rendering throws, after EpicFirstPerson has been restored;
            // finish is skipped in that case.
            pass.release();
        }
    }
}

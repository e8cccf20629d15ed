/*
 * Runs at the end of Epic Fight's client player updateMotion. While WaterPour reports the entity
 * as pouring, it overwrites the composite motion with the living motion.
 */
package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.event.WaterPour;

import net.minecraft.world.entity.LivingEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

import yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch;

/** While pouring, Epic Fight's composite motion follows its base living motion. */
@Pseudo
@Mixin(targets = "yesman.epicfight.client.world.capabilites.entitypatch.player.AbstractClientPlayerPatch", remap = false)
public abstract class EpicPourMotionMixin {

    @Inject(method = "updateMotion(Z)V",
            require = 1,
            at = @At("TAIL"))
    private void bloodmarks$pour(boolean considerInaction, CallbackInfo callback) {
        // The double cast through Object lets the mixin treat itself as the target type and reach
        // its public fields.
        AbstractClientPlayerPatch<?> patch = (AbstractClientPlayerPatch<?>) (Object) this;
        LivingEntity living = (LivingEntity) patch.getOriginal();
        if (living != null && WaterPour.pouring(living)) {
            // Because this runs at TAIL, it replaces whatever composite motion updateMotion chose
            // on this call.
            patch.currentCompositeMotion = patch.currentLivingMotion;
        }
    }
}

/*
 * Gives DripLanding the first say whenever falling drip particles, including the dripstone kind,
 * update after moving. If it reports the drip as landed, the particle's own post-move logic is
 * skipped.
 */
package dev.pridaria.flow.mixin;

import dev.pridaria.flow.client.DripLanding;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(targets = {
        "net.minecraft.client.particle.DripParticle$FallAndLandParticle",
        "net.minecraft.client.particle.DripParticle$DripstoneFallAndLandParticle"
})
public abstract class DripLandingMixin {
    @Inject(method = "postMoveUpdate", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$onCreature(CallbackInfo info) {
        Object self = this;
        // A single mixin serves both target classes, so the dripstone flag comes from the runtime
        // class name.
        if (DripLanding.landed((Particle) self, self.getClass().getName().endsWith("DripstoneFallAndLandParticle"))) {
            info.cancel();
        }
    }
}

/*
 * Calls DripParticle's protected getType to learn which fluid a drip particle carries.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.particle.DripParticle;
import net.minecraft.world.level.material.Fluid;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(DripParticle.class)
public interface DripParticleAccessor {
    @Invoker("getType")
    Fluid bloodmarks$fluid();
}

/*
 * Exposes ParticleEngine's private particles map, which holds the queues of particles keyed by
 * render type, so other code can walk or inspect them directly.
 */
package dev.pridaria.flow.mixin;

import java.util.Map;
import java.util.Queue;

import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.particle.ParticleRenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ParticleEngine.class)
public interface ParticleEngineAccessor {
    @Accessor("particles") Map<ParticleRenderType, Queue<Particle>> bloodmarks$particles();
}

/*
 * Reads a particle's protected current position and its previous y coordinate, yo, so callers can
 * tell how far it moved vertically during the last tick.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.particle.Particle;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(Particle.class)
public interface ParticlePlaceAccessor {
    @Accessor("x") double bloodmarks$x();

    @Accessor("y") double bloodmarks$y();

    @Accessor("z") double bloodmarks$z();

    @Accessor("yo") double bloodmarks$yBefore();
}

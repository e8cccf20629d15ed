/*
 * Particle type for BloodParticleOptions that hands back that class's own codecs, so the same
 * options decode from data files (MapCodec) and travel between server and client (StreamCodec).
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BloodParticleType extends ParticleType<BloodParticleOptions> {
    /**
     * The flag goes unchanged to the base particle type, which stores it for the particle engine.
     */
    public BloodParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public MapCodec<BloodParticleOptions> codec() {
        return BloodParticleOptions.CODEC;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, BloodParticleOptions> streamCodec() {
        return BloodParticleOptions.STREAM_CODEC;
    }
}

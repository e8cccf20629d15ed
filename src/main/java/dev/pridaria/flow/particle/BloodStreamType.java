/*
 * Particle type for BloodStreamOptions. It returns the codec constants that options class
 * declares, for reading from data and for sending over the network.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BloodStreamType extends ParticleType<BloodStreamOptions> {
    /**
     * The flag is passed unchanged to the base particle type.
     */
    public BloodStreamType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public MapCodec<BloodStreamOptions> codec() {
        return BloodStreamOptions.CODEC;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, BloodStreamOptions> streamCodec() {
        return BloodStreamOptions.STREAM_CODEC;
    }
}

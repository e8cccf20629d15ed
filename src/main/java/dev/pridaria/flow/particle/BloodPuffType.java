/*
 * Particle type for BloodPuffOptions. It returns that record's data codec and network codec, so
 * puffs load from data and sync to clients with one shared format.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class BloodPuffType extends ParticleType<BloodPuffOptions> {
    /**
     * The flag is passed straight to the base particle type.
     */
    public BloodPuffType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public MapCodec<BloodPuffOptions> codec() {
        return BloodPuffOptions.CODEC;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, BloodPuffOptions> streamCodec() {
        return BloodPuffOptions.STREAM_CODEC;
    }
}

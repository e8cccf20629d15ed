// Stand-in: a plain replacement for the game's SimpleParticleType: a particle kind without options, so it is its own options.
package net.minecraft.core.particles;

import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.MapCodec;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public class SimpleParticleType extends ParticleType<SimpleParticleType> implements ParticleOptions {
    private final MapCodec<SimpleParticleType> codec = new MapCodec<>() {
        public <T> DataResult<SimpleParticleType> decode(DynamicOps<T> ops, Map<String, T> input) {
            return DataResult.success(SimpleParticleType.this);
        }

        public <T> DataResult<Map<String, T>> encode(SimpleParticleType value, DynamicOps<T> ops, Map<String, T> into) {
            return DataResult.success(into);
        }
    };
    /**
     * Encoding a different particle type through this codec silently writes nothing here, whereas
     * the game's unit stream codec throws IllegalStateException for any value but this one.
     */
    private final StreamCodec<RegistryFriendlyByteBuf, SimpleParticleType> streamCodec = StreamCodec.of((buf, value) -> {
    }, buf -> this);

    protected SimpleParticleType(boolean overrideLimiter) {
        super(overrideLimiter);
    }

    @Override
    public SimpleParticleType getType() {
        return this;
    }

    @Override
    public MapCodec<SimpleParticleType> codec() {
        return codec;
    }

    @Override
    public StreamCodec<? super RegistryFriendlyByteBuf, SimpleParticleType> streamCodec() {
        return streamCodec;
    }
}

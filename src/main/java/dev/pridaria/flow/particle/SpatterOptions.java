/*
 * Holds the settings for one spatter particle: a packed colour, a size, a pool growth, a stop tick
 * and a drop number. FIELDS reads them from data and WIRE sends them between sides. Both paths
 * build the record through the compact constructor, so every instance holds clamped values,
 * whether decoded or made in code. getType ties the options to the spatter particle type held in
 * ModParticles.
 */
package dev.pridaria.flow.particle;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pridaria.flow.registry.ModParticles;

import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

// One flung blob.
public record SpatterOptions(int rgb, float size, float spread, int stop, int id)
		implements ParticleOptions {
	private static final float SMALLEST = 0.05f;
	private static final float LARGEST = 4.0f;

	private static final MapCodec<Integer> RGB = Codec.INT.fieldOf("color");
	private static final MapCodec<Float> SIZE = Codec.FLOAT.fieldOf("size_multiplier");
	private static final MapCodec<Float> SPREAD =
			Codec.FLOAT.optionalFieldOf("pool_growth", 0.0F);
	private static final MapCodec<Integer> STOP =
			Codec.INT.optionalFieldOf("stop_tick", 0);
	private static final MapCodec<Integer> ID = Codec.INT.optionalFieldOf("drop", 0);

	/**
	 * The group's getters must follow the record's component order, because apply hands the
	 * decoded values to SpatterOptions::new by position. Only color and size_multiplier are
	 * required; the others default to zero.
	 */
	public static final MapCodec<SpatterOptions> FIELDS = RecordCodecBuilder.mapCodec(fields -> fields.group(
		RGB.forGetter(SpatterOptions::rgb),
		SIZE.forGetter(SpatterOptions::size),
		SPREAD.forGetter(SpatterOptions::spread),
		STOP.forGetter(SpatterOptions::stop),
		ID.forGetter(SpatterOptions::id)
	).apply(fields, SpatterOptions::new));

	public static final StreamCodec<RegistryFriendlyByteBuf, SpatterOptions> WIRE =
			StreamCodec.of(
					(wire, drop) -> {
						wire.writeVarInt(drop.rgb);
						wire.writeFloat(drop.size);
						wire.writeFloat(drop.spread);
						// The stop is written as one byte and read back unsigned, so only 0 to 255
						// survives the round trip. The constructor's clamp keeps it in that range,
						// so 300 arrives as 255 and -3 as 0.
						wire.writeByte(drop.stop);
						wire.writeInt(drop.id);
					},
					wire -> new SpatterOptions(
							wire.readVarInt(),
							wire.readFloat(),
							wire.readFloat(),
							wire.readUnsignedByte(),
							wire.readInt()
					)
			);

	public SpatterOptions {
		// A non-finite size becomes 1.0, and any other size is clamped: 10 becomes 4.0 and 0.01
		// becomes 0.05.
		size = Float.isFinite(size) ? Math.max(SMALLEST, Math.min(LARGEST, size)) : 1.0f;
		// A growth under a full pixel cannot exist; NaN folds in here too.
		spread = !Float.isFinite(spread) || spread < 1.0f ? 0.0f : Math.min(LARGEST, spread);
		// The stop is written to the wire as a single byte.
		stop = Math.max(0, Math.min(255, stop));
	}

	public SpatterOptions(int rgb, float size) {
		this(rgb, size, 0.0f, 0, 0);
	}

	public SpatterOptions(int rgb, float size, float spread, int stop) {
		this(rgb, size, spread, stop, 0);
	}

	@Override
	public ParticleType<?> getType() {
		return ModParticles.BLOOD_SPATTER.get();
	}
}

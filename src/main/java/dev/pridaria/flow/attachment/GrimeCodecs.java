/*
 * Serializes Grime values two ways: CODEC for saved data, with range checks and defaults for
 * optional fields, and STREAM_CODEC for network buffers. Each top-level codec nests its own layer
 * and spot codecs, so a change to a Grime.Layer or Grime.Spot field must be made in both the saved
 * and the streamed form. The stream form does not repeat the saved ranges, but it caps the layer
 * and spot lists at eight entries each.
 */
package dev.pridaria.flow.attachment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pridaria.flow.geometry.Grime;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class GrimeCodecs { private GrimeCodecs() { }

	/**
	 * A layer saved without from, reach, deposited_at or block reads back as 0, 255, 0 and an
	 * empty string; a value that is present but out of range fails the decode instead of falling
	 * back to the default.
	 */
	private static final Codec<Grime.Layer> LAYER = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(0, 15).fieldOf("kind").forGetter(Grime.Layer::kind),
		Codec.INT.fieldOf("color").forGetter(Grime.Layer::color),
		Codec.intRange(0, 255).fieldOf("amount").forGetter(Grime.Layer::amount),
		Codec.intRange(0, 255).optionalFieldOf("from", 0).forGetter(Grime.Layer::from),
		Codec.intRange(0, 255).optionalFieldOf("reach", 255).forGetter(Grime.Layer::reach),
		Codec.LONG.optionalFieldOf("deposited_at", 0L).forGetter(Grime.Layer::depositedAt),
		Codec.STRING.optionalFieldOf("block", "").forGetter(Grime.Layer::block)
	).apply(instance, Grime.Layer::new));

	private static final Codec<Grime.Spot> SPOT = RecordCodecBuilder.create(instance -> instance.group(
		Codec.intRange(0, 1).fieldOf("kind").forGetter(Grime.Spot::kind),
		Codec.intRange(-127, 127).fieldOf("x").forGetter(Grime.Spot::x),
		Codec.intRange(-127, 127).fieldOf("z").forGetter(Grime.Spot::z),
		Codec.intRange(0, 255).fieldOf("amount").forGetter(Grime.Spot::amount),
		Codec.intRange(0, 3).optionalFieldOf("size", 0).forGetter(Grime.Spot::size),
		Codec.LONG.optionalFieldOf("deposited_at", 0L).forGetter(Grime.Spot::depositedAt)
	).apply(instance, Grime.Spot::new));

	public static final Codec<Grime> CODEC = RecordCodecBuilder.create(instance -> instance.group(
		LAYER.listOf().optionalFieldOf("layers", List.of()).forGetter(Grime::layers),
		Codec.intRange(0, 255).optionalFieldOf("wet", 0).forGetter(Grime::wet),
		Codec.intRange(0, 255).optionalFieldOf("line", 0).forGetter(Grime::line),
		Codec.intRange(0, 255).optionalFieldOf("rain", 0).forGetter(Grime::rain),
		SPOT.listOf().optionalFieldOf("spots", List.of()).forGetter(Grime::spots),
		Codec.INT.optionalFieldOf("sky", 0).forGetter(Grime::sky)
	).apply(instance, Grime::new));

	/**
	 * Block names on the wire are limited to a length of 256, and a longer one fails.
	 */
	private static final StreamCodec<ByteBuf, String> BLOCK = ByteBufCodecs.stringUtf8(256);

	/**
	 * The two lambdas write and read the seven fields in Grime.Layer constructor order and must
	 * stay in step, because the buffer carries no field names. Color is a fixed four-byte int,
	 * since a color with high bits set would take five bytes as a var-int.
	 */
	private static final StreamCodec<ByteBuf, Grime.Layer> LAYER_STREAM = StreamCodec.of(
		(buf, layer) -> {
			ByteBufCodecs.VAR_INT.encode(buf, layer.kind());
			ByteBufCodecs.INT.encode(buf, layer.color());
			ByteBufCodecs.VAR_INT.encode(buf, layer.amount());
			ByteBufCodecs.VAR_INT.encode(buf, layer.from());
			ByteBufCodecs.VAR_INT.encode(buf, layer.reach());
			ByteBufCodecs.VAR_LONG.encode(buf, layer.depositedAt());
			BLOCK.encode(buf, layer.block());
		},
		buf -> new Grime.Layer(
			ByteBufCodecs.VAR_INT.decode(buf),
			ByteBufCodecs.INT.decode(buf),
			ByteBufCodecs.VAR_INT.decode(buf),
			ByteBufCodecs.VAR_INT.decode(buf),
			ByteBufCodecs.VAR_INT.decode(buf),
			ByteBufCodecs.VAR_LONG.decode(buf),
			BLOCK.decode(buf)
		)
	);

	private static final StreamCodec<ByteBuf, Grime.Spot> SPOT_STREAM = StreamCodec.composite(
		ByteBufCodecs.VAR_INT, Grime.Spot::kind,
		ByteBufCodecs.VAR_INT, Grime.Spot::x,
		ByteBufCodecs.VAR_INT, Grime.Spot::z,
		ByteBufCodecs.VAR_INT, Grime.Spot::amount,
		ByteBufCodecs.VAR_INT, Grime.Spot::size,
		ByteBufCodecs.VAR_LONG, Grime.Spot::depositedAt,
		Grime.Spot::new
	);

	/**
	 * A Grime with more than eight layers or spots fails both encoding and decoding here; sky,
	 * like layer color, is written at fixed width.
	 */
	public static final StreamCodec<ByteBuf, Grime> STREAM_CODEC = StreamCodec.composite(
		LAYER_STREAM.apply(ByteBufCodecs.list(8)), Grime::layers,
		ByteBufCodecs.VAR_INT, Grime::wet,
		ByteBufCodecs.VAR_INT, Grime::line,
		ByteBufCodecs.VAR_INT, Grime::rain,
		SPOT_STREAM.apply(ByteBufCodecs.list(8)), Grime::spots,
		ByteBufCodecs.INT, Grime::sky,
		Grime::new
	); }

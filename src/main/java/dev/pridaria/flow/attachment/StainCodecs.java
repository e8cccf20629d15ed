/*
 * Serializes BloodStains for saved data and for network buffers. Saved data is read either as
 * packed longs or as a list of mark records, and it is always written packed. CODEC rejects more
 * than 16384 decoded marks, while BODY_CODEC has no limit. On the wire, both stream codecs write a
 * var-int count followed by MARK_STREAM entries. STREAM_CODEC caps the count at 16384, and
 * BODY_STREAM_CODEC only rejects counts that the remaining bytes could not hold.
 */
package dev.pridaria.flow.attachment;

import com.mojang.datafixers.util.Either;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.ImpactDirection;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;

import java.util.ArrayList;
import java.util.Arrays;

import net.minecraft.network.VarInt;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

public final class StainCodecs { private StainCodecs() { }

	/**
	 * The ImpactDirection.valid check runs on both read and write, so an invalid approach fails in
	 * either direction.
	 */
	private static final Codec<Integer> APPROACH = Codec.INT.flatXmap(
		StainCodecs::approach,
		StainCodecs::approach
	);

	private static DataResult<Integer> approach(final int value) { return ImpactDirection.valid(value) ? DataResult.success(value) : DataResult.error(() -> "Invalid impact direction"); }

	/**
	 * Color must fit in 24 bits and strength must be at least 1; this keeps both inside the fourth
	 * packed word.
	 */
	private static final Codec<BloodStains.Mark> MARK = RecordCodecBuilder.create(instance -> instance.group(
		Codec.LONG.fieldOf("seed").forGetter(BloodStains.Mark::seed),
		Codec.intRange(0, 0xFFFFFF).fieldOf("color").forGetter(BloodStains.Mark::color),
		Codec.intRange(1, 255).optionalFieldOf("strength", 255).forGetter(BloodStains.Mark::strength),
		Codec.INT.optionalFieldOf("place", 0).forGetter(BloodStains.Mark::place),
		Codec.LONG.optionalFieldOf("deposited_at", 0L).forGetter(BloodStains.Mark::depositedAt),
		APPROACH.optionalFieldOf("approach", 0).forGetter(BloodStains.Mark::approach)
	).apply(instance, BloodStains.Mark::new));

	/**
	 * The marks as a list of records.
	 */
	public static final Codec<BloodStains> LEGACY = MARK.listOf().xmap(BloodStains::new, BloodStains::marks);

	/**
	 * Four longs per mark: seed, place and approach, deposit time, strength and color.
	 */
	private static final Codec<BloodStains> PACKED = Codec.LONG_STREAM.comapFlatMap(
		longs -> {
			final long[] pixels = longs.toArray();
			if (pixels.length % 4 != 0) return DataResult.error(() -> "Packed blood pixels come in fours");
			final var marks = new ArrayList<BloodStains.Mark>(pixels.length / 4);
			// Word 1 holds place in its high 32 bits and approach in its low 32 bits. Word 3 holds
			// strength in bits 24 to 31 with color below it. For place 3, approach 2, strength 200
			// and color 0x123456, the words are 0x0000000300000002 and 0xC8123456.
			for (var index = 0; index < pixels.length; index += 4) {
				final int approach = (int)pixels[index + 1];
				final int strength = (int)(pixels[index + 3] >>> 24 & 0xFF);
				// A zero strength, any set bit above 31 in the fourth word, or an invalid approach
				// fails the whole value, not just one mark.
				if (strength < 1 || pixels[index + 3] >>> 32 != 0 || !ImpactDirection.valid(approach)) return DataResult.error(() -> "Invalid packed blood pixel");
				marks.add(new BloodStains.Mark(
					pixels[index],
					(int)(pixels[index + 3] & 0xFFFFFF),
					strength,
					(int)(pixels[index + 1] >>> 32),
					pixels[index + 2],
					approach
				));
			}
			return DataResult.success(new BloodStains(marks));
		},
		stains -> {
			final var marks = stains.marks();
			final var longs = new long[4 * marks.size()];
			for (var index = 0; index < marks.size(); index++) {
				final var mark = marks.get(index);
				final int at = 4 * index;
				longs[at] = mark.seed();
				// The mask stops a negative approach from sign-extending over the place bits.
				longs[at + 1] = (long)mark.place() << 32 | mark.approach() & 0xFF_FF_FF_FFL;
				longs[at + 2] = mark.depositedAt();
				longs[at + 3] = (long)mark.strength() << 24 | mark.color();
			}
			return Arrays.stream(longs);
		}
	);

	/**
	 * Reads the packed form or the record list, writes the packed form, and rejects more than {@code max} marks.
	 */
	private static Codec<BloodStains> stored(final int max) {
		// Codec.either tries the packed form first and falls back to the record list, while
		// encoding always takes the packed side. The count check runs only when decoding, so
		// writing more than max marks still passes this step.
		return Codec.either(PACKED, LEGACY).xmap(
			stains -> stains.map(packed -> packed, legacy -> legacy),
			Either::left
		).flatXmap(
			stains -> stains.marks().size() <= max ? DataResult.success(stains) : DataResult.error(() -> "Too many blood pixels"),
			DataResult::success
		);
	}

	public static final Codec<BloodStains> BODY_CODEC = stored(Integer.MAX_VALUE);

	public static final Codec<BloodStains> CODEC = stored(16384);

	private static final StreamCodec<ByteBuf, BloodStains.Mark> MARK_STREAM = StreamCodec.composite(
		ByteBufCodecs.VAR_LONG, BloodStains.Mark::seed,
		ByteBufCodecs.INT, BloodStains.Mark::color,
		ByteBufCodecs.VAR_INT, BloodStains.Mark::strength,
		ByteBufCodecs.INT, BloodStains.Mark::place,
		ByteBufCodecs.VAR_LONG, BloodStains.Mark::depositedAt,
		ByteBufCodecs.INT, BloodStains.Mark::approach,
		BloodStains.Mark::new
	);
	public static final StreamCodec<ByteBuf, BloodStains> STREAM_CODEC = MARK_STREAM.apply(ByteBufCodecs.list(16384)).map(BloodStains::new, BloodStains::marks);

	public static final StreamCodec<ByteBuf, BloodStains> BODY_STREAM_CODEC = new StreamCodec<>() {

		@Override
		public BloodStains decode(final ByteBuf buffer) {
			final int count = VarInt.read(buffer);
			// every encoded mark takes at least 15 bytes
			if (count < 0 || count > buffer.readableBytes() / 15) throw new DecoderException("Truncated blood marks");
			final var marks = new ArrayList<BloodStains.Mark>(count);
			for (var index = 0; index < count; index++) marks.add(MARK_STREAM.decode(buffer));
			return new BloodStains(marks);
		}

		@Override
		public void encode(final ByteBuf buffer, final BloodStains stains) {
			// Uses the same count-then-marks layout as STREAM_CODEC, but with no upper bound on
			// the count.
			VarInt.write(buffer, stains.marks().size());
			for (var mark : stains.marks()) MARK_STREAM.encode(buffer, mark); }

	}; }

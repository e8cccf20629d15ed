package dev.pridaria.flow.network;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.FriendlyByteBuf;

/**
 * One wire format of one payload: encoding and decoding defined together in a single implementation.
 */
public interface BinaryCodec<T> {

  /** Writes {@code value}'s fields. */
  void encode(FriendlyByteBuf buf, T value);

  /** The inverse of {@link #encode}. */
  T decode(FriendlyByteBuf buf);

  /** Reads one off the wire. */
  default T decode(ByteBuf b) {
    // Adapts a plain Netty buffer so decoding stays defined once per codec.
    return decode(new FriendlyByteBuf(b));
  }

  /** Writes one onto the wire. */
  default void encode(ByteBuf b, T value) {
    // The same adapter for writing, so encoding also stays defined once.
    encode(new FriendlyByteBuf(b), value);
  }
}

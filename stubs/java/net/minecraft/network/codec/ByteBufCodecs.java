// Stand-in: a plain replacement for the game's ByteBufCodecs, written from the mod's callers.
package net.minecraft.network.codec;

import io.netty.buffer.ByteBuf;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.VarInt;
import net.minecraft.network.VarLong;

public final class ByteBufCodecs {
    private ByteBufCodecs() {
    }

    public static final StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);

    public static final StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(VarInt::write, VarInt::read);

    public static final StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(VarLong::write, VarLong::read);

    public static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((buf, text) -> {
            byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
            if (text.length() > maxLength || bytes.length > maxLength * 3) throw new EncoderException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
            VarInt.write(buf, bytes.length);
            buf.writeBytes(bytes);
        }, buf -> {
            int length = VarInt.read(buf);
            if (length < 0 || length > maxLength * 3 || length > buf.readableBytes()) throw new DecoderException("Bad string length " + length);
            byte[] bytes = new byte[length];
            buf.readBytes(bytes);
            String text = new String(bytes, StandardCharsets.UTF_8);
            if (text.length() > maxLength) throw new DecoderException("String too long (" + text.length() + " > " + maxLength + ")");
            return text;
        });
    }

    public static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return element -> StreamCodec.of((buf, values) -> {
            if (values.size() > maxSize) throw new EncoderException("List too long: " + values.size() + " > " + maxSize);
            VarInt.write(buf, values.size());
            for (V value : values) element.encode(buf, value);
        }, buf -> {
            int size = VarInt.read(buf);
            if (size < 0 || size > maxSize) throw new DecoderException("List too long: " + size + " > " + maxSize);
            List<V> values = new ArrayList<>(Math.min(size, 65536));
            for (int i = 0; i < size; i++) values.add(element.decode(buf));
            return values;
        });
    }
}

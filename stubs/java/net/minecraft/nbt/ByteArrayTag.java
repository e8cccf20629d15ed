// Stand-in: a plain replacement for the game's ByteArrayTag, a plain byte[] holder kept by the stand-in CompoundTag.
package net.minecraft.nbt;

import java.util.Arrays;

public final class ByteArrayTag implements Tag {
    private final byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public byte[] getAsByteArray() {
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ByteArrayTag that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

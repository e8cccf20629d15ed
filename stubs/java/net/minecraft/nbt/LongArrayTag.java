// Stand-in: a plain replacement for the game's LongArrayTag, a plain long[] holder used by the stand-in NbtOps.
package net.minecraft.nbt;

import java.util.Arrays;

public final class LongArrayTag implements Tag {
    private final long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public long[] getAsLongArray() {
        return data;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof LongArrayTag that && Arrays.equals(data, that.data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }
}

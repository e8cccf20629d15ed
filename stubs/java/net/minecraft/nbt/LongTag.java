// Stand-in: a plain replacement for the game's LongTag, a plain long holder used by the stand-in NbtOps.
package net.minecraft.nbt;

public record LongTag(long value) implements NumericTag {
    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}

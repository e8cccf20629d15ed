// Stand-in: a plain replacement for the game's IntTag, a plain int holder used by the stand-in NbtOps.
package net.minecraft.nbt;

public record IntTag(int value) implements NumericTag {
    public static IntTag valueOf(int value) {
        return new IntTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}

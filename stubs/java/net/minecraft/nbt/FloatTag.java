// Stand-in: a plain replacement for the game's FloatTag, a plain float holder used by the stand-in NbtOps.
package net.minecraft.nbt;

public record FloatTag(float value) implements NumericTag {
    public static FloatTag valueOf(float value) {
        return new FloatTag(value);
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}

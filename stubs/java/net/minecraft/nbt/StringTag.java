// Stand-in: a plain replacement for the game's StringTag, a plain string holder used by the stand-in NbtOps.
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    public String getAsString() {
        return value;
    }
}

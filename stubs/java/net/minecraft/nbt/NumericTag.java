// Stand-in: a plain replacement for the game's NumericTag, a plain number holder used by the stand-in NbtOps.
package net.minecraft.nbt;

public interface NumericTag extends Tag {
    Number getAsNumber();
}

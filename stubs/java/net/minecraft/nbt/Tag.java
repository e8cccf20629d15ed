// Stand-in: a plain replacement for the game's Tag, written from the mod's callers.
package net.minecraft.nbt;

public interface Tag {
}

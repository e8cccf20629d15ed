// Stand-in: a plain replacement for the game's ChatFormatting, written from the mod's callers.
package net.minecraft;

public enum ChatFormatting {
    DARK_GRAY,
    GRAY,
    RED
}

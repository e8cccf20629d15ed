// Stand-in: a plain replacement for the game's Unit, written from the mod's callers.
package net.minecraft.util;

public enum Unit {
    INSTANCE
}

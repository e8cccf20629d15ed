// Stand-in: a plain replacement for the game's FormattedCharSequence, written from the mod's callers.
package net.minecraft.util;

public interface FormattedCharSequence {
}

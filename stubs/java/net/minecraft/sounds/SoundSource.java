// Stand-in: a plain replacement for the game's SoundSource, written from the mod's callers.
package net.minecraft.sounds;

public enum SoundSource {
    BLOCKS,
    NEUTRAL,
    PLAYERS
}

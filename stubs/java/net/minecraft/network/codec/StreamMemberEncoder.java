// Stand-in: a plain replacement for the game's StreamMemberEncoder, written from the mod's callers.
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}

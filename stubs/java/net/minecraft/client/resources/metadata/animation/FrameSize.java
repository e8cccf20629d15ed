// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources.metadata.animation;

public record FrameSize(int width, int height) {
}

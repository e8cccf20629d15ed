// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.chunk;

import net.minecraft.world.level.BlockAndTintGetter;

public abstract class RenderChunkRegion implements BlockAndTintGetter {
}

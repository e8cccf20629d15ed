// Stand-in: a plain replacement for the Sodium class of this name, written from the mod's callers.
package net.caffeinemc.mods.sodium.client.render.chunk.terrain.material;

import net.minecraft.client.renderer.RenderType;

/** The render pass a quad is meshed into. */
public record Material(RenderType layer) {
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.resources;

import net.minecraft.resources.ResourceLocation;

public record PlayerSkin(ResourceLocation texture, Model model) {
    public enum Model {
        SLIM, WIDE
    }
}

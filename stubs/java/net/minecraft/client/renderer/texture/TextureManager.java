// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureManager {
    private final Map<ResourceLocation, AbstractTexture> byPath = new HashMap<>();

    public void register(ResourceLocation path, AbstractTexture texture) {
        AbstractTexture old = byPath.put(path, texture);
        if (old != null && old != texture) old.close();
    }

    public AbstractTexture getTexture(ResourceLocation path) {
        // An unknown path gets an empty texture here; the game loads the image file at that path.
        return byPath.computeIfAbsent(path, ignored -> new AbstractTexture() {
            @Override
            public void load(ResourceManager manager) {
            }
        });
    }

    public AbstractTexture getTexture(ResourceLocation path, AbstractTexture fallback) {
        return byPath.getOrDefault(path, fallback);
    }

    public void release(ResourceLocation path) {
        AbstractTexture texture = byPath.remove(path);
        if (texture != null) texture.close();
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.HashMap;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.metadata.animation.FrameSize;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;

public class TextureAtlas extends AbstractTexture {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");
    private static final ResourceLocation MISSING = ResourceLocation.withDefaultNamespace("missingno");
    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> texturesByName = new HashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
        // Every stitched atlas holds the missing sprite, which stands in for names it lacks.
        texturesByName.put(MISSING, new TextureAtlasSprite(location,
                new SpriteContents(MISSING, new FrameSize(16, 16), new NativeImage(16, 16, false), null), 16, 16, 0, 0));
    }

    @Override
    public void load(ResourceManager manager) {
    }

    public ResourceLocation location() {
        return location;
    }

    /** The sprite stitched from textures/<name>.png, read on first request; the missing sprite when there is none. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        TextureAtlasSprite sprite = texturesByName.computeIfAbsent(name, TextureAtlas::stitch);
        return sprite == null ? texturesByName.get(MISSING) : sprite;
    }

    private static TextureAtlasSprite stitch(ResourceLocation name) {
        ResourceLocation file = ResourceLocation.fromNamespaceAndPath(name.getNamespace(), "textures/" + name.getPath() + ".png");
        Optional<Resource> resource = Minecraft.getInstance().getResourceManager().getResource(file);
        if (resource.isEmpty()) return null;
        try (InputStream stream = resource.get().open()) {
            NativeImage image = NativeImage.read(stream);
            int size = image.getWidth();
            return new TextureAtlasSprite(LOCATION_BLOCKS, new SpriteContents(name, new FrameSize(size, size), image, null),
                    size, size, 0, 0);
        } catch (IOException e) {
            return null;
        }
    }
}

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
        // Every stitched atlas holds the missing sprite, which stands in for names it lacks: opaque magenta and
        // black squares, as in the game.
        NativeImage checker = new NativeImage(16, 16, false);
        for (int x = 0; x < 16; x++) for (int y = 0; y < 16; y++) checker.setPixelRGBA(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
        texturesByName.put(MISSING, new TextureAtlasSprite(location,
                new SpriteContents(MISSING, new FrameSize(16, 16), checker, null), 16, 16, 0, 0));
    }

    /**
     * Stitches the textures under textures/FOLDER/ (the block atlas's folder is block), side by side; a sprite is
     * named NAMESPACE:FOLDER/NAME, as the game names them. Nothing is uploaded.
     */
    @Override
    public void load(ResourceManager manager) {
        // Only the block atlas is filled here; any other atlas keeps just the missing sprite,
        // where the game stitches each atlas from its own sources.
        String folder = location.equals(LOCATION_BLOCKS) ? "block" : null;
        if (folder == null) return;
        java.util.List<SpriteContents> contents = new java.util.ArrayList<>();
        manager.listResources("textures/" + folder, id -> id.getPath().endsWith(".png")).forEach((id, resource) -> {
            try (java.io.InputStream in = resource.open()) {
                NativeImage image = NativeImage.read(in);
                String name = id.getPath().substring("textures/".length(), id.getPath().length() - ".png".length());
                contents.add(new SpriteContents(ResourceLocation.fromNamespaceAndPath(id.getNamespace(), name),
                        new FrameSize(image.getWidth(), image.getHeight()), image, null));
            } catch (java.io.IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        });
        TextureAtlasSprite missing = texturesByName.get(MISSING);
        int width = 16 + contents.stream().mapToInt(SpriteContents::width).sum();
        int height = Math.max(16, contents.stream().mapToInt(SpriteContents::height).max().orElse(16));
        texturesByName.clear();
        texturesByName.put(MISSING, new TextureAtlasSprite(location, missing.contents(), width, height, 0, 0));
        int x = 16;
        for (SpriteContents sprite : contents) {
            texturesByName.put(sprite.name(), new TextureAtlasSprite(location, sprite, width, height, x, 0));
            x += sprite.width();
        }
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
            // A sprite found on demand spans its whole image (u and v from 0 to 1) and is squared
            // to the image width, unlike the game, whose getSprite only looks up sprites stitched
            // at load.
            return new TextureAtlasSprite(LOCATION_BLOCKS, new SpriteContents(name, new FrameSize(size, size), image, null),
                    size, size, 0, 0);
        } catch (IOException e) {
            return null;
        }
    }
}

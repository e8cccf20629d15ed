/*
 * Builds a 16-by-16 colour grid for a block's top face from the client's baked block model, and
 * registers that builder as the ground texture source. top resolves the block id to its default
 * state and prefers an up-facing quad's sprite, falling back to the model's particle sprite. It
 * then samples the sprite nearest-neighbour, applies the quad's block tint when it has one, and
 * marks mostly transparent pixels -1.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.geometry.GroundTextures;

import java.util.Iterator;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public final class GroundTops {
    private GroundTops() {}

    /**
     * Replaces whatever source was set before and empties the cache of tops already built.
     */
    public static void install() {
        GroundTextures.source(GroundTops::top);
    }

    /**
     * Returns null when the id does not parse, no level is loaded, the block is not registered, or
     * the sprite has no usable pixels.
     */
    static GroundTextures.Top top(String block) {
        ResourceLocation identifier = ResourceLocation.tryParse(block);
        Minecraft client = Minecraft.getInstance();
        if (identifier == null || client.level == null) return null;
        Block match = BuiltInRegistries.BLOCK.getOptional(identifier).orElse(null);
        if (match == null) return null;
        BlockState state = match.defaultBlockState();
        BakedModel model = client.getBlockRenderer().getBlockModel(state);
        BakedQuad top = null;
        // Takes the first quad culled on the UP face; the fixed seed keeps that pick the same
        // between calls.
        for (BakedQuad quad : model.getQuads(state, Direction.UP, RandomSource.create(42L))) {
            top = quad;
            break;
        }
        // Tops that are not culled sit among the unculled quads, so search those for one facing
        // UP.
        if (top == null) {
            for (BakedQuad quad : model.getQuads(state, null, RandomSource.create(42L))) {
                if (quad.getDirection() == Direction.UP) {
                    top = quad;
                    break;
                }
            }
        }
        // When no up quad exists the particle sprite is used and no tint follows, since tinting
        // needs a quad's tint index.
        TextureAtlasSprite sprite = top != null ? top.getSprite() : model.getParticleIcon();
        if (sprite == null) return null;
        int[] pixels = ScratchAlphaCache.pixelsOf(sprite);
        int width = sprite.contents().width();
        int height = sprite.contents().height();
        // Stops the sampling loop from reading past the array when fewer pixels come back than the
        // sprite's size calls for.
        if (pixels == null
                || width <= 0
                || height <= 0
                || pixels.length < width * height) return null;

        // -1 means untinted; a tint that comes back as -1 is white and would leave the channels
        // unchanged anyway.
        int tint = -1;
        if (top != null && top.isTinted()) {
            try {
                // Block colours can depend on position, so the player's position is passed when
                // there is a player.
                BlockPos at =
                        client.player == null ? null : client.player.blockPosition();
                tint = client.getBlockColors().getColor(state, client.level, at, top.getTintIndex());
            } catch (RuntimeException unknown) {
                tint = -1;
            }
        }
        int size = GroundTextures.SIZE;
        int[] rgb = new int[size * size];
        for (int y = 0; y < size; y++) {
            for (int x = 0; x < size; x++) {
                // Sprite pixels are packed as ABGR; mostly transparent ones are marked -1.
                int px = pixels[(y * height / size) * width + (x * width / size)];
                if ((px >>> 24) < 128) {
                    rgb[y * size + x] = -1;
                    continue;
                }
                int r = px & 0xFF;
                int g = (px >> 8) & 0xFF;
                int b = (px >> 16) & 0xFF;
                if (tint != -1) {
                    // Red 200 under a tint red of 128 gives 200 * 128 / 255 = 100.
                    r = r * ((tint >> 16) & 0xFF) / 255;
                    g = g * ((tint >> 8) & 0xFF) / 255;
                    b = b * (tint & 0xFF) / 255;
                }
                // Alpha is dropped, so each kept texel is non-negative and cannot clash with the
                // -1 marker.
                rgb[y * size + x] = (r << 16) | (g << 8) | b;
            }
        }
        return new GroundTextures.Top(rgb);
    }
}

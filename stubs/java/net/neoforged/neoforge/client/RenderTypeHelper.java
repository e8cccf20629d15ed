// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.TextureAtlas;

public final class RenderTypeHelper {
    private RenderTypeHelper() {}

    /** The entity render type that draws block quads of the given chunk layer. */
    public static RenderType getEntityRenderType(RenderType chunkRenderType, boolean cull) {
        if (chunkRenderType != RenderType.translucent()) {
            return RenderType.entityCutout(TextureAtlas.LOCATION_BLOCKS);
        }
        return cull ? RenderType.entityTranslucentCull(TextureAtlas.LOCATION_BLOCKS)
                : RenderType.entityTranslucent(TextureAtlas.LOCATION_BLOCKS);
    }
}

// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/** Epic Fight's meshes are lists of triangles, drawn with the game's entity states in triangle mode. */
public final class EpicFightRenderTypes extends RenderType {
    private static final Map<ResourceLocation, RenderType> ENTITY_TRIANGLES = new ConcurrentHashMap<>();

    private EpicFightRenderTypes() {
        super("", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 0, false, false, () -> {
        }, () -> {
        });
    }

    public static RenderType entityTriangles(ResourceLocation texture) {
        return ENTITY_TRIANGLES.computeIfAbsent(texture, location -> create("epicfight:entity_cutout_triangles",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.TRIANGLES, 1536, true, false,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_CUTOUT_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(NO_TRANSPARENCY).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(true)));
    }
}

/*
 * Defines the fixed set of render types used to draw blood and surface pigment over models, and
 * classifies an existing render type so callers can pick a matching overlay. All ten share the
 * NEW_ENTITY quad format, translucent blending, lightmap, overlay, a LEQUAL depth test and one
 * write mask shard; they differ in shader, texture, culling, layering and output target.
 * forMaterial, bodyMaterial and noCull read a source type's composite state through mixin
 * accessors, while surfaceType, isOverlay and isSurface compare by identity against the constants.
 * The class is abstract with a private constructor, so extending RenderType serves only to reach
 * its protected shard constants.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.mixin.CompositeRenderTypeAccessor;
import dev.pridaria.flow.mixin.CompositeStateAccessor;

import java.util.function.Supplier;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.ShaderInstance;
import net.minecraft.resources.ResourceLocation;

public abstract class ScratchRenderType extends RenderType {
    private ScratchRenderType() {
        super("bloodmarks_scratch_base", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            1536, false, true, () -> {}, () -> {});
    }

    /**
     * Declared as colour-on, depth-off, but setup turns the depth mask off only while no shader
     * pack is active; with a pack the current depth mask is left alone. Clearing always restores
     * depth writes to true.
     */
    private static final RenderStateShard.WriteMaskStateShard OVERLAY_WRITE =
        new RenderStateShard.WriteMaskStateShard(true, false) {
            @Override public void setupRenderState() {
                if (!ShaderPacks.active()) RenderSystem.depthMask(false);
            }
            @Override public void clearRenderState() {
                RenderSystem.depthMask(true);
            }
        };
    /**
     * Static fields initialise in textual order, so OVERLAY_WRITE must stay above these calls or
     * the builders would receive null as their write mask.
     */
    static final RenderType TYPE = createBlood("bloodmarks_model_blood", false, false);
    private static final RenderType ARMOR = createBlood("bloodmarks_armor_blood", true, false);
    private static final RenderType ITEM = createBlood("bloodmarks_item_blood", false, true);
    private static final RenderType SHIFTED_ITEM = createBlood("bloodmarks_shifted_item_blood", true, true);
    static final RenderType PLACED = createBlood("bloodmarks_placed_blood", false, false, true);
    static final RenderType PLACED_CUTOUT =
        createBlood("bloodmarks_placed_cutout_blood", false, false, true, true);
    private static final RenderType SURFACE = createSurface("bloodmarks_surface", false, false);
    private static final RenderType SURFACE_ARMOR = createSurface("bloodmarks_surface_armor", true, false);
    private static final RenderType SURFACE_ITEM = createSurface("bloodmarks_surface_item", false, true);
    private static final RenderType SURFACE_SHIFTED_ITEM =
        createSurface("bloodmarks_surface_shifted_item", true, true);
    /**
     * Lists all ten overlay types, model blood first and surface types last.
     */
    public static final RenderType[] TYPES = {
        TYPE, ARMOR, ITEM, SHIFTED_ITEM, PLACED, PLACED_CUTOUT, SURFACE, SURFACE_ARMOR, SURFACE_ITEM, SURFACE_SHIFTED_ITEM
    };

    /**
     * Matches by reference, so a different RenderType built with the same name and state is not
     * treated as an overlay.
     */
    static boolean isOverlay(RenderType type) {
        return type == TYPE || type == ARMOR || type == ITEM || type == SHIFTED_ITEM
            || type == PLACED || type == PLACED_CUTOUT || isSurface(type);
    }

    static boolean isSurface(RenderType type) {
        return type == SURFACE || type == SURFACE_ARMOR
            || type == SURFACE_ITEM || type == SURFACE_SHIFTED_ITEM;
    }

    /**
     * Only the four model blood types have a surface twin; PLACED, PLACED_CUTOUT, the surface
     * types themselves and any other type map to null, which callers must handle.
     */
    static RenderType surfaceType(RenderType original) {
        return original == TYPE ? SURFACE
            : original == ARMOR ? SURFACE_ARMOR
            : original == ITEM ? SURFACE_ITEM
            : original == SHIFTED_ITEM ? SURFACE_SHIFTED_ITEM
            : null;
    }

    /**
     * The supplier is evaluated whenever the shader state is set up, so turning a shader pack on
     * or off switches to the vanilla cutout no-cull entity shader without rebuilding any type.
     */
    private static RenderStateShard.ShaderStateShard overlayShader(
        Supplier<ShaderInstance> own
    ) {
        return new RenderStateShard.ShaderStateShard(
            () -> ShaderPacks.active()
                ? GameRenderer.getRendertypeEntityCutoutNoCullShader() : own.get());
    }

    /**
     * Surface types draw from the model surface atlas with the pigment shader and never cull;
     * shifted picks view-offset layering and item picks the item-entity target.
     */
    private static RenderType createSurface(String name, boolean shifted, boolean item) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY,
            VertexFormat.Mode.QUADS, 1536, false, true,
            RenderType.CompositeState.builder()
                .setShaderState(overlayShader(ModelPigmentShader::get))
                .setTextureState(new RenderStateShard.TextureStateShard(ModelSurfaceAtlas.TEXTURE,
                    false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setLayeringState(shifted ? VIEW_OFFSET_Z_LAYERING : NO_LAYERING)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setOutputState(item ? ITEM_ENTITY_TARGET : MAIN_TARGET)
                .setWriteMaskState(OVERLAY_WRITE)
                .createCompositeState(false));
    }

    /**
     * True only for a composite type that writes both colour and depth and uses no layering; any
     * non-composite type yields false.
     */
    static boolean bodyMaterial(RenderType source) {
        if (!(source instanceof CompositeRenderTypeAccessor accessor)) return false;
        CompositeStateAccessor state = (CompositeStateAccessor) (Object) accessor.bloodmarks$state();
        return state.bloodmarks$writeMaskState() == COLOR_DEPTH_WRITE
            && state.bloodmarks$layeringState() == NO_LAYERING;
    }

    static boolean noCull(RenderType source) {
        return source instanceof CompositeRenderTypeAccessor accessor
            && ((CompositeStateAccessor) (Object) accessor.bloodmarks$state()).bloodmarks$cullState() == NO_CULL;
    }

    /**
     * Non-composite sources fall back to TYPE. For example, a source with view-offset layering
     * drawn to the main target yields ARMOR, and the same with the item-entity target yields
     * SHIFTED_ITEM; PLACED and PLACED_CUTOUT are never returned.
     */
    static RenderType forMaterial(RenderType source) {
        if (!(source instanceof CompositeRenderTypeAccessor accessor)) return TYPE;
        CompositeStateAccessor state =
            (CompositeStateAccessor) (Object) accessor.bloodmarks$state();
        boolean shifted = state.bloodmarks$layeringState() == VIEW_OFFSET_Z_LAYERING;
        boolean item = state.bloodmarks$outputState() == ITEM_ENTITY_TARGET;
        return item ? (shifted ? SHIFTED_ITEM : ITEM) : (shifted ? ARMOR : TYPE);
    }

    private static RenderType createBlood(String name, boolean shifted, boolean item) {
        return createBlood(name, shifted, item, false);
    }

    private static RenderType createBlood(
        String name, boolean shifted, boolean item, boolean placed
    ) {
        return createBlood(name, shifted, item, placed, false);
    }

    /**
     * Buffer size is 1536 bytes and the final true enables sorting translucent quads on upload.
     * Placed takes precedence over shifted, so placed and shifted together still get
     * polygon-offset layering; cull is the only case that enables back-face culling.
     */
    private static RenderType createBlood(
        String name, boolean shifted, boolean item, boolean placed, boolean cull
    ) {
        return RenderType.create(name, DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
            1536, false, true,
            RenderType.CompositeState.builder()
                .setShaderState(overlayShader(GameRenderer::getRendertypeEntityTranslucentShader))
                .setTextureState(new RenderStateShard.TextureStateShard(
                ResourceLocation.fromNamespaceAndPath("bloodmarks", "textures/particle/blood_fill.png"),
                false, false))
                .setTransparencyState(TRANSLUCENT_TRANSPARENCY)
                .setCullState(cull ? CULL : NO_CULL)
                .setLightmapState(LIGHTMAP)
                .setOverlayState(OVERLAY)
                .setLayeringState(placed ? POLYGON_OFFSET_LAYERING
                    : shifted ? VIEW_OFFSET_Z_LAYERING : NO_LAYERING)
                .setDepthTestState(LEQUAL_DEPTH_TEST)
                .setOutputState(item ? ITEM_ENTITY_TARGET : MAIN_TARGET)
                .setWriteMaskState(OVERLAY_WRITE)
                .createCompositeState(false));
    }
}

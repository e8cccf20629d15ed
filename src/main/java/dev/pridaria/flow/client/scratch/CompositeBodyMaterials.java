package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.mixin.CompositeRenderTypeAccessor;
import dev.pridaria.flow.mixin.CompositeSortAccessor;
import dev.pridaria.flow.mixin.CompositeStateAccessor;
import dev.pridaria.flow.mixin.CompositeStateExtraAccess;
import dev.pridaria.flow.mixin.RenderStateNameAccessor;
import dev.pridaria.flow.mixin.TextureFilterAccessor;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;

/**
 * Builds copies of composite body render types that draw with another texture while keeping every
 * other state of the source.
 */
abstract class CompositeBodyMaterials extends RenderType {

    /**
     * This is never called. Extending RenderType only gives the static methods access to its
     * protected shader shards and create.
     */
    private CompositeBodyMaterials() {
        super("bloodmarks_composite_base", DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS,
                256, false, false, () -> { }, () -> { });
    }

    /**
     * Whether this is a composite, non-outline NEW_ENTITY type in quads or triangles, on a plain
     * texture that is neither blurred nor mipmapped, writing color and depth with one of the entity
     * shaders. Anything else is refused.
     */
    static boolean supports(RenderType source) {
        // && binds tighter than ||, so the mode test refuses any mode other than QUADS or
        // TRIANGLES.
        if (!(source instanceof CompositeRenderTypeAccessor access) || source.isOutline()
                || source.format() != DefaultVertexFormat.NEW_ENTITY
                || source.mode() != VertexFormat.Mode.QUADS && source.mode() != VertexFormat.Mode.TRIANGLES) {
            return false;
        }
        // The cast goes through Object because the accessor interface is not statically known to
        // be implemented by CompositeState.
        CompositeStateAccessor state = (CompositeStateAccessor) (Object) access.bloodmarks$state();
        if (!(state.bloodmarks$textureState() instanceof TextureFilterAccessor texture)
                || texture.bloodmarks$blur() || texture.bloodmarks$mipmap()) {
            return false;
        }
        RenderStateShard.ShaderStateShard shader = state.bloodmarks$shaderState();
        // The exact class check refuses texture shard subclasses. The copy always gets a plain
        // TextureStateShard, so any state such a subclass carries would be lost.
        return state.bloodmarks$writeMaskState() == RenderStateShard.COLOR_DEPTH_WRITE
                && ((Object) state.bloodmarks$textureState()).getClass() == RenderStateShard.TextureStateShard.class
                && (shader == RENDERTYPE_ENTITY_SOLID_SHADER
                        || shader == RENDERTYPE_ENTITY_CUTOUT_SHADER
                        || shader == RENDERTYPE_ENTITY_CUTOUT_NO_CULL_SHADER
                        || shader == RENDERTYPE_ENTITY_CUTOUT_NO_CULL_Z_OFFSET_SHADER
                        || shader == RENDERTYPE_ARMOR_CUTOUT_NO_CULL_SHADER
                        || shader == RENDERTYPE_ENTITY_TRANSLUCENT_SHADER
                        || shader == RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER
                        || shader == RENDERTYPE_ITEM_ENTITY_TRANSLUCENT_CULL_SHADER);
    }

    /**
     * Whether {@link #supports} accepts the type, or it is a composite, non-outline NEW_ENTITY quad
     * type on a plain, unblurred, unmipmapped texture using the no-outline entity shader with color
     * writes only.
     */
    static boolean supportsItem(RenderType source) {
        // This widens supports by one case: the no-outline entity shader with color-only writes,
        // in quads only.
        if (supports(source)) return true;
        if (!(source instanceof CompositeRenderTypeAccessor access) || source.isOutline()
                || source.format() != DefaultVertexFormat.NEW_ENTITY
                || source.mode() != VertexFormat.Mode.QUADS) {
            return false;
        }
        CompositeStateAccessor state = (CompositeStateAccessor) (Object) access.bloodmarks$state();
        return state.bloodmarks$textureState() instanceof TextureFilterAccessor texture
                && !texture.bloodmarks$blur() && !texture.bloodmarks$mipmap()
                && ((Object) state.bloodmarks$textureState()).getClass() == RenderStateShard.TextureStateShard.class
                && state.bloodmarks$shaderState() == RENDERTYPE_ENTITY_NO_OUTLINE_SHADER
                && state.bloodmarks$writeMaskState() == RenderStateShard.COLOR_WRITE;
    }

    /**
     * The copy of a body render type drawn with the given texture, or null when the type is not
     * supported.
     * <p>
     * When the source has an outline type and the copy's own outline is missing or differs from it
     * in mode or format, the source's outline is set on the copy instead, retextured as well when it
     * is a composite type with a texture state.
     */
    static RenderType replace(RenderType source, ResourceLocation blood) {
        // Null tells the caller to keep the source type.
        if (!supportsItem(source)) return null;
        // When the source has an outline, the copy is asked to have one too. That outline may not
        // match the source's outline, which the check below corrects.
        RenderType made = copy(source, "bloodmarks_composite_body_", blood, source.outline().isPresent());
        RenderType outline = source.outline().orElse(null);
        RenderType made2 = made.outline().orElse(null);
        if (outline != null && (made2 == null || made2.mode() != outline.mode()
                || made2.format() != outline.format())) {
            ((CompositeRenderTypeAccessor) made).bloodmarks$setOutline(Optional.of(
                    (outline instanceof CompositeRenderTypeAccessor access
                            && ((CompositeStateAccessor) (Object) access.bloodmarks$state())
                                    .bloodmarks$textureState() instanceof RenderStateShard.TextureStateShard)
                            ? copy(outline, "bloodmarks_composite_outline_", blood, false)
                            : outline));
        }
        return made;
    }

    private static RenderType copy(RenderType source, String prefix, ResourceLocation blood,
            boolean outline) {
        CompositeStateAccessor state = (CompositeStateAccessor) (Object)
                ((CompositeRenderTypeAccessor) source).bloodmarks$state();
        // The prefix keeps the copy's name distinct from the source's. Buffer size, crumbling and
        // sort-on-upload are carried over as they are.
        return create(prefix + ((RenderStateNameAccessor) source).bloodmarks$name(),
                source.format(), source.mode(), source.bufferSize(), source.affectsCrumbling(),
                ((CompositeSortAccessor) source).bloodmarks$sortOnUpload(),
                RenderType.CompositeState.builder()
                        .setTextureState(new RenderStateShard.TextureStateShard(blood, false, false))
                        .setShaderState(state.bloodmarks$shaderState())
                        .setTransparencyState(state.bloodmarks$transparencyState())
                        .setDepthTestState(state.bloodmarks$depthTestState())
                        .setCullState(state.bloodmarks$cullState())
                        .setLightmapState(state.bloodmarks$lightmapState())
                        .setOverlayState(state.bloodmarks$overlayState())
                        .setLayeringState(state.bloodmarks$layeringState())
                        .setOutputState(state.bloodmarks$outputState())
                        .setTexturingState(state.bloodmarks$texturingState())
                        .setWriteMaskState(state.bloodmarks$writeMaskState())
                        .setLineState(((CompositeStateExtraAccess.Access) state).bloodmarks$lineState())
                        .setColorLogicState(((CompositeStateExtraAccess.Access) state).bloodmarks$colorLogicState())
                        .createCompositeState(outline));
    }
}

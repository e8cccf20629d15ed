// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;

public abstract class RenderType extends RenderStateShard {
    /**
     * Unlike the game, these five block types set no shader state, so they fall back to NO_SHADER;
     * the game gives each one a block shader, and gives translucent and tripwire an output target
     * of their own.
     */
    private static final RenderType SOLID = create("solid", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            4194304, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .createCompositeState(true));
    private static final RenderType CUTOUT_MIPPED = create("cutout_mipped", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 4194304, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .createCompositeState(true));
    private static final RenderType CUTOUT = create("cutout", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            786432, true, false, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, false))
                    .createCompositeState(true));
    private static final RenderType TRANSLUCENT = create("translucent", DefaultVertexFormat.BLOCK,
            VertexFormat.Mode.QUADS, 786432, true, true, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final RenderType TRIPWIRE = create("tripwire", DefaultVertexFormat.BLOCK, VertexFormat.Mode.QUADS,
            1536, true, true, CompositeState.builder().setLightmapState(LIGHTMAP)
                    .setTextureState(new TextureStateShard(TextureAtlas.LOCATION_BLOCKS, false, true))
                    .setTransparencyState(TRANSLUCENT_TRANSPARENCY).createCompositeState(true));
    private static final Map<ResourceLocation, RenderType> ENTITY_NO_OUTLINE = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> TEXT_POLYGON_OFFSET = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_CUTOUT = new HashMap<>();
    private static final Map<ResourceLocation, RenderType> ENTITY_TRANSLUCENT_CULL = new HashMap<>();

    private final VertexFormat format;
    private final VertexFormat.Mode mode;
    private final int bufferSize;
    private final boolean affectsCrumbling;
    private final boolean sortOnUpload;

    public RenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, Runnable setupState, Runnable clearState) {
        super(name, setupState, clearState);
        this.format = format;
        this.mode = mode;
        this.bufferSize = bufferSize;
        this.affectsCrumbling = affectsCrumbling;
        this.sortOnUpload = sortOnUpload;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutoutMipped() {
        return CUTOUT_MIPPED;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType translucent() {
        return TRANSLUCENT;
    }

    public static RenderType tripwire() {
        return TRIPWIRE;
    }

    public static RenderType entityCutout(ResourceLocation texture) {
        return ENTITY_CUTOUT.computeIfAbsent(texture, location -> create("entity_cutout",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, false,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_CUTOUT_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(NO_TRANSPARENCY).setLightmapState(LIGHTMAP).setOverlayState(OVERLAY)
                        .createCompositeState(true)));
    }

    public static RenderType entityTranslucentCull(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT_CULL.computeIfAbsent(texture, location -> create("entity_translucent_cull",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_CULL_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .setOverlayState(OVERLAY).createCompositeState(true)));
    }

    public static RenderType entityNoOutline(ResourceLocation texture) {
        return ENTITY_NO_OUTLINE.computeIfAbsent(texture, location -> create("entity_no_outline",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, false, true,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_NO_OUTLINE_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).setWriteMaskState(COLOR_WRITE)
                        .createCompositeState(false)));
    }

    public static RenderType entityTranslucent(ResourceLocation texture) {
        return ENTITY_TRANSLUCENT.computeIfAbsent(texture, location -> create("entity_translucent",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 1536, true, true,
                CompositeState.builder().setShaderState(RENDERTYPE_ENTITY_TRANSLUCENT_SHADER)
                        .setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setCullState(NO_CULL)
                        .setLightmapState(LIGHTMAP).setOverlayState(OVERLAY).createCompositeState(true)));
    }

    /**
     * Sets no shader state, unlike the game, which uses its text shader here.
     */
    public static RenderType textPolygonOffset(ResourceLocation texture) {
        return TEXT_POLYGON_OFFSET.computeIfAbsent(texture, location -> create("text_polygon_offset",
                DefaultVertexFormat.NEW_ENTITY, VertexFormat.Mode.QUADS, 786432, false, true,
                CompositeState.builder().setTextureState(new TextureStateShard(location, false, false))
                        .setTransparencyState(TRANSLUCENT_TRANSPARENCY).setLightmapState(LIGHTMAP)
                        .setLayeringState(POLYGON_OFFSET_LAYERING).createCompositeState(false)));
    }

    public static CompositeRenderType create(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
            boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
        return new CompositeRenderType(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload, state);
    }

    public VertexFormat format() {
        return format;
    }

    public VertexFormat.Mode mode() {
        return mode;
    }

    public int bufferSize() {
        return bufferSize;
    }

    public boolean affectsCrumbling() {
        return affectsCrumbling;
    }

    public boolean sortOnUpload() {
        return sortOnUpload;
    }

    public Optional<RenderType> outline() {
        return Optional.empty();
    }

    public boolean isOutline() {
        return false;
    }

    public static final class CompositeRenderType extends RenderType {
        private final CompositeState state;
        private Optional<RenderType> outline;
        private final boolean isOutline;

        CompositeRenderType(String name, VertexFormat format, VertexFormat.Mode mode, int bufferSize,
                boolean affectsCrumbling, boolean sortOnUpload, CompositeState state) {
            super(name, format, mode, bufferSize, affectsCrumbling, sortOnUpload,
                    () -> state.states.forEach(RenderStateShard::setupRenderState),
                    () -> state.states.forEach(RenderStateShard::clearRenderState));
            this.state = state;
            this.isOutline = state.outlineProperty == OutlineProperty.IS_OUTLINE;
            // Every outline-affecting type gets its own "_outline" type here, with the same
            // format, mode and buffer size, even when there is no texture. The game gives an empty
            // outline when the texture state has no texture. Otherwise it shares one outline type
            // per texture and cull state, with a position-colour-texture format, its outline
            // shader, no depth test and the outline target.
            this.outline = state.outlineProperty == OutlineProperty.AFFECTS_OUTLINE
                    ? Optional.of(create(name + "_outline", format, mode, bufferSize, false, false,
                            state.outlineCopy()))
                    : Optional.empty();
        }

        public CompositeState state() {
            return state;
        }

        @Override
        public Optional<RenderType> outline() {
            return outline;
        }

        @Override
        public boolean isOutline() {
            return isOutline;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + state + "]";
        }
    }

    enum OutlineProperty {
        NONE, IS_OUTLINE, AFFECTS_OUTLINE
    }

    public static final class CompositeState {
        final EmptyTextureStateShard textureState;
        private final ShaderStateShard shaderState;
        private final TransparencyStateShard transparencyState;
        private final DepthTestStateShard depthTestState;
        final CullStateShard cullState;
        private final LightmapStateShard lightmapState;
        private final OverlayStateShard overlayState;
        private final LayeringStateShard layeringState;
        private final OutputStateShard outputState;
        private final TexturingStateShard texturingState;
        private final WriteMaskStateShard writeMaskState;
        private final LineStateShard lineState;
        private final ColorLogicStateShard colorLogicState;
        final OutlineProperty outlineProperty;
        final List<RenderStateShard> states;

        CompositeState(CompositeStateBuilder b, OutlineProperty outlineProperty) {
            this.textureState = b.textureState;
            this.shaderState = b.shaderState;
            this.transparencyState = b.transparencyState;
            this.depthTestState = b.depthTestState;
            this.cullState = b.cullState;
            this.lightmapState = b.lightmapState;
            this.overlayState = b.overlayState;
            this.layeringState = b.layeringState;
            this.outputState = b.outputState;
            this.texturingState = b.texturingState;
            this.writeMaskState = b.writeMaskState;
            this.lineState = b.lineState;
            this.colorLogicState = b.colorLogicState;
            this.outlineProperty = outlineProperty;
            this.states = List.of(textureState, shaderState, transparencyState, depthTestState, cullState,
                    lightmapState, overlayState, layeringState, outputState, texturingState, writeMaskState,
                    colorLogicState, lineState);
        }

        CompositeState outlineCopy() {
            CompositeStateBuilder b = builder().setTextureState(textureState).setCullState(cullState)
                    .setDepthTestState(depthTestState).setOutputState(outputState);
            return new CompositeState(b, OutlineProperty.IS_OUTLINE);
        }

        public static CompositeStateBuilder builder() {
            return new CompositeStateBuilder();
        }

        @Override
        public String toString() {
            return "CompositeState" + states + ", outlineProperty=" + outlineProperty;
        }

        public static class CompositeStateBuilder {
            private EmptyTextureStateShard textureState = NO_TEXTURE;
            private ShaderStateShard shaderState = NO_SHADER;
            private TransparencyStateShard transparencyState = NO_TRANSPARENCY;
            private DepthTestStateShard depthTestState = LEQUAL_DEPTH_TEST;
            private CullStateShard cullState = CULL;
            private LightmapStateShard lightmapState = NO_LIGHTMAP;
            private OverlayStateShard overlayState = NO_OVERLAY;
            private LayeringStateShard layeringState = NO_LAYERING;
            private OutputStateShard outputState = MAIN_TARGET;
            private TexturingStateShard texturingState = DEFAULT_TEXTURING;
            private WriteMaskStateShard writeMaskState = COLOR_DEPTH_WRITE;
            private LineStateShard lineState = DEFAULT_LINE;
            private ColorLogicStateShard colorLogicState = NO_COLOR_LOGIC;

            public CompositeStateBuilder setTextureState(EmptyTextureStateShard textureState) {
                this.textureState = textureState;
                return this;
            }

            public CompositeStateBuilder setShaderState(ShaderStateShard shaderState) {
                this.shaderState = shaderState;
                return this;
            }

            public CompositeStateBuilder setTransparencyState(TransparencyStateShard transparencyState) {
                this.transparencyState = transparencyState;
                return this;
            }

            public CompositeStateBuilder setDepthTestState(DepthTestStateShard depthTestState) {
                this.depthTestState = depthTestState;
                return this;
            }

            public CompositeStateBuilder setCullState(CullStateShard cullState) {
                this.cullState = cullState;
                return this;
            }

            public CompositeStateBuilder setLightmapState(LightmapStateShard lightmapState) {
                this.lightmapState = lightmapState;
                return this;
            }

            public CompositeStateBuilder setOverlayState(OverlayStateShard overlayState) {
                this.overlayState = overlayState;
                return this;
            }

            public CompositeStateBuilder setLayeringState(LayeringStateShard layeringState) {
                this.layeringState = layeringState;
                return this;
            }

            public CompositeStateBuilder setOutputState(OutputStateShard outputState) {
                this.outputState = outputState;
                return this;
            }

            public CompositeStateBuilder setTexturingState(TexturingStateShard texturingState) {
                this.texturingState = texturingState;
                return this;
            }

            public CompositeStateBuilder setWriteMaskState(WriteMaskStateShard writeMaskState) {
                this.writeMaskState = writeMaskState;
                return this;
            }

            public CompositeStateBuilder setLineState(LineStateShard lineState) {
                this.lineState = lineState;
                return this;
            }

            public CompositeStateBuilder setColorLogicState(ColorLogicStateShard colorLogicState) {
                this.colorLogicState = colorLogicState;
                return this;
            }

            public CompositeState createCompositeState(boolean outline) {
                return new CompositeState(this, outline ? OutlineProperty.AFFECTS_OUTLINE : OutlineProperty.NONE);
            }
        }
    }
}

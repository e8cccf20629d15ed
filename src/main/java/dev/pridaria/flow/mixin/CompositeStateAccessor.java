/*
 * Exposes eleven private shards of a RenderType.CompositeState, including shader, texture,
 * transparency, depth test, write mask, layering, output and culling. This lets other code inspect
 * a composite state one shard at a time or reuse its shards. The line and color-logic shards are
 * read through CompositeStateExtraAccess.Access instead.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderType.CompositeState.class)
public interface CompositeStateAccessor {
    @Accessor("shaderState") RenderStateShard.ShaderStateShard bloodmarks$shaderState();

    @Accessor("transparencyState") RenderStateShard.TransparencyStateShard bloodmarks$transparencyState();

    @Accessor("depthTestState") RenderStateShard.DepthTestStateShard bloodmarks$depthTestState();

    @Accessor("lightmapState") RenderStateShard.LightmapStateShard bloodmarks$lightmapState();

    @Accessor("overlayState") RenderStateShard.OverlayStateShard bloodmarks$overlayState();

    @Accessor("texturingState") RenderStateShard.TexturingStateShard bloodmarks$texturingState();

    @Accessor("writeMaskState") RenderStateShard.WriteMaskStateShard bloodmarks$writeMaskState();

    /**
     * Typed as EmptyTextureStateShard, the common base of the texture shards, so any kind of
     * texture shard is returned through it.
     */
    @Accessor("textureState") RenderStateShard.EmptyTextureStateShard bloodmarks$textureState();

    @Accessor("layeringState") RenderStateShard.LayeringStateShard bloodmarks$layeringState();

    @Accessor("outputState") RenderStateShard.OutputStateShard bloodmarks$outputState();

    @Accessor("cullState") RenderStateShard.CullStateShard bloodmarks$cullState();
}

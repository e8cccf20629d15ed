/*
 * Calls the shard's cutoutTexture method, which gives the texture location that the state binds,
 * or an empty Optional when it names none.
 */
package dev.pridaria.flow.mixin;

import java.util.Optional;

import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.resources.ResourceLocation;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(RenderStateShard.EmptyTextureStateShard.class)
public interface TextureStateAccessor {
    @Invoker("cutoutTexture") Optional<ResourceLocation> bloodmarks$texture();
}

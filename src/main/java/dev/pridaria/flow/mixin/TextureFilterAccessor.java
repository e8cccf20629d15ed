/*
 * Reads the blur and mipmap flags of a texture state shard, the filtering settings that go with
 * its texture.
 */
package dev.pridaria.flow.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(targets = "net.minecraft.client.renderer.RenderStateShard$TextureStateShard")
public interface TextureFilterAccessor {
    @Accessor("blur") boolean bloodmarks$blur();

    @Accessor("mipmap") boolean bloodmarks$mipmap();
}

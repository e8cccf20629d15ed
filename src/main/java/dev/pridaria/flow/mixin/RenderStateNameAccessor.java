/*
 * Reads the private name of any render state shard, such as a render type, so code can identify
 * shards by it.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.client.renderer.RenderStateShard;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(RenderStateShard.class)
public interface RenderStateNameAccessor {
    @Accessor("name") String bloodmarks$name();
}

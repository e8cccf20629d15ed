/*
 * Exposes BufferBuilder's vertices count for reading and its reset method for calling, both
 * through a cast to this interface.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(BufferBuilder.class) public interface PigmentBufferBuilderAccessor {
    @Accessor("vertices") int bloodmarks$pigmentVertices();
    @Invoker("reset") void bloodmarks$pigmentReset();
}

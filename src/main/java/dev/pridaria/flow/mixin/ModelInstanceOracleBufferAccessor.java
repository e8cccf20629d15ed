/*
 * Gives read access to two BufferBuilder fields, the int renderedBufferCount and the backing
 * ByteBuffer named buffer, through a cast to this interface.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;

import java.nio.ByteBuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface ModelInstanceOracleBufferAccessor {

    @Accessor("renderedBufferCount") int bloodmarks$oracleRenderedBufferCount();

    @Accessor("buffer") ByteBuffer bloodmarks$oracleFinalBuffer();
}

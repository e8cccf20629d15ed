/*
 * Reads three private BufferBuilder fields: the number of vertices written, the raw vertex pointer
 * and the vertex format.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexFormat;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(BufferBuilder.class)
public interface BufferBuilderVertexAccessor {
    @Accessor("vertices") int bloodmarks$vertices();

    @Accessor("vertexPointer") long bloodmarks$vertexPointer();

    @Accessor("format") VertexFormat bloodmarks$format();
}

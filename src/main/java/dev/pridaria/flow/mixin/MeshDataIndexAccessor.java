/*
 * Gives write access to MeshData's index buffer, letting other code put its own sorted index data
 * in place of the mesh's existing one.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MeshData.class)
public interface MeshDataIndexAccessor {
    @Accessor("indexBuffer") void bloodmarks$setSortedIndexBuffer(ByteBufferBuilder.Result result);
}

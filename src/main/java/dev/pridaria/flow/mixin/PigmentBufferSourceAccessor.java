/*
 * Exposes the buffer source's fixedBuffers map, the ordered mapping from render types to their own
 * byte buffers, so other code can look them up or enumerate them.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;

import java.util.SequencedMap;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(MultiBufferSource.BufferSource.class)
public interface PigmentBufferSourceAccessor {
    @Accessor("fixedBuffers") SequencedMap<RenderType, ByteBufferBuilder> bloodmarks$pigmentFixedBuffers();
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.LinkedHashMap;

public class RenderBuffers {
    private final LinkedHashMap<RenderType, ByteBufferBuilder> fixedBuffers = new LinkedHashMap<>();
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(new ByteBufferBuilder(786432), fixedBuffers);

    /** A buffer of its own for this render type, as the game makes for those RegisterRenderBuffersEvent names. */
    public void addFixedBuffer(RenderType type) {
        fixedBuffers.putIfAbsent(type, new ByteBufferBuilder(1536));
    }

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import java.util.LinkedHashMap;

public class RenderBuffers {
    private final MultiBufferSource.BufferSource bufferSource =
            new MultiBufferSource.BufferSource(new ByteBufferBuilder(786432), new LinkedHashMap<>());

    public MultiBufferSource.BufferSource bufferSource() {
        return bufferSource;
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.HashMap;
import java.util.Map;
import java.util.SequencedMap;

/**
 * Gives one vertex builder per render type: fixed types own a byte buffer, others share one, and a
 * new shared type ends the previous batch. Ending a batch builds, sorts if asked, draws under the
 * type's state and records a copy in drawn.
 */
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    class BufferSource implements MultiBufferSource {
        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();
        protected RenderType lastSharedType;
        /** Each batch drawn since the frame began, its vertices kept as written (there is no GPU to show them). */
        public final List<Drawn> drawn = new ArrayList<>();

        public BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            BufferBuilder builder = startedBuilders.get(type);
            if (builder != null) return builder;
            ByteBufferBuilder bytes = fixedBuffers.get(type);
            if (bytes == null) {
                if (lastSharedType != null) endBatch(lastSharedType);
                bytes = sharedBuffer;
                lastSharedType = type;
            }
            builder = new BufferBuilder(bytes, type.mode(), type.format());
            startedBuilders.put(type, builder);
            return builder;
        }

        public void endLastBatch() {
            if (lastSharedType != null) {
                endBatch(lastSharedType);
                lastSharedType = null;
            }
        }

        public void endBatch() {
            endLastBatch();
            for (RenderType type : new ArrayList<>(fixedBuffers.keySet())) endBatch(type);
            for (RenderType type : new ArrayList<>(startedBuilders.keySet())) endBatch(type);
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (builder != null) endBatch(type, builder);
            if (type == lastSharedType) lastSharedType = null;
        }

        private void endBatch(RenderType type, BufferBuilder builder) {
            MeshData mesh = builder.build();
            if (mesh != null) {
                if (type.sortOnUpload()) {
                    mesh.sortQuads(fixedBuffers.getOrDefault(type, sharedBuffer), RenderSystem.getVertexSorting());
                }
                type.setupRenderState();
                ByteBuffer vertices = mesh.vertexBuffer();
                // Copied because the shared buffer is cleared for reuse.
                drawn.add(new Drawn(type, mesh.drawState(),
                        ByteBuffer.allocate(vertices.remaining()).order(vertices.order()).put(vertices.duplicate()).flip()));
                com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
                type.clearRenderState();
            }
            if (type == lastSharedType) sharedBuffer.clear();
        }
    }

    record Drawn(RenderType type, MeshData.DrawState state, ByteBuffer vertices) {
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;
import org.joml.Vector3f;
import org.lwjgl.system.MemoryUtil;

public class MeshData implements AutoCloseable {
    private final ByteBufferBuilder.Result vertexBuffer;
    private ByteBufferBuilder.Result indexBuffer;
    private final DrawState drawState;

    public MeshData(ByteBufferBuilder.Result vertexBuffer, DrawState drawState) {
        this.vertexBuffer = vertexBuffer;
        this.drawState = drawState;
    }

    public ByteBuffer vertexBuffer() {
        return vertexBuffer.byteBuffer();
    }

    public DrawState drawState() {
        return drawState;
    }

    /** Orders the quads by their centres and writes the index buffer in that order; null for other modes. */
    public SortState sortQuads(ByteBufferBuilder buffer, VertexSorting sorting) {
        if (drawState.mode() != VertexFormat.Mode.QUADS) return null;
        ByteBuffer vertices = vertexBuffer();
        int size = drawState.format().getVertexSize();
        int position = drawState.format().getOffset(VertexFormatElement.POSITION);
        Vector3f[] centroids = new Vector3f[drawState.vertexCount() / 4];
        for (int quad = 0; quad < centroids.length; quad++) {
            int first = quad * 4 * size + position;
            int third = first + 2 * size;
            centroids[quad] = new Vector3f((vertices.getFloat(first) + vertices.getFloat(third)) / 2.0F,
                    (vertices.getFloat(first + 4) + vertices.getFloat(third + 4)) / 2.0F,
                    (vertices.getFloat(first + 8) + vertices.getFloat(third + 8)) / 2.0F);
        }
        SortState state = new SortState(centroids, drawState.indexType());
        indexBuffer = state.buildSortedIndexBuffer(buffer, sorting);
        return state;
    }

    @Override
    public void close() {
        // This releases no memory here, because the stub Result.close is empty. The game's
        // MeshData frees its buffers on close.
        vertexBuffer.close();
        if (indexBuffer != null) indexBuffer.close();
    }

    public record DrawState(VertexFormat format, int vertexCount, int indexCount, VertexFormat.Mode mode,
            VertexFormat.IndexType indexType) {
    }

    public record SortState(Vector3f[] centroids, VertexFormat.IndexType indexType) {
        /** Six indices per quad, (0, 1, 2) and (2, 3, 0), quads in the sorting's order. */
        public ByteBufferBuilder.Result buildSortedIndexBuffer(ByteBufferBuilder buffer, VertexSorting sorting) {
            int[] order = sorting.sort(centroids);
            long pointer = buffer.reserve(order.length * 6 * indexType.bytes);
            for (int quad : order) {
                for (int corner : new int[] {0, 1, 2, 2, 3, 0}) {
                    if (indexType == VertexFormat.IndexType.SHORT) {
                        MemoryUtil.memPutShort(pointer, (short) (quad * 4 + corner));
                    } else {
                        MemoryUtil.memPutInt(pointer, quad * 4 + corner);
                    }
                    pointer += indexType.bytes;
                }
            }
            return buffer.build();
        }
    }
}

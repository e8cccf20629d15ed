/*
 * Replaces the index buffer of a large quad mesh with one whose quads follow StableDistanceSort's
 * distance-to-origin order, in place of the vanilla sort. sortOwnQuads first checks the mesh: it
 * must be an own overlay of NEW_ENTITY quads, with positions first and a SHORT or INT index type.
 * It then reads the vertex floats to get the quad order and passes that order to writeIndices,
 * which writes six indices per quad into the given builder. The built result is set on the mesh
 * through MeshDataIndexAccessor; a false return means nothing changed and the caller's own sorting
 * still applies.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.MeshData;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormatElement;
import com.mojang.blaze3d.vertex.VertexSorting;

import dev.pridaria.flow.geometry.StableDistanceSort;
import dev.pridaria.flow.mixin.MeshDataIndexAccessor;

import org.lwjgl.system.MemoryUtil;

public final class ModelOverlayIndices {
    /**
     * Meshes with fewer quads than this are left to vanilla sorting.
     */
    private static final int MIN_SCALAR_QUADS = 256;

    private ModelOverlayIndices() {
    }

    /** @return {@code true} when the quads were sorted here and the mesh's index buffer was replaced */
    public static boolean sortOwnQuads(MeshData mesh, ByteBufferBuilder indexBuffer, boolean ownOverlay,
            VertexSorting vanillaSort) {
        // Only overlays that vanilla would sort by distance to origin are taken over; any other
        // sorting keeps its own path.
        if (!ownOverlay || vanillaSort != VertexSorting.DISTANCE_TO_ORIGIN) {
            return false;
        }
        MeshData.DrawState draw = mesh.drawState();
        // Integer division; a vertex count that isn't a multiple of four, such as 1030, gives 257
        // quads but is rejected by the remainder check below.
        int quads = draw.vertexCount() / 4;
        if (draw.mode() != VertexFormat.Mode.QUADS
                || draw.format() != DefaultVertexFormat.NEW_ENTITY
                || draw.vertexCount() % 4 != 0
                || quads < MIN_SCALAR_QUADS
                || !StableDistanceSort.supports(quads)) {
            return false;
        }
        // Vertex size in floats, since the sort reads the vertex buffer as a float view; a
        // position at offset 0 with at least three floats lets x, y and z be read from the start
        // of each vertex.
        int stride = draw.format().getVertexSize() / Float.BYTES;
        int positionOffset = draw.format().getOffset(VertexFormatElement.POSITION);
        // writeIndices handles only 16-bit and 32-bit indices.
        if (positionOffset != 0 || stride < 3
                || (draw.indexType() != VertexFormat.IndexType.SHORT
                && draw.indexType() != VertexFormat.IndexType.INT)) {
            return false;
        }
        // Returns quad numbers in draw order; each is turned back into vertex indices below.
        int[] primitives = StableDistanceSort.distanceToOrigin(mesh.vertexBuffer().asFloatBuffer(),
                quads, stride, positionOffset);
        ByteBufferBuilder.Result result = writeIndices(indexBuffer, draw.indexType(), primitives);
        ((MeshDataIndexAccessor) (Object) mesh).bloodmarks$setSortedIndexBuffer(result);
        return true;
    }

    private static ByteBufferBuilder.Result writeIndices(ByteBufferBuilder indexBuffer,
            VertexFormat.IndexType indexType, int[] primitives) {
        // Bytes needed are six indices per quad times the index width, e.g. 300 quads of SHORT
        // indices reserve 300 * 6 * 2 = 3600 bytes.
        long pointer = indexBuffer.reserve(
                primitives.length * VertexFormat.Mode.QUADS.indexCount(4) * indexType.bytes);
        if (indexType == VertexFormat.IndexType.SHORT) {
            for (int primitive : primitives) {
                // Each quad becomes triangles (v0, v1, v2) and (v2, v3, v0); quad 5 writes 20, 21,
                // 22, 22, 23, 20.
                int base = primitive * 4;
                MemoryUtil.memPutShort(pointer, (short) base);
                pointer += 2;
                MemoryUtil.memPutShort(pointer, (short) (base + 1));
                pointer += 2;
                MemoryUtil.memPutShort(pointer, (short) (base + 2));
                pointer += 2;
                MemoryUtil.memPutShort(pointer, (short) (base + 2));
                pointer += 2;
                MemoryUtil.memPutShort(pointer, (short) (base + 3));
                pointer += 2;
                MemoryUtil.memPutShort(pointer, (short) base);
                pointer += 2;
            }
        } else {
            for (int primitive : primitives) {
                int base = primitive * 4;
                MemoryUtil.memPutInt(pointer, base);
                pointer += 4;
                MemoryUtil.memPutInt(pointer, base + 1);
                pointer += 4;
                MemoryUtil.memPutInt(pointer, base + 2);
                pointer += 4;
                MemoryUtil.memPutInt(pointer, base + 2);
                pointer += 4;
                MemoryUtil.memPutInt(pointer, base + 3);
                pointer += 4;
                MemoryUtil.memPutInt(pointer, base);
                pointer += 4;
            }
        }
        // Building hands back the written span, which the caller installs on the mesh.
        return indexBuffer.build();
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.nio.ByteBuffer;

public class BufferBuilder implements VertexConsumer {
    private final ByteBufferBuilder buffer;
    private final VertexFormat.Mode mode;
    private final VertexFormat format;
    private int vertices;
    private long vertexPointer = -1L;
    private boolean building = true;

    public BufferBuilder(ByteBufferBuilder buffer, VertexFormat.Mode mode, VertexFormat format) {
        this.buffer = buffer;
        this.mode = mode;
        this.format = format;
    }

    private void put(VertexFormatElement element, Number a, Number b, Number c, Number d) {
        if (vertexPointer < 0 || !format.contains(element)) return;
        ByteBuffer bytes = buffer.buffer();
        int at = (int) vertexPointer + format.getOffset(element);
        Number[] values = {a, b, c, d};
        for (int i = 0; i < element.count(); i++) {
            switch (element.type()) {
                case FLOAT -> bytes.putFloat(at + i * 4, values[i].floatValue());
                case UBYTE, BYTE -> bytes.put(at + i, values[i].byteValue());
                case USHORT, SHORT -> bytes.putShort(at + i * 2, values[i].shortValue());
                case UINT, INT -> bytes.putInt(at + i * 4, values[i].intValue());
            }
        }
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        // Unlike the game's BufferBuilder, starting a vertex here never checks that the previous
        // vertex got every element of its format. Elements left unset keep the buffer's existing
        // bytes.
        if (!building) throw new IllegalStateException("Not building!");
        vertexPointer = buffer.grow(format.getVertexSize());
        vertices++;
        put(VertexFormatElement.POSITION, x, y, z, 0);
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        put(VertexFormatElement.COLOR, r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        put(VertexFormatElement.UV0, u, v, 0, 0);
        return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
        put(VertexFormatElement.UV1, u, v, 0, 0);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        put(VertexFormatElement.UV2, u, v, 0, 0);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        put(VertexFormatElement.NORMAL, (byte) (x * 127.0F), (byte) (y * 127.0F), (byte) (z * 127.0F), 0);
        return this;
    }

    public MeshData build() {
        if (!building) throw new IllegalStateException("Not building!");
        building = false;
        vertexPointer = -1L;
        if (vertices == 0) return null;
        ByteBufferBuilder.Result result = buffer.build();
        if (result == null) return null;
        int indices = mode.indexCount(vertices);
        return new MeshData(result, new MeshData.DrawState(format, vertices, indices, mode,
                VertexFormat.IndexType.least(vertices)));
    }

    private void reset() {
        vertices = 0;
        vertexPointer = -1L;
    }
}

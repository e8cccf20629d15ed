// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public record VertexFormatElement(int id, int index, Type type, int count) {
    public static final VertexFormatElement POSITION = new VertexFormatElement(0, 0, Type.FLOAT, 3);
    public static final VertexFormatElement COLOR = new VertexFormatElement(1, 0, Type.UBYTE, 4);
    public static final VertexFormatElement UV0 = new VertexFormatElement(2, 0, Type.FLOAT, 2);
    public static final VertexFormatElement UV1 = new VertexFormatElement(3, 1, Type.SHORT, 2);
    public static final VertexFormatElement UV2 = new VertexFormatElement(4, 2, Type.SHORT, 2);
    public static final VertexFormatElement NORMAL = new VertexFormatElement(5, 0, Type.BYTE, 3);

    public int byteSize() {
        return type.size() * count;
    }

    public enum Type {
        FLOAT(4), UBYTE(1), BYTE(1), USHORT(2), SHORT(2), UINT(4), INT(4);

        private final int size;

        Type(int size) {
            this.size = size;
        }

        public int size() {
            return size;
        }
    }
}

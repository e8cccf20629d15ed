// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class VertexFormat {
    private final List<VertexFormatElement> elements;
    private final int[] offsets;
    private final int vertexSize;

    public VertexFormat(List<VertexFormatElement> elements) {
        this.elements = List.copyOf(elements);
        this.offsets = new int[elements.size()];
        int at = 0;
        for (int i = 0; i < elements.size(); i++) {
            offsets[i] = at;
            at += elements.get(i).byteSize();
        }
        this.vertexSize = at;
    }

    public int getVertexSize() {
        return vertexSize;
    }

    public boolean contains(VertexFormatElement element) {
        return elements.contains(element);
    }

    public int getOffset(VertexFormatElement element) {
        int i = elements.indexOf(element);
        return i < 0 ? -1 : offsets[i];
    }

    public enum Mode {
        TRIANGLES, QUADS;

        public int indexCount(int vertices) {
            return this == QUADS ? vertices / 4 * 6 : vertices;
        }
    }

    public enum IndexType {
        SHORT(2), INT(4);

        public final int bytes;

        IndexType(int bytes) {
            this.bytes = bytes;
        }

        public static IndexType least(int indexCount) {
            return (indexCount & 0xFFFF0000) != 0 ? INT : SHORT;
        }
    }
}

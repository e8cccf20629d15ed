// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import java.util.List;

public class DefaultVertexFormat {
    public static final VertexFormat BLOCK = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV2, VertexFormatElement.NORMAL));
    public static final VertexFormat NEW_ENTITY = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.COLOR, VertexFormatElement.UV0, VertexFormatElement.UV1, VertexFormatElement.UV2,
            VertexFormatElement.NORMAL));
    public static final VertexFormat PARTICLE = new VertexFormat(List.of(VertexFormatElement.POSITION,
            VertexFormatElement.UV0, VertexFormatElement.COLOR, VertexFormatElement.UV2));
}

package dev.pridaria.flow.compat.epic;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.CompositeTextureConsumer;

import yesman.epicfight.api.client.model.Mesh;

/** Routes composite texture consumers through a drawing function that emits packed vertex colours. */
public final class EpicCompositeVertices {
    /**
     * Packs the float channels into one ARGB int. The cast truncates, so 0.5 becomes 127 (0x7F);
     * channels are expected in 0..1.
     */
    private static final Mesh.DrawingFunction PACKED =
            (target, x, y, z, nx, ny, nz, light, r, g, b, a, u, v, overlay) -> target
                    .addVertex(x, y, z,
                            ((int) (a * 255.0F) << 24)
                                    | ((int) (r * 255.0F) << 16)
                                    | ((int) (g * 255.0F) << 8)
                                    | (int) (b * 255.0F),
                            u, v, overlay, light, nx, ny, nz);

    private EpicCompositeVertices() {
    }

    /** Returns the packed path for composite texture consumers on the new-entity path, otherwise the native drawing. */
    public static Object drawing(VertexConsumer target, Object nativeDrawing) {
        // The swap happens only when both conditions hold. Any other consumer or drawing function
        // is returned exactly as passed in.
        return target instanceof CompositeTextureConsumer && nativeDrawing == Mesh.DrawingFunction.NEW_ENTITY
                ? PACKED
                : nativeDrawing;
    }
}

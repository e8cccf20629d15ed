// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.VertexConsumer;

public interface Mesh {
    @FunctionalInterface
    interface DrawingFunction {
        DrawingFunction NEW_ENTITY = (target, x, y, z, nx, ny, nz, light, r, g, b, a, u, v, overlay) ->
                target.addVertex(x, y, z, channel(a) << 24 | channel(r) << 16 | channel(g) << 8 | channel(b),
                        u, v, overlay, light, nx, ny, nz);

        void draw(VertexConsumer target, float x, float y, float z, float nx, float ny, float nz, int light,
                float r, float g, float b, float a, float u, float v, int overlay);

        private static int channel(float value) {
            return Math.round(Math.max(0.0F, Math.min(1.0F, value)) * 255.0F);
        }
    }
}

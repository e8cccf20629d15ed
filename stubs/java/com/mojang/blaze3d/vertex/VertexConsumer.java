// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.block.model.BakedQuad;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;

public interface VertexConsumer {
    VertexConsumer addVertex(float x, float y, float z);

    VertexConsumer setColor(int r, int g, int b, int a);

    VertexConsumer setUv(float u, float v);

    VertexConsumer setUv1(int u, int v);

    VertexConsumer setUv2(int u, int v);

    VertexConsumer setNormal(float x, float y, float z);

    default void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
            float nx, float ny, float nz) {
        addVertex(x, y, z);
        setColor(color);
        setUv(u, v);
        setOverlay(overlay);
        setLight(light);
        setNormal(nx, ny, nz);
    }

    default VertexConsumer setColor(float r, float g, float b, float a) {
        return setColor((int) (r * 255.0F), (int) (g * 255.0F), (int) (b * 255.0F), (int) (a * 255.0F));
    }

    default VertexConsumer setColor(int argb) {
        return setColor(argb >> 16 & 255, argb >> 8 & 255, argb & 255, argb >>> 24);
    }

    default VertexConsumer setLight(int packed) {
        return setUv2(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default VertexConsumer setOverlay(int packed) {
        return setUv1(packed & 0xFFFF, packed >> 16 & 0xFFFF);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
            int overlay) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, r, g, b, a,
                new int[] {light, light, light, light}, overlay, false);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
            int overlay, boolean readExistingColor) {
        putBulkData(pose, quad, new float[] {1.0F, 1.0F, 1.0F, 1.0F}, r, g, b, a,
                new int[] {light, light, light, light}, overlay, readExistingColor);
    }

    default void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float r, float g, float b,
            float a, int[] lights, int overlay, boolean readAlpha) {
        int[] data = quad.getVertices();
        int stride = data.length / 4;
        Matrix4f matrix = pose.pose();
        Matrix3f normalMatrix = pose.normal();
        Vector3f face = quad.getDirection() == null ? new Vector3f(0.0F, 1.0F, 0.0F)
                : new Vector3f(quad.getDirection().getStepX(), quad.getDirection().getStepY(),
                        quad.getDirection().getStepZ());
        Vector3f normal = normalMatrix.transform(face);
        for (int i = 0; i < 4 && stride >= 6; i++) {
            int at = i * stride;
            float x = Float.intBitsToFloat(data[at]);
            float y = Float.intBitsToFloat(data[at + 1]);
            float z = Float.intBitsToFloat(data[at + 2]);
            // The vertex's own red, green and blue always scale the result here, and the flag
            // affects only alpha. The game's version reads the stored color only when
            // readExistingColor is set.
            int color = data[at + 3];
            float scale = brightness[i];
            float cr = (color & 255) / 255.0F * scale * r;
            float cg = (color >> 8 & 255) / 255.0F * scale * g;
            float cb = (color >> 16 & 255) / 255.0F * scale * b;
            float ca = readAlpha ? (color >>> 24) / 255.0F * a : a;
            Vector4f p = matrix.transform(new Vector4f(x, y, z, 1.0F));
            int packed = ((int) (ca * 255.0F) & 255) << 24 | ((int) (cr * 255.0F) & 255) << 16
                    | ((int) (cg * 255.0F) & 255) << 8 | ((int) (cb * 255.0F) & 255);
            addVertex(p.x(), p.y(), p.z(), packed, Float.intBitsToFloat(data[at + 4]),
                    Float.intBitsToFloat(data[at + 5]), overlay, lights[i], normal.x(), normal.y(), normal.z());
        }
    }
}

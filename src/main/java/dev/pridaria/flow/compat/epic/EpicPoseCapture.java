package dev.pridaria.flow.compat.epic;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.PortVertexConsumer;
import dev.pridaria.flow.geometry.ModelPoseBuffer;

// Forwards every vertex to the target while recording position, UV and normal into the pose buffer.
final class EpicPoseCapture extends PortVertexConsumer {
    final ModelPoseBuffer pose = new ModelPoseBuffer();
    VertexConsumer target;
    private float x;
    private float y;
    private float z;
    private float u;
    private float v;
    private float nx;
    private float ny;
    private float nz;
    private boolean pending;

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
        finish();
        target.addVertex(x, y, z);
        pending = true;
        this.x = x;
        this.y = y;
        this.z = z;
        return this;
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
        target.setColor(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
        target.setUv(u, v);
        this.u = u;
        this.v = v;
        return this;
    }

    /**
     * Integer UV pairs and colours are forwarded but not recorded.
     */
    @Override
    public VertexConsumer setUv1(int u, int v) {
        target.setUv1(u, v);
        return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
        target.setUv2(u, v);
        return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
        target.setNormal(x, y, z);
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    /**
     * The bulk path forwards and appends directly without updating the per-element fields.
     */
    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
        finish();
        target.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        pose.append(x, y, z, u, v, nx, ny, nz);
    }

    /**
     * Appends the vertex begun last, using the last position, UV and normal seen: a vertex ends where
     * the next one begins, or here. These fields persist, so a vertex that skips an element reuses the
     * previous vertex's value.
     */
    void finish() {
        if (!pending) return;
        pending = false;
        pose.append(x, y, z, u, v, nx, ny, nz);
    }

    /**
     * Leaves target null, so a new target must be set before any further vertex call.
     */
    void clear() {
        target = null;
        pending = false;
        pose.reset();
    }
}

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

    @Override
    public VertexConsumer m_5483_(double x, double y, double z) {
        target.m_5483_(x, y, z);
        this.x = (float) x;
        this.y = (float) y;
        this.z = (float) z;
        return this;
    }

    @Override
    public VertexConsumer m_6122_(int r, int g, int b, int a) {
        target.m_6122_(r, g, b, a);
        return this;
    }

    @Override
    public VertexConsumer m_7421_(float u, float v) {
        target.m_7421_(u, v);
        this.u = u;
        this.v = v;
        return this;
    }

    /**
     * Integer UV pairs and colours are forwarded but not recorded.
     */
    @Override
    public VertexConsumer m_7122_(int u, int v) {
        target.m_7122_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_7120_(int u, int v) {
        target.m_7120_(u, v);
        return this;
    }

    @Override
    public VertexConsumer m_5601_(float x, float y, float z) {
        target.m_5601_(x, y, z);
        nx = x;
        ny = y;
        nz = z;
        return this;
    }

    /**
     * Appends once per vertex using the last position, UV and normal seen. These fields persist,
     * so a vertex that skips an element reuses the previous vertex's value.
     */
    @Override
    public void m_5752_() {
        target.m_5752_();
        pose.append(x, y, z, u, v, nx, ny, nz);
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        target.m_7404_(r, g, b, a);
    }

    @Override
    public void m_141991_() {
        target.m_141991_();
    }

    /**
     * The bulk path forwards and appends directly without updating the per-element fields.
     */
    @Override
    public void m_5954_(float x, float y, float z, float r, float g, float b, float a, float u, float v,
            int overlay, int light, float nx, float ny, float nz) {
        target.m_5954_(x, y, z, r, g, b, a, u, v, overlay, light, nx, ny, nz);
        pose.append(x, y, z, u, v, nx, ny, nz);
    }

    /**
     * Leaves target null, so a new target must be set before any further vertex call.
     */
    void clear() {
        target = null;
        pose.reset();
    }
}

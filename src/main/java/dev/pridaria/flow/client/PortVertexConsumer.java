package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

// default implementations of consumer methods: the default colour calls are
// ignored or passed on as a plain colour
public abstract class PortVertexConsumer implements VertexConsumer {
    @Override
    public void m_5752_() {
    }

    @Override
    public void m_7404_(int r, int g, int b, int a) {
        // The default-colour overload is passed on unchanged to m_6122_.
        m_6122_(r, g, b, a);
    }

    @Override
    public void m_141991_() {
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

import net.minecraft.client.renderer.ShaderInstance;
import org.joml.Matrix4f;

public class VertexBuffer implements AutoCloseable {
    private final Usage usage;
    private VertexFormat format;
    private VertexFormat.Mode mode;
    private int indexCount;
    private MeshData.DrawState uploaded;

    public VertexBuffer(Usage usage) {
        this.usage = usage;
    }

    public void bind() {
    }

    public static void unbind() {
    }

    public void upload(MeshData mesh) {
        MeshData.DrawState state = mesh.drawState();
        format = state.format();
        mode = state.mode();
        indexCount = state.indexCount();
        uploaded = state;
        mesh.close();
    }

    /** Recorded as BufferUploader records a draw: nothing reaches a GPU. */
    public void drawWithShader(Matrix4f modelView, Matrix4f projection, ShaderInstance shader) {
        if (uploaded != null) BufferUploader.DRAWN.add(new BufferUploader.Drawn(shader == null ? null : shader.getName(), uploaded));
    }

    @Override
    public void close() {
        format = null;
        mode = null;
        indexCount = 0;
        uploaded = null;
    }

    public enum Usage {
        STATIC
    }
}

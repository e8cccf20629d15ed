// Stand-in: a plain replacement for the game class of this name, written from the mod's callers. Nothing reaches a
// GPU: each mesh drawn is recorded with the shader set for it and its draw state (format, vertex count, mode), in
// order, then released.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.systems.RenderSystem;

public class BufferUploader {
    /** A mesh drawn: the name of the shader it was drawn with (null when none was set), and its draw state. */
    public record Drawn(String shader, MeshData.DrawState state) {
    }

    /** Every mesh drawn so far. */
    public static final List<Drawn> DRAWN = Collections.synchronizedList(new ArrayList<>());

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(new Drawn(RenderSystem.getShader() == null ? null : RenderSystem.getShader().getName(), mesh.drawState()));
        mesh.close();
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers. Nothing reaches a
// GPU: each mesh drawn is recorded by its draw state (format, vertex count, mode), in order, then released.
package com.mojang.blaze3d.vertex;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BufferUploader {
    /** The draw state of every mesh drawn so far. */
    public static final List<MeshData.DrawState> DRAWN = Collections.synchronizedList(new ArrayList<>());

    public static void drawWithShader(MeshData mesh) {
        DRAWN.add(mesh.drawState());
        mesh.close();
    }
}

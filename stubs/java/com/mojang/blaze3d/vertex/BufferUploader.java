// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.vertex;

public class BufferUploader {
    public static void drawWithShader(MeshData mesh) {
        mesh.close();
    }
}

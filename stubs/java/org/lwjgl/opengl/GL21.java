// Stand-in: a plain replacement for the LWJGL OpenGL class of this name, written from the mod's callers.
package org.lwjgl.opengl;

public final class GL21 {
    public static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    public static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;

    private GL21() {
    }
}

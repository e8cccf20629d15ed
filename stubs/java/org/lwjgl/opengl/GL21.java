// Stand-in: a plain replacement for LWJGL's class of this name (OpenGL 2.1 constants), written from the mod's callers.
package org.lwjgl.opengl;

public class GL21 {
    public static final int GL_PIXEL_UNPACK_BUFFER = 0x88EC;
    public static final int GL_PIXEL_UNPACK_BUFFER_BINDING = 0x88EF;
}

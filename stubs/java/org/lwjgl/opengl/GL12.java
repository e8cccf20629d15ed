// Stand-in: a plain replacement for LWJGL's class of this name (OpenGL 1.2 constants), written from the mod's callers.
package org.lwjgl.opengl;

public class GL12 {
    public static final int GL_CLAMP_TO_EDGE = 0x812F;
    public static final int GL_TEXTURE_MAX_LEVEL = 0x813D;
    public static final int GL_UNSIGNED_INT_8_8_8_8_REV = 0x8367;
}

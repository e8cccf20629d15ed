// Stand-in: a plain replacement for the LWJGL OpenGL class of this name, written from the mod's callers.
package org.lwjgl.opengl;

public final class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    private GL13() {
    }
}

// Stand-in: a plain replacement for LWJGL's class of this name (OpenGL 1.3), written from the mod's callers: the
// active unit is kept, nothing else happens.
package org.lwjgl.opengl;

public class GL13 {
    public static final int GL_TEXTURE0 = 0x84C0;
    public static final int GL_ACTIVE_TEXTURE = 0x84E0;

    public static void glActiveTexture(int texture) {
        GL11.STATE.put(GL_ACTIVE_TEXTURE, texture);
    }
}

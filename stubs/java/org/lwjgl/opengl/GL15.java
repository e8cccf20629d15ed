// Stand-in: a plain replacement for LWJGL's class of this name (OpenGL 1.5), written from the mod's callers: the
// pixel unpack binding is kept, nothing else happens.
package org.lwjgl.opengl;

public class GL15 {
    public static void glBindBuffer(int target, int buffer) {
        if (target == GL21.GL_PIXEL_UNPACK_BUFFER) GL11.STATE.put(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING, buffer);
    }
}

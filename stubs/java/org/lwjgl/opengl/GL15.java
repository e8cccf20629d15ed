// Stand-in: a plain replacement for the LWJGL OpenGL class of this name, written from the mod's callers.
package org.lwjgl.opengl;

public final class GL15 {
    private GL15() {
    }

    /** Keeps the buffer bound to the pixel unpack target, where glGetInteger reads it back. */
    public static void glBindBuffer(int target, int buffer) {
        if (target == GL21.GL_PIXEL_UNPACK_BUFFER) {
            synchronized (GL11.class) {
                GL11.STATE.put(GL21.GL_PIXEL_UNPACK_BUFFER_BINDING, buffer);
            }
        }
    }
}

// Stand-in: a plain replacement for the LWJGL OpenGL class of this name, written from the mod's callers. There is no
// GL context: what is set is kept and read back, textures hold no pixels, nothing is drawn.
package org.lwjgl.opengl;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_TEXTURE_2D = 0xDE1;
    public static final int GL_TEXTURE_WIDTH = 0x1000;
    public static final int GL_TEXTURE_HEIGHT = 0x1001;
    public static final int GL_UNPACK_SWAP_BYTES = 0xCF0;
    public static final int GL_UNPACK_ROW_LENGTH = 0xCF2;
    public static final int GL_UNPACK_SKIP_ROWS = 0xCF3;
    public static final int GL_UNPACK_SKIP_PIXELS = 0xCF4;
    public static final int GL_UNPACK_ALIGNMENT = 0xCF5;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    /** The state set so far, by its name; GL's initial unpack alignment is 4, every other value starts at 0. */
    static final Map<Integer, Integer> STATE = new HashMap<>(Map.of(GL_UNPACK_ALIGNMENT, 4));
    /** Texture parameters set on each texture, by texture then name. */
    private static final Map<Integer, Map<Integer, Integer>> PARAMETERS = new HashMap<>();

    protected GL11() {
    }

    public static synchronized int glGetInteger(int name) {
        return STATE.getOrDefault(name, 0);
    }

    public static synchronized void glPixelStorei(int name, int value) {
        STATE.put(name, value);
    }

    public static synchronized void glTexParameteri(int target, int name, int value) {
        PARAMETERS.computeIfAbsent(glGetInteger(GL_TEXTURE_BINDING_2D), texture -> new HashMap<>()).put(name, value);
    }

    public static synchronized int glGetTexParameteri(int target, int name) {
        return PARAMETERS.getOrDefault(glGetInteger(GL_TEXTURE_BINDING_2D), Map.of()).getOrDefault(name, 0);
    }

    /** No texture holds an image here, so every level measures 0. */
    public static int glGetTexLevelParameteri(int target, int level, int name) {
        return 0;
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, long pixels) {
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, IntBuffer pixels) {
    }
}

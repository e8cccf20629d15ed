// Stand-in: a plain replacement for LWJGL's class of this name (OpenGL 1.1), written from the mod's callers. There is
// no GL context: the state set is kept and read back (bindings, pixel store, texture parameters); nothing is drawn
// or uploaded.
package org.lwjgl.opengl;

import java.nio.IntBuffer;
import java.util.HashMap;
import java.util.Map;

public class GL11 {
    public static final int GL_DEPTH_BUFFER_BIT = 0x100;
    public static final int GL_UNPACK_SWAP_BYTES = 0x0CF0;
    public static final int GL_UNPACK_ROW_LENGTH = 0x0CF2;
    public static final int GL_UNPACK_SKIP_ROWS = 0x0CF3;
    public static final int GL_UNPACK_SKIP_PIXELS = 0x0CF4;
    public static final int GL_UNPACK_ALIGNMENT = 0x0CF5;
    public static final int GL_TEXTURE_2D = 0x0DE1;
    public static final int GL_TEXTURE_WIDTH = 0x1000;
    public static final int GL_TEXTURE_HEIGHT = 0x1001;
    public static final int GL_RGBA = 0x1908;
    public static final int GL_NEAREST = 0x2600;
    public static final int GL_TEXTURE_MAG_FILTER = 0x2800;
    public static final int GL_TEXTURE_MIN_FILTER = 0x2801;
    public static final int GL_TEXTURE_WRAP_S = 0x2802;
    public static final int GL_TEXTURE_WRAP_T = 0x2803;
    public static final int GL_TEXTURE_BINDING_2D = 0x8069;

    /** Values set through glPixelStorei, glBindBuffer and glActiveTexture; GL's defaults otherwise. */
    static final Map<Integer, Integer> STATE = new HashMap<>(Map.of(GL_UNPACK_ALIGNMENT, 4, GL13.GL_ACTIVE_TEXTURE, GL13.GL_TEXTURE0));
    /** The texture bound on each unit, and each texture's parameters. */
    private static final Map<Integer, Integer> BOUND = new HashMap<>();
    private static final Map<Integer, Map<Integer, Integer>> PARAMETERS = new HashMap<>();

    public static int glGetInteger(int name) {
        if (name == GL_TEXTURE_BINDING_2D) return BOUND.getOrDefault(STATE.get(GL13.GL_ACTIVE_TEXTURE), 0);
        return STATE.getOrDefault(name, 0);
    }

    public static void glBindTexture(int target, int texture) {
        BOUND.put(STATE.get(GL13.GL_ACTIVE_TEXTURE), texture);
    }

    public static void glPixelStorei(int name, int value) {
        STATE.put(name, value);
    }

    public static void glTexParameteri(int target, int name, int value) {
        PARAMETERS.computeIfAbsent(glGetInteger(GL_TEXTURE_BINDING_2D), texture -> new HashMap<>()).put(name, value);
    }

    /** The bound texture's parameter; GL_TEXTURE_MAX_LEVEL is 1000 until set, as in GL. */
    public static int glGetTexParameteri(int target, int name) {
        Map<Integer, Integer> set = PARAMETERS.getOrDefault(glGetInteger(GL_TEXTURE_BINDING_2D), Map.of());
        return set.getOrDefault(name, name == GL12.GL_TEXTURE_MAX_LEVEL ? 1000 : 0);
    }

    /** No texture storage is kept here, so a level's size reads 0. */
    public static int glGetTexLevelParameteri(int target, int level, int name) {
        return 0;
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, IntBuffer pixels) {
    }

    public static void glTexSubImage2D(int target, int level, int x, int y, int width, int height, int format, int type, long pixels) {
    }
}

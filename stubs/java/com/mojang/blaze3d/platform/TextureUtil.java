// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.platform;

public class TextureUtil {
    public static void prepareImage(int id, int width, int height) {
    }
}

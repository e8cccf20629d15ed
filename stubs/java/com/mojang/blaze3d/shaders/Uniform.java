// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package com.mojang.blaze3d.shaders;

public class Uniform {
    private final String name;
    private final int[] ints;

    public Uniform(String name, int count) {
        this.name = name;
        this.ints = new int[Math.max(1, count)];
    }

    public void set(int value) {
        ints[0] = value;
    }
}

// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client.model;

public interface IQuadTransformer {
    /** Ints per vertex in a baked quad: position 3, colour 1, uv 2, light 1, normal 1. */
    int STRIDE = 8;
    int UV0 = 4;
}

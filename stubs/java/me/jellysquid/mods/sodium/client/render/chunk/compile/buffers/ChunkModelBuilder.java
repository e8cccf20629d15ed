// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package me.jellysquid.mods.sodium.client.render.chunk.compile.buffers;

public class ChunkModelBuilder {}

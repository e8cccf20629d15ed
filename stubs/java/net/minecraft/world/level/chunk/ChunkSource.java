// Stand-in: a plain replacement for the game class net.minecraft.world.level.chunk.ChunkSource, written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

/** Answers the level's chunks; a chunk exists once something was written into it. */
public class ChunkSource {
    private final Level level;

    public ChunkSource(Level level) {
        this.level = level;
    }

    public LevelChunk getChunk(int x, int z, boolean load) {
        return load || level.hasChunk(x, z) ? level.getChunk(x, z) : null;
    }

    public LevelChunk getChunkNow(int x, int z) {
        return getChunk(x, z, false);
    }
}

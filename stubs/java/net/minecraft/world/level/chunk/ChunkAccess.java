// Stand-in: a plain replacement for the game class net.minecraft.world.level.chunk.ChunkAccess, written from the mod's callers.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;

public abstract class ChunkAccess {
    protected final ChunkPos chunkPos;
    private boolean unsaved;

    protected ChunkAccess(ChunkPos chunkPos) {
        this.chunkPos = chunkPos;
    }

    public ChunkPos getPos() {
        return chunkPos;
    }

    public void setUnsaved(boolean unsaved) {
        this.unsaved = unsaved;
    }
}

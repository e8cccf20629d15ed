// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.event.level;

import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkEvent extends LevelEvent {
    private final LevelChunk chunk;

    protected ChunkEvent(LevelChunk chunk, LevelAccessor level) {
        super(level);
        this.chunk = chunk;
    }

    public LevelChunk getChunk() {
        return chunk;
    }

    public static class Unload extends ChunkEvent {
        public Unload(LevelChunk chunk, LevelAccessor level) {
            super(chunk, level);
        }
    }
}

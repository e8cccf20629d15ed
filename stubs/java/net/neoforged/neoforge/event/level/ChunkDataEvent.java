// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.event.level;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.chunk.LevelChunk;

public abstract class ChunkDataEvent extends ChunkEvent {
    private final CompoundTag data;

    protected ChunkDataEvent(LevelChunk chunk, LevelAccessor level, CompoundTag data) {
        super(chunk, level);
        this.data = data;
    }

    public CompoundTag getData() {
        return data;
    }

    public static class Load extends ChunkDataEvent {
        public Load(LevelChunk chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }

    public static class Save extends ChunkDataEvent {
        public Save(LevelChunk chunk, LevelAccessor level, CompoundTag data) {
            super(chunk, level, data);
        }
    }
}

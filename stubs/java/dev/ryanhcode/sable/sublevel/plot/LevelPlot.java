// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.sublevel.plot;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;

/** The chunks of its level a sub-level's blocks are kept in. */
public class LevelPlot {
    private final ChunkPos min;
    private final ChunkPos max;

    public LevelPlot(ChunkPos min, ChunkPos max) {
        this.min = min;
        this.max = max;
    }

    public ChunkPos getChunkMin() {
        return min;
    }

    public ChunkPos getChunkMax() {
        return max;
    }

    /** The block in the middle of the plot, at sea level. */
    public BlockPos getCenterBlock() {
        return new BlockPos((min.x + max.x + 1) * 8, 64, (min.z + max.z + 1) * 8);
    }

    public boolean contains(int chunkX, int chunkZ) {
        return chunkX >= min.x && chunkX <= max.x && chunkZ >= min.z && chunkZ <= max.z;
    }
}

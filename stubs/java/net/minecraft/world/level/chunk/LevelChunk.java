// Stand-in: a plain replacement for the game class net.minecraft.world.level.chunk.LevelChunk, written from the mod's callers.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;

/** A 16 by 16 column keeping its non-air block states and block entities by position. */
public class LevelChunk extends ChunkAccess {
    private final Level level;
    private final Map<BlockPos, BlockState> blocks = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new HashMap<>();

    public LevelChunk(Level level, ChunkPos pos) {
        super(pos);
        this.level = level;
    }

    public Level getLevel() {
        return level;
    }

    public BlockState getBlockState(BlockPos pos) {
        BlockState state = blocks.get(pos);
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    /** The non-air blocks by position, as the chunk packet carries them. */
    public Map<BlockPos, BlockState> blocks() {
        return java.util.Collections.unmodifiableMap(blocks);
    }

    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    /** Writes the state and answers the one it replaced, or null when nothing changed. */
    public BlockState setBlockState(BlockPos pos, BlockState state, boolean moved) {
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) {
            return null;
        }
        if (state.isAir()) {
            blocks.remove(at);
        } else {
            blocks.put(at, state);
        }
        BlockEntity gone = blockEntities.remove(at);
        if (gone != null) {
            gone.setRemoved();
        }
        if (state.getBlock() instanceof EntityBlock holder) {
            BlockEntity entity = holder.newBlockEntity(at, state);
            if (entity != null) {
                setBlockEntity(entity);
            }
        }
        setUnsaved(true);
        return old;
    }

    public void setBlockEntity(BlockEntity entity) {
        entity.setLevel(level);
        blockEntities.put(entity.getBlockPos(), entity);
    }

    public BlockEntity getBlockEntity(BlockPos pos) {
        return blockEntities.get(pos);
    }

    public Map<BlockPos, BlockEntity> getBlockEntities() {
        return blockEntities;
    }

    /** One above the highest block of the column the heightmap counts, or the level's bottom. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        int top = level.getMinBuildHeight() - 1;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            BlockPos pos = entry.getKey();
            if ((pos.getX() & 15) == (x & 15) && (pos.getZ() & 15) == (z & 15) && pos.getY() > top
                    && type.isOpaque().test(entry.getValue())) {
                top = pos.getY();
            }
        }
        return top + 1;
    }
}

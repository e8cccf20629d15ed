// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.api;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** Assembles blocks of the world into a sub-level. */
public final class SubLevelAssemblyHelper {
    private SubLevelAssemblyHelper() {
    }

    /** Where assembled blocks go: a level and a shift from where they stood into the plot. */
    public static class AssemblyTransform {
        private final ServerLevel level;
        private final Vec3 shift;

        public AssemblyTransform(ServerLevel level, BlockPos from, BlockPos to) {
            this.level = level;
            this.shift = new Vec3(to.getX() - from.getX(), to.getY() - from.getY(), to.getZ() - from.getZ());
        }

        public Vec3 apply(Vec3 point) {
            return point.add(shift);
        }

        public ServerLevel getLevel() {
            return level;
        }
    }

    /** Moves the blocks out of the level to where the transform takes them: placed there, then taken away here. */
    public static void moveBlocks(ServerLevel level, AssemblyTransform transform, Iterable<BlockPos> blocks) {
        Map<BlockPos, BlockState> moving = new LinkedHashMap<>();
        for (BlockPos pos : blocks) moving.put(pos.immutable(), level.getBlockState(pos));
        moving.forEach((pos, state) -> transform.getLevel().setBlockAndUpdate(BlockPos.containing(transform.apply(pos.getCenter())), state));
        moving.keySet().forEach(pos -> level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState()));
    }
}

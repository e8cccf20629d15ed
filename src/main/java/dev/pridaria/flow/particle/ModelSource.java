package dev.pridaria.flow.particle;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

/**
 * How a block exposes the model shapes a drop can sit on.
 */
@FunctionalInterface
public interface ModelSource {

    /**
     * The model's parts at this block, or null where the source knows nothing of it.
     */
    ModelParts parts(BlockGetter level, BlockPos pos, BlockState state);

    /**
     * The blocks whose models are drawn into the area; none by default.
     */
    default List<BlockPos> drawnInto(BlockGetter level, AABB area) {
        // These defaults suit a source that only answers parts.
        return List.of();
    }

    /**
     * The blocks whose models reach into this position; none by default.
     */
    default List<BlockPos> reachingInto(BlockGetter level, BlockPos pos) {
        return List.of();
    }

    /**
     * Whether this source reads the block at this position; false by default.
     */
    default boolean reading(BlockGetter level, BlockPos pos) {
        return false;
    }

    /**
     * Whether this source reads any block at all; false by default.
     */
    default boolean anyReading() {
        return false;
    }

    /**
     * A source that answers nothing.
     */
    ModelSource NONE = (level, pos, state) -> null;

}

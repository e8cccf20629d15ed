// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.visualization;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

/** The visualizer each block entity type has, if any. */
public final class VisualizerRegistry {
    private static final Map<BlockEntityType<?>, BlockEntityVisualizer<?>> VISUALIZERS = new ConcurrentHashMap<>();

    private VisualizerRegistry() {
    }

    public static <T extends BlockEntity> void setVisualizer(BlockEntityType<T> type, BlockEntityVisualizer<? super T> visualizer) {
        VISUALIZERS.put(type, visualizer);
    }

    public static BlockEntityVisualizer<?> getVisualizer(BlockEntityType<?> type) {
        return VISUALIZERS.get(type);
    }
}

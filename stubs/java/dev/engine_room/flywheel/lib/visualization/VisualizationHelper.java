// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.lib.visualization;

import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class VisualizationHelper {
    private VisualizationHelper() {
    }

    /** Whether Flywheel draws this block entity: its type has a visualizer. */
    public static boolean canVisualize(BlockEntity blockEntity) {
        return VisualizerRegistry.getVisualizer(blockEntity.getType()) != null;
    }
}

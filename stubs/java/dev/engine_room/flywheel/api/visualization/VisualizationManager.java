// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The visuals of one level, or none where the level is not visualized. */
public interface VisualizationManager {
    static boolean supportsVisualization(LevelAccessor level) {
        return VisualizationManagerImpl.supportsVisualization(level);
    }

    static VisualizationManager get(LevelAccessor level) {
        return VisualizationManagerImpl.get(level);
    }

    VisualManager<BlockEntity> blockEntities();
}

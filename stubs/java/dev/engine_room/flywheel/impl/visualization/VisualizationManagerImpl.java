// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.impl.visualization;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.engine_room.flywheel.api.visualization.VisualManager;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;

/** One per client level: Flywheel draws only the levels the client shows. */
public class VisualizationManagerImpl implements VisualizationManager {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();

    private final BlockEntities blockEntities = new BlockEntities();

    public static boolean supportsVisualization(LevelAccessor level) {
        return level instanceof ClientLevel;
    }

    public static synchronized VisualizationManagerImpl get(LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, any -> new VisualizationManagerImpl()) : null;
    }

    @Override
    public BlockEntities blockEntities() {
        return blockEntities;
    }

    /** The block entity visuals; what is queued waits here, in order, for the next frame. */
    public static final class BlockEntities implements VisualManager<BlockEntity> {
        public final List<Queued> queued = new ArrayList<>();

        @Override
        public synchronized void queueAdd(BlockEntity object) {
            queued.add(new Queued(true, object));
        }

        @Override
        public synchronized void queueRemove(BlockEntity object) {
            queued.add(new Queued(false, object));
        }
    }

    public record Queued(boolean add, BlockEntity blockEntity) {
    }
}

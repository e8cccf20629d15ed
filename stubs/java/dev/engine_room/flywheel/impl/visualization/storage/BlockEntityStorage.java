// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.impl.visualization.storage;

import java.util.HashMap;
import java.util.Map;

import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import net.minecraft.world.level.block.entity.BlockEntity;

/** The visuals of a level's block entities, each made by the visualizer of its type. */
public class BlockEntityStorage {
    public final Map<BlockEntity, Object> visuals = new HashMap<>();

    public void add(VisualizationContext context, BlockEntity blockEntity, float partialTick) {
        Object visual = createRaw(context, blockEntity, partialTick);
        if (visual != null) visuals.put(blockEntity, visual);
    }

    public void remove(BlockEntity blockEntity) {
        visuals.remove(blockEntity);
    }

    @SuppressWarnings("unchecked")
    protected Object createRaw(VisualizationContext context, BlockEntity blockEntity, float partialTick) {
        BlockEntityVisualizer<BlockEntity> visualizer = (BlockEntityVisualizer<BlockEntity>) VisualizerRegistry.getVisualizer(blockEntity.getType());
        return visualizer == null ? null : visualizer.createVisual(context, blockEntity, partialTick);
    }
}

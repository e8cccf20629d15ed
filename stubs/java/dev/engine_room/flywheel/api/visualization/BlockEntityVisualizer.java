// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.visualization;

import net.minecraft.world.level.block.entity.BlockEntity;

/** Makes the visual of a block entity of one type, drawn by Flywheel instead of its block entity renderer. */
public interface BlockEntityVisualizer<T extends BlockEntity> {
    Object createVisual(VisualizationContext context, T blockEntity, float partialTick);
}

/*
 * Pseudo mixin into Flywheel's block entity storage. When the storage creates a visual, the
 * visualizer is given the context returned by WetFlywheelModels.context for that block entity
 * instead of the storage's own.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.engine_room.flywheel.api.visualization.BlockEntityVisualizer;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.pridaria.flow.client.WetFlywheelModels;

import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;

/** Makes a block entity's Flywheel visual in a context whose instancers get the wet copies of its models. */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.storage.BlockEntityStorage", remap = false)
public abstract class FlywheelWetVisualMixin {

    /**
     * require = 0 lets loading go on if this call is not found in createRaw; the visual is then
     * created with the plain context. The visualizer, block entity and partial tick always pass
     * through untouched, so the context is the only thing that can differ.
     */
    @WrapOperation(
            method = "createRaw",
            at = @At(value = "INVOKE",
                    target = "Ldev/engine_room/flywheel/api/visualization/BlockEntityVisualizer;createVisual(Ldev/engine_room/flywheel/api/visualization/VisualizationContext;Lnet/minecraft/world/level/block/entity/BlockEntity;F)Ljava/lang/Object;"),
            require = 0)
    private Object bloodmarks$wet(BlockEntityVisualizer<BlockEntity> visualizer, VisualizationContext context,
            BlockEntity blockEntity, float partialTick, Operation<Object> original) {
        // Without copies on, the context comes back unchanged.
        return original.call(visualizer, WetFlywheelModels.context(context, blockEntity), blockEntity, partialTick);
    }
}

/*
 * Overrides Flywheel's answer to whether a level supports visualization.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.client.BlockEntityCapture;
import dev.pridaria.flow.client.WetBlockEntities;

import net.minecraft.world.level.LevelAccessor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/** Keeps a block entity with a Flywheel visualizer from being drawn by both the visualizer and the BlockEntityRenderer during capture. */
@Pseudo
@Mixin(targets = "dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl", remap = false)
public abstract class FlywheelCaptureMixin {

    @WrapMethod(method = "supportsVisualization(Lnet/minecraft/world/level/LevelAccessor;)Z", require = 0)
    private static boolean bloodmarks$drawnByTheRenderer(LevelAccessor level, Operation<Boolean> original) {
        // While WetBlockEntities.handing is set, visualization is reported as unsupported without
        // asking Flywheel.
        if (WetBlockEntities.handing()) return false;
        boolean drawn = original.call(level);
        // Outside capture, Flywheel's answer passes through unchanged. During capture, its real
        // answer is recorded in BlockEntityCapture and false is returned.
        if (!BlockEntityCapture.capturing()) return drawn;

        BlockEntityCapture.drawnByFlywheel(drawn);
        return false;
    }
}

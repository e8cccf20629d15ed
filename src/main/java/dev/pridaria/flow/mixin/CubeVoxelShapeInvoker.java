/*
 * Calls CubeVoxelShape's non-public constructor to build a cube shape from a given
 * DiscreteVoxelShape.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.world.phys.shapes.CubeVoxelShape;
import net.minecraft.world.phys.shapes.DiscreteVoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(CubeVoxelShape.class)
public interface CubeVoxelShapeInvoker {
    @Invoker("<init>")
    static CubeVoxelShape bloodmarks$of(DiscreteVoxelShape pixels) {
        // This body never runs; Mixin replaces it with the constructor call.
        throw new AssertionError();
    }
}

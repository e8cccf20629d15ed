// Stand-in: a plain replacement for the game class net.minecraft.world.phys.shapes.CubeVoxelShape, written from the mod's callers.
package net.minecraft.world.phys.shapes;

public final class CubeVoxelShape extends VoxelShape {
    CubeVoxelShape(DiscreteVoxelShape pixels) {
        super(pixels.boxes());
    }
}

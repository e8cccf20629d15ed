// Stand-in: a plain replacement for the game class net.minecraft.world.phys.shapes.DiscreteVoxelShape, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.AABB;

public abstract class DiscreteVoxelShape {
    protected final int xSize;
    protected final int ySize;
    protected final int zSize;

    protected DiscreteVoxelShape(int xSize, int ySize, int zSize) {
        this.xSize = xSize;
        this.ySize = ySize;
        this.zSize = zSize;
    }

    public abstract boolean isFull(int x, int y, int z);

    /** One box per filled cell, in block-local units. */
    List<AABB> boxes() {
        // Each filled cell stays its own box in this stub, where the game merges neighbouring
        // cells, so toAabbs can return more boxes.
        List<AABB> out = new ArrayList<>();
        for (int x = 0; x < xSize; x++) {
            for (int y = 0; y < ySize; y++) {
                for (int z = 0; z < zSize; z++) {
                    if (isFull(x, y, z)) {
                        out.add(new AABB((double) x / xSize, (double) y / ySize, (double) z / zSize,
                                (double) (x + 1) / xSize, (double) (y + 1) / ySize, (double) (z + 1) / zSize));
                    }
                }
            }
        }
        return out;
    }
}

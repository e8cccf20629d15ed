// Stand-in: a plain replacement for the game class net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.BitSet;

public final class BitSetDiscreteVoxelShape extends DiscreteVoxelShape {
    private final BitSet storage;

    public BitSetDiscreteVoxelShape(int xSize, int ySize, int zSize) {
        super(xSize, ySize, zSize);
        this.storage = new BitSet(xSize * ySize * zSize);
    }

    private int index(int x, int y, int z) {
        return (x * ySize + y) * zSize + z;
    }

    /**
     * Unlike the game, fill only sets the bit and tracks no filled bounds.
     */
    public void fill(int x, int y, int z) {
        storage.set(index(x, y, z));
    }

    @Override
    public boolean isFull(int x, int y, int z) {
        return storage.get(index(x, y, z));
    }
}

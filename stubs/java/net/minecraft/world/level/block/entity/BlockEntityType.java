// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.entity.BlockEntityType, written from the mod's callers.
package net.minecraft.world.level.block.entity;

public final class BlockEntityType<T extends BlockEntity> {
    private final String name;

    public BlockEntityType(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "BlockEntityType[" + name + "]";
    }
}

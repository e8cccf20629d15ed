// Stand-in: a plain replacement for the game class net.minecraft.world.item.BlockItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block) {
        super(64, null);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.level.block.entity.HopperBlockEntity, written from the mod's callers.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Puts a stack into a container slot by slot; unlike the game, it ignores the side and the source
 * container and never asks the target whether a slot accepts the item.
 */
public class HopperBlockEntity extends BlockEntity {
    public HopperBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Moves the stack into the container slot by slot; answers what did not fit. */
    public static ItemStack addItem(Container from, Container to, ItemStack stack, Direction side) {
        for (int slot = 0; slot < to.getContainerSize() && !stack.isEmpty(); slot++) {
            stack = tryMoveInItem(from, to, stack, slot, side);
        }
        return stack;
    }

    private static ItemStack tryMoveInItem(Container from, Container to, ItemStack stack, int slot, Direction side) {
        ItemStack held = to.getItem(slot);
        boolean moved = false;
        if (held.isEmpty()) {
            to.setItem(slot, stack);
            stack = ItemStack.EMPTY;
            moved = true;
        } else if (canMergeItems(held, stack)) {
            int count = Math.min(stack.getCount(), stack.getMaxStackSize() - held.getCount());
            stack.shrink(count);
            held.grow(count);
            moved = count > 0;
        }
        if (moved) {
            to.setChanged();
        }
        return stack;
    }

    private static boolean canMergeItems(ItemStack held, ItemStack stack) {
        return held.getCount() <= held.getMaxStackSize() && ItemStack.isSameItemSameComponents(held, stack);
    }
}

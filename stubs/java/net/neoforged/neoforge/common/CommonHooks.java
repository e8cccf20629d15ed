// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.level.BlockEvent;

public final class CommonHooks {
    private CommonHooks() {}

    /** Uses the item on a block, recording what it places, then posts the place event; a cancelled event undoes it. */
    public static InteractionResult onPlaceItemIntoWorld(UseOnContext context) {
        ItemStack stack = context.getItemInHand();
        Level level = context.getLevel();
        int count = stack.getCount();
        level.captureBlockSnapshots = true;
        InteractionResult result = stack.getItem().useOn(context);
        level.captureBlockSnapshots = false;
        List<BlockSnapshot> blocks = new ArrayList<>(level.capturedBlockSnapshots);
        level.capturedBlockSnapshots.clear();
        if (result.consumesAction() && !blocks.isEmpty()) {
            BlockState against = level.getBlockState(context.getClickedPos());
            BlockEvent.EntityPlaceEvent event = blocks.size() > 1
                    ? new BlockEvent.EntityMultiPlaceEvent(blocks, against, context.getPlayer())
                    : new BlockEvent.EntityPlaceEvent(blocks.get(0), against, context.getPlayer());
            if (NeoForge.EVENT_BUS.post(event).isCanceled()) {
                for (BlockSnapshot block : blocks.reversed()) level.setBlockAndUpdate(block.getPos(), block.getState());
                stack.setCount(count);
                return InteractionResult.FAIL;
            }
        }
        return result;
    }
}

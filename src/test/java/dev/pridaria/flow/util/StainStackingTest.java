/*
 * Checks that a clean stack merges into a bloody one of the same item along four paths: inventory
 * add, item handler insert, hopper add and dropped item merge. Each result must hold five items
 * and the blood that StackBlood.merge computes for 3 bloody plus 2 clean. With the stacking option
 * off, the inventory's bloody stack stays at three and dropped items refuse to merge.
 */
package dev.pridaria.flow.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.registry.ModComponents;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.neoforged.neoforge.items.ItemStackHandler;
import org.junit.jupiter.api.Test;

class StainStackingTest {
    private static final Item BONE = new Item(64, null);
    private static final BloodStains BLOOD = new BloodStains(List.of(new BloodStains.Mark(3, 0xA50315, 200)));

    private static ItemStack bloody(int count) {
        ItemStack stack = new ItemStack(BONE, count);
        stack.set(ModComponents.BLOOD.get(), BLOOD);
        return stack;
    }

    /** Three bloody items take in two clean ones wherever stacks meet: the blood is shared out by count. */
    @Test
    void cleanItemsStackOntoBloodyOnesInInventoriesHandlersHoppersAndOnTheGround() {
        // Called for its start-up only; the returned host is not used.
        StartedHost.get();
        BloodStains shared = StackBlood.merge(BLOOD, 3, BloodStains.EMPTY, 2);
        // Sharing with two clean items changes the stains. So a match with shared below shows the
        // merge went through StackBlood rather than keeping the bloody stack's component.
        assertNotEquals(BLOOD, shared);

        Inventory inventory = new Inventory(null);
        inventory.setItem(0, bloody(3));
        assertTrue(inventory.add(new ItemStack(BONE, 2)));
        ItemStackHandler handler = new ItemStackHandler(1);
        handler.setStackInSlot(0, bloody(3));
        assertTrue(handler.insertItem(0, new ItemStack(BONE, 2), false).isEmpty());
        Inventory hopped = new Inventory(null);
        hopped.setItem(0, bloody(3));
        assertTrue(HopperBlockEntity.addItem(null, hopped, new ItemStack(BONE, 2), null).isEmpty());
        assertTrue(ItemEntity.areMergable(bloody(3), new ItemStack(BONE, 2)));
        ItemStack dropped = ItemEntity.merge(bloody(3), new ItemStack(BONE, 2), 64);

        for (ItemStack merged : List.of(inventory.getItem(0), handler.getStackInSlot(0), hopped.getItem(0), dropped)) {
            assertEquals(5, merged.getCount());
            assertEquals(shared, merged.get(ModComponents.BLOOD.get()));
        }

        BloodMarksConfig.STAINED_ITEMS_STACK.set(false);
        try {
            Inventory apart = new Inventory(null);
            apart.setItem(0, bloody(3));
            apart.add(new ItemStack(BONE, 2));
            assertEquals(3, apart.getItem(0).getCount());
            assertFalse(ItemEntity.areMergable(bloody(3), new ItemStack(BONE, 2)));
        } finally {
            // Restores the option in finally, so later tests stack stained items again even if an
            // assertion failed.
            BloodMarksConfig.STAINED_ITEMS_STACK.set(true);
        }
    }
}

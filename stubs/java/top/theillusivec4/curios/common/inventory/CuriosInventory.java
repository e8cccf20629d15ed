// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios.common.inventory;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/** A player's curio slots: Curios's default slot types, one slot each, with as many cosmetic slots. */
public class CuriosInventory implements ICuriosItemHandler {
    /**
     * Each of these types gets exactly one slot from the start in this stub, unlike Curios, where
     * the slot types an entity has and their counts come from data and can change.
     */
    private static final String[] SLOTS = {"head", "necklace", "back", "body", "belt", "hands", "ring", "bracelet", "charm", "feet"};

    private final Map<String, ICurioStacksHandler> curios = new LinkedHashMap<>();

    public CuriosInventory() {
        for (String slot : SLOTS) curios.put(slot, new StacksHandler(new Stacks(1), new Stacks(1)));
    }

    @Override
    public Map<String, ICurioStacksHandler> getCurios() {
        return Collections.unmodifiableMap(curios);
    }

    private record StacksHandler(IDynamicStackHandler getStacks, IDynamicStackHandler getCosmeticStacks) implements ICurioStacksHandler {
    }

    private static final class Stacks implements IDynamicStackHandler {
        private final ItemStack[] stacks;
        private final ItemStack[] previous;

        Stacks(int size) {
            stacks = new ItemStack[size];
            previous = new ItemStack[size];
            Arrays.fill(stacks, ItemStack.EMPTY);
            Arrays.fill(previous, ItemStack.EMPTY);
        }

        @Override
        public int getSlots() {
            return stacks.length;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            return stacks[slot];
        }

        @Override
        public void setStackInSlot(int slot, ItemStack stack) {
            stacks[slot] = stack;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            if (!stacks[slot].isEmpty()) return stack;
            if (!simulate) stacks[slot] = stack;
            return ItemStack.EMPTY;
        }

        @Override
        public ItemStack getPreviousStackInSlot(int slot) {
            return previous[slot];
        }

        @Override
        public void setPreviousStackInSlot(int slot, ItemStack stack) {
            previous[slot] = stack;
        }
    }
}

// Stand-in: a plain replacement for the Curios class of this name, written from the mod's callers.
package top.theillusivec4.curios.common.event;

import java.util.Map;
import java.util.Optional;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotContext;
import top.theillusivec4.curios.api.event.CurioChangeEvent;
import top.theillusivec4.curios.api.type.capability.ICurio;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Each tick, a slot whose stack changed posts CurioChangeEvent, then the old curio's onUnequip and the new one's
 * onEquip run. The three steps carry the names of Curios's compiled lambdas, which the mod's mixin targets.
 */
public class CuriosEventHandler {
    @SubscribeEvent
    public void tick(EntityTickEvent.Post event) {
        if (!(event.getEntity() instanceof LivingEntity living)) return;
        Optional<ICuriosItemHandler> inventory = CuriosApi.getCuriosInventory(living);
        if (inventory.isEmpty()) return;
        // Only the change event and the unequip and equip hooks run here, unlike Curios's own
        // handler, which also calls each worn curio's curioTick every tick and updates the
        // wearer's attribute modifiers when a slot's stack changes.
        for (Map.Entry<String, ICurioStacksHandler> entry : inventory.get().getCurios().entrySet()) {
            IDynamicStackHandler stacks = entry.getValue().getStacks();
            for (int index = 0; index < stacks.getSlots(); index++) {
                ItemStack prevStack = stacks.getPreviousStackInSlot(index);
                ItemStack stack = stacks.getStackInSlot(index);
                if (prevStack.getCount() == stack.getCount() && ItemStack.isSameItemSameComponents(prevStack, stack)) continue;
                SlotContext slot = new SlotContext(entry.getKey(), index, false);
                lambda$tick$25(living, slot, prevStack, stack);
                lambda$tick$22(slot, prevStack, stack);
                lambda$tick$24(slot, prevStack, stack);
                stacks.setPreviousStackInSlot(index, stack.copy());
            }
        }
    }

    private static void lambda$tick$25(LivingEntity living, SlotContext slot, ItemStack prevStack, ItemStack stack) {
        NeoForge.EVENT_BUS.post(new CurioChangeEvent(living, slot.identifier(), slot.index(), prevStack, stack));
    }

    private static void lambda$tick$22(SlotContext slot, ItemStack prevStack, ItemStack stack) {
        ICurio curio = prevStack.isEmpty() ? null : CuriosApi.getCurio(prevStack).orElse(null);
        if (curio != null) curio.onUnequip(slot, stack);
    }

    private static void lambda$tick$24(SlotContext slot, ItemStack prevStack, ItemStack stack) {
        ICurio curio = stack.isEmpty() ? null : CuriosApi.getCurio(stack).orElse(null);
        if (curio != null) curio.onEquip(slot, prevStack);
    }
}

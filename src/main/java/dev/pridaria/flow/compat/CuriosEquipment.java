/*
 * Collects the stacks an entity wears in its Curios slots as pieces for WornAccessories. It walks
 * every section of the Curios inventory and looks up one coverage per section key. It passes both
 * rows of each section through append, which fills one shared piece list and one shared identity
 * set across all sections.
 */
package dev.pridaria.flow.compat;

import dev.pridaria.flow.geometry.WornCoverage;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;
import top.theillusivec4.curios.api.type.inventory.ICurioStacksHandler;
import top.theillusivec4.curios.api.type.inventory.IDynamicStackHandler;

/**
 * Curios-backed provider: collects the stacks in every curio slot, both the
 * regular and the cosmetic rows, at the coverage of that slot.
 */
final class CuriosEquipment implements WornAccessories.Provider {

    @Override
    public List<WornAccessories.Piece> collect(LivingEntity entity) {
        var pieces = new ArrayList<WornAccessories.Piece>();
        // Stacks are deduplicated by identity, so one stack reached twice is worn once.
        var seen = Collections.newSetFromMap(new IdentityHashMap<ItemStack, Boolean>());

        // When the entity has no Curios inventory, the lambda never runs and an empty list is
        // returned.
        CuriosApi.getCuriosInventory(entity).ifPresent(found -> {
            ICuriosItemHandler inventory = found;
            for (var entry : inventory.getCurios().entrySet()) {
                ICurioStacksHandler section = entry.getValue();

                // Coverage depends only on the section key, so it is looked up once and shared by
                // both rows.
                int coverage = WornCoverage.accessory(entry.getKey());

                append(section.getStacks(), coverage, pieces, seen);
                // Cosmetic stacks are appended after regular ones, so a stack already taken from a
                // regular row is not added again here.
                append(section.getCosmeticStacks(), coverage, pieces, seen);
            }
        });

        return pieces;
    }

    private static void append(IDynamicStackHandler handler, int coverage,
                               List<WornAccessories.Piece> pieces,
                               Set<ItemStack> seen) {
        for (int index = 0; index < handler.getSlots(); index++) {
            ItemStack stack = handler.getStackInSlot(index);
            // The m_41619_ check comes first, so stacks it rejects never enter the seen set;
            // seen.add returns false for a stack already recorded, which drops the repeat.
            if (!stack.m_41619_() && seen.add(stack)) {
                pieces.add(new WornAccessories.Piece(stack, coverage));
            }
        }
    }
}

package dev.pridaria.flow.util;

import dev.pridaria.flow.attachment.EquipmentUpdateTags;
import dev.pridaria.flow.registry.ModComponents;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.world.item.ItemStack;

/**
 * Detects equipment replacements that differ only in stain components, using {@link EquipmentUpdateTags}.
 */
public final class EquipmentUpdates {

    private EquipmentUpdates() {}

    /** @return Whether the replacement changes only the wearer's stain components. */
    public static boolean stainsOnly(ItemStack before, ItemStack after) {
        // Empty stacks and count changes never count as stain-only.
        if (before.isEmpty() || after.isEmpty() || before.getCount() != after.getCount()) return false;
        if (!ItemStack.isSameItem(before, after)) return false;
        DataComponentMap oldComponents = before.getComponents();
        DataComponentMap newComponents = after.getComponents();
        // Compares every component except BLOOD and GRIME.
        return EquipmentUpdateTags.sameExceptStains(oldComponents.keySet(), oldComponents::get,
                newComponents.keySet(), newComponents::get,
                ModComponents.BLOOD.get(), ModComponents.GRIME.get());
    }
}

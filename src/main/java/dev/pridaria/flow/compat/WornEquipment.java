package dev.pridaria.flow.compat;

import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.api.ExtraWornGear;
import dev.pridaria.flow.geometry.WornItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * What a body is wearing: vanilla armour slots, gear reported through the API,
 * and Curios items, each with the body parts it covers.
 */
public final class WornEquipment {

    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.BODY
    };

    public static List<WornItems.Piece<ItemStack, ExtraWornGear>> collect(LivingEntity entity) {
        var worn = new WornItems<ItemStack, ExtraWornGear>();

        for (EquipmentSlot slot : ARMOR) {
            ItemStack stack = entity.getItemBySlot(slot);
            // Coverage bits: head 8, chest 4, legs 2, feet 1; any other slot covers all.
            int coverage = switch (slot) {
                case HEAD -> 8;
                case CHEST -> 4;
                case LEGS -> 2;
                case FEET -> 1;
                default -> 15;
            };
            if (!stack.isEmpty()) worn.add(stack, coverage, null);
        }

        // Gear supplied through the API, with no coverage, kept with its owner.
        var stands = new ArrayList<ItemStack>();
        // Gear is paired with its owner by index, so hands needs an entry for every index of
        // stands.
        List<ExtraWornGear> hands = PridaRiaApi.collect(entity, stands);
        for (int i = 0; i < stands.size(); ++i) {
            ItemStack stack = stands.get(i);
            // Skipped entries still advance i, which keeps the pairing with hands intact.
            if (stack == null || stack.isEmpty()) continue;
            worn.add(stack, 0, hands.get(i));
        }
        // Curios pieces bring their own coverage and have no owner.
        for (CuriosGear.Equipped piece : CuriosGear.equipped(entity)) {
            if (!piece.stack().isEmpty()) worn.add(piece.stack(), piece.coverage(), null);
        }

        return worn.pieces();
    }

    private WornEquipment() {
    }
}

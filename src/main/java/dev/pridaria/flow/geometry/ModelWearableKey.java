/*
 * Value key for an item worn in a slot. The slot carries a system string, a name, an index and a
 * cosmetic flag. The equipment and accessory factories use different system strings, so
 * equipment(2) never equals an accessory slot with index 2. The wearer, slot and item must all be
 * non-null; the slot's system and name must be non-null too, and its index must be at least zero.
 */
package dev.pridaria.flow.geometry;

import java.util.Objects;
import java.util.UUID;

/**
 * Identifies one worn item by wearer and slot. Slot identity includes the
 * providing system, so equipment slots stay separate from accessory slots.
 */
public record ModelWearableKey(UUID wearer, Slot slot, Object item) {
    public record Slot(String system, String name, int index, boolean cosmetic) {
        public Slot {
            Objects.requireNonNull(system);
            Objects.requireNonNull(name);
            if (index < 0) throw new IllegalArgumentException("Negative worn slot");
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Slot that && ((system == that.system || system != null && system.equals(that.system))
                    && (name == that.name || name != null && name.equals(that.name)) && index == that.index
                    && cosmetic == that.cosmetic);
        }

        @Override
        public int hashCode() {
            // The cosmetic flag contributes 1231 or 1237, the same values Boolean.hashCode gives.
            return (((system == null ? 0 : system.hashCode()) * 31 + (name == null ? 0 : name.hashCode())) * 31 + index)
                    * 31 + (cosmetic ? 1231 : 1237);
        }
    }

    public ModelWearableKey {
        Objects.requireNonNull(wearer);
        Objects.requireNonNull(slot);
        Objects.requireNonNull(item);
    }

    public static Slot equipment(int slot) {
        // Equipment slots have an empty name and are never cosmetic, so only the index tells them
        // apart.
        return new Slot("equipment", "", slot, false);
    }

    public static Slot accessory(String name, int index, boolean cosmetic) {
        // A cosmetic slot and a non-cosmetic slot with the same name and index are different keys.
        return new Slot("curios", name, index, cosmetic);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelWearableKey that && ((wearer == that.wearer
                || wearer != null && wearer.equals(that.wearer))
                && (slot == that.slot || slot != null && slot.equals(that.slot))
                && (item == that.item || item != null && item.equals(that.item)));
    }

    @Override
    public int hashCode() {
        return ((wearer == null ? 0 : wearer.hashCode()) * 31 + (slot == null ? 0 : slot.hashCode())) * 31
                + (item == null ? 0 : item.hashCode());
    }
}

/*
 * Record key for one stain. Two keys are equal when wearer and item match by equals and slot and
 * firstSeed match exactly. The constructor rejects a null wearer or a null item.
 */
package dev.pridaria.flow.geometry;

import java.util.Objects;
import java.util.UUID;

/** Identifies one wearable stain by wearer, equipment slot, item and first seed. */
public record ModelWearableBloodKey(UUID wearer, int slot, Object item, long firstSeed) {
    public ModelWearableBloodKey {
        Objects.requireNonNull(wearer);
        Objects.requireNonNull(item);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof ModelWearableBloodKey that && ((wearer == that.wearer
                || wearer != null && wearer.equals(that.wearer)) && slot == that.slot
                && (item == that.item || item != null && item.equals(that.item)) && firstSeed == that.firstSeed);
    }

    @Override
    public int hashCode() {
        // The seed is folded into 32 bits by XORing its high half into its low half.
        return (((wearer == null ? 0 : wearer.hashCode()) * 31 + slot) * 31 + (item == null ? 0 : item.hashCode())) * 31
                + (int) (firstSeed ^ firstSeed >>> 32);
    }
}

package dev.pridaria.flow.api;

import java.util.List;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/**
 * Registered with {@link PridaRiaApi#registerWornGear}: teaches the shared staining
 * and washing about worn items your mod owns.
 */
public interface ExtraWornGear {

    /** Append the wearables this entity is currently wearing. */
    void collect(LivingEntity entity, List<ItemStack> worn);

    /** Blood landed on this entity's gear. */
    void stained(LivingEntity entity);

    /** The body was washed - wash your gear too. */
    void wash(LivingEntity entity);

    /**
     * Precise wash: {@code strength} is how much this wash takes off
     * ({@link PridaRiaApi#WASH_WATER} / {@link PridaRiaApi#WASH_SOAP} via the API),
     * and {@code part} is {@code [0,6)} for one limb, negative for all of it. The
     * default ignores it.
     */
    default void wash(LivingEntity entity, int part, float strength) {}
}

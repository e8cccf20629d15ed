/*
 * Registers two item data components in the "bloodmarks" namespace, blood stains and grime, each
 * saved with a codec and synced to clients with a stream codec. The getters and setters treat an
 * empty stack as bearing nothing. The setters remove a component instead of storing an empty
 * value, so a stack carries one only when there is something on it. The comparison helpers drop
 * both components from each stack's component patch before comparing. Stacks that differ only in
 * blood or grime therefore count as alike.
 */
package dev.pridaria.flow.registry;

import dev.pridaria.flow.attachment.GrimeCodecs;
import dev.pridaria.flow.attachment.StainCodecs;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Blood stains and grime on item stacks, as data components.
 */
public final class ModComponents {
    private ModComponents() {}

    public static final DeferredRegister<DataComponentType<?>> TYPES =
            DeferredRegister.create(Registries.DATA_COMPONENT_TYPE, "bloodmarks");

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<BloodStains>> BLOOD =
            TYPES.register("blood_stains", () -> DataComponentType.<BloodStains>builder()
                    .persistent(StainCodecs.CODEC)
                    .networkSynchronized(StainCodecs.STREAM_CODEC)
                    .build());

    public static final DeferredHolder<DataComponentType<?>, DataComponentType<Grime>> GRIME =
            TYPES.register("grime", () -> DataComponentType.<Grime>builder()
                    .persistent(GrimeCodecs.CODEC)
                    .networkSynchronized(GrimeCodecs.STREAM_CODEC)
                    .build());

    public static BloodStains blood(ItemStack stack) {
        // An empty stack gives EMPTY without its components being read, and a stack without the
        // component also gives EMPTY.
        return stack.isEmpty() ? BloodStains.EMPTY : stack.getOrDefault(BLOOD.get(), BloodStains.EMPTY);
    }

    /** Sets a stack's blood stains; empty stains remove the component. */
    public static void setBlood(ItemStack stack, BloodStains stains) {
        if (stack.isEmpty()) return;
        // Removing the component rather than storing EMPTY keeps a cleaned stack's patch equal to
        // that of a stack that was never stained.
        if (stains.isEmpty()) stack.remove(BLOOD.get()); else stack.set(BLOOD.get(), stains);
    }

    public static Grime grime(ItemStack stack) {
        return stack.isEmpty() ? Grime.CLEAN : stack.getOrDefault(GRIME.get(), Grime.CLEAN);
    }

    public static void setGrime(ItemStack stack, Grime grime) {
        if (stack.isEmpty()) return;
        // Grime follows the same rule: a clean value removes the component, and anything else is
        // stored.
        if (grime.clean()) stack.remove(GRIME.get()); else stack.set(GRIME.get(), grime);
    }

    /** Same count and alike in everything but blood and grime. */
    public static boolean sameButStains(ItemStack a, ItemStack b) {
        // The count is checked before the component comparison, so two identical items of
        // different counts are not the same.
        return a == b || (a.getCount() == b.getCount() && alikeButStains(a, b));
    }

    /** Same item and same components, ignoring blood and grime; counts are not compared. */
    public static boolean alikeButStains(ItemStack a, ItemStack b) {
        if (a == b) return true;
        if (a.isEmpty() || b.isEmpty() || !a.is(b.getItem())) return false;
        // Comparing patches is enough here because the item check above means both stacks start
        // from the same default components.
        return a.getComponentsPatch().forget(ModComponents::ours)
                .equals(b.getComponentsPatch().forget(ModComponents::ours));
    }

    private static boolean ours(DataComponentType<?> type) {
        // Compares by identity with the registered instances, so the register must already be
        // filled when this runs.
        return type == BLOOD.get() || type == GRIME.get();
    }

    /** A copy of the stack without blood or grime, or the stack itself if it has neither. */
    public static ItemStack withoutStains(ItemStack stack) {
        // When neither component is present, the caller gets the same instance back, not a copy.
        if (stack.isEmpty() || !(stack.has(BLOOD.get()) || stack.has(GRIME.get()))) return stack;
        ItemStack clean = stack.copy();
        clean.remove(BLOOD.get());
        clean.remove(GRIME.get());
        return clean;
    }
}

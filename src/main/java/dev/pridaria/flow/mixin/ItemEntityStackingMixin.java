package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.StackBlood;
import dev.pridaria.flow.geometry.StackGrime;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.util.StainStacking;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Lets item entities merge stained stacks.
 *
 * <p>Blood and grime are merged weighted by the item counts on each side, so
 * a partial merge carries only the moved items' share of the source's stains.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityStackingMixin {

    @WrapMethod(method = "merge(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;I)Lnet/minecraft/world/item/ItemStack;")
    private static ItemStack bloodmarks$merge(ItemStack target, ItemStack source, int max,
                                              Operation<ItemStack> original) {
        // Stains and the target value in count are read before the call, since the call may change
        // the stacks.
        BloodStains a = StainStacking.blood(target);
        BloodStains b = StainStacking.blood(source);
        Grime dirt = StainStacking.grime(target);
        Grime otherDirt = StainStacking.grime(source);
        int count = target.getCount();
        ItemStack result = original.call(target, source, max);
        // What moved across, read off the resulting count.
        StainStacking.set(result, StackBlood.merge(a, count, b, result.getCount() - count));
        // The moved amount is the result's value minus count; e.g. count 10 and a result of 16
        // weight the target by 10 and the source by 6.
        StainStacking.setGrime(result, StackGrime.merge(dirt, count, otherDirt, result.getCount() - count));
        return result;
    }

    /*
     * Runs the vanilla check on the stacks with our components stripped, so the
     * stains themselves don't make stacks unmergeable, and lets the stains
     * decide separately.
     */
    @WrapMethod(method = "areMergable")
    private static boolean bloodmarks$compare(ItemStack a, ItemStack b, Operation<Boolean> original) {
        // Same item and enough room first.
        if (!b.is(a.getItem()) || b.getCount() + a.getCount() > b.getMaxStackSize()) {
            // Item and room checks run on the raw stacks before anything is stripped.
            return false;
        }
        // Vanilla sees stripped copies, so stains cannot block the merge; the stains then get
        // their own say.
        return original.call(ModComponents.withoutStains(a), ModComponents.withoutStains(b))
                && StainStacking.compare(a, b);
    }
}

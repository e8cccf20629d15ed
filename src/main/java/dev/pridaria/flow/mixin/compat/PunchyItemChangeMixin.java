package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.compat.PunchyStacks;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Makes Punchy's {@code hasItemChanged} checks compare the stacks as {@link PunchyStacks#compared} presents them,
 * so changes made by this mod alone do not count as an item change.
 */
@Pseudo
@Mixin(targets = {
        "punchy.client.state.HandEquipStateMachine",
        "punchy.client.state.MiningStateMachine"
}, remap = false)
public abstract class PunchyItemChangeMixin {

    // Wrapping the whole method means every caller in both state machines sees the mapped stacks.
    // require = 0 tolerates either class lacking it.
    @WrapMethod(method = "hasItemChanged(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z", require = 0)
    private boolean bloodmarks$changedButOurs(final ItemStack previous, final ItemStack current,
            final Operation<Boolean> original) {
        // Both sides go through the same mapping, so the check stays symmetric.
        return original.call(
                PunchyStacks.compared(previous),
                PunchyStacks.compared(current));
    }
}

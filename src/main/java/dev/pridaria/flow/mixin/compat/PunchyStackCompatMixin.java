package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.compat.PunchyStacks;

import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Makes Punchy's own stack equality compare the stacks as {@link PunchyStacks#compared} presents them, so changes
 * made by this mod alone do not make two stacks differ.
 */
@Pseudo
@Mixin(targets = "punchy.util.ItemStackCompat", remap = false)
public abstract class PunchyStackCompatMixin {

    /**
     * The target is static, so the wrapper is static too. require = 0 skips it when the helper
     * class or method is absent.
     */
    @WrapMethod(method = "isSameItemSameComponents(Lnet/minecraft/world/item/ItemStack;Lnet/minecraft/world/item/ItemStack;)Z", require = 0)
    private static boolean bloodmarks$sameButOurs(final ItemStack first, final ItemStack second,
            final Operation<Boolean> original) {
        // Both arguments are mapped the same way, so swapping first and second gives the same
        // answer.
        return original.call(
                PunchyStacks.compared(first),
                PunchyStacks.compared(second));
    }
}

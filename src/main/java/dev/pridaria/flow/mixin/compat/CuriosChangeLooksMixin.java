/*
 * Wraps three calls inside Curios' tick handler so that changes CuriosLooks picks out skip their
 * side effects. One wrap skips posting an event on the NeoForge bus when CuriosLooks.looksOnly
 * accepts it. The other two skip the ICurio onUnequip and onEquip hooks for stacks
 * CuriosLooks.skips accepts. All three use require = 0, so a missing target lambda leaves Curios
 * running unchanged.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.pridaria.flow.compat.CuriosLooks;

import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;

@Pseudo
@Mixin(targets = "top.theillusivec4.curios.common.event.CuriosEventHandler", remap = false)
public abstract class CuriosChangeLooksMixin {

    @WrapOperation(
            method = "lambda$tick$25",
            at = @At(value = "INVOKE",
                    target = "Lnet/neoforged/bus/api/IEventBus;post(Lnet/neoforged/bus/api/Event;)Lnet/neoforged/bus/api/Event;"),
            require = 0)
    private static Event bloodmarks$change(IEventBus bus, Event event, Operation<Event> original) {
        // Handing back the same event object in place of the posted result means the caller sees
        // the event exactly as it was before posting, with no listener having run.
        return CuriosLooks.looksOnly(event) ? event : original.call(bus, event);
    }

    @WrapOperation(
            method = "lambda$tick$22",
            at = @At(value = "INVOKE",
                    target = "Ltop/theillusivec4/curios/api/type/capability/ICurio;onUnequip(Ltop/theillusivec4/curios/api/SlotContext;Lnet/minecraft/world/item/ItemStack;)V"),
            require = 0)
    private static void bloodmarks$unequip(@Coerce Object curio, @Coerce Object slot, ItemStack stack,
            Operation<Void> original) {
        // A skipped stack gets no onUnequip call at all; every other stack goes through unchanged.
        if (!CuriosLooks.skips(stack)) {
            original.call(curio, slot, stack);
        }
    }

    @WrapOperation(
            method = "lambda$tick$24",
            at = @At(value = "INVOKE",
                    target = "Ltop/theillusivec4/curios/api/type/capability/ICurio;onEquip(Ltop/theillusivec4/curios/api/SlotContext;Lnet/minecraft/world/item/ItemStack;)V"),
            require = 0)
    private static void bloodmarks$equip(@Coerce Object curio, @Coerce Object slot, ItemStack stack,
            Operation<Void> original) {
        if (!CuriosLooks.skips(stack)) {
            original.call(curio, slot, stack);
        }
    }
}

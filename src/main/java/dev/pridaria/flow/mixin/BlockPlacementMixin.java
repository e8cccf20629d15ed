/*
 * Wraps NeoForge's item-placement hook so PlacedBloodEvents follows each placement: a Placement is
 * opened for the use context, the hook runs, and the Placement is given the InteractionResult.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.event.PlacedBloodEvents;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;
import net.neoforged.neoforge.common.CommonHooks;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(CommonHooks.class)
public abstract class BlockPlacementMixin {
    @WrapMethod(method = "onPlaceItemIntoWorld")
    private static InteractionResult bloodmarks$place(UseOnContext context, Operation<InteractionResult> original) {
        // try-with-resources closes the Placement even if the hook throws, and in that case finish
        // is never reached.
        try (PlacedBloodEvents.Placement placement = PlacedBloodEvents.begin(context)) {
            InteractionResult result = original.call(context);
            placement.finish(result);
            return result;
        }
    }
}

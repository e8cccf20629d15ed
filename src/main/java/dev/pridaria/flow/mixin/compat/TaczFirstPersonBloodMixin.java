/*
 * Wraps TACZ's hand-render handler so that HeldModelBuffers knows the stack being drawn while the
 * handler runs, then restores whatever was set before, even if the handler throws.
 */
package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.client.HeldModelBuffers;

import net.minecraft.client.renderer.MultiBufferSource;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Routes TACZ's first-person hand rendering through the blood-aware held-model buffers, using the event's stack.
 * Does nothing if the class is absent.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.event.FirstPersonRenderEvent", remap = false)
public abstract class TaczFirstPersonBloodMixin {

    /**
     * With require = 0, Mixin skips this wrapper instead of failing when the handler method is
     * missing.
     */
    @WrapMethod(method = "onRenderHand(Lnet/neoforged/neoforge/client/event/RenderHandEvent;)V", require = 0)
    private static void bloodmarks$hand(final RenderHandEvent event,
            final Operation<Void> original) {
        // The returned value is kept so it can be handed back to drawn afterwards.
        final MultiBufferSource previous =
                HeldModelBuffers.drawing(event.getItemStack());
        try {
            original.call(event);
        } finally {
            // Restoring in finally keeps a throwing handler from leaving this stack's routing in
            // place for later renders.
            HeldModelBuffers.drawn(previous);
        }
    }
}

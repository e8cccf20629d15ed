package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import dev.pridaria.flow.client.HeldModelBuffers;

import java.lang.reflect.Method;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RenderHandEvent;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/**
 * Routes the Simple Bedrock Model first-person hand rendering through the blood-aware held-model buffers.
 *
 * <p>The stack is taken from the active first-person animation instance when there is one, looked up by reflection,
 * and otherwise from the event itself.
 */
@Pseudo
@Mixin(targets = "com.github.mcmodderanchor.simplebedrockmodel.v1.client.handler.FirstPersonRenderHandler", remap = false)
public abstract class SimpleBedrockFirstPersonMixin {

    /** Reflective hooks, resolved once; {@code bloodmarks$active} is cleared when a lookup or call fails. */
    @Unique
    private static Method bloodmarks$active;
    @Unique
    private static Method bloodmarks$current;
    /**
     * Set before resolving, so the lookup is tried at most once, even when it fails.
     */
    @Unique
    private static boolean bloodmarks$known;

    @WrapMethod(method = "onRenderHand(Lnet/neoforged/neoforge/client/event/RenderHandEvent;)V", require = 0)
    private static void bloodmarks$hand(final RenderHandEvent event,
            final Operation<Void> original) {
        // Swaps in the held-model buffers for this stack while the original handler runs; the
        // returned source is the one to restore.
        final MultiBufferSource previous =
                HeldModelBuffers.drawing(bloodmarks$drawn(event));
        try {
            original.call(event);
        } finally {
            // In finally so an exception in the handler still restores the previous buffers.
            HeldModelBuffers.drawn(previous);
        }
    }

    /** The stack the active first-person animation is bound to, falling back to the event's stack. */
    @Unique
    private static ItemStack bloodmarks$drawn(final RenderHandEvent event) {
        try {
            if (!bloodmarks$known) {
                bloodmarks$known = true;
                final Class<?> handler = Class.forName(
                        "com.github.mcmodderanchor.simplebedrockmodel.v1.client.handler.FirstPersonRenderHandler");
                final Class<?> instance = Class.forName(
                        "com.github.mcmodderanchor.simplebedrockmodel.v1.client.animation.IFPAnimationInstance");
                // getMethod finds public methods only, and the first is invoked with a null
                // receiver, so it must be static.
                bloodmarks$active = handler.getMethod("getActiveAnimationInstance");
                bloodmarks$current = instance.getMethod("currentItem");
            }
            // Null after a failed lookup or call. Since resolution is never retried, every later
            // frame uses the event's stack.
            if (bloodmarks$active != null) {
                final Object active = bloodmarks$active.invoke(null);
                // A null instance or a non-stack result falls through to the event's stack.
                if (active != null && bloodmarks$current.invoke(active) instanceof ItemStack stack) {
                    return stack;
                }
            }
        } catch (ReflectiveOperationException | LinkageError | RuntimeException changed) {
            // Any failure turns the reflective path off rather than failing again every frame.
            bloodmarks$active = null;
        }
        return event.getItemStack();
    }
}

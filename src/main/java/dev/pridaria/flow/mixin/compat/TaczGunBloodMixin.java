package dev.pridaria.flow.mixin.compat;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.HeldModelBuffers;
import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

/**
 * Draws a TACZ gun model inside a blood pass for its stack.
 *
 * <p>When a pass can be opened for the stack, the model's render is routed into it through
 * {@link HeldModelBuffers}, the pass is finished afterwards and always released. When no pass is opened, TACZ draws
 * exactly as it would without this mixin.
 */
@Pseudo
@Mixin(targets = "com.tacz.guns.client.model.BedrockGunModel", remap = false)
public abstract class TaczGunBloodMixin {

    /**
     * Wrapping the whole render brackets every part TACZ draws for this gun inside one pass.
     */
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/world/item/ItemStack;"
            + "Lnet/minecraft/world/item/ItemDisplayContext;Lnet/minecraft/client/renderer/RenderType;II)V",
            require = 0)
    private void bloodmarks$gun(final PoseStack pose, final ItemStack stack, final ItemDisplayContext context,
            final RenderType type, final int light, final int overlay, final Operation<Void> original) {
        final MultiBufferSource.BufferSource buffers =
                Minecraft.getInstance().renderBuffers().bufferSource();

        // One pass for the whole gun, everything routed into it, finished once at the end.
        final ModelBloodPass pass =
                stack != null && !stack.isEmpty()
                ? ModelBloodPass.beginItem(stack, buffers, light, true) : null;
        // No pass, because the stack is null or empty or none could be opened: draw unchanged,
        // with no swap and nothing to release.
        if (pass == null) {
            original.call(pose, stack, context, type, light, overlay);
            return;
        }
        try {
            pass.itemView(this, context);
            // The previous source is restored before finish, so the pass is finished with the
            // original routing back in place.
            final MultiBufferSource previous = HeldModelBuffers.begin(pass);
            try {
                original.call(pose, stack, context, type, light, overlay);
            } finally {
                HeldModelBuffers.end(previous);
            }
            // Only reached when drawing returned normally; an exception skips finish.
            pass.finish();
        } finally {
            // Runs on every path once a pass exists, including when finish throws.
            pass.release();
        }
    }
}

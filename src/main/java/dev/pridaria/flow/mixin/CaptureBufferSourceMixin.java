package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.BlockEntityCapture;
import dev.pridaria.flow.client.HeldModelBuffers;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(MultiBufferSource.BufferSource.class)
public abstract class CaptureBufferSourceMixin {
    /**
     * While BlockEntityCapture holds a recording consumer for this render type, callers get that
     * consumer instead of the real buffer; otherwise, while a held-model pass is active, the pass's
     * consumer (HeldModelBuffers.asked).
     */
    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$recorded(RenderType type, CallbackInfoReturnable<VertexConsumer> cir) {
        VertexConsumer recorded = BlockEntityCapture.recorded(type);
        if (recorded == null) recorded = HeldModelBuffers.asked(type);
        if (recorded != null) {
            cir.setReturnValue(recorded);
        }
    }

    /**
     * All three batch flushes are cancelled while capturing, so nothing recorded is drawn from
     * this buffer source during capture.
     */
    @Inject(method = {"endBatch()V", "endBatch(Lnet/minecraft/client/renderer/RenderType;)V", "endLastBatch()V"},
            at = @At("HEAD"), cancellable = true)
    private void bloodmarks$notDrawn(CallbackInfo ci) {
        if (BlockEntityCapture.capturing()) {
            ci.cancel();
        }
    }
}

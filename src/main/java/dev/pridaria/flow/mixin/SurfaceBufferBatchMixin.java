/*
 * Short-circuits BufferSource.getBuffer for types that ScratchRenderType reports as surfaces and
 * whose m_234326_ is true, returning the fixed builder mapped to that type. Other types, and
 * surface types with no mapped builder, fall through to the vanilla method.
 */
package dev.pridaria.flow.mixin;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.scratch.ScratchRenderType;

import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Hands out the fixed buffer of a sorted surface type without switching the open batch. */
@Mixin(MultiBufferSource.BufferSource.class)
public abstract class SurfaceBufferBatchMixin {

    @Shadow @Final protected Map<RenderType, BufferBuilder> f_109905_;
    @Shadow @Final protected Set<BufferBuilder> f_109907_;

    @Inject(method = "getBuffer", at = @At("HEAD"), cancellable = true)
    private void bloodmarks$keepNativeBatch(RenderType type, CallbackInfoReturnable<VertexConsumer> result) {
        if (!ScratchRenderType.isSurface(type) || !type.m_234326_()) return;
        BufferBuilder buffer = f_109905_.get(type);
        if (buffer == null) return;
        // Set.add is true only for a builder not yet in the started set, so m_166779_ runs once
        // per builder with the type's m_173186_ and m_110508_ values, and repeat requests skip it.
        if (f_109907_.add(buffer)) buffer.m_166779_(type.m_173186_(), type.m_110508_());
        result.setReturnValue(buffer);
    }
}

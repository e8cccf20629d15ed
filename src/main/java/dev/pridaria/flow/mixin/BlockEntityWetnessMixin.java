package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.WetBlockEntities;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.spongepowered.asm.mixin.Mixin;

/** Draws every block entity through WetBlockEntities.wrap, so its renderer is darkened on its wet faces. */
@Mixin(BlockEntityRenderDispatcher.class)
public abstract class BlockEntityWetnessMixin {
    @WrapMethod(method = "render(Lnet/minecraft/world/level/block/entity/BlockEntity;FLcom/mojang/blaze3d/vertex/PoseStack;"
            + "Lnet/minecraft/client/renderer/MultiBufferSource;)V")
    private void bloodmarks$wet(BlockEntity entity, float partialTick, PoseStack pose, MultiBufferSource buffers,
                                Operation<Void> original) {
        // The whole method is wrapped, so the handover is known before other mods' checks in it.
        MultiBufferSource wrapped = WetBlockEntities.wrap(entity, pose, buffers);
        try {
            original.call(entity, partialTick, pose, wrapped);
        } finally {
            // Cleared even when the draw throws, so the handover never outlives this block entity.
            WetBlockEntities.drawn();
        }
    }
}

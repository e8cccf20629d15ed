/*
 * Wraps the wolf armor layer so a ModelBloodPass can work on the wolf's worn body armor.
 * ModelBloodPass.beginWorn is given the item in the BODY slot; on null, the layer renders as
 * usual.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.WolfArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Wolf;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(WolfArmorLayer.class)
public abstract class WolfArmorLayerMixin {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/animal/Wolf;FFFFFF)V")
    private void bloodmarks$equipment(PoseStack poseStack, MultiBufferSource buffers, int light, Wolf wolf, float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks, float headYaw, float headPitch, Operation<Void> original) {
        ModelBloodPass pass = ModelBloodPass.beginWorn(wolf.getItemBySlot(EquipmentSlot.BODY), buffers, light);
        if (pass == null) {
            original.call(poseStack, buffers, light, wolf, limbSwing, limbSwingAmount, partialTick, ageInTicks, headYaw, headPitch);
            return;
        }
        try {
            // The pass stands in for the buffer source, so the armor's drawing goes through it
            // before finish is called.
            original.call(poseStack, pass, light, wolf, limbSwing, limbSwingAmount, partialTick, ageInTicks, headYaw, headPitch);
            pass.finish();
        } finally {
            // Once a pass exists, release runs on every path, even when rendering throws and
            // finish is skipped.
            pass.release();
        }
    }
}

/*
 * Routes every humanoid armor piece through ModelBloodPass. If the buffers are already a
 * ModelBloodPass, the piece gets a WornLayer opened on that pass. Otherwise a new pass is started
 * for the piece, or the piece renders normally when beginWorn returns null.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(HumanoidArmorLayer.class)
public abstract class HumanoidArmorLayerMixin {
    @WrapMethod(method = "renderArmorPiece(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;Lnet/minecraft/world/entity/LivingEntity;Lnet/minecraft/world/entity/EquipmentSlot;ILnet/minecraft/client/model/HumanoidModel;FFFFFF)V")
    private void bloodmarks$armor(PoseStack pose, MultiBufferSource buffers, LivingEntity entity, EquipmentSlot slot,
                                  int light, HumanoidModel<?> model, float limbSwing, float limbAmount, float partial,
                                  float age, float yaw, float pitch, Operation<Void> original) {
        // The wrapped method receives only the slot, so the worn stack is looked up on the entity.
        ItemStack stack = entity.getItemBySlot(slot);
        // Nested case: a pass already stands in for the buffers, so a WornLayer is opened on that
        // pass rather than starting a second pass.
        if (buffers instanceof ModelBloodPass) {
            ModelBloodPass.WornLayer layer = ModelBloodPass.WornLayer.open(stack, buffers, light);
            try {
                original.call(pose, layer, entity, slot, light, model, limbSwing, limbAmount, partial, age, yaw, pitch);
                layer.finish();
            } finally {
                layer.release();
            }
            // Returning here keeps the nested call from also reaching beginWorn below.
            return;
        }
        // Top-level case: beginWorn returns null when there is no pass to run for this stack, and
        // the piece then renders into the real buffers.
        ModelBloodPass pass = ModelBloodPass.beginWorn(stack, buffers, light);
        if (pass == null) {
            original.call(pose, buffers, entity, slot, light, model, limbSwing, limbAmount, partial, age, yaw, pitch);
            return;
        }
        try {
            original.call(pose, pass, entity, slot, light, model, limbSwing, limbAmount, partial, age, yaw, pitch);
            pass.finish();
        } finally {
            pass.release();
        }
    }
}

/*
 * Wraps the elytra layer's render so the wings draw through a ModelBloodPass buffer source built
 * from the chest-slot stack. If the incoming buffers are already a pass, it opens a WornLayer over
 * them instead of starting a nested pass. Otherwise it begins a worn pass, or renders unchanged
 * when beginWorn returns null. In both wrapped paths the original render gets the wrapping source,
 * finish follows, and release runs in a finally block.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;

/** Mirrors the worn-armour bracket for elytra wings. */
@Mixin(ElytraLayer.class)
public abstract class ElytraLayerMixin {

    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/LivingEntity;FFFFFF)V")
    private void bloodmarks$equipment(PoseStack pose, MultiBufferSource buffers, int light,
                                      LivingEntity entity, float swing, float amount,
                                      float partial, float age, float yaw, float pitch,
                                      Operation<Void> original) {
        // The elytra sits in the chest slot, so this one stack feeds both the layer and the pass.
        ItemStack stack = entity.getItemBySlot(EquipmentSlot.CHEST);
        // Re-entrancy: when the buffers are already a pigment pass, adopt it as a
        // worn layer rather than beginning a fresh, nested pass.
        // See ModelBloodPass.WornLayer.
        if (buffers instanceof ModelBloodPass) {
            ModelBloodPass.WornLayer layer = ModelBloodPass.WornLayer.open(stack, buffers, light);
            try {
                original.call(pose, layer, light, entity, swing, amount, partial, age, yaw, pitch);
                layer.finish();
            } finally {
                layer.release();
            }
            return;
        }
        ModelBloodPass pass = ModelBloodPass.beginWorn(stack, buffers, light);
        // With no pass, the original render proceeds on the caller's buffers untouched.
        if (pass == null) {
            original.call(pose, buffers, light, entity, swing, amount, partial, age, yaw, pitch);
            return;
        }
        try {
            original.call(pose, pass, light, entity, swing, amount, partial, age, yaw, pitch);
            // If the render throws, finish is skipped but release in the finally block still runs.
            pass.finish();
        } finally {
            pass.release();
        }
    }
}

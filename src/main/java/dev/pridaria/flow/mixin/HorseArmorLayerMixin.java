/*
 * Renders horse body armor through a ModelBloodPass when beginWorn provides one for the worn item.
 * When it provides none, the layer renders exactly as before.
 */
package dev.pridaria.flow.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.client.scratch.ModelBloodPass;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.HorseArmorLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.horse.Horse;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(HorseArmorLayer.class)
public abstract class HorseArmorLayerMixin {
    @WrapMethod(method = "render(Lcom/mojang/blaze3d/vertex/PoseStack;Lnet/minecraft/client/renderer/MultiBufferSource;ILnet/minecraft/world/entity/animal/horse/Horse;FFFFFF)V")
    private void bloodmarks$equipment(PoseStack pose, MultiBufferSource buffers, int light, Horse entity,
                                      float swing, float amount, float partial, float age, float yaw, float pitch,
                                      Operation<Void> original) {
        ModelBloodPass pass = ModelBloodPass.beginWorn(entity.getItemBySlot(EquipmentSlot.BODY), buffers, light);
        // A null pass leaves the layer drawing into the real buffers, with no finish or release
        // needed.
        if (pass == null) {
            original.call(pose, buffers, light, entity, swing, amount, partial, age, yaw, pitch);
            return;
        }
        try {
            // The pass is handed over in place of buffers, which works because ModelBloodPass is
            // itself a MultiBufferSource.
            original.call(pose, pass, light, entity, swing, amount, partial, age, yaw, pitch);
            pass.finish();
        } finally {
            pass.release();
        }
    }
}

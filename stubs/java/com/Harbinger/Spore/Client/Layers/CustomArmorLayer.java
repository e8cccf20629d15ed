// Stand-in: a plain replacement for the Spore class of this name, written from the mod's callers.
package com.Harbinger.Spore.Client.Layers;

import java.util.List;

import com.Harbinger.Spore.Client.ArmorParts.BaseArmorRenderingBit;
import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

/** The layer drawing Spore's worn and held item models on a humanoid, then their enchantment glint. */
public class CustomArmorLayer<T extends LivingEntity> {
    private final HumanoidModel<T> model;
    private final List<BaseArmorRenderingBit> bits;

    public CustomArmorLayer(HumanoidModel<T> model, List<BaseArmorRenderingBit> bits) {
        this.model = model;
        this.bits = bits;
    }

    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing, float limbSwingAmount,
            float partialTick, float age, float headYaw, float headPitch) {
        handleArmorPartsRendering(entity, pose, light, buffers, limbSwing, limbSwingAmount, age, headYaw, headPitch);
        handleArmorEnchantingPartsRendering(entity, pose, light, buffers);
    }

    private void handleArmorPartsRendering(LivingEntity entity, PoseStack pose, int light, MultiBufferSource buffers,
            float limbSwing, float limbSwingAmount, float age, float headYaw, float headPitch) {
        for (BaseArmorRenderingBit bit : bits) if (bit.worn(entity)) bit.tickMovement(entity, pose, model, light, buffers);
    }

    /** The bits of enchanted items once more, for their glint. */
    private void handleArmorEnchantingPartsRendering(LivingEntity entity, PoseStack pose, int light, MultiBufferSource buffers) {
        for (BaseArmorRenderingBit bit : bits) {
            if (bit.worn(entity) && bit.enchanted(entity)) bit.tickMovement(entity, pose, model, light, buffers);
        }
    }
}

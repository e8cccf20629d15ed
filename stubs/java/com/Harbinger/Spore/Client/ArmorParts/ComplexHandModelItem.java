// Stand-in: a plain replacement for the Spore class of this name, written from the mod's callers.
package com.Harbinger.Spore.Client.ArmorParts;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;

/** An item drawn in first person as a hand of its own model. */
public interface ComplexHandModelItem {
    ModelPart handModel();

    default void renderCustomHand(LivingEntity entity, ItemStack stack, float swingProgress, int light, MultiBufferSource buffers,
            PoseStack pose, ResourceLocation texture) {
        handModel().render(pose, buffers.getBuffer(RenderType.entityCutout(texture)), light, OverlayTexture.NO_OVERLAY);
    }
}

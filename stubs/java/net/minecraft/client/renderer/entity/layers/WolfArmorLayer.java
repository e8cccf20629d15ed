// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.animal.Wolf;
import net.minecraft.world.item.ItemStack;

/** Draws the wolf's body armour with the armour model. */
public class WolfArmorLayer extends RenderLayer<Wolf, EntityModel<Wolf>> {
    private final EntityModel<Wolf> model;

    public WolfArmorLayer(EntityModel<Wolf> model) {
        this.model = model;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, Wolf wolf, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        ItemStack armor = wolf.getItemBySlot(EquipmentSlot.BODY);
        if (armor.isEmpty()) return;
        model.prepareMobModel(wolf, limbSwing, limbSwingAmount, partialTick);
        model.setupAnim(wolf, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // Only the base armour texture is drawn, for any item in the body slot; the game checks
        // for wolf armour and also draws the dye overlay and damage cracks.
        ResourceLocation texture = ResourceLocation.withDefaultNamespace("textures/entity/wolf/wolf_armor.png");
        model.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutout(texture)), light, OverlayTexture.NO_OVERLAY, -1);
    }
}

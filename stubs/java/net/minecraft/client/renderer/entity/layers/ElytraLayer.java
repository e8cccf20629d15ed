// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity.layers;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Items;

/** Draws elytra wings, with their model, for an elytra worn in the chest slot. */
public class ElytraLayer<T extends LivingEntity, M extends EntityModel<T>> extends RenderLayer<T, M> {
    private static final ResourceLocation WINGS_LOCATION = ResourceLocation.withDefaultNamespace("textures/entity/elytra.png");
    private final EntityModel<T> elytraModel;

    public ElytraLayer(EntityModel<T> elytraModel) {
        this.elytraModel = elytraModel;
    }

    @Override
    public void render(PoseStack pose, MultiBufferSource buffers, int light, T entity, float limbSwing,
            float limbSwingAmount, float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
        if (!entity.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) return;
        pose.pushPose();
        pose.translate(0.0F, 0.0F, 0.125F);
        elytraModel.setupAnim(entity, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
        // The wings always use the default texture with no glint, unlike the game, which uses a
        // player's skin elytra or cape texture and adds glint to an enchanted elytra.
        elytraModel.renderToBuffer(pose, buffers.getBuffer(RenderType.entityCutout(WINGS_LOCATION)), light, OverlayTexture.NO_OVERLAY, -1);
        pose.popPose();
    }
}

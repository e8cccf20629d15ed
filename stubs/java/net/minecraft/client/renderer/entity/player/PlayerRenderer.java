// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.entity.player;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.entity.layers.ElytraLayer;
import net.minecraft.client.renderer.entity.layers.HumanoidArmorLayer;
import net.minecraft.client.renderer.entity.layers.ItemInHandLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class PlayerRenderer extends LivingEntityRenderer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {
    public PlayerRenderer(EntityModelSet models, boolean slim) {
        super(new PlayerModel<>(models.bakeLayer(slim ? ModelLayers.PLAYER_SLIM : ModelLayers.PLAYER), slim), 0.5F);
        // The game's player renderer adds more layers than these three, such as cape, arrows,
        // parrots and custom heads.
        addLayer(new HumanoidArmorLayer<>(new HumanoidModel<>(models.bakeLayer(ModelLayers.PLAYER_INNER_ARMOR)),
                new HumanoidModel<>(models.bakeLayer(ModelLayers.PLAYER_OUTER_ARMOR))));
        addLayer(new ItemInHandLayer<>(this, Minecraft.getInstance().gameRenderer.itemInHandRenderer));
        addLayer(new ElytraLayer<>(EntityRenderers.whole(models.bakeLayer(ModelLayers.ELYTRA))));
    }

    @Override
    public ResourceLocation getTextureLocation(AbstractClientPlayer player) {
        return player.getSkin().texture();
    }

    public void renderRightHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.rightArm, model.rightSleeve);
    }

    public void renderLeftHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player) {
        renderHand(pose, buffers, light, player, model.leftArm, model.leftSleeve);
    }

    private void renderHand(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
            ModelPart arm, ModelPart sleeve) {
        arm.resetPose();
        arm.visible = true;
        arm.xRot = 0.0F;
        // The bare arm is drawn translucent here, where the game draws it solid; the sleeve below
        // is always shown, where the game follows the player's skin-part settings.
        arm.render(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player))), light,
                OverlayTexture.NO_OVERLAY);
        sleeve.resetPose();
        sleeve.visible = true;
        sleeve.xRot = 0.0F;
        sleeve.render(pose, buffers.getBuffer(RenderType.entityTranslucent(getTextureLocation(player))), light,
                OverlayTexture.NO_OVERLAY);
    }
}

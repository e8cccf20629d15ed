// Stand-in: a plain replacement for the Punchy class of this name, written from the mod's callers.
package punchy.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.HumanoidArm;

/** Punchy's first-person arms: the bare arm with its sleeve, then the chest armour's arm over it. */
public final class PunchyArmRenderer {
    private static final ResourceLocation ARMOUR = ResourceLocation.withDefaultNamespace("textures/models/armor/iron_layer_1.png");

    private PunchyArmRenderer() {
    }

    public static void renderArm(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player, HumanoidArm arm, PoseStack pose,
            MultiBufferSource buffers, int light, ResourceLocation texture, boolean slim, float partialTick) {
        boolean right = arm == HumanoidArm.RIGHT;
        (right ? model.rightArm : model.leftArm).render(pose, buffers.getBuffer(RenderType.entityCutout(texture)), light, OverlayTexture.NO_OVERLAY);
        (right ? model.rightSleeve : model.leftSleeve).render(pose, buffers.getBuffer(RenderType.entityTranslucent(texture)), light, OverlayTexture.NO_OVERLAY);
    }

    public static void renderArmArmor(PlayerModel<AbstractClientPlayer> model, AbstractClientPlayer player, HumanoidArm arm, PoseStack pose,
            MultiBufferSource buffers, int light, boolean slim, float partialTick) {
        (arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm).render(pose, buffers.getBuffer(RenderType.entityCutout(ARMOUR)), light, OverlayTexture.NO_OVERLAY);
    }
}

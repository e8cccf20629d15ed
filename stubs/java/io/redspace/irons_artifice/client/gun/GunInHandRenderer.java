// Stand-in: a plain replacement for the Iron's Artifice class of this name, written from the mod's callers.
package io.redspace.irons_artifice.client.gun;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;

/** Draws a held gun in first person, with the player's arms holding it. */
public class GunInHandRenderer {
    /** One of the player's arms, as the gun holds it. */
    public void renderFirstPersonHand(MultiBufferSource buffers, RenderType type, ModelPart arm, PoseStack pose, int light) {
        arm.render(pose, buffers.getBuffer(type), light, OverlayTexture.NO_OVERLAY);
    }
}

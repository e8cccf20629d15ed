// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/** Draws the local player's own body in first person: the first-person mesh posed by the patch's armature. */
public class FirstPersonRenderer {
    private final SkinnedMesh mesh;

    public FirstPersonRenderer(SkinnedMesh mesh) {
        this.mesh = mesh;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(LocalPlayer entity, LocalPlayerPatch entitypatch, LivingEntityRenderer renderer, MultiBufferSource buffer,
            PoseStack poseStack, int packedLight, float partialTicks) {
        Armature armature = entitypatch.getArmature();
        armature.setPose(entitypatch.getAnimator().getPose(partialTicks));
        mesh.draw(poseStack, buffer, EpicFightRenderTypes.entityTriangles(renderer.getTextureLocation(entity)), Mesh.DrawingFunction.NEW_ENTITY,
                packedLight, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.NO_OVERLAY, armature, armature.getPoseMatrices());
    }
}

// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import yesman.epicfight.api.animation.Joint;
import yesman.epicfight.api.animation.Pose;
import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.world.capabilites.entitypatch.player.LocalPlayerPatch;

/**
 * Draws the local player's own body in first person: the first-person mesh posed by the patch's armature, then each
 * hand's item held at its tool joint (the main hand's at Tool_R, the off hand's at Tool_L).
 */
public class FirstPersonRenderer {
    private final SkinnedMesh mesh;

    public FirstPersonRenderer(SkinnedMesh mesh) {
        this.mesh = mesh;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(LocalPlayer entity, LocalPlayerPatch entitypatch, LivingEntityRenderer renderer, MultiBufferSource buffer,
            PoseStack poseStack, int packedLight, float partialTicks) {
        Armature armature = entitypatch.getArmature();
        Pose pose = entitypatch.getAnimator().getPose(partialTicks);
        armature.setPose(pose);
        mesh.draw(poseStack, buffer, EpicFightRenderTypes.entityTriangles(renderer.getTextureLocation(entity)), Mesh.DrawingFunction.NEW_ENTITY,
                packedLight, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.NO_OVERLAY, armature, armature.getPoseAsTransformMatrix(pose, true));
        OpenMatrix4f[] joints = armature.getPoseAsTransformMatrix(pose, false);
        renderHeld(entity, InteractionHand.MAIN_HAND, armature, joints, "Tool_R", buffer, poseStack, packedLight);
        renderHeld(entity, InteractionHand.OFF_HAND, armature, joints, "Tool_L", buffer, poseStack, packedLight);
    }

    private static void renderHeld(LocalPlayer entity, InteractionHand hand, Armature armature, OpenMatrix4f[] joints, String tool,
            MultiBufferSource buffer, PoseStack poseStack, int packedLight) {
        ItemStack stack = entity.getItemInHand(hand);
        if (stack.isEmpty()) return;
        Joint joint;
        for (int id = 0; (joint = armature.searchJointById(id)) != null; id++) {
            if (!joint.getName().equals(tool)) continue;
            poseStack.pushPose();
            poseStack.mulPose(joints[id]);
            boolean left = hand == InteractionHand.OFF_HAND;
            Minecraft.getInstance().gameRenderer.itemInHandRenderer.renderItem(entity, stack,
                    left ? ItemDisplayContext.FIRST_PERSON_LEFT_HAND : ItemDisplayContext.FIRST_PERSON_RIGHT_HAND, left, poseStack,
                    buffer, packedLight);
            poseStack.popPose();
        }
    }
}

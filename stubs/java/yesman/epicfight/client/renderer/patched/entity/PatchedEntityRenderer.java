// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/** Draws a living entity through its Epic Fight patch: first the patch's armature takes the animator's pose. */
public class PatchedEntityRenderer {
    public void render(LivingEntity entity, LivingEntityPatch<?> entitypatch, PoseStack poseStack, MultiBufferSource buffers,
            int packedLight, float partialTicks) {
        setArmaturePose(entitypatch, entitypatch.getArmature(), partialTicks);
    }

    protected void setArmaturePose(LivingEntityPatch<?> entitypatch, Armature armature, float partialTicks) {
        armature.setPose(entitypatch.getAnimator().getPose(partialTicks));
    }
}

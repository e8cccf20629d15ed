// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer.patched.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import yesman.epicfight.client.renderer.EpicFightRenderTypes;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.entity.LivingEntity;

import yesman.epicfight.api.client.model.Mesh;
import yesman.epicfight.api.client.model.SkinnedMesh;
import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.patched.layer.WearableItemLayer;
import yesman.epicfight.world.capabilities.entitypatch.LivingEntityPatch;

/**
 * Draws a living entity through its Epic Fight patch: the patch's armature takes the animator's pose, then the mesh
 * (if any) is drawn skinned by it, with the game renderer's texture, and the worn armour through the wearable layer
 * (if any) in place of the game's armour layer.
 */
public class PatchedEntityRenderer {
    private final SkinnedMesh mesh;
    private final WearableItemLayer wearable;

    public PatchedEntityRenderer(SkinnedMesh mesh) {
        this(mesh, null);
    }

    public PatchedEntityRenderer(SkinnedMesh mesh, WearableItemLayer wearable) {
        this.mesh = mesh;
        this.wearable = wearable;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public void render(LivingEntity entity, LivingEntityPatch<?> entitypatch, LivingEntityRenderer renderer, MultiBufferSource buffer,
            PoseStack poseStack, int packedLight, float partialTicks) {
        Armature armature = entitypatch.getArmature();
        setArmaturePose(entitypatch, armature, partialTicks);
        OpenMatrix4f[] poses = armature.getPoseAsTransformMatrix(armature.getPose(), true);
        if (mesh != null) {
            mesh.draw(poseStack, buffer, EpicFightRenderTypes.entityTriangles(renderer.getTextureLocation(entity)), Mesh.DrawingFunction.NEW_ENTITY,
                    packedLight, 1.0F, 1.0F, 1.0F, 1.0F, OverlayTexture.NO_OVERLAY, armature, poses);
        }
        // The stand-in's wearable layer takes the pieces from the entity's slots and needs nothing of the game's armour layer.
        if (wearable != null) {
            wearable.renderLayer(entitypatch, entity, null, poseStack, buffer, packedLight, poses, entity.tickCount + partialTicks,
                    0.0F, entity.getXRot(), partialTicks);
        }
    }

    protected void setArmaturePose(LivingEntityPatch<?> entitypatch, Armature armature, float partialTicks) {
        armature.setPose(entitypatch.getAnimator().getPose(partialTicks));
    }
}

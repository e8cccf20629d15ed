// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;

public class HumanoidModel<T extends LivingEntity> extends EntityModel<T> implements ArmedModel {
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;
    public boolean crouching;

    public HumanoidModel(ModelPart root) {
        this.head = root.getChild("head");
        this.hat = root.getChild("hat");
        this.body = root.getChild("body");
        this.rightArm = root.getChild("right_arm");
        this.leftArm = root.getChild("left_arm");
        this.rightLeg = root.getChild("right_leg");
        this.leftLeg = root.getChild("left_leg");
    }

    protected List<ModelPart> parts() {
        return List.of(head, body, rightArm, leftArm, rightLeg, leftLeg, hat);
    }

    @Override
    public void setupAnim(T entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw,
            float headPitch) {
        // Only head turn and limb swing are set here, and ageInTicks, attackTime, riding and
        // crouching are ignored, whereas the game's HumanoidModel also bobs the arms, swings the
        // attacking arm and poses the body for riding and crouching.
        head.yRot = netHeadYaw * ((float) Math.PI / 180.0F);
        head.xRot = headPitch * ((float) Math.PI / 180.0F);
        float swing = limbSwing * 0.6662F;
        rightArm.xRot = (float) Math.cos(swing + (float) Math.PI) * limbSwingAmount;
        leftArm.xRot = (float) Math.cos(swing) * limbSwingAmount;
        rightLeg.xRot = (float) Math.cos(swing) * 1.4F * limbSwingAmount;
        leftLeg.xRot = (float) Math.cos(swing + (float) Math.PI) * 1.4F * limbSwingAmount;
        hat.copyFrom(head);
    }

    @Override
    public void renderToBuffer(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (ModelPart part : parts()) part.render(pose, consumer, light, overlay, color);
    }

    @Override
    public void translateToHand(HumanoidArm arm, PoseStack pose) {
        (arm == HumanoidArm.RIGHT ? rightArm : leftArm).translateAndRotate(pose);
    }
}

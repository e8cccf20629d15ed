package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.event.CauldronWash;
import dev.pridaria.flow.geometry.WashAnimation;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Washing at a cauldron: each empty hand dips into the water and lifts to the face. Third
 * person gets an arm and head pose on the model; in first person the hands render from the
 * viewmodel instead. The pose blends in and out on the wash times.
 */
public final class CauldronWashPose {

    private CauldronWashPose() {}

    // --- model-rig tuning --- //

    /** Dip stroke: the forward reach and how far the arm curls in. */
    public static float reachX = -1.1f, reachIn = 0.45f;
    /** Face stroke: the forward reach, the curl across the face, and the roll. */
    public static float faceX = -2.05f, faceIn = 0.55f, faceRoll = 0.20f;
    /** How much the wiping arm's forward reach oscillates. */
    public static float rubX = 0.12f;
    /** Head: bows forward a touch, or less if the player is already looking further down. */
    public static float headBow = 0.10f, lookDown = 0.10f;

    // --- first-person viewmodel, in block units --- //

    public static float viewDipX = 0.10f, viewDipY = -0.05f, viewDipZ = -0.8f;
    public static float viewFaceX = 0.15f, viewFaceY = -0.13f, viewFaceZ = -0.38f;
    /** Wipe stroke for the first-person hand, scaled by the face stroke. */
    public static float viewRub = 0.11f;
    /** Where a hand rests before the wash blends in. */
    public static float viewRestX = 0.30f, viewRestY = -0.95f, viewRestZ = -0.30f;
    /** The shoulder the hand reaches out from. */
    public static float viewShoulderX = 0.34f, viewShoulderY = -0.62f, viewShoulderZ = 0.08f;
    /** Where the shoulder leans to while the hand is dipped. */
    public static float viewLeanX = 0.30f, viewLeanY = -0.45f, viewLeanZ = -0.25f;
    /** The hand's roll around its forearm, in degrees. */
    public static float viewRoll = 0.0f;

    /** Whether this arm's hand is empty and so takes part in the wash. */
    static boolean washes(Player player, HumanoidArm arm) {
        // The main arm reads the main-hand item and the other arm reads the off-hand item, so a
        // left-handed player washes with the correct hand.
        boolean main = arm == player.getMainArm();
        return (main ? player.getMainHandItem() : player.getOffhandItem()).isEmpty();
    }

    /** Rotates a player model's arms and head into the wash pose. */
    public static void model(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!(entity instanceof Player player)) return;
        // Only the fraction past the entity's tick count is passed on.
        float now = CauldronWash.ticks(player, ageInTicks - entity.tickCount);
        if (now < 0) return;
        float dip = WashAnimation.dip(now), face = WashAnimation.face(now);
        float active = Math.min(1, dip + face), weight = WashAnimation.weight(now);
        if (weight <= 0) return;

        for (HumanoidArm arm : HumanoidArm.values()) {
            if (!washes(player, arm) || active <= 0) continue;
            ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
            float sign = arm == HumanoidArm.RIGHT ? 1 : -1;
            // The arm's current rotation is read before it is overwritten, so the wash blends from
            // whatever pose the model already set.
            float[] rest = {part.xRot, part.yRot, part.zRot};
            float[] pose = arm(now, sign, rest[0], rest[1], rest[2]);
            part.xRot = pose[0]; part.yRot = pose[1]; part.zRot = pose[2];
        }
        // The head is turned to face straight ahead as the wash weight rises.
        model.head.yRot = WashAnimation.blend(model.head.yRot, 0, weight);
        model.head.xRot = WashAnimation.blend(model.head.xRot, head(now, model.head.xRot), weight);
        // The hat layer copies the head so the overlay stays on the head.
        model.hat.copyFrom(model.head);
    }

    /** The head's pitch, bowed over the cauldron. */
    public static float head(float now, float look) {
        // The starting pitch is capped at lookDown, then blended toward headBow. For example, a
        // look of 0.6 starts from 0.10, while a look of -0.3 blends up from -0.3.
        return WashAnimation.blend(Math.min(look, lookDown), headBow, WashAnimation.head(now));
    }

    /** The arm's rotation, blended from its rest between the dip and face strokes. */
    public static float[] arm(float now, float sign, float x, float y, float z) {
        float dip = WashAnimation.dip(now), face = WashAnimation.face(now);
        float active = Math.min(1, dip + face);
        // Past this check, active > 0 means dip + face > 0, so the division below never divides by
        // zero.
        if (active <= 0) return new float[]{x, y, z};
        float washing = face / (dip + face);
        float rub = WashAnimation.rub(now);
        float targetX = WashAnimation.blend(reachX, faceX + rubX * rub, washing);
        // The curl only shifts toward the face stroke late in the blend.
        float targetIn = WashAnimation.blend(reachIn, faceIn, WashAnimation.smooth((washing - 0.4f) / 0.6f));
        // Sideways reach that keeps the hand in place as the forward reach and the curl change.
        double argument = Math.min(1, Math.sin(targetIn) * Math.sin(-reachX) / Math.max(Math.sin(-targetX), 0.2f));
        // The sideways reach ramps in only once active passes 0.35, and it is mirrored by sign for
        // the left arm.
        float targetY = -sign * (float) Math.asin(argument) * WashAnimation.smooth((active - 0.35f) / 0.65f);
        float targetZ = -sign * faceRoll * washing;
        // Each axis moves from the rest pose toward the target by active, so at active 1 the
        // target fully replaces the rest pose.
        return new float[]{WashAnimation.blend(x, targetX, active),
                WashAnimation.blend(y, targetY, active), WashAnimation.blend(z, targetZ, active)};
    }

    /**
     * Draws an empty hand dipping into the water or wiping the face.
     * @return whether the hand was drawn here.
     */
    public static boolean firstPerson(ItemInHandRenderer renderer, AbstractClientPlayer player,
            float partialTicks, InteractionHand hand, ItemStack held, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Returning false leaves a held item, or an invisible player's hand, to the normal
        // renderer.
        if (!held.isEmpty() || player.isInvisible()) return false;
        float now = CauldronWash.ticks(player, partialTicks);
        if (now < 0) return false;

        // This is the right hand when it is the main hand of a right-handed player or the off hand
        // of a left-handed one.
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        float sign = right ? 1 : -1;
        float dip = WashAnimation.dip(now), face = WashAnimation.face(now);
        float active = Math.min(1, dip + face);
        // Only a PlayerRenderer can draw a bare hand. With any other renderer, nothing is drawn
        // and false is returned.
        if (Minecraft.getInstance().getEntityRenderDispatcher()
                .getRenderer(player) instanceof PlayerRenderer playerRenderer) {
            // Unlike arm(), there is no early return here, so the sum is floored to avoid dividing
            // by zero.
            float washing = face / Math.max(1e-6f, dip + face);
            // From the rest position toward the dip target, then toward the face.
            Vector3f rest = new Vector3f(viewRestX, viewRestY, viewRestZ);
            Vector3f down = new Vector3f(viewDipX, viewDipY, viewDipZ);
            Vector3f up = new Vector3f(viewFaceX, viewFaceY, viewFaceZ);
            // JOML's lerp writes into its receiver. The nested call changes down, and the outer
            // call leaves the result in rest. Both are fresh vectors built just above.
            Vector3f target = rest.lerp(down.lerp(up, washing), active);
            // The blend is done on the right-side values, then mirrored for the left hand.
            target.x *= sign;
            // The wipe's oscillation, scaled with the face stroke.
            target.y += viewRub * WashAnimation.rub(now) * face;
            // The shoulder the hand reaches out from, leaning while the hand is dipped.
            Vector3f shoulder = new Vector3f(viewShoulderX, viewShoulderY, viewShoulderZ);
            Vector3f lean = new Vector3f(viewLeanX, viewLeanY, viewLeanZ);
            // The shoulder leans only while the hand is dipped and not yet moving to the face.
            shoulder = shoulder.lerp(lean, dip * (1 - washing));
            shoulder.x *= sign;
            // Point the arm from the shoulder to the hand.
            Vector3f along = new Vector3f(target).sub(shoulder).normalize();
            // Every push here is matched by the pop before returning, so later hand rendering sees
            // an unchanged stack.
            pose.pushPose();
            pose.translate(target.x, target.y, target.z);
            // rotationTo first turns the arm's +Y onto the shoulder-to-hand direction. The roll
            // about that direction is applied after it.
            pose.mulPose(new Quaternionf().rotationAxis((float) Math.toRadians(sign * viewRoll), along)
                    .mul(new Quaternionf().rotationTo(0, 1, 0, along.x, along.y, along.z)));
            // Move from the arm's pivot to the hand.
            pose.translate(sign * 6 / 16f, -11 / 16f, 0);
            if (right) playerRenderer.renderRightHand(pose, buffers, light, player);
            else playerRenderer.renderLeftHand(pose, buffers, light, player);
            pose.popPose();
            return true;
        }
        return false;
    }
}

/*
 * Bends an Epic Fight humanoid pose while the player washes at a cauldron. pose reads the wash
 * clock from CauldronWash and its weights from WashAnimation, then works on a copy of the joint
 * map. The trunk joints ease toward an empty transform, the shoulder, arm and hand of each empty
 * hand rotate toward a mix of the dip and face targets, and in third person the head bows. The
 * seven-value tables hold the third-person and first-person angle targets, which rotationXYZ reads
 * as radians.
 */
package dev.pridaria.flow.compat.epic;

import dev.pridaria.flow.event.CauldronWash;
import dev.pridaria.flow.geometry.WashAnimation;

import java.util.HashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;

// Full wash reactions for humanoid skeletons. Joint names are Epic Fight's
// humanoid skeleton.
public final class EpicWashPose {
    private EpicWashPose() {}

    // {shoulderX, shoulderY, shoulderZ, armX, armY, armZ, hand}
    public static final float[] DIP = {-0.23F, -0.27F, 0.27F, 1.30F, -0.31F, -0.13F, 0.86F};
    public static final float[] FACE = {-0.30F, -0.22F, 0.44F, 1.76F, -0.56F, -0.17F, 1.19F};
    public static final float[] RUB = {-0.07F, 0.017F, 0.17F, 0.097F, 0.049F, -0.036F, -0.036F};
    public static final float[] VIEW_DIP = {0.0F, 0.0F, 0.0F, 1.3F, 0.0F, 0.1F, 0.2F};
    public static final float[] VIEW_FACE = {-0.007F, 0.028F, 0.128F, 1.703F, -0.33F, 0.225F, 0.827F};
    public static final float[] VIEW_RUB = {0.033F, 0.065F, 0.063F, 0.099F, 0.022F, -0.041F, 0.016F};
    /**
     * Scales the hand angle into the elbow's z target; for example, a hand angle of 0.86 gives
     * about -0.077.
     */
    static final float ELBOW_CAP = 0.09F;
    /**
     * Head rotation about X, in radians, reached when the head weight is 1; other code can change
     * this public field.
     */
    public static float headBow = 0.15F;

    public static Pose thirdPerson(Pose pose, LivingEntity entity, float partial) {
        return pose(pose, entity, partial, false);
    }

    public static Pose firstPerson(Pose pose, LivingEntity entity, float partial) {
        return pose(pose, entity, partial, true);
    }

    private static Pose pose(Pose pose, LivingEntity entity, float partial, boolean firstPerson) {
        // The input pose comes back unchanged for a non-player, for a negative wash time, or when
        // neither the arm nor the head has weight.
        if (pose == null || !(entity instanceof Player player)) return pose;
        float time = CauldronWash.ticks(player, partial);
        if (time < 0.0F) return pose;
        float dip = WashAnimation.dip(time);
        float face = WashAnimation.face(time);
        float arm = Math.min(1.0F, dip + face);
        float headBlend = WashAnimation.head(time);
        if (arm <= 0.0F && headBlend <= 0.0F) return pose;
        // split is the face share of the arm motion; for example, dip 0.3 and face 0.1 give 0.25.
        // When the arm has no weight, split is 1, and the division is never reached.
        float split = arm > 0.0F ? face / (dip + face) : 1.0F;
        float rub = WashAnimation.rub(time);

        float[] depart = firstPerson ? VIEW_DIP : DIP;
        float[] arrive = firstPerson ? VIEW_FACE : FACE;
        float[] waver = firstPerson ? VIEW_RUB : RUB;
        float[] blend = new float[7];
        // Each target angle moves between the dip value and the face value, plus a wobble scaled
        // by rub.
        for (int i = 0; i < 7; i++) {
            blend[i] = WashAnimation.blend(depart[i], arrive[i] + waver[i] * rub, split);
        }

        // Copying the joint map lets joints be replaced without changing the caller's pose.
        Pose copy = new Pose(new HashMap<>(pose.getJointTransformData()));
        // Trunk joints are pulled toward an empty transform: by the arm weight in first person,
        // which also includes Root, and by the face weight in third person.
        for (String trunk : firstPerson
                ? new String[] {"Root", "Torso", "Chest"}
                : new String[] {"Torso", "Chest"}) {
            copy.putJointData(trunk, JointTransform.interpolate(
                    copy.orElseEmpty(trunk), JointTransform.empty(),
                    firstPerson ? arm : face));
        }
        boolean mainEmpty = player.getMainHandItem().isEmpty();
        boolean offEmpty = player.getOffhandItem().isEmpty();
        // Only empty hands move. The main hand always drives the _R joints and the off hand the _L
        // joints, with the Y and Z angles mirrored by sign.
        for (int hand = 0; hand < 2 && arm > 0.0F; hand++) {
            boolean main = hand == 0;
            if (main ? !mainEmpty : !offEmpty) continue;
            float sign = main ? 1.0F : -1.0F;
            String suffix = main ? "_R" : "_L";
            turnTo(copy, "Shoulder" + suffix,
                    turn(blend[0], sign * blend[1], sign * blend[2]), arm);
            turnTo(copy, "Arm" + suffix,
                    turn(blend[3], sign * blend[4], sign * blend[5]), arm);
            turnTo(copy, "Hand" + suffix, turn(blend[6], 0.0F, 0.0F), arm);
            JointTransform elbow = copy.orElseEmpty("Elbow" + suffix).copy();
            elbow.translation().z = WashAnimation.blend(
                    elbow.translation().z, -ELBOW_CAP * blend[6], arm);
            copy.putJointData("Elbow" + suffix, elbow);
        }
        // In third person the head keeps its translation and scale and swings toward the headBow
        // tilt by the head weight.
        if (!firstPerson) {
            JointTransform head = copy.orElseEmpty("Head");
            JointTransform target = JointTransform.empty();
            target.translation().set(head.translation());
            target.scale().set(head.scale());
            target.rotation().set(new Quaternionf().rotationX(headBow));
            copy.putJointData("Head", JointTransform.interpolate(head, target, headBlend));
        }
        return copy;
    }

    /**
     * Builds an XYZ rotation and conjugates it, which for this unit quaternion gives the inverse
     * rotation.
     */
    private static Quaternionf turn(float x, float y, float z) {
        return new Quaternionf().rotationXYZ(x, y, z).conjugate();
    }

    /**
     * Slerps a copy of the joint's rotation toward target and stores it back; a blend that is not
     * positive leaves the joint untouched.
     */
    private static void turnTo(Pose pose, String name, Quaternionf target, float blend) {
        if (blend <= 0.0F) return;
        JointTransform joint = pose.orElseEmpty(name).copy();
        joint.rotation().slerp(target, blend);
        pose.putJointData(name, joint);
    }
}

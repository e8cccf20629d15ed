/*
 * Reshapes an Epic Fight animation sample while an entity is pouring water, and returns the sample
 * untouched otherwise. Both public entry points share one pose routine, which copies the joint map
 * and blends named joints toward target rotations. The blend weight and the tip amount come from
 * PourAnimation curves of the pour time. The first-person branch flattens the body joints, shifts
 * the shoulder and shrinks the tool, while the third-person branch also bows the head. The public
 * static fields are tuning values that are read on every call, so changing them affects the next
 * sampled frame.
 */
package dev.pridaria.flow.compat.epic;

import dev.pridaria.flow.client.WaterPourPose;
import dev.pridaria.flow.event.WaterPour;
import dev.pridaria.flow.geometry.PourAnimation;

import java.util.HashMap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.joml.Quaternionf;
import org.joml.Vector3f;

import yesman.epicfight.api.animation.JointTransform;
import yesman.epicfight.api.animation.Pose;

/** Injects the pour pose into Epic Fight's animation chain and holds its tunable constants. */
public final class EpicPourPose {
    private EpicPourPose() {
    }
    /* Joint angles in radians; Y and Z channels are mirrored for the left hand. */
    public static float shoulderX = 0.5236f, armX = 0.0f, armY = 0.0f, armZ = -2.5307f, handX = 0.0f, handY = 0.0f, handZ = 0.0f, elbowX = 0.0f, elbowY = 0.0f, elbowZ = 0.0f;
    /**
     * grip and across are not angles but distances along the tool's own length and sideways axes;
     * across changes sign for the left hand.
     */
    public static float riseX = -1.4788f, riseY = 0.6981f, riseZ = 3.1416f, tipX = 1.6628f, tipY = -1.3090f, tipZ = 0.0f, grip = 0.25f, across = 0.20f;
    public static float headBow = 0.2443f;
    /**
     * The viewAway and viewShoulder triples are shoulder translation offsets, blended by the
     * settle curve; only their X component is mirrored by side.
     */
    public static float viewAwayX = 0.20f, viewAwayY = 0.1054f, viewAwayZ = 0.9792f;
    public static float viewShoulderX = -0.10f, viewShoulderY = -0.1223f, viewShoulderZ = 0.3808f;
    public static float viewArmX = 1.7686f, viewArmY = 0.5281f, viewArmZ = 0.4361f;
    public static float viewHandX = -0.0502f, viewHandY = 0.0017f, viewHandZ = -0.0687f;
    public static float viewElbowX = 0.0251f, viewElbowY = 0.0342f, viewElbowZ = 0.0035f;
    public static float viewRiseX = -0.25970f, viewRiseY = 0.39250f, viewRiseZ = 0.50070f;
    public static float viewTipX = -2.99310f, viewTipY = 0.38450f, viewTipZ = 2.64270f;
    /**
     * viewScale is the tool's scale target in first person; third person passes 1.0, so the tool
     * keeps its size there.
     */
    public static float viewGrip = 0.20f, viewScale = 0.75f;

    /** Applies the pour pose over one Epic Fight third-person animation sample. */
    public static Pose thirdPerson(Pose source, LivingEntity entity, float partial) {
        return pose(source, entity, partial, false);
    }

    /** Applies the pour pose to Epic Fight's separate first-person arms. */
    public static Pose firstPerson(Pose source, LivingEntity entity, float partial) {
        return pose(source, entity, partial, true);
    }

    private static Pose pose(Pose source, LivingEntity entity, float partial, boolean viewPose) {
        if (source == null || entity == null || !WaterPour.pouring(entity)) {
            return source;
        }
        // Partial is clamped to [0,1] before it is added to whole ticks; for example ticks 4 and
        // partial 1.3 give 5.0, not 5.3.
        float pouring = WaterPour.ticks(entity) + Math.max(0.0f, Math.min(1.0f, partial));
        float weight = viewPose ? PourAnimation.raise(pouring) : PourAnimation.lift(pouring);
        float flip = viewPose ? PourAnimation.overhead(pouring) : PourAnimation.tip(pouring);
        // This return comes before drawnByEpicFight and before any copy, so a zero-weight frame is
        // neither marked nor rebuilt.
        if (weight <= 0.0f) {
            return source;
        }
        // The main hand maps to the _R joints and side +1; the off hand maps to _L and side -1,
        // which mirrors the Y/Z angles and sideways offsets.
        boolean item = entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
        WaterPourPose.drawnByEpicFight(entity, viewPose);
        float side = item ? 1.0f : -1.0f;
        String suffix = item ? "_R" : "_L";
        // A new map lets puts replace entries without touching the source pose's map; each
        // transform is copied before it is edited in place.
        Pose replacement = new Pose(new HashMap<>(source.getJointTransformData()));
        if (viewPose) {
            // These joints ease toward the empty transform, so at weight 1 they sit at identity
            // and the view stays steady.
            for (String neutral : new String[] {"Root", "Torso", "Chest"}) {
                replacement.putJointData(neutral, JointTransform.interpolate(replacement.orElseEmpty(neutral),
                        JointTransform.empty(), weight));
            }
            // At settle 0 the shoulder moves by the viewAway offsets, and at settle 1 by the
            // viewShoulder offsets, scaled by weight.
            float settle = PourAnimation.settle(pouring);
            JointTransform shoulder = replacement.orElseEmpty("Shoulder" + suffix).copy();
            shoulder.translation().x += side * PourAnimation.blend(viewAwayX, viewShoulderX, settle) * weight;
            shoulder.translation().y += PourAnimation.blend(viewAwayY, viewShoulderY, settle) * weight;
            shoulder.translation().z += PourAnimation.blend(viewAwayZ, viewShoulderZ, settle) * weight;
            replacement.putJointData("Shoulder" + suffix, shoulder);
            turnTo(replacement, "Arm" + suffix, turn(viewArmX, side * viewArmY, side * viewArmZ), weight);
            turnTo(replacement, "Hand" + suffix, turn(viewHandX, side * viewHandY, side * viewHandZ), weight);
            turnTo(replacement, "Elbow" + suffix, turn(viewElbowX, side * viewElbowY, side * viewElbowZ), weight);
            tool(replacement, "Tool" + suffix, turn(viewRiseX, side * viewRiseY, side * viewRiseZ),
                    turn(viewTipX, side * viewTipY, side * viewTipZ),
                    viewGrip, 0.0f, viewScale, weight, flip);
        } else {
            turnTo(replacement, "Shoulder" + suffix, turn(shoulderX, 0.0f, 0.0f), weight);
            turnTo(replacement, "Arm" + suffix, turn(armX, side * armY, side * armZ), weight);
            turnTo(replacement, "Hand" + suffix, turn(handX, side * handY, side * handZ), weight);
            turnTo(replacement, "Elbow" + suffix, turn(elbowX, side * elbowY, side * elbowZ), weight);
            tool(replacement, "Tool" + suffix, turn(riseX, side * riseY, side * riseZ),
                    turn(tipX, side * tipY, side * tipZ),
                    grip, side * across, 1.0f, weight, flip);
            // The bowed head keeps the source translation and scale and adds an X turn of headBow
            // times flip; with weight and flip both 1 the bow is the full 0.2443 radians.
            JointTransform sourceHead = replacement.orElseEmpty("Head");
            JointTransform bowedHead = JointTransform.empty();
            bowedHead.translation().set(sourceHead.translation());
            bowedHead.scale().set(sourceHead.scale());
            bowedHead.rotation().set(sourceHead.rotation())
                    .mul(new Quaternionf().rotationX(headBow * flip));
            replacement.putJointData("Head", JointTransform.interpolate(sourceHead, bowedHead, weight));
        }
        return replacement;
    }

    /** Builds the conjugate of an XYZ Euler rotation given in radians. */
    private static Quaternionf turn(float x, float y, float z) {
        // For the unit quaternion that rotationXYZ builds, the conjugate is its inverse, so the
        // stored angles describe the opposite turn.
        return new Quaternionf().rotationXYZ(x, y, z).conjugate();
    }

    /** Slerps one joint's rotation toward the target by the given weight. */
    private static void turnTo(Pose pose, String name, Quaternionf target, float weight) {
        if (weight <= 0.0f) {
            return;
        }
        // The copy matters because the map still holds the source pose's transform objects, and
        // slerp edits the rotation in place.
        JointTransform joint = pose.orElseEmpty(name).copy();
        joint.rotation().slerp(target, weight);
        pose.putJointData(name, joint);
    }

    /** Turns the tool toward rise and then tip, shifts it along its own axes and scales it toward the target size. */
    private static void tool(Pose pose, String name, Quaternionf rise, Quaternionf tipped,
            float lengthTravel, float rollTravel, float scaleTarget, float weight, float flip) {
        JointTransform joint = pose.orElseEmpty(name).copy();
        // The first slerp moves toward rise by weight, and the second moves that result toward
        // tipped by flip; flip 1 lands on tipped whatever the weight.
        joint.rotation().slerp(rise, weight).slerp(tipped, flip);
        // Local Z (length) and X (sideways) are rotated into the tool's frame; for example grip
        // 0.25 at weight 0.5 moves the tool 0.125 along its length.
        Quaternionf toolFromLocal = new Quaternionf(joint.rotation()).conjugate();
        Vector3f travel = new Vector3f(0.0f, 0.0f, 1.0f).rotate(toolFromLocal)
                .mul(lengthTravel * weight)
                .add(new Vector3f(1.0f, 0.0f, 0.0f).rotate(toolFromLocal)
                        .mul(rollTravel * weight));
        joint.translation().x += travel.x;
        joint.translation().y += travel.y;
        joint.translation().z += travel.z;
        // Scale runs linearly from 1 to the target and multiplies the existing scale; viewScale
        // 0.75 at weight 0.5 gives 0.875.
        float scale = 1.0f + (scaleTarget - 1.0f) * weight;
        joint.scale().x *= scale;
        joint.scale().y *= scale;
        joint.scale().z *= scale;
        pose.putJointData(name, joint);
    }
}

package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.pridaria.flow.event.WaterPour;
import dev.pridaria.flow.geometry.PourAnimation;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.ItemInHandRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.model.ItemTransform;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

import org.joml.Quaternionf;

/**
 * How a pouring arm, head and held bucket are posed, in the third person and in the first.
 */
public final class WaterPourPose {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private WaterPourPose() {
    }

    /** The pouring arm's pitch at full lift, in radians. */
    public static float armUp = -2.9F;
    /**
     * The pouring arm's roll away from the body at full lift, in radians; mirrored by side, so the
     * right arm ends at -armOut and the left at +armOut.
     */
    public static float armOut = 0.15F;
    /** Head pitch added at full tip. */
    public static float headBow = 0.2F;

    /**
     * The held bucket's turn at the two ends of the arc, in degrees: {@code heldRise} at full
     * lift and {@code heldTip} at full tip.
     */
    public static float heldRise = -20.0F;
    public static float heldTip = 90.0F;
    /**
     * The held bucket's offset at full lift: {@code gripAcross} sideways and
     * {@code gripAlong} vertically. Pixels, mirrored by side.
     */
    public static float gripAcross = -3.5F;
    public static float gripAlong = -2.0F;

    /**
     * Where the first-person bucket renders at full lift: {@code viewX}/{@code viewY} the
     * offset, {@code viewZ} how far it stands off the camera (blocks, negative is in front),
     * and {@code viewScale} its scale.
     */
    public static float viewX = 0.08F;
    public static float viewY = 0.26F;
    public static float viewZ = -0.66F;
    public static float viewScale = 0.45F;
    /**
     * The first-person bucket's turn about Z in degrees, at full lift and at full tip.
     */
    public static float viewRise = 0.0F;
    public static float viewTip = 130.0F;

    /** Whether the pouring hand is the right arm. */
    public static boolean rightArm(LivingEntity entity) {
        // True when the used hand and the main arm agree: the main hand with a right main arm, or
        // the off hand with a left main arm.
        return (entity.getUsedItemHand() == InteractionHand.MAIN_HAND)
                == (entity.getMainArm() == HumanoidArm.RIGHT);
    }

    /** The drawn frame's ease time, interpolated between ticks. */
    static float ticks(LivingEntity entity, float partial) {
        // The partial tick is clamped to 0..1, so the sample always lies between this tick and the
        // next.
        return WaterPour.ticks(entity) + Math.max(0F, Math.min(1F, partial));
    }

    /**
     * Poses the pouring arm and the head; leaves the model untouched when not pouring or before
     * the lift begins.
     */
    public static void model(HumanoidModel<?> model, LivingEntity entity, float ageInTicks) {
        if (!WaterPour.pouring(entity)) {
            return;
        }
        // ageInTicks less tickCount leaves the frame's partial tick.
        float t = ticks(entity, ageInTicks - entity.tickCount);
        float lift = PourAnimation.lift(t);
        float tip = PourAnimation.tip(t);
        if (lift <= 0F) {
            return;
        }
        boolean right = rightArm(entity);
        float side = right ? 1 : -1;
        ModelPart arm = right ? model.rightArm : model.leftArm;
        // Each angle is blended from the pose the model already has towards the pour pose by lift,
        // so it starts from the walking or idle pose rather than jumping.
        arm.xRot = PourAnimation.blend(arm.xRot, armUp, lift);
        arm.yRot = PourAnimation.blend(arm.yRot, 0F, lift);
        arm.zRot = PourAnimation.blend(arm.zRot, -side * armOut, lift);
        model.head.yRot = PourAnimation.blend(model.head.yRot, 0F, lift);
        // The bow is added after the blend and grows with tip, not lift, so the head only dips
        // once the bucket turns over.
        model.head.xRot = PourAnimation.blend(model.head.xRot, 0F, lift) + headBow * tip;
        // The hat layer is posed separately; copying keeps it on the bowed head.
        model.hat.copyFrom(model.head);
    }

    /**
     * Turns and shifts the bucket held by the pouring arm.
     */
    public static void held(HumanoidModel<?> model, LivingEntity entity, HumanoidArm arm, PoseStack pose) {
        // Only the bucket in the pouring arm is turned; the other arm's item and a null model are
        // left alone.
        if (model == null || !WaterPour.pouring(entity) || (arm == HumanoidArm.RIGHT) != rightArm(entity)) {
            return;
        }
        // Sampled at the frame's partial tick.
        float t = ticks(entity, partial());
        float lift = PourAnimation.lift(t);
        float tip = PourAnimation.tip(t);
        if (lift <= 0F) {
            return;
        }
        float side = arm == HumanoidArm.RIGHT ? 1 : -1;
        ModelPart part = arm == HumanoidArm.RIGHT ? model.rightArm : model.leftArm;
        // Turned first, so the grip offset below is taken in the turned frame.
        pose.mulPose(heldTurn(part.xRot, part.yRot, part.zRot, side, lift, tip));
        // Pixels to blocks, scaled by lift: the right arm at full lift moves -3.5 / 16 = -0.21875
        // blocks across and -0.125 blocks along.
        pose.translate(side * gripAcross / 16 * lift, gripAlong / 16 * lift, 0);
    }

    /** The held bucket's turn, blended towards the rise by lift and on to the tip by tip. */
    public static Quaternionf heldTurn(float xRot, float yRot, float zRot, float side, float lift, float tip) {
        Quaternionf rise = PourAnimation.standUp(xRot, yRot, zRot, side, heldRise);
        Quaternionf over = PourAnimation.standUp(xRot, yRot, zRot, side, heldTip);
        // From no turn to the rise by lift, then on to the tip by tip; lift 0 and tip 0 give no
        // turn, lift 1 and tip 1 give the full tip.
        return new Quaternionf().slerp(rise, lift).slerp(over, tip);
    }

    /**
     * Draws the pouring hand's bucket in the first-person view, blended from its display
     * transform to the pour pose.
     *
     * @return whether it drew the bucket.
     */
    public static boolean firstPerson(ItemInHandRenderer renderer, AbstractClientPlayer player,
            float partial, InteractionHand hand, ItemStack stack, PoseStack pose,
            MultiBufferSource buffers, int light) {
        // Returns false without touching the pose unless this hand holds something and is the one
        // pouring.
        if (stack.isEmpty() || !WaterPour.pouring(player) || player.getUsedItemHand() != hand) {
            return false;
        }
        float t = ticks(player, partial);
        float lift = PourAnimation.lift(t);
        float tip = PourAnimation.tip(t);
        boolean right = (hand == InteractionHand.MAIN_HAND) == (player.getMainArm() == HumanoidArm.RIGHT);
        float side = right ? 1 : -1;
        ItemDisplayContext context = right
                ? ItemDisplayContext.FIRST_PERSON_RIGHT_HAND : ItemDisplayContext.FIRST_PERSON_LEFT_HAND;
        // The item's own first-person display transform is the resting pose.
        ItemTransform display = Minecraft.getInstance().getItemRenderer()
                .getModel(stack, player.level(), player, player.getId())
                .getTransforms().getTransform(context);
        // The left hand mirrors the display rotation, so its Y and Z turns change sign and X
        // stays.
        Quaternionf rest = new Quaternionf().rotationXYZ(
                (float) Math.toRadians(display.rotation.x()),
                (float) Math.toRadians(side * display.rotation.y()),
                (float) Math.toRadians(side * display.rotation.z()));
        Quaternionf rise = new Quaternionf().rotationZ((float) Math.toRadians(side * viewRise));
        Quaternionf over = new Quaternionf().rotationZ((float) Math.toRadians(side * viewTip));
        pose.pushPose();
        // At lift 0 this is the fixed base offset plus the item's display translation; at lift 1
        // it is the view offsets.
        pose.translate(
                PourAnimation.blend(side * (0.56F + display.translation.x()), side * viewX, lift),
                PourAnimation.blend(-0.52F + display.translation.y(), viewY, lift),
                PourAnimation.blend(-0.72F + display.translation.z(), viewZ, lift));
        // Translate, turn, then scale, so the scale does not stretch the offset.
        pose.mulPose(rest.slerp(rise, lift).slerp(over, tip));
        pose.scale(
                PourAnimation.blend(display.scale.x(), viewScale, lift),
                PourAnimation.blend(display.scale.y(), viewScale, lift),
                PourAnimation.blend(display.scale.z(), viewScale, lift));
        // NONE, so the item's display transform is not applied again on top of the blended one.
        renderer.renderItem(player, stack, ItemDisplayContext.NONE, !right, pose, buffers, light);
        // Balances the push above, leaving the caller's pose as it was.
        pose.popPose();
        return true;
    }

    /**
     * Where the first-person bucket's opening lands on screen at full tip, in normalized
     * device coordinates, for a seventy-degree field of view.
     */
    static float[] viewOpening(boolean right, float aspect) {
        // The opening is a point 0.4 scaled units up from the bucket's pivot, turned about Z by
        // viewTip.
        float side = right ? 1 : -1;
        float a = (float) Math.toRadians(side * viewTip);
        float x = side * viewX - (float) Math.sin(a) * viewScale * 0.4F;
        float y = viewY + (float) Math.cos(a) * viewScale * 0.4F;
        float tan = (float) Math.tan(Math.toRadians(70F / 2F));
        // Divides by depth and by the half-angle tangent; right side at aspect 16/9: x = -0.058, y
        // = 0.144, giving about (-0.071, 0.312).
        return new float[] {(x / -viewZ) / tan / aspect, (y / -viewZ) / tan};
    }

    /** When Epic Fight last drew each entity's pour. */
    private static final Map<LivingEntity, Long> EPIC = new WeakHashMap<>();
    /** When Epic Fight last drew the first-person view. */
    private static long epicView = Long.MIN_VALUE;

    /**
     * Records when an entity's pour, or with view the first-person view, was last drawn; the times
     * feed epicView() and seenRightArm().
     */
    public static void drawnByEpicFight(LivingEntity entity, boolean view) {
        long now = System.nanoTime();
        if (view) {
            epicView = now;
        } else {
            // Weak keys, so an entity that is gone drops out without being removed here.
            EPIC.put(entity, now);
        }
    }

    /**
     * Whether Epic Fight drew the first-person view within the last 0.2 seconds.
     */
    static boolean epicView() {
        // The sentinel check matters: now minus Long.MIN_VALUE overflows negative and would read
        // as recent; 200_000_000 ns is 0.2 seconds.
        return epicView != Long.MIN_VALUE && System.nanoTime() - epicView < 200_000_000L;
    }

    /** The pouring arm; while Epic Fight draws the entity, right means the main hand is used. */
    static boolean seenRightArm(LivingEntity entity) {
        Long drawn = EPIC.get(entity);
        // Half a second (500_000_000 ns); within it the main hand always counts as right, whatever
        // the main arm.
        if (drawn != null && System.nanoTime() - drawn < 500_000_000L) {
            return entity.getUsedItemHand() == InteractionHand.MAIN_HAND;
        }
        return rightArm(entity);
    }

    private static float partial() {
        return Minecraft.getInstance().getTimer().getGameTimeDeltaPartialTick(false);
    }
}

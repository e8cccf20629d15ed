package dev.pridaria.flow.compat;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

/**
 * Moves the pose like Iron's Artifice moves its arms, so what is painted on an arm follows the
 * arm as drawn.
 */
public final class IronsArtificeArms {
  private IronsArtificeArms() {}

  public static void frame(PoseStack pose, boolean right) {
    // Steps run in this order; the 0.1 radian tilt and the 5/16 shift change sign with the side.
    pose.scale(-1, -1, 1);
    pose.translate(0.0625f, -0.625f, 0);
    pose.mulPose(Axis.ZP.rotation(right ? -0.1f : 0.1f));
    pose.translate((right ? 5 : -5) / 16.0f, -0.125f, 0);
  }
}

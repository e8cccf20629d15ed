/*
 * Turns a humanoid model into a table of its rest-pose quads and maps between texture UV and model
 * position. build compiles each part into Recorder, groups the vertices in fours, and the
 * constructor derives each quad's UV box, centre, unit normal and a least-squares linear map from
 * UV to position. Quads whose UVs cannot be fitted are marked so find and hits skip them. Face
 * indices returned by find and hits are the inputs for position and nx/ny/nz. Player models are
 * kept in a weak per-instance map, and the two armour models are built once on first request.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.world.entity.LivingEntity;

/**
 * A humanoid model's quads in rest pose, for mapping texture UVs to model positions and back.
 * Player models are cached per model instance.
 */
public final class CanonicalHumanoid {

  private static final Map<PlayerModel<?>, CanonicalHumanoid> MODELS = new WeakHashMap<>();
  private static final float SCALE = 0.9375F;
  private final float[] boxes; //u0, v0, u1, v1 per quad
  private final float[] normals;  //nx, ny, nz
  private final double[] centres;   //u, v, model x, y, z at the quad's UV centre
  private final double[] steps;     //model-space step per unit of u, then per unit of v
  /**
   * The number of quads. The arrays hold 4, 5, 6 and 3 entries per quad, indexed by quad times
   * that stride.
   */
  private final int size;

  private CanonicalHumanoid(List<float[]> quads) {
    size = quads.size();
    boxes = new float[size * 4];
    centres = new double[size * 5];
    steps = new double[size * 6];
    normals = new float[size * 3];
    for (int q = 0; q < size; q++) {
      // Eight floats per corner as Recorder stores them: x, y, z, u, v, nx, ny, nz.
      float[] quad = quads.get(q);
      float u0 = Float.MAX_VALUE, v0 = Float.MAX_VALUE;
      float u1 = -Float.MAX_VALUE, v1 = -Float.MAX_VALUE;
      double cu = 0, cv = 0;
      double[] centre = new double[3];
      for (int corner = 0; corner < 4; corner++) {
        int at = corner * 8;
        u0 = Math.min(u0, quad[at + 3]);
        u1 = Math.max(u1, quad[at + 3]);
        v0 = Math.min(v0, quad[at + 4]);
        v1 = Math.max(v1, quad[at + 4]);
        cu += quad[at + 3] / 4.0;
        cv += quad[at + 4] / 4.0;
        for (int axis = 0; axis < 3; axis++) {
          centre[axis] += quad[at + axis] / 4.0;
        }
      }
      //least-squares fit of model position against UV around the centre.
      double suu = 0, suv = 0, svv = 0;
      double[] sup = new double[3], svp = new double[3];
      for (int corner = 0; corner < 4; corner++) {
        int at = corner * 8;
        double du = quad[at + 3] - cu, dv = quad[at + 4] - cv;
        suu += du * du;
        suv += du * dv;
        svv += dv * dv;
        for (int axis = 0; axis < 3; axis++) {
          sup[axis] += du * (quad[at + axis] - centre[axis]);
          svp[axis] += dv * (quad[at + axis] - centre[axis]);
        }
      }
      // Solves the 2x2 normal equations for each axis. For corners (u,v,x) = (0,0,0), (2,0,1),
      // (0,2,0) and (2,2,1), suu=svv=4, suv=0, sup_x=2 and svp_x=0, so det=16 and x steps 0.5 per
      // unit of u and 0 per unit of v.
      double det = suu * svv - suv * suv;
      boxes[q * 4] = u0;
      boxes[q * 4 + 1] = v0;
      boxes[q * 4 + 2] = u1;
      boxes[q * 4 + 3] = v1;
      // The negated test also catches a NaN det. The centres, steps and normal of such a quad stay
      // zero.
      if (!(Math.abs(det) > 1e-14)) {
        //degenerate UVs: mark the quad so it never wins a lookup or a hit test.
        boxes[q * 4 + 2] = Float.NaN;
        continue;
      }
      centres[q * 5] = cu;
      centres[q * 5 + 1] = cv;
      for (int axis = 0; axis < 3; axis++) {
        centres[q * 5 + 2 + axis] = centre[axis];
        steps[q * 6 + axis] = (svv * sup[axis] - suv * svp[axis]) / det;
        steps[q * 6 + 3 + axis] = (suu * svp[axis] - suv * sup[axis]) / det;
      }
      float nx = quad[5], ny = quad[6], nz = quad[7];
      float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
      // Near-zero normals are left as they are rather than divided by a tiny length.
      if (length > 1e-6F) nx /= length;
      if (length > 1e-6F) ny /= length;
      if (length > 1e-6F) nz /= length;
      normals[q * 3] = nx;
      normals[q * 3 + 1] = ny;
      normals[q * 3 + 2] = nz;
    }
  }

  public static CanonicalHumanoid of(PlayerModel<?> model) {
    CanonicalHumanoid known = MODELS.get(model);
    if (known == null) {
      // The twelve parts include the overlay layers (hat, jacket, sleeves, pants) as well as the
      // base limbs.
      known = build(new ModelPart[]{model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg, model.jacket, model.rightSleeve, model.leftSleeve, model.rightPants, model.leftPants});
      MODELS.put(model, known);
    }
    return known;
  }

  //armour models, built on first use.
  private static CanonicalHumanoid innerArmour;
  private static CanonicalHumanoid outerArmour;

  public static CanonicalHumanoid armour(boolean leggings) {
    if (leggings) {
      // Leggings use the inner armour layer and everything else uses the outer layer; each is
      // baked only the first time it is asked for.
      if (innerArmour == null) innerArmour = armour(ModelLayers.PLAYER_INNER_ARMOR);
      return innerArmour;
    }
    if (outerArmour == null) outerArmour = armour(ModelLayers.PLAYER_OUTER_ARMOR);
    return outerArmour;
  }

  private static CanonicalHumanoid armour(ModelLayerLocation layer) {
    HumanoidModel<LivingEntity> model = new HumanoidModel<>(Minecraft.getInstance().getEntityModels().bakeLayer(layer));
    return build(new ModelPart[]{model.head, model.hat, model.body, model.rightArm, model.leftArm, model.rightLeg, model.leftLeg});
  }

  private static CanonicalHumanoid build(ModelPart[] parts) {
    Recorder recorder = new Recorder();
    PoseStack stack = new PoseStack();
    // Positions come out scaled by 0.9375 with y and z mirrored, then shifted by -1.501 on y in
    // that scaled space.
    stack.scale(SCALE, -SCALE, -SCALE);
    stack.translate(0.0F, -1.501F, 0.0F);
    for (ModelPart part : parts) {
      //compile each part in its rest pose, then put its live pose back.
      PartPose stored = part.storePose();
      part.resetPose();
      // Each cube face compiles as four vertices with colour -1 and zero light and overlay;
      // Recorder keeps only position, UV and normal.
      part.visit(stack, (pose, path, index, cube) -> cube.compile(pose, recorder, 0, 0, -1));
      // The stored pose is loaded back so the live model keeps its animation after the rest-pose
      // pass.
      part.loadPose(stored);
    }
    ArrayList<float[]> quads = new ArrayList<>();
    // Vertices are grouped in fours, and any incomplete trailing group is dropped.
    for (int at = 0; at + 3 < recorder.vertices.size(); at += 4) {
      float[] quad = new float[32];
      for (int corner = 0; corner < 4; corner++) {
        System.arraycopy(recorder.vertices.get(at + corner), 0, quad, corner * 8, 8);
      }
      quads.add(quad);
    }
    return new CanonicalHumanoid(quads);
  }

  /** Quad under a UV, smallest area winning; -1 where no quad covers it. */
  public int find(double u, double v) {
    // An across of 0 turns off the tie-break.
    return find(u, v, 0);
  }

  /** On equal areas, prefers the quad whose centre lies on the x side given by the sign of across. */
  public int find(double u, double v, double across) {
    int best = -1;
    double area = Double.MAX_VALUE;
    for (int q = 0; q < size; q++) {
      float u0 = boxes[q * 4], v0 = boxes[q * 4 + 1], u1 = boxes[q * 4 + 2], v1 = boxes[q * 4 + 3];
      // The 1e-6 tolerance lets a UV lying exactly on a box edge count as inside.
      if (Float.isNaN(u1) || u < u0 - 1e-6 || u > u1 + 1e-6 || v < v0 - 1e-6 || v > v1 + 1e-6) continue;
      double a = (double) (u1 - u0) * (v1 - v0);
      // A strictly smaller area wins. On a tie within 1e-12, for example two equal boxes with
      // centre x at -0.3 and 0.3 and across=1, the 0.3 quad ends up chosen whichever comes first.
      if (a < area - 1e-12 || Math.abs(a - area) <= 1e-12 && best >= 0 && across != 0 && Math.signum(centres[q * 5 + 2]) == Math.signum(across) && Math.signum(centres[best * 5 + 2]) != Math.signum(across)) {
        // Math.min keeps a tie from nudging the stored area upward.
        area = Math.min(a, area);
        best = q;
      }
    }
    return best;
  }

  /** Model position of texel (u,v) on a quad's plane. */
  public void position(int face, double u, double v, float[] out, int offset) {
    // Linear in the UV offset from the quad's centre. The face should come from find or hits,
    // neither of which returns a marked quad.
    double du = u - centres[face * 5], dv = v - centres[face * 5 + 1];
    for (int axis = 0; axis < 3; axis++) {
      out[offset + axis] = (float) (centres[face * 5 + 2 + axis] + du * steps[face * 6 + axis] + dv * steps[face * 6 + 3 + axis]);
    }
  }

  /** Every quad plane the ray crosses inside its UV box, near to far; returns how many, each
      stored in out as (t, u, v). */
  public int hits(double ox, double oy, double oz, double dx, double dy, double dz, double[] out) {
    int found = 0;
    // The scan stops once out has no room for another (t, u, v) triple.
    for (int q = 0; q < size && found * 3 + 2 < out.length; q++) {
      if (Float.isNaN(boxes[q * 4 + 2])) continue;
      double ux = steps[q * 6], uy = steps[q * 6 + 1], uz = steps[q * 6 + 2];
      double vx = steps[q * 6 + 3], vy = steps[q * 6 + 4], vz = steps[q * 6 + 5];
      //o + t*d = centre + a*u + b*v, solved by Cramer's rule.
      double wx = -dx, wy = -dy, wz = -dz;
      double rx = ox - centres[q * 5 + 2], ry = oy - centres[q * 5 + 3], rz = oz - centres[q * 5 + 4];
      double cx = vy * wz - vz * wy;
      double cy = vz * wx - vx * wz;
      double cz = vx * wy - vy * wx;
      double det = ux * cx + uy * cy + uz * cz;
      // Rays parallel to the quad's plane give no usable det and are skipped.
      if (!(Math.abs(det) > 1e-14)) continue;
      double a = (rx * cx + ry * cy + rz * cz) / det;
      double b = (ux * (ry * wz - rz * wy) + uy * (rz * wx - rx * wz) + uz * (rx * wy - ry * wx)) / det;
      double t = (ux * (vy * rz - vz * ry) + uy * (vz * rx - vx * rz) + uz * (vx * ry - vy * rx)) / det;
      // Only crossings in front of the origin count; the negated test also drops NaN.
      if (!(t > 0)) continue;
      // a and b are UV offsets from the centre because the steps measure model units per unit of
      // UV.
      double u = centres[q * 5] + a, v = centres[q * 5 + 1] + b;
      if (u < boxes[q * 4] - 1e-6 || u > boxes[q * 4 + 2] + 1e-6 || v < boxes[q * 4 + 1] - 1e-6 || v > boxes[q * 4 + 3] + 1e-6) continue;
      int at = found++;
      // An insertion sort by t keeps out ordered from near to far.
      while (at > 0 && out[(at - 1) * 3] > t) {
        out[at * 3] = out[(at - 1) * 3];
        out[at * 3 + 1] = out[(at - 1) * 3 + 1];
        out[at * 3 + 2] = out[(at - 1) * 3 + 2];
        at--;
      }
      out[at * 3] = t;
      out[at * 3 + 1] = u;
      out[at * 3 + 2] = v;
    }
    return found;
  }

  public float nx(int face) {
    return normals[face * 3];
  }

  public float ny(int face) {
    return normals[face * 3 + 1];
  }

  public float nz(int face) {
    return normals[face * 3 + 2];
  }

  private static final class Recorder implements VertexConsumer {
    final List<float[]> vertices = new ArrayList<>();

    @Override
    public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz) {
      // Only this all-at-once form records a vertex, as the eight floats the constructor reads.
      vertices.add(new float[]{x, y, z, u, v, nx, ny, nz});
    }

    @Override
    public VertexConsumer addVertex(float x, float y, float z) {
      // Building a vertex piece by piece is not supported, and fails at once.
      throw new UnsupportedOperationException();
    }

    @Override
    public VertexConsumer setColor(int r, int g, int b, int a) {
      // The field setters are ignored, since the full addVertex call already carries everything
      // recorded.
      return this;
    }

    @Override
    public VertexConsumer setUv(float u, float v) {
      return this;
    }

    @Override
    public VertexConsumer setUv1(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer setUv2(int u, int v) {
      return this;
    }

    @Override
    public VertexConsumer setNormal(float x, float y, float z) {
      return this;
    }
  }

  /** Height of a standing player, in blocks. */
  public static double standingHeight() {
    // Fixed values rather than measured from any model.
    return 1.8;
  }

  /** Width of a standing player, in blocks. */
  public static double standingWidth() {
    return 0.6;
  }

}

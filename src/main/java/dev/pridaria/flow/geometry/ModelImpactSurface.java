/*
 * Finds which captured cell an impact hits by casting a ray back along the decoded approach
 * direction against each face's triangles. The constructor records, for each face, the first and
 * last index of its cells and whether that run is contiguous, has one bitmap size and increases
 * strictly in v * width + u; texel binary-searches such runs and scans the others. anchor starts
 * the ray beyond every face corner and keeps the nearest hit that maps to an existing cell.
 * intersect is a Möller–Trumbore ray-triangle test returning distance and barycentric weights.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.List;

/** Maps impact rays to surface cells by ray-triangle intersection with the captured faces. */
public final class ModelImpactSurface {
  private final List<ModelBloodPattern.Cell> cells;
  private final double[][] quads;
  private final ModelTriangleDomain[] domains;
  private final boolean[] alternateDiagonal;
  private final double[][] nativeTriangles;
  /**
   * starts and ends stay -1 for a face with no cells, which anchor then skips.
   */
  private final int[] starts, ends; private final boolean[] ordered;

  public ModelImpactSurface(List<ModelBloodPattern.Cell> cells, double[][] quads) {
    this(cells, quads, null);
  }

  public ModelImpactSurface(List<ModelBloodPattern.Cell> cells, double[][] quads,
      ModelTriangleDomain[] domains) {
    this(cells, quads, domains, null);
  }

  public ModelImpactSurface(List<ModelBloodPattern.Cell> cells, double[][] quads,
      ModelTriangleDomain[] domains, boolean[] alternateDiagonal) {
    this(cells, quads, domains, alternateDiagonal, null);
  }

  public ModelImpactSurface(List<ModelBloodPattern.Cell> cells, double[][] quads,
      ModelTriangleDomain[] domains, boolean[] alternateDiagonal, double[][] nativeTriangles) {
    this.cells = cells; this.quads = quads;
    // domains and alternateDiagonal are cloned, while quads and nativeTriangles are kept by
    // reference.
    this.domains = domains == null ? null : domains.clone();
    this.alternateDiagonal = alternateDiagonal == null ? null : alternateDiagonal.clone();
    this.nativeTriangles = nativeTriangles;
    starts = new int[quads.length]; ends = new int[quads.length]; ordered = new boolean[quads.length];
    Arrays.fill(starts, -1); Arrays.fill(ends, -1); Arrays.fill(ordered, true);
    if (cells instanceof ModelBloodLayout layout) {
      int[] lastWidth = new int[quads.length], lastHeight = new int[quads.length];
      int[] lastOrder = new int[quads.length];
      // For a layout, each run breaks ordering if it does not follow the previous run directly,
      // changes bitmap size, or its smallest order value is not above the previous run's largest.
      layout.forEachFace((start, end, face, w, h, min, max) -> {
        if (face < 0 || face >= quads.length) return;
        if (starts[face] < 0) starts[face] = start;
        else if (ends[face] + 1 != start || lastWidth[face] != w || lastHeight[face] != h
            || lastOrder[face] >= min) ordered[face] = false;
        ends[face] = end - 1; lastWidth[face] = w; lastHeight[face] = h; lastOrder[face] = max;
      });
      return;
    }
    for (int index = 0; index < cells.size(); index++) {
      ModelBloodPattern.Cell cell = cells.get(index);
      int face = cell.face();
      if (face < 0 || face >= quads.length) continue;
      if (starts[face] < 0) starts[face] = index;
      else {
        ModelBloodPattern.Cell previous = cells.get(ends[face]);
        // For a plain list, the same test runs cell by cell: with width 4, (u 3, v 0) has order 3
        // and a following (u 0, v 1) has order 4, so the face stays ordered.
        if (ends[face] + 1 != index || previous.width() != cell.width()
        || previous.height() != cell.height()
        || previous.v() * previous.width() + previous.u() >= cell.v() * cell.width() + cell.u())
          ordered[face] = false;
      }
      ends[face] = index;
    }
  }

  /** Returns the nearest cell hit by a ray cast back along the approach direction, or minus one. */
  public int anchor(double originX, double originY, double originZ, int seed) {
    if (seed == 0 || !ImpactDirection.valid(seed)
        || !Double.isFinite(originX + originY + originZ)) return -1;
    double dx = ImpactDirection.x(seed), dy = ImpactDirection.y(seed),
        dz = ImpactDirection.z(seed);
    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
    if (!Double.isFinite(length) || length < 1.0E-9) return -1;
    dx /= length; dy /= length; dz /= length;
    // reach becomes the largest projection of any corner onto the direction, so the start point
    // lies beyond every face and the ray, cast along minus the direction, meets them all from in
    // front.
    double reach = 0D;
    for (int face = 0; face < quads.length; face++) {
      if (starts[face] < 0) continue;
      double[] q = quads[face]; if (q == null || q.length != 12) continue;
      if (nativeTriangles != null && face < nativeTriangles.length
          && nativeTriangles[face] != null) q = nativeTriangles[face];
      for (int corner = 0; corner < q.length; corner += 3) {
        double distance = (q[corner] - originX) * dx + (q[corner+1] - originY) * dy
            + (q[corner+2] - originZ) * dz;
        if (Double.isFinite(distance)) reach = Math.max(reach, distance);
      }
    }
    // The margin is at least 0.05, or 0.1 percent of reach: a reach of 100 becomes 100.1.
    reach += Math.max(0.05D, reach * 0.001D);
    double startX = originX + dx * reach, startY = originY + dy * reach,
        startZ = originZ + dz * reach;
    int hit = -1; double nearest = Double.POSITIVE_INFINITY;
    for (int face = 0; face < quads.length; face++) {
      if (starts[face] < 0) continue;
      double[] q = quads[face]; if (q == null || q.length != 12) continue;
      // The native triangle is used only together with a domain, which converts its barycentric
      // weights to native u and v.
      if (nativeTriangles != null && face < nativeTriangles.length
          && nativeTriangles[face] != null && domains != null && face < domains.length
          && domains[face] != null) {
        double[] native1 = nativeTriangles[face];
        double[] triangle = intersect(native1, 0, 3, 6, startX, startY, startZ,
            -dx, -dy, -dz);
        if (triangle == null || triangle[0] >= nearest) continue;
        int cell = texel(face, domains[face].nativeU(triangle[1], triangle[2]),
            domains[face].nativeV(triangle[1], triangle[2]));
        if (cell >= 0) { nearest = triangle[0]; hit = cell; }
        continue;
      }
      boolean alternate = alternateDiagonal != null && face < alternateDiagonal.length
          && alternateDiagonal[face];
      // Plain quads split into triangles (0,1,2) and (0,2,3); alternate quads into (0,1,3) and
      // (1,2,3).
      for (int triangle = 0; triangle < 2; triangle++) {
        double[] t = alternate
            ? intersect(q, triangle == 0 ? 0 : 3, triangle == 0 ? 3 : 6, 9,
                startX, startY, startZ, -dx, -dy, -dz)
            : intersect(q, 0, triangle == 0 ? 3 : 6, triangle == 0 ? 6 : 9,
                startX, startY, startZ, -dx, -dy, -dz);
        if (t == null || t[0] >= nearest) continue;
        // Weights map to quad coordinates with corners 0 to 3 at (0,0), (1,0), (1,1), (0,1): plain
        // triangle 0 with weights 0.2 and 0.3 gives u 0.5, v 0.3.
        double u = alternate ? (triangle == 0 ? t[1] : 1D - t[2])
            : (triangle == 0 ? t[1] + t[2] : t[1]);
        double v = alternate ? (triangle == 0 ? t[2] : t[1] + t[2])
            : (triangle == 0 ? t[2] : t[1] + t[2]);
        if (domains != null && face < domains.length && domains[face] != null
            && !domains[face].contains(u, v)) continue;
        int cell = texel(face, u, v);
        // Only hits that land on an existing cell update nearest, so a hit on an empty texel
        // cannot hide a farther face.
        if (cell >= 0) {
          nearest = t[0];
          hit = cell;
        }
      }
    }
    return hit;
  }

  private int texel(int face, double u, double v) {
    ModelBloodPattern.Cell first = cells.get(starts[face]);
    // Uses the bitmap size of the face's first cell and clamps: u 1.0 on width 8 floors to 8 and
    // clamps to 7.
    int x = Math.max(0, Math.min(first.width() - 1, (int) Math.floor(u * first.width())));
    int y = Math.max(0, Math.min(first.height() - 1, (int) Math.floor(v * first.height())));
    int target = y * first.width() + x;
    // Ordered runs are sorted by v * width + u, so a binary search finds the cell or returns -1.
    if (ordered[face]) {
      int lo = starts[face], hi = ends[face];
      while (lo <= hi) {
        int mid = (lo + hi) >>> 1;
        ModelBloodPattern.Cell candidate = cells.get(mid);
        int value = candidate.v() * candidate.width() + candidate.u();
        if (value < target) lo = mid + 1;
        else if (value > target) hi = mid - 1;
        else return mid;
      }
      return -1;
    }
    // Unordered runs are scanned, and a cell matches only on face, coordinates and bitmap size.
    for (int index = starts[face]; index <= ends[face]; index++) {
      ModelBloodPattern.Cell candidate = cells.get(index);
      if (candidate.face() == face && candidate.u() == x && candidate.v() == y
          && candidate.width() == first.width() && candidate.height() == first.height())
        return index;
    }
    return -1;
  }

  private static double[] intersect(double[] q, int a, int b, int c,
      double px, double py, double pz, double dx, double dy, double dz) {
    double ux = q[b] - q[a], uy = q[b+1] - q[a+1], uz = q[b+2] - q[a+2];
    double vx = q[c] - q[a], vy = q[c+1] - q[a+1], vz = q[c+2] - q[a+2];
    double px2 = dy * vz - dz * vy, py2 = dz * vx - dx * vz, pz2 = dx * vy - dy * vx;
    double divisor = ux * px2 + uy * py2 + uz * pz2;
    // A divisor near zero means the ray is parallel to the triangle's plane.
    if (!Double.isFinite(divisor) || Math.abs(divisor) < 1.0E-12) return null;
    double inverse = 1D / divisor;
    double tx = px - q[a], ty = py - q[a+1], tz = pz - q[a+2];
    double u = (tx * px2 + ty * py2 + tz * pz2) * inverse;
    // The 1e-8 tolerances accept points on shared edges, so a ray along a diagonal still hits one
    // of the two triangles.
    if (u < -1.0E-8 || u > 1.00000001) return null;
    double qx = ty * uz - tz * uy, qy = tz * ux - tx * uz, qz = tx * uy - ty * ux;
    double v = (dx * qx + dy * qy + dz * qz) * inverse;
    if (v < -1.0E-8 || u + v > 1.00000001) return null;
    double distance = (vx * qx + vy * qy + vz * qz) * inverse;
    // Only hits at or beyond the start point, along the ray, count.
    return Double.isFinite(distance) && distance >= 0D
        ? new double[] {distance, u, v} : null;
  }
}

/*
 * Captures the world-space centre of each wound cell and each face's transformed normal by passing
 * model face corners through a BodyRenderFrame. A first loop handles each face (transformed
 * corners, triangle domain, diagonal flag, native triangle for skin mode 1, normal, optional
 * ReferenceFace). A cell consumer then places each cell's pixel centre, fed either by
 * ModelBloodLayout.forEachCell or by walking a copied list. The transformed corners go into a
 * ModelImpactSurface built over the same cell list, so the cell indices that anchor returns line
 * up with the accessors here.
 */
package dev.pridaria.flow.geometry;

import java.util.List;

import org.joml.Vector3f;

/** Wound surface with pixel-centered cell positions sampled from model faces. */
public final class ModelBloodSurface implements ModelWounds.Surface {
  /** Geometry source sampled for every wound cell. */
  public interface Geometry {
    /** Twelve-value corner coordinates for face. */
    float[] vertices(int face);
    /**
     * Normal components of face; capture passes them through frame.normal once per face, and every
     * cell of that face shares the result.
     */
    float nx(int face);
    float ny(int face);
    float nz(int face);
    /** Optional triangle domain for face; null keeps the plain quad. */
    default ModelTriangleDomain domain(int face) { return null; }
    /** Skin mode of face; 0 is a plain quad. */
    default int skinMode(int face) { return 0; }
    /** Vertices used for sampling when the skin mode is not a plain quad. */
    default float[] nativeVertices(int face) { return vertices(face); }
  }
  /**
   * positions holds three floats per cell in capture order, normals three per face, and faces maps
   * each cell index to its face so nx, ny and nz can reach normals.
   */
  private final float[] positions, normals;
  private final int[] faces;
  private final double width, height;
  private final ModelImpactSurface impact;
  private final ReferenceFace[] references;

  private ModelBloodSurface(float[] positions, float[] normals, int[] faces,
      double width, double height, ModelImpactSurface impact, ReferenceFace[] references) {
    this.positions = positions; this.normals = normals; this.faces = faces;
    this.width = width; this.height = height; this.impact = impact; this.references = references;
  }

  /** Captures without retaining reference faces. */
  public static ModelBloodSurface capture(List<ModelBloodPattern.Cell> cells, int faceCount,
      Geometry geometry, BodyRenderFrame frame, double width, double height) {
    return capture(cells, faceCount, geometry, frame, width, height, false);
  }

  public static ModelBloodSurface capture(List<ModelBloodPattern.Cell> cells, int faceCount,
      Geometry geometry, BodyRenderFrame frame, double width, double height, boolean retainFaces) {
    // A ModelBloodLayout is kept as is so its forEachCell path can run; any other list is
    // snapshotted with List.copyOf, which throws on null elements, so later changes to the
    // caller's list cannot shift cell indices.
    List<ModelBloodPattern.Cell> source = cells instanceof ModelBloodLayout
        ? cells : List.copyOf(cells);
    // multiplyExact throws ArithmeticException instead of wrapping, for example once the cell
    // count passes 715,827,882 and times three overflows an int.
    float[] positions = new float[Math.multiplyExact(source.size(), 3)];
    float[] normals = new float[Math.multiplyExact(faceCount, 3)];
    int[] sourceFaces = new int[source.size()];
    double[][] finalFaces = new double[faceCount][12];
    ModelTriangleDomain[] domains = new ModelTriangleDomain[faceCount];
    boolean[] alternateDiagonal = new boolean[faceCount];
    double[][] nativeFaces = null;
    ReferenceFace[] reference = retainFaces ? new ReferenceFace[faceCount] : null;
    Vector3f output = new Vector3f(), normal = new Vector3f();
    for (int face = 0; face < faceCount; face++) {
      float[] corners = geometry.vertices(face);
      domains[face] = geometry.domain(face);
      // Skin mode 3 tells the impact surface to split this quad along the other diagonal.
      alternateDiagonal[face] = geometry.skinMode(face) == 3;
      for (int corner = 0; corner < 12; corner += 3) {
        frame.position(corners[corner], corners[corner + 1], corners[corner + 2], output);
        finalFaces[face][corner] = output.x;
        finalFaces[face][corner + 1] = output.y;
        finalFaces[face][corner + 2] = output.z;
      }
      // Only skin mode 1 stores a transformed native triangle of three corners (nine values);
      // nativeFaces is allocated lazily and stays null when no face uses that mode.
      if (geometry.skinMode(face) == 1) {
        if (nativeFaces == null) nativeFaces = new double[faceCount][];
        float[] native0 = geometry.nativeVertices(face);
        double[] native1 = new double[9];
        for (int corner = 0; corner < 9; corner += 3) {
          frame.position(native0[corner], native0[corner + 1], native0[corner + 2], output);
          native1[corner] = output.x;
          native1[corner + 1] = output.y;
          native1[corner + 2] = output.z;
        }
        nativeFaces[face] = native1;
      }
      frame.normal(geometry.nx(face), geometry.ny(face), geometry.nz(face), normal);
      normals[face * 3] = normal.x;
      normals[face * 3 + 1] = normal.y;
      normals[face * 3 + 2] = normal.z;
      // The reference keeps the untransformed corners (native vertices for non-zero modes) with
      // the frame, so positions can be recomputed later; the transformed normal's y becomes up.
      if (reference != null) {
        reference[face] = new ReferenceFace(geometry.skinMode(face) == 0
            ? corners : geometry.nativeVertices(face),
            frame, normal.y, domains[face], geometry.skinMode(face));
      }
    }
    // Scratch arrays are shared by every consumer call to avoid a per-cell allocation, so the
    // consumer must not run for two cells at once.
    double[] domainPoint = new double[2];
    double[] domainScratch = new double[16];
    double[] domainClipScratch = new double[16];
    ModelBloodLayout.CellConsumer vertexStore = (index, face, u, v, bitmapWidth, bitmapHeight) -> {
      float[] c = geometry.vertices(face);
      // Pixel-centre coordinates: u 2 on a bitmap width of 8 gives x = 2.5 / 8 = 0.3125.
      double x = (u + 0.5D) / bitmapWidth, y = (v + 0.5D) / bitmapHeight;
      // When the domain reports a centre, it replaces the plain pixel centre; if center returns
      // false the plain centre is kept.
      if (domains[face] != null && domains[face].center(u, v, bitmapWidth, bitmapHeight,
          domainPoint, domainScratch, domainClipScratch)) {
        x = domainPoint[0];
        y = domainPoint[1];
      }
      // Non-zero skin modes sample the native vertices through ModelSkinPatch once per axis and
      // return early, skipping the plain-quad interpolation below.
      if (geometry.skinMode(face) != 0) {
        float[] native0 = geometry.nativeVertices(face);
        frame.position(
            (float) ModelSkinPatch.sample(geometry.skinMode(face), domains[face], native0, 0, x, y),
            (float) ModelSkinPatch.sample(geometry.skinMode(face), domains[face], native0, 1, x, y),
            (float) ModelSkinPatch.sample(geometry.skinMode(face), domains[face], native0, 2, x, y),
            output);
        positions[index * 3] = output.x;
        positions[index * 3 + 1] = output.y;
        positions[index * 3 + 2] = output.z;
        sourceFaces[index] = face;
        return;
      }
      // Plain quads interpolate the four corners axis by axis, using the x, y and z values at
      // offsets 0, 1 and 2 of each corner.
      frame.position(
          (float) ModelBloodPattern.interpolate(c[0], c[3], c[6], c[9], x, y),
          (float) ModelBloodPattern.interpolate(c[1], c[4], c[7], c[10], x, y),
          (float) ModelBloodPattern.interpolate(c[2], c[5], c[8], c[11], x, y), output);
      positions[index * 3] = output.x;
      positions[index * 3+1] = output.y;
      positions[index * 3+2] = output.z;
      sourceFaces[index] = face;
    };
    // Both paths write slot index, so every index must be below source.size() or the position
    // arrays overflow.
    if (source instanceof ModelBloodLayout layout) layout.forEachCell(vertexStore);
    else for (int index = 0; index < source.size(); index++) {
      ModelBloodPattern.Cell cell = source.get(index);
      vertexStore.accept(index, cell.face(), cell.u(), cell.v(), cell.width(), cell.height());
    }
    // The impact surface gets the same source list, so its cell indices match positions and
    // sourceFaces.
    return new ModelBloodSurface(positions, normals, sourceFaces, width, height,
        new ModelImpactSurface(source, finalFaces, domains, alternateDiagonal, nativeFaces),
        reference);
  }

  /** Reference face retained at capture, or null. */
  public ReferenceFace referenceFace(int face) {
    // Returns null when faces were not retained or face is out of range.
    return references != null && face >= 0 && face < references.length ? references[face] : null;
  }

  /**
   * Keeps one face's untransformed vertices with its frame so the position of any texel can be
   * recomputed after capture, using the same math as capture.
   */
  public static final class ReferenceFace {
    private final float[] v; private final BodyRenderFrame frame; private final float up;
    private final ModelTriangleDomain domain; private final int skinMode;
    private ReferenceFace(float[] vertices, BodyRenderFrame frame, float up,
        ModelTriangleDomain domain, int skinMode) {
      // The clone keeps the stored corners fixed if the geometry later reuses or changes its
      // array.
      v = vertices.clone();
      this.frame = frame; this.up = up; this.domain = domain; this.skinMode = skinMode;
    }
    public float up() { return up; }
    public Vector3f position(int u, int vv, int w, int h, Vector3f output) {
      // A point buffer is allocated only when a domain exists, because only domain.center writes
      // it.
      return position(u, vv, w, h, output, domain == null ? null : new double[2]);
    }
    public Vector3f position(int u, int vv, int w, int h, Vector3f output, double[] point) {
      // A null polygon selects the five-argument domain.center overload.
      return position(u, vv, w, h, output, point, null, null);
    }
    public Vector3f position(int u, int vv, int w, int h, Vector3f output, double[] point,
        double[] polygon, double[] scratch) {
      double x = (u + 0.5D) / w, y = (vv + 0.5D) / h;
      if (domain != null && (polygon == null
          ? domain.center(u, vv, w, h, point) : domain.center(u, vv, w, h, point, polygon, scratch))) {
        x = point[0]; y = point[1];
      }
      // Same split as capture: non-zero modes sample through ModelSkinPatch, mode 0 interpolates
      // the quad.
      if (skinMode != 0) {
        return frame.position(
            (float) ModelSkinPatch.sample(skinMode, domain, v, 0, x, y),
            (float) ModelSkinPatch.sample(skinMode, domain, v, 1, x, y),
            (float) ModelSkinPatch.sample(skinMode, domain, v, 2, x, y), output);
      }
      return frame.position(
          (float) ModelBloodPattern.interpolate(v[0], v[3], v[6], v[9], x, y),
          (float) ModelBloodPattern.interpolate(v[1], v[4], v[7], v[10], x, y),
          (float) ModelBloodPattern.interpolate(v[2], v[5], v[8], v[11], x, y), output);
    }
    /** Fixed estimate of the memory retained by this face. */
    public long retainedBytes() { return 512; }
  }

  public double x(int cell) { return positions[cell * 3]; }
  public double y(int cell) { return positions[cell * 3+1]; }
  public double z(int cell) { return positions[cell * 3+2]; }
  /**
   * Normals are per face, so every cell on a face returns the same normal.
   */
  public double nx(int cell) { return normals[faces[cell] * 3]; }
  public double ny(int cell) { return normals[faces[cell] * 3+1]; }
  public double nz(int cell) { return normals[faces[cell] * 3+2]; }
  public double width() { return width; }
  public double height() { return height; }
  @Override
  public int anchor(double x, double y, double z, int approach) {
    return impact.anchor(x, y, z, approach);
  }
}

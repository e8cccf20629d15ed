/*
 * Turns a list of paint quads and per-face topology into fixed-width int rows, 256 primitives per
 * page, which callers can read or copy after binding a draw alpha. encode validates every quad
 * first. It uses the 12-word layout unless a used face has a domain, is two-sided or expands per
 * texel, in which case it uses 20 words. Builder then emits rectangles or clipped triangle fans,
 * charging each allocation against a byte cap and an admission callback. Any failure yields an
 * unsupported Geometry whose data accessors throw. Snapshot applies alpha to the strength byte
 * only when a word is read or written.
 */
package dev.pridaria.flow.geometry;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ReadOnlyBufferException;
import java.util.List;
import java.util.Objects;

/** Native fixed-width domain-clipped pigment primitives and immutable snapshots. */
public final class ModelPigmentDomainInstances {
  /**
   * A rectangle row stores two opposite corners as four doubles split into int pairs, plus face,
   * colour, flags and one spare word. A generic row adds the other two corners. MAX_PRIMITIVES /
   * PAGE_PRIMITIVES limits the page table to 4,096 pages.
   */
  public static final int RECT_WORDS = 12, GENERIC_WORDS = 20, MAX_PRIMITIVES = 1_048_576, MAX_FACES = 4_096;
  /**
   * Bit flags kept in word 10. FLAG_FAN marks a clipped triangle whose fourth corner repeats the
   * third; FLAG_BACK marks the extra copy emitted for two-sided faces.
   */
  public static final int FLAG_FAN = 1, FLAG_BACK = 2;
  public static final int PAGE_PRIMITIVES = 256;
  /**
   * 64 MiB is the largest cap encode accepts; a larger cap throws instead of rejecting.
   */
  public static final long MAX_BYTES = 64L * 1024 * 1024;
  /**
   * A fixed charge for bookkeeping. A rejected Geometry reports exactly this as its retained size.
   */
  private static final long OVERHEAD = 2_048;

  /** Precomputed per-face backend domains and flags. */
  public interface Topology {
    int faceCount();
    ModelTriangleDomain domainAt(int face);
    boolean twoSidedAt(int face);
    boolean expandPerTexelAt(int face);
  }

  @FunctionalInterface
  public interface MemoryAdmission {
    /**
     * Receives the total bytes the encoding would hold at each growth step, including the
     * transient per-face arrays. Returning false ends encoding with BYTE_BUDGET.
     */
    boolean admit(long retainedBytes);
  }
  public enum Rejection { INVALID_ALPHA, INVALID_PRIMITIVE, INVALID_GRID, FACE_LIMIT, PRIMITIVE_LIMIT, BYTE_BUDGET }

  /** Immutable retained rows; supported() false means only the original parent may draw. */
  public static final class Geometry {
    /**
     * pages is null when rejected. Otherwise each page holds PAGE_PRIMITIVES rows of words ints,
     * and the last page may be only partly filled.
     */
    private final int[][] pages;
    /**
     * paintPrefix[i] is the first primitive emitted for paint quad i, and the last entry is the
     * total. So quad i owns primitives paintPrefix[i] through paintPrefix[i + 1] - 1.
     */
    private final int[] paintPrefix;
    private final int count, words, faceCount;
    private final long retained;
    private final Rejection rejection;
    private Geometry(int[][] pages, int[] prefix, int count, int words, int faces, long retained, Rejection rejection) {
      this.pages = pages; paintPrefix = prefix; this.count = count; this.words = words; faceCount = faces; this.retained = retained;
      this.rejection = rejection;
    }
    public boolean supported() { return rejection == null; }
    public Rejection rejection() { return rejection; }
    public int primitiveCount() { return count; }
    /**
     * A rejected Geometry has no prefix, so it reports zero paints.
     */
    public int originalPaintCount() { return paintPrefix == null ? 0 : paintPrefix.length - 1; }
    public int capturedFaceCount() { return faceCount; }
    public boolean generic() { return words == GENERIC_WORDS; }
    public int wordsPerPrimitive() { return words; }
    public long retainedBytes() { return retained; }
    /**
     * Accepts 0 through originalPaintCount() inclusive; the upper index returns primitiveCount().
     */
    public int emittedStartForPaint(int paint) {
      usable(); return paintPrefix[Objects.checkIndex(paint, paintPrefix.length)];
    }
    /**
     * Maps a primitive to its page and row. With 12 words, primitive 300 is page 1, row 44, ints
     * 528 to 539.
     */
    private int word(int primitive, int at) {
      usable(); Objects.checkIndex(primitive, count); Objects.checkIndex(at, words);
      return pages[primitive / PAGE_PRIMITIVES][(primitive % PAGE_PRIMITIVES) * words + at];
    }
    public int faceAt(int primitive) { return word(primitive, 8); }
    public int flagsAt(int primitive) { return word(primitive, 10); }
    /**
     * NaN, infinities and values outside 0..1 give a snapshot with no geometry and INVALID_ALPHA,
     * even when this Geometry is supported. Otherwise the snapshot inherits this Geometry's
     * rejection.
     */
    public Snapshot bind(float drawAlpha) {
      return !Float.isFinite(drawAlpha) || drawAlpha < 0 || drawAlpha > 1
          ? new Snapshot(null, drawAlpha, Rejection.INVALID_ALPHA) : new Snapshot(this, drawAlpha, rejection);
    }
    private void usable() { if (!supported()) throw new IllegalStateException("Native original fallback: " + rejection); }
  }

  /** Alpha-bound copy limited to the public packed-uint Java ABI contract. */
  public static final class Snapshot {
    private final Geometry geometry;
    private final float alpha;
    private final Rejection rejection;
    private Snapshot(Geometry geometry, float alpha, Rejection rejection) {
      this.geometry = geometry; this.alpha = alpha; this.rejection = rejection;
    }
    public boolean supported() { return rejection == null; }
    public Rejection rejection() { return rejection; }
    public int primitiveCount() { return geometry == null ? 0 : geometry.primitiveCount(); }
    public int alphaBits() { return Float.floatToRawIntBits(alpha); }
    public boolean generic() { usable(); return geometry.generic(); }
    public int wordsPerPrimitive() { usable(); return geometry.words; }
    /**
     * At most 1,048,576 rows × 20 words × 4 bytes, which is 83,886,080 and fits in an int.
     */
    public int byteCount() { usable(); return geometry.count * geometry.words * 4; }
    /**
     * Adds a fixed 128 bytes for the snapshot itself; a snapshot without geometry counts only
     * that.
     */
    public long retainedBytes() { return geometry == null ? 128 : geometry.retained + 128; }
    public Geometry geometry() { usable(); return geometry; }
    public int faceAt(int primitive) { usable(); return geometry.faceAt(primitive); }
    public int flagsAt(int primitive) { usable(); return geometry.flagsAt(primitive); }
    public int rgbaAt(int primitive) {
      // Word 9 packs red in the low byte, then green and blue, with strength in the top byte. Only
      // the top byte changes here.
      usable(); int source = geometry.word(primitive, 9), strength = source >>> 24;
      // Scales strength by alpha and rounds. For example, alpha 0.5 on strength 200 gives
      // Math.round(100.0) = 100 before the byte is rebuilt, and alpha 0 gives 0.
      float channel = Math.round(alpha * strength) / 255f;
      return source & 0x00FF_FFFF | ((int)(channel * 255f) & 255) << 24;
    }
    /**
     * Every word comes out raw except word 9, which is replaced by the alpha-scaled colour; write
     * emits these same values.
     */
    public int uintWordAt(int primitive, int word) {
      usable(); return word == 9 ? rgbaAt(primitive) : geometry.word(primitive, word);
    }
    public double coordinateAt(int primitive, int corner, int axis) {
      usable(); Objects.checkIndex(corner, 4); Objects.checkIndex(axis, 2);
      // Generic rows store corners 0, 2, 1 and 3 at words 0, 4, 12 and 16. Rectangle rows rebuild
      // all four corners from the two stored ones, so corner 1 is (u2, v0) and corner 3 is (u0,
      // v2).
      int start = generic() ? switch (corner) { case 0 -> 0; case 1 -> 12; case 2 -> 4; default -> 16; } :
          axis == 0 ? (corner == 0 || corner == 3 ? 0 : 4) : (corner < 2 ? 0 : 4);
      // The v value sits two words after its u value; for example, generic corner 1 on axis 1
      // reads words 14 and 15.
      int at = start + axis * 2;
      // Rebuilds the double from the low word taken unsigned and the high word shifted up 32 bits,
      // the reverse of pair.
      return Double.longBitsToDouble(Integer.toUnsignedLong(geometry.word(primitive, at)) |
          ((long)geometry.word(primitive, at + 1)) << 32);
    }
    /**
     * xyz holds four corners as consecutive x, y, z triples. Each output axis passes the matching
     * four values and the chosen corner's stored (u, v) to ModelBloodPattern.interpolate, then
     * adds the offset in double before narrowing to float.
     */
    public void positionAt(int primitive, int corner, float[] xyz, double offsetX, double offsetY, double offsetZ, float[] out) {
      usable(); if (xyz.length < 12 || out.length < 3) throw new IllegalArgumentException("Four captured corners and XYZ output required");
      double u = coordinateAt(primitive, corner, 0), v = coordinateAt(primitive, corner, 1);
      out[0] = (float)(ModelBloodPattern.interpolate(xyz[0], xyz[3], xyz[6], xyz[9], u, v) + offsetX);
      out[1] = (float)(ModelBloodPattern.interpolate(xyz[1], xyz[4], xyz[7], xyz[10], u, v) + offsetY);
      out[2] = (float)(ModelBloodPattern.interpolate(xyz[2], xyz[5], xyz[8], xyz[11], u, v) + offsetZ);
    }
    /**
     * All checks run before any put, so a failed call leaves the buffer untouched. Relative puts
     * advance its position by byteCount().
     */
    public void write(ByteBuffer target) {
      usable(); Objects.requireNonNull(target);
      if (target.order() != ByteOrder.nativeOrder()) throw new IllegalArgumentException("Host-native uint byte order required");
      if (target.remaining() < byteCount()) throw new BufferOverflowException();
      if (target.isReadOnly()) throw new ReadOnlyBufferException();
      for (int i = 0; i < primitiveCount(); i++)
        for (int word = 0; word < wordsPerPrimitive(); word++) target.putInt(uintWordAt(i, word));
    }
    private void usable() { if (!supported()) throw new IllegalStateException("Native original fallback: " + rejection); }
  }

  private ModelPigmentDomainInstances() {}

  /**
   * These overloads default the cap to MAX_BYTES and admit every request.
   */
  public static Geometry encode(List<ModelBloodMesh.Quad> paint, Topology topology) { return encode(paint, topology, MAX_BYTES); }
  public static Geometry encode(List<ModelBloodMesh.Quad> paint, Topology topology, long cap) {
    return encode(paint, topology, cap, ignored -> true);
  }

  /** Encodes each paint quad as rectangle or domain-clipped fan primitives within the byte cap. */
  public static Geometry encode(List<ModelBloodMesh.Quad> paint, Topology topology, long cap, MemoryAdmission admission) {
    Objects.requireNonNull(paint); Objects.requireNonNull(topology); Objects.requireNonNull(admission);
    // An out-of-range cap is a caller error and throws. Budget overruns instead return a rejected
    // Geometry.
    if (cap < 0 || cap > MAX_BYTES) throw new IllegalArgumentException("Domain geometry cap 0..64MiB");
    int input = paint.size();
    if (input < 0 || input > MAX_PRIMITIVES) return reject(Rejection.PRIMITIVE_LIMIT);
    int faces = topology.faceCount();
    // Rejects more than 4,096 faces, and any non-empty paint list over a topology with no faces.
    if (faces < 0 || faces > MAX_FACES || (input > 0 && faces == 0)) return reject(Rejection.FACE_LIMIT);
    if (input == 0) {
      // Empty input needs only the overhead, a one-int prefix and an empty page table: 2,048 + 32
      // + 24 = 2,104 bytes.
      long bytes = OVERHEAD + arrayBytes((long)Integer.BYTES) + arrayBytes(0);
      return bytes <= cap && admission.admit(bytes) ? new Geometry(new int[0][], new int[]{0}, 0, RECT_WORDS, faces, bytes, null) : reject(Rejection.BYTE_BUDGET);
    }
    // Charges the per-face copies made below: one 8-byte slot per domain reference, one byte per
    // entry in each boolean array, plus 512. These count against the cap during encoding but not
    // in the final retained size.
    long transientBytes = 512 + arrayBytes((long)faces * Long.BYTES) + arrayBytes(faces) + arrayBytes(faces);
    long prefixBytes = arrayBytes((long)Integer.BYTES * (input + 1L));
    // Checked before copying the topology, so a too-small cap fails having called only faceCount.
    if (OVERHEAD + prefixBytes + transientBytes > cap || !admission.admit(OVERHEAD + prefixBytes + transientBytes)) return reject(Rejection.BYTE_BUDGET);

    ModelTriangleDomain[] domains = new ModelTriangleDomain[faces];
    boolean[] sides = new boolean[faces], expand = new boolean[faces];
    for (int f = 0; f < faces; f++) {
      domains[f] = topology.domainAt(f); sides[f] = topology.twoSidedAt(f); expand[f] = topology.expandPerTexelAt(f);
    }
    boolean generic = false;
    // Every quad is validated before any row is built, so one bad quad rejects the whole list. The
    // layout is fixed by all faces actually used.
    for (int original = 0; original < input; original++) {
      ModelBloodMesh.Quad q = paint.get(original); Rejection invalid = validate(q, faces);
      if (invalid != null) return reject(invalid);
      int f = q.cell().face(); generic |= domains[f] != null || sides[f] || expand[f];
    }
    int words = generic ? GENERIC_WORDS : RECT_WORDS;
    // The cost of one full page: 4 × 12 × 256 = 12,288 payload bytes become 12,312, or 20,504 for
    // the generic layout.
    long pageCharge = arrayBytes((long)Integer.BYTES * words * PAGE_PRIMITIVES);
    // Sets the page-table length to as many full pages as the remaining cap can pay for, never
    // more than 4,096. The pages themselves are allocated later, only when needed.
    int maximumPages = (int)Math.min((long)MAX_PRIMITIVES / PAGE_PRIMITIVES,
        Math.max(0, (cap - OVERHEAD - prefixBytes - transientBytes) / pageCharge));
    // The table's own size is added after choosing its length, so the budget is checked again.
    long tableBytes = arrayBytes(8L * maximumPages);
    long base = OVERHEAD + prefixBytes + tableBytes;
    if (base + transientBytes > cap || !admission.admit(base + transientBytes)) return reject(Rejection.BYTE_BUDGET);
    Builder builder = new Builder(words, maximumPages, base, transientBytes, cap, new int[input + 1], admission);
    for (int original = 0; original < input; original++) {
      builder.prefix[original] = builder.count; ModelBloodMesh.Quad q = paint.get(original); ModelBloodPattern.Cell c = q.cell();
      // Converts grid positions to 0..1 fractions. For example, u 3 of width 8 with span 2 gives u
      // 0.375 and du 0.25.
      double u = c.u() / (double)c.width(), v = c.v() / (double)c.height(), du = q.spanU() / (double)c.width(), dv = q.spanV() / (double)c.height();
      int f = c.face();
      // A per-texel face splits a multi-texel quad into one polygon per covered texel, each
      // 1/width by 1/height, and stops as soon as the builder fails.
      if (expand[f] && (q.spanU() > 1 || q.spanV() > 1)) for (int y = 0; y < q.spanV() && builder.failure == null; y++) for (int x = 0; x < q.spanU() && builder.failure == null; x++)
        builder.polygon(q, domains[f], sides[f], u + x / (double)c.width(), v + y / (double)c.height(), 1d / c.width(), 1d / c.height());
      else builder.polygon(q, domains[f], sides[f], u, v, du, dv);
      // A builder failure discards all work and returns a rejected Geometry.
      if (builder.failure != null) return reject(builder.failure);
    }
    // The final entry closes the range of the last quad.
    builder.prefix[input] = builder.count;
    return new Geometry(builder.pages, builder.prefix, builder.count, words, faces, builder.retained, null);
  }

  /**
   * Returns the first problem found, in this order: a malformed quad or strength outside 0..255,
   * then a face out of range, then grid bounds. Sums are computed in long so u + span cannot
   * overflow.
   */
  private static Rejection validate(ModelBloodMesh.Quad q, int faces) {
    if (q == null || q.cell() == null || q.spanU() <= 0 || q.spanV() <= 0 || q.strength() < 0 || q.strength() > 255)
      return Rejection.INVALID_PRIMITIVE;
    ModelBloodPattern.Cell c = q.cell();
    if (c.face() < 0 || c.face() >= faces) return Rejection.FACE_LIMIT;
    if (c.width() < 1 || c.width() > 256 || c.height() < 1 || c.height() > 256 || c.u() < 0 || c.v() < 0 ||
        (long)c.u() + q.spanU() > c.width() || (long)c.v() + q.spanV() > c.height()) return Rejection.INVALID_GRID;
    return null;
  }
  /**
   * Accumulates rows into lazily allocated pages. failure is sticky: once it is set, every later
   * polygon and append call returns at once.
   */
  private static final class Builder {
    final int words;
    /**
     * clip and scratch are reused for every clipped polygon, so vertex data lives only until the
     * next polygon call.
     */
    final int[][] pages; final int[] prefix; final double[] clip = new double[16], scratch = new double[16];
    final MemoryAdmission admission; final long transientBytes, cap; long retained; int count; Rejection failure;
    Builder(int words, int maxPages, long base, long temporary, long cap, int[] prefix, MemoryAdmission admission) {
      this.words = words; pages = new int[maxPages][]; this.prefix = prefix; retained = base; transientBytes = temporary;
      this.cap = cap; this.admission = admission;
    }
    void polygon(ModelBloodMesh.Quad q, ModelTriangleDomain domain, boolean back, double u, double v, double du, double dv) {
      if (failure != null) return;
      // With no domain, or when the domain holds the whole rectangle, one unflagged rectangle row
      // is written, plus a FLAG_BACK copy for two-sided faces.
      if (domain == null || domain.containsRectangle(u, v, du, dv)) {
        append(q, 0, u, v, u + du, v, u + du, v + dv, u, v + dv);
        if (back) append(q, FLAG_BACK, u, v, u + du, v, u + du, v + dv, u, v + dv);
        return;
      }
      // Otherwise clip is handed the clip and scratch arrays, and the clipped outline is then read
      // from clip as u, v pairs up to the returned vertex count.
      int vertices = domain.clip(u, v, du, dv, clip, scratch);
      // Fans triangles from vertex 0. Five vertices give i = 2, 4 and 6, so three triangles; fewer
      // than three vertices give none.
      for (int i = 2; i + 3 < vertices * 2; i += 2) {
        append(q, FLAG_FAN, clip[0], clip[1], clip[i], clip[i + 1], clip[i + 2], clip[i + 3], clip[i + 2], clip[i + 3]);
        if (back) append(q, FLAG_FAN | FLAG_BACK, clip[0], clip[1], clip[i], clip[i + 1], clip[i + 2], clip[i + 3], clip[i + 2], clip[i + 3]);
        if (failure != null) return;
      }
    }
    void append(ModelBloodMesh.Quad q, int flags, double u0, double v0, double u1, double v1, double u2, double v2, double u3, double v3) {
      if (failure != null) return;
      // Hitting the primitive limit reports PRIMITIVE_LIMIT, while running past the budget-sized
      // page table reports BYTE_BUDGET.
      if (count >= MAX_PRIMITIVES) { failure = Rejection.PRIMITIVE_LIMIT; return; }
      int page = count / PAGE_PRIMITIVES;
      if (page >= pages.length) { failure = Rejection.BYTE_BUDGET; return; }
      // A page is charged and allocated only when its first row is written, and the transient
      // bytes still count in this check.
      if (pages[page] == null) {
        long charge = arrayBytes((long)Integer.BYTES * words * PAGE_PRIMITIVES);
        if (retained + transientBytes + charge > cap || !admission.admit(retained + transientBytes + charge)) {
          failure = Rejection.BYTE_BUDGET; return;
        }
        pages[page] = new int[words * PAGE_PRIMITIVES]; retained += charge;
      }
      int[] data = pages[page]; int at = (count % PAGE_PRIMITIVES) * words;
      // Only corners 0 and 2 are stored in every layout.
      pair(data, at, u0); pair(data, at + 2, v0); pair(data, at + 4, u2); pair(data, at + 6, v2);
      // Splits the colour's low 24 bits into channels and repacks them with red lowest and
      // strength on top. Strength fits because validate keeps it within 0..255.
      data[at + 8] = q.cell().face(); int color = q.color(); float r = ((color >>> 16) & 255) / 255f,
          g = ((color >>> 8) & 255) / 255f, b = (color & 255) / 255f;
      data[at + 9] = ((int)(r * 255f) & 255) | (((int)(g * 255f) & 255) << 8) | (((int)(b * 255f) & 255) << 16) | (q.strength() << 24);
      data[at + 10] = flags;
      // Generic rows also keep corners 1 and 3, which a triangle or clipped shape needs.
      if (words == GENERIC_WORDS) { pair(data, at + 12, u1); pair(data, at + 14, v1); pair(data, at + 16, u3); pair(data, at + 18, v3); }
      count++;
    }
  }
  /**
   * Stores a double's raw bits as a low int followed by a high int.
   */
  private static void pair(int[] words, int at, double value) {
    long bits = Double.doubleToRawLongBits(value); words[at] = (int)bits; words[at + 1] = (int)(bits >>> 32);
  }
  /**
   * Adds a 24-byte header to the payload and rounds up to a multiple of 8. A payload of 4 gives
   * 32, and 0 gives 24.
   */
  private static long arrayBytes(long payload) { return (24 + payload + 7) & ~7L; }
  private static Geometry reject(Rejection reason) { return new Geometry(null, null, 0, RECT_WORDS, 0, OVERHEAD, reason); }
  /**
   * Builds a snapshot that is always unsupported; a null reason throws.
   */
  static Snapshot rejectedSnapshot(Rejection reason, float alpha) { return new Snapshot(null, alpha, Objects.requireNonNull(reason)); }
}

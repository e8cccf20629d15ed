/*
 * Collects quads and finds pairs that have the same four corners, in any order, but opposite
 * normals; each no-cull member of such a pair is set in a BitSet that needsBack reads. Faces go
 * into parallel growable arrays by insertion row. An open-addressed table keyed by the sorted
 * corner bits points at the newest row of each distinct corner set, and previous chains the older
 * rows. clear makes the instance reusable by bumping a generation stamp instead of wiping the
 * table.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.BitSet;

/** Open-addressed index of identical quads; marks opposite-facing no-cull duplicates as needing a back side. */
public final class ModelFaceSides {
  /**
   * ids, previous, hashes, noCulls, normals (three per row) and corners (twelve float-bit ints per
   * row) are parallel arrays indexed by insertion row.
   */
  private int[] ids = new int[16];
  /** Previous face with the same sorted corners, or -1. */
  private int[] previous = new int[16], hashes = new int[16];
  private int[] corners = new int[16 * 12];
  private float[] normals = new float[16 * 3];
  private boolean[] noCulls = new boolean[16];
  private int faces;
  /**
   * slots holds the head row of each distinct corner set; a slot is live only while its stamp
   * equals generation, and sheets counts live slots.
   */
  private int[] slots = new int[32], stamps = new int[32]; private int generation = 1, sheets;
  private final float[] sorted = new float[12];
  private final BitSet back = new BitSet();

  public void add(int id, float[] vertices, float nx, float ny, float nz, boolean noCull) {
    // The cross product of the edges from corner 0 to corners 1 and 3 has zero length for a
    // degenerate quad, which is then never recorded, so needsBack stays false for it.
    double ax = vertices[3] - vertices[0], ay = vertices[4] - vertices[1], az = vertices[5] - vertices[2];
    double bx = vertices[9] - vertices[0], by = vertices[10] - vertices[1], bz = vertices[11] - vertices[2];
    double px = ay * bz - az * by, py = az * bx - ax * bz, pz = ax * by - ay * bx;
    if (px * px + py * py + pz * pz == 0D) return; //skip degenerate quads
    //sort the four corners (negative zero folded to zero) so duplicates match regardless of corner order
    for (int i = 0; i < 12; i++) sorted[i] = vertices[i] == 0F ? 0F : vertices[i];
    // Insertion sort of the four corners by x, then y, then z using Float.compare.
    for (int i = 3; i < 12; i += 3) {
      float ox = sorted[i], oy = sorted[i + 1], oz = sorted[i + 2];
      int j = i; while (j > 0 && Float.compare(sorted[j - 3], ox) > 0
      || j > 0 && Float.compare(sorted[j - 3], ox) == 0 && Float.compare(sorted[j - 2], oy) > 0
      || j > 0 && Float.compare(sorted[j - 3], ox) == 0 && Float.compare(sorted[j - 2], oy) == 0 && Float.compare(sorted[j - 1], oz) > 0) {
        sorted[j] = sorted[j - 3]; sorted[j + 1] = sorted[j - 2]; sorted[j + 2] = sorted[j - 1]; j -= 3;
      }
      sorted[j] = ox; sorted[j + 1] = oy; sorted[j + 2] = oz;
    }
    int row = faces; if (row == ids.length) grow();
    int base = row * 12, hash = 1;
    for (int i = 0; i < 12; i++) { int bits = Float.floatToIntBits(sorted[i]); corners[base + i] = bits; hash = 31 * hash + bits; }
    // Keeps the table at most half full: with 32 slots it doubles when a 17th distinct corner set
    // is about to be added.
    if ((sheets + 1) * 2 > slots.length) rehash(slots.length * 2);
    int mask = slots.length - 1, slot = spread(hash) & mask, head = -1;
    // Linear probing stops at the first slot not stamped this generation or at a head whose hash
    // and corner bits match.
    for (; stamps[slot] == generation; slot = (slot + 1) & mask) {
      int candidate = slots[slot];
      if (hashes[candidate] == hash && sameCorners(candidate, row)) { head = candidate; break; }
    }
    //an identical quad facing the opposite way needs back sides on its no-cull members
    for (int opposite = head; opposite >= 0; opposite = previous[opposite]) {
      int ob = opposite * 3;
      // A dot product below -0.999 means nearly opposite normals, e.g. (0,1,0) against (0,-1,0)
      // gives -1.
      if (nx * normals[ob] + ny * normals[ob + 1] + nz * normals[ob + 2] < -0.999F) {
        if (noCull) back.set(id);
        if (noCulls[opposite]) back.set(ids[opposite]);
      }
    }
    ids[row] = id; hashes[row] = hash; noCulls[row] = noCull; previous[row] = head;
    normals[row * 3] = nx; normals[row * 3 + 1] = ny; normals[row * 3 + 2] = nz;
    // A new corner set claims the empty slot; an existing set keeps its slot, which now points at
    // the new row as chain head.
    if (head < 0) { stamps[slot] = generation; ++sheets; }
    slots[slot] = row;
    ++faces;
  }
  private boolean sameCorners(int a, int b) {
    return Arrays.equals(corners, a * 12, a * 12 + 12, corners, b * 12, b * 12 + 12);
  }
  /**
   * Multiplies and folds the high bits into the low bits, because the mask keeps only the low
   * bits.
   */
  private static int spread(int hash) { int h = hash * -1640531527; return h ^ (h >>> 16); }
  /**
   * Only the row arrays grow; slots store row indices, so they stay valid.
   */
  private void grow() {
    int capacity = ids.length * 2; ids = Arrays.copyOf(ids, capacity);
    previous = Arrays.copyOf(previous, capacity); hashes = Arrays.copyOf(hashes, capacity);
    noCulls = Arrays.copyOf(noCulls, capacity);
    corners = Arrays.copyOf(corners, capacity * 12); normals = Arrays.copyOf(normals, capacity * 3);
  }
  /**
   * Reinserts only live heads; older rows remain reachable through previous.
   */
  private void rehash(int capacity) {
    int[] oldSlots = slots, oldStamps = stamps; slots = new int[capacity]; stamps = new int[capacity];
    int mask = capacity - 1;
    for (int i = 0; i < oldSlots.length; ++i) if (oldStamps[i] == generation) {
      int head = oldSlots[i], slot = spread(hashes[head]) & mask;
      while (stamps[slot] == generation) slot = (slot + 1) & mask;
      stamps[slot] = generation; slots[slot] = head;
    }
  }
  public boolean needsBack(int id) { return back.get(id); }
  public void clear() {
    faces = 0; sheets = 0; back.clear();
    // When generation wraps to 0, stamps are wiped so stale stamps cannot match a reused
    // generation.
    if (++generation == 0) { Arrays.fill(stamps, 0); generation = 1; }
  }
}

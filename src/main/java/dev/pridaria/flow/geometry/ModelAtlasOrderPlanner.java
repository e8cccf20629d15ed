/*
 * Splits primitives, given in a native draw order, into runs for emission. A group whose members
 * are surface-safe, disjoint, more than one and contiguous in that order is compacted into a
 * single run; every other primitive goes into stretches of uncompacted primitives. Group.tile
 * validates one tile and tests overlap on a 16x16 bitmap. tryPlan checks the order and group
 * membership, fills reusable workspace arrays and returns a Plan that reads those arrays. Each
 * tryPlan or clear bumps a generation counter, and a Plan's accessors throw once it is stale.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.Objects;

public final class ModelAtlasOrderPlanner {
  public static final int MAX_PRIMITIVES = 1_048_576;
  public static final int MAX_GROUPS = 256 * 1024;
  public static final long MAX_RETAINED_BYTES = 16L * 1024 * 1024;
  private static final int HEADER_BYTES = 2048;

  /** One atlas tile group: its identities, grid placement and member primitives. */
  public static final class Group {
    private final Object faceIdentity;
    private final Object tileIdentity;
    /**
     * Sorted ascending, distinct and non-negative, as checked by tile.
     */
    private final int[] primitives;
    private final boolean disjoint;
    private final int gridWidth;
    private final int gridHeight;
    private final int u;
    private final int v;
    private final int spanU;
    private final int spanV;

    private Group(Object faceIdentity, Object tileIdentity,
        int gridWidth, int gridHeight, int u, int v, int spanU, int spanV,
        int[] primitives, boolean disjoint) {
      this.faceIdentity = faceIdentity;
      this.tileIdentity = tileIdentity;
      this.gridWidth = gridWidth;
      this.gridHeight = gridHeight;
      this.u = u;
      this.v = v;
      this.spanU = spanU;
      this.spanV = spanV;
      this.primitives = primitives;
      this.disjoint = disjoint;
    }

    /**
     * Validates the tile placement and membership, and records whether the
     * primitives' rectangles lie inside the tile without overlapping.
     */
    public static Group tile(Object faceIdentity, Object tileIdentity,
        int gridWidth, int gridHeight, int u, int v, int spanU, int spanV,
        int[] globalPrimitives, int[] uv) {
      Objects.requireNonNull(faceIdentity);
      Objects.requireNonNull(tileIdentity);
      Objects.requireNonNull(globalPrimitives);
      Objects.requireNonNull(uv);
      // Grid sides lie in 1..256 and spans in 1..16, and the span must fit inside the grid. There
      // are at most 256 primitives, each with four uv ints: x, y, width and height.
      if (gridWidth < 1 || gridWidth > 256 || gridHeight < 1 || gridHeight > 256 || u < 0 || v < 0
          || spanU < 1 || spanU > 16 || spanV < 1 || spanV > 16
          || (long) u + spanU > gridWidth || (long) v + spanV > gridHeight
          || globalPrimitives.length > 256 || uv.length != globalPrimitives.length * 4L) {
        throw new IllegalArgumentException("Invalid local tile coverage");
      }
      // The sorted copy is what the group keeps, so the caller's array is not retained and later
      // edits to it have no effect. Sorting also puts duplicates next to each other for the check
      // below.
      int[] ids = globalPrimitives.clone();
      Arrays.sort(ids);
      for (int i = 0; i < ids.length; i++) {
        if (ids[i] < 0 || i > 0 && ids[i] == ids[i - 1]) {
          throw new IllegalArgumentException("Invalid primitive membership");
        }
      }
      // Four longs hold 256 bits, one per cell of the largest 16x16 span, in rows of 16 bits.
      long[] occupied = new long[4];
      boolean disjoint = true;
      for (int i = 0; i < globalPrimitives.length; i++) {
        int at = i * 4;
        int x = uv[at];
        int y = uv[at + 1];
        int w = uv[at + 2];
        int h = uv[at + 3];
        // A rectangle that is empty or reaches outside the tile's span clears disjoint and is not
        // marked.
        if (x < u || y < v || w <= 0 || h <= 0
            || (long) x + w > (long) u + spanU || (long) y + h > (long) v + spanV) {
          disjoint = false;
          continue;
        }
        for (int row = y - v; row < y - v + h; row++) {
          // Example: u=2, v=1 and a rectangle x=4, y=3, w=3 gives row 2 and bit 34, so the mask is
          // three bits at 34..36 of word 0. Rows start on 16-bit boundaries and x-u+w is at most
          // 16, so a mask never crosses a word.
          int bit = row * 16 + (x - u);
          int bucket = bit >>> 6;
          long mask = ((1L << w) - 1L) << (bit & 63);
          // Any overlap clears disjoint, but marking continues so later rectangles are still
          // checked.
          if ((occupied[bucket] & mask) != 0L) {
            disjoint = false;
          }
          occupied[bucket] |= mask;
        }
      }
      return new Group(faceIdentity, tileIdentity, gridWidth, gridHeight, u, v, spanU, spanV, ids, disjoint);
    }

    public Object faceIdentity() {
      return faceIdentity;
    }

    public Object tileIdentity() {
      return tileIdentity;
    }

    public boolean disjoint() {
      return disjoint;
    }

    public int primitiveCount() {
      return primitives.length;
    }

    public int gridWidth() {
      return gridWidth;
    }

    public int gridHeight() {
      return gridHeight;
    }

    public int u() {
      return u;
    }

    public int v() {
      return v;
    }

    public int spanU() {
      return spanU;
    }

    public int spanV() {
      return spanV;
    }
  }

  /** Receives one run: sorted start, length, and the compacted group or -1. */
  @FunctionalInterface
  public interface RunConsumer {
    void accept(int sortedStart, int sortedCount, int compactGroup);
  }

  /** Valid until the planner plans again or is cleared. */
  public final class Plan {
    private final long expectedGeneration;
    private final int primitiveCount;
    private final int groupCount;
    private final int compactedGroups;
    private final int compactedPrimitives;
    private final int emittedPrimitives;
    private final int runs;

    private Plan(int primitiveCount, int groupCount, int compactedGroups,
        int compactedPrimitives, int emittedPrimitives, int runs) {
      // Captures the planner's generation, which tryPlan has just advanced.
      expectedGeneration = generation;
      this.primitiveCount = primitiveCount;
      this.groupCount = groupCount;
      this.compactedGroups = compactedGroups;
      this.compactedPrimitives = compactedPrimitives;
      this.emittedPrimitives = emittedPrimitives;
      this.runs = runs;
    }

    /**
     * Fails once tryPlan or clear has run again, because the shared arrays may now hold another
     * plan.
     */
    private void valid() {
      if (expectedGeneration != generation) {
        throw new IllegalStateException("Expired atlas order plan");
      }
    }

    public int primitiveCount() {
      valid();
      return primitiveCount;
    }

    public int groupCount() {
      valid();
      return groupCount;
    }

    public int compactedGroups() {
      valid();
      return compactedGroups;
    }

    public int compactedOriginalPrimitives() {
      valid();
      return compactedPrimitives;
    }

    /**
     * Counts ungrouped primitives as well as those in groups that were not compacted.
     */
    public int legacyPrimitives() {
      valid();
      return primitiveCount - compactedPrimitives;
    }

    /**
     * Example: 10 primitives with one compacted group of 4 emit 10 - 4 + 1 = 7.
     */
    public int emittedPrimitives() {
      valid();
      return emittedPrimitives;
    }

    public int runCount() {
      valid();
      return runs;
    }

    public int originalPrimitiveAt(int sortedOrdinal) {
      valid();
      return order[Objects.checkIndex(sortedOrdinal, primitiveCount)];
    }

    /**
     * Returns -1 for an ungrouped primitive; validity and bounds are checked by
     * originalPrimitiveAt.
     */
    public int originalGroupAt(int sortedOrdinal) {
      return primitiveGroup[originalPrimitiveAt(sortedOrdinal)];
    }

    public boolean compacts(int group) {
      valid();
      return compact[Objects.checkIndex(group, groupCount)];
    }

    /**
     * Walks the order the same way tryPlan counted runs, so it makes exactly runCount calls.
     */
    public void forEach(RunConsumer consumer) {
      valid();
      Objects.requireNonNull(consumer);
      int at = 0;
      while (at < primitiveCount) {
        int primitive = order[at];
        int group = primitiveGroup[primitive];
        // A compacted group is contiguous, so its first member met in the order starts a block of
        // exactly members[group] entries.
        if (group >= 0 && compact[group]) {
          int count = members[group];
          consumer.accept(at, count, group);
          // Checked after the callback so that a consumer that replans or clears stops the walk
          // instead of reading replaced arrays.
          valid();
          at += count;
          continue;
        }
        int start = at;
        at++;
        for (; at < primitiveCount; at++) {
          group = primitiveGroup[order[at]];
          if (group >= 0 && compact[group]) {
            break;
          }
        }
        consumer.accept(start, at - start, -1);
        valid();
      }
    }
  }

  /**
   * Workspace shared by every Plan. Only the prefixes sized by the last tryPlan are meaningful.
   * order maps ordinal to primitive, and primitiveGroup maps primitive to group or -1. position
   * maps primitive to ordinal and detects repeats. first, last and members give each group's first
   * ordinal, last ordinal and size.
   */
  private int[] order = new int[0];
  private int[] primitiveGroup = new int[0];
  private int[] position = new int[0];
  private int[] first = new int[0];
  private int[] last = new int[0];
  private int[] members = new int[0];
  private boolean[] compact = new boolean[0];
  private long generation;

  public static boolean supports(int primitiveCount, int groupCount) {
    return primitiveCount >= 0 && primitiveCount <= MAX_PRIMITIVES
        && groupCount >= 0 && groupCount <= MAX_GROUPS;
  }

  /**
   * Plans without primitive offsets.
   */
  public Plan tryPlan(int[] primitiveOrder, int[] primitiveToGroup,
      Group[] groups, boolean[] surfaceSafe) {
    return tryPlan(primitiveOrder, primitiveToGroup, groups, null, surfaceSafe);
  }

  /**
   * Every call advances the generation, expiring earlier plans. Returns
   * {@code null} when the sizes are not supported. {@code primitiveOffsets[g]}
   * translates group g's local indices into the global primitive space; null
   * means no offset.
   */
  public Plan tryPlan(int[] primitiveOrder, int[] primitiveToGroup,
      Group[] groups, int[] primitiveOffsets, boolean[] surfaceSafe) {
    // The generation advances before any check, so a call that throws or returns null still
    // expires earlier plans.
    generation++;
    Objects.requireNonNull(primitiveOrder);
    Objects.requireNonNull(primitiveToGroup);
    Objects.requireNonNull(groups);
    Objects.requireNonNull(surfaceSafe);
    if (primitiveOrder.length != primitiveToGroup.length || groups.length != surfaceSafe.length
        || (primitiveOffsets != null && primitiveOffsets.length != groups.length)) {
      throw new IllegalArgumentException("Inconsistent batch dimensions");
    }
    int primitiveCount = primitiveOrder.length;
    int groupCount = groups.length;
    if (!supports(primitiveCount, groupCount)) {
      return null;
    }
    ensure(primitiveCount, groupCount);
    // Only the prefixes in use are reset, since capacity may exceed the counts.
    Arrays.fill(position, 0, primitiveCount, -1);
    Arrays.fill(first, 0, groupCount, -1);
    Arrays.fill(last, 0, groupCount, -1);
    Arrays.fill(members, 0, groupCount, 0);
    Arrays.fill(compact, 0, groupCount, false);

    for (int ordinal = 0; ordinal < primitiveCount; ordinal++) {
      int primitive = primitiveOrder[ordinal];
      // count distinct values in 0..count-1 make the order a permutation; a repeat shows up as an
      // already set position.
      if (primitive < 0 || primitive >= primitiveCount || position[primitive] >= 0) {
        throw new IllegalArgumentException("Native order is not a permutation");
      }
      // primitiveToGroup is indexed by primitive, not by ordinal.
      int group = primitiveToGroup[primitive];
      if (group < -1 || group >= groupCount) {
        throw new IllegalArgumentException("Unknown primitive group");
      }
      position[primitive] = ordinal;
      order[ordinal] = primitive;
      primitiveGroup[primitive] = group;
      if (group >= 0) {
        if (first[group] < 0) {
          first[group] = ordinal;
        }
        last[group] = ordinal;
        members[group]++;
      }
    }

    int compactedGroups = 0;
    int compactedPrimitives = 0;
    for (int group = 0; group < groupCount; group++) {
      Group image = Objects.requireNonNull(groups[group]);
      int offset = primitiveOffsets == null ? 0 : primitiveOffsets[group];
      if (offset < 0) {
        throw new IllegalArgumentException("Negative primitive offset");
      }
      // The group ids are distinct, so equal counts plus every shifted id mapping back to this
      // group prove its member set matches the assignment exactly.
      if (image.primitives.length != members[group]) {
        throw new IllegalArgumentException("Incomplete group membership");
      }
      for (int localPrimitive : image.primitives) {
        // Widened to long so that a large offset cannot overflow; both terms are non-negative.
        long primitive = (long) localPrimitive + offset;
        if (primitive >= primitiveCount || primitiveGroup[(int) primitive] != group) {
          throw new IllegalArgumentException("Mismatched group membership");
        }
      }
      // Contiguity example: first 3, last 6 and 4 members fill ordinals 3..6; with 3 members
      // another primitive sits in between.
      boolean eligible = surfaceSafe[group] && image.disjoint
          && members[group] > 1 && last[group] - first[group] + 1 == members[group];
      compact[group] = eligible;
      if (eligible) {
        compactedGroups++;
        compactedPrimitives += members[group];
      }
    }
    // Each compacted group is one run, and so is each maximal stretch of other primitives.
    // Example: groups [-1, 0, 0, -1, 1] with only group 0 compacted give runs [0], [1,2], [3,4],
    // which is 3 runs.
    int runs = 0;
    int at = 0;
    while (at < primitiveCount) {
      int group = primitiveGroup[order[at]];
      runs++;
      if (group >= 0 && compact[group]) {
        at += members[group];
        continue;
      }
      at++;
      for (; at < primitiveCount; at++) {
        group = primitiveGroup[order[at]];
        if (group >= 0 && compact[group]) {
          break;
        }
      }
    }
    return new Plan(primitiveCount, groupCount, compactedGroups, compactedPrimitives,
        primitiveCount - compactedPrimitives + compactedGroups, runs);
  }

  /** Header plus three int arrays per primitive and three int and one boolean array per group. */
  public long retainedBytes() {
    // Zero before the first plan and after clear; otherwise counts allocated capacity, not the
    // used prefix.
    if (order.length == 0 && first.length == 0) {
      return 0L;
    }
    return HEADER_BYTES + 12L * order.length + 13L * first.length;
  }

  public void clear() {
    // Also expires outstanding plans.
    generation++;
    order = primitiveGroup = position = first = last = members = new int[0];
    compact = new boolean[0];
  }

  /**
   * Arrays grow only when too small and are not copied, because tryPlan refills every entry it
   * reads.
   */
  private void ensure(int primitiveCount, int groupCount) {
    if (order.length < primitiveCount) {
      int capacity = capacity(primitiveCount);
      order = new int[capacity];
      primitiveGroup = new int[capacity];
      position = new int[capacity];
    }
    if (first.length < groupCount) {
      int capacity = capacity(groupCount);
      first = new int[capacity];
      last = new int[capacity];
      members = new int[capacity];
      compact = new boolean[capacity];
    }
    // At the supported maximum this is 2048 + 12 × 1,048,576 + 13 × 262,144 = 15,992,832 bytes,
    // under the 16 MiB bound.
    if (retainedBytes() > MAX_RETAINED_BYTES) {
      throw new AssertionError("Atlas order workspace exceeds bound");
    }
  }

  /**
   * Rounds up to a power of two: 5 gives 8 and 8 stays 8; 0 and 1 are kept as is.
   */
  private static int capacity(int value) {
    return value <= 1 ? value : Integer.highestOneBit(value - 1) << 1;
  }
}

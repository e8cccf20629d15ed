/*
 * Holds a puddle as a sparse grid of sixteenth-of-a-block pixels, each mapped to a coverage amount
 * from 1 to 255, with the pixel x and z packed into one long key. Masks are built through of,
 * rasterize or withCoverage, and the cells live in an immutable Cells table with its own
 * open-addressing index. Derived data (sorted cells, block columns, merged rectangles, border
 * bits) is computed on first request and cached in fields. clippedTo, supportedBy and
 * unionIfOverlapping copy the cells into a mutable fastutil map, edit it, and pass it back through
 * of, which checks the size and coverage again.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntMaps;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.util.AbstractCollection;
import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.ConcurrentModificationException;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.Function;

/**
 * Immutable mask; all coordinates inside it are pixel indices, and the getters divide by
 * PIXELS_PER_BLOCK to give block units.
 */
public final class PuddleMask {
  public static final int PIXELS_PER_BLOCK = 16;
  /**
   * Upper bound on cell count, enforced by of and by the rasterize area guard.
   */
  public static final int MAX_CELLS = 16_384;
  /**
   * Largest width or depth, in pixels, that a merged mask from unionIfOverlapping may cover.
   */
  public static final int MAX_SPAN = 256;

  /**
   * Compares by bit pattern, so NaN equals NaN and 0.0 differs from -0.0; hashCode uses
   * Double.hashCode, which agrees with that.
   */
  public record Point(double x, double z) {
    @Override
    public boolean equals(Object other) {
      return other instanceof Point that
          && Double.doubleToLongBits(x) == Double.doubleToLongBits(that.x)
          && Double.doubleToLongBits(z) == Double.doubleToLongBits(that.z);
    }

    @Override
    public int hashCode() {
      return Double.hashCode(x) * 31 + Double.hashCode(z);
    }
  }

  /**
   * Pixel rectangle with exclusive maxX and maxZ, and one coverage for every cell inside it.
   */
  public record Rect(int minX, int maxX, int minZ, int maxZ, int coverage) {
    @Override
    public boolean equals(Object other) {
      return other instanceof Rect that
          && minX == that.minX
          && maxX == that.maxX
          && minZ == that.minZ
          && maxZ == that.maxZ
          && coverage == that.coverage;
    }

    @Override
    public int hashCode() {
      return (((minX * 31 + maxX) * 31 + minZ) * 31 + maxZ) * 31 + coverage;
    }
  }

  /**
   * Any empty input ends here, so every empty mask has bounds of zero.
   */
  public static final PuddleMask EMPTY = new PuddleMask(Map.of());

  private final Cells cells;
  /**
   * The lazily built caches are volatile; two threads may both build one, but they build equal
   * values.
   */
  private volatile List<Rect> rectangles;
  private volatile Set<Long> columns;
  /**
   * Bounds in pixels; the maximums are exclusive, one past the greatest cell coordinate.
   */
  private final int minX;
  private final int maxX;
  private final int minZ;
  private final int maxZ;
  private volatile List<Map.Entry<Long, Integer>> orderedCells;

  /**
   * Bounds example: cells at x=5 and x=9 give minX 5 and maxX 10.
   */
  private PuddleMask(Map<Long, Integer> source) {
    this.cells = source instanceof Cells own ? own : new Cells(source);
    var least_x = Integer.MAX_VALUE;
    var least_z = Integer.MAX_VALUE;
    var greatest_x = Integer.MIN_VALUE;
    var greatest_z = Integer.MIN_VALUE;
    for (var key : cells.keys) {
      least_x = Math.min(least_x, x(key));
      greatest_x = Math.max(greatest_x, x(key) + 1);
      least_z = Math.min(least_z, z(key));
      greatest_z = Math.max(greatest_z, z(key) + 1);
    }
    minX = cells.isEmpty() ? 0 : least_x;
    maxX = cells.isEmpty() ? 0 : greatest_x;
    minZ = cells.isEmpty() ? 0 : least_z;
    maxZ = cells.isEmpty() ? 0 : greatest_z;
  }

  /**
   * Shares the key array and slots of the source, so bounds and columns carry over because they
   * depend only on keys; rectangles and orderedCells are left unset because they depend on
   * coverage.
   */
  private PuddleMask(PuddleMask source, int[] values) {
    this.cells = new Cells(source.cells, values);
    this.minX = source.minX;
    this.maxX = source.maxX;
    this.minZ = source.minZ;
    this.maxZ = source.maxZ;
    this.columns = source.columns;
  }

  /**
   * values must be indexed in the same order as cells.keys, one per cell, each in 1..255.
   */
  PuddleMask withCoverage(int[] values) {
    if (values.length != cells.keys.length) {
      throw new IllegalArgumentException("One amount for each cell");
    }
    for (var value : values) check(value);
    return new PuddleMask(this, values);
  }

  /**
   * Checks each coverage without boxing when the source is a fastutil map or a Cells table; a
   * Cells source is then reused as the table instead of being copied.
   */
  public static PuddleMask of(Map<Long, Integer> cells) {
    if (cells.size() > MAX_CELLS) throw new IllegalArgumentException("Puddle too large");
    if (cells instanceof Long2IntMap values) {
      for (var iterator = values.values().iterator(); iterator.hasNext(); ) check(iterator.nextInt());
    } else if (cells instanceof Cells own) {
      for (var value : own.values) check(value);
    } else for (var value : cells.values()) check(value);
    return cells.isEmpty() ? EMPTY : new PuddleMask(cells);
  }

  private static void check(int value) {
    // Zero is rejected because an absent key already reads as coverage 0.
    if (value <= 0 || value > 255) throw new IllegalArgumentException("Invalid coverage");
  }

  /**
   * x fills the high 32 bits; the mask stops a negative z from sign-extending over them. Example:
   * x=-1, z=2 gives 0xFFFFFFFF00000002, and x() and z() return -1 and 2.
   */
  public static long key(int x, int z) {
    return ((long) x << 32) | ((long) z & 0xFFFFFFFFL);
  }

  public static int x(long key) {
    return (int) (key >> 32);
  }

  public static int z(long key) {
    return (int) key;
  }

  static int hash(long key) {
    // Multiplies, then folds high bits down so the low bits used by the slot mask depend on the
    // whole key.
    long hash = key * -7046029254386353131L;
    hash ^= hash >>> 32;
    return (int) (hash ^ (hash >>> 16));
  }

  /**
   * Returned map is read-only; every mutator throws UnsupportedOperationException.
   */
  public Map<Long, Integer> cells() {
    return cells;
  }

  /**
   * Package access to the raw parallel arrays and the index.
   */
  Cells table() {
    return cells;
  }

  public int coverage(long key) {
    return cells.coverage(key);
  }

  /**
   * Immutable list sorted by x, then z, built once and cached.
   */
  public List<Map.Entry<Long, Integer>> orderedCells() {
    var sorted = orderedCells;
    if (sorted == null) {
      var built = new ArrayList<>(cells.entrySet());
      built.sort(Comparator.<Map.Entry<Long, Integer>>comparingInt(e -> x(e.getKey())).thenComparingInt(e -> z(e.getKey())));
      orderedCells = sorted = List.copyOf(built);
    }
    return sorted;
  }

  /**
   * Block coordinates of every column holding a cell; floorDiv sends pixel -1 to block -1 rather
   * than 0, so pixel (-1, 17) gives block (-1, 1).
   */
  public Set<Long> columns() {
    var memoized = columns;
    if (memoized == null) {
      var result = new HashSet<Long>();
      for (var key : cells.keys) result.add(key(Math.floorDiv(x(key), PIXELS_PER_BLOCK), Math.floorDiv(z(key), PIXELS_PER_BLOCK)));
      columns = memoized = Set.copyOf(result);
    }
    return memoized;
  }

  public List<Rect> rectangles() {
    var memoized = rectangles;
    if (memoized == null) rectangles = memoized = compact(cells);
    return memoized;
  }

  public boolean isEmpty() {
    return cells.isEmpty();
  }

  // 3x3 bit grid of neighbouring block sides the puddle reaches; -1 until computed
  private int borders = -1;

  /**
   * chunkX and chunkZ are expected in -1..1; the bit index is (chunkZ+1)*3 + chunkX+1, so
   * chunkX=1, chunkZ=0 reads bit 5. The centre bit 4 is set for any non-empty mask.
   */
  public boolean nearSide(int chunkX, int chunkZ) {
    var computed = borders;
    if (computed < 0) borders = computed = borders(cells);
    return (computed >> (((chunkZ + 1) * 3) + chunkX + 1) & 1) != 0;
  }

  /**
   * ORs the x bands of each cell into every z row it reaches. Example: xOffset 0, zOffset 15 gives
   * xBands 3 and zBands 6, so rows 1 and 2 gain bits 3, 4, 6 and 7.
   */
  private static int borders(Cells cells) {
    var result = 0;
    for (var key : cells.keys) {
      var xOffset = Math.floorMod(x(key), PIXELS_PER_BLOCK);
      var zOffset = Math.floorMod(z(key), PIXELS_PER_BLOCK);
      // bit 0: within two pixels of the low edge, bit 1: always, bit 2: within two pixels of the high edge
      var xBands = 2 | (xOffset < 2 ? 1 : 0) | (xOffset >= 14 ? 4 : 0);
      var zBands = 2 | (zOffset < 2 ? 1 : 0) | (zOffset >= 14 ? 4 : 0);
      for (var j = 0; j < 3; j++) {
        if ((zBands >> j & 1) != 0) result |= xBands << (j * 3);
      }
    }
    return result;
  }

  public double minX() {
    // Example: pixel bound 24 gives 1.5 blocks.
    return minX / (double) PIXELS_PER_BLOCK;
  }

  public double maxX() {
    return maxX / (double) PIXELS_PER_BLOCK;
  }

  public double minZ() {
    return minZ / (double) PIXELS_PER_BLOCK;
  }

  public double maxZ() {
    return maxZ / (double) PIXELS_PER_BLOCK;
  }

  /**
   * Returns null when the boxes do not overlap (boxes that only share an edge count as apart,
   * since maxima are exclusive), when the union would exceed MAX_SPAN, or when no cell is shared.
   * Returns this when no cell of other has more coverage; otherwise it merges with the larger
   * coverage per key.
   */
  public PuddleMask unionIfOverlapping(PuddleMask other) {
    if (maxX <= other.minX || minX >= other.maxX || maxZ <= other.minZ || minZ >= other.maxZ
        || Math.max(maxX, other.maxX) - Math.min(minX, other.minX) > MAX_SPAN
        || Math.max(maxZ, other.maxZ) - Math.min(minZ, other.minZ) > MAX_SPAN) return null;
    // Probing the smaller table into the larger keeps the overlap test proportional to the smaller
    // mask.
    var smaller = cells.size() <= other.cells.size() ? cells : other.cells;
    var larger = smaller == cells ? other.cells : cells;
    var touching = false;
    for (var key : smaller.keys) {
      if (larger.index(key) >= 0) {
        touching = true;
        break;
      }
    }
    if (!touching) return null;
    // A cell of other that is absent here counts as wider, since coverage reads 0 and stored
    // values are at least 1.
    var added = other.cells;
    var wider = false;
    for (var i = 0; i < added.size(); i++) {
      if (added.values[i] > cells.coverage(added.keys[i])) {
        wider = true;
        break;
      }
    }
    if (!wider) return this;
    var result = copy(cells);
    for (var i = 0; i < added.size(); i++) result.mergeInt(added.keys[i], added.values[i], Math::max);
    // Size is checked first because of would throw on more than MAX_CELLS cells.
    return result.size() > MAX_CELLS ? null : of(result);
  }

  /**
   * Samples an image spread over the world box into pixel cells, and only inside the given rects.
   * A cell is in range when its centre (p+0.5)/16 lies in the box. Example: minX 1.0 and maxX 2.0
   * give pixels 16 through 31.
   */
  public static PuddleMask rasterize(
      double minX,
      double maxX,
      double minZ,
      double maxZ,
      int[] abgr,
      int width,
      int height,
      List<SurfaceProjection.Rect> rects) {
    var minXPixel = (int) Math.ceil(minX * PIXELS_PER_BLOCK - 0.5);
    var maxXPixel = (int) Math.floor(maxX * PIXELS_PER_BLOCK - 0.5);
    var minZPixel = (int) Math.ceil(minZ * PIXELS_PER_BLOCK - 0.5);
    var maxZPixel = (int) Math.floor(maxZ * PIXELS_PER_BLOCK - 0.5);
    // A malformed image or a box larger than MAX_CELLS yields EMPTY; the area is multiplied as a
    // long so that large spans cannot overflow.
    if (width <= 0
        || height <= 0
        || abgr.length != width * height
        || minX >= maxX
        || minZ >= maxZ
        || (long) (maxXPixel - minXPixel + 1) * (maxZPixel - minZPixel + 1) > MAX_CELLS) return EMPTY;
    var cells = new Long2IntOpenHashMap();
    for (var rect : rects) {
      // Keeps only pixels whose whole square lies in the rect, with a small epsilon against
      // rounding. Example: minU 1.0 and maxU 1.5 give pixels 16 through 23.
      var minimumX = Math.max(minXPixel, (int) Math.ceil(rect.minU() * PIXELS_PER_BLOCK - 1.0E-6));
      var maximumX = Math.min(maxXPixel, (int) Math.floor(rect.maxU() * PIXELS_PER_BLOCK + 1.0E-6) - 1);
      var minimumZ = Math.max(minZPixel, (int) Math.ceil(rect.minV() * PIXELS_PER_BLOCK - 1.0E-6));
      var maximumZ = Math.min(maxZPixel, (int) Math.floor(rect.maxV() * PIXELS_PER_BLOCK + 1.0E-6) - 1);
      for (var pixelZ = minimumZ; pixelZ <= maximumZ; pixelZ++) {
        for (var pixelX = minimumX; pixelX <= maximumX; pixelX++) {
          // The image column u comes from z and the row v from x, so width spans z and height
          // spans x; clamping keeps edge samples in the array.
          var u = PortMath.clamp(
              (int) ((((pixelZ + 0.5) / PIXELS_PER_BLOCK - minZ) / (maxZ - minZ)) * width),
              0,
              width - 1);
          var v = PortMath.clamp(
              (int) ((((pixelX + 0.5) / PIXELS_PER_BLOCK - minX) / (maxX - minX)) * height),
              0,
              height - 1);
          var pixel = abgr[v * width + u];
          // Alpha is the top byte and brightness is the mean of the three low bytes, so amount
          // stays in 0..255.
          var alpha = pixel >>> 24;
          var brightness =
              ((pixel & 0xFF) + (pixel >>> 8 & 0xFF) + (pixel >>> 16 & 0xFF)) / 3;
          var amount = alpha * brightness / 255.0;
          // quantize to steps of 17 and drop the two faintest levels
          var value = PortMath.clamp((int) Math.round(amount / 17.0) * 17, 0, 255);
          // Overlapping rects write the same value again, since the value depends only on the
          // pixel.
          if (value >= 34) cells.put(key(pixelX, pixelZ), value);
        }
      }
    }
    return of(cells);
  }

  /**
   * Keeps cells whose centre lies inside any polygon given in block units. The map is copied only
   * at the first removal, so a mask that loses nothing is returned as this.
   */
  public PuddleMask clippedTo(List<List<Point>> polygons) {
    Long2IntOpenHashMap result = null;
    for (var key : cells.keys) {
      var x = (x(key) + 0.5) / PIXELS_PER_BLOCK;
      var z = (z(key) + 0.5) / PIXELS_PER_BLOCK;
      var contained = false;
      for (var polygon : polygons) {
        if (contains(polygon, x, z)) {
          contained = true;
          break;
        }
      }
      if (!contained) {
        if (result == null) result = copy(cells);
        result.remove(key);
      }
    }
    return result == null ? this : of(result);
  }

  // convex polygon test: the point must lie on the same side of every edge
  private static boolean contains(List<Point> polygon, double x, double z) {
    // Signs of the edge cross products; a point within 1e-8 of an edge line adds to neither flag,
    // so points on the boundary pass. Either winding works, and a polygon where every edge is
    // near-zero returns false.
    if (polygon.size() < 3) return false;
    var inside = false;
    var outside = false;
    var a = polygon.get(polygon.size() - 1);
    for (var b : polygon) {
      var side = (b.x - a.x) * (z - a.z) - (b.z - a.z) * (x - a.x);
      inside |= side > 1.0E-8;
      outside |= side < -1.0E-8;
      if (inside && outside) return false;
      a = b;
    }
    return inside || outside;
  }

  /**
   * A cell survives only if its whole 1/16 square fits inside a single rect; a cell straddling two
   * touching rects is dropped unless one of them holds all of it.
   */
  public PuddleMask supportedBy(List<SurfaceProjection.Rect> rects) {
    Long2IntOpenHashMap result = null;
    var epsilon = 1.0E-6;
    for (var key : cells.keys) {
      var x = x(key) / (double) PIXELS_PER_BLOCK;
      var z = z(key) / (double) PIXELS_PER_BLOCK;
      var supported = false;
      for (var rect : rects) {
          if (x >= rect.minU() - epsilon
          && x + 1 / 16.0 <= rect.maxU() + epsilon
          && z >= rect.minV() - epsilon
          && z + 1 / 16.0 <= rect.maxV() + epsilon) {
        supported = true;
        break;
        }
      }
      if (!supported) {
        if (result == null) result = copy(cells);
        result.remove(key);
      }
    }
    return result == null ? this : of(result);
  }

  /**
   * Builds a mutable fastutil map straight from the parallel arrays when the source is a Cells
   * table.
   */
  static Long2IntOpenHashMap copy(Map<Long, Integer> source) {
    return source instanceof Cells own
        ? new Long2IntOpenHashMap(own.keys, own.values)
        : new Long2IntOpenHashMap(source);
  }

  // greedy merge of equal-coverage cells into rectangles that never cross a block boundary
  private static List<Rect> compact(Cells cells) {
    // Starts are taken in z-then-x order, so each new rectangle begins at the first unused cell.
    // It grows along x, then row by row along z, while cells are unused, share the coverage and
    // stay inside the 16-pixel block. Example: six cells (3..5, 0..1) at 51 give Rect(3,6,0,2,51).
    var used = new boolean[cells.size()];
    var keys = new ArrayList<>(cells.keySet());
    keys.sort(Comparator.<Long>comparingInt(PuddleMask::z).thenComparingInt(PuddleMask::x));
    var result = new ArrayList<Rect>();
    for (var start : keys) {
      var coverage = left(cells, used, start);
      if (coverage == 0) continue;
      var minimumX = x(start);
      var minimumZ = z(start);
      var maximumX = minimumX + 1;
      var maximumZ = minimumZ + 1;
      // Exclusive block end; floorDiv handles negatives, so x=-3 lies in block -1 and stops at 0.
      var groupMaximumX = (Math.floorDiv(minimumX, PIXELS_PER_BLOCK) + 1) * PIXELS_PER_BLOCK;
      var groupMaximumZ = (Math.floorDiv(minimumZ, PIXELS_PER_BLOCK) + 1) * PIXELS_PER_BLOCK;
      while (maximumX < groupMaximumX && coverage == left(cells, used, key(maximumX, minimumZ))) maximumX++;
      var expands = true;
      while (expands && maximumZ < groupMaximumZ) {
        for (var x = minimumX; x < maximumX; x++) {
          if (coverage != left(cells, used, key(x, maximumZ))) {
            expands = false;
            break;
          }
        }
        if (expands) maximumZ++;
      }
      // Marks the covered cells so later starts and growth skip them.
      for (var z = minimumZ; z < maximumZ; z++) {
        for (var x = minimumX; x < maximumX; x++) {
          var index = cells.index(key(x, z));
          if (index >= 0) used[index] = true;
        }
      }
      result.add(new Rect(minimumX, maximumX, minimumZ, maximumZ, coverage));
    }
    return List.copyOf(result);
  }

  /**
   * Returns 0 for absent or used cells; since 0 is never a stored coverage, it also ends any
   * growth.
   */
  private static int left(Cells cells, boolean[] used, long key) {
    var index = cells.index(key);
    return index < 0 || used[index] ? 0 : cells.values[index];
  }

  /**
   * Read-only Map over parallel arrays in insertion order, plus a hash index; every mutator
   * throws.
   */
  static final class Cells extends AbstractMap<Long, Integer> {
    /**
     * Cached boxes for 0..255, so reading valid coverages does not allocate.
     */
    private static final Integer[] BOXED = new Integer[256];

    static {
      for (var i = 0; i < BOXED.length; i++) BOXED[i] = i;
    }

    /**
     * keys, values and boxed share indexes; boxed keeps the Long objects so iteration does not
     * allocate keys.
     */
    final long[] keys;
    final int[] values;
    private final Long[] boxed;
    // open addressing table holding index + 1 of each key; 0 marks an empty slot
    private final int[] slots;
    private Set<Long> keyView;
    private Collection<Integer> valueView;
    private Set<Map.Entry<Long, Integer>> entryView;

    Cells(Map<Long, Integer> source) {
      var length = source.size();
      var count = 0;
      keys = new long[length];
      values = new int[length];
      boxed = new Long[length];
      // A power of two of at least 2*length, so the table stays at most half full, probes always
      // reach an empty slot, and masking replaces modulo. Example: length 5 gives 16, and length 0
      // gives 2.
      slots = new int[Integer.highestOneBit(Math.max(1, 2 * length - 1)) << 1];
      if (source instanceof Long2IntMap values) {
        for (var entry : Long2IntMaps.fastIterable(values)) {
          count = add(count, entry.getLongKey(), entry.getIntValue());
        }
      } else {
        for (var entry : source.entrySet()) {
          count = add(count, entry.getKey(), entry.getValue());
        }
      }
      // A count below size means the source shrank while it was being copied.
      if (count != length) throw new ConcurrentModificationException();
    }

    Cells(Cells source, int[] values) {
      keys = source.keys;
      this.values = values;
      boxed = source.boxed;
      slots = source.slots;
    }

    /**
     * Linear probing from the hashed slot; meeting an equal key throws rather than overwriting.
     */
    private int add(int count, Long boxedKey, int value) {
      var key = boxedKey.longValue();
      var mask = slots.length - 1;
      int slot = hash(key) & mask;
      for (int entry; (entry = slots[slot]) != 0; slot = slot + 1 & mask) {
          if (keys[entry - 1] == key) {
          throw new IllegalArgumentException("duplicate key: " + boxedKey);
          }
      }
      // More entries than the size seen at the start means the source grew during the copy.
      if (count == keys.length) throw new ConcurrentModificationException();
      keys[count] = key;
      values[count] = value;
      boxed[count] = boxedKey;
      slots[slot] = count + 1;
      return count + 1;
    }

    /**
     * Probes until an empty slot; -1 means absent.
     */
    int index(long key) {
      var mask = slots.length - 1;
      int slot = hash(key) & mask;
      for (int entry; (entry = slots[slot]) != 0; slot = slot + 1 & mask) {
          if (keys[entry - 1] == key) return entry - 1;
      }
      return -1;
    }

    int coverage(long key) {
      var index = index(key);
      return index < 0 ? 0 : values[index];
    }

    // longest cluster of occupied slots, wrapping around the end of the table
    int longestRun() {
      // leading holds the run before the first empty slot and joins the final run, because probing
      // wraps. Example: occupied, empty, occupied, occupied gives 3. With no empty slot it returns
      // the table length.
      int longest = 0, current = 0, leading = -1;
      for (var slot = 0; slot < slots.length; slot++) {
        if (slots[slot] != 0) {
          current++;
        } else {
          if (leading < 0) leading = current;
          longest = Math.max(longest, current);
          current = 0;
        }
      }
      return leading < 0 ? current : Math.max(longest, current + leading);
    }

    private int find(Object key) {
      // Keys that are not Long give -1, while null throws NullPointerException.
      if (key instanceof Long typed) return index(typed);
      Objects.requireNonNull(key);
      return -1;
    }

    private static Integer box(int value) {
      return value >= 0 && value < BOXED.length ? BOXED[value] : Integer.valueOf(value);
    }

    @Override public int size() { return keys.length; }
    @Override public boolean isEmpty() { return keys.length == 0; }
    @Override public boolean containsKey(Object key) { return find(key) >= 0; }

    @Override
    public boolean containsValue(Object value) {
      Objects.requireNonNull(value);
      // Only Integer values can match; == on int and Integer unboxes, so values compare by number.
      if (value instanceof Integer typed) {
        for (var each : values) if (each == typed) return true;
      }
      return false;
    }

    @Override public Integer get(Object key) { var index = find(key); return index < 0 ? null : box(values[index]); }

    @Override
    public Integer getOrDefault(Object key, Integer defaultValue) {
      var index = find(key);
      return index < 0 ? defaultValue : box(values[index]);
    }

    @Override
    public void forEach(BiConsumer<? super Long, ? super Integer> action) {
      Objects.requireNonNull(action);
      for (var i = 0; i < keys.length; i++) action.accept(boxed[i], box(values[i]));
    }

    @Override
    public int hashCode() {
      // Follows the Map contract: the sum of Long.hashCode(key) ^ value, matching the entry hash
      // of other maps.
      var result = 0;
      for (var i = 0; i < keys.length; i++) result += Long.hashCode(keys[i]) ^ values[i];
      return result;
    }

    @Override
    public boolean equals(Object other) {
      if (other == this) return true;
      if (!(other instanceof Map<?, ?> map) || map.size() != keys.length) return false;
      if (other instanceof Cells same) {
        for (var i = 0; i < keys.length; i++) {
          var index = same.index(keys[i]);
          if (index < 0 || same.values[index] != values[i]) return false;
        }
        return true;
      }
      if (other instanceof Long2IntMap typed) {
        // get on a Long2IntMap returns a default for missing keys, so containsKey is checked
        // first.
        for (var i = 0; i < keys.length; i++) if (!typed.containsKey(keys[i]) || typed.get(keys[i]) != values[i]) return false;
        return true;
      }
      // Generic maps may throw ClassCastException or NullPointerException on lookup; either one
      // counts as unequal.
      try {
        for (var i = 0; i < keys.length; i++) if (!box(values[i]).equals(map.get(boxed[i]))) return false;
        return true;
      } catch (ClassCastException | NullPointerException unused) {
        return false;
      }
    }

    @Override
    public Set<Long> keySet() {
      var result = keyView;
      if (result == null) {
        keyView = result = new AbstractSet<>() {
          @Override public Iterator<Long> iterator() { return new Walk<>() { @Override Long at(int i) { return boxed[i]; } }; }
          @Override public int size() { return keys.length; }
          @Override public boolean contains(Object key) { return containsKey(key); }
          @Override public void clear() { throw refused(); }
        };
      }
      return result;
    }

    @Override
    public Collection<Integer> values() {
      var result = valueView;
      if (result == null) {
        valueView = result = new AbstractCollection<>() {
          @Override public Iterator<Integer> iterator() { return new Walk<>() { @Override Integer at(int i) { return box(values[i]); } }; }
          @Override public int size() { return keys.length; }
          @Override public boolean contains(Object value) { return containsValue(value); }
          @Override public void clear() { throw refused(); }
        };
      }
      return result;
    }

    @Override
    public Set<Map.Entry<Long, Integer>> entrySet() {
      var result = entryView;
      if (result == null) {
        entryView = result = new AbstractSet<>() {
          @Override public Iterator<Map.Entry<Long, Integer>> iterator() {
            return new Walk<>() {
              // Map.entry gives immutable entries, so setValue cannot change the table.
              @Override Map.Entry<Long, Integer> at(int i) { return Map.entry(boxed[i], box(values[i])); }
            };
          }
          @Override public int size() { return keys.length; }
        };
      }
      return result;
    }

    /**
     * Walks indexes 0 to size-1 in insertion order; the subclass maps each index to a key, value
     * or entry.
     */
    private abstract class Walk<T> implements Iterator<T> {
      private int next;
      abstract T at(int i);
      @Override public boolean hasNext() { return next < keys.length; }

      @Override
      public T next() {
        if (next >= keys.length) throw new NoSuchElementException();
        return at(next++);
      }
    }

    private static UnsupportedOperationException refused() {
      return new UnsupportedOperationException();
    }

    /**
     * All mutators throw UnsupportedOperationException, because the shared arrays and slots back
     * other masks.
     */
    @Override public Integer put(Long key, Integer value) { throw refused(); }
    @Override public Integer remove(Object key) { throw refused(); }

    @Override
    public void putAll(Map<? extends Long, ? extends Integer> source) {
      throw refused();
    }

    @Override public void clear() { throw refused(); }

    @Override
    public Integer putIfAbsent(Long key, Integer value) {
      throw refused();
    }

    @Override public boolean remove(Object key, Object value) { throw refused(); }

    @Override
    public boolean replace(Long key, Integer oldValue, Integer newValue) {
      throw refused();
    }

    @Override public Integer replace(Long key, Integer value) { throw refused(); }

    @Override
    public void replaceAll(
        BiFunction<? super Long, ? super Integer, ? extends Integer> function) {
      throw refused();
    }

    @Override
    public Integer computeIfAbsent(
        Long key, Function<? super Long, ? extends Integer> mapping) {
      throw refused();
    }

    @Override
    public Integer computeIfPresent(
        Long key, BiFunction<? super Long, ? super Integer, ? extends Integer> mapping) {
      throw refused();
    }

    @Override
    public Integer compute(
        Long key, BiFunction<? super Long, ? super Integer, ? extends Integer> mapping) {
      throw refused();
    }

    @Override
    public Integer merge(
        Long key,
        Integer value,
        BiFunction<? super Integer, ? super Integer, ? extends Integer> mapping) {
      throw refused();
    }
  }
}

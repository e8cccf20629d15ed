package dev.pridaria.flow.geometry;

import java.util.Arrays;
import java.util.Objects;

import org.joml.Vector3f;

/** Reusable depth keys and radix-sort workspace for distance ordering. */
public final class ModelAtlasNativeKeys {
  /** Largest point count that will be sorted. */
  public static final int MAX_POINTS = 1_048_576;
  /** Keys and scratch for the largest count plus a 2048-byte header. */
  public static final long MAX_RETAINED_BYTES = 2048L + 8L * MAX_POINTS;

  private static final Vector3f ORIGIN = new Vector3f();
  /**
   * Reused on every call, so one instance must not compute distances on two threads at once.
   */
  private final Vector3f center = new Vector3f();
  private int[] keys = new int[0];
  private int[] scratch = new int[0];
  private int[] buckets = new int[0];

  /**
   * Returns a squared distance. (1,0,0) and (3,0,0) have midpoint (2,0,0), which gives 4.
   */
  public float distance(float x, float y, float z, float oppositeX, float oppositeY, float oppositeZ) {
    /* Squared distance from the origin to the midpoint of the two points. */
    center.set(
        (x + oppositeX) / 2.0F,
        (y + oppositeY) / 2.0F,
        (z + oppositeZ) / 2.0F);
    return ORIGIN.distanceSquared(center);
  }

  /**
   * Maps a distance to a key whose unsigned ascending order is descending
   * distance order.
   */
  public static int descendingKey(float distance) {
    int bits = Float.floatToIntBits(distance);
    // Non-negative floats have their low 31 bits flipped, so a larger distance gives a smaller
    // unsigned key: 1.0F becomes 0x407fffff and 0.0F becomes 0x7fffffff. Negative values keep the
    // sign bit and sort after all non-negative ones.
    return bits < 0 ? bits : bits ^ 0x7fff_ffff;
  }

  /**
   * Returns the prefix indices farthest-first, equal keys keeping index order,
   * or {@code null} when the count exceeds {@link #MAX_POINTS}.
   */
  public int[] sortPrefix(float[] distances, int count) {
    Objects.requireNonNull(distances);
    if (count < 0 || count > distances.length) {
      throw new IllegalArgumentException("Invalid distance prefix");
    }
    if (count > MAX_POINTS) {
      return null;
    }
    return sortIntoPrefix(distances, count, new int[count]);
  }

  /** Writes into {@code ownedOrder[0..count)} without retaining the caller's array. */
  public int[] sortIntoPrefix(float[] distances, int count, int[] ownedOrder) {
    Objects.requireNonNull(distances);
    Objects.requireNonNull(ownedOrder);
    if (count < 0 || count > distances.length || count > ownedOrder.length) {
      throw new IllegalArgumentException("Invalid distance or output prefix");
    }
    // The radix passes overwrite keys, scratch and buckets, so an aliased output would be
    // corrupted mid-sort.
    if (ownedOrder == keys || ownedOrder == scratch || ownedOrder == buckets) {
      throw new IllegalArgumentException("Caller output aliases private sort workspace");
    }
    if (count > MAX_POINTS) {
      return null;
    }
    if (keys.length < count) {
      // Rounds up to a power of two: 5 gives 8 and 8 stays 8. A count of 0 never gets here.
      int capacity = count <= 1 ? count : Integer.highestOneBit(count - 1) << 1;
      keys = new int[capacity];
      scratch = new int[capacity];
    }
    // Fast path: when keys are already non-decreasing unsigned, the identity order is returned and
    // the radix passes are skipped.
    boolean ordered = true;
    int previous = 0;
    for (int i = 0; i < count; i++) {
      int key = descendingKey(distances[i]);
      keys[i] = key;
      ownedOrder[i] = i;
      if (i > 0 && Integer.compareUnsigned(key, previous) < 0) {
        ordered = false;
      }
      previous = key;
    }
    if (ordered) {
      return ownedOrder;
    }
    /* Little-endian stable LSD radix; the final key pass is the most significant one. */
    if (buckets.length == 0) {
      buckets = new int[256];
    }
    int[] source = ownedOrder;
    int[] target = scratch;
    // Four 8-bit passes alternate between ownedOrder and scratch. After the even number of swaps,
    // the final result lies in ownedOrder.
    for (int shift = 0; shift < Integer.SIZE; shift += 8) {
      Arrays.fill(buckets, 0);
      for (int i = 0; i < count; i++) {
        buckets[(keys[source[i]] >>> shift) & 0xff]++;
      }
      // Turns the bucket counts into exclusive start offsets.
      int offset = 0;
      for (int bucket = 0; bucket < buckets.length; bucket++) {
        int length = buckets[bucket];
        buckets[bucket] = offset;
        offset += length;
      }
      for (int i = 0; i < count; i++) {
        int primitive = source[i];
        // Scanning source in order keeps equal digits in their prior order, which makes the sort
        // stable.
        target[buckets[(keys[primitive] >>> shift) & 0xff]++] = primitive;
      }
      int[] swap = source;
      source = target;
      target = swap;
    }
    return ownedOrder;
  }

  /** A 2048-byte header plus four bytes each for keys and scratch; zero when empty. */
  public long retainedBytes() {
    return keys.length == 0 ? 0L : 2048L + 8L * keys.length;
  }

  public void clear() {
    scratch = keys = new int[0];
    buckets = new int[0];
    center.set(0.0F, 0.0F, 0.0F);
  }
}

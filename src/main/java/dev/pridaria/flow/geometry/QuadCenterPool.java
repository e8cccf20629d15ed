/*
 * Computes one centre point per quad from a float vertex buffer into a per-pool array of reusable
 * vectors, lending the results until release is called. Growing that array is charged against a
 * budget shared by pools and keyed weakly by pool. A failed admission makes capture return null
 * instead of allocating. retire drops the array and its charge, and a separate thread-local slot
 * lets callers install, restore and test a current owner object.
 */
package dev.pridaria.flow.geometry;

import java.nio.FloatBuffer;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

import org.joml.Vector3f;

/// Reusable center arena. Not thread-safe.
public final class QuadCenterPool {
    public static final long MAX_RETAINED_BYTES = 32L * 1024L * 1024L;
    /**
     * Forty bytes charged per point.
     */
    static final int BYTES_PER_POINT = Integer.BYTES * 10;
    /// Fixed per-pool overhead charged against the budget.
    static final int HEADER_BYTES = 256;
    /// Fixed process-wide overhead.
    static final long GLOBAL_BYTES = 1024;
    /**
     * 838,828 points: (33,554,432 − 1,024 − 256) / 40, so one pool at this capacity, charged
     * 33,553,376 bytes, fits the global budget.
     */
    public static final int MAX_POINTS = (int) (
            (MAX_RETAINED_BYTES - GLOBAL_BYTES - HEADER_BYTES)
                    / BYTES_PER_POINT
    );
    private static final Vector3f[] EMPTY = new Vector3f[0];
    private static final Budget GLOBAL = new Budget(
            MAX_RETAINED_BYTES - GLOBAL_BYTES
    );

    /// Aggregate accounting by pool identity, so a resized pool releases its old charge.
    static final class Budget {
        private final long maximum;
        /**
         * Weak keys let a collected pool's charge disappear; pools compare by identity since they
         * do not override equals.
         */
        private final WeakHashMap<QuadCenterPool, Integer> retained =
                new WeakHashMap<>();

        Budget(final long maximum) {
            if (maximum < HEADER_BYTES) {
                throw new IllegalArgumentException("Invalid center budget");
            }
            this.maximum = maximum;
        }

        synchronized boolean admit(final QuadCenterPool pool, final int capacity) {
            long used = 0;
            for (final Map.Entry<QuadCenterPool, Integer> entry : retained.entrySet()) {
                // Skipping this pool means a resize replaces its old charge: a pool at 100 points
                // (4,256 bytes) growing to 200 is tested with 8,256 bytes against what the others
                // use.
                if (entry.getKey() != pool) {
                    used += charge(entry.getValue());
                }
            }
            if (charge(capacity) > this.maximum - used) {
                return false;
            }
            this.retained.put(pool, capacity);
            return true;
        }

        synchronized void remove(final QuadCenterPool pool) {
            this.retained.remove(pool);
        }

        synchronized long bytes() {
            long used = 0;
            for (final int capacity : retained.values()) {
                used += charge(capacity);
            }
            return used;
        }

        private static long charge(final int capacity) {
            return HEADER_BYTES + (long) capacity * BYTES_PER_POINT;
        }
    }

    private static final ThreadLocal<Object> OWNER = new ThreadLocal<>();

    private final Budget budget;
    private Vector3f[] reusable = EMPTY;
    private boolean leased;

    public QuadCenterPool() {
        this(GLOBAL);
    }

    QuadCenterPool(final Budget budget) {
        this.budget = budget;
    }

    /// Installs the owner for the current thread and returns the previous one.
    public static Object enter(final Object owner) {
        final Object previous = OWNER.get();
        OWNER.set(owner);
        return previous;
    }

    public static void leave(final Object previous) {
        if (previous == null) {
            // Restoring a null previous removes the slot instead of storing null.
            OWNER.remove();
        } else {
            OWNER.set(previous);
        }
    }

    public static boolean owns(final Object owner) {
        return OWNER.get() == owner;
    }

    /// A failed batch returns null. A new capture must wait for release.
    public Vector3f[] capture(
            final FloatBuffer source,
            final int first,
            final int vertexStride,
            final int primitiveStride,
            final int count
    ) {
        // Bad arguments or an open lease return null without touching the budget or the array.
        if (leased || count <= 0 || count > MAX_POINTS
                || vertexStride <= 0 || primitiveStride != 4) {
            return null;
        }
        if (reusable.length < count) {
            final int previous = reusable.length;
            // Admitted before allocation so an over-budget request fails without allocating.
            if (!budget.admit(this, count)) {
                return null;
            }
            try {
                // Existing vectors are kept and only the new tail is allocated.
                final Vector3f[] grown = Arrays.copyOf(reusable, count);
                for (int i = previous; i < count; i++) {
                    grown[i] = new Vector3f();
                }
                this.reusable = grown;
            } catch (RuntimeException | Error failure) {
                // reusable was not replaced, so the charge held before growth is restored.
                if (previous == 0) {
                    budget.remove(this);
                } else {
                    budget.admit(this, previous);
                }
                throw failure;
            }
        }
        // A fresh array each call, but its elements are the pooled vectors, which the next capture
        // overwrites.
        final Vector3f[] points = new Vector3f[count];
        final int stride = vertexStride * primitiveStride;
        for (int i = 0; i < count; i++) {
            // Each quad spans four vertices and its centre is the midpoint of vertices 0 and 2;
            // with first 0 and vertexStride 8, quad 1 reads floats 32..34 and 48..50.
            final int at = first + i * stride;
            final int opposite = at + vertexStride * 2;
            final float x = source.get(at);
            final float y = source.get(at + 1);
            final float z = source.get(at + 2);
            final float otherX = source.get(opposite);
            final float otherY = source.get(opposite + 1);
            final float otherZ = source.get(opposite + 2);
            points[i] = reusable[i].set(
                    (x + otherX) / 2.0f,
                    (y + otherY) / 2.0f,
                    (z + otherZ) / 2.0f
            );
        }
        // Set only after every read succeeds, so an index exception from source leaves the pool
        // unleased.
        leased = true;
        return points;
    }

    public void release() {
        leased = false;
    }

    /// Drops the reusable array and its budget charge. No lease may cross retirement.
    public void retire() {
        // Later captures grow from zero and pay a fresh charge.
        this.reusable = EMPTY;
        this.leased = false;
        budget.remove(this);
    }

    /// Current global pool charge plus the fixed process-wide overhead.
    public static long retainedBytes() {
        // Counts only pools that use the global budget.
        return GLOBAL_BYTES + GLOBAL.bytes();
    }

    int capacity() {
        return reusable.length;
    }

    boolean leased() {
        return leased;
    }
}

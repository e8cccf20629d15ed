/*
 * Builds and caches, per geometry owner object, a per-primitive table that lets endpoint distances
 * on a captured face be computed from a few shared interpolated rows instead of per primitive. get
 * builds a Stencil once per owner and records each primitive's face, two row indices and two
 * vertical parameters, then charges it against the byte budget and evicts least recently used
 * owners to stay within it. prepareFace fills the shared rows workspace for one face from four
 * corners, and distance or fillFaceKeys then read those rows under a stamp that any later get,
 * endFace or retirement invalidates. All state lives in one instance with a reentrancy flag, so
 * calls must not nest or run concurrently.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Captured-face row stencils for same-face, keyed model polygons, held weakly per immutable geometry owner.
 *
 * <p>A face is eligible when it has at least {@link #MIN_FACE_PRIMITIVES} primitives and at most one
 * unique horizontal endpoint parameter per {@link #MAX_UNIQUE_U_DENOMINATOR} primitives. For an eligible
 * face the unique rows are interpolated once per preparation, and each endpoint key is then evaluated
 * from those rows by the native comparator. Every live array and entry is charged against a byte budget.
 */
public final class ModelInstanceHorizontalKeys {
    /**
     * NONE marks a usable stencil; every other value marks a stencil whose arrays are null, and
     * callers must fall back when they get one.
     */
    public enum Rejection { NONE, COUNTS, BYTE_BUDGET, NO_REUSE, UNSUPPORTED_FLAGS, SOURCE }

    public static final int MAX_PRIMITIVES = 1_000_000;
    public static final int MAX_FACES = 4096;
    public static final int MAX_OWNERS = 4096;
    public static final long MAX_BYTES = 64L * 1024L * 1024L;
    /**
     * Flat allowance charged for every stencil, including rejected ones, on top of its arrays.
     */
    private static final long ENTRY_BYTES = 1024L;
    public static final int MIN_FACE_PRIMITIVES = 8;
    public static final int MAX_UNIQUE_U_DENOMINATOR = 2;

    /** Endpoint provider; implementations must be immutable. */
    public interface Endpoints {
        int faceAt(int primitive);
        double coordinateAt(int primitive, int triangleVertex, int axis);
        default int flagsAt(int primitive) { return 0; }
    }

    private final Object token = new Object();
    private final long maximumBytes;
    private final int maximumOwners;
    private final long indexCharge;
    /**
     * Collects Key handles whose owners were collected, so drain can drop their entries on the
     * next call.
     */
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    /**
     * Reusable probe for map lookups by owner identity, so a lookup allocates no weak reference.
     */
    private final Lookup lookup = new Lookup();
    /**
     * Access order is on, so iteration starts at the least recently used owner, which admit evicts
     * first.
     */
    private LinkedHashMap<Key, Stencil> index = new LinkedHashMap<>(16, 0.75f, true);
    private final ModelAtlasNativeKeys nativeKeys = new ModelAtlasNativeKeys();

    /**
     * Workspace shared by all stencils, holding six doubles per unique row of the prepared face: a
     * point on edge 0–1 and a point on edge 3–2. build grows it and drain empties it.
     */
    private double[] rows = new double[0];
    private Stencil prepared;
    private int preparedFace = -1;
    /**
     * Advanced on every reset and never left at 0, so a stamp of 0 always means nothing is
     * prepared.
     */
    private long preparationSequence;
    private long preparedStamp;
    private double offsetX;
    private double offsetY;
    private double offsetZ;

    private long entryBytes;
    private long hits;
    private long misses;
    private long evictions;
    private long expiredOwners;
    private long rejected;
    private long rowEvaluations;
    private long distanceEvaluations;
    private long bulkFaces;
    private long bulkKeys;
    private long scalarCalls;
    private boolean working;

    /**
     * Owner identity test shared by Key and Lookup, so a probe and a stored key match when both
     * refer to the same object; a null owner, such as a collected one, matches nothing.
     */
    private static boolean same(Object owner, Object other) {
        if (owner == null) return false;
        if (other instanceof Key key) return owner == key.get();
        return other instanceof Lookup lookupKey && owner == lookupKey.owner;
    }

    public ModelInstanceHorizontalKeys() {
        this(MAX_BYTES, MAX_OWNERS);
    }

    /**
     * Both bounds must be positive and within the class maxima. The fixed index charge grows with
     * the owner limit; for example, 4096 owners give 4096 + 80 × 4096 = 331776 bytes.
     */
    public ModelInstanceHorizontalKeys(long bytes, int owners) {
        if (bytes <= 0L || bytes > MAX_BYTES || owners <= 0 || owners > MAX_OWNERS) {
            throw new IllegalArgumentException("Horizontal cache bounds");
        }
        maximumBytes = bytes;
        maximumOwners = owners;
        indexCharge = 4096L + 80L * owners;
    }

    /**
     * An unsupported snapshot is rejected before the reentrancy check and is never cached.
     */
    public Stencil get(ModelPigmentDomainInstances.Snapshot source) {
        Objects.requireNonNull(source);
        if (!source.supported()) return rejection(0, 0, Rejection.SOURCE);
        return get(source.geometry(), source.primitiveCount(),
                source.geometry().capturedFaceCount(), source);
    }

    public Stencil get(Object immutableGeometry, int count, int faces, Endpoints source) {
        Objects.requireNonNull(source);
        return get(immutableGeometry, count, faces, (Object) source);
    }

    /**
     * Draining first drops entries whose owners were collected, and resetting the prepared face
     * means any earlier stamp stops working. A primitive count above zero with no faces is
     * rejected as COUNTS.
     */
    private Stencil get(Object owner, int count, int faces, Object source) {
        Objects.requireNonNull(owner);
        if (working) throw new IllegalStateException("Reentrant horizontal cache update");
        working = true;
        try {
            drain();
            resetPrepared();
            if (count < 0 || count > MAX_PRIMITIVES || faces < 0
                    || faces > MAX_FACES || count > 0 && faces == 0) {
                return rejection(count, faces, Rejection.COUNTS);
            }
            lookup.set(owner);
            Stencil old = index.get(lookup);
            if (old != null) {
                // A cached entry is reused only when counts match, and this includes cached
                // rejections from build; otherwise it is replaced.
                if (old.count == count && old.faces == faces) {
                    hits++;
                    return old;
                }
                index.remove(lookup);
                retire(old);
            }
            misses++;

            // Admission runs twice: once for the peak of the temporary arrays before building, and
            // again for the retained charge of the result. Each may evict other owners.
            long initial = initialPeak(count, faces);
            if (!admit(initial)) return rejection(count, faces, Rejection.BYTE_BUDGET);
            Stencil created = build(count, faces, source);
            // A null result means build could not fit its retained, transient and workspace bytes.
            if (created == null) return rejection(count, faces, Rejection.BYTE_BUDGET);
            if (!admit(created.charge)) return rejection(count, faces, Rejection.BYTE_BUDGET);

            // Rejections with NO_REUSE or UNSUPPORTED_FLAGS reach this point and are cached like
            // real stencils, so the same owner is not rebuilt on each call.
            entryBytes += created.charge;
            created.charged = true;
            try {
                index.put(new Key(owner, queue), created);
            } catch (RuntimeException | Error failure) {
                // If insertion fails, the half-inserted entry is removed and its charge is
                // returned before rethrowing.
                if (index.get(lookup) == created) index.remove(lookup);
                retire(created);
                throw failure;
            }
            return created;
        } finally {
            // Clearing the probe keeps it from holding the owner strongly. The fences keep owner
            // and source reachable until the weak key is in place, so the key is not queued during
            // this call.
            lookup.clear();
            working = false;
            Reference.reachabilityFence(owner);
            Reference.reachabilityFence(source);
        }
    }

    /**
     * Sources are either snapshots or Endpoints; any other type fails with a ClassCastException.
     */
    private static int sourceFace(Object source, int primitive) {
        return source instanceof ModelPigmentDomainInstances.Snapshot snapshot
                ? snapshot.faceAt(primitive) : ((Endpoints) source).faceAt(primitive);
    }

    private static int sourceFlags(Object source, int primitive) {
        return source instanceof ModelPigmentDomainInstances.Snapshot snapshot
                ? snapshot.flagsAt(primitive) : ((Endpoints) source).flagsAt(primitive);
    }

    private static double sourceCoordinate(Object source, int primitive, int corner, int axis) {
        return source instanceof ModelPigmentDomainInstances.Snapshot snapshot
                ? snapshot.coordinateAt(primitive, corner, axis)
                : ((Endpoints) source).coordinateAt(primitive, corner, axis);
    }

    /**
     * Groups the endpoints of each face by counting then prefix sum, sorts each face's horizontal
     * endpoint bits to count unique values, and keeps the row index of both endpoints for
     * primitives on eligible faces.
     */
    private Stencil build(int count, int faces, Object source) {
        int[] faceAt = new int[count];
        int[] row0 = new int[count];
        int[] row2 = new int[count];
        int[] endpointPrefix = new int[faces + 1];
        long[] v0 = new long[count];
        long[] v2 = new long[count];
        long[] sorted = new long[count * 2];

        for (int q = 0; q < count; q++) {
            int face = sourceFace(source, q);
            // A face outside 0 to faces−1 throws rather than rejecting, and the exception reaches
            // the caller of get.
            if (face < 0 || face >= faces) throw new IllegalArgumentException("Endpoint face outside capture");
            // Only bit 0 of the flags is allowed; for example flags 2 lead to an UNSUPPORTED_FLAGS
            // stencil.
            if ((sourceFlags(source, q) & ~1) != 0) {
                return negative(count, faces, Rejection.UNSUPPORTED_FLAGS);
            }
            faceAt[q] = face;
            // Slot face+1 counts two endpoints per primitive, so the prefix pass below turns
            // counts into start offsets. For example, faces holding 3 and 2 primitives give
            // [0,6,4], which becomes [0,6,10].
            endpointPrefix[face + 1] += 2;
        }
        for (int face = 0; face < faces; face++) endpointPrefix[face + 1] += endpointPrefix[face];
        // Copy of the start offsets, advanced as each face's slice is filled.
        int[] next = Arrays.copyOf(endpointPrefix, faces);
        for (int q = 0; q < count; q++) {
            int face = faceAt[q];
            // Corner 0 and corner 2 on axis 0 give the horizontal endpoints, and axis 1 gives the
            // vertical parameters kept per primitive. Values are compared as raw bits, so only
            // identical bit patterns count as one row.
            sorted[next[face]++] = Double.doubleToRawLongBits(
                    sourceCoordinate(source, q, 0, 0));
            sorted[next[face]++] = Double.doubleToRawLongBits(
                    sourceCoordinate(source, q, 2, 0));
            v0[q] = Double.doubleToRawLongBits(sourceCoordinate(source, q, 0, 1));
            v2[q] = Double.doubleToRawLongBits(sourceCoordinate(source, q, 2, 1));
        }

        int[] rowPrefix = new int[faces + 1];
        boolean[] eligible = new boolean[faces];
        int totalRows = 0;
        int maxRows = 0;
        for (int face = 0; face < faces; face++) {
            int begin = endpointPrefix[face];
            int end = endpointPrefix[face + 1];
            int primitives = (end - begin) / 2;
            // The sort puts equal bit patterns next to each other, which lets a single pass count
            // unique values.
            sortRawLongs(sorted, begin, end);
            int unique = 0;
            for (int at = begin; at < end; at++) {
                if (at == begin || sorted[at] != sorted[at - 1]) unique++;
            }
            // For example, 10 primitives have 20 endpoints. Five unique values give 5 × 2 = 10 ≤
            // 10, so the face is eligible. Six unique values give 12, so it is not. Faces below 8
            // primitives are never eligible.
            eligible[face] = primitives >= MIN_FACE_PRIMITIVES
                    && (long) unique * MAX_UNIQUE_U_DENOMINATOR <= primitives;
            rowPrefix[face] = totalRows;
            if (eligible[face]) {
                totalRows += unique;
                maxRows = Math.max(maxRows, unique);
            }
        }
        rowPrefix[faces] = totalRows;
        // If no face is eligible, the stencil carries NO_REUSE and no arrays.
        if (totalRows == 0) return negative(count, faces, Rejection.NO_REUSE);

        // The retained charge covers the arrays kept by the stencil. The transient charge covers
        // sorted, endpointPrefix and next, which are dropped after build. The replacement charge
        // applies only when the workspace must grow to six doubles per row of the largest face.
        long retained = ENTRY_BYTES
                + arrayBytes(4L * count) * 3L
                + arrayBytes(8L * count) * 2L
                + arrayBytes(4L * (faces + 1L))
                + arrayBytes(faces)
                + arrayBytes(8L * totalRows);
        long transientBytes = arrayBytes(16L * count)
                + arrayBytes(4L * (faces + 1L))
                + arrayBytes(4L * faces);
        int rowCapacity = Math.multiplyExact(maxRows, 6);
        long replacement = rows.length < rowCapacity ? arrayBytes(8L * rowCapacity) : 0L;
        if (!admit(retained + transientBytes + replacement)) return null;

        // Each eligible face's unique values occupy the slice given by rowPrefix, in sorted order,
        // so binarySearch can look them up.
        long[] uniqueBits = new long[totalRows];
        for (int face = 0; face < faces; face++) {
            if (!eligible[face]) continue;
            int begin = endpointPrefix[face];
            int end = endpointPrefix[face + 1];
            int at = rowPrefix[face];
            for (int i = begin; i < end; i++) {
                if (i == begin || sorted[i] != sorted[i - 1]) uniqueBits[at++] = sorted[i];
            }
        }
        Arrays.fill(row0, -1);
        Arrays.fill(row2, -1);
        for (int q = 0; q < count; q++) {
            if (!eligible[faceAt[q]]) continue;
            int face = faceAt[q];
            int begin = rowPrefix[face];
            int end = rowPrefix[face + 1];
            // The index found is global into uniqueBits, not local to the face. A negative result
            // means the source returned a value that was not seen in the first pass.
            row0[q] = Arrays.binarySearch(uniqueBits, begin, end,
                    Double.doubleToRawLongBits(sourceCoordinate(source, q, 0, 0)));
            row2[q] = Arrays.binarySearch(uniqueBits, begin, end,
                    Double.doubleToRawLongBits(sourceCoordinate(source, q, 2, 0)));
            if (row0[q] < 0 || row2[q] < 0) {
                throw new IllegalArgumentException(
                        "Immutable endpoint source changed during construction");
            }
        }
        // The new workspace is zero filled, so any prepared face is dropped and must be prepared
        // again.
        if (replacement != 0L) {
            double[] nextRows = new double[rowCapacity];
            rows = nextRows;
            resetPrepared();
        }
        return new Stencil(token, count, faces, Rejection.NONE, retained, faceAt, row0, row2,
                rowPrefix, uniqueBits, v0, v2, eligible);
    }

    /**
     * Builds a placeholder with only the entry allowance charged and null arrays, so supported()
     * is false.
     */
    private Stencil negative(int count, int faces, Rejection why) {
        return new Stencil(token, count, faces, why, ENTRY_BYTES, null, null, null, null,
                null, null, null, null);
    }

    private Stencil rejection(int count, int faces, Rejection why) {
        rejected++;
        return negative(count, faces, why);
    }

    /**
     * Adds 32 bytes of overhead to the payload rounded up to a multiple of 8; for example, 13
     * bytes become 32 + 16 = 48.
     */
    private static long arrayBytes(long payload) {
        return 32L + ((payload + 7L) & ~7L);
    }

    /**
     * In-place heap sort of values[begin, end) in ascending signed long order. Binary search uses
     * the same order, so lookups stay consistent.
     */
    private static void sortRawLongs(long[] values, int begin, int end) {
        int count = end - begin;
        for (int root = count / 2 - 1; root >= 0; root--) sift(values, begin, count, root);
        for (int countLeft = count - 1; countLeft > 0; countLeft--) {
            long top = values[begin];
            values[begin] = values[begin + countLeft];
            values[begin + countLeft] = top;
            sift(values, begin, countLeft, 0);
        }
    }

    /**
     * Moves the value at root down a max-heap that occupies count slots from begin, always
     * following the larger child.
     */
    private static void sift(long[] values, int begin, int count, int root) {
        long held = values[begin + root];
        for (int child = root * 2 + 1; child < count; child = root * 2 + 1) {
            if (child + 1 < count && values[begin + child] < values[begin + child + 1]) child++;
            if (held >= values[begin + child]) break;
            values[begin + root] = values[begin + child];
            root = child;
        }
        values[begin + root] = held;
    }

    /**
     * Peak before the second admit, covering every array build allocates up front, including
     * rowPrefix and next. For example, 100 primitives and 4 faces give 1024 + 1296 + 1664 + 1632 +
     * 112 + 48 + 40 = 5816 bytes.
     */
    private static long initialPeak(int count, int faces) {
        return ENTRY_BYTES
                + arrayBytes(4L * count) * 3L
                + arrayBytes(8L * count) * 2L
                + arrayBytes(16L * count)
                + arrayBytes(4L * (faces + 1L)) * 2L
                + arrayBytes(4L * faces)
                + arrayBytes(faces);
    }

    private long workspaceBytes() {
        return rows.length == 0 ? 0L : arrayBytes(8L * rows.length);
    }

    private boolean admit(long addedPeak) {
        // If the request cannot fit even with every entry evicted, this returns false and evicts
        // nothing.
        if (indexCharge + workspaceBytes() + addedPeak > maximumBytes) return false;
        // Evicts least recently used owners until one more owner fits under the owner limit and
        // the added peak fits under the byte budget.
        while (!index.isEmpty() && (index.size() >= maximumOwners
                || entryBytes + indexCharge + workspaceBytes() + addedPeak > maximumBytes)) {
            Iterator<Map.Entry<Key, Stencil>> first = index.entrySet().iterator();
            Stencil victim = first.next().getValue();
            first.remove();
            retire(victim);
            evictions++;
        }
        return entryBytes + indexCharge + workspaceBytes() + addedPeak <= maximumBytes;
    }

    /**
     * Fills six workspace doubles per unique row of the face by interpolating along u on edges 0–1
     * and 3–2. For example, u = 0.25 with corner x values 0 and 4 gives 0.75 × 0 + 0.25 × 4 = 1.
     * The offsets are added later, per distance.
     */
    public boolean prepareFace(Stencil stencil, int face, float[] xyz, double dx, double dy, double dz) {
        if (working) throw new IllegalStateException("Reentrant horizontal face preparation");
        resetPrepared();
        requireOwned(stencil);
        Objects.checkIndex(face, stencil.faces);
        // Returns false for a rejected stencil or an ineligible face. The earlier reset has
        // already cleared any previous preparation.
        if (!stencil.supported() || !stencil.eligible[face]) return false;
        Objects.requireNonNull(xyz);
        if (xyz.length < 12) throw new IllegalArgumentException("Four captured XYZ corners required");
        int begin = stencil.rowPrefix[face];
        int end = stencil.rowPrefix[face + 1];
        for (int row = begin; row < end; row++) {
            double u = Double.longBitsToDouble(stencil.uBits[row]);
            double inverseU = 1.0d - u;
            int at = (row - begin) * 6;
            rows[at] = inverseU * xyz[0] + u * xyz[3];
            rows[at + 1] = inverseU * xyz[1] + u * xyz[4];
            rows[at + 2] = inverseU * xyz[2] + u * xyz[5];
            rows[at + 3] = inverseU * xyz[9] + u * xyz[6];
            rows[at + 4] = inverseU * xyz[10] + u * xyz[7];
            rows[at + 5] = inverseU * xyz[11] + u * xyz[8];
        }
        offsetX = dx;
        offsetY = dy;
        offsetZ = dz;
        prepared = stencil;
        preparedFace = face;
        // The caller reads this stamp through preparedStamp() and passes it to fillFaceKeys. Any
        // later reset invalidates it.
        preparedStamp = preparationSequence;
        rowEvaluations += end - begin;
        return true;
    }

    /**
     * Unlike fillFaceKeys, this throws rather than returning false when the primitive's face is
     * not the prepared one.
     */
    public float distance(Stencil stencil, int primitive) {
        requireOwned(stencil);
        stencil.requireSupported();
        Objects.checkIndex(primitive, stencil.count);
        if (prepared != stencil || preparedFace != stencil.faceAt[primitive]) {
            throw new IllegalStateException("Original key fallback or face not prepared");
        }
        return distanceUnchecked(stencil, primitive, stencil.rowPrefix[preparedFace]);
    }

    /**
     * Writes one distance for each members[begin, end), indexed by the member's original primitive
     * number. ownDistances must therefore span all primitives, not just this range.
     */
    public boolean fillFaceKeys(Stencil stencil, int face, long stamp, int[] members,
                                int begin, int end, float[] ownDistances) {
        if (!preparedFor(stencil, face, stamp) || !stencil.supported() || !stencil.eligible[face]) {
            return false;
        }
        Objects.requireNonNull(members);
        Objects.requireNonNull(ownDistances);
        if (begin < 0 || end < begin || end > members.length || ownDistances.length < stencil.count) {
            throw new IndexOutOfBoundsException();
        }
        int base = stencil.rowPrefix[face];
        for (int member = begin; member < end; member++) {
            int original = members[member];
            ownDistances[original] = distanceUnchecked(stencil, original, base);
        }
        bulkFaces++;
        bulkKeys += end - begin;
        return true;
    }

    /**
     * Subtracts the face base to get local workspace rows, interpolates each endpoint along v
     * between the two edge points of its row, adds the offsets, and passes the float endpoints to
     * the key helper.
     */
    private float distanceUnchecked(Stencil stencil, int primitive, int base) {
        int at0 = (stencil.row0[primitive] - base) * 6;
        int at2 = (stencil.row2[primitive] - base) * 6;
        double v0 = Double.longBitsToDouble(stencil.v0[primitive]);
        double v2 = Double.longBitsToDouble(stencil.v2[primitive]);
        double inverseV0 = 1.0d - v0;
        double inverseV2 = 1.0d - v2;
        float x0 = (float) (inverseV0 * rows[at0] + v0 * rows[at0 + 3] + offsetX);
        float y0 = (float) (inverseV0 * rows[at0 + 1] + v0 * rows[at0 + 4] + offsetY);
        float z0 = (float) (inverseV0 * rows[at0 + 2] + v0 * rows[at0 + 5] + offsetZ);
        float x2 = (float) (inverseV2 * rows[at2] + v2 * rows[at2 + 3] + offsetX);
        float y2 = (float) (inverseV2 * rows[at2 + 1] + v2 * rows[at2 + 4] + offsetY);
        float z2 = (float) (inverseV2 * rows[at2 + 2] + v2 * rows[at2 + 5] + offsetZ);
        distanceEvaluations++;
        return nativeKeys.distance(x0, y0, z0, x2, y2, z2);
    }

    /**
     * Only counts calls recorded by the caller; the cache itself never adds to this count.
     */
    public void recordScalarCalls(int count) {
        if (count < 0) throw new IllegalArgumentException("Negative scalar member count");
        scalarCalls += count;
    }

    /**
     * Rejects stencils from another cache and stencils that are no longer live.
     */
    private void requireOwned(Stencil stencil) {
        Objects.requireNonNull(stencil);
        if (stencil.token != token) throw new IllegalArgumentException("Stencil belongs to another cache");
        stencil.requireCurrent();
    }

    public void endFace() {
        resetPrepared();
    }

    public long preparedStamp() { return preparedStamp; }

    /**
     * Non-throwing check used by fillFaceKeys; a stamp of 0 never matches.
     */
    public boolean preparedFor(Stencil stencil, int face, long stamp) {
        return stencil != null && stencil.token == token && stencil.live
                && stamp != 0L && prepared == stencil && preparedFace == face
                && preparedStamp == stamp;
    }

    private void resetPrepared() {
        prepared = null;
        preparedFace = -1;
        preparedStamp = 0L;
        offsetX = offsetY = offsetZ = 0.0d;
        if (++preparationSequence == 0L) preparationSequence++;
    }

    /**
     * Idempotent: a stencil already retired returns at once, so its charge is never subtracted
     * twice.
     */
    private void retire(Stencil old) {
        if (!old.live) return;
        old.live = false;
        if (old.charged) {
            entryBytes -= old.charge;
            old.charged = false;
        }
        if (prepared == old) resetPrepared();
        if (entryBytes < 0L) throw new IllegalStateException("Horizontal byte charge underflow");
    }

    private void drain() {
        for (Reference<?> dead = queue.poll(); dead != null; dead = queue.poll()) {
            Stencil old = index.remove(dead);
            if (old != null) {
                retire(old);
                expiredOwners++;
            }
        }
        // Once the last owner is gone, the map is replaced to drop its grown table and the
        // workspace is released.
        if (index.isEmpty()) {
            index = new LinkedHashMap<>(16, 0.75f, true);
            rows = new double[0];
            resetPrepared();
        }
    }

    public int size() {
        if (working) throw new IllegalStateException("Reentrant cache query");
        drain();
        return index.size();
    }

    public long retainedBytes() {
        if (working) throw new IllegalStateException("Reentrant cache query");
        drain();
        // An empty cache reports 0, not even the fixed index charge.
        return index.isEmpty() ? 0L : indexCharge + entryBytes + workspaceBytes();
    }

    public long hits() { return hits; }
    public long misses() { return misses; }
    public long evictions() { return evictions; }
    public long expiredOwners() { return expiredOwners; }
    public long rejected() { return rejected; }
    public long rowEvaluations() { return rowEvaluations; }
    public long distanceEvaluations() { return distanceEvaluations; }
    public long bulkFaces() { return bulkFaces; }
    public long bulkKeys() { return bulkKeys; }
    public long scalarCalls() { return scalarCalls; }

    /**
     * Marks every stencil not live without per-entry retirement, then zeroes the charge and
     * discards queued handles, so a later drain finds nothing stale. Counters are kept.
     */
    public void clear() {
        if (working) throw new IllegalStateException("Reentrant horizontal cache clear");
        for (Stencil value : index.values()) {
            value.live = false;
            value.charged = false;
        }
        index = new LinkedHashMap<>(16, 0.75f, true);
        entryBytes = 0L;
        rows = new double[0];
        resetPrepared();
        lookup.clear();
        nativeKeys.clear();
        while (queue.poll() != null) {
            // Drop handles for entries cleared above.
        }
    }

    /**
     * Weak map key that holds its owner's identity hash, so it can still be found and removed by
     * drain after the owner is collected.
     */
    private static final class Key extends WeakReference<Object> {
        final int hash;

        Key(Object owner, ReferenceQueue<Object> queue) {
            super(owner, queue);
            hash = System.identityHashCode(owner);
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            // Once the owner is collected, get() returns null, so the key only equals itself. This
            // is how index.remove(dead) finds it.
            return this == other || same(get(), other);
        }
    }

    /**
     * Mutable probe with the same hash and equality as Key, set around each lookup and cleared
     * afterwards.
     */
    private static final class Lookup {
        Object owner;
        int hash;

        void set(Object value) {
            owner = value;
            hash = System.identityHashCode(value);
        }

        void clear() {
            owner = null;
            hash = 0;
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return same(owner, other); }
    }

    public static final class Stencil {
        private final Object token;
        private final int count;
        private final int faces;
        private final int[] faceAt;
        /**
         * Global indices into uBits, not face-local ones; they are −1 for primitives on ineligible
         * faces.
         */
        private final int[] row0;
        private final int[] row2;
        /**
         * Offsets of each face's unique rows in uBits, with one extra slot at the end; an
         * ineligible face has an empty range.
         */
        private final int[] rowPrefix;
        private final long[] uBits;
        private final long[] v0;
        private final long[] v2;
        private final boolean[] eligible;
        private final Rejection rejection;
        private final long charge;
        /**
         * Cleared by retire or clear, after which every checked accessor throws.
         */
        private boolean live = true;
        /**
         * Set only once the charge has been added to the cache total, so retire subtracts only
         * what was added.
         */
        private boolean charged;

        private Stencil(Object token, int count, int faces, Rejection rejection, long charge,
                        int[] faceAt, int[] row0, int[] row2, int[] prefix, long[] uBits,
                        long[] v0, long[] v2, boolean[] eligible) {
            this.token = token;
            this.count = count;
            this.faces = faces;
            this.rejection = rejection;
            this.charge = charge;
            this.faceAt = faceAt;
            this.row0 = row0;
            this.row2 = row2;
            this.rowPrefix = prefix;
            this.uBits = uBits;
            this.v0 = v0;
            this.v2 = v2;
            this.eligible = eligible;
        }

        public boolean supported() { return rejection == Rejection.NONE; }
        public Rejection rejection() { return rejection; }
        public boolean current() { return live; }
        public int primitiveCount() { return count; }
        public int faceCount() { return faces; }
        public long retainedBytes() { return charge; }

        public boolean eligible(int face) {
            requireCurrent();
            Objects.checkIndex(face, faces);
            return supported() && eligible[face];
        }

        public int uniqueRows(int face) {
            requireSupported();
            Objects.checkIndex(face, faces);
            return rowPrefix[face + 1] - rowPrefix[face];
        }

        public long rawUAt(int face, int localRow) {
            requireSupported();
            Objects.checkIndex(face, faces);
            // localRow is checked against this face's row count before the global slice offset is
            // added.
            return uBits[rowPrefix[face] + Objects.checkIndex(localRow, uniqueRows(face))];
        }

        private void requireCurrent() {
            if (!live) throw new IllegalStateException("Expired horizontal stencil");
        }

        private void requireSupported() {
            requireCurrent();
            // Both expired and rejected stencils fail here, each with its own message.
            if (!supported()) throw new IllegalStateException("Original key fallback: " + rejection);
        }
    }
}

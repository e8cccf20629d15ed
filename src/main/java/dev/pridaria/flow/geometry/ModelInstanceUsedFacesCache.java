/*
 * Caches, per paint object compared by identity, the distinct face indices that a primitive scan
 * yields, in the order each first appears, so a repeated get with the same primitive and face
 * counts skips the O(count) callback scan. get drains collected owners, validates the counts and
 * probes the map through a reusable strong Lookup. On a miss it evicts least-recently-used entries
 * to make room, then scans and stores a new Snapshot under a weak key. entryBytes is charged on
 * insert and refunded on every removal path, so it must stay in step with the map. get, size,
 * retainedBytes and clear refuse to run while get is in progress.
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
 * Bounded, source-owner weak cache for first-appearance used displayed faces.
 * The O(N) source scan is cached.
 */
public final class ModelInstanceUsedFacesCache {
    public static final int MAX_PRIMITIVES = 1_000_000;
    public static final int MAX_FACES = 4096;
    public static final int MAX_OWNERS = 4096;
    public static final long MAX_BYTES = 8L * 1024L * 1024L;
    /**
     * Flat per-entry charge, added to four bytes per used face in Snapshot.charge.
     */
    private static final int ENTRY_OVERHEAD = 512;
    /**
     * Returned for count == 0 whatever faces is, without touching the map, and counted as neither
     * hit nor miss.
     */
    private static final Snapshot EMPTY = new Snapshot(0, 0, new int[0], Rejection.NONE);
    /**
     * Shared rejection results carry zero counts and an empty face array, so only rejection() or
     * supported() tells them apart from a real result.
     */
    private static final Snapshot PRIMITIVE_REJECT = reject(Rejection.PRIMITIVE_LIMIT);
    private static final Snapshot FACE_REJECT = reject(Rejection.FACE_LIMIT);
    private static final Snapshot BUDGET_REJECT = reject(Rejection.BYTE_BUDGET);
    private static final Snapshot INVALID_REJECT = reject(Rejection.INVALID_FACE);

    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final long maximumBytes;
    private final long indexCharge;
    private final int maximumOwners;
    /**
     * Reusable probe, so lookups allocate no WeakKey; get clears it in finally so it never holds a
     * paint between calls.
     */
    private final Lookup lookup = new Lookup();
    /**
     * Access-ordered: iteration starts at the least recently used entry, which makeRoom evicts
     * first, and a hit moves its entry to the end.
     */
    private LinkedHashMap<WeakKey, Snapshot> index = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * entryBytes is the sum of charge() over stored snapshots; indexCharge is added separately
     * when budgeting and reporting.
     */
    private long entryBytes, hits, misses, evictions, expiredOwners, rejected;
    /**
     * working stops the face callback from re-entering the cache; hadEntries tells drain that an
     * emptied map may have grown.
     */
    private boolean working, hadEntries;

    private static Snapshot reject(Rejection reason) { return new Snapshot(0, 0, new int[0], reason); }
    /**
     * Matches only by reference identity, against a live WeakKey referent or a Lookup owner; a
     * null owner never matches, so a cleared key can only be found through the reference itself.
     */
    private static boolean identityEquals(Object owner, Object other) {
        if (owner == null) return false;
        if (other instanceof WeakKey key) return owner == key.get();
        return other instanceof Lookup lookupKey && owner == lookupKey.owner;
    }

    public ModelInstanceUsedFacesCache() { this(MAX_BYTES, MAX_OWNERS); }
    /**
     * indexCharge estimates the map's own overhead as 4096 plus 16 bytes per allowed owner; with
     * the defaults that is 4096 + 65536 = 69632 bytes.
     */
    public ModelInstanceUsedFacesCache(long bytes, int owners) {
        if (bytes <= 0L || bytes > MAX_BYTES || owners <= 0 || owners > MAX_OWNERS)
            throw new IllegalArgumentException("Used-face cache limits");
        maximumBytes = bytes;
        maximumOwners = owners;
        indexCharge = 4096L + 16L * owners;
    }

    public Snapshot get(Object paint, int count, int faces, PrimitiveFaceCallback faceAt) {
        Objects.requireNonNull(paint); Objects.requireNonNull(faceAt);
        if (working) throw new IllegalStateException("Reentrant used-face cache update");
        working = true;
        try {
            // Expired owners are purged first, so their bytes are refunded before the budget
            // check.
            drain();
            if (count < 0 || count > MAX_PRIMITIVES) { rejected++; return PRIMITIVE_REJECT; }
            // A non-empty scan needs at least one valid face index, so faces may be zero only when
            // count is zero.
            if (faces < 0 || faces > MAX_FACES || (count > 0 && faces == 0)) { rejected++; return FACE_REJECT; }
            if (count == 0) return EMPTY;
            lookup.set(paint);
            Snapshot existing = index.get(lookup);
            if (existing != null) {
                // A hit needs both counts to match; otherwise the stale entry is dropped and its
                // charge refunded before rescanning.
                if (existing.count == count && existing.capturedFaces == faces) { hits++; return existing; }
                index.remove(lookup);
                entryBytes -= existing.charge();
            }
            misses++;
            // worstCharge assumes every face gets used; temporary covers the order array, a bit
            // set of ceil(faces/32) ints and 128 bytes. For faces = 4096: worst is 512 + 16384 =
            // 16896 and temporary is 16384 + 512 + 128 = 17024.
            long worstCharge = ENTRY_OVERHEAD + 4L * faces;
            long temporary = 4L * faces + 4L * ((faces + 31) >>> 5) + 128L;
            // Rejects without evicting anything when even an empty cache couldn't hold this
            // request.
            if (indexCharge + worstCharge + temporary > maximumBytes) { rejected++; return BUDGET_REJECT; }
            makeRoom(worstCharge + temporary);
            int[] seen = new int[(faces + 31) >>> 5], order = new int[faces];
            int used = 0;
            for (int original = 0; original < count; original++) {
                int face = faceAt.faceAt(paint, original);
                // An out-of-range face aborts with nothing stored, and any earlier entry for this
                // owner has already been removed above.
                if (face < 0 || face >= faces) { rejected++; return INVALID_REJECT; }
                int mask = 1 << (face & 31), at = face >>> 5;
                // With faces = 3 and callback results 2, 0, 2, 1, order becomes 2, 0, 1 and used
                // ends at 3.
                if ((seen[at] & mask) == 0) { seen[at] |= mask; order[used++] = face; }
            }
            // The stored charge uses the trimmed length, which is at most worstCharge.
            Snapshot snapshot = new Snapshot(count, faces, Arrays.copyOf(order, used), Rejection.NONE);
            long charge = snapshot.charge();
            entryBytes += charge;
            // The weak key registers with the queue so drain can purge it once paint is collected;
            // if put throws, the partial insert and the charge are undone before rethrowing.
            try { index.put(new WeakKey(paint, queue), snapshot); }
            catch (RuntimeException | Error failure) {
                if (index.get(lookup) == snapshot) index.remove(lookup);
                entryBytes -= charge;
                throw failure;
            }
            hadEntries = true;
            return snapshot;
        } finally {
            lookup.clear();
            working = false;
            // Keeps paint strongly reachable to the end, so its key can't be cleared and enqueued
            // while get still uses it.
            Reference.reachabilityFence(paint);
        }
    }

    private void makeRoom(long addedPeak) {
        // Evicts from the least recently used end until an owner slot is free and stored bytes
        // plus indexCharge plus the requested peak fit, or until the map is empty.
        while (!index.isEmpty() && (index.size() >= maximumOwners || entryBytes + indexCharge + addedPeak > maximumBytes)) {
            Iterator<Map.Entry<WeakKey, Snapshot>> first = index.entrySet().iterator(); Snapshot old = first.next().getValue();
            first.remove(); entryBytes -= old.charge(); evictions++;
        }
    }

    private void drain() {
        for (Reference<?> dead = queue.poll(); dead != null; dead = queue.poll()) {
            // The enqueued reference is the map key itself; its cached hash and its this == other
            // check let remove find it after the referent is gone. An already evicted key returns
            // null and is not refunded twice.
            Snapshot old = index.remove(dead);
            if (old != null) { entryBytes -= old.charge(); expiredOwners++; }
        }
        if (entryBytes < 0) throw new IllegalStateException("Used-face cache byte charge underflow");
        // A fresh map drops the bucket table the old one grew to, since a LinkedHashMap never
        // shrinks it.
        if (index.isEmpty() && hadEntries) { index = new LinkedHashMap<>(16, 0.75F, true); hadEntries = false; }
    }

    public int size() { if (working) throw new IllegalStateException("Reentrant cache query"); drain(); return index.size(); }
    public long retainedBytes() { if (working) throw new IllegalStateException("Reentrant cache query"); drain(); return index.isEmpty() ? 0L : indexCharge + entryBytes; }
    public long hits() { return hits; }
    public long misses() { return misses; }
    public long evictions() { return evictions; }
    public long expiredOwners() { return expiredOwners; }
    public long rejected() { return rejected; }
    /**
     * Also empties the queue, so references from discarded keys are never applied to the new map.
     */
    public void clear() { if (working) throw new IllegalStateException("Reentrant cache clear"); index = new LinkedHashMap<>(16, 0.75F, true); entryBytes = 0L; hadEntries = false; lookup.clear(); while (queue.poll() != null) { } }

    @FunctionalInterface
    public interface PrimitiveFaceCallback { int faceAt(Object owner, int primitive); }

    public enum Rejection { NONE, PRIMITIVE_LIMIT, FACE_LIMIT, BYTE_BUDGET, INVALID_FACE }
    public static final class Snapshot {
        private final int count, capturedFaces;
        private final int[] usedFaces;
        private final Rejection rejection;
        private Snapshot(int count, int capturedFaces, int[] usedFaces, Rejection rejection) {
            this.count = count; this.capturedFaces = capturedFaces; this.usedFaces = usedFaces; this.rejection = rejection;
        }
        public boolean supported() { return rejection == Rejection.NONE; }
        public Rejection rejection() { return rejection; }
        public int primitiveCount() { return count; }
        public int capturedFaceCount() { return capturedFaces; }
        public int usedFaceCount() { return usedFaces.length; }
        /**
         * Throws for rejection snapshots; valid indexes run from 0 to usedFaceCount() - 1.
         */
        public int faceAtFirstAppearance(int index) {
            if (!supported()) throw new IllegalStateException("Unsupported used-face snapshot");
            return usedFaces[index];
        }
        private long charge() { return ENTRY_OVERHEAD + 4L * usedFaces.length; }
    }

    private static final class WeakKey extends WeakReference<Object> {
        final int hash;
        /**
         * The hash is captured now because the referent may be cleared later, and the map must
         * still locate this key by that hash.
         */
        WeakKey(Object owner, ReferenceQueue<Object> queue) { super(owner, queue); hash = System.identityHashCode(owner); }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return this == other || identityEquals(get(), other); }
    }

    private static final class Lookup {
        Object owner; int hash;
        void set(Object owner) { this.owner = owner; hash = System.identityHashCode(owner); }
        void clear() { owner = null; hash = 0; }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return identityEquals(owner, other); }
    }
}

/*
 * Caches encoded domain geometry for a paint list paired with a revision object, both compared by
 * identity and both held weakly, so encoding reruns only when the pair, the primitive count or the
 * face count changes. get validates alpha and the counts, probes the map with a reusable Lookup,
 * and on a miss encodes through ModelPigmentDomainInstances with a byte cap and the admit
 * callback, which can evict least-recently-used entries while encoding runs. Each stored Entry
 * binds its shared geometry to up to 32 alpha values, reusing snapshots by exact float bits. Bytes
 * charged on insert are refunded on replacement, eviction and collection of either key object.
 */
package dev.pridaria.flow.geometry;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Bounded weak cache of encoded domain geometry, keyed by paint and revision identity. */
public final class ModelPigmentDomainInstanceCache {
    public static final long MAX_BYTES = 64L * 1024L * 1024L;
    public static final int MAX_OWNERS = 4096;
    public static final int MAX_ALPHA_VARIANTS = 32;
    /**
     * Charged per entry on top of the geometry's retainedBytes, and reserved again by admit for
     * each new encode.
     */
    private static final long ENTRY_OVERHEAD = 8192L;
    private final ReferenceQueue<Object> queue = new ReferenceQueue<>();
    private final long maximumBytes, indexCharge;
    private final int maximumOwners;
    private final Lookup lookup = new Lookup();
    /**
     * Handed to encode so the encoder can ask for room through admit; created once, so get builds
     * no new method reference per call.
     */
    private final ModelPigmentDomainInstances.MemoryAdmission admission = this::admit;
    /**
     * Access-ordered, so the first entry in iteration is the least recently used one and is
     * evicted first.
     */
    private LinkedHashMap<WeakKey, Entry> entries = new LinkedHashMap<>(16, .75F, true);
    private long entryBytes, hits, misses, evictions, expiredOwners, rejected;
    private boolean working, hadEntries;

    /**
     * Lookup and WeakKey must both use this formula, or probes would miss stored keys.
     */
    private static int hash(Object paint, Object revision) { return 31 * System.identityHashCode(paint) + System.identityHashCode(revision); }
    /**
     * A null paint or revision, as from a cleared reference or a cleared probe, never matches, so
     * a half-collected key is reachable only by identity.
     */
    private static boolean same(Object paint, Object revision, Object other) {
        if (paint == null || revision == null) return false;
        if (other instanceof WeakKey w) return paint == w.paint.get() && revision == w.revision.get();
        return other instanceof Lookup l && paint == l.paint && revision == l.revision;
    }
    public ModelPigmentDomainInstanceCache() { this(MAX_BYTES, MAX_OWNERS); }
    public ModelPigmentDomainInstanceCache(long bytes, int owners) {
        if (bytes <= 0 || bytes > MAX_BYTES || owners <= 0 || owners > MAX_OWNERS)
            throw new IllegalArgumentException("Domain instance cache bounds");
        // indexCharge is 4096 plus 32 bytes per allowed owner; with the defaults that is 4096 +
        // 131072 = 135168 bytes.
        maximumBytes = bytes; maximumOwners = owners; indexCharge = 4096L + 32L * owners;
    }

    public ModelPigmentDomainInstances.Snapshot get(List<ModelBloodMesh.Quad> paint, Object immutableDomainRevision,
                                                    int originalCount, int capturedFaces,
                                                    ModelPigmentDomainInstances.Topology topology, float alpha) {
        Objects.requireNonNull(paint); Objects.requireNonNull(immutableDomainRevision); Objects.requireNonNull(topology);
        if (working) throw new IllegalStateException("Reentrant domain cache update");
        working = true;
        try {
            drain();
            // -0.0 passes this check and gets its own memo slot apart from 0.0, because Entry.bind
            // compares raw bits.
            if (!Float.isFinite(alpha) || alpha < 0F || alpha > 1F) { rejected++; return reject(ModelPigmentDomainInstances.Rejection.INVALID_ALPHA, alpha); }
            if (originalCount < 0 || originalCount > 1048576) { rejected++; return reject(ModelPigmentDomainInstances.Rejection.PRIMITIVE_LIMIT, alpha); }
            // A zero originalCount is not short-circuited: it is looked up and encoded like any
            // other count.
            if (capturedFaces < 0 || capturedFaces > 4096 || (originalCount > 0 && capturedFaces == 0)) { rejected++; return reject(ModelPigmentDomainInstances.Rejection.FACE_LIMIT, alpha); }
            lookup.set(paint, immutableDomainRevision);
            Entry old = entries.get(lookup);
            if (old != null) {
                // A hit returns a snapshot bound to this alpha from the entry's memo; a count
                // mismatch for the same pair drops the old entry and refunds its charge.
                if (old.input == originalCount && old.faces == capturedFaces) { hits++; return old.bind(alpha); }
                entries.remove(lookup); entryBytes -= old.charge();
            }
            misses++;
            // Bytes left for geometry after the index charge and one entry overhead; with the
            // defaults, 67108864 - 135168 - 8192 = 66965504.
            long cap = maximumBytes - indexCharge - ENTRY_OVERHEAD;
            if (cap <= 0) { rejected++; return reject(ModelPigmentDomainInstances.Rejection.BYTE_BUDGET, alpha); }
            // The declared counts passed validation, so the real list and topology must agree with
            // them; a mismatch under the same revision object is thrown rather than cached.
            if (paint.size() != originalCount || topology.faceCount() != capturedFaces) throw new IllegalArgumentException("Immutable revision count changed");
            // encode may call admit while it runs, which can evict other entries before this one
            // is stored.
            ModelPigmentDomainInstances.Geometry geometry = ModelPigmentDomainInstances.encode(paint, topology, cap, admission);
            // Unsupported geometry is bound to alpha and returned but never cached.
            if (!geometry.supported()) { rejected++; return geometry.bind(alpha); }
            Entry entry = new Entry(geometry, originalCount, capturedFaces);
            long charge = entry.charge();
            // The final admission reserves ENTRY_OVERHEAD plus the geometry's retained bytes, the
            // same amount as this entry's charge; if that fails, nothing is stored.
            if (!admit(geometry.retainedBytes())) { rejected++; return reject(ModelPigmentDomainInstances.Rejection.BYTE_BUDGET, alpha); }
            entryBytes += charge;
            // Two OwnerRefs register on the queue, so collection of either the paint or the
            // revision purges the entry; a failed put is rolled back before rethrowing.
            try { entries.put(new WeakKey(paint, immutableDomainRevision, queue), entry); }
            catch (RuntimeException | Error failure) {
                if (entries.get(lookup) == entry) entries.remove(lookup);
                entryBytes -= charge; throw failure;
            }
            hadEntries = true;
            return entry.bind(alpha);
        } finally {
            lookup.clear(); working = false;
            // Keeps all three arguments reachable to the end, so no key reference is cleared and
            // enqueued while get is still running.
            Reference.reachabilityFence(paint); Reference.reachabilityFence(immutableDomainRevision); Reference.reachabilityFence(topology);
        }
    }

    private boolean admit(long coldPeak) {
        long added = ENTRY_OVERHEAD + coldPeak;
        // Fails at once, without evicting, when even an empty cache couldn't hold the request.
        if (indexCharge + added > maximumBytes) return false;
        // Evicts least recently used entries until an owner slot is free and the added charge
        // fits.
        while (!entries.isEmpty() && (entries.size() >= maximumOwners || entryBytes + indexCharge + added > maximumBytes)) {
            Iterator<Map.Entry<WeakKey, Entry>> it = entries.entrySet().iterator(); Entry old = it.next().getValue();
            it.remove(); entryBytes -= old.charge(); evictions++;
        }
        return entryBytes + indexCharge + added <= maximumBytes;
    }
    private static ModelPigmentDomainInstances.Snapshot reject(ModelPigmentDomainInstances.Rejection r, float a) {
        return ModelPigmentDomainInstances.rejectedSnapshot(r, a);
    }
    private void drain() {
        for (Reference<?> dead = queue.poll(); dead != null; dead = queue.poll()) {
            // Each of a key's two references leads back to it; when the second one dies after the
            // first has removed the entry, remove returns null and nothing is refunded twice.
            Entry old = entries.remove(((OwnerRef) dead).key);
            if (old != null) { entryBytes -= old.charge(); expiredOwners++; }
        }
        if (entryBytes < 0) throw new IllegalStateException("Domain cache charge underflow");
        // A fresh map drops the grown bucket table of the emptied one.
        if (entries.isEmpty() && hadEntries) { entries = new LinkedHashMap<>(16, .75F, true); hadEntries = false; }
    }
    public int size() { if (working) throw new IllegalStateException("Reentrant cache query"); drain(); return entries.size(); }
    public long retainedBytes() { if (working) throw new IllegalStateException("Reentrant cache query"); drain(); return entries.isEmpty() ? 0L : indexCharge + entryBytes; }
    public long hits() { return hits; }
    public long misses() { return misses; }
    public long evictions() { return evictions; }
    public long expiredOwners() { return expiredOwners; }
    public long rejected() { return rejected; }
    /**
     * Also empties the queue, so references from discarded keys never touch the new map.
     */
    public void clear() { if (working) throw new IllegalStateException("Reentrant cache clear"); entries = new LinkedHashMap<>(16, .75F, true); entryBytes = 0; hadEntries = false; lookup.clear(); while (queue.poll() != null) { } }

    private static final class OwnerRef extends WeakReference<Object> {
        /**
         * Back-reference to the owning key, because the enqueued reference alone can't locate the
         * map entry.
         */
        final WeakKey key;
        OwnerRef(Object owner, ReferenceQueue<Object> queue, WeakKey key) { super(owner, queue); this.key = key; }
    }
    private static final class WeakKey {
        final OwnerRef paint, revision; final int hash;
        WeakKey(Object paint, Object revision, ReferenceQueue<Object> queue) {
            // The hash is fixed before the references exist, so it stays stable after either
            // referent is cleared.
            hash = hash(paint, revision);
            this.paint = new OwnerRef(paint, queue, this);
            this.revision = new OwnerRef(revision, queue, this);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return this == other || same(paint.get(), revision.get(), other); }
    }
    private static final class Lookup {
        Object paint, revision; int hash;
        void set(Object p, Object r) { paint = p; revision = r; hash = hash(p, r); }
        void clear() { paint = null; revision = null; hash = 0; }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) { return same(paint, revision, other); }
    }
    private static final class Entry {
        final ModelPigmentDomainInstances.Geometry geometry;
        final int input, faces;
        /**
         * A ring of bound snapshots; once all slots are full, next overwrites the oldest written
         * slot. charge() doesn't grow with how many slots are filled.
         */
        final ModelPigmentDomainInstances.Snapshot[] alphas = new ModelPigmentDomainInstances.Snapshot[MAX_ALPHA_VARIANTS];
        int next;
        Entry(ModelPigmentDomainInstances.Geometry geometry, int input, int faces) {
            this.geometry = geometry; this.input = input; this.faces = faces;
        }
        long charge() { return ENTRY_OVERHEAD + geometry.retainedBytes(); }
        ModelPigmentDomainInstances.Snapshot bind(float alpha) {
            int bits = Float.floatToRawIntBits(alpha);
            // Matches by raw bits; the 33rd distinct alpha overwrites slot 0, and asking for that
            // first alpha again binds a new snapshot.
            for (ModelPigmentDomainInstances.Snapshot snapshot : alphas) if (snapshot != null && snapshot.alphaBits() == bits) return snapshot;
            ModelPigmentDomainInstances.Snapshot snapshot = geometry.bind(alpha);
            alphas[next] = snapshot; next = (next + 1) % alphas.length;
            return snapshot;
        }
    }
}

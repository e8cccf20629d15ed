/*
 * Caches grime meshes built from cell layouts, so repeated requests with the same grime and blood
 * reuse a finished pattern instead of repainting. Body requests without a family paint against a
 * per-layout reference surface held in an identity map. Their finished meshes go into an ordinary
 * map capped by count and pixels, or into a large map for bigger patterns. Requests with a family
 * instead keep an incremental session per layout that updates from its last state, and anchored
 * requests also retain per-family surface anchors. Every store charges an estimated byte size
 * against one shared budget, and the removal helpers keep the five byte counters in step with the
 * maps. Maps and counters are unsynchronized, so concurrent use needs outside locking.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.util.PortCollections;

import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/**
 * Bounded cache for finished grime meshes. Retained entries, sessions, reference surfaces and anchor families are
 * byte-budgeted against the JVM heap.
 */
public final class GrimeCache {

    /**
     * Caps ordinary, large and session entries together (see size()), and separately caps the
     * count of retained references and of anchor families.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * Pixel count above which a pattern goes to the large map; also the cap on the summed pixels
     * of all ordinary entries.
     */
    private static final int MAX_PIXELS = 65_536;
    /**
     * Above 2^19 = 524,288, patterns are returned uncached, and family requests and references
     * skip retention entirely.
     */
    private static final int MAX_LARGE_PIXELS = 1 << 19;
    /**
     * Budget floor and ceiling, 64 MiB and 512 MiB, applied by cacheBudget.
     */
    private static final long MIN_CACHE_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_CACHE_BYTES = 512L * 1024L * 1024L;

    /**
     * Identifies one finished mesh. layout and blood compare by identity, so an equal but separate
     * list or pattern is a different key, while grime compares with equals. hidden is the
     * HiddenParts.drawing() value at key creation for body meshes and 0 for items, so a change in
     * that value gives new body keys instead of reusing meshes drawn with other hidden parts.
     */
    private record Key(List<ModelBloodPattern.Cell> layout, Grime grime, ModelBloodMesh.Pattern blood,
                       boolean item, int hidden, int hash) {
        private Key(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                    final ModelBloodMesh.Pattern blood, final boolean item) {
            this(layout, grime, blood, item, item ? 0 : HiddenParts.drawing());
        }

        private Key(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                    final ModelBloodMesh.Pattern blood, final boolean item, final int hidden) {
            // Hash is computed once, using identityHashCode for layout and blood to match the
            // identity comparisons in equals, so lookups never walk the cell list.
            this(layout, grime, blood, item, hidden,
                    (((31 * System.identityHashCode(layout) + grime.hashCode()) * 31
                            + System.identityHashCode(blood)) * 31 + Boolean.hashCode(item)) * 31 + hidden);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof Key key && layout == key.layout && blood == key.blood
                    && item == key.item && hidden == key.hidden && grime.equals(key.grime);
        }
    }

    /**
     * One retained finished mesh with its estimated byte cost; order is stamped from the shared
     * counter on store and on each hit, and eviction of large entries compares it against sessions
     * and references.
     */
    private static final class Stored {
        final ModelBloodMesh.Pattern pattern;
        final long bytes;
        long order;

        Stored(final ModelBloodMesh.Pattern pattern, final long bytes, final long order) {
            this.pattern = pattern;
            this.bytes = bytes;
            this.order = order;
        }
    }

    /**
     * Identifies an incremental session: layout by identity, family by equals. anchored separates
     * anchored-path sessions from plain family sessions for the same layout and family, and hidden
     * follows the same body/item rule as Key.
     */
    private record SessionKey(List<ModelBloodPattern.Cell> layout, boolean item, Object family, boolean anchored,
                              int hidden, int hash) {
        private SessionKey(final List<ModelBloodPattern.Cell> layout, final boolean item, final Object family) {
            this(layout, item, family, false);
        }

        private SessionKey(final List<ModelBloodPattern.Cell> layout, final boolean item,
                           final Object family, final boolean anchored) {
            this(layout, item, family, anchored, item ? 0 : HiddenParts.drawing());
        }

        private SessionKey(final List<ModelBloodPattern.Cell> layout, final boolean item,
                           final Object family, final boolean anchored, final int hidden) {
            this(layout, item, family, anchored, hidden,
                    31 * (31 * (31 * (31 * System.identityHashCode(layout) + Boolean.hashCode(item))
                            + family.hashCode()) + Boolean.hashCode(anchored)) + hidden);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(final Object other) {
            return other instanceof SessionKey key && layout == key.layout && item == key.item
                    && anchored == key.anchored && hidden == key.hidden && family.equals(key.family);
        }
    }

    /**
     * Incremental state for one layout. The sampling plan and mesh are fixed at creation, while
     * grime, blood and pattern remember the last request so an identical repeat returns pattern
     * without an update. provisional marks a body plan built from the current rather than the
     * standing surface, which the family path replaces once a standing surface appears.
     */
    private static final class Session {
        final GrimeSamplingPlan plan;
        final IncrementalGrimeMesh mesh;
        final boolean provisional;
        Grime grime;
        ModelBloodMesh.Pattern blood;
        ModelBloodMesh.Pattern pattern;
        long bytes;
        long order;

        Session(final GrimeSamplingPlan plan, final boolean provisional) {
            this.plan = plan;
            this.provisional = provisional;
            // The hidden value is read once here, so the mesh keeps the hidden parts in force when
            // the session was created.
            this.mesh = new IncrementalGrimeMesh(plan, plan.isItem() ? 0
                    : HiddenParts.drawing());
        }
    }

    /**
     * A reference surface retained per layout for non-family body meshes; provisional means it
     * came from the current surface supplier.
     */
    private static final class Reference {
        final ModelWounds.Surface surface;
        final boolean provisional;
        final long bytes;
        long order;

        Reference(final ModelWounds.Surface surface, final boolean provisional, final long bytes, final long order) {
            this.surface = surface;
            this.provisional = provisional;
            this.bytes = bytes;
            this.order = order;
        }
    }

    /**
     * Per-family surface anchors; bytes is charged when the family is stored, and anchored
     * sessions of the family are kept only while it is retained.
     */
    private static final class AnchorFamily {
        final GrimeSurfaceAnchors anchors = new GrimeSurfaceAnchors();
        long bytes;
        long order;
    }

    /**
     * Access-ordered (third argument true), so each get moves the entry to the end and the first
     * entry is the least recently used one, which removeOldestOrdinary polls.
     */
    private final LinkedHashMap<Key, Stored> entries = new LinkedHashMap<>(16, 0.75F, true);
    private final LinkedHashMap<Key, Stored> largeEntries = new LinkedHashMap<>(4, 0.75F, true);
    /**
     * Also access-ordered; the first session is the one removeOldestProtected weighs against the
     * first large entry and the oldest reference.
     */
    private final LinkedHashMap<SessionKey, Session> sessions = new LinkedHashMap<>(8, 0.75F, true);
    /**
     * Keyed by list identity and unordered, so the oldest reference is found by scanning order
     * fields.
     */
    private final IdentityHashMap<List<ModelBloodPattern.Cell>, Reference> surfaces = new IdentityHashMap<>();
    /**
     * Access-ordered, which lets putAnchorFamily evict the first entry when the count cap is
     * reached; budget eviction scans order fields instead.
     */
    private final LinkedHashMap<Object, AnchorFamily> anchorFamilies = new LinkedHashMap<>(8, 0.75F, true);
    private final long maxCacheBytes;
    private long ordinaryBytes;
    private long largeBytes;
    private long sessionBytes;
    private long referenceBytes;
    private long anchorBytes;
    /**
     * Monotonic stamp shared by all retained kinds so their ages can be compared across maps.
     */
    private long order;
    private long hits;
    private long misses;
    private long referenceCaptures;
    private long recomposedCells;
    private long rebuiltTiles;
    private long sessionEvictions;
    /**
     * Summed pixel count of ordinary entries only; large entries are not counted.
     */
    private int pixels;

    public GrimeCache() {
        this(cacheBudget(Runtime.getRuntime().maxMemory()));
    }

    GrimeCache(final long maxCacheBytes) {
        if (maxCacheBytes <= 0L) {
            throw new IllegalArgumentException("Positive cache budget required");
        }
        this.maxCacheBytes = maxCacheBytes;
    }

    /**
     * Takes a tenth of the maximum heap and clamps it: a 2 GiB heap gives about 205 MiB, a 256 MiB
     * heap gives 25.6 MiB raised to 64 MiB, and an 8 GiB heap gives about 819 MiB cut to 512 MiB.
     */
    static long cacheBudget(final long maxMemory) {
        return Math.max(MIN_CACHE_BYTES, Math.min(MAX_CACHE_BYTES, maxMemory / 10L));
    }

    /**
     * Returns the mesh for the layout, built against the standing surface.
     *
     * <p>Returns {@code null} when no surface has been retained for the layout and the standing supplier
     * yields none.</p>
     */
    public ModelBloodMesh.Pattern get(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                      final ModelBloodMesh.Pattern blood,
                                      final Supplier<ModelWounds.Surface> standing) {
        return get(layout, grime, blood, standing, () -> null, null);
    }

    public ModelBloodMesh.Pattern get(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                      final ModelBloodMesh.Pattern blood,
                                      final Supplier<ModelWounds.Surface> standing,
                                      final Supplier<ModelWounds.Surface> current) {
        return get(layout, grime, blood, standing, current, null);
    }

    /**
     * With a family, goes through an incremental session. Otherwise caches per layout against a retained reference
     * surface; a provisional reference taken from the current surface is replaced once a standing one appears.
     */
    public ModelBloodMesh.Pattern get(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                      final ModelBloodMesh.Pattern blood,
                                      final Supplier<ModelWounds.Surface> standing,
                                      final Supplier<ModelWounds.Surface> current,
                                      final Object family) {
        if (family != null) {
            return incremental(layout, grime, blood, false, standing, current, family, null);
        }
        // Lookup is by layout identity; a missing or provisional reference is the only case in
        // which the standing supplier is asked.
        Reference reference = surfaces.get(layout);
        if (reference == null || reference.provisional) {
            final ModelWounds.Surface canonical = standing.get();
            if (canonical != null) {
                // Clearing the layout first drops every mesh and session for this layout,
                // including those built against the provisional surface, so none of them outlive
                // the switch to the standing one.
                removeLayout(layout);
                reference = reference(layout, canonical, false);
            } else if (reference == null) {
                // Reached only when no reference exists at all; a provisional reference with no
                // standing surface yet stays in use and current is not asked.
                final ModelWounds.Surface fallback = current.get();
                if (fallback == null) {
                    return null;
                }
                reference = reference(layout, fallback, true);
            }
        }
        // Stamps the reference as used even on a mesh hit, so references in active use are not the
        // oldest eviction candidate.
        reference.order = ++order;
        // The key reads HiddenParts.drawing() now, so a change in hidden parts misses and
        // repaints.
        final Key key = new Key(layout, grime, blood, false);
        final ModelBloodMesh.Pattern result = cached(key);
        if (result != null) {
            return result;
        }
        // A miss paints against the reference surface, which may be unretained if reference()
        // judged it too large; put may also return the mesh uncached.
        return put(key, ModelBloodMesh.build(
                GrimePattern.paint(layout, grime, reference.surface, blood)));
    }

    /**
     * Anchored variant: the surface is resolved through the family's anchors and the resulting session is kept
     * while the family is retained.
     */
    public ModelBloodMesh.Pattern get(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                      final ModelBloodMesh.Pattern blood,
                                      final Supplier<ModelWounds.Surface> standing,
                                      final Supplier<ModelWounds.Surface> current,
                                      final Object family,
                                      final Supplier<? extends List<?>> faceKeys) {
        Objects.requireNonNull(family);
        Objects.requireNonNull(faceKeys);
        // Layouts above 2^19 cells skip anchors and go through the plain family path, which builds
        // them uncached every call.
        if (layout.size() > MAX_LARGE_PIXELS) {
            return get(layout, grime, blood, standing, current, family);
        }
        final SessionKey key = new SessionKey(layout, false, family, true);
        Session session = sessions.get(key);
        AnchorFamily reference = anchorFamilies.get(family);
        ModelWounds.Surface supplied = null;
        boolean initialProvisional = false;
        // With no retained anchors for the family, a surface is fetched up front (standing first,
        // then current) and any existing anchored session is set aside, so the session is rebuilt
        // against the new anchors.
        if (reference == null) {
            supplied = standing.get();
            if (supplied == null) {
                supplied = current.get();
                if (supplied == null) {
                    return null;
                }
                initialProvisional = true;
            }
            reference = new AnchorFamily();
            session = null;
        }
        if (session == null) {
            /* The suppliers are asked at most once, and only if the anchors need a surface. */
            ModelWounds.Surface initial = supplied;
            // Single-element arrays let the lambda record what it fetched and whether current was
            // used; asked starts true when a surface was already fetched above, so the suppliers
            // are not asked twice.
            final ModelWounds.Surface[] captured = new ModelWounds.Surface[] { initial };
            final boolean[] asked = new boolean[] { initial != null };
            final boolean[] fromCurrent = new boolean[] { initialProvisional };
            final Supplier<ModelWounds.Surface> source = () -> {
                if (!asked[0]) {
                    asked[0] = true;
                    captured[0] = standing.get();
                    if (captured[0] == null) {
                        captured[0] = current.get();
                        fromCurrent[0] = true;
                    }
                }
                return captured[0];
            };
            final ModelWounds.Surface surface = reference.anchors.surface(layout, faceKeys.get(), source);
            // When the anchors resolve no surface, the request falls back to the plain family
            // session. The wrapped standing supplier yields the memoized surface only if it came
            // from standing, so a surface from current still gives a provisional session, and
            // source serves as current without asking again.
            if (surface == null) {
                return get(layout, grime, blood, () -> {
                    final ModelWounds.Surface standingSurface = source.get();
                    return fromCurrent[0] ? null : standingSurface;
                }, source, family);
            }
            // Counts a capture only when a supplier was actually consulted during this call.
            if (asked[0]) {
                referenceCaptures++;
            }
            // Stores the family before the session, because putSession keeps anchored sessions
            // only while their family is present; a family too large to store leaves the session
            // returned but not kept.
            putAnchorFamily(family, reference);
            session = new Session(GrimeSamplingPlan.body(layout, surface), false);
        }
        reference.order = ++order;
        return updateSession(key, session, grime, blood);
    }

    /**
     * Whether the anchored path for this layout and family still has to resolve a body surface.
     */
    public boolean needsBodyReferences(final List<ModelBloodPattern.Cell> layout, final Object family) {
        // Mirrors the anchored get: true when the layout is within the size cap and either the
        // family's anchors or its anchored session for this layout is missing, that is, when a
        // call would have to resolve a surface.
        return family != null && layout.size() <= MAX_LARGE_PIXELS
                && (!anchorFamilies.containsKey(family) || !sessions.containsKey(new SessionKey(layout, false, family, true)));
    }

    /**
     * Returns the item mesh, cached per layout, grime and blood.
     */
    public ModelBloodMesh.Pattern getItem(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                          final ModelBloodMesh.Pattern blood) {
        return getItem(layout, grime, blood, null);
    }

    /**
     * With a family, the item goes through an incremental session for its layout.
     */
    public ModelBloodMesh.Pattern getItem(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                          final ModelBloodMesh.Pattern blood, final Object family) {
        return getItem(layout, grime, blood, family, null);
    }

    /** The surface supplier is only asked when a mesh or sampling plan has to be built. */
    public ModelBloodMesh.Pattern getItem(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                          final ModelBloodMesh.Pattern blood, final Object family,
                                          final Supplier<ItemSurface> surface) {
        if (family != null) {
            return incremental(layout, grime, blood, true, null, null, family, surface);
        }
        // Item keys carry hidden 0, so item meshes ignore HiddenParts.drawing().
        final Key key = new Key(layout, grime, blood, true);
        final ModelBloodMesh.Pattern result = cached(key);
        if (result != null) {
            return result;
        }
        // The surface supplier is asked only on this miss path; a null supplier passes null to the
        // painter.
        return put(key, ModelBloodMesh.build(
                ItemGrimePattern.paint(layout, grime, blood, surface == null ? null : surface.get())));
    }

    private ModelBloodMesh.Pattern incremental(final List<ModelBloodPattern.Cell> layout, final Grime grime,
                                               final ModelBloodMesh.Pattern blood, final boolean item,
                                               final Supplier<ModelWounds.Surface> standing,
                                               final Supplier<ModelWounds.Surface> current,
                                               final Object family,
                                               final Supplier<ItemSurface> itemSurface) {
        // Oversized layouts are built each call with no session; a body build still needs standing
        // or current, and every such call counts as a miss.
        if (layout.size() > MAX_LARGE_PIXELS) {
            ModelWounds.Surface surface = null;
            if (!item) {
                surface = standing.get();
                if (surface == null) {
                    surface = current.get();
                }
                if (surface == null) {
                    return null;
                }
                referenceCaptures++;
            }
            misses++;
            return ModelBloodMesh.build(item
                    ? ItemGrimePattern.paint(layout, grime, blood, itemSurface == null ? null : itemSurface.get())
                    : GrimePattern.paint(layout, grime, surface, blood));
        }
        final SessionKey key = new SessionKey(layout, item, family);
        Session session = sessions.get(key);
        // An item session keeps its first plan; the item surface is read only when the session is
        // created.
        if (item) {
            if (session == null) {
                session = new Session(GrimeSamplingPlan.item(
                        layout, itemSurface == null ? null : itemSurface.get()), false);
            }
        } else if (session == null || session.provisional) {
            // Body sessions follow the reference rule: a standing surface replaces a missing or
            // provisional session, and removeSession first takes the old session's bytes out of
            // sessionBytes.
            final ModelWounds.Surface canonical = standing.get();
            if (canonical != null) {
                removeSession(key);
                session = new Session(GrimeSamplingPlan.body(layout, canonical), false);
                referenceCaptures++;
            } else if (session == null) {
                // Only with no session at all is current asked; a provisional session stays until
                // standing yields a surface.
                final ModelWounds.Surface fallback = current.get();
                if (fallback == null) {
                    return null;
                }
                session = new Session(GrimeSamplingPlan.body(layout, fallback), true);
                referenceCaptures++;
            }
        }
        return updateSession(key, session, grime, blood);
    }

    private ModelBloodMesh.Pattern updateSession(final SessionKey key, final Session session, final Grime grime,
                                                 final ModelBloodMesh.Pattern blood) {
        // Blood compares by identity and grime by equals, as in the keys; a hit only restamps the
        // session, since the caller's access-ordered get already moved it.
        if (session.pattern != null && session.blood == blood && session.grime.equals(grime)) {
            hits++;
            session.order = ++order;
            return session.pattern;
        }
        misses++;
        // On a miss the mesh updates from its previous state, and its per-update counts are added
        // to the running totals.
        final ModelBloodMesh.Pattern pattern = session.mesh.update(grime, blood);
        recomposedCells += session.mesh.recomposedCells();
        rebuiltTiles += session.mesh.rebuiltTiles();
        session.grime = grime;
        session.blood = blood;
        session.pattern = pattern;
        // Re-puts a session that may already be stored, because its byte size changes after each
        // update.
        putSession(key, session);
        return pattern;
    }

    private void putAnchorFamily(final Object family, final AnchorFamily reference) {
        // Example: anchors retaining 10,000 bytes are charged 10,128.
        final long bytes = 128L + reference.anchors.retainedBytes();
        // A family that alone exceeds the whole budget is dropped together with its anchored
        // sessions, which count as evictions.
        if (bytes > maxCacheBytes) {
            removeAnchorFamily(family, true);
            return;
        }
        // Removing the previous copy first keeps anchorBytes from counting it twice and keeps this
        // family out of makeProtectedRoom's candidates.
        final AnchorFamily previous = anchorFamilies.remove(family);
        if (previous != null) {
            anchorBytes -= previous.bytes;
        }
        reference.bytes = bytes;
        // The first key is the least recently accessed family; removing it also removes its
        // anchored sessions.
        while (anchorFamilies.size() >= MAX_ENTRIES) {
            removeAnchorFamily(PortCollections.first(anchorFamilies).getKey(), true);
        }
        makeProtectedRoom(reference.bytes);
        reference.order = ++order;
        anchorFamilies.put(family, reference);
        anchorBytes += reference.bytes;
    }

    private void removeAnchorFamily(final Object family) {
        removeAnchorFamily(family, false);
    }

    private void removeAnchorFamily(final Object family, final boolean eviction) {
        final AnchorFamily previous = anchorFamilies.remove(family);
        if (previous == null) {
            return;
        }
        anchorBytes -= previous.bytes;
        final Iterator<Map.Entry<SessionKey, Session>> it = sessions.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<SessionKey, Session> entry = it.next();
            // Only anchored sessions are tied to the family; plain family sessions using the same
            // family object remain.
            if (entry.getKey().anchored && entry.getKey().family.equals(family)) {
                sessionBytes -= entry.getValue().bytes;
                it.remove();
                if (eviction) {
                    sessionEvictions++;
                }
            }
        }
    }

    private void putSession(final SessionKey key, final Session session) {
        // Takes the session and its bytes out before re-measuring; if it cannot be stored again it
        // stays out.
        removeSession(key);
        long bytes = sessionBytes(session);
        // A session larger than the whole budget first trims its plan to the active grime layers,
        // then is re-measured.
        if (bytes > maxCacheBytes) {
            session.plan.retainActive(session.grime.layers());
            bytes = sessionBytes(session);
        }
        session.bytes = bytes;
        final AnchorFamily protectedReference = key.anchored ? anchorFamilies.get(key.family) : null;
        // Anchored sessions are kept only while their family is retained.
        if (key.anchored && protectedReference == null) {
            return;
        }
        final long protectedBytes = protectedReference == null ? 0L : protectedReference.bytes;
        // The family's own bytes are reserved so making room never has to evict the family this
        // session depends on; a session that cannot fit beside it is returned to the caller but
        // not kept.
        if (bytes > maxCacheBytes - protectedBytes) {
            return;
        }
        // Passing the family keeps makeProtectedRoom from choosing it as a victim.
        makeProtectedRoom(bytes, key.anchored ? key.family : null);
        session.order = ++order;
        sessions.put(key, session);
        sessionBytes += bytes;
    }

    private static long sessionBytes(final Session session) {
        // Estimate: 128 plus 64 per grime layer plus plan and mesh retained bytes; 3 layers with
        // 10,000 plan and 50,000 mesh bytes give 60,320.
        return 128L
                + 64L * session.grime.layers().size()
                + session.plan.retainedBytes()
                + session.mesh.retainedBytes();
    }

    private void removeSession(final SessionKey key) {
        final Session previous = sessions.remove(key);
        if (previous != null) {
            sessionBytes -= previous.bytes;
        }
    }

    private Reference reference(final List<ModelBloodPattern.Cell> layout, final ModelWounds.Surface surface,
                                final boolean provisional) {
        // Charges a ModelBloodSurface 512 + 16 per cell plus a fixed 1 MiB, and other surfaces 256
        // + 40 per cell: for 1,000 cells that is 1,065,088 versus 40,256 bytes.
        final long bytes = (surface instanceof ModelBloodSurface
                ? 512L + 16L * layout.size() + 1048576L
                : 256L + 40L * layout.size());
        final Reference reference = new Reference(surface, provisional, bytes, ++order);
        // Counts every capture, including one returned without being retained.
        referenceCaptures++;
        // An oversized layout or surface is still returned for this one paint but not retained, so
        // the next call captures again.
        if (layout.size() > MAX_LARGE_PIXELS || bytes > maxCacheBytes) {
            return reference;
        }
        // Reference count is capped separately; the oldest by order goes first, taking its body
        // meshes with it.
        while (surfaces.size() >= MAX_ENTRIES) {
            removeOldestReference();
        }
        makeProtectedRoom(bytes);
        surfaces.put(layout, reference);
        referenceBytes += bytes;
        return reference;
    }

    /**
     * The large map is checked first; a key lives in at most one of the two maps, since put
     * removes it from both before storing.
     */
    private ModelBloodMesh.Pattern cached(final Key key) {
        Stored entry = largeEntries.get(key);
        if (entry == null) {
            entry = entries.get(key);
        }
        if (entry == null) {
            misses++;
            return null;
        }
        hits++;
        entry.order = ++order;
        return entry.pattern;
    }

    private ModelBloodMesh.Pattern put(final Key key, final ModelBloodMesh.Pattern pattern) {
        // Example: 1,000 pixels and 200 merged cost 128 + 96 × 1,200 = 115,328 bytes.
        final long bytes = 128L + 96L * ((long) pattern.pixels().size() + pattern.merged().size());
        if (pattern.pixels().size() > MAX_LARGE_PIXELS || bytes > maxCacheBytes) {
            /* Too large to retain; returned uncached. */
            return pattern;
        }
        // Clears any earlier copy in either map so byte and pixel totals stay consistent when a
        // key is stored again.
        removeStored(entries, key, false);
        removeStored(largeEntries, key, true);
        // Large patterns skip the count and pixel caps and only make room under the byte budget,
        // where other retained kinds go before ordinary entries.
        if (pattern.pixels().size() > MAX_PIXELS) {
            makeProtectedRoom(bytes);
            largeEntries.put(key, new Stored(pattern, bytes, ++order));
            largeBytes += bytes;
            return pattern;
        }
        // Ordinary patterns evict only other ordinary entries, oldest first, until count, pixel
        // and byte limits allow this one; with 60,000 pixels stored, a 10,000-pixel pattern evicts
        // until at most 55,536 remain.
        while (!entries.isEmpty()
                && (size() >= MAX_ENTRIES || pixels > MAX_PIXELS - pattern.pixels().size()
                || retainedBytes() > maxCacheBytes - bytes)) {
            removeOldestOrdinary();
        }
        // If large entries, sessions or references still hold the room, the ordinary pattern is
        // returned without being stored rather than evicting them.
        if (size() >= MAX_ENTRIES || retainedBytes() > maxCacheBytes - bytes) {
            return pattern;
        }
        entries.put(key, new Stored(pattern, bytes, ++order));
        pixels += pattern.pixels().size();
        ordinaryBytes += bytes;
        return pattern;
    }

    private void removeStored(final LinkedHashMap<Key, Stored> map, final Key key, final boolean large) {
        final Stored previous = map.remove(key);
        if (previous == null) {
            return;
        }
        if (large) {
            largeBytes -= previous.bytes;
        } else {
            ordinaryBytes -= previous.bytes;
            pixels -= previous.pattern.pixels().size();
        }
    }

    private void makeProtectedRoom(final long bytes) {
        makeProtectedRoom(bytes, null);
    }

    private void makeProtectedRoom(final long bytes, final Object protectedFamily) {
        // Byte pressure removes the oldest protected item first and falls back to ordinary entries
        // only when removeOldestProtected finds nothing to remove.
        while (retainedBytes() > maxCacheBytes - bytes) {
            if (!removeOldestProtected(protectedFamily)) {
                removeOldestOrdinary();
            }
        }
        // The count cap then prefers dropping ordinary entries; references and anchor families do
        // not count toward size().
        while (size() >= MAX_ENTRIES) {
            if (!entries.isEmpty()) {
                removeOldestOrdinary();
            } else {
                removeOldestProtected(protectedFamily);
            }
        }
    }

    /**
     * Polls the first, least recently used ordinary entry and backs its bytes and pixels out of
     * the totals.
     */
    private void removeOldestOrdinary() {
        final Stored removed = PortCollections.pollFirst(entries).getValue();
        ordinaryBytes -= removed.bytes;
        pixels -= removed.pattern.pixels().size();
    }

    private boolean removeOldestProtected() {
        return removeOldestProtected(null);
    }

    /**
     * Picks the lowest order among the first large entry, the first session and the oldest
     * reference. Anchor families are chosen only when none of these and no ordinary entry remains,
     * and never the protected family. Returns false when nothing was removed.
     */
    private boolean removeOldestProtected(final Object protectedFamily) {
        final Map.Entry<Key, Stored> large = largeEntries.isEmpty() ? null
                : PortCollections.first(largeEntries);
        final Map.Entry<SessionKey, Session> session = sessions.isEmpty() ? null
                : PortCollections.first(sessions);
        final Map.Entry<List<ModelBloodPattern.Cell>, Reference> reference = oldestReference();
        Map.Entry<Object, AnchorFamily> anchor = null;
        for (final Map.Entry<Object, AnchorFamily> candidate : anchorFamilies.entrySet()) {
            if (!Objects.equals(candidate.getKey(), protectedFamily)
                    && (anchor == null || candidate.getValue().order < anchor.getValue().order)) {
                anchor = candidate;
            }
        }
        // Ties keep the earlier kind, since each later kind must be strictly older to win.
        long oldest = Long.MAX_VALUE;
        int kind = -1;
        if (large != null) {
            oldest = large.getValue().order;
            kind = 0;
        }
        if (session != null && session.getValue().order < oldest) {
            oldest = session.getValue().order;
            kind = 1;
        }
        if (reference != null && reference.getValue().order < oldest) {
            oldest = reference.getValue().order;
            kind = 2;
        }
        // kind is 0 for a large entry, 1 session, 2 reference, 3 anchor family.
        if (kind < 0 && entries.isEmpty() && anchor != null) {
            kind = 3;
        }
        if (kind == 0) {
            largeBytes -= PortCollections.pollFirst(largeEntries).getValue().bytes;
        } else if (kind == 1) {
            sessionBytes -= PortCollections.pollFirst(sessions).getValue().bytes;
            // Session evictions are counted here; removing an anchor family also counts each of
            // its anchored sessions.
            sessionEvictions++;
        } else if (kind == 2) {
            removeReference(reference.getKey());
        } else if (kind == 3) {
            removeAnchorFamily(anchor.getKey(), true);
        }
        return kind >= 0;
    }

    private Map.Entry<List<ModelBloodPattern.Cell>, Reference> oldestReference() {
        Map.Entry<List<ModelBloodPattern.Cell>, Reference> oldest = null;
        for (final Map.Entry<List<ModelBloodPattern.Cell>, Reference> reference : surfaces.entrySet()) {
            if (oldest == null || reference.getValue().order < oldest.getValue().order) {
                oldest = reference;
            }
        }
        return oldest;
    }

    private void removeOldestReference() {
        removeReference(oldestReference().getKey());
    }

    /**
     * Dropping a reference invalidates the body meshes painted against it; sessions keep their own
     * plans and stay in place.
     */
    private void removeReference(final List<ModelBloodPattern.Cell> layout) {
        final Reference removed = surfaces.remove(layout);
        if (removed != null) {
            referenceBytes -= removed.bytes;
        }
        /* Item meshes do not depend on the reference surface, so only body entries are dropped. */
        removeStoredLayout(entries, layout, false, true);
        removeStoredLayout(largeEntries, layout, true, true);
    }

    private void removeStoredLayout(final LinkedHashMap<Key, Stored> map,
                                    final List<ModelBloodPattern.Cell> layout,
                                    final boolean large,
                                    final boolean bodyOnly) {
        final Iterator<Map.Entry<Key, Stored>> it = map.entrySet().iterator();
        while (it.hasNext()) {
            final Map.Entry<Key, Stored> entry = it.next();
            // Layouts compare by identity, as in Key.
            if (entry.getKey().layout != layout) {
                continue;
            }
            if (bodyOnly && entry.getKey().item) {
                continue;
            }
            if (large) {
                largeBytes -= entry.getValue().bytes;
            } else {
                ordinaryBytes -= entry.getValue().bytes;
                pixels -= entry.getValue().pattern.pixels().size();
            }
            it.remove();
        }
    }

    /**
     * Drops everything tied to the layout list: its reference, body and item meshes, and every
     * session, anchored or not; anchor families are kept.
     */
    public void removeLayout(final List<ModelBloodPattern.Cell> layout) {
        final Reference reference = surfaces.remove(layout);
        if (reference != null) {
            referenceBytes -= reference.bytes;
        }
        removeStoredLayout(entries, layout, false, false);
        removeStoredLayout(largeEntries, layout, true, false);
        final Iterator<Map.Entry<SessionKey, Session>> sessionIt = sessions.entrySet().iterator();
        while (sessionIt.hasNext()) {
            final Map.Entry<SessionKey, Session> session = sessionIt.next();
            if (session.getKey().layout == layout) {
                sessionBytes -= session.getValue().bytes;
                sessionIt.remove();
            }
        }
    }

    /**
     * Empties every retained kind except anchor families and zeroes their byte counters; hits,
     * misses and the other statistics are not reset.
     */
    public void refreshMasks() {
        entries.clear();
        largeEntries.clear();
        sessions.clear();
        surfaces.clear();
        pixels = 0;
        referenceBytes = 0L;
        sessionBytes = 0L;
        largeBytes = 0L;
        ordinaryBytes = 0L;
    }

    /**
     * Also drops anchor families, leaving nothing retained.
     */
    public void clear() {
        refreshMasks();
        anchorFamilies.clear();
        anchorBytes = 0L;
    }

    public long cacheHits() {
        return hits;
    }

    public long cacheMisses() {
        return misses;
    }

    public long bodyReferenceCaptures() {
        return referenceCaptures;
    }

    /**
     * Counts only large entries and sessions; ordinary entries, references and anchor families are
     * excluded.
     */
    public long largeRetainedBytes() {
        return largeBytes + sessionBytes;
    }

    /**
     * The total every eviction loop compares against maxCacheBytes.
     */
    public long retainedBytes() {
        return ordinaryBytes + largeBytes + sessionBytes + referenceBytes + anchorBytes;
    }

    public long recomposedCells() {
        return recomposedCells;
    }

    public long rebuiltTiles() {
        return rebuiltTiles;
    }

    public long sessionEvictions() {
        return sessionEvictions;
    }

    /**
     * The count held against MAX_ENTRIES by put and makeProtectedRoom; references and anchor
     * families are capped separately.
     */
    int size() {
        return entries.size() + largeEntries.size() + sessions.size();
    }

    int sessionCount() {
        return sessions.size();
    }
}

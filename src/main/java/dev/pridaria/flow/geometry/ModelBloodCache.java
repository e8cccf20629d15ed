/*
 * Caches blood patterns built for a cell layout and a set of stains. On a miss it looks for an
 * earlier placement whose stains the new set extends, so only the newer marks are laid. Plain and
 * transferred placements reuse retained entries of the same layout. They also reuse another
 * layout's painted pixels, translated through registered texel maps, when both layouts share a
 * body. Anchored placements draw on retained anchored entries and on a per-family body history
 * that outlives entry eviction. Entries live in two access-ordered pools that share one order
 * clock: a regular pool bounded by count and pixels, and a large pool bounded by count and
 * estimated bytes.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortCollections;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.TreeSet;
import java.util.function.Supplier;

/** Caches built blood patterns and reuses earlier placements as history for longer stain sets. */
public final class ModelBloodCache {
    /**
     * Caps the combined entry count of both pools, since size() adds them together.
     */
    private static final int MAX_ENTRIES = 128;
    /**
     * Pixel budget for the regular pool only, summed from entry costs.
     */
    private static final int MAX_PIXELS = 32_768;
    /**
     * Entries costing more than this go to the large pool instead of the regular one.
     */
    private static final int LARGE_THRESHOLD = 8_192;
    /**
     * Entries costing more than this are returned to the caller but never retained.
     */
    private static final int MAX_LARGE_PIXELS = 524_288;
    /**
     * Byte budget of the large pool and also the per-entry retention limit, both checked against
     * retainedBytes estimates.
     */
    private static final long MAX_LARGE_BYTES = 64L * 1024L * 1024L;
    private static final long MAX_BODY_HISTORY_BYTES = 64L * 1024L * 1024L;
    /**
     * Caps remembered body histories, one per family.
     */
    private static final int MAX_BODY_HISTORIES = 128;

    /**
     * Last remembered anchored snapshot of one family. Its bytes are fixed at creation, so a new
     * snapshot may replace it in place only when its estimate is the same size; order feeds
     * betterHistory comparisons.
     */
    private static final class BodyHistory {
        ModelBloodAnchors.Snapshot snapshot;
        final long bytes;
        long order;

        BodyHistory(ModelBloodAnchors.Snapshot snapshot, long bytes, long order) {
            this.snapshot = snapshot;
            this.bytes = bytes;
            this.order = order;
        }
    }

    /**
     * Identifies a cached result. The layout is compared by reference, so equal but distinct cell
     * lists never share entries; stains use equals and the family uses Objects.equals. The two
     * flags separate plain, body, transferred and anchored requests.
     */
    private static final class Key {
        final List<ModelBloodPattern.Cell> layout;
        final BloodStains stains;
        final boolean bodyPlacement;
        final Object family;
        final boolean anchoredPlacement;
        final int hash;

        Key(List<ModelBloodPattern.Cell> layout, BloodStains stains, boolean bodyPlacement) {
            this(layout, stains, bodyPlacement, null);
        }

        Key(
                List<ModelBloodPattern.Cell> layout,
                BloodStains stains,
                boolean bodyPlacement,
                Object family) {
            this(layout, stains, bodyPlacement, family, false);
        }

        Key(
                List<ModelBloodPattern.Cell> layout,
                BloodStains stains,
                boolean bodyPlacement,
                Object family,
                boolean anchoredPlacement) {
            this.layout = layout;
            this.stains = stains;
            this.bodyPlacement = bodyPlacement;
            this.family = family;
            this.anchoredPlacement = anchoredPlacement;
            // Precomputed once because a key is built per request and may be probed in both pools;
            // it mixes the same fields equals compares, with the layout by identity hash.
            hash = 31
                    * (31
                    * (31 * (31 * System.identityHashCode(layout) + stains.hashCode())
                    + Boolean.hashCode(bodyPlacement))
                    + Objects.hashCode(family))
                    + Boolean.hashCode(anchoredPlacement);
        }

        @Override public int hashCode() {
            return hash;
        }

        @Override public boolean equals(Object other) {
            return other instanceof Key key
                    && layout == key.layout
                    && bodyPlacement == key.bodyPlacement
                    && anchoredPlacement == key.anchoredPlacement
                    && Objects.equals(family, key.family)
                    && stains.equals(key.stains);
        }
    }

    /**
     * One built result plus the placement it came from; anchors is set only for anchored requests,
     * and any entry with anchors is skipped by plain history reuse.
     */
    private static final class Entry {
        private final ModelBloodMesh.Pattern pattern;
        private final ModelWounds.Laid laid;
        private final ModelBloodAnchors.Snapshot anchors;
        /**
         * Computed once here because rememberBodyHistory needs it on every anchored cache hit.
         */
        private final long historyBytes;
        /**
         * Pixel count for plain entries but anchor count for anchored ones; used both for pool
         * choice and for the regular pixel budget.
         */
        private final int cost;
        /**
         * Stamp from the shared clock, set on insertion and on each hit; zero means not yet
         * stamped.
         */
        private long order;
        /**
         * Set by put from retainedBytes and subtracted again when the entry leaves the large pool.
         */
        private long bytes;

        Entry(
                ModelBloodMesh.Pattern pattern,
                ModelWounds.Laid laid,
                ModelBloodAnchors.Snapshot anchors,
                int cost) {
            this.pattern = pattern;
            this.laid = laid;
            this.anchors = anchors;
            this.cost = cost;
            historyBytes = anchors == null ? 0L : historyBytes(anchors);
        }

        ModelBloodMesh.Pattern pattern() {
            return pattern;
        }

        ModelWounds.Laid laid() {
            return laid;
        }

        ModelBloodAnchors.Snapshot anchors() {
            return anchors;
        }

        int cost() {
            return cost;
        }

        /**
         * Estimates memory held by the entry from its collection sizes. Mark lists are counted
         * once per distinct list object: visible and requested stains sharing one 10-mark list add
         * 640 bytes, and separate lists add 1280.
         */
        long retainedBytes(Key key) {
            List<BloodStains.Mark> requested = key.stains.marks();
            List<BloodStains.Mark> visible = laid.stains().marks();
            long markBytes = 64L * requested.size();
            if (visible != requested) markBytes += 64L * visible.size();
            if (anchors != null) {
                List<BloodStains.Mark> anchored = anchors.stains().marks();
                if (anchored != requested && anchored != visible) {
                    markBytes += 64L * anchored.size();
                }
            }
            return 512L
                    + 96L * pattern.pixels().size()
                    + 96L * pattern.merged().size()
                    + 80L * laid.painted().size()
                    + 24L
                    + 4L * laid.marks().length
                    + 32L
                    + laid.occupied().size() / 8L
                    + markBytes
                    + (anchors == null ? 0L : 64L + 96L * anchors.anchors().size());
        }
    }

    /**
     * Regular pool in access order, so its first entry is the least recently inserted or hit; the
     * get in cached moves an entry to the end.
     */
    private final LinkedHashMap<Key, Entry> entries =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Large pool in the same access order; it holds entries over LARGE_THRESHOLD and every
     * retained body placement that has a family.
     */
    private final LinkedHashMap<Key, Entry> largeEntries =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Per-family history in access order, so get and put move a family to the end and eviction
     * takes the first.
     */
    private final LinkedHashMap<Object, BodyHistory> bodyHistories =
            new LinkedHashMap<>(16, 0.75F, true);
    private final long maxBodyHistoryBytes;
    private long bodyHistoryBytes;
    private long bodyHistoryReuses;
    private long bodyHistoryEvictions;
    private long bodyHistoryRejected;
    private long bodyHistoryFullPlacements;
    /**
     * Marks still to lay beyond the reused history, summed over anchored misses with a non-empty
     * layout.
     */
    private long bodyHistoryPendingMarks;
    private long largeBytes;
    /**
     * Shared clock for entries; each stamp is ++order, so a larger value means more recent.
     */
    private long order;
    private long hits;
    private long misses;
    /**
     * Sum of large entry costs; pixelCount adds it to pixels.
     */
    private int largePixels;

    /** Source of a rendered texel. */
    public record Texel(int texture, int x, int y, int occurrence) {
        @Override public boolean equals(Object other) {
            return other instanceof Texel that
                    && texture == that.texture
                    && x == that.x
                    && y == that.y
                    && occurrence == that.occurrence;
        }

        @Override public int hashCode() {
            // Polynomial hash over the four coordinates, consistent with equals.
            return ((texture * 31 + x) * 31 + y) * 31 + occurrence;
        }
    }

    /**
     * Texel keys of one layout together with the body that owns them; sameBody looks only at the
     * body.
     */
    private record Known(Texel[] keys, Object body) {
        @Override public boolean equals(Object other) {
            return other instanceof Known that
                    && (keys == that.keys || keys != null && keys.equals(that.keys))
                    && (body == that.body || body != null && body.equals(that.body));
        }

        @Override public int hashCode() {
            return (keys == null ? 0 : keys.hashCode()) * 31 + (body == null ? 0 : body.hashCode());
        }
    }

    // Shared non-null body owner for texels registered without one.
    private static final Object LEGACY_BODY = new Object();
    /**
     * Keyed by layout reference to match Key; a later registration for the same list replaces the
     * earlier one.
     */
    private final IdentityHashMap<List<ModelBloodPattern.Cell>, Known> texels =
            new IdentityHashMap<>();
    /**
     * Sum of regular entry costs, kept within MAX_PIXELS by put.
     */
    private int pixels;

    /**
     * Register the texel source of each layout cell. Ignored unless there is
     * one key per cell.
     */
    public void texels(List<ModelBloodPattern.Cell> layout, Texel[] keys) {
        // Every layout registered this way shares LEGACY_BODY, so sameBody treats them all as one
        // body and carry may move pixels between them.
        texels(layout, keys, LEGACY_BODY);
    }

    /** Register a body owner together with its texel map. */
    public void texels(
            List<ModelBloodPattern.Cell> layout,
            Texel[] keys,
            Object body) {
        // A null array, a null owner or a key count that differs from the cell count leaves any
        // earlier registration unchanged; carry indexes keys by cell position.
        if (keys == null || body == null || keys.length != layout.size()) return;
        texels.put(layout, new Known(keys, body));
    }

    /** Creates a cache with the full body history budget. */
    public ModelBloodCache() {
        this(MAX_BODY_HISTORY_BYTES);
    }

    /**
     * Lets the package pick a smaller history budget; the public constructor passes the maximum.
     */
    ModelBloodCache(long maxBodyHistoryBytes) {
        if (maxBodyHistoryBytes < 1L || maxBodyHistoryBytes > MAX_BODY_HISTORY_BYTES) {
            throw new IllegalArgumentException(
                    "Body history budget must be between 1 byte and 64 MiB");
        }
        this.maxBodyHistoryBytes = maxBodyHistoryBytes;
    }

    public ModelBloodMesh.Pattern get(List<ModelBloodPattern.Cell> layout, BloodStains stains) {
        // Plain placement: the surface supplier yields null and there is no family. Only plain
        // entries of the same layout, or of texel-linked layouts on the same body, serve as
        // history.
        return get(layout, stains, () -> null, false);
    }

    public ModelBloodMesh.Pattern get(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface) {
        // Body placement without a family; it never shares history with plain placements because
        // the bodyPlacement flag must match.
        return get(layout, stains, surface, true);
    }

    private ModelBloodMesh.Pattern get(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface,
            boolean bodyPlacement) {
        return getTransferred(layout, stains, surface, bodyPlacement, null);
    }

    /** Body placement that only reuses history from the given family. */
    public ModelBloodMesh.Pattern getTransferred(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface,
            Object family) {
        // A non-null family keeps these results apart from family-less body placements.
        return getTransferred(layout, stains, surface, true, Objects.requireNonNull(family));
    }

    private ModelBloodMesh.Pattern getTransferred(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface,
            boolean bodyPlacement,
            Object family) {
        // The four-argument Key sets anchoredPlacement to false, so these keys never hit anchored
        // results.
        Key key = new Key(layout, stains, bodyPlacement, family);
        Entry result = cached(key);
        if (result != null) return result.pattern();

        ModelWounds.Laid same = null;
        Map.Entry<Key, Entry> other = null;
        Known known = texels.get(layout);
        // Scans entries oldest to newest and keeps, for each source, the entry with the most
        // marks; the strict comparison keeps the earliest of equal counts.
        for (Map.Entry<Key, Entry> entry : histories()) {
            // Anchored entries, other placement kinds and other families are never used as history
            // here.
            if (entry.getValue().anchors() != null
                    || entry.getKey().bodyPlacement != bodyPlacement
                    || !Objects.equals(family, entry.getKey().family)) {
                continue;
            }
            ModelWounds.Laid laid = entry.getValue().laid();
            // Only an entry whose stains the request extends can seed it, so its marks need not be
            // laid again.
            if (!stains.extendsFrom(laid.stains())) continue;
            int size = laid.stains().marks().size();
            // Same layout reference: its painted pixels can be reused directly.
            if (entry.getKey().layout == layout) {
                if (same == null || size > same.stains().marks().size()) same = laid;
            } else if (known != null
                    && sameBody(known, texels.get(entry.getKey().layout))
                    && (other == null
                    || size > other.getValue().laid().stains().marks().size())) {
                // Another layout qualifies only when both layouts are registered with equal
                // bodies, since carry needs both texel maps.
                other = entry;
            }
        }

        // The surface is fetched on every miss, after the scan, even when no history was found.
        ModelWounds.Surface body = surface.get();
        ModelWounds.Laid from = same;
        // The other layout wins only with strictly more marks. For example, 5 marks against 3
        // carries the donor's pixels on top of the 3-mark entry, while 3 against 3 keeps the
        // same-layout entry alone.
        if (other != null && (same == null
                || other.getValue().laid().stains().marks().size()
                > same.stains().marks().size())) {
            from = carry(other.getKey().layout,
                    other.getValue().laid(), layout, same, body);
        }
        // Lays the marks the history lacks, then tells runTogether how many painted pixels came
        // from the history (zero without one).
        ModelWounds.Laid laid = ModelWounds.runTogether(
                layout,
                body,
                ModelWounds.lay(layout, stains, body, from),
                from == null ? 0 : from.painted().size());
        ModelBloodMesh.Pattern pattern = ModelBloodMesh.build(ModelBloodBlend.blend(
                laid.painted(), ModelWounds.layers(laid)));
        // Cost is the pixel count, which picks the pool and charges the pixel budget; the pattern
        // is returned even if put declines to retain it.
        put(key, new Entry(pattern, laid, null, pattern.pixels().size()));
        return pattern;
    }

    public ModelBloodMesh.Pattern get(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface,
            Object family,
            List<?> faceKeys) {
        // Wraps the fixed list in a supplier so both overloads share one path; the list is read
        // only on a miss.
        return get(layout, stains, surface, family, () -> faceKeys);
    }

    public ModelBloodMesh.Pattern get(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            Supplier<ModelWounds.Surface> surface,
            Object family,
            Supplier<? extends List<?>> faceKeys) {
        // Anchored results and histories are always looked up under their family, so reuse never
        // crosses families.
        Objects.requireNonNull(family, "An anchored body needs its own family");
        Key key = new Key(layout, stains, true, family, true);
        Entry cached = cached(key);
        // A hit still refreshes the family history with the cached snapshot and its fresh stamp,
        // which also moves the family to the recent end.
        if (cached != null) {
            rememberBodyHistory(
                    family, stains, cached.anchors(), cached.historyBytes, cached.order);
            return cached.pattern();
        }
        ModelBloodAnchors.Snapshot from = null;
        long donorOrder = Long.MIN_VALUE;
        // The remembered family history survives entry eviction, so it seeds the search when the
        // request extends it.
        BodyHistory protectedHistory = bodyHistories.get(family);
        if (protectedHistory != null
                && stains.extendsFrom(protectedHistory.snapshot.stains())) {
            from = protectedHistory.snapshot;
            donorOrder = protectedHistory.order;
        }
        // Scans retained anchored entries of the family oldest to newest. betterHistory is checked
        // before extendsFrom, and its order test lets a newer entry replace an equally good one.
        for (Map.Entry<Key, Entry> entry : histories()) {
            ModelBloodAnchors.Snapshot candidate = entry.getValue().anchors();
            if (candidate == null
                    || !entry.getKey().bodyPlacement
                    || !family.equals(entry.getKey().family)
                    || !betterHistory(candidate, entry.getValue().order, from, donorOrder)) continue;
            if (stains.extendsFrom(candidate.stains())) {
                from = candidate;
                donorOrder = entry.getValue().order;
            }
        }
        // Counts a reuse whether it came from the family history or from a retained entry.
        if (from != null) bodyHistoryReuses++;
        // Without history any mark is pending; with one, pending means the request has more marks,
        // for example 7 against a 4-mark history leaves 3.
        boolean pending = from == null
                ? !stains.isEmpty()
                : from.stains().marks().size() < stains.marks().size();
        // An empty layout or nothing pending skips these counters and the surface supplier, so the
        // surface is built only when marks must be laid.
        if (!layout.isEmpty() && pending) {
            if (from == null) bodyHistoryFullPlacements++;
            bodyHistoryPendingMarks += stains.marks().size()
                    - (from == null ? 0 : from.stains().marks().size());
        }
        ModelBloodAnchors.Result result = ModelBloodAnchors.lay(
                layout,
                stains,
                !layout.isEmpty() && pending ? surface.get() : null,
                faceKeys.get(),
                from);
        ModelBloodMesh.Pattern pattern = ModelBloodMesh.build(ModelBloodBlend.blend(
                result.visible().painted(), result.layers()));
        // Anchored cost is the anchor count, not the pixel count.
        Entry entry = new Entry(
                pattern,
                result.visible(),
                result.snapshot(),
                result.snapshot().anchors().size());
        // Family requests always land in the large pool when retained.
        put(key, entry);
        // If put refused the entry it is still unstamped, so it gets a stamp here before becoming
        // the family history.
        if (entry.order == 0L) entry.order = ++order;
        rememberBodyHistory(
                family, stains, result.snapshot(), entry.historyBytes, entry.order);
        return pattern;
    }

    /**
     * A null previous always loses. For example, 5 marks beats 4 whatever the anchors; 4 marks
     * with 12 anchors beats 4 with 10; at equal counts a stamp at least as new wins.
     */
    private static boolean betterHistory(
            ModelBloodAnchors.Snapshot candidate,
            long candidateOrder,
            ModelBloodAnchors.Snapshot previous,
            long previousOrder) {
        if (previous == null) return true;

        // Prefer more marks, then more anchors, then the newer history.
        int marks = Integer.compare(
                candidate.stains().marks().size(), previous.stains().marks().size());
        if (marks != 0) return marks > 0;
        int anchors = Integer.compare(candidate.anchors().size(), previous.anchors().size());
        return anchors > 0 || anchors == 0 && candidateOrder >= previousOrder;
    }

    /**
     * Records a snapshot from a hit or a build as the family's history, keeping the byte total and
     * the family count within budget.
     */
    private void rememberBodyHistory(
            Object family,
            BloodStains requested,
            ModelBloodAnchors.Snapshot snapshot,
            long bytes,
            long at) {
        // This get also moves the family to the end of the access order, so even an unchanged
        // history counts as recently used.
        BodyHistory previous = bodyHistories.get(family);
        // Same snapshot object: only its order moves.
        if (previous != null && previous.snapshot == snapshot) {
            previous.order = at;
            return;
        }

        // A request extending the stored history only replaces it when the
        // new snapshot is better.
        boolean prefix = previous != null
                && (requested == previous.snapshot.stains()
                || requested.extendsFrom(previous.snapshot.stains()));
        if (prefix && !betterHistory(
                snapshot, at, previous.snapshot, previous.order)) {
            return;
        }

        // An empty snapshot drops the family's history.
        if (snapshot.stains().isEmpty() && snapshot.anchors().isEmpty()) {
            // Nothing could be reused from an empty snapshot.
            removeBodyHistory(family);
            return;
        }
        // Oversized histories are rejected; a prefix request keeps the
        // previous history.
        if (bytes > maxBodyHistoryBytes) {
            bodyHistoryRejected++;
            if (!prefix) removeBodyHistory(family);
            return;
        }

        // Same size: update in place, the byte total stays unchanged.
        if (previous != null && previous.bytes == bytes) {
            previous.snapshot = snapshot;
            previous.order = at;
            return;
        }

        // Removed first so its bytes leave the total before the eviction checks.
        removeBodyHistory(family);
        // Evicts least recently used families until a slot is free and the new bytes fit. The
        // subtraction cannot go negative because oversized histories returned earlier. Example:
        // with a 1000-byte budget, a 900-byte total and a 300-byte history, 900 > 700, so families
        // go until the total is at most 700.
        while (bodyHistories.size() >= MAX_BODY_HISTORIES
                || bodyHistoryBytes > maxBodyHistoryBytes - bytes) {
            Iterator<Map.Entry<Object, BodyHistory>> iterator =
                    bodyHistories.entrySet().iterator();
            Map.Entry<Object, BodyHistory> oldest = iterator.next();
            bodyHistoryBytes -= oldest.getValue().bytes;
            iterator.remove();
            bodyHistoryEvictions++;
        }
        bodyHistories.put(family, new BodyHistory(snapshot, bytes, at));
        bodyHistoryBytes += bytes;
    }

    private void removeBodyHistory(Object family) {
        BodyHistory previous = bodyHistories.remove(family);
        if (previous != null) bodyHistoryBytes -= previous.bytes;
    }

    /**
     * Estimates snapshot memory as 320 plus 64 per mark and 128 per anchor, plus each distinct
     * source layout counted once by reference. Example: 2 marks and 3 anchors from one plain
     * 10-cell list give 320 + 128 + 384 + 128 + 960 = 1920.
     */
    private static long historyBytes(ModelBloodAnchors.Snapshot snapshot) {
        long bytes = 320L
                + 64L * snapshot.stains().marks().size()
                + 128L * snapshot.anchors().size();
        // Created lazily so snapshots without source layouts allocate no map.
        IdentityHashMap<List<ModelBloodPattern.Cell>, Boolean> layouts = null;
        for (ModelBloodAnchors.Anchor anchor : snapshot.anchors()) {
            List<ModelBloodPattern.Cell> layout = anchor.sourceLayout();
            if (layout == null) continue;
            if (layouts == null) layouts = new IdentityHashMap<>();
            if (layouts.put(layout, Boolean.TRUE) == null) {
                bytes += layout instanceof ModelBloodLayout captured
                        ? captured.retainedBytes()
                        : 128L + 96L * layout.size();
            }
        }
        return bytes;
    }

    /**
     * Translates the donor layout's painted pixels into this layout by texel, on top of the kept
     * same-layout history. Both layouts must be registered; getTransferred calls it only after
     * finding both with equal bodies.
     */
    private ModelWounds.Laid carry(
            List<ModelBloodPattern.Cell> donorLayout,
            ModelWounds.Laid donor,
            List<ModelBloodPattern.Cell> layout,
            ModelWounds.Laid kept,
            ModelWounds.Surface body) {
        Texel[] from = texels.get(donorLayout).keys();
        Texel[] to = texels.get(layout).keys();
        // Maps each texel to its first target index; putIfAbsent keeps the earliest cell when a
        // texel repeats.
        HashMap<Texel, Integer> where = new HashMap<>(to.length * 2);
        for (int i = 0; i < to.length; i++) where.putIfAbsent(to[i], i);
        HashMap<ModelBloodPattern.Cell, Integer> index =
                new HashMap<>(donorLayout.size() * 2);
        // Maps each donor cell to its index; put keeps the last index if a cell repeats.
        for (int i = 0; i < donorLayout.size(); i++) index.put(donorLayout.get(i), i);

        // Marks below start are already in kept, so their pixels need moving only when the donor's
        // copy is newer or stronger.
        int start = kept == null ? 0 : kept.stains().marks().size();
        var moved = new ArrayList<Map.Entry<Integer, ModelWounds.Moved>>();
        // Sorted and free of duplicates, so each wound is run again once, in ascending order.
        var again = new TreeSet<Integer>();
        for (int p = 0; p < donor.painted().size(); p++) {
            int mark = donor.marks()[p];
            int first = ModelWounds.first(mark);
            ModelBloodPattern.Painted pixel = donor.painted().get(p);
            // Skip pixels no newer or stronger than their already kept mark.
            if (mark >= 0 && mark < start) {
                BloodStains.Mark own = donor.stains().marks().get(mark);
                if (pixel.depositedAt() <= own.depositedAt()
                        && pixel.strength() <= own.strength()) {
                    continue;
                }
            }

            // A donor cell or texel with no counterpart in this layout leaves target null.
            Integer cell = index.get(pixel.cell());
            Integer target = cell == null ? null : where.get(from[cell]);
            int wound = ModelWounds.ranFrom(first);
            // A pixel that cannot move causes its wound to be laid again, unless the kept history
            // already covers that wound.
            if (target == null) {
                if (wound >= start) again.add(wound);
            } else {
                // The moved pixel keeps its color, strength, time and mark but takes the target
                // cell.
                moved.add(Map.entry(target, new ModelWounds.Moved(
                        new ModelBloodPattern.Painted(
                                layout.get(target),
                                pixel.color(),
                                pixel.strength(),
                                pixel.depositedAt()),
                        mark)));
            }
        }
        return ModelWounds.carry(
                layout,
                donor.stains(),
                body,
                kept,
                moved,
                again.stream().mapToInt(Integer::intValue).toArray());
    }

    /**
     * Compares owners with equals; an unregistered other layout never matches.
     */
    private static boolean sameBody(Known a, Known b) {
        return b != null && a.body().equals(b.body());
    }

    /**
     * Probes regular then large. A hit restamps the entry, and the map get moves it to the end of
     * its pool, so stamp order and pool order stay in step.
     */
    private Entry cached(Key key) {
        Entry result = entries.get(key);
        if (result == null) result = largeEntries.get(key);
        if (result == null) {
            misses++;
        } else {
            hits++;
            result.order = ++order;
        }
        return result;
    }

    /**
     * Merges the two pools into one sequence by ascending stamp, oldest first. Each pool already
     * iterates in ascending order because every insertion and hit takes a fresh stamp and moves
     * the entry to the end.
     */
    private Iterable<Map.Entry<Key, Entry>> histories() {
        return () -> new Iterator<>() {
            private final Iterator<Map.Entry<Key, Entry>> regular =
                    entries.entrySet().iterator();
            private final Iterator<Map.Entry<Key, Entry>> large =
                    largeEntries.entrySet().iterator();
            private Map.Entry<Key, Entry> a = regular.hasNext() ? regular.next() : null;
            private Map.Entry<Key, Entry> b = large.hasNext() ? large.next() : null;

            @Override public boolean hasNext() {
                return a != null || b != null;
            }

            @Override public Map.Entry<Key, Entry> next() {
                if (!hasNext()) throw new NoSuchElementException();
                // Takes the large entry when the regular one is not older; equal stamps put the
                // large entry first.
                if (b != null && (a == null || a.getValue().order >= b.getValue().order)) {
                    Map.Entry<Key, Entry> result = b;
                    b = large.hasNext() ? large.next() : null;
                    return result;
                }
                Map.Entry<Key, Entry> result = a;
                a = regular.hasNext() ? regular.next() : null;
                return result;
            }
        };
    }

    /**
     * Decides whether and where to retain an entry, evicting least recently used entries to make
     * room.
     */
    private void put(Key key, Entry entry) {
        long bytes = entry.retainedBytes(key);
        entry.bytes = bytes;
        // The current request remains usable even when it is too large to
        // retain.
        if (entry.cost() > MAX_LARGE_PIXELS || bytes > MAX_LARGE_BYTES) return;
        // Small entries without a body family go to the regular pool.
        if (entry.cost() <= LARGE_THRESHOLD
                && (!key.bodyPlacement || key.family == null)) {
            // Example: with 30000 regular pixels and a 4000-pixel entry, 30000 > 28768, so the
            // oldest regular entries go until pixels is at most 28768. The subtraction form avoids
            // overflow.
            while (!entries.isEmpty() && (size() >= MAX_ENTRIES
                    || pixels > MAX_PIXELS - entry.cost())) {
                removeOldestRegular();
            }
            // Regular inserts never evict large entries, so when the large pool holds every slot
            // the entry is dropped.
            if (size() >= MAX_ENTRIES) return;
            entry.order = ++order;
            entries.put(key, entry);
            pixels += entry.cost();
        } else {
            // Large entries are bounded by entry count and retained bytes.
            while (size() >= MAX_ENTRIES && !entries.isEmpty()) {
                removeOldestRegular();
            }
            // Regular entries go first for the count limit, so large entries are evicted for count
            // only once no regular entry is left; the byte limit evicts only large entries.
            while (!largeEntries.isEmpty() && (size() >= MAX_ENTRIES
                    || largeBytes > MAX_LARGE_BYTES - bytes)) {
                removeOldestLarge();
            }
            entry.order = ++order;
            largeEntries.put(key, entry);
            largeBytes += bytes;
            largePixels += entry.cost();
        }
    }

    private void removeOldestRegular() {
        // Polls the first, least recently used, regular entry and takes its cost off the pixel
        // total.
        pixels -= PortCollections.pollFirst(entries).getValue().cost();
    }

    private void removeOldestLarge() {
        Entry removed = PortCollections.pollFirst(largeEntries).getValue();
        // Uses the byte estimate stored by put so largeBytes returns to its value before that
        // insertion.
        largeBytes -= removed.bytes;
        largePixels -= removed.cost();
    }

    /**
     * Forgets a layout: its texel map, histories anchored to its pixels, and entries keyed by it,
     * keeping every total in step. Entries of other layouts stay even if their pixels were carried
     * from it.
     */
    public void removeLayout(List<ModelBloodPattern.Cell> layout) {
        // The freed layout can no longer serve as a texel source.
        texels.remove(layout);

        // Retire histories whose anchors come from the freed layout's pixels.
        // Other families stay available.
        var historyKeys = bodyHistories.entrySet().iterator();
        while (historyKeys.hasNext()) {
            BodyHistory history = historyKeys.next().getValue();
            for (ModelBloodAnchors.Anchor anchor : history.snapshot.anchors()) {
                // Only an anchor without a face key that comes from this layout retires the
                // history; break ensures it is removed and subtracted once.
                if (anchor.faceKey() == null && anchor.sourceLayout() == layout) {
                    bodyHistoryBytes -= history.bytes;
                    historyKeys.remove();
                    break;
                }
            }
        }

        var regular = entries.entrySet().iterator();
        while (regular.hasNext()) {
            Map.Entry<Key, Entry> entry = regular.next();
            // Matches by reference, as Key does.
            if (entry.getKey().layout == layout) {
                pixels -= entry.getValue().cost();
                regular.remove();
            }
        }
        var large = largeEntries.entrySet().iterator();
        while (large.hasNext()) {
            Map.Entry<Key, Entry> entry = large.next();
            if (entry.getKey().layout == layout) {
                largeBytes -= entry.getValue().bytes;
                largePixels -= entry.getValue().cost();
                large.remove();
            }
        }
    }

    /**
     * Drops all entries, texel registrations and histories together with their totals; the hit,
     * miss and history counters and the order clock keep running.
     */
    public void clear() {
        entries.clear();
        largeEntries.clear();
        texels.clear();
        bodyHistories.clear();
        pixels = 0;
        largePixels = 0;
        largeBytes = 0L;
        bodyHistoryBytes = 0L;
    }

    public long cacheHits() {
        return hits;
    }

    public long cacheMisses() {
        return misses;
    }

    public long largeRetainedBytes() {
        return largeBytes;
    }

    public long bodyHistoryRetainedBytes() {
        return bodyHistoryBytes;
    }

    public long bodyHistoryReuses() {
        return bodyHistoryReuses;
    }

    public long bodyHistoryEvictions() {
        return bodyHistoryEvictions;
    }

    /** Histories larger than the retained-memory budget and therefore not kept. */
    public long bodyHistoryRejected() {
        return bodyHistoryRejected;
    }

    public long bodyHistoryFullPlacements() {
        return bodyHistoryFullPlacements;
    }

    public long bodyHistoryPendingMarks() {
        return bodyHistoryPendingMarks;
    }

    int bodyHistoryCount() {
        return bodyHistories.size();
    }

    /**
     * Counts both pools, which is the figure MAX_ENTRIES bounds.
     */
    int size() {
        return entries.size() + largeEntries.size();
    }

    /**
     * Sum of costs in both pools; anchored entries contribute anchor counts, not pixels.
     */
    int pixelCount() {
        return pixels + largePixels;
    }

    int regularPixelCount() {
        return pixels;
    }
}

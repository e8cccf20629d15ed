package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import it.unimi.dsi.fastutil.ints.IntIterator;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import it.unimi.dsi.fastutil.longs.Long2LongMaps;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongCollection;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

/// Lays every owner's blood onto the shared per tile meshes. Each (owner, tile) pair holds the [mask]
/// that owner wants there and is replaced wholesale when that owner touches the tile again. `put`,
/// `opacity`, `remove`, and `washAll` mark only the tiles they changed, so the meshes invalidate
/// where they actually changed instead of across the whole map. `flush` recombines stale tiles and
/// rebuilds their edge blended render meshes.
public final class SurfaceUnion<O> {

    /// One plane, one 16 by 16 chunk of it, and one colour.
    public record Tile(SurfaceRaster.Plane plane, int a, int b, int color) {}

    /// One owner's share of a tile, kept separate until the tile is flattened.
    /// [washEnds] holds any portion that is already fading out, per pixel, when each cell should
    /// finish clearing.
    /// [shade] is that owner's shade, averaged per tile.
    private record Contribution(PuddleMask mask, int opacity, Long2LongMap washEnds, int fadeTicks,
                                long lastEnd, long maskEnd, int shade, int span) {
        /// Builds a contribution, reading off the latest time any portion finishes clearing.
        static Contribution of(PuddleMask mask, int opacity, Long2LongMap washEnds, int fadeTicks, int shade) {
            // Starts at MIN_VALUE so a contribution with no washing cells never counts as washing,
            // since lastEnd > time is false at every time.
            long last = Long.MIN_VALUE;
            for (LongIterator ends = washEnds.values().iterator(); ends.hasNext(); ) {
                last = Math.max(last, ends.nextLong());
            }
            return new Contribution(mask, opacity, washEnds, fadeTicks, last, maskEnd(mask, washEnds), shade, 0);
        }

        /// The same pour, at another opacity.
        Contribution withOpacity(int value) {
            return new Contribution(mask, value, washEnds, fadeTicks, lastEnd, maskEnd, shade, span);
        }

        /// When the last of the pour stops showing. An unwashed cell means the pour is still showing.
        private static long maskEnd(PuddleMask mask, Long2LongMap washEnds) {
            // With no washing cells, a non empty mask shows indefinitely (MAX_VALUE). An empty one
            // never shows (MIN_VALUE), so flush skips it, as maskEnd <= time then holds at any
            // clock.
            if (washEnds.isEmpty()) return mask.isEmpty() ? Long.MIN_VALUE : Long.MAX_VALUE;
            long end = Long.MIN_VALUE;
            for (long key : mask.table().keys) {
                // A single mask cell that is not washing keeps the whole pour showing, whatever
                // ends the other cells have.
                if (!washEnds.containsKey(key)) return Long.MAX_VALUE;
                end = Math.max(end, washEnds.get(key));
            }
            return end;
        }
    }

    /// Which tiles each owner's contributions landed in. `put` replaces the set, `opacity` reaches
    /// only the owner's own tiles, and `remove` reads straight off it.
    private final Map<O, Set<Tile>> owners = new HashMap<>();
    /// Every colour laid since the last `clear`, so lookups by position can try each colour's tile.
    private final IntOpenHashSet colours = new IntOpenHashSet();
    /// Each tile's contributions by owner, kept so a tile can be redrawn whole when any one owner
    /// touches it.
    private final Map<Tile, Map<O, Contribution>> inputs = new HashMap<>();
    /// Each tile's current flattened mesh.
    private final Map<Tile, PuddleMask> meshes = new HashMap<>();
    /// The same tiles, drawn with their neighbours' pixels blended in past the edge.
    private final Map<Tile, PuddleMask> renderMeshes = new HashMap<>();
    /**
     * Views over the live maps: callers see later flushes without fetching again and cannot write
     * through them.
     */
    private final Map<Tile, PuddleMask> meshView = Collections.unmodifiableMap(meshes);
    private final Map<Tile, PuddleMask> renderView = Collections.unmodifiableMap(renderMeshes);
    /// Tiles whose flattened mesh is stale and wants rebuilding on the next `flush`.
    private final Set<Tile> dirty = new HashSet<>();
    /// Tiles holding at least one contribution still partly clearing, so `tick` knows what to keep
    /// redrawing without scanning every tile.
    private final Set<Tile> washing = new HashSet<>();
    /// Tiles whose shade may have gone stale.
    private final Set<Tile> recolour = new HashSet<>();
    /// Each tile's averaged shade; tiles with shade 0 are not stored.
    private final Map<Tile, Integer> shades = new HashMap<>();
    /// The tiles `flush` last re-tinted. They are not in `changedTiles`, since nothing about their
    /// mesh moved.
    private Set<Tile> lastRecoloured = Set.of();
    /// The world time of the last `tick`, kept so `flush` can ask whether a contribution still shows.
    private long time;

    /// The tile's averaged shade, 0 when none is stored.
    public int shade(Tile tile) {
        return shades.getOrDefault(tile, 0);
    }

    /// The tiles the last `flush` re-tinted without rebuilding their mesh.
    public Set<Tile> recolouredTiles() {
        return lastRecoloured;
    }

    private boolean visualBlend = true;
    private Set<Tile> lastChanged = Set.of();
    private Set<Tile> lastReshaped = Set.of();
    /// How much the last `wash` or `washSeen` started clearing, in full opaque pixels.
    private float lastWashed;

    /// Toggles the edge blend. Turning it off clears the stored render meshes once so none are held
    /// while disabled.
    public void visualBlend(boolean enabled) {
        this.visualBlend = enabled;
        // This only clears. Turning blending back on rebuilds render meshes just for tiles that
        // change afterwards.
        if (!enabled) renderMeshes.clear();
    }

    /// The tiles whose mesh changed in the last `flush`, including meshes that were added or
    /// removed. A tile re-flattened to the same pixels is left out.
    public Set<Tile> changedTiles() {
        return lastChanged;
    }

    /// The changed tiles whose set of covered pixels changed, not just their values.
    public Set<Tile> reshapedTiles() {
        return lastReshaped;
    }

    /// Replaces everything `owner` had laid with the tiles those `surfaces` touch, stamping them with
    /// `color`. The old tiles the owner no longer reaches are flattened on the next `flush` as well,
    /// dropping the owner from them.
    public void put(O owner, Map<SurfaceRaster.Plane, PuddleMask> surfaces, int color, int opacity) {
        put(owner, surfaces, color, opacity, 0);
    }

    public void put(O owner, Map<SurfaceRaster.Plane, PuddleMask> surfaces, int color, int opacity, int shade) {
        // The old contributions are read before detach drops them, so tiles laid again keep their
        // wash state and the tiles left behind can be marked dirty.
        var previous = new HashMap<Tile, Contribution>();
        for (Tile tile : owners.getOrDefault(owner, Set.of())) {
            previous.put(tile, inputs.get(tile).get(owner));
        }
        detach(owner);
        // A non positive opacity or no surfaces leaves the owner with nothing registered. Only its
        // former tiles are marked, so flush clears its share there.
        if (opacity <= 0 || surfaces.isEmpty()) {
            dirty.addAll(previous.keySet());
            return;
        }
        var tiles = new HashMap<Tile, Long2IntOpenHashMap>();
        var byPlace = new Long2ObjectOpenHashMap<Long2IntOpenHashMap>();
        surfaces.forEach((plane, mask) -> {
            // The place key holds only chunk coordinates, not the plane, so the lookup is emptied
            // for each plane.
            byPlace.clear();
            PuddleMask.Cells cells = mask.table();
            for (int j = 0; j < cells.keys.length; j++) {
                long key = cells.keys[j];
                // floorDiv keeps negative cells in the right chunk: x = -1 lands in chunk -1,
                // where plain division would give 0.
                int chunkX = Math.floorDiv(PuddleMask.x(key), 16);
                int chunkZ = Math.floorDiv(PuddleMask.z(key), 16);
                // The tile a cell lands on, looked up by a 64 bit key before any `Tile` is built.
                long place = PuddleMask.key(chunkX, chunkZ);
                Long2IntOpenHashMap pixels = byPlace.get(place);
                if (pixels == null) {
                    pixels = tiles.computeIfAbsent(new Tile(plane, chunkX, chunkZ, color),
                            ignored -> new Long2IntOpenHashMap());
                    byPlace.put(place, pixels);
                }
                pixels.put(key, cells.values[j]);
            }
        });
        // Replaces the old set outright. It is empty when every mask was empty.
        owners.put(owner, Set.copyOf(tiles.keySet()));
        colours.add(color);
        // Only the top needs clamping, since non positive opacities returned above.
        int value = Math.min(255, opacity);
        tiles.forEach((tile, pixels) -> {
            Contribution old = previous.remove(tile);
            PuddleMask mask = PuddleMask.of(pixels);
            // An owner laying again over a tile it already held keeps its wash state there, so a
            // repaint does not restart the washing.
            Contribution made = old == null
                    ? Contribution.of(mask, value, Long2LongMaps.EMPTY_MAP, 1, shade)
                    : new Contribution(mask, value, old.washEnds, old.fadeTicks, old.lastEnd,
                    Contribution.maskEnd(mask, old.washEnds), shade, old.span);
            inputs.computeIfAbsent(tile, ignored -> new HashMap<>()).put(owner, made);
            if (made.lastEnd > time) washing.add(tile);
            if (old != null && old.opacity == value && old.mask.cells().equals(mask.cells())) {
                // Same geometry and opacity: only the shade can have moved.
                if (old.shade != shade) recolour.add(tile);
            } else dirty.add(tile);
        });
        // What is still in previous are the tiles the owner no longer reaches; they are rebuilt
        // without it.
        dirty.addAll(previous.keySet());
    }

    /// Recomputes the tile's shade from its contributions and returns whether it changed.
    private boolean shaded(Tile tile) {
        Map<O, Contribution> entries = inputs.get(tile);
        if (entries == null || entries.isEmpty()) return shades.remove(tile) != null;
        // Each contribution is weighted by its opacity and the number of cells it covers here.
        double weight = 0;
        double sum = 0;
        for (Contribution entry : entries.values()) {
            double w = Math.max(1, entry.opacity) * Math.max(1, entry.mask.cells().size());
            weight += w;
            sum += w * entry.shade;
        }
        // Example: opacity 255 over 10 cells with shade 100, and opacity 51 over 50 cells with
        // shade 200, weigh 2550 each and give 150. The max(1, ...) floors keep the weight
        // positive, so this division never sees zero.
        int shade = (int) Math.round(sum / weight);
        // A zero shade is stored as absence.
        Integer was = shade == 0 ? shades.remove(tile) : shades.put(tile, shade);
        // True whenever the stored value moved, including to or from absence.
        return (was == null ? 0 : was) != shade;
    }

    /// Sets the opacity of everything `owner` has laid, clamped to 0..255, marking only the tiles
    /// where it changed.
    public void opacity(O owner, int opacity) {
        Set<Tile> tiles = owners.get(owner);
        if (tiles == null) return;
        for (Tile tile : tiles) {
            Map<O, Contribution> entries = inputs.get(tile);
            Contribution old = entries.get(owner);
            // Values outside 0..255 are clamped, so 300 and 255 count as the same opacity and mark
            // nothing. Unlike put, an opacity of 0 keeps the owner registered, and flush and the
            // area queries then skip it.
            int value = PortMath.clamp(opacity, 0, 255);
            if (old.opacity == value) continue;
            entries.put(owner, old.withOpacity(value));
            dirty.add(tile);
        }
    }

    /// The tiles holding anything `owner` has laid, as a copy rather than a view.
    public Set<Tile> tilesOf(O owner) {
        Set<Tile> tiles = owners.get(owner);
        return tiles == null ? Set.of() : Set.copyOf(tiles);
    }

    /// Lifts `owner`'s blood off the map and marks every tile it lay on for flattening.
    public void remove(O owner) {
        Set<Tile> tiles = detach(owner);
        if (tiles != null) dirty.addAll(tiles);
    }

    /// Drops `owner`'s contribution from every tile it was on and returns which those were, or null
    /// when it had none. The tiles are not marked dirty here; callers decide that.
    private Set<Tile> detach(O owner) {
        // The registration goes first. A tile left with no owners leaves inputs and washing, which
        // flush reads as its mesh being removed.
        Set<Tile> tiles = owners.remove(owner);
        if (tiles == null) return null;
        for (Tile tile : tiles) {
            Map<O, Contribution> entries = inputs.get(tile);
            entries.remove(owner);
            if (entries.isEmpty()) {
                inputs.remove(tile);
                washing.remove(tile);
            }
        }
        return tiles;
    }

    /// `surfaces` without the pixels `owner` has already started washing. Returns `surfaces` itself
    /// when the owner has nothing washing; planes left empty are dropped.
    public Map<SurfaceRaster.Plane, PuddleMask> unwashed(O owner, Map<SurfaceRaster.Plane, PuddleMask> surfaces) {
        Set<Tile> tiles = owners.get(owner);
        // An owner with nothing laid or nothing washing gets back the same map instance, not a
        // copy.
        if (tiles == null || tiles.isEmpty()) return surfaces;
        Map<SurfaceRaster.Plane, LongOpenHashSet> washed = null;
        for (Tile tile : tiles) {
            Long2LongMap ends = inputs.get(tile).get(owner).washEnds;
            if (ends.isEmpty()) continue;
            if (washed == null) washed = new HashMap<>();
            // Ends are keyed by pixel, so the ends from tiles of every colour on one plane pool
            // into one set.
            washed.computeIfAbsent(tile.plane(), ignored -> new LongOpenHashSet()).addAll(ends.keySet());
        }
        if (washed == null) return surfaces;
        var out = new HashMap<SurfaceRaster.Plane, PuddleMask>();
        for (Map.Entry<SurfaceRaster.Plane, PuddleMask> entry : surfaces.entrySet()) {
            LongOpenHashSet gone = washed.get(entry.getKey());
            if (gone == null) {
                out.put(entry.getKey(), entry.getValue());
                continue;
            }
            var kept = new HashMap<Long, Integer>();
            for (Map.Entry<Long, Integer> cell : entry.getValue().cells().entrySet()) {
                if (!gone.contains(cell.getKey().longValue())) kept.put(cell.getKey(), cell.getValue());
            }
            if (!kept.isEmpty()) out.put(entry.getKey(), PuddleMask.of(kept));
        }
        return out;
    }

    /// Whether any pixel `owner` has laid has started washing.
    public boolean washing(O owner) {
        Set<Tile> tiles = owners.get(owner);
        if (tiles == null) return false;
        for (Tile tile : tiles) {
            if (!inputs.get(tile).get(owner).washEnds.isEmpty()) return true;
        }
        return false;
    }

    /// Starts washing every pixel `owner` has laid that is not washing yet. The new pixels use the
    /// longest fade and span the owner's washing tiles already had: a per pixel ramp when a span is
    /// set, otherwise a plain fade.
    public void washAll(O owner, long now) {
        Set<Tile> tiles = owners.get(owner);
        if (tiles == null) return;
        // When none of the owner's tiles is washing yet, new ends use a fade of 1 tick and no
        // span.
        int fade = 1;
        int span = 0;
        for (Tile tile : tiles) {
            Contribution own = inputs.get(tile).get(owner);
            if (own.washEnds.isEmpty()) continue;
            fade = Math.max(fade, own.fadeTicks);
            span = Math.max(span, own.span);
        }
        for (Tile tile : tiles) {
            Map<O, Contribution> entries = inputs.get(tile);
            Contribution old = entries.get(owner);
            Long2LongOpenHashMap ends = null;
            long last = old.lastEnd;
            for (long key : old.mask.cells().keySet()) {
                // Pixels already washing keep their end; this only adds ends and never moves one.
                if (old.washEnds.containsKey(key)) continue;
                if (ends == null) ends = new Long2LongOpenHashMap(old.washEnds);
                // Example with no span and fade 20: a pixel washed at now = 100 ends at 120.
                long end = now + (span > 0 ? WashTiming.pixelEnd(key, old.mask.coverage(key), span) : fade);
                ends.put(key, end);
                last = Math.max(last, end);
            }
            if (ends == null) continue;
            // With a span the contribution takes the owner's longest fade as it stands. Without
            // one it never shortens its own fade.
            entries.put(owner, new Contribution(old.mask, old.opacity, ends,
                    span > 0 ? fade : Math.max(old.fadeTicks, fade), last, Contribution.maskEnd(old.mask, ends),
                    old.shade, Math.max(old.span, span)));
            washing.add(tile);
            dirty.add(tile);
        }
    }

    /// Whether every pixel `owner` laid has finished washing. False when the owner has laid nothing.
    public boolean washedOut(O owner) {
        Set<Tile> tiles = owners.get(owner);
        // An empty tile set, left by a lay of empty masks, also counts as not washed out.
        if (tiles == null || tiles.isEmpty()) return false;
        for (Tile tile : tiles) {
            // Any unwashed pixel makes maskEnd MAX_VALUE, so one such tile answers false.
            if (inputs.get(tile).get(owner).maskEnd > time) return false;
        }
        return true;
    }

    /// Washes every pixel of the tile's current mesh over `fadeTicks`. Returns whether anything
    /// started washing.
    public boolean wash(Tile tile, long now, int fadeTicks) {
        PuddleMask mask = meshes.get(tile);
        // A tile with no mesh yet, before its first flush, washes nothing.
        return mask != null && wash(tile, now, fadeTicks, mask.cells().keySet());
    }

    /// How much the last `wash` or `washSeen` started clearing, in full opaque pixels.
    public float lastWashed() {
        return lastWashed;
    }

    /// Fades just `taken` to nothing over `fadeTicks`, leaving the rest of the tile as it is.
    public boolean wash(Tile tile, long now, int fadeTicks, Set<Long> taken) {
        // Reset before the early returns, so a wash that starts nothing reports 0.
        lastWashed = 0;
        Map<O, Contribution> entries = inputs.get(tile);
        if (entries == null || taken.isEmpty()) return false;
        boolean changed = false;
        // At least one tick, because flush divides by the fade.
        int fade = Math.max(1, fadeTicks);
        for (Map.Entry<O, Contribution> entry : entries.entrySet()) {
            Contribution old = entry.getValue();
            Long2LongOpenHashMap ends = null;
            for (long key : taken) {
                // Cells the contribution does not hold, or that already wash, are skipped, so a
                // wash never restarts or lengthens one already running.
                if (!old.mask.cells().containsKey(key) || old.washEnds.containsKey(key)) continue;
                if (ends == null) ends = new Long2LongOpenHashMap(old.washEnds);
                ends.put(key, now + fade);
                // Each cell counts as coverage times opacity over 255 squared. Coverage 255 at
                // opacity 255 adds 1.0, and coverage 128 at opacity 255 adds about 0.5.
                lastWashed += (float) (old.mask.coverage(key) * old.opacity) / (255 * 255);
            }
            if (ends == null) continue;
            // The new fade replaces the contribution's fadeTicks, so pixels that were washing
            // before also ramp over this length in flush.
            entry.setValue(new Contribution(old.mask, old.opacity, ends, fade, Math.max(old.lastEnd, now + fade),
                    Contribution.maskEnd(old.mask, ends), old.shade, old.span));
            changed = true;
        }
        if (changed) {
            washing.add(tile);
            dirty.add(tile);
        }
        return changed;
    }

    /// Washes `taken` with a per pixel ramp spread over `spanTicks`, so the pixels clear one after
    /// another rather than all at once.
    public boolean washSeen(Tile tile, long now, int spanTicks, Set<Long> taken) {
        lastWashed = 0;
        Map<O, Contribution> entries = inputs.get(tile);
        if (entries == null || taken.isEmpty()) return false;
        boolean changed = false;
        // A span below 1 is raised to 1. Example: span 4 gives a fade of 4, span 40 a fade of 10.
        int span = Math.max(1, spanTicks);
        // The fade of each pixel, capped at ten ticks and at the span.
        int fade = Math.min(span, WashTiming.PIXEL_FADE_TICKS);
        for (Map.Entry<O, Contribution> entry : entries.entrySet()) {
            Contribution old = entry.getValue();
            Long2LongOpenHashMap ends = null;
            long last = old.lastEnd;
            for (long key : taken) {
                if (!old.mask.cells().containsKey(key) || old.washEnds.containsKey(key)) continue;
                if (ends == null) ends = new Long2LongOpenHashMap(old.washEnds);
                // Each pixel gets its own end inside the span.
                long end = now + WashTiming.pixelEnd(key, old.mask.coverage(key), span);
                ends.put(key, end);
                last = Math.max(last, end);
                lastWashed += (float) (old.mask.coverage(key) * old.opacity) / (255 * 255);
            }
            if (ends == null) continue;
            // Once a wash is in flight, the shorter of its fade and this one is kept.
            entry.setValue(new Contribution(old.mask, old.opacity, ends, old.washEnds.isEmpty() ? fade : Math.min(old.fadeTicks, fade), last, Contribution.maskEnd(old.mask, ends), old.shade, Math.max(old.span, span)));
            changed = true;
        }
        if (changed) {
            washing.add(tile);
            dirty.add(tile);
        }
        return changed;
    }

    /// Advances the clock. Every washing tile is marked for the next `flush`, and tiles with no
    /// contribution still washing after `now` leave the washing set.
    public void tick(long now) {
        time = now;
        // Each washing tile is marked before the test, so the tick that passes its last end still
        // flushes it once more and draws the cleared state.
        for (var tiles = washing.iterator(); tiles.hasNext(); ) {
            Tile tile = tiles.next();
            dirty.add(tile);
            Map<O, Contribution> entries = inputs.get(tile);
            if (entries == null || !washesAfter(entries.values(), now)) tiles.remove();
        }
    }

    private static boolean washesAfter(Collection<Contribution> entries, long time) {
        for (Contribution entry : entries) {
            // Unwashed contributions carry lastEnd MIN_VALUE and never keep a tile in the set.
            if (entry.lastEnd > time) return true;
        }
        return false;
    }

    /// Adds two alphas of a pixel, capped at fully opaque.
    static int layered(int current, int added) {
        // Example: 200 and 100 give 255, not 300.
        return Math.min(255, current + added);
    }

    /// Scratch map of each cell's strongest single alpha while pooling a tile.
    private final Long2IntOpenHashMap most = new Long2IntOpenHashMap();

    /// Updates stale shades, then rebuilds every dirty tile's flattened mesh from the contributions
    /// that still show, storing it only when it differs from the stored mesh. When blending is on,
    /// the render meshes of every changed tile and its eight neighbours are rebuilt as well.
    public void flush() {
        this.lastRecoloured = Set.of();
        if (!recolour.isEmpty() || !dirty.isEmpty()) {
            var recoloured = new HashSet<Tile>();
            // Recoloured tiles are collected before dirty ones are reshaded, and recolour is
            // emptied whatever each result was.
            for (Tile tile : recolour) if (shaded(tile)) recoloured.add(tile);
            recolour.clear();
            // Dirty tiles have their shades refreshed as well, but their change is reported
            // through changedTiles.
            for (Tile tile : dirty) shaded(tile);
            // Tiles rebuilt below are reported as changed, not as re-tinted.
            recoloured.removeAll(dirty);
            if (!recoloured.isEmpty()) this.lastRecoloured = Collections.unmodifiableSet(recoloured);
        }
        if (dirty.isEmpty()) {
            lastChanged = Set.of();
            lastReshaped = Set.of();
            return;
        }
        var changed = new HashSet<Tile>();
        var reshaped = new HashSet<Tile>();
        for (Tile tile : dirty) {
            Map<O, Contribution> entries = inputs.get(tile);
            if (entries == null) {
                // Nothing registered for this tile any longer, so its mesh goes.
                if (meshes.remove(tile) != null) changed.add(tile);
                continue;
            }
            PuddleMask old = meshes.get(tile);
            // The shortcut needs opacity 255 and no washing, since only then do the flattened
            // pixels equal the mask's own cells.
            if (old != null && entries.size() == 1) {
                Contribution only = entries.values().iterator().next();
                if (only.opacity == 255 && only.washEnds.isEmpty() && old.cells().equals(only.mask.cells())) {
                    // A single opaque, unwashed contribution equal to the stored mesh would flatten
                    // to the same mesh.
                    continue;
                }
            }
            Long2IntOpenHashMap pixels = new Long2IntOpenHashMap();
            // Several owners on an upward facing plane pool together; otherwise alphas are layered.
            boolean pooled = entries.size() > 1 && tile.plane().frame() == SurfaceFrame.UP;
            // most is shared scratch, emptied for each pooled tile; layered tiles never touch it.
            if (pooled) most.clear();
            for (Contribution entry : entries.values()) {
                // Zero opacity contributions, and those whose every pixel has finished washing,
                // add nothing here though they stay registered.
                if (entry.opacity <= 0 || entry.maskEnd <= time) continue;
                double opacity = entry.opacity / 255.0;
                PuddleMask.Cells cells = entry.mask.table();
                long[] keys = cells.keys;
                int[] values = cells.values;
                boolean washed = !entry.washEnds.isEmpty();
                for (int i = 0; i < keys.length; i++) {
                    long cell = keys[i];
                    int value = values[i];
                    int alpha;
                    if (!washed) {
                        // At full opacity the value is used as is, without rounding.
                        alpha = entry.opacity == 255 ? value : (int) Math.round(value * opacity);
                    } else {
                        // A washing pixel fades linearly over the contribution's fade ticks up to
                        // its own end time; pixels not washing stay at full strength.
                        double fade = !entry.washEnds.containsKey(cell) ? 1.0 : PortMath.clamp((double) (entry.washEnds.get(cell) - time) / entry.fadeTicks, 0.0, 1.0);
                        alpha = (int) Math.round(value * opacity * fade);
                    }
                    // Pixels faded to 0 are left out, so a finishing wash shrinks the mesh and the
                    // tile is reported as reshaped.
                    if (alpha <= 0) continue;
                    if (!pooled) {
                        // Layered owners add up, capped at 255.
                        pixels.mergeInt(cell, alpha, SurfaceUnion::layered);
                        continue;
                    }
                    // Pooling sums the alphas and tracks the strongest single one beside them.
                    pixels.addTo(cell, alpha);
                    // The summed alpha can pass 255 here; BloodPigment.pooled receives both the
                    // sum and the strongest single alpha.
                    most.mergeInt(cell, alpha, Math::max);
                }
            }
            if (pooled) {
                for (var cell = pixels.long2IntEntrySet().fastIterator(); cell.hasNext(); ) {
                    var at = cell.next();
                    at.setValue(BloodPigment.pooled(most.get(at.getLongKey()), at.getIntValue()));
                }
            }
            // An identical result is not a change.
            if (old != null && old.cells().equals(pixels)) continue;
            // A tile whose contributions all stopped showing still gets a mesh, empty, while
            // owners remain registered on it.
            meshes.put(tile, PuddleMask.of(pixels));
            changed.add(tile);
            // Same covered pixels with other values changes the mesh but not its shape.
            if (old != null && samePixels(old, pixels)) continue;
            reshaped.add(tile);
        }
        lastChanged = Collections.unmodifiableSet(changed);
        lastReshaped = reshaped.isEmpty() ? Set.of() : Collections.unmodifiableSet(reshaped);
        // With blending off the render meshes are left alone.
        if (!visualBlend) {
            dirty.clear();
            return;
        }
        // A changed tile alters how its edges blend with its neighbours, so the tile and the eight
        // around it are rebuilt. Render meshes that come out unchanged are not replaced.
        var rebuild = new HashSet<Tile>();
        for (Tile tile : changed) {
            for (int z = -1; z <= 1; z++) {
                for (int x = -1; x <= 1; x++) {
                    // Neighbours share plane and colour, so blending never crosses colours.
                    rebuild.add(new Tile(tile.plane(), tile.a() + x, tile.b() + z, tile.color()));
                }
            }
        }
        for (Tile tile : rebuild) {
            // A neighbour with no flattened mesh loses any render mesh it had.
            if (!meshes.containsKey(tile)) {
                renderMeshes.remove(tile);
                continue;
            }
            PuddleMask blended = SurfaceBlend.blend(tile, meshes);
            PuddleMask previous = renderMeshes.get(tile);
            if (previous != null && previous.cells().equals(blended.cells())) continue;
            renderMeshes.put(tile, blended);
        }
        dirty.clear();
    }

    /// Whether `old` and `pixels` cover exactly the same cells, whatever their values.
    private static boolean samePixels(PuddleMask old, Long2IntOpenHashMap pixels) {
        PuddleMask.Cells cells = old.table();
        // Mask keys are distinct, so equal size plus containment of every key means the same set
        // of cells.
        if (cells.keys.length != pixels.size()) return false;
        for (long key : cells.keys) if (!pixels.containsKey(key)) return false;
        return true;
    }

    /// Each tile's flattened mesh, as a read only view.
    public Map<Tile, PuddleMask> meshes() {
        return meshView;
    }

    /// The edge blended twins of [meshes], as a read only view.
    public Map<Tile, PuddleMask> renderMeshes() {
        return renderView;
    }

    /// Blood laid across `[x0, x1] x [z0, z1]` of `tile`, each contribution scaled by its opacity and
    /// summed.
    public long blood(Tile tile, int x0, int z0, int x1, int z1) {
        Map<O, Contribution> entries = inputs.get(tile);
        if (entries == null) return 0;
        long sum = 0;
        for (Contribution entry : entries.values()) {
            if (entry.opacity <= 0) continue;
            long laid = 0;
            PuddleMask.Cells cells = entry.mask.table();
            for (int j = 0; j < cells.keys.length; j++) {
                int x = PuddleMask.x(cells.keys[j]);
                int z = PuddleMask.z(cells.keys[j]);
                if (x >= x0 && x <= x1 && z >= z0 && z <= z1) laid += cells.values[j];
            }
            // Scaled after summing, with integer division: 300 laid at opacity 128 gives 150.
            sum += laid * entry.opacity / 255;
        }
        return sum;
    }

    /// The blood of one colour found under an area, with the owner that laid most of it.
    public record Under<O>(long blood, int color, O owner) {}

    /// The colour with the most blood across `[x0, x1] x [z0, z1]` of `plane`, counting only owners
    /// `counted` accepts, together with that colour's largest contributor. Null when nothing counted
    /// lies there.
    public Under<O> under(SurfaceRaster.Plane plane, int x0, int z0, int x1, int z1, Predicate<O> counted) {
        long best = 0;
        int bestColor = 0;
        O bestOwner = null;
        var byOwner = new HashMap<O, Long>();
        for (IntIterator it = colours.iterator(); it.hasNext(); ) {
            int color = it.nextInt();
            byOwner.clear();
            long sum = 0;
            // Chunks are found with floorDiv: x0 = -5 to x1 = 20 covers chunks -1, 0 and 1.
            for (int cx = Math.floorDiv(x0, 16); cx <= Math.floorDiv(x1, 16); cx++) {
                for (int cz = Math.floorDiv(z0, 16); cz <= Math.floorDiv(z1, 16); cz++) {
                    Map<O, Contribution> entries = inputs.get(new Tile(plane, cx, cz, color));
                    if (entries == null) continue;
                    for (Map.Entry<O, Contribution> entry : entries.entrySet()) {
                        Contribution input = entry.getValue();
                        if (input.opacity <= 0 || !counted.test(entry.getKey())) continue;
                        long laid = 0;
                        PuddleMask.Cells cells = input.mask.table();
                        // The area is clipped to this chunk, so wide and deep are at most 16.
                        int u0 = Math.max(x0, cx * 16), u1 = Math.min(x1, cx * 16 + 15);
                        int v0 = Math.max(z0, cz * 16), v1 = Math.min(z1, cz * 16 + 15);
                        int wide = u1 - u0 + 1, deep = v1 - v0 + 1;
                        // Probe the area cell by cell when it is smaller than the mask, else walk the mask.
                        if ((long) wide * deep < cells.keys.length) for (int i = 0; i < wide; i++) for (int j = 0; j < deep; j++) laid += input.mask.coverage(PuddleMask.key(u0 + i, v0 + j));
                        else for (int j = 0; j < cells.keys.length; j++) {
                            int x = PuddleMask.x(cells.keys[j]), z = PuddleMask.z(cells.keys[j]);
                            if (x >= x0 && x <= x1 && z >= z0 && z <= z1) laid += cells.values[j];
                        }
                        if (laid == 0) continue;
                        laid = laid * input.opacity / 255;
                        sum += laid;
                        byOwner.merge(entry.getKey(), laid, Long::sum);
                    }
                }
            }
            // Strictly greater, so on a tie the colour met first in set order keeps the lead.
            if (sum <= best) continue;
            best = sum;
            bestColor = color;
            bestOwner = null;
            long most = 0;
            // Ties between owners keep the first met in map order.
            for (var entry : byOwner.entrySet()) if (entry.getValue() > most) {
                most = entry.getValue();
                bestOwner = entry.getKey();
            }
        }
        // Null when no counted blood was found.
        return best > 0 ? new Under<>(best, bestColor, bestOwner) : null;
    }

    /// Every pixel among `keys` on `plane` that a counted owner has laid with positive opacity,
    /// grouped by owner. Pixels already washing are included.
    public Map<O, Set<SurfacePixel>> holding(SurfaceRaster.Plane plane, LongCollection keys, Predicate<O> counted) {
        var result = new HashMap<O, Set<SurfacePixel>>();
        for (IntIterator it = colours.iterator(); it.hasNext(); ) {
            int color = it.nextInt();
            for (LongIterator cells = keys.iterator(); cells.hasNext(); ) {
                long key = cells.nextLong();
                // Each key is looked up in its own chunk's tile, once for every colour laid.
                Map<O, Contribution> entries = inputs.get(new Tile(plane, Math.floorDiv(PuddleMask.x(key), 16), Math.floorDiv(PuddleMask.z(key), 16), color));
                if (entries == null) continue;
                for (Map.Entry<O, Contribution> entry : entries.entrySet()) {
                    Contribution input = entry.getValue();
                    // Zero opacity owners are skipped; pixels already washing are not.
                    if (input.opacity <= 0 || !input.mask.cells().containsKey(key) || !counted.test(entry.getKey()))
                        continue;
                    result.computeIfAbsent(entry.getKey(), ignored -> new HashSet<>()).add(new SurfacePixel(plane, key));
                }
            }
        }
        return result;
    }

    /// Which owners laid colour `color` on each of `pixels`, grouped by owner.
    public Map<O, Set<SurfacePixel>> contributors(Set<SurfacePixel> pixels, int color) {
        var result = new HashMap<O, Set<SurfacePixel>>();
        for (SurfacePixel pixel : pixels) {
            Tile tile = new Tile(pixel.plane(), Math.floorDiv(PuddleMask.x(pixel.key()), 16), Math.floorDiv(PuddleMask.z(pixel.key()), 16), color);
            Map<O, Contribution> entries = inputs.get(tile);
            if (entries == null) continue;
            entries.forEach((owner, input) -> {
                // Unlike holding, contributions at zero opacity count here, and no owner is
                // filtered out.
                if (input.mask.cells().containsKey(pixel.key()))
                    result.computeIfAbsent(owner, ignored -> new HashSet<>()).add(pixel);
            });
        }
        return result;
    }

    /// Drops every contribution and mesh and resets the clock.
    public void clear() {
        colours.clear();
        owners.clear();
        inputs.clear();
        meshes.clear();
        renderMeshes.clear();
        dirty.clear();
        washing.clear();
        recolour.clear();
        shades.clear();
        lastRecoloured = Set.of();
        lastChanged = Set.of();
        lastReshaped = Set.of();
        time = 0;
    }
}

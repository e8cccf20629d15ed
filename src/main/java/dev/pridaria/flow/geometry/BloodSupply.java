package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Caps how much ink one spill ever shows: once cells start being spent, only as many live cells as the
 * supply has left are kept.
 */
public final class BloodSupply {
    /** Ceiling cells one drip stream draws from. */
    public static final int CELLS_PER_STREAM = 4;

    /**
     * -1 means no cell has been spent yet: filter passes every source through unchanged until the
     * first successful consume sizes the supply.
     */
    private int remaining = -1;
    private final Set<SurfacePixel> spent = new HashSet<>();
    private Map<SurfaceRaster.Plane, PuddleMask> lastSource;
    private Map<SurfaceRaster.Plane, PuddleMask> lastFiltered;

    /** Whether the whole supply has been spent. */
    public boolean exhausted() {
        return remaining == 0;
    }

    /** Burn each of these cells once, so ink emitted twice cannot count itself twice. */
    public boolean consume(Map<SurfaceRaster.Plane, PuddleMask> source, Collection<SurfacePixel> cells) {
        int consumed = 0;
        for (SurfacePixel cell : cells) {
            PuddleMask mask = source.get(cell.plane());
            // A cell counts only if the source still shows it and it was not spent before, so
            // repeated or stale cells cost nothing.
            if (mask != null && mask.cells().containsKey(cell.key()) && spent.add(cell)) {
                consumed++;
            }
        }
        if (consumed == 0) {
            return false;
        }
        // The supply is sized from the whole source on the first spend, then reduced. For example,
        // 40 live cells with 4 consumed leaves 36.
        if (remaining < 0) {
            remaining = source.values().stream()
                    .mapToInt(mask -> mask.cells().size())
                    .sum();
        }
        remaining = Math.max(0, remaining - consumed);
        // The cached result depends on remaining and spent, which both just changed.
        lastFiltered = null;
        lastSource = null;
        return true;
    }

    /** Keep only the earliest live cells until the supply runs out. */
    public Map<SurfaceRaster.Plane, PuddleMask> filter(Map<SurfaceRaster.Plane, PuddleMask> source) {
        if (remaining < 0) {
            return source;
        }
        if (remaining == 0) {
            return Map.of();
        }
        // The cache is keyed on map identity, not equality, and is only valid while consume has
        // not run since.
        if (source == lastSource) {
            return lastFiltered;
        }
        ArrayList<SurfacePixel> cells = new ArrayList<>();
        source.forEach((plane, mask) -> mask.cells().keySet().forEach(key -> {
            SurfacePixel pixel = new SurfacePixel(plane, key);
            if (!spent.contains(pixel)) {
                cells.add(pixel);
            }
        }));
        // This fixed order (frame, plane coordinate, then key) makes the same cells survive on
        // every call, so the visible ink doesn't flicker.
        cells.sort(Comparator.comparingInt((SurfacePixel cell) -> cell.plane().frame().ordinal())
                .thenComparingLong(cell -> cell.plane().coordinate())
                .thenComparingLong(SurfacePixel::key));
        HashMap<SurfaceRaster.Plane, Long2IntOpenHashMap> output = new HashMap<>();
        // Only the first remaining cells are kept. A plane that keeps none is left out of the
        // result.
        for (int index = 0; index < Math.min(remaining, cells.size()); index++) {
            SurfacePixel cell = cells.get(index);
            output.computeIfAbsent(cell.plane(), ignored -> new Long2IntOpenHashMap())
                    .put(cell.key(), source.get(cell.plane()).coverage(cell.key()));
        }
        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        output.forEach((plane, mask) -> result.put(plane, PuddleMask.of(mask)));
        lastSource = source;
        return lastFiltered = Map.copyOf(result);
    }

    /** The ceiling cells nearest the anchor, which a drip stream draws from. */
    public static Set<SurfacePixel> emissionCells(
            Map<SurfaceRaster.Plane, PuddleMask> mask, CeilingDrips.Point anchor) {
        SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(SurfaceFrame.DOWN, anchor.y());
        PuddleMask ink = mask.get(plane);
        if (ink == null) {
            return Set.of();
        }
        double refX = anchor.z() * 16.0 - 0.5;
        double refZ = anchor.x() * 16.0 - 0.5;
        // Nearest cells come first. Equal distances fall back to the key, so the same cells are
        // chosen each call. At most CELLS_PER_STREAM are returned.
        return new LinkedHashSet<>(ink.cells().keySet().stream()
                        .sorted(Comparator.comparingDouble((Long key) -> Math.pow(PuddleMask.x(key) - refX, 2)
                                        + Math.pow(PuddleMask.z(key) - refZ, 2))
                                .thenComparingLong(Long::longValue))
                        .limit(CELLS_PER_STREAM)
                        .map(key -> new SurfacePixel(plane, key))
                        .toList());
    }

    /** Coverage a cell is left with after `drips` have passed, thick cells losing more per drip than thin ones. */
    public static int drained(int coverage, int drips) {
        double left = coverage;
        for (int index = 0; index < drips && left > 0; index++) {
            // Above 136 a cell keeps 0.7 per drip, otherwise 0.9. These are the values of
            // HANGING_LEFT and FILM_LEFT, but written here as literals.
            left *= left > 136.0 ? 0.7 : 0.9;
        }
        // Coverage is snapped down to a multiple of 17, and anything under 34 (LEAST) is dropped.
        // For example, 255 after one drip is 178.5, which snaps to 170; after two drips it is
        // 124.95, which snaps to 119. Zero drips still snap: 50 becomes 34.
        int kept = (int) Math.floor(left / 17.0) * 17;
        return kept < 34 ? 0 : kept;
    }

    /** The same drain, applied to every cell the drops have passed over. */
    public static Map<SurfaceRaster.Plane, PuddleMask> drained(
            Map<SurfaceRaster.Plane, PuddleMask> mask, Map<SurfacePixel, Integer> drips) {
        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        mask.forEach((plane, ink) -> {
            Long2IntOpenHashMap cells = null;
            for (Map.Entry<SurfacePixel, Integer> drip : drips.entrySet()) {
                SurfacePixel pixel = drip.getKey();
                if (!pixel.plane().equals(plane)
                        || !ink.cells().containsKey(pixel.key())) {
                    continue;
                }
                // A plane is copied only when a drip lands on one of its live cells. Untouched
                // planes keep their original mask, and drips on unknown cells are ignored.
                if (cells == null) {
                    cells = PuddleMask.copy(ink.cells());
                }
                int left = drained(ink.coverage(pixel.key()), drip.getValue());
                if (left > 0) {
                    cells.put(pixel.key(), left);
                } else {
                    cells.remove(pixel.key());
                }
            }
            // A plane whose cells all drained away is left out of the result.
            if (cells == null) {
                result.put(plane, ink);
            } else if (!cells.isEmpty()) {
                result.put(plane, PuddleMask.of(cells));
            }
        });
        return Map.copyOf(result);
    }

    /** Coverage a cell is left with after it has been stepped on `treads` times, each footfall taking thickness off it. */
    public static int trodden(int coverage, int treads) {
        // With no treads the coverage is returned as is, without snapping to 17 the way drained
        // does.
        if (treads <= 0) {
            return coverage;
        }
        // For example, 255 after one tread is 89.25, which snaps to 85; after two treads it is
        // 31.2, which drops to 0.
        int kept = (int) Math.floor(coverage * Math.pow(TREAD_LEFT, treads) / 17.0)
                * 17;
        return kept < 34 ? 0 : kept;
    }

    /** The same trampling, applied to every cell somebody has stood in. */
    public static Map<SurfaceRaster.Plane, PuddleMask> trodden(
            Map<SurfaceRaster.Plane, PuddleMask> mask, Map<SurfacePixel, Integer> treads) {
        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        mask.forEach((plane, ink) -> {
            Long2IntOpenHashMap cells = null;
            for (Map.Entry<SurfacePixel, Integer> tread : treads.entrySet()) {
                SurfacePixel pixel = tread.getKey();
                if (!pixel.plane().equals(plane)
                        || !ink.cells().containsKey(pixel.key())) {
                    continue;
                }
                if (cells == null) {
                    cells = PuddleMask.copy(ink.cells());
                }
                int left = trodden(ink.coverage(pixel.key()), tread.getValue());
                if (left > 0) {
                    cells.put(pixel.key(), left);
                } else {
                    cells.remove(pixel.key());
                }
            }
            if (cells == null) {
                result.put(plane, ink);
            } else if (!cells.isEmpty()) {
                result.put(plane, PuddleMask.of(cells));
            }
        });
        return Map.copyOf(result);
    }

    /** The ink with every listed cell taken away. */
    public static Map<SurfaceRaster.Plane, PuddleMask> without(
            Map<SurfaceRaster.Plane, PuddleMask> mask, Set<SurfacePixel> removed) {
        HashMap<SurfaceRaster.Plane, PuddleMask> result = new HashMap<>();
        mask.forEach((plane, ink) -> {
            // Every plane is copied here, even when nothing on it is removed. Emptied planes are
            // dropped.
            Long2IntOpenHashMap cells = PuddleMask.copy(ink.cells());
            for (SurfacePixel pixel : removed) {
                if (pixel.plane().equals(plane)) {
                    cells.remove(pixel.key());
                }
            }
            if (!cells.isEmpty()) {
                result.put(plane, PuddleMask.of(cells));
            }
        });
        return Map.copyOf(result);
    }

    /** Share of coverage a thick cell keeps per drip. */
    static final double HANGING_LEFT = 0.7;

    /** Share of coverage a thin cell keeps per drip. */
    static final double FILM_LEFT = 0.9;

    /** Below this, a cell's coverage is dropped entirely. */
    static final int LEAST = 34;

    /** Share of coverage left after each footfall. */
    public static final double TREAD_LEFT = 0.35;
}

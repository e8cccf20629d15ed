package dev.pridaria.flow.geometry;

import java.util.IdentityHashMap;
import java.util.List;
import java.util.function.Function;

/** Bounded identity cache of each shape's immutable surface boxes, limited by entry count and total box count. */
public final class SurfaceBoxCache<S, B> {
    private final IdentityHashMap<S, List<B>> entries = new IdentityHashMap<>();
    private final int entryLimit;
    private final int boxLimit;
    private int boxes;

    public SurfaceBoxCache(int entryLimit, int boxLimit) {
        if (entryLimit < 1 || boxLimit < 1) throw new IllegalArgumentException("Positive limits required");
        this.entryLimit = entryLimit;
        this.boxLimit = boxLimit;
    }

    /** Reads a shape's boxes once; they are cached as an immutable copy only when the remaining budget admits them. */
    public List<B> get(S shape, Function<S, List<B>> read) {
        // The lookup is by identity, so equal but distinct shapes get separate entries.
        List<B> known = entries.get(shape);
        if (known != null) return known;
        List<B> value = read.apply(shape);
        // A set the budget can't hold is returned uncopied and left uncached, so every later call
        // reads it again. Nothing is ever evicted, and only clear frees the budget.
        if (entries.size() < entryLimit && value.size() <= boxLimit - boxes) {
            value = List.copyOf(value);
            entries.put(shape, value);
            boxes += value.size();
        }
        return value;
    }

    public void clear() { entries.clear(); boxes = 0; }
    int retainedBoxes() { return boxes; }
}

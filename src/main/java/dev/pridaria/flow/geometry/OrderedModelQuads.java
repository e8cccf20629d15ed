package dev.pridaria.flow.geometry;

import java.util.List;
import java.util.RandomAccess;
import java.util.function.Predicate;

/** Filters render lists without changing their authored order. */
public final class OrderedModelQuads {
    private OrderedModelQuads() {
    }

    /** Append matches by index when available to avoid allocating an iterator. */
    public static <T> void appendMatching(
            List<T> source, List<T> target, Predicate<? super T> keep) {
        // Indexed get() on a list that is not RandomAccess can cost linear time per call. Both
        // branches keep the source order.
        if (source instanceof RandomAccess) {
            int size = source.size();
            for (int i = 0; i < size; ++i) {
                T quad = source.get(i);
                if (keep.test(quad)) target.add(quad);
            }
        } else {
            for (T quad : source) {
                if (keep.test(quad)) target.add(quad);
            }
        }
    }
}

/*
 * Numbers each repeat of a face with the same size and four UV corners, so identical faces get
 * distinct keys; counts live per instance.
 */
package dev.pridaria.flow.geometry;

import java.util.HashMap;
import java.util.Map;

public final class ModelSkinFaces {
    public record Key(
        int width,
        int height,
        float u0,
        float v0,
        float u1,
        float v1,
        float u2,
        float v2,
        float u3,
        float v3,
        int occurrence
    ) {
    }

    private final Map<Key, Integer> seen = new HashMap<>();

    public Key next(
        int width,
        int height,
        float u0,
        float v0,
        float u1,
        float v1,
        float u2,
        float v2,
        float u3,
        float v3
    ) {
        Key first = new Key(width, height, u0, v0, u1, v1, u2, v2, u3, v3, 0);
        // merge returns the updated count, so the first sighting gives 0 and the third gives 2;
        // record equality compares floats with Float.compare, so 0.0 and -0.0 count as different
        // faces.
        int occurrence = seen.merge(first, 1, Integer::sum) - 1;
        return occurrence == 0
            ? first
            : new Key(width, height, u0, v0, u1, v1, u2, v2, u3, v3, occurrence);
    }
}

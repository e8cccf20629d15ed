/*
 * Holds a swappable source that turns a block id into a 16-by-16 colour grid, and caches each
 * answer per id, misses included. color finds a ground layer's grid, wraps u and v into it and
 * returns that texel. It uses the caller's fallback for layers that are not ground, for missing
 * tops and for negative texels. Setting a source or calling clear empties the cache, so tops are
 * rebuilt on next use.
 */
package dev.pridaria.flow.geometry;

import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

public final class GroundTextures {
    public static final int SIZE = 16;

    /**
     * rgb is row-major 0xRRGGBB, where a negative entry marks a hole; the constructor checks only
     * the length.
     */
    public record Top(int[] rgb) {
        public Top {
            if (rgb.length != SIZE * SIZE) throw new IllegalArgumentException("A top is 16 by 16");
        }
    }

    public interface Source {
        Top top(String block);
    }

    /**
     * Until a source is set, every block answers null and nothing is textured.
     */
    private static volatile Source source = block -> null;
    /**
     * An empty Optional records a null or failed lookup, so it is not retried until the cache is
     * cleared.
     */
    private static final ConcurrentHashMap<String, Optional<Top>> TOPS = new ConcurrentHashMap<>();

    private GroundTextures() {}

    public static void source(Source next) {
        source = next == null ? block -> null : next;
        TOPS.clear();
    }

    public static void clear() {
        TOPS.clear();
    }

    static Top top(String block) {
        // Empty ids are answered at once and never cached.
        if (block.isEmpty()) {
            return null;
        }
        // A source exception is caught and cached as empty, like a null answer.
        return TOPS.computeIfAbsent(
                block,
                name -> {
                    try {
                        return Optional.ofNullable(source.top(name));
                    } catch (RuntimeException unreadable) {
                        return Optional.empty();
                    }
                }).orElse(null);
    }

    static boolean textured(Grime.Layer layer) {
        return layer.ground() && top(layer.block()) != null;
    }

    static int color(Grime.Layer layer, int u, int v, int fallback) {
        if (!layer.ground()) {
            return fallback;
        }
        Top top = top(layer.block());
        if (top == null) {
            return fallback;
        }
        // floorMod wraps negative coordinates: u = -1 maps to column 15, and u = 17 maps to column
        // 1.
        int rgb = top.rgb()[Math.floorMod(v, SIZE) * SIZE + Math.floorMod(u, SIZE)];
        if (rgb < 0) {
            return fallback;
        }
        // Layers of kind 1 get each channel darkened to 80%.
        if (layer.kind() == 1) {
            // Each channel is scaled and truncated on its own: 0xC86432 becomes 0xA05028.
            int dark = 0;
            for (int shift = 16; shift >= 0; shift -= 8) {
                dark |= (int) (((rgb >> shift) & 0xFF) * 0.8) << shift;
            }
            return dark;
        }
        return rgb;
    }
}

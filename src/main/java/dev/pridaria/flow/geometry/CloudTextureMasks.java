/*
 * Builds 16x16 cell masks for cloud marks, either from four fixed bit-row shapes or by sampling an
 * alpha function over a two-by-two sheet of tiles. Both paths fill a map from PuddleMask.key(u, v)
 * to 255 for each filled cell, wrap it with PuddleMask.of and return an unmodifiable list. The
 * fixed shapes are unpacked once when the class loads, and variant chooses among them with
 * wraparound.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.IntBinaryOperator;

public final class CloudTextureMasks {
    private CloudTextureMasks() {}

    // Each shape is 16 rows; bit u of a row marks column u as filled.
    private static final List<PuddleMask> VARIANTS = unpack(new int[][] {
            {0x0000, 0x0000, 0x0000, 0x0000,
             0x0200, 0x04C0, 0x0DC0, 0x0FE0, 0x1FF0, 0x0FF0, 0x1FF0, 0x0FF0,
             0x07C0, 0x0980, 0x0000, 0x0000},
            {0x0000, 0x0000, 0x0000, 0x0000,
             0x0000, 0x0000, 0x0120, 0x207C, 0x06FE, 0x3FFC, 0x3FF8, 0x0DC8,
             0x0080, 0x0000, 0x0000, 0x0000},
            {0x0000, 0x0000, 0x0000, 0x0030,
             0x0030, 0x0040, 0x00C0, 0x06E0, 0x01E0, 0x0B80, 0x0F00, 0x2000,
             0x2200, 0x0000, 0x0000, 0x0000},
            {0x0000, 0x0000, 0x0000, 0x0800,
             0x00C8, 0x01E0, 0x03F0, 0x07F0, 0x07F0, 0x07C0, 0x01E0, 0x0080,
             0x0000, 0x0000, 0x0000, 0x0000}
    });

    public static PuddleMask variant(int index) {
        // floorMod keeps any index in range, negative ones included: with four shapes, -1 selects
        // the last one and 5 selects the second.
        return VARIANTS.get(Math.floorMod(index, VARIANTS.size()));
    }

    private static List<PuddleMask> unpack(int[][] rows) {
        ArrayList<PuddleMask> result = new ArrayList<>(rows.length);
        for (int[] shape : rows) {
            HashMap<Long, Integer> cells = new HashMap<>();
            for (int v = 0; v < 16; v++) {
                for (int u = 0; u < 16; u++) {
                    // Bit u of row v sets cell (u, v), so a row value of 0x0200 fills only column
                    // 9 of that row.
                    if ((shape[v] & (1 << u)) != 0) cells.put(PuddleMask.key(u, v), 255);
                }
            }
            PuddleMask mask = PuddleMask.of(cells);
            mask.rectangles();
            result.add(mask);
        }
        return List.copyOf(result);
    }

    public static List<PuddleMask> read(int width, int height, IntBinaryOperator alpha) {
        // The sheet is split into four quadrants of one tile each, so each side needs at least 32
        // pixels, which is two pixels per cell.
        if (width < 32 || height < 32) throw new IllegalArgumentException("Cloud sheet must contain four 16x16 tiles");
        ArrayList<PuddleMask> masks = new ArrayList<>(4);
        for (int tile = 0; tile < 4; tile++) {
            HashMap<Long, Integer> pixels = new HashMap<>();
            for (int v = 0; v < 16; v++) {
                for (int u = 0; u < 16; u++) {
                    // Supersample each cell 5x5 and keep it when the summed alpha is high enough.
                    int sum = 0;
                    for (int sy = 0; sy < 5; sy++) {
                        for (int sx = 0; sx < 5; sx++) {
                            // Tiles 0 and 1 take the first row of quadrants and tiles 2 and 3 the
                            // second, by column tile % 2 and row tile / 2. For a 32-wide sheet,
                            // tile 1 with u = 0 and sx = 0 gives (1 + 0.1 / 16) * 16 = 16.1, which
                            // is pixel 16.
                            int x = (int) (((tile % 2) + (u + (sx + 0.5) / 5.0) / 16.0) * width / 2.0);
                            int y = (int) (((tile / 2) + (v + (sy + 0.5) / 5.0) / 16.0) * height / 2.0);
                            sum += alpha.applyAsInt(x, y);
                        }
                    }
                    // 2400 over 25 samples needs an average alpha of at least 96 per sample.
                    if (sum >= 2400) pixels.put(PuddleMask.key(u, v), 255);
                }
            }
            masks.add(PuddleMask.of(pixels));
        }
        return List.copyOf(masks);
    }
}

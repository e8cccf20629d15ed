/*
 * Records which slots of a square atlas grid of columns × columns slots have changed, keeping only
 * the lowest and highest changed column for each row. On flush it reports the changed areas to the
 * caller as pixel rectangles and then resets. Runs of adjacent rows with the same column span are
 * merged into one rectangle. A flush with nothing marked calls nothing.
 */
package dev.pridaria.flow.geometry;

import java.util.Arrays;

public final class ModelAtlasDirtyRows {
    private final int columns;
    private final int slot;
    private final int[] low;
    private final int[] high;
    private boolean dirty;

    public ModelAtlasDirtyRows(int columns, int slot) {
        if (columns < 1 || slot < 1) {
            throw new IllegalArgumentException();
        }
        this.columns = columns;
        this.slot = slot;
        this.low = new int[columns];
        this.high = new int[columns];
        clear();
    }

    public void mark(int index) {
        if (index < 0 || index >= columns * columns) {
            throw new IndexOutOfBoundsException(index);
        }
        // Index 9 with 4 columns lands in row 2, column 1.
        int row = index / columns;
        int column = index % columns;
        low[row] = Math.min(low[row], column);
        high[row] = Math.max(high[row], column);
        dirty = true;
    }

    public boolean dirty() {
        return dirty;
    }

    public void flush(Upload upload) {
        if (!dirty) {
            return;
        }
        int row = 0;
        while (row < columns) {
            if (high[row] < 0) {
                row++;
                continue;
            }
            int merged = row + 1;
            // Only adjacent rows with an identical span merge, and an equal high means those rows
            // are dirty too: with 4 columns and slot 16, marks 5 and 9 give one region x 16, y 16,
            // width 16, height 32.
            while (merged < columns && low[merged] == low[row] && high[merged] == high[row]) {
                merged++;
            }
            upload.region(
                    low[row] * slot,
                    row * slot,
                    (high[row] - low[row] + 1) * slot,
                    (merged - row) * slot
            );
            row = merged;
        }
        clear();
    }

    public void clear() {
        // low = columns and high = -1 mean an empty row, so the first mark sets both ends and
        // flush skips rows whose high is still negative.
        Arrays.fill(low, columns);
        Arrays.fill(high, -1);
        dirty = false;
    }

    @FunctionalInterface
    public interface Upload {
        void region(int x, int y, int width, int height);
    }
}

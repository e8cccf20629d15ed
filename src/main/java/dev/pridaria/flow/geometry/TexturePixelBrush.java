/*
 * Keeps a per-pixel draft of texture actions for one key on top of baseline rules, storing only
 * pixels whose action differs from what the baseline gives. Pixels are indexed row-major as y ×
 * width + x in a sorted map, so iteration runs row by row. paint and stroke add or remove these
 * overrides, with stroke walking a clipped, rounded line through Line. edits() turns the overrides
 * back into rules by merging same-action runs in a row and stacking identical runs of adjacent
 * rows into rectangles in normalized coordinates. Baseline lookups sample each pixel's center and
 * are memoized in a bounded cache.
 */
package dev.pridaria.flow.geometry;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.TreeMap;

/** Pixel-exact editor draft with bounded line stamping and rectangle coalescing. */
public final class TexturePixelBrush {
    /**
     * Caps both the number of stored overrides and the number of memoized baseline lookups.
     */
    public static final int MAX_PAINTED = 65_536;
    /**
     * Caps the number of rectangles edits() may produce.
     */
    public static final int MAX_REGIONS = 4096;

    private TexturePixelBrush() {
    }

    public static Draft draft(int width, int height, String key, TextureRuleSet baseRules) {
        return new Draft(width, height, key, baseRules);
    }

    @FunctionalInterface
    public interface PixelSink {
        void pixel(int x, int y, TextureRuleSet.Action action);
    }

    public static final class Draft {
        private final int width;
        private final int height;
        private final String key;
        private final List<TextureRuleSet.Rule> baseline;
        /**
         * Overrides only: painting a pixel with its baseline action removes its entry, so an empty
         * map means the draft matches the baseline.
         */
        private final NavigableMap<Long, TextureRuleSet.Action> painted = new TreeMap<>();
        /**
         * Memoizes explicitBaseAction per cell, including null results, so repeated lookups skip
         * the rule scan.
         */
        private final Map<Long, TextureRuleSet.Action> baselineCache = new HashMap<>();

        private Draft(int width, int height, String key, TextureRuleSet baseRules) {
            if (width <= 0 || height <= 0) throw new IllegalArgumentException("Invalid texture dimensions");
            this.width = width;
            this.height = height;
            this.key = TextureRuleSet.normalizeKey(key);
            Objects.requireNonNull(baseRules);
            ArrayList<TextureRuleSet.Rule> indexed = new ArrayList<>();
            // Matching rules are gathered from last to first, so the first hit in
            // explicitBaseAction is the last matching rule of the original list.
            for (int i = baseRules.rules().size() - 1; i >= 0; i--) {
                TextureRuleSet.Rule rule = baseRules.rules().get(i);
                if (rule.key().equals(this.key)) indexed.add(rule);
            }
            baseline = List.copyOf(indexed);
        }

        /**
         * Copies the overrides but shares the immutable baseline list; the lookup cache starts
         * empty in the copy.
         */
        private Draft(Draft from) {
            width = from.width;
            height = from.height;
            key = from.key;
            baseline = from.baseline;
            painted.putAll(from.painted);
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public String key() {
            return key;
        }

        public Draft copy() {
            return new Draft(this);
        }

        public List<TextureRuleSet.Rule> baselineRules() {
            return baseline;
        }

        public int paintedCount() {
            return painted.size();
        }

        public boolean changed() {
            return !painted.isEmpty();
        }

        /**
         * Reverts every pixel to its baseline action.
         */
        public void clearDraft() {
            painted.clear();
        }

        public TextureRuleSet.Action actionAt(int x, int y) {
            TextureRuleSet.Action explicit = explicitActionAt(x, y);
            return explicit == null ? TextureRuleSet.Action.AUTO : explicit;
        }

        /**
         * Returns null when out of bounds, or when neither an override nor any baseline rule
         * covers the pixel; actionAt maps that null to AUTO.
         */
        public TextureRuleSet.Action explicitActionAt(int x, int y) {
            if (!inside(x, y)) return null;
            TextureRuleSet.Action action = painted.get(cell(x, y));
            return action == null ? explicitBaseAction(x, y) : action;
        }

        public TextureRuleSet.Action baseActionAt(int x, int y) {
            return inside(x, y) ? baseAction(x, y) : TextureRuleSet.Action.AUTO;
        }

        public boolean paint(int x, int y, TextureRuleSet.Action action) {
            Objects.requireNonNull(action);
            // Out-of-range pixels and paints that change nothing return false, so the result
            // reports real changes only.
            if (!inside(x, y) || actionAt(x, y) == action) return false;
            long cell = cell(x, y);
            if (action == baseAction(x, y)) {
                painted.remove(cell);
            } else {
                // Replacing an existing override does not grow the map, so the cap is checked only
                // for new cells.
                if (!painted.containsKey(cell) && painted.size() == MAX_PAINTED) {
                    throw new IllegalStateException("Too many painted pixels");
                }
                painted.put(cell, action);
            }
            return true;
        }

        /**
         * Stamps action on every in-texture pixel of the rasterized segment from (x0, y0) to (x1,
         * y1) and returns whether any pixel changed. Changes are collected first and written only
         * after the cap checks pass, so a failing stroke leaves the overrides untouched.
         */
        public boolean stroke(int x0, int y0, int x1, int y1, TextureRuleSet.Action action) {
            Objects.requireNonNull(action);
            Line line = new Line(x0, y0, x1, y1);
            // first and last are the step indices of the segment's in-bounds part; first > last
            // means the segment misses the texture.
            long first = line.first(width, height);
            long last = line.last(width, height);
            if (first > last) return false;

            // With no baseline every pixel's base action is AUTO, so painting AUTO only drops
            // overrides on the line; filtering the stored overrides gives the same result as the
            // step loop below.
            if (action == TextureRuleSet.Action.AUTO && baseline.isEmpty()) {
                int before = painted.size();
                painted.entrySet().removeIf(e -> line.contains(x(e.getKey()), y(e.getKey()), first, last));
                return painted.size() != before;
            }

            ArrayList<Delta> changes = new ArrayList<>();
            int newlyPainted = 0;
            int removed = 0;
            for (long step = first; step <= last; step++) {
                int x = line.x(step);
                int y = line.y(step);
                long cell = cell(x, y);
                TextureRuleSet.Action before = painted.get(cell);
                // null means the pixel should carry no override because the action equals its
                // baseline.
                TextureRuleSet.Action next = action == baseAction(x, y) ? null : action;
                if (before == next) continue;
                if (before == null && next != null && ++newlyPainted > MAX_PAINTED) {
                    throw new IllegalStateException("Too many painted pixels");
                }
                if (before != null && next == null) removed++;
                changes.add(new Delta(cell, next));
            }
            // Net growth of the map is checked against the cap before anything is written.
            if (painted.size() + newlyPainted - removed > MAX_PAINTED) {
                throw new IllegalStateException("Too many painted pixels");
            }
            if (changes.isEmpty()) return false;
            for (Delta delta : changes) {
                if (delta.action() == null) painted.remove(delta.cell());
                else painted.put(delta.cell(), delta.action());
            }
            return true;
        }

        /**
         * Pending change for one cell; a null action means the override is removed.
         */
        private record Delta(long cell, TextureRuleSet.Action action) {
            @Override
            public boolean equals(Object other) {
                return other instanceof Delta that && cell == that.cell && Objects.equals(action, that.action);
            }

            @Override
            public int hashCode() {
                return Long.hashCode(cell) * 31 + Objects.hashCode(action);
            }
        }

        public void forEachPainted(PixelSink sink) {
            Objects.requireNonNull(sink);
            painted.forEach((cell, action) -> sink.pixel(x(cell), y(cell), action));
        }

        /**
         * Rebuilds the overrides as rectangle rules. A run is a maximal same-action span in one
         * row, half-open [from, to). It extends the rectangle of the identical run in the directly
         * preceding row, or else starts a new one. For example, with width 4 and height 2, one
         * action on (1,0), (2,0), (1,1) and (2,1) yields a single rectangle with columns 1 to 3
         * and rows 0 to 2, emitted as u 0.25–0.75 and v 0–1.
         */
        public List<TextureRuleSet.Rule> edits() {
            ArrayList<Rectangle> rectangles = new ArrayList<>();
            Map<Run, Rectangle> previous = Map.of();
            Iterator<Map.Entry<Long, TextureRuleSet.Action>> entries = painted.entrySet().iterator();
            Map.Entry<Long, TextureRuleSet.Action> entry = entries.hasNext() ? entries.next() : null;
            while (entry != null) {
                int row = y(entry.getKey());
                HashMap<Run, Rectangle> current = new HashMap<>();
                while (entry != null && y(entry.getKey()) == row) {
                    int from = x(entry.getKey());
                    int to = from + 1;
                    TextureRuleSet.Action action = entry.getValue();
                    entry = entries.hasNext() ? entries.next() : null;
                    while (entry != null && y(entry.getKey()) == row && x(entry.getKey()) == to
                            && entry.getValue() == action) {
                        to++;
                        entry = entries.hasNext() ? entries.next() : null;
                    }
                    Run run = new Run(from, to, action);
                    Rectangle rectangle = previous.get(run);
                    // previous holds the runs of the last row that had overrides; the bottom check
                    // refuses a match when empty rows lie between, since that rectangle no longer
                    // ends at this row.
                    if (rectangle != null && rectangle.bottom == row) {
                        rectangle.bottom = row + 1;
                    } else {
                        if (rectangles.size() == MAX_REGIONS) throw new IllegalStateException("Too many texture regions");
                        rectangle = new Rectangle(run, row);
                        rectangles.add(rectangle);
                    }
                    current.put(run, rectangle);
                }
                previous = current;
            }

            ArrayList<TextureRuleSet.Rule> result = new ArrayList<>(rectangles.size());
            for (Rectangle rectangle : rectangles) {
                result.add(new TextureRuleSet.Rule(
                        key,
                        rectangle.run.action,
                        (double) rectangle.run.from / width,
                        (double) rectangle.top / height,
                        (double) rectangle.run.to / width,
                        (double) rectangle.bottom / height));
            }
            return List.copyOf(result);
        }

        private TextureRuleSet.Action baseAction(int x, int y) {
            TextureRuleSet.Action action = explicitBaseAction(x, y);
            return action == null ? TextureRuleSet.Action.AUTO : action;
        }

        private TextureRuleSet.Action explicitBaseAction(int x, int y) {
            // An empty baseline means no explicit base action anywhere, and the cache is not
            // touched.
            if (baseline.isEmpty()) return null;
            long cell = cell(x, y);
            TextureRuleSet.Action cached = baselineCache.get(cell);
            // containsKey separates a cached null (no rule covers the pixel) from a cell never
            // looked up.
            if (cached != null || baselineCache.containsKey(cell)) return cached;
            // Rules are tested at the pixel's center in normalized coordinates.
            double u = (x + .5) / width;
            double v = (y + .5) / height;
            TextureRuleSet.Action action = null;
            for (TextureRuleSet.Rule rule : baseline) {
                if (rule.contains(u, v)) {
                    action = rule.action();
                    break;
                }
            }
            // Once the cache is full, further lookups are computed but not stored.
            if (baselineCache.size() < MAX_PAINTED) baselineCache.put(cell, action);
            return action;
        }

        private boolean inside(int x, int y) {
            return x >= 0 && y >= 0 && x < width && y < height;
        }

        /**
         * The index is computed in long so y × width cannot overflow int; x() and y() invert it
         * for in-bounds cells.
         */
        private long cell(int x, int y) {
            return (long) y * width + x;
        }

        private int x(long cell) {
            return (int) (cell % width);
        }

        private int y(long cell) {
            return (int) (cell / width);
        }
    }

    private record Run(int from, int to, TextureRuleSet.Action action) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Run that && from == that.from && to == that.to
                    && Objects.equals(action, that.action);
        }

        @Override
        public int hashCode() {
            return (from * 31 + to) * 31 + Objects.hashCode(action);
        }
    }

    private static final class Rectangle {
        private final Run run;
        private final int top;
        private int bottom;

        private Rectangle(Run run, int top) {
            this.run = run;
            this.top = top;
            bottom = top + 1;
        }
    }

    /**
     * Rasterizes a segment by stepping one unit along its longer axis (major) and rounding the
     * other axis (minor) to the nearest integer. Step 0 is (x0, y0) and step major is (x1, y1).
     */
    private static final class Line {
        private final int x0;
        private final int y0;
        private final int sx;
        private final int sy;
        private final long major;
        private final long minor;
        private final boolean majorX;

        private Line(int x0, int y0, int x1, int y1) {
            this.x0 = x0;
            this.y0 = y0;
            sx = x1 >= x0 ? 1 : -1;
            sy = y1 >= y0 ? 1 : -1;
            long dx = Math.abs((long) x1 - x0);
            long dy = Math.abs((long) y1 - y0);
            majorX = dx >= dy;
            major = Math.max(dx, dy);
            minor = Math.min(dx, dy);
        }

        /**
         * Computes minor × step / major rounded half up. It falls back to BigInteger when minor ×
         * step + major / 2 could overflow a long. For (0,0) to (5,2), steps 0 to 5 give y = 0, 0,
         * 1, 1, 2, 2.
         */
        private long roundedMinor(long step) {
            if (major == 0) return 0;
            if (minor == 0 || step <= (Long.MAX_VALUE - major / 2) / minor) {
                return (minor * step + major / 2) / major;
            }
            return BigInteger.valueOf(minor)
                    .multiply(BigInteger.valueOf(step))
                    .add(BigInteger.valueOf(major / 2))
                    .divide(BigInteger.valueOf(major))
                    .longValueExact();
        }

        private int x(long step) {
            return (int) (x0 + sx * (majorX ? step : roundedMinor(step)));
        }

        private int y(long step) {
            return (int) (y0 + sy * (majorX ? roundedMinor(step) : step));
        }

        private long minorPosition(long step) {
            return majorX ? y(step) : x(step);
        }

        /**
         * Negates the minor coordinate when the minor axis runs backwards, so the value never
         * decreases as step grows, which the binary search in lowerBound relies on.
         */
        private long monotonicMinor(long step) {
            return (majorX ? sy : sx) > 0 ? minorPosition(step) : -minorPosition(step);
        }

        /**
         * Smallest step whose major coordinate is inside the texture; for example, x0 = -3 moving
         * right gives step 3, landing on x = 0.
         */
        private long majorFirst(int width, int height) {
            long start = majorX ? x0 : y0;
            long end = (majorX ? width : height) - 1L;
            int direction = majorX ? sx : sy;
            return Math.max(0L, direction > 0 ? -start : start - end);
        }

        /**
         * Largest step whose major coordinate is inside the texture, capped at the segment's end.
         */
        private long majorLast(int width, int height) {
            long start = majorX ? x0 : y0;
            long end = (majorX ? width : height) - 1L;
            int direction = majorX ? sx : sy;
            return Math.min(major, direction > 0 ? end - start : start);
        }

        /**
         * Binary search for the first step in [from, to) whose monotonic minor is at least value,
         * returning to if none is; + binds tighter than >>>, so the midpoint is (from + to) >>> 1.
         */
        private long lowerBound(long from, long to, long value) {
            while (from < to) {
                long middle = from + to >>> 1;
                if (monotonicMinor(middle) < value) from = middle + 1L;
                else to = middle;
            }
            return from;
        }

        /**
         * Within the major-clipped range, finds the first step whose minor coordinate has entered
         * [0, edge]; when that range is empty it returns a value above last, making the stroke
         * empty.
         */
        private long first(int width, int height) {
            long major = majorFirst(width, height);
            long last = majorLast(width, height);
            if (major > last) return major;
            long edge = (majorX ? height : width) - 1L;
            long minimum = (majorX ? sy : sx) > 0 ? 0L : -edge;
            return lowerBound(major, last + 1L, minimum);
        }

        /**
         * Finds the last step whose minor coordinate is still within [0, edge], as one before the
         * first step past maximum.
         */
        private long last(int width, int height) {
            long major = majorFirst(width, height);
            long last = majorLast(width, height);
            if (major > last) return last;
            long edge = (majorX ? height : width) - 1L;
            long maximum = (majorX ? sy : sx) > 0 ? edge : 0L;
            return lowerBound(major, last + 1L, maximum + 1L) - 1L;
        }

        /**
         * Recovers the only step that could reach (x, y) from its major coordinate, then confirms
         * that the step lies in the clipped range and rasterizes to exactly that pixel.
         */
        private boolean contains(int x, int y, long first, long last) {
            long step = majorX ? ((long) x - x0) * sx : ((long) y - y0) * sy;
            return step >= first && step <= last && x(step) == x && y(step) == y;
        }
    }
}

/*
 * Keeps blood on a model attached to the same texel after the model's cell layout is rebuilt. Each
 * painted cell is remembered as an anchor holding either a face key unique in the face list or,
 * failing that, the exact layout object it came from. lay first resolves every previous anchor
 * against the new layout, then lets ModelWounds add new stains around those retained pixels.
 * Finally it refreshes or appends anchors and returns them as a snapshot to pass into the next
 * call. FaceIndex and Range turn a face and texel into a cell index, by binary search where a
 * face's cells are contiguous and in increasing order.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class ModelBloodAnchors {
    private ModelBloodAnchors() {
    }

    /**
     * own is the colour recorded as the anchor's own layer colour, and mixed stays true once it is
     * set, because the update in lay ORs the old flag with the new one.
     */
    public record Anchor(
            Object faceKey,
            List<ModelBloodPattern.Cell> sourceLayout,
            ModelBloodPattern.Cell cell,
            int color,
            int strength,
            long depositedAt,
            int own,
            boolean mixed
    ) {
        /**
         * A fresh anchor counts its own colour as its layer colour and is not mixed.
         */
        public Anchor(
                Object faceKey,
                List<ModelBloodPattern.Cell> sourceLayout,
                ModelBloodPattern.Cell cell,
                int color,
                int strength,
                long depositedAt
        ) {
            this(faceKey, sourceLayout, cell, color, strength, depositedAt, color, false);
        }

        /**
         * Leaves the deposit time at 0.
         */
        public Anchor(
                Object faceKey,
                List<ModelBloodPattern.Cell> sourceLayout,
                ModelBloodPattern.Cell cell,
                int color,
                int strength
        ) {
            this(faceKey, sourceLayout, cell, color, strength, 0L);
        }
    }

    public record Snapshot(BloodStains stains, List<Anchor> anchors) {
        /**
         * List.copyOf freezes the anchors, so the list lay keeps mutating cannot change a snapshot
         * after it is returned.
         */
        public Snapshot {
            anchors = List.copyOf(anchors);
        }
    }

    /**
     * layers stays null unless at least one pixel is mixed; otherwise it holds one grouping colour
     * for each painted pixel, which ModelBloodBlend can use to split layers.
     */
    public record Result(ModelWounds.Laid visible, Snapshot snapshot, int[] layers) {
        public Result(ModelWounds.Laid visible, Snapshot snapshot) {
            this(visible, snapshot, null);
        }
    }

    public static Result lay(
            List<ModelBloodPattern.Cell> layout,
            BloodStains stains,
            ModelWounds.Surface surface,
            List<?> faceKeys,
            Snapshot previous
    ) {
        FaceIndex index = new FaceIndex(layout, faceKeys);
        ArrayList<ModelBloodPattern.Painted> visible = new ArrayList<>();
        BitSet occupied = new BitSet(layout.size());
        // Every earlier anchor is carried forward, including those that no longer resolve, so a
        // texel can reappear when a later layout contains it again.
        ArrayList<Anchor> anchors = previous == null ? new ArrayList<>() : new ArrayList<>(previous.anchors());
        int known = previous == null ? 0 : previous.anchors().size();
        // These arrays are indexed by visible position, which never exceeds the anchor index, so
        // known entries always suffice.
        int[] cells = new int[known];
        int[] source = new int[known];
        int[] own = new int[known];
        int[] marks = new int[known];

        for (int k = 0; k < known; k++) {
            Anchor anchor = previous.anchors().get(k);
            int at = index.find(anchor);
            // The first anchor to claim a cell keeps it, and later anchors that resolve to the
            // same cell are dropped from this frame.
            if (at < 0 || occupied.get(at)) {
                continue;
            }
            occupied.set(at);
            int shown = visible.size();
            cells[shown] = at;
            source[shown] = k;
            own[shown] = anchor.own();
            // MIN_VALUE marks an anchor already known to be mixed, and -1 marks one that is not.
            marks[shown] = anchor.mixed() ? Integer.MIN_VALUE : -1;
            visible.add(new ModelBloodPattern.Painted(
                    layout.get(at), anchor.color(), anchor.strength(), anchor.depositedAt()
            ));
        }

        int retained = visible.size();
        ModelWounds.Laid from = previous == null
                ? null
                : new ModelWounds.Laid(previous.stains(), occupied, List.copyOf(visible), Arrays.copyOf(marks, retained));
        // With no cells to paint, the snapshot records the previous stains rather than the new
        // ones.
        BloodStains processed = layout.isEmpty()
                ? (previous == null ? BloodStains.EMPTY : previous.stains())
                : stains;
        // An empty layout resolves no anchors, so this branch yields an empty Laid.
        ModelWounds.Laid laid = layout.isEmpty()
                ? new ModelWounds.Laid(processed, occupied, List.copyOf(visible))
                : ModelWounds.runTogether(
                layout,
                surface,
                ModelWounds.lay(layout, stains, surface, from, cells, own),
                retained,
                own
        );

        int[] layers = null;
        for (int at = 0; at < laid.painted().size(); at++) {
            ModelBloodPattern.Painted pixel = laid.painted().get(at);
            boolean mixed;
            int first;
            // The loop relies on ModelWounds keeping the retained pixels first and in their
            // original order. from is non-null here because retained is above zero only when a
            // previous snapshot exists.
            if (at < retained) {
                Anchor anchor = anchors.get(source[at]);
                // The reference test detects a retained pixel that ModelWounds replaced, and only
                // then is the anchor rebuilt with the new colour, strength and time.
                if (pixel != from.painted().get(at)) {
                    anchors.set(source[at], anchor = new Anchor(
                            anchor.faceKey(),
                            anchor.sourceLayout(),
                            anchor.cell(),
                            pixel.color(),
                            pixel.strength(),
                            pixel.depositedAt(),
                            anchor.own(),
                            anchor.mixed() || ModelWounds.mixed(laid.marks()[at])
                    ));
                }
                mixed = anchor.mixed();
                first = anchor.own();
            } else {
                ModelBloodPattern.Cell cell = pixel.cell();
                Object key = index.uniqueKey(cell.face());
                mixed = ModelWounds.mixed(laid.marks()[at]);
                first = ModelWounds.own(laid, at);
                anchors.add(new Anchor(
                        key,
                        key == null ? layout : null,
                        cell,
                        pixel.color(),
                        pixel.strength(),
                        pixel.depositedAt(),
                        first,
                        mixed
                ));
            }
            // The array is created lazily at the first mixed pixel, and the earlier entries are
            // back-filled with their plain colours.
            if (mixed && layers == null) {
                layers = new int[laid.painted().size()];
                for (int before = 0; before < at; before++) {
                    layers[before] = laid.painted().get(before).color();
                }
            }
            if (layers != null) {
                // A mixed pixel is grouped under its first colour and any other pixel under its
                // current colour.
                layers[at] = mixed ? first : pixel.color();
            }
        }
        return new Result(laid, new Snapshot(processed, anchors), layers);
    }

    /**
     * Maps anchors to cell indices in one layout, built once per lay call.
     */
    private static final class FaceIndex {
        private final List<ModelBloodPattern.Cell> layout;
        private final List<?> faceKeys;
        private final Map<Object, Integer> keyCounts = new HashMap<>();
        /**
         * Keys that occur more than once are left out, so an anchor keyed by a duplicated key
         * never resolves.
         */
        private final Map<Object, Integer> uniqueFaces = new HashMap<>();
        private final Map<Integer, Range> ranges = new HashMap<>();
        private int nextFragment;

        FaceIndex(List<ModelBloodPattern.Cell> layout, List<?> faceKeys) {
            this.layout = layout;
            this.faceKeys = faceKeys;
            for (Object key : faceKeys) {
                if (key != null) {
                    keyCounts.merge(key, 1, Integer::sum);
                }
            }
            for (int face = 0; face < faceKeys.size(); face++) {
                Object key = faceKeys.get(face);
                if (key != null && keyCounts.get(key) == 1) {
                    uniqueFaces.put(key, face);
                }
            }
            if (layout instanceof ModelBloodLayout captured) {
                // Each callback is one fragment, numbered in order, and fragments of the same face
                // extend a single Range.
                captured.forEachFace((start, end, face, width, height, firstPixel, lastPixel) -> {
                    int fragment = nextFragment++;
                    Range range = ranges.get(face);
                    if (range == null) {
                        ranges.put(face, new Range(start, end, width, height, lastPixel, fragment));
                    } else {
                        range.addFace(start, end, width, height, firstPixel, lastPixel, fragment);
                    }
                });
                return;
            }
            // Without fragment data, cells are scanned one by one into ranges per face.
            for (int at = 0; at < layout.size(); at++) {
                ModelBloodPattern.Cell cell = layout.get(at);
                Range range = ranges.get(cell.face());
                if (range == null) {
                    ranges.put(cell.face(), new Range(at, cell));
                } else {
                    range.add(at, cell);
                }
            }
        }

        Object uniqueKey(int face) {
            if (face < 0 || face >= faceKeys.size()) {
                return null;
            }
            Object key = faceKeys.get(face);
            return key != null && keyCounts.get(key) == 1 ? key : null;
        }

        int find(Anchor anchor) {
            int face;
            if (anchor.faceKey() == null) {
                // The reference comparison means a keyless anchor matches only the very layout
                // object it was recorded against.
                if (anchor.sourceLayout() != layout) {
                    return -1;
                }
                face = anchor.cell().face();
            } else {
                Integer target = uniqueFaces.get(anchor.faceKey());
                if (target == null) {
                    return -1;
                }
                face = target;
            }

            Range range = ranges.get(face);
            if (range == null) {
                return -1;
            }
            ModelBloodPattern.Cell old = anchor.cell();
            // A face whose texture size changed cannot map old texels, so the anchor is dropped.
            if (range.width != old.width() || range.height != old.height()) {
                return -1;
            }
            // Texels are ordered row-major: u 1, v 2 at width 4 gives pixel 9.
            int pixel = old.v() * old.width() + old.u();
            if (range.ordered) {
                if (layout instanceof ModelBloodLayout captured) {
                    return captured.pixelIndex(range.firstFragment, range.lastFragment, pixel);
                }
                int low = range.start;
                int high = range.end;
                while (low <= high) {
                    int middle = (low + high) >>> 1;
                    ModelBloodPattern.Cell candidate = layout.get(middle);
                    int current = candidate.v() * candidate.width() + candidate.u();
                    if (current < pixel) {
                        low = middle + 1;
                    } else if (current > pixel) {
                        high = middle - 1;
                    } else {
                        return middle;
                    }
                }
                return -1;
            }
            // An unordered range may span cells of other faces, so each candidate's face and size
            // are checked too.
            for (int at = range.start; at <= range.end; at++) {
                ModelBloodPattern.Cell candidate = layout.get(at);
                if (candidate.face() == face
                        && candidate.u() == old.u()
                        && candidate.v() == old.v()
                        && candidate.width() == old.width()
                        && candidate.height() == old.height()) {
                    return at;
                }
            }
            return -1;
        }
    }

    /**
     * The span of layout indices for one face, inclusive at both ends. ordered stays true only
     * while each new piece follows on directly, keeps the same size and starts after the last
     * pixel.
     */
    private static final class Range {
        final int start;
        final int width;
        final int height;
        final int firstFragment;
        int end;
        int lastPixel;
        int lastFragment;
        boolean ordered = true;

        Range(int start, int end, int width, int height, int lastPixel, int fragment) {
            this.start = start;
            // Fragment ends arrive exclusive and are stored inclusive.
            this.end = end - 1;
            this.width = width;
            this.height = height;
            this.lastPixel = lastPixel;
            this.lastFragment = fragment;
            this.firstFragment = fragment;
        }

        Range(int at, ModelBloodPattern.Cell cell) {
            this.end = at;
            this.start = at;
            this.width = cell.width();
            this.height = cell.height();
            this.lastPixel = cell.v() * width + cell.u();
            // Fragment numbers of -1 are never read, because find uses them only when the layout
            // is a ModelBloodLayout.
            this.lastFragment = -1;
            this.firstFragment = -1;
        }

        void add(int at, ModelBloodPattern.Cell cell) {
            int pixel = cell.v() * cell.width() + cell.u();
            // Any gap, size change or non-increasing pixel rules out binary search for this face.
            if (at != end + 1 || cell.width() != width || cell.height() != height || pixel <= lastPixel) {
                ordered = false;
            }
            end = at;
            lastPixel = pixel;
        }

        void addFace(int start, int end, int width, int height, int firstPixel, int lastPixel, int fragment) {
            if (start != this.end + 1 || width != this.width || height != this.height || firstPixel <= this.lastPixel) {
                ordered = false;
            }
            this.end = end - 1;
            this.lastPixel = lastPixel;
            this.lastFragment = fragment;
        }
    }
}

/*
 * Maps a flat index onto the visible texel cells of a sequence of model faces, and maps cells back
 * to that index. The Builder records each face either as dense, with a null visible array meaning
 * every width×height cell counts, or as a sorted array of row-major pixel indices v*width+u. It
 * drops faces that have no visible cell. The constructor turns the face counts into prefix sums in
 * ends. get and pixelIndex binary-search those sums, indexOfCell scans the faces in order, and
 * forEachCell and forEachFace walk them in the same order, so all of them agree on one numbering.
 */
package dev.pridaria.flow.geometry;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

/**
 * The target's visible drawing cells: a dense face contributes every cell in
 * order, while a sparse face keeps its sorted visible pixel indices. Visibility
 * is evaluated once while building.
 */
public final class ModelBloodLayout extends AbstractList<ModelBloodPattern.Cell> implements RandomAccess {
    private final List<Face> faces;

    /**
     * Running totals of face cell counts, so ends[i] is one past the last flat index of face i;
     * counts 4 and 6 give {4, 10}. Every added face has at least one cell, so the values strictly
     * increase, which the binary searches in get and pixelIndex rely on.
     */
    private final int[] ends;

    private final int size;

    @FunctionalInterface
    public interface Visibility {
        boolean test(int u, int v);
    }

    @FunctionalInterface
    public interface CellConsumer {
        void accept(int index, int face, int u, int v, int width, int height);
    }

    @FunctionalInterface
    public interface FaceConsumer {
        void accept(int start, int end, int face, int width, int height, int firstVisible, int lastVisible);
    }

    /**
     * visible is null when every cell of the face is visible; otherwise it holds count ascending
     * row-major pixel indices.
     */
    private record Face(int id, int width, int height, int count, int[] visible) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Face that
                && id == that.id
                && width == that.width
                && height == that.height
                && count == that.count
                && Objects.equals(visible, that.visible);
        }

        @Override
        public int hashCode() {
            return (((id * 31 + width) * 31 + height) * 31 + count) * 31 + Objects.hashCode(visible);
        }
    }

    private ModelBloodLayout(List<Face> faces) {
        this.faces = List.copyOf(faces);
        ends = new int[faces.size()];

        int total = 0;
        for (int i = 0; i < faces.size(); i++) {
            // addExact throws ArithmeticException instead of wrapping when the total passes
            // Integer.MAX_VALUE.
            total = Math.addExact(total, faces.get(i).count());
            ends[i] = total;
        }
        size = total;
    }

    @Override
    public int size() {
        return size;
    }

    /** Rough estimate of the bytes this layout retains. */
    public long retainedBytes() {
        long bytes = 128L + 64L * faces.size();
        for (Face face : faces) {
            if (face.visible() != null) {
                // Each visible array is estimated as a 24-byte header plus 4 bytes per int,
                // rounded up to a multiple of 8; 10 ints give 64.
                bytes += (24L + 4L * face.visible().length + 7L) / 8L * 8L;
            }
        }
        return bytes;
    }

    @Override
    public ModelBloodPattern.Cell get(int index) {
        Objects.checkIndex(index, size);

        // Searching for index + 1 finds the first face whose end lies past index. With ends {4,
        // 10}, index 3 hits 4 exactly and lands on face 0, while index 4 misses with result -2,
        // whose insertion point 1 is face 1.
        int faceIndex = Arrays.binarySearch(ends, index + 1);

        if (faceIndex < 0) {
            faceIndex = -faceIndex - 1;
        }
        Face face = faces.get(faceIndex);
        int local = index - (faceIndex == 0 ? 0 : ends[faceIndex - 1]);
        int pixel = face.visible() == null
            ? local
            : face.visible()[local];
        // Row-major decode: pixel 13 on a face of width 5 gives u 3 and v 2.
        return new ModelBloodPattern.Cell(face.id(), pixel % face.width(), pixel / face.width(), face.width(), face.height());
    }

    /**
     * The linear visible index of {@code pixel} among the faces
     * {@code firstFragment..lastFragment}, or -1 when it is not visible there.
     */
    int pixelIndex(int firstFragment, int lastFragment, int pixel) {
        Objects.checkIndex(firstFragment, faces.size());
        Objects.checkIndex(lastFragment, faces.size());
        // Binary search over whole faces by their first and last visible pixel. This finds the
        // right face only when the faces in the range cover increasing, non-overlapping pixel
        // ranges.
        int low = firstFragment;
        int high = lastFragment;
        while (low <= high) {
            int middle = low + high >>> 1;
            Face face = faces.get(middle);
            int[] visible = face.visible();

            int first = visible == null
                ? 0
                : visible[0];
            int last = visible == null
                ? face.count() - 1
                : visible[face.count() - 1];
            if (pixel < first) {
                high = middle - 1;
                continue;
            }
            if (pixel > last) {
                low = middle + 1;
                continue;
            }
            int local = visible == null
                ? pixel
                : Arrays.binarySearch(visible, pixel);
            // A pixel inside a face's range but hidden there yields -1 at once; the other faces
            // are not tried.
            return local < 0
                ? -1
                : (middle == 0
                    ? 0
                    : ends[middle - 1]) + local;
        }
        return -1;
    }

    public int indexOfCell(ModelBloodPattern.Cell cell) {
        int pixel = cell.v() * cell.width() + cell.u();
        if (cell.u() < 0 || cell.v() < 0 || cell.u() >= cell.width() || cell.v() >= cell.height()) {
            return -1;
        }

        int start = 0;
        for (Face face : faces) {
            // A face matches on id and size together. The scan continues past a matching face that
            // hides the pixel, so a later face with the same id and size can still hold it.
            if (face.id() == cell.face() && face.width() == cell.width() && face.height() == cell.height()) {
                int[] visible = face.visible();
                int local = visible == null
                    ? pixel < face.count() ? pixel : -1
                    : Arrays.binarySearch(visible, pixel);
                if (local >= 0) {
                    return start + local;
                }
            }
            start += face.count();
        }
        return -1;
    }

    public void forEachCell(CellConsumer consumer) {
        Objects.requireNonNull(consumer);

        int index = 0;
        for (Face face : faces) {
            int width = face.width();

            int height = face.height();
            for (int local = 0; local < face.count(); local++) {
                int pixel = face.visible() == null
                    ? local
                    : face.visible()[local];

                consumer.accept(index++, face.id(), pixel % width, pixel / width, width, height);
            }
        }
    }

    public void forEachFace(FaceConsumer consumer) {
        Objects.requireNonNull(consumer);

        int start = 0;
        for (Face face : faces) {
            int end = start + face.count();

            // end is exclusive; firstVisible and lastVisible are row-major pixel indices, which
            // are 0 and count-1 for a dense face.
            consumer.accept(
                start,
                end,
                face.id(),
                face.width(),
                face.height(),
                face.visible() == null
                    ? 0
                    : face.visible()[0],
                face.visible() == null
                    ? face.count() - 1
                    : face.visible()[face.count() - 1]
            );
            start = end;
        }
    }

    public static final class Builder {
        private final List<Face> faces = new ArrayList<>();

        public void addDenseFace(int id, int width, int height) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid face size");
            }
            faces.add(new Face(id, width, height, Math.multiplyExact(width, height), null));
        }

        public void addFace(int id, int width, int height, Visibility visibility) {
            if (width <= 0 || height <= 0) {
                throw new IllegalArgumentException("Invalid face size");
            }
            int[] pixels = new int[Math.multiplyExact(width, height)];

            int count = 0;
            for (int v = 0; v < height; v++) {
                for (int u = 0; u < width; u++) {
                    if (visibility.test(u, v)) {
                        // The row-major scan leaves the indices sorted, which the binary searches
                        // need; visibility is tested exactly once per cell, here.
                        pixels[count++] = v * width + u;
                    }
                }
            }
            // A face with no visible cell is skipped, so no face has count 0. A fully visible face
            // is stored like a dense one, with a null array.
            if (count > 0) {
                faces.add(new Face(
                    id,
                    width,
                    height,
                    count,
                    count == pixels.length
                        ? null
                        : Arrays.copyOf(pixels, count)
                ));
            }
        }

        public ModelBloodLayout build() {
            return new ModelBloodLayout(faces);
        }
    }
}

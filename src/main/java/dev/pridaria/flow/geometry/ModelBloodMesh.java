package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** A blood pattern as quads over the face cells of a block model. */
public final class ModelBloodMesh {
    /**
     * One quad: the texel at its corner and how many cells it covers.
     * {@code depositedAt} is the tick the blood was deposited at, read by the
     * drying and fading looks; the short constructor leaves it 0.
     */
    public record Quad(ModelBloodPattern.Cell cell, int spanU, int spanV, int color, int strength, long depositedAt) {
        /**
         * Quads from this constructor count as deposited at tick 0.
         */
        public Quad(ModelBloodPattern.Cell cell, int spanU, int spanV, int color, int strength) {
            this(cell, spanU, spanV, color, strength, 0L);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Quad that
                && Objects.equals(cell, that.cell)
                && spanU == that.spanU
                && spanV == that.spanV
                && color == that.color
                && strength == that.strength
                && depositedAt == that.depositedAt;
        }

        @Override
        public int hashCode() {
            return ((((Objects.hashCode(cell) * 31 + spanU) * 31 + spanV) * 31 + color) * 31 + strength) * 31
                + (int) (depositedAt ^ depositedAt >>> 32);
        }
    }

    /** One pattern as single-pixel quads and as merged quads. */
    public record Pattern(List<Quad> pixels, List<Quad> merged) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Pattern that
                && Objects.equals(pixels, that.pixels)
                && Objects.equals(merged, that.merged);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(pixels) * 31 + Objects.hashCode(merged);
        }
    }

    private ModelBloodMesh() {}

    /** A merge group: quads merge only within one face, color, 16-cell tile, deposit time and thickness. */
    private record Layer(int face, int width, int height, int color, int tileU, int tileV, long depositedAt, int thick) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Layer that
                && face == that.face
                && width == that.width
                && height == that.height
                && color == that.color
                && tileU == that.tileU
                && tileV == that.tileV
                && depositedAt == that.depositedAt
                && thick == that.thick;
        }

        @Override
        public int hashCode() {
            return ((((((face * 31 + width) * 31 + height) * 31 + color) * 31 + tileU) * 31 + tileV) * 31
                + (int) (depositedAt ^ depositedAt >>> 32)) * 31 + thick;
        }
    }

    /** Whether a quad's four corners form a parallelogram, within 1e-5 per axis. */
    public static boolean affine(float[] quad) {
        for (int axis = 0; axis < 3; axis++) {
            // Corners p0..p3 sit at offsets 0, 3, 6 and 9. When p0 - p1 + p2 - p3 is near zero, p0
            // + p2 = p1 + p3, so the diagonals share a midpoint.
            if (Math.abs((quad[axis] - quad[axis + 3]) + (quad[axis + 6] - quad[axis + 9])) > 1.0e-5d) {
                return false;
            }
        }
        return true;
    }

    /** Builds the single-pixel and the merged quads of a painted pattern. */
    public static Pattern build(List<ModelBloodPattern.Painted> pixels) {
        ArrayList<Quad> singles = new ArrayList<>(pixels.size());
        for (ModelBloodPattern.Painted pixel : pixels) {
            singles.add(new Quad(pixel.cell(), 1, 1, pixel.color(), pixel.strength(), pixel.depositedAt()));
        }
        // The merge takes the same quads as the pixel list, so both views describe the same cells.
        return new Pattern(List.copyOf(singles), merge(singles));
    }

    /**
     * Merges single quads into rectangles per {@link Layer}. Strengths above 255
     * are kept as the merged quad's strength; others are capped at 255 per cell
     * and the rectangle carries its coverage.
     */
    public static List<Quad> merge(List<Quad> singles) {
        // LinkedHashMap keeps groups in first-seen order, so the output order follows the input.
        LinkedHashMap<Layer, Map<Long, Integer>> layers = new LinkedHashMap<>();

        for (Quad pixel : singles) {
            ModelBloodPattern.Cell c = pixel.cell();

            // Strengths above 255 form their own groups and pass through unchanged; the rest feed
            // the mask.
            int thick = pixel.strength() > 255
                ? pixel.strength()
                : 0;
            // Cells in different 16-cell tiles, deposit times or thicknesses never merge, so each
            // merged quad keeps a single depositedAt for drying. Within a group, a repeated cell
            // keeps the last strength.
            layers.computeIfAbsent(new Layer(c.face(), c.width(), c.height(), pixel.color(), c.u() / 16, c.v() / 16, pixel.depositedAt(), thick), ignored -> new HashMap<>())
                .put(PuddleMask.key(c.u(), c.v()), Math.min(255, pixel.strength()));
        }

        ArrayList<Quad> merged = new ArrayList<>();
        layers.forEach(
            (layer, values) -> {
                for (PuddleMask.Rect rect : PuddleMask.of(values).rectangles()) {
                    // Rectangle x maps to u and z maps to v; the spans are max minus min.
                    merged.add(
                        new Quad(
                            new ModelBloodPattern.Cell(layer.face, rect.minX(), rect.minZ(), layer.width, layer.height),
                            rect.maxX() - rect.minX(),
                            rect.maxZ() - rect.minZ(),
                            layer.color,
                            layer.thick > 0
                                ? layer.thick
                                : rect.coverage(),
                            layer.depositedAt
                        )
                    );
                }
            }
        );
        return List.copyOf(merged);
    }
}

package dev.pridaria.flow.geometry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import org.joml.Vector3f;

/**
 * Retained planar stations for a dynamic model grime revision.
 *
 * <p>A face keeps its anchor while its owner key and its size stay the same. Owner keys that occur
 * more than once have no anchor.</p>
 */
public final class GrimeSurfaceAnchors {
    /**
     * Caps both the owner list (longer lists give no surface) and the number of persistent
     * stations kept across calls.
     */
    private static final int MAX_FACES = 8192;

    /**
     * The key includes the face size, so a face whose size changes misses the map and gets a fresh
     * station from the source.
     */
    private record Stable(Object key, int width, int height) {}

    private final Map<Object, ModelBloodSurface.ReferenceFace> faces = new HashMap<>();
    private double width;
    private double height;
    private boolean dimensions;

    /**
     * Builds a surface from retained stations, asking {@code source} only for faces that have none.
     * Returns null when the cells do not fit the owner keys or the source cannot supply a face.
     */
    public ModelWounds.Surface surface(
            List<ModelBloodPattern.Cell> cells,
            List<?> ownerKeys,
            Supplier<ModelWounds.Surface> source) {
        if (ownerKeys.size() > MAX_FACES) return null;
        // Only owners that occur exactly once may keep a persistent station.
        HashMap<Object, Integer> occurrences = new HashMap<>();
        // Null owners are never counted, so they never get a persistent key.
        for (Object key : ownerKeys) if (key != null) occurrences.merge(key, 1, Integer::sum);

        int[] widths = new int[ownerKeys.size()];
        int[] heights = new int[ownerKeys.size()];
        // A one-element array lets the lambda accumulate the result. With &=, every face is still
        // recorded after the first failure.
        boolean[] shape = {true};
        if (cells instanceof ModelBloodLayout layout) {
            layout.forEachFace((sequentialStart, sequentialEnd, face, faceWidth, faceHeight, first, end) ->
                    shape[0] &= dimensions(face, faceWidth, faceHeight, widths, heights));
        } else {
            for (ModelBloodPattern.Cell cell : cells) {
                if (!dimensions(cell.face(), cell.width(), cell.height(), widths, heights)) return null;
            }
        }
        if (!shape[0]) return null;

        // A separate reference array lets duplicate owners take part in this frame without
        // becoming persistent. Only uniquely owned new stations are added to the map after the scan.
        ModelBloodSurface.ReferenceFace[] visible = new ModelBloodSurface.ReferenceFace[ownerKeys.size()];
        HashMap<Object, ModelBloodSurface.ReferenceFace> retained = new HashMap<>();
        ModelWounds.Surface heavy = null;

        for (int face = 0; face < ownerKeys.size(); face++) {
            // A face no cell refers to keeps size zero and gets no station. Sampling only reaches
            // faces that cells name.
            if (widths[face] <= 0 || heights[face] <= 0) continue;
            Object owner = ownerKeys.get(face);
            Object key = owner == null || occurrences.get(owner) != 1
                    ? null : new Stable(owner, widths[face], heights[face]);
            ModelBloodSurface.ReferenceFace station = key == null ? null : faces.get(key);
            if (station == null) {
                // The source is asked at most once per call, and only when some face has no
                // retained station.
                if (heavy == null) heavy = source.get();
                // Without a reference face from the source there is no surface at all.
                if (!(heavy instanceof ModelBloodSurface owned)) return null;
                station = owned.referenceFace(face);
                if (station == null) return null;
                // Stations beyond the cap are still used for this surface but are not kept for
                // later calls.
                if (key != null && faces.size() + retained.size() < MAX_FACES) retained.put(key, station);
            }
            visible[face] = station;
        }

        // Width and height come from the first source surface and stay fixed for the life of this
        // object. Later calls do not refresh them.
        if (!dimensions) {
            if (heavy == null) heavy = source.get();
            if (!(heavy instanceof ModelBloodSurface)) return null;
            width = heavy.width();
            height = heavy.height();
            dimensions = true;
        }
        // The map is updated only after the whole scan succeeds. A call that returns null partway
        // leaves the persistent stations unchanged.
        faces.putAll(retained);

        return new ModelWounds.Surface() {
            private final Vector3f point = new Vector3f();
            private final double[] center = new double[2];
            private final double[] polygon = new double[16];
            private final double[] clipScratch = new double[16];
            private int cached = -1;
            private double y;

            private void sample(int index) {
                // The cache lets x, y, z and ny for the same index share one position call. The
                // scratch arrays are per surface, so one surface must not be sampled from several
                // threads at once.
                if (cached == index) return;
                ModelBloodPattern.Cell cell = cells.get(index);
                visible[cell.face()].position(
                        cell.u(), cell.v(), cell.width(), cell.height(),
                        point, center, polygon, clipScratch);
                y = visible[cell.face()].up();
                cached = index;
            }

            @Override public double x(int index) { sample(index); return point.x; }
            @Override public double y(int index) { sample(index); return point.y; }
            @Override public double z(int index) { sample(index); return point.z; }
            // The normal has only a y component, taken from the face's up value.
            @Override public double nx(int index) { return 0.0; }
            @Override public double ny(int index) { sample(index); return y; }
            @Override public double nz(int index) { return 0.0; }
            @Override public double width() { return GrimeSurfaceAnchors.this.width; }
            @Override public double height() { return GrimeSurfaceAnchors.this.height; }
        };
    }

    private static boolean dimensions(int face, int width, int height, int[] widths, int[] heights) {
        if (face < 0 || face >= widths.length || width <= 0 || height <= 0) return false;
        // Sizes are always positive, so a zero width means the face has not been seen yet. A face
        // seen again must have the same size.
        if (widths[face] != 0 && (widths[face] != width || heights[face] != height)) return false;
        widths[face] = width;
        heights[face] = height;
        return true;
    }

    /** Estimated heap retained by the face reference stations. */
    public long retainedBytes() { return 256L + 640L * faces.size(); }

    /** Count of persistent stations. */
    int faceCount() { return faces.size(); }
}

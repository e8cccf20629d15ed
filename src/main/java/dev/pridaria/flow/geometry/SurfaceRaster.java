/*
 * Turns decal geometry into sparse coverage masks, one per plane, by sampling an image. rasterize
 * picks one of three paths from the bounds' frame: wrapped floor polygons for the top face, wall
 * polygons for side faces, and projected rectangles otherwise. Each path converts polygons into 2D
 * vertices in a plane's u/v axes and passes them to a Builder. The Builder visits cell centres on
 * a 1/16 grid, finds each centre's texture coordinate, samples the Image and keeps the strongest
 * value per cell. build turns each non-empty plane map into a PuddleMask, and sameCoverage
 * compares two such results.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Rasterizes surface geometry into per-plane coverage masks. */
public final class SurfaceRaster {
    /**
     * The height is stored as a fixed-point long scaled by one million, so nearly equal doubles
     * map to the same key; for example 2.0000001 and 2.0000004 both round to 2000000.
     */
    public record Plane(SurfaceFrame frame, long coordinate) {
        private static final double PRECISION = 1_000_000D;

        public static Plane at(SurfaceFrame frame, double coordinate) {
            return new Plane(frame, Math.round(coordinate * PRECISION));
        }

        public double height() {
            return coordinate / PRECISION;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Plane that && (frame == that.frame || frame != null && frame.equals(that.frame)) && coordinate == that.coordinate;
        }

        @Override
        public int hashCode() {
            return (frame == null ? 0 : frame.hashCode()) * 31 + Long.hashCode(coordinate);
        }
    }

    /**
     * a and b are positions along the plane's u and v axes, while u and v are texture coordinates.
     * Equality compares raw bits, so NaN equals NaN but 0.0 differs from -0.0.
     */
    public record Vertex(double a, double b, double u, double v) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Vertex that && Double.doubleToLongBits(a) == Double.doubleToLongBits(that.a)
                    && Double.doubleToLongBits(b) == Double.doubleToLongBits(that.b)
                    && Double.doubleToLongBits(u) == Double.doubleToLongBits(that.u)
                    && Double.doubleToLongBits(v) == Double.doubleToLongBits(that.v);
        }

        @Override
        public int hashCode() {
            return ((Double.hashCode(a) * 31 + Double.hashCode(b)) * 31 + Double.hashCode(u)) * 31 + Double.hashCode(v);
        }
    }

    @FunctionalInterface
    public interface Mapping {
        UV at(double a, double b);
    }

    public record UV(double u, double v) {
        @Override
        public boolean equals(Object other) {
            return other instanceof UV that && Double.doubleToLongBits(u) == Double.doubleToLongBits(that.u)
                    && Double.doubleToLongBits(v) == Double.doubleToLongBits(that.v);
        }

        @Override
        public int hashCode() {
            return Double.hashCode(u) * 31 + Double.hashCode(v);
        }
    }

    /**
     * Pixels are stored row-major. In smooth mode, per-pixel coverage is computed once here and
     * reused by every bilinear sample.
     */
    public static final class Image {
        private final int[] abgr;
        private final int width;
        private final int height;
        private final boolean smooth;
        private final int[] coverage;

        public Image(int[] abgr, int width, int height, boolean smooth) {
            if (width <= 0 || height <= 0 || abgr.length != width * height) throw new IllegalArgumentException("Invalid image");
            this.abgr = abgr;
            this.width = width;
            this.height = height;
            this.smooth = smooth;
            coverage = smooth ? new int[abgr.length] : null;
            if (smooth) for (int i = 0; i < abgr.length; i++) coverage[i] = BloodPigment.surfaceCoverage(abgr[i]);
        }

        public Image(int[] abgr, int width, int height) {
            this(abgr, width, height, false);
        }

        public int[] abgr() {
            return abgr;
        }

        public int width() {
            return width;
        }

        public int height() {
            return height;
        }

        public boolean smooth() {
            return smooth;
        }

        private int texel(int u, int v) {
            // Texels outside the image count as zero, so blends near an edge fade out.
            return u < 0 || v < 0 || u >= width || v >= height ? 0 : coverage[v * width + u];
        }

        int sample(UV uv) {
            // Coordinates outside [0,1) give no coverage. Nearest mode reads the pixel at
            // floor(v*height)*width + floor(u*width).
            if (uv.u < 0 || uv.u >= 1 || uv.v < 0 || uv.v >= 1) return 0;
            if (!smooth) return BloodPigment.surfaceCoverage(abgr[(int) (uv.v * height) * width + (int) (uv.u * width)]);
            // Bilinear blend of the four surrounding texels; weak blends are dropped.
            double fu = uv.u * width - 0.5;
            double fv = uv.v * height - 0.5;
            int u0 = (int) Math.floor(fu);
            int v0 = (int) Math.floor(fv);
            double tu = fu - u0;
            double tv = fv - v0;
            int c00 = texel(u0, v0), c10 = texel(u0 + 1, v0), c01 = texel(u0, v0 + 1), c11 = texel(u0 + 1, v0 + 1);
            int peak = Math.max(Math.max(c00, c10), Math.max(c01, c11));
            if (peak == 0) return 0;
            double value = (c00 * (1 - tu) + c10 * tu) * (1 - tv) + (c01 * (1 - tu) + c11 * tu) * tv;
            // A blend below half of the strongest neighbour is treated as empty, which stops soft
            // fringes from growing.
            if (value < peak * 0.5) return 0;
            int nearest = texel((int) (uv.u * width), (int) (uv.v * height));
            // If the texel under the point has coverage, its value is used unblended. Otherwise
            // the blend is rounded to a multiple of 17 and clamped to 34..136; for example 60/17
            // is about 3.53, which rounds to 4 and gives 68.
            return nearest > 0 ? nearest : PortMath.clamp((int) Math.round(value / 17) * 17, 34, 136);
        }
    }

    private SurfaceRaster() {}

    /**
     * Collects cells over many add calls. The cells counter spans all planes and caps new cells at
     * 16384 in total.
     */
    public static final class Builder {
        private final Image image;
        private final Map<Plane, Long2IntOpenHashMap> planes = new HashMap<>();
        private int cells;

        public Builder(Image image) {
            this.image = image;
        }

        public void add(Plane plane, List<Vertex> polygon, Mapping mapping) {
            if (polygon.size() < 3) return;
            double minA = Double.POSITIVE_INFINITY, minB = minA, maxA = -minA, maxB = -minA;
            for (Vertex v : polygon) {
                minA = Math.min(minA, v.a);
                maxA = Math.max(maxA, v.a);
                minB = Math.min(minB, v.b);
                maxB = Math.max(maxB, v.b);
            }
            // Cell a has its centre at (a+0.5)/16, so these bounds select only centres inside the
            // box; with minA 0.1, ceil(1.1) is 2, centre 0.156, and cell 1 (centre 0.094) is
            // excluded.
            int a0 = (int) Math.ceil(minA * 16.0 - 0.5);
            int a1 = (int) Math.floor(maxA * 16.0 - 0.5);
            int b0 = (int) Math.ceil(minB * 16.0 - 0.5);
            int b1 = (int) Math.floor(maxB * 16.0 - 0.5);
            long area = (long) (a1 - a0 + 1) * (b1 - b0 + 1);
            // A polygon whose box exceeds 16384 cells is skipped entirely rather than clipped.
            if (area > 16384L) return;
            // The map is created even when no cell ends up set; build drops such empty maps.
            var pixels = planes.computeIfAbsent(plane, ignored -> new Long2IntOpenHashMap());
            for (int j = 0; j < b1 - b0 + 1; j++) for (int i = 0; i < a1 - a0 + 1; i++) {
                int a = a0 + i, b = b0 + j;
                double ca = (a + 0.5) / 16.0, cb = (b + 0.5) / 16.0;
                UV uv = interpolate(polygon, ca, cb);
                if (uv == null) continue;
                // With a mapping, the interpolated UV only decides whether the centre lies inside
                // the polygon, and the mapping supplies the sampled coordinate.
                int value = image.sample(mapping == null ? uv : mapping.at(ca, cb));
                if (value == 0) continue;
                long key = PuddleMask.key(a, b);
                // The cap blocks only new keys; cells that already exist can still be raised.
                if (!pixels.containsKey(key)) {
                    if (cells >= 16384) continue;
                    cells++;
                }
                // Where polygons overlap on the same plane, the higher coverage wins.
                pixels.mergeInt(key, value, Math::max);
            }
        }

        public Map<Plane, PuddleMask> build() {
            var result = new HashMap<Plane, PuddleMask>();
            planes.forEach((plane, pixels) -> {
                if (!pixels.isEmpty()) result.put(plane, PuddleMask.of(pixels));
            });
            return Map.copyOf(result);
        }
    }

    /**
     * Treats the polygon as a fan of triangles from vertex 0 and solves for barycentric weights x
     * and y in each one. Degenerate triangles are skipped, and a small tolerance lets points on
     * shared edges count. The first triangle that contains the point supplies the interpolated UV,
     * and null means the point is outside every triangle.
     */
    private static UV interpolate(List<Vertex> polygon, double a, double b) {
        Vertex p = polygon.get(0);
        for (int i = 1; i < polygon.size() - 1; i++) {
            Vertex q = polygon.get(i), r = polygon.get(i + 1);
            double ax = q.a - p.a, ay = q.b - p.b, bx = r.a - p.a, by = r.b - p.b;
            double det = ax * by - ay * bx;
            if (Math.abs(det) < 1.0e-12) continue;
            double x = ((a - p.a) * by - (b - p.b) * bx) / det;
            double y = (ax * (b - p.b) - ay * (a - p.a)) / det;
            if (x < -1.0e-8 || y < -1.0e-8 || x + y > 1.00000001) continue;
            return new UV(p.u + x * (q.u - p.u) + y * (r.u - p.u), p.v + x * (q.v - p.v) + y * (r.v - p.v));
        }
        return null;
    }

    public static Map<Plane, PuddleMask> rasterize(DecalGeometry.Bounds bounds, DecalGeometry.Mesh mesh, Image image) {
        Builder builder = new Builder(image);
        SurfaceFrame faceFrame = bounds.frame();
        // Top-face path: floor polygons may wrap over sides, so each one is placed on a plane
        // picked from its side flags.
        if (faceFrame == SurfaceFrame.UP) {
            // Curved-surface wrapping stays continuous from the top face, then
            // is represented on the nearest coordinate-aligned side plane.
            double vCenter = (bounds.minV() + bounds.maxV()) * 0.5, uCenter = (bounds.minU() + bounds.maxU()) * 0.5;
            double uHalf = (bounds.maxU() - bounds.minU()) * 0.5;
            for (var polygon : mesh.floor()) {
                // sideX is checked before sideZ; a polygon with neither stays on the UP plane.
                SurfaceFrame frame = polygon.sideX() != 0 ? (polygon.sideX() > 0 ? SurfaceFrame.EAST : SurfaceFrame.WEST)
                        : polygon.sideZ() != 0 ? (polygon.sideZ() > 0 ? SurfaceFrame.SOUTH : SurfaceFrame.NORTH) : SurfaceFrame.UP;
                FloorSurfaceWrap.Vertex firstWorld = polygon.vertices().get(0);
                // The plane height is taken from the first vertex only, along the chosen frame's
                // normal axis.
                double normal = component(firstWorld.x(), firstWorld.y(), firstWorld.z(), frame.normalAxis);
                var vertices = polygon.vertices().stream().map(v -> new Vertex(component(v.x(), v.y(), v.z(), frame.uAxis), component(v.x(), v.y(), v.z(), frame.vAxis), v.u(), v.v())).toList();
                // The mapping rebuilds the world point from the plane height and the cell
                // position, so texture lookup stays continuous with the top face.
                builder.add(Plane.at(frame, normal), vertices, (pa, pb) -> {
                    double x = componentFromAxes(frame, normal, pa, pb, 0), y = componentFromAxes(frame, normal, pa, pb, 1), z = componentFromAxes(frame, normal, pa, pb, 2);
                    return FloorSurfaceWrap.textureCoordinates(x, y, z, vCenter, bounds.centerSearch(), uCenter, uHalf);
                });
            }
        } else if (faceFrame.normalAxis != 1) {
            // Extent of the bounds along whichever texture axis lies on world y; it normalizes the
            // flow distance below.
            double exitFlow = faceFrame.uAxis == 1 ? bounds.maxU() - bounds.minU() : bounds.maxV() - bounds.minV();
            // Horizontal world axis lying in the wall face.
            int crossAxis = faceFrame.normalAxis == 0 ? 2 : 0;
            for (var polygon : mesh.wall()) {
                // Underside and topside polygons go to DOWN and UP planes; the rest stay on the
                // wall face.
                SurfaceFrame frame = polygon.underside() ? SurfaceFrame.DOWN : polygon.topside() ? SurfaceFrame.UP : faceFrame;
                var vertices = new ArrayList<Vertex>();
                // Reassigned for every vertex, so the plane comes from the last vertex.
                double planeCoordinate = 0;
                for (var source : polygon.vertices()) {
                    double normal = faceFrame.surface(bounds.centerSearch(), source.depth());
                    double x = crossAxis == 0 ? source.h() : normal, z = crossAxis == 2 ? source.h() : normal;
                    planeCoordinate = component(x, source.y(), z, frame.normalAxis);
                    // Flow is inverted into a 0..1 fraction; flow 0.25 with exitFlow 1 gives 0.75.
                    // The texture axis on world y gets this value, and the other gets the clamped
                    // across value.
                    double along = PortMath.clamp(1 - source.flow() / exitFlow, 0, 1);
                    double cross = PortMath.clamp(source.across(), 0, 1);
                    vertices.add(new Vertex(component(x, source.y(), z, frame.uAxis), component(x, source.y(), z, frame.vAxis), faceFrame.uAxis == 1 ? along : cross, faceFrame.vAxis == 1 ? along : cross));
                }
                // No mapping is passed, so the fan-interpolated UVs are sampled directly.
                builder.add(Plane.at(frame, planeCoordinate), vertices, null);
            }
        } else {
            // Each projected face becomes an axis-aligned quad at its depth, and its texture maps
            // linearly across the full bounds.
            for (var face : mesh.faces()) {
                SurfaceProjection.Rect rect = face.rect();
                double y = faceFrame.surface(bounds.centerSearch(), face.depth());
                builder.add(Plane.at(faceFrame, y), List.of(new Vertex(rect.minU(), rect.minV(), 0, 0), new Vertex(rect.maxU(), rect.minV(), 0, 0), new Vertex(rect.maxU(), rect.maxV(), 0, 0), new Vertex(rect.minU(), rect.maxV(), 0, 0)),
                        (a, b) -> new UV((a - bounds.minU()) / (bounds.maxU() - bounds.minU()), (b - bounds.minV()) / (bounds.maxV() - bounds.minV())));
            }
        }
        return builder.build();
    }

    /**
     * Axis 0 selects x, 1 selects y, and any other value selects z.
     */
    public static double component(double x, double y, double z, int axis) {
        return axis == 0 ? x : axis == 1 ? y : z;
    }

    public static double componentFromAxes(SurfaceFrame frame, double normal, double u, double v, int axis) {
        // Inverse of component for a frame: the normal axis gets the plane height, the u axis gets
        // u, and the remaining axis gets v.
        return axis == frame.normalAxis ? normal : axis == frame.uAxis ? u : v;
    }

    public static boolean sameCoverage(Map<Plane, PuddleMask> before, Map<Plane, PuddleMask> after) {
        // The results match only if both have the same planes and every plane's cells() compare
        // equal.
        if (!before.keySet().equals(after.keySet())) return false;
        for (Plane plane : before.keySet()) if (!before.get(plane).cells().equals(after.get(plane).cells())) return false;
        return true;
    }
}

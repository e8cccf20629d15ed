/*
 * Maps a square of half-width radius around a centre onto floor tops as textured polygons. Each of
 * the four horizontal directions is handled on its own: tops become walls and boxes become solids
 * in a frame of across coordinate, flow distance and drop below cy, and WallSurfaceWrap.project
 * builds patches from roots level with the centre. Patches are then cut to that direction's
 * triangular quarter and turned back into world vertices with texture coordinates, and a last pass
 * merges normals at shared vertices.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Floor coverage clipped by the same solid boxes that drive wall wrapping. */
public final class FloorSurfaceWrap {
    private static final double EPS = 1e-08;

    private FloorSurfaceWrap() {}
    public record Box(double minX, double maxX, double minY, double maxY, double minZ, double maxZ) {}
    public record Top(double minX, double maxX, double minZ, double maxZ, double y) {}
    public record Vertex(double x, double y, double z, double u, double v, double normalX, double normalY, double normalZ) {
        public Vertex(double x, double y, double z, double u, double v) { this(x, y, z, u, v, 0, 0, 0); }
    }
    public record Polygon(List<Vertex> vertices, int sideX, int sideZ) {}
    private record FlowPoint(double h, double flow) {}

    /** Projects a square of half-width {@code radius} around the centre onto the floor tops,
     *  flowing outward along each of the four horizontal directions. */
    public static List<Polygon> project(List<Top> tops, List<Box> boxes, double cx, double cy, double cz, double radius) {
        // A zero or negative radius gives no coverage.
        if (radius <= EPS) return List.of();
        List<Polygon> patches = new ArrayList<>();
        // Four passes, flowing along x toward minus and plus, then along z the same way; q is the
        // centre on the flow axis and h the centre across it.
        for (boolean xFlow : new boolean[] {true, false}) for (int side : new int[] {-1, 1}) {
            double q = xFlow ? cx : cz, h = xFlow ? cz : cx;
            List<WallSurfaceWrap.Wall> walls = new ArrayList<>();
            for (Top top : tops) {
                double a0 = xFlow ? top.minX : top.minZ, a1 = xFlow ? top.maxX : top.maxZ;
                // Flow is zero at the centre and negative outward on this side. With side 1, q 2,
                // radius 1 and a top spanning x 2.4 to 3.5, f is -0.4 and -1.5, so the wall keeps
                // flow -1 to -0.4; a top lying only behind the centre ends with end below start
                // and is skipped.
                double f0 = -side * (a0 - q), f1 = -side * (a1 - q);
                double start = Math.max(-radius, Math.min(f0, f1)), end = Math.min(0, Math.max(f0, f1));
                if (end - start <= EPS) continue;
                walls.add(new WallSurfaceWrap.Wall(xFlow ? top.minZ : top.minX, xFlow ? top.maxZ : top.maxX,
                        start, end, cy - top.y));
            }
            List<WallSurfaceWrap.Solid> solids = new ArrayList<>();
            for (Box b : boxes) {
                // Boxes are not culled by range; each keeps its flow span sorted and its vertical
                // span as depth below cy, top first.
                double p0 = -side * ((xFlow ? b.minX : b.minZ) - q), p1 = -side * ((xFlow ? b.maxX : b.maxZ) - q);
                solids.add(new WallSurfaceWrap.Solid(xFlow ? b.minZ : b.minX, xFlow ? b.maxZ : b.maxX,
                    Math.min(p0, p1), Math.max(p0, p1), cy - b.maxY, cy - b.minY));
            }
            List<WallSurfaceWrap.Patch> projected = new ArrayList<>();
            for (WallSurfaceWrap.Wall wall : walls) {
                // only walls that start level with the centre serve as roots
                if (Math.abs(wall.maxY()) > EPS || Math.abs(wall.depth()) > 1e-05) continue;
                double low = Math.max(h - radius, wall.minH()), high = Math.min(h + radius, wall.maxH());
                if (high - low <= EPS) continue;
                // A root that straddles the centre line is split at h, so each projection covers
                // one side of it only.
                if (low < h - EPS && high > h + EPS) {
                    projected.addAll(WallSurfaceWrap.project(walls, solids, low, h, -radius, 0));
                    projected.addAll(WallSurfaceWrap.project(walls, solids, h, high, -radius, 0));
                } else {
                    projected.addAll(WallSurfaceWrap.project(walls, solids, low, high, -radius, 0));
                }
            }
            for (WallSurfaceWrap.Patch patch : projected) {
                List<FlowPoint> region = List.of(new FlowPoint(patch.minH(), patch.startFlow()),
                    new FlowPoint(patch.maxH(), patch.startFlow()), new FlowPoint(patch.maxH(), patch.endFlow()),
                    new FlowPoint(patch.minH(), patch.endFlow()));
                // Level patches are cut by two lines that keep only points with the across offset
                // from h no larger than the outward distance, which is minus the interpolated
                // startY..endY. A point 0.3 across at 0.5 out stays and one 0.6 across is dropped,
                // so the four directions' triangles meet along the diagonals.
                if (!patch.underside()
                        && Math.abs(patch.startD()) < EPS
                        && Math.abs(patch.endD()) < EPS) {
                    double slope = (patch.startY() - patch.endY()) / (patch.endFlow() - patch.startFlow());
                    double offset = -patch.startY() - slope * patch.startFlow();
                    region = clip(region, h, 1, slope, offset);
                    region = clip(region, h, -1, slope, offset);
                }
                // Clipping can leave fewer than three points or a sliver, and such regions are
                // dropped.
                if (region.size() < 3 || area(region) <= EPS) continue;
                List<Vertex> vertices = new ArrayList<>();
                for (FlowPoint point : region) {
                    double fraction = (point.flow - patch.startFlow()) / (patch.endFlow() - patch.startFlow());
                    double axis = q - side * (patch.startY() + (patch.endY() - patch.startY()) * fraction);
                    double y = cy - (patch.startD() + (patch.endD() - patch.startD()) * fraction);
                    double x = xFlow ? axis : point.h, z = xFlow ? point.h : axis;
                    SurfaceRaster.UV uv = textureCoordinates(x, y, z, cx, cy, cz, radius);
                    vertices.add(new Vertex(x, y, z, uv.u(), uv.v()));
                }
                // Only underside patches carry a facing, the side on their flow axis; other
                // patches keep 0 and 0 and count as upward in joinEdgeNormals.
                patches.add(new Polygon(List.copyOf(vertices), patch.underside() && xFlow ? side : 0,
                    patch.underside() && !xFlow ? side : 0));
                // Output stops at 4096 polygons, even mid-direction, and the partial list still
                // gets joined normals.
                if (patches.size() >= 4096) return joinEdgeNormals(patches);
            }
        }
        return joinEdgeNormals(patches);
    }

    /**
     * Texture space spans the square with the centre at 0.5, 0.5. Points below the centre are
     * pushed outward by drop over L1 distance, so dx 0.5, dz 0 and drop 0.25 with radius 1 scale
     * by 1.5 to give u 0.5 and v 0.875.
     */
    public static SurfaceRaster.UV textureCoordinates(double x, double y, double z, double cx, double cy, double cz, double radius) {
        double dx = x - cx, dz = z - cz;
        double horizontal = Math.abs(dx) + Math.abs(dz);
        double drop = Math.max(0, cy - y);
        double scale = horizontal > EPS ? 1 + drop / horizontal : 1;
        double u = (dz * scale + radius) / (2 * radius), v = (dx * scale + radius) / (2 * radius);
        return new SurfaceRaster.UV(u, v);
    }

    private record Position(long x, long y, long z) {
        static Position of(Vertex vertex) {
            // Rounding to 1e-7 lets vertices that differ only by float noise share one key.
            double scale = 1E07;
            return new Position(Math.round(vertex.x * scale), Math.round(vertex.y * scale), Math.round(vertex.z * scale));
        }
    }

    // Shared vertices get the sign of the summed facing of every polygon that touches them.
    private static List<Polygon> joinEdgeNormals(List<Polygon> polygons) {
        Map<Position, double[]> normals = new HashMap<>();
        // A vertex touched by one top polygon and one underside polygon with sideX -1 sums to (-1,
        // 1, 0) and gets that normal.
        for (Polygon polygon : polygons) for (Vertex vertex : polygon.vertices) {
            double[] sum = normals.computeIfAbsent(Position.of(vertex), ignored -> new double[3]);
            sum[0] += polygon.sideX;
            sum[1] += polygon.sideX == 0 && polygon.sideZ == 0 ? 1 : 0;
            sum[2] += polygon.sideZ;
        }
        List<Polygon> joined = new ArrayList<>();
        for (Polygon polygon : polygons) {
            List<Vertex> vertices = new ArrayList<>();
            for (Vertex vertex : polygon.vertices) {
                double[] sum = normals.get(Position.of(vertex));
                vertices.add(new Vertex(vertex.x, vertex.y, vertex.z, vertex.u, vertex.v,
                    Math.signum(sum[0]), Math.signum(sum[1]), Math.signum(sum[2])));
            }
            joined.add(new Polygon(List.copyOf(vertices), polygon.sideX, polygon.sideZ));
        }
        return List.copyOf(joined);
    }

    /**
     * Clips against one half-plane: points with non-negative distance are kept in order, and where
     * an edge crosses the line the crossing point is inserted by linear interpolation.
     */
    private static List<FlowPoint> clip(List<FlowPoint> polygon, double h, int side, double slope, double offset) {
        if (polygon.isEmpty()) return polygon;
        List<FlowPoint> result = new ArrayList<>();
        FlowPoint previous = polygon.get(polygon.size() - 1);
        double previousDistance = slope * previous.flow + offset - side * (previous.h - h);
        for (FlowPoint current : polygon) {
            double distance = slope * current.flow + offset - side * (current.h - h);
            if (distance >= 0 != previousDistance >= 0) {
                double f = previousDistance / (previousDistance - distance);
                result.add(new FlowPoint(previous.h + (current.h - previous.h) * f,
                    previous.flow + (current.flow - previous.flow) * f));
            }
            if (distance >= 0) result.add(current);
            previous = current;
            previousDistance = distance;
        }
        return result;
    }

    /**
     * Shoelace area in the (h, flow) plane, used only to drop degenerate regions.
     */
    private static double area(List<FlowPoint> polygon) {
        double area = 0;
        for (int i = 0; i < polygon.size(); i++) {
            FlowPoint a = polygon.get(i), b = polygon.get((i + 1) % polygon.size());
            area += a.h * b.flow - b.h * a.flow;
        }
        return Math.abs(area) * 0.5;
    }
}

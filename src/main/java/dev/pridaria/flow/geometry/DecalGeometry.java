/*
 * Builds a decal mesh from projection bounds and surrounding geometry, caching the last inputs and
 * result so equal inputs return the cached mesh. resolve compares new inputs with stored copies
 * and calls project only on a change. project keeps the candidate faces visible inside the bounds
 * rectangle, then takes one of three paths from the frame: wall polygons and their underside
 * ceilings, floor polygons for UP, or one ceiling per face.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;

public final class DecalGeometry {
    private Bounds bounds;
    private List<SurfaceProjection.Face> faces = List.of();
    private List<WallSurfaceWrap.Solid> walls = List.of();
    private List<FloorSurfaceWrap.Box> floors = List.of();
    private Mesh mesh;

    public Mesh resolve(Bounds next, List<SurfaceProjection.Face> nextFaces,
                        List<WallSurfaceWrap.Solid> nextWalls, List<FloorSurfaceWrap.Box> nextFloors) {
        // On the first call bounds is null, so the record comparison fails and the mesh is built;
        // after that every input must match element by element for the cache to hit.
        if (next.equals(bounds) && faces.equals(nextFaces) && walls.equals(nextWalls) && floors.equals(nextFloors))
            return mesh;
        var result = project(next, nextFaces, nextWalls, nextFloors);
        bounds = next;
        // Copies keep later changes to the caller's lists from affecting the comparison; state is
        // replaced only after project returns, so a throwing projection leaves the old cache
        // intact.
        faces = List.copyOf(nextFaces);
        walls = List.copyOf(nextWalls);
        floors = List.copyOf(nextFloors);
        mesh = result;
        return result;
    }

    private static Mesh project(Bounds b, List<SurfaceProjection.Face> candidates, List<WallSurfaceWrap.Solid> solids,
                                List<FloorSurfaceWrap.Box> boxes) {
        var faces = SurfaceProjection.visible(candidates,
                new SurfaceProjection.Rect(b.minU(), b.maxU(), b.minV(), b.maxV()));
        var frame = b.frame();
        var wall = List.<WallSurfaceTaper.Polygon>of();
        var floor = List.<FloorSurfaceWrap.Polygon>of();
        var ceilings = new ArrayList<CeilingDrips.Surface>();
        if (frame.normalAxis != 1) {
            // Side-facing surface: map the frame axes onto wall height and vertical extent.
            boolean heightIsU = frame.uAxis == 1;
            // When uAxis is 1 the V range supplies height and the U range the vertical extent,
            // otherwise the reverse; U 2..5, V 0..1 with uAxis 1 gives H 0..1 and Y 2..5.
            double minH = heightIsU ? b.minV() : b.minU();
            double maxH = heightIsU ? b.maxV() : b.maxU();
            double minY = heightIsU ? b.minU() : b.minV();
            double maxY = heightIsU ? b.maxU() : b.maxV();
            var visibleWalls = faces.stream()
                    .map(face -> {
                        var r = face.rect();
                        return new WallSurfaceWrap.Wall(heightIsU ? r.minV() : r.minU(),
                                heightIsU ? r.maxV() : r.maxU(), heightIsU ? r.minU() : r.minV(),
                                heightIsU ? r.maxU() : r.maxV(), face.depth());
                    }).toList();
            var path = WallSurfaceWrap.project(visibleWalls, solids, minH, maxH, minY, maxY);
            wall = WallSurfaceTaper.project(WallFloorContact.project(path, solids, maxY - minY), minH, maxH,
                    maxY - minY);
            for (var polygon : wall) {
                var patch = WallSurfaceTaper.undersideCoverage(polygon);
                if (patch == null) continue;
                // Both patch depths become surface positions at centerSearch and are sorted, since
                // the frame may flip their order; normal axis 0 puts this range first, otherwise
                // last.
                double a = frame.surface(b.centerSearch(), patch.minDepth());
                double c = frame.surface(b.centerSearch(), patch.maxDepth());
                ceilings.add(frame.normalAxis == 0
                        ? new CeilingDrips.Surface(Math.min(a, c), Math.max(a, c), patch.y(), patch.minH(), patch.maxH())
                        : new CeilingDrips.Surface(patch.minH(), patch.maxH(), patch.y(), Math.min(a, c), Math.max(a, c)));
            }
        } else if (frame == SurfaceFrame.UP) {
            var tops = faces.stream()
                    .map(face -> new FloorSurfaceWrap.Top(face.rect().minV(), face.rect().maxV(), face.rect().minU(), face.rect().maxU(),
                            frame.surface(b.centerSearch(), face.depth()))).toList();
            // Passes the V center, centerSearch, the U center and half the U width; U 2..6 gives
            // center 4 and half-width 2.
            floor = FloorSurfaceWrap.project(tops, boxes, (b.minV() + b.maxV()) * 0.5, b.centerSearch(),
                    (b.minU() + b.maxU()) * 0.5, (b.maxU() - b.minU()) * 0.5);
        } else {
            // Remaining frames with normal axis 1 map each visible face to one ceiling surface at
            // its converted depth.
            for (var p : faces) {
                ceilings.add(new CeilingDrips.Surface(p.rect().minV(), p.rect().maxV(), frame.surface(b.centerSearch(), p.depth()),
                        p.rect().minU(), p.rect().maxU()));
            }
        }
        // Branches not taken leave wall or floor as empty lists.
        return new Mesh(faces, wall, floor, List.copyOf(ceilings));
    }

    public record Bounds(SurfaceFrame frame, double centerSearch, double minU, double maxU, double minV, double maxV) {
    }

    public record Mesh(List<SurfaceProjection.Face> faces, List<WallSurfaceTaper.Polygon> wall,
                       List<FloorSurfaceWrap.Polygon> floor, List<CeilingDrips.Surface> ceilings) {
    }
}

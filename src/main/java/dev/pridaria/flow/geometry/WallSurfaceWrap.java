/*
 * Unrolls a height-flow region running down from maxY onto stacked wall faces and the solid
 * undersides between them, as patches tagged with the flow distance each one covers. project cuts
 * the H range at every wall and solid edge and, for each strip, walks the walls spanning its
 * midpoint from the highest top down, spending the budget maxY - minY. After a fully covered face,
 * undersideEnd measures how far a solid bottom continues along depth. The walk goes on only to a
 * wall whose top meets that bottom within the covered depth.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.TreeSet;

/** Projects a local height-flow region onto the side or underside of one or more walls. */
public final class WallSurfaceWrap {
    private static final double EPS = 1.0e-6;
    /**
     * project returns early once the list holds this many patches.
     */
    private static final int MAX_PATCHES = 4096;

    private WallSurfaceWrap() {}

    public record Wall(double minH, double maxH, double minY, double maxY, double depth) {}

    public record Solid(double minH, double maxH, double minY, double maxY, double minD, double maxD) {}

    /**
     * Face patches keep one depth and fall from startY to endY, while underside patches keep one Y
     * and run along depth; startFlow to endFlow is the covered distance from the region's top.
     */
    public record Patch(double minH, double maxH,
                        double startY, double endY,
                        double startD, double endD,
                        double startFlow, double endFlow,
                        boolean underside, boolean topside) {
        public Patch(double minH, double maxH, double startY, double endY,
                     double startD, double endD, double startFlow, double endFlow,
                     boolean underside) {
            this(minH, maxH, startY, endY, startD, endD, startFlow, endFlow, underside, false);
        }
    }

    public static List<Patch> project(List<Wall> walls, List<Solid> solids,
                                      double minH, double maxH, double minY, double maxY) {
        double budget = maxY - minY;
        if (maxH - minH <= EPS || budget <= EPS) return List.of();

        var boundaries = new TreeSet<Double>();
        boundaries.add(minH);
        boundaries.add(maxH);
        for (Wall wall : walls) {
            boundary(boundaries, wall.minH, minH, maxH);
            boundary(boundaries, wall.maxH, minH, maxH);
        }
        for (Solid solid : solids) {
            boundary(boundaries, solid.minH, minH, maxH);
            boundary(boundaries, solid.maxH, minH, maxH);
        }

        var hs = new ArrayList<>(boundaries);
        var result = new ArrayList<Patch>();
        for (int i = 1; i < hs.size(); i++) {
            double h0 = hs.get(i - 1), h1 = hs.get(i);
            // The midpoint lies strictly inside every wall or solid that spans the strip.
            double h = (h0 + h1) * 0.5;
            if (h1 - h0 <= EPS) continue;
            // A column of walls forms one vertical surface, ordered from the top of the
            // stack downward.  The distance accumulates each wall's covered height and the
            // flat underside turned along its bottom edge.
            var column = walls.stream()
                    .filter(w -> h > w.minH && h < w.maxH)
                    .sorted(Comparator.comparingDouble(Wall::maxY).reversed())
                    .toList();
            var columnSolids = solids.stream()
                    .filter(s -> h > s.minH && h < s.maxH)
                    .toList();
            double extraDistance = 0;
            for (int j = 0; j < column.size(); j++) {
                var wall = column.get(j);
                double top = Math.min(maxY, wall.maxY);
                double bottom = Math.max(minY, wall.minY);
                // Drop from maxY to this top plus every full underside turn so far. With maxY 10
                // and minY 0, wall A spanning Y 6 to 10 at depth 0 covers flow 0 to 4 and its
                // underside to depth 2 covers 4 to 6. Wall B, topping at 6 at depth 2, then starts
                // at 10 - 6 + 2 = 6, gets the last 4 and stops.
                double start = maxY - top + extraDistance;
                if (start >= budget - EPS) break;
                double length = Math.min(top - bottom, budget - start);
                if (length > EPS) {
                    result.add(new Patch(h0, h1, top, top - length,
                                         wall.depth, wall.depth, start, start + length, false));
                    if (result.size() >= MAX_PATCHES) return List.copyOf(result);
                    // The underside begins only after this wall's face is fully covered.
                    if (length < (top - bottom) - EPS) break;
                    double endDepth = undersideEnd(columnSolids, bottom, wall.depth);
                    var next = j + 1 < column.size() ? column.get(j + 1) : null;
                    if (next != null && Math.abs(next.maxY - bottom) < EPS
                            && next.depth >= wall.depth) {
                        endDepth = Math.min(endDepth, next.depth);
                    }
                    // A turn cut by the budget still adds its full width to extraDistance, so the
                    // next start reaches the budget and the walk ends.
                    double turn = Math.min(endDepth - wall.depth, budget - start - length);
                    if (turn > EPS) {
                        result.add(new Patch(h0, h1, bottom, bottom,
                                             wall.depth, wall.depth + turn,
                                             start + length, start + length + turn, true));
                        if (result.size() >= MAX_PATCHES) return List.copyOf(result);
                        extraDistance += endDepth - wall.depth;
                    }
                    // Stop unless the next wall touches this bottom with its face between this
                    // depth and the underside's end.
                    if (next == null || Math.abs(next.maxY - bottom) >= EPS
                            || next.depth < wall.depth - EPS || next.depth > endDepth + EPS) break;
                }
            }
        }
        return List.copyOf(result);
    }

    private static void boundary(TreeSet<Double> values, double value, double min, double max) {
        if (value > min + EPS && value < max - EPS) values.add(value);
    }

    /**
     * Walks depth intervals outward from startDepth, cut at solid depth edges beyond it. A
     * midpoint extends the underside while some solid's bottom face sits at y there and no solid
     * reaches up to y from below. One such solid spanning depth 0 to 3, with startDepth 0, gives
     * 3.
     */
    private static double undersideEnd(List<Solid> solids, double y, double startDepth) {
        var boundaries = new TreeSet<Double>();
        boundaries.add(startDepth);
        for (Solid solid : solids) {
            if (solid.minD > startDepth) boundaries.add(solid.minD);
            if (solid.maxD > startDepth) boundaries.add(solid.maxD);
        }
        double end = startDepth;
        for (double depth : boundaries) {
            if (depth - end <= EPS) continue;
            double mid = (end + depth) * 0.5;
            boolean bottom = false, blocked = false;
            for (Solid solid : solids) {
                if (mid <= solid.minD || mid >= solid.maxD) continue;
                if (Math.abs(solid.minY - y) < EPS && solid.maxY > y + EPS) bottom = true;
                if (solid.minY < y - EPS && solid.maxY >= y - EPS) blocked = true;
            }
            if (!bottom || blocked) break;
            end = depth;
        }
        return end;
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.phys.shapes.Shapes, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    public static VoxelShape box(double minX, double minY, double minZ, double maxX, double maxY, double maxZ) {
        // Reversed bounds give the empty shape in this stub; the game throws
        // IllegalArgumentException when a min exceeds its max.
        if (minX >= maxX || minY >= maxY || minZ >= maxZ) {
            return EMPTY;
        }
        return new VoxelShape(List.of(new AABB(minX, minY, minZ, maxX, maxY, maxZ)));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        return joinUnoptimized(a, b, BooleanOp.OR);
    }

    public static VoxelShape joinUnoptimized(VoxelShape a, VoxelShape b, BooleanOp op) {
        // For OR the two box lists are joined without merging, so overlapping boxes remain and
        // toAabbs returns every input box; the game rebuilds merged boxes instead.
        if (op == BooleanOp.OR) {
            List<AABB> boxes = new ArrayList<>(a.toAabbs());
            boxes.addAll(b.toAabbs());
            return new VoxelShape(boxes);
        }
        List<AABB> boxes = new ArrayList<>();
        cells(a, b, op, boxes, false);
        return new VoxelShape(boxes);
    }

    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        return cells(a, b, op, new ArrayList<>(), true);
    }

    /** Walks the grid made by every box edge of both shapes and keeps the cells op accepts. */
    private static boolean cells(VoxelShape a, VoxelShape b, BooleanOp op, List<AABB> out, boolean first) {
        List<AABB> as = a.toAabbs();
        List<AABB> bs = b.toAabbs();
        TreeSet<Double> xs = new TreeSet<>();
        TreeSet<Double> ys = new TreeSet<>();
        TreeSet<Double> zs = new TreeSet<>();
        for (List<AABB> list : List.of(as, bs)) {
            for (AABB box : list) {
                xs.add(box.minX);
                xs.add(box.maxX);
                ys.add(box.minY);
                ys.add(box.maxY);
                zs.add(box.minZ);
                zs.add(box.maxZ);
            }
        }
        Double[] x = xs.toArray(new Double[0]);
        Double[] y = ys.toArray(new Double[0]);
        Double[] z = zs.toArray(new Double[0]);
        for (int i = 0; i + 1 < x.length; i++) {
            for (int j = 0; j + 1 < y.length; j++) {
                for (int k = 0; k + 1 < z.length; k++) {
                    double cx = (x[i] + x[i + 1]) * 0.5;
                    double cy = (y[j] + y[j + 1]) * 0.5;
                    double cz = (z[k] + z[k + 1]) * 0.5;
                    if (op.apply(inside(as, cx, cy, cz), inside(bs, cx, cy, cz))) {
                        if (first) {
                            return true;
                        }
                        out.add(new AABB(x[i], y[j], z[k], x[i + 1], y[j + 1], z[k + 1]));
                    }
                }
            }
        }
        return !out.isEmpty();
    }

    private static boolean inside(List<AABB> boxes, double x, double y, double z) {
        for (AABB box : boxes) {
            if (box.contains(x, y, z)) {
                return true;
            }
        }
        return false;
    }
}

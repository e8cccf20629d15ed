// Stand-in: a plain replacement for the game class net.minecraft.world.phys.shapes.VoxelShape, written from the mod's callers.
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

/** A shape kept as a list of boxes in block-local coordinates. */
public class VoxelShape {
    private final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return new ArrayList<>(boxes);
    }

    public VoxelShape move(double x, double y, double z) {
        List<AABB> moved = new ArrayList<>();
        for (AABB box : boxes) {
            moved.add(new AABB(box.minX + x, box.minY + y, box.minZ + z, box.maxX + x, box.maxY + y, box.maxZ + z));
        }
        return new VoxelShape(moved);
    }

    public VoxelShape optimize() {
        // This stub returns the shape unchanged, where the game merges its boxes into fewer ones.
        return this;
    }

    /** The nearest point where the segment enters one of the boxes moved to pos, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        // A zero-length segment that starts in a box still hits here, where the game returns null
        // for very short segments.
        double dx = to.x - from.x;
        double dy = to.y - from.y;
        double dz = to.z - from.z;
        double best = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (AABB box : boxes) {
            double[] lo = {box.minX + pos.getX(), box.minY + pos.getY(), box.minZ + pos.getZ()};
            double[] hi = {box.maxX + pos.getX(), box.maxY + pos.getY(), box.maxZ + pos.getZ()};
            double[] start = {from.x, from.y, from.z};
            double[] way = {dx, dy, dz};
            double enter = 0.0;
            double exit = 1.0;
            int axis = -1;
            boolean ok = true;
            for (int a = 0; a < 3 && ok; a++) {
                if (Math.abs(way[a]) < 1.0E-12) {
                    ok = start[a] >= lo[a] && start[a] <= hi[a];
                    continue;
                }
                double t1 = (lo[a] - start[a]) / way[a];
                double t2 = (hi[a] - start[a]) / way[a];
                double near = Math.min(t1, t2);
                double far = Math.max(t1, t2);
                if (near > enter) {
                    enter = near;
                    axis = a;
                }
                exit = Math.min(exit, far);
                ok = enter <= exit;
            }
            if (!ok || enter >= best) {
                continue;
            }
            best = enter;
            face = switch (axis) {
                case 0 -> dx > 0 ? Direction.WEST : Direction.EAST;
                case 1 -> dy > 0 ? Direction.DOWN : Direction.UP;
                case 2 -> dz > 0 ? Direction.NORTH : Direction.SOUTH;
                default -> null;
            };
        }
        if (best == Double.POSITIVE_INFINITY) {
            return null;
        }
        Vec3 at = new Vec3(from.x + dx * best, from.y + dy * best, from.z + dz * best);
        // A start inside a box is reported at from itself; the game first moves that point
        // slightly along the segment.
        if (face == null) {
            return new BlockHitResult(at, Direction.getNearest(-dx, -dy, -dz), pos, true);
        }
        return new BlockHitResult(at, face, pos, false);
    }
}

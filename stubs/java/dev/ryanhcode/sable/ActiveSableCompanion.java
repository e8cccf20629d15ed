// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable;

import java.util.ArrayList;
import java.util.List;

import dev.ryanhcode.sable.companion.math.BoundingBox3dc;
import dev.ryanhcode.sable.sublevel.ClientSubLevel;
import dev.ryanhcode.sable.sublevel.SubLevel;
import net.minecraft.world.level.Level;
import org.joml.Vector3d;

/** Knows the sub-levels (ships) of every level: each one's plot lies in its level, drawn where its pose puts it. */
public class ActiveSableCompanion {
    private final List<SubLevel> subLevels = new ArrayList<>();

    /** A sub-level assembled in its level. */
    public void add(SubLevel subLevel) {
        subLevels.add(subLevel);
    }

    /** The sub-levels of the level whose plot, carried by its pose into the world, meets the box. */
    public Iterable<SubLevel> getAllIntersecting(Level level, BoundingBox3dc box) {
        List<SubLevel> met = new ArrayList<>();
        for (SubLevel subLevel : subLevels) {
            if (subLevel.getLevel() != level) continue;
            double[] min = {Double.MAX_VALUE, Double.MAX_VALUE, Double.MAX_VALUE};
            double[] max = {-Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
            double[] plot = {subLevel.getPlot().getChunkMin().x * 16.0, level.getMinBuildHeight(), subLevel.getPlot().getChunkMin().z * 16.0,
                    subLevel.getPlot().getChunkMax().x * 16.0 + 16, level.getMaxBuildHeight(), subLevel.getPlot().getChunkMax().z * 16.0 + 16};
            for (int corner = 0; corner < 8; corner++) {
                Vector3d at = subLevel.logicalPose().transformPosition(new Vector3d(
                        plot[(corner & 1) == 0 ? 0 : 3], plot[(corner & 2) == 0 ? 1 : 4], plot[(corner & 4) == 0 ? 2 : 5]));
                min[0] = Math.min(min[0], at.x); min[1] = Math.min(min[1], at.y); min[2] = Math.min(min[2], at.z);
                max[0] = Math.max(max[0], at.x); max[1] = Math.max(max[1], at.y); max[2] = Math.max(max[2], at.z);
            }
            if (min[0] <= box.maxX() && max[0] >= box.minX() && min[1] <= box.maxY() && max[1] >= box.minY()
                    && min[2] <= box.maxZ() && max[2] >= box.minZ()) met.add(subLevel);
        }
        return met;
    }

    /** The client sub-level whose plot holds the chunk, or null. */
    public ClientSubLevel getContainingClient(int chunkX, int chunkZ) {
        for (SubLevel subLevel : subLevels) {
            if (subLevel instanceof ClientSubLevel client && subLevel.getPlot().contains(chunkX, chunkZ)) return client;
        }
        return null;
    }
}

// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

/** A ship: blocks kept in a plot of its level, placed in the world by its pose. */
public class SubLevel {
    private final Level level;
    private final LevelPlot plot;
    private final Pose3dc pose;

    public SubLevel(Level level, LevelPlot plot, Pose3dc pose) {
        this.level = level;
        this.plot = plot;
        this.pose = pose;
    }

    public Level getLevel() {
        return level;
    }

    public LevelPlot getPlot() {
        return plot;
    }

    public Pose3dc logicalPose() {
        return pose;
    }
}

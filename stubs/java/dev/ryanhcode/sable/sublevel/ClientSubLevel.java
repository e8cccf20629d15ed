// Stand-in: a plain replacement for the Sable class of this name, written from the mod's callers.
package dev.ryanhcode.sable.sublevel;

import dev.ryanhcode.sable.companion.math.Pose3dc;
import dev.ryanhcode.sable.sublevel.plot.LevelPlot;
import net.minecraft.world.level.Level;

/** A ship as the client has it; drawn at its render pose. */
public class ClientSubLevel extends SubLevel {
    public ClientSubLevel(Level level, LevelPlot plot, Pose3dc pose) {
        super(level, plot, pose);
    }

    public Pose3dc renderPose() {
        return logicalPose();
    }
}

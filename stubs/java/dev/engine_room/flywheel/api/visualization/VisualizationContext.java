// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.visualization;

import dev.engine_room.flywheel.api.instance.InstancerProvider;

import net.minecraft.core.Vec3i;

public interface VisualizationContext {
    InstancerProvider instancerProvider();

    Vec3i renderOrigin();

    VisualEmbedding createEmbedding(Vec3i renderOrigin);
}

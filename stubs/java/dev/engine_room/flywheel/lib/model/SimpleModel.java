// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.lib.model;

import java.util.List;

import dev.engine_room.flywheel.api.model.Model;

public final class SimpleModel implements Model {
    private final List<ConfiguredMesh> meshes;

    public SimpleModel(List<ConfiguredMesh> meshes) {
        this.meshes = List.copyOf(meshes);
    }

    @Override
    public List<ConfiguredMesh> meshes() {
        return meshes;
    }
}

// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.model;

import java.util.List;

import dev.engine_room.flywheel.api.material.Material;

public interface Model {
    List<ConfiguredMesh> meshes();

    record ConfiguredMesh(Material material, Mesh mesh) {
    }
}

// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.model;

import dev.engine_room.flywheel.api.vertex.MutableVertexList;

import org.joml.Vector4fc;

public interface Mesh {
    int vertexCount();

    void write(MutableVertexList vertices);

    IndexSequence indexSequence();

    int indexCount();

    Vector4fc boundingSphere();
}

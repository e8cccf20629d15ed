// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.api.material;

public interface Material {
    Transparency transparency();

    MaterialShaders shaders();
}

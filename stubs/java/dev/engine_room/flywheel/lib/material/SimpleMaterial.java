// Stand-in: a plain replacement for the Flywheel API type of this name, written from the mod's callers.
package dev.engine_room.flywheel.lib.material;

import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.api.material.Transparency;

public final class SimpleMaterial implements Material {
    private final Transparency transparency;
    private final MaterialShaders shaders;

    private SimpleMaterial(Builder builder) {
        this.transparency = builder.transparency;
        this.shaders = builder.shaders;
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * builderOf here copies only transparency and shaders. Flywheel's builderOf copies every
     * property of the material, such as its texture, fog, cutout and culling.
     */
    public static Builder builderOf(Material from) {
        Builder builder = new Builder();
        builder.transparency = from.transparency();
        builder.shaders = from.shaders();
        return builder;
    }

    @Override
    public Transparency transparency() {
        return transparency;
    }

    @Override
    public MaterialShaders shaders() {
        return shaders;
    }

    public static final class Builder {
        private Transparency transparency = Transparency.OPAQUE;
        private MaterialShaders shaders = StandardMaterialShaders.DEFAULT;

        public Builder shaders(MaterialShaders shaders) {
            this.shaders = shaders;
            return this;
        }

        public SimpleMaterial build() {
            return new SimpleMaterial(this);
        }
    }
}

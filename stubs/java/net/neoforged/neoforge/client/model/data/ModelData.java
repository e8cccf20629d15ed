// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.client.model.data;

import java.util.IdentityHashMap;
import java.util.Map;

public final class ModelData {
    public static final ModelData EMPTY = new ModelData(Map.of());

    private final Map<ModelProperty<?>, Object> properties;

    private ModelData(Map<ModelProperty<?>, Object> properties) {
        this.properties = properties;
    }

    public static Builder builder() {
        return new Builder(new IdentityHashMap<>());
    }

    @SuppressWarnings("unchecked")
    public <T> T get(ModelProperty<T> property) {
        return (T) properties.get(property);
    }

    public Builder derive() {
        return new Builder(new IdentityHashMap<>(properties));
    }

    public static final class Builder {
        private final Map<ModelProperty<?>, Object> properties;

        private Builder(Map<ModelProperty<?>, Object> properties) {
            this.properties = properties;
        }

        public <T> Builder with(ModelProperty<T> property, T value) {
            // Stored without a check; NeoForge's builder first tests the value against the
            // property's predicate and throws on a mismatch.
            properties.put(property, value);
            return this;
        }

        public ModelData build() {
            return properties.isEmpty() ? EMPTY : new ModelData(properties);
        }
    }
}

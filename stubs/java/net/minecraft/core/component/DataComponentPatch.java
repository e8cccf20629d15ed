// Stand-in: a plain replacement for the game's DataComponentPatch: the components a stack sets or removes over its item's defaults.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;

public final class DataComponentPatch {
    private final Map<DataComponentType<?>, Optional<?>> changes;

    DataComponentPatch(Map<DataComponentType<?>, Optional<?>> changes) {
        this.changes = Map.copyOf(changes);
    }

    public DataComponentPatch forget(Predicate<DataComponentType<?>> drop) {
        Map<DataComponentType<?>, Optional<?>> kept = new LinkedHashMap<>(changes);
        kept.keySet().removeIf(drop);
        return new DataComponentPatch(kept);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof DataComponentPatch that && changes.equals(that.changes);
    }

    @Override
    public int hashCode() {
        return changes.hashCode();
    }
}

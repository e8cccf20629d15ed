// Stand-in: a plain replacement for the game's DataComponentMap, written from the mod's callers.
package net.minecraft.core.component;

import java.util.Set;

public interface DataComponentMap {
    Set<DataComponentType<?>> keySet();

    <T> T get(DataComponentType<? extends T> type);
}

// Stand-in: a plain replacement for the game's TagKey: a registry and a tag id. The ids each tag holds come from
// the data pack; the host binds them when tags load.
package net.minecraft.tags;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public record TagKey<T>(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
    private static volatile Map<TagKey<?>, Set<ResourceLocation>> members = Map.of();

    public static <T> TagKey<T> create(ResourceKey<? extends Registry<T>> registry, ResourceLocation location) {
        return new TagKey<>(registry, location);
    }

    /** Replaces every tag's contents, as a reload of the data pack's tags does. */
    public static void bind(Map<TagKey<?>, Set<ResourceLocation>> loaded) {
        members = Map.copyOf(loaded);
    }

    /** Whether the loaded tag holds the entry of this id. */
    public boolean holds(ResourceLocation id) {
        Set<ResourceLocation> ids = members.get(this);
        return id != null && ids != null && ids.contains(id);
    }
}

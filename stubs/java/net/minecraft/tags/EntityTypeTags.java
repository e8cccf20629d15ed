// Stand-in: a plain replacement for the game's EntityTypeTags: the game's tags used by the mod.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.EntityType;

public final class EntityTypeTags {
    private EntityTypeTags() {
    }

    public static final TagKey<EntityType<?>> SKELETONS = create("skeletons");
    public static final TagKey<EntityType<?>> ZOMBIES = create("zombies");
    public static final TagKey<EntityType<?>> ARTHROPOD = create("arthropod");

    private static TagKey<EntityType<?>> create(String name) {
        return TagKey.create(Registries.ENTITY_TYPE, ResourceLocation.withDefaultNamespace(name));
    }
}

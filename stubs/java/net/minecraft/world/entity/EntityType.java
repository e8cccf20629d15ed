// Stand-in: a plain replacement for the game class net.minecraft.world.entity.EntityType, written from the mod's callers.
package net.minecraft.world.entity;

import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.Level;

public class EntityType<T extends Entity> {
    private final EntityFactory<T> factory;
    private final String descriptionId;
    private final float width;
    private final float height;
    private final Set<TagKey<EntityType<?>>> tags;

    public EntityType(EntityFactory<T> factory, String descriptionId, float width, float height,
            Set<TagKey<EntityType<?>>> tags) {
        this.factory = factory;
        this.descriptionId = descriptionId;
        this.width = width;
        this.height = height;
        this.tags = Set.copyOf(tags);
    }

    /**
     * Always builds through the factory, where the game returns null if the type's required
     * feature flags are not enabled in the level.
     */
    public T create(Level level) {
        return factory.create(this, level);
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }

    public boolean is(TagKey<EntityType<?>> tag) {
        return tags.contains(tag) || tag.holds(net.minecraft.core.registries.BuiltInRegistries.ENTITY_TYPE.getKey(this));
    }

    public String getDescriptionId() {
        return descriptionId;
    }

    public Component getDescription() {
        return Component.translatable(descriptionId);
    }

    @Override
    public String toString() {
        return descriptionId;
    }

    @FunctionalInterface
    public interface EntityFactory<T extends Entity> {
        T create(EntityType<T> type, Level level);
    }
}

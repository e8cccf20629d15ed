// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.block.model;

import java.util.Map;
import net.minecraft.world.item.ItemDisplayContext;

public class ItemTransforms {
    public static final ItemTransforms NO_TRANSFORMS = new ItemTransforms(Map.of());
    private final Map<ItemDisplayContext, ItemTransform> transforms;

    public ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
        this.transforms = Map.copyOf(transforms);
    }

    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}

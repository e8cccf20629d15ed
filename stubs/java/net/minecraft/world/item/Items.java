// Stand-in: a plain replacement for the game class net.minecraft.world.item.Items, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluids;

public final class Items {
    public static final Item AIR = register("air", new Item(64, null));
    /**
     * This stacks to 1 through BucketItem, while the game's empty bucket stacks to 16.
     */
    public static final Item BUCKET = register("bucket", new BucketItem(Fluids.EMPTY));
    /**
     * There is no crafting remainder here, unlike the game, where the water bucket leaves an empty
     * bucket.
     */
    public static final Item WATER_BUCKET = register("water_bucket", new BucketItem(Fluids.WATER));
    public static final Item GLASS_BOTTLE = register("glass_bottle", new Item(64, null));
    public static final Item POTION = register("potion", new PotionItem());
    public static final Item LINGERING_POTION = register("lingering_potion", new Item(1, null));
    public static final Item ELYTRA = register("elytra", new Item(1, null));

    private Items() {
    }

    private static Item register(String name, Item item) {
        return Registry.register(BuiltInRegistries.ITEM, ResourceLocation.withDefaultNamespace(name), item);
    }
}

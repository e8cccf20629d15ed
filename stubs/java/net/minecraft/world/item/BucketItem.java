// Stand-in: a plain replacement for the game class net.minecraft.world.item.BucketItem, written from the mod's callers.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

public class BucketItem extends Item {
    private final Fluid content;

    public BucketItem(Fluid content) {
        super(1, null);
        this.content = content;
    }
}

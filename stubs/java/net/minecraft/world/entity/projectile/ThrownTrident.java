// Stand-in: a plain replacement for the game class net.minecraft.world.entity.projectile.ThrownTrident, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/**
 * This extends Projectile directly, unlike the game's arrow-based trident, so no gravity, drag or
 * sticking applies.
 */
public class ThrownTrident extends Projectile {
    private static final EntityType<ThrownTrident> TYPE = new EntityType<>(
            (type, level) -> new ThrownTrident(level, ItemStack.EMPTY), "entity.minecraft.trident", 0.5F, 0.5F, Set.of());

    private final ItemStack tridentItem;

    public ThrownTrident(Level level, ItemStack tridentItem) {
        super(TYPE, level);
        this.tridentItem = tridentItem;
    }

    public ItemStack getPickupItemStackOrigin() {
        return tridentItem;
    }
}

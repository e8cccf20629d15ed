// Stand-in: a plain replacement for the game class net.minecraft.world.entity.projectile.ThrownPotion, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

public class ThrownPotion extends Projectile {
    private static final EntityType<ThrownPotion> TYPE = new EntityType<>(
            (type, level) -> new ThrownPotion(level, ItemStack.EMPTY), "entity.minecraft.potion", 0.25F, 0.25F, Set.of());

    private final ItemStack item;

    public ThrownPotion(Level level, ItemStack item) {
        super(TYPE, level);
        this.item = item;
    }

    public ItemStack getItem() {
        return item;
    }

    /** The potion breaks where it hits. */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!level().isClientSide) {
            discard();
        }
    }
}

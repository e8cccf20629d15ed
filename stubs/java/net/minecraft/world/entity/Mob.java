// Stand-in: a plain replacement for the game class net.minecraft.world.entity.Mob, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Mob extends LivingEntity {
    public Mob(EntityType<? extends Mob> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

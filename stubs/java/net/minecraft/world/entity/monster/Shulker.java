// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.Shulker, written from the mod's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.AbstractGolem;
import net.minecraft.world.level.Level;

public class Shulker extends AbstractGolem {
    public Shulker(EntityType<? extends Shulker> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

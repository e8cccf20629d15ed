// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.breeze.Breeze, written from the mod's callers.
package net.minecraft.world.entity.monster.breeze;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Breeze extends Mob {
    public Breeze(EntityType<? extends Breeze> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

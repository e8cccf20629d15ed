// Stand-in: a plain replacement for the game class net.minecraft.world.entity.animal.allay.Allay, written from the mod's callers.
package net.minecraft.world.entity.animal.allay;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Allay extends Mob {
    public Allay(EntityType<? extends Allay> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

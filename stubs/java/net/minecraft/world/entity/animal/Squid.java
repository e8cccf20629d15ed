// Stand-in: a plain replacement for the game class net.minecraft.world.entity.animal.Squid, written from the mod's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Squid extends Mob {
    public Squid(EntityType<? extends Squid> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

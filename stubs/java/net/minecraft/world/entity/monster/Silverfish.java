// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.Silverfish, written from the mod's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Silverfish extends Mob {
    public Silverfish(EntityType<? extends Silverfish> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.piglin.AbstractPiglin, written from the mod's callers.
package net.minecraft.world.entity.monster.piglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class AbstractPiglin extends Mob {
    public AbstractPiglin(EntityType<? extends AbstractPiglin> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.entity.boss.wither.WitherBoss, written from the mod's callers.
package net.minecraft.world.entity.boss.wither;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class WitherBoss extends Mob {
    public WitherBoss(EntityType<? extends WitherBoss> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

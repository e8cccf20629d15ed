// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.warden.Warden, written from the mod's callers.
package net.minecraft.world.entity.monster.warden;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public class Warden extends Mob {
    public Warden(EntityType<? extends Warden> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

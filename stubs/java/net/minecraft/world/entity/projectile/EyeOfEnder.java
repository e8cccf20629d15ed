// Stand-in: a plain replacement for the game class net.minecraft.world.entity.projectile.EyeOfEnder, written from the mod's callers.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class EyeOfEnder extends Entity {
    public EyeOfEnder(EntityType<? extends EyeOfEnder> type, Level level) {
        super(type, level);
    }
}

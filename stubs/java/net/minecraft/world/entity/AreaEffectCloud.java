// Stand-in: a plain replacement for the game class net.minecraft.world.entity.AreaEffectCloud, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class AreaEffectCloud extends Entity {
    public AreaEffectCloud(EntityType<? extends AreaEffectCloud> type, Level level) {
        super(type, level);
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.CaveSpider, written from the mod's callers.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class CaveSpider extends Spider {
    public CaveSpider(EntityType<? extends CaveSpider> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

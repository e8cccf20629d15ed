// Stand-in: a plain replacement for the game class net.minecraft.world.entity.Display, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public abstract class Display extends Entity {
    public Display(EntityType<? extends Display> type, Level level) {
        super(type, level);
    }
}

// Stand-in: a plain replacement for the game class net.minecraft.world.entity.Interaction, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Interaction extends Entity {
    public Interaction(EntityType<? extends Interaction> type, Level level) {
        super(type, level);
    }
}

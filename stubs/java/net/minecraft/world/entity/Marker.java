// Stand-in: a plain replacement for the game class net.minecraft.world.entity.Marker, written from the mod's callers.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class Marker extends Entity {
    public Marker(EntityType<? extends Marker> type, Level level) {
        super(type, level);
    }
}

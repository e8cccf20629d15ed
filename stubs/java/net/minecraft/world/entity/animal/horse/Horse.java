// Stand-in: a plain replacement for the game class net.minecraft.world.entity.animal.horse.Horse, written from the mod's callers.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Horse extends Animal {
    public Horse(EntityType<? extends Horse> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

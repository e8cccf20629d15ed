// Stand-in: a plain replacement for the game class net.minecraft.world.entity.animal.Wolf, written from the mod's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;

public class Wolf extends Animal {
    public Wolf(EntityType<? extends Wolf> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

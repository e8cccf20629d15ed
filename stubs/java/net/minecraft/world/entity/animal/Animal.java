// Stand-in: a plain replacement for the game class net.minecraft.world.entity.animal.Animal, written from the mod's callers.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

public abstract class Animal extends Mob {
    public Animal(EntityType<? extends Animal> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

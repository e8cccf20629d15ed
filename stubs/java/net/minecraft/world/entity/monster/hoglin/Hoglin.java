// Stand-in: a plain replacement for the game class net.minecraft.world.entity.monster.hoglin.Hoglin, written from the mod's callers.
package net.minecraft.world.entity.monster.hoglin;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.Level;

public class Hoglin extends Animal {
    public Hoglin(EntityType<? extends Hoglin> type, Level level, float maxHealth) {
        super(type, level, maxHealth);
    }
}

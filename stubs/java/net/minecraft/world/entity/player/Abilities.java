// Stand-in: a plain replacement for the game class net.minecraft.world.entity.player.Abilities, written from the mod's callers.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean instabuild;
}

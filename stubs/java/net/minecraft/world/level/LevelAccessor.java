// Stand-in: a plain replacement for the game interface net.minecraft.world.level.LevelAccessor, written from the mod's callers.
package net.minecraft.world.level;

public interface LevelAccessor extends BlockAndTintGetter {
}

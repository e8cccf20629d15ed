/*
 * Calls Item's protected getPlayerPOVHitResult, which ray-traces from the player's view to a block
 * using the given fluid clip mode.
 */
package dev.pridaria.flow.mixin;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Item.class)
public interface ItemPovInvoker {
    @Invoker("getPlayerPOVHitResult")
    static BlockHitResult bloodmarks$pov(Level level, Player player, ClipContext.Fluid fluid) {
        // This body never runs; Mixin supplies one that calls the real method.
        throw new AssertionError();
    }
}

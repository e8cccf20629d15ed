/*
 * Pairs two hooks around Sable's moveBlocks. The head hook hands the level and block positions to
 * DriedGround.takeUp before anything moves. The return hook lays the blood down again at the
 * destination that Ships.moved works out from the transform and the same positions.
 */
package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.compat.Ships;
import dev.pridaria.flow.event.DriedGround;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Coerce;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Takes dried blood up from blocks before Sable moves them and lays it down again where they end up.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.api.SubLevelAssemblyHelper", remap = false)
public abstract class SableMoveBlocksMixin {
	@Inject(method = "moveBlocks", at = @At("HEAD"), require = 0)
	private static void bloodmarks$takeUp(
		ServerLevel level,
		@Coerce Object transform,
		Iterable<BlockPos> blocks,
		CallbackInfo ci
	) {
		DriedGround.takeUp(level, blocks);
	}

	@Inject(method = "moveBlocks", at = @At("RETURN"), require = 0)
	private static void bloodmarks$layDown(
		ServerLevel level,
		@Coerce Object transform,
		Iterable<BlockPos> blocks,
		CallbackInfo ci
	) {
		Ships.Moved moved = Ships.moved(transform, blocks);
		// When Ships.moved returns null, the blood goes back into the source level with a null
		// move.
		DriedGround.layDown(moved == null ? level : moved.to(), moved == null ? null : moved.move());
	}
}

package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.event.DriedGround;

import java.util.function.Consumer;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.lighting.LevelLightEngine;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sable sends sub-level chunks through its own sender; after each one, the chunk's dried blood is
 * sent through the same packet consumer.
 */
@Pseudo
@Mixin(targets = "dev.ryanhcode.sable.sublevel.plot.SubLevelPlayerChunkSender", remap = false)
public abstract class SableChunkSenderMixin {
	/**
	 * TAIL runs after the chunk's own packets have gone through send, so its dried blood reaches
	 * the client after the chunk. TAIL sits before the last return only, so an earlier exit sends
	 * none.
	 */
	@Inject(method = "sendChunk", at = @At("TAIL"), require = 0)
	private static void bloodmarks$driedBloodAfter(Consumer<Packet<? super ClientGamePacketListener>> send, LevelLightEngine light, LevelChunk chunk, CallbackInfo ci) {
		DriedGround.sentWith(chunk, send);
	}
}

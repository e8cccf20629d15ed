package dev.pridaria.flow.mixin.compat;

import dev.pridaria.flow.client.RealCameraCompat;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Wraps each Real Camera {@code forEachBuffer} draw in a blood group on the buffers it is given.
 *
 * <p>The whole {@code renderCameraEntity} call is marked as drawing. The per-group hooks are
 * written for both known signatures of {@code renderCameraEntity}, with and without the trailing
 * {@code Matrix4f}; {@code require = 0} lets whichever one is absent be skipped.
 * {@code remap = false} reaches the class by its plain name.
 */
@Pseudo
@Mixin(targets = "com.xtracr.realcamera.RealCameraCore", remap = false)
public abstract class RealCameraGroupMixin {
	/**
	 * Descriptor without the trailing Matrix4f; the group hooks for this form take three arguments
	 * before the CallbackInfo.
	 */
	private static final String FORGE_FORM =
		"renderCameraEntity(Lnet/minecraft/client/Minecraft;FLnet/minecraft/client/renderer/MultiBufferSource;)V";
	private static final String NEO_FORM =
		"renderCameraEntity(Lnet/minecraft/client/Minecraft;FLnet/minecraft/client/renderer/MultiBufferSource;Lorg/joml/Matrix4f;)V";
	/**
	 * Every call to this method inside renderCameraEntity counts as one draw, and each one gets
	 * its own start and end hook.
	 */
	private static final String DRAW =
		"Lcom/xtracr/realcamera/renderer/MultiVertexCatcher;forEachBuffer(Ljava/util/function/Consumer;)V";

	/**
	 * The plain name matches whichever overload exists. These handlers take only the CallbackInfo,
	 * so they fit either signature.
	 */
	@Inject(method = "renderCameraEntity", at = @At("HEAD"), require = 0)
	private static void bloodmarks$drawing(CallbackInfo ci) { RealCameraCompat.enterDrawing(); }

	@Inject(method = "renderCameraEntity", at = @At("RETURN"), require = 0)
	private static void bloodmarks$drawn(CallbackInfo ci) { RealCameraCompat.exitDrawing(); }

	/**
	 * Runs just before each forEachBuffer call and opens a group on the buffers passed to
	 * renderCameraEntity.
	 */
	@Inject(method = FORGE_FORM, at = @At(value = "INVOKE", target = DRAW), require = 0)
	private static void bloodmarks$group(Minecraft client, float partialTick, MultiBufferSource buffers, CallbackInfo ci) {
		RealCameraCompat.startGroup(buffers);
	}

	/**
	 * shift = AFTER places this right after that same call returns, so the group closes around
	 * exactly one draw.
	 */
	@Inject(method = FORGE_FORM, at = @At(value = "INVOKE", target = DRAW, shift = At.Shift.AFTER), require = 0)
	private static void bloodmarks$groupDone(Minecraft client, float partialTick, MultiBufferSource buffers, CallbackInfo ci) {
		RealCameraCompat.endGroup(buffers);
	}

	/**
	 * Same pair for the Matrix4f form. The pose is taken only to match the signature and is not
	 * used.
	 */
	@Inject(method = NEO_FORM, at = @At(value = "INVOKE", target = DRAW), require = 0)
	private static void bloodmarks$groupView(Minecraft client, float partialTick, MultiBufferSource buffers, Matrix4f pose, CallbackInfo ci) {
		RealCameraCompat.startGroup(buffers);
	}

	@Inject(method = NEO_FORM, at = @At(value = "INVOKE", target = DRAW, shift = At.Shift.AFTER), require = 0)
	private static void bloodmarks$groupViewDone(Minecraft client, float partialTick, MultiBufferSource buffers, Matrix4f pose, CallbackInfo ci) {
		RealCameraCompat.endGroup(buffers);
	}
}

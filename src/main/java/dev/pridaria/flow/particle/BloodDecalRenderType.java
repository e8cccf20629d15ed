/*
 * Draws blood decals and drop particles in two world-render stage hooks instead of the normal
 * particle pass. Without a shader pack, renderBeforeWater runs the ground pass after block
 * entities. With one, renderAfterBlended runs it after translucent blocks and then draws the
 * blended surfaces into the translucent target. The static drawing flag is true only while these
 * passes run, and begin hands out a builder only then, so both render types draw only when
 * renderGround asks the particle engine for them by type.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.Tesselator;

import dev.pridaria.flow.client.BloodParticleShader;
import dev.pridaria.flow.mixin.ParticleEngineAccessor;

import java.util.Queue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.particle.Particle;
import net.minecraft.client.particle.ParticleRenderType;
import net.minecraft.client.renderer.texture.TextureManager;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Draws blood decals in the world render, translucent with depth writes held off.
 *
 * <p>Without a shader pack the ground pass runs after block entities; with one it runs after
 * translucent blocks, where the blended surfaces are also drawn into the translucent target.</p>
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodDecalRenderType implements ParticleRenderType {

    /**
     * The only instance, since the constructor is private; the drop pass selects particles by
     * comparing their type to this object by identity.
     */
    static final BloodDecalRenderType INSTANCE = new BloodDecalRenderType();

    /**
     * Set just before a pass and cleared in its finally block, so an exception partway through
     * cannot leave begin handing out builders.
     */
    private static boolean drawing;

    /** Same setup as INSTANCE, with the shader's density mode switched on. */
    static final ParticleRenderType SHADED = new ParticleRenderType() {
        @Override
        public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
            // Delegating means this also returns null outside a pass, and density is switched on
            // only after INSTANCE.begin has switched it off.
            BufferBuilder builder = INSTANCE.begin(tesselator, textures);
            if (builder != null) BloodParticleShader.density(true);
            return builder;
        }

        @Override
        public String toString() {
            return "BLOODMARKS_SHADED";
        }
    };

    /** True while one of this class's passes is drawing. */
    public static boolean drawing() {
        return drawing;
    }

    private BloodDecalRenderType() {}

    /**
     * After translucent blocks: the ground pass when a shader pack is active, then the blended
     * surfaces into the translucent target. Both are skipped in a detached shadow pass.
     */
    @SubscribeEvent
    public static void renderAfterBlended(net.neoforged.neoforge.client.event.RenderLevelStageEvent event) {
        // The shader-pack ground pass shares this stage. Under a shader pack's shadow pass with
        // detached surfaces, both the ground pass and the blended surfaces are skipped.
        if (event.getStage() == net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS
                && dev.pridaria.flow.client.ShaderPacks.active()
                && !(BloodSurfaceBatch.DETACHED && dev.pridaria.flow.client.ShaderPacks.shadowPass())) {
            renderGround(event);
        }
        if (event.getStage() != net.neoforged.neoforge.client.event.RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        if (!BloodSurfaceBatch.blendedLeft()) return;
        if (BloodSurfaceBatch.DETACHED && dev.pridaria.flow.client.ShaderPacks.shadowPass()) return;
        net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (!BloodSurfaceBatch.hasSurfaces(minecraft.level)) return;

        // The translucent target may be null; the draw then goes to whatever target is bound, and
        // the finally block does not rebind the main target.
        com.mojang.blaze3d.pipeline.RenderTarget water = minecraft.levelRenderer.getTranslucentTarget();
        // The event's model-view matrix goes on the stack for the pass and is popped in finally,
        // restoring the caller's matrix.
        com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().pushMatrix();
        com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().set(event.getModelViewMatrix());
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        drawing = true;
        net.minecraft.client.renderer.LightTexture lightmap = minecraft.gameRenderer.lightTexture();
        try {
            if (water != null) water.bindWrite(false);
            lightmap.turnOnLightLayer();
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            // drawing is already true here, so begin returns a builder with the blood shader
            // bound, culling on and depth writes off.
            BufferBuilder builder = INSTANCE.begin(Tesselator.getInstance(), minecraft.getTextureManager());
            // A negative offset pulls decal fragments toward the camera, so they pass the depth
            // test over the surface they lie on instead of flickering against it.
            com.mojang.blaze3d.systems.RenderSystem.polygonOffset(-1.0f, -10.0f);
            com.mojang.blaze3d.systems.RenderSystem.enablePolygonOffset();
            if (!dev.pridaria.flow.client.BloodAblation.ground) {
                // The trailing true is what sets this call apart from the ground pass's
                // four-argument render.
                BloodSurfaceBatch.render(minecraft.level, builder, event.getCamera(), event.getFrustum(), true);
            }
            // build yields null when nothing was written, so an empty batch uploads nothing.
            com.mojang.blaze3d.vertex.MeshData mesh = builder.build();
            if (mesh != null) com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
            if (!dev.pridaria.flow.client.BloodAblation.ground) SurfaceTileAtlas.draw(event.getCamera());
        } finally {
            // Undoes every state change made by this method and by begin, even if rendering threw.
            com.mojang.blaze3d.systems.RenderSystem.polygonOffset(0.0f, 0.0f);
            com.mojang.blaze3d.systems.RenderSystem.disablePolygonOffset();
            com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
            com.mojang.blaze3d.systems.RenderSystem.disableBlend();
            lightmap.turnOffLightLayer();
            if (water != null) minecraft.getMainRenderTarget().bindWrite(false);
            drawing = false;
            com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().popMatrix();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        }
    }

    @SubscribeEvent
    public static void renderBeforeWater(RenderLevelStageEvent event) {
        // With a shader pack active, the ground pass runs in renderAfterBlended instead, so it
        // never runs twice in one frame.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES) return;
        if (!dev.pridaria.flow.client.ShaderPacks.active()) renderGround(event);
    }

    private static void renderGround(RenderLevelStageEvent event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Called at the start of every ground pass, before any surface or drop is drawn.
        dev.pridaria.flow.compat.Ships.newFrame();
        com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().pushMatrix();
        com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().set(event.getModelViewMatrix());
        com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
        drawing = true;
        try {
        // When no surfaces draw, the lightmap, shader and offset setup is skipped and
        // withoutSurfaces runs instead; the drop pass below runs in both cases.
        if (BloodSurfaceBatch.drawsAny(minecraft.level)) {
            com.mojang.blaze3d.vertex.BufferBuilder builder;
            dev.pridaria.flow.client.LiveModels.frame(
                event.getPartialTick().getGameTimeDeltaPartialTick(false));
            net.minecraft.client.renderer.LightTexture lightmap = minecraft.gameRenderer.lightTexture();
            lightmap.turnOnLightLayer();
            com.mojang.blaze3d.systems.RenderSystem.enableDepthTest();
            // INSTANCE.begin then replaces this shader with the blood particle shader.
            com.mojang.blaze3d.systems.RenderSystem.setShader(net.minecraft.client.renderer.GameRenderer::getParticleShader);
            try {
                builder = INSTANCE.begin(Tesselator.getInstance(), minecraft.getTextureManager());
                com.mojang.blaze3d.systems.RenderSystem.polygonOffset(-1.0f, -10.0f);
                com.mojang.blaze3d.systems.RenderSystem.enablePolygonOffset();
                if (!dev.pridaria.flow.client.BloodAblation.ground) {
                    BloodSurfaceBatch.render(minecraft.level, builder, event.getCamera(), event.getFrustum());
                }
                com.mojang.blaze3d.vertex.MeshData mesh = builder.build();
                if (mesh != null) com.mojang.blaze3d.vertex.BufferUploader.drawWithShader(mesh);
                if (!dev.pridaria.flow.client.BloodAblation.ground) {
                    SurfaceTileAtlas.draw(event.getCamera());
                }
            } finally {
                com.mojang.blaze3d.systems.RenderSystem.polygonOffset(0.0f, 0.0f);
                com.mojang.blaze3d.systems.RenderSystem.disablePolygonOffset();
                com.mojang.blaze3d.systems.RenderSystem.depthMask(true);
                com.mojang.blaze3d.systems.RenderSystem.disableBlend();
                lightmap.turnOffLightLayer();
            }
        } else {
            BloodSurfaceBatch.withoutSurfaces();
        }

        // Drop particles of both render types, timed together.
        long phase = dev.pridaria.flow.client.BloodTimings.start();
        // The ablation flag or a shadow pass skips the drops, but the density reset and timing
        // stop below still run.
        if (!dev.pridaria.flow.client.BloodAblation.billboards && !dev.pridaria.flow.client.ShaderPacks.shadowPass()) {
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        // Tells BloodDropRenderer whether the pack alpha floor applies to this frame's quads.
        BloodDropRenderer.frame(dev.pridaria.flow.client.ShaderPacks.active());
        // The predicate limits this engine render to INSTANCE particles; begin returns a builder
        // because drawing is true.
        minecraft.particleEngine.render(minecraft.gameRenderer.lightTexture(), event.getCamera(), partialTick,
            event.getFrustum(), type -> type == BloodDecalRenderType.INSTANCE);
        // The SHADED queue is read through the accessor, and the second render runs only when it
        // holds particles, so density mode is never switched on for an empty batch.
        Queue<Particle> batch = ((ParticleEngineAccessor) minecraft.particleEngine).bloodmarks$particles().get(SHADED);
        if (batch != null && !batch.isEmpty()) {
            minecraft.particleEngine.render(minecraft.gameRenderer.lightTexture(), event.getCamera(), partialTick,
                event.getFrustum(), type -> type == BloodDecalRenderType.SHADED);
        }
        }
        // Switched off after both renders, so later draws with this shader do not inherit SHADED's
        // mode.
        BloodParticleShader.density(false);
        dev.pridaria.flow.client.BloodTimings.stop(dev.pridaria.flow.client.BloodTimings.Work.DROPS, phase);
        } finally {
            drawing = false;
            com.mojang.blaze3d.systems.RenderSystem.getModelViewStack().popMatrix();
            com.mojang.blaze3d.systems.RenderSystem.applyModelViewMatrix();
            dev.pridaria.flow.client.BloodTimings.end("frame");
        }
    }

    /** Returns null outside this class's own passes, so other particle renders skip the type. */
    @Override
    public BufferBuilder begin(Tesselator tesselator, TextureManager textures) {
        if (!drawing) return null;
        // Starts from the vanilla translucent sheet, then swaps the shader and turns depth writes
        // off so overlapping decals do not hide one another; the passes turn depth writes back on.
        BufferBuilder builder = PARTICLE_SHEET_TRANSLUCENT.begin(tesselator, textures);
        RenderSystem.setShader(BloodParticleShader::get);
        BloodParticleShader.density(false);
        RenderSystem.enableCull();
        RenderSystem.depthMask(false);
        return builder;
    }

    @Override
    public String toString() {
        return "BLOODMARKS_DECALS";
    }
}

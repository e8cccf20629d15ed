/*
 * Wires the mod's client side into NeoForge through a single call to init with the mod event bus
 * and container. It routes the shared blood-surface queries through the block models by handing
 * BloodSurfaceAccess a ModelSource that delegates to ModelSurfaces and LiveModels. It then
 * registers listeners that drop model-derived caches after models bake and on every resource
 * reload, so lookups are rebuilt from current data. It also registers the shaders, particle
 * providers and the model-wrapping step.
 */
package dev.pridaria.flow.client;

import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.client.scratch.ModelPigmentShader;
import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.particle.BlockBlood;
import dev.pridaria.flow.particle.BloodDropParticle;
import dev.pridaria.flow.particle.BloodPuffParticle;
import dev.pridaria.flow.particle.BloodStreamSprites;
import dev.pridaria.flow.particle.BloodSurfaceAccess;
import dev.pridaria.flow.particle.BloodSurfaceBatch;
import dev.pridaria.flow.particle.ModelParts;
import dev.pridaria.flow.particle.ModelSource;
import dev.pridaria.flow.registry.ModParticles;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterClientReloadListenersEvent;
import net.neoforged.neoforge.client.event.RegisterParticleProvidersEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;

/** Client-only wiring. */
public final class ClientSetup {

    private ClientSetup() {}

    /**
     * Hooks the block models onto the surface queries, clears the model caches after models
     * bake, and registers the client renderers, shaders, particles and reload listeners.
     */
    public static void init(IEventBus modEventBus, ModContainer modContainer) {
        BloodTimings.requestRecording(FMLPaths.GAMEDIR.get());
        // The factory passes the screen it was opened from to PridaRiaScreen.
        modContainer.registerExtensionPoint(IConfigScreenFactory.class,
                (container, screen) -> new PridaRiaScreen(screen));

        // Route the shared surface queries through the block models
        BloodSurfaceAccess.useModels(new ModelSource() {
            @Override
            public ModelParts parts(BlockGetter level, BlockPos pos, BlockState state) {
                // Part lookups go through ModelSurfaces, whose cache is emptied after every bake,
                // so parts are reread from freshly baked models.
                return ModelSurfaces.of(level, pos, state);
            }

            @Override
            public List<BlockPos> drawnInto(BlockGetter level, AABB region) {
                // This query and the three reading queries below all delegate to LiveModels, which
                // answers from the models currently in use.
                return LiveModels.drawnInto(level, region);
            }

            @Override
            public List<BlockPos> reachingInto(BlockGetter level, BlockPos pos) {
                return LiveModels.reachingInto(level, pos);
            }

            @Override
            public boolean reading(BlockGetter level, BlockPos pos) {
                return LiveModels.reading(level, pos);
            }

            @Override
            public boolean anyReading() {
                return LiveModels.anyReading();
            }
        });

        // Drop what was read from the old models and redraw the surfaces
        modEventBus.addListener((ModelEvent.BakingCompleted event) -> {
            // Both caches are cleared before the redraw, so the redraw reads the new models rather
            // than parts cached from the old ones.
            ModelSurfaces.clear();
            BlockBlood.clear();
            BloodSurfaceBatch.redraw();
        });
        // Wrap the baked models last
        modEventBus.addListener(EventPriority.LOWEST, BloodModels::wrap);

        modEventBus.addListener(ModelBloodPass::registerBuffer);
        modEventBus.addListener(ClientSetup::registerParticleProviders);
        modEventBus.addListener(BloodParticleShader::register);
        modEventBus.addListener(ModelPigmentShader::register);
        // Drop cached alpha and opacity reads on every resource reload
        modEventBus.addListener((RegisterClientReloadListenersEvent event) ->
                event.registerReloadListener((ResourceManagerReloadListener) (reloads) -> {
                    // The particle budget is reset here along with the alpha and opacity caches,
                    // so all four restart empty after a reload.
                    BloodParticleBudget.clear();
                    ScratchAlphaCache.clear();
                    CapturedOpacity.clear();
                    TextureOpacity.clear();
                }));
    }

    /**
     * The blood spatter type takes a provider from a factory method, while puff and stream build a
     * Provider from the sprite set.
     */
    private static void registerParticleProviders(RegisterParticleProvidersEvent event) {
        event.registerSpriteSet(ModParticles.BLOOD_SPATTER.get(), BloodDropParticle::provider);
        event.registerSpriteSet(ModParticles.BLOOD_PUFF.get(), BloodPuffParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BLOOD_STREAM.get(), BloodStreamSprites.Provider::new);
    }
}

/*
 * Entry point of the mod: the constructor wires the registries, network payloads and configs onto
 * the mod event bus during loading. The placed-blood payload is registered here, and BloodNetwork
 * adds its own payloads to the same registrar. Config events for the server spec go through
 * configChanged, which updates SharedSettings and then clears the colour and blood-type caches so
 * later lookups use the new values. Client wiring is added only on the client distribution.
 */
package dev.pridaria.flow;

import dev.pridaria.flow.client.ClientSetup;
import dev.pridaria.flow.client.scratch.PlacedBlockBlood;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.SharedSettings;
import dev.pridaria.flow.data.BloodTypes;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.PlacedBloodPayload;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.registry.ModParticles;
import dev.pridaria.flow.registry.ModSounds;
import dev.pridaria.flow.util.BloodColors;

import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

@Mod(PridaRiaFlow.MOD_ID)
public class PridaRiaFlow {

    public static final String MOD_ID = "pridaria_flow";
    public static final String DATA_NAMESPACE = "bloodmarks";
    public static final String NAME = "Blood Bits: Flow";
    public static final Logger LOGGER = LogManager.getLogger(MOD_ID);

    public PridaRiaFlow(IEventBus modEventBus, ModContainer modContainer) {
        ModParticles.TYPES.register(modEventBus);
        ModSounds.SOUND_EVENTS.register(modEventBus);
        ModAttachments.ATTACHMENT_TYPES.register(modEventBus);
        ModComponents.TYPES.register(modEventBus);

        modEventBus.addListener((RegisterPayloadHandlersEvent event) -> {
            PayloadRegistrar registrar = event.registrar("22");
            // The handler runs on the network thread, so enqueueWork passes the payload to
            // PlacedBlockBlood on the main thread instead.
            registrar.playToClient(PlacedBloodPayload.TYPE, PlacedBloodPayload.CODEC,
                (payload, context) -> context.enqueueWork(() -> PlacedBlockBlood.receive(payload)));
            BloodNetwork.register(registrar);
        });

        // The server-type config is backed by COMMON_SPEC, and configChanged reacts only to that
        // spec.
        modContainer.registerConfig(ModConfig.Type.SERVER, BloodMarksConfig.COMMON_SPEC, "bloodmarks-server.toml");
        modContainer.registerConfig(ModConfig.Type.CLIENT, BloodMarksConfig.CLIENT_SPEC, "bloodmarks-client.toml");

        // Pick up config values on load and on reload
        modEventBus.addListener((ModConfigEvent.Loading event) -> configChanged(event));
        modEventBus.addListener((ModConfigEvent.Reloading event) -> configChanged(event));

        if (FMLEnvironment.dist.isClient()) {
            ClientSetup.init(modEventBus, modContainer);
        }

        LOGGER.info("{} initialized", NAME);
    }

    /**
     * Both config files raise these events, so any spec other than COMMON_SPEC returns early. A
     * first load adopts the settings, and a later reload goes through reloaded.
     */
    private static void configChanged(ModConfigEvent event) {
        if (event.getConfig().getSpec() != BloodMarksConfig.COMMON_SPEC) return;
        SharedSettings.loadedFrom(event.getConfig()::getFullPath);
        if (event instanceof ModConfigEvent.Loading) {
            SharedSettings.adopt();
        } else {
            SharedSettings.reloaded();
        }
        // Cleared after the settings change so cached colours and blood types are rebuilt from the
        // new values.
        BloodColors.invalidateCache();
        BloodTypes.invalidateCache();
    }
}

// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.network.registration;

import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

/**
 * Only stores each registration in the event's shared map, unlike NeoForge, whose registrar also
 * wires the codec and handler into its networking so payloads get decoded and handled.
 */
public class PayloadRegistrar {
    private final String version;
    private final Map<CustomPacketPayload.Type<?>, Registration<?>> handlers;

    public PayloadRegistrar(String version, Map<CustomPacketPayload.Type<?>, Registration<?>> handlers) {
        this.version = version;
        this.handlers = handlers;
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToClient(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, true, version));
    }

    public <T extends CustomPacketPayload> PayloadRegistrar playToServer(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        return add(new Registration<>(type, codec, handler, false, version));
    }

    private PayloadRegistrar add(Registration<?> registration) {
        if (handlers.putIfAbsent(registration.type(), registration) != null) {
            throw new IllegalArgumentException("Payload type registered twice: " + registration.type());
        }
        return this;
    }

    public record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler,
            boolean toClient, String version) {}
}

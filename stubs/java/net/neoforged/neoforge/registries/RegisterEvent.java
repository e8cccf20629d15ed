// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<?> registryKey;
    private final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();

    public RegisterEvent(ResourceKey<?> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<?> getRegistryKey() {
        return registryKey;
    }

    public <T> void register(ResourceKey<?> registryKey, ResourceLocation id, Supplier<T> value) {
        if (this.registryKey.equals(registryKey)) {
            if (registered.containsKey(id)) {
                throw new IllegalStateException("Duplicate registration " + id);
            }
            // This stub keeps each value in the event's own map, whereas NeoForge puts it into the
            // game registry being registered.
            registered.put(id, value.get());
        }
    }

    public Map<ResourceLocation, Object> getRegistered() {
        return registered;
    }
}

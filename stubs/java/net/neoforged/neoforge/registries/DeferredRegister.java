// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.IEventBus;

public class DeferredRegister<T> {
    private final ResourceKey<?> registryKey;
    private final String namespace;
    private final List<DeferredHolder<T, ? extends T>> entries = new ArrayList<>();
    private boolean registered;

    protected DeferredRegister(ResourceKey<?> registryKey, String namespace) {
        this.registryKey = registryKey;
        this.namespace = namespace;
    }

    public static <T> DeferredRegister<T> create(ResourceKey<?> registryKey, String namespace) {
        return new DeferredRegister<>(registryKey, namespace);
    }

    public ResourceKey<?> getRegistryKey() {
        return registryKey;
    }

    public String getNamespace() {
        return namespace;
    }

    public <I extends T> DeferredHolder<T, I> register(String name, Supplier<? extends I> factory) {
        // This stub rejects entries once the register is hooked to a bus, which is earlier than
        // NeoForge, where entries are refused only after RegisterEvent has fired.
        if (registered) {
            throw new IllegalStateException("Cannot add entries after the register was hooked to a bus: " + name);
        }
        DeferredHolder<T, I> holder = new DeferredHolder<>(ResourceLocation.fromNamespaceAndPath(namespace, name), factory);
        for (DeferredHolder<T, ? extends T> entry : entries) {
            if (entry.getId().equals(holder.getId())) {
                throw new IllegalArgumentException("Duplicate registration " + name);
            }
        }
        entries.add(holder);
        return holder;
    }

    public void register(IEventBus bus) {
        if (registered) {
            throw new IllegalStateException("Already registered to a bus");
        }
        registered = true;
        bus.addListener(RegisterEvent.class, this::addEntries);
    }

    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) {
            return;
        }
        for (DeferredHolder<T, ? extends T> entry : entries) {
            event.register(registryKey, entry.getId(), entry::bind);
        }
    }

    public Collection<DeferredHolder<T, ? extends T>> getEntries() {
        return Collections.unmodifiableList(entries);
    }
}

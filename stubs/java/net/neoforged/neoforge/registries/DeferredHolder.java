// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;

public class DeferredHolder<R, T extends R> implements Supplier<T> {
    private final ResourceLocation id;
    private final Supplier<? extends T> factory;
    private T value;

    public DeferredHolder(ResourceLocation id, Supplier<? extends T> factory) {
        this.id = id;
        this.factory = factory;
    }

    public ResourceLocation getId() {
        return id;
    }

    public synchronized boolean isBound() {
        return value != null;
    }

    /** Makes the value, once; later calls return the same instance. */
    public synchronized T bind() {
        if (value == null) {
            value = factory.get();
            if (value == null) {
                throw new IllegalStateException("Registry entry " + id + " made null");
            }
        }
        return value;
    }

    @Override
    public T get() {
        return bind();
    }

    public T value() {
        return bind();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + id + "}";
    }
}

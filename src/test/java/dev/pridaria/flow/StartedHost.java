package dev.pridaria.flow;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.neoforged.api.distmarker.Dist;
import standin.Host;

/** The one started host the tests share: the mod loaded on the client distribution, a server, one player. */
public final class StartedHost {
    private static Host host;

    private StartedHost() {
    }

    public static synchronized Host get() {
        if (host == null) {
            try {
                host = Host.start(Dist.CLIENT, Path.of(System.getProperty("standin.run", "target/run")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }

    /** The entity type registered under this id, as the game or another mod registers it; registered on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <T extends Entity> EntityType<T> type(String id, EntityType.EntityFactory<T> factory) {
        ResourceLocation key = ResourceLocation.parse(id);
        return (EntityType<T>) BuiltInRegistries.ENTITY_TYPE.getOptional(key).orElseGet(() -> Registry.register(
                BuiltInRegistries.ENTITY_TYPE, key, new EntityType<>(factory, "entity." + id.replace(':', '.'), 0.6F, 1.8F, java.util.Set.of())));
    }
}

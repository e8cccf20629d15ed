package dev.pridaria.flow;

import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.api.distmarker.Dist;
import org.apache.logging.log4j.simple.SimpleLogger;
import org.junit.jupiter.api.Assertions;
import standin.Host;

/** The one started host the tests share: the mod loaded on the client distribution, a server, one player. */
public final class StartedHost {
    private static Host host;

    private StartedHost() {
    }

    /** The mod's log lines since the start, as the game's log keeps them. */
    public static final List<String> LOGGED = new CopyOnWriteArrayList<>();

    public static synchronized Host get() {
        if (host == null) {
            ((SimpleLogger) PridaRiaFlow.LOGGER).setStream(new PrintStream(System.out, true) {
                @Override
                public void println(String line) {
                    LOGGED.add(line);
                    super.println(line);
                }
            });
            try {
                host = Host.start(Dist.CLIENT, Path.of(System.getProperty("standin.run", "target/run")));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return host;
    }

    /** The entry registered under this id, as the game or another mod registers it; registered on first use. */
    @SuppressWarnings("unchecked")
    public static synchronized <V, T extends V> T registered(Registry<V> registry, String id, T value) {
        ResourceLocation key = ResourceLocation.parse(id);
        return (T) registry.getOptional(key).orElseGet(() -> Registry.register(registry, key, value));
    }

    /** An entity type of the usual mob size under this id, registered on first use. */
    public static <T extends Entity> EntityType<T> type(String id, EntityType.EntityFactory<T> factory) {
        return registered(BuiltInRegistries.ENTITY_TYPE, id,
                new EntityType<>(factory, "entity." + id.replace(':', '.'), 0.6F, 1.8F, java.util.Set.of()));
    }

    /** minecraft:zombie, as the game registers it. */
    public static EntityType<Zombie> zombie() {
        return registered(BuiltInRegistries.ENTITY_TYPE, "minecraft:zombie", new EntityType<>(
                (type, level) -> new Zombie(type, level, 20F), "entity.minecraft.zombie", 0.6F, 1.95F, java.util.Set.of()));
    }

    /** A stone block whose block entity is a plain one of this type, drawn by whatever renderer the type has. */
    public static Block withBlockEntity(BlockEntityType<BlockEntity> type) {
        final class Holder extends Block implements EntityBlock {
            Holder() {
                super(SoundType.STONE, MapColor.STONE);
            }

            @Override
            public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
                return new BlockEntity(type, pos, state);
            }
        }
        return new Holder();
    }

    /** Waits until a file written in the background holds this text, as a queued settings write or its record. */
    public static void written(Path file, String text) throws Exception {
        // One read serves the wait and the check: a later write may be halfway when the file is read again.
        String read = "";
        for (int i = 0; i < 500 && !(read = Files.exists(file) ? Files.readString(file) : "").contains(text); i++) Thread.sleep(10);
        Assertions.assertTrue(read.contains(text), file + " holds " + text);
    }
}

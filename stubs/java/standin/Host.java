// Stand-in host: a short example that starts the mod as NeoForge's loader and a Minecraft server would, on the
// stand-in game. It makes the mod bus, constructs the @Mod class, registers the @EventBusSubscriber classes,
// fires registration, payload and config events, then starts a server (data pack, tags, commands) and, on the
// client distribution, joins one player. Run it through standin.launch.HostLoader so that the mixins apply.
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;
import net.minecraft.server.players.PlayerList;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.Event;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddReloadListenerEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.TagsUpdatedEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import net.neoforged.neoforge.registries.RegisterEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;
import net.neoforged.neoforgespi.language.ModFileScanData;
import org.objectweb.asm.Type;

public final class Host {
    public static final String MOD_PACKAGE = "dev/pridaria/flow/";
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";
    private static final String SUBSCRIBER_ANNOTATION = "Lnet/neoforged/fml/common/EventBusSubscriber;";
    /** The client's player, who owns the integrated server on the client distribution. */
    private static final GameProfile OWNER = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes(StandardCharsets.UTF_8)), "Player");

    /** A payload handed to the network, and whether it reached the other side's handler. */
    public record Sent(PacketDistributor.Target target, Object to, CustomPacketPayload payload, boolean delivered) {
    }

    public final Dist dist;
    public final Path runDir;
    public final IEventBus modBus = BusBuilder.builder().build();
    public final List<String> log = new ArrayList<>();
    public final List<Class<?>> subscribers = new ArrayList<>();
    public final Map<ResourceLocation, Object> registered = new LinkedHashMap<>();
    public final List<Sent> sent = Collections.synchronizedList(new ArrayList<>());
    public ModContainer container;
    public Object mod;
    public Map<CustomPacketPayload.Type<?>, PayloadRegistrar.Registration<?>> payloads = Map.of();
    public MinecraftServer server;
    public ServerLevel level;
    public CommandDispatcher<CommandSourceStack> commands;
    /** The client's player and its server side, on the client distribution once joined. */
    public LocalPlayer clientPlayer;
    public ServerPlayer player;
    public final ServerTicks ticks = new ServerTicks(this);
    /** The client's ticks and frames, on the client distribution. */
    public final ClientSide client = new ClientSide(this);

    private Host(Dist dist, Path runDir) {
        this.dist = dist;
        this.runDir = runDir;
    }

    public static void main(String[] args) throws IOException {
        Dist dist = standin.launch.MixinHost.client() ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        Path runDir = Path.of(System.getProperty("standin.run", "run"));
        Host host = start(dist, runDir);
        host.log.forEach(System.out::println);
        host.log.clear();
        for (String command : args) {
            if (command.isBlank()) continue;
            System.out.println("> /" + command);
            for (Component reply : host.run(command, 4)) System.out.println(reply.getString());
        }
        if (dist.isClient()) {
            // The client runs on after the commands: two seconds of ticks, each followed by a frame.
            int drawn = com.mojang.blaze3d.vertex.BufferUploader.DRAWN.size();
            for (int i = 0; i < CLIENT_TICKS; i++) {
                host.client.tick(1);
                host.client.frame(0.5F);
            }
            host.log.forEach(System.out::println);
            System.out.println("client ran " + CLIENT_TICKS + " ticks and frames: " + (com.mojang.blaze3d.vertex.BufferUploader.DRAWN.size() - drawn)
                    + " meshes drawn, " + Minecraft.getInstance().getSoundManager().playing().size() + " sounds playing");
        }
    }

    /** Client ticks (and a frame after each) the start runs after its commands on the client distribution. */
    private static final int CLIENT_TICKS = 40;

    /** Loads the mod and starts a server in runDir; on the client distribution one player joins it. */
    public static Host start(Dist dist, Path runDir) throws IOException {
        // No GPU here: the mod's own switch turns its GL-made body textures off, so body blood is drawn as vertices.
        System.setProperty("bloodmarks.textureBodies", System.getProperty("bloodmarks.textureBodies", "false"));
        Host host = new Host(dist, runDir);
        host.loadMod();
        host.startServer();
        if (dist.isClient()) host.join(OWNER);
        return host;
    }

    // --- the loader's part ---

    void loadMod() throws IOException {
        FMLEnvironment.dist = dist;
        Files.createDirectories(runDir.resolve("config"));
        FMLPaths.setGameDir(runDir);
        if (dist.isClient()) net.minecraft.client.Minecraft.getInstance().gameDirectory = runDir.toFile();
        container = new ModContainer("pridaria_flow", modBus);
        for (String installed : standin.launch.Mods.loaded()) {
            net.neoforged.fml.ModList.get().addMod(installed, null);
            log.add("installed " + installed);
            standin.launch.Mods.start(installed);
            for (String folder : standin.launch.Mods.packages(installed)) {
                for (String name : classes(folder.replace('.', '/'))) {
                    if (contains(classBytes(name), SUBSCRIBER_ANNOTATION)) subscribers.add(load(name));
                }
            }
        }
        List<Class<?>> mods = new ArrayList<>();
        for (String name : modClasses()) {
            byte[] bytes = classBytes(name);
            if (contains(bytes, MOD_ANNOTATION)) mods.add(load(name));
            else if (contains(bytes, SUBSCRIBER_ANNOTATION)) subscribers.add(load(name));
        }
        for (Class<?> type : mods) {
            ModFileScanData scan = scan(type.getName());
            net.neoforged.fml.ModList.get().addMod(type.getAnnotation(Mod.class).value(), () -> () -> scan);
        }
        for (Class<?> type : mods) {
            try {
                mod = type.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Could not construct " + type.getName(), e);
            }
            log.add("constructed " + type.getName() + " (" + type.getAnnotation(Mod.class).value() + ")");
        }
        for (Class<?> type : subscribers) {
            EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
            if (!List.of(subscriber.value()).contains(dist)) continue;
            (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
            log.add("subscribed " + type.getSimpleName() + " on the " + subscriber.bus().name().toLowerCase() + " bus");
        }
        List<ResourceKey<?>> keys = new ArrayList<>();
        for (Registry<?> registry : BuiltInRegistries.REGISTRY) keys.add(registry.key());
        keys.add(NeoForgeRegistries.Keys.ATTACHMENT_TYPES);
        for (ResourceKey<?> key : keys) register(key);
        RegisterPayloadHandlersEvent payloadEvent = modBus.post(new RegisterPayloadHandlersEvent());
        payloads = payloadEvent.getHandlers();
        for (CustomPacketPayload.Type<?> type : payloads.keySet()) log.add("payload " + type.id());
        PacketDistributor.setSink(this::route);
        for (ModConfig config : container.getConfigs()) {
            if (config.getType() != ModConfig.Type.SERVER && (config.getType() != ModConfig.Type.CLIENT || dist.isClient())) {
                loadConfig(config, false);
            }
        }
        if (dist.isClient()) client.load();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void register(ResourceKey<?> key) {
        RegisterEvent event = modBus.post(new RegisterEvent(key));
        Registry registry = BuiltInRegistries.REGISTRY.get(key.location());
        event.getRegistered().forEach((id, value) -> {
            if (registry != null) Registry.register(registry, id, value);
            registered.put(id, value);
            log.add("registered " + key.location().getPath() + " " + id);
        });
    }

    /** Reads the config's TOML file (writing defaults where it lacks a value) and posts Loading, or Reloading. */
    public void loadConfig(ModConfig config, boolean reloading) throws IOException {
        Path file = configFolder(config.getType()).resolve(config.getFileName());
        Files.createDirectories(file.getParent());
        CommentedFileConfig toml = CommentedFileConfig.builder(file, TomlFormat.instance()).sync().build();
        toml.load();
        config.getSpec().acceptConfig(toml);
        toml.save();
        modBus.post(reloading ? new ModConfigEvent.Reloading(config) : new ModConfigEvent.Loading(config));
        log.add((reloading ? "reloaded " : "loaded ") + file);
    }

    /** Reads every config of this type from its file again, as the file watcher does after an edit. */
    public void reloadConfigs(ModConfig.Type type) throws IOException {
        for (ModConfig config : container.getConfigs()) if (config.getType() == type) loadConfig(config, true);
    }

    private Path configFolder(ModConfig.Type type) {
        return type == ModConfig.Type.SERVER ? runDir.resolve("world/serverconfig") : runDir.resolve("config");
    }

    // --- the server's part ---

    void startServer() throws IOException {
        server = dist.isClient() ? new net.minecraft.client.server.IntegratedServer(runDir.resolve("world"), new PlayerList(10), OWNER)
                : new MinecraftServer(runDir.resolve("world"), new PlayerList(10), null);
        // On the client the game runs this server itself (the client connects to it at the join).
        if (server instanceof net.minecraft.client.server.IntegratedServer integrated) {
            net.minecraft.client.Minecraft.getInstance().setSingleplayerServer(integrated);
        }
        ServerLifecycleHooks.setCurrentServer(server);
        level = new ServerLevel(server, Level.OVERWORLD, new DimensionType(false), new Biome(0.8F, true), 1L);
        for (ModConfig config : container.getConfigs()) if (config.getType() == ModConfig.Type.SERVER) loadConfig(config, false);
        reloadData();
        NeoForge.EVENT_BUS.post(new ServerStartingEvent(server));
        commands = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(commands));
        log.add("server started");
    }

    /**
     * Reads the data packs, the mod's own from the class path and then the world's (world/datapacks/PACK), into
     * every reload listener the mod adds, then the tags.
     */
    public void reloadData() throws IOException {
        AddReloadListenerEvent event = NeoForge.EVENT_BUS.post(new AddReloadListenerEvent());
        ResourceManager data = new ClassPathData("data", runDir.resolve("world/datapacks"));
        for (var listener : event.getListeners()) {
            listener.reload(data, Runnable::run, Runnable::run).join();
            log.add("data pack read by " + listener.getClass().getSimpleName());
        }
        Map<TagKey<?>, Set<ResourceLocation>> tags = new HashMap<>();
        data.listResources("tags", id -> id.getPath().endsWith(".json")).forEach((id, resource) -> {
            String path = id.getPath().substring("tags/".length(), id.getPath().length() - ".json".length());
            for (String registry : List.of("damage_type", "block", "entity_type", "fluid", "item")) {
                if (!path.startsWith(registry + "/")) continue;
                ResourceKey<? extends Registry<Object>> key = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace(registry));
                TagKey<?> tag = TagKey.create(key, ResourceLocation.fromNamespaceAndPath(id.getNamespace(), path.substring(registry.length() + 1)));
                Set<ResourceLocation> members = tags.computeIfAbsent(tag, ignored -> new HashSet<>());
                try (var reader = resource.openAsReader()) {
                    for (JsonElement value : JsonParser.parseReader(reader).getAsJsonObject().getAsJsonArray("values")) {
                        members.add(ResourceLocation.parse(value.getAsString()));
                    }
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        TagKey.bind(tags);
        NeoForge.EVENT_BUS.post(new TagsUpdatedEvent());
        log.add("tags loaded: " + new TreeSet<>(tags.keySet().stream().map(tag -> tag.location().toString()).toList()));
    }

    /** Connects a player: on the client distribution it is also the client's own player. */
    public ServerPlayer join(GameProfile profile) {
        ServerPlayer joined = new ServerPlayer(server, level, profile, 0);
        level.addFreshEntity(joined);
        server.getPlayerList().getPlayers().add(joined);
        if (dist.isClient() && player == null) client.join(joined);
        NeoForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        log.add(profile.getName() + " joined");
        return joined;
    }

    /** Runs a server command as a source of the given permission level; returns what it replied. */
    public List<Component> run(String command, int permission) {
        CommandSourceStack source = new CommandSourceStack(level, Vec3.ZERO, permission);
        try {
            commands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.messages.add(Component.literal(e.getMessage()));
        }
        return source.messages;
    }

    public <T extends Event> T post(T event) {
        return NeoForge.EVENT_BUS.post(event);
    }

    // --- the network's part: both sides in this JVM ---

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void route(PacketDistributor.Target target, Object to, net.minecraft.world.level.ChunkPos chunk, CustomPacketPayload payload) {
        PayloadRegistrar.Registration registration = payloads.get(payload.type());
        if (registration == null) throw new IllegalStateException("Unregistered payload " + payload.type().id());
        boolean toServer = target == PacketDistributor.Target.SERVER;
        if (registration.toClient() == toServer) throw new IllegalStateException("Payload " + payload.type().id() + " sent the wrong way");
        Player receiver = toServer ? player : reachedClient(target, to) ? clientPlayer : null;
        sent.add(new Sent(target, to, payload, receiver != null));
        if (receiver != null) {
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(Unpooled.buffer());
            registration.codec().encode(buffer, payload);
            Runnable handle = () -> registration.handler().handle((CustomPacketPayload) registration.codec().decode(buffer), new Context(receiver));
            deliver(toServer ? () -> {
                fromClient = true;
                try {
                    handle.run();
                } finally {
                    fromClient = false;
                }
            } : handle);
        }
    }

    private final ArrayDeque<Runnable> arriving = new ArrayDeque<>();
    /** What the server sent the client while handling a client's payload: the client handles it on its next tick. */
    private final ArrayDeque<Runnable> nextClientTick = new ArrayDeque<>();
    private boolean delivering, fromClient;

    /**
     * Hands a packet to its receiver at once or, when it was sent while another packet is being handled, right after
     * that one, as a connection would. A packet to the client sent while the server handles one from the client waits
     * for the client's next tick: the client's send call has returned by then, as in the game.
     */
    synchronized void deliver(Runnable packet) {
        if (fromClient) {
            nextClientTick.add(packet);
            return;
        }
        arriving.add(packet);
        if (delivering) return;
        delivering = true;
        try {
            for (Runnable next; (next = arriving.poll()) != null; ) next.run();
        } finally {
            arriving.clear();
            delivering = false;
        }
    }

    /** The client's connection at the start of its tick: what the server answered since the last one. */
    synchronized void received() {
        List<Runnable> answers = new ArrayList<>(nextClientTick);
        nextClientTick.clear();
        answers.forEach(this::deliver);
    }

    /** The client left: what was still on its way is dropped with the connection. */
    synchronized void disconnected() {
        nextClientTick.clear();
    }

    /** Whether the client's player is among those a server payload is addressed to. */
    private boolean reachedClient(PacketDistributor.Target target, Object to) {
        if (player == null || clientPlayer == null) return false;
        return switch (target) {
            case PLAYER -> to == player;
            case TRACKING_CHUNK -> to == player.level();
            case TRACKING_ENTITY -> to != player && ((net.minecraft.world.entity.Entity) to).level() == player.level();
            case TRACKING_ENTITY_AND_SELF -> ((net.minecraft.world.entity.Entity) to).level() == player.level();
            case SERVER -> false;
        };
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            task.run();
            return CompletableFuture.completedFuture(null);
        }
    }

    // --- the class path ---

    private static Class<?> load(String name) {
        try {
            return Class.forName(name, true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The mod's classes, mixins left out: mixin classes are never loaded directly. */
    private static List<String> modClasses() throws IOException {
        List<String> names = new ArrayList<>(classes(MOD_PACKAGE));
        names.removeIf(name -> name.startsWith(MOD_PACKAGE.replace('/', '.') + "mixin."));
        Collections.sort(names);
        return names;
    }

    /** The classes in a class path folder (a path ending in '/'), by their binary names. */
    private static List<String> classes(String folder) throws IOException {
        List<String> names = new ArrayList<>();
        for (String file : files(folder)) {
            if (file.endsWith(".class")) names.add(file.substring(0, file.length() - ".class".length()).replace('/', '.'));
        }
        return names;
    }

    /** The loader's scan of a mod's file (the folder or jar its @Mod class is in): every class in it. */
    private static ModFileScanData scan(String modClass) throws IOException {
        String path = modClass.replace('.', '/') + ".class";
        String root = Host.class.getClassLoader().getResource(path).toString().replace(path, "");
        ModFileScanData scan = new ModFileScanData();
        for (String file : files(MOD_PACKAGE)) {
            if (file.endsWith(".class") && Host.class.getClassLoader().getResource(file).toString().startsWith(root)) {
                scan.getClasses().add(new ModFileScanData.ClassData(Type.getObjectType(file.substring(0, file.length() - ".class".length()))));
            }
        }
        return scan;
    }

    private static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Host.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in.readAllBytes();
        }
    }

    private static boolean contains(byte[] bytes, String text) {
        byte[] wanted = text.getBytes(StandardCharsets.UTF_8);
        outer:
        for (int i = 0; i + wanted.length <= bytes.length; i++) {
            for (int j = 0; j < wanted.length; j++) if (bytes[i + j] != wanted[j]) continue outer;
            return true;
        }
        return false;
    }

    /** Every file under a class path folder, from directories and jars alike, as paths from the class path root. */
    static List<String> files(String folder) throws IOException {
        Set<String> found = new TreeSet<>();
        var roots = Host.class.getClassLoader().getResources(folder);
        while (roots.hasMoreElements()) {
            URL root = roots.nextElement();
            if (root.getProtocol().equals("jar")) {
                JarFile jar = ((JarURLConnection) root.openConnection()).getJarFile();
                jar.stream().map(JarEntry::getName).filter(name -> name.startsWith(folder) && !name.endsWith("/")).forEach(found::add);
            } else {
                Path base;
                try {
                    base = Path.of(root.toURI());
                } catch (java.net.URISyntaxException e) {
                    throw new IOException(e);
                }
                try (Stream<Path> walk = Files.walk(base)) {
                    walk.filter(Files::isRegularFile).forEach(path -> found.add(folder + base.relativize(path).toString().replace('\\', '/')));
                }
            }
        }
        return new ArrayList<>(found);
    }

    /** The data packs: the mod's resources (data/namespace/path), then each world pack's data folder, a later file replacing one of the same id. */
    static final class ClassPathData implements ResourceManager {
        private final String root;
        private final List<Path> packs = new ArrayList<>();

        ClassPathData(String root, Path worldPacks) throws IOException {
            this.root = root;
            if (Files.isDirectory(worldPacks)) {
                try (Stream<Path> list = Files.list(worldPacks)) {
                    list.sorted().map(pack -> pack.resolve("data")).filter(Files::isDirectory).forEach(packs::add);
                }
            }
        }

        @Override
        public Optional<Resource> getResource(ResourceLocation location) {
            for (Path pack : packs.reversed()) {
                Path file = pack.resolve(location.getNamespace()).resolve(location.getPath());
                if (Files.isRegularFile(file)) return Optional.of(resource(file));
            }
            String name = root + "/" + location.getNamespace() + "/" + location.getPath();
            return Host.class.getClassLoader().getResource(name) == null ? Optional.empty() : Optional.of(resource(name));
        }

        @Override
        public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
            Map<ResourceLocation, Resource> found = new LinkedHashMap<>();
            try {
                for (String file : files(root + "/")) {
                    put(found, file.substring(root.length() + 1), path, filter, resource(file));
                }
                for (Path pack : packs) {
                    try (Stream<Path> walk = Files.walk(pack)) {
                        for (Path file : walk.filter(Files::isRegularFile).toList()) {
                            put(found, pack.relativize(file).toString().replace('\\', '/'), path, filter, resource(file));
                        }
                    }
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return found;
        }

        /** Adds the file at namespace/path when its path lies under the folder asked for and passes the filter. */
        private static void put(Map<ResourceLocation, Resource> found, String relative, String folder,
                Predicate<ResourceLocation> filter, Resource resource) {
            String[] parts = relative.split("/", 2);
            if (parts.length < 2 || !parts[1].startsWith(folder + "/")) return;
            ResourceLocation id = ResourceLocation.fromNamespaceAndPath(parts[0], parts[1]);
            if (filter.test(id)) found.put(id, resource);
        }

        private static Resource resource(String name) {
            return new Resource(() -> Host.class.getClassLoader().getResourceAsStream(name), () -> ResourceMetadata.EMPTY);
        }

        private static Resource resource(Path file) {
            return new Resource(() -> Files.newInputStream(file), () -> ResourceMetadata.EMPTY);
        }
    }
}

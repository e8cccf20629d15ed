/*
 * Holds the blood gameplay settings as one server-side state and copies it to clients. On the
 * server, each edit reaches one of the apply overloads. It becomes a new snapshot built from the
 * current common config lists. The snapshot is size-checked and written to the common config and
 * the shared settings, and only then gets its revision and is sent to every online player. The
 * revision counter and the cached entity-default catalog are shared static state: config loads and
 * reloads, profile changes and server stops reset or advance them. On the client, received
 * snapshots go into a single client state, and its texture rules replace the local config once one
 * has arrived.
 */
package dev.pridaria.flow.config;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.data.BloodTypeDefinition;
import dev.pridaria.flow.data.BloodTypes;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.ClientSettingsState;
import dev.pridaria.flow.geometry.SettingsSnapshotBudget;
import dev.pridaria.flow.geometry.WorldSettingsEdits;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.util.BloodColors;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * Listens on the game event bus for player logins and server stops; config load and reload events
 * arrive through the nested class registered on the mod bus.
 */
@EventBusSubscriber(modid = "pridaria_flow")
/** Coordinates authority, state revisions, persistence and live replication for gameplay settings. */
public final class WorldBloodSettings {
    /**
     * Client-side copy of the last snapshot the server sent; every client accessor reads from it.
     */
    private static final ClientSettingsState client = new ClientSettingsState();
    /**
     * Server-side settings revision. A committed edit sets it to the snapshot's revision, config
     * and profile changes raise it by one on the server thread, and a server stop sets it back to
     * 0.
     */
    private static long revision;
    /**
     * Lazily built list of entity defaults sent in every snapshot; volatile because
     * profilesChanged can clear it from a thread other than the one that rebuilds it.
     */
    private static volatile List<BloodSettings.EntityDefault> catalog;
    /**
     * Server tick of each player's last answered settings request; weak keys let entries for
     * discarded player objects drop out, and a server stop clears it.
     */
    private static final Map<ServerPlayer, Integer> requests = new WeakHashMap<>();

    private WorldBloodSettings() {}

    public static BloodSettings.Snapshot snapshot() {
        return client.snapshot();
    }

    /** Resolve the server-replicated blood mode for client-side rendering. */
    public static BloodSettings.Mode clientMode(String id) {
        return client.mode(id);
    }

    /** Client rendering prefers the replicated policy and falls back to local config until one arrives. */
    public static List<? extends String> textureRules() {
        List<String> rules = client.textureRules();
        return rules != null ? rules : BloodMarksConfig.get(BloodMarksConfig.TEXTURE_RULES);
    }

    /**
     * Client side only asks; the server answers through requested, which limits how often a player
     * is served.
     */
    public static void request() {
        BloodNetwork.requestSettings();
    }

    /**
     * Every edit overload only forwards the edit over the network; the server handles it in the
     * matching apply overload and replies with a fresh snapshot either way.
     */
    public static void edit(BloodSettings.EntityEdit edit) {
        BloodNetwork.editSettings(edit);
    }

    public static void edit(BloodSettings.TextureEdit edit) {
        BloodNetwork.editSettings(edit);
    }

    public static void edit(BloodSettings.TextureBatchEdit edit) {
        BloodNetwork.editSettings(edit);
    }

    public static void edit(BloodSettings.TextureClearEdit edit) {
        BloodNetwork.editSettings(edit);
    }

    public static void accept(BloodSettings.Snapshot snapshot) {
        // The refresh flag is dropped here; callers that need to know whether rendering caches
        // must be rebuilt use acceptMasks.
        acceptMasks(snapshot);
    }

    /** Returns true when the accepted snapshot requires a refresh. */
    public static boolean acceptMasks(BloodSettings.Snapshot snapshot) {
        // The texture cache is cleared only when the client state reports that the accepted
        // snapshot changed something that needs a refresh.
        boolean refresh = client.accept(snapshot);
        if (refresh) {
            TextureRules.clearCache();
        }
        return refresh;
    }

    public static void disconnected() {
        // Clearing the texture cache as well keeps rules resolved under the departed server's
        // policy from being used after the client falls back to the local config.
        client.disconnected();
        TextureRules.clearCache();
    }

    public static BloodSettings.Mode mode(String id) {
        // Reads the mode from local config entries of the form id=mode. Later matching entries
        // overwrite earlier ones, and malformed entries are skipped by the catch. For example,
        // "minecraft:pig = auto" trims and upper-cases to AUTO, and an id with no entry stays
        // AUTO.
        BloodSettings.Mode mode = BloodSettings.Mode.AUTO;
        for (String entry : BloodMarksConfig.get(BloodMarksConfig.ENTITY_BLOOD_STATES)) {
            try {
                String[] parts = entry.split("=", 2);
                if (parts.length == 2 && parts[0].trim().equals(id)) {
                    mode = BloodSettings.Mode.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
                }
            } catch (RuntimeException ignored) {
            }
        }
        return mode;
    }

    private static boolean editable(ServerPlayer player) {
        MinecraftServer server = player.getServer();
        // A player whose server is null can never edit. Otherwise, permission level 2 and
        // single-player ownership are both passed to the edit policy, which makes the decision.
        return server != null
            && WorldSettingsEdits.canEdit(
                player.hasPermissions(2),
                server.isSingleplayerOwner(player.getGameProfile())
            );
    }

    private static BloodSettings.Snapshot current(boolean editable) {
        // Builds an immutable snapshot from the live config lists at the current revision. The
        // editable flag is per recipient, so each player can receive a different value for it.
        return new BloodSettings.Snapshot(
            revision,
            editable,
            strings(BloodMarksConfig.get(BloodMarksConfig.BLOOD_COLOR_OVERRIDES)),
            strings(BloodMarksConfig.get(BloodMarksConfig.NON_BLEEDING_ENTITIES)),
            strings(BloodMarksConfig.get(BloodMarksConfig.ENTITY_BLOOD_STATES)),
            strings(BloodMarksConfig.get(BloodMarksConfig.TEXTURE_RULES)),
            defaults()
        );
    }

    private static List<String> strings(List<? extends String> source) {
        return List.copyOf(source);
    }

    private static List<BloodSettings.EntityDefault> defaults() {
        // Cached until profiles or config change.
        if (catalog == null) {
            ArrayList<BloodSettings.EntityDefault> values = new ArrayList<>();
            for (EntityType<?> type : BuiltInRegistries.ENTITY_TYPE) {
                // Entities without a profile get the fallback colour 0xB2000A and are marked not
                // enabled; sorting by id below gives every client the same order.
                String id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
                BloodTypes.Preview preview = BloodTypes.preview(type);
                BloodTypeDefinition profile = preview.profile();
                values.add(new BloodSettings.EntityDefault(
                    id,
                    profile == null ? 0xB2000A : profile.color(),
                    profile != null && profile.enabled(),
                    preview.inferred()
                ));
            }
            values.sort(Comparator.comparing(BloodSettings.EntityDefault::id));
            catalog = List.copyOf(values);
        }
        return catalog;
    }

    public static void send(ServerPlayer player) {
        send(player, false);
    }

    private static void send(ServerPlayer player, boolean reply) {
        // Nothing is sent until the common config has loaded, because the snapshot reads its
        // values.
        if (player == null || !BloodMarksConfig.COMMON_SPEC.isLoaded()) {
            return;
        }
        BloodNetwork.sendSettings(player, current(editable(player)), reply);
    }

    public static void requested(ServerPlayer player) {
        if (player == null || player.getServer() == null) {
            return;
        }
        int tick = player.getServer().getTickCount();
        Integer last = requests.get(player);
        // Requests within 10 ticks of the last answered one are ignored. For example, with the
        // last answer at tick 100, a request at tick 105 is dropped and one at tick 110 is
        // answered.
        if (last == null || tick - last >= 10) {
            requests.put(player, tick);
            send(player);
        }
    }

    public static void apply(ServerPlayer player, BloodSettings.EntityEdit edit) {
        if (player == null || !BloodMarksConfig.COMMON_SPEC.isLoaded()) {
            return;
        }
        if (!BuiltInRegistries.ENTITY_TYPE.containsKey(ResourceLocation.parse(edit.id()))) {
            send(player, true); // Reject unknown targets without updating revision or saving/broadcasting state.
            return;
        }
        // The before-state is built with editable false; the player's real permission is passed to
        // the edit policy as a separate argument.
        BloodSettings.Snapshot before = current(false);
        try {
            BloodSettings.Snapshot next = WorldSettingsEdits.apply(before, edit, editable(player));
            save(player, before, next);
        } catch (RuntimeException invalid) {
            PridaRiaFlow.LOGGER.warn("Rejected blood entity settings: {}", invalid.getMessage());
            send(player, true);
        }
    }

    public static void apply(ServerPlayer player, BloodSettings.TextureEdit edit) {
        if (player == null || !BloodMarksConfig.COMMON_SPEC.isLoaded()) {
            return;
        }
        BloodSettings.Snapshot before = current(false);
        try {
            BloodSettings.Snapshot next = WorldSettingsEdits.apply(before, edit, editable(player));
            save(player, before, next);
        } catch (RuntimeException invalid) {
            PridaRiaFlow.LOGGER.warn("Rejected blood texture settings: {}", invalid.getMessage());
            send(player, true);
        }
    }

    public static void apply(ServerPlayer player, BloodSettings.TextureBatchEdit edit) {
        if (player == null || !BloodMarksConfig.COMMON_SPEC.isLoaded()) {
            return;
        }
        BloodSettings.Snapshot before = current(false);
        try {
            BloodSettings.Snapshot next = WorldSettingsEdits.apply(before, edit, editable(player));
            save(player, before, next);
        } catch (RuntimeException invalid) {
            PridaRiaFlow.LOGGER.warn("Rejected blood texture batch: {}", invalid.getMessage());
            send(player, true);
        }
    }

    public static void apply(ServerPlayer player, BloodSettings.TextureClearEdit edit) {
        if (player == null || !BloodMarksConfig.COMMON_SPEC.isLoaded()) {
            return;
        }
        BloodSettings.Snapshot before = current(false);
        try {
            BloodSettings.Snapshot next = WorldSettingsEdits.apply(before, edit, editable(player));
            save(player, before, next);
        } catch (RuntimeException invalid) {
            PridaRiaFlow.LOGGER.warn("Rejected blood texture clear: {}", invalid.getMessage());
            send(player, true);
        }
    }

    private static void set(BloodSettings.Snapshot state) {
        BloodMarksConfig.BLOOD_COLOR_OVERRIDES.set(state.colors());
        BloodMarksConfig.NON_BLEEDING_ENTITIES.set(state.nonBleeding());
        BloodMarksConfig.ENTITY_BLOOD_STATES.set(state.modes());
        BloodMarksConfig.TEXTURE_RULES.set(state.textures());
    }

    private static void save(ServerPlayer player, BloodSettings.Snapshot before, BloodSettings.Snapshot next) {
        // Identity comparison: the edit policy returning the same snapshot instance means nothing
        // changed, so nothing is saved and only a reply is sent.
        if (next == before) {
            send(player, true);
            return;
        }
        // Reject snapshots too large to replicate.
        SettingsSnapshotBudget.requireSyncFits(next);
        set(next);
        boolean saved = false;
        try {
            BloodMarksConfig.COMMON_SPEC.save();
            saved = true;
            // Persist the shared settings too before the revision counts as committed.
            SharedSettings.store();
        } catch (RuntimeException failure) {
            // Roll back so no half-saved revision is exposed.
            set(before);
            // The config file is rewritten with the old values only if it had already been saved
            // with the new ones; a failure during that restore is attached to the original
            // failure.
            if (saved) {
                try {
                    BloodMarksConfig.COMMON_SPEC.save();
                } catch (RuntimeException restore) {
                    failure.addSuppressed(restore);
                }
            }
            // Caches are cleared even on failure, because they may have been filled while the new
            // values were briefly in memory.
            invalidate();
            throw failure;
        }
        revision = next.revision();
        invalidate();
        // The broadcast goes out as a normal send to everyone, and then the editor also receives a
        // reply-flagged send, so the editor gets two snapshots.
        broadcast(player.getServer());
        send(player, true);
    }

    private static void invalidate() {
        BloodColors.invalidateCache();
        BloodTypes.invalidateCache();
        TextureRules.clearCache();
    }

    private static void broadcast(MinecraftServer server) {
        if (server == null || server.getPlayerList() == null) {
            return;
        }
        // Each player gets a snapshot built with their own editable flag.
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            send(player);
        }
    }

    public static void profilesChanged() {
        // The catalog is dropped at once so the next snapshot rebuilds it. The revision bump and
        // broadcast are queued on the server thread, where edits also change the revision.
        catalog = null;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            server.execute(() -> {
                revision++;
                broadcast(server);
            });
        }
    }

    @SubscribeEvent
    public static void login(PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            send(player);
        }
    }

    @SubscribeEvent
    public static void stopped(ServerStoppedEvent event) {
        // Resets the shared static state so a later server in the same process starts at revision
        // 0 with a fresh catalog and no request history.
        revision = 0;
        catalog = null;
        requests.clear();
    }

    @EventBusSubscriber(modid = "pridaria_flow", bus = EventBusSubscriber.Bus.MOD)
    public static final class ConfigEvents {
        private ConfigEvents() {
        }

        @SubscribeEvent
        public static void loaded(ModConfigEvent.Loading event) {
            changed(event);
        }

        @SubscribeEvent
        public static void reloaded(ModConfigEvent.Reloading event) {
            changed(event);
        }

        private static void changed(ModConfigEvent event) {
            // Only changes to the common spec affect replicated settings; other configs of the mod
            // are ignored.
            if (event.getConfig().getSpec() != BloodMarksConfig.COMMON_SPEC) {
                return;
            }
            invalidate();
            catalog = null;
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                server.execute(() -> {
                    revision++;
                    broadcast(server);
                });
            }
        }
    }
}

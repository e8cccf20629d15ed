package dev.pridaria.flow.config;

import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.CommentedFileConfig;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.util.LatestWriter;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.Util;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The settings of {@link BloodMarksConfig#COMMON_SPEC} shared by every world of this game
 * or server, kept in one file in the config directory. Each world takes them when it
 * starts; a record beside the world's own settings file tells which values it last met,
 * so settings edited in the world's file while it was stopped are kept and written to
 * the shared file.
 */
public final class SharedSettings {
    private SharedSettings() {}

    /** The shared file in the config directory; null when there is no config directory. */
    static Path file() {
        Path config = FMLPaths.CONFIGDIR.get();
        return config == null ? null : config.resolve("pridaria_flow").resolve("server-settings.toml");
    }

    /**
     * The record beside the running world's settings file of what it last met in the
     * shared file; null when no world file is known or no server runs.
     */
    static Path syncedFile() {
        Path world = worldFile;
        // A record needs both a known world file and a running server.
        if (world == null || ServerLifecycleHooks.getCurrentServer() == null) {
            return null;
        }
        String name = world.getFileName().toString();
        // A file named x.toml gets the record x.synced.properties; a name not ending in .toml
        // keeps its whole name.
        if (name.endsWith(".toml")) {
            name = name.substring(0, name.length() - 5);
        }
        return world.resolveSibling(name + ".synced.properties");
    }

    /** The running world's own settings file, or null when unknown. */
    private static volatile Path worldFile;

    /**
     * Remembers the running world's own settings file, when a world is here.
     *
     * @param file supplies the world's settings file; a failure leaves it unknown
     */
    public static void loadedFrom(Supplier<Path> file) {
        if (!worldHere()) {
            return;
        }
        try {
            worldFile = file.get();
        } catch (RuntimeException neededAlmostNever) {
            worldFile = null;
        }
    }

    /** The settings the shared file holds, those of the common spec. */
    static List<ModConfigSpec.ConfigValue<?>> values() {
        ArrayList<ModConfigSpec.ConfigValue<?>> out = new ArrayList<>();
        walk(BloodMarksConfig.COMMON_SPEC.getValues(), out);
        return out;
    }

    private static void walk(UnmodifiableConfig config, List<ModConfigSpec.ConfigValue<?>> out) {
        // Nested sections are walked in turn. Entries that are neither settings nor sections are
        // skipped.
        for (Object entry : config.valueMap().values()) {
            if (entry instanceof ModConfigSpec.ConfigValue<?> value) {
                out.add(value);
            } else if (entry instanceof UnmodifiableConfig inner) {
                walk(inner, out);
            }
        }
    }

    /** The path of a setting joined with dots, as a key in a stored copy. */
    private static String key(ModConfigSpec.ConfigValue<?> value) {
        return String.join(".", value.getPath());
    }

    /** Whether this game runs a server and the common settings are loaded. */
    static boolean worldHere() {
        return ServerLifecycleHooks.getCurrentServer() != null
                && BloodMarksConfig.COMMON_SPEC.isLoaded();
    }

    /**
     * Whether some world has the settings in force now: one this game runs, or a server
     * elsewhere this game has joined.
     */
    public static boolean worldInForce() {
        return BloodMarksConfig.COMMON_SPEC.isLoaded()
                && (ServerLifecycleHooks.getCurrentServer() != null || joinedElsewhere);
    }

    /** Whether this game is connected to a server it does not run. */
    private static volatile boolean joinedElsewhere;

    /** Marks whether this game is connected to a server it does not run. */
    public static void joinedElsewhere(boolean joined) {
        joinedElsewhere = joined;
    }

    /**
     * Meets the shared file when a world starts: takes the shared values unless the
     * world's own file was edited since the last meeting, then writes the world's
     * settings to the shared file and the record. When the shared file holds nothing,
     * it is written from the world's settings.
     */
    public static void adopt() {
        if (!worldHere()) {
            return;
        }
        // Queued writes from an earlier world must reach disk before the file is read. After the
        // wait runs out, the file read may be an older one.
        if (!writer.flush(FLUSH_MILLIS)) {
            PridaRiaFlow.LOGGER.warn(
                    "Blood Bits went on before the shared settings file {} was written", file());
        }
        // The stored copy may predate edits made to the shared file while no world ran, so it is
        // parsed again.
        forget();
        Map<String, Object> shared = read();
        // With no file, an unreadable one, or no values in it, the world's settings seed the
        // shared file.
        if (shared.isEmpty()) {
            store();
            return;
        }
        LinkedHashMap<String, Object> world = new LinkedHashMap<>();
        HashMap<String, Object> converted = new HashMap<>();
        for (ModConfigSpec.ConfigValue<?> value : values()) {
            world.put(key(value), value.get());
            Object raw = shared.get(key(value));
            // Values that do not fit their setting are left out, so they are never taken and the
            // world's value stays.
            Object made = raw == null ? null : convert(value, raw);
            if (made != null) {
                converted.put(key(value), made);
            }
        }
        Map<String, String> synced = readSynced(syncedFile());
        SettingsMeeting.Plan plan = SettingsMeeting.plan(world, synced, converted);
        if (!plan.take().isEmpty()) {
            // Taken values are set by walking the settings, because the plan holds only keys.
            for (ModConfigSpec.ConfigValue<?> value : values()) {
                Object to = plan.take().get(key(value));
                if (to != null) {
                    set(value, to);
                }
            }
            // The world's own file is saved before store(), so it holds the same values as the
            // shared file and the record.
            BloodMarksConfig.COMMON_SPEC.save();
            ArrayList<String> changes = new ArrayList<>();
            plan.take().forEach((key, to) ->
                    changes.add(key + ": " + plan.replaced().get(key) + " -> " + to));
            // An empty record means this is the world's first meeting, so its values were
            // overwritten with no earlier agreement.
            if (synced.isEmpty()) {
                PridaRiaFlow.LOGGER.warn("Blood Bits set this world's shared settings to the ones every "
                        + "world here shares ({}): {}", file(), changes);
            } else {
                PridaRiaFlow.LOGGER.info("Blood Bits took the shared settings changed since this "
                        + "world last ran ({}): {}", file(), changes);
            }
        }
        if (!plan.kept().isEmpty()) {
            PridaRiaFlow.LOGGER.info("Blood Bits kept the settings edited in this world's own file "
                    + "while it was stopped, and wrote them to {}: {}", file(), plan.kept());
        }
        // This runs even when nothing was taken, so kept edits reach the shared file and the
        // record is renewed.
        store();
    }

    /** Writes the settings to the shared file after a reload, when a world is here. */
    public static void reloaded() {
        if (worldHere()) {
            store();
        }
    }

    /** Writes the common settings to their file, and the shared one to match. */
    public static void save() {
        BloodMarksConfig.COMMON_SPEC.save();
        store();
    }

    /**
     * Changes one shared setting. With a world here it is set and saved; with a world in
     * force elsewhere nothing changes; otherwise only the shared file is written.
     *
     * @param value the setting to change
     * @param to the new value
     */
    public static <T> void change(ModConfigSpec.ConfigValue<T> value, T to) {
        if (worldHere()) {
            value.set(to);
            save();
            return;
        }
        if (worldInForce()) {
            return;
        }
        LinkedHashMap<String, Object> shared = new LinkedHashMap<>();
        synchronized (SharedSettings.class) {
            shared.putAll(read());
        }
        shared.put(key(value), to);
        // No world is here, so no record is written.
        write(shared, null);
    }

    /** Values set with a world here that still wait for {@link #saveChanged}. */
    private static final Map<ModConfigSpec.ConfigValue<?>, Object> UNSAVED = new LinkedHashMap<>();

    /**
     * Changes one setting, leaving the save for {@link #saveChanged} when a world is here;
     * otherwise as {@link #change}.
     *
     * @param value the setting to change
     * @param to the new value
     */
    public static <T> void changeSoon(ModConfigSpec.ConfigValue<T> value, T to) {
        if (worldHere()) {
            // The value is in force at once; only the save waits.
            value.set(to);
            synchronized (UNSAVED) {
                UNSAVED.put(value, to);
            }
            return;
        }
        change(value, to);
    }

    /** Sets and saves the values waiting from {@link #changeSoon}, when a world is still here. */
    public static void saveChanged() {
        Map<ModConfigSpec.ConfigValue<?>, Object> changed;
        synchronized (UNSAVED) {
            if (UNSAVED.isEmpty()) {
                return;
            }
            // Copying and clearing under the lock sends changes that arrive during this save to
            // the next call.
            changed = new LinkedHashMap<>(UNSAVED);
            UNSAVED.clear();
        }
        // Without a world the waiting values are dropped unsaved.
        if (!worldHere()) {
            return;
        }
        changed.forEach(SharedSettings::set);
        save();
    }

    /**
     * The value the shared file holds for a setting, converted to the setting's kind, or
     * the setting's default when the file has no usable value. Cached until the stored
     * copy changes.
     *
     * @param value the setting asked for
     * @return its shared value
     */
    public static <T> T stored(ModConfigSpec.ConfigValue<T> value) {
        Object known = CONVERTED.get(value);
        if (known != null) {
            return (T) known;
        }
        long seen;
        Map<String, Object> shared;
        synchronized (SharedSettings.class) {
            // The generation is taken with the read. If the stored copy changes during conversion,
            // the result is still returned but not cached.
            seen = generation;
            shared = read();
        }
        Object raw = shared.get(key(value));
        Object converted = raw == null ? null : convert(value, raw);
        Object made = converted == null ? value.getDefault() : converted;
        synchronized (SharedSettings.class) {
            if (seen == generation) {
                // When another caller cached first, its value wins, so every caller gets the same
                // value.
                Object raced = CONVERTED.putIfAbsent(value, made);
                if (raced != null) {
                    return (T) raced;
                }
            }
            return (T) made;
        }
    }

    /** Converted shared values by setting, cleared whenever the stored copy changes. */
    private static final Map<ModConfigSpec.ConfigValue<?>, Object> CONVERTED = new ConcurrentHashMap<>();

    /** Forgets the stored copy, so the next read parses the file again. */
    private static synchronized void forget() {
        stored = null;
        generation++;
        CONVERTED.clear();
    }

    /** Writes the shared file and records off the I/O pool, merging pending batches. */
    private static final LatestWriter<String, Batch> writer = new LatestWriter<>(
            task -> Util.ioPool().execute(task),
            (files, batch) -> writeFiles(batch));

    /** Keeps reading the settings and submitting them in one order. */
    private static final Object STORE = new Object();

    /** How long a starting world waits for pending writes. */
    private static final long FLUSH_MILLIS = 5000;

    /** The shared values to write, and the records to write beside worlds. */
    private record Batch(Map<String, Object> shared, Map<Path, Map<String, Object>> records) {
        /** This batch followed by the next one: the next shared values, and both batches' records. */
        Batch then(Batch next) {
            // Records for the same path keep the later batch's values, and only the later shared
            // values are kept.
            LinkedHashMap<Path, Map<String, Object>> records = new LinkedHashMap<>(this.records);
            records.putAll(next.records);
            return new Batch(next.shared, records);
        }
    }

    /**
     * Writes the settings now in force to the shared file, and to the running world's
     * record, when a world is here.
     */
    static void store() {
        if (!worldHere()) {
            return;
        }
        synchronized (STORE) {
            LinkedHashMap<String, Object> now = new LinkedHashMap<>();
            for (ModConfigSpec.ConfigValue<?> value : values()) {
                now.put(key(value), value.get());
            }
            write(now, syncedFile());
        }
    }

    private static void set(ModConfigSpec.ConfigValue<?> value, Object to) {
        ((ModConfigSpec.ConfigValue) value).set(to);
    }

    /**
     * Converts a value read from the file to the setting's kind; null when it does not
     * fit the kind or the setting's spec rejects it.
     */
    static Object convert(ModConfigSpec.ConfigValue<?> value, Object raw) {
        Object def = value.getDefault();
        Object made;
        if (value instanceof ModConfigSpec.BooleanValue) {
            made = raw instanceof Boolean b ? b : null;
        } else if (value instanceof ModConfigSpec.IntValue) {
            // Numbers are narrowed before the spec check. A stored 3.7 becomes 3, and a long past
            // the int range wraps.
            made = raw instanceof Number n ? n.intValue() : null;
        } else if (value instanceof ModConfigSpec.LongValue) {
            made = raw instanceof Number n ? n.longValue() : null;
        } else if (value instanceof ModConfigSpec.DoubleValue) {
            made = raw instanceof Number n ? n.doubleValue() : null;
        } else if (def instanceof List) {
            // A single non-string item rejects the whole list.
            if (!(raw instanceof List<?> list)) {
                return null;
            }
            ArrayList<String> strings = new ArrayList<>(list.size());
            for (Object item : list) {
                if (item instanceof String s) {
                    strings.add(s);
                } else {
                    return null;
                }
            }
            made = strings;
        } else {
            // Other kinds must be instances of the default's class; a null default rejects every
            // value.
            made = def != null && def.getClass().isInstance(raw) ? raw : null;
        }
        if (made == null) {
            return null;
        }
        Object spec = BloodMarksConfig.COMMON_SPEC.getSpec().get(value.getPath());
        // Values the spec rejects, such as out-of-range numbers, give null, so the default or the
        // world's value is used.
        if (spec instanceof ModConfigSpec.ValueSpec valueSpec && !valueSpec.test(made)) {
            return null;
        }
        return made;
    }

    /** The shared values last read or written, to spare parsing the file on every read. */
    private static Map<String, Object> stored;

    /** Bumped whenever the stored copy changes, so a value converted from an older copy is not cached. */
    private static long generation;

    private static synchronized Map<String, Object> read() {
        if (stored != null) {
            return stored;
        }
        Path path = file();
        if (path == null) {
            // Having no config directory gives an empty map that is not cached.
            return Map.of();
        }
        HashMap<String, Object> map = new HashMap<>();
        // A missing file caches an empty map, so later reads do not touch the disk until forget()
        // or write().
        if (Files.isRegularFile(path)) {
            try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync().build()) {
                config.load();
                for (ModConfigSpec.ConfigValue<?> value : values()) {
                    Object raw = config.get(value.getPath());
                    if (raw != null) {
                        map.put(key(value), raw);
                    }
                }
            } catch (RuntimeException e) {
                PridaRiaFlow.LOGGER.warn("Blood Bits could not read the shared settings file {}", path, e);
            }
        }
        stored = map;
        return map;
    }

    /** The last meeting's record; empty when there is none or it cannot be read. */
    private static Map<String, String> readSynced(Path path) {
        if (path == null || !Files.isRegularFile(path)) {
            return Map.of();
        }
        Properties properties = new Properties();
        try (BufferedReader in = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            properties.load(in);
        } catch (IOException | IllegalArgumentException e) {
            PridaRiaFlow.LOGGER.warn("Blood Bits could not read {}", path, e);
            return Map.of();
        }
        HashMap<String, String> out = new HashMap<>();
        for (String name : properties.stringPropertyNames()) {
            out.put(name, properties.getProperty(name));
        }
        return out;
    }

    /**
     * Takes the values as the stored copy at once, and queues them for the shared file
     * and, when given, the record.
     */
    private static void write(Map<String, Object> values, Path synced) {
        // The copy keeps later changes to the caller's map out of the queued batch.
        Map<String, Object> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        synchronized (SharedSettings.class) {
            // The stored copy changes before the file is written, so reads see the new values
            // while the write is still pending.
            stored = new HashMap<>(copy);
            generation++;
            CONVERTED.clear();
        }
        // Every batch uses the one key, so pending batches merge into one write.
        writer.submit("files", new Batch(copy,
                synced == null ? Map.of() : Map.of(synced, copy)), Batch::then);
    }

    /** Writes the shared file, then the batch's records only when that succeeded. */
    private static void writeFiles(Batch batch) {
        Path path = file();
        // Records are written only after the shared file is, so a record never names values the
        // shared file lacks.
        if (path == null || !writeShared(path, batch.shared())) {
            return;
        }
        batch.records().forEach(SharedSettings::writeRecord);
    }

    /**
     * Writes the values to the shared file with each setting's spec comment.
     *
     * @return whether it was written
     */
    private static boolean writeShared(Path path, Map<String, Object> values) {
        try {
            Files.createDirectories(path.getParent());
            try (CommentedFileConfig config = CommentedFileConfig.builder(path).sync()
                    .preserveInsertionOrder().build()) {
                for (ModConfigSpec.ConfigValue<?> value : values()) {
                    Object to = values.get(key(value));
                    if (to == null) {
                        continue;
                    }
                    config.set(value.getPath(), to);
                    Object spec = BloodMarksConfig.COMMON_SPEC.getSpec().get(value.getPath());
                    if (spec instanceof ModConfigSpec.ValueSpec valueSpec && valueSpec.getComment() != null) {
                        // Each comment line gets a leading space, so "a\nb" is written as " a\n
                        // b".
                        config.setComment(value.getPath(), " " + valueSpec.getComment().replace("\n", "\n "));
                    }
                }
                // The header comment goes on the top-level section of the first setting.
                List<String> first = List.of(values().get(0).getPath().get(0));
                if (config.contains(first)) {
                    config.setComment(first, " Blood Bits: Flow's shared settings, the same for every "
                            + "world of this game or server.\n Taken by each world when it starts; "
                            + "changed from the game's settings menu.");
                }
                config.save();
            }
            return true;
        } catch (Exception e) {
            PridaRiaFlow.LOGGER.warn("Blood Bits could not write the shared settings file {}", path, e);
            return false;
        }
    }

    /** Writes the values as a record that {@link #readSynced} reads at the next meeting. */
    private static void writeRecord(Path path, Map<String, Object> values) {
        try {
            Files.createDirectories(path.getParent());
            Properties properties = new Properties();
            // Values go through the same text() form that plan() compares against.
            values.forEach((key, value) -> properties.setProperty(key, SettingsMeeting.text(value)));
            try (BufferedWriter out = Files.newBufferedWriter(path, StandardCharsets.UTF_8)) {
                properties.store(out, " Blood Bits: Flow: this world's shared settings as they were "
                        + "when it last met " + file() + ".\n A setting edited in the settings file "
                        + "beside this one since is kept and goes to that file.");
            }
        } catch (Exception e) {
            PridaRiaFlow.LOGGER.warn("Blood Bits could not write {}", path, e);
        }
    }
}

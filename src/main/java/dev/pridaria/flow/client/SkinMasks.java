package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.client.scratch.ModelBloodPass;
import dev.pridaria.flow.geometry.SkinStainMask;
import dev.pridaria.flow.network.BloodNetwork;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/** Remembers every player's stain map here, and the local player's own map also on disk. */
public final class SkinMasks {

    /** Every known player's map, by player id. */
    private static final Map<UUID, SkinStainMask> MASKS = new HashMap<>();

    /** True once the world this client joined should ask a player who never chose. */
    private static boolean prompt;

    private SkinMasks() {}

    /** The map that should lie in force under this player's skin - none, when nothing is recorded. */
    public static SkinStainMask of(UUID player) {
        SkinStainMask mask = MASKS.get(player);
        return mask == null ? SkinStainMask.NONE : mask;
    }

    /** A map one of the others sent, straight from the network. */
    public static void received(UUID player, SkinStainMask mask) {
        LocalPlayer self = Minecraft.getInstance().player;

        // A map for the local player arriving from the network is ignored, so only own() and
        // joined() can set it.
        if (self != null && self.getUUID().equals(player)) {
            return;
        }

        set(player, mask);
    }

    /** Saves, applies and, when connected, sends the local player's own map. */
    public static void own(SkinStainMask mask) {
        LocalPlayer self = Minecraft.getInstance().player;

        if (self == null) {
            return;
        }

        // Written to disk first and even when not connected, so saved() is true from now on and
        // the question is not asked again.
        save(self.getUUID(), mask);
        set(self.getUUID(), mask);

        // Without a connection the map is only kept; joined() sends a saved non-empty map on the
        // next world.
        if (Minecraft.getInstance().getConnection() != null) {
            BloodNetwork.skinMask(mask);
        }
    }

    /** True when a map for this player has already been saved, so the question is not asked again. */
    public static boolean saved(UUID player) {
        return Files.isRegularFile(file(player));
    }

    /** Settles a freshly joined world: an earlier choice is reused, otherwise the question comes next. */
    static void joined(UUID player) {
        SkinStainMask mask = load(player);

        // No file means the player never chose. An unreadable file gives NONE, not null, so it
        // counts as a choice and nobody is asked.
        if (mask == null) {
            prompt = true;

            return;
        }

        set(player, mask);

        // An empty map is not sent, since others already show none for a player they hold no map
        // for.
        if (!mask.isEmpty()) {
            BloodNetwork.skinMask(mask);
        }
    }

    /** Whether the question should be put to the player this world. */
    static boolean prompting() {
        return prompt;
    }

    /** The question was answered on screen, whatever the answer; ask no one again this world. */
    static void prompted() {
        prompt = false;
    }

    static void left() {
        // Keys are copied first so changes to MASKS during the callbacks cannot disturb the loop;
        // each player is announced before the maps are dropped.
        for (UUID player : MASKS.keySet().toArray(UUID[]::new)) {
            ModelBloodPass.skinMaskChanged(player);
        }

        MASKS.clear();

        prompt = false;
    }

    private static void set(UUID player, SkinStainMask mask) {
        // An empty map is stored as absence, so of() answers NONE either way.
        SkinStainMask old = mask.isEmpty() ? MASKS.remove(player) : MASKS.put(player, mask);
        boolean before = old != null && !old.isEmpty();

        // Nothing was shown before and nothing is shown now, so there is no change to announce.
        if (!before && mask.isEmpty()) {
            return;
        }

        // The same map again changes nothing on screen.
        if (old != null && old.equals(mask)) {
            return;
        }

        ModelBloodPass.skinMaskChanged(player);
    }

    private static Path file(UUID player) {
        return Minecraft.getInstance().gameDirectory.toPath()
                .resolve("config").resolve("pridaria_flow").resolve("skin_masks").resolve(player + ".txt");
    }

    private static SkinStainMask load(UUID player) {
        Path path = file(player);

        if (!Files.isRegularFile(path)) {
            return null;
        }

        try {
            return SkinStainMask.parse(Files.readString(path, StandardCharsets.UTF_8));
        } catch (Exception unreadable) {
            PridaRiaFlow.LOGGER.warn("Unreadable skin mask {}: {}", path, unreadable.toString());

            return SkinStainMask.NONE;
        }
    }

    private static void save(UUID player, SkinStainMask mask) {
        Path path = file(player);

        try {
            Files.createDirectories(path.getParent());
            Files.writeString(path, mask.text() + "\n", StandardCharsets.UTF_8);
        } catch (Exception failure) {
            PridaRiaFlow.LOGGER.warn("Could not save skin mask {}: {}", path, failure.toString());
        }
    }
}

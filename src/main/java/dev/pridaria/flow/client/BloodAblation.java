package dev.pridaria.flow.client;

import dev.pridaria.flow.PridaRiaFlow;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Layers to switch off for diagnostics, read from a request file.
 */
public final class BloodAblation {

    /** Switches off the entity layer. */
    public static volatile boolean entity;

    /** Switches off the worn layer. */
    public static volatile boolean worn;

    /** Switches off the ground layer. */
    public static volatile boolean ground;

    /** Switches off the billboards layer. */
    public static volatile boolean billboards;

    private BloodAblation() {
    }

    /// Reads the layers to switch off, one per line, from `config/bloodmarks-ablate.request`:
    /// ```text
    /// entity
    /// worn
    /// ground
    /// billboards
    /// ```
    static void read(Path gameDirectory) {
        try {
            Path file = gameDirectory.resolve("config").resolve("bloodmarks-ablate.request");
            if (!Files.isRegularFile(file)) return;
            // Lines are trimmed and unknown lines ignored. A read only ever sets layers off, never
            // back on.
            for (String line : Files.readAllLines(file)) switch (line.trim()) {
                case "entity" -> entity = true;
                case "worn" -> worn = true;
                case "ground" -> ground = true;
                case "billboards" -> billboards = true;
                default -> {
                }
            }
            PridaRiaFlow.LOGGER.info("Blood Bits diagnostic ablation: entity={} worn={} ground={} billboards={}",
                    entity, worn, ground, billboards);
        } catch (Exception | LinkageError failure) {
            PridaRiaFlow.LOGGER.warn("Blood Bits diagnostic ablation unreadable", failure);
        }
    }
}

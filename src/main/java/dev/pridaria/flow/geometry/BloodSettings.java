package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

/** Shared model for admin editing of blood configuration and entity defaults. */
public final class BloodSettings {
    /** Most rules one texture batch edit may carry. */
    public static final int MAX_TEXTURE_BATCH_RULES = 4096;

    /** Longest accepted texture rule text, before and after canonical encoding. */
    public static final int MAX_TEXTURE_RULE_TEXT = 512;

    /** Most keys one texture clear may name. */
    public static final int MAX_CLEAR_TEXTURES = 64;

    private BloodSettings() {}

    /** Three-state per-entity behavior. AUTO follows the entity's default. */
    public enum Mode {
        AUTO, ON, OFF
    }

    /** Concrete starting point shown even before an admin stores an override. */
    public record EntityDefault(String id, int color, boolean enabled, boolean inferred) {
        /**
         * The ID is canonicalized and the color must lie in 0..0xFFFFFF, so every stored default
         * passes the same checks as an edit.
         */
        public EntityDefault {
            id = entityId(id);
            rgb(color);
        }
    }

    /** One configuration value; its lists are copied immutably. */
    public record Snapshot(long revision, boolean editable, List<String> colors, List<String> nonBleeding,
                           List<String> modes, List<String> textures, List<EntityDefault> defaults) {
        public Snapshot {
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            // List.copyOf also rejects a null list or null elements, so a snapshot never holds a
            // null entry.
            colors = List.copyOf(colors);
            nonBleeding = List.copyOf(nonBleeding);
            modes = List.copyOf(modes);
            textures = List.copyOf(textures);
            defaults = List.copyOf(defaults);
        }

        public static Snapshot empty() {
            return new Snapshot(0, false, List.of(), List.of(), List.of(), List.of(), List.of());
        }

        public EntityDefault defaultFor(String id) {
            // orElse builds the fallback on every call, so id must pass entityId even when a
            // stored default matches. Stored IDs are canonical, so a non-canonical id never
            // matches one.
            return defaults.stream().filter(value -> value.id().equals(id)).findFirst()
                    .orElse(new EntityDefault(id, 0xB2000A, true, true));
        }

        /** The stored color override for an entity, or null; malformed entries are skipped and the last match wins. */
        public Integer color(String id) {
            Integer color = null;
            for (String entry : colors) {
                try {
                    // Entries are "id=value". The key goes through entityId, so padding is trimmed
                    // and invalid keys throw and are skipped. The id argument is compared as given
                    // and must already be canonical.
                    String[] parts = entry.split("=", 2);
                    if (parts.length == 2 && entityId(parts[0]).equals(id)) {
                        color = parseHex(parts[1]);
                    }
                } catch (RuntimeException e) {
                    // Ignore malformed entries.
                }
            }
            return color;
        }

        /** The stored mode for an entity; non-bleeding entities start at OFF, malformed entries are skipped. */
        public Mode mode(String id) {
            // A modes entry overrides the non-bleeding OFF. Values are case-insensitive, so "on"
            // reads as ON.
            Mode mode = nonBleeding.contains(id) ? Mode.OFF : Mode.AUTO;
            for (String entry : modes) {
                try {
                    String[] parts = entry.split("=", 2);
                    if (parts.length == 2 && entityId(parts[0]).equals(id)) {
                        mode = Mode.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
                    }
                } catch (RuntimeException e) {
                    // Ignore malformed entries.
                }
            }
            return mode;
        }
    }

    /** Mutations name the revision they were based on. */
    public record EntityEdit(long revision, String id, Mode mode, Integer color, boolean reset) {
        public EntityEdit {
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            id = entityId(id);
            Objects.requireNonNull(mode);
            // A null color leaves the color unchanged. A non-null one must be a valid RGB value.
            if (color != null) rgb(color);
        }
    }

    /** A single texture rule edit, stored in its canonical encoding. */
    public record TextureEdit(long revision, String rule, boolean remove, boolean resetTexture) {
        public TextureEdit {
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            // Edits carry the parsed-and-encoded form rather than the admin's text.
            rule = TextureRuleSet.parse(rule).encoded();
        }
    }

    /** Full replacement list of texture rules. */
    public record TextureBatchEdit(long revision, List<String> rules) {
        public TextureBatchEdit {
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            Objects.requireNonNull(rules);
            // Checked before any parsing, so an oversized batch costs no parse work.
            if (rules.size() > MAX_TEXTURE_BATCH_RULES) throw new IllegalArgumentException("Too many texture batch rules");
            ArrayList<String> canonical = new ArrayList<>(rules.size());
            for (String rule : rules) {
                // The raw length is checked before parsing to bound parse cost. It is checked
                // again after, since encoding may lengthen the text.
                if (Objects.requireNonNull(rule).length() > MAX_TEXTURE_RULE_TEXT) {
                    throw new IllegalArgumentException("Texture rule is too long");
                }
                String value = TextureRuleSet.parse(rule).encoded();
                if (value.length() > MAX_TEXTURE_RULE_TEXT) {
                    throw new IllegalArgumentException("Texture rule is too long");
                }
                canonical.add(value);
            }
            rules = List.copyOf(canonical);
        }
    }

    /** Remove normalized, de-duplicated keys in one revisioned save. */
    public record TextureClearEdit(long revision, List<String> keys, boolean block) {
        public TextureClearEdit {
            if (revision < 0) throw new IllegalArgumentException("Invalid settings revision");
            Objects.requireNonNull(keys);
            // An empty clear is rejected too. Keys are de-duplicated after normalization and keep
            // first-seen order. The linear contains is bounded by the 64-key limit.
            if (keys.isEmpty() || keys.size() > MAX_CLEAR_TEXTURES) throw new IllegalArgumentException("Invalid texture clear");
            ArrayList<String> canonical = new ArrayList<>(keys.size());
            for (String key : keys) {
                String value = TextureRuleSet.normalizeKey(key);
                if (!canonical.contains(value)) canonical.add(value);
            }
            keys = List.copyOf(canonical);
        }
    }

    /** Canonical namespace-qualified ID. */
    public static String entityId(String value) {
        String id = Objects.requireNonNull(value).trim();
        // Length is checked before the regex. IDs must already be lowercase namespace:path, e.g.
        // "a:b/c". Uppercase is rejected, not folded.
        if (id.length() > 256 || !id.matches("[a-z0-9_.-]+:[a-z0-9/._-]+")) {
            throw new IllegalArgumentException("Invalid entity ID");
        }
        return id;
    }

    /** Parse #RRGGBB or RRGGBB. */
    public static int parseHex(String value) {
        String hex = Objects.requireNonNull(value).trim();
        // Only one leading '#' is stripped.
        if (hex.startsWith("#")) hex = hex.substring(1);
        if (!hex.matches("[0-9a-fA-F]{6}")) throw new IllegalArgumentException("RGB needs six hexadecimal digits");
        // Six hex digits give at most 0xFFFFFF, so the result is never negative and always passes
        // rgb.
        return Integer.parseInt(hex, 16);
    }

    /** Uppercase #RRGGBB form. */
    public static String hex(int color) {
        rgb(color);
        // Zero-padded to six digits, so 0xA gives "#00000A".
        return String.format(Locale.ROOT, "#%06X", color);
    }

    /** Reject values outside 0..0xFFFFFF. */
    private static void rgb(int color) {
        if (color < 0 || color > 0xFFFFFF) throw new IllegalArgumentException("Invalid RGB color");
    }

    /** Replace one lane of #RRGGBB while leaving other lanes untouched. */
    public static int channel(int color, int shift, int value) {
        rgb(color);
        // Shift 16 is the red lane, 8 is green and 0 is blue. For example, channel(0xB2000A, 8,
        // 0x40) gives 0xB2400A.
        if (shift != 0 && shift != 8 && shift != 16) throw new IllegalArgumentException("Invalid channel");
        if (value < 0 || value > 255) throw new IllegalArgumentException("Invalid channel value");
        return (color & ~(0xFF << shift)) | (value << shift);
    }

    /** Case-insensitive, locale-independent search on the ID or translated name. */
    public static boolean matches(String query, String id, String translatedName) {
        // Only the query is trimmed, so an empty or blank query matches every entry. Null
        // arguments throw.
        String needle = query.trim().toLowerCase(Locale.ROOT);
        return id.toLowerCase(Locale.ROOT).contains(needle)
                || translatedName.toLowerCase(Locale.ROOT).contains(needle);
    }
}

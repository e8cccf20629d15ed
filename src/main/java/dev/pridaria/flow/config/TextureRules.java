package dev.pridaria.flow.config;

import dev.pridaria.flow.geometry.TextureRuleSet;

import java.util.function.Supplier;

/**
 * A thin seam over {@link TextureRuleSet}: parses the texture rules of the world blood
 * settings once and keeps the parse until {@link #clearCache} drops it.
 */
public final class TextureRules {
    private TextureRules() {}

    public static String normalizeKey(String key) {
        return TextureRuleSet.normalizeKey(key);
    }

    private static volatile TextureRuleSet parsed;

    /** The cached rule set, as handed to bound lookups. */
    private static final Supplier<TextureRuleSet> SOURCE = TextureRules::snapshot;

    /** Drops the parse, so the next read parses the rules again. */
    public static synchronized void clearCache() {
        // This shares the lock with snapshot's parse, so a parse in progress finishes before being
        // dropped and cannot overwrite the clear.
        parsed = null;
    }

    /** Whether the rules have an allow entry for this raw key. */
    public static boolean hasAllow(String raw) {
        return snapshot().lookup(raw).hasAllow();
    }

    private static TextureRuleSet snapshot() {
        TextureRuleSet current = parsed;
        // The volatile read spares the lock once parsed. The second check under the lock makes
        // each clear lead to one parse only.
        if (current != null) return current;
        synchronized (TextureRules.class) {
            current = parsed;
            if (current == null) {
                current = TextureRuleSet.parseList(WorldBloodSettings.textureRules());
                parsed = current;
            }
            return current;
        }
    }

    /** A raw key bound to the cached rule set, so its lookups read the current rules. */
    public static TextureRuleSet.Bound bind(String raw) {
        return new TextureRuleSet.Bound(raw, SOURCE);
    }

    /**
     * Whether the rules allow blood for this key at this place.
     *
     * @param automaticAllowed the answer to use where the rules give none
     */
    public static boolean allowed(String key, double u, double v, boolean automaticAllowed) {
        return snapshot().allowed(key, u, v, automaticAllowed);
    }
}

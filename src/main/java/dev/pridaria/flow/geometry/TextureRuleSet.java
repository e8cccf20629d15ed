package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

/** Immutable set of texture rules keyed by Minecraft texture id. */
public final class TextureRuleSet {
    /** Final decision for a normalized local texture coordinate. */
    public enum Action { AUTO, BLOCK, ALLOW }
    /** Normalized rectangle; rules are ordered by storage and overlapping last rules win. */
    public record Rule(String key, Action action, double u0, double v0, double u1, double v1) {
        public Rule {
            key = normalizeKey(key);
            Objects.requireNonNull(action);
            // NaN and infinities fail here. The rectangle must lie in [0,1] with positive width
            // and height, so a zero-area rule is rejected.
            if (!Double.isFinite(u0) || !Double.isFinite(v0) || !Double.isFinite(u1) || !Double.isFinite(v1) ||
                    u0 < 0 || v0 < 0 || u1 > 1 || v1 > 1 || u0 >= u1 || v0 >= v1)
                throw new IllegalArgumentException("Invalid texture rectangle");
        }
        /** A whole-texture rule. */
        public Rule(String key, Action action) { this(key, action, 0, 0, 1, 1); }
        /** Checks that a canonical local UV is inside this rectangle, including an exact maximum edge. */
        public boolean contains(double u, double v) {
            // Rectangles are half-open, except that a rule reaching the maximum edge also takes u
            // or v equal to 1. For example, u1=0.5 excludes 0.5, but u1=1 includes 1.
            return u >= u0 && v >= v0 && (u < u1 || u == 1 && u1 == 1) && (v < v1 || v == 1 && v1 == 1);
        }
        /** Canonical transport or persistence form. */
        public String encoded() { return key + '|' + action + '|' + u0 + ',' + v0 + ',' + u1 + ',' + v1; }
    }
    /** Reverse-ordered rule list for one texture key. */
    public static final class Lookup {
        /**
         * Shared by every unknown or malformed key, so those lookups allocate nothing.
         */
        private static final Lookup EMPTY = new Lookup(new Rule[0]);
        private final Rule[] reversed; private final boolean hasAllow;
        private Lookup(Rule[] reversed) {
            this.reversed = reversed; boolean allow = false;
            // Computed once here so hasAllow() costs nothing per call.
            for (Rule rule : reversed) allow |= rule.action() == Action.ALLOW;
            hasAllow = allow;
        }
        /** True when this key has no rules. */
        public boolean empty() { return reversed.length == 0; }
        /**
         * @param u canonical local horizontal coordinate in {@code [0,1)}
         * @param v canonical local vertical coordinate in {@code [0,1)}
         * @param auto current automatic decision
         * @return resolved decision
         */
        public boolean allowed(double u, double v, boolean auto) {
            // Rules are stored newest-first, so the first hit is the last-declared matching rule.
            for (Rule rule : reversed) if (rule.contains(u, v))
                return switch (rule.action()) { case AUTO -> auto; case BLOCK -> false; case ALLOW -> true; };
            return auto;
        }
        /** True if any rule for this key is an explicit allow. */
        public boolean hasAllow() { return hasAllow; }
    }
    /** Binding of one texture key to a changing rule-set snapshot; the lookup is cached per snapshot. */
    public static final class Bound {
        private final String key; private final Supplier<TextureRuleSet> source;
        private record Entry(TextureRuleSet snapshot, Lookup lookup) {}
        private volatile Entry entry;
        /** @param raw texture key; an invalid key binds to no rules @param source current immutable snapshot supplier */
        public Bound(String raw, Supplier<TextureRuleSet> source) {
            // An invalid key becomes null, and lookupCanonical maps null to the empty lookup.
            String normalized; try { normalized = normalizeKey(raw); } catch (RuntimeException noId) { normalized = null; }
            this.key = normalized; this.source = Objects.requireNonNull(source);
        }
        private Lookup lookup() {
            TextureRuleSet current = source.get(); Entry snapshot = entry;
            // Compares by identity, so any new snapshot rebuilds the entry. Entry pairs a snapshot
            // with its lookup, so a reader never sees them mismatched.
            if (snapshot == null || snapshot.snapshot() != current)
                entry = snapshot = new Entry(current, current.lookupCanonical(key));
            return snapshot.lookup();
        }
        /** Scales the UV by the frame scale, wraps it into {@code [0,1)} and resolves the decision. */
        public boolean allowedFrame(double frameU, double frameV, double frameUScale, double frameVScale, boolean auto) {
            // With no rules the answer is auto, so the wrap arithmetic is skipped.
            Lookup lookup = lookup(); if (lookup.empty()) return auto;
            // floor keeps negatives in range: 2.25 becomes 0.25 and -0.25 becomes 0.75. A tiny
            // negative can round to exactly 1.0, which contains accepts only for rules reaching
            // the maximum edge.
            double u = frameU * frameUScale; u -= Math.floor(u);
            double v = frameV * frameVScale; v -= Math.floor(v);
            return lookup.allowed(u, v, auto);
        }
        public boolean hasAllow() { return lookup().hasAllow(); }
        public boolean empty() { return lookup().empty(); }
    }
    private final List<Rule> rules; private final Map<String, Lookup> byKey;
    /** @param rules rules in declaration order; later rules take precedence */
    public TextureRuleSet(List<Rule> rules) {
        // Later changes to the caller's list do not reach this set.
        this.rules = List.copyOf(rules);
        HashMap<String, List<Rule>> grouped = new HashMap<>();
        // Walking backwards makes each key's list newest-first, which is the first-match order
        // Lookup expects.
        for (int i = this.rules.size() - 1; i >= 0; --i) { Rule rule = this.rules.get(i); grouped.computeIfAbsent(rule.key(), ignored -> new ArrayList<>()).add(rule); }
        HashMap<String, Lookup> index = new HashMap<>(); grouped.forEach((key, value) -> index.put(key, new Lookup(value.toArray(Rule[]::new))));
        this.byKey = Map.copyOf(index);
    }
    /** Stable immutable order. */
    public List<Rule> rules() { return rules; }
    /**
     * Normalizes {@code minecraft:textures/x.png}, {@code textures/x.png}, and accepted ids into a
     * canonical {@code namespace:path} key; rejects malformed namespaces, double dots, and empty paths.
     */
    public static String normalizeKey(String raw) {
        // Locale.ROOT keeps lowercasing the same under every default locale.
        String key = Objects.requireNonNull(raw).trim().toLowerCase(Locale.ROOT);
        // Without a colon, colon is -1 and the path starts at 0.
        int colon = key.indexOf(':'), path = colon + 1, end = key.length();
        if (colon == 0) throw new IllegalArgumentException("Invalid texture key");
        for (int i = 0; i < colon; ++i) if (!keyChar(key.charAt(i), false)) throw new IllegalArgumentException("Invalid texture key");
        // 9 is the length of "textures/".
        if (key.startsWith("textures/", path)) path += 9;
        // For example, "minecraft:textures/block/stone.png" becomes "minecraft:block/stone".
        // "textures/.png" leaves an empty path and fails below.
        if (key.endsWith(".png") && end - path >= 4) end -= 4;
        if (path >= end) throw new IllegalArgumentException("Invalid texture key");
        for (int i = path; i < end; ++i) { char c = key.charAt(i);
            // Any ".." inside the path is rejected.
            if (!keyChar(c, true) || c == '.' && i + 1 < end && key.charAt(i + 1) == '.') throw new IllegalArgumentException("Invalid texture key"); }
        // A new string is built only when the namespace is implied or a prefix or suffix was cut.
        // For example, "block/stone" becomes "minecraft:block/stone".
        return colon < 0 || path != colon + 1 || end != key.length() ? (colon < 0 ? "minecraft" : key.substring(0, colon)) + ':' + key.substring(path, end) : key;
    }
    private static boolean keyChar(char c, boolean pathChar) { return c >= 'a' && c <= 'z' || c >= '0' && c <= '9' || c == '_' || c == '.' || c == '-' || pathChar && c == '/'; }
    /** Parses one transport/persistence rule. The rectangle may be omitted for a whole-texture rule. */
    public static Rule parse(String encoded) {
        // Limit -1 keeps trailing empty fields, so "k|ALLOW|" fails as a bad rectangle instead of
        // becoming a whole-texture rule.
        String[] parts = encoded.split("\\|", -1);
        if (parts.length != 2 && parts.length != 3) throw new IllegalArgumentException("Invalid texture rule");
        // valueOf throws on unknown action names after trimming and uppercasing.
        Action action = Action.valueOf(parts[1].trim().toUpperCase(Locale.ROOT));
        if (parts.length == 2) return new Rule(parts[0], action);
        String[] bounds = parts[2].split(",", -1);
        if (bounds.length != 4) throw new IllegalArgumentException("Invalid texture rectangle");
        return new Rule(parts[0], action, Double.parseDouble(bounds[0]), Double.parseDouble(bounds[1]),
                Double.parseDouble(bounds[2]), Double.parseDouble(bounds[3]));
    }
    /** Parses every valid entry; malformed text or impossible rectangles are skipped. */
    public static TextureRuleSet parseList(List<? extends String> encoded) {
        ArrayList<Rule> out = new ArrayList<>();
        // Any RuntimeException, including one from a null item, drops only that item.
        for (String item : encoded) try { out.add(parse(item)); } catch (RuntimeException ignored) { }
        return new TextureRuleSet(out);
    }
    /** Resolves a user-facing raw texture key and canonical local coordinate. */
    public boolean allowed(String raw, double u, double v, boolean auto) { return lookup(raw).allowed(u, v, auto); }
    /** Lookup by raw key; malformed raw keys resolve to no rules. */
    public Lookup lookup(String raw) { String key; try { key = normalizeKey(raw); } catch (RuntimeException noId) { return Lookup.EMPTY; } return lookupCanonical(key); }
    /** Hot-path lookup by a key already produced by {@link #normalizeKey}. */
    public Lookup lookupCanonical(String key) { return key == null ? Lookup.EMPTY : byKey.getOrDefault(key, Lookup.EMPTY); }
}

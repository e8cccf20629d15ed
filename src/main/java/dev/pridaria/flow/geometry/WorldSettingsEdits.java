/*
 * Applies client edits to a blood settings snapshot, with one apply per edit kind and a helper
 * that derives a live blood profile from a mode. Each apply returns the current snapshot untouched
 * when the caller is not authorised or the edit's revision is stale. Otherwise it rebuilds the
 * affected string lists and hands them to next, which enforces the size cap and bumps the revision
 * only when something changed.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.data.BloodTypeDefinition;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

/** Pure authorisation and batching rules for client settings edits. */
public final class WorldSettingsEdits {
    public static final int MAX_RULES = 4096;

    private WorldSettingsEdits() {}

    public static boolean canEdit(boolean operator, boolean worldOwner) {
        return operator || worldOwner;
    }

    public static BloodSettings.Snapshot apply(BloodSettings.Snapshot current,
                                               BloodSettings.EntityEdit edit,
                                               boolean authorized) {
        // The revision match rejects edits made against an older snapshot.
        if (!authorized || edit.revision() != current.revision()) return current;
        // Every existing color, mode and non-bleeding entry for this id is dropped first, so a
        // reset clears it and a new value replaces rather than duplicates; non-bleeding entries
        // are not re-added here.
        var colors = withoutEntity(current.colors(), edit.id());
        var modes = withoutEntity(current.modes(), edit.id());
        var nonBleeding = current.nonBleeding().stream()
                .filter(id -> !id.trim().equals(edit.id()))
                .toList();
        if (!edit.reset()) {
            if (edit.color() != null) colors.add(edit.id() + "=" + BloodSettings.hex(edit.color()));
            // AUTO is expressed by having no mode entry.
            if (edit.mode() != BloodSettings.Mode.AUTO) modes.add(edit.id() + "=" + edit.mode());
        }
        return next(current, colors, nonBleeding, modes, current.textures());
    }

    public static BloodSettings.Snapshot apply(BloodSettings.Snapshot current,
                                               BloodSettings.TextureEdit edit,
                                               boolean authorized) {
        if (!authorized || edit.revision() != current.revision()) return current;
        // A malformed requested rule throws, while old rules that fail to parse are kept as they
        // are.
        var requested = TextureRuleSet.parse(edit.rule());
        var textures = new ArrayList<String>();
        for (String old : current.textures()) {
            boolean remove = false;
            try {
                var rule = TextureRuleSet.parse(old);
                // Reset drops every rule with the same key and remove drops only an exactly equal
                // rule. Otherwise a rule for the same key and UV rectangle is replaced, and the
                // new one moves to the end.
                remove = edit.resetTexture()
                        ? rule.key().equals(requested.key())
                        : edit.remove() ? rule.equals(requested) : sameRegion(rule, requested);
            } catch (RuntimeException ignored) {}
            if (!remove) textures.add(old);
        }
        if (!edit.remove() && !edit.resetTexture()) textures.add(requested.encoded());
        return next(current, current.colors(), current.nonBleeding(), current.modes(), textures);
    }

    public static BloodSettings.Snapshot apply(BloodSettings.Snapshot current,
                                               BloodSettings.TextureBatchEdit edit,
                                               boolean authorized) {
        if (!authorized || edit.revision() != current.revision() || edit.rules().isEmpty()) {
            return current;
        }
        // Removing before putting moves a repeated region to the latest position with its last
        // value, since put alone would keep its first position.
        var requested = new LinkedHashMap<TextureRegion, String>();
        for (String value : edit.rules()) {
            var region = TextureRegion.of(TextureRuleSet.parse(value));
            requested.remove(region);
            requested.put(region, value);
        }
        var textures = new ArrayList<String>();
        for (String old : current.textures()) {
            boolean replaced = false;
            try {
                // An old rule is dropped only when a requested rule covers the same region;
                // unparseable ones stay.
                replaced = requested.containsKey(TextureRegion.of(TextureRuleSet.parse(old)));
            } catch (RuntimeException ignored) {}
            if (!replaced) textures.add(old);
        }
        textures.addAll(requested.values());
        return next(current, current.colors(), current.nonBleeding(), current.modes(), textures);
    }

    public static BloodSettings.Snapshot apply(BloodSettings.Snapshot current,
                                               BloodSettings.TextureClearEdit edit,
                                               boolean authorized) {
        if (!authorized || edit.revision() != current.revision()) return current;
        var keys = new HashSet<>(edit.keys());
        var textures = new ArrayList<String>();
        for (String old : current.textures()) {
            boolean remove = false;
            try { remove = keys.contains(TextureRuleSet.parse(old).key()); } catch (RuntimeException ignored) {}
            if (!remove) textures.add(old);
        }
        // One BLOCK rule is appended per listed key, in list order, duplicates included.
        if (edit.block()) {
            for (String key : edit.keys()) {
                textures.add(new TextureRuleSet.Rule(
                        key, TextureRuleSet.Action.BLOCK).encoded());
            }
        }
        return next(current, current.colors(), current.nonBleeding(), current.modes(), textures);
    }

    /**
     * Record equality compares doubles by Double.compare, under which -0.0 and 0.0 differ, so zero
     * maps both to positive zero before matching.
     */
    private record TextureRegion(String key, double u0, double v0, double u1, double v1) {
        static TextureRegion of(TextureRuleSet.Rule rule) {
            return new TextureRegion(rule.key(), zero(rule.u0()), zero(rule.v0()),
                    zero(rule.u1()), zero(rule.v1()));
        }

        private static double zero(double value) {
            return value == 0 ? 0 : value;
        }
    }

    /**
     * Uses ==, under which -0.0 and 0.0 already match.
     */
    private static boolean sameRegion(TextureRuleSet.Rule a,
                                      TextureRuleSet.Rule b) {
        return a.key().equals(b.key()) && a.u0() == b.u0() && a.v0() == b.v0()
                && a.u1() == b.u1() && a.v1() == b.v1();
    }

    private static ArrayList<String> withoutEntity(List<String> entries, String id) {
        var next = new ArrayList<String>();
        for (String entry : entries) if (!entry.split("=", 2)[0].trim().equals(id)) next.add(entry);
        return next;
    }

    private static BloodSettings.Snapshot next(BloodSettings.Snapshot old,
                                               List<String> colors,
                                               List<String> nonBleeding,
                                               List<String> modes,
                                               List<String> textures) {
        // Exceeding the cap throws instead of returning a snapshot.
        if (colors.size() > MAX_RULES || nonBleeding.size() > MAX_RULES
                || modes.size() > MAX_RULES || textures.size() > MAX_RULES) {
            throw new IllegalArgumentException("Too many settings rules");
        }
        // An edit that changes nothing keeps the same snapshot and revision.
        if (old.colors().equals(colors) && old.nonBleeding().equals(nonBleeding)
                && old.modes().equals(modes) && old.textures().equals(textures)) {
            return old;
        }
        return new BloodSettings.Snapshot(
                old.revision() + 1L, old.editable(), colors, nonBleeding,
                modes, textures, old.defaults());
    }

    /**
     * Derive the live profile implied by a client setting. AUTO leaves the profile unchanged.
     */
    public static BloodTypeDefinition profile(
            BloodTypeDefinition profile, BloodSettings.Mode mode, String id) {
        if (mode == BloodSettings.Mode.AUTO) return profile;
        // With no profile, OFF yields none and any other mode builds a fresh enabled definition
        // with fixed defaults. An existing profile is copied only when its enabled flag must flip,
        // with ON enabling and any other non-AUTO mode disabling.
        if (profile == null) return mode == BloodSettings.Mode.OFF ? null
                : new BloodTypeDefinition(id, 0, true, 0xB2000A, false, 1.0, 1.5, 0.15, 0.015);
        boolean enabled = mode == BloodSettings.Mode.ON;
        return profile.enabled() == enabled ? profile
                : new BloodTypeDefinition(
                        profile.selector(), profile.priority(), enabled, profile.color(), profile.varyByEntity(),
                        profile.threshold(), profile.growth(), profile.baseStrength(), profile.strengthPerDrop());
    }
}

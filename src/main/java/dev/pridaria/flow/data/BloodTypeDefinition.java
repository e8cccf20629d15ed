/*
 * Describes one blood type as an immutable record: which entities it selects, its priority, colour
 * and the tuning that turns damage into drops. Instances come from JSON through parse or directly
 * from code. Either way, the compact constructor checks every value, so no instance holds an
 * out-of-range value. forEntity derives a per-entity tinted copy, and emission turns a damage
 * amount into a drop count, throw strength and drop size.
 */
package dev.pridaria.flow.data;

/** An exact or tag entity-type selector for one fully specified blood type. */
public record BloodTypeDefinition(
    String selector,
    int priority,
    boolean enabled,
    int color,
    boolean varyByEntity,
    double threshold,
    double growth,
    double baseStrength,
    double strengthPerDrop
) {
    // Selectors are namespace:path, optionally prefixed with # for tags.
    private static final java.util.regex.Pattern SELECTOR = java.util.regex.Pattern.compile(
        "#?[a-z0-9_.-]+:[a-z0-9/._-]+");
    /**
     * Accepts an optional leading # and exactly six hex digits; group 1 holds the digits alone.
     */
    private static final java.util.regex.Pattern HEX = java.util.regex.Pattern.compile("#?([0-9a-fA-F]{6})");
    /**
     * Upper limit on drops from one emission, applied even when the caller's cap is higher.
     */
    private static final int MOST_DROPS = 128;
    private static final double STRONGEST = 4.0;

    /**
     * All range checks are inclusive and also reject NaN and infinities, so every instance,
     * however built, has usable tuning values.
     */
    public BloodTypeDefinition {
        if (selector == null
            || !selector.equals("*") && !SELECTOR.matcher(selector).matches()) {
            throw new IllegalArgumentException(
                "the creatures must be namespace:entity, #namespace:tag or *");
        }
        if (color < 0 || color > 0xFF_FF_FF) {
            throw new IllegalArgumentException("rgb must be a colour, 0 to 0xFFFFFF");
        }
        within("damage_threshold", threshold, 0d, 10_000d);
        within("drops_per_damage", growth, 0d, 100d);
        within("throw_strength", baseStrength, 0d, STRONGEST);
        within("throw_strength_per_drop", strengthPerDrop, 0d, 1d);
    }

    private static void within(String key, double value, double min, double max) {
        if (!Double.isFinite(value) || value < min || value > max) {
            throw new IllegalArgumentException(key + " must be finite and in [" + min + ", " + max + "]");
        }
    }

    /**
     * Reads a definition from JSON. Earlier key names are accepted, but giving
     * both a key and its earlier name is rejected.
     */
    public static BloodTypeDefinition parse(com.google.gson.JsonObject json) {
        com.google.gson.JsonElement group = either(json, "applies_to", "entity_tag");
        com.google.gson.JsonElement single = json.get("entity_type");
        // Exactly one of the group key and entity_type must be present; both present or both
        // absent are rejected alike.
        if ((group == null) == (single == null)) {
            throw new IllegalArgumentException("Give the creatures once: applies_to (or entity_tag), or entity_type");
        }
        String selector = (single != null ? single : group).getAsString();
        if (single != null && (selector.startsWith("#") || selector.equals("*"))) {
            throw new IllegalArgumentException("entity_type requires a concrete registry ID");
        }
        com.google.gson.JsonElement rgb = either(json, "rgb", "color");
        if (rgb == null) {
            throw new IllegalArgumentException("rgb (or color) is required");
        }
        // The defaults used for absent keys are: priority 0, enabled true, vary_by_entity false,
        // threshold 1, drops per damage 1.5, strength 0.15 and strength per drop 0.015. A
        // fractional or oversized priority or numeric rgb fails intValueExact with an
        // ArithmeticException.
        return new BloodTypeDefinition(
            selector,
            json.has("priority") ? json.get("priority").getAsBigDecimal().intValueExact() : 0,
            !json.has("enabled") || json.get("enabled").getAsBoolean(),
            rgb(rgb),
            json.has("vary_by_entity") && json.get("vary_by_entity").getAsBoolean(),
            number(json, "damage_threshold", "min_damage", 1),
            number(json, "drops_per_damage", "damage_intensity_multiplier", 1.5),
            number(json, "throw_strength", "base_speed", 0.15),
            number(json, "throw_strength_per_drop", "speed_per_particle", 0.015)
        );
    }

    /**
     * Returns the new key's value when the earlier name is absent, the earlier name's value when
     * only it is present, and throws when both are given.
     */
    private static com.google.gson.JsonElement either(com.google.gson.JsonObject json, String key, String earlier) {
        com.google.gson.JsonElement value = json.get(key);
        if (!json.has(earlier)) {
            return value;
        }
        if (value != null) {
            throw new IllegalArgumentException(key + " and its earlier name " + earlier + " are both given");
        }
        return json.get(earlier);
    }

    private static double number(
        com.google.gson.JsonObject json, String key, String earlier, double absent) {
        com.google.gson.JsonElement value = either(json, key, earlier);
        return value == null ? absent : value.getAsDouble();
    }

    /**
     * A numeric rgb must be a whole number, while a string must be six hex digits; for example
     * "#FF0000" gives 16711680. The constructor then checks the 0 to 0xFFFFFF range.
     */
    private static int rgb(com.google.gson.JsonElement value) {
        com.google.gson.JsonPrimitive primitive = value.getAsJsonPrimitive();
        if (!primitive.isString()) {
            return primitive.getAsBigDecimal().intValueExact();
        }
        java.util.regex.Matcher hex = HEX.matcher(primitive.getAsString());
        if (!hex.matches()) {
            throw new IllegalArgumentException("rgb requires six hex digits");
        }
        return Integer.parseInt(hex.group(1), 16);
    }

    /** A deterministic per-entity colour variation, applied when vary_by_entity is set. */
    public BloodTypeDefinition forEntity(String id) {
        if (!enabled || !varyByEntity) {
            return this;
        }
        // The hash mixing spreads the id's bits, and each channel gets its own offset: red shifts
        // by -16 to 16, green by -8 to 8 and blue by -12 to 12, each clamped to 0–255. The copy
        // has varyByEntity false and the entity id as its selector, so calling forEntity on it
        // returns it unchanged.
        int hash = id.hashCode();
        hash ^= hash >>> 16;
        hash *= 0x7feb352d;
        hash ^= hash >>> 15;
        int r = Math.clamp((color >> 16) + Math.floorMod(hash, 33) - 16, 0, 255);
        int g = Math.clamp((color >> 8 & 255) + Math.floorMod(hash >>> 8, 17) - 8, 0, 255);
        int b = Math.clamp((color & 255) + Math.floorMod(hash >>> 16, 25) - 12, 0, 255);
        return new BloodTypeDefinition(id, priority, enabled, r << 16 | g << 8 | b, false,
            threshold, growth, baseStrength, strengthPerDrop);
    }

    /**
     * Converts damage and the gameplay multiplier to a whole number of drops.
     *
     * Damage below the threshold makes no blood; above it, the drop count grows
     * linearly with the excess damage and is limited by the cap.
     */
    public Emission emission(double damage, double multiplier, int cap) {
        // A damage of zero or less, damage below the threshold, a non-finite input, or a zero cap
        // all yield no blood.
        if (!enabled || cap <= 0 || !Double.isFinite(damage) || !Double.isFinite(multiplier) || damage <= 0
            || multiplier <= 0 || damage < threshold) {
            return Emission.NONE;
        }
        // Worked example with threshold 1, growth 1.5, damage 5, multiplier 1 and cap of 8 or
        // more: wanted is (2 + 4 × 1.5) × 1 = 8, giving 8 drops, strength 0.15 + 0.015 × 8 = 0.27
        // and size 0.65 + √5 × 0.12 ≈ 0.918. At least one drop is always produced once the checks
        // pass. The size stops growing at 1.5 once damage reaches about 50.17.
        double wanted = (2 + Math.max(0, damage - threshold) * growth) * multiplier;
        int drops = (int) Math.min(Math.min(cap, MOST_DROPS), Math.max(1, Math.ceil(wanted)));
        double strength = Math.min(STRONGEST, baseStrength + strengthPerDrop * drops);
        return new Emission(drops, strength, (float) Math.min(1.5, 0.65 + Math.sqrt(damage) * 0.12));
    }

    /** Drop count, throw speed and drop size selected from the damage and gameplay scale. */
    public record Emission(int count, double speed, float size) {
        /**
         * Zero drops with zero speed and size, returned for every case that makes no blood.
         */
        public static final Emission NONE = new Emission(0, 0, 0);
    }
}

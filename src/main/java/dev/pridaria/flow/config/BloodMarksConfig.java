/*
 * Declares the mod's settings as two NeoForge config specs, both built once in the static
 * initializer. The common spec has a "general" section that nests "physics", "performance" and
 * "grime" subsections. The client spec has a single "visuals" section. Each public static field is
 * the handle the builder returned for one key, so that field's range, default and validator live
 * in its define call. Code reads a setting through get, which uses clientValue's identity checks
 * to route each handle to the client spec, its default, or the common path.
 */
package dev.pridaria.flow.config;

import dev.pridaria.flow.util.PourItems;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

public final class BloodMarksConfig {
    /**
     * Built last from builder b, after every common define call. A value defined on b after that
     * build call would not belong to this spec.
     */
    public static final ModConfigSpec COMMON_SPEC;
    public static final ModConfigSpec.DoubleValue DAMAGE_MULTIPLIER;
    public static final ModConfigSpec.IntValue MAX_DROPLETS_PER_HIT;
    public static final ModConfigSpec.BooleanValue BLOOD_HIT_SOUNDS;
    public static final ModConfigSpec.DoubleValue BLOOD_SPRAY_REACH;
    public static final ModConfigSpec.BooleanValue PLAYERS_CAN_BLEED;
    public static final ModConfigSpec.BooleanValue MODEL_BLOOD_ENABLED; // permanent per-entity skin overlay on hit
    public static final ModConfigSpec.IntValue LIFETIME_DEFAULTS_VERSION;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> NON_BLEEDING_ENTITIES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> BLOOD_COLOR_OVERRIDES;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> ENTITY_BLOOD_STATES;
    /** Per-texture rules: {@code texture-id|ALLOW or BLOCK|u0,v0,u1,v1}. */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> TEXTURE_RULES;
    public static final ModConfigSpec.BooleanValue GUESS_UNLISTED_CREATURES;
    public static final ModConfigSpec.BooleanValue BLOOD_SLIDE_DOWN_WALLS;
    public static final ModConfigSpec.BooleanValue BLOOD_FOOTPRINTS;
    public static final ModConfigSpec.BooleanValue WET_FOOTPRINTS;
    public static final ModConfigSpec.BooleanValue MUD_FOOTPRINTS;
    public static final ModConfigSpec.BooleanValue WOUND_DRIPS;
    public static final ModConfigSpec.BooleanValue BLOOD_FALLS_WHEN_BLOCK_BREAKS;
    public static final ModConfigSpec.BooleanValue WASH_AWAY_IN_RAIN;
    public static final ModConfigSpec.BooleanValue DISSOLVE_IN_WATER;
    public static final ModConfigSpec.IntValue WATER_DISSOLVE_TICKS;
    public static final ModConfigSpec.BooleanValue BLOOD_CEILING_STREAK_ENABLED;
    public static final ModConfigSpec.IntValue BLOOD_CEILING_STREAK_GROWTH_MIN_TICKS;
    public static final ModConfigSpec.IntValue BLOOD_CEILING_STREAK_GROWTH_MAX_TICKS;
    public static final ModConfigSpec.IntValue BLOOD_LIFETIME_MIN_SECONDS;
    public static final ModConfigSpec.IntValue BLOOD_LIFETIME_MAX_SECONDS;
    public static final ModConfigSpec.IntValue BLOOD_FADE_DURATION_TICKS;
    public static final ModConfigSpec.IntValue MAX_ACTIVE_SPATTERS;
    /** Soil, soot, frost and wetness picked up by creatures and players. */
    public static final ModConfigSpec.BooleanValue GRIME_ENABLED;
    public static final ModConfigSpec.BooleanValue GRIME_ON_MOBS;
    public static final ModConfigSpec.DoubleValue GRIME_RATE;
    public static final ModConfigSpec.DoubleValue LOW_HEALTH_BLEEDING;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> POUR_ITEMS;

    public static final ModConfigSpec.BooleanValue EXIT_WOUNDS;
    public static final ModConfigSpec.BooleanValue WEAPON_BLOOD;
    public static final ModConfigSpec.BooleanValue FEET_BLOOD;
    public static final ModConfigSpec.BooleanValue DROPS_STAIN_WHAT_THEY_HIT;
    public static final ModConfigSpec.BooleanValue PLACED_BLOCKS_KEEP_BLOOD;
    public static final ModConfigSpec.BooleanValue STAINED_ITEMS_STACK;
    public static final ModConfigSpec.BooleanValue WOUNDS_WHERE_AIMED;
    public static final ModConfigSpec.BooleanValue BLOOD_DRIES;
    public static final ModConfigSpec.IntValue MODEL_BLOOD_DRYING_SECONDS;
    public static final ModConfigSpec.IntValue BLOOD_FADE_OUT_SECONDS;
    public static final ModConfigSpec.BooleanValue BLOOD_RUNS_DOWN;
    public static final ModConfigSpec.BooleanValue POOLS_SPREAD;
    public static final ModConfigSpec.BooleanValue BELTS_CARRY_BLOOD;
    public static final ModConfigSpec.BooleanValue WATER_WASHES_BODIES;
    public static final ModConfigSpec.BooleanValue CAULDRON_WASHING;
    public static final ModConfigSpec.BooleanValue POTION_WASHING;
    public static final ModConfigSpec.BooleanValue FAN_WASHING;
    public static final ModConfigSpec.BooleanValue GRIME_FROM_GROUND;
    public static final ModConfigSpec.BooleanValue GRIME_SOOT;
    public static final ModConfigSpec.BooleanValue GRIME_FROST;
    public static final ModConfigSpec.BooleanValue GRIME_SNOW;
    public static final ModConfigSpec.DoubleValue DROP_SIZE;
    public static final ModConfigSpec.DoubleValue WOUND_SIZE;
    public static final ModConfigSpec.IntValue EXIT_WOUND_SIZE;
    public static final ModConfigSpec.DoubleValue WEAPON_BLOOD_AMOUNT;
    public static final ModConfigSpec.DoubleValue BLEEDING_RATE;
    public static final ModConfigSpec.DoubleValue BLEEDING_AMOUNT;
    public static final ModConfigSpec.IntValue PLACED_BLOCK_BLOOD_SECONDS;
    public static final ModConfigSpec.IntValue POOL_SPREAD_SECONDS;
    public static final ModConfigSpec.DoubleValue POOL_SIZE;
    public static final ModConfigSpec.IntValue CEILING_STREAMS_AT_ONCE;
    public static final ModConfigSpec.IntValue RUN_LENGTH;
    public static final ModConfigSpec.DoubleValue BODY_RAIN_WASH_SPEED;
    public static final ModConfigSpec.IntValue BODY_WATER_WASH_SECONDS;
    public static final ModConfigSpec.IntValue GRIME_MOB_RANGE;
    public static final ModConfigSpec.DoubleValue GRIME_WASH_SPEED;
    public static final ModConfigSpec.DoubleValue WET_DRY_SPEED;

    /**
     * Built from the second builder c, so it holds exactly the ten values defined under "visuals".
     * These are the same ten handles that clientValue recognises, and the two lists have to be
     * kept in step whenever a client setting is added or removed.
     */
    public static final ModConfigSpec CLIENT_SPEC;
    public static final ModConfigSpec.BooleanValue BLOOD_EFFECTS_ENABLED;
    public static final ModConfigSpec.BooleanValue SHOW_GRIME;
    public static final ModConfigSpec.BooleanValue BLOOD_DRIP_SOUNDS;
    public static final ModConfigSpec.BooleanValue RAIN_WETS_BLOCKS;
    public static final ModConfigSpec.BooleanValue BLOOD_ON_ITEM_ICONS;
    public static final ModConfigSpec.BooleanValue BLOOD_TINTS_WATER;
    public static final ModConfigSpec.BooleanValue LANDING_FLECKS;
    public static final ModConfigSpec.BooleanValue DETAILED_BLOOD;
    public static final ModConfigSpec.IntValue WATER_TINT_SECONDS;
    public static final ModConfigSpec.IntValue WET_BLOCKS_DRY_SECONDS;

    static {
        // Every static final handle above must be assigned exactly once in this block, so a field
        // that is declared but never defined here fails to compile. Definition order, not
        // declaration order, fixes the key layout inside each spec.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Pushed first and popped only just before the build, so "physics", "performance" and
        // "grime" below are all nested inside it, giving paths such as
        // general.physics.bloodSlideDownWalls.
        b.push("general");
        // Range 0.0 to 10.0 with a default of 1.0. Zero is inside the accepted range, so a user
        // can reach the off state through this multiplier alone.
        DAMAGE_MULTIPLIER = b
                .comment("Scales the blood type's damage-based particle count; zero disables emission.")
                .defineInRange("damageMultiplier", 1.0, 0.0, 10.0);
        // The integer lower bound of 1 means the per-event cap itself can never be configured to
        // zero droplets. The default is 24 and the ceiling 128.
        MAX_DROPLETS_PER_HIT = b
                .comment("Hard limit of droplets per damage event.")
                .defineInRange("maxDropletsPerHit", 24, 1, 128);
        BLOOD_HIT_SOUNDS = b
                .comment("A wet splash from the wound on damaging hits against bleeding targets, "
                        + "heavier on hard and lethal hits.")
                .define("bloodHitSounds", true);
        BLOOD_SPRAY_REACH = b
                .comment("How far (in blocks, across flat ground) blood droplets fly from the "
                        + "entity that was hit.",
                        "Each droplet flies freely, with nothing stopping it, to a random distance up to this,",
                        "farther on harder hits.")
                .defineInRange("bloodSprayReach", 4.0, 0.5, 8.0);
        MODEL_BLOOD_ENABLED = b
                .comment("Permanent hit-based blood pixels on bodies, armor and held weapons. Water washes them away.")
                .define("modelBloodEnabled", true);
        PLAYERS_CAN_BLEED = b
                .comment("Whether players leave blood spatters when damaged.")
                .define("playersCanBleed", true);
        // Defaults to three vanilla skeleton kinds. defineListAllowEmpty lets a user clear the
        // list entirely. The validator accepts any string, so the spec does not check that an
        // entry names a registered entity type.
        NON_BLEEDING_ENTITIES = b
                .comment("Entity type IDs that never bleed (no replacement effect yet).",
                        "Example: \"minecraft:skeleton\"")
                .defineListAllowEmpty("nonBleedingEntities",
                        List.of("minecraft:skeleton", "minecraft:wither_skeleton", "minecraft:stray"),
                        entry -> entry instanceof String);
        // The validator rejects non-strings and strings without '=', and nothing more. Both
        // "minecraft:spider=00A000" and "minecraft:spider=" pass, so the colour part after '=' is
        // not checked at this stage.
        BLOOD_COLOR_OVERRIDES = b
                .comment("Per-entity blood color overrides in the form \"entity_id=RRGGBB\".",
                        "Example: \"minecraft:spider=00A000\"")
                .defineListAllowEmpty("bloodColorOverrides",
                        List.of(),
                        // Minimal validation: only the '=' separator is required.
                        entry -> entry instanceof String s && s.contains("="));
        // Only instanceof String is checked, so an entry's entity_id=ON or entity_id=OFF shape is
        // not validated when the config loads.
        ENTITY_BLOOD_STATES = b
                .comment("Per-entity bleeding mode: entity_id=ON or entity_id=OFF; no entry uses its profile.",
                        "Edited through the Blood Bits: Flow world settings screen by a server operator.")
                .defineListAllowEmpty("entityBloodStates", List.of(),
                        entry -> entry instanceof String);
        // As with entityBloodStates, only the entry type is checked. The pipe-separated form and
        // the four UV numbers are not validated by the spec.
        TEXTURE_RULES = b
                .comment("Shared texture/sprite stain rules: namespace:path|BLOCK or ALLOW|u0,v0,u1,v1.",
                        "UV coordinates are local to this PNG/sprite in [0,1]. Later overlapping rules win.",
                        "The settings screen previews the texture and lets you select a rectangle.")
                .defineListAllowEmpty("textureStainRules", List.of(),
                        entry -> entry instanceof String);
        GUESS_UNLISTED_CREATURES = b
                .comment("Creatures of other mods without a blood profile bleed as their nearest vanilla relative: the vanilla",
                        "creature their class extends, their vanilla tags, or the words of their name (golem, skeleton, ghost,",
                        "slime, spider, zombie...). Off: every unlisted creature bleeds plain red.")
                .define("guessUnlistedCreatures", true);
        EXIT_WOUNDS = b
                .comment("A blow through a body (a shot, a deep stab) leaves a second, smaller wound where it comes out.")
                .define("exitWounds", true);
        WEAPON_BLOOD = b
                .comment("Weapons, fists, thrown tridents and thrown items take blood from what they strike.")
                .define("weaponBlood", true);
        FEET_BLOOD = b
                .comment("Feet and boots that step in fresh blood get some of it on them, as much as their soles take off the ground.")
                .define("feetBlood", true);
        WOUND_DRIPS = b
                .comment("A body walking with a fresh wound lets single drops fall from it now and then.")
                .define("woundDrips", true);
        DROPS_STAIN_WHAT_THEY_HIT = b
                .comment("Flying drops that hit bodies, held or dropped items and things stain them.", "Off: they fly through to the ground.")
                .define("dropsStainWhatTheyHit", true);
        PLACED_BLOCKS_KEEP_BLOOD = b
                .comment("A bloody block placed from the hand shows its blood for a few seconds as it fades.")
                .define("placedBlocksKeepBlood", true);
        STAINED_ITEMS_STACK = b
                .comment("Bloody or dirty items stack with clean ones of their kind, the blood and dirt shared out.",
                        "Off: as in the game itself, only items stained alike stack.")
                .define("stainedItemsStack", true);
        WOUNDS_WHERE_AIMED = b
                .comment("A player's blow wounds where their crosshair was on the creature (Epic Fight's swings too).",
                        "Off: where the line from the eyes meets the body.")
                .define("woundsWhereAimed", true);
        // Lower bound 0.25 rather than zero, so this multiplier can shrink drops to a quarter of
        // the usual size but cannot remove them.
        DROP_SIZE = b
                .comment("How big the drops of a blow are, times the usual: bigger drops leave bigger stains.")
                .defineInRange("dropSize", 1.0, 0.25, 3.0);
        // Unlike dropSize, zero is allowed here, so a blow can be set to leave no blood on the
        // struck body while drops still fly.
        WOUND_SIZE = b
                .comment("How much blood a blow leaves on the body it strikes, times the usual.")
                .defineInRange("woundSize", 1.0, 0.0, 3.0);
        // An integer percentage of the entry wound. At the default 60, an entry wound of size 10
        // gives an exit wound of size 6; at 100 the two are the same size.
        EXIT_WOUND_SIZE = b
                .comment("How big the wound where a blow comes out is, in percent of the wound where it went in.")
                .defineInRange("exitWoundSize", 60, 0, 100);
        WEAPON_BLOOD_AMOUNT = b
                .comment("How much blood a weapon, a fist or a thrown thing takes from what it strikes, times the usual.")
                .defineInRange("weaponBloodAmount", 1.0, 0.0, 3.0);
        BLEEDING_RATE = b
                .comment("How often a creature low on health bleeds (lowHealthBleeding), times the usual.")
                .defineInRange("bleedingRate", 1.0, 0.0, 5.0);
        // The lower bound is 1.0, not zero, so each low-health bleed is sized as at least a
        // one-damage blow. How often bleeds happen is set by bleedingRate, and whether they happen
        // at all by lowHealthBleeding.
        BLEEDING_AMOUNT = b
                .comment("Each time a creature low on health bleeds, blood flies from its wound as from a blow of this much damage.")
                .defineInRange("bleedingAmount", 1.0, 1.0, 20.0);
        PLACED_BLOCK_BLOOD_SECONDS = b
                .comment("About how many seconds the blood of a bloody block placed from the hand shows before it has faded.")
                .defineInRange("placedBlockBloodSeconds", 8, 1, 120);

        // Pushed while "general" is still open, so this section and the two pushed after it sit
        // inside "general". The matching pop below returns to "general" rather than to the root.
        b.push("physics");
        BLOOD_SLIDE_DOWN_WALLS = b
                .comment("Blood runs over edges and down walls; ceiling blood seeks connected walls and continues onto",
                        "supported floors. Floor pools spreading: poolsSpread.")
                .define("bloodSlideDownWalls", true);
        BLOOD_FOOTPRINTS = b
                .comment("Bodies that step in fresh blood leave footprints shaped by their feet, fainter each step as the",
                        "sole runs dry; they dry darker and stay until water or rain washes them.")
                .define("bloodFootprints", true);
        WET_FOOTPRINTS = b
                .comment("Bodies out of water or the rain leave wet footprints on dry blocks, which dry away.")
                .define("wetFootprints", true);
        MUD_FOOTPRINTS = b
                .comment("Bodies that trod fresh mud leave muddy footprints on clean blocks while the mud is wet; they dry",
                        "lighter and stay until the rain washes them.")
                .define("mudFootprints", true);
        BLOOD_FALLS_WHEN_BLOCK_BREAKS = b
                .comment("If the support surface is broken/removed, the blood falls",
                        "and lands on whatever surface is below instead of just vanishing.")
                .define("bloodFallsWhenBlockBreaks", true);
        WASH_AWAY_IN_RAIN = b
                .comment("Blood spatters gradually wash away when standing in rain.")
                .define("washAwayInRain", true);
        DISSOLVE_IN_WATER = b
                .comment("Droplets dissolve at first contact with water and emit a short tint cloud.",
                        "Settled blood fades when submerged; streams dissolve in water instead of depositing a pool.")
                .define("dissolveInWater", true);
        // The upper bound equals the default, so the value can only be lowered from 60. The
        // minimum of 10 ticks is half a second at the game's 20 ticks per second.
        WATER_DISSOLVE_TICKS = b
                .comment("Ticks water takes to wash away blood lying under it, pixel by pixel (at most 3 seconds);",
                        "submerged surfaces are rechecked every 4 ticks. Rain: bloodFadeDurationTicks.")
                .defineInRange("waterDissolveTicks", 60, 10, 60);
        BLOOD_CEILING_STREAK_ENABLED = b
                .comment("Ceiling and wrapped underside decals share at most four streams per client world.",
                        "One stream within 1.5 blocks, followed by a 1.5-second neighborhood pause; at most four active streams.",
                        "Streams deposit a tiny pool and impact splash on blocks, or dissolve in water.",
                        "Separate falling ceiling droplets are disabled.")
                .define("bloodCeilingStreakEnabled", true);
        // The min and max keys are each validated only against 1 to 200, independently of one
        // another. With the defaults 4 and 8 and the 0.75 scale, a filament emits for roughly 3 to
        // 6 ticks.
        BLOOD_CEILING_STREAK_GROWTH_MIN_TICKS = b
                .comment("Shortest base emission duration before a ceiling filament detaches.",
                        "A duration up to bloodCeilingStreakGrowthMaxTicks is picked and scaled by 0.75.",
                        "This controls the filament tail, not how far it can fall.")
                .defineInRange("bloodCeilingStreakGrowthMinTicks", 4, 1, 200);
        BLOOD_CEILING_STREAK_GROWTH_MAX_TICKS = b
                .comment("Longest base emission duration in ticks; actual duration is multiplied by 0.75.")
                .defineInRange("bloodCeilingStreakGrowthMaxTicks", 8, 1, 200);
        BLOOD_DRIES = b
                .comment("Blood darkens as it dries, on the ground, bodies and items, and stays until washed away.",
                        "Off: it never dries; once its time is up it fades away smoothly instead (bloodFadeOutSeconds).")
                .define("bloodDries", true);
        MODEL_BLOOD_DRYING_SECONDS = b
                .comment("Seconds blood on bodies, armour, items and things takes to dry (with drying off: stays before it",
                        "fades). Blood on the ground: bloodLifetimeMinSeconds to bloodLifetimeMaxSeconds.")
                .defineInRange("modelBloodDryingSeconds", 60, 5, 3600);
        BLOOD_FADE_OUT_SECONDS = b
                .comment("With drying off: seconds blood takes to fade away once its time is up.")
                .defineInRange("bloodFadeOutSeconds", 10, 1, 120);
        BLOOD_RUNS_DOWN = b
                .comment("Fresh blood runs a few pixels down bodies, items and things.")
                .define("bloodRunsDown", true);
        POOLS_SPREAD = b
                .comment("Blood on level floors spreads into a pool for 7 to 17 seconds.")
                .define("poolsSpread", true);
        BELTS_CARRY_BLOOD = b
                .comment("Moving belts (Create) carry the blood lying on them and drop it off their end.")
                .define("beltsCarryBlood", true);
        WATER_WASHES_BODIES = b
                .comment("Water washes blood off creatures, players, what they wear and hold, dropped items, things and",
                        "tridents, mark by mark where it covers them. Rain: washAwayInRain.")
                .define("waterWashesBodies", true);
        CAULDRON_WASHING = b
                .comment("Sneak + Use on a water cauldron with an empty hand washes the player.")
                .define("cauldronWashing", true);
        POTION_WASHING = b
                .comment("A splash potion bursting washes the bodies it reaches.")
                .define("potionWashing", true);
        FAN_WASHING = b
                .comment("Create's washing fans wash blood off bodies and items in their spray.")
                .define("fanWashing", true);
        POOL_SPREAD_SECONDS = b
                .comment("About how many seconds blood on a level floor takes to spread into its pool (each pool a little",
                        "sooner or later).")
                .defineInRange("poolSpreadSeconds", 12, 1, 60);
        // Lower bound 0.25, so pools can be made smaller than usual but spreading is turned off
        // through poolsSpread, not through this size.
        POOL_SIZE = b
                .comment("How far blood spreads once it lands, on floors and down walls, times the usual.")
                .defineInRange("poolSize", 1.0, 0.25, 3.0);
        CEILING_STREAMS_AT_ONCE = b
                .comment("The most streams of blood falling from ceilings at once, in each player's game.")
                .defineInRange("ceilingStreamsAtOnce", 4, 1, 16);
        RUN_LENGTH = b
                .comment("The most pixels fresh blood runs down a body, an item or a thing (bloodRunsDown).")
                .defineInRange("runLength", 4, 1, 8);
        BODY_RAIN_WASH_SPEED = b
                .comment("How fast rain washes blood off creatures, players and what they wear and hold, times the usual.")
                .defineInRange("bodyRainWashSpeed", 1.0, 0.1, 5.0);
        BODY_WATER_WASH_SECONDS = b
                .comment("Seconds water takes to wash away the blood it covers on bodies, items and things (waterWashesBodies).")
                .defineInRange("bodyWaterWashSeconds", 3, 1, 30);
        b.pop();

        // Opened after "physics" is popped, so this section sits beside "physics" inside
        // "general".
        b.push("performance");
        // Seconds from 1 up to 60 * 60 = 3600, one hour. With this default of 46 and the max key's
        // default of 94, ground blood stays wet for 46 to 94 seconds. Like the streak ticks, the
        // two bounds are validated independently.
        BLOOD_LIFETIME_MIN_SECONDS = b
                .comment("Shortest time in seconds blood on the ground stays wet, tiny stream impacts too: then it dries",
                        "(with drying off: fades away).")
                .defineInRange("bloodLifetimeMinSeconds", 46, 1, 60 * 60);
        BLOOD_LIFETIME_MAX_SECONDS = b
                .comment("Longest time in seconds blood on the ground stays wet: then it dries (with drying off: fades away).")
                .defineInRange("bloodLifetimeMaxSeconds", 94, 1, 60 * 60);
        // An integer from 0 to 2 with default 0, defined like any user setting, so it is stored in
        // the common config under general.performance.lifetimeDefaultsVersion.
        LIFETIME_DEFAULTS_VERSION = b
                .comment("Internal migration marker for legacy defaults.")
                .defineInRange("lifetimeDefaultsVersion", 0, 0, 2);
        // The upper bound equals the default, so 50 ticks is the slowest rain wash allowed. 10
        // ticks, half a second at 20 ticks per second, is the fastest.
        BLOOD_FADE_DURATION_TICKS = b
                .comment("Ticks rain takes to wash away blood lying in it, pixel by pixel (at most 2.5 seconds).")
                .defineInRange("bloodFadeDurationTicks", 50, 10, 50);
        // The underscore in 5_000 is only Java digit grouping: the allowed range is 10 to 5000,
        // with a default of 200.
        MAX_ACTIVE_SPATTERS = b
                .comment("Hard maximum of flying droplets and decals per client world.",
                        "When exceeded, the oldest particles are removed to make room. Lower this if",
                        "spawning lots of mobs and damaging them causes FPS drops.")
                .defineInRange("maxActiveSpatters", 200, 10, 5_000);
        b.pop();

        // Opened after "performance" is popped, so the grime keys sit next to physics and
        // performance, still inside "general".
        b.push("grime");
        GRIME_ENABLED = b
                .comment("Creatures and players pick up soil, mud, sand, dust and snow from what they walk on, soot in fire and",
                        "frost in the cold, and get wet in water and rain; water washes off what it covers, rain from above.")
                .define("grimeEnabled", true);
        GRIME_ON_MOBS = b
                .comment("Mobs near players get dirty too, not only players.")
                .define("grimeOnMobs", true);
        // The lower bound is 0.05 rather than zero. Grime build-up is switched off through
        // grimeEnabled or the per-source switches below, not through this rate.
        GRIME_RATE = b
                .comment("How fast grime builds up. 1.0: a few minutes' walk on soil to be dirty to the knees.")
                .defineInRange("grimeRate", 1.0, 0.05, 20.0);
        GRIME_FROM_GROUND = b
                .comment("Soil, mud, sand, dust and snow from the ground walked on.")
                .define("grimeFromGround", true);
        GRIME_SOOT = b.comment("Soot from fire and lava.").define("grimeSoot", true);
        GRIME_FROST = b.comment("Frost in powder snow.").define("grimeFrost", true);
        GRIME_SNOW = b.comment("Falling snow settling on bodies.").define("grimeSnow", true);
        // Whole blocks from 8 to 128, default 48. Per its description, this range is the limit for
        // mobs getting dirty under grimeOnMobs.
        GRIME_MOB_RANGE = b
                .comment("Mobs get dirty only within this many blocks of a player (grimeOnMobs).")
                .defineInRange("grimeMobRange", 48, 8, 128);
        GRIME_WASH_SPEED = b
                .comment("How fast water and rain wash dirt off bodies and items, times the usual.")
                .defineInRange("grimeWashSpeed", 1.0, 0.1, 5.0);
        WET_DRY_SPEED = b
                .comment("How fast wet creatures, players and items dry off, times the usual.")
                .defineInRange("wetDrySpeed", 1.0, 0.1, 5.0);
        // A share of maximum health from 0.0 to 1.0. At the default 0.3, a creature with 20
        // maximum health starts bleeding below 6 health. At 1.0, any creature below full health
        // qualifies.
        LOW_HEALTH_BLEEDING = b
                .comment("Below this share of their health, creatures bleed from their wounds for 3 to 14 seconds after each",
                        "wound, the longer the lower their health. 0 turns it off.")
                .defineInRange("lowHealthBleeding", 0.3, 0.0, 1.0);
        // Both the default list and the per-entry validator come from PourItems, so which "item"
        // and "item=what it leaves" strings are accepted is decided there rather than in this
        // file.
        POUR_ITEMS = b
                .comment("Items a player may pour over themselves with Sneak + Use, each \"item\" or \"item=what it leaves\"",
                        "(an empty bucket, a bottle). A potion pours only as plain water.")
                .defineListAllowEmpty("pourItems", PourItems.DEFAULTS,
                        PourItems::valid);
        // Closes "grime". The next pop closes "general", leaving the builder at its root so the
        // sections are balanced when build is called.
        b.pop();

        b.pop();
        COMMON_SPEC = b.build();

        // A separate builder keeps the client-only settings out of COMMON_SPEC; nothing defined on
        // c becomes part of the common spec.
        ModConfigSpec.Builder c = new ModConfigSpec.Builder();
        // The only section of the client spec, so every client key has a path such as
        // visuals.bloodEffectsEnabled.
        c.push("visuals");
        BLOOD_EFFECTS_ENABLED = c
                .comment("Display blood particles and decals on this client.")
                .define("bloodEffectsEnabled", true);
        BLOOD_DRIP_SOUNDS = c
                .comment("Quiet drips when blood drops land on blocks or in water; a few per tick at most.")
                .define("bloodDripSounds", true);
        SHOW_GRIME = c
                .comment("Show soil, mud, sand, dust, snow, soot, frost and wetness on creatures and players, and water dripping off them.")
                .define("showGrime", true);
        RAIN_WETS_BLOCKS = c
                .comment("Blocks out in the rain darken as they get wet, and dry slowly once it stops.")
                .define("rainWetsBlocks", true);
        BLOOD_ON_ITEM_ICONS = c
                .comment("Show blood and dirt on items in the inventory, the hotbar and other screens.")
                .define("bloodOnItemIcons", true);
        BLOOD_TINTS_WATER = c
                .comment("Blood dissolved in water tints it red for a while.")
                .define("bloodTintsWater", true);
        LANDING_FLECKS = c
                .comment("Landing drops throw up small flecks of blood.")
                .define("landingFlecks", true);
        DETAILED_BLOOD = c
                .comment("Blood looks as real blood does: thin blood bright and thick blood dark, a few shades, soaked into",
                        "soil, wood, sand, cloth and skin, a darker rim and cracks as it dries. Off: one flat colour.")
                .define("detailedBlood", true);
        WATER_TINT_SECONDS = c
                .comment("About how many seconds water stays red from blood dissolved in it (bloodTintsWater).")
                .defineInRange("waterTintSeconds", 20, 2, 120);
        WET_BLOCKS_DRY_SECONDS = c
                .comment("Seconds blocks wet from rain take to dry once it stops (rainWetsBlocks).")
                .defineInRange("wetBlocksDrySeconds", 60, 5, 600);
        c.pop();

        CLIENT_SPEC = c.build();
    }

    /**
     * Private and empty: the class is used only through its static fields and methods and is never
     * instantiated.
     */
    private BloodMarksConfig() {
    }

    /** Whether the value belongs to the client spec rather than the shared common spec. */
    static boolean clientValue(ModConfigSpec.ConfigValue<?> value) {
        // Compares by reference against the ten handles built on c, so only those exact objects
        // count. Any other handle, including every common one, gives false. A new client setting
        // left out of this list would be sent down the common path by get.
        return value == BLOOD_EFFECTS_ENABLED || value == SHOW_GRIME || value == BLOOD_DRIP_SOUNDS
                || value == RAIN_WETS_BLOCKS || value == BLOOD_ON_ITEM_ICONS || value == BLOOD_TINTS_WATER
                || value == LANDING_FLECKS || value == DETAILED_BLOOD || value == WATER_TINT_SECONDS
                || value == WET_BLOCKS_DRY_SECONDS;
    }

    /** Effective value: client settings from the client spec, common ones from SharedSettings unless a world is in force. */
    public static <T> T get(ModConfigSpec.ConfigValue<T> value) {
        // Before CLIENT_SPEC is loaded, the define-time default is returned instead of calling
        // value.get(). For example, that default is true for bloodEffectsEnabled and 20 for
        // waterTintSeconds.
        if (clientValue(value)) return CLIENT_SPEC.isLoaded() ? value.get() : value.getDefault();
        // A common value comes from the spec itself only while SharedSettings reports a world in
        // force. Otherwise the result is SharedSettings.stored for the same handle.
        return SharedSettings.worldInForce() ? value.get() : SharedSettings.stored(value);
    }
}

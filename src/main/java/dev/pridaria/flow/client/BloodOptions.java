package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.SharedSettings;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.OptionInstance;
import net.minecraft.client.Options;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * The option screen's data: every setting, where it is stored, and how to show
 * and change it.
 *
 * Settings are shown through <em>vanilla</em> option widgets.
 *
 * Reads come from {@link BloodMarksConfig}; writes go to the proper store -
 * {@link SharedSettings} for shared settings, the local client file for
 * display-only ones.
 */
final class BloodOptions {

	/**
	 * Whether Minecraft is local (singleplayer or menu), meaning shared settings
	 * can be edited too.
	 */
	static boolean sharedEditable(Minecraft minecraft) {
		// No level means the player is in the menus. A level with a singleplayer server means the
		// world runs locally.
		return minecraft.level == null || minecraft.hasSingleplayerServer();
	}

	/**
	 * What an option's number means, for display.
	 */
	enum Unit { PLAIN, TIMES, PERCENT, PERCENT_WHOLE, SECONDS, TICKS, BLOCKS, PIXELS, DAMAGE }

	/**
	 * One setting: the wrapped config value, how far its slider can go, how finely
	 * it steps (a toggle is just `0..1` in `1` steps), whether it is shared, and
	 * what its number means.
	 */
	record Option(String name, ModConfigSpec.ConfigValue<?> value, double min, double max, double step, Unit unit,
			boolean shared) {}

	private BloodOptions() {}

	/**
	 * A yes-or-no (a slider over `0..1` in `1`-steps), shared or display-only.
	 */
	private static Option toggle(String name, ModConfigSpec.BooleanValue value, boolean shared) {
		return new Option(name, value, 0, 1, 1, Unit.PLAIN, shared);
	}

	/**
	 * A shared, readable number over `min..max`, moving in `step`s.
	 */
	private static Option number(String name, ModConfigSpec.ConfigValue<?> value, double min, double max, double step,
			Unit unit) {
		return new Option(name, value, min, max, step, unit, true);
	}

	/**
	 * A display-only number that stays in the local client config (not shared).
	 */
    private static Option own(String name, ModConfigSpec.ConfigValue<?> value, double min, double max, double step,
            Unit unit) {
        return new Option(name, value, min, max, step, unit, false);
    }

    /**
     * Display-only options: all read from the local client file.
     */
    static final List<Option> DISPLAY = List.of(
            toggle("bloodEffectsEnabled", BloodMarksConfig.BLOOD_EFFECTS_ENABLED, false),
            toggle("detailedBlood", BloodMarksConfig.DETAILED_BLOOD, false),
            toggle("showGrime", BloodMarksConfig.SHOW_GRIME, false),
            toggle("bloodOnItemIcons", BloodMarksConfig.BLOOD_ON_ITEM_ICONS, false),
            toggle("landingFlecks", BloodMarksConfig.LANDING_FLECKS, false),
            toggle("bloodTintsWater", BloodMarksConfig.BLOOD_TINTS_WATER, false),
            own("waterTintSeconds", BloodMarksConfig.WATER_TINT_SECONDS, 2, 120, 1, Unit.SECONDS),
            toggle("rainWetsBlocks", BloodMarksConfig.RAIN_WETS_BLOCKS, false),
            own("wetBlocksDrySeconds", BloodMarksConfig.WET_BLOCKS_DRY_SECONDS, 5, 600, 5, Unit.SECONDS),
            toggle("bloodDripSounds", BloodMarksConfig.BLOOD_DRIP_SOUNDS, false));

    /**
     * The violence: what blood does, and how much.
     */
    static final List<Option> BLOOD = List.of(
            toggle("modelBloodEnabled", BloodMarksConfig.MODEL_BLOOD_ENABLED, true),
            toggle("playersCanBleed", BloodMarksConfig.PLAYERS_CAN_BLEED, true),
            toggle("guessUnlistedCreatures", BloodMarksConfig.GUESS_UNLISTED_CREATURES, true),
            number("damageMultiplier", BloodMarksConfig.DAMAGE_MULTIPLIER, 0, 10, 0.1, Unit.TIMES),
            number("maxDropletsPerHit", BloodMarksConfig.MAX_DROPLETS_PER_HIT, 1, 128, 1, Unit.PLAIN),
            number("bloodSprayReach", BloodMarksConfig.BLOOD_SPRAY_REACH, 0.5, 8, 0.1, Unit.BLOCKS),
            number("dropSize", BloodMarksConfig.DROP_SIZE, 0.25, 3, 0.05, Unit.TIMES),
            number("woundSize", BloodMarksConfig.WOUND_SIZE, 0, 3, 0.05, Unit.TIMES),
            toggle("exitWounds", BloodMarksConfig.EXIT_WOUNDS, true),
            number("exitWoundSize", BloodMarksConfig.EXIT_WOUND_SIZE, 0, 100, 5, Unit.PERCENT_WHOLE),
            toggle("weaponBlood", BloodMarksConfig.WEAPON_BLOOD, true),
            toggle("feetBlood", BloodMarksConfig.FEET_BLOOD, true),
            toggle("woundDrips", BloodMarksConfig.WOUND_DRIPS, true),
            number("weaponBloodAmount", BloodMarksConfig.WEAPON_BLOOD_AMOUNT, 0, 3, 0.05, Unit.TIMES),
            toggle("dropsStainWhatTheyHit", BloodMarksConfig.DROPS_STAIN_WHAT_THEY_HIT, true),
            toggle("woundsWhereAimed", BloodMarksConfig.WOUNDS_WHERE_AIMED, true),
            number("lowHealthBleeding", BloodMarksConfig.LOW_HEALTH_BLEEDING, 0, 1, 0.05, Unit.PERCENT),
            number("bleedingRate", BloodMarksConfig.BLEEDING_RATE, 0, 5, 0.1, Unit.TIMES),
            number("bleedingAmount", BloodMarksConfig.BLEEDING_AMOUNT, 1, 20, 0.5, Unit.DAMAGE),
            toggle("bloodHitSounds", BloodMarksConfig.BLOOD_HIT_SOUNDS, true),
            toggle("stainedItemsStack", BloodMarksConfig.STAINED_ITEMS_STACK, true),
            toggle("placedBlocksKeepBlood", BloodMarksConfig.PLACED_BLOCKS_KEEP_BLOOD, true),
            number("placedBlockBloodSeconds", BloodMarksConfig.PLACED_BLOCK_BLOOD_SECONDS, 1, 120, 1, Unit.SECONDS));

    /**
     * The splatter that is left behind: pools, slides and streaks.
     */
    static final List<Option> WORLD = List.of(
            number("bloodLifetimeMinSeconds", BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS, 1, 3600, 1, Unit.SECONDS),
            number("bloodLifetimeMaxSeconds", BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS, 1, 3600, 1, Unit.SECONDS),
            toggle("poolsSpread", BloodMarksConfig.POOLS_SPREAD, true),
            number("poolSpreadSeconds", BloodMarksConfig.POOL_SPREAD_SECONDS, 1, 60, 1, Unit.SECONDS),
            number("poolSize", BloodMarksConfig.POOL_SIZE, 0.25, 3, 0.05, Unit.TIMES),
            toggle("bloodSlideDownWalls", BloodMarksConfig.BLOOD_SLIDE_DOWN_WALLS, true),
            toggle("bloodFootprints", BloodMarksConfig.BLOOD_FOOTPRINTS, true),
            toggle("bloodFallsWhenBlockBreaks", BloodMarksConfig.BLOOD_FALLS_WHEN_BLOCK_BREAKS, true),
            toggle("beltsCarryBlood", BloodMarksConfig.BELTS_CARRY_BLOOD, true),
            toggle("bloodCeilingStreakEnabled", BloodMarksConfig.BLOOD_CEILING_STREAK_ENABLED, true),
            number("ceilingStreamsAtOnce", BloodMarksConfig.CEILING_STREAMS_AT_ONCE, 1, 16, 1, Unit.PLAIN),
            number("bloodCeilingStreakGrowthMinTicks", BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MIN_TICKS, 1, 200, 1, Unit.TICKS),
            number("bloodCeilingStreakGrowthMaxTicks", BloodMarksConfig.BLOOD_CEILING_STREAK_GROWTH_MAX_TICKS, 1, 200, 1, Unit.TICKS),
            number("maxActiveSpatters", BloodMarksConfig.MAX_ACTIVE_SPATTERS, 10, 5000, 10, Unit.PLAIN));

    /**
     * Drying, dripping and washing away.
     */
    static final List<Option> DRYING = List.of(
            toggle("bloodDries", BloodMarksConfig.BLOOD_DRIES, true),
            number("modelBloodDryingSeconds", BloodMarksConfig.MODEL_BLOOD_DRYING_SECONDS, 5, 1200, 5, Unit.SECONDS),
            number("bloodFadeOutSeconds", BloodMarksConfig.BLOOD_FADE_OUT_SECONDS, 1, 120, 1, Unit.SECONDS),
            toggle("bloodRunsDown", BloodMarksConfig.BLOOD_RUNS_DOWN, true),
            number("runLength", BloodMarksConfig.RUN_LENGTH, 1, 8, 1, Unit.PIXELS),
            toggle("washAwayInRain", BloodMarksConfig.WASH_AWAY_IN_RAIN, true),
            number("bloodFadeDurationTicks", BloodMarksConfig.BLOOD_FADE_DURATION_TICKS, 10, 50, 5, Unit.TICKS),
            number("bodyRainWashSpeed", BloodMarksConfig.BODY_RAIN_WASH_SPEED, 0.1, 5, 0.1, Unit.TIMES),
            toggle("dissolveInWater", BloodMarksConfig.DISSOLVE_IN_WATER, true),
            number("waterDissolveTicks", BloodMarksConfig.WATER_DISSOLVE_TICKS, 10, 60, 5, Unit.TICKS),
            toggle("waterWashesBodies", BloodMarksConfig.WATER_WASHES_BODIES, true),
            number("bodyWaterWashSeconds", BloodMarksConfig.BODY_WATER_WASH_SECONDS, 1, 30, 1, Unit.SECONDS),
            toggle("fanWashing", BloodMarksConfig.FAN_WASHING, true),
            toggle("cauldronWashing", BloodMarksConfig.CAULDRON_WASHING, true),
            toggle("potionWashing", BloodMarksConfig.POTION_WASHING, true));

    /**
     * Grime: slow-building stains off the ground, plus wet and muddy footprints.
     */
    static final List<Option> GRIME = List.of(
            toggle("grimeEnabled", BloodMarksConfig.GRIME_ENABLED, true),
            toggle("grimeOnMobs", BloodMarksConfig.GRIME_ON_MOBS, true),
            number("grimeMobRange", BloodMarksConfig.GRIME_MOB_RANGE, 8, 128, 4, Unit.BLOCKS),
            number("grimeRate", BloodMarksConfig.GRIME_RATE, 0.05, 20, 0.05, Unit.TIMES),
            toggle("grimeFromGround", BloodMarksConfig.GRIME_FROM_GROUND, true),
            toggle("grimeSoot", BloodMarksConfig.GRIME_SOOT, true),
            toggle("grimeFrost", BloodMarksConfig.GRIME_FROST, true),
            toggle("wetFootprints", BloodMarksConfig.WET_FOOTPRINTS, true),
            toggle("mudFootprints", BloodMarksConfig.MUD_FOOTPRINTS, true),
            toggle("grimeSnow", BloodMarksConfig.GRIME_SNOW, true),
            number("grimeWashSpeed", BloodMarksConfig.GRIME_WASH_SPEED, 0.1, 5, 0.1, Unit.TIMES),
            number("wetDrySpeed", BloodMarksConfig.WET_DRY_SPEED, 0.1, 5, 0.1, Unit.TIMES));

    /**
     * The option's translated label.
     */
    static Component name(Option option) {
        return Component.translatable("bloodmarks.configuration." + option.name());
    }

    /**
     * The option's translated tooltip.
     */
    static Component tooltip(Option option) {
        return Component.translatable("bloodmarks.configuration." + option.name() + ".tooltip");
    }

    /**
     * A vanilla widget for the option: a toggle for yes-or-no settings, otherwise
     * a slider over whole step indices mapped back onto `min..max`.
     */
    static OptionInstance<?> instance(Option option) {
        // The widget's caption key uses its own prefix, separate from the keys that name and
        // tooltip build.
        String key = "bloodmarks.options.name." + option.name();
        if (option.value() instanceof ModConfigSpec.BooleanValue toggle) {
            return OptionInstance.createBoolean(key, OptionInstance.noTooltip(),
                    BloodMarksConfig.get(toggle), value -> {
                // A toggle is written the moment it flips, either straight to SharedSettings or to
                // the local file.
                if (option.shared()) {
                    SharedSettings.change(toggle, value);
                } else {
                    // This is the two-argument own that writes the value, not the factory of the
                    // same name.
                    own(toggle, value.booleanValue());
                }
            });
        }
        // Number of slider positions between min and max. Rounding absorbs float error in the
        // division: dropSize gives (3 - 0.25) / 0.05, about 54.99…, which becomes 55 steps and so
        // 56 positions, 0..55.
        int steps = (int) Math.round((option.max() - option.min()) / option.step());
        // Every non-boolean option must hold a Number here, since only BooleanValue was split off
        // above.
        double now = ((Number) BloodMarksConfig.get(option.value())).doubleValue();
        // Turns the stored value into the nearest step index and clamps it into 0..steps, so a
        // value outside the slider's range still gives a legal start position. For example,
        // bloodSprayReach 9 becomes 75, which is clamped to 75 (8 blocks). Math.min with a long
        // yields a long, hence the cast back to int.
        int at = (int) Math.max(0L, Math.min(steps, Math.round((now - option.min()) / option.step())));
        return new OptionInstance<Integer>(key, OptionInstance.noTooltip(),
                (caption, step) -> Options.genericValueLabel(caption,
                        Component.literal(format(option, option.min() + step.intValue() * option.step()))),
                new OptionInstance.IntRange(0, steps), at,
                step -> save(option, option.min() + step.intValue() * option.step()));
    }

    /**
     * Stores a display-only toggle in the local client file, if it is loaded.
     */
    private static void own(ModConfigSpec.BooleanValue toggle, boolean value) {
        // Same rule as in save: until the client file is loaded, the toggle keeps its old value
        // and nothing is saved.
        if (!BloodMarksConfig.CLIENT_SPEC.isLoaded()) {
            return;
        }
        toggle.set(value);
        BloodMarksConfig.CLIENT_SPEC.save();
    }

    /**
     * Resets a group: back to the defaults. Shared settings change only while they
     * are editable; display-only ones always go.
     */
    static void reset(List<Option> options, Minecraft minecraft) {
        for (Option option : options) {
            // While shared settings are read-only, reset leaves them as they are and resets only
            // the display-only ones.
            if (option.shared() && !sharedEditable(minecraft)) {
                continue;
            }
            ModConfigSpec.ConfigValue value = option.value();
            if (value instanceof ModConfigSpec.BooleanValue toggle) {
                boolean fallback = toggle.getDefault();
                if (option.shared()) {
                    SharedSettings.change(toggle, fallback);
                } else {
                    own(toggle, fallback);
                }
            } else if (!option.shared()) {
                // Display-only numbers go through save, so they get the same rounding and local
                // save as a slider move.
                save(option, ((Number) value.getDefault()).doubleValue());
            } else {
                // Shared numbers are queued, and the whole batch is written once by saveChanged
                // after the loop.
                SharedSettings.changeSoon(value, value.getDefault());
            }
        }
        // Called even when the loop queued nothing, for example for an empty list or an all-shared
        // group while read-only.
        SharedSettings.saveChanged();
    }

	/**
	 * Whether reset has anything to do in this group - false when it holds no
	 * display-only settings and shared ones are read-only, so the button can be
	 * hidden.
	 */
	static boolean resettable(List<Option> options, Minecraft minecraft) {
		for (Option option : options) {
			// The first display-only option is enough to answer true. When shared settings are
			// editable, any option is. An empty group gives false.
			if (!option.shared() || sharedEditable(minecraft)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Writes one changed option to its proper store. Display-only settings save
	 * locally; shared ones are queued through {@link SharedSettings}.
	 */
	private static void save(Option option, double value) {
		if (!option.shared()) {
			// Before the client file is loaded, a display-only change is dropped rather than
			// written.
			if (!BloodMarksConfig.CLIENT_SPEC.isLoaded()) {
				return;
			}
			if (option.value() instanceof ModConfigSpec.IntValue whole) {
				// Integer settings take the nearest whole number of the rebuilt double.
				whole.set((int) Math.round(value));
			} else if (option.value() instanceof ModConfigSpec.DoubleValue real) {
				// Rounds to three decimals so float specks from min + index * step are not written
				// to the file. For example, 0.25 + 13 * 0.05 is stored as 0.9.
				real.set(Math.round(value * 1000d) / 1000d);
			}
			BloodMarksConfig.CLIENT_SPEC.save();
			return;
		}
		if (option.value() instanceof ModConfigSpec.IntValue whole) {
			SharedSettings.changeSoon(whole, (int) Math.round(value));
		} else if (option.value() instanceof ModConfigSpec.DoubleValue real) {
			// Shared numbers are only queued here. They reach the shared store when SharedSettings
			// flushes them, as reset does through saveChanged.
			SharedSettings.changeSoon(real, Math.round(value * 1000d) / 1000d);
		}
	}

	/**
	 * Writes a number by its unit: seconds rather than ticks for a tick count, a
	 * "%" for a ratio, a "×" for a multiplier - so a slider reads as something a
	 * player could picture.
	 */
	static String format(Option option, double value) {
		return switch (option.unit()) {
		case TIMES -> trim(value) + "×";
		// PERCENT holds a 0..1 ratio, so 0.35 shows as "35%". PERCENT_WHOLE already counts 0..100.
		case PERCENT -> Math.round(value * 100) + "%";
		case PERCENT_WHOLE -> Math.round(value) + "%";
		// Seconds and pixels are shown as whole numbers even if the value has a fraction.
		case SECONDS -> Component.translatable("bloodmarks.options.seconds",
				(int) Math.round(value)).getString();
		// Ticks are shown as seconds at 20 ticks per second, so 30 ticks reads as 1.5 seconds.
		case TICKS -> Component.translatable("bloodmarks.options.seconds",
				trim(value / 20)).getString();
		case BLOCKS -> Component.translatable("bloodmarks.options.blocks", trim(value)).getString();
		case PIXELS -> Component.translatable("bloodmarks.options.pixels",
				(int) Math.round(value)).getString();
		case DAMAGE -> Component.translatable("bloodmarks.options.damage", trim(value)).getString();
		default -> trim(value);
		};
	}

	/**
	 * Whole numbers without decimals, otherwise one decimal place when that is
	 * exact and two when it is not; the tiny epsilon treats float specks
	 * (2.9000000000000004) as exactly 2.9.
	 */
	private static String trim(double value) {
		// Values within 1e-9 of a whole number print with no decimals, so 3.0000000001 prints as
		// "3".
		if (Math.abs(value - Math.rint(value)) < 1e-9) {
			return Long.toString(Math.round(value));
		}
		// Checks whether one decimal is exact: 2.9 gives "2.9", while 2.25 fails the check and
		// prints "2.25". Anything finer is cut to two places.
		boolean oneDecimal = Math.abs(value * 10 - Math.rint(value * 10)) < 1e-9;
		// Locale.ROOT keeps the decimal point a dot whatever the player's language.
		return String.format(Locale.ROOT, oneDecimal ? "%.1f" : "%.2f", value);
	}
}

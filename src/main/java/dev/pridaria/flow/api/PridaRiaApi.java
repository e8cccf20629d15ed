package dev.pridaria.flow.api;

import dev.pridaria.flow.data.BloodTypes;
import dev.pridaria.flow.event.DriedGround;
import dev.pridaria.flow.event.GrimeHandler;
import dev.pridaria.flow.event.HitPlaces;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyGrime;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.util.BloodColors;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

/**
 * The single integration point: register extra worn gear that shares grime and
 * washing, register body hooks that resolve hits and drive bleeding, or hide parts
 * of a creature another mod draws itself.
 *
 * <pre>{@code
 * PridaRiaApi.registerWornGear(new ExtraWornGear() { ... });
 * PridaRiaApi.registerBody(new BodyHooks() { ... });
 * PridaRiaApi.hideParts(living, (1 << 2) | (1 << 3));
 * }</pre>
 */
public final class PridaRiaApi {

    private PridaRiaApi() {}

    /**
     * Copy-on-write: collect and wash iterate a snapshot, so a registration made during a pass
     * neither throws nor is seen by that pass.
     */
    private static final List<ExtraWornGear> GEAR = new CopyOnWriteArrayList<>();

    /** Snapshot consulted on every hit - new hooks are published copy-on-write. */
    private static volatile BodyHooks[] bodies = new BodyHooks[0];

    /** Grime kind tags. */
    public static final int GRIME_BLOOD     = 0;
    public static final int GRIME_SOIL      = 1;
    public static final int GRIME_MUD       = 2;
    public static final int GRIME_SAND      = 3;
    public static final int GRIME_DUST      = 4;
    public static final int GRIME_SNOW      = 5;
    public static final int GRIME_SOOT      = 6;
    public static final int GRIME_FROST     = 7;
    public static final int GRIME_SNOWFALL  = 8;
    public static final int GRIME_WET       = 9;
    public static final int GRIME_FILTH     = 10;
    /**
     * Count of the tags above (0 to 10); a new kind takes the next value and this count rises with
     * it.
     */
    public static final int GRIME_KINDS     = 11;
    /**
     * Six parts matches the 0x3f mask and the [0,6) checks in HiddenParts; change them together.
     */
    public static final int GRIME_PARTS     = 6;

    /** Puddle colours beyond blood. */
    public static final int PUDDLE_URINE   = 0xC8B020;
    public static final int PUDDLE_VOMIT   = 0x6B6B24;

    /* wash strengths: water, and the stronger soap */
    public static final float WASH_WATER = 1f;
    public static final float WASH_SOAP  = 3f;

    /** Add a provider of extra worn gear that takes part in staining and washing. */
    public static void registerWornGear(ExtraWornGear gear) {
        GEAR.add(gear);
    }

    /** Register hooks that turn hits into place tokens and report driven bleeding. */
    public static synchronized void registerBody(BodyHooks hooks) {
        // Synchronized so concurrent registrations are not lost; readers of the volatile field see
        // either the old or the new array, never a half-filled one.
        BodyHooks[] next = Arrays.copyOf(bodies, bodies.length + 1);
        next[bodies.length] = hooks;
        bodies = next;
    }

    /**
     * Lets every registered gear append its worn items to {@code worn}. The returned
     * list holds, for each appended item in order, the gear that added it.
     */
    public static List<ExtraWornGear> collect(LivingEntity entity, List<ItemStack> worn) {
        // owners runs parallel to the items this call appends. Example: worn starts with 2 items,
        // gear A adds 1 and gear B adds 2, so owners is [A, B, B] for worn indices 2 to 4.
        ArrayList<ExtraWornGear> owners = new ArrayList<>();
        for (ExtraWornGear gear : GEAR) {
            int before = worn.size();
            gear.collect(entity, worn);
            for (int i = before; i < worn.size(); i++) owners.add(gear);
        }
        return owners;
    }

    /** Washes every registered gear of {@code entity}. */
    public static void wash(LivingEntity entity) {
        for (ExtraWornGear gear : GEAR) gear.wash(entity);
    }

    /**
     * Precise wash: {@code strength} is {@link #WASH_WATER}, {@link #WASH_SOAP} or
     * another washer's value; {@code part} is {@code [0,6)} for one limb, negative for
     * the whole body. Parts at or above {@link #GRIME_PARTS} are ignored.
     */
    public static void wash(LivingEntity entity, int part, float strength) {
        // Out-of-range parts return before anything, the body included, is washed.
        if (part >= GRIME_PARTS) return;
        GrimeHandler.washPart(entity, part, strength);
        // a whole-body soap wash stops at the body and leaves registered gear alone
        if (part < 0 && strength >= WASH_SOAP) return;
        // Water washes of any scope, and soap on a single limb, still reach every gear.
        for (ExtraWornGear gear : GEAR) gear.wash(entity, part, strength);
    }

    /** The first non-zero place token from the registered bodies, in registration order; 0 otherwise. */
    public static int bodyPlace(LivingEntity victim, DamageSource source) {
        // Registration order decides: the first hook returning a non-zero token wins, and NO_PLACE
        // passes the hit on to the next hook.
        for (BodyHooks hooks : bodies) {
            int place = hooks.hitPlace(victim, source);
            if (place != BodyHooks.NO_PLACE) return place;
        }
        return BodyHooks.NO_PLACE;
    }

    /** True iff a registered body drives {@code entity}'s bleeding. */
    public static boolean bleedingDriven(LivingEntity entity) {
        for (BodyHooks hooks : bodies) {
            // Any one hook claiming the entity is enough.
            if (hooks.drivesBleeding(entity)) return true;
        }
        return false;
    }

    /** The impact point of a hit as resolved by {@link HitPlaces#ownPoint}. */
    public static Vec3 ownHitPoint(LivingEntity victim, DamageSource source) {
        return HitPlaces.ownPoint(victim, source);
    }

    /** Is this entity a bleeder at all? */
    public static boolean bleeds(LivingEntity entity) {
        return BloodColors.canBleed(entity, BloodTypes.resolve(entity));
    }

    /** Drip blood off the given place of the entity. */
    public static void drip(LivingEntity entity, int place) {
        GrimeHandler.dripFrom(entity, place);
    }

    /** Drip another colour off the given place, e.g. {@link #PUDDLE_URINE}. */
    public static void drip(LivingEntity entity, int place, int color) {
        GrimeHandler.spillFrom(entity, place, color);
    }

    /** Emit a spill of the given colour and size from {@code start} along {@code velocity}. */
    public static void spill(ServerLevel level, Vec3 start, Vec3 velocity, int color, float size) {
        GrimeHandler.spill(level, start, velocity, color, size);
    }

    /**
     * Read the entity's grime and blood stains into {@code out}.
     *
     * @return {@link #GRIME_PARTS}
     */
    public static int grime(LivingEntity entity, float[] out) {
        // getExistingDataOrNull creates no attachment on read; an absent one reads as clean or
        // empty.
        Grime grime = entity.getExistingDataOrNull(ModAttachments.GRIME);
        BloodStains blood = entity.getExistingDataOrNull(ModAttachments.BLOOD_STAINS);
        BodyGrime.fill(grime == null ? Grime.CLEAN : grime,
            blood == null ? BloodStains.EMPTY : blood, out);
        // Always GRIME_PARTS, whatever the entity carries.
        return GRIME_PARTS;
    }

    /**
     * Add {@code fraction} of grime of {@code kind} (one of the {@code GRIME_*} tags)
     * to {@code part} of the creature.
     */
    public static void addGrime(LivingEntity entity, int part, int kind, float fraction) {
        GrimeHandler.addGrime(entity, part, kind, fraction);
    }

    /** Clear the dried stains between {@code from} and {@code to}. */
    public static int clearStains(ServerLevel level, BlockPos from, BlockPos to) {
        return DriedGround.clearArea(level, from, to);
    }

    /**
     * Declare which parts your own model draws ({@code mask} has one bit per part,
     * {@code 1 << part}); grime and blood stay hidden there until the mask is cleared.
     */
    public static void hideParts(LivingEntity entity, int mask) {
        HiddenParts.set(entity, mask);
    }

    /** The mask last set for {@code entity} (0 = everything shows). */
    public static int hiddenParts(LivingEntity entity) {
        return HiddenParts.get(entity);
    }

    /** Is {@code part} hidden for {@code entity}? */
    public static boolean hiddenPart(LivingEntity entity, int part) {
        return HiddenParts.hidden(entity, part);
    }

    /** Drop all registrations and hide-masks. */
    static void clearForTests() {
        GEAR.clear();
        bodies = new BodyHooks[0];
        HiddenParts.clearForTests();
    }
}

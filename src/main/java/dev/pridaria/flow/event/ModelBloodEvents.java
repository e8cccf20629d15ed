package dev.pridaria.flow.event;

import dev.pridaria.flow.api.PridaRiaApi;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.SharedSettings;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.living.LivingDeathEvent;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.event.server.ServerStartingEvent;
import net.neoforged.neoforge.event.tick.EntityTickEvent;

/**
 * Blood on models: marks on living bodies, on the gear they wear and hold, on dropped items and on other entities
 * that take blood, together with washing them off in water or rain and fading them with age.
 */
@EventBusSubscriber(modid = "pridaria_flow")
public final class ModelBloodEvents {
    private ModelBloodEvents() {
    }

    // Where the gear sits on the body, head to toes, so a spot at its height gets that piece. Worn only — never held.
    private static final EquipmentSlot[] ARMOR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET, EquipmentSlot.BODY};

    // Where a bare fist's blood lands on the striker's own body, and how far it may wander from there.
    public static final double FIST_ACROSS = 0.625;
    public static final double FIST_UP = 0.43;
    public static final double FIST_FRONT = 0.2;
    public static final double FIST_SPREAD_ACROSS = 0.12;
    public static final double FIST_SPREAD_UP = 0.05;

    // Share of marks that go to gear from other mods, to one curio, and at most to all covering curios together.
    static final double EXTRA_SHARE = 0.15;
    static final double CURIO_SHARE = 0.35;
    /**
     * CURIOS_SHARE caps the sum: three covering curios at 0.35 each would make 1.05, held at 0.7.
     */
    static final double CURIOS_SHARE = 0.7;

    // Tick cadences for rain rinsing, curios and fading.
    static final int RINSE_EVERY = 10;
    static final int CURIOS_EVERY = 5;
    static final int FADE_EVERY = 100;

    /**
     * Spatters a dropped item that took a hit, since there is no living victim to stain.
     */
    static void stainThrownItem(net.minecraft.world.entity.item.ItemEntity entity, float damage, int color) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) return;
        net.minecraft.world.item.ItemStack stack = entity.getItem();
        BloodStains previous = stack.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
        net.minecraft.util.RandomSource random = entity.getRandom();
        long seed = random.nextLong();
        long tick = entity.level().getGameTime() + 1L;
        // only a third of the spray sticks to the item
        java.util.List<dev.pridaria.flow.geometry.BloodStains.Mark> marks =
                dev.pridaria.flow.geometry.BloodStains.hit(damage, false, color, seed, 0, tick);
        marks = dev.pridaria.flow.geometry.BloodStains.thinned(marks,
                0.3333333333333333, random.nextLong());
        BloodStains updated = previous.add(marks);
        // The same instance back means nothing stuck, so no new stack is made.
        if (updated == previous) return;
        // a new stack so the item entity sends the change to clients
        net.minecraft.world.item.ItemStack copy = stack.copy();
        copy.set(ModComponents.BLOOD.get(), updated);
        entity.setItem(copy);
    }

    /**
     * Stains a body that took or dealt a hit, with no known place on it.
     */
    static void stain(LivingEntity entity, float damage, boolean victim, int color) {
        stain(entity, damage, victim, color, 0);
    }

    /** Stains a body at a packed place on it. */
    static void stain(LivingEntity entity, float damage, boolean victim, int color, int place) {
        stain(entity, damage, victim, color, place, 0);
    }

    /** Stains a body at a packed place, with the packed direction the blood came from. */
    static void stain(LivingEntity entity, float damage, boolean victim, int color, int place, int approach) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) return;
        net.minecraft.util.RandomSource random = entity.getRandom();
        // a victim hit at a known place gets a wound; anything else gets a thinned spray
        java.util.List<BloodStains.Mark> marks = victim && place != 0
                ? BloodStains.wound(damage, color,
                        random.nextLong(), place, entity.level().getGameTime() + 1L, approach)
                : BloodStains.thinned(
                        BloodStains.hit(damage, victim, color, random.nextLong(), place,
                        entity.level().getGameTime() + 1L, approach),
                        0.3333333333333333, random.nextLong());
        if (marks.isEmpty()) return;
        // Only the striker's marks go through HitPlaces.splash.
        if (!victim) {
            marks = HitPlaces.splash(marks, place);
        }
        laid(entity, marks);
    }

    /**
     * Puts already-shaped marks on the body and on the gear they reach: vanilla armour by height, gear from other
     * mods and curios by a roll from the mark's seed.
     */
    static void laid(LivingEntity entity, java.util.List<BloodStains.Mark> marks) {
        BloodStains old = entity.getData(ModAttachments.BLOOD_STAINS.get());
        // Every mark lands on the body. The gear picked for a mark gets it as well as the body,
        // not instead of it.
        BloodStains next = old.addBody(marks);
        // a dead player takes no new body blood
        if (next != old && !(entity instanceof Player p && !p.isAlive())) {
            ModAttachments.setStains(entity, next);
        }
        // worn gear in order: vanilla armour, then gear from other mods, then curios
        java.util.ArrayList<net.minecraft.world.item.ItemStack> worn = new java.util.ArrayList<>(8);
        java.util.ArrayList<EquipmentSlot> slots = new java.util.ArrayList<>(8);
        for (EquipmentSlot slot : ARMOR) {
            if (!entity.getItemBySlot(slot).isEmpty()) {
                worn.add(entity.getItemBySlot(slot));
                slots.add(slot);
            }
        }
        // Indices into worn run as vanilla pieces (matching slots), then other mods' gear, then
        // curios. The owners lookup and the ranges passed to piece() depend on this order, so
        // nothing may be added to worn between these steps.
        int vanillaPieces = worn.size();
        // collect appends the other mods' gear to worn, so curiosFrom must be read after it.
        java.util.List<dev.pridaria.flow.api.ExtraWornGear> owners = dev.pridaria.flow.api.PridaRiaApi.collect(entity, worn);
        int curiosFrom = worn.size();
        java.util.ArrayList<dev.pridaria.flow.compat.CuriosGear.Band> bands = new java.util.ArrayList<>();
        for (dev.pridaria.flow.compat.CuriosGear.Piece piece : dev.pridaria.flow.compat.CuriosGear.worn(entity)) {
            worn.add(piece.stack());
            bands.add(piece.band());
        }
        java.util.HashMap<Integer, java.util.List<BloodStains.Mark>> onGear = new java.util.HashMap<>();
        if (!worn.isEmpty()) {
            for (BloodStains.Mark mark : marks) {
                int slot;
                if (mark.placed()) {
                    slot = piece(worn(slots, BloodStains.placeY(mark.place())), vanillaPieces,
                            curiosFrom - vanillaPieces, curiosFrom, bands, BloodStains.placeY(mark.place()), roll(mark.seed()));
                } else {
                    // a mark with no place goes to a worn piece picked by its seed
                    slot = Math.floorMod(mark.seed(), worn.size());
                }
                // -1 means no worn piece at that height, so the mark stays on the body only.
                if (slot >= 0) {
                    onGear.computeIfAbsent(slot, k -> new java.util.ArrayList<>()).add(mark);
                }
            }
        }
        for (java.util.Map.Entry<Integer, java.util.List<BloodStains.Mark>> hit : onGear.entrySet()) {
            net.minecraft.world.item.ItemStack item = worn.get(hit.getKey());
            BloodStains itemBlood = item.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
            BloodStains itemNext = itemBlood.add(hit.getValue());
            if (itemNext != itemBlood) {
                item.set(ModComponents.BLOOD.get(), itemNext);
                // gear from another mod is told it was stained; vanilla gear and curios have no owner
                if (hit.getKey() >= vanillaPieces && hit.getKey() < curiosFrom) {
                    owners.get(hit.getKey() - vanillaPieces).stained(entity);
                }
            }
        }
    }

    /**
     * Blood picked up by a foot stepping in it, laid on the body and the gear at that spot.
     */
    static void foot(LivingEntity body, double across, double forward, double extent, int color) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED) || !(extent > 0.0)) return;
        net.minecraft.util.RandomSource random = body.getRandom();
        java.util.List<BloodStains.Mark> marks = dev.pridaria.flow.geometry.FootBlood.step(across, forward, extent,
                color, random.nextLong(), body.level().getGameTime() + 1L, random.nextDouble(), random.nextDouble());
        if (!marks.isEmpty()) laid(body, marks);
    }

    /**
     * Blood on the striker's main-hand weapon, or on the bare fist when that hand is empty.
     */
    static void weapon(LivingEntity striker, float damage, int color) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) return;
        net.minecraft.world.item.ItemStack weapon = striker.getMainHandItem();
        if (weapon.isEmpty()) {
            fist(striker, damage, color);
            return;
        }
        net.minecraft.util.RandomSource random = striker.getRandom();
        java.util.List<BloodStains.Mark> marks = BloodStains.thinned(BloodStains.hit(damage, false, color,
                random.nextLong(), 0, striker.level().getGameTime() + 1L), 0.3333333333333333, random.nextLong());
        BloodStains previous = weapon.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
        BloodStains updated = previous.add(marks);
        // The held stack is changed in place, without the copy made for dropped items.
        if (updated != previous) weapon.set(ModComponents.BLOOD.get(), updated);
    }

    /**
     * A living player's bare-fist hit: a wound-shaped mark by the main hand on the body, and on a chest armour piece.
     */
    static void fist(LivingEntity striker, float fromStrike, int color) {
        // Only a living player leaves fist blood. Any other striker with an empty hand leaves
        // none.
        if (!(striker instanceof Player player) || !player.isAlive()) return;
        net.minecraft.util.RandomSource random = player.getRandom();
        long tick = player.level().getGameTime() + 1L;
        // out to the main arm's side, a little spread so two punches don't paint one spot
        double arm = player.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT ? -1.0 : 1.0;
        double sway = (random.nextDouble() - 0.5) * FIST_SPREAD_ACROSS;
        double lift = (random.nextDouble() - 0.5) * FIST_SPREAD_UP;
        int place = BloodStains.place(arm * (FIST_ACROSS + sway), FIST_UP + lift, FIST_FRONT);
        int approach = dev.pridaria.flow.geometry.ImpactDirection.pack(0.0, -0.35, 1.0);
        java.util.List<BloodStains.Mark> marks = BloodStains.wound(fromStrike, color,
                random.nextLong(), place, tick, approach);
        if (marks.isEmpty()) return;
        BloodStains old = player.getData(ModAttachments.BLOOD_STAINS.get());
        BloodStains next = old.addBody(marks);
        if (next != old) ModAttachments.setStains(player, next);
        // the same marks go on chest armour, if any
        net.minecraft.world.item.ItemStack chest = player.getItemBySlot(EquipmentSlot.CHEST);
        // Only an ArmorItem in the chest slot takes these marks.
        if (chest.getItem() instanceof net.minecraft.world.item.ArmorItem) {
            BloodStains itemBlood = chest.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
            BloodStains itemNext = itemBlood.add(marks);
            if (itemNext != itemBlood) chest.set(ModComponents.BLOOD.get(), itemNext);
        }
    }

    /**
     * Flying drops that hit an entity: a dropped item, a thing that takes blood, or a living body, where each drop
     * lands on a held item, a worn piece or the body itself.
     */
    static void contacts(Entity target, List<PhysicalBlood.Thrown> hits, int color) {
        if (!BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED)) return;
        if (hits.isEmpty()) return;
        // The first hit's drop size sets the mark count for every hit in this call.
        int count = dev.pridaria.flow.geometry.DropPixels.count(hits.get(0).drop().size());
        net.minecraft.util.RandomSource random = target.getRandom();
        long tick = target.level().getGameTime() + 1L;
        if (target instanceof net.minecraft.world.entity.item.ItemEntity thrown) {
            // one puddle per drop at a random spot on the item
            java.util.ArrayList<BloodStains.Mark> marks = new java.util.ArrayList<>(count * hits.size());
            for (int i = 0; i < hits.size(); i++) marks.addAll(itemPuddle(count, color, random, tick));
            net.minecraft.world.item.ItemStack stack = thrown.getItem();
            BloodStains previous = stack.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
            BloodStains updated = previous.add(marks);
            if (updated != previous) {
                net.minecraft.world.item.ItemStack copy = stack.copy();
                copy.set(ModComponents.BLOOD.get(), updated);
                thrown.setItem(copy);
            }
            return;
        }
        if (ThingBlood.takes(target)) {
            ThingBlood.contacts(target, hits, count, color, random, tick);
            return;
        }
        if (!(target instanceof LivingEntity living)) return;
        java.util.EnumMap<InteractionHand, java.util.List<BloodStains.Mark>> onHeld = new java.util.EnumMap<>(InteractionHand.class);
        java.util.LinkedHashMap<Integer, java.util.List<BloodStains.Mark>> onGear = new java.util.LinkedHashMap<>();
        java.util.ArrayList<BloodStains.Mark> onBody = new java.util.ArrayList<>();
        // worn gear is collected only once a drop actually needs it
        java.util.List<net.minecraft.world.item.ItemStack> worn = null;
        java.util.List<EquipmentSlot> slots = null;
        java.util.List<dev.pridaria.flow.compat.CuriosGear.Band> bands = null;
        int vanillaPieces = 0;
        for (PhysicalBlood.Thrown hit : hits) {
            // A drop that hits a held item stains only that item, not the body or worn gear.
            InteractionHand held = heldAt(living, hit.at());
            if (held != null) {
                onHeld.computeIfAbsent(held, k -> new java.util.ArrayList<>())
                        .addAll(itemPuddle(count, color, random, tick));
                continue;
            }
            // the approach is the reverse of the drop's travel, turned into the body's frame
            int place = HitPlaces.local(living, hit.at());
            net.minecraft.world.phys.Vec3 back = hit.motion().scale(-1.0);
            double[] local = HitPlaces.frame(back.x, back.z, living.yBodyRot);
            java.util.List<BloodStains.Mark> marks = BloodStains.puddle(count, color, random.nextLong(),
                    place, tick, dev.pridaria.flow.geometry.ImpactDirection.pack(local[0], back.y, local[1]));
            if (marks.isEmpty()) continue;
            // Built at most once per call, and only when a drop reaches a spot other than a hand.
            if (worn == null) {
                worn = new java.util.ArrayList<>(8);
                slots = new java.util.ArrayList<>(8);
                bands = new java.util.ArrayList<>();
                for (EquipmentSlot slot : ARMOR) {
                    net.minecraft.world.item.ItemStack piece = living.getItemBySlot(slot);
                    if (!piece.isEmpty()) {
                        worn.add(piece);
                        slots.add(slot);
                    }
                }
                vanillaPieces = worn.size();
                for (dev.pridaria.flow.compat.CuriosGear.Piece piece : dev.pridaria.flow.compat.CuriosGear.worn(living)) {
                    worn.add(piece.stack());
                    bands.add(piece.band());
                }
            }
            double height = BloodStains.placeY(place);
            int piece = worn.isEmpty() ? -1
                    : piece(worn(slots, height), vanillaPieces, 0, vanillaPieces, bands, height, roll(marks.get(0).seed()));
            // Unlike laid, each drop goes either to one piece or to the body, never both.
            if (piece >= 0) onGear.computeIfAbsent(piece, k -> new java.util.ArrayList<>()).addAll(marks);
            else onBody.addAll(marks);
        }
        onHeld.forEach((hand, marks) -> {
            net.minecraft.world.item.ItemStack stack = living.getItemInHand(hand);
            BloodStains existing = stack.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
            BloodStains next = existing.add(marks);
            if (next != existing) stack.set(ModComponents.BLOOD.get(), next);
        });
        for (java.util.Map.Entry<Integer, java.util.List<BloodStains.Mark>> hit : onGear.entrySet()) {
            // worn is never null here, since onGear gets entries only after worn is built.
            net.minecraft.world.item.ItemStack gear = worn.get(hit.getKey());
            BloodStains gearBlood = gear.getOrDefault(ModComponents.BLOOD.get(), BloodStains.EMPTY);
            BloodStains gearNext = gearBlood.add(hit.getValue());
            if (gearNext != gearBlood) gear.set(ModComponents.BLOOD.get(), gearNext);
        }
        if (onBody.isEmpty()) return;
        BloodStains old = living.getData(ModAttachments.BLOOD_STAINS.get());
        BloodStains next = old.addBody(onBody);
        if (next != old && !(living instanceof Player p && !p.isAlive())) {
            ModAttachments.setStains(living, next);
        }
    }

    /** A puddle of drops at a random spot on an item's face. */
    private static java.util.List<BloodStains.Mark> itemPuddle(int count, int color,
                                                                      net.minecraft.util.RandomSource random, long tick) {
        // keep clear of the item's edges
        int place = BloodStains.place(
                0.15 + 0.7 * random.nextDouble(),
                0.15 + 0.7 * random.nextDouble(), 0.0);
        // Both coordinates fall in [0.15, 0.85).
        return BloodStains.puddle(count, color, random.nextLong(), place, tick, 1073741824);
    }

    /**
     * Which hand's item a drop hit: off to that side, at arm height, not from behind, and only if there's actually
     * something in that hand to have the blood on.
     */
    static InteractionHand heldAt(LivingEntity living, net.minecraft.world.phys.Vec3 at) {
        // Height as a share of the box. The 0.1 floor keeps a zero-height box from dividing by
        // zero. Only 0.3 to 0.8 of the height counts as arm height.
        double up = (at.y - living.getY()) / Math.max(0.1, living.getBbHeight());
        if (up < 0.3 || up > 0.8) return null;
        double yaw = Math.toRadians(living.yBodyRot);
        double half = Math.max(0.15, living.getBbWidth() * 0.5);
        double dx = at.x - living.getX();
        double dz = at.z - living.getZ();
        // front and right are the offset turned into the body's frame, measured in half-widths.
        // Facing yaw 0 with width 0.6 (half 0.3), a drop at dx = -0.3, dz = 0 gives front 0 and
        // right 1, on the body's right side.
        double front = (-dx * Math.sin(yaw) + dz * Math.cos(yaw)) / half;
        double right = (-dx * Math.cos(yaw) - dz * Math.sin(yaw)) / half;
        // Within 0.35 half-widths of the middle is the torso, not a hand. Below -0.4 is behind the
        // body.
        if (front < -0.4 || Math.abs(right) < 0.35) return null;
        boolean mainRight = living.getMainArm() == net.minecraft.world.entity.HumanoidArm.RIGHT;
        // This reads as (right > 0) == mainRight: the side of the main arm is the main hand.
        InteractionHand hand = right > 0 == mainRight ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        return living.getItemInHand(hand).isEmpty() ? null : hand;
    }

    /** The worn slot that sits at a given local height — head / chest / legs / feet, else the body slot, else -1. */
    static int worn(java.util.List<EquipmentSlot> slots, double y) {
        // Height bands: head from 0.75 up, chest from 0.45, legs from 0.18, feet below that. If
        // that slot is empty the BODY slot takes the mark, and if that is empty too the result is
        // -1.
        EquipmentSlot slot = y >= 0.75 ? EquipmentSlot.HEAD : y >= 0.45
                ? EquipmentSlot.CHEST : y >= 0.18 ? EquipmentSlot.LEGS : EquipmentSlot.FEET;
        int i = slots.indexOf(slot);
        return i >= 0 ? i : slots.indexOf(EquipmentSlot.BODY);
    }

    /**
     * Which worn piece a mark goes to: sometimes gear from another mod, sometimes a curio whose band covers the
     * height, otherwise the armour at that height.
     */
    static int piece(int armour, int extraFrom, int extraCount, int curiosFrom,
                             java.util.List<dev.pridaria.flow.compat.CuriosGear.Band> bands, double y, double roll) {
        // The roll is cut into bands. The first EXTRA_SHARE goes to other mods' gear, only when
        // there is some, then comes the curio share, and the rest goes to armour. With two extra
        // pieces and roll 0.1: 0.1 / 0.15 × 2 = 1.33, which picks the second extra piece.
        if (extraCount > 0) {
            if (roll < EXTRA_SHARE) {
                return extraFrom + Math.min(extraCount - 1, (int) (roll / EXTRA_SHARE * extraCount));
            }
            // Shift so the curio band starts at zero: roll 0.2 becomes 0.05.
            roll -= EXTRA_SHARE;
        }
        java.util.ArrayList<Integer> matching = new java.util.ArrayList<>();
        for (int i = 0; i < bands.size(); i++) if (bands.get(i).covers(y)) matching.add(curiosFrom + i);
        // With no covering curio the share is 0, and since the roll is never negative the mark
        // falls to armour. That armour index may be -1 when nothing is worn at that height.
        double share = Math.min(CURIOS_SHARE, CURIO_SHARE * matching.size());
        if (roll < share) {
            // Math.min keeps the index below the count even if rounding brings roll / share to 1.
            return matching.get(Math.min(matching.size() - 1, (int) (roll / share * matching.size())));
        }
        return armour;
    }

    /** The splitmix64 finalizer of a seed, mapped to a double in [0, 1). */
    static double roll(long seed) {
        // The same seed always gives the same roll, so a mark's choice of piece can be recomputed
        // from the mark alone.
        long z = seed ^ 0x5DEECE66DL;
        z = (z ^ (z >>> 30)) * -4658895280553007687L;
        z = (z ^ (z >>> 27)) * -7723592293110705685L;
        // The top 53 bits of the mixed value times 2^-53 give a double in [0, 1). The largest is
        // (2^53 − 1) / 2^53, so a roll never reaches 1 and an index scaled from it stays in range.
        return ((z ^ (z >>> 31)) >>> 11) * (1.0 / (1L << 53));
    }

    /** A player's death wipes the body's blood; gear keeps its own. */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void death(LivingDeathEvent event) {
        // LOWEST priority runs this after other listeners. With the default setting, a death
        // cancelled earlier never reaches here and the blood stays.
        if (event.getEntity() instanceof ServerPlayer player) {
            player.setData(ModAttachments.BLOOD_STAINS.get(), BloodStains.EMPTY);
        }
    }

    @SubscribeEvent
    public static void respawn(PlayerEvent.Clone event) {
        // Cleared again on the new player, server side only, so anything carried across the clone
        // starts clean. This happens only after a death, not a return from the End.
        if (event.isWasDeath() && !event.getEntity().level().isClientSide()) {
            event.getEntity().setData(ModAttachments.BLOOD_STAINS.get(), BloodStains.EMPTY);
        }
    }

    /**
     * Per entity tick on the server: fades old blood, washes it off in water or spray, and rinses it in the rain.
     */
    @SubscribeEvent
    public static void wash(EntityTickEvent.Post event) {
        Entity entity = event.getEntity();
        if (!(entity.level() instanceof net.minecraft.server.level.ServerLevel)) return;
        // Offset by id so the scans spread.
        if ((entity.tickCount + entity.getId()) % FADE_EVERY == 0
                && !BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES)) fadeAway(entity);
        if (entity instanceof LivingEntity living) {
            // a spray washes like full submersion
            if (BloodWashing.sprayed(living)) {
                // Returning here skips standing water, drying and rain for a sprayed body.
                if (WaterWashing.due(living)) washIn(living, 1.0);
                return;
            }
            if (living.isInWater() && BloodWashing.waterWashes()) {
                double depth = GrimeHandler.depth(living);
                // A depth of 0.95 or more washes as 1.0, which is the only way the head piece,
                // reached at 0.95, gets washed.
                if (depth > 0.0 && WaterWashing.due(living)) washIn(living, depth >= 0.95 ? 1.0 : depth);
                // nearly submerged counts as fully under; rain adds nothing
                if (depth >= 0.95) return;
            } else if (WaterWashing.due(living)) {
                WaterWashing.dry(living);
            }
            // Rain rinses once every RINSE_EVERY ticks, offset by id like fading.
            if ((living.tickCount + living.getId()) % RINSE_EVERY != 0 || !BloodWashing.raining(living)) return;
            BloodStains stains = skin(living);
            // Bodies pass 8 to inRain, while items pass 4.
            skin(living, BloodWashing.rinsed(stains, BloodWashing.inRain(stains.marks().size(), 8)));
            for (EquipmentSlot slot : ARMOR) rinse(living.getItemBySlot(slot));
            // A busy main-hand tool is left alone, but the off hand always rinses.
            if (!HeldTool.busy(living, InteractionHand.MAIN_HAND)) {
                rinse(living.getMainHandItem());
            }
            rinse(living.getOffhandItem());
            dev.pridaria.flow.compat.CuriosGear.covered(living, 1.0, ModelBloodEvents::rinse);
            // The API wash is reported only once the skin holds no blood.
            if (!skin(living).isEmpty()) return;
            PridaRiaApi.wash(living);
        } else if (entity instanceof net.minecraft.world.entity.item.ItemEntity dropped
                && dropped.getItem().has(ModComponents.BLOOD.get())) {
            if (!WaterWashing.due(dropped)) return;
            // Spray counts as water even when water washing is off.
            boolean water = BloodWashing.waterWashes() && dropped.isInWater() || BloodWashing.sprayed(dropped);
            if (!water && !BloodWashing.raining(dropped)) {
                WaterWashing.dry(dropped);
                return;
            }
            BloodStains stains = dropped.getItem().get(ModComponents.BLOOD.get());
            if (stains == null) return;
            BloodStains left = water
                    ? BloodWashing.washedItem(stains, WaterWashing.elapsed(dropped, 0, dropped.level().getGameTime()))
                    : BloodWashing.rinsedItem(stains, BloodWashing.inRain(stains.marks().size(), 4));
            if (left == stains) return;
            // a new stack so the item entity sends the change to clients
            net.minecraft.world.item.ItemStack washed = dropped.getItem().copy();
            if (left.isEmpty()) washed.remove(ModComponents.BLOOD.get());
            else washed.set(ModComponents.BLOOD.get(), left);
            dropped.setItem(washed);
        } else if ((entity.tickCount + entity.getId()) % RINSE_EVERY == 0 && ThingBlood.takes(entity)) {
            // Checking hasData first keeps a thing with no blood from gaining the attachment.
            if (!entity.hasData(ModAttachments.BLOOD_STAINS.get())) return;
            BloodStains stains = entity.getData(ModAttachments.BLOOD_STAINS.get());
            if (stains.isEmpty()) return;
            boolean water = BloodWashing.waterWashes() && entity.isInWater() || BloodWashing.sprayed(entity);
            // Marked dry whenever it is not in water, rain or not.
            if (!water) WaterWashing.dry(entity);
            BloodStains next = water
                    ? BloodWashing.washedItem(stains, WaterWashing.elapsed(entity, 0, entity.level().getGameTime()))
                    : BloodWashing.raining(entity)
                    ? BloodWashing.rinsed(stains, BloodWashing.inRain(stains.marks().size(), 8))
                    : stains;
            if (next != stains) entity.setData(ModAttachments.BLOOD_STAINS.get(), next);
        }
    }

    /**
     * Washes a body standing in water up to the given depth (0 to 1 of its height): the skin, the armour the water
     * reaches, the held items once past half, and the covered curios.
     */
    static void washIn(LivingEntity living, double depth) {
        long now = living.level().getGameTime();
        BloodStains stains = skin(living);
        if (!stains.isEmpty()) {
            skin(living, BloodWashing.underWater(stains, depth, band -> WaterWashing.elapsed(living, band, now)));
        }
        // A piece washes when depth is at least its reach. At 0.5, feet, legs and body pieces
        // wash, but chest and head do not.
        for (EquipmentSlot slot : ARMOR) if (depth >= reach(slot)) wet(living.getItemBySlot(slot), now);
        // Held items need strictly more than half, so at exactly 0.5 they keep their blood.
        if (depth > 0.5) {
            if (!HeldTool.busy(living, InteractionHand.MAIN_HAND)) {
                wet(living.getMainHandItem(), now);
            }
            wet(living.getOffhandItem(), now);
        }
        dev.pridaria.flow.compat.CuriosGear.covered(living, depth, stack -> wet(stack, now));
        // The API is told only at full submersion with clean skin.
        if (depth >= 1.0 && skin(living).isEmpty()) PridaRiaApi.wash(living);
    }

    /**
     * Washes one item's blood by the time it has spent in water; drops the component once nothing is left.
     */
    private static void wet(net.minecraft.world.item.ItemStack stack, long now) {
        BloodStains stains = stack.get(ModComponents.BLOOD.get());
        if (stains == null || stains.isEmpty()) return;
        // Time in water is tracked per stack, for band 0.
        BloodStains left = BloodWashing.washedItem(stains, WaterWashing.elapsed(stack, 0, now));
        // The component is removed once empty, so no empty blood component stays on the stack.
        if (left.isEmpty()) stack.remove(ModComponents.BLOOD.get());
        else if (left != stains) stack.set(ModComponents.BLOOD.get(), left);
    }

    /**
     * Removes all blood at once from the body, its armour, its held items and its curios.
     */
    static void washAll(LivingEntity living) {
        skin(living, BloodStains.EMPTY);
        for (EquipmentSlot slot : ARMOR) living.getItemBySlot(slot).remove(ModComponents.BLOOD.get());
        // A busy main-hand tool keeps its blood here too, as in washIn and rain.
        if (!HeldTool.busy(living, InteractionHand.MAIN_HAND)) {
            living.getMainHandItem().remove(ModComponents.BLOOD.get());
        }
        living.getOffhandItem().remove(ModComponents.BLOOD.get());
        dev.pridaria.flow.compat.CuriosGear.covered(living, 1.0, ModelBloodEvents::clean);
        PridaRiaApi.wash(living);
    }

    /**
     * Removes one item's blood at once.
     */
    private static void clean(net.minecraft.world.item.ItemStack stack) {
        if (!stack.has(ModComponents.BLOOD.get())) return;
        stack.remove(ModComponents.BLOOD.get());
    }

    /** How deep the water has to be, as a share of body height, to reach a given piece. */
    static double reach(EquipmentSlot slot) {
        // The head, and any slot not listed, needs 0.95, which wash() treats as full depth.
        return switch (slot) {
            case FEET -> 0.02;
            case LEGS -> 0.45;
            case BODY -> 0.5;
            case CHEST -> 0.75;
            default -> 0.95;
        };
    }

    private static BloodStains skin(LivingEntity living) {
        // Checking hasData first means a read never stores a default attachment on the entity.
        return living.hasData(ModAttachments.BLOOD_STAINS.get())
                ? living.getData(ModAttachments.BLOOD_STAINS.get()) : BloodStains.EMPTY;
    }

    private static void skin(LivingEntity living, BloodStains stains) {
        // Compared with equals, so an equal but rebuilt value causes no write.
        if (!stains.equals(skin(living))) {
            living.setData(ModAttachments.BLOOD_STAINS.get(), stains);
        }
    }

    /**
     * Fades marks that are old enough: on a living body, its gear, held items, curios and a player's inventory; on a
     * dropped item; or on a thing that takes blood.
     */
    private static void fadeAway(Entity entity) {
        // keep is one cutoff shared by the body and every item in this pass.
        long keep = BloodWashing.fadedBefore(entity.level().getGameTime());
        if (entity instanceof LivingEntity living) {
            skin(living, BloodWashing.faded(skin(living), keep));
            for (EquipmentSlot slot : ARMOR) fadeAway(living.getItemBySlot(slot), keep);
            fadeAway(living.getMainHandItem(), keep);
            fadeAway(living.getOffhandItem(), keep);
            dev.pridaria.flow.compat.CuriosGear.covered(living, 1.0, gear -> fadeAway(gear, keep));
            // Besides worn and held gear, only a player's main inventory items are faded.
            if (living instanceof Player player) for (net.minecraft.world.item.ItemStack stack : player.getInventory().items) {
                fadeAway(stack, keep);
            }
        } else if (entity instanceof net.minecraft.world.entity.item.ItemEntity dropped) {
            BloodStains stains = dropped.getItem().get(ModComponents.BLOOD.get());
            if (stains == null) return;
            BloodStains left = BloodWashing.faded(stains, keep);
            // the same instance back means nothing faded
            if (left == stains) return;
            // A copy so the item entity sends the change to clients.
            net.minecraft.world.item.ItemStack faded = dropped.getItem().copy();
            if (left.isEmpty()) faded.remove(ModComponents.BLOOD.get());
            else faded.set(ModComponents.BLOOD.get(), left);
            dropped.setItem(faded);
        } else if (ThingBlood.takes(entity)) {
            if (!entity.hasData(ModAttachments.BLOOD_STAINS.get())) return;
            BloodStains stains = entity.getData(ModAttachments.BLOOD_STAINS.get());
            BloodStains left = BloodWashing.faded(stains, keep);
            if (left != stains) entity.setData(ModAttachments.BLOOD_STAINS.get(), left);
        }
    }

    /** Ages one item's marks by the same clock; no write unless a spot actually left. */
    private static void fadeAway(net.minecraft.world.item.ItemStack stack, long keep) {
        BloodStains stains = stack.get(ModComponents.BLOOD.get());
        if (stains == null) return;
        BloodStains left = BloodWashing.faded(stains, keep);
        if (left.isEmpty()) stack.remove(ModComponents.BLOOD.get());
        else if (left != stains) stack.set(ModComponents.BLOOD.get(), left);
    }

    /** One item's rinse in the rain, in place; no write unless a spot actually left. */
    private static void rinse(net.minecraft.world.item.ItemStack stack) {
        BloodStains stains = stack.get(ModComponents.BLOOD.get());
        if (stains == null) return;
        BloodStains rinsed = BloodWashing.rinsedItem(stains, BloodWashing.inRain(stains.marks().size(), 4));
        if (rinsed.isEmpty()) stack.remove(ModComponents.BLOOD.get());
        else if (rinsed != stains) stack.set(ModComponents.BLOOD.get(), rinsed);
    }

    /**
     * Moves blood lifetime and timing settings still on their old defaults to the new ones, once per config, tracked
     * by {@code LIFETIME_DEFAULTS_VERSION}.
     */
    @SubscribeEvent
    public static void migrateLifetime(ServerStartingEvent event) {
        int version = BloodMarksConfig.get(BloodMarksConfig.LIFETIME_DEFAULTS_VERSION);
        // Version 2 means this has already run. Setting it at the end makes this a one-time step
        // per config.
        if (version >= 2) return;
        // Lifetimes change only in configs below version 1 whose min and max are both still 180
        // and 240. Any edited value is kept.
        if (version < 1
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS) == 180
                && BloodMarksConfig.get(BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS) == 240) {
            BloodMarksConfig.BLOOD_LIFETIME_MIN_SECONDS.set(46);
            BloodMarksConfig.BLOOD_LIFETIME_MAX_SECONDS.set(94);
        }
        // These two steps run for any config below version 2, and only while the old value is
        // still set.
        if (BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS) == 10) {
            BloodMarksConfig.WATER_DISSOLVE_TICKS.set(60);
        }
        if (BloodMarksConfig.get(BloodMarksConfig.BLOOD_FADE_DURATION_TICKS) == 40) {
            BloodMarksConfig.BLOOD_FADE_DURATION_TICKS.set(50);
        }
        BloodMarksConfig.LIFETIME_DEFAULTS_VERSION.set(2);
        // Saved so the new values and the version survive a restart.
        SharedSettings.save();
    }

}

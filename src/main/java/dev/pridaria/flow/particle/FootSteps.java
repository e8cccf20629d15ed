package dev.pridaria.flow.particle;

import dev.pridaria.flow.client.FootModels;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.data.BloodTags;
import dev.pridaria.flow.geometry.FootLayout;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.SoleLoad;
import dev.pridaria.flow.geometry.SolePrint;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfaceRaster;
import dev.pridaria.flow.geometry.SurfaceUnion;
import dev.pridaria.flow.util.Grounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * The marks feet leave. Each tick it walks the living bodies near the camera and counts how far they moved; each
 * full stride plants the feet of one group, stepping them into any blood beneath and printing blood, mud or water
 * from what the soles carry.
 **/
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class FootSteps {

    private FootSteps() {}

    /**
     * Blocks out from the camera. Past it, bodies are not walked.
     **/
    static final double RANGE = 40.0;

    /**
     * Bodies walked each tick. Past it, the rest are skipped for this tick.
     **/
    static final int MOST_WALKERS       = 64;
    /**
     * Footprints laid out at once. Past it, the oldest are dried early.
     **/
    static final int MOST_PRINTS        = 1024;
    /**
     * The least sole load a step into blood counts as.
     **/
    static final double IN_BLOOD        = 0.05;
    static final double SOAKS           = 2.5;
    /**
     * Scales the blood a step takes up into how loaded the sole becomes.
     **/
    static final double TAKES           = 3.846153846153846;
    /**
     * How far along the sole, as a share of its length, a told step is placed: toward the toe.
     **/
    static final double TOE             = 4.8 / 16.0;

    /**
     * What is known of one walking body: its sole's load, its last place, how far it walked since its last step,
     * its step count, when it was last seen and its foot layout.
     **/
    private static final class Walker {

        /**
         * Never replaced, so the load carries from step to step for as long as the walker is kept.
         */
        final SoleLoad sole = new SoleLoad();

        /**
         * The last place seen. walked keeps the remainder past each planted step, so stride length
         * holds across ticks.
         */
        double x, z, walked;

        int steps;

        /**
         * Game time of the last walk, measured against 200 when walkers are dropped.
         */
        long seen;

        /**
         * False until the first sighting, which only records x and z.
         */
        boolean known;

        FootLayout.Layout layout;
    }

    /**
     * Walkers by entity id, dropped once unseen for a while.
     **/
    private static final Int2ObjectOpenHashMap<Walker> WALKERS = new Int2ObjectOpenHashMap<>();

    /**
     * Steps taken, steps that loaded their sole, prints laid and steps told to the dried layers, read in the probe.
     **/
    private static long steps, loads, laid, told;

    /**
     * Blood the soles took off surfaces, read in the probe.
     **/
    private static double took;

    /**
     * The laid footprints, oldest first.
     **/
    private static final ArrayDeque<FootPrint> PRINTS = new ArrayDeque<>();

    /**
     * Footprints dried early to keep within the bound, kept ticking until they are gone.
     **/
    private static final ArrayDeque<FootPrint> TOLD = new ArrayDeque<>();

    /**
     * The world the walkers and the feet held last. There is no left-world event, so a new one clears them.
     **/
    private static ClientLevel world;

    /**
     * Ticks the laid prints, then walks the living bodies near the camera.
     **/
    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Compared before the null check, so leaving a world, when level turns null, also clears
        // everything.
        if (level != world) {
            clear();
            world = level;
        }
        // Nothing ticks with no world or while paused, so prints stop ageing then.
        if (level == null || mc.isPaused()) return;
        // Prints keep ticking even with the effects switched off below, so those already laid
        // still run their course. A print whose tick returns false is dropped.
        if (!PRINTS.isEmpty()) PRINTS.removeIf(print -> !print.tick(level));
        if (!TOLD.isEmpty()) TOLD.removeIf(print -> !print.tick(level));
        if (!BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) return;
        boolean blood = BloodMarksConfig.get(BloodMarksConfig.BLOOD_FOOTPRINTS);
        boolean wet = BloodMarksConfig.get(BloodMarksConfig.WET_FOOTPRINTS);
        boolean mud = BloodMarksConfig.get(BloodMarksConfig.MUD_FOOTPRINTS);
        boolean feet = BloodMarksConfig.get(BloodMarksConfig.FEET_BLOOD)
            && BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED);
        if (!blood && !wet && !mud && !feet) return;
        Vec3 camera = mc.gameRenderer.getMainCamera().getPosition();
        long now = level.getGameTime();
        int walkers = 0;
        for (Entity entity : level.entitiesForRendering()) {
            if (!(entity instanceof LivingEntity body)) continue;
            if (!body.isAlive() || body.isSpectator() || body.distanceToSqr(camera) > RANGE * RANGE) continue;
            // Counts only bodies that passed the checks above. The 65th in render order ends the
            // walk for this tick.
            if (++walkers > MOST_WALKERS) break;
            walk(level, body, now, blood, feet, wet, mud);
        }
        // Bodies walk in and out; a walker unseen for long is dropped.
        if ((now & 0x7f) == 0) {
            // Checked once every 128 ticks, so a walker can linger up to 327 ticks after it was
            // last seen.
            WALKERS.values().removeIf(walker -> now - walker.seen > 200);
        }
    }

    private static void walk(ClientLevel level, LivingEntity body, long now, boolean blood, boolean feet, boolean wet,
        boolean mud) {
        Walker walker = WALKERS.get(body.getId());
        if (walker == null) WALKERS.put(body.getId(), walker = new Walker());
        walker.seen = now;
        double x = body.getX(), z = body.getZ();
        // The first sighting has no earlier place to measure from, so it only records one.
        if (!walker.known) {
            walker.known = true;
            walker.x = x;
            walker.z = z;
            return;
        }
        double dx = x - walker.x, dz = z - walker.z;
        walker.x = x;
        walker.z = z;
        double moved = Math.sqrt(dx * dx + dz * dz);
        // A leap is not a step: more than two blocks in a tick is a teleport or a respawn.
        if (moved > 2.0) {
            // The place is already updated above, so the next tick measures from where the body
            // landed.
            walker.walked = 0;
            return;
        }
        // Water or rain wets the soles.
        if (wet && (body.isInWater() || level.isRainingAt(body.blockPosition()))) walker.sole.wetted(now);
        // Wetting comes before this check, so bodies swimming or in the air in rain still wet.
        // Distance covered off the ground, in water or riding is never added to walked.
        if (!body.onGround() || body.isInWater() || body.isPassenger()) return;
        // Walking on muddy ground muddies the soles in the ground's colour.
        if (mud) {
            BlockPos on = body.getOnPos();
            Grounds.Ground ground = Grounds.of(level, on, level.getBlockState(on), body);
            if (ground != null && ground != Grounds.WIPES && ground.kind() == 1) walker.sole.muddied(
                ground.color(), now);
        }
        // Looked up once per walker; a later change of model is not picked up.
        if (walker.layout == null) walker.layout = FootModels.of(body);
        FootLayout.Layout layout = walker.layout;
        // A body standing still still wets and muddies above, but adds nothing toward a step.
        if (moved < 1.0e-4) return;
        walker.walked += moved;
        // Each group plants once per stride: a stride of 1.2 blocks with two groups plants a group
        // every 0.6. More than 0.25 blocks in a tick counts as sprinting.
        double every = FootLayout.stride(body.getBbHeight(), body.isSprinting() || moved > 0.25) / layout.groups();
        // every must be above zero or this never ends. One long tick can plant several groups in
        // turn.
        while (walker.walked >= every) {
            walker.walked -= every;
            steps++;
            // The group comes from the count before it is advanced. plant runs after the advance,
            // so stepIn and plant hash the same count for a foot.
            plant(level, body, walker, walker.steps++ % layout.groups(), now, blood, feet, wet, mud);
        }
    }

    /**
     * How big a body is, by its scale and its age.
     **/
    static double size(LivingEntity body) {
        // The floor of 0.05 keeps foot sizes and areas above zero for tiny or scaled-down bodies.
        return Math.max(0.05, body.getScale() * body.getAgeScale());
    }

    /**
     * Where a foot stands now, by the body's place and the yaw its model faces.
     **/
    private static double[] place(LivingEntity body, FootLayout.Foot foot) {
        double yaw = Math.toRadians(body.yBodyRot);
        double size = size(body) / 16.0;
        // Foot offsets are in sixteenths of a block, times size. Yaw 0 faces +z with left toward
        // +x, so a foot at left 2, forward 0 on a size 1 body stands 2/16 block toward +x.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw), lx = Math.cos(yaw), lz = Math.sin(yaw);
        return new double[] { body.getX() + (foot.left() * lx + foot.forward() * fx) * size,
            body.getZ() + (foot.left() * lz + foot.forward() * fz) * size };
    }

    /**
     * Steps one foot into any blood under it, loading the sole with what it takes up; true where it took enough to
     * count as in blood.
     **/
    private static boolean stepIn(ClientLevel level, LivingEntity body, Walker walker, int index, long now) {
        // Without any surfaces there is no blood to step in.
        if (!BloodSurfaceBatch.hasSurfaces(level)) return false;
        FootLayout.Foot foot = walker.layout.feet().get(index);
        double[] at = place(body, foot);
        double height = ground(level, at[0], body.getY(), at[1]);
        if (Double.isNaN(height)) return false;
        double scale = size(body);
        // A square in sixteenths of a block, sided by the sole's longer side. A 4 by 6 foot at
        // scale 1 centred at x 10.5 spans 165 to 171.
        double half = Math.max(foot.width(), foot.length()) * scale / 2.0;
        int x0 = (int) Math.floor(at[0] * 16.0 - half), x1 = (int) Math.floor(at[0] * 16.0 + half);
        int z0 = (int) Math.floor(at[1] * 16.0 - half), z1 = (int) Math.floor(at[1] * 16.0 + half);
        SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(SurfaceFrame.UP, height);
        // The blood surface under the foot's box, if any.
        SurfaceUnion.Under<Object> under = BloodSurfaceBatch.under(level, plane, z0, x0, z1, x1);
        if (under == null) return false;
        SolePrint.Sole sole = SolePrint.sole(walker.layout.feet().size(), foot.width() * scale, body instanceof Animal);
        // Uses the same seed as the blood print in plant for this foot and step.
        LongSet pixels = SolePrint.print(sole, at[0], at[1], foot.width() * scale, foot.length() * scale, body.yBodyRot,
            foot.left() >= 0, 1.0, FootSteps.number(body.getId(), walker.steps, index) * 0x9E3779B97F4A7C15L).keySet();
        // Take up blood from the pixels the sole covers.
        double taken = BloodSurfaceBatch.tread(level, plane, pixels);
        took += taken / 0xFF;
        // The sole's load, by what was taken against the foot's area.
        double area = Math.max(1.0, foot.width() * foot.length() * scale * scale);
        // A 4 by 6 foot at scale 1 has area 24, so taking 1000 gives 3.846 × 1000 / 4080 ≈ 0.94.
        // The floor of 1 on area keeps tiny feet from dividing by near zero, and the load is
        // capped at 1.
        double amount = Math.min(1.0, TAKES * taken / (area * 170.0));
        // Below this the sole is not loaded, and the foot may still print blood in plant.
        if (amount < IN_BLOOD) return false;
        loads++;
        // The drop that owns the blood, where it is one.
        int parent = under.owner() instanceof BloodDropParticle drop ? drop.number() : 0;
        walker.sole.bloodied(amount, under.color(), parent, now);
        // Tell the drop's dried layer where on the body it was stepped, toward the toe end of the sole, relative to
        // the body's width.
        if (parent != 0) {
            double width = Math.max(0.1, body.getBbWidth());
            told++;
            // Offsets in blocks against body width. For example, left 2 at scale 1 on a 0.6-wide
            // body gives 2 / 16 / 0.6 ≈ 0.21.
            DriedLayer.stepped(body.getId(), parent, foot.left() * scale / 16.0 / width,
                (foot.forward() + foot.length() * TOE) * scale / 16.0 / width, amount);
        }
        return true;
    }

    /**
     * Plants every foot of the given group: steps it into blood, then prints what the sole carries of blood, mud
     * and water onto the floor under it.
     **/
    private static void plant(ClientLevel level, LivingEntity body, Walker walker, int group, long now, boolean blood,
        boolean feet, boolean wet, boolean mud) {
        FootLayout.Layout layout = walker.layout;
        // Step every foot of this group into blood first.
        boolean[] inBlood = new boolean[layout.feet().size()];
        // Soles load when either blood prints or feet blood is on, so model feet can bloody with
        // footprints off.
        if (blood || feet) for (int i = 0; i < inBlood.length; i++) {
            if (layout.feet().get(i).group() == group) inBlood[i] = stepIn(level, body, walker, i, now);
        }
        // Nothing is laid unless the sole prints now.
        if (!walker.sole.prints(now)) return;
        SoleLoad.Print share = walker.sole.step(now);
        double scale = size(body);
        boolean animal = body instanceof Animal;
        for (int i = 0; i < inBlood.length; i++) {
            FootLayout.Foot foot = layout.feet().get(i);
            if (foot.group() != group) continue;
            double[] at = place(body, foot);
            double height = ground(level, at[0], body.getY(), at[1]);
            if (Double.isNaN(height)) continue;
            SolePrint.Sole sole = SolePrint.sole(layout.feet().size(), foot.width() * scale, animal);
            boolean left = foot.left() >= 0;
            int id = number(body.getId(), walker.steps, i);
            long seed = id * 0x9E3779B97F4A7C15L;
            SurfaceRaster.Plane plane = SurfaceRaster.Plane.at(SurfaceFrame.UP, height);
            // Pixels printed with blood or mud, which the water print leaves out.
            LongOpenHashSet covered = new LongOpenHashSet();
            if (blood && share.blood() > 0) {
                // A foot that took blood on this very step prints no blood this step.
                if (!inBlood[i]) {
                    Long2IntOpenHashMap pixels = SolePrint.print(sole, at[0], at[1], foot.width() * scale,
                        foot.length() * scale, body.yBodyRot, left, share.blood(), seed);
                    // Keep only the pixels standing on the floor at this height.
                    Map<SurfaceRaster.Plane, PuddleMask> mask = supported(level, plane, height, pixels, 1.0);
                    if (mask != null) {
                        // All of the print's pixels are kept out of the water print, supported or
                        // not, once any of them stands.
                        covered.addAll(pixels.keySet());
                        // The step's hash is the blood print's id. Mud and water rehash it with 1
                        // and 2, so each kind gets its own id.
                        add(level, FootPrint.laid(level, FootPrint.Stuff.BLOOD, id, walker.sole.parent(), body.getId(),
                            walker.sole.bloodColor(), mask));
                    }
                }
            }
            // Mud prints only on clean ground.
            if (mud && share.mud() > 0 && clean(level, at[0], height, at[1], body)) {
                // The seed is xored with one constant for mud and another for water, so their
                // shapes are drawn from seeds other than blood's.
                Long2IntOpenHashMap pixels = SolePrint.print(sole, at[0], at[1], foot.width() * scale,
                    foot.length() * scale, body.yBodyRot, left, share.mud(), seed ^ 0x2545F4914F6CDD1DL);
                Map<SurfaceRaster.Plane, PuddleMask> mask = supported(level, plane, height, pixels, 1.0);
                if (mask != null) {
                    covered.addAll(pixels.keySet());
                    add(level, FootPrint.laid(level, FootPrint.Stuff.MUD, number(id, 1, 0), 0, body.getId(),
                        walker.sole.mudColor(), mask));
                }
            }
            if (wet && share.water() > 0) {
                // No wet print where it is raining.
                if (level.isRainingAt(BlockPos.containing(at[0], height, at[1]))) continue;
                Long2IntOpenHashMap pixels = SolePrint.print(sole, at[0], at[1], foot.width() * scale,
                    foot.length() * scale, body.yBodyRot, left, share.water(), seed ^ 0x632BE59BD9B4E019L);
                // No water where this step printed blood or mud.
                LongIterator iterator = covered.iterator();
                while (iterator.hasNext()) {
                    pixels.remove(iterator.nextLong());
                }
                // Water prints fainter.
                Map<SurfaceRaster.Plane, PuddleMask> mask = supported(level, plane, height, pixels, 0.32);
                if (mask != null) add(level, FootPrint.laid(level, FootPrint.Stuff.WATER, number(id, 2, 0), 0, 0, 0,
                    mask));
            }
        }
    }

    /**
     * Drop every walker and footprint, and reset the tallies.
     **/
    public static void clear() {
        WALKERS.clear();
        PRINTS.clear();
        TOLD.clear();
        told = 0;
        laid = loads = steps = 0;
        took = 0;
    }

    /**
     * What the walkers have done, in a line.
     **/
    public static String probe() {
        return "walkers=" + WALKERS.size() + " steps=" + steps + " bloodLoads=" + loads + " laid=" + laid + " lying=" +
            PRINTS.size() + " took=" + Math.round(took) + " toldSteps=" + told;
    }

    /**
     * A nonzero hash of who is stepping, on which step, with which foot.
     **/
    static int number(int body, int step, int foot) {
        int h = body * 0x9E3779B9 ^ step * 0x85EBCA6B ^ foot * 0xC2B2AE35 ^ 0x5F0F7E1D;
        h ^= h >>> 16;
        h *= 0x7FEB352D;
        h ^= h >>> 15;
        h *= 0x846CA68B;
        h ^= h >>> 16;
        // Never 0: a hash of 0 becomes 1. The multiply and shift rounds spread every input bit
        // across the result.
        return h == 0 ? 1 : h;
    }

    private static void add(ClientLevel level, FootPrint print) {
        laid++;
        PRINTS.addLast(print);
        // Keeps at most MOST_PRINTS laid. An evicted print moves to TOLD only if drying did not
        // already remove it.
        while (PRINTS.size() > MOST_PRINTS) {
            FootPrint oldest = PRINTS.removeFirst();
            // Dried at once; while still present it keeps ticking.
            oldest.dryNow(level);
            if (!oldest.removed()) TOLD.addLast(oldest);
        }
    }

    /**
     * The highest box top under a point, within a little below and above the given height; NaN where there is no
     * floor there.
     **/
    private static double ground(ClientLevel level, double x, double y, double z) {
        double best = Double.NaN;
        int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
        // Scans from 0.6 below to 0.3 above the feet. At y 64.0 that is blocks 63 and 64, keeping
        // tops between 63.4 and 64.3.
        for (int by = (int) Math.floor(y - 0.6); by <= (int) Math.floor(y + 0.3); by++) {
            BlockPos pos = new BlockPos(bx, by, bz);
            for (AABB box : boxes(level, pos)) {
                double top = by + box.maxY;
                if (top < y - 0.6 || top > y + 0.3) continue;
                // Block-local test, edges inclusive.
                if (x - bx < box.minX || x - bx > box.maxX || z - bz < box.minZ || z - bz > box.maxZ) continue;
                // Written so the first top is taken while best is still NaN, and after that only
                // higher ones.
                if (!(top <= best)) best = top;
            }
        }
        return best;
    }

    private static List<AABB> boxes(ClientLevel level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (state.isAir()) return List.of();
        VoxelShape shape = BloodSurfaceAccess.shape(level, pos, state);
        return shape.isEmpty() ? List.of() : BloodSurfaceAccess.boxes(level, pos, shape);
    }

    /**
     * The part of a print standing on the floor at this height, its values scaled by share; null where none does.
     **/
    private static Map<SurfaceRaster.Plane, PuddleMask> supported(ClientLevel level, SurfaceRaster.Plane plane,
        double height, Long2IntOpenHashMap pixels, double share) {
        if (pixels.isEmpty()) return null;
        HashMap<Long, Integer> kept = new HashMap<>();
        // Several pixels stand in each block a foot covers, so the ground is found once per block, not per pixel.
        Long2ObjectOpenHashMap<List<AABB>> tops = new Long2ObjectOpenHashMap<>();
        // Backs off a hair so a floor at exactly 64.0 is looked for in block 63, whose top it is.
        int by = (int) Math.floor(height - 1.0e-4);
        for (Long2IntMap.Entry pixel : pixels.long2IntEntrySet()) {
            long key = pixel.getLongKey();
            double x = (PuddleMask.z(key) + 0.5) / 16.0, z = (PuddleMask.x(key) + 0.5) / 16.0;
            int bx = (int) Math.floor(x), bz = (int) Math.floor(z);
            long block = BlockPos.asLong(bx, by, bz);
            List<AABB> boxes = tops.get(block);
            if (boxes == null) {
                // Blocks that shed blood hold no print.
                BlockPos pos = new BlockPos(bx, by, bz);
                // Empty lists are cached too, so each block is looked up only once.
                boxes = level.getBlockState(pos).is(BloodTags.SHEDS_BLOOD) ? List.of() : boxes(level, pos);
                tops.put(block, boxes);
            }
            // The pixel must sit on a box top level with the print.
            boolean under = false;
            for (AABB box : boxes) {
                // Tops within 1e-4 count as level, which absorbs rounding from adding by.
                if (Math.abs(by + box.maxY - height) < 1.0e-4 && x - bx >= box.minX && x - bx <= box.maxX && z - bz >=
                    box.minZ && z - bz <= box.maxZ) {
                    under = true;
                    break;
                }
            }
            if (!under) continue;
            // Scaled and rounded, never below 1: at share 0.32 a value of 10 becomes 3 and a value
            // of 1 stays 1.
            int blood = (int) Math.max(1, Math.round(pixel.getIntValue() * share));
            kept.put(key, blood);
        }
        return kept.isEmpty() ? null : Map.of(plane, PuddleMask.of(kept));
    }

    /**
     * Whether the floor this step lands on lets mud print.
     **/
    private static boolean clean(ClientLevel level, double x, double height, double z, LivingEntity body) {
        // The same hair below the surface as in supported, to land in the block the floor belongs
        // to.
        BlockPos pos = BlockPos.containing(x, height - 1.0e-4, z);
        Grounds.Ground ground = Grounds.of(level, pos, level.getBlockState(pos), body);
        // Ground with no entry counts as clean.
        return ground == null || ground == Grounds.WIPES || ground.kind() == 3;
    }

}

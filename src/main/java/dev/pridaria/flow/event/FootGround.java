package dev.pridaria.flow.event;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.SolePrint;
import dev.pridaria.flow.util.Grounds;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/**
 * Remembers where bodies recently walked over marking ground, so that footprints reported
 * by a player can be matched to the tread that left them.
 */
public final class FootGround {

    /** One stop of a walking body: where, when, and the colour of the ground it stood on. */
    public static final class Tread {
        int color;
        double x;
        double y;
        double z;
        long at;

        /** Pixels of footprint that may still be reported against this tread. */
        int budget = 2048;

        public double x() {
            return x;
        }

        public double z() {
            return z;
        }

        public int dried() {
            return SolePrint.driedMud(color);
        }

        /** Whether a point is close enough to this tread to have been carried there from it. */
        public boolean carried(double px, double py, double pz) {
            // Accepts a box 24 blocks each way horizontally, from 8 below to 4 above. For example,
            // a tread at y 64 accepts points from y 56 to y 68.
            return Math.abs(px - x) <= 24.0 && Math.abs(pz - z) <= 24.0
                && py >= y - 8.0 && py <= y + 4.0;
        }
    }

    private static final class Body {
        final ResourceKey<Level> level;
        final ArrayDeque<Tread> treads = new ArrayDeque<>();
        UUID reporter;
        long reportedAt;

        Body(ResourceKey<Level> level) {
            this.level = level;
        }
    }

    private static final Int2ObjectOpenHashMap<Body> BODIES = new Int2ObjectOpenHashMap<>();

    /** Treads older than this are forgotten. */
    static final long KEEP = 4_800;

    /** Most treads kept per body; the oldest is dropped first. */
    static final int MOST_TREADS = 8;

    /** Treads further apart than this on either horizontal axis are separate treads. */
    static final double TREAD_APART = 4.0;

    /** Treads are only recorded when a living player is within this distance. */
    static final double SEEN = 64.0;

    private static long pruned;

    private FootGround() {
    }

    static boolean enabled() {
        return DriedGround.enabled()
            && BloodMarksConfig.get(BloodMarksConfig.BLOOD_DRIES)
            && BloodMarksConfig.get(BloodMarksConfig.MUD_FOOTPRINTS);
    }

    /** Records a tread for a body standing on marking ground. */
    static void trod(ServerLevel level, LivingEntity body) {
        if (!enabled() || !body.onGround()) {
            return;
        }
        long now = level.getGameTime();
        // Pruning runs at most once per 1200 ticks of the calling level's game time. It runs
        // before the player check so old treads are still forgotten where no player is near.
        if (now - pruned > 1_200) {
            pruned = now;
            // Drops stale treads from every body, then drops bodies left with none, so the map
            // holds no entity that has not walked recently.
            BODIES.values().removeIf(b -> {
                b.treads.removeIf(t -> now - t.at > KEEP);
                return b.treads.isEmpty();
            });
        }
        if (!level.hasNearbyAlivePlayer(body.getX(), body.getY(), body.getZ(), SEEN)) {
            return;
        }
        BlockPos on = body.getOnPos();
        Grounds.Ground ground = Grounds.of(level, on, level.getBlockState(on), body);
        if (ground == null || ground == Grounds.WIPES || ground.kind() != 1) {
            return;
        }
        Body held = BODIES.get(body.getId());
        // An entity id seen in another dimension starts again from nothing. Its old treads are
        // replaced, not carried over.
        if (held == null || !held.level.equals(level.dimension())) {
            BODIES.put(body.getId(), held = new Body(level.dimension()));
        }
        // Alpha is stripped so that treads compare by RGB only.
        int color = ground.color() & 0xFFFFFF;
        Tread last = held.treads.peekLast();
        // A new tread starts on a colour change, a move of more than 4 blocks on either axis, or a
        // gap of more than 1800 ticks. Otherwise the last tread is moved and refreshed, keeping
        // its remaining budget, so standing still or shuffling makes only one tread.
        if (last == null || last.color != color
            || Math.abs(last.x - body.getX()) > TREAD_APART
            || Math.abs(last.z - body.getZ()) > TREAD_APART
            || now - last.at > 1_800) {
            held.treads.addLast(last = new Tread());
            // Keeps at most MOST_TREADS per body, dropping the oldest first.
            while (held.treads.size() > MOST_TREADS) {
                held.treads.removeFirst();
            }
        }
        last.color = color;
        last.x = body.getX();
        last.y = body.getY();
        last.z = body.getZ();
        last.at = now;
    }

    /**
     * The newest tread of a body that a reported footprint at the given point can be charged
     * to, or {@code null} when there is none or another player reported this body recently.
     */
    static Tread told(ServerLevel level, int entity, UUID player, int pixels, long now,
                      double x, double y, double z) {
        if (!enabled()) {
            return null;
        }
        Body held = BODIES.get(entity);
        if (held == null || !held.level.equals(level.dimension())) {
            return null;
        }
        // Another player reported this body a short while ago.
        if (held.reporter != null && !held.reporter.equals(player)
            && now - held.reportedAt < 600) {
            return null;
        }
        // Newest first: the first tread that is fresh, near enough and has enough budget is
        // charged.
        Iterator<Tread> it = held.treads.descendingIterator();
        while (it.hasNext()) {
            Tread tread = it.next();
            // A footprint larger than the remaining budget is refused whole, never charged in
            // part.
            if (now - tread.at > KEEP || !tread.carried(x, y, z) || pixels > tread.budget) {
                continue;
            }
            tread.budget -= pixels;
            // From now on, other players are refused this body for 600 ticks.
            held.reporter = player;
            held.reportedAt = now;
            return tread;
        }
        return null;
    }

    static void clear() {
        BODIES.clear();
        // With pruned at 0, the next tread later than tick 1200 prunes at once.
        pruned = 0;
    }
}

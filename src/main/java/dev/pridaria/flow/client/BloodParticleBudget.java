package dev.pridaria.flow.client;

import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.ProjectionBudget;
import dev.pridaria.flow.geometry.StreakLimiter;
import dev.pridaria.flow.particle.BloodDropParticle;
import dev.pridaria.flow.particle.BloodDropRenderer;
import dev.pridaria.flow.particle.BloodSurfaceBatch;
import dev.pridaria.flow.particle.FootSteps;

import java.util.ArrayDeque;
import java.util.Iterator;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.particle.Particle;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.LevelEvent;

/**
 * Caps the live blood particles. Over the cap, a dead particle or a drop that can dry whole is let go first;
 * the oldest only goes once the backlog reaches twice the cap.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class BloodParticleBudget {
    public static final StreakLimiter<Particle> STREAKS = new StreakLimiter<>();
    public static final ProjectionBudget<Particle> PROJECTIONS = new ProjectionBudget<>();
    private static final ArrayDeque<Particle> active = new ArrayDeque<>();
    private static final ArrayDeque<Particle> flecks = new ArrayDeque<>();
    static final int MAX_FLECKS = 160;
    /** How many of the oldest particles one pass looks through. */
    static final int LOOK = 64;
    private static long fleckPruneTick = Long.MIN_VALUE;
    private static ClientLevel world;
    private static long pruneTick = Long.MIN_VALUE;
    private BloodParticleBudget() {}

    /**
     * Counts a new blood particle. While at the cap, the first dead particle or whole-drying drop among the
     * oldest LOOK is let go.
     */
    public static void add(ClientLevel level, Particle particle) {
        // Particles counted for a previous level are removed before tracking moves to the new one.
        if (world != level) {
            if (world != null) clear();
            world = level;
        }
        // Dead particles are swept at most once per game tick.
        if (pruneTick != level.getGameTime()) {
            active.removeIf(each -> !each.isAlive());
            pruneTick = level.getGameTime();
        }
        int cap = BloodMarksConfig.get(BloodMarksConfig.MAX_ACTIVE_SPATTERS);
        // Each pass frees at most one entry, looking only at the oldest LOOK so the cost stays
        // bounded.
        while (active.size() >= cap) {
            boolean freed = false;
            int looked = 0;
            Iterator<Particle> it = active.iterator();
            while (it.hasNext() && looked++ < LOOK) {
                Particle p = it.next();
                if (!p.isAlive()) {
                    it.remove();
                    freed = true;
                    break;
                }
                if (p instanceof BloodDropParticle drop && drop.driesWhole()) {
                    it.remove();
                    // A drop is dried into a mark instead of vanishing.
                    drop.dryNow();
                    freed = true;
                    break;
                }
            }
            if (freed) continue;
            // Nothing to free in reach: allow overshooting until the backlog reaches twice the cap, then let the
            // oldest go (drops are dried, other particles removed).
            if (active.size() < cap * 2) break;
            Particle oldest = active.removeFirst();
            if (oldest instanceof BloodDropParticle drop) drop.dryNow();
            else oldest.remove();
        }
        active.addLast(particle);
    }

    /** Counts a blood fleck; at most MAX_FLECKS stay, the oldest going first. */
    public static void addFleck(ClientLevel level, Particle particle) {
        if (world != level) {
            if (world != null) clear();
            world = level;
        }
        if (fleckPruneTick != level.getGameTime()) {
            flecks.removeIf(p -> !p.isAlive());
            fleckPruneTick = level.getGameTime();
        }
        while (flecks.size() >= MAX_FLECKS) flecks.removeFirst().remove();
        flecks.addLast(particle);
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the level being tracked triggers a clear; unloading other levels leaves it alone.
        if (event.getLevel() == world) clear();
    }

    /** Clears all tracked blood, e.g. when the level changes. */
    public static void clear() {
        ModelSurfaces.clear();
        FootSteps.clear();
        for (Particle p : active) p.remove();
        active.clear();
        for (Particle p : flecks) p.remove();
        flecks.clear();
        // The tick markers are reset so the next add sweeps again.
        fleckPruneTick = Long.MIN_VALUE;
        BloodSurfaceBatch.clear();
        BloodDropRenderer.clear();
        STREAKS.clear();
        PROJECTIONS.clear();
        world = null;
        pruneTick = Long.MIN_VALUE;
    }
}

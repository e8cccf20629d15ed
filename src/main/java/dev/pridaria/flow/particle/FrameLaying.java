package dev.pridaria.flow.particle;

import dev.pridaria.flow.geometry.DueQueue;

/**
 * Laying handed out bit by bit: frames lay what is due within a budget, and the tick lays what the frames left.
 **/
final class FrameLaying {

    private FrameLaying() {}

    /**
     * On unless the bloodmarks.frameLaying property is false.
     **/
    static final boolean ENABLED = !"false".equalsIgnoreCase(System.getProperty("bloodmarks.frameLaying"));

    /**
     * The time a frame spends on laying.
     **/
    static final long FRAME_NANOS = 500_000;

    /**
     * The time a tick spends on laying.
     **/
    static final long TICK_NANOS = 4_000_000;

    /**
     * The particles waiting to be laid.
     **/
    private static final DueQueue<BloodDropParticle> DUE = new DueQueue<>(TICK_NANOS, System::nanoTime);

    /**
     * How many were still waiting after the last tick.
     **/
    private static int carried;

    /**
     * A particle, queued for laying.
     **/
    static void add(BloodDropParticle particle) {
        DUE.add(particle);
    }

    /**
     * Whether any laying is waiting.
     **/
    static boolean waiting() {
        return DUE.waiting();
    }

    /**
     * Lays what is due within the given budget.
     **/
    static boolean lay(long budget) {
        return DUE.frame(budget, BloodDropParticle::layDue);
    }

    /**
     * Lays on the tick, and notes how many are still waiting.
     **/
    static boolean layTick() {
        boolean laid = DUE.tick(BloodDropParticle::layDue);
        carried = DUE.size();
        return laid;
    }

    /**
     * How many were still waiting after the last tick.
     **/
    static int carried() {
        return carried;
    }

    /**
     * Drops everything waiting, letting each forget its laying.
     **/
    static void clear() {
        // Each waiting particle is handed to forgetLaying as it leaves.
        DUE.clear(BloodDropParticle::forgetLaying);
        carried = 0;
    }

}

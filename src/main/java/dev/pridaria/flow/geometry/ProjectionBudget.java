package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortCollections;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Per-tick budget for projection work. Owners wait in arrival order; owners
 * passing {@code first=true} are served without queueing behind the others.
 */
public final class ProjectionBudget<T> {
    /** Grants per tick. */
    public static final int MAX_PER_TICK = 8;
    /** Once this much time is spent in a tick, no further grants after the first. */
    public static final long MAX_NANOS_PER_TICK = 4_000_000L;
    /** Waiting-line grants per tick while first-time owners are still waiting. */
    public static final int AGAIN_WHILE_NEW_WAIT = 2;

    private final LinkedHashMap<T, Long> waiting = new LinkedHashMap<>();
    private final LinkedHashMap<T, Long> fresh = new LinkedHashMap<>();
    private long tick = Long.MIN_VALUE;
    private int used;
    private int again;
    private long spent;

    /** Whether {@code owner} may spend from {@code now}'s budget. */
    public boolean acquire(T owner, long now) {
        return acquire(owner, now, 0);
    }

    /** As {@link #acquire(Object, long)}, counting {@code carried} grants
     * already used for {@code now} elsewhere. */
    public boolean acquire(T owner, long now, int carried) {
        return acquire(owner, now, carried, false);
    }

    /** As {@link #acquire(Object, long, int)}; with {@code first=true} the
     * owner does not have to wait for its turn in the waiting line. */
    public boolean acquire(T owner, long now, int carried, boolean first) {
        // The first call in a new tick resets all counters; the initial tick value forces a reset
        // on first use.
        if (tick != now) {
            tick = now;
            used = 0;
            again = 0;
            spent = 0L;
        }
        LinkedHashMap<T, Long> line = first ? fresh : waiting;
        (first ? waiting : fresh).remove(owner);
        line.put(owner, now);
        // Only stale heads are dropped; stale entries behind a live head remain.
        expire(fresh, now);
        expire(waiting, now);
        // Negative carried counts as 0. The time cap applies only after a grant, so each tick can
        // always grant at least one.
        if (used + Math.max(0, carried) >= MAX_PER_TICK
                || used > 0 && spent >= MAX_NANOS_PER_TICK) {
            return false;
        }
        if (first) {
            fresh.remove(owner);
            // First-time grants do not count toward again.
            used++;
            return true;
        }
        // waiting is never empty here: owner was just put with tick now, and expire keeps it.
        if (!waiting.entrySet().iterator().next().getKey().equals(owner)
                || again >= AGAIN_WHILE_NEW_WAIT && !fresh.isEmpty()) {
            return false;
        }
        PortCollections.pollFirst(waiting);
        used++;
        again++;
        return true;
    }

    /** Moves {@code owner} to the first-time line. */
    public void expect(T owner, long now) {
        waiting.remove(owner);
        fresh.put(owner, now);
    }

    /** Drops entries at the head of the line not seen since the previous tick. */
    private void expire(LinkedHashMap<T, Long> line, long now) {
        while (!line.isEmpty() && line.entrySet().iterator().next().getValue() < now - 1L) {
            PortCollections.pollFirst(line);
        }
    }

    /** Adds time spent on granted work in the current tick. */
    public void spent(long nanos) {
        spent += Math.max(0L, nanos);
    }

    /** Removes {@code owner} from both lines. */
    public void cancel(T owner) {
        waiting.remove(owner);
        fresh.remove(owner);
    }

    /** Forgets all lines and the current tick's usage. */
    public void clear() {
        waiting.clear();
        fresh.clear();
        tick = Long.MIN_VALUE;
        used = 0;
        again = 0;
        spent = 0L;
    }
}

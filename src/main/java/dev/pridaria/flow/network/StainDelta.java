package dev.pridaria.flow.network;

import dev.pridaria.flow.geometry.BloodStains;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

// Stain transport: the server sends the marks added since a base the client holds, and the client
// appends them only when its base matches the announced size and hash.
public final class StainDelta {
    private StainDelta() {
    }

    // The marks `next` holds beyond `old` — an exact suffix, or null when there is none to send.
    public static List<BloodStains.Mark> added(BloodStains old, BloodStains next) {
        int from = old.marks().size();
        int size = next.marks().size();
        // For example, old holding 10 marks and next holding 14 gives subList(10, 14), four marks.
        // The result is a view of next's list, not a copy. Equal sizes, or a next that does not
        // extend old, give null.
        return size > from && next.extendsFrom(old) ? next.marks().subList(from, size) : null;
    }

    // Appends `added` only when `held` matches the announced size and hash; null otherwise.
    public static BloodStains apply(BloodStains held, int size, int hash, List<BloodStains.Mark> added) {
        // Both size and hash must match. A matching size alone does not show the client holds the
        // same marks.
        if (held.marks().size() != size || held.hashCode() != hash) return null;
        return held.append(added);
    }

    public static boolean watchable(double dx, double dz, int viewDistance) {
        // Uses at least 2 chunks, plus one chunk of margin, times 16 blocks. For example, view
        // distance 10 gives a reach of 176 blocks. Squared distances avoid a square root.
        double reach = (Math.max(2, viewDistance) + 1) * 16.0;
        return dx * dx + dz * dz <= reach * reach;
    }

    // At most one request per id per second; the table is cleared once it holds MAX_WAITING entries.
    public static final class Requests {
        static final long RETRY_MILLIS = 1000L;
        static final int MAX_WAITING = 256;

        private final Map<Integer, Long> asked = new HashMap<>();

        public synchronized boolean ask(int id, long now) {
            Long last = asked.get(id);
            // When now is earlier than the stored time, as after a clock step back, the request is
            // allowed again.
            if (last != null && now >= last && now - last < RETRY_MILLIS) return false;
            // Clearing everything keeps the table bounded, at the cost of letting earlier ids be
            // re-asked before their second passes.
            if (asked.size() >= MAX_WAITING) asked.clear();
            asked.put(id, now);
            return true;
        }

        // Data for `id` arrived; it may be asked for again immediately.
        public synchronized void received(int id) {
            if (!asked.isEmpty()) asked.remove(id);
        }
    }

    // Per-player, per-tick budget for replies: each costs one plus its mark count, and the first reply
    // in a tick always passes.
    public static final class Replies {
        static final long MARKS_PER_TICK = 32_768;

        /**
         * Weak keys let a player's entry go once the player object is otherwise unreachable. at[0]
         * holds the tick, at[1] what has been spent in it.
         */
        private final Map<Object, long[]> spent = new WeakHashMap<>();

        public synchronized boolean spend(Object player, long tick, int marks) {
            long[] at = spent.computeIfAbsent(player, ignored -> new long[] { tick, 0 });
            if (at[0] != tick) {
                at[0] = tick;
                at[1] = 0;
            }
            // A negative mark count is charged as zero, so every reply costs at least 1.
            long cost = 1L + Math.max(0, marks);
            // The first reply of a tick always passes. For example, a 40,000-mark reply is sent
            // alone, and any further reply in that tick is refused.
            if (at[1] > 0 && at[1] + cost > MARKS_PER_TICK) return false;
            at[1] += cost;
            return true;
        }
    }
}

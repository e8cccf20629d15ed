/*
 * An owner keeps its one lease only by calling acquire again, since each lease lapses two ticks
 * after it is taken. A lapsed or released lease becomes a rest lasting thirty ticks. Both lists
 * belong to the instance and are pruned on every acquire or release.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.List;

/**
 * Bounds and de-duplicates live streak events. A lease prevents two visible animations from
 * converging on one point; a short cool-down remembers spent regions without allocating timers
 * or particles.
 */
public final class StreakLimiter<T> {
	public static final int MAX_ACTIVE = 4;
	/**
	 * Read on every acquire; lowering it does not evict leases already held.
	 */
	public static volatile int maxActive = MAX_ACTIVE;
	public static final double RADIUS = 1.5;
	public static final int COOLDOWN_TICKS = 30;

	private record Lease<T>(T owner, CeilingDrips.Point point, long until) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Lease<?> that && ((owner == that.owner || owner != null && owner.equals(that.owner))
					&& (point == that.point || point != null && point.equals(that.point)) && until == that.until);
		}

		@Override
		public int hashCode() {
			return ((owner == null ? 0 : owner.hashCode()) * 31 + (point == null ? 0 : point.hashCode())) * 31
					+ (int) (until ^ until >>> 32);
		}
	}

	private record Rest(CeilingDrips.Point point, long until) {
		@Override
		public boolean equals(Object other) {
			return other instanceof Rest that
					&& ((point == that.point || point != null && point.equals(that.point)) && until == that.until);
		}

		@Override
		public int hashCode() {
			return (point == null ? 0 : point.hashCode()) * 31 + (int) (until ^ until >>> 32);
		}
	}

	private final List<Lease<T>> active = new ArrayList<>();
	private final List<Rest> rests = new ArrayList<>();

	public boolean acquire(T owner, CeilingDrips.Point point, long tick) {
		prune(tick);
		// Owners are compared by reference. An owner that already holds a lease may renew it even
		// when the cap is full.
		Lease<T> own = active.stream().filter(l -> l.owner == owner).findFirst().orElse(null);
		if (own == null && active.size() >= maxActive) return false;
		if (active.stream().anyMatch(l -> l.owner != owner && near(l.point, point))
				|| rests.stream().anyMatch(r -> near(r.point, point))) return false;
		active.removeIf(l -> l.owner == owner);
		active.add(new Lease<>(owner, point, tick + 2));
		return true;
	}

	public void release(T owner, long tick) {
		prune(tick);
		active.removeIf(l -> {
			if (l.owner != owner) return false;
			rests.add(new Rest(l.point, tick + COOLDOWN_TICKS));
			return true;
		});
	}

	public void clear() {
		active.clear();
		rests.clear();
	}

	private void prune(long tick) {
		active.removeIf(l -> {
			// A lease taken at tick 10 lasts until 12, is pruned at tick 13, and rests until 42.
			if (l.until >= tick) return false;
			rests.add(new Rest(l.point, l.until + COOLDOWN_TICKS));
			return true;
		});
		rests.removeIf(r -> r.until <= tick);
	}

	private static boolean near(CeilingDrips.Point a, CeilingDrips.Point b) {
		double x = a.x() - b.x(), y = a.y() - b.y(), z = a.z() - b.z();
		// Squared distances are compared, so no square root is needed.
		return x * x + y * y + z * z <= RADIUS * RADIUS;
	}
}

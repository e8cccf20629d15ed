package dev.pridaria.flow.geometry;

/** Integer-tick spawn and length timing for streaks. */
public final class StreakTiming {
	public static final int FIRST_WAIT_MIN = 10, FIRST_WAIT_MAX = 30;
	public static final int WAIT_MIN = 20, WAIT_MAX = 50;

	private StreakTiming() {
	}

	/** Three quarters of the base duration, rounded up and at least one tick. */
	public static int duration(int baseTicks) {
		// Base values below 1 count as 1. For example, 10 gives 8.
		return Math.max(1, (int) Math.ceil(Math.max(1, baseTicks) * 0.75));
	}
}

package dev.pridaria.flow.geometry;

/**
 * Spreads work across frames. The caller asks how much it may do this tick and
 * carries the rest into the next. The budget follows the observed average
 * length of a frame, divided into parts and clamped between a floor and a
 * ceiling.
 */
public final class FrameShare {
	/** Longest frame counted toward the average, so one long pause does not dominate. */
	static final long LONGEST_NANOS = 250_000_000L;

	private final long least;
	private final long most;
	private final int parts;
	private long last;
	private double usual;

	/**
	 * @param least smallest share granted, nanoseconds
	 * @param most  largest share ever granted, nanoseconds
	 * @param parts parts a frame's length is divided into
	 */
	public FrameShare(long least, long most, int parts) {
		// parts above zero keeps the division in frame defined.
		if (least < 0 || most < least || parts <= 0) throw new IllegalArgumentException("share");
		this.least = least;
		this.most = most;
		this.parts = parts;
	}

	/** How much this tick may spend, measured from the previous call's clock. */
	public long frame(long now) {
		// A last value of zero marks no previous call, so a clock reading of exactly zero restarts
		// measurement.
		if (last != 0) {
			double length = Math.min(Math.max(0, now - last), LONGEST_NANOS);
			// The average moves 1/32 of the way toward each new length; zero means not yet seeded.
			usual = usual == 0 ? length : usual + (length - usual) / 32;
		}
		last = now;
		// Grants the ceiling until a nonzero length is seen; usual 16 ms with 4 parts grants 4 ms
		// before clamping.
		return usual == 0 ? most : Math.max(least, Math.min(most, (long) (usual / parts)));
	}
}

package dev.pridaria.flow.geometry;

/** Deterministic ids, pixel counts and sizes for puddles fed by a stream. */
public final class StreamPuddle {
	public static final int LEAST = 3;
	public static final int MOST = 12;

	private StreamPuddle() {
	}

	/** Non-zero stateless id mixed from the stain and the index. */
	public static int id(int seed, int cell) {
		// The int products wrap, which is intended for mixing.
		int value = seed * 0x9e3779b9 ^ cell * 0x85ebca6b;
		value ^= value >>> 16; value *= 0x7feb352d; value ^= value >>> 15; value *= 0x846ca68b; value ^= value >>> 16;
		// Zero is remapped so an id is never 0.
		return value == 0 ? 1 : value;
	}

	public static int pixels(int length) {
		// One length unit gives the minimum of 3 pixels, and 6 or more gives 12.
		return Math.max(LEAST, Math.min(MOST, length * 2));
	}

	/** Size growing slowly with the pixel count, 0.83 at twelve pixels. */
	public static float size(int pixels) {
		// This equals 0.83 × (pixels / 12)^0.4, so 3 pixels give about 0.48.
		return (float) (0.83 * Math.pow(Math.sqrt(pixels / 12.0), 0.8));
	}
}

/*
 * Mixes packed RGB colours channel by channel in float and rounds back to bytes; neither result
 * carries alpha bits.
 */
package dev.pridaria.flow.geometry;

/** Integer colour mixing for stains. */
public final class StainMix {
	private StainMix() {
	}

	/** Source colour laid over the tinted destination, weighted by the clamped coverage. */
	public static int over(int sourceArgb, float coverage, int destinationArgb, int followArgb) {
		float source = Math.max(0, Math.min(1, coverage));
		float below = 1 - source;
		// Source red 200 at coverage 0.5 over destination 100, with follow 255, gives 100 + 50 =
		// 150.
		int red = Math.round(((sourceArgb >> 16) & 0xff) * source
				+ ((destinationArgb & 0xff) * ((followArgb >> 16) & 0xff) / 255f) * below);
		int green = Math.round(((sourceArgb >> 8) & 0xff) * source
				+ (((destinationArgb >> 8) & 0xff) * ((followArgb >> 8) & 0xff) / 255f) * below);
		int blue = Math.round((sourceArgb & 0xff) * source
				+ (((destinationArgb >> 16) & 0xff) * (followArgb & 0xff) / 255f) * below);
		return (Math.min(255, red) << 16) | (Math.min(255, green) << 8) | Math.min(255, blue);
	}

	public static int blend(int from, int to, float amount) {
		float f = Math.max(0, Math.min(1, amount)), t = 1 - f;
		// Linear mix toward the target colour; an amount of 0 returns the source channels.
		int r = Math.round(((from >> 16) & 0xff) * t + ((to >> 16) & 0xff) * f);
		int g = Math.round(((from >> 8) & 0xff) * t + ((to >> 8) & 0xff) * f);
		int b = Math.round((from & 0xff) * t + (to & 0xff) * f);
		return r << 16 | g << 8 | b;
	}
}

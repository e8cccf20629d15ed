/*
 * Packs a contact side mask and a step count into one small integer and maps it to an alpha, with
 * 0 meaning no contact.
 */
package dev.pridaria.flow.geometry;

/** A scalar alpha encoding for the contacts a body part just made. */
public final class WetPartCode {
    public static final int UP = 1 << 0;
    public static final int NORTH = 1 << 1;
    public static final int SOUTH = 1 << 2;
    public static final int WEST = 1 << 3;
    public static final int EAST = 1 << 4;
    public static final int SIDES = UP | NORTH | SOUTH | WEST | EAST;
    public static final int MAX = 128;

    private WetPartCode() {}

    public static int of(int step, int sides) {
        if (step <= 0 || (sides & SIDES) == 0) return 0;
        // Step is clamped to 1..4 in the low two bits and the sides fill the next five, plus 1, so
        // valid codes run 1 to 128; step 2 with UP|EAST gives ((17 << 2) | 1) + 1 = 70.
        return (((sides & SIDES) << 2) | (Math.min(step, MAX / 32) - 1)) + 1;
    }

    public static int step(int code) {
        return code <= 0 ? 0 : ((code - 1) & 3) + 1;
    }

    public static int sides(int code) {
        return code <= 0 ? 0 : (code - 1) >> 2;
    }

    public static float alpha(int code) {
        // Code 0 maps to 1.0 and 128 to 127/255, so alpha never drops below that.
        return (255 - code) / 255.0f;
    }
}

package dev.pridaria.flow.geometry;

import java.util.Arrays;

/**
 * Per-part grime shares for a body: blood, dirt layers and wetness, laid into a flat float array with one
 * stride of channels per part.
 */
public final class BodyGrime {
    /** Channel of the blood stains. */
    public static final int BLOOD = 0;

    /** Where somebody has been wet. */
    public static final int WET = 9;

    /**
     * The last channel: KINDS is WET + 2.
     */
    public static final int FILTH = WET + 1;

    /** Channels per part. */
    public static final int KINDS = 11;

    public static final int HEAD = 0;
    public static final int TORSO = 1;
    public static final int LEFT_ARM = 2;
    public static final int RIGHT_ARM = 3;
    public static final int LEFT_LEG = 4;
    public static final int RIGHT_LEG = 5;
    public static final int PARTS = 6;

    private BodyGrime() {}

    /** Where the legs stop and the torso and arms start, in limb lengths. */
    static final double HIPS = 0.375;

    /** Where the head starts, in limb lengths. */
    static final double NECK = 0.75;

    /** Half the torso's width. */
    static final double TORSO_HALF = 0.4166666666666667;

    /** Square units of surface each part has. */
    static final int[] SKIN = {384, 352, 224, 224, 224, 224};

    /** {@link #SKIN} summed: a limb-length of blood over the whole body spreads over this much surface. */
    private static final int ALL_SKIN = 1632;

    /** Where each part begins and ends, in limb lengths above the bottom of the body. */
    private static final double[] LOW = {NECK, HIPS, HIPS, HIPS, 0, 0};

    private static final double[] HIGH = {1, NECK, NECK, NECK, HIPS, HIPS};

    /** The part a body-space place lands on. */
    public static int part(int place) {
        return part(BloodStains.placeX(place), BloodStains.placeY(place));
    }

    public static int part(double x, double y) {
        if (y >= NECK) {
            return HEAD;
        }
        if (y < HIPS) {
            // x of exactly 0 counts as left.
            return x >= 0 ? LEFT_LEG : RIGHT_LEG;
        }
        if (Math.abs(x) <= TORSO_HALF) {
            return TORSO;
        }
        return x >= 0 ? LEFT_ARM : RIGHT_ARM;
    }

    /** The stretch of the body a part actually is, in limb lengths; unknown parts get the whole body. */
    public static double low(int p) {
        // Out-of-range parts span the whole body, from 0 to 1.
        return p >= 0 && p < PARTS ? LOW[p] : 0;
    }

    public static double high(int p) {
        return p >= 0 && p < PARTS ? HIGH[p] : 1;
    }

    /** Lay the body's grime into per-part channels.
     * @param out the channel floats, one stride per part. */
    public static void fill(Grime grime, BloodStains blood, float[] out) {
        // 66 is PARTS * KINDS. A shorter array gets a narrower stride, at least 1, and channels at
        // or past the stride are never written. For example, 12 floats give a stride of 2: blood
        // and channel 1 only.
        int stride = out.length >= 66 ? KINDS : Math.max(1, out.length / PARTS);
        // Nothing is written at or past room. Floats beyond it are left untouched, not cleared.
        int room = Math.min(out.length, PARTS * stride);
        Arrays.fill(out, 0, room, 0F);
        int[] laid = new int[PARTS];
        int loose = 0;
        for (BloodStains.Mark mark : blood.marks()) {
            if (mark.placed()) {
                laid[part(mark.place())]++;
            } else {
                loose++;
            }
        }
        for (int p = 0; p < PARTS; p++) {
            int at = p * stride + BLOOD;
            if (at < room) {
                // Unplaced stains are spread over every part by its share of the skin.
                double light = (laid[p] + (double) loose * SKIN[p] / ALL_SKIN) / SKIN[p];
                out[at] = (float) Math.min(1, light);
            }
        }
        for (Grime.Layer layer : grime.layers()) {
            // Layer kinds are shifted by one past BLOOD. The WET channel is skipped because the
            // wet pass below overwrites it anyway.
            int kind = layer.kind() + 1;
            if (kind <= 0 || kind == WET || kind >= KINDS || kind >= stride) {
                continue;
            }
            double from = layer.from() / 255D;
            double reach = layer.reach() / 255D;
            double thick = layer.amount() / 255D;
            for (int p = 0; p < PARTS; p++) {
                int at = p * stride + kind;
                if (at < room) {
                    // What the part has of it is the share of its height the layer covers.
                    out[at] = (float) Math.min(1, out[at] + covered(p, from, reach) * thick);
                }
            }
        }
        double water = grime.wet() / 255D;
        double line = grime.line() / 255D;
        double rain = grime.rain() / 255D;
        int sky = RainBands.of(grime.sky(), grime.rain());
        for (int p = 0; p < PARTS; p++) {
            // Water covers the height from 0 up to the water line.
            double wet = water * covered(p, 0, line);
            if (rain > 0D) {
                // Average the rained-on height over every side the part faces.
                double rained = 0D;
                int sides = 0;
                for (int q = 0; q < 4; q++) {
                    if (faces(p, q)) {
                        sides++;
                        int reach = RainBands.reach(sky, q);
                        int dried = RainBands.dried(sky, q);
                        if (reach > dried) {
                            // Rain bands run 0 to 15 from the top down. For example, reach 5 and
                            // dried 0 wets the top third of the body, from 0.667 to 1.
                            double bottom = reach >= 15 ? 0D : 1D - reach / 15.0;
                            double top = dried == 0 ? 1D : 1D - dried / 15.0;
                            rained += covered(p, bottom, top);
                        }
                    }
                }
                // sides is never 0: head and torso face all four directions, and each limb faces
                // two. The wetter of water and rain wins.
                wet = Math.max(wet, rain * rained / sides);
            }
            int at = p * stride + WET;
            if (at < room) {
                out[at] = (float) Math.min(1, wet);
            }
        }
    }

    /** The share of a part's height that lies between {@code from} and {@code to}. */
    static double covered(int p, double from, double to) {
        double low = LOW[p];
        double high = HIGH[p];
        double overlap = Math.max(0, Math.min(to, high) - Math.max(from, low));
        // Every part spans a non-zero height, so this never divides by zero. p must be 0 to 5
        // here, unlike low() and high().
        return overlap / (high - low);
    }

    /** Whether a part has a side facing direction {@code q}; head and torso face all of them. */
    static boolean faces(int p, int q) {
        if (p == HEAD || p == TORSO) {
            return true;
        }
        // Even directions are the left side: left parts face even q, right parts face odd q.
        boolean left = (q & 1) == 0;
        return left == (p == LEFT_ARM || p == LEFT_LEG);
    }
}

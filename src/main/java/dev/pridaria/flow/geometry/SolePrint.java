package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

// Sole patterns for different feet, mud colours, and stamping a rotated pattern into per-pixel deposits.
public final class SolePrint {

    private SolePrint() {}

    public enum Sole { SHOE, CLAW, PAW, HOOF, TIP, PAD }

    // Per-cell pressure: 0 none, 1 light, 2 full
    static final String[] SHOE = {"1221", "2222", "1220", "0220"};
    static final String[] CLAW = {"202", "121", "020"};
    static final String[] PAW = {"11", "22"};
    static final String[] PAW3 = {"101", "222", "121"};
    static final String[] HOOF = {"2002", "2112", "2222", "0220"};
    static final String[] TIP = {"2"};
    static final String[] PAD = {"2"};


    // Largest pattern side in cells
    public static final int MOST_SIDE = 24;

    // Deposit of a full-pressure print
    public static final int FULL = 136;

    public static final int MUD_DRIES = 1800;
    public static final int WATER_DRIES = 800;
    public static final double BLOOD_DRIES = 0.35;
    public static final double WATER_SHARE = 0.32;
    static final int DUST = 0x968C82;                   // colour dried mud blends toward
    static final int EARTH = 0x5C4632;                  // earth tone mixed into every mud colour

    // Earthy mud colour darkened for wet mud
    public static int wetMud(int rgb) { return scaled(earthy(rgb), 0.62); }

    // Earthy mud colour blended toward dust and slightly brightened
    public static int driedMud(int rgb) {
        int base = earthy(rgb);
        int out = 0;
        for (int s = 16; s >= 0; s -= 8) {
            double c = 0.65 * ((base >> s) & 0xFF) + 0.35 * ((DUST >> s) & 0xFF);
            // Brightening can pass 255, so each channel is clamped.
            out |= (int) Math.min(255, Math.round(c * 1.06)) << s;
        }
        return out;
    }

    private static int earthy(int rgb) {
        int out = 0;
        for (int s = 16; s >= 0; s -= 8) {
            out |= (int) Math.round(0.55 * ((rgb >> s) & 0xFF) + 0.45 * ((EARTH >> s) & 0xFF)) << s;
        }
        return out;
    }

    // Blends wet toward dried mud by share, clamped to 0..1
    public static int mudDrying(int rgb, double share) {
        int wet = wetMud(rgb), dry = driedMud(rgb), out = 0;
        double s = Math.max(0, Math.min(1, share));
        for (int shift = 16; shift >= 0; shift -= 8) {
            int a = (wet >> shift) & 0xFF, b = (dry >> shift) & 0xFF;
            out |= (int) Math.round(a + (b - a) * s) << shift;
        }
        return out;
    }

    private static int scaled(int rgb, double f) {
        int out = 0;
        for (int s = 16; s >= 0; s -= 8) {
            out |= (int) Math.min(255, Math.round(f * ((rgb >> s) & 0xFF))) << s;
        }
        return out;
    }


    /**
     * Width is rounded first, so 2.5 counts as 3. Foot counts other than 2, 4 or more than 4 get a
     * pad.
     */
    public static Sole sole(int feet, double width, boolean animal) {
        int w = (int) Math.round(width);
        if (feet == 2) return animal ? claw(w) : (w >= 3 ? Sole.SHOE : Sole.PAD);
        if (feet == 4) return w >= 4 ? Sole.HOOF : Sole.PAW;
        if (feet > 4) return w <= 2 ? Sole.TIP : Sole.PAW;
        return Sole.PAD;
    }

    // Two-footed animals get claws when wide enough, a pad otherwise
    private static Sole claw(int width) {
        return width >= 3 ? Sole.CLAW : Sole.PAD;
    }


    static int[][] pattern(Sole sole, int cols, int rows) {
        String[] src = switch (sole) {
            case SHOE -> SHOE;
            case CLAW -> CLAW;
            // Paws switch to the three-wide pattern once at least 3 columns are asked for.
            case PAW -> cols >= 3 ? PAW3 : PAW;
            case HOOF -> HOOF;
            case TIP -> TIP;
            case PAD -> PAD;
        };
        // A tip always stamps one cell, whatever size is asked for.
        if (sole == Sole.TIP) { cols = 1; rows = 1; }
        cols = Math.max(1, Math.min(MOST_SIDE, cols));
        rows = Math.max(1, Math.min(MOST_SIDE, rows));
        int[][] out = new int[rows][cols];
        int st = src.length, sl = src[0].length();
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                // Nearest-cell scaling: a 4-wide source stretched to 6 columns reads source
                // columns 0,0,1,2,2,3.
                int sr = Math.min(st - 1, r * st / rows);
                int sc = Math.min(sl - 1, c * sl / cols);
                out[r][c] = src[sr].charAt(sc) - '0';
            }
        // Larger pads press lighter at their corners
        if (sole == Sole.PAD && cols > 2 && rows > 2) {
            out[0][0] = out[0][cols - 1] = out[rows - 1][0] = out[rows - 1][cols - 1] = 1;
        }
        return out;
    }

    // Stamps the sole pattern, rotated by yaw and mirrored for the right foot, around (x, z) in pixel units.
    // Returns pixel key -> deposit, keeping the strongest deposit per pixel; empty when load is not positive.
    public static Long2IntOpenHashMap print(Sole sole, double x, double z, double width, double length, float yaw,
            boolean left, double load, long seed) {
        Long2IntOpenHashMap out = new Long2IntOpenHashMap();
        if (!(load > 0)) return out;
        int[][] rows = pattern(sole, (int) Math.round(width), (int) Math.round(length));
        int n = rows.length, m = rows[0].length;
        double angle = Math.toRadians(yaw);
        // Forward and lateral unit vectors. Yaw 0 gives forward (0, 1) and lateral (1, 0), and row
        // 0 lands furthest forward.
        double fx = -Math.sin(angle), fz = Math.cos(angle);
        double lx = Math.cos(angle), lz = Math.sin(angle);
        // x and z are multiplied by 16 to reach pixel units.
        double cx = x * 16.0, cz = z * 16.0;
        for (int r = 0; r < n; r++)
            for (int c = 0; c < m; c++) {
                // Only the pattern value is mirrored. Cell positions come from c, so both feet
                // cover the same pixels.
                int column = left ? c : m - 1 - c;
                int press = rows[r][column];
                if (press == 0) continue;
                double f = (n - 1) / 2.0 - r;
                double l = (m - 1) / 2.0 - c;
                int px = (int) Math.floor(cx + f * fx + l * lx);
                int pz = (int) Math.floor(cz + f * fz + l * lz);
                double hard = (press == 2 ? 1.0 : 0.7) * load;
                // The cutoff runs from 0.25 to 0.75 per pixel. Pressure of 0.75 or more always
                // prints, and below 0.25 never does. A light cell at full load (0.7) is dropped
                // where the hash exceeds 0.9.
                if (hard < 0.25 + 0.5 * unit(px, pz, seed)) continue; // weak pressure leaves a broken print
                // The second seed keeps the jitter independent of the drop test. The deposit is 85
                // to 100% of FULL before shading.
                int blood = shade(FULL * Math.min(1.0, hard) * (0.85 + 0.15 * unit(px, pz, seed ^ 0x5DEECE66DL)));
                if (blood > 0) {
                    long key = PuddleMask.key(pz, px);
                    // A missing key reads as 0. When rotation floors two cells onto one pixel, the
                    // stronger deposit wins.
                    out.put(key, Math.max(out.get(key), blood));
                }
            }
        return out;
    }

    /**
     * Rounds to a multiple of 17 with a floor of 34: 122.4 becomes 119.
     */
    static int shade(double deposit) { return Math.max(34, (int) Math.round(deposit / 17.0) * 17); }

    // Hashes a cell and seed to a value in [0, 1)
    static double unit(int x, int z, long seed) {
        long n = seed ^ x * -7046029254386353131L ^ z * -4417276706812531889L;
        n = (n ^ (n >>> 33)) * -49064778989728563L;
        n = (n ^ (n >>> 33)) * -4265267296055464877L;
        // The top 53 bits times 2^-53 give a double in [0, 1).
        return ((n ^ (n >>> 33)) >>> 11) * 0x1p-53;
    }

}

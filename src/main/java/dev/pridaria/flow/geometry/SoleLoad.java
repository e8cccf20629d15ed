package dev.pridaria.flow.geometry;

// Tracks how much blood, mud and water sit on the soles. Each is a 0..1 level that is dropped once its wet window has passed.
public final class SoleLoad {

    public static final int BLOOD_WET = 1200;
    public static final int MUD_WET = 1800;
    public static final int WATER_WET = 600;

    private double blood;
    private double mud;
    private double water;
    private int bloodColor;
    private int mudColor;
    private int parent;
    private long bloodAt = Long.MIN_VALUE;
    private long mudAt = Long.MIN_VALUE;
    private long waterAt = Long.MIN_VALUE;

    // The colour follows a soak at least as large as what is left, or of the same colour; a zero parent never replaces a known one
    public void bloodied(double amount, int color, int parent, long now) {
        // The negated test also rejects NaN.
        if (!(amount > 0)) return;
        // Expired blood counts as zero, so a soak after the window always takes its own colour.
        double was = blood(now);
        if (amount >= was || color == this.bloodColor) {
            this.bloodColor = color;
            if (parent != 0 || this.parent == 0) this.parent = parent;
        }
        // Capped at 1: 0.7 left plus 0.5 gives 1.0.
        this.blood = Math.min(1.0, was + amount);
        this.bloodAt = now;
    }

    public void muddied(int rgb, long now) {
        this.mud = 1.0;
        // Only the low 24 bits are kept, so any alpha is dropped.
        this.mudColor = rgb & 0xFFFFFF;
        this.mudAt = now;
    }

    public void wetted(long now) {
        this.water = 1.0;
        this.waterAt = now;
    }

    /**
     * The window is inclusive: a load still counts exactly BLOOD_WET after its last soak, and the
     * same holds for mud and water.
     */
    public double blood(long now) { return now - bloodAt > BLOOD_WET ? 0.0 : blood; }
    public double mud(long now) { return now - mudAt > MUD_WET ? 0.0 : mud; }
    public double water(long now) { return now - waterAt > WATER_WET ? 0.0 : water; }

    public int bloodColor() { return bloodColor; }
    public int mudColor() { return mudColor; }
    public int parent() { return parent; }

    // Least level of each load that still leaves a print
    static final double BLOOD_LEAST = 0.14;
    static final double MUD_LEAST = 0.14;
    static final double WATER_LEAST = 0.14;

    public boolean prints(long now) {
        return blood(now) >= BLOOD_LEAST || mud(now) >= MUD_LEAST || water(now) >= WATER_LEAST;
    }

    // Share of each load kept after every step
    static final double BLOOD_KEEP = 0.84;
    static final double MUD_KEEP = 0.90;
    static final double WATER_KEEP = 0.86;

    // Loads a single step leaves, each zeroed below its least level
    public record Print(double blood, double mud, double water) {
        @Override
        public boolean equals(Object other) {
            // Double.compare makes NaN equal to itself and 0.0 differ from -0.0. hashCode follows
            // the same rule.
            return other instanceof Print that && Double.compare(blood, that.blood) == 0
                    && Double.compare(mud, that.mud) == 0 && Double.compare(water, that.water) == 0;
        }

        @Override
        public int hashCode() {
            return (Double.hashCode(blood) * 31 + Double.hashCode(mud)) * 31 + Double.hashCode(water);
        }
    }

    // One step: reports each current load, zeroed below its least level, then decays every load by its keep share.
    public Print step(long now) {
        double b = blood(now), m = mud(now), w = water(now);
        b = b >= BLOOD_LEAST ? b : 0.0;
        m = m >= MUD_LEAST ? m : 0.0;
        w = w >= WATER_LEAST ? w : 0.0;
        // Decay works on the stored level and leaves the timestamps alone, so expiry still counts
        // from the last soak. Full blood prints on 12 steps: 0.84^11 ≈ 0.147 still passes, 0.84^12
        // ≈ 0.123 does not.
        blood *= BLOOD_KEEP;
        mud *= MUD_KEEP;
        water *= WATER_KEEP;
        return new Print(b, m, w);
    }
}

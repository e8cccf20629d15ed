package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.PortMath;

import java.util.random.RandomGenerator;

/**
 * Grime weathering for bodies and for worn, held and dropped items.
 */
public final class WornGrime {
    /**
     * Base rates. apply scales them by washSpeed, drySpeed, the environment rate or ACCUMULATION
     * before passing them to Grime.
     */
    public static final double WASH = 0.04;
    public static final double BURN = 0.03;
    public static final double FREEZE = 0.012;
    public static final double RAIN = 0.01;
    public static final double DRY = 0.004;
    public static final double MELT = 0.004;
    public static final double SETTLE = 0.006;
    public static final double SHED = 0.002;

    private WornGrime() {
    }

    /** Tunable multipliers on the wash and dry rates; 1.0 leaves them unchanged. */
    public static volatile double washSpeed = 1.0;
    /**
     * Volatile so a change made on another thread reaches the next apply. The two speeds are read
     * separately, not as a pair.
     */
    public static volatile double drySpeed = 1.0;

    /** The dampening share applied to accumulation rates. */
    public static final double ACCUMULATION = 1.0 / 3.0;
    /** The player's knee height, as a fraction of body height. */
    public static final double PLAYER_KNEES = 0.19;
    /**
     * Body height the mud reaches. onPlayer maps this to PLAYER_KNEES, and onLegs places it within
     * a band.
     */
    static final double MUD_CLIMB = 0.45;

    /**
     * The ground underfoot.
     *
     * @param amount how much the ground deposits
     * @param climb  how high up the tracks climb
     * @param block  id of the block underfoot ("" when none)
     */
    public record Ground(int kind, int color, double amount, double climb, String block) {
        public Ground(int kind, int color, double amount, double climb) {
            this(kind, color, amount, climb, "");
        }

        public Ground {
            // The canonical constructor always runs, so block is never null afterwards.
            block = block == null ? "" : block;
        }

        @Override
        public boolean equals(Object other) {
            // Doubles are compared by bit pattern: NaN equals NaN, and 0.0 differs from -0.0.
            // hashCode matches this.
            return other instanceof Ground that && (kind == that.kind && color == that.color
                    && Double.doubleToLongBits(amount) == Double.doubleToLongBits(that.amount)
                    && Double.doubleToLongBits(climb) == Double.doubleToLongBits(that.climb)
                    && (block == that.block || block != null && block.equals(that.block)));
        }

        @Override
        public int hashCode() {
            return (((kind * 31 + color) * 31
                    + Double.hashCode(amount)) * 31
                    + Double.hashCode(climb)) * 31
                    + (block == null ? 0 : block.hashCode());
        }
    }

    /**
     * @param water      depth under water; 0 on dry land
     * @param sprayed    washed clean this tick
     * @param raining    rained on
     * @param hot        near heat
     * @param cold       in the cold
     * @param burning    on fire
     * @param frozen     freezing
     * @param rate       scale on the burn, freeze and snow rates
     * @param ground     see {@link Ground}; null when there is none
     * @param wipe       wipe strength, else 0
     * @param exposed    body-section bits ({@link WornCoverage}) under the rain
     */
    public record Environment(double water, boolean sprayed, boolean raining,
                              boolean hot, boolean cold, boolean burning,
                              boolean frozen, double rate, Ground ground, double wipe,
                              long tick, boolean snowing, int exposed, double frost) {
        public Environment(double water, boolean sprayed, boolean raining,
                           boolean hot, boolean cold, boolean burning,
                           boolean frozen, double rate, Ground ground, double wipe,
                           long tick, boolean snowing, int exposed) {
            this(water, sprayed, raining, hot, cold, burning, frozen, rate, ground, wipe, tick,
                    snowing, exposed, frozen ? 1.0 : 0.0);
        }

        public Environment(double water, boolean sprayed, boolean raining,
                           boolean hot, boolean cold, boolean burning,
                           boolean frozen, double rate, Ground ground, double wipe, long tick) {
            this(water, sprayed, raining, hot, cold, burning, frozen, rate, ground, wipe, tick, false);
        }

        public Environment(double water, boolean sprayed, boolean raining,
                           boolean hot, boolean cold, boolean burning,
                           boolean frozen, double rate, Ground ground, double wipe, long tick,
                           boolean snowing) {
            this(water, sprayed, raining, hot, cold, burning, frozen, rate, ground, wipe, tick,
                    snowing, WornCoverage.ALL);
        }

        public Environment {
            // Rain bits are masked to ALL. Rain with no valid bits means the whole body; no rain
            // forces 0. After this, raining is true exactly when exposed is non-zero.
            exposed = raining ? ((exposed & WornCoverage.ALL) == 0 ? WornCoverage.ALL : exposed & WornCoverage.ALL) : 0;
            raining = exposed != 0;
            // Frost stays in [0, 1] while frozen and is 0 otherwise.
            frost = frozen ? PortMath.clamp(frost, 0, 1) : 0.0;
        }

        /** Same moment, different ground. */
        public Environment walking(Ground ground) {
            return new Environment(water, sprayed, raining, hot, cold, burning, frozen, rate,
                    ground, wipe, tick, snowing, exposed, frost);
        }

        /** Same moment, seen from one side: rain reaches it only if that side is exposed. */
        public Environment heldOn(int side) {
            // The result is all-or-nothing (ALL or 0). The current instance is reused when it
            // already has that form.
            boolean wet = (exposed & side) != 0;
            return wet == raining && exposed == (wet ? WornCoverage.ALL : 0) ? this
                    : new Environment(water, sprayed, wet, hot, cold, burning, frozen, rate,
                    ground, wipe, tick, snowing, wet ? WornCoverage.ALL : 0, frost);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Environment that && (Double.doubleToLongBits(water)
                    == Double.doubleToLongBits(that.water) && sprayed == that.sprayed && raining == that.raining
                    && hot == that.hot && cold == that.cold && burning == that.burning && frozen == that.frozen
                    && Double.doubleToLongBits(rate) == Double.doubleToLongBits(that.rate)
                    && (ground == that.ground || ground != null && ground.equals(that.ground))
                    && Double.doubleToLongBits(wipe) == Double.doubleToLongBits(that.wipe) && tick == that.tick
                    && snowing == that.snowing && exposed == that.exposed
                    && Double.doubleToLongBits(frost) == Double.doubleToLongBits(that.frost));
        }

        @Override
        public int hashCode() {
            int result = Double.hashCode(water);
            result = result * 31 + Boolean.hashCode(sprayed);
            result = result * 31 + Boolean.hashCode(raining);
            result = result * 31 + Boolean.hashCode(hot);
            result = result * 31 + Boolean.hashCode(cold);
            result = result * 31 + Boolean.hashCode(burning);
            result = result * 31 + Boolean.hashCode(frozen);
            result = result * 31 + Double.hashCode(rate);
            result = result * 31 + (ground == null ? 0 : ground.hashCode());
            result = result * 31 + Double.hashCode(wipe);
            result = result * 31 + Long.hashCode(tick);
            result = result * 31 + Boolean.hashCode(snowing);
            result = result * 31 + exposed;
            return result * 31 + Double.hashCode(frost);
        }
    }

    public static Grime body(Grime grime, Environment environment, RandomGenerator random) {
        return apply(grime, environment, environment.water(), 1, MUD_CLIMB, environment.frost(), random);
    }

    public static Grime player(Grime grime, Environment environment, RandomGenerator random) {
        // The ground climb is scaled so that full mud reaches the knees.
        return body(grime.below(PLAYER_KNEES), onPlayer(environment, WornCoverage.ALL), random);
    }

    /** A piece worn by the player, weathered within its own band. */
    public static Grime playerWorn(Grime grime, Environment environment, int coverage,
                                   Grime body, RandomGenerator random) {
        // Knee height is mapped into the piece's band. LEGS (0 to 0.5) gives 0.38; FEET (0 to
        // 0.18) clamps to 1.
        return worn(grime.below(waterDepth(PLAYER_KNEES, coverage)), onPlayer(environment, coverage),
                coverage, body, random);
    }

    /** Scales the ground's climb to the player's knees and the piece's band. */
    static Environment onPlayer(Environment environment, int coverage) {
        Ground ground = environment.ground();
        if (ground == null) {
            return environment;
        }
        // Full MUD_CLIMB maps to the knees and more is capped. A climb of 0.225 gives 0.095.
        double knees = Math.min(PLAYER_KNEES, ground.climb() * PLAYER_KNEES / MUD_CLIMB);
        return environment.walking(new Ground(ground.kind(), ground.color(), ground.amount(),
                waterDepth(knees, coverage), ground.block()));
    }

    /** An item covering the given bands. */
    public static Grime item(Grime grime, Environment environment, int coverage, RandomGenerator random) {
        return apply(grime, environment, waterDepth(environment.water(), coverage),
                depositRate(coverage), onLegs(coverage), waterDepth(environment.frost(), coverage), random);
    }

    /** Held in the hand: weathered as a chest-band piece that picks up no ground. */
    public static Grime held(Grime grime, Environment environment, RandomGenerator random) {
        // Pickup 0 skips the ground tread and zeroes any wipe strength.
        return apply(grime, environment, waterDepth(environment.water(), WornCoverage.CHEST), 0,
                onLegs(WornCoverage.CHEST), waterDepth(environment.frost(), WornCoverage.CHEST), random);
    }

    /** Held on one side; rain reaches it only if that side is exposed. */
    public static Grime held(Grime grime, Environment environment, int side, RandomGenerator random) {
        return held(grime, environment.heldOn(side), random);
    }

    /** A stack lying in the world: washed clean in water, otherwise weathered without ground or wipe. */
    public static Grime dropped(Grime grime, Environment environment, RandomGenerator random) {
        // Any water or spray washes a dropped stack fully instead of soaking it.
        if (environment.sprayed() || environment.water() > 0) {
            return grime.washed();
        }
        // The shorter constructor sets exposed to ALL and frost to 1 when frozen. No ground and no
        // wipe reach a dropped stack.
        return apply(grime, new Environment(0, false, environment.raining(), environment.hot(),
                environment.cold(), environment.burning(), environment.frozen(), environment.rate(),
                null, 0, environment.tick(), environment.snowing()), 0, 0, 0,
                environment.frozen() ? 1.0 : 0.0, random);
    }

    /** The shared environmental steps; `pickup` scales wipes and ground deposits, `depth` is the water depth. */
    private static Grime apply(Grime grime, Environment environment, double depth, double pickup,
                               double legs, double frost, RandomGenerator random) {
        Grime next = grime;
        if (environment.sprayed()) {
            next = next.washed();
        } else if (depth > 0) {
            // The steps run in a fixed order: wash, rain or dry, snow, burn, frost, then wipe or
            // tread.
            next = next.soak(depth, WASH * washSpeed, random);
        }
        // Nothing dries during rain while the piece stands in water.
        if (environment.raining()) {
            // Heat triples drying, so 0.004 becomes 0.012 at drySpeed 1.
            next = next.rained(RAIN * washSpeed, environment.exposed(), depth > 0 ? 0
                            : DRY * drySpeed * (environment.hot() ? 3 : 1),
                    legs, random);
        }
        // A piece sprayed on dry land without rain still dries in the same tick.
        if (!environment.raining() && depth <= 0) {
            next = next.dry(DRY * drySpeed * (environment.hot() ? 3 : 1), random);
        }
        // Falling snow settles; cold without snow sheds.
        if (environment.snowing()) {
            next = next.snowed(SETTLE * environment.rate() * ACCUMULATION, random);
        } else if (environment.cold()) {
            // Shedding ignores the environment rate.
            next = next.shed(SHED, random);
        }
        if (environment.burning()) {
            next = next.burn(BURN * environment.rate(), ACCUMULATION, random);
        }
        // Frost builds while frozen; otherwise, unless cold, it melts (faster near heat).
        if (environment.frozen()) {
            next = next.freeze(FREEZE * environment.rate() * ACCUMULATION, frost, random);
        } else if (!environment.cold()) {
            // Melting happens only when it is neither frozen nor cold.
            next = next.warm(MELT * (environment.hot() ? 3 : 1), random);
        }
        // A wipe scrubs and lays no new track.
        if (environment.wipe() > 0) {
            next = next.wipe(environment.wipe() * pickup, random);
        } else if (environment.ground() != null && pickup > 0) {
            Ground ground = environment.ground();
            // Deposit is amount × pickup / 3. Amount 0.3 gives 0.1 on feet and 0.07 on legs.
            next = next.tread(ground.kind(), ground.color(), ground.block(),
                    ground.amount() * pickup * ACCUMULATION, ground.climb(), random,
                    environment.tick());
        }
        // Compared against the input grime, not the intermediate steps.
        return next.depositedSince(grime, environment.tick());
    }

    /**
     * A worn piece: weathered as an item over its bands, with its wetness following the wearer's body.
     */
    public static Grime worn(Grime grime, Environment environment, int coverage,
                             Grime body, RandomGenerator random) {
        Grime next = item(grime, environment, coverage, random);
        return followBody(grime, next, body, coverage);
    }

    /**
     * Makes a worn piece follow the body: it takes the body's rain, and while the body is wet the
     * piece's wet line is capped at the body's line mapped into the piece's band.
     */
    public static Grime followBody(Grime before, Grime next, Grime body, int coverage) {
        // Rain follows the body.
        if (body.rain() > 0) {
            int bands = RainBands.of(body.sky(), body.rain());
            // The piece is rebuilt only when its rain or sky bands differ from the body's.
            if (next.rain() != body.rain() || next.sky() != bands) {
                next = new Grime(next.layers(), next.wet(), next.line(), body.rain(), next.spots(), bands);
            }
        }
        // Nothing to cap if the body is dry or the piece stayed dry.
        if (body.wet() == 0 || (before.wet() == 0 && next.wet() == 0)) {
            return next;
        }
        // Lines run 0 to 255. For LEGS, a body line of 92 or more (0.36 × 255) wets the whole
        // piece. A line of 64 maps to 0.251 / 0.5, giving 128.
        int line = body.line() >= dryFrom(coverage) * 255
                ? 255 : (int) Math.round(waterDepth(body.line() / 255.0, coverage) * 255);
        // Keeps the higher of the before and after lines, but never above the body's mapped line.
        int keep = Math.min(line, Math.max(before.line(), next.line()));
        if (keep == 0) {
            // A zero line means dry, so wetness is cleared as well.
            return new Grime(next.layers(), 0, 0, next.rain(), next.spots(), next.sky());
        }
        return new Grime(next.layers(), Math.max(before.wet(), next.wet()), keep,
                next.rain(), next.spots(), next.sky());
    }

    /** The body line from which the whole piece counts as wet (never 0). */
    static double dryFrom(int coverage) {
        int mask = coverage & WornCoverage.ALL;
        // With no bands or HEAD, only a line at the very top (1) counts.
        if (mask == 0 || (mask & WornCoverage.HEAD) != 0) {
            return 1;
        }
        if ((mask & WornCoverage.CHEST) != 0) {
            return wetRange(WornCoverage.HEAD)[0];
        }
        if ((mask & WornCoverage.LEGS) != 0) {
            return wetRange(WornCoverage.CHEST)[0];
        }
        return wetRange(WornCoverage.FEET)[1];
    }

    /** How much ground a piece picks up, by band. */
    public static double depositRate(int coverage) {
        // Only an exact single band gets its own rate. A mask of 0, ALL or any mix gets 0.6.
        return switch (coverage & WornCoverage.ALL) {
            case WornCoverage.FEET -> 1.0;
            case WornCoverage.LEGS -> 0.7;
            case WornCoverage.CHEST, WornCoverage.HEAD -> 0.0;
            default -> 0.6;
        };
    }

    /** Maps a body depth into the piece's band, from 0 to 1. */
    public static double waterDepth(double depth, int coverage) {
        double[] range = wetRange(coverage);
        // For example, depth 0.25 in LEGS (0 to 0.5) gives 0.5. No range has zero width, so the
        // division is defined.
        return PortMath.clamp((depth - range[0]) / (range[1] - range[0]), 0, 1);
    }

    /** Where the mud line sits within the piece's band, from 0 to 1. */
    static double onLegs(int coverage) {
        double[] range = wetRange(coverage);
        // Results: FEET 1, LEGS 0.9, CHEST 0.2 and HEAD 0.
        return Math.max(0, Math.min(1, (MUD_CLIMB - range[0]) / (range[1] - range[0])));
    }

    /** The body heights a piece spans, as {low, high}. */
    public static double[] wetRange(int coverage) {
        // The bands overlap, and their bounds differ from WornCoverage.region. A mix spans from
        // its lowest low to its highest high, so FEET|HEAD gives 0 to 1. A new array is returned
        // on each call.
        int mask = coverage & WornCoverage.ALL;
        if (mask == 0 || mask == WornCoverage.ALL) {
            return new double[]{0, 1};
        }
        double low = (mask & (WornCoverage.FEET | WornCoverage.LEGS)) != 0 ? 0.0
                : (mask & WornCoverage.CHEST) != 0 ? 0.36 : 0.75;
        double high = (mask & WornCoverage.HEAD) != 0 ? 1.0
                : (mask & WornCoverage.CHEST) != 0 ? 0.81
                : (mask & WornCoverage.LEGS) != 0 ? 0.5 : 0.18;
        return new double[]{low, high};
    }
}

package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.WeakIdentityCache;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Time-gated drying and fading of model pixels and quads. */
public final class ModelBloodDrying {
    /** Drying steps from wet to fully dried. */
    public static final int STEPS = 8;
    public static final long DRY_TICKS = 1200L;
    public static final long STEP_TICKS = 150L;
    /** Fade steps from fully dried to gone. */
    public static final int FADE_STEPS = 16;

    private ModelBloodDrying() {}

    /** Drying and fading options. */
    public record Look(boolean dries, long dryTicks, long fadeTicks) {
        /** Clamps the durations to at least one tick per step. */
        public Look {
            // Clamping keeps dryTicks / STEPS and fadeTicks / FADE_STEPS at least 1, and keeps the
            // divisors in step() and faded() above zero.
            dryTicks = Math.max(STEPS, dryTicks);

            fadeTicks = Math.max(FADE_STEPS, fadeTicks);
        }

        /**
         * This is the tick spacing between looks: a drying step when blood dries, otherwise a fade
         * step. With DRIES it is 1200 / 8 = 150, matching STEP_TICKS.
         */
        long step() {
            return dries
                ? Math.max(1L, dryTicks / STEPS)
                : Math.max(1L, fadeTicks / FADE_STEPS);
        }

        /**
         * This is the tick after deposit at which a stain stops changing: fully dried, or fully
         * faded when blood fades instead.
         */
        long last() {
            return dries
                ? dryTicks
                : dryTicks + fadeTicks;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Look that
                && dries == that.dries
                && dryTicks == that.dryTicks
                && fadeTicks == that.fadeTicks;
        }

        @Override
        public int hashCode() {
            return ((dries ? 1231 : 1237) * 31 + (int) (dryTicks ^ dryTicks >>> 32)) * 31
                + (int) (fadeTicks ^ fadeTicks >>> 32);
        }
    }

    /** Blood that dries over 1200 ticks and does not fade. */
    public static final Look DRIES = new Look(true, 1_200L, 200L);
    /** Current cosmetic options, shared by all model pages. */

    private static volatile Look look = DRIES;

    /** The current look. */
    public static Look look() {
        return look;
    }

    /**
     * Switch to new drying settings; unchanged settings keep the current look.
     *
     * @param dries    whether blood crusts over time
     * @param dryTicks ticks to dry once deposited (clamped to a minimum)
     * @param fadeTicks fade duration (clamped to a minimum)
     */
    public static void use(boolean dries, long dryTicks, long fadeTicks) {
        // The clamped values are compared, so settings equal to the current ones keep the same
        // Look instance. memo() matches looks by identity, so a new instance would make every
        // cached page rebuild.
        Look now = look;
        if (now.dries() == dries
            && now.dryTicks() == Math.max(STEPS, dryTicks)
            && now.fadeTicks() == Math.max(FADE_STEPS, fadeTicks)) {
            return;
        }
        look = new Look(dries, dryTicks, fadeTicks);
    }

    /**
     * The quantised instant the stains are drawn at, as an absolute tick, or 0
     * when there is nothing to dry. The step is offset by the stains' hash so
     * neighbours do not step in unison.
     */
    public static long dryAt(long gameTime, BloodStains stains) {
        if (gameTime <= 0L || stains == null || stains.isEmpty()) {
            return 0L;
        }

        // While runs may still be flowing, step at the run cadence of 15 ticks.
        Look look = ModelBloodDrying.look;
        long newest = stains.newest();
        long ran = newest + ModelBloodRuns.longest * 15L;
        if (gameTime < ran) {
            // Example: newest 1000 and gameTime 1037 give runAt 2 and 1030. Before newest, runAt
            // clamps to 0.
            long runAt = Math.max(0L, Math.floorDiv(gameTime - newest, 15L));
            return Math.max(1L, newest + runAt * 15L);
        }

        long step = look.step();
        // offset is in 0..step-1, so each stain set shifts its step boundaries by a fixed amount.
        long offset = Math.floorMod(stains.hashCode(), step);
        // now is the latest stepped instant at or before gameTime, where stepped instants sit at
        // -offset modulo step. Example: step 150, offset 40 and gameTime 1000 give floor(1040 /
        // 150) * 150 - 40 = 860.
        long now = Math.floorDiv(gameTime + offset, step) * step - offset;
        // dried is the first stepped instant at or after newest + last(), when the newest stain
        // stops changing. Taking the minimum freezes the result there, so cached looks stay valid
        // from then on.
        long dried = Math.floorDiv(newest + look.last() + offset + step - 1L, step) * step - offset;
        // Never earlier than the end of the runs, and never 0, since 0 means nothing to dry.
        return Math.max(1L, Math.max(ran, Math.min(now, dried)));
    }

    /**
     * 1 when a look made at {@code madeAt} and standing until {@code until} still
     * holds at {@code dryAt}, that is {@code dryAt == madeAt} or
     * {@code madeAt < dryAt < until}; else 0. Computed without branches.
     */
    public static int current(long madeAt, long until, long dryAt) {
        // The bit tricks below rely on Long.compare returning exactly -1, 0 or 1.
        int since = Long.compare(dryAt, madeAt);
        // 1 when dryAt == madeAt, else 0.
        int same = 1 - (since & 1);

        // 1 when dryAt is after madeAt, else 0.
        int later = (since + 1) >> 1;
        // The sign bit of -1 gives 1, and 0 or 1 give 0, so this is 1 only when dryAt < until.
        int ahead = Long.compare(dryAt, until) >>> 31;
        return same | (later & ahead);
    }

    /**
     * The drying step at {@code dryAt}, in 0..STEPS,
     * linear in ticks from deposit to fully dried.
     */
    public static int step(long dryAt, long depositedAt) {
        if (dryAt <= 0L) {
            return 0;
        }
        long age = dryAt - depositedAt;
        if (age <= 0L) {
            return 0;
        }
        // Example: dryTicks 1200 and age 450 give step 3; any age from dryTicks on gives STEPS.
        return (int) Math.min(STEPS, age * STEPS / look.dryTicks());
    }

    /** The fade level at {@code dryAt}, in 0..FADE_STEPS, after drying. */
    public static int faded(long dryAt, long depositedAt) {
        Look look = ModelBloodDrying.look;
        if (dryAt <= 0L) {
            return 0;
        }
        long into = dryAt - depositedAt - look.dryTicks();

        if (into < 0L) {
            return 0;
        }
        // The level is already 1 on the tick drying ends, and it reaches FADE_STEPS before
        // fadeTicks is over. Example: fadeTicks 200 and into 13 give 13 * 16 / 200 + 1 = 2.
        return (int) Math.min(FADE_STEPS, into * FADE_STEPS / look.fadeTicks() + 1L);
    }

    /** A page's cached look, and the instant it stops standing. */
    private static final class Memo {
        long dryAt;

        long until;
        ModelBloodMesh.Pattern result;
        Look look;
        boolean detailed;
    }

    /** Dried looks per source pattern, by identity. */
    private static final WeakIdentityCache<ModelBloodMesh.Pattern, Memo> MEMO = new WeakIdentityCache<>();

    /** The cached undried look of a source pattern. */
    private static final class Looked {
        // The result may be null for an unchanged source, so known marks whether
        // it was computed; detailed is the variant it was computed for.
        boolean known;

        boolean detailed;
        ModelBloodMesh.Pattern result;
    }

    /** Undried looks per source pattern, by identity. */
    private static final WeakIdentityCache<ModelBloodMesh.Pattern, Looked> LOOKED = new WeakIdentityCache<>();

    /**
     * The pattern as it looks at {@code dryAt}: dried or faded, and with the
     * detailed look when enabled. Returns the source itself when nothing changes.
     */
    public static ModelBloodMesh.Pattern dried(ModelBloodMesh.Pattern blood, long dryAt) {
        if (blood == null) {
            return null;
        }
        if (dryAt <= 0L) {
            // An empty source has nothing to restyle and is returned without caching.
            if (blood.pixels().isEmpty()) {
                return blood;
            }

            Looked known = LOOKED.computeIfAbsent(blood, ignored -> new Looked());
            boolean detailed = BloodLook.on;
            ModelBloodMesh.Pattern pattern;
            synchronized (known) {
                // The fresh look is decided once per source (and per variant).
                if (!known.known || known.detailed != detailed) {
                    known.detailed = detailed;
                    known.result = looked(blood.pixels(), 0L, detailed);
                    known.known = true;
                }
                // A null result means looked() changed nothing, so the source stands in.
                pattern = known.result == null ? blood : known.result;
            }
            return pattern;
        }

        Memo memo = memo(blood, dryAt);
        return memo.result == null ? blood : memo.result;
    }

    /** When {@link #dried} would next change its answer for {@code blood}, as an absolute tick. */
    public static long stableUntil(ModelBloodMesh.Pattern blood, long dryAt) {
        // The dryAt check comes first, so a null pattern with dryAt <= 0 also gives 0.
        if (dryAt <= 0L) {
            return 0L;
        }

        if (blood == null) {
            // A null pattern never changes.
            return Long.MAX_VALUE;
        }
        return memo(blood, dryAt).until;
    }

    /** The page's memo, recomputed when the look, the time, or the settings leave it. */
    private static Memo memo(ModelBloodMesh.Pattern blood, long dryAt) {
        Memo memo = MEMO.computeIfAbsent(blood, ignored -> new Memo());

        synchronized (memo) {
            Look look = ModelBloodDrying.look;
            boolean detailed = BloodLook.on;

            // Reuse the memo while the look and detail setting match and dryAt
            // stays within its stable span.
            if (memo.look == look
                && memo.detailed == detailed
                && (memo.dryAt == dryAt || memo.dryAt > 0L && dryAt > memo.dryAt && dryAt < memo.until)) {
                // A new memo has dryAt 0 and no look, so it never matches. An until of 0 allows
                // only an exact dryAt match.
                return memo;
            }
            // Pixels are dried first, so looked() shades the dried colors and never sees quads not
            // yet deposited or fully faded.
            List<ModelBloodMesh.Quad> pixels = dry(blood.pixels(), dryAt);
            ModelBloodMesh.Pattern looked = looked(pixels, dryAt, detailed);
            if (looked != null) {
                memo.result = looked;
            } else {
                List<ModelBloodMesh.Quad> merged = dry(blood.merged(), dryAt);
                // dry() returns its input when nothing changes, so identity here means the source
                // is unchanged. A null result then makes callers return the source.
                memo.result = pixels == blood.pixels() && merged == blood.merged()
                    ? null
                    : new ModelBloodMesh.Pattern(pixels, merged);
            }
            memo.detailed = detailed;
            // The span is taken over the source lists, not the dried ones, so quads deposited
            // after dryAt still bound it.
            memo.until = Math.min(until(blood.pixels(), dryAt), until(blood.merged(), dryAt));
            memo.dryAt = dryAt;
            memo.look = look;
            return memo;
        }
    }

    /** When the dried look built at {@code dryAt} stops standing, over every quad of a source. */
    private static long until(List<ModelBloodMesh.Quad> quads, long dryAt) {
        // The next change is a quad's deposit, its next drying step, or its next fade step.
        long until = Long.MAX_VALUE;
        Look look = ModelBloodDrying.look;
        for (int i = 0; i < quads.size(); i++) {
            long at = quads.get(i).depositedAt();
            long next;
            if (at > dryAt) {
                next = at;
            } else if (look.dries()) {
                int step = step(dryAt, at);
                // This is the first tick of step + 1, rounded up. With dryTicks 1200 and step 3 it
                // is at + 600, where step() gives 4.
                next = step >= STEPS
                    ? Long.MAX_VALUE
                    : at + Math.floorDiv((step + 1) * look.dryTicks() + STEPS - 1L, STEPS);
            } else {
                int fade = faded(dryAt, at);
                // This is the first tick of fade level fade + 1. Fade 0 gives the end of drying,
                // where level 1 starts.
                next = fade >= FADE_STEPS
                    ? Long.MAX_VALUE
                    : at + look.dryTicks() + Math.floorDiv(
                        fade * look.fadeTicks() + FADE_STEPS - 1L,
                        FADE_STEPS
                    );
            }
            // A change not after dryAt leaves no stable span; 0 makes the memo match only its
            // exact dryAt.
            if (next <= dryAt) {
                return 0L;
            }
            until = Math.min(until, next);
        }
        return until;
    }

    /**
     * @return the looked quads and their rebuilt merge, or null when no quad
     *         changes.
     */
    static ModelBloodMesh.Pattern looked(List<ModelBloodMesh.Quad> pixels, long dryAt, boolean detailed) {
        // Only single-pixel quads mark a cell as held. On a repeated cell the larger strength is
        // kept.
        HashMap<Long, Integer> held = new HashMap<>(pixels.size() * 2);
        for (ModelBloodMesh.Quad q : pixels) {
            ModelBloodPattern.Cell c = q.cell();
            if (q.spanU() == 1 && q.spanV() == 1) {
                held.merge(cellKey(c.face(), c.u(), c.v()), q.strength(), Math::max);
            }
        }

        int[] edge = edges(pixels, held);
        Look look = ModelBloodDrying.look;
        ArrayList<ModelBloodMesh.Quad> out = new ArrayList<>(pixels.size());
        boolean changed = false;
        for (int i = 0; i < pixels.size(); i++) {
            ModelBloodMesh.Quad q = pixels.get(i);
            ModelBloodPattern.Cell c = q.cell();

            int thick = Math.round(BloodPigment.layers(q.strength()) * 136f);

            // Drying is stepped, so the result depends only on the drying step.
            float dry = look.dries()
                ? step(dryAt, q.depositedAt()) / (float) STEPS
                : 0f;
            int color = detailed
                ? BloodLook.look(q.color(), thick, edge[i], dry, c.u(), c.v(), c.face(), 1f)
                : q.color();

            // Fading never takes the strength below 1.
            int strength = BloodPigment.drawnStrength(q.strength());
            int fade = look.dries()
                ? 0
                : faded(dryAt, q.depositedAt());
            if (fade > 0) {
                // Example: strength 200 at fade 4 gives 150.
                strength = Math.max(1, Math.round(strength * (FADE_STEPS - fade) / (float) FADE_STEPS));
            }
            // Unchanged quads are reused as they are, so a null return below means the source can
            // be kept.
            if (color == q.color() && strength == q.strength()) {
                out.add(q);
            } else {
                changed = true;
                out.add(new ModelBloodMesh.Quad(c, q.spanU(), q.spanV(), color, strength, q.depositedAt()));
            }
        }
        if (!changed) {
            return null;
        }
        List<ModelBloodMesh.Quad> looked = List.copyOf(out);
        // The merge is rebuilt from the restyled pixels, since their colors and strengths may
        // differ from the source's merge.
        return new ModelBloodMesh.Pattern(looked, ModelBloodMesh.merge(looked));
    }

    private static long cellKey(int face, int u, int v) {
        // Face goes above bit 40, u in bits 20..39 and v in bits 0..19. Keys stay distinct only
        // while u and v are below 2^20, since the masks drop higher bits.
        return (long) face << 40 | (long) (u & 0xFFFFF) << 20 | (v & 0xFFFFF);
    }

    /**
     * Per pixel distance to the nearest bare pixel, via a bounded flood:
     * 1 at the rim, up to 4 inside.
     */
    private static int[] edges(List<ModelBloodMesh.Quad> pixels, Map<Long, Integer> held) {
        int[] edge = new int[pixels.size()];
        HashMap<Long, Integer> distance = new HashMap<>(held.size() * 2);
        ArrayDeque<long[]> queue = new ArrayDeque<>();
        for (int i = 0; i < pixels.size(); i++) {
            ModelBloodPattern.Cell c = pixels.get(i).cell();
            long key = cellKey(c.face(), c.u(), c.v());
            // A pixel with an in-bounds neighbour that is not held seeds the flood at 1.
            // containsKey keeps a repeated cell from seeding twice.
            if (!distance.containsKey(key)
                && (bare(held, c, -1, 0)
                    || bare(held, c, 1, 0)
                    || bare(held, c, 0, -1)
                    || bare(held, c, 0, 1))) {
                distance.put(key, 1);
                queue.add(new long[] {c.face(), c.u(), c.v(), c.width(), c.height()});
            }
        }
        while (!queue.isEmpty()) {
            long[] at = queue.poll();
            int face = (int) at[0];

            int u = (int) at[1];
            int v = (int) at[2];

            int width = (int) at[3];
            int height = (int) at[4];
            int next = distance.get(cellKey(face, u, v)) + 1;
            // Cells at distance 4 are not expanded, which bounds the flood.
            if (next > 4) {
                continue;
            }
            for (int k = 0; k < 4; k++) {
                int nu = u + (k == 0 ? -1 : (k == 1 ? 1 : 0));
                int nv = v + (k == 2 ? -1 : (k == 3 ? 1 : 0));
                if (nu < 0 || nv < 0 || nu >= width || nv >= height) {
                    continue;
                }
                long key = cellKey(face, nu, nv);
                if (held.containsKey(key) && !distance.containsKey(key)) {
                    distance.put(key, next);
                    queue.add(new long[] {face, nu, nv, width, height});
                }
            }
        }
        for (int i = 0; i < pixels.size(); i++) {
            ModelBloodPattern.Cell c = pixels.get(i).cell();
            // Pixels the flood never reached count as 4.
            edge[i] = distance.getOrDefault(cellKey(c.face(), c.u(), c.v()), 4);
        }
        return edge;
    }

    private static boolean bare(Map<Long, Integer> held, ModelBloodPattern.Cell c, int du, int dv) {
        int u = c.u() + du;

        int v = c.v() + dv;
        // Neighbours off the face count as covered, so a face border alone does not make a rim.
        if (u < 0 || v < 0 || u >= c.width() || v >= c.height()) {
            return false;
        }
        return !held.containsKey(cellKey(c.face(), u, v));
    }

    /**
     * Restamp a quad list at {@code dryAt}: quads deposited later are dropped,
     * fully faded quads are dropped when blood does not dry, and drying quads
     * get their dried color.
     */
    private static List<ModelBloodMesh.Quad> dry(List<ModelBloodMesh.Quad> quads, long dryAt) {
        // When nothing changes, the input list itself is returned.
        ArrayList<ModelBloodMesh.Quad> out = null;
        Look look = ModelBloodDrying.look;
        for (int i = 0; i < quads.size(); i++) {
            ModelBloodMesh.Quad q = quads.get(i);
            if (q.depositedAt() > dryAt) {
                if (out == null) {
                    // The copy is made on the first change only, so an unchanged list comes back
                    // as the same instance; memo() relies on that identity.
                    out = new ArrayList<>(quads);
                }
                // Dropped quads become null, which keeps indices aligned with quads until the
                // final pass.
                out.set(i, null);
            } else if (!look.dries()) {
                if (faded(dryAt, q.depositedAt()) >= FADE_STEPS) {
                    if (out == null) {
                        out = new ArrayList<>(quads);
                    }
                    out.set(i, null);
                }
            } else {
                int step = step(dryAt, q.depositedAt());
                if (step != 0) {
                    int color = DriedBlood.drying(q.color(), step / (float) STEPS);
                    if (color != q.color()) {
                        if (out == null) {
                            out = new ArrayList<>(quads);
                        }
                        out.set(i, new ModelBloodMesh.Quad(q.cell(), q.spanU(), q.spanV(), color, q.strength(), q.depositedAt()));
                    }
                }
            }
        }
        if (out == null) {
            return quads;
        }
        // List.copyOf rejects null elements, so the gaps are removed first.
        out.removeIf(Objects::isNull);
        return List.copyOf(out);
    }
}

/*
 * Turns blood stain marks into painted pixels on a model's cells, on top of an earlier result: lay
 * places the marks added since it, and carry first moves pixels to new cells. Both fill a Laying
 * holding the pixels, a mark code per pixel and lazily built lookups. place then walks the mark
 * indices, sending each run of consecutive marks sharing place, approach and time to wound, which
 * scores cells around an anchor, and then to runDown, and sending other marks to anywhere. A mark
 * landing on a cell of clearly different color mixes into it; runTogether later blends nearby
 * pixels of different colors.
 */
package dev.pridaria.flow.geometry;

import dev.pridaria.flow.util.WeakIdentityCache;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntToDoubleFunction;

/**
 * Lays blood stain marks onto the cells of a model surface: each blow is
 * placed around its nearest anchor cell, a share of its drops is flung a
 * little further out, fresh pixels may run down the surface, and marks of
 * clearly different colors that meet are mixed.
 */
public final class ModelWounds {
    /** Share of a blow's marks that is flung beyond the wound's core. */
    static final double FLUNG = 0.02;
    /** How far past the core's edge score flung drops may still land. */
    static final double FLUNG_REACH = 1.35;
    /** Distance, relative to the surface height, within which different colors run together. */
    static final double MIX_REACH = 0.14;
    /**
     * Largest fraction runTogether blends toward a neighbor's color, reached at zero distance and
     * falling linearly to nothing at the mix reach.
     */
    static final float MIX_MOST = 0.5F;
    /** Squared RGB distance within which two colors count as alike. */
    static final int ALIKE = 5184;
    /**
     * The code a pixel with an unknown mark (-1) gets once mixed; first turns it back into -1.
     */
    static final int MIXED_UNKNOWN = -2147483648;
    /**
     * Seed for the blotch and grain noise of every wound. Because it is fixed, a cell's noise
     * depends only on its position and index, not on the blow.
     */
    static final long FIELD = 7640891576956012809L;

    private ModelWounds() {}

    /**
     * An empty set handed to search in place of an occupied set, so every cell of the grid is open
     * to scoring.
     */
    private static final BitSet NONE = new BitSet();
    /** Flag on marks of pixels that ran down from a wound. */
    static final int RUN = 1073741824;

    public static boolean run(Laid laid, int p) {
        int[] ids = laid.marks();
        // True when pixel p's code, after any mixing is undone, carries the RUN flag; a p past the
        // code array counts as no run.
        return p < ids.length && first(ids[p]) >= RUN;
    }

    static int ranFrom(int first) {
        // Strips the RUN flag, e.g. RUN + 5 gives 5; codes below RUN, including -1 and mixed
        // codes, pass through unchanged.
        return first >= RUN ? first - RUN : first;
    }

    /** The painted pixels that did not run down from a wound. */
    public static List<ModelBloodPattern.Painted> wounds(Laid laid) {
        // Keeps the pixels in their original order in a new list.
        ArrayList<ModelBloodPattern.Painted> out = new ArrayList<>(laid.painted().size());
        for (int p = 0; p < laid.painted().size(); p++) {
            if (!run(laid, p)) {
                out.add(laid.painted().get(p));
            }
        }
        return out;
    }

    public static boolean alike(int a, int b) {
        // Squared distance over the red, green and blue bytes; bits above the low 24 are ignored.
        // Example: 0xFF0000 against 0xB70000 gives 72² = 5184 and is still alike, while 0xB60000
        // gives 73² and is not.
        int dr = (a >> 16 & 0xff) - (b >> 16 & 0xff);
        int dg = (a >> 8 & 0xff) - (b >> 8 & 0xff);
        int db = (a & 0xff) - (b & 0xff);
        return dr * dr + dg * dg + db * db <= ALIKE;
    }

    public static boolean mixed(int mark) {
        // Mixed codes are every value from -2 down, including Integer.MIN_VALUE for a mixed
        // unknown mark.
        return mark <= -2;
    }

    /** The mark a pixel was first laid from, whether or not it was mixed since. */
    public static int first(int mark) {
        // Undoes mixedMark: a code of -2 or less gives -2 - mark, and Integer.MIN_VALUE gives -1.
        // Example: mark 3 mixed is -5, and first(-5) is 3; unmixed codes come back as they are,
        // RUN flag included.
        return mark >= -1 ? mark : mark == Integer.MIN_VALUE ? -1 : -2 - mark;
    }

    private static int mixedMark(int mark) {
        // Folds a code below -1 so the first mark stays recoverable after mixing: 0 becomes -2, 3
        // becomes -5, -1 becomes Integer.MIN_VALUE. A code already mixed is returned as it is, so
        // mixing twice changes nothing.
        return mark >= 0 ? -2 - mark : mark == -1 ? Integer.MIN_VALUE : mark;
    }

    /** The color of the mark a pixel was first laid from, or the pixel's own color. */
    public static int own(Laid laid, int pixel) {
        // The RUN flag is stripped, so a run pixel reports the color of the wound mark it ran
        // from. An unknown code, a pixel past the code array or an id past the stains' mark list
        // falls back to the painted color.
        int id = pixel < laid.marks().length ? ranFrom(first(laid.marks()[pixel])) : -1;
        List<BloodStains.Mark> marks = laid.stains().marks();
        return id >= 0 && id < marks.size() ? marks.get(id).color()
                : laid.painted().get(pixel).color();
    }

    static int mixColor(int color, int strength, int other, int otherStrength) {
        // Per channel average of the two colors weighted by their strengths, rounded to nearest by
        // adding half the weight before the integer division. Example: red 200 at strength 3 with
        // red 100 at strength 1 gives (600 + 100 + 2) / 4 = 175. The strengths must not sum to
        // zero, or the division throws.
        int weight = strength + otherStrength;
        int half = weight / 2;
        int r = ((color >> 16 & 0xff) * strength + (other >> 16 & 0xff) * otherStrength + half) / weight;
        int g = ((color >> 8 & 0xff) * strength + (other >> 8 & 0xff) * otherStrength + half) / weight;
        int b = ((color & 0xff) * strength + (other & 0xff) * otherStrength + half) / weight;
        return r << 16 | g << 8 | b;
    }

    /** Per pixel the color below any mixing, or null when no pixel was mixed. */
    public static int[] layers(Laid laid) {
        List<ModelBloodPattern.Painted> painted = laid.painted();
        int[] ids = laid.marks();
        int count = Math.min(ids.length, painted.size());
        // A first pass only looks for a mixed pixel, so the common unmixed case allocates nothing.
        int at = 0;
        while (at < count && !mixed(ids[at])) {
            at++;
        }
        if (at == count) {
            return null;
        }
        int[] layers = new int[painted.size()];
        for (int i = 0; i < layers.length; i++) {
            // Mixed pixels get the color of their first mark through own; every other pixel,
            // including those past the code array, keeps its painted color.
            layers[i] = i < ids.length && mixed(ids[i]) ? own(laid, i) : painted.get(i).color();
        }
        return layers;
    }

    /**
     * Cell positions and normals by cell index; width scales a blow's place along x and z, height
     * scales it along y and sets the distance unit.
     */
    public interface Surface {
        double x(int cell);
        double y(int cell);
        double z(int cell);
        double nx(int cell);
        double ny(int cell);
        double nz(int cell);
        double width();
        double height();
        /** The cell a blow at this point and approach lands on, or -1 to search for the nearest one. */
        default int anchor(double x, double y, double z, int approach) {
            // Returning -1 makes wound try every cell and take the nearest in scaled distance,
            // with 0.3 added for cells facing away; an index outside the cells is handled the same
            // way.
            return -1;
        }
    }

    /** Painted pixels with, at the same index, the mark each was laid from. */
    public record Laid(BloodStains stains, BitSet occupied,
                       java.util.List<ModelBloodPattern.Painted> painted,
                       int[] marks) {

        public Laid(BloodStains stains, BitSet occupied,
                     java.util.List<ModelBloodPattern.Painted> painted) {
            // Every pixel gets the unknown code -1, so run, own and layers treat them as unmixed
            // and read their painted colors.
            this(stains, occupied, painted, unknown(painted.size()));
        }

        private static int[] unknown(int size) {
            int[] marks = new int[size];
            java.util.Arrays.fill(marks, -1);
            return marks;
        }
    }

    private static final class Scores {
        /**
         * One score array per laying, reused while the cell count stays the same. It is not
         * cleared, so entries a blow did not write still hold an earlier blow's scores.
         */
        private double[] values;

        double[] forCells(int count) {
            if (values == null || values.length != count) {
                values = new double[count];
            }
            return values;
        }
    }

    /**
     * Working state of one lay or carry. The pixel list and a parallel code list start as copies
     * of the earlier result and grow as marks are laid; taken and occupied start equal and are
     * both set whenever a pixel is added. A color box, a cache of barred sets and the cell tables
     * at and holds are built lazily, then kept current by paint, carried, runInto and show.
     */
    private static final class Laying {
        final List<ModelBloodPattern.Cell> cells;
        final BloodStains stains;
        final BitSet taken;
        final BitSet occupied;
        final List<ModelBloodPattern.Painted> painted;
        final IntArrayList marks;
        final Scores scores = new Scores();
        /**
         * Number of pixels carried over from the earlier result; pixel p was added in this laying
         * exactly when p is at least before.
         */
        final int before;
        /**
         * When given, the cell index of each earlier pixel, sparing known() a lookup by cell.
         */
        final int[] fromCells;
        /**
         * When given, the color each unmixed earlier pixel is compared by, in place of its mark's
         * color.
         */
        final int[] fromOwn;
        /**
         * Cell of each pixel added in this laying, so laidOn.getInt(p - before) is the cell of
         * pixel p.
         */
        final IntArrayList laidOn = new IntArrayList();
        /**
         * Whether the earlier pixels' colors are in the box; true from the start when there are
         * none, otherwise set by box() on first use.
         */
        private boolean boxed;
        /**
         * any stays false until the first color widens the box; the low and high fields are the
         * box's per channel bounds.
         */
        private boolean any;
        private int lowR;
        private int lowG;
        private int lowB;
        private int highR;
        private int highG;
        private int highB;
        /**
         * Per cell: the index of the pixel on it, or -1, and the color it holds for comparison;
         * both null until known() runs.
         */
        private int[] at;
        private int[] holds;
        /**
         * One-entry cache of mixes(): the last color asked and its answer, dropped whenever the
         * box grows.
         */
        private boolean asked;
        private boolean answer;
        private int askedColor;
        /**
         * Number of barred sets kept; once all slots are filled they are overwritten in turn.
         */
        private static final int BARS = 4;

        Laying(List<ModelBloodPattern.Cell> cells, BloodStains stains, Laid from, int[] fromCells, int[] fromOwn) {
            this.cells = cells;
            this.stains = stains;
            this.fromCells = fromCells;
            this.fromOwn = fromOwn;
            // The occupied set is cloned so laying never changes the earlier result's set, and
            // taken starts as a second copy of it.
            occupied = from == null ? new BitSet(cells.size()) : (BitSet) from.occupied().clone();
            taken = (BitSet) occupied.clone();
            painted = from == null ? new ArrayList<>() : new ArrayList<>(from.painted());
            marks = new IntArrayList(painted.size() + 16);
            if (from != null) {
                marks.addElements(0, from.marks());
            }
            before = painted.size();
            // With no earlier pixels the box counts as built, since there is nothing to fold in.
            boxed = before == 0;
        }

        private int holding(int p) {
            // Color a pixel is compared by: a mixed pixel's current painted color; an earlier
            // unmixed pixel's fromOwn entry when that array covers it; otherwise its mark's color
            // with RUN stripped, or the painted color when the code is unknown or past the stain
            // list.
            int id = p < marks.size() ? marks.getInt(p) : -1;
            if (ModelWounds.mixed(id)) {
                return painted.get(p).color();
            }
            if (p < before && fromOwn != null && p < fromOwn.length) {
                return fromOwn[p];
            }
            id = ModelWounds.ranFrom(id);
            List<BloodStains.Mark> all = stains.marks();
            return id >= 0 && id < all.size() ? all.get(id).color() : painted.get(p).color();
        }

        private void widen(int color) {
            // Grows the per channel color box to include a color. A color already inside returns
            // early, keeping the cached mixes() answer valid; any growth clears it.
            int r = color >> 16 & 0xff;
            int g = color >> 8 & 0xff;
            int b = color & 0xff;
            if (!any) {
                any = true;
                highR = r;
                lowR = r;
                highG = g;
                lowG = g;
                highB = b;
                lowB = b;
                asked = false;
                return;
            }
            if (r >= lowR && r <= highR && g >= lowG && g <= highG && b >= lowB && b <= highB) {
                return;
            }
            lowR = Math.min(lowR, r);
            lowG = Math.min(lowG, g);
            lowB = Math.min(lowB, b);
            highR = Math.max(highR, r);
            highG = Math.max(highG, g);
            highB = Math.max(highB, b);
            asked = false;
        }

        private void box() {
            // Folds every earlier pixel's color into the box, once; pixels added later are widened
            // as they are added.
            if (boxed) {
                return;
            }
            boxed = true;
            for (int p = 0; p < before; p++) {
                widen(holding(p));
            }
        }

        /** Whether a color may differ from some color already laid, judged by their bounding box. */
        boolean mixes(int color) {
            box();
            // With nothing laid there is nothing to mix with.
            if (!any) {
                return false;
            }
            if (asked && askedColor == color) {
                return answer;
            }
            int r = color >> 16 & 0xff;
            int g = color >> 8 & 0xff;
            int b = color & 0xff;
            // Farthest distance per channel from the color to the box, so the test is never below
            // the true distance to any laid color: false means the color is alike to all of them,
            // true only that it may not be. Example: a box of red 100 to 150 with one green and
            // blue, and a color with red 100, gives dr = 50 and 2500, so false.
            int dr = Math.max(Math.abs(r - lowR), Math.abs(r - highR));
            int dg = Math.max(Math.abs(g - lowG), Math.abs(g - highG));
            int db = Math.max(Math.abs(b - lowB), Math.abs(b - highB));
            asked = true;
            askedColor = color;
            return answer = dr * dr + dg * dg + db * db > ALIKE;
        }

        private void known() {
            // Builds at and holds once by mapping each pixel to its cell: pixels added here
            // through laidOn, earlier ones through fromCells, the layout's own index or a cached
            // cell map. The map is only fetched when earlier pixels need a lookup and no fromCells
            // was given.
            if (at != null) {
                return;
            }
            int n = cells.size();
            at = new int[n];
            Arrays.fill(at, -1);
            holds = new int[n];
            ModelBloodLayout layout = null;
            Map<ModelBloodPattern.Cell, Integer> index = null;
            if (fromCells == null && before > 0) {
                if (cells instanceof ModelBloodLayout model) {
                    layout = model;
                } else {
                    index = ModelWounds.cellIndex(cells);
                }
            }
            for (int p = 0; p < painted.size(); p++) {
                int c;
                if (p >= before) {
                    c = laidOn.getInt(p - before);
                } else if (fromCells != null) {
                    c = p < fromCells.length ? fromCells[p] : -1;
                } else if (layout != null) {
                    c = layout.indexOfCell(painted.get(p).cell());
                } else {
                    Integer known = index.get(painted.get(p).cell());
                    c = known == null ? -1 : known.intValue();
                }
                // The first pixel found on a cell wins; unknown cells, cells out of range and
                // cells not in taken are skipped.
                if (c >= 0 && c < n && at[c] < 0 && taken.get(c)) {
                    at[c] = p;
                    holds[c] = holding(p);
                }
            }
        }

        boolean unlike(int cell, int color) {
            // False for a cell with no known pixel, so an empty or unmapped cell never counts as
            // unlike.
            known();
            return at[cell] >= 0 && !ModelWounds.alike(holds[cell], color);
        }

        /** The taken cells minus those holding a color unlike this one; the last few answers are kept. */
        BitSet barred(int color) {
            known();
            for (int i = 0; i < barCount; i++) {
                if (barColors[i] == color) {
                    // Callers get a clone because spend sets bits in the set it is given.
                    return (BitSet) bars[i].clone();
                }
            }
            // Clears bits in a copy of taken's words. toLongArray covers up to the highest set
            // bit, so every c from the loop has its word, and 1L << c shifts by c mod 64, picking
            // c's bit in word c >> 6.
            long[] words = taken.toLongArray();
            for (int c = taken.nextSetBit(0); c >= 0; c = taken.nextSetBit(c + 1)) {
                if (at[c] >= 0 && !ModelWounds.alike(holds[c], color)) {
                    words[c >> 6] &= ~(1L << c);
                }
            }
            BitSet barred = BitSet.valueOf(words);
            int slot;
            // Empty slots are filled first, then overwritten round-robin.
            if (barCount < BARS) {
                slot = barCount++;
            } else {
                slot = nextBar++ % BARS;
            }
            barColors[slot] = color;
            bars[slot] = barred;
            return (BitSet) barred.clone();
        }

        /**
         * Cached barred sets and their colors; rebar keeps every cached set in step as cells
         * change, so a cache hit stays exact.
         */
        private final int[] barColors = new int[BARS];
        private final BitSet[] bars = new BitSet[BARS];
        private int barCount;
        private int nextBar;
        /**
         * grid belongs to gridOf; scannedOnce remembers the last non-skin surface asked for, so
         * its grid is only built on the second request.
         */
        private Grid grid;
        private Surface gridOf;
        private Surface scannedOnce;

        private void rebar(int cell) {
            // After a cell changes, sets its bit in each cached barred set unless it now holds a
            // color unlike that set's color; a taken cell with no known pixel stays set. Needs at
            // and holds built.
            for (int i = 0; i < barCount; i++) {
                bars[i].set(cell, at[cell] < 0 || ModelWounds.alike(holds[cell], barColors[i]));
            }
        }

        /** A grid for the surface; other than skins, only built once the same surface is asked for twice. */
        Grid grid(Surface surface) {
            // Identity comparison: a different surface object fetches or builds anew. Skin grids
            // come from the shared SKIN_GRIDS cache, built for the cell count of whichever laying
            // asked first.
            if (gridOf != surface) {
                if (surface instanceof SkinBlood.Skin) {
                    grid = ModelWounds.SKIN_GRIDS.computeIfAbsent(surface, skin -> new Grid(skin, cells.size()));
                } else {
                    if (scannedOnce != surface) {
                        scannedOnce = surface;
                        return null;
                    }
                    grid = new Grid(surface, cells.size());
                }
                gridOf = surface;
            }
            // A grid built for another cell count is not used, and the caller scans every cell
            // instead.
            return grid.count == cells.size() ? grid : null;
        }

        void paint(int cell, ModelBloodPattern.Cell where, BloodStains.Mark mark, int index) {
            // Adds a pixel on a free cell with the mark's color, strength and time, records its
            // code and cell, and keeps the box and, once built, the cell tables and barred sets
            // current.
            taken.set(cell);
            occupied.set(cell);
            painted.add(new ModelBloodPattern.Painted(where, mark.color(), mark.strength(), mark.depositedAt()));
            marks.add(index);
            laidOn.add(cell);
            widen(mark.color());
            if (at != null) {
                at[cell] = painted.size() - 1;
                holds[cell] = mark.color();
                rebar(cell);
            }
        }

        void carried(int cell, ModelBloodPattern.Painted pixel, int mark) {
            // Like paint but adds a given pixel and code; its comparison color comes from holding,
            // so a mixed carried pixel is compared by its shown color and others by their mark's
            // color.
            taken.set(cell);
            occupied.set(cell);
            painted.add(pixel);
            marks.add(mark);
            laidOn.add(cell);
            int p = painted.size() - 1;
            int color = holding(p);
            widen(color);
            if (at != null) {
                at[cell] = p;
                holds[cell] = color;
                rebar(cell);
            }
        }

        void runInto(int cell, BloodStains.Mark mark) {
            // Mixes a mark into the pixel on a taken cell, and runs only after known(): wound
            // passes taken itself to spend unless mixes() is true, when barred() has built the
            // tables, and anywhere asks unlike() first. The held color and the mark's are averaged
            // by strength, strength and time take the larger, and the code becomes mixed.
            int p = at[cell];
            ModelBloodPattern.Painted old = painted.get(p);
            int color = ModelWounds.mixColor(holds[cell], old.strength(), mark.color(), mark.strength());
            painted.set(p,
                    new ModelBloodPattern.Painted(old.cell(), color,
                    BloodPigment.thicker(Math.max(old.strength(), mark.strength())),
                    Math.max(old.depositedAt(), mark.depositedAt())));
            if (p < marks.size()) {
                marks.set(p, ModelWounds.mixedMark(marks.getInt(p)));
            }
            holds[cell] = color;
            // The blend lies channel by channel between the held color and the mark's, so widening
            // by the mark's color keeps the box covering it.
            widen(mark.color());
            rebar(cell);
        }

        void show(int cell, ModelBloodPattern.Painted shown) {
            // Gives the pixel on a cell a carried mixed pixel's color, strength and time, keeping
            // its cell; the code becomes mixed so the first mark stays recoverable. A cell with no
            // known pixel is left alone.
            known();
            int p = at[cell];
            if (p < 0) {
                return;
            }
            ModelBloodPattern.Painted old = painted.get(p);
            painted.set(p,
                    new ModelBloodPattern.Painted(old.cell(), shown.color(), shown.strength(), shown.depositedAt()));
            if (p < marks.size()) {
                marks.set(p, ModelWounds.mixedMark(marks.getInt(p)));
            }
            holds[cell] = shown.color();
            widen(shown.color());
            rebar(cell);
        }

        void freshen(int cell, int strength, long depositedAt) {
            // Raises a pixel's strength and time to the larger of each, keeping its color; when
            // neither rises the pixel record is not replaced.
            known();
            int p = at[cell];
            if (p < 0) {
                return;
            }
            ModelBloodPattern.Painted old = painted.get(p);
            int stronger = Math.max(old.strength(), strength);
            long newer = Math.max(old.depositedAt(), depositedAt);
            if (stronger == old.strength() && newer == old.depositedAt()) {
                return;
            }
            painted.set(p, new ModelBloodPattern.Painted(old.cell(), old.color(), stronger, newer));
        }

        void thicken(int cell, int strength, long depositedAt) {
            // For a mark on a cell counted as occupied: strength becomes BloodPigment.thicker of
            // the larger strength and time the later one, and the record is only replaced when
            // either changes.
            known();
            int p = at[cell];
            if (p < 0) {
                return;
            }
            ModelBloodPattern.Painted old = painted.get(p);
            int thicker = BloodPigment.thicker(Math.max(old.strength(), strength));
            long newer = Math.max(old.depositedAt(), depositedAt);
            if (thicker == old.strength() && newer == old.depositedAt()) {
                return;
            }
            painted.set(p, new ModelBloodPattern.Painted(old.cell(), old.color(), thicker, newer));
        }

        void lay(int cell, BloodStains.Mark mark, int index) {
            // A free cell gets a new pixel; a taken one has the mark mixed into its pixel.
            if (taken.get(cell)) {
                runInto(cell, mark);
            } else {
                paint(cell, cells.get(cell), mark, index);
            }
        }

        Laid done(BloodStains stains) {
            // The pixels are copied into an immutable list; the occupied set is handed over as is.
            return new Laid(stains, occupied, List.copyOf(painted), marks.toIntArray());
        }
    }

    public static Laid lay(List<ModelBloodPattern.Cell> cells, BloodStains stains, Surface surface, Laid from) {
        // Lays the marks added to stains since the earlier result, or all of them when from is
        // null.
        return lay(cells, stains, surface, from, null, null);
    }

    static Laid lay(List<ModelBloodPattern.Cell> cells, BloodStains stains, Surface surface, Laid from, int[] fromCells,
            int[] fromOwn) {
        // As above, with optional per earlier pixel cells and comparison colors.
        return lay(cells, stains, surface, from, fromCells, fromOwn, false);
    }

    /** Lays onto an item picture, where only item puddles are placed on the surface. */
    public static Laid layItem(List<ModelBloodPattern.Cell> cells, BloodStains stains, Surface picture, Laid from) {
        return lay(cells, stains, picture, from, null, null, true);
    }

    private static Laid lay(List<ModelBloodPattern.Cell> cells, BloodStains stains, Surface surface, Laid from,
            int[] fromCells, int[] fromOwn, boolean puddlesOnly) {
        Laying laying = new Laying(cells, stains, from, fromCells, fromOwn);
        // Only the marks added since the earlier laying are laid anew.
        int start = from == null ? 0 : from.stains().marks().size();
        // The new stains list is taken to extend the earlier one: with 10 earlier marks and 13
        // now, rest is {10, 11, 12}; a shorter list lays nothing.
        int[] rest = new int[Math.max(0, stains.marks().size() - start)];
        for (int i = 0; i < rest.length; i++) {
            rest[i] = start + i;
        }
        place(cells, stains, rest, surface, laying, puddlesOnly);
        return laying.done(stains);
    }

    /** Moves carried pixels onto the cells, then lays the marks listed in {@code again}. */
    public static Laid carry(List<ModelBloodPattern.Cell> cells, BloodStains stains,
                             Surface surface, Laid from,
                             List<Map.Entry<Integer, Moved>> carried, int[] again) {
        Laying laying = new Laying(cells, stains, from, null, null);
        int start = from == null ? 0 : from.stains().marks().size();
        // Each entry is a target cell index with the pixel and code moved there. On a cell the
        // earlier result occupies, a mixed pixel replaces the look there, an unmixed one from an
        // earlier mark only refreshes strength and time, and anything else is dropped. On a free
        // cell, pixels first laid from an earlier mark are dropped and the rest are added as they
        // are.
        for (Map.Entry<Integer, Moved> pixel : carried) {
            int cell = pixel.getKey().intValue();
            int mark = pixel.getValue().mark();
            if (laying.occupied.get(cell)) {
                ModelBloodPattern.Painted shown = pixel.getValue().painted();
                if (mixed(mark)) {
                    laying.show(cell, shown);
                    continue;
                }
                if (mark >= 0 && ranFrom(mark) < start) {
                    laying.freshen(cell, shown.strength(), shown.depositedAt());
                }
                continue;
            }
            int first = ranFrom(first(mark));
            if (first >= 0 && first < start) {
                continue;
            }
            laying.carried(cell, pixel.getValue().painted(), mark);
        }
        // The marks in again are placed by their stains indices as given, with no offset for
        // earlier marks.
        place(cells, stains, again, surface, laying, false);
        return laying.done(stains);
    }

    /**
     * A pixel and its mark code, moved to another cell by carry.
     */
    public record Moved(ModelBloodPattern.Painted painted, int mark) {}

    private static void place(List<ModelBloodPattern.Cell> cells, BloodStains stains, int[] which, Surface surface,
            Laying laying, boolean puddlesOnly) {
        List<BloodStains.Mark> marks = stains.marks();
        int i = 0;
        // Marks are taken in the order of which; i advances by a whole blow, a skipped run or one
        // mark per pass.
        while (i < which.length) {
            BloodStains.Mark mark = marks.get(which[i]);
            // A full surface only changes where a color differs from what is already there.
            if (laying.painted.size() >= cells.size() && !laying.mixes(mark.color())) {
                int color = mark.color();
                do {
                    // Nothing is laid while skipping, so the box and with it the mixes() answer
                    // stay the same, and the whole run of marks of this color is passed over at
                    // once.
                    i++;
                } while (i < which.length && marks.get(which[i]).color() == color);
                continue;
            }
            // Placed marks go to wound only with a surface, and on item pictures only item puddles
            // do; the rest take the anywhere path.
            if (mark.placed() && surface != null && (!puddlesOnly || BloodStains.itemPuddle(mark))) {
                // One blow: consecutive marks with the same place, approach and time.
                int end;
                // end starts at i, which always meets the test, so a blow holds at least one mark.
                // The last condition also needs consecutive stains indices: with which {4, 5, 6,
                // 9} and matching fields, the blow is 4 to 6 and 9 starts the next.
                for (end = i; end < which.length && marks.get(which[end]).place() == mark.place()
                        && marks.get(which[end]).approach() == mark.approach()
                        && marks.get(which[end]).depositedAt() == mark.depositedAt()
                        && which[end] == which[i] + (end - i); end++) {}
                ArrayList<BloodStains.Mark> blow = new ArrayList<>(end - i);
                for (int j = i; j < end; j++) {
                    blow.add(marks.get(which[j]));
                }
                // Pixel count before the wound, so runDown only extends the pixels this blow
                // added.
                int laid = laying.painted.size();
                wound(cells, blow, Arrays.copyOfRange(which, i, end), surface, laying);
                runDown(cells, surface, laying, laid);
                i = end;
                continue;
            }
            anywhere(cells, mark, which[i], laying);
            i++;
        }
    }

    private static void runDown(List<ModelBloodPattern.Cell> cells, Surface surface, Laying laying, int from) {
        // For each pixel added since from, ModelBloodRuns gives a run length and the cell below;
        // while that cell is free and upright, up to length run pixels are carried down. to is
        // fixed before the loop, so run pixels never start runs of their own.
        int to = laying.painted.size();
        if (to > from && surface != null && ModelBloodRuns.on) {
            ModelBloodRuns.Down down = ModelBloodRuns.down(cells);
            for (int p = from; p < to; p++) {
                int cell = laying.laidOn.getInt(p - laying.before);
                ModelBloodPattern.Painted pixel = laying.painted.get(p);
                int length = ModelBloodRuns.length(surface, cell, pixel);
                int next = length == 0 ? -1 : down.below(surface, cell);
                if (next >= 0 && !laying.taken.get(next)) {
                    // Run pixels point at their source's first mark with RUN set; an unknown
                    // source code is clamped to mark 0.
                    int mark = RUN | Math.max(0, first(laying.marks.getInt(p)));
                    for (int k = 1; k <= length && next >= 0 && !laying.taken.get(next)
                            && ModelBloodRuns.upright(surface, next); next = down.below(surface, next), k++) {
                        laying.carried(next, ModelBloodRuns.run(cells.get(next), pixel, k), mark);
                    }
                }
            }
        }
    }

    public static Laid runTogether(List<ModelBloodPattern.Cell> cells, Surface surface, Laid laid, int from) {
        // Blends with no earlier comparison colors.
        return runTogether(cells, surface, laid, from, null);
    }

    /** Blends each pixel from {@code from} on toward the nearest pixel of another color within reach. */
    static Laid runTogether(List<ModelBloodPattern.Cell> cells, Surface surface, Laid laid, int from, int[] fromOwn) {
        List<ModelBloodPattern.Painted> painted = laid.painted();
        int count = painted.size();
        if (surface != null && count >= 2 && from < count) {
            int[] own = new int[count];
            List<BloodStains.Mark> marks = laid.stains().marks();
            int[] ids = laid.marks();
            boolean other = false;
            // own holds the color each pixel is compared and blended by: its first mark's color,
            // else for a mixed pixel its fromOwn entry when given, else its painted color. If all
            // match, nothing can blend and the input is returned.
            for (int i = 0; i < count; i++) {
                int mark = i < ids.length ? ids[i] : -1;
                int id = ranFrom(first(mark));
                own[i] = id >= 0 && id < marks.size() ? marks.get(id).color()
                        : mixed(mark) && fromOwn != null && i < fromOwn.length ? fromOwn[i] : painted.get(i).color();
                other |= own[i] != own[0];
            }
            if (!other) {
                return laid;
            }
            // Reach scales with surface height: height 1.8 gives 0.14, and heights below 0.1 count
            // as 0.1.
            double scale = Math.max(0.1, surface.height()) / 1.8;
            double reach = MIX_REACH * scale;
            double reach2 = reach * reach;
            double[] x = new double[count];
            double[] y = new double[count];
            double[] z = new double[count];
            boolean[] placed = new boolean[count];
            ModelBloodLayout layout = cells instanceof ModelBloodLayout model ? model : null;
            Map<ModelBloodPattern.Cell, Integer> index = layout == null ? cellIndex(cells) : null;
            // Pixel 0 has no earlier pixel to blend toward, so blending starts at 1.
            int start = Math.max(1, from);
            // Bounds of the pixels being blended, widened by reach below; earlier pixels outside
            // them can never be within reach and are left out of the hash.
            double minX = Double.MAX_VALUE;
            double minY = Double.MAX_VALUE;
            double minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE;
            double maxY = -Double.MAX_VALUE;
            double maxZ = -Double.MAX_VALUE;
            for (int i = 0; i < count; i++) {
                ModelBloodPattern.Cell cell = painted.get(i).cell();
                int c;
                if (layout != null) {
                    c = layout.indexOfCell(cell);
                } else {
                    Integer known = index.get(cell);
                    c = known == null ? -1 : known.intValue();
                }
                if (c >= 0) {
                    x[i] = surface.x(c);
                    y[i] = surface.y(c);
                    z[i] = surface.z(c);
                    placed[i] = true;
                    if (i >= start) {
                        minX = Math.min(minX, x[i]);
                        minY = Math.min(minY, y[i]);
                        minZ = Math.min(minZ, z[i]);
                        maxX = Math.max(maxX, x[i]);
                        maxY = Math.max(maxY, y[i]);
                        maxZ = Math.max(maxZ, z[i]);
                    }
                }
            }
            minX -= reach;
            minY -= reach;
            minZ -= reach;
            maxX += reach;
            maxY += reach;
            maxZ += reach;
            // Hashed cubes of side reach, each a linked list of pixels through next[].
            Long2IntOpenHashMap head = new Long2IntOpenHashMap();
            head.defaultReturnValue(-1);
            int[] next = new int[count];
            List<ModelBloodPattern.Painted> mixed = null;
            // Pixels are hashed after their own search, so each blends only toward a lower-index
            // pixel. With cubes of side reach, every pixel within reach lies in the 27 cubes
            // around its own.
            for (int j = 0; j < count; j++) {
                if (placed[j] && (j >= start || !(x[j] < minX) && !(x[j] > maxX) && !(y[j] < minY) && !(y[j] > maxY)
                        && !(z[j] < minZ) && !(z[j] > maxZ))) {
                    long gx = (long) Math.floor(x[j] / reach);
                    long gy = (long) Math.floor(y[j] / reach);
                    long gz = (long) Math.floor(z[j] / reach);
                    // Mixed pixels are hashed but not blended again.
                    if (j >= start && (j >= ids.length || !mixed(ids[j]))) {
                        double nearest = reach2;
                        int with = -1;
                        for (long dx = -1L; dx <= 1L; dx++) {
                            for (long dy = -1L; dy <= 1L; dy++) {
                                for (long dz = -1L; dz <= 1L; dz++) {
                                    for (int i = head.get(cube(gx + dx, gy + dy, gz + dz)); i >= 0; i = next[i]) {
                                        // Only a different own color counts; equal distances go to
                                        // the lower index.
                                        if (own[i] != own[j]) {
                                            double ex = x[i] - x[j];
                                            double ey = y[i] - y[j];
                                            double ez = z[i] - z[j];
                                            double d2 = ex * ex + ey * ey + ez * ez;
                                            // nearest starts at reach², and an equal distance only
                                            // wins against a pixel already found, so a pixel
                                            // exactly at reach does not blend.
                                            if (d2 < nearest || d2 == nearest && with >= 0 && i < with) {
                                                nearest = d2;
                                                with = i;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        ModelBloodPattern.Painted pixel = painted.get(j);
                        // The fraction falls linearly from MIX_MOST at zero distance: at half the
                        // reach it is 0.25. Blending starts from own colors, so a pixel with
                        // nobody in reach goes back to its own color.
                        int color = with < 0 ? own[j]
                                : StainMix.blend(own[j], own[with],
                                        (float) (MIX_MOST * (1.0 - Math.sqrt(nearest) / reach)));
                        if (color != pixel.color()) {
                            // The list is copied only on the first change; codes are kept, so
                            // blended pixels are not marked mixed.
                            if (mixed == null) {
                                mixed = new ArrayList<>(painted);
                            }
                            mixed.set(j,
                                    new ModelBloodPattern.Painted(pixel.cell(), color, pixel.strength(),
                                    pixel.depositedAt()));
                        }
                    }
                    long key = cube(gx, gy, gz);
                    next[j] = head.get(key);
                    head.put(key, j);
                }
            }
            return mixed == null ? laid : new Laid(laid.stains(), laid.occupied(), List.copyOf(mixed), laid.marks());
        }
        return laid;
    }

    private static long cube(long x, long y, long z) {
        // Packs the low 21 bits of each cube coordinate into one key; cubes whose coordinates
        // differ by multiples of 2^21 share a key, which only adds candidates, since distances are
        // checked.
        return (x & 0x1fffffL) << 42 | (y & 0x1fffffL) << 21 | z & 0x1fffffL;
    }

    /**
     * Cell-to-index maps, cached per cell list.
     */
    private static final WeakIdentityCache<List<ModelBloodPattern.Cell>, Map<ModelBloodPattern.Cell, Integer>> CELL_INDEX = new WeakIdentityCache<>();
    /** Surfaces with at least this many cells are searched through a grid. */
    static final int SEARCHED = 512;

    private static Map<ModelBloodPattern.Cell, Integer> cellIndex(List<ModelBloodPattern.Cell> cells) {
        // Maps each cell to its first index, so a repeated cell keeps the lower one. The map is
        // cached for the list, so the list must not change afterwards.
        return CELL_INDEX.computeIfAbsent(cells, list -> {
            HashMap<ModelBloodPattern.Cell, Integer> made = new HashMap<>(list.size() * 2);
            for (int c = 0; c < list.size(); c++) {
                made.putIfAbsent(list.get(c), c);
            }
            return made;
        });
    }

    /** Lays an unplaced mark on the first free cell from a seeded start. */
    private static void anywhere(List<ModelBloodPattern.Cell> cells, BloodStains.Mark mark, int index, Laying laying) {
        BitSet taken = laying.taken;
        // The start is the mark's seed, mixed, taken as unsigned modulo the cell count, so it is
        // always in range; an empty cell list makes the remainder throw. Example: a mixed seed of
        // 1005 with 100 cells starts at 5.
        int start = (int) Long.remainderUnsigned(mix(mark.seed()), cells.size());
        // A taken start holding a clearly different color takes the mark as a mix rather than
        // passing it on; mixes() is asked first, so the cell tables are only built when it may
        // matter.
        if (taken.get(start) && laying.mixes(mark.color()) && laying.unlike(start, mark.color())) {
            laying.runInto(start, mark);
            return;
        }
        // Otherwise the first free cell at or after start, wrapping to the front: with 100 cells,
        // start 97 and 97 to 99 taken, the search goes on from 0. A full surface lays nothing.
        int slot = taken.nextClearBit(start);
        if (slot >= cells.size()) {
            slot = taken.nextClearBit(0);
        }
        if (slot >= cells.size()) {
            return;
        }
        laying.paint(slot, cells.get(slot), mark, index);
    }

    /**
     * Lays one blow: its core marks go in order to the lowest-scoring cells around an anchor, its
     * flung marks to a seeded draw of cells scored a little past the core's edge. A cell's score
     * is its slanted distance from the anchor, plus a penalty for facing away from the blow, times
     * blotch noise shared by nearby cells and per-cell grain.
     */
    private static void wound(List<ModelBloodPattern.Cell> cells, List<BloodStains.Mark> blow, int[] ids,
            Surface surface, Laying laying) {
        BitSet taken = laying.taken;
        int color = blow.get(0).color();
        // When the color may differ from something laid, a copy of taken with unlike cells cleared
        // lets marks mix into those cells while alike ones only thicken; otherwise every taken
        // cell thickens.
        BitSet occupied = laying.mixes(color) ? laying.barred(color) : taken;
        int place = blow.get(0).place();
        double px = BloodStains.placeX(place);
        double py = BloodStains.placeY(place);
        double pz = BloodStains.placeZ(place);
        // Place fractions scale by width along x and z and by height along y.
        double hx = px * surface.width();
        double hy = py * surface.height();
        double hz = pz * surface.width();
        // Without an approach the blow faces out of the side, bottom or top it was placed near.
        double ox = 0.0;
        double oy = 0.0;
        double oz = 0.0;
        // Example: px 0.4, pz -0.1 faces along +x; px 0.1, pz 0.1 with py 0.05 faces down; a place
        // in the middle band gets no direction.
        if (Math.max(Math.abs(px), Math.abs(pz)) >= 0.3) {
            if (Math.abs(px) >= Math.abs(pz)) {
                ox = Math.signum(px);
            } else {
                oz = Math.signum(pz);
            }
        } else if (py <= 0.08) {
            oy = -1.0;
        } else if (py >= 0.92) {
            oy = 1.0;
        }
        int approach = blow.get(0).approach();
        // An approach of 0x40000000 is handled like none.
        if (approach == 0x40000000) {
            approach = 0;
        }
        // A given approach replaces the placed direction and is scaled to unit length unless it is
        // nearly zero.
        if (approach != 0) {
            ox = ImpactDirection.x(approach);
            oy = ImpactDirection.y(approach);
            oz = ImpactDirection.z(approach);
            double length = Math.sqrt(ox * ox + oy * oy + oz * oz);
            if (length > 1e-09) {
                ox /= length;
                oy /= length;
                oz /= length;
            }
        }
        long seed = FIELD;
        int all = cells.size();
        int flung = flung(blow);
        // core is what the flung share leaves, capped at the cell count.
        int core = Math.min(all, blow.size() - flung);
        double[] score = laying.scores.forCells(cells.size());
        Closest closest = new Closest(core, score);
        // Distances are measured in units of height / 1.8, with heights below 0.1 counted as 0.1.
        double scale = Math.max(0.1, surface.height()) / 1.8;
        // The surface may name the anchor; otherwise every cell is tried and the nearest in scaled
        // distance wins, with 0.3 added for cells facing away and the first cell winning ties.
        int anchor = surface.anchor(hx, hy, hz, approach);
        double nearest = Double.POSITIVE_INFINITY;
        if (anchor < 0 || anchor >= cells.size()) {
            anchor = -1;
            for (int c = 0; c < cells.size(); c++) {
                double dx = (surface.x(c) - hx) / scale;
                double dy = (surface.y(c) - hy) / scale;
                double dz = (surface.z(c) - hz) / scale;
                double facing = surface.nx(c) * ox + surface.ny(c) * oy + surface.nz(c) * oz;
                double candidate = Math.sqrt(dx * dx + dy * dy + dz * dz) + (facing < 0.0 ? 0.3 : 0.0);
                if (candidate < nearest) {
                    nearest = candidate;
                    anchor = c;
                }
            }
        }
        // With no cells there is no anchor and nothing is laid.
        if (anchor < 0) {
            return;
        }
        // Only a blow with an approach is stretched; placed directions keep round wounds.
        Slant slant = approach != 0 ? Slant.of(surface, anchor, ox, oy, oz) : Slant.ROUND;
        // Stable surfaces have the anchor read once, are pruned by the heap's bound and may use a
        // grid; others have the anchor read again for every cell and every cell scored.
        boolean snapshot = stable(surface);
        double anchorX = snapshot ? surface.x(anchor) : 0.0;
        double anchorY = snapshot ? surface.y(anchor) : 0.0;
        double anchorZ = snapshot ? surface.z(anchor) : 0.0;
        // A grid is only tried for stable surfaces with at least SEARCHED cells and a finite
        // anchor, and laying.grid can still refuse it.
        Grid grid = snapshot && all >= SEARCHED && Double.isFinite(anchorX) && Double.isFinite(anchorY)
                && Double.isFinite(anchorZ) ? laying.grid(surface) : null;
        BitSet seen = null;
        if (grid != null) {
            // search scores only the cells in boxes that may beat the kept ones and returns the
            // set it scored, which then limits the flung candidates.
            seen = search(grid, surface, NONE, anchorX, anchorY, anchorZ, scale, ox, oy, oz, slant, seed, flung, score,
                    closest);
        } else {
            for (int c = 0; c < all; c++) {
                double x = surface.x(c);
                double dx = (x - (snapshot ? anchorX : surface.x(anchor))) / scale;
                double y = surface.y(c);
                double dy = (y - (snapshot ? anchorY : surface.y(anchor))) / scale;
                double z = surface.z(c);
                double dz = (z - (snapshot ? anchorZ : surface.z(anchor))) / scale;
                double distance = slant.distance(dx, dy, dz);
                double facing = surface.nx(c) * ox + surface.ny(c) * oy + surface.nz(c) * oz;
                double away = ox == 0.0 && oy == 0.0 && oz == 0.0 ? 0.0 : facing < 0.0 ? 0.3 : (1.0 - facing) * 0.06;
                double base = distance + away;
                // A cell whose least possible score already loses to the kept cells, allowing for
                // flung ones, scores infinity and is not offered.
                if (snapshot && closest.rejects(scoreLowerBound(base), flung > 0)) {
                    score[c] = Double.POSITIVE_INFINITY;
                } else {
                    // blotch runs from 0.94 to 1.06 and is the same for all cells in one cube of a
                    // tenth of the scale; grain runs from 0.98 to 1.02 per cell. Both are fixed by
                    // the shared seed.
                    double blotch = 0.94 + 0.12 * unit(mix(seed ^ mix((long) Math.floor((snapshot ? x : surface.x(c))
                            / scale * 10.0) * 73856093L
                            ^ (long) Math.floor((snapshot ? y : surface.y(c)) / scale * 10.0) * 19349663L
                            ^ (long) Math.floor((snapshot ? z : surface.z(c)) / scale * 10.0) * 83492791L)));
                    double grain = 0.98 + 0.04 * unit(mix(seed + c * -7046029254386353131L));
                    score[c] = base * blotch * grain;
                    closest.offer(c);
                }
            }
        }
        // Lowest scores first, ties in ascending cell order.
        int[] order = closest.sorted();
        BitSet wound = new BitSet(all);
        // Core mark j goes to the j-th best cell; wound tracks these cells so flung marks land
        // elsewhere.
        for (int j = 0; j < core && j < order.length; j++) {
            int c = order[j];
            wound.set(c);
            spend(c, blow.get(j), ids[j], occupied, taken, laying);
        }
        // With an empty core, order is empty and nothing is flung.
        if (flung != 0 && core < all && order.length != 0) {
            // edge is the score of the last core cell; flung candidates lie outside the core with
            // scores up to edge × 1.35 + 0.05.
            double edge = score[order[core - 1 < 0 ? 0 : core - 1]];
            int[] beyond = seen == null ? flungCandidates(score, wound, edge)
                    : flungCandidates(score, wound, edge, seen, seen.cardinality() < all);
            // A slanted blow flings ahead of the anchor when any candidate lies there.
            beyond = slant.ahead(beyond, surface, snapshot ? anchorX : surface.x(anchor),
                    snapshot ? anchorY : surface.y(anchor), snapshot ? anchorZ : surface.z(anchor));
            long[] drawn = flungOrder(blow.get(0).seed(), beyond, score, edge);
            for (int j = 0; j < flung && j < drawn.length; j++) {
                // The low 24 bits of a draw are the candidate's position in beyond; flung mark j
                // takes stains index ids[core + j].
                spend(beyond[(int) (drawn[j] & 0xffffffL)], blow.get(core + j), ids[core + j], occupied, taken, laying);
            }
        }
    }

    /** How many of a blow's marks are flung: the whole share, plus one with the fractional chance. */
    static int flung(List<BloodStains.Mark> blow) {
        // Example: 120 marks give a share of 2.4, so 2, or 3 with chance 0.4 from the first mark's
        // seed; 30 marks give 0, or 1 with chance 0.6.
        double share = blow.size() * FLUNG;
        int whole = (int) Math.floor(share);
        return whole + (unit(mix(blow.get(0).seed() ^ 0x5851f42d4c957f2dL)) < share - whole ? 1 : 0);
    }

    /** Seeded draw order of the flung candidates, nearer ones first more often; the index is in the low 24 bits. */
    static long[] flungOrder(long seed, int[] beyond, double[] score, double edge) {
        // near is 1 at the edge and falls to 0.05 toward the cut. Each candidate draws an
        // exponential time divided by near³, so sorting by time picks without replacement with
        // chances weighted by near³: a candidate at near 1 weighs 8 times one at 0.5.
        double cut = edge * FLUNG_REACH + 0.05;
        double span = Math.max(1e-09, cut - edge);
        long[] drawn = new long[beyond.length];
        for (int i = 0; i < beyond.length; i++) {
            double near = Math.max(0.05, Math.min(1.0, (cut - score[beyond[i]]) / span));
            // unit stays below 1, so the logarithm is finite, and the 0.05 floor on near keeps the
            // divisor above zero.
            double race = -Math.log(1.0 - unit(mix(seed ^ beyond[i] * -4417276706812531889L))) / (near * near * near);
            // The time is scaled by 2^20 and capped at 2^38, so shifted by 24 it stays below 2^62
            // and positive; the position i must fit in 24 bits.
            drawn[i] = (long) Math.min(race * 1.048576E06, 2.74877906944E11) << 24 | i;
        }
        Arrays.sort(drawn);
        return drawn;
    }

    private static void spend(int cell, BloodStains.Mark mark, int index, BitSet occupied, BitSet taken, Laying laying) {
        // Cells in occupied thicken; others get the mark laid, painted when free or mixed when
        // taken. When occupied is a barred copy, the cell is set in it so later marks of the same
        // blow on that cell thicken rather than mix again; taken itself is set by lay.
        if (occupied.get(cell)) {
            laying.thicken(cell, mark.strength(), mark.depositedAt());
            return;
        }
        laying.lay(cell, mark, index);
        if (occupied != taken) {
            occupied.set(cell);
        }
    }

    static boolean stable(Surface surface) {
        // Only model blood surfaces and skins count as stable.
        return surface instanceof ModelBloodSurface || surface instanceof SkinBlood.Skin;
    }

    /**
     * Grids for skin surfaces, shared across layings.
     */
    private static final WeakIdentityCache<Surface, Grid> SKIN_GRIDS = new WeakIdentityCache<>();

    /** Cells bucketed into boxes, with the bounds of each filled box; cells with bad positions or normals lie apart. */
    static final class Grid {
        /**
         * count is the cell count the grid was built for. The cells of box b sit in cells from
         * start[b] to start[b + 1]; holding maps a box to its slot in bounds, six values per
         * filled box, or to -1 when empty.
         */
        final int count;
        final int nx;
        final int ny;
        final int nz;
        final double originX;
        final double originY;
        final double originZ;
        final double size;
        /**
         * Longest valid normal length, used by search to bound the facing term.
         */
        final double normal;
        final int[] start;
        final int[] cells;
        final int[] apart;
        final int[] holding;
        final double[] bounds;

        Grid(Surface surface, int count) {
            this.count = count;
            BitSet outside = new BitSet(count);
            double minX = Double.POSITIVE_INFINITY;
            double minY = minX;
            double minZ = minX;
            double maxX = Double.NEGATIVE_INFINITY;
            double maxY = maxX;
            double maxZ = maxX;
            double longest = 0.0;
            int inside = 0;
            for (int c = 0; c < count; c++) {
                double x = surface.x(c);
                double y = surface.y(c);
                double z = surface.z(c);
                double a = surface.nx(c);
                double b = surface.ny(c);
                double d = surface.nz(c);
                double length = Math.sqrt(a * a + b * b + d * d);
                // A cell is valid with a finite position and a normal no longer than 1.000001;
                // others go to apart and are always scored directly.
                if (Double.isFinite(x) && Double.isFinite(y) && Double.isFinite(z) && length <= 1.000001) {
                    inside++;
                    longest = Math.max(longest, length);
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    minZ = Math.min(minZ, z);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                    maxZ = Math.max(maxZ, z);
                } else {
                    outside.set(c);
                }
            }
            normal = longest;
            apart = outside.stream().toArray();
            // Boxes along the longest side aim at about four valid cells per box of a cube: 4000
            // cells give cbrt(1000) = 10, so size is the longest extent over 10.
            int along = Math.max(1, (int) Math.ceil(Math.cbrt(inside / 4.0)));
            double extent = inside == 0 ? 0.0 : Math.max(maxX - minX, Math.max(maxY - minY, maxZ - minZ));
            // A zero extent, or no valid cells, falls back to size 1 and one box per axis.
            size = extent > 0.0 ? extent / along : 1.0;
            originX = inside == 0 ? 0.0 : minX;
            originY = inside == 0 ? 0.0 : minY;
            originZ = inside == 0 ? 0.0 : minZ;
            nx = boxes(maxX - minX, along);
            ny = boxes(maxY - minY, along);
            nz = boxes(maxZ - minZ, along);
            int total = nx * ny * nz;
            int[] box = new int[count];
            start = new int[total + 1];
            for (int c = 0; c < count; c++) {
                if (outside.get(c)) {
                    box[c] = -1;
                } else {
                    box[c] = (index(surface.x(c), originX, nx) * ny + index(surface.y(c), originY, ny)) * nz
                            + index(surface.z(c), originZ, nz);
                    // Counts each box's cells one slot ahead, so the prefix sums below leave
                    // start[b] as box b's first slot.
                    start[box[c] + 1]++;
                }
            }
            for (int b = 0; b < total; b++) {
                start[b + 1] += start[b];
            }
            cells = new int[inside];
            // fill walks each box's slots while cells are placed in index order, so a box's cells
            // stay ascending.
            int[] fill = Arrays.copyOf(start, total);
            for (int c = 0; c < count; c++) {
                if (box[c] >= 0) {
                    cells[fill[box[c]]++] = c;
                }
            }
            holding = new int[total];
            int held = 0;
            for (int b = 0; b < total; b++) {
                // Filled boxes get consecutive slots in bounds.
                holding[b] = start[b] == start[b + 1] ? -1 : held++;
            }
            bounds = new double[held * 6];
            for (int b = 0; b < total; b++) {
                if (holding[b] >= 0) {
                    int at = holding[b] * 6;
                    // Bounds start inverted so the first cell sets them.
                    bounds[at] = bounds[at + 1] = bounds[at + 2] = Double.POSITIVE_INFINITY;
                    bounds[at + 3] = bounds[at + 4] = bounds[at + 5] = Double.NEGATIVE_INFINITY;
                    for (int i = start[b]; i < start[b + 1]; i++) {
                        int c = cells[i];
                        double x = surface.x(c);
                        double y = surface.y(c);
                        double z = surface.z(c);
                        bounds[at] = Math.min(bounds[at], x);
                        bounds[at + 1] = Math.min(bounds[at + 1], y);
                        bounds[at + 2] = Math.min(bounds[at + 2], z);
                        bounds[at + 3] = Math.max(bounds[at + 3], x);
                        bounds[at + 4] = Math.max(bounds[at + 4], y);
                        bounds[at + 5] = Math.max(bounds[at + 5], z);
                    }
                }
            }
        }

        private int boxes(double extent, int along) {
            // At most along + 1 boxes per axis; an axis of zero extent gets one box.
            return extent > 0.0 ? Math.min(along + 1, (int) Math.floor(extent / size) + 1) : 1;
        }

        int index(double at, double origin, int boxes) {
            // Box index of a coordinate, clamped into the grid, so points beyond it, such as an
            // anchor off the grid, fall into the edge boxes.
            int i = (int) Math.floor((at - origin) / size);
            return i < 0 ? 0 : Math.min(boxes - 1, i);
        }
    }

    /** Scores cells in rings of boxes around the anchor until no further box can beat the closest kept. */
    private static BitSet search(Grid grid, Surface surface, BitSet occupied, double anchorX, double anchorY,
            double anchorZ, double scale, double ox, double oy, double oz, Slant slant, long seed, int flung,
            double[] score, Closest closest) {
        // seen records every cell scored here, for limiting the flung candidates.
        BitSet seen = new BitSet(grid.count);
        // Cells with bad positions or normals are in no box, so they are scored first without a
        // bound.
        for (int c : grid.apart) {
            if (!occupied.get(c)) {
                scoreCell(surface, c, anchorX, anchorY, anchorZ, scale, ox, oy, oz, slant, seed, flung, score, closest);
                seen.set(c);
            }
        }
        // shrink and least keep the bounds below true scores: the slant shortens a distance by at
        // most shrink times, and least is the most negative facing term the longest normal allows,
        // since facing is at most normal × |o| and a facing below zero adds 0.3 instead.
        double shrink = slant.shrink();
        double least = ox == 0.0 && oy == 0.0 && oz == 0.0 ? 0.0
                : Math.min(0.0, (1.0 - grid.normal * Math.sqrt(ox * ox + oy * oy + oz * oz) * 1.000000001) * 0.06)
                - 1e-12;
        int ax = grid.index(anchorX, grid.originX, grid.nx);
        int ay = grid.index(anchorY, grid.originY, grid.ny);
        int az = grid.index(anchorZ, grid.originZ, grid.nz);
        int rings = Math.max(grid.nx, Math.max(grid.ny, grid.nz));
        boolean far = flung > 0;
        // Ring r holds the boxes at Chebyshev distance r from the anchor's box, whose cells lie at
        // least (r - 1) box sizes from the anchor. Rings 0 and 1 always run, and the search stops
        // once that distance can no longer beat the kept cells; small factors shave the bound
        // against rounding.
        for (int r = 0; r <= rings && (r <= 1
                || !closest.rejects(scoreLowerBound((r - 1) * grid.size * 0.999999999 / scale * shrink + least), far)); r++) {
            for (int i = Math.max(0, ax - r); i <= Math.min(grid.nx - 1, ax + r); i++) {
                boolean rim = i == ax - r || i == ax + r;
                for (int j = Math.max(0, ay - r); j <= Math.min(grid.ny - 1, ay + r); j++) {
                    // On the shell every k is new; inside it, the step of 2r visits only az - r
                    // and az + r. For r = 0 rim is true, so the step is 1 and the anchor's box is
                    // visited once.
                    boolean edge = rim || j == ay - r || j == ay + r;
                    // Inside the ring's shell only the two boxes at its z ends are new.
                    for (int k = az - r; k <= az + r; k += edge ? 1 : 2 * r) {
                        if (k >= 0 && k < grid.nz) {
                            int b = (i * grid.ny + j) * grid.nz + k;
                            int held = grid.holding[b];
                            if (held >= 0) {
                                int at = held * 6;
                                // Gap from the anchor to the box's actual bounds, zero when
                                // inside; a box that cannot beat the kept cells is skipped whole.
                                double gx = Math.max(0.0,
                                        Math.max(grid.bounds[at] - anchorX, anchorX - grid.bounds[at + 3])) / scale;
                                double gy = Math.max(0.0,
                                        Math.max(grid.bounds[at + 1] - anchorY, anchorY - grid.bounds[at + 4])) / scale;
                                double gz = Math.max(0.0,
                                        Math.max(grid.bounds[at + 2] - anchorZ, anchorZ - grid.bounds[at + 5])) / scale;
                                if (!closest.rejects(scoreLowerBound(Math.sqrt(gx * gx + gy * gy + gz * gz) * shrink
                                        + least), far)) {
                                    for (int p = grid.start[b]; p < grid.start[b + 1]; p++) {
                                        int c = grid.cells[p];
                                        if (!occupied.get(c)) {
                                            scoreCell(surface, c, anchorX, anchorY, anchorZ, scale, ox, oy, oz, slant,
                                                    seed, flung, score, closest);
                                            seen.set(c);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return seen;
    }

    private static void scoreCell(Surface surface, int c, double anchorX, double anchorY, double anchorZ, double scale,
            double ox, double oy, double oz, Slant slant, long seed, int flung, double[] score, Closest closest) {
        // Scores one cell as wound's full scan does, with the anchor read once; a cell that cannot
        // beat the kept cells scores infinity and is not offered, so it fails the flung cut too.
        double x = surface.x(c);
        double dx = (x - anchorX) / scale;
        double y = surface.y(c);
        double dy = (y - anchorY) / scale;
        double z = surface.z(c);
        double dz = (z - anchorZ) / scale;
        double distance = slant.distance(dx, dy, dz);
        double facing = surface.nx(c) * ox + surface.ny(c) * oy + surface.nz(c) * oz;
        double away = ox == 0.0 && oy == 0.0 && oz == 0.0 ? 0.0 : facing < 0.0 ? 0.3 : (1.0 - facing) * 0.06;
        double base = distance + away;
        if (closest.rejects(scoreLowerBound(base), flung > 0)) {
            score[c] = Double.POSITIVE_INFINITY;
            return;
        }
        double blotch = 0.94 + 0.12 * unit(mix(seed ^ mix((long) Math.floor(x / scale * 10.0) * 73856093L
                ^ (long) Math.floor(y / scale * 10.0) * 19349663L ^ (long) Math.floor(z / scale * 10.0) * 83492791L)));
        double grain = 0.98 + 0.04 * unit(mix(seed + c * -7046029254386353131L));
        score[c] = base * blotch * grain;
        closest.offer(c);
    }

    /** Stretches distances along the direction a slanted blow slides over the surface. */
    record Slant(double tx, double ty, double tz, double longer) {
        /**
         * No stretch: distance() is then plain Euclidean distance.
         */
        static final Slant ROUND = new Slant(0.0, 0.0, 0.0, 1.0);

        static Slant of(Surface surface, int anchor, double ox, double oy, double oz) {
            return of(surface.nx(anchor), surface.ny(anchor), surface.nz(anchor), ox, oy, oz);
        }

        static Slant of(double nx, double ny, double nz, double ox, double oy, double oz) {
            // m is the direction the blow travels, -o, and t its part along the surface; with a
            // unit o, sine is |m·n|, the sine of the angle between travel and surface. longer is 1
            // / sine with sine floored at 0.2, so at most 5: a blow at 30° to the surface gives
            // longer 2. Near head-on blows, near-zero slides and bad normals stay round.
            if (ox == 0.0 && oy == 0.0 && oz == 0.0) {
                return ROUND;
            }
            double nl = Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!(nl > 1e-09)) {
                return ROUND;
            }
            nx /= nl;
            ny /= nl;
            nz /= nl;
            double mx = -ox;
            double my = -oy;
            double mz = -oz;
            double dot = mx * nx + my * ny + mz * nz;
            double tx = mx - dot * nx;
            double ty = my - dot * ny;
            double tz = mz - dot * nz;
            double tl = Math.sqrt(tx * tx + ty * ty + tz * tz);
            double sine = Math.abs(dot);
            if (!(tl < 1e-06) && !(sine > 0.985) && Double.isFinite(sine)) {
                return new Slant(tx / tl, ty / tl, tz / tl, Math.min(5.0, 1.0 / Math.max(sine, 0.2)));
            }
            return ROUND;
        }

        double distance(double dx, double dy, double dz) {
            // Along t distances shrink by √longer and across they grow by it, so equal scores form
            // an ellipse longer than wide by the factor longer. Example with longer 4: 1 along
            // gives 0.5, 1 across gives 2.
            if (longer == 1.0) {
                return Math.sqrt(dx * dx + dy * dy + dz * dz);
            }
            double along = dx * tx + dy * ty + dz * tz;
            double all = dx * dx + dy * dy + dz * dz;
            // Clamped at zero against rounding when the offset lies almost along t.
            double across = Math.max(0.0, all - along * along);
            return Math.sqrt(along * along / longer + across * longer);
        }

        double shrink() {
            // The smallest factor distance() can apply to a Euclidean length, 1/√longer, shaved a
            // little so bounds built on it stay below true scores.
            return longer == 1.0 ? 1.0 : 1.0 / Math.sqrt(longer) * 0.999999999;
        }

        int[] ahead(int[] candidates, Surface surface, double ax, double ay, double az) {
            return ahead(candidates, surface::x, surface::y, surface::z, ax, ay, az);
        }

        /** For a clearly slanted blow, the candidates lying ahead of the anchor, if there are any. */
        int[] ahead(int[] candidates, IntToDoubleFunction x, IntToDoubleFunction y, IntToDoubleFunction z, double ax,
                double ay, double az) {
            // Only blows with longer of at least 1.2, a sine up to about 0.83, are filtered; when
            // no candidate lies ahead all are kept, so the blow still has somewhere to fling.
            if (!(longer < 1.2) && candidates.length != 0) {
                int kept = 0;
                int[] ahead = new int[candidates.length];
                for (int c : candidates) {
                    if ((x.applyAsDouble(c) - ax) * tx + (y.applyAsDouble(c) - ay) * ty + (z.applyAsDouble(c) - az) * tz
                            > 0.0) {
                        ahead[kept++] = c;
                    }
                }
                return kept == 0 ? candidates : Arrays.copyOf(ahead, kept);
            }
            return candidates;
        }
    }

    /** The least score a cell with this base can get after the blotch and grain factors. */
    static double scoreLowerBound(double base) {
        // A non-finite base gives NaN, which rejects never acts on. Negative bases reach their
        // least with the largest factors, 1.06 and 1.02.
        if (!Double.isFinite(base)) {
            return Double.NaN;
        }
        return base >= 0.0 ? base * 0.94 * 0.98 : base * 1.06 * 1.02;
    }

    /** A bounded max-heap keeping the cells with the lowest scores. */
    static final class Closest {
        /**
         * Ordered on (score, cell) with the worst kept cell at heap[0], keeping at most count
         * cells.
         */
        private final int[] heap;
        private final double[] score;
        private int size;

        Closest(int count, double[] score) {
            heap = new int[count];
            this.score = score;
        }

        boolean rejects(double lower, boolean flung) {
            // Rejects a bound only once the heap is full and the worst kept score is finite. For
            // blows with flung marks the bar rises to the flung cut, worst × 1.35 + 0.05, so cells
            // that could still be flung get scored.
            if (size != 0 && size == heap.length && Double.isFinite(lower)) {
                double worst = score[heap[0]];
                if (!Double.isFinite(worst)) {
                    return false;
                }
                double threshold = flung ? Math.max(worst, worst * FLUNG_REACH + 0.05) : worst;
                return Double.isFinite(threshold) && lower > threshold;
            }
            return false;
        }

        void offer(int cell) {
            // A zero-count heap keeps nothing. With room left, the cell sifts up from the end;
            // when full, it replaces the root only if strictly better and sifts down.
            if (heap.length == 0) {
                return;
            }
            if (size < heap.length) {
                int at;
                int parent;
                for (at = size++; at > 0; at = parent) {
                    parent = at - 1 >>> 1;
                    if (compare(cell, heap[parent]) <= 0) {
                        break;
                    }
                    heap[at] = heap[parent];
                }
                heap[at] = cell;
                return;
            }
            if (compare(cell, heap[0]) < 0) {
                int at;
                int child;
                for (at = 0; at < size / 2; at = child) {
                    child = at * 2 + 1;
                    if (child + 1 < size && compare(heap[child + 1], heap[child]) > 0) {
                        child++;
                    }
                    if (compare(cell, heap[child]) >= 0) {
                        break;
                    }
                    heap[at] = heap[child];
                }
                heap[at] = cell;
            }
        }

        int[] sorted() {
            // Sorting by cell index, then stably by score, leaves ties in ascending cell order,
            // matching compare. A full heap's array is reordered in place, so no offer may follow.
            int[] selected = size == heap.length ? heap : Arrays.copyOf(heap, size);
            Arrays.sort(selected);
            ModelWounds.sortOrder(selected, score);
            return selected;
        }

        private int compare(int a, int b) {
            // Ties go by cell index, so the kept set does not depend on the order cells are
            // offered in.
            int compared = Double.compare(score[a], score[b]);
            return compared != 0 ? compared : Integer.compare(a, b);
        }
    }

    static int[] flungCandidates(double[] score, BitSet occupied, double edge) {
        // Cells outside the given set scoring up to the flung cut, ordered by score. When any cell
        // exceeds the cut, NaN-scored cells, which pass the test, are dropped as well. The list
        // starts at up to 256 entries and doubles as needed.
        double cut = edge * FLUNG_REACH + 0.05;
        int[] accepted = new int[Math.min(256, Math.max(0, score.length - occupied.cardinality()))];
        int count = 0;
        boolean numericBreak = false;
        for (int c = occupied.nextClearBit(0); c < score.length; c = occupied.nextClearBit(c + 1)) {
            if (score[c] > cut) {
                numericBreak = true;
            } else {
                if (count == accepted.length) {
                    accepted = Arrays.copyOf(accepted, Math.min(score.length, Math.max(16, count * 2)));
                }
                accepted[count++] = c;
            }
        }
        if (numericBreak) {
            int written = 0;
            for (int i = 0; i < count; i++) {
                if (!Double.isNaN(score[accepted[i]])) {
                    accepted[written++] = accepted[i];
                }
            }
            count = written;
        }
        accepted = Arrays.copyOf(accepted, count);
        sortOrder(accepted, score);
        return accepted;
    }

    static int[] flungCandidates(double[] score, BitSet occupied, double edge, BitSet seen, boolean more) {
        // Like the other form but reads only the cells search scored; more is true when some cells
        // went unscored, which also drops NaN-scored ones.
        double cut = edge * FLUNG_REACH + 0.05;
        int[] accepted = new int[Math.min(256, seen.cardinality())];
        int count = 0;
        boolean numericBreak = more;
        for (int c = seen.nextSetBit(0); c >= 0; c = seen.nextSetBit(c + 1)) {
            if (!occupied.get(c)) {
                if (score[c] > cut) {
                    numericBreak = true;
                } else {
                    if (count == accepted.length) {
                        accepted = Arrays.copyOf(accepted, Math.max(16, count * 2));
                    }
                    accepted[count++] = c;
                }
            }
        }
        if (numericBreak) {
            int written = 0;
            for (int i = 0; i < count; i++) {
                if (!Double.isNaN(score[accepted[i]])) {
                    accepted[written++] = accepted[i];
                }
            }
            count = written;
        }
        accepted = Arrays.copyOf(accepted, count);
        sortOrder(accepted, score);
        return accepted;
    }

    /** Stable sort of cells by score. */
    static void sortOrder(int[] order, double[] score) {
        if (order.length < 2) {
            return;
        }
        // One scratch array serves every merge.
        sortOrder(order, new int[order.length], score, 0, order.length);
    }

    private static void sortOrder(int[] order, int[] scratch, double[] score, int from, int to) {
        // Merge sort that insertion-sorts runs of 24 or fewer and skips the merge when the halves
        // are already in order. Taking the left element on equal scores keeps it stable;
        // Double.compare puts NaN last.
        if (to - from <= 24) {
            for (int i = from + 1; i < to; i++) {
                int cell = order[i];
                int j;
                for (j = i; j > from && Double.compare(score[order[j - 1]], score[cell]) > 0; j--) {
                    order[j] = order[j - 1];
                }
                order[j] = cell;
            }
            return;
        }
        int middle = from + to >>> 1;
        sortOrder(order, scratch, score, from, middle);
        sortOrder(order, scratch, score, middle, to);
        if (Double.compare(score[order[middle - 1]], score[order[middle]]) <= 0) {
            return;
        }
        int left = from;
        int right = middle;
        for (int i = from; i < to; i++) {
            scratch[i] = right < to && (left >= middle || Double.compare(score[order[left]], score[order[right]]) > 0)
                    ? order[right++] : order[left++];
        }
        System.arraycopy(scratch, from, order, from, to - from);
    }

    /** A double in [0, 1) from the top 53 bits. */
    private static double unit(long bits) {
        return (bits >>> 11) * 1.1102230246251565e-16;
    }

    static long mix(long x) {
        // Scrambles all 64 bits with xor-shifts and multiplies so nearby inputs give unrelated
        // outputs; every seeded draw here, from anywhere's start cell to the noise and the flung
        // order, goes through it.
        x = (x ^ x >>> 30) * -4658895280553007687L;
        x = (x ^ x >>> 27) * -7723592293110705685L;
        return x ^ x >>> 31;
    }
}

/*
 * Groups merged blood quads by face, grid size and 16x16 tile coordinate, then paints each group's
 * cells into its own RGBA buffer. The result is frozen in a Snapshot that maps every input
 * primitive to a tile id or to -1. encode first validates the whole input, then feeds quads into
 * builders kept in first-seen order, checking an estimated byte total against the cap after each
 * step. Any whole-input failure yields a snapshot with no tiles in which every primitive counts as
 * rejected. A tile whose quads overlap on a cell is dropped on its own, and its members are
 * counted as rejected.
 */
package dev.pridaria.flow.geometry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Objects;

/**
 * Immutable snapshot of merged quads encoded as independent 16x16 RGBA tiles.
 * Quad membership, ownership, overflow, and byte accounting are frozen at
 * encode time.
 */
public final class ModelPigmentTiles {
    /**
     * Only DUPLICATE_CELLS is reported for single primitives of a dropped tile; encode uses every
     * other reason as a whole-snapshot fallback.
     */
    public enum Rejection { INVALID_ALPHA, INVALID_PRIMITIVE, INVALID_GRID,
        INCONSISTENT_GRID, CROSS_TILE, DUPLICATE_CELLS, BYTE_BUDGET }

    /**
     * MAX_GRID caps a grid side at 256 cells, so a face spans at most 16x16 tiles; GUTTER is the
     * border texel that copyRgbaWithGutter adds and that atlas addressing requires.
     */
    public static final int TILE_SIZE = 16, GUTTER = 1, MAX_GRID = 256;
    public static final long MAX_BYTES = 32L * 1024L * 1024L;
    private static final long SNAPSHOT_BYTES = 128, TILE_BYTES = 160, BUILDER_BYTES = 256;

    /**
     * Tile identity: face, that face's grid size, and the tile column and row, which are the cell
     * coordinates divided by 16.
     */
    private record Key(int face, int gridWidth, int gridHeight, int tileU, int tileV) {
        @Override public boolean equals(Object other) {
            return other instanceof Key key && face == key.face && gridWidth == key.gridWidth
                    && gridHeight == key.gridHeight && tileU == key.tileU && tileV == key.tileV;
        }

        @Override public int hashCode() {
            return ((((face * 31 + gridWidth) * 31 + gridHeight) * 31 + tileU) * 31) + tileV;
        }
    }

    /** Deep raw RGBA. Equality is bytewise. */
    public static final class Pixels {
        private final int width, height, hash;
        private final byte[] rgba;

        private Pixels(int width, int height, byte[] rgba) {
            this.width = width;
            this.height = height;
            this.rgba = rgba;
            hash = 31 * (31 * width + height) + Arrays.hashCode(rgba);
        }

        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            return this == other || other instanceof Pixels pixels && hash == pixels.hash
                    && width == pixels.width && height == pixels.height && Arrays.equals(rgba, pixels.rgba);
        }
        /**
         * A fixed 48-byte object estimate plus the array size from arrayBytes.
         */
        public long retainedBytes() { return 48 + arrayBytes(rgba.length, 1); }
    }

    /**
     * Width and height are 16 except on tiles at the right or bottom edge of a grid whose size is
     * not a multiple of 16; cell presence is a 256-bit map held in four longs.
     */
    public static final class Tile {
        private final Key key;
        private final int width, height;
        private final byte[] rgba;
        private final Pixels pixels;
        private final int[] primitives;
        private final long present0, present1, present2, present3;

        private Tile(Builder builder) {
            key = builder.key;
            width = builder.width;
            height = builder.height;
            rgba = builder.rgba;
            pixels = new Pixels(width, height, rgba);
            // Member indices are ascending, because encode adds primitives in input order.
            primitives = builder.members.finish();
            present0 = builder.present[0];
            present1 = builder.present[1];
            present2 = builder.present[2];
            present3 = builder.present[3];
        }

        public int face() { return key.face; }
        public int gridWidth() { return key.gridWidth; }
        public int gridHeight() { return key.gridHeight; }
        /**
         * Origins are in grid cells, not in pixels of any atlas.
         */
        public int originU() { return key.tileU * TILE_SIZE; }
        public int originV() { return key.tileV * TILE_SIZE; }
        public int width() { return width; }
        public int height() { return height; }
        public Pixels pixels() { return pixels; }
        public int memberCount() { return primitives.length; }
        public int primitiveAt(int member) { return primitives[member]; }

        public boolean hasPixel(int x, int y) {
            bounds(x, y);
            // The bit index uses a stride of 16 rather than width, matching Builder.add; for
            // example (3,5) gives bit 83, which is bit 19 of word 1.
            int bit = y * TILE_SIZE + x;
            long word = switch (bit >>> 6) {
                case 0 -> present0;
                case 1 -> present1;
                case 2 -> present2;
                default -> present3;
            };
            return (word & (1L << (bit & 63))) != 0;
        }

        /**
         * Returns the same ARGB-packed value as argbAt, not RGBA order.
         */
        public int rgbaAt(int x, int y) { return argbAt(x, y); }

        public int argbAt(int x, int y) {
            bounds(x, y);
            // Pixel memory uses the real width as stride, unlike the presence map; cells no quad
            // covered read as 0.
            int at = (y * width + x) * 4;
            // Bytes are stored R, G, B, A and repacked as A<<24 | R<<16 | G<<8 | B.
            return ((rgba[at + 3] & 255) << 24) | ((rgba[at] & 255) << 16)
                    | ((rgba[at + 1] & 255) << 8) | (rgba[at + 2] & 255);
        }

        public int channelAt(int x, int y, int channel) {
            bounds(x, y);
            // Channels 0 to 3 are R, G, B and A, in storage order.
            if (channel < 0 || channel > 3) throw new IndexOutOfBoundsException("RGBA channel");
            return rgba[(y * width + x) * 4 + channel] & 255;
        }

        public byte[] copyRgba() { return rgba.clone(); }

        /** Copies the pixels with a one-texel replicated edge gutter. */
        public byte[] copyRgbaWithGutter() {
            // The output is (width+2) by (height+2); a 16x16 tile yields an 18x18 buffer.
            int stride = width + GUTTER * 2;
            byte[] output = new byte[stride * (height + GUTTER * 2) * 4];
            for (int y = -GUTTER; y <= height; y++) {
                for (int x = -GUTTER; x <= width; x++) {
                    // Clamping the source coordinate makes each border texel repeat its nearest
                    // edge pixel, so output corner (0,0) copies source (0,0).
                    int sx = Math.max(0, Math.min(width - 1, x));
                    int sy = Math.max(0, Math.min(height - 1, y));
                    System.arraycopy(rgba, (sy * width + sx) * 4, output,
                            ((y + GUTTER) * stride + x + GUTTER) * 4, 4);
                }
            }
            return output;
        }

        /** Continuous grid coordinates include the single edge gutter. */
        public double atlasU(double gridU, int atlasX, int pageWidth) {
            // gridU is an absolute grid coordinate: the tile origin is subtracted, atlasX added,
            // and the sum normalised by page width, e.g. origin 16, gridU 20.5, atlasX 33, page
            // 256 gives 37.5/256 = 0.146484375.
            address(gridU, originU(), width, atlasX, pageWidth);
            return (atlasX + (gridU - originU())) / (double) pageWidth;
        }

        public double atlasV(double gridV, int atlasY, int pageHeight) {
            address(gridV, originV(), height, atlasY, pageHeight);
            return (atlasY + (gridV - originV())) / (double) pageHeight;
        }

        private void bounds(int x, int y) {
            if (x < 0 || y < 0 || x >= width || y >= height) {
                throw new IndexOutOfBoundsException("Tile cell");
            }
        }

        /**
         * The value must lie within [origin, origin+extent] inclusive, and the atlas slot must
         * leave one gutter texel on each side inside the page; the long sum avoids int overflow.
         */
        private static void address(double value, int origin, int extent, int atlas, int page) {
            if (!Double.isFinite(value) || value < origin || value > origin + extent
                    || atlas < GUTTER || page <= 0 || atlas + (long) extent + GUTTER > page) {
                throw new IllegalArgumentException("Tile address must include its one-pixel gutter");
            }
        }

        /**
         * A fixed 208-byte object estimate plus both arrays.
         */
        public long retainedBytes() {
            return 208 + arrayBytes(rgba.length, 1) + arrayBytes(primitives.length, 4);
        }
    }

    /**
     * groupAt is null only for fallback snapshots, in which case every valid primitive maps to -1.
     */
    public static final class Snapshot {
        private final List<Tile> tiles;
        private final int[] groupAt;
        private final int primitiveCount, alphaBits, rejectedPrimitives;
        private final Rejection wholeFallback;
        private final long retainedBytes;

        private Snapshot(List<Tile> tiles, int[] groupAt, int primitiveCount, int alphaBits,
                int rejectedPrimitives, Rejection wholeFallback, long retainedBytes) {
            this.tiles = List.copyOf(tiles);
            this.groupAt = groupAt;
            this.primitiveCount = primitiveCount;
            this.alphaBits = alphaBits;
            this.rejectedPrimitives = rejectedPrimitives;
            this.wholeFallback = wholeFallback;
            this.retainedBytes = retainedBytes;
        }

        public List<Tile> tiles() { return tiles; }
        public int primitiveCount() { return primitiveCount; }
        public int alphaBits() { return alphaBits; }

        /** Returns a group id, or -1 for a rejected primitive/fallback. */
        public int groupForPrimitive(int primitive) {
            if (primitive < 0 || primitive >= primitiveCount) {
                throw new IndexOutOfBoundsException("Original primitive");
            }
            return groupAt == null ? -1 : groupAt[primitive];
        }

        public int rejectedPrimitiveCount() { return rejectedPrimitives; }
        public boolean wholeFallback() { return wholeFallback != null; }
        public Rejection wholeFallbackReason() { return wholeFallback; }
        /**
         * A primitive without a group was either lost to a whole fallback or belonged to a tile
         * dropped for overlapping cells.
         */
        public Rejection rejectionForPrimitive(int primitive) {
            return groupForPrimitive(primitive) >= 0 ? null
                    : wholeFallback != null ? wholeFallback : Rejection.DUPLICATE_CELLS;
        }
        public long retainedBytes() { return retainedBytes; }
    }

    /**
     * Growable int list that doubles from 4 slots; finish hands back the backing array itself when
     * it is exactly full, otherwise a trimmed copy.
     */
    private static final class Indices {
        int[] data = new int[4];
        int size;

        void add(int value) {
            if (size == data.length) data = Arrays.copyOf(data, data.length * 2);
            data[size++] = value;
        }

        int[] finish() { return size == data.length ? data : Arrays.copyOf(data, size); }
    }

    /**
     * Accumulates one tile; once a quad overlaps an already painted cell the builder is marked
     * rejected and its pixel buffer released, and later quads are only recorded as members.
     */
    private static final class Builder {
        final Key key;
        final int width, height;
        final Indices members = new Indices();
        final long[] present = new long[4];
        byte[] rgba;
        boolean rejected;

        Builder(Key key) {
            this.key = key;
            // Edge tiles are clipped to the grid, e.g. grid width 40 and tileU 2 give min(16,
            // 40-32) = 8.
            width = Math.min(TILE_SIZE, key.gridWidth - key.tileU * TILE_SIZE);
            height = Math.min(TILE_SIZE, key.gridHeight - key.tileV * TILE_SIZE);
            rgba = new byte[width * height * 4];
        }

        void add(ModelBloodMesh.Quad quad, int primitive, float alphaScale) {
            // Recorded before the rejected check, so every quad of a dropped tile is counted as
            // rejected.
            members.add(primitive);
            if (rejected) return;
            ModelBloodPattern.Cell cell = quad.cell();
            int x0 = cell.u() - key.tileU * TILE_SIZE;
            int y0 = cell.v() - key.tileV * TILE_SIZE;
            // All covered cells are checked before any is written, so an overlapping quad sets no
            // presence bits.
            for (int y = y0; y < y0 + quad.spanV(); y++) {
                for (int x = x0; x < x0 + quad.spanU(); x++) {
                    int bit = y * TILE_SIZE + x;
                    if ((present[bit >>> 6] & (1L << (bit & 63))) != 0L) {
                        rejected = true;
                        rgba = null;
                        return;
                    }
                }
            }
            // Alpha is drawAlpha times strength, rounded and capped at 255, e.g. 0.5 and 300 give
            // 150.
            int alpha = Math.min(255, Math.round(alphaScale * quad.strength()));
            int color = quad.color();
            for (int y = y0; y < y0 + quad.spanV(); y++) {
                for (int x = x0; x < x0 + quad.spanU(); x++) {
                    int bit = y * TILE_SIZE + x;
                    present[bit >>> 6] |= 1L << (bit & 63);
                    int at = (y * width + x) * 4;
                    // Only the low 24 bits of the colour are used, as R, G and B; its top byte is
                    // ignored.
                    rgba[at] = (byte) (color >>> 16);
                    rgba[at + 1] = (byte) (color >>> 8);
                    rgba[at + 2] = (byte) color;
                    rgba[at + 3] = (byte) alpha;
                }
            }
        }

        /**
         * The presence array is charged at a fixed four longs, and the pixel buffer drops out once
         * the builder is rejected, so this estimate can shrink.
         */
        long workingBytes() {
            return BUILDER_BYTES + arrayBytes(members.data.length, 4) + arrayBytes(4, 8)
                    + (rgba == null ? 0 : arrayBytes(rgba.length, 1));
        }
    }

    private ModelPigmentTiles() {}

    public static Snapshot encode(List<ModelBloodMesh.Quad> immutableMerged, float drawAlpha) {
        return encode(immutableMerged, drawAlpha, MAX_BYTES);
    }

    public static Snapshot encode(List<ModelBloodMesh.Quad> immutableMerged, float drawAlpha,
            long byteCap) {
        Objects.requireNonNull(immutableMerged, "Immutable merged list");
        if (byteCap < 0 || byteCap > MAX_BYTES) {
            throw new IllegalArgumentException("Byte cap must be 0..32MiB");
        }
        int count = immutableMerged.size();
        // The raw bits are kept even for invalid values, so alphaBits reports the exact input.
        int bits = Float.floatToRawIntBits(drawAlpha);
        if (!Float.isFinite(drawAlpha) || drawAlpha < 0 || drawAlpha > 1) {
            return fallback(count, bits, Rejection.INVALID_ALPHA);
        }

        // The minimum covers snapshot overhead plus two int arrays of input length; for 1000 quads
        // that is 128 + 4024 + 4024 = 8176 bytes.
        long minimum = SNAPSHOT_BYTES + arrayBytes(count, 4) + arrayBytes(count, 4);
        if (minimum > byteCap) return fallback(count, bits, Rejection.BYTE_BUDGET);
        // Validation covers the whole list before any builder exists, so one malformed quad
        // anywhere rejects all input.
        Rejection invalid = validate(immutableMerged, byteCap, minimum);
        if (invalid != null) return fallback(count, bits, invalid);

        LinkedHashMap<Key, Builder> groups = new LinkedHashMap<>();
        long working = minimum;
        for (int i = 0; i < count; i++) {
            ModelBloodMesh.Quad quad = immutableMerged.get(i);
            ModelBloodPattern.Cell cell = quad.cell();
            Key key = new Key(cell.face(), cell.width(), cell.height(),
                    cell.u() / TILE_SIZE, cell.v() / TILE_SIZE);
            Builder group = groups.get(key);
            if (group == null) {
                group = new Builder(key);
                // A new builder is charged its working bytes plus 16 for its map entry, and the
                // cap is checked right after insertion.
                working += group.workingBytes() + 16L;
                groups.put(key, group);
                if (working > byteCap) return fallback(count, bits, Rejection.BYTE_BUDGET);
            }
            // The before/after difference captures Indices growth and the release of a rejected
            // buffer, which makes the delta negative.
            long before = group.workingBytes();
            group.add(quad, i, drawAlpha);
            working += group.workingBytes() - before;
            if (working > byteCap) return fallback(count, bits, Rejection.BYTE_BUDGET);
        }

        ArrayList<Tile> tileList = new ArrayList<>(groups.size());
        int[] groupAt = new int[count];
        Arrays.fill(groupAt, -1);
        int rejected = 0;
        // Retained size is recounted from scratch; rejected builders add nothing.
        long retained = SNAPSHOT_BYTES + arrayBytes(count, 4);
        for (Builder builder : groups.values()) {
            if (builder.rejected) {
                rejected += builder.members.size;
                continue;
            }
            Tile tile = new Tile(builder);
            int id = tileList.size();
            tileList.add(tile);
            retained += tile.retainedBytes();
            // Tile ids follow first-seen key order because the map keeps insertion order.
            for (int i = 0; i < tile.memberCount(); i++) groupAt[tile.primitiveAt(i)] = id;
        }
        // The tile list's reference array and a 64-byte estimate are added, so a fully built
        // result can still fall back on budget.
        retained += arrayBytes(tileList.size(), 8) + 64L;
        if (retained > byteCap) return fallback(count, bits, Rejection.BYTE_BUDGET);
        return new Snapshot(tileList, groupAt, count, bits, rejected, null, retained);
    }

    /**
     * Returns the first failure in list order: null or malformed quad, grid side outside 1..256,
     * span outside the grid, span crossing a tile boundary, a face seen with two grid sizes, or
     * per-face overhead over the cap.
     */
    private static Rejection validate(List<ModelBloodMesh.Quad> input, long cap, long minimum) {
        HashMap<Integer, Long> dimensions = new HashMap<>();
        for (ModelBloodMesh.Quad quad : input) {
            if (quad == null || quad.cell() == null || quad.cell().face() < 0 || quad.spanU() <= 0
                    || quad.spanV() <= 0 || quad.strength() < 0
                    || quad.strength() > BloodPigment.MOST_STRENGTH) {
                return Rejection.INVALID_PRIMITIVE;
            }
            ModelBloodPattern.Cell cell = quad.cell();
            if (cell.width() <= 0 || cell.height() <= 0 || cell.width() > MAX_GRID
                    || cell.height() > MAX_GRID || cell.u() < 0 || cell.v() < 0
                    || cell.u() + (long) quad.spanU() > cell.width()
                    || cell.v() + (long) quad.spanV() > cell.height()) {
                return Rejection.INVALID_GRID;
            }
            // For example u=14 with spanU=3 ends at cell 16, in tile 1 instead of tile 0, giving
            // CROSS_TILE.
            if (cell.u() / TILE_SIZE != (cell.u() + quad.spanU() - 1) / TILE_SIZE
                    || cell.v() / TILE_SIZE != (cell.v() + quad.spanV() - 1) / TILE_SIZE) {
                return Rejection.CROSS_TILE;
            }
            // Width in the high 32 bits and height in the low 32 bits, so one long compare checks
            // both.
            long size = ((long) cell.width() << 32) | (cell.height() & 0xFFFF_FFFFL);
            Long before = dimensions.get(cell.face());
            if (before != null && before != size) return Rejection.INCONSISTENT_GRID;
            if (before == null) {
                dimensions.put(cell.face(), size);
                // Each distinct face is charged 128 bytes against the cap.
                if (minimum + 128L * dimensions.size() > cap) return Rejection.BYTE_BUDGET;
            }
        }
        return null;
    }

    /**
     * No tiles, a null group table, every primitive rejected, and only snapshot overhead retained.
     */
    private static Snapshot fallback(int count, int bits, Rejection reason) {
        return new Snapshot(List.of(), null, count, bits, count, reason, SNAPSHOT_BYTES);
    }

    /**
     * A 24-byte array header plus payload, rounded up to 8; five ints give 44, rounded to 48.
     */
    private static long arrayBytes(int length, int elementBytes) {
        return (24L + (long) length * elementBytes + 7L) & ~7L;
    }
}

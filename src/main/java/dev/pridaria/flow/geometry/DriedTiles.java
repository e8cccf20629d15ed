package dev.pridaria.flow.geometry;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongIterator;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

/**
 * A sparse store of dried tiles and parts, with indexes from the block each
 * rests on to what sits there, so they can be dropped when that block goes.
 */
public final class DriedTiles {
    /**
     * Writing to this map directly skips the bySupport index. Use put and remove to keep the index
     * in step with the map.
     */
    public final HashMap<DriedBlood.Tile, byte[]> tiles = new HashMap<>();
    private final Long2ObjectOpenHashMap<ArrayList<DriedBlood.Tile>> bySupport = new Long2ObjectOpenHashMap<>();

    /** Dried parts, indexed by the block that holds them. */
    public final HashMap<DriedBlood.Part, byte[]> parts = new HashMap<>();
    private final Long2ObjectOpenHashMap<ArrayList<DriedBlood.Part>> partsOn = new Long2ObjectOpenHashMap<>();

    /** When this store was last rinsed. */
    public long rinsedAt;

    /** Upper bound on tile and part counts accepted by {@link #decode}. */
    public static final int MOST_PARTS = 16384;

    public boolean isEmpty() {
        return tiles.isEmpty() && parts.isEmpty();
    }

    public int size() {
        return tiles.size();
    }

    /** The block a tile's <b>inner</b> face leans on. */
    public static long support(DriedBlood.Tile tile) {
        SurfaceFrame f = tile.frame();
        // Half a texel inward, so floor lands in the block the surface rests on. The +0.5 on a and
        // b takes the tile centre.
        double inward = tile.coordinate() / 1E06 - f.normalSign * 0.5 / 16.0;
        int x = (int) Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 0));
        int y = (int) Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 1));
        int z = (int) Math.floor(SurfaceRaster.componentFromAxes(f, inward, tile.a() + 0.5, tile.b() + 0.5, 2));
        return blockKey(x, y, z);
    }

    /**
     * x takes 26 bits from bit 38, z takes 26 bits from bit 12 and y the low 12 bits. Values
     * outside [-2^25, 2^25) for x and z, or [-2048, 2048) for y, wrap. Example: y = -1 stores as
     * 0xfff.
     */
    public static long blockKey(int x, int y, int z) {
        return ((long) (x & 0x3ffffff) << 38) | ((long) (z & 0x3ffffff) << 12) | ((long) (y & 0xfff));
    }

    /**
     * Null or empty pixels mean removal. The index grows only when the tile is new, so replacing
     * pixels never adds a duplicate. The same indexed flag must be used for a tile's put and its
     * remove.
     */
    public void put(DriedBlood.Tile tile, byte[] pixels, boolean indexed) {
        if (pixels == null || pixels.length == 0) {
            remove(tile, indexed);
            return;
        }
        if (tiles.put(tile, pixels) == null && indexed) {
            bySupport.computeIfAbsent(support(tile), ignored -> new ArrayList<>(2)).add(tile);
        }
    }

    public void remove(DriedBlood.Tile tile, boolean indexed) {
        if (tiles.remove(tile) != null && indexed) {
            long block = support(tile);
            ArrayList<DriedBlood.Tile> on = bySupport.get(block);
            if (on != null && on.remove(tile) && on.isEmpty()) {
                bySupport.remove(block);
            }
        }
    }

    /** Tiles on {@code block}, removed from the store so they can fall away. */
    public List<DriedBlood.Tile> takeOn(long block) {
        // The index entry and its tiles go together. The returned list is the former index list
        // and is no longer held by the store.
        ArrayList<DriedBlood.Tile> on = bySupport.remove(block);
        if (on == null) {
            return List.of();
        }
        for (DriedBlood.Tile tile : on) {
            tiles.remove(tile);
        }
        return on;
    }

    public boolean anyOn(long block) {
        return bySupport.containsKey(block);
    }

    /** Whether anything dried sits on {@code block} — tiles or parts. */
    public boolean holdsAt(long block) {
        return bySupport.containsKey(block) || partsOn.containsKey(block);
    }

    public void put(DriedBlood.Part part, byte[] pixels) {
        if (pixels == null || pixels.length == 0) {
            remove(part);
            return;
        }
        // Only a new part is added to partsOn, so replacing its pixels keeps a single entry.
        if (parts.put(part, pixels) == null) {
            partsOn.computeIfAbsent(part.block(), ignored -> new ArrayList<>(4)).add(part);
        }
    }

    public void remove(DriedBlood.Part part) {
        if (parts.remove(part) == null) {
            return;
        }
        ArrayList<DriedBlood.Part> on = partsOn.get(part.block());
        if (on != null && on.remove(part) && on.isEmpty()) {
            partsOn.remove(part.block());
        }
    }

    /** Drop and return {@code block}'s parts. */
    public List<DriedBlood.Part> takePartsOf(long block) {
        ArrayList<DriedBlood.Part> on = partsOn.remove(block);
        if (on == null) {
            return List.of();
        }
        for (DriedBlood.Part part : on) {
            parts.remove(part);
        }
        return on;
    }

    /**
     * Drop and return everything whose <b>key</b> cell lies inside
     * {@code [min, max]} — tiles by what they lean on, parts by the block
     * that holds them. Returns how many were taken.
     */
    public int takeIn(int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                      Collection<DriedBlood.Tile> tilesOut, Collection<DriedBlood.Part> partsOut) {
        int n = 0;
        // Keys are gathered first because takeOn and takePartsOf remove entries from the sets
        // being scanned.
        ArrayList<Long> keys = new ArrayList<>();
        collectIn(bySupport.keySet(), minX, minY, minZ, maxX, maxY, maxZ, keys);
        for (long key : keys) {
            List<DriedBlood.Tile> gone = takeOn(key);
            tilesOut.addAll(gone);
            n += gone.size();
        }
        keys.clear();
        collectIn(partsOn.keySet(), minX, minY, minZ, maxX, maxY, maxZ, keys);
        for (long key : keys) {
            List<DriedBlood.Part> gone = takePartsOf(key);
            partsOut.addAll(gone);
            n += gone.size();
        }
        return n;
    }

    private static void collectIn(LongSet keys, int minX, int minY, int minZ, int maxX, int maxY, int maxZ,
                                  List<Long> out) {
        for (LongIterator it = keys.longIterator(); it.hasNext(); ) {
            long key = it.nextLong();
            // This is the inverse of blockKey. The shifts move each field to the top bits, so the
            // arithmetic right shift restores negative coordinates.
            int x = (int) (key >> 38);             // arithmetic: sign-extends 26 bits
            int y = (int) ((key << 52) >> 52);     // sign-extends 12 bits
            int z = (int) ((key << 26) >> 38);     // sign-extends 26 bits
            if (x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ) {
                out.add(key);
            }
        }
    }

    public List<DriedBlood.Part> partsOf(long block) {
        ArrayList<DriedBlood.Part> on = partsOn.get(block);
        // This is a read-only view, and it still reflects later puts and removes on this block.
        return on == null ? List.of() : Collections.unmodifiableList(on);
    }

    /** Blocks that carry at least one part. */
    public LongSet partBlocks() {
        // This is the index's own live key set, not a copy.
        return partsOn.keySet();
    }

    public List<DriedBlood.Tile> on(long block) {
        ArrayList<DriedBlood.Tile> on = bySupport.get(block);
        return on == null ? List.of() : Collections.unmodifiableList(on);
    }

    /**
     * The store as bytes: a varint tile count and each tile as written by
     * {@link #writeTile}, then, only if any parts exist, a varint part count
     * and each part as written by {@link #writePart}.
     */
    public byte[] encode() {
        // Only a capacity guess; the stream grows as needed.
        ByteArrayOutputStream out = new ByteArrayOutputStream(64 + tiles.size() * 48 + parts.size() * 40);
        varint(out, tiles.size());
        for (var entry : tiles.entrySet()) {
            writeTile(out, entry.getKey(), entry.getValue());
        }
        // The part section is left out when empty. decode stops cleanly when the bytes end right
        // after the tiles.
        if (!parts.isEmpty()) {
            varint(out, parts.size());
            for (var entry : parts.entrySet()) {
                writePart(out, entry.getKey(), entry.getValue());
            }
        }
        return out.toByteArray();
    }

    /** One part: big-endian block key, face, cell, pixel length and pixels. */
    public static void writePart(ByteArrayOutputStream out, DriedBlood.Part part, byte[] pixels) {
        long block = part.block();
        // Eight bytes, high byte first, matching decode's shift-left loop.
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (block >>> shift) & 0xff);
        varint(out, part.face());
        varint(out, part.cell());
        varint(out, pixels == null ? 0 : pixels.length);
        if (pixels != null) out.write(pixels, 0, pixels.length);
    }

    /** One tile: frame ordinal, big-endian coordinate, zigzagged a and b, pixel length and pixels. */
    public static void writeTile(ByteArrayOutputStream out, DriedBlood.Tile tile, byte[] pixels) {
        out.write(tile.frame().ordinal());
        long coordinate = tile.coordinate();
        for (int shift = 56; shift >= 0; shift -= 8) out.write((int) (coordinate >>> shift) & 0xff);
        // Zigzag keeps small negative values short: -1 becomes 1 and 1 becomes 2.
        varint(out, zigzag(tile.a()));
        varint(out, zigzag(tile.b()));
        varint(out, pixels == null ? 0 : pixels.length);
        if (pixels != null) out.write(pixels, 0, pixels.length);
    }

    /** Merge a blob back in. Returns {@code false} on corrupt input, which stops the read. */
    public static boolean decode(byte[] bytes, DriedTiles into, boolean indexed) {
        return decode(bytes, into, indexed, null);
    }

    /** {@link #decode}, reporting each decoded tile. */
    public static boolean decode(byte[] bytes, DriedTiles into, boolean indexed, Consumer<DriedBlood.Tile> touched) {
        return decode(bytes, into, indexed, touched, null);
    }

    /** {@link #decode}, reporting parts too. */
    public static boolean decode(byte[] bytes, DriedTiles into, boolean indexed,
                                 Consumer<DriedBlood.Tile> touched, Consumer<DriedBlood.Part> touchedParts) {
        Reader in = new Reader(bytes);
        int count = in.varint();
        // The cap rejects huge or wrapped-negative counts before any looping. Entries merged
        // before a later failure stay merged.
        if (count < 0 || count > MOST_PARTS) return false;
        SurfaceFrame[] frames = SurfaceFrame.values();
        for (int i = 0; i < count; i++) {
            int frame = in.read();
            if (frame < 0 || frame >= frames.length) return false;
            long coordinate = 0;
            // After the end, read yields zeros. The failure is caught by the check after the
            // length.
            for (int k = 0; k < 8; k++) coordinate = (coordinate << 8) | in.read();
            int tileA = unzigzag(in.varint());
            int tileB = unzigzag(in.varint());
            int length = in.varint();
            // 1280 is 256 texels of five bytes each.
            if (in.failed || length < 0 || length > 1280) return false;
            byte[] pixels = length == 0 ? null : in.bytes(length);
            if (in.failed || (pixels != null && !DriedBlood.valid(pixels))) return false;
            DriedBlood.Tile tile = new DriedBlood.Tile(frames[frame], coordinate, tileA, tileB);
            // A zero length is a removal, so a blob can clear tiles as well as add them.
            if (pixels == null) into.remove(tile, indexed);
            else into.put(tile, pixels, indexed);
            if (touched != null) touched.accept(tile);
        }
        // Running out of bytes right after the tiles means there are no parts.
        if (in.failed || in.at >= bytes.length) return !in.failed;
        int parts = in.varint();
        if (parts < 0 || parts > MOST_PARTS) return false;
        for (int i = 0; i < parts; i++) {
            long block = 0;
            for (int k = 0; k < 8; k++) block = (block << 8) | in.read();
            int face = in.varint();
            int cell = in.varint();
            int length = in.varint();
            if (in.failed || length < 0 || length > 1280) return false;
            DriedBlood.Part part = new DriedBlood.Part(block, face, cell);
            // The part is validated before its pixels are read.
            if (!part.valid()) return false;
            byte[] pixels = length == 0 ? null : in.bytes(length);
            if (in.failed || (pixels != null && !DriedBlood.valid(pixels))) return false;
            if (pixels == null) into.remove(part); else into.put(part, pixels);
            if (touchedParts != null) touchedParts.accept(part);
        }
        return !in.failed;
    }

    /** The two-byte all-zero clear-mark sentinel. */
    public static byte[] clearMark() {
        return new byte[]{0, 0};
    }

    /** Whether the bytes are the clear-mark sentinel rather than dried pixels. */
    public static boolean clearMark(byte[] bytes) {
        return bytes != null && bytes.length == 2 && bytes[0] == 0 && bytes[1] == 0;
    }

    static int zigzag(int value) {
        // The sign goes into bit 0: 0 maps to 0, -1 to 1, 1 to 2 and -2 to 3.
        return (value << 1) ^ (value >> 31);
    }

    static int unzigzag(int value) {
        return (value >>> 1) ^ -(value & 1);
    }

    public static void varint(ByteArrayOutputStream out, int value) {
        // Seven bits per byte, low bits first, with the high bit set on every byte but the last.
        // Example: 300 writes 0xAC 0x02. Negative values always take five bytes, since >>> shifts
        // in zeros.
        while ((value & ~0x7f) != 0) {
            out.write((value & 0x7f) | 0x80);
            value >>>= 7;
        }
        out.write(value);
    }

    /** Bounds-checked cursor that never throws, so corrupt input cannot crash a load. */
    private static final class Reader {
        final byte[] bytes;
        int at;
        boolean failed;

        Reader(byte[] bytes) { this.bytes = bytes; }

        int read() {
            // This returns 0 and flags failure instead of throwing. Callers check failed after a
            // group of reads.
            if (at >= bytes.length) {
                failed = true;
                return 0;
            }
            return bytes[at++] & 0xff;
        }

        int varint() {
            int value = 0;
            // At most five bytes are read. A fifth byte that still has its continuation bit set
            // marks failure.
            for (int shift = 0; shift < 35; shift += 7) {
                int b = read();
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0) return value;
            }
            failed = true;
            return 0;
        }

        byte[] bytes(int length) {
            // Too few bytes left flags failure, and the cursor stays where it was.
            if (at + length > bytes.length) {
                failed = true;
                return null;
            }
            byte[] out = Arrays.copyOfRange(bytes, at, at + length);
            at += length;
            return out;
        }
    }
}

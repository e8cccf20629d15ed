/*
 * Holds an immutable bit mask over a texture of at most 512 by 512 pixels, where a set bit marks a
 * kept pixel. The factories check size and bounds and copy the bits, with parse feeding decode and
 * decode feeding of. NONE is the only mask with zero size. keptSample lets a face grid of another
 * resolution ask whether any kept pixel lies under one of its cells.
 */
package dev.pridaria.flow.geometry;

import java.util.Base64;
import java.util.BitSet;
import java.util.Objects;

// Pixel bit index = y * width + x; text is width, height and the base64 of the bit bytes, separated by spaces.
public final class SkinStainMask {

    public static final int MAX_SIDE = 512;
    public static final int MAX_BYTES = 32768;
    public static final SkinStainMask NONE = new SkinStainMask(0, 0, new BitSet());

    private final int w;
    private final int h;
    private final BitSet kept;
    private final int count;

    private SkinStainMask(int w, int h, BitSet kept) {
        this.w = w;
        this.h = h;
        this.kept = kept;
        this.count = kept.cardinality();
    }

    public static SkinStainMask of(int w, int h, BitSet kept) {
        Objects.requireNonNull(kept);
        // Zero size with no bits returns the shared NONE instance; zero size with any bit set
        // fails the size check below.
        if (w == 0 && h == 0 && kept.isEmpty()) return NONE;
        if (w < 1 || h < 1 || w > MAX_SIDE || h > MAX_SIDE) throw new IllegalArgumentException("Invalid skin mask size");
        // length() is the highest set bit plus one, so a 2 x 2 mask accepts bit indices 0 to 3
        // only.
        if (kept.length() > w * h) throw new IllegalArgumentException("Skin mask outside its texture");
        // The copy keeps later changes to the caller's BitSet out of this mask.
        return new SkinStainMask(w, h, (BitSet) kept.clone());
    }

    public static SkinStainMask decode(int w, int h, byte[] bits) {
        // 32768 bytes hold 262144 bits, exactly 512 x 512.
        if (Objects.requireNonNull(bits).length > MAX_BYTES) throw new IllegalArgumentException("Skin mask too large");
        return of(w, h, BitSet.valueOf(bits));
    }

    public int width() { return w; }
    public int height() { return h; }
    public int count() { return count; }
    public boolean isEmpty() { return count == 0; }

    public boolean kept(int x, int y) {
        return x >= 0 && y >= 0 && x < w && y < h && kept.get(y * w + x);
    }

    // Maps a cell of a faceW x faceH grid onto the mask and reports whether any kept pixel lies under it.
    public boolean keptSample(int x, int y, int faceW, int faceH) {
        if (count == 0 || faceW < 1 || faceH < 1) return false;
        // With w=16 and faceW=4, cell x=1 covers pixels 4 to 7; with w=2 and faceW=4, cell x=1
        // gets 0 from the division, and the max widens it to pixel 0.
        int px0 = (int) ((long) x * w / faceW), px1 = Math.max(px0 + 1, (int) ((long) (x + 1) * w / faceW));
        int py0 = (int) ((long) y * h / faceH), py1 = Math.max(py0 + 1, (int) ((long) (y + 1) * h / faceH));
        for (int py = py0; py < py1; py++)
            for (int px = px0; px < px1; px++) if (kept(px, py)) return true;
        return false;
    }

    public BitSet bits() { return (BitSet) kept.clone(); }
    public byte[] bytes() { return kept.toByteArray(); }

    public String text() {
        return w + " " + h + " " + Base64.getEncoder().encodeToString(bytes());
    }

    public static SkinStainMask parse(String text) {
        String[] parts = Objects.requireNonNull(text).trim().split("\\s+");
        if (parts.length < 2 || parts.length > 3) throw new IllegalArgumentException("Invalid skin mask text");
        // The base64 of an empty mask is empty, so trimmed text has two parts and decodes to no
        // kept pixels.
        byte[] bytes = parts.length == 3 ? Base64.getDecoder().decode(parts[2]) : new byte[0];
        return decode(Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), bytes);
    }

    @Override
    public boolean equals(Object other) {
        return this == other || other instanceof SkinStainMask mask && w == mask.w && h == mask.h && kept.equals(mask.kept);
    }

    @Override
    public int hashCode() {
        return 31 * (31 * w + h) + kept.hashCode();
    }

}

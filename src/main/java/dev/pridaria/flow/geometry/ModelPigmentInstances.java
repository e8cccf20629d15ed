/*
 * Validates a list of paint quads and a draw alpha, then packs each quad into twelve 32-bit words:
 * four UV doubles split into low and high halves, the face index, and one packed RGBA word. A
 * failed check yields a fallback Snapshot holding only the count, the raw alpha bits and a
 * Rejection, and its data accessors throw. A supported Snapshot can be read word by word, read as
 * decoded coordinates, uploaded into a native-order ByteBuffer, or replayed on the CPU by
 * interpolating captured corners at its UV bounds.
 */
package dev.pridaria.flow.geometry;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.Objects;

/// Encoder for instanced model paint. Primitive indices remain caller-local.
public final class ModelPigmentInstances {
    /// UV bounds are eight uints; face is one uint; strength/color are one packed RGBA uint.
    public static final int WORDS_PER_PRIMITIVE = 12;
    /**
     * Forty-eight bytes per primitive; encode writes only words 0 to 9, so words 10 and 11 stay
     * zero.
     */
    public static final int BYTES_PER_PRIMITIVE = WORDS_PER_PRIMITIVE * Integer.BYTES;
    /**
     * Under the default 32 MiB cap the byte budget binds first: at most 699,047 primitives fit,
     * since 128 + ((24 + 699,047 × 48 + 7) & ~7) = 33,554,408 bytes.
     */
    public static final int MAX_PRIMITIVES = 1_048_576;
    public static final int MAX_FACES = 4096;
    public static final long MAX_BYTES = 32L * 1024L * 1024L;
    /// Fixed overhead charged for every snapshot, including fallbacks.
    private static final long SNAPSHOT_BYTES = 128;

    /**
     * encode checks PRIMITIVE_LIMIT, INVALID_ALPHA and BYTE_BUDGET in that order, then per quad
     * INVALID_PRIMITIVE, FACE_LIMIT and INVALID_GRID, so the first failing quad decides.
     */
    public enum Rejection {
        INVALID_ALPHA,
        INVALID_PRIMITIVE,
        INVALID_GRID,
        FACE_LIMIT,
        PRIMITIVE_LIMIT,
        BYTE_BUDGET
    }

    /// Complete instance buffer or one original-geometry fallback result.
    public static final class Snapshot {
        private final int[] words;
        private final int count;
        private final int alphaBits;
        private final Rejection rejection;
        /**
         * Charge from encode: 128 plus the rounded array size, or just 128 for a fallback.
         */
        private final long bytes;

        private Snapshot(
                final int[] words,
                final int count,
                final int alphaBits,
                final Rejection rejection,
                final long bytes
        ) {
            this.words = words;
            this.count = count;
            this.alphaBits = alphaBits;
            this.rejection = rejection;
            this.bytes = bytes;
        }

        public boolean supported() {
            return rejection == null;
        }

        public Rejection rejection() {
            return rejection;
        }

        public int primitiveCount() {
            return count;
        }

        public int alphaBits() {
            return alphaBits;
        }

        /**
         * Returns zero for a fallback instead of throwing, unlike the data accessors.
         */
        public int wordCount() {
            return words == null ? 0 : words.length;
        }

        public int byteCount() {
            return wordCount() * Integer.BYTES;
        }

        public long retainedBytes() {
            return bytes;
        }

        public int faceAt(final int primitive) {
            return uintWordAt(primitive, 8);
        }

        public int rgbaAt(final int primitive) {
            return uintWordAt(primitive, 9);
        }

        /**
         * Words 0 to 7 hold the four UV doubles as low/high pairs, word 8 the face and word 9 the
         * RGBA value.
         */
        public int uintWordAt(final int primitive, final int word) {
            usable();
            Objects.checkIndex(primitive, count);
            Objects.checkIndex(word, WORDS_PER_PRIMITIVE);
            return this.words[primitive * WORDS_PER_PRIMITIVE + word];
        }

        /**
         * Index across all primitives, primitive × 12 + word; word 9 of primitive 2 is 33.
         */
        public int uintWordAt(final int absoluteWord) {
            usable();
            return this.words[Objects.checkIndex(absoluteWord, this.words.length)];
        }

        public double coordinateAt(final int primitive, final int coordinate) {
            usable();
            Objects.checkIndex(primitive, count);
            Objects.checkIndex(coordinate, 4);
            final int at = primitive * WORDS_PER_PRIMITIVE + coordinate * 2;
            // The low word is widened unsigned so its sign bit cannot spill into the high half;
            // the cast binds before the shift.
            return Double.longBitsToDouble(Integer.toUnsignedLong(this.words[at])
                    | (long) this.words[at + 1] << 32);
        }

        /// Upload without exposing mutable storage.
        public void write(final ByteBuffer destination) {
            writeTo(destination);
        }

        public void writeTo(final ByteBuffer destination) {
            usable();
            Objects.requireNonNull(destination);
            // The IntBuffer view takes this buffer's byte order, so native order makes the bytes
            // match the platform's int layout.
            if (destination.order() != ByteOrder.nativeOrder()) {
                throw new IllegalArgumentException("Instance uint upload requires native byte order");
            }
            final int bytes = this.words.length * Integer.BYTES;
            // Checked first so an undersized destination throws before any word is written.
            if (destination.remaining() < bytes) {
                throw new BufferOverflowException();
            }
            destination.asIntBuffer().put(this.words);
            // Writes through the view do not move this buffer, so its position is advanced by
            // hand.
            destination.position(destination.position() + bytes);
        }

        /// CPU validation/replay for one interpolated position.
        public void positionAt(
                final int primitive,
                final int corner,
                final float[] capturedCorners,
                final double offsetX,
                final double offsetY,
                final double offsetZ,
                final float[] destination
        ) {
            usable();
            Objects.checkIndex(corner, 4);
            if (capturedCorners.length < 12 || destination.length < 3) {
                throw new IllegalArgumentException("Four XYZ corners and three output coordinates required");
            }
            // Corners 0 and 3 use u and corners 1 and 2 use nextU; corners 0 and 1 use v and
            // corners 2 and 3 use nextV.
            final double u = coordinateAt(primitive, corner == 0 || corner == 3 ? 0 : 2);
            final double v = coordinateAt(primitive, corner < 2 ? 1 : 3);
            // capturedCorners holds four XYZ triples in order, so each axis reads every third
            // float starting at 0, 1 or 2.
            destination[0] = (float) (ModelBloodPattern.interpolate(
                    capturedCorners[0], capturedCorners[3], capturedCorners[6], capturedCorners[9], u, v)
                    + offsetX);
            destination[1] = (float) (ModelBloodPattern.interpolate(
                    capturedCorners[1], capturedCorners[4], capturedCorners[7], capturedCorners[10], u, v)
                    + offsetY);
            destination[2] = (float) (ModelBloodPattern.interpolate(
                    capturedCorners[2], capturedCorners[5], capturedCorners[8], capturedCorners[11], u, v)
                    + offsetZ);
        }

        /**
         * Fallbacks have no words array, so this turns a null dereference into an
         * IllegalStateException naming the rejection.
         */
        private void usable() {
            if (!supported()) {
                throw new IllegalStateException("Original geometry fallback: " + this.rejection);
            }
        }
    }

    private ModelPigmentInstances() {
    }

    public static Snapshot encode(
            final List<ModelBloodMesh.Quad> immutableOriginal,
            final float drawAlpha
    ) {
        return encode(immutableOriginal, drawAlpha, MAX_BYTES);
    }

    public static Snapshot encode(
            final List<ModelBloodMesh.Quad> immutableOriginal,
            final float drawAlpha,
            final long byteCap
    ) {
        Objects.requireNonNull(immutableOriginal, "Immutable original quads");
        // A cap below 152 rejects every list, since even an empty one costs 128 + 24 bytes.
        if (byteCap < 0 || byteCap > MAX_BYTES) {
            throw new IllegalArgumentException("Byte cap must be 0..32MiB");
        }
        final int count = immutableOriginal.size();
        final int alphaBits = Float.floatToRawIntBits(drawAlpha);
        if (count < 0 || count > MAX_PRIMITIVES) {
            return fallback(count, alphaBits, Rejection.PRIMITIVE_LIMIT);
        }
        // NaN passes both range comparisons, so isFinite is what rejects it.
        if (!Float.isFinite(drawAlpha) || drawAlpha < 0 || drawAlpha > 1) {
            return fallback(count, alphaBits, Rejection.INVALID_ALPHA);
        }
        // The long multiply keeps count × 12 from overflowing; one quad costs 128 + 72 = 200
        // bytes.
        final long bytes = SNAPSHOT_BYTES + arrayBytes(count * (long) WORDS_PER_PRIMITIVE);
        if (bytes > byteCap) {
            return fallback(count, alphaBits, Rejection.BYTE_BUDGET);
        }
        // Every quad is validated before any words are allocated, so a rejection never leaves a
        // partial buffer.
        for (final ModelBloodMesh.Quad quad : immutableOriginal) {
            if (quad == null
                    || quad.cell() == null
                    || quad.spanU() <= 0
                    || quad.spanV() <= 0
                    || quad.strength() < 0
                    || quad.strength() > BloodPigment.MOST_STRENGTH) {
                return fallback(count, alphaBits, Rejection.INVALID_PRIMITIVE);
            }
            final ModelBloodPattern.Cell cell = quad.cell();
            if (cell.face() < 0 || cell.face() >= MAX_FACES) {
                return fallback(count, alphaBits, Rejection.FACE_LIMIT);
            }
            // The sums are taken in long so a large u plus span cannot wrap and pass.
            if (cell.width() < 1
                    || cell.width() > 256
                    || cell.height() < 1
                    || cell.height() > 256
                    || cell.u() < 0
                    || cell.v() < 0
                    || (long) cell.u() + quad.spanU() > cell.width()
                    || (long) cell.v() + quad.spanV() > cell.height()) {
                return fallback(count, alphaBits, Rejection.INVALID_GRID);
            }
        }
        final int[] words = new int[count * WORDS_PER_PRIMITIVE];
        for (int primitive = 0; primitive < count; primitive++) {
            final ModelBloodMesh.Quad quad = immutableOriginal.get(primitive);
            final ModelBloodPattern.Cell cell = quad.cell();
            final int at = primitive * WORDS_PER_PRIMITIVE;
            // A quad with u = 3 and spanU = 2 on width 8 gives u 0.375 and nextU 0.625.
            final double u = (double) cell.u() / cell.width();
            final double v = (double) cell.v() / cell.height();
            final double nextU = u + (double) quad.spanU() / cell.width();
            final double nextV = v + (double) quad.spanV() / cell.height();
            pair(words, at, u);
            pair(words, at + 2, v);
            pair(words, at + 4, nextU);
            pair(words, at + 6, nextV);
            words[at + 8] = cell.face();
            // color is read as 0xRRGGBB and repacked with red in the low byte and alpha in the
            // high byte, so 0xFF0000 at drawAlpha 0 becomes 0x000000FF.
            final float red = ((quad.color() >> 16) & 0xFF) / 255.0f;
            final float green = ((quad.color() >> 8) & 0xFF) / 255.0f;
            final float blue = (quad.color() & 0xFF) / 255.0f;
            final float alpha = Math.min(255, Math.round(drawAlpha * quad.strength())) / 255.0f;
            words[at + 9] = channel(alpha) << 24 | channel(blue) << 16 | channel(green) << 8 | channel(red);
        }
        return new Snapshot(words, count, alphaBits, null, bytes);
    }

    private static int channel(final float value) {
        return ((int) (value * 255.0f)) & 0xFF;
    }

    private static void pair(final int[] words, final int at, final double value) {
        final long bits = Double.doubleToRawLongBits(value);
        words[at] = (int) bits;
        words[at + 1] = (int) (bits >>> 32);
    }

    private static long arrayBytes(final long words) {
        // A 24-byte header plus 4 bytes per word, rounded up to a multiple of 8; 12 words give (24
        // + 48 + 7) & ~7 = 72.
        return (24L + words * Integer.BYTES + 7) & ~7L;
    }

    private static Snapshot fallback(
            final int count,
            final int alpha,
            final Rejection rejection
    ) {
        return new Snapshot(null, count, alpha, rejection, SNAPSHOT_BYTES);
    }
}

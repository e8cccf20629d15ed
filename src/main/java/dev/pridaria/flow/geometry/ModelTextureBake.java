/*
 * Composites pigment tiles over the source textures of model faces, producing one image per
 * texture name. bake first runs copies(), which can give faces that share a texture separate copy
 * indices. For each tile it maps the tile's local UV rectangle through the face's parallelogram UV
 * into texel space, inverts that mapping at each texel centre to find the tile sample, and keeps
 * the highest-alpha pigment in a per-texture Paint layer. Textures are downsampled by step so no
 * side exceeds MAX_COMPOSITE, and a running charge is held under MAX_BYTES. Unsupported faces,
 * inconsistent sources, unsafe mappings or budget overruns make bake return null, and
 * unsupported() re-runs the checks to describe why.
 */
package dev.pridaria.flow.geometry;

import java.nio.BufferOverflowException;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/** Bakes compatible mapped-model samples directly over supported source textures. */
public final class ModelTextureBake {
    /**
     * Working state for one texture name: the face first seen with it, the base pixels at the
     * downsampled size, and up to two pigment layers indexed by copy, where pigment aliases layer
     * 0.
     */
    private static final class Paint {
        final Face face;
        final int step, width, height;
        final int[] base;
        final int[][] pigments = new int[2][];
        final int[] pigment;
        final ModelTextureCopies.Builder plan;
        Paint(Face face, ModelTextureCopies.Builder plan) {
            this.face = face; this.plan = plan; step = ModelTextureBake.step(face.width, face.height);
            // Sizes round up: a 1500x700 face gets step 3 and a 500x234 working grid.
            width = (face.width + step - 1) / step; height = (face.height + step - 1) / step;
            // At step 1 base is the face's own array; bake clones it before blending so the source
            // stays untouched.
            base = step == 1 ? face.base : sample(face, step, width, height);
            pigment = pigments[0] = new int[width * height];
        }

        int[] pigment(int copy) {
            // Layer 1 is created lazily on first use; bake charges its bytes before calling this.
            if (pigments[copy] == null) pigments[copy] = new int[width * height];
            return pigments[copy];
        }

        private static int[] sample(Face face, int step, int width, int height) {
            int[] out = new int[width * height];
            for (int y = 0; y < height; y++) {
                // Nearest sampling at each cell's centre, x*step+step/2, clamped to the last row
                // and column; with step 3 and a width of 1500, x=499 reads column 1498.
                int row = Math.min(face.height - 1, y * step + step / 2) * face.width;
                for (int x = 0; x < width; x++) out[y * width + x] = face.base[row
                    + Math.min(face.width - 1, x * step + step / 2)];
            }
            return out;
        }
    }

    /** Texture faces and mapping checks supplied by the model geometry. */
    public interface Geometry {
        /**
         * The defaults report no degenerate faces, always-safe mappings, zero faces and no copies,
         * so copy planning stays off unless both faceCount and copies are overridden.
         */
        Face textureFace(int face);
        default boolean degenerateFace(int face) { return false; }
        default boolean textureMappingsSafe(Set<String> textures) { return true; }
        default int faceCount() { return 0; }
        default boolean copies() { return false; }
    }

    /** Source texture pixels and UV quad of one face. */
    public record Face(String texture, int width, int height, int[] base,
            float u0, float v0, float u1, float v1, float u2, float v2, float u3, float v3,
            ModelTriangleDomain domain, boolean animated) {
        @Override
        public boolean equals(Object other) {
            // Arrays compare by reference through Objects.equals, and floatToIntBits makes NaN
            // equal NaN while 0.0f and -0.0f differ; hashCode below follows the same rules.
            return other instanceof Face that && Objects.equals(texture, that.texture)
                && width == that.width && height == that.height && Objects.equals(base, that.base)
                && Float.floatToIntBits(u0) == Float.floatToIntBits(that.u0)
                && Float.floatToIntBits(v0) == Float.floatToIntBits(that.v0)
                && Float.floatToIntBits(u1) == Float.floatToIntBits(that.u1)
                && Float.floatToIntBits(v1) == Float.floatToIntBits(that.v1)
                && Float.floatToIntBits(u2) == Float.floatToIntBits(that.u2)
                && Float.floatToIntBits(v2) == Float.floatToIntBits(that.v2)
                && Float.floatToIntBits(u3) == Float.floatToIntBits(that.u3)
                && Float.floatToIntBits(v3) == Float.floatToIntBits(that.v3)
                && Objects.equals(domain, that.domain) && animated == that.animated;
        }

        @Override
        public int hashCode() {
            int hash = Objects.hashCode(texture);
            hash = hash * 31 + width;
            hash = hash * 31 + height;
            hash = hash * 31 + Objects.hashCode(base);
            hash = hash * 31 + Float.hashCode(u0);
            hash = hash * 31 + Float.hashCode(v0);
            hash = hash * 31 + Float.hashCode(u1);
            hash = hash * 31 + Float.hashCode(v1);
            hash = hash * 31 + Float.hashCode(u2);
            hash = hash * 31 + Float.hashCode(v2);
            hash = hash * 31 + Float.hashCode(u3);
            hash = hash * 31 + Float.hashCode(v3);
            hash = hash * 31 + Objects.hashCode(domain);
            return hash * 31 + Boolean.hashCode(animated);
        }
    }

    /** Finished texture bytes plus shared-texel diagnostics from the sampled tiles. */
    public record Result(List<Image> images, long bytes, int sharedTexels) {
        /**
         * The compact constructor stores an unmodifiable copy of the list.
         */
        public Result { images = List.copyOf(images); }

        @Override
        public boolean equals(Object other) {
            return other instanceof Result that && Objects.equals(images, that.images)
                && bytes == that.bytes && sharedTexels == that.sharedTexels;
        }

        @Override
        public int hashCode() {
            return (Objects.hashCode(images) * 31 + Long.hashCode(bytes)) * 31 + sharedTexels;
        }
    }

    /** Immutable ABGR texture, optionally holding appended copies. */
    public static final class Image {
        private final String texture; private final int width, height; private final int[] pixels;
        private final int copyHeight;
        private final ModelTextureCopies copies;
        /**
         * The pixel array is stored as given, not copied.
         */
        Image(String texture, int width, int height, int[] pixels) {
            this(texture, width, height, pixels, height, null);
        }

        Image(String texture, int width, int height, int[] pixels,
                int copyHeight, ModelTextureCopies copies) {
            this.texture = texture; this.width = width; this.height = height;
            this.pixels = pixels; this.copyHeight = copyHeight; this.copies = copies;
        }

        /** Logical source height before appended copies. */
        public int copyHeight() { return copyHeight; }

        /** Copy layout, or {@code null} for a single image. */
        public ModelTextureCopies copies() { return copies; }

        /** The first copy alone, or this image when it holds no copies. */
        public Image firstCopy() {
            // The first copy is the leading width*copyHeight ints, which stops before the guard
            // rows that follow copy 0.
            return copies == null ? this : new Image(texture, width, copyHeight,
                Arrays.copyOf(pixels, width * copyHeight));
        }

        /** Validates the size before wrapping the ABGR pixels. */
        public static Image of(String texture, int width, int height, int[] pixels) {
            // The product is taken as a long so a large width*height cannot overflow int and pass
            // the check.
            if (width < 1 || height < 1 || pixels.length != (long) width * height) {
                throw new IllegalArgumentException("Image size");
            }
            return new Image(texture, width, height, pixels);
        }

        public String texture() { return texture; }
        public int width() { return width; }
        public int height() { return height; }
        public int abgr(int x, int y) { return pixels[y * width + x]; }
        public boolean samePixels(Image other) {
            return this == other || other != null && width == other.width
                && height == other.height && copyHeight == other.copyHeight
                && Objects.equals(copies, other.copies)
                && Arrays.equals(pixels, other.pixels);
        }

        /** Number of ABGR ints to upload, optionally with a wrapped one-texel border on every side. */
        public int uploadWords(boolean guard) { return guard ? (width + 2) * (height + 2) : pixels.length; }
        /**
         * With guard, each row is written with its last pixel before it and its first pixel after
         * it, and rows -1 and height repeat the last and first rows; a 2x2 image uploads 4x4 = 16
         * words.
         */
        public void copyUpload(IntBuffer target, boolean guard) {
            if (target.remaining() < uploadWords(guard)) throw new BufferOverflowException();
            if (!guard) { target.put(pixels); return; }
            for (int row = -1; row <= height; row++) {
                int y = row < 0 ? height - 1 : row == height ? 0 : row;
                int base = y * width;
                target.put(pixels[base + width - 1]);
                target.put(pixels, base, width);
                target.put(pixels[base]);
            }
        }

        /**
         * Estimate: 96 bytes of object overhead plus 4 per pixel.
         */
        public long bytes() { return 96 + 4L * pixels.length; }
    }

    private ModelTextureBake() { }

    /**
     * Builds a 2h+2-row image: copy 0 in rows 0..h-1, two guard rows h and h+1, then copy 1 in
     * rows h+2..2h+1. A missing layer or a zero pigment texel leaves the base texel.
     */
    static int[] copied(Paint paint) {
        int w = paint.width, h = paint.height;
        int[] pixels = new int[w * (2 * h + 2)];
        for (int copy = 0; copy < 2; copy++) {
            int[] pigment = paint.pigments[copy];
            int at = copy * (h + 2) * w;
            for (int i = 0; i < w * h; i++) {
                pixels[at + i] = pigment == null || pigment[i] == 0
                    ? paint.base[i] : over(paint.base[i], pigment[i]);
            }
        }
        // Wrapped guard rows between the two copies.
        System.arraycopy(pixels, 0, pixels, h * w, w);
        // Row h+1 takes copy 1's last row (row 2h+1), just as row h took copy 0's first row, so
        // each copy wraps vertically across its guard.
        System.arraycopy(pixels, (2 * h + 1) * w, pixels, (h + 1) * w, w);
        return pixels;
    }

    /**
     * Only faces with a texture and no triangle domain are planned; the builder for each texture
     * picks a copy from the face's first UV corner and its UV bounds. Faces not planned keep copy
     * 0, and when no face gets a copy above 0 the plans are cleared so every texture bakes as a
     * single image.
     */
    private static byte[] copies(Geometry geometry, Map<String, ModelTextureCopies.Builder> plans) {
        int count = geometry.copies() ? geometry.faceCount() : 0;
        if (count <= 0) return null;
        byte[] result = new byte[count];
        boolean any = false;
        for (int face = 0; face < count; face++) {
            Face source = geometry.textureFace(face);
            if (source == null || source.texture == null || source.domain != null) continue;
            float minU = Math.min(Math.min(source.u0, source.u1), Math.min(source.u2, source.u3));
            float maxU = Math.max(Math.max(source.u0, source.u1), Math.max(source.u2, source.u3));
            float minV = Math.min(Math.min(source.v0, source.v1), Math.min(source.v2, source.v3));
            float maxV = Math.max(Math.max(source.v0, source.v1), Math.max(source.v2, source.v3));
            int copy = plans.computeIfAbsent(source.texture,
                ignored -> new ModelTextureCopies.Builder())
                .next(source.u0, source.v0, minU, minV, maxU, maxV);
            result[face] = (byte) copy;
            any |= copy > 0;
        }
        if (!any) { plans.clear(); return null; }
        return result;
    }

    public static Result bake(ModelPigmentTiles.Snapshot snapshot, Geometry geometry) {
        // Any whole fallback or rejected primitive drops the bake, as compile does for the
        // stencil.
        if (snapshot == null || snapshot.wholeFallback() || snapshot.rejectedPrimitiveCount() != 0) return null;
        LinkedHashMap<String, Paint> paints = new LinkedHashMap<>();
        // A 128-byte base charge; each new texture then adds 128 plus 4 bytes per downsampled
        // texel.
        long charge = 128;
        int shared = 0;
        Map<String, ModelTextureCopies.Builder> plans = new HashMap<>();
        byte[] copyOf = copies(geometry, plans);
        for (ModelPigmentTiles.Tile tile : snapshot.tiles()) {
            if (geometry.degenerateFace(tile.face())) continue;
            Face face = geometry.textureFace(tile.face());
            if (!supported(face)) return null;
            Paint paint = paints.get(face.texture);
            if (paint == null) {
                int previewStep = step(face.width, face.height);
                // A 1024x1024 texture has step 2, so it adds 128 + 4*512*512 = 1,048,704 bytes.
                charge += 128 + 4L * ((face.width + previewStep - 1) / previewStep)
                    * ((face.height + previewStep - 1) / previewStep);
                if (charge > MAX_BYTES) return null;
                paint = new Paint(face, plans.get(face.texture));
                paints.put(face.texture, paint);
            } else if (paint.face.width != face.width || paint.face.height != face.height
                    || paint.face.base != face.base) return null;
            int copy = copyOf == null ? 0 : copyOf[tile.face()];
            // Layer 1 is charged once, on the first tile that needs it.
            if (copy > 0 && paint.pigments[copy] == null) {
                charge += 4L * paint.width * paint.height;
                if (charge > MAX_BYTES) return null;
            }
            int[] pigment = paint.pigment(copy);
            // The face's UV is a parallelogram: corner 0 at (u0,v0), edge a toward corner 1, edge
            // b toward corner 3; supported() has checked that corner 2 lies at corner 0 + a + b,
            // and det is its signed area.
            double au = (double) face.u1 - face.u0, av = (double) face.v1 - face.v0;
            double bu = (double) face.u3 - face.u0, bv = (double) face.v3 - face.v0;
            double det = au * bv - av * bu;
            double u0 = (double) tile.originU() / tile.gridWidth();
            double v0 = (double) tile.originV() / tile.gridHeight();
            // Unlike the stencil, u1 and v1 here are end coordinates of the tile's local
            // rectangle.
            double u1 = (double) (tile.originU() + tile.width()) / tile.gridWidth();
            double v1 = (double) (tile.originV() + tile.height()) / tile.gridHeight();
            double tu0 = Double.POSITIVE_INFINITY, tv0 = tu0,
                tu1 = Double.NEGATIVE_INFINITY, tv1 = tu1;
            for (int corner = 0; corner < 4; corner++) {
                // Bit 0 of corner selects the u end and bit 1 the v end, so the four iterations
                // visit every rectangle corner and bound it in texture UV.
                double u = (corner & 1) == 0 ? u0 : u1, v = (corner & 2) == 0 ? v0 : v1;
                double tu = face.u0 + au * u + bu * v, tv = face.v0 + av * u + bv * v;
                tu0 = Math.min(tu0, tu); tu1 = Math.max(tu1, tu);
                tv0 = Math.min(tv0, tv); tv1 = Math.max(tv1, tv);
            }
            int cw = paint.width, ch = paint.height;
            // floor and ceil keep partly covered texels, and the clamps keep the box inside the
            // working grid.
            int ax = Math.max(0, (int) Math.floor(tu0 * cw));
            int bx = Math.min(cw, (int) Math.ceil(tu1 * cw));
            int ay = Math.max(0, (int) Math.floor(tv0 * ch));
            int by = Math.min(ch, (int) Math.ceil(tv1 * ch));
            for (int y = ay; y < by; y++) for (int x = ax; x < bx; x++) {
                double sourceU = (x + 0.5) / cw - face.u0, sourceV = (y + 0.5) / ch - face.v0;
                // Cramer's rule turns the texel centre, taken relative to corner 0, back into
                // local face UV; with a=(1,0), b=(0,1) and corner 0 at the origin, det is 1 and u,
                // v equal sourceU, sourceV.
                double u = (sourceU * bv - sourceV * bu) / det;
                double v = (sourceV * au - sourceU * av) / det;
                // Tiles are half-open in local UV; the face domain trims what lies outside it.
                if (u < u0 || u >= u1 || v < v0 || v >= v1) continue;
                if (face.domain != null && !face.domain.contains(u, v)) continue;
                // Ownership uses the continuous local UV; only the tile sample is grid-snapped.
                int fx = (int) Math.floor(u * tile.gridWidth()) - tile.originU();
                int fy = (int) Math.floor(v * tile.gridHeight()) - tile.originV();
                if (fx < 0 || fy < 0 || fx >= tile.width() || fy >= tile.height()) continue;
                int pigmentPixel = tile.argbAt(fx, fy), index = y * cw + x;
                // Source texels below half alpha stay as authored.
                if (paint.base[index] >>> 24 < 128 || pigmentPixel >>> 24 == 0) continue;
                int old = pigment[index];
                // Counts texels already holding a different non-zero pigment; on equal or higher
                // alpha the later tile wins.
                if (old != 0 && old != pigmentPixel) shared++;
                if (pigmentPixel >>> 24 >= old >>> 24) pigment[index] = pigmentPixel;
            }
        }
        // Every painted texture's mapping must be safe, or the whole bake is dropped.
        if (!geometry.textureMappingsSafe(paints.keySet())) return null;
        ArrayList<Image> result = new ArrayList<>(paints.size());
        for (Paint paint : paints.values()) {
            // height+2 is the row distance between copy starts in copied().
            ModelTextureCopies copies = paint.plan == null ? null : paint.plan.build(paint.height + 2);
            if (copies == null) {
                // A stepped base is already a private sample, so only the step-1 base needs
                // cloning.
                int[] pixels = paint.step == 1 ? paint.base.clone() : paint.base;
                for (int i = 0; i < pixels.length; i++) {
                    if (paint.pigment[i] != 0) pixels[i] = over(pixels[i], paint.pigment[i]);
                }
                result.add(new Image(paint.face.texture, paint.width, paint.height, pixels));
            } else {
                // Layer 0 was charged at w*h texels, so the remaining h+2 rows of the 2h+2-row
                // image are added here.
                charge += 4L * paint.width * (paint.height + 2);
                if (charge > MAX_BYTES) return null;
                result.add(new Image(paint.face.texture, paint.width, 2 * paint.height + 2,
                    copied(paint), paint.height, copies));
            }
        }
        return new Result(result, charge, shared);
    }

    public static int step(int width, int height) {
        // Ceiling of the larger side over MAX_COMPOSITE, at least 1: 2048 gives 4 and a 512-texel
        // side, while 513 gives 2.
        return Math.max(1, (Math.max(width, height) + MAX_COMPOSITE - 1) / MAX_COMPOSITE);
    }

    /**
     * 24 MiB limit on the estimated bake charge.
     */
    public static final long MAX_BYTES = 24L << 20;
    public static final int MAX_COMPOSITE = 512;

    private static boolean supported(Face face) {
        // A face needs a texture, no animation, sides of 1..2048 texels and exactly width*height
        // base pixels.
        if (face == null || face.texture == null || face.animated || face.width < 1
                || face.height < 1 || face.width > 2048 || face.height > 2048
                || face.base == null || face.base.length != (long) face.width * face.height) {
            return false;
        }
        float[] uv = { face.u0, face.v0, face.u1, face.v1, face.u2, face.v2, face.u3, face.v3 };
        if (!boundedUV(uv)) return false;
        double au = (double) face.u1 - face.u0, av = (double) face.v1 - face.v0;
        double bu = (double) face.u3 - face.u0, bv = (double) face.v3 - face.v0;
        // The UV parallelogram needs an area above 1e-15, and its corner 2 must lie within 1e-7 of
        // corner 0 + a + b in both axes.
        return Math.abs(au * bv - av * bu) > 1.0e-15
            && Math.abs(face.u0 + au + bu - face.u2) < 1.0e-7
            && Math.abs(face.v0 + av + bv - face.v2) < 1.0e-7;
    }

    /** True when every value is finite and within [0, 1] up to a small tolerance. */
    public static boolean boundedUV(float... values) {
        for (float value : values) {
            // The tolerance accepts values from -1e-4 to 1.0001; NaN and infinities fail.
            if (!Float.isFinite(value) || value < -1.0e-4f || value > 1.0001f) return false;
        }
        return true;
    }

    /** True when any fan triangle from the first vertex has non-zero area. */
    public static boolean hasArea(float[] xyz) {
        if (xyz == null || xyz.length < 9) return false;
        // Checks fan triangles (0, a, a+1) over whole xyz triples; trailing values that do not
        // form a full triple are ignored.
        for (int a = 1; a + 1 < xyz.length / 3; a++) {
            int i = a * 3, j = i + 3;
            double ux = (double) xyz[i] - xyz[0];
            double uy = (double) xyz[i + 1] - xyz[1];
            double uz = (double) xyz[i + 2] - xyz[2];
            double vx = (double) xyz[j] - xyz[0];
            double vy = (double) xyz[j + 1] - xyz[1];
            double vz = (double) xyz[j + 2] - xyz[2];
            double cx = uy * vz - uz * vy, cy = uz * vx - ux * vz, cz = ux * vy - uy * vx;
            // A squared cross-product length above 1e-24 means a doubled triangle area above
            // 1e-12.
            if (cx * cx + cy * cy + cz * cz > 1.0e-24) return true;
        }
        return false;
    }

    /**
     * Repeats bake's checks in the same order to describe a null result; when none of these checks
     * fail, the remaining causes are budget or source consistency, which are not re-evaluated
     * here.
     */
    public static String unsupported(ModelPigmentTiles.Snapshot snapshot, Geometry geometry) {
        if (snapshot == null) return "no pigment snapshot";
        if (snapshot.wholeFallback() || snapshot.rejectedPrimitiveCount() != 0) {
            return "unsupported pigment tile layout";
        }
        HashSet<String> painted = new HashSet<>();
        for (ModelPigmentTiles.Tile tile : snapshot.tiles()) {
            if (geometry.degenerateFace(tile.face())) continue;
            Face face = geometry.textureFace(tile.face());
            if (face == null) return "source pixels unavailable at face " + tile.face();
            if (!supported(face)) {
                return "source/UV rejected: " + face.texture + " " + face.width
                    + "x" + face.height + " animated=" + face.animated + " uv="
                    + Arrays.toString(new float[] {
                        face.u0, face.v0, face.u1, face.v1, face.u2, face.v2, face.u3, face.v3 });
            }
            painted.add(face.texture);
        }
        if (!geometry.textureMappingsSafe(painted)) return "unpainted native UV outside its source image";
        return "texture budget or inconsistent source image";
    }

    /**
     * Reads the pigment with red in bits 16..23 and the base with red in the low byte, blends each
     * channel with rounding (+127) and keeps the base's alpha. At alpha 255 the result is the
     * pigment colour; at alpha 128 with base red 0 and pigment red 255, red becomes (255*128 +
     * 127)/255 = 128.
     */
    public static int over(int base, int pigment) {
        int alpha = pigment >>> 24, inv = 255 - alpha;
        int red = ((base & 0xff) * inv + ((pigment >>> 16) & 0xff) * alpha + 127) / 255;
        int green = (((base >>> 8) & 0xff) * inv + ((pigment >>> 8) & 0xff) * alpha + 127) / 255;
        int blue = (((base >>> 16) & 0xff) * inv + (pigment & 0xff) * alpha + 127) / 255;
        return (base & 0xff000000) | (blue << 16) | (green << 8) | red;
    }
}

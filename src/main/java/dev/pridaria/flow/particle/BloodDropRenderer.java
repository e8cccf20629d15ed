/*
 * Writes blood shapes as camera-facing quads into a vertex consumer, spanning each quad along the
 * camera's local x and y axes taken from its rotation quaternion. renderPixels draws one
 * flat-coloured quad per run of a drop capture, and renderFleck draws a single square. renderShape
 * either textures a square sprite through its cached texel covers in renderSprite, or falls back
 * to flat rectangles of the sprite's opaque mask in renderMask. Masks, shape checks and covers are
 * built lazily from the sprite's source image and emptied together by clear. frame must set the
 * pack flag before drawing, because the alpha floor, which skips quads whose alpha byte is at or
 * under PACK_DISCARDS, applies only under a shader pack.
 */
package dev.pridaria.flow.particle;

import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.geometry.BloodLook;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.DecalCoordinates;
import dev.pridaria.flow.geometry.DropPixels;
import dev.pridaria.flow.geometry.PuddleMask;
import dev.pridaria.flow.geometry.TexelCover;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.world.phys.Vec3;

/**
 * Camera-facing quads for blood drops, flecks and stain shapes.
 */
public final class BloodDropRenderer {

    // Identity-keyed per sprite; emptied by clear().
    private static final Map<TextureAtlasSprite, PuddleMask> MASKS = new IdentityHashMap<>();
    /**
     * Caches per sprite whether it is square with at most one unique frame, the condition for the
     * textured path.
     */
    private static final Map<TextureAtlasSprite, Boolean> STATIC_SHAPES = new IdentityHashMap<>();

    private BloodDropRenderer() {}

    /**
     * Because the caches are keyed by identity, entries for sprite objects that have been replaced
     * stay until this runs.
     */
    public static void clear() { MASKS.clear(); STATIC_SHAPES.clear(); COVERS.clear(); StainImages.clear(); }

    /**
     * Pixel (x, y) lands at index y * width + x; in a 16-wide sprite, (3, 2) is at 35.
     */
    private static int[] pixels(TextureAtlasSprite sprite) {
        // Reads the sprite's source image back, row-major.
        int width = sprite.contents().width(), height = sprite.contents().height();
        NativeImage image = sprite.contents().getOriginalImage();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = image.getPixelRGBA(x, y);
            }
        }
        return pixels;
    }

    /** Per-sprite cover pairs, built by covers(int[], int). */
    private static final Map<TextureAtlasSprite, TexelCover[]> COVERS = new IdentityHashMap<>();

    // Under a shader pack, alpha bytes at or under this write no quad; the system property
    // bloodmarks.packAlphaFloor=false turns the floor off.
    static final int PACK_DISCARDS = 25;
    /**
     * Read once when the class loads; any value other than "false" in any case, including no value
     * at all, keeps the floor on.
     */
    static final boolean ALPHA_FLOOR = !"false".equalsIgnoreCase(
        System.getProperty("bloodmarks.packAlphaFloor"));
    private static boolean pack;
    /**
     * A sixteenth of a block, so a 16-pixel capture spans one block.
     */
    private static final double PIXEL = 0.0625;
    private static final int SCREEN_RIGHT = 1;

    /** Records whether a shader pack is drawing this frame. */
    static void frame(boolean underPack) { pack = underPack; }

    /**
     * Reached only through renderSprite, which renderShape calls only for square sprites, so the
     * width alone sizes the grid.
     */
    private static TexelCover[] covers(TextureAtlasSprite sprite) {
        TexelCover[] covers = COVERS.get(sprite);
        if (covers == null) {
            COVERS.put(sprite, covers = covers(pixels(sprite), sprite.contents().width()));
        }
        return covers;
    }

    /** The pair of texel covers over raw pixels of width n; the second is built over the first. */
    static TexelCover[] covers(int[] pixels, int n) {
        // A texel shows when its alpha byte clears the floor, or is non-zero without one.
        java.util.function.IntPredicate shows = ALPHA_FLOOR
            ? i -> pixels[i] >>> 24 > PACK_DISCARDS : i -> pixels[i] >>> 24 != 0;
        // With the floor on, an alpha byte of 25 hides a texel and 26 shows it; renderSprite uses
        // only this first cover.
        TexelCover crisp = TexelCover.of(TexelCover.rects(shows, n, 0), n, null, 1, TexelCover.NONE);
        return new TexelCover[]{ crisp, TexelCover.of(TexelCover.rects(shows, n, 2), n, null, 64, crisp) };
    }

    /** A world vector projected onto the camera's right axis and its negated up axis. */
    static double[] across(Camera camera, double vx, double vy, double vz) {
        // The right axis is the first column of the rotation matrix built from the quaternion, and
        // the up axis is the second. With the identity rotation these are (1,0,0) and (0,1,0), so
        // the vector (2,3,0) yields {2, -3}.
        org.joml.Quaternionf r = camera.rotation();
        double rx = 1.0F * (1.0F - 2.0F * (r.y() * r.y() + r.z() * r.z()));
        double ry = 2.0F * (r.x() * r.y() + r.z() * r.w());
        double rz = 2.0F * (r.x() * r.z() - r.y() * r.w());
        double ux = 2.0F * (r.x() * r.y() - r.z() * r.w());
        double uy = 1.0F - 2.0F * (r.x() * r.x() + r.z() * r.z());
        double uz = 2.0F * (r.y() * r.z() + r.x() * r.w());
        return new double[]{ vx * rx + vy * ry + vz * rz, -(vx * ux + vy * uy + vz * uz) };
    }

    /**
     * A capture's runs written as camera-facing quads around an anchor, one quad per run,
     * a sixteenth of a block per pixel, shaded by the run's density.
     */
    static void renderPixels(int[] runs, int axis, double ax, double ay, double az, int argb,
                             float axisAlpha, int packedLight, VertexConsumer consumer, Camera camera) {
        // Nothing is written before the stream sprites exist, for a non-positive alpha, or for an
        // empty capture.
        if (BloodStreamSprites.sprites == null || axisAlpha <= 0.0f || runs.length == 0) return;
        org.joml.Quaternionf r = camera.rotation();
        double pxrx = 1.0F * (1.0F - 2.0F * (r.y() * r.y() + r.z() * r.z()));
        double pxry = 1.0F * (2.0F * (r.x() * r.y() + r.z() * r.w()));
        double pxrz = 1.0F * (2.0F * (r.x() * r.z() - r.y() * r.w()));
        double upx = 1.0F * (2.0F * (r.x() * r.y() - r.z() * r.w()));
        double upy = 1.0F * (1.0F - 2.0F * (r.x() * r.x() + r.z() * r.z()));
        double upz = 1.0F * (2.0F * (r.y() * r.z() + r.x() * r.w()));
        float red = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >> 8) & 0xFF) / 255.0f;
        float blue = (argb & 0xFF) / 255.0f;
        TextureAtlasSprite fill = BloodStreamSprites.fill();
        // Every vertex samples the centre of the fill sprite, so the quad's colour comes from the
        // vertex colour alone.
        float u = (fill.getU0() + fill.getU1()) * 0.5f, v = (fill.getV0() + fill.getV1()) * 0.5f;
        float coatScale = BloodPigment.renderAlpha(axisAlpha) / 0.86f;
        Vec3 origin = camera.getPosition();
        for (int run : runs) {
            int density = DropPixels.Shape.density(run);
            float alpha = BloodPigment.surfaceAlpha(density) * coatScale;
            float vivid = BloodLook.inFlight(density);
            // Clamped at 1 so a vivid factor above 1 cannot push a channel out of range.
            float cellRed = Math.min(1.0f, red * vivid), cellGreen = Math.min(1.0f, green * vivid), cellBlue = Math.min(1.0f, blue * vivid);
            // Under a pack, runs too faint for the alpha floor write nothing.
            if (pack && ALPHA_FLOOR && (int) (alpha * 255.0f) <= PACK_DISCARDS) continue;
            // Each pixel is a cell centred on its index, so the run reaches half a pixel past both
            // ends. A run from 2 to 4 in row 1 spans a from 0.09375 to 0.28125 and b from -0.09375
            // to -0.03125; rows go down the screen because b is negated.
            double aLo = (DropPixels.Shape.from(run) - 0.5) * PIXEL;
            double aHi = (DropPixels.Shape.to(run) + 0.5) * PIXEL;
            double bHi = -(DropPixels.Shape.row(run) - 0.5) * PIXEL;
            double bLo = -(DropPixels.Shape.row(run) + 0.5) * PIXEL;
            // Corners go (lo,lo), (hi,lo), (hi,hi), (lo,hi), tracing the rectangle's edge once.
            for (int corner = 0; corner < 4; corner++) {
                double a = (corner == 1 || corner == 2) ? aHi : aLo;
                double b = corner < 2 ? bLo : bHi;
                consumer.addVertex(DecalCoordinates.cameraRelative(ax + pxrx * a + upx * b, origin.x),
                    DecalCoordinates.cameraRelative(ay + pxry * a + upy * b, origin.y),
                    DecalCoordinates.cameraRelative(az + pxrz * a + upz * b, origin.z)).setUv(u, v).setColor(cellRed, cellGreen, cellBlue, alpha).setLight(packedLight);
            }
        }
    }

    /**
     * A sprite's shape as camera-facing quads: textured covers for square single-frame sprites
     * once the shader is ready, otherwise the sprite's opaque mask in flat fill.
     */
    static void renderShape(net.minecraft.client.renderer.texture.TextureAtlasSprite sprite,
                            boolean mirrored,
                            double ax, double ay, double az, float halfBase, int argb, float axisAlpha,
                            int packedLight, VertexConsumer consumer, Camera camera) {
        if (BloodStreamSprites.sprites == null || axisAlpha <= 0.0f) return;
        // The square, single-frame check is cached per sprite. Until the shader is ready, every
        // sprite takes the flat mask path.
        if (dev.pridaria.flow.client.BloodParticleShader.ready() && STATIC_SHAPES.computeIfAbsent(sprite,
                s -> s.contents().width() == s.contents().height()
                    && s.contents().getUniqueFrames().count() <= 1).booleanValue()) {
            renderSprite(sprite, mirrored, ax, ay, az, halfBase, argb, axisAlpha, packedLight, consumer, camera);
            return;
        }
        // Built once per sprite from its source pixels.
        PuddleMask mask = MASKS.computeIfAbsent(sprite, s ->
            BloodPigment.opaqueMask(pixels(s), s.contents().width()));
        // An angle of 0 leaves the mask unrotated.
        renderMask(mask, sprite.contents().width(), mirrored, ax, ay, az, halfBase, argb, axisAlpha, packedLight, consumer, camera, 0.0f);
    }

    // Corner order for cover quads; unmirrored quads run in reverse.
    static int coverCorner(int vert, boolean mirrored) {
        // Mirroring negates the horizontal offsets, which flips the winding. Reordering unmirrored
        // corners to 0, 3, 2, 1 keeps both cases showing the same face with culling on.
        return mirrored ? vert : (4 - vert) & 3;
    }

    static void renderSprite(TextureAtlasSprite sprite, boolean mirrored, double ax, double ay, double az, float halfBase,
                             int argb, float axisAlpha, int packedLight, VertexConsumer c, Camera camera) {
        float alpha = BloodPigment.renderAlpha(axisAlpha);
        // One alpha serves the whole sprite, so the floor drops either all of its quads or none.
        if (pack && ALPHA_FLOOR && (int) (alpha * 255.0f) <= PACK_DISCARDS) return;
        TexelCover cover = covers(sprite)[0];
        org.joml.Quaternionf r = camera.rotation();
        Vec3 origin = camera.getPosition();
        double rx = 1.0F * (1.0F - 2.0F * (r.y() * r.y() + r.z() * r.z()));
        double ry = 1.0F * (2.0F * (r.x() * r.y() + r.z() * r.w()));
        double rz = 1.0F * (2.0F * (r.x() * r.z() - r.y() * r.w()));
        double ux = 1.0F * (2.0F * (r.x() * r.y() - r.z() * r.w()));
        double uy = 1.0F * (1.0F - 2.0F * (r.x() * r.x() + r.z() * r.z()));
        double uz = 1.0F * (2.0F * (r.y() * r.z() + r.x() * r.w()));
        float red = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >> 8) & 0xFF) / 255.0f;
        float blue = (argb & 0xFF) / 255.0f;
        float u0 = sprite.getU0(), du = sprite.getU1() - u0, v0 = sprite.getV0(), dv = sprite.getV1() - v0;
        int n = sprite.contents().width();
        // Cover corners in texels map to both the quad's local position and the sprite's UV.
        for (int q = 0; q < cover.quads(); q++) for (int vert = 0; vert < 4; vert++) {
            int k = coverCorner(vert, mirrored);
            float fs = cover.s(q, k), fv = cover.t(q, k);
            // Texel coordinates 0..n map onto -halfBase..halfBase, with texel rows going downward.
            // With n = 16, the corner (4, 4) lands at localU = -0.5 halfBase and localV = 0.5
            // halfBase.
            double localU = (2.0f * fs / n - 1.0f) * halfBase * (mirrored ? -1 : 1), localV = (1.0f - 2.0f * fv / n) * halfBase;
            // A corner at exactly n takes the sprite's far edge directly, so rounding in u0 + du
            // cannot leave it short of the edge.
            float su = fs == n ? sprite.getU1() : u0 + du * fs / n,
                  vv = fv == n ? sprite.getV1() : v0 + dv * fv / n;
            c.addVertex(DecalCoordinates.cameraRelative(ax + rx * localU + ux * localV, origin.x),
                DecalCoordinates.cameraRelative(ay + ry * localU + uy * localV, origin.y),
                DecalCoordinates.cameraRelative(az + rz * localU + uz * localV, origin.z)).setUv(su, vv).setColor(red, green, blue, alpha).setLight(packedLight);
        }
    }

    /**
     * A square of side 2 * half centred on the anchor, flat-filled and using dropAlpha rather than
     * renderAlpha.
     */
    static void renderFleck(int glyph, double ax, double ay, double az, float half, int argb, float axisAlpha,
                            int packedLight, VertexConsumer consumer, Camera camera) {
        if (BloodStreamSprites.sprites == null || axisAlpha <= 0.0f) return;
        org.joml.Quaternionf r = camera.rotation();
        double rx = 1.0F * (1.0F - 2.0F * (r.y() * r.y() + r.z() * r.z()));
        double ry = 1.0F * (2.0F * (r.x() * r.y() + r.z() * r.w()));
        double rz = 1.0F * (2.0F * (r.x() * r.z() - r.y() * r.w()));
        double ux = 1.0F * (2.0F * (r.x() * r.y() - r.z() * r.w()));
        double uy = 1.0F * (1.0F - 2.0F * (r.x() * r.x() + r.z() * r.z()));
        double uz = 1.0F * (2.0F * (r.y() * r.z() + r.x() * r.w()));
        float red = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >> 8) & 0xFF) / 255.0f;
        float blue = (argb & 0xFF) / 255.0f;
        TextureAtlasSprite fill = BloodStreamSprites.fill();
        float u = (fill.getU0() + fill.getU1()) * 0.5f, v = (fill.getV0() + fill.getV1()) * 0.5f;
        float alpha = BloodPigment.dropAlpha(axisAlpha);
        if (pack && ALPHA_FLOOR && (int) (alpha * 255.0f) <= PACK_DISCARDS) return;
        Vec3 origin = camera.getPosition();
        for (int corner = 0; corner < 4; corner++) {
            // Same corner order as the runs in renderPixels.
            double localU = (corner == 1 || corner == 2) ? half : -half;
            double localV = corner < 2 ? -half : half;
            consumer.addVertex(DecalCoordinates.cameraRelative(ax + rx * localU + ux * localV, origin.x),
                DecalCoordinates.cameraRelative(ay + ry * localU + uy * localV, origin.y),
                DecalCoordinates.cameraRelative(az + rz * localU + uz * localV, origin.z)).setUv(u, v).setColor(red, green, blue, alpha).setLight(packedLight);
        }
    }

    /** The mask rectangles as flat-filled camera-facing quads, turned by angle radians in the camera plane. */
    static void renderMask(PuddleMask mask, double n, boolean mirrored, double ax, double ay, double az,
                           float half, int argb, float axisAlpha, int packedLight,
                           VertexConsumer c, Camera camera, float angle) {
        if (BloodStreamSprites.sprites == null || axisAlpha <= 0.0f) return;
        TextureAtlasSprite fill = BloodStreamSprites.fill();
        float u = (fill.getU0() + fill.getU1()) * 0.5f, v = (fill.getV0() + fill.getV1()) * 0.5f;
        org.joml.Quaternionf r = camera.rotation();
        double rx = 1.0F * (1.0F - 2.0F * (r.y() * r.y() + r.z() * r.z()));
        double ry = 1.0F * (2.0F * (r.x() * r.y() + r.z() * r.w()));
        double rz = 1.0F * (2.0F * (r.x() * r.z() - r.y() * r.w()));
        double ux = 1.0F * (2.0F * (r.x() * r.y() - r.z() * r.w()));
        double uy = 1.0F * (1.0F - 2.0F * (r.x() * r.x() + r.z() * r.z()));
        double uz = 1.0F * (2.0F * (r.y() * r.z() + r.x() * r.w()));

        Vec3 origin = camera.getPosition();
        float red = ((argb >> 16) & 0xFF) / 255.0f;
        float green = ((argb >> 8) & 0xFF) / 255.0f;
        float blue = (argb & 0xFF) / 255.0f;
        double cosine = Math.cos(angle), sine = Math.sin(angle);
        float alpha = BloodPigment.renderAlpha(axisAlpha);
        if (pack && ALPHA_FLOOR && (int) (alpha * 255.0f) <= PACK_DISCARDS) return;
        for (PuddleMask.Rect rect : mask.rectangles()) {
            for (int vert = 0; vert < 4; vert++) {
                // Unlike coverCorner, the unmirrored order here is fully reversed (3, 2, 1, 0);
                // this keeps the facing consistent when mirroring negates localU.
                int k = mirrored ? vert : 3 - vert;
                // Mirroring flips the whole shape across the camera's up axis.
                double localU = ((k == 1 || k == 2 ? rect.maxX() : rect.minX()) / n - 0.5) * half * 2.0 * (mirrored ? -1 : 1);
                // Mask coordinates 0..n map onto -half..half, with z increasing down the screen.
                // With n = 16 and half = 0.5, minX 4 gives localU = -0.25.
                double localV = (0.5 - (k >= 2 ? rect.maxZ() : rect.minZ()) / n) * half * 2.0;
                // Rotates the offset by angle in the camera plane; su holds the new localU so the
                // localV line still reads the old value.
                double su = localU * cosine - localV * sine;
                localV = localU * sine + localV * cosine;
                localU = su;
                c.addVertex(DecalCoordinates.cameraRelative(ax + rx * localU + ux * localV, origin.x),
                    DecalCoordinates.cameraRelative(ay + ry * localU + uy * localV, origin.y),
                    DecalCoordinates.cameraRelative(az + rz * localU + uz * localV, origin.z)).setColor(red, green, blue, alpha).setUv(u, v).setLight(packedLight);
            }
        }
    }

}

/*
 * Builds per-quad opacity tests for baked quads by mapping the quad's own surface coordinates
 * through its atlas UVs onto the sprite's pixels. A table marking the pixels that are opaque in
 * every unique frame is computed once per sprite contents and cached weakly, and clear drops that
 * cache. The physical test depends on the model: non-see-through models and fully opaque sprites
 * count as whole, glass-shaped quads as panes, and anything else samples the table. A second test
 * samples the pigment mask, and both are returned together with the sprite's stain eligibility.
 */
package dev.pridaria.flow.client;

import com.mojang.blaze3d.platform.NativeImage;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.client.scratch.SpritePlayback;
import dev.pridaria.flow.geometry.GlassSurfaceClassifier;
import dev.pridaria.flow.geometry.Opacity;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

/** Opacity of sprite pixels on a specific quad's live UV region. Baked quads keep atlas UVs only. */
final class TextureOpacity {

    private TextureOpacity() {}

    /**
     * True when the model's render types include any of cutout, cutout-mipped, translucent or
     * tripwire.
     */
    static boolean seeThrough(BakedModel model, BlockState state, RandomSource random, ModelData data) {
        ChunkRenderTypeSet types = model.getRenderTypes(state, random, data);

        return types.contains(RenderType.cutout())
                || types.contains(RenderType.cutoutMipped())
                || types.contains(RenderType.translucent())
                || types.contains(RenderType.tripwire());
    }

    /**
     * Assumes a see-through model, so the physical opacity comes from the sprite's pixels rather
     * than being taken as whole.
     */
    static Opacity of(BakedQuad quad) {
        return of(quad, true);
    }

    static Opacity of(BakedQuad quad, boolean seeThrough) {
        TextureAtlasSprite sprite = quad.getSprite();

        if (sprite == null) {
            return null;
        }

        SpriteContents contents = sprite.contents();
        ScratchAlphaCache.Mask pigmentMask = ScratchAlphaCache.spriteMask(contents);
        boolean stainable = pigmentMask.stainable();

        int[] vertices = quad.getVertices();
        // Vertex data holds four corners, so the stride is the int count per vertex; a stride too
        // short to hold both UV ints returns eligibility alone.
        int stride = vertices.length / 4;

        if (stride <= IQuadTransformer.UV0 + 1) {
            return Opacity.withEligibility(null, stainable);
        }

        // Corner 0 is the origin, and su,sv and tu,tv are the UV edges towards corners 1 and 3, so
        // a point (s, t) maps to u0 + s*su + t*tu.
        float u0 = uv(vertices, 0, stride, 0);
        float v0 = uv(vertices, 0, stride, 1);
        float su = uv(vertices, 1, stride, 0) - u0;
        float sv = uv(vertices, 1, stride, 1) - v0;
        float tu = uv(vertices, 3, stride, 0) - u0;
        float tv = uv(vertices, 3, stride, 1) - v0;

        double left = sprite.getU0();
        double top = sprite.getV0();
        double wide = sprite.getU1() - left;
        double high = sprite.getV1() - top;
        int width = contents.width();
        int height = contents.height();

        // A degenerate sprite rectangle or empty contents would divide by zero below.
        if (!(wide > 0 && high > 0 && width > 0 && height > 0)) {
            return Opacity.withEligibility(null, stainable);
        }

        // A pixel counts as drawn only if it is opaque in every unique frame of the sprite.
        boolean[] always = drawnAlways(contents);

        Opacity opacity = (s, t) -> {
            double u = u0 + s * su + t * tu;
            double v = v0 + s * sv + t * tv;

            // Atlas UV becomes a pixel index: for a 16-pixel-wide sprite, a u halfway across gives
            // floor(0.5 * 16) = 8, and the clamp keeps the far edges inside the table.
            int x = Math.clamp((int) Math.floor((u - left) / wide * width), 0, width - 1);
            int y = Math.clamp((int) Math.floor((v - top) / high * height), 0, height - 1);

            return always[y * width + x];
        };

        // The quad's two edges, measured in sprite widths and heights, are passed along with the
        // pixel size to get a count along each direction.
        int across = Opacity.pixels(su / wide, sv / high, width, height);
        int down = Opacity.pixels(tu / wide, tv / high, width, height);

        float[] us = new float[4];
        float[] vs = new float[4];

        // Corner UVs are normalised to 0..1 within the sprite for the glass test.
        for (int i = 0; i < 4; i++) {
            us[i] = (float) ((uv(vertices, i, stride, 0) - left) / wide);
            vs[i] = (float) ((uv(vertices, i, stride, 1) - top) / high);
        }

        // The order matters: a non-see-through model is solid regardless of its pixels, glass wins
        // over the fully opaque check, and only otherwise is the per-pixel table sampled.
        Opacity physical = !seeThrough
                ? Opacity.whole(across, down)
                : glass(contents, us, vs)
                ? Opacity.pane(across, down)
                : wholeSprite(contents) ? Opacity.whole(across, down) : Opacity.of(opacity, across, down);

        // Pigment is sampled at the same mapped point, and values of 26 and above count.
        Opacity pigment = (s, t) -> pigmentMask.samplePigment(
                (u0 + s * su + t * tu - left) / wide,
                (v0 + s * sv + t * tv - top) / high) >= 26;

        return Opacity.withEligibility(physical, stainable, pigment);
    }

    /**
     * Whether the quad shows glass: a texture known by name as glass, or a single-frame texture
     * whose pixels and UVs have a pane's shape.
     */
    static boolean glass(SpriteContents contents, float[] us, float[] vs) {
        String name = contents.name().toString();

        if (GlassSurfaceClassifier.knownGlass(name)) {
            return true;
        }

        // Animated textures are never treated as panes.
        if (((SpritePlayback) (Object) contents).bloodmarks$frameCount() > 1) {
            return false;
        }

        NativeImage image = contents.getOriginalImage();
        return GlassSurfaceClassifier.pane(name, contents.width(), contents.height(), us, vs, image::getPixelRGBA);
    }

    /** Per-pixel opacity of a sprite across all its frames, and whether every pixel is opaque. */
    private record Pixels(boolean[] opaque, boolean whole) {

        /**
         * Arrays compare by identity here, so two Pixels match only when they share the same
         * array.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Pixels that
                    && ((opaque == that.opaque || opaque != null && opaque.equals(that.opaque)) && whole == that.whole);
        }

        @Override
        public int hashCode() {
            return (opaque == null ? 0 : opaque.hashCode()) * 31 + (whole ? 1231 : 1237);
        }
    }

    /**
     * Weak keys let entries go once the sprite contents are no longer referenced, and the
     * synchronized wrapper guards concurrent access.
     */
    private static final Map<SpriteContents, Pixels> ALWAYS
            = Collections.synchronizedMap(new WeakHashMap<>());

    /** Pixels drawn in every frame, read once per sprite. */
    static boolean[] drawnAlways(SpriteContents contents) {
        return ALWAYS.computeIfAbsent(contents, TextureOpacity::read).opaque();
    }

    static boolean wholeSprite(SpriteContents contents) {
        return ALWAYS.computeIfAbsent(contents, TextureOpacity::read).whole();
    }

    private static Pixels read(SpriteContents contents) {
        int width = contents.width();
        int height = contents.height();

        int[] frames;

        // If the frame list cannot be resolved, or turns out empty, frame 0 alone is checked.
        try {
            frames = contents.getUniqueFrames().toArray();
        } catch (RuntimeException unresolvable) {
            frames = new int[0];
        }

        if (frames.length == 0) {
            frames = new int[] {0};
        }

        boolean[] always = new boolean[width * height];

        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                boolean drawn = true;

                for (int frame : frames) {
                    try {
                        if (contents.isTransparent(frame, x, y)) {
                            drawn = false;

                            break;
                        }
                    } catch (RuntimeException vanished) {
                        // A frame that fails to answer counts the pixel as not drawn.
                        drawn = false;

                        break;
                    }
                }

                always[y * width + x] = drawn;
            }
        }

        return new Pixels(always, Opacity.allOpaque(always));
    }

    static void clear() {
        ALWAYS.clear();
    }

    /**
     * Reads the U (which 0) or V (which 1) of a corner, stored as float bits in the int vertex
     * data.
     */
    private static float uv(int[] vertices, int corner, int stride, int which) {
        return Float.intBitsToFloat(vertices[corner * stride + IQuadTransformer.UV0 + which]);
    }
}

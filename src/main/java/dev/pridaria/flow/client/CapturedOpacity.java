package dev.pridaria.flow.client;

import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.geometry.GlassSurfaceClassifier;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.mixin.CompositeRenderTypeAccessor;
import dev.pridaria.flow.mixin.CompositeStateAccessor;
import dev.pridaria.flow.mixin.RenderStateNameAccessor;
import dev.pridaria.flow.mixin.TextureAtlasAccessor;
import dev.pridaria.flow.mixin.TextureStateAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;

/**
 * The opacity of one captured quad, read from the texture its render type actually samples. Solid passes count as
 * whole; otherwise the quad is read as a pane, as whole, or texel by texel from the alpha. Results are cached per
 * render type and UVs.
 */
/* package */ final class CapturedOpacity {
    /** Alpha at or above which a texel counts as drawn. */
    static final int SEEN = 26;

    private CapturedOpacity() {}

    /**
     * UVs are compared and hashed by their float bits. This makes NaN equal to itself and keeps
     * 0.0 apart from -0.0, so equals stays consistent with hashCode.
     */
    private record Key(RenderType type, float u0, float v0, float u1, float v1,
                       float u2, float v2, float u3, float v3) {
        @Override
        public boolean equals(Object other) {
            return other instanceof Key that && (type == that.type || type != null && type.equals(that.type))
                    && Float.floatToIntBits(u0) == Float.floatToIntBits(that.u0)
                    && Float.floatToIntBits(v0) == Float.floatToIntBits(that.v0)
                    && Float.floatToIntBits(u1) == Float.floatToIntBits(that.u1)
                    && Float.floatToIntBits(v1) == Float.floatToIntBits(that.v1)
                    && Float.floatToIntBits(u2) == Float.floatToIntBits(that.u2)
                    && Float.floatToIntBits(v2) == Float.floatToIntBits(that.v2)
                    && Float.floatToIntBits(u3) == Float.floatToIntBits(that.u3)
                    && Float.floatToIntBits(v3) == Float.floatToIntBits(that.v3);
        }

        @Override
        public int hashCode() {
            int hash = type == null ? 0 : type.hashCode();
            hash = hash * 31 + Float.floatToIntBits(u0);
            hash = hash * 31 + Float.floatToIntBits(v0);
            hash = hash * 31 + Float.floatToIntBits(u1);
            hash = hash * 31 + Float.floatToIntBits(v1);
            hash = hash * 31 + Float.floatToIntBits(u2);
            hash = hash * 31 + Float.floatToIntBits(v2);
            hash = hash * 31 + Float.floatToIntBits(u3);
            hash = hash * 31 + Float.floatToIntBits(v3);
            return hash;
        }
    }

    /** Cached stand-in for a null answer, i.e. a quad with no opacity to honour. */
    private static final Opacity WHOLE = (s, t) -> true;

    /** Bounded, if exceeds max size the map drops everything and starts over */
    private static final Map<Key, Opacity> KNOWN = new HashMap<>();

    /**
     * The opacity of the quad with these UVs, or null when it has none to honour.
     */
    static Opacity of(RenderType type, float[] u, float[] v) {
        // Only composite render types carry a texture state to read. Any other type has no
        // opacity.
        if (!(type instanceof CompositeRenderTypeAccessor)) {
            return null;
        }
        // A missing name counts as solid, the same as a name containing "solid".
        String name = ((RenderStateNameAccessor) type).bloodmarks$name();
        Key key = new Key(type, u[0], v[0], u[1], v[1], u[2], v[2], u[3], v[3]);
        // The lookup and the store take the lock separately, so the texture read runs without
        // holding KNOWN. Two threads may both read the same key; the later put wins.
        synchronized (KNOWN) {
            Opacity known = KNOWN.get(key);
            if (known != null) {
                // The WHOLE marker goes back to callers as null.
                return known == WHOLE ? null : known;
            }
        }
        Opacity opacity = read(type, u, v, name == null || name.contains("solid"));
        synchronized (KNOWN) {
            // At 32768 entries the whole cache is dropped, not trimmed.
            if (KNOWN.size() >= 32768) {
                KNOWN.clear();
            }
            // Null answers are cached as WHOLE.
            KNOWN.put(key, opacity == null ? WHOLE : opacity);
        }
        return opacity;
    }

    /**
     * Whether callers should use {@link #lazy}; {@code -Dbloodmarks.lazyOpacity=false} turns it off.
     */
    static final boolean LAZY = !"false".equalsIgnoreCase(System.getProperty("bloodmarks.lazyOpacity"));

    /** The texture {@link Lazy} resolved for this thread, carried into {@link #read}. */
    private static final ThreadLocal<Object> FOUND = new ThreadLocal<>();

    /**
     * Like {@link #of} but, when the cache has no answer yet, returns a reader that reads the texture on first use.
     */
    static Opacity lazy(RenderType type, float[] u, float[] v) {
        if (!(type instanceof CompositeRenderTypeAccessor)) {
            return null;
        }
        Key key = new Key(type, u[0], v[0], u[1], v[1], u[2], v[2], u[3], v[3]);
        synchronized (KNOWN) {
            Opacity known = KNOWN.get(key);
            if (known != null) {
                return known == WHOLE ? null : known;
            }
        }
        // The UV arrays are cloned because the reader keeps them after this call returns. The
        // texture object is looked up now, at creation.
        Lazy lazy = new Lazy(type, key, u.clone(), v.clone(), loaded(type));
        synchronized (KNOWN) {
            if (KNOWN.size() >= 32768) {
                KNOWN.clear();
            }
            // Another thread may have cached an answer meanwhile; that one wins.
            Opacity known = KNOWN.putIfAbsent(key, lazy);
            if (known != null) {
                return known == WHOLE ? null : known;
            }
            // This reader stays in KNOWN until its first use, when it puts the resolved answer
            // under the same key.
            return lazy;
        }
    }

    /** The texture object the render type samples, or null when it cannot be found. */
    private static Object loaded(RenderType type) {
        // Any runtime or linkage failure while following the render state counts as no texture.
        try {
            CompositeRenderTypeAccessor composite = (CompositeRenderTypeAccessor) type;
            RenderStateShard.EmptyTextureStateShard state = ((CompositeStateAccessor) (Object) composite.bloodmarks$state())
                    .bloodmarks$textureState();
            ResourceLocation texture = ((TextureStateAccessor) state).bloodmarks$texture().orElse(null);
            return texture == null ? null : Minecraft.getInstance().getTextureManager().getTexture(texture);
        } catch (RuntimeException | LinkageError e) {
            return null;
        }
    }

    /**
     * A reader that reads the texture on first use and then caches the answer under its key.
     */
    private static final class Lazy implements Opacity {
        private final RenderType type;
        private final Key key;
        private final float[] u, v;
        /** The texture object found when this reader was created; null if there was none. */
        private final Object loaded;

        Lazy(RenderType type, Key key, float[] u, float[] v, Object loaded) {
            this.type = type;
            this.key = key;
            this.u = u;
            this.v = v;
            this.loaded = loaded;
        }

        /** The first resolves and gets cached, so every next call delegates to it. */
        private volatile Opacity resolved;
        /**
         * resolved is written before done is set. A thread that sees done as true therefore also
         * sees the answer.
         */
        private volatile boolean done;

        private Opacity get() {
            if (!done) {
                synchronized (this) {
                    if (!done) {
                        Opacity opacity;
                        // Resolve against the texture captured at creation; without one the quad has no opacity.
                        try {
                            String name = ((RenderStateNameAccessor) type).bloodmarks$name();
                            // FOUND hands the captured texture to read(). It is removed in finally
                            // so later reads on this thread look the texture up themselves.
                            FOUND.set(loaded);
                            opacity = loaded == null ? null
                                    : CapturedOpacity.read(type, u, v, name == null || name.contains("solid"));
                        } catch (RuntimeException | LinkageError e) {
                            opacity = null;
                        } finally {
                            FOUND.remove();
                        }
                        // Replaces this reader in KNOWN with its answer. If the cache was cleared
                        // meanwhile, this puts the answer back.
                        synchronized (KNOWN) {
                            if (KNOWN.size() >= 32768) {
                                KNOWN.clear();
                            }
                            KNOWN.put(key, opacity == null ? WHOLE : opacity);
                        }
                        resolved = opacity;
                        done = true;
                    }
                }
            }
            return resolved;
        }

        // With no opacity read, the quad counts as whole, opaque and stainable.
        @Override
        public boolean opaque(double s, double t) {
            Opacity o = get();
            return o == null || o.opaque(s, t);
        }

        @Override
        public boolean stainable() {
            Opacity o = get();
            return o == null || o.stainable();
        }

        @Override
        public boolean stainable(double s, double t) {
            Opacity o = get();
            return o == null || o.stainable(s, t);
        }

        @Override
        public boolean twoSided() {
            // With no opacity read, the quad is not two-sided and spans 0 texels each way.
            Opacity o = get();
            return o != null && o.twoSided();
        }

        @Override
        public int across() {
            Opacity o = get();
            return o == null ? 0 : o.across();
        }

        @Override
        public int down() {
            Opacity o = get();
            return o == null ? 0 : o.down();
        }

        @Override
        public boolean whole() {
            Opacity o = get();
            return o == null || o.whole();
        }
    }

    /** Reads the opacity of the quad from the render type's texture; null when there is nothing to read. */
    private static Opacity read(RenderType type, float[] u, float[] v, boolean solid) {
        // FOUND is set only inside Lazy.get. Calls coming from of() see null and look the texture
        // up.
        Object found = FOUND.get();
        CompositeRenderTypeAccessor e = (CompositeRenderTypeAccessor) type;
        RenderStateShard.EmptyTextureStateShard state = ((CompositeStateAccessor) (Object) e.bloodmarks$state())
                .bloodmarks$textureState();
        ResourceLocation texture = ((TextureStateAccessor) state).bloodmarks$texture().orElse(null);
        if (texture == null) {
            return null;
        }

        // s runs from corner 0 to corner 1 and t from corner 0 to corner 3; corner 2 is not used.
        // For example, u0 = 0.1 and u1 = 0.2 give u = 0.15 at s = 0.5, t = 0.
        float baseU = u[0], baseV = v[0];
        float dsu = u[1] - baseU, dsv = v[1] - baseV;
        float dtu = u[3] - baseU, dtv = v[3] - baseV;

        // Prefer the texture captured by a lazy reader.
        Object loaded = found != null ? found : Minecraft.getInstance().getTextureManager().getTexture(texture);
        final boolean stainable, wobbly, whole;
        final Opacity opacity;
        final Opacity pigment;
        final int across, down;
        if (loaded instanceof TextureAtlas atlas) {
            // Find the sprite holding the quad's centre.
            TextureAtlasSprite sprite = sprite(atlas, (u[0] + u[1] + u[2] + u[3]) / 4.0F, (v[0] + v[1] + v[2] + v[3]) / 4.0F);
            if (sprite == null) {
                return null;
            }
            SpriteContents contents = sprite.contents();
            var mask = ScratchAlphaCache.spriteMask(contents);
            stainable = mask.stainable();
            double sU0 = sprite.getU0(), sV0 = sprite.getV0();
            double sU1 = sprite.getU1(), sV1 = sprite.getV1();
            int w = contents.width(), h = contents.height();
            double uSpan = sU1 - sU0, vSpan = sV1 - sV0;
            // A sprite with zero or negative span cannot map UVs into its own space, so only its
            // stainable flag is kept.
            if (uSpan > 0 && vSpan > 0) {
                boolean[] always = TextureOpacity.drawnAlways(contents);
                float[] lu = new float[4], lv = new float[4];
                for (int i = 0; i < 4; i++) {
                    // Converts the corners into sprite-local 0..1 coordinates for the glass check.
                    lu[i] = (float) ((u[i] - sU0) / uSpan);
                    lv[i] = (float) ((v[i] - sV0) / vSpan);
                }
                wobbly = TextureOpacity.glass(contents, lu, lv);
                whole = TextureOpacity.wholeSprite(contents);
                opacity = (s, t) -> {
                    double fu = baseU + s * dsu + t * dtu;
                    double fv = baseV + s * dsv + t * dtv;
                    // The clamp keeps samples on the far edge inside the sprite. For example, fu
                    // == sU1 gives x = w, which becomes w - 1.
                    int x = Math.clamp((int) Math.floor((fu - sU0) / uSpan * w), 0, w - 1);
                    int y = Math.clamp((int) Math.floor((fv - sV0) / vSpan * h), 0, h - 1);
                    return always[y * w + x];
                };
                pigment = (s, t) -> mask.samplePigment((baseU + s * dsu + t * dtu - sU0) / uSpan,
                        (baseV + s * dsv + t * dtv - sV0) / vSpan) >= SEEN;
                // across and down count sprite texels along the s and t edges.
                across = Opacity.pixels(dsu / uSpan, dsv / vSpan, w, h);
                down = Opacity.pixels(dtu / uSpan, dtv / vSpan, w, h);
            } else {
                return Opacity.withEligibility(null, stainable);
            }
        } else {
            // Standalone texture: read its alpha mask.
            ScratchAlphaCache.Mask mask = ScratchAlphaCache.now(texture);
            if (mask == null) {
                return null;
            }
            stainable = mask.stainable();
            // Animated textures skip the pane test and can be wobbly only by their known-glass
            // name.
            wobbly = GlassSurfaceClassifier.knownGlass(texture.toString())
                    || (!mask.animated() && GlassSurfaceClassifier.pane(
                    texture.toString(), mask.width(), mask.height(), u, v, mask::rgbaAt));
            whole = Opacity.allOpaque(mask.alpha(), SEEN);
            opacity = (s, t) -> mask.sample(baseU + s * dsu + t * dtu, baseV + s * dsv + t * dtv)
                    >= SEEN;
            pigment = (s, t) -> mask.samplePigment(baseU + s * dsu + t * dtu, baseV + s * dsv + t * dtv)
                    >= SEEN;
            across = Opacity.pixels(dsu, dsv, mask.width(), mask.height());
            down = Opacity.pixels(dtu, dtv, mask.width(), mask.height());
        }
        // Precedence: a solid pass beats pane, pane beats whole, and per-texel alpha applies only
        // when none of these hold.
        Opacity physical = solid ? Opacity.whole(across, down)
                : wobbly ? Opacity.pane(across, down)
                : whole ? Opacity.whole(across, down)
                : Opacity.of(opacity, across, down);
        return Opacity.withEligibility(physical, stainable, pigment);
    }

    /**
     * Sprites bucketed by a 64×64 grid spanning the atlas; a sprite is listed in every cell it overlaps.
     */
    private record Index(int size, List<TextureAtlasSprite>[] cells) {
        /**
         * The cell array is compared by identity, not by content.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Index that && size == that.size && cells == that.cells;
        }

        @Override
        public int hashCode() {
            return size * 31 + (cells == null ? 0 : cells.hashCode());
        }
    }

    /** The sprite index of each atlas, built on its first lookup. */
    private static final Map<TextureAtlas, Index> INDEX = new WeakHashMap<>();

    /** Drops the sprite indexes and the cached opacities. */
    static void clear() {
        // INDEX is guarded by the class monitor that sprite() holds, and KNOWN by its own monitor.
        synchronized (CapturedOpacity.class) {
            INDEX.clear();
        }
        synchronized (KNOWN) {
            KNOWN.clear();
        }
    }

    static TextureAtlasSprite spriteAt(TextureAtlas atlas, float u, float v) {
        return sprite(atlas, u, v);
    }

    private static synchronized TextureAtlasSprite sprite(TextureAtlas atlas, float u, float v) {
        Index index = INDEX.get(atlas);
        if (index == null) {
            // For example, a sprite from U0 = 0.25 to U1 = 0.3125 spans cells 16 through 20 on a
            // 64-wide grid.
            int size = 64;
            @SuppressWarnings("unchecked")
            List<TextureAtlasSprite>[] cells = new List[size * size];
            for (TextureAtlasSprite sprite : ((TextureAtlasAccessor) atlas).bloodmarks$sprites().values()) {
                int x0 = cell(sprite.getU0(), size), x1 = cell(sprite.getU1(), size);
                int y0 = cell(sprite.getV0(), size), y1 = cell(sprite.getV1(), size);
                // Both ends are inclusive, so a sprite whose edge falls on a cell boundary is also
                // listed in the next cell.
                for (int y = y0; y <= y1; y++) {
                    for (int x = x0; x <= x1; x++) {
                        if (cells[y * size + x] == null) {
                            cells[y * size + x] = new ArrayList<>(2);
                        }
                        cells[y * size + x].add(sprite);
                    }
                }
            }
            // The index is built once per atlas. Sprites that appear later are not seen until
            // clear().
            INDEX.put(atlas, index = new Index(size, cells));
        }
        // Only the sprites listed in the cell containing (u, v) are checked.
        List<TextureAtlasSprite> here = index.cells[cell(v, index.size) * index.size + cell(u, index.size)];
        if (here != null) {
            for (TextureAtlasSprite sprite : here) {
                // The bounds are inclusive. On an edge shared by two sprites, whichever is listed
                // first in the cell wins.
                if (u >= sprite.getU0() && u <= sprite.getU1() && v >= sprite.getV0() && v <= sprite.getV1()) {
                    return sprite;
                }
            }
        }
        return null;
    }

    private static int cell(float at, int size) {
        // Out-of-range coordinates are clamped. For example, 1.0 gives 64, stored as 63, and
        // negatives go to 0.
        return Math.clamp((int) Math.floor(at * size), 0, size - 1);
    }
}

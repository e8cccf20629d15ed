package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.HeldModelBuffers;
import dev.pridaria.flow.client.ItemQuads;
import dev.pridaria.flow.client.ItemTexels;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelTextureRegion;
import dev.pridaria.flow.geometry.SkinBlood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.IQuadTransformer;
import net.neoforged.neoforge.client.model.data.ModelData;

/// Item composites: an item's sprites packed side by side into one texture, with
/// the blood and grime baked over them, and the item's quads and vertices moved
/// onto that texture while they render. Entries are cached by key, least recently
/// used dropped first.
final class ItemComposites {
    private ItemComposites() {
    }

    /// What the pixels depend on: the family, the model and the view.
    record Key(Object family, Object model, Object view) {
    }

    /// One sub-rect of the item, packed at `(x, y)` on its shelf.
    record Sprite(float u0, float u1, float v0, float v1, int width, int height, int x, int y) {
    }

    /// One sub-rect of the item: an atlas sprite or a resource texture whole.
    record Source(Object owner, float u0, float u1, float v0, float v1, int width, int height) {
        static Source of(TextureAtlasSprite sprite) {
            return new Source(sprite, sprite.getU0(), sprite.getU1(), sprite.getV0(), sprite.getV1(),
                    sprite.contents().width(), sprite.contents().height());
        }

        /// The whole mask, uv 0 to 1.
        static Source whole(ScratchAlphaCache.Mask texture) {
            return new Source(texture, 0, 1, 0, 1, texture.width(), texture.height());
        }
    }

    /// One packed item composite, `copies` impressions stacked down the sheet.
    static final class Entry {
        final ItemTexels.Picture picture;
        final Sprite[] sprites;
        /// `sprites`' texels, row-major, the ground every bake paints on.
        final int[][] base;
        final int width;
        final int height;
        final int copies;
        final int row;
        final String name;
        /// The sheets the picture's sprites come from.
        ResourceLocation[] sheets;
        /// Whether [sheet] answers with the sheet's index rather than -1.
        boolean own;
        /// Whether the bake keeps the pigment alone, over nothing.
        boolean overlay;
        /// The published texture, or null.
        ModelCompositeTextures.Textures textures;
        /// What [textures] shows.
        BloodStains blood;
        Grime grime;
        long dryAt;
        long until;
        /// When `textures` last changed; zero until the first publish.
        long publishedAt;
        /// Marks a key given up on: never packed again.
        boolean refused;

        /// The last sub-rect that answered: corners mostly repeat it.
        private int lastSprite;
        /// The affine for the last region asked.
        private Affine affine;

        Entry(ItemTexels.Picture picture, Sprite[] sprites, int[][] base, int width, int row, String name) {
            this.picture = picture;
            this.sprites = sprites;
            this.base = base;
            this.width = width;
            this.row = row;
            this.name = name;
            this.copies = picture == null ? 1 : picture.copies();
            this.height = row * copies;
        }

        /// This frame's handle into the entry's texture, or null when there is none
        /// or it is no longer valid.
        ModelCompositeTextures.Handle handle() {
            return textures == null || !textures.valid() ? null : textures.materials.get(name);
        }

        /// Whether the entry's texture is current: wearing these very stains at
        /// this drying state.
        boolean shows(BloodStains blood, Grime grime, long dryAt) {
            return handle() != null && ModelBloodDrying.current(this.dryAt, until, dryAt) != 0
                    && (this.blood == blood || this.blood.equals(blood))
                    && (this.grime == grime || this.grime.equals(grime));
        }

        /**
         * Maps an atlas u into this composite, skipping the one-texel pad left of the rect.
         * Example: a 16-wide sprite spanning u 0.25 to 0.5, packed at x 20 in a 64-wide composite,
         * sends u 0.375 to (20 + 1 + 8) / 64.
         */
        float u(int sprite, float u) {
            Sprite s = sprites[sprite];
            return (s.x + 1 + (u - s.u0) / (s.u1 - s.u0) * s.width) / width;
        }

        /**
         * As [u], with each copy lying `row` texels further down, so copy 1 of a 10-row entry
         * starts at v 10 / height.
         */
        float v(int sprite, float v, int copy) {
            Sprite s = sprites[sprite];
            return (copy * row + s.y + 1 + (v - s.v0) / (s.v1 - s.v0) * s.height) / height;
        }

        /// Maps a piece's own uv, per sprite, onto this entry's packing placed at
        /// `region` of the atlas; each copy lies `rowStep` further down.
        record Affine(ModelTextureRegion region, float[] au, float[] bu, float[] av, float[] bv, float rowStep) {
            float u(int sprite, float u) {
                return au[sprite] * u + bu[sprite];
            }

            float v(int sprite, float v, int copy) {
                return av[sprite] * v + bv[sprite] + copy * rowStep;
            }
        }

        /// The affine for one region, cached for the last region asked.
        Affine affine(ModelTextureRegion region) {
            Affine known = affine;
            if (known != null && known.region == region) {
                return known;
            }
            // Folds [u] and [v] into a*uv + b per sprite, then scales into `region`. Example:
            // sprite u 0.25 to 0.5, width 16, packed at x 20, composite width 64 gives a = 1 and b
            // = 21/64 - 0.25, so u 0.25 lands on 21/64. A region covering the whole atlas leaves
            // those numbers as they are.
            int n = sprites.length;
            float[] au = new float[n];
            float[] bu = new float[n];
            float[] av = new float[n];
            float[] bv = new float[n];
            double ru = (double) region.width() / region.atlasWidth();
            double rx = (double) region.x() / region.atlasWidth();
            double rv = (double) region.height() / region.atlasHeight();
            double ry = (double) region.y() / region.atlasHeight();
            for (int i = 0; i < n; i++) {
                Sprite s = sprites[i];
                // Doubles here so that a and b, combined with the region's scale, lose less
                // precision before the final cast to float.
                double a = s.width / ((double) (s.u1 - s.u0) * width);
                double b = (s.x + 1.0) / width - s.u0 * a;
                double c = s.height / ((double) (s.v1 - s.v0) * height);
                double d = (s.y + 1.0) / height - s.v0 * c;
                au[i] = (float) (a * ru);
                bu[i] = (float) (b * ru + rx);
                av[i] = (float) (c * rv);
                bv[i] = (float) (d * rv + ry);
            }
            // Caching keys on the region's identity, so an equal but distinct region object
            // rebuilds the affine and clears [moved]'s cache.
            return affine = new Affine(region, au, bu, av, bv, (float) ((double) row / height * rv));
        }

        /// Quads with their uvs moved onto the composite, the sprite picked by the
        /// quad's uv centre; cached per affine and cleared past 4096.
        private final IdentityHashMap<BakedQuad, MovedQuad> moved = new IdentityHashMap<>();
        private Affine movedFor;

        /// A moved quad and the copy it was moved for.
        private record MovedQuad(int copy, BakedQuad quad) {}

        BakedQuad moved(BakedQuad quad, ModelTextureRegion region, int copy) {
            Affine move = affine(region);
            // Moved quads are only valid for the affine they were built with, so a new affine
            // empties the cache.
            if (movedFor != move) {
                moved.clear();
                movedFor = move;
            }
            MovedQuad known = moved.get(quad);
            if (known != null && known.copy() == copy) {
                return known.quad();
            }
            if (moved.size() >= 4096) {
                moved.clear();
            }
            // The vertex array is cloned so the original quad, which other models may share, keeps
            // its uvs.
            int[] data = quad.getVertices().clone();
            int stride = IQuadTransformer.STRIDE;
            int uv = IQuadTransformer.UV0;
            // Assumes the vertex array holds whole vertices of `STRIDE` ints. A quad with no
            // vertices would divide by zero here.
            int corners = data.length / stride;
            float cu = 0;
            float cv = 0;
            for (int c = 0; c < corners; c++) {
                cu += Float.intBitsToFloat(data[c * stride + uv]);
                cv += Float.intBitsToFloat(data[c * stride + uv + 1]);
            }
            // One sprite is picked per quad from the mean of its corners: a corner sitting on a
            // shared edge could match a neighbouring sub-rect, but the centre cannot.
            int i = sprite(cu / corners, cv / corners);
            for (int c = 0; c < corners; c++) {
                int at = c * stride + uv;
                data[at] = Float.floatToRawIntBits(move.u(i, Float.intBitsToFloat(data[at])));
                data[at + 1] = Float.floatToRawIntBits(move.v(i, Float.intBitsToFloat(data[at + 1]), copy));
            }
            BakedQuad made = new BakedQuad(data, quad.getTintIndex(), quad.getDirection(),
                    quad.getSprite(), quad.isShade(), quad.hasAmbientOcclusion());
            moved.put(quad, new MovedQuad(copy, made));
            return made;
        }

        /// The last moved model, reused while model and region stay the same.
        private MovedModel movedModel;

        MovedModel movedModel(BakedModel model, ModelTextureRegion region) {
            MovedModel known = movedModel;
            if (known != null && known.original() == model && known.region == region) {
                return known;
            }
            return movedModel = new MovedModel(model, this, region);
        }

        boolean unmovable;

        /// Which of the picture's sheets `texture` is: its index for an own entry,
        /// -1 for a shared one, -2 when it is none of them or unknown.
        int sheet(ResourceLocation texture) {
            if (texture == null || sheets == null) {
                return -2;
            }
            for (int i = 0; i < sheets.length; i++) {
                if (texture.equals(sheets[i])) {
                    return own ? i : -1;
                }
            }
            return -2;
        }

        /// The sub-rect containing uv (u, v), or the last answer when none does.
        int sprite(float u, float v) {
            // Assumes at least one sprite, so a refused entry, which has none, must never reach
            // here.
            Sprite s = sprites[lastSprite];
            if (inside(s, u, v)) {
                return lastSprite;
            }
            for (int i = 0; i < sprites.length; i++) {
                if (inside(sprites[i], u, v)) {
                    return lastSprite = i;
                }
            }
            // A uv in no sub-rect keeps the previous answer, so stray uvs map through a
            // neighbouring sprite rather than failing.
            return lastSprite;
        }

        private static boolean inside(Sprite s, float u, float v) {
            // The tolerance absorbs float rounding on edges, so uvs that sit exactly on u1 or v1
            // still count as inside.
            float e = 1.0e-5F;
            return u >= s.u0 - e && u <= s.u1 + e && v >= s.v0 - e && v <= s.v1 + e;
        }
    }

    /**
     * Access order makes every get, including [refused], mark the key as recently used, so the
     * iterator's first entry is the least recently used.
     */
    private static final LinkedHashMap<Key, Entry> ENTRIES = new LinkedHashMap<>(16, 0.75F, true);

    /// Past this many held composites the least-recently-used is dropped.
    private static final int MAX_ENTRIES = 512;

    /// Numbers the texture names so no two entries share one.
    private static long sequence;

    /// Set whenever a moved model serves quads.
    static boolean served;

    /// The composite this key was packed into, or null, also for a refused key.
    static Entry get(Key key) {
        Entry entry = ENTRIES.get(key);
        return entry == null || entry.refused ? null : entry;
    }

    /// Whether this key was given up on.
    static boolean refused(Key key) {
        Entry entry = ENTRIES.get(key);
        return entry != null && entry.refused;
    }

    /// Marks the key as given up, releasing any texture it held.
    static void refuse(Key key) {
        // A placeholder with no sprites. It counts toward MAX_ENTRIES like any other entry, and
        // putting it releases whatever the key held before.
        Entry entry = new Entry(null, new Sprite[0], new int[0][], 0, 0, null);
        entry.refused = true;
        put(key, entry);
    }

    static void forget(Key key) {
        Entry entry = ENTRIES.remove(key);
        if (entry != null) {
            ModelCompositeTextures.release(entry.textures);
        }
    }

    // The largest composite side, in texels.
    private static final int MAX_HEIGHT = 2048;

    /// Packs the sources into a new entry, `copies` times stacked down; null when
    /// they do not fit.
    static Entry create(Key key, ItemTexels.Picture picture, ResourceLocation[] sheets, boolean own, boolean overlay,
            Source[] sources, int[][] base) {
        Sprite[] sprites = new Sprite[sources.length];
        int[] size = pack(sources, sprites);
        // Every copy is stacked below the first, so the packed height times `copies` must stay
        // within MAX_HEIGHT. `picture` must be non-null here.
        if (size == null || size[1] * picture.copies() > MAX_HEIGHT) {
            return null;
        }
        // Pre-increment, so names start at 1 and never repeat while the class lives.
        Entry entry = new Entry(picture, sprites, base, size[0], size[1], "bloodmarks:item_composite/" + ++sequence);
        entry.sheets = sheets;
        entry.own = own;
        entry.overlay = overlay;
        put(key, entry);
        return entry;
    }

    /// Shelf packing, tallest first, each rect padded one texel on every side for
    /// bilinear filtering. Returns width and height, or null when they do not fit.
    static int[] pack(Source[] sources, Sprite[] out) {
        int max = MAX_HEIGHT;
        Integer[] order = new Integer[sources.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = i;
        }
        // Tallest first keeps shelves even, since each shelf is as tall as its first rect. `out`
        // stays indexed by source position, not by sort position.
        Arrays.sort(order, (a, b) -> Integer.compare(sources[b].height(), sources[a].height()));
        int x = 0;
        int y = 0;
        int shelf = 0;
        int width = 0;
        for (int i : order) {
            Source s = sources[i];
            // The two extra texels are the pad on either side that [bake] fills with clamped edge
            // texels.
            int w = s.width() + 2;
            int h = s.height() + 2;
            if (w > max) {
                return null;
            }
            // A rect starts a new shelf only when the current shelf already holds something. A
            // lone rect up to `max` wide always fits on a row of its own.
            if (x > 0 && x + w > max) {
                y += shelf;
                x = 0;
                shelf = 0;
            }
            out[i] = new Sprite(s.u0(), s.u1(), s.v0(), s.v1(), s.width(), s.height(), x, y);
            x += w;
            shelf = Math.max(shelf, h);
            width = Math.max(width, x);
        }
        int height = y + shelf;
        // No sources yields width 0 and so null. Example: two 16x16 sources pad to 18x18, sit at x
        // 0 and 18, and give 36 by 18.
        return width < 1 || height < 1 || height > max ? null : new int[]{width, height};
    }

    private static void put(Key key, Entry entry) {
        Entry old = ENTRIES.put(key, entry);
        // Re-putting the same entry must not release its own texture.
        if (old != null && old != entry) {
            ModelCompositeTextures.release(old.textures);
        }
        // Each evicted entry gives its texture back. Entries dropped without this would hold their
        // textures indefinitely.
        while (ENTRIES.size() > MAX_ENTRIES) {
            Iterator<Entry> oldest = ENTRIES.values().iterator();
            Entry evicted = oldest.next();
            oldest.remove();
            ModelCompositeTextures.release(evicted.textures);
        }
    }

    /// The blood and grime written into the entry's texture and published. False
    /// if publishing failed.
    static boolean publish(Entry entry, ModelBloodMesh.Pattern composed, float alpha, BloodStains blood, Grime grime,
            long dryAt) {
        return publish(entry, composed, alpha, blood, grime, dryAt, 0);
    }

    /// As above, with `until` kept beside `dryAt` for [Entry#shows].
    static boolean publish(Entry entry, ModelBloodMesh.Pattern composed, float alpha, BloodStains blood, Grime grime,
            long dryAt, long until) {
        ModelTextureBake.Image image = ModelTextureBake.Image.of(entry.name, entry.width, entry.height,
                bake(entry, composed, alpha));
        // The previous textures are handed in to be replaced. On null the entry keeps its old
        // textures and stains unchanged.
        ModelCompositeTextures.Textures textures = ModelCompositeTextures.publish(entry.textures,
                new ModelTextureBake.Result(List.of(image), image.bytes(), 0), false);
        if (textures == null) {
            return false;
        }
        entry.textures = textures;
        entry.blood = blood;
        entry.grime = grime;
        entry.dryAt = dryAt;
        entry.until = until;
        // Forced odd, so a published entry never reads as zero.
        entry.publishedAt = System.nanoTime() | 1L;
        return true;
    }

    /// The entry's pixels: each sprite's base texels with a one-texel border
    /// clamped from its edge, and the pigment laid on each copy.
    static int[] bake(Entry entry, ModelBloodMesh.Pattern composed, float alpha) {
        // Refused entries have no picture and must not be baked.
        SkinBlood.Skin skin = entry.picture.skin();
        int[] pigment = new int[skin.cells().size()];
        if (composed != null) {
            // Quads landing on the same cell overwrite each other, so the last one in `composed`
            // wins.
            for (ModelBloodMesh.Quad quad : composed.pixels()) {
                ModelBloodPattern.Cell cell = quad.cell();
                int at = skin.cell(skin.texel(cell.face(), cell.u(), cell.v()));
                // Strength times alpha is capped at 255 to fit the alpha byte; at or below zero
                // nothing is laid down.
                int a = Math.min(255, Math.round(alpha * quad.strength()));
                if (at >= 0 && a > 0) {
                    pigment[at] = a << 24 | (quad.color() & 0xFFFFFF);
                }
            }
        }
        int[] out = new int[entry.width * entry.height];
        for (int copy = 0; copy < entry.copies; copy++) {
            for (int t = 0; t < entry.sprites.length; t++) {
                Sprite s = entry.sprites[t];
                int[] base = entry.base[t];
                // The skin's faces run sprite by sprite, with each sprite's copies next to each
                // other.
                int face = t * entry.copies + copy;
                int top = copy * entry.row;
                int gw = skin.textureWidth(face);
                int gh = skin.textureHeight(face);
                for (int y = -1; y <= s.height; y++) {
                    for (int x = -1; x <= s.width; x++) {
                        // out of the rect clamps to its own edge
                        int sx = Math.max(0, Math.min(s.width - 1, x));
                        int sy = Math.max(0, Math.min(s.height - 1, y));
                        int texel = base[sy * s.width + sx];
                        // Only texels at least half opaque take pigment. Fainter ones pass
                        // through, or go blank in overlay mode.
                        if (texel >>> 24 >= 128) {
                            // The rect's texel is scaled onto the face's own texture size. The
                            // product is taken in long so that large sizes cannot overflow int.
                            int at = skin.cell(skin.texel(face, (int) ((long) sx * gw / s.width),
                                    (int) ((long) sy * gh / s.height)));
                            int p = at >= 0 ? pigment[at] : 0;
                            if (entry.overlay) {
                                // the pigment alone, red and blue swapped
                                texel = p == 0 ? 0
                                        : p & 0xFF000000 | (p & 0xFF) << 16 | p & 0xFF00 | p >>> 16 & 0xFF;
                            } else if (p != 0) {
                                texel = ModelTextureBake.over(texel, p);
                            }
                        } else if (entry.overlay) {
                            texel = 0;
                        }
                        // The +1 shifts the -1 border into the pad. Example: copy 1 with row 18,
                        // for a sprite at (18, 0) in a 36-wide entry: texel (-1, -1) lands at
                        // index 18 * 36 + 18.
                        out[(top + s.y + y + 1) * entry.width + s.x + x + 1] = texel;
                    }
                }
            }
        }
        return out;
    }

    /// Releases every held texture and empties the cache.
    static void clear() {
        for (Entry entry : ENTRIES.values()) {
            ModelCompositeTextures.release(entry.textures);
        }
        ENTRIES.clear();
    }

    /// A wrapped model whose quads come out moved onto the composite.
    static final class MovedModel extends BakedModelWrapper<BakedModel> {
        private final Entry entry;
        final ModelTextureRegion region;
        /// Moved lists by the original list, cleared past 64.
        private final IdentityHashMap<List<BakedQuad>, List<BakedQuad>> lists = new IdentityHashMap<>();

        MovedModel(BakedModel model, Entry entry, ModelTextureRegion region) {
            super(model);
            this.entry = entry;
            this.region = region;
        }

        BakedModel original() {
            return originalModel;
        }

        private List<BakedQuad> move(List<BakedQuad> quads) {
            // Set even for an empty list, since serving at all is what it records.
            served = true;
            if (quads.isEmpty()) {
                return quads;
            }
            // Keyed by the list's identity, so this helps only while the wrapped model hands back
            // the same list object. Fresh lists simply fill the map up to 64 and clear it.
            List<BakedQuad> known = lists.get(quads);
            if (known != null) {
                return known;
            }
            if (lists.size() >= 64) {
                lists.clear();
            }
            ArrayList<BakedQuad> moved = new ArrayList<>(quads.size());
            for (BakedQuad quad : quads) {
                // a quad without a direction falls to the second copy
                int copy = entry.copies == 1 ? 0
                        : quad.getDirection() == null ? 1 : ItemTexels.copy(quad.getDirection());
                moved.add(entry.moved(quad, region, copy));
            }
            lists.put(quads, moved);
            return moved;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random) {
            return move(originalModel.getQuads(state, side, random));
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random, ModelData data,
                RenderType type) {
            return move(originalModel.getQuads(state, side, random, data, type));
        }

        @Override
        public BakedModel applyTransform(ItemDisplayContext context, PoseStack pose, boolean leftHand) {
            BakedModel applied = originalModel.applyTransform(context, pose, leftHand);
            // Returning `this` keeps the cached lists and the entry's quad cache. A transformed
            // model gets its own wrapper, and a null passes through.
            return applied == originalModel ? this : applied == null ? null : new MovedModel(applied, entry, region);
        }

        @Override
        public List<BakedModel> getRenderPasses(ItemStack stack, boolean fabulous) {
            List<BakedModel> passes = originalModel.getRenderPasses(stack, fabulous);
            // The common single-pass case reuses this wrapper instead of allocating a list of new
            // ones.
            if (passes.size() == 1 && passes.get(0) == originalModel) {
                return List.of(this);
            }
            ArrayList<BakedModel> moved = new ArrayList<>(passes.size());
            for (BakedModel pass : passes) {
                moved.add(pass == originalModel ? this : new MovedModel(pass, entry, region));
            }
            return moved;
        }
    }

    static final class Overlay {
        /// Vertices past this many are dropped until the buffer is drawn or cleared.
        private static final int MAX_VERTICES = 32768;

        /**
         * Eight floats and four ints per vertex. Both arrays start with room for 64 vertices and
         * double together, so they always hold the same count.
         */
        private float[] floats = new float[512];
        /// light, overlay, then the corner's sprite and its copy.
        private int[] ints = new int[256];
        private int vertices;
        /// The recording whose last vertex may still be open.
        private Recording last;

        void begin(Recording recording) {
            // Only one recording may hold an open vertex. Switching recordings closes the earlier
            // one's last vertex first.
            if (last != null && last != recording) {
                last.keep();
            }
            last = recording;
        }

        boolean empty() {
            if (last != null) {
                last.keep();
                last = null;
            }
            // Fewer than four vertices means not one whole quad to draw.
            return vertices < 4;
        }

        /// Drops everything recorded.
        void clear() {
            vertices = 0;
            last = null;
        }

        /// A consumer that passes vertices on to `target` and keeps a copy of each
        /// in this buffer.
        VertexConsumer recording(VertexConsumer target, Again again, Entry entry, int sprite) {
            return new Recording(target, again, entry, sprite, this);
        }

        void add(float x, float y, float z, float u, float v, float nx, float ny, float nz, int light,
                int overlay, int sprite, int copy) {
            // Past the cap, vertices are dropped silently, which can leave the final quad half
            // recorded. [draw] then skips it.
            if (vertices >= MAX_VERTICES) {
                return;
            }
            if (vertices * 8 >= floats.length) {
                floats = Arrays.copyOf(floats, floats.length * 2);
                ints = Arrays.copyOf(ints, ints.length * 2);
            }
            int f = vertices * 8;
            int i = vertices * 4;
            floats[f] = x;
            floats[f + 1] = y;
            floats[f + 2] = z;
            floats[f + 3] = u;
            floats[f + 4] = v;
            floats[f + 5] = nx;
            floats[f + 6] = ny;
            floats[f + 7] = nz;
            ints[i] = light;
            ints[i + 1] = overlay;
            ints[i + 2] = sprite;
            ints[i + 3] = copy;
            vertices++;
        }

        /// Replays the recorded vertices with their uvs moved onto the composite.
        /// A half-recorded final quad is dropped.
        void draw(VertexConsumer target, Entry entry, ModelTextureRegion region) {
            // Whole quads only. Example: 10 recorded vertices draw 8.
            int whole = vertices - vertices % 4;
            Entry.Affine move = entry.affine(region);
            for (int n = 0; n < whole; n++) {
                int f = n * 8;
                int i = n * 4;
                int sprite = ints[i + 2];
                // The uv is moved at draw time, so the region may differ from whatever was in
                // effect while recording.
                emit(target, floats[f], floats[f + 1], floats[f + 2], move.u(sprite, floats[f + 3]),
                        move.v(sprite, floats[f + 4], ints[i + 3]), ints[i + 1], ints[i],
                        floats[f + 5], floats[f + 6], floats[f + 7]);
            }
            vertices = 0;
        }

        /// One vertex in plain white.
        private static void emit(VertexConsumer target, float x, float y, float z, float u, float v, int overlay,
                int light, float nx, float ny, float nz) {
            // A colour of -1 sets every channel to 255.
            target.addVertex(x, y, z, -1, u, v, overlay, light, nx, ny, nz);
        }
    }

    /// Fetches the buffer for a render type anew at each quad, holding the
    /// composite's handle for that type when there is one.
    static final class Again {
        private final MultiBufferSource buffers;
        private final RenderType type;
        private final ModelCompositeTextures.Handle handle;

        Again(MultiBufferSource buffers, RenderType type, ModelCompositeTextures.Handle handle) {
            this.buffers = buffers;
            this.type = type;
            this.handle = handle;
        }

        VertexConsumer buffer() {
            VertexConsumer buffer = HeldModelBuffers.own(buffers, type);
            if (handle != null) {
                ModelBloodPass.hold(buffers, type, handle, false);
            }
            return buffer;
        }
    }

    /// Passes vertices through unchanged and records each one into the overlay,
    /// with its sprite and the copy named at the start of its quad.
    private static final class Recording implements VertexConsumer {
        private VertexConsumer target;
        private final Again again;
        private final Entry entry;
        private final int fixed;
        private final Overlay overlay;
        private float x, y, z, u, v, nx, ny, nz;
        /**
         * Until a vertex sets them, light defaults to full brightness and overlay to none.
         */
        private int light = 0xf000f0;
        private int overlayCoords = OverlayTexture.NO_OVERLAY;
        private int copy;
        private int corners;
        private boolean open;

        Recording(VertexConsumer target, Again again, Entry entry, int fixed, Overlay overlay) {
            this.target = target;
            this.again = again;
            this.entry = entry;
            this.fixed = fixed;
            this.overlay = overlay;
        }

        private void corner() {
            // Only every fourth vertex starts a quad. There the buffer is fetched again and the
            // copy read, so all four corners share one copy.
            if ((corners++ & 3) != 0) {
                return;
            }
            if (again != null) {
                target = again.buffer();
            }
            int named = ItemQuads.copy();
            // A negative named copy falls to the second copy, the same as a quad without a
            // direction.
            copy = entry.copies == 1 ? 0 : named < 0 ? 1 : named;
        }

        void keep() {
            if (open) {
                overlay.add(x, y, z, u, v, nx, ny, nz, light, overlayCoords,
                        fixed >= 0 ? fixed : entry.sprite(u, v), copy);
                open = false;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // In the fluent form, a vertex's uv, light and normal arrive after addVertex. It is
            // recorded only when the next vertex starts or [keep] runs, so it is recorded
            // complete.
            overlay.begin(this);
            keep();
            corner();
            this.x = x;
            this.y = y;
            this.z = z;
            open = true;
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            target.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Packed as the low 16 bits of u with v above them, the same int form that the bulk
            // addVertex receives.
            this.overlayCoords = (u & 0xFFFF) | (v << 16);
            target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            this.light = (u & 0xFFFF) | (v << 16);
            target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            target.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                float nx, float ny, float nz) {
            this.overlay.begin(this);
            keep();
            corner();
            // The bulk form carries every attribute at once, so it is recorded straight away and
            // never left open.
            this.overlay.add(x, y, z, u, v, nx, ny, nz, light, overlay,
                    fixed >= 0 ? fixed : entry.sprite(u, v), copy);
            target.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }
    }

    /// Moves every vertex and quad it is handed onto the composite; the copy is
    /// named at the start of each quad.
    static final class Consumer implements VertexConsumer {
        private VertexConsumer target;
        private final Again again;
        private final Entry entry;
        private final ModelTextureRegion region;
        private final int fixed;
        private final Entry.Affine move;
        private int copy;
        private int corners;

        Consumer(VertexConsumer target, Again again, Entry entry, ModelTextureRegion region, int fixed) {
            this.target = target;
            this.again = again;
            this.entry = entry;
            this.region = region;
            this.fixed = fixed;
            // The affine is fixed at construction. A region changed later is not picked up by this
            // consumer.
            this.move = entry.affine(region);
        }

        private VertexConsumer face() {
            if (again != null) {
                target = again.buffer();
            }
            return target;
        }

        private int sprite(float u, float v) {
            return fixed >= 0 ? fixed : entry.sprite(u, v);
        }

        private int quadCopy() {
            if (entry.copies == 1) {
                return 0;
            }
            int named = ItemQuads.copy();
            return named < 0 ? 1 : named;
        }

        /// The quad moved onto the composite for the current copy.
        private BakedQuad moved(BakedQuad quad) {
            return entry.moved(quad, region, quadCopy());
        }

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
                int overlay) {
            // With a fixed sprite, the interface's default feeds the quad through this consumer's
            // vertex methods, which move each uv with that sprite. Otherwise the whole quad is
            // moved once, by its centre.
            if (fixed >= 0) {
                VertexConsumer.super.putBulkData(pose, quad, r, g, b, a, light, overlay);
                return;
            }
            // face() fetches the buffer again, since other draws may have run since the last quad.
            face().putBulkData(pose, moved(quad), r, g, b, a, light, overlay);
        }

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float r, float g, float b,
                float a, int[] lights, int overlay, boolean readAlpha) {
            if (fixed >= 0) {
                VertexConsumer.super.putBulkData(pose, quad, brightness, r, g, b, a, lights, overlay, readAlpha);
                return;
            }
            face().putBulkData(pose, moved(quad), brightness, r, g, b, a, lights, overlay, readAlpha);
        }

        @Override
        public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float r, float g, float b, float a, int light,
                int overlay, boolean readExistingColor) {
            if (fixed >= 0) {
                VertexConsumer.super.putBulkData(pose, quad, r, g, b, a, light, overlay, readExistingColor);
                return;
            }
            face().putBulkData(pose, moved(quad), r, g, b, a, light, overlay, readExistingColor);
        }

        private float u(int i, float u) {
            return move.u(i, u);
        }

        private float v(int i, float v) {
            return move.v(i, v, copy);
        }

        private void corner() {
            if ((corners++ & 3) != 0) {
                return;
            }
            face();
            if (entry.copies == 1) {
                copy = 0;
                return;
            }
            int named = ItemQuads.copy();
            copy = named < 0 ? 1 : named;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            corner();
            target.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            target.setColor(r, g, b, a);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // Here the sprite is picked per vertex, not from the quad's centre as in
            // [Entry#moved].
            int i = sprite(u, v);
            target.setUv(u(i, u), v(i, v));
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            target.setNormal(x, y, z);
            return this;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v, int overlay, int light,
                float nx, float ny, float nz) {
            corner();
            int i = sprite(u, v);
            target.addVertex(x, y, z, color, u(i, u), v(i, v), overlay, light, nx, ny, nz);
        }
    }
}

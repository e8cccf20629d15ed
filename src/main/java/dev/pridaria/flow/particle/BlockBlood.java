package dev.pridaria.flow.particle;

import com.mojang.logging.LogUtils;

import dev.pridaria.flow.client.BloodCanvas;
import dev.pridaria.flow.client.BloodModels;
import dev.pridaria.flow.client.scratch.ScratchAlphaCache;
import dev.pridaria.flow.geometry.BloodLook;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.StainMix;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.geometry.SurfaceUnion;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Blood painted onto block faces. A splat is matched to the quad of the block it struck and
 * the texel under it; droplets route to their face, accumulate per texel, and get their look:
 * thickness, edges, dryness, soak, and noise by where the face stands.
 *
 * <p>Each painted face owns a slot of the shared atlas of {@link BloodCanvas}. Painted blocks
 * are published as a copy-on-write map, so chunk rebuilds can read them from a worker.
 */
public final class BlockBlood {

    private BlockBlood() {}

    // ------------------------------------------------------------------ published side

    /** One painted face: the canvas slot its blood quads are remapped to. */
    public static final class Face {

        private final float[] uv;
        private final TextureAtlasSprite canvas;
        private volatile Made made;

        private record Made(BakedQuad of, BakedQuad copy) {}

        Face(float[] uv, TextureAtlasSprite canvas) {
            this.uv = uv;
            this.canvas = canvas;
        }

        /** The stored face re-pointed at the canvas slot, remapped only on change. */
        public BakedQuad copy(BakedQuad quad) {
            // The volatile field is read once, so the identity check and the returned copy come
            // from the same pair. Two threads racing here may both remap; the last one to write
            // replaces the cache.
            Made known = made;
            if (known != null && known.of() == quad) {
                return known.copy();
            }
            BakedQuad copy = BloodModels.copy(quad, canvas, uv);
            made = new Made(quad, copy);
            return copy;
        }
    }

    /**
     * One painted block: its state, whether it has its own cutout layer, and its painted
     * faces by quad key.
     */
    public record Entry(BlockState state, boolean ownCutout, Map<Integer, Face> faces) {}

    /**
     * Never changed in place once assigned. publish() builds a new outer map and copies every
     * section it touches, then swaps the field, so a reader holding an older map sees a consistent
     * snapshot.
     */
    private static volatile Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<Entry>> PUBLISHED =
            new Long2ObjectOpenHashMap<>();

    /** The painted block at a position, or null. Safe from a worker. */
    public static Entry at(BlockPos pos) {
        // Read once, so the emptiness check and both lookups use the same snapshot even if
        // publish() swaps the field meanwhile.
        Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<Entry>> published = PUBLISHED;
        if (published.isEmpty()) {
            return null;
        }
        Long2ObjectOpenHashMap<Entry> blocks = published.get(section(pos.asLong()));
        return blocks == null ? null : blocks.get(pos.asLong());
    }

    /**
     * Blocks are grouped by section, so a publish copies only the sections that hold changed
     * blocks.
     */
    private static long section(long pos) {
        return SectionPos.asLong(SectionPos.blockToSectionCoord(BlockPos.getX(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getY(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getZ(pos)));
    }

    static boolean ready() {
        return BloodCanvas.ready();
    }

    // ------------------------------------------------------------------ shape cache

    /** One quad's magnitudes, unpacked once per block shape. */
    private record Quad(int key, double[] corners, double[] normal, float[] uv,
            float u0, float u1, float v0, float v1, int width, int height,
            int[] pixels, int tint, boolean paintable, float mean) {}

    /**
     * Every quad a shape shows, with the magnitudes it needs. The quads carry the world
     * offset and the seed's variant, so the match reads exactly what renders.
     */
    private record Shape(BlockState state, Quad[] quads, boolean cutout, boolean ownCutout,
            boolean porous) {}

    private static final Map<Long, Shape> SHAPES = new HashMap<>();
    private static final Map<BlockState, Boolean> ELIGIBLE = new HashMap<>();
    private static final Map<TextureAtlasSprite, Boolean> STILL_SPRITES =
            new IdentityHashMap<>();

    /**
     * Cached per state, failures included. A model that throws stays ineligible until clear()
     * empties the cache. The fixed seed only asks for the render types; the variant is not needed
     * here.
     */
    private static boolean eligible(BlockState state) {
        Boolean known = ELIGIBLE.get(state);
        if (known != null) {
            return known;
        }
        // Only wrapped models with exactly one render type: solid, cutout or
        // cutout-mipped.
        boolean result;
        if (!state.isAir() && state.getRenderShape() == RenderShape.MODEL) {
            try {
                BakedModel model = Minecraft.getInstance().getBlockRenderer()
                        .getBlockModel(state);
                result = BloodModels.wrapped(model);
                if (result) {
                    int layers = 0;
                    for (RenderType type : BloodModels.unwrap(model).getRenderTypes(state,
                            RandomSource.create(42L), ModelData.EMPTY)) {
                        layers++;
                        result &= type == RenderType.solid()
                                || type == RenderType.cutoutMipped()
                                || type == RenderType.cutout();
                    }
                    // A model with no render types, or with two, is rejected even when each type
                    // is allowed.
                    result &= layers == 1;
                }
            } catch (RuntimeException | LinkageError failure) {
                result = false;
            }
        } else {
            result = false;
        }
        ELIGIBLE.put(state, result);
        return result;
    }

    /**
     * The answer is cached per sprite identity. A sprite whose ticker cannot be created counts as
     * animated, so it is never painted.
     */
    private static boolean still(TextureAtlasSprite sprite) {
        return STILL_SPRITES.computeIfAbsent(sprite, s -> {
            try {
                // No ticker means no animation.
                return s.contents().createTicker() == null;
            } catch (RuntimeException failure) {
                return false;
            }
        });
    }

    private static final Set<Class<?>> BROKEN_MODELS =
            Collections.newSetFromMap(new IdentityHashMap<>());

    /**
     * Cached per position and checked by state identity, so a changed block rebuilds its shape.
     * Any failure while reading the model empties the quad list, and matches on this block then
     * find nothing.
     */
    private static Shape shape(ClientLevel level, BlockPos pos, BlockState state) {
        long at = pos.asLong();
        Shape known = SHAPES.get(at);
        if (known != null && known.state() == state) {
            return known;
        }
        Minecraft minecraft = Minecraft.getInstance();
        BakedModel model = BloodModels.unwrap(
                minecraft.getBlockRenderer().getBlockModel(state));
        Vec3 offset = state.getOffset(level, pos);
        long seed = state.getSeed(pos);
        RandomSource random = RandomSource.create(seed);

        boolean cutout = false;
        boolean ownCutout = false;
        List<Quad> quads = new ArrayList<>();
        try {
            for (RenderType type : model.getRenderTypes(state, random, ModelData.EMPTY)) {
                cutout |= type != RenderType.solid();
                ownCutout |= type == RenderType.cutout();
            }
            // Third-party models may throw mid-iteration; a failing model leaves only its
            // own blocks bare.
            BlockColors colors = minecraft.getBlockColors();
            Map<Integer, Integer> tints = new HashMap<>();
            // Indices 0 to 5 are the cull faces; 6 asks for the quads with no cull face.
            for (int s = 0; s <= 6; s++) {
                Direction cull = s == 6 ? null : Direction.values()[s];
                // Reseeding before each call gives every direction the variant the renderer picks
                // for this position.
                random.setSeed(seed);
                for (BakedQuad quad : model.getQuads(state, cull, random)) {
                    int[] v = quad.getVertices();
                    // Each vertex holds three position floats and a packed color, then the texture
                    // coordinates at 4 and 5.
                    int stride = v.length / 4;
                    double[] corners = new double[12];
                    float[] uv = new float[8];
                    for (int i = 0; i < 4; i++) {
                        // World coordinates, with the block position and its random offset added
                        // so the corners match the rendered quad.
                        corners[i * 3] = Float.intBitsToFloat(v[i * stride])
                                + pos.getX() + offset.x;
                        corners[i * 3 + 1] = Float.intBitsToFloat(v[i * stride + 1])
                                + pos.getY() + offset.y;
                        corners[i * 3 + 2] = Float.intBitsToFloat(v[i * stride + 2])
                                + pos.getZ() + offset.z;
                        uv[i * 2] = Float.intBitsToFloat(v[i * stride + 4]);
                        uv[i * 2 + 1] = Float.intBitsToFloat(v[i * stride + 5]);
                    }
                    TextureAtlasSprite sprite = quad.getSprite();
                    int[] pixels = ScratchAlphaCache.pixelsOf(sprite);
                    int width = sprite.contents().width();
                    int height = sprite.contents().height();
                    // 16x16 stills only: the canvas slot is 16x16, and a still has one
                    // image for painting and matching to share.
                    boolean paintable = pixels != null && width == 16 && height == 16
                            && still(sprite);
                    int tint = 0xFFFFFF;
                    if (quad.getTintIndex() >= 0) {
                        // One color per tint index per shape build. -1 from the block colors means
                        // untinted and becomes white.
                        tint = tints.computeIfAbsent(quad.getTintIndex(), index -> {
                            int color = colors.getColor(state, level, pos, index);
                            return color == -1 ? 0xFFFFFF : color & 0xFFFFFF;
                        });
                    }
                    // A pixel array shorter than the sprite's area would let a texel index run
                    // past its end.
                    boolean read = pixels != null && pixels.length >= width * height;
                    // A quad whose pixels cannot be read keeps none, so a match on it fails.
                    quads.add(new Quad(Arrays.hashCode(v), corners,
                            BloodModels.normal(quad), uv, sprite.getU0(), sprite.getU1(),
                            sprite.getV0(), sprite.getV1(), width, height,
                            read ? pixels : null, tint, paintable,
                            (read && paintable) ? mean(pixels, width * height, tint)
                                    : 0.0F));
                }
            }
        } catch (RuntimeException failure) {
            quads.clear();
            if (BROKEN_MODELS.add(model.getClass())) {
                LogUtils.getLogger().warn(
                        "[Blood Bits] no blood on the faces of {} ({}): its model failed",
                        state.getBlock(), model.getClass().getName(), failure);
            }
        }
        Shape shape = new Shape(state, quads.toArray(Quad[]::new), cutout, ownCutout,
                porous(state));
        // A crude bound: past 8192 cached shapes the whole cache is dropped and rebuilt on demand.
        if (SHAPES.size() > 8192) {
            SHAPES.clear();
        }
        SHAPES.put(at, shape);
        return shape;
    }

    /** Mean lightness of the tinted texels that are at least about a tenth opaque. */
    private static float mean(int[] pixels, int count, int tint) {
        // 26 of 255 is about 10% alpha, the same cut the matching uses. Returns 0 when no texel
        // passes.
        double sum = 0.0;
        int seen = 0;
        for (int i = 0; i < count; i++) {
            if ((pixels[i] >>> 24) >= 26) {
                sum += BloodLook.lightness(tinted(pixels[i], tint));
                seen++;
            }
        }
        return seen == 0 ? 0.0F : (float) (sum / seen);
    }

    /**
     * Whether a block drinks blood: not pickaxe blocks or ice, nor blocks that sound like
     * glass or metal. True when the state cannot be read.
     */
    static boolean porous(BlockState state) {
        // Pickaxe blocks and ice are checked before the sound type, so a stone block that sounds
        // like wool still counts as non-porous.
        try {
            if (state.is(BlockTags.MINEABLE_WITH_PICKAXE) || state.is(BlockTags.ICE)) {
                return false;
            }
            SoundType sound = state.getSoundType();
            return sound != SoundType.GLASS && sound != SoundType.METAL;
        } catch (RuntimeException failure) {
            return true;
        }
    }

    // ------------------------------------------------------------------ matching

    /** The struck quad of a block at the splat, and the pixel under it. */
    public record Match(long pos, BlockState state, boolean ownCutout, int key, int texel,
            int beneath, float mean, boolean porous) {}

    /**
     * The face the splat struck: the block just behind the splat's center, and the last
     * quad of its shape facing the same way whose {@code [0, 1]} range, measured by
     * {@link FaceAnchor}, contains the center. Null when the block is not eligible, no
     * paintable quad was hit, or a hit quad's pixels are unreadable.
     */
    static Match match(ClientLevel level, double[] c, int side) {
        // c holds four corners as x, y, z triples. Their average is the splat's center.
        double cx = (c[0] + c[3] + c[6] + c[9]) / 4.0;
        double cy = (c[1] + c[4] + c[7] + c[10]) / 4.0;
        double cz = (c[2] + c[5] + c[8] + c[11]) / 4.0;
        double ax = c[3] - c[0];
        double ay = c[4] - c[1];
        double az = c[5] - c[2];
        double bx = c[9] - c[0];
        double by = c[10] - c[1];
        double bz = c[11] - c[2];
        // The normal is the cross product of the edges from corner 0 to corners 1 and 3. A
        // degenerate splat has no normal and matches nothing.
        double px = ay * bz - az * by;
        double py = az * bx - ax * bz;
        double pz = ax * by - ay * bx;
        double length = Math.sqrt(px * px + py * py + pz * pz);
        if (length < 1.0e-12) {
            return null;
        }
        px /= length;
        py /= length;
        pz /= length;

        // A step of 0.01 against the normal moves from the surface into the block the splat lies
        // on.
        BlockPos pos = BlockPos.containing(cx - px * 0.01, cy - py * 0.01, cz - pz * 0.01);
        BlockState state = level.getBlockState(pos);
        if (!eligible(state)) {
            return null;
        }
        Shape shape = shape(level, pos, state);
        // Side 0 is treated as the front. With a negative side the quad must face against the
        // splat's normal.
        int facing = side == 0 ? 1 : side;
        double[] point = { cx, cy, cz };
        Quad carrier = null;
        int texel = -1;
        int beneath = 0;
        for (Quad quad : shape.quads()) {
            double[] n = quad.normal();
            // Quads must point within about 60 degrees of the splat's normal, since the cosine
            // must be at least 0.5.
            if ((n[0] * px + n[1] * py + n[2] * pz) * facing < 0.5) {
                continue;
            }
            // The center must lie within 0.01 of the quad on the third measure and within [0, 1]
            // on the first two, with a slack of 0.0001.
            double[] measured = FaceAnchor.measure(quad.corners(), point);
            if (measured == null || Math.abs(measured[2]) > 0.01
                    || measured[0] < -0.0001 || measured[0] > 1.0001
                    || measured[1] < -0.0001 || measured[1] > 1.0001) {
                continue;
            }
            // Returns at once, even if a later quad could have matched.
            if (quad.pixels() == null) {
                // An unreadable face under the splat leaves the block bare.
                return null;
            }
            float[] uv = quad.uv();
            double u = ModelBloodPattern.interpolate(uv[0], uv[2], uv[4], uv[6],
                    measured[0], measured[1]);
            double w = ModelBloodPattern.interpolate(uv[1], uv[3], uv[5], uv[7],
                    measured[0], measured[1]);
            int width = quad.width();
            int height = quad.height();
            // Maps the atlas coordinate into the sprite and clamps it. For example, u0 0.25, u1
            // 0.3125 and u 0.28 give 0.03 / 0.0625 * 16 = 7.68, so x is 7.
            int x = Math.max(0, Math.min(width - 1,
                    (int) Math.floor((u - quad.u0()) / (quad.u1() - quad.u0()) * width)));
            int y = Math.max(0, Math.min(height - 1,
                    (int) Math.floor((w - quad.v0()) / (quad.v1() - quad.v0()) * height)));
            int pixel = quad.pixels()[y * width + x];
            // A transparent texel of a cutout block is no hit.
            if (shape.cutout() && (pixel >>> 24) < 26) {
                continue;
            }
            // There is no break, so the last qualifying quad in shape order wins.
            carrier = quad;
            texel = y * width + x;
            beneath = tinted(pixel, quad.tint());
        }
        // A non-paintable carrier rejects the splat even if an earlier paintable quad also
        // matched.
        if (carrier == null || !carrier.paintable()) {
            // Only a paintable 16x16 still carries blood.
            return null;
        }
        return new Match(pos.asLong(), state, shape.ownCutout(), carrier.key(), texel,
                beneath, carrier.mean(), shape.porous());
    }

    /**
     * The pixel is ABGR with red in the low byte; the tint is 0xRRGGBB. Each channel is scaled by
     * tint / 255, so red 200 under tint red 128 gives 100. The result is always opaque.
     */
    private static int tinted(int abgr, int tint) {
        int r = (abgr & 0xFF) * ((tint >> 16) & 0xFF) / 255;
        int g = ((abgr >> 8) & 0xFF) * ((tint >> 8) & 0xFF) / 255;
        int b = ((abgr >> 16) & 0xFF) * (tint & 0xFF) / 255;
        return (0xFF << 24) | (b << 16) | (g << 8) | r;
    }

    // ------------------------------------------------------------------ accumulation

    /**
     * One droplet's bite of a texel with its pigment resolved: its coverage, the pigment in
     * 0xRRGGBB, the drop's index, and how dry it is.
     */
    record Placed(Match match, int coverage, int color, int index, float dry) {
        /**
         * The dryness defaults to 1, the value dried marks count as.
         */
        Placed(Match match, int coverage, int color, int index) {
            this(match, coverage, color, index, 1.0F);
        }
    }

    /** One painted face: its block position and quad key. */
    private record FaceId(long pos, int key) {}

    /**
     * Holds its canvas slot from creation until flush() finds it bare and frees it.
     */
    private static final class FaceState {

        final FaceId id;
        final int slot;
        final Face face;
        BlockState state;
        boolean ownCutout;
        boolean painted;
        float mean;
        boolean porous;
        /** Marks from a tile on an upward surface pool instead of summing plainly. */
        boolean floor;
        final Map<Object, List<Placed>> parts = new HashMap<>();
        /** Dried marks by tile, packed by {@link #dried(Placed)}. */
        final Map<Object, long[]> dried = new HashMap<>();

        boolean bare() {
            return parts.isEmpty() && dried.isEmpty();
        }

        FaceState(FaceId id, int slot) {
            this.id = id;
            this.slot = slot;
            this.face = new Face(BloodCanvas.uv(slot), BloodCanvas.sprite(slot));
        }
    }

    private static final Map<FaceId, FaceState> FACES = new HashMap<>();
    private static final Map<Long, List<FaceState>> BY_POS = new HashMap<>();
    private static final Map<Object, List<FaceState>> BY_TILE = new HashMap<>();
    /**
     * Insertion order makes flush() paint the longest-waiting faces first. As a set, it lists a
     * face dirtied twice only once.
     */
    private static final LinkedHashSet<FaceState> DIRTY = new LinkedHashSet<>();
    /** Block positions to (re)publish. A set so one changed block republishes once. */
    private static final Set<Long> CHANGED = new HashSet<>();

    /** Faces painted per flush. */
    static final int PAINTS_PER_FRAME = 48;

    private static int clears;

    /**
     * Unroutes the tile first, so routing again replaces its marks. Returns the drop indices that
     * got no face because the canvas had no free slot. A face takes its state, mean, porosity and
     * floor flag from the tile routed to it most recently.
     */
    static List<Integer> route(Object tile, List<Placed> placed) {
        unroute(tile);
        if (placed.isEmpty()) {
            return List.of();
        }
        // LinkedHashMap keeps the faces in the order their marks arrived.
        LinkedHashMap<FaceId, List<Placed>> byFace = new LinkedHashMap<>();
        for (Placed p : placed) {
            byFace.computeIfAbsent(new FaceId(p.match().pos(), p.match().key()),
                    ignored -> new ArrayList<>()).add(p);
        }
        List<Integer> rejected = null;
        List<FaceState> faces = new ArrayList<>(byFace.size());
        for (Map.Entry<FaceId, List<Placed>> entry : byFace.entrySet()) {
            FaceId id = entry.getKey();
            FaceState face = FACES.get(id);
            if (face == null) {
                int slot = BloodCanvas.take();
                if (slot < 0) {
                    if (rejected == null) {
                        rejected = new ArrayList<>();
                    }
                    for (Placed p : entry.getValue()) {
                        rejected.add(p.index());
                    }
                    continue;
                }
                face = new FaceState(id, slot);
                FACES.put(id, face);
                BY_POS.computeIfAbsent(id.pos(), ignored -> new ArrayList<>()).add(face);
            }
            Match match = entry.getValue().get(0).match();
            face.state = match.state();
            face.ownCutout = match.ownCutout();
            face.mean = match.mean();
            face.porous = match.porous();
            face.floor = floor(tile);
            face.parts.put(tile, entry.getValue());
            DIRTY.add(face);
            faces.add(face);
        }
        if (!faces.isEmpty()) {
            BY_TILE.put(tile, faces);
        }
        return rejected == null ? List.of() : rejected;
    }

    /** Whether a tile lies on an upward surface. */
    private static boolean floor(Object tile) {
        return tile instanceof SurfaceUnion.Tile live
                ? live.plane().frame() == SurfaceFrame.UP
                : tile instanceof DriedBlood.Tile dried
                && dried.frame() == SurfaceFrame.UP;
    }

    /**
     * The affected faces are marked dirty, so flush() either repaints them or frees them once
     * bare.
     */
    static void unroute(Object tile) {
        List<FaceState> faces = BY_TILE.remove(tile);
        if (faces == null) {
            return;
        }
        for (FaceState face : faces) {
            face.parts.remove(tile);
            face.dried.remove(tile);
            DIRTY.add(face);
        }
    }

    /** Unroutes every tile except dried ones. */
    static void unrouteAll() {
        // Iterates over a copy, because unroute removes entries from BY_TILE.
        for (Object tile : new ArrayList<>(BY_TILE.keySet())) {
            if (!(tile instanceof DriedBlood.Tile)) {
                unroute(tile);
            }
        }
    }

    /** Routes a tile's dried marks, packed per face. */
    static List<Integer> routeDried(Object tile, List<Placed> placed) {
        // Same routing as route(), but the marks are stored packed in dried rather than as live
        // parts.
        unroute(tile);
        if (placed.isEmpty()) {
            return List.of();
        }
        LinkedHashMap<FaceId, List<Placed>> byFace = new LinkedHashMap<>();
        for (Placed p : placed) {
            byFace.computeIfAbsent(new FaceId(p.match().pos(), p.match().key()),
                    ignored -> new ArrayList<>()).add(p);
        }
        List<Integer> rejected = null;
        List<FaceState> faces = new ArrayList<>(byFace.size());
        for (Map.Entry<FaceId, List<Placed>> entry : byFace.entrySet()) {
            FaceId id = entry.getKey();
            FaceState face = FACES.get(id);
            if (face == null) {
                int slot = BloodCanvas.take();
                if (slot < 0) {
                    if (rejected == null) {
                        rejected = new ArrayList<>();
                    }
                    for (Placed p : entry.getValue()) {
                        rejected.add(p.index());
                    }
                    continue;
                }
                face = new FaceState(id, slot);
                FACES.put(id, face);
                BY_POS.computeIfAbsent(id.pos(), ignored -> new ArrayList<>()).add(face);
            }
            List<Placed> pixels = entry.getValue();
            Match match = pixels.get(0).match();
            face.state = match.state();
            face.ownCutout = match.ownCutout();
            face.mean = match.mean();
            face.porous = match.porous();
            face.floor = floor(tile);
            long[] kept = new long[pixels.size()];
            for (int i = 0; i < kept.length; i++) {
                kept[i] = dried(pixels.get(i));
            }
            face.dried.put(tile, kept);
            DIRTY.add(face);
            faces.add(face);
        }
        if (!faces.isEmpty()) {
            BY_TILE.put(tile, faces);
        }
        return rejected == null ? List.of() : rejected;
    }

    /** A mark's dried bite, packed: texel, coverage, pigment, beneath. */
    static long dried(Placed p) {
        // Bits 0 to 7 hold the texel, 8 to 15 the coverage, 16 to 39 the pigment and 40 to 63 the
        // beneath color without its alpha. The texel fits 8 bits only because paintable faces are
        // 16x16, so indexes stay below 256.
        return (p.match().texel() & 0xFFL) | ((p.coverage() & 0xFFL) << 8)
                | (((long) (p.color() & 0xFFFFFF)) << 16)
                | (((long) (p.match().beneath() & 0xFFFFFF)) << 40);
    }

    /** Marks every face for repainting. */
    public static void repaintAll() {
        DIRTY.addAll(FACES.values());
    }

    static int clears() {
        return clears;
    }

    // ------------------------------------------------------------------ slot content

    /**
     * Per-texel scratch shared by {@link #image} and {@link #blood}: coverage, alpha-weighted
     * pigment per channel, and the color beneath.
     */
    private static final float[] MOST = new float[256];
    private static final float[] WEIGHT = new float[MOST.length];
    private static final float[] RED = new float[MOST.length];
    private static final float[] GREEN = new float[MOST.length];
    private static final float[] BLUE = new float[MOST.length];
    /** The alpha-weighted dryness of the bites. */
    private static final float[] DRYNESS = new float[MOST.length];
    private static final int[] BENEATH = new int[MOST.length];
    private static final int[] COVER = new int[MOST.length];
    private static final int[] DRIED = new int[MOST.length];
    private static final int[] THICK = new int[MOST.length];
    private static final int[] HIGH = new int[MOST.length];

    /**
     * blood() must run first: it fills MOST and BENEATH for this face. The shared scratch makes
     * this single-threaded.
     */
    private static int[] image(FaceState face) {
        final int size = 16 * 16;
        int[] image = new int[size];
        int[] blood = blood(face);
        final float[] most = MOST;
        final int[] beneath = BENEATH;
        for (int texel = 0; texel < size; texel++) {
            if (most[texel] > 0.0F) {
                // Blood over the block's own color, by the texel's alpha.
                int mixed = StainMix.over(blood[texel], most[texel], beneath[texel],
                        0xFFFFFF);
                // Swaps the low and high color bytes and forces full alpha. Texels without blood
                // stay 0, which is fully transparent.
                image[texel] = 0xFF000000 | ((mixed & 0xFF) << 16) | (mixed & 0xFF00)
                        | (mixed >> 16 & 0xFF);
            }
        }
        return image;
    }

    /**
     * The blood this face shows per texel: the bites summed into a thickness, edges,
     * dryness and soak, colored by {@link BloodLook}. Leaves each texel's alpha in
     * {@link #MOST}.
     */
    private static int[] blood(FaceState face) {
        // Every scratch array except BENEATH is reset here. BENEATH is read only where a bite
        // wrote it in this call; where bites overlap, the last one wins and dried marks come last.
        final int size = 16 * 16;
        int[] result = new int[size];
        // Shared scratch instead of fresh arrays per call.
        final float[] most = MOST;
        final float[] weight = WEIGHT;
        final float[] red = RED;
        final float[] green = GREEN;
        final float[] blue = BLUE;
        final float[] dryness = DRYNESS;
        final int[] beneath = BENEATH;
        final int[] cover = COVER;
        final int[] dry = DRIED;
        final int[] thicks = THICK;
        final int[] high = HIGH;
        Arrays.fill(cover, 0);
        Arrays.fill(dry, 0);
        Arrays.fill(thicks, 0);
        Arrays.fill(high, 0);
        Arrays.fill(most, 0.0F);
        Arrays.fill(weight, 0.0F);
        Arrays.fill(dryness, 0.0F);
        Arrays.fill(red, 0.0F);
        Arrays.fill(green, 0.0F);
        Arrays.fill(blue, 0.0F);
        for (List<Placed> part : face.parts.values()) {
            for (Placed p : part) {
                float alpha = BloodPigment.surfaceAlpha(p.coverage());
                // Written so that a NaN alpha is also skipped. Coverage and weight are only added
                // together, so any texel with a sum also has a positive weight.
                if (!(alpha > 0.0F)) {
                    continue;
                }
                int texel = p.match().texel();
                int color = p.color();
                cover[texel] += p.coverage();
                // The highest single coverage, which floors pool from.
                high[texel] = Math.max(high[texel], p.coverage());
                weight[texel] += alpha;
                dryness[texel] += alpha * p.dry();
                red[texel] += alpha * ((color >> 16) & 0xFF);
                green[texel] += alpha * ((color >> 8) & 0xFF);
                blue[texel] += alpha * (color & 0xFF);
                beneath[texel] = p.match().beneath();
            }
        }
        // Dried marks count as fully dry.
        for (long[] part : face.dried.values()) {
            for (long p : part) {
                float alpha = BloodPigment.surfaceAlpha((int) ((p >>> 8) & 0xFFL));
                if (alpha > 0.0F) {
                    int texel = (int) (p & 0xFFL);
                    int color = (int) ((p >>> 16) & 0xFFFFFFL);
                    dry[texel] += (int) ((p >>> 8) & 0xFFL);
                    high[texel] = Math.max(high[texel], (int) ((p >>> 8) & 0xFFL));
                    weight[texel] += alpha;
                    dryness[texel] += alpha;
                    red[texel] += alpha * ((color >> 16) & 0xFF);
                    green[texel] += alpha * ((color >> 8) & 0xFF);
                    blue[texel] += alpha * (color & 0xFF);
                    beneath[texel] = 0xFF000000 | (int) ((p >>> 40) & 0xFFFFFFL);
                }
            }
        }
        for (int texel = 0; texel < size; texel++) {
            // Non-floor faces clamp the sum, so bites of 150 and 180 give 255.
            int sum = cover[texel] + dry[texel];
            if (sum > 0) {
                // Floors pool their marks; other faces clamp the sum.
                int thick = face.floor ? BloodPigment.pooled(high[texel], sum)
                        : Math.min(255, sum);
                most[texel] = BloodPigment.surfaceAlpha(thick);
                if (most[texel] > 0.0F) {
                    thicks[texel] = thick; // a texel with no alpha stays empty
                }
            }
        }
        final byte[] edges = BloodLook.edges(thicks, 16);
        // Seeds the noise from the face's position and key, so a repaint gives the same pattern.
        long place = face.id.pos() * 31L + face.id.key();
        for (int texel = 0; texel < size; texel++) {
            final int thick = thicks[texel];
            if (thick > 0) {
                // Positive here: thick > 0 needs a sum, and every counted bite added its alpha.
                float w = weight[texel];
                int color = Math.min(255, Math.round(red[texel] / w)) << 16
                        | Math.min(255, Math.round(green[texel] / w)) << 8
                        | Math.min(255, Math.round(blue[texel] / w));
                float soak = BloodLook.soak(beneath[texel], face.mean, face.porous);
                result[texel] = BloodLook.color(color, thick, edges[texel],
                        dryness[texel] / w, texel % 16, texel / 16, place, soak);
            }
        }
        return result;
    }

    /** The blood painted at a match's texel, or -1. */
    static int bloodAt(Match match) {
        if (match == null) {
            return -1;
        }
        // Recomputes the whole face, which also overwrites the shared scratch.
        FaceState face = FACES.get(new FaceId(match.pos(), match.key()));
        if (face == null || face.bare()) {
            return -1;
        }
        int texel = match.texel();
        if (texel < 0 || texel >= 256) {
            return -1;
        }
        int[] blood = blood(face);
        return MOST[texel] > 0.0F ? blood[texel] : -1;
    }

    /**
     * Paints up to {@link #PAINTS_PER_FRAME} dirty faces into their canvas slots in one
     * batch, releases faces left bare, and publishes the blocks that changed.
     */
    static void flush() {
        // Bare faces are released without counting against the budget. Only painted faces use it.
        if (DIRTY.isEmpty() && CHANGED.isEmpty()) {
            return;
        }
        int budget = PAINTS_PER_FRAME;
        // DIRTY.size() counts bare faces too, so the array may be larger than the number painted.
        int[] slots = new int[Math.min(budget, DIRTY.size())];
        int[][] images = new int[slots.length][];
        int painting = 0;
        for (Iterator<FaceState> it = DIRTY.iterator(); it.hasNext(); ) {
            FaceState face = it.next();
            if (face.bare()) {
                // Nothing left: release the face and its slot.
                FACES.remove(face.id);
                List<FaceState> at = BY_POS.get(face.id.pos());
                if (at != null) {
                    at.remove(face);
                    if (at.isEmpty()) {
                        BY_POS.remove(face.id.pos());
                    }
                }
                BloodCanvas.free(face.slot);
                if (face.painted) {
                    // Its block must republish without it.
                    CHANGED.add(face.id.pos());
                }
                it.remove();
                continue;
            }
            if (painting >= slots.length) {
                continue; // over budget: stays dirty and waits for the next frames
            }
            slots[painting] = face.slot;
            images[painting++] = image(face);
            it.remove();
            // Only the first paint republishes the block. Later repaints change only the slot's
            // pixels, which the published Face already points at.
            if (!face.painted) {
                face.painted = true;
                CHANGED.add(face.id.pos());
            }
        }
        if (painting > 0) {
            BloodCanvas.paint(slots, images, painting); // one upload for the whole batch
        }
        // Released faces may need a publish even when nothing was painted.
        if (!CHANGED.isEmpty()) {
            publish();
        }
    }

    private static void publish() {
        // The outer map is copied here. Each touched section is copied once, before its first
        // change, so the old snapshot is never changed.
        Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<Entry>> next =
                new Long2ObjectOpenHashMap<>(PUBLISHED);
        LongOpenHashSet copied = new LongOpenHashSet();
        for (long pos : CHANGED) {
            long at = section(pos);
            Long2ObjectOpenHashMap<Entry> blocks = next.get(at);
            if (copied.add(at)) {
                next.put(at, blocks = blocks == null ? new Long2ObjectOpenHashMap<>()
                        : new Long2ObjectOpenHashMap<>(blocks));
            }
            List<FaceState> faces = BY_POS.get(pos);
            Map<Integer, Face> painted = new HashMap<>();
            BlockState state = null;
            boolean ownCutout = false;
            if (faces != null) {
                for (FaceState face : faces) {
                    if (face.painted) {
                        painted.put(face.id.key(), face.face);
                        // The block's state and cutout flag come from the last painted face in
                        // BY_POS order.
                        state = face.state;
                        ownCutout = face.ownCutout;
                    }
                }
            }
            if (painted.isEmpty()) {
                blocks.remove(pos);
            } else {
                blocks.put(pos, new Entry(state, ownCutout, Map.copyOf(painted)));
            }
            dirty(pos);
        }
        // Sections emptied by removals are dropped, so at() still gives null there.
        for (long at : copied) {
            if (next.get(at).isEmpty()) {
                next.remove(at);
            }
        }
        PUBLISHED = next;
        CHANGED.clear();
    }

    /** Marks the block's section for a rebuild. */
    private static void dirty(long pos) {
        // With no level loaded, no section is marked for a rebuild.
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.level == null) {
            return;
        }
        minecraft.levelRenderer.setSectionDirty(
                SectionPos.blockToSectionCoord(BlockPos.getX(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getY(pos)),
                SectionPos.blockToSectionCoord(BlockPos.getZ(pos)));
    }

    // ------------------------------------------------------------------ eviction

    public static void clear() {
        // The shared sheet first.
        BloodCanvas.clear();
        // Sections that showed blood are marked for a rebuild, so the chunks redraw without it.
        Long2ObjectOpenHashMap<Long2ObjectOpenHashMap<Entry>> old = PUBLISHED;
        PUBLISHED = new Long2ObjectOpenHashMap<>();
        for (Long2ObjectOpenHashMap<Entry> blocks : old.values()) {
            for (long pos : blocks.keySet()) {
                dirty(pos);
            }
        }
        FACES.clear();
        BY_POS.clear();
        BY_TILE.clear();
        DIRTY.clear();
        CHANGED.clear();
        // Counts clears, so callers holding slots or matches can tell that everything before a
        // clear is gone.
        clears++;
        SHAPES.clear();
        ELIGIBLE.clear();
        STILL_SPRITES.clear();
    }

    /** The number of owned faces. */
    static int faces() {
        return FACES.size();
    }
}

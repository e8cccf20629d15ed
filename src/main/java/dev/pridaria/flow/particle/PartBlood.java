package dev.pridaria.flow.particle;

import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.pridaria.flow.client.LiveModels;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.DecalCoordinates;
import dev.pridaria.flow.geometry.DecalSide;
import dev.pridaria.flow.geometry.DriedBlood;
import dev.pridaria.flow.geometry.DriedChunk;
import dev.pridaria.flow.geometry.DriedTiles;
import dev.pridaria.flow.geometry.FaceAnchor;
import dev.pridaria.flow.geometry.ModelDecals;
import dev.pridaria.flow.geometry.WashTiming;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;

import it.unimi.dsi.fastutil.ints.Int2LongMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.objects.ObjectIterator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * Draws dried blood on the moving parts of block entity models.
 *
 * <p>Each texel's corners are measured against the face they sit on once, when
 * the block is laid ({@link FaceAnchor#measure}), and placed on that face's
 * current frame every time it is drawn.
 *
 * <p>The dried blood is read from the chunk that holds it.
 */
@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class PartBlood {
    private PartBlood() {
    }

    /** One texel as put on screen. */
    private record Drawn(
            /** The model face it sits on. */
            int face,
            /** The corners measured against that face when they were laid. */
            double[] measured,
            float red, float green, float blue, float alpha,
            /** Which side of the plane it is meant to be seen from. */
            int side,
            /** The dried colour, used to tint water when it washes off. */
            int rgb) {
        /**
         * Two texels are equal only when they share the same measured array, since arrays are
         * compared by identity here and in hashCode. Floats compare by their bits, so NaN matches
         * NaN and 0.0 differs from -0.0.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof Drawn that
                    && face == that.face
                    && Objects.equals(measured, that.measured)
                    && Float.floatToIntBits(red) == Float.floatToIntBits(that.red)
                    && Float.floatToIntBits(green) == Float.floatToIntBits(that.green)
                    && Float.floatToIntBits(blue) == Float.floatToIntBits(that.blue)
                    && Float.floatToIntBits(alpha) == Float.floatToIntBits(that.alpha)
                    && side == that.side
                    && rgb == that.rgb;
        }

        @Override
        public int hashCode() {
            int code = face;
            code = code * 31 + (measured == null ? 0 : measured.hashCode());
            code = code * 31 + Float.floatToIntBits(red);
            code = code * 31 + Float.floatToIntBits(green);
            code = code * 31 + Float.floatToIntBits(blue);
            code = code * 31 + Float.floatToIntBits(alpha);
            code = code * 31 + side;
            return code * 31 + rgb;
        }
    }

    /** What was laid for one block entity, and where it stands. */
    private static final class Laid {
        /** The model these were measured against, so a swapped one is noticed. */
        final ModelParts parts;
        /** The version it was laid at. */
        final int version;
        final WeakReference<BlockEntity> entity;
        final double x;
        final double y;
        final double z;
        final Drawn[] drawn;
        /** The distinct faces, sorted, so a face's light slot can be found by binary search. */
        final int[] faces;
        /** Packed light per face, read once a tick. */
        final int[] lights;
        /** The game tick those lights were read at. */
        long lightTick = Long.MIN_VALUE;

        Laid(ModelParts parts, int version, BlockEntity entity, double x, double y, double z, Drawn[] drawn,
                int[] faces) {
            this.parts = parts;
            this.version = version;
            this.entity = new WeakReference<>(entity);
            this.x = x;
            this.y = y;
            this.z = z;
            this.drawn = drawn;
            this.faces = faces;
            this.lights = new int[faces.length];
        }
    }

    /** The current version of each block holding dried blood on a model. */
    private static final Long2IntOpenHashMap BLOCKS = new Long2IntOpenHashMap();
    /** What is on screen, per block. */
    private static final Long2ObjectOpenHashMap<Laid> LAID = new Long2ObjectOpenHashMap<>();
    /** The world these belong to; meeting a new one empties them all. */
    private static ClientLevel world;
    /** Counted up on each change, so an outdated lay can be told apart. */
    private static int changes;

    /**
     * Every map belongs to one world. Meeting another world drops all of them, washing state
     * included, before anything new is stored.
     */
    private static void meet(ClientLevel level) {
        if (world == level) {
            return;
        }
        BLOCKS.clear();
        LAID.clear();
        WASHING.clear();
        world = level;
    }

    static boolean any(ClientLevel level) {
        return world == level && !BLOCKS.isEmpty();
    }

    /** A block whose dried blood changed: lays it again, or drops it when it holds nothing. */
    static void changed(ClientLevel level, long block, boolean holds) {
        meet(level);
        if (!holds) {
            BLOCKS.remove(block);
            LAID.remove(block);
            return;
        }
        // Each change takes a fresh version, so an older Laid reads as stale in tick even when
        // laying here cannot finish.
        BLOCKS.put(block, ++changes);
        lay(level, block);
    }

    /**
     * Unlike a change that leaves a block empty, forgetting also drops any washing in progress.
     */
    static void forget(long block) {
        BLOCKS.remove(block);
        LAID.remove(block);
        WASHING.remove(block);
    }

    /** Drops everything. */
    static void clear() {
        BLOCKS.clear();
        LAID.clear();
        WASHING.clear();
        // With a null world, whatever level is met next starts from empty maps.
        world = null;
    }

    private static DriedTiles held(ClientLevel level, long block) {
        // Chunk coordinates are block coordinates shifted right by 4; x 37 gives chunk 2. The
        // false argument does not load an absent chunk, so it gives null.
        LevelChunk chunk = level.getChunkSource().getChunk(BlockPos.getX(block) >> 4, BlockPos.getZ(block) >> 4, false);
        // Every LevelChunk is cast to DriedChunk, so the chunk class must carry that interface.
        return chunk == null ? null : ((DriedChunk) chunk).bloodmarks$dried();
    }

    /**
     * Whether what is laid for a block has to be laid again: it is missing or
     * of an older version, its entity is gone, or the model parts it was
     * measured against have been replaced.
     */
    private static boolean stale(Laid laid, int version) {
        if (laid == null || laid.version != version) {
            return true;
        }
        BlockEntity entity = laid.entity.get();
        // Parts are compared by identity: the entity's current model must be the very object this
        // was measured against.
        return entity == null || entity.isRemoved() || LiveModels.known(entity) != laid.parts;
    }

    /** Puts the block's dried blood on its model parts, measured from where they stand now. */
    private static void lay(ClientLevel level, long block) {
        // This is -1 when the block is not tracked; tick only lays tracked blocks.
        int version = BLOCKS.getOrDefault(block, -1);
        BlockPos pos = BlockPos.of(block);
        BlockEntity entity = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
        DriedTiles tiles = held(level, block);
        // Without an entity or loaded dried blood nothing can be measured, so any older lay is
        // dropped.
        if (entity == null || tiles == null) {
            LAID.remove(block);
            return;
        }
        ModelParts parts = LiveModels.readied(level, entity);
        // When the model is not ready, the older Laid, if any, is kept and drawn until a later
        // tick lays it again.
        if (parts == null) {
            return; // the model is not ready yet; the tick tries again
        }
        if (parts.mover() == null || parts.moving() == null) {
            LAID.remove(block);
            return; // a model that cannot move has no part drawn over it
        }
        // Invert the model's mapping, so a decal face leads to its model face.
        int most = -1;
        for (int moved : parts.moving()) {
            most = Math.max(most, moved);
        }
        // moving()[f] is the decal face of model face f, negative for none. For moving {2, -1, 0},
        // decal becomes {2, -1, 0}, so decal face 0 leads to model face 2. An empty moving gives
        // an empty decal, and every part is skipped.
        int[] decal = new int[most + 1];
        Arrays.fill(decal, -1);
        for (int f = 0; f < parts.moving().length; f++) {
            if (parts.moving()[f] >= 0) {
                decal[parts.moving()[f]] = f;
            }
        }
        // The block state's offset is added so the texels follow a block drawn off-centre.
        Vec3 offset = level.getBlockState(pos).getOffset(level, pos);
        double x = pos.getX() + offset.x;
        double y = pos.getY() + offset.y;
        double z = pos.getZ() + offset.z;

        ArrayList<Drawn> drawn = new ArrayList<>();
        IntOpenHashSet faces = new IntOpenHashSet();
        for (DriedBlood.Part part : tiles.partsOf(block)) {
            byte[] pixels = tiles.parts.get(part);
            // Parts without pixels, or whose decal face no model face maps to, draw nothing.
            if (pixels == null || part.face() >= decal.length || decal[part.face()] < 0) {
                continue;
            }
            ModelDecals.Face own = parts.faces().get(decal[part.face()]);
            // The face's own corners, moved to the block's position.
            double[] c = own.corners().clone();
            // The corners are four points of three coordinates each, twelve values.
            for (int i = 0; i < 4; i++) {
                c[i * 3] += x;
                c[i * 3 + 1] += y;
                c[i * 3 + 2] += z;
            }
            ModelDecals.Face face = new ModelDecals.Face(c, own.nx(), own.ny(), own.nz(), own.opacity());
            int n = DriedBlood.count(pixels);
            // Texels of one part are added together, so render meets each face in runs and reads
            // its frame once per run.
            for (int p = 0; p < n; p++) {
                int coverage = DriedBlood.coverage(pixels, p);
                int rgb = DriedBlood.rgb(pixels, p);
                float alpha = BloodPigment.surfaceAlpha(coverage);
                for (double[] quad : ModelDecals.texelQuads(face, part.texel(DriedBlood.texel(pixels, p)))) {
                    // This is measured against the positioned corners, so placeOn needs the same
                    // x, y and z to put it back.
                    double[] measured = FaceAnchor.measure(c, quad);
                    if (measured == null) {
                        continue; // could not be measured against this face
                    }
                    // rgb is 0xRRGGBB; 0x8A0303 gives red 138/255, about 0.54.
                    drawn.add(new Drawn(part.face(), measured, ((rgb >> 16) & 0xFF) / 255F,
                            ((rgb >> 8) & 0xFF) / 255F, (rgb & 0xFF) / 255F, alpha,
                            DecalSide.of(own.opacity(), quad, own.nx(), own.ny(), own.nz()), rgb));
                    faces.add(part.face());
                }
            }
        }
        int[] faceList = faces.toIntArray();
        Arrays.sort(faceList);
        LAID.put(block, new Laid(parts, version, entity, x, y, z, drawn.toArray(Drawn[]::new), faceList));
    }

    /** At most this many stale blocks are laid again each tick. */
    static final int LAYS_PER_TICK = 4;

    /** Where in map order the next tick's walk for stale blocks starts. */
    private static int turn;

    static final int RINSE_TICKS = 4;
    static final double RINSE_RANGE = 96;

    /** Part faces in water, and the tick each started to wash, per block. */
    private static final Long2ObjectOpenHashMap<Int2LongOpenHashMap> WASHING = new Long2ObjectOpenHashMap<>();

    /** Scratch corners for the texel being placed; replaced if a texel needs more room. */
    private static final double[] PLACED = new double[12];

    /** Draws every laid block's texels on the current frames of their faces. */
    static void render(ClientLevel level, VertexConsumer buffer, Camera camera, Frustum frustum) {
        // Nothing is drawn before the blood sprites are loaded.
        if (!any(level) || LAID.isEmpty() || BloodStreamSprites.sprites == null) {
            return;
        }
        TextureAtlasSprite fill = BloodStreamSprites.fill();
        // The middle of the fill sprite.
        float tu = (fill.getU0() + fill.getU1()) * 0.5F;
        float tv = (fill.getV0() + fill.getV1()) * 0.5F;
        Vec3 eye = camera.getPosition();
        boolean faint = ShaderPacks.active() && BloodDropRenderer.ALPHA_FLOOR;
        long tick = level.getGameTime();
        // The dissolve time is read only while something is washing. A span of 0 leaves washing
        // null, and no texel fades.
        int span = WASHING.isEmpty() ? 0
                : WashTiming.waterTicks(BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS));
        for (Long2ObjectMap.Entry<Laid> laidEntry : LAID.long2ObjectEntrySet()) {
            Laid laid = laidEntry.getValue();
            if (laid.drawn.length == 0) {
                continue; // nothing drawn for this block
            }
            Int2LongOpenHashMap washing = span == 0 ? null : WASHING.get(laidEntry.getLongKey());
            ModelParts.Mover mover = laid.parts.mover();
            if (mover.gone()) {
                continue;
            }
            // Skip blocks whose parts cannot reach into view.
            double reach = Math.min(mover.reach(), 16) + 0.5d;
            if (frustum != null && !frustum.isVisible(new AABB(
                    laid.x + 0.5 - reach, laid.y + 0.5 - reach, laid.z + 0.5 - reach,
                    laid.x + 0.5 + reach, laid.y + 0.5 + reach, laid.z + 0.5 + reach))) {
                continue;
            }
            // Only blocks that pass culling are marked seen.
            mover.seen(tick);
            int lastFace = Integer.MIN_VALUE;
            int faceAt = -1;
            double[] frame = null;
            double[] c = PLACED;
            for (int at = 0; at < laid.drawn.length; at++) {
                Drawn pixel = laid.drawn[at];
                // The frame and light slot are fetched again only when the face differs from the
                // previous texel's.
                if (pixel.face() != lastFace) {
                    lastFace = pixel.face();
                    frame = mover.frame(lastFace);
                    // Every drawn face is in laid.faces, so this index is never negative.
                    faceAt = Arrays.binarySearch(laid.faces, lastFace);
                }
                // A face without a current frame is skipped with all its texels.
                if (frame == null) {
                    continue;
                }
                // c starts as the shared scratch array and is replaced only for texels with other
                // than twelve values; PLACED itself is kept.
                if (pixel.measured().length != c.length) {
                    c = new double[pixel.measured().length];
                }
                FaceAnchor.placeOn(frame, pixel.measured(), laid.x, laid.y, laid.z, c);
                double facing = DecalSide.facing(c, eye.x, eye.y, eye.z);
                // The sign of facing tells which side the eye is on; the side the texel was laid
                // for decides whether it shows.
                if (!DecalSide.visible(pixel.side(), facing)) {
                    continue;
                }
                float alpha = pixel.alpha();
                if (washing != null && washing.containsKey(pixel.face())) {
                    // Each texel gets its own end, so a washing face fades texel by texel.
                    int end = WashTiming.pixelEnd(laidEntry.getLongKey() * 31L + at,
                            Math.round(alpha * 255), span);
                    alpha *= WashTiming.shown(washing.get(pixel.face()) + end, tick, WashTiming.PIXEL_FADE_TICKS);
                    if (alpha <= 0) {
                        continue;
                    }
                }
                // With a shader pack active, nearly invisible texels are left out.
                if (faint && (int) (alpha * 255) <= 25) {
                    continue;
                }
                // Light is read at the texel's face, once per face per tick.
                int light = light(level, laid, faceAt, frame, tick);
                for (int i = 0; i < 4; i++) {
                    // Seen from behind, the corners go in reverse order, so the quad's winding
                    // turns toward the eye.
                    int corner = facing >= 0 ? i : 3 - i;
                    buffer.addVertex(DecalCoordinates.cameraRelative(c[corner * 3], eye.x),
                            DecalCoordinates.cameraRelative(c[corner * 3 + 1], eye.y),
                            DecalCoordinates.cameraRelative(c[corner * 3 + 2], eye.z))
                            .setColor(pixel.red(), pixel.green(), pixel.blue(), alpha)
                            .setUv(tu, tv)
                            .setLight(light);
                }
            }
        }
    }

    private static int light(ClientLevel level, Laid laid, int at, double[] frame, long tick) {
            // A new tick empties the cache; -1 marks a face not read yet.
            if (laid.lightTick != tick) {
                Arrays.fill(laid.lights, -1);
                laid.lightTick = tick;
            }
            int known = laid.lights[at];
            if (known != -1) {
                return known;
            }
            // The middle of its own frame, pushed a whisker off the surface so
            // the face does not sample the block behind it.
            double cx = frame[0] + (frame[3] + frame[6]) * 0.5 + frame[9] * 0.05 + laid.x;
            double cy = frame[1] + (frame[4] + frame[7]) * 0.5 + frame[10] * 0.05 + laid.y;
            double cz = frame[2] + (frame[5] + frame[8]) * 0.5 + frame[11] * 0.05 + laid.z;
            return laid.lights[at] = LevelRenderer.getLightColor(level, BlockPos.containing(cx, cy, cz));
    }

    @SubscribeEvent
    public static void tick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // Work is done only once changed has met this world and something is tracked.
        if (level == null || mc.player == null || world != level || BLOCKS.isEmpty()) {
            return;
        }
        int lays = LAYS_PER_TICK;
        // At most LAYS_PER_TICK stale blocks are laid, in map order, and the rest wait. Each walk
        // starts after the last block laid, so a block that still cannot be laid stays stale and
        // takes a slot again only after the others have had their turn.
        int start = turn % BLOCKS.size();
        for (int round = 0; round < 2 && lays > 0; round++) {
            int index = 0;
            for (Long2IntMap.Entry entry : BLOCKS.long2IntEntrySet()) {
                if (lays <= 0) {
                    break;
                }
                boolean mine = round == 0 ? index >= start : index < start;
                index++;
                if (mine && stale(LAID.get(entry.getLongKey()), entry.getIntValue())) {
                    lays--;
                    turn = index;
                    lay(level, entry.getLongKey());
                }
            }
        }
        // Finished washes are rinsed every tick, but new water is looked for only every fourth
        // tick.
        if (!WASHING.isEmpty()) {
            washed(level);
        }
        if (level.getGameTime() % RINSE_TICKS != 0 || !BloodMarksConfig.get(BloodMarksConfig.DISSOLVE_IN_WATER)) {
            return;
        }
        long now = level.getGameTime();
        Vec3 player = mc.player.position();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        int clouds = 0;
        // A copy is walked, so LAID may change during the walk without disturbing it.
        for (Long2ObjectMap.Entry<Laid> entry : new ArrayList<>(LAID.long2ObjectEntrySet())) {
            long block = entry.getLongKey();
            Laid laid = entry.getValue();
            ModelParts.Mover mover = laid.parts.mover();
            if (mover.gone()) {
                continue;
            }
            // The distance is compared squared, against 96 × 96 = 9216.
            if (player.distanceToSqr(laid.x, laid.y, laid.z) > RINSE_RANGE * RINSE_RANGE) {
                continue; // too far from the player to check
            }
            Int2LongOpenHashMap washing = WASHING.get(block);
            for (int face : laid.faces) {
                // A face that is already washing keeps its first start tick.
                if (washing != null && washing.containsKey(face)) {
                    continue;
                }
                double[] frame = mover.frame(face);
                if (frame == null) {
                    continue;
                }
                // The face's middle, floored to the block it sits in, is what is tested for water.
                cursor.set(Math.floor(frame[0] + (frame[3] + frame[6]) * 0.5 + laid.x),
                        Math.floor(frame[1] + (frame[4] + frame[7]) * 0.5 + laid.y),
                        Math.floor(frame[2] + (frame[5] + frame[8]) * 0.5 + laid.z));
                FluidState fluid = level.getFluidState(cursor);
                if (!fluid.is(FluidTags.WATER)) {
                    continue;
                }
                if (washing == null) {
                    WASHING.put(block, washing = new Int2LongOpenHashMap());
                }
                washing.put(face, now);
                // The blood on this face tints the water it washes into.
                float blood = 0;
                // blood sums the alphas of the face's texels, while tint ends as the colour of its
                // last texel.
                int tint = 0;
                for (Drawn pixel : laid.drawn) {
                    if (pixel.face() == face) {
                        blood += pixel.alpha();
                        tint = pixel.rgb();
                    }
                }
                WaterTint.add(level, cursor, blood, tint);
                // At most two clouds are spawned per pass, each coloured by the face's first
                // texel.
                if (clouds < 2) {
                    int rgb = 0;
                    for (Drawn pixel : laid.drawn) {
                        if (pixel.face() == face) {
                            rgb = pixel.rgb();
                            break;
                        }
                    }
                    // The cloud starts at most half a block up, and below the water's surface.
                    double top = cursor.getY() + fluid.getHeight(level, cursor) - 0.01;
                    BloodWaterParticle.spawn(level,
                            new Vec3(cursor.getX() + 0.5, Math.min(top, cursor.getY() + 0.5), cursor.getZ() + 0.5),
                            rgb);
                    clouds++;
                }
            }
        }
    }

    /** Rinses the faces that have been in water for the whole dissolve time. */
    private static void washed(ClientLevel level) {
        long now = level.getGameTime();
        int span = WashTiming.waterTicks(BloodMarksConfig.get(BloodMarksConfig.WATER_DISSOLVE_TICKS));
        // Faces are gathered first and rinsed afterwards, so the walk over WASHING ends before any
        // block is rinsed.
        Long2ObjectOpenHashMap<IntArrayList> done = new Long2ObjectOpenHashMap<>();
        ObjectIterator<Long2ObjectMap.Entry<Int2LongOpenHashMap>> it = WASHING.long2ObjectEntrySet().iterator();
        while (it.hasNext()) {
            Long2ObjectMap.Entry<Int2LongOpenHashMap> entry = it.next();
            IntArrayList faces = null;
            ObjectIterator<Int2LongMap.Entry> face = entry.getValue().int2LongEntrySet().iterator();
            while (face.hasNext()) {
                Int2LongMap.Entry f = face.next();
                // A face is done once span ticks have passed since it started; a span of 0
                // finishes every face at once.
                if (now - f.getLongValue() < span) {
                    continue;
                }
                if (faces == null) {
                    faces = new IntArrayList();
                }
                faces.add(f.getIntKey());
                face.remove();
            }
            if (faces != null) {
                done.put(entry.getLongKey(), faces);
            }
            // A block with no faces left is dropped, so an empty WASHING means nothing is washing.
            if (entry.getValue().isEmpty()) {
                it.remove();
            }
        }
        for (Long2ObjectMap.Entry<IntArrayList> entry : done.long2ObjectEntrySet()) {
            rinse(level, entry.getLongKey(), entry.getValue());
        }
    }

    /** Removes the dried blood of the rinsed faces and tells the server, 256 faces a packet. */
    private static void rinse(ClientLevel level, long block, IntArrayList wet) {
        DriedTiles tiles = held(level, block);
        if (tiles != null) {
            IntOpenHashSet faces = new IntOpenHashSet(wet);
            // The parts are walked from a copy, so removing one cannot touch the list being
            // walked.
            for (DriedBlood.Part part : new ArrayList<>(tiles.partsOf(block))) {
                if (faces.contains(part.face())) {
                    tiles.remove(part);
                }
            }
            // A block left with no parts is dropped from tracking; otherwise it is laid again.
            changed(level, block, !tiles.partsOf(block).isEmpty());
        }
        // The server is told even when the chunk is not loaded. For example, 600 faces go in
        // packets of 256, 256 and 88.
        for (int from = 0; from < wet.size(); from += 256) {
            BloodNetwork.partsRinsed(new DriedPackets.PartsRinsed(block,
                    wet.subList(from, Math.min(wet.size(), from + 256)).toIntArray()));
        }
    }
}

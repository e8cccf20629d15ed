package dev.pridaria.flow.client;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormatElement;

import dev.pridaria.flow.geometry.WetPartCode;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;

import org.joml.Matrix3f;
import org.joml.Vector3f;

/**
 * Carries the wet look over to a block entity's special renderer by darkening the vertex
 * colours of its wet faces.
 * <p>
 * Block entities drawn by Flywheel are handed over while wet, or remade where the backend
 * copies its models: {@link FlywheelHandover}.
 */
public final class WetBlockEntities {

    /**
     * Holds only static state and helpers, so it is never instantiated.
     */
    private WetBlockEntities() {
    }

    /** Each position's face factors, cleared every game tick. */
    private static final Long2ObjectOpenHashMap<float[]> SIDES = new Long2ObjectOpenHashMap<>();
    /**
     * A shared empty sentinel for positions with no wet face, compared by identity and never
     * indexed.
     */
    private static final float[] DRY = new float[0];
    /**
     * Starts at a value no game time matches, so the first wrap clears the cache.
     */
    private static long sidesTick = Long.MIN_VALUE;

    /**
     * Whether the block entity last wrapped has been handed over from Flywheel.
     */
    private static boolean handing;

    public static boolean handing() {
        // Reported only on the render thread; any other thread sees false.
        return handing && RenderSystem.isOnRenderThread();
    }

    /**
     * Whether this entity's drawing has been handed over from Flywheel.
     */
    public static boolean handedOver(BlockEntity entity) {
        // The empty check skips the boxed lookup when nothing is handed over.
        return entity != null && !HANDED.isEmpty() && HANDED.contains(entity.getBlockPos().asLong());
    }

    /**
     * The positions whose Flywheel drawing should be handed over while wet.
     */
    private static final Set<Long> HANDED = ConcurrentHashMap.newKeySet();

    /**
     * The positions actually taken away from Flywheel, kept so that they can always be
     * brought back.
     */
    private static final LongOpenHashSet TAKEN = new LongOpenHashSet();

    /**
     * Reconciles one chunk's Flywheel-drawn block entities with the weather. A block entity
     * is handed over while it is wet and brought back when it dries, and its section is
     * marked dirty.
     */
    static void column(Minecraft mc, LevelChunk chunk, boolean wet) {
        if (!FlywheelHandover.PRESENT) {
            return;
        }
        if (FlywheelHandover.COPIES) {
            // A backend that copies its models is remade rather than handed over.
            remakeWet(chunk, wet);
            return;
        }
        // Nothing to reconcile in a chunk with no block entities while nothing is handed over.
        if (chunk.getBlockEntities().isEmpty() && HANDED.isEmpty()) {
            return;
        }
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            if (!FlywheelHandover.drawsIt(entity)) {
                continue;
            }
            BlockPos pos = entity.getBlockPos();
            long key = pos.asLong();
            // Handed over only in wet weather and where rain has fallen near.
            boolean want = wet && BlockWetness.rainedNear(pos);
            // Already in the wanted state; the section is not marked dirty again.
            if (want == HANDED.contains(key)) {
                continue;
            }
            if (want) {
                HANDED.add(key);
            } else {
                HANDED.remove(key);
                // Brought back only if it was actually taken away.
                if (TAKEN.remove(key)) {
                    FlywheelHandover.bringBack(entity);
                }
            }
            mc.levelRenderer.setSectionDirty(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }
    }

    /**
     * Undoes what {@link #column} did: every position drawn wet is remade, every block entity
     * taken away is brought back, and its section is marked dirty.
     */
    static void settle(Minecraft mc, ClientLevel level) {
        if (!CODES.isEmpty()) {
            // Remake every loaded position that was drawn wet.
            for (long key : new ArrayList<>(CODES.keySet())) {
                BlockPos pos = BlockPos.of(key);
                // Unloaded positions are not remade, but their codes are still cleared below.
                BlockEntity entity = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
                if (entity != null) {
                    FlywheelHandover.remake(entity);
                }
            }
            CODES.clear();
        }
        if (FlywheelHandover.COPIES) {
            WetFlywheelModels.forget();
        }
        if (HANDED.isEmpty() && TAKEN.isEmpty()) {
            return;
        }
        // Copied before clearing so that the loop has the old positions.
        ArrayList<Long> left = new ArrayList<>(HANDED);
        HANDED.clear();
        for (long key : left) {
            BlockPos pos = BlockPos.of(key);
            // Unloaded positions are skipped; their TAKEN entries still go below.
            if (!level.isLoaded(pos)) {
                continue;
            }
            BlockEntity entity = level.getBlockEntity(pos);
            if (entity != null && TAKEN.contains(key)) {
                FlywheelHandover.bringBack(entity);
            }
            mc.levelRenderer.setSectionDirty(SectionPos.blockToSectionCoord(pos.getX()),
                    SectionPos.blockToSectionCoord(pos.getY()),
                    SectionPos.blockToSectionCoord(pos.getZ()));
        }
        TAKEN.clear();
    }

    /**
     * The wet code each position was last drawn with; a missing entry means dry.
     */
    private static final ConcurrentHashMap<Long, Integer> CODES = new ConcurrentHashMap<>();

    /**
     * The wet code for this entity's position, recorded by position.
     */
    public static int code(BlockEntity entity) {
        long key = entity.getBlockPos().asLong();
        int code = codeAt(entity.getBlockPos());
        // A dry code removes the entry, so a missing entry and zero both mean dry, as remakeWet
        // reads it.
        if (code == 0) {
            CODES.remove(key);
        } else {
            CODES.put(key, code);
        }
        return code;
    }

    /**
     * The wet step and the wet sides of a position, packed into one code. Zero is dry.
     */
    private static int codeAt(BlockPos pos) {
        // With no wet step, every face counts as dry.
        int step = BlockWetness.wetStep();
        if (step == 0) {
            return 0;
        }
        // One bit per face: UP 1, NORTH 2, SOUTH 4, WEST 8, EAST 0x10; DOWN never sets a bit. A
        // wet top and east side give 0x11.
        int sides = 0;
        if (BlockWetness.factor(pos, Direction.UP) != 1F) {
            sides |= 1;
        }
        if (BlockWetness.factor(pos, Direction.NORTH) != 1F) {
            sides |= 2;
        }
        if (BlockWetness.factor(pos, Direction.SOUTH) != 1F) {
            sides |= 4;
        }
        if (BlockWetness.factor(pos, Direction.WEST) != 1F) {
            sides |= 8;
        }
        if (BlockWetness.factor(pos, Direction.EAST) != 1F) {
            sides |= 0x10;
        }
        return WetPartCode.of(step, sides);
    }

    /**
     * Remakes every Flywheel-drawn block entity in the chunk whose wet code differs from the
     * one it was last drawn with.
     */
    private static void remakeWet(LevelChunk chunk, boolean wet) {
        // Reads as empty, or dry with nothing drawn wet: then no code can have changed.
        if (chunk.getBlockEntities().isEmpty() || !wet && CODES.isEmpty()) {
            return;
        }
        for (BlockEntity entity : chunk.getBlockEntities().values()) {
            if (!FlywheelHandover.drawsIt(entity)) {
                continue;
            }
            Integer was = CODES.get(entity.getBlockPos().asLong());
            // A missing entry counts as zero, so a dry position with no entry is never remade.
            if (codeAt(entity.getBlockPos()) != (was == null ? 0 : was)) {
                FlywheelHandover.remake(entity);
            }
        }
    }

    /**
     * Forgets everything held for a level being left.
     */
    static void forget() {
        HANDED.clear();
        TAKEN.clear();
        handing = false;
        CODES.clear();
        if (FlywheelHandover.COPIES) {
            WetFlywheelModels.forgetAll();
        }
    }

    /**
     * Clears the handover flag once the block entity is drawn.
     */
    public static void drawn() {
        // Also cleared at the start of every wrap, so the flag never outlives one block entity.
        handing = false;
    }

    public static MultiBufferSource wrap(BlockEntity entity, PoseStack pose, MultiBufferSource buffers) {
        // Reset first, so the flag from the previous block entity does not carry over.
        handing = false;
        if (entity != null && !HANDED.isEmpty() && HANDED.contains(entity.getBlockPos().asLong())) {
            // Taken away once, and recorded so that it can always be brought back.
            long key = entity.getBlockPos().asLong();
            // If takeAway fails, nothing is recorded and it is tried again on the next wrap.
            if (!TAKEN.contains(key) && FlywheelHandover.takeAway(entity)) {
                TAKEN.add(key);
            }
            handing = true;
        }
        // Dry weather, or missing inputs, return the caller's buffers unchanged.
        if (!BlockWetness.wet() || entity == null || buffers == null || entity.getLevel() == null) {
            return buffers;
        }
        BlockPos pos = entity.getBlockPos();
        long tick = entity.getLevel().getGameTime();
        // Face factors are cached per game tick, so a position drawn several times in a tick looks
        // them up once.
        if (tick != sidesTick) {
            SIDES.clear();
            sidesTick = tick;
        }
        float[] sides = SIDES.get(pos.asLong());
        if (sides == null) {
            sides = sides(pos);
            SIDES.put(pos.asLong(), sides);
        }
        // Identity check against the sentinel: no face is wet, so nothing is wrapped.
        if (sides == DRY) {
            return buffers;
        }
        // Back to a model's frame: the pose carries it out, the vertex wants it in.
        return new Buffers(buffers, sides, new Matrix3f(pose.last().normal()).invert());
    }

    /**
     * Indexed by Direction ordinal: DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5.
     */
    private static float[] sides(BlockPos pos) {
        float[] sides = new float[6];
        boolean wet = false;
        for (Direction face : Direction.values()) {
            sides[face.ordinal()] = BlockWetness.factor(pos, face);
            wet |= sides[face.ordinal()] != 1F;
        }
        return wet ? sides : DRY;
    }

    record Buffers(MultiBufferSource to, float[] sides, Matrix3f back,
                   IdentityHashMap<VertexConsumer, Vertices> made) implements MultiBufferSource {

        Buffers(MultiBufferSource to, float[] sides, Matrix3f back) {
            this(to, sides, back, new IdentityHashMap<>(4));
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            VertexConsumer target = to.getBuffer(type);
            // One wrapper per target consumer, found by identity, so repeated calls share its held
            // colour and normal cache.
            Vertices wrapped = made.get(target);
            if (wrapped == null) {
                // Colours are only held for a normal in formats that carry one.
                boolean normals = type.format().contains(VertexFormatElement.NORMAL);
                // Sodium's writer is used only when present() has checked it loads and implements
                // the interface.
                made.put(target, wrapped = SODIUM
                        ? SodiumWetVertices.create(target, this, normals) : new Vertices(target, this, normals));
            }
            return wrapped;
        }

        /**
         * The factor of the face a normal points at, with the normal read back into the
         * model's frame. The dominant axis decides the face.
         */
        float factor(float nx, float ny, float nz, Vector3f scratch) {
            // The inverse normal matrix turns a normal back from the pose's frame into the
            // model's.
            back.transform(scratch.set(nx, ny, nz));
            float ax = Math.abs(scratch.x);
            float ay = Math.abs(scratch.y);
            float az = Math.abs(scratch.z);
            if (ay >= ax && ay >= az) {
                // Ties go to Y, then X. A near-zero normal is left undarkened; (0.2, 0.9, 0.1)
                // picks UP, index 1.
                return ay < 1e-6F ? 1F : sides[scratch.y > 0F ? 1 : 0];
            }
            return ax >= az ? sides[scratch.x > 0F ? 5 : 4] : sides[scratch.z > 0F ? 3 : 2];
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Buffers that
                    && (to == that.to || to != null && to.equals(that.to))
                    && (sides == that.sides || sides != null && sides.equals(that.sides))
                    && (back == that.back || back != null && back.equals(that.back))
                    && (made == that.made || made != null && made.equals(that.made));
        }

        @Override
        public int hashCode() {
            int r = to == null ? 0 : to.hashCode();
            r = 31 * r + (sides == null ? 0 : sides.hashCode());
            r = 31 * r + (back == null ? 0 : back.hashCode());
            return 31 * r + (made == null ? 0 : made.hashCode());
        }
    }

    /**
     * Whether {@code SodiumWetVertices} can be used: Sodium's vertex writer interface is
     * present, the writer loads and implements it, and every abstract method of the
     * interface has a body in the writer.
     */
    static final boolean SODIUM = present(
            "net.caffeinemc.mods.sodium.api.vertex.buffer.VertexBufferWriter",
            "dev.pridaria.flow.client.SodiumWetVertices");

    private static boolean present(String api, String writer) {
        ClassLoader loader = WetBlockEntities.class.getClassLoader();
        try {
            Class<?> type = Class.forName(api, false, loader);
            // Initialized here, so a failing static initializer surfaces now as a LinkageError and
            // reads as absent.
            Class<?> implementation = Class.forName(writer, true, loader);
            if (!type.isInterface() || !type.isAssignableFrom(implementation)) {
                return false;
            }
            for (Method method : type.getMethods()) {
                // getMethod also finds the interface's own abstract method when the writer has no
                // body for it; that counts as absent.
                if (Modifier.isAbstract(method.getModifiers()) && Modifier.isAbstract(
                        implementation.getMethod(method.getName(), method.getParameterTypes())
                                .getModifiers())) {
                    return false;
                }
            }
            return true;
        } catch (ReflectiveOperationException | LinkageError absent) {
            return false;
        }
    }

    /**
     * Darkens each vertex's colour by the factor of the face its normal points at.
     */
    static class Vertices implements VertexConsumer {

        final VertexConsumer to;
        final Buffers buffers;
        final Vector3f scratch = new Vector3f();
        /**
         * Whether the format carries normals, so that a colour is held until its normal
         * arrives.
         */
        final boolean normals;

        Vertices(VertexConsumer to, Buffers buffers, boolean normals) {
            this.to = to;
            this.buffers = buffers;
            this.normals = normals;
        }

        /**
         * NaN differs from every value, so the first normal always computes a factor.
         */
        private float lastX = Float.NaN;
        private float lastY;
        private float lastZ;
        private float lastWet = 1F;
        private boolean held;
        private boolean faced;
        private int r, g, b, a;

        /**
         * Consecutive vertices of a face share a normal, so the factor is computed only when it
         * changes.
         */
        float wetness(float nx, float ny, float nz) {
            if (nx != lastX || ny != lastY || nz != lastZ) {
                lastX = nx;
                lastY = ny;
                lastZ = nz;
                lastWet = buffers.factor(nx, ny, nz, scratch);
            }
            return lastWet;
        }

        @Override
        public void addVertex(float x, float y, float z, int color, float u, float v,
                              int overlay, int light, float nx, float ny, float nz) {
            // A colour still held from the last vertex is sent on undarkened before a new vertex
            // starts.
            release();
            // A colour set for this vertex before its normal is held.
            faced = false;
            float wet = wetness(nx, ny, nz);
            if (wet != 1F) {
                // Alpha is kept and each channel scaled: 0xFF806040 at 0.5 gives 0xFF403020.
                int r = Math.round(((color >> 16) & 0xFF) * wet);
                int g = Math.round(((color >> 8) & 0xFF) * wet);
                int b = Math.round((color & 0xFF) * wet);
                color = (color & 0xFF000000) | (r << 16) | (g << 8) | b;
            }
            to.addVertex(x, y, z, color, u, v, overlay, light, nx, ny, nz);
        }

        /**
         * The factor of the current vertex's face, found from its normal.
         */
        private float faceWet = 1F;

        private int dark(int channel) {
            return faceWet == 1F ? channel : Math.round(channel * faceWet);
        }

        private void release() {
            if (held) {
                held = false;
                to.setColor(r, g, b, a);
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            release();
            faced = false;
            to.addVertex(x, y, z);
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            // The normal came before the colour, so the factor is already known.
            if (faced) {
                to.setColor(dark(r), dark(g), dark(b), a);
            } else if (normals) {
                // Held until a face comes, and forwarded untouched if a vertex comes first.
                this.r = r;
                this.g = g;
                this.b = b;
                this.a = a;
                held = true;
            } else {
                to.setColor(r, g, b, a);
            }
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            // A colour held for this vertex is darkened and sent before the normal itself.
            faceWet = wetness(x, y, z);
            faced = true;
            if (held) {
                held = false;
                to.setColor(dark(r), dark(g), dark(b), a);
            }
            to.setNormal(x, y, z);
            return this;
        }
    }
}

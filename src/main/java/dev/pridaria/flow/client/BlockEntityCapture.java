package dev.pridaria.flow.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;

import dev.pridaria.flow.geometry.ModelSolid;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.mixin.LevelRendererTicksAccessor;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;

/**
 * Captures the faces a block entity renderer submits. Quads and triangles are recorded with
 * their positions, normals and UVs; triangles are stored as quads with a repeated last corner.
 * Every other mode is discarded.
 */
public final class BlockEntityCapture implements MultiBufferSource {
    /**
     * A face counts as near when its box reaches within this many blocks of the unit cube, so
     * near() accepts coordinates from -3 to 4 on each axis.
     */
    private static final double REACH = 3D;

    private final List<ModelSolid.Face> faces = new ArrayList<>();
    private final Map<RenderType, Recorder> recorders = new LinkedHashMap<>();

    /**
     * The capture in progress; being static, only one capture can run at a time, and capture()
     * returns empty rather than nest.
     */
    private static BlockEntityCapture current;

    /**
     * Set once Flywheel reports that it drew parts during the capture at hand; cleared when a
     * capture starts and ends.
     */
    private static boolean flywheel;

    public static boolean capturing() {
        return current != null;
    }

    /**
     * Flywheel reports whether it drew parts. Several reports can arrive during one capture; any
     * positive one sticks.
     */
    public static void drawnByFlywheel(boolean drawn) {
        flywheel |= drawn;
    }

    /**
     * True while a capture is running and Flywheel has reported drawing parts.
     */
    public static boolean recordingFlywheelParts() {
        return current != null && flywheel;
    }

    /**
     * The renderer's tick count plus the frame's partial tick.
     */
    public static float flywheelTicks() {
        Minecraft mc = Minecraft.getInstance();
        return ((LevelRendererTicksAccessor) mc.levelRenderer).bloodmarks$ticks() + mc.getTimer().getGameTimeDeltaPartialTick(false);
    }

    /**
     * The capture's buffer for the given type, or null when no capture is running.
     */
    public static VertexConsumer recorded(RenderType type) {
        return current == null ? null : current.getBuffer(type);
    }

    /**
     * The faces the renderer submits for one block entity. Empty when called off the render
     * thread, during another capture, or when the renderer is missing or fails.
     */
    static List<ModelSolid.Face> capture(BlockEntity entity, float partialTick) {
        Minecraft mc = Minecraft.getInstance();
        // A nested call would overwrite current and mix two entities' faces, so it gets nothing.
        if (entity == null || !mc.isSameThread() || current != null) return List.of();
        BlockEntityRenderer<BlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(entity);
        if (renderer == null) return List.of();

        // current is set before rendering so recorded() can route other consumers into this
        // capture.
        BlockEntityCapture capture = new BlockEntityCapture();
        current = capture;
        flywheel = false;
        try {
            // 15728880 is full light, so a readable face does not capture black.
            renderer.render(entity, partialTick, new PoseStack(), capture, 15728880, OverlayTexture.NO_OVERLAY);
        } catch (RuntimeException | LinkageError ignored) {
            // This renderer cannot render here: contribute nothing.
            return List.of();
        } finally {
            // Cleared even on failure; otherwise capturing() would stay true and every later
            // capture would return empty.
            current = null;
            flywheel = false;
        }
        // The last face of each recorder is only kept on flush, since a face otherwise closes only
        // when the next vertex starts.
        for (Recorder recorder : capture.recorders.values()) recorder.flush();
        // Faces come out in the order their render types were first requested.
        return List.copyOf(capture.faces);
    }

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        if (type.mode() == VertexFormat.Mode.QUADS) {
            // The same recorder is returned each time a type is asked for again, so a face split
            // across requests still completes.
            return recorders.computeIfAbsent(type, t -> new Recorder(4, t));
        }
        if (type.mode() == VertexFormat.Mode.TRIANGLES) {
            return recorders.computeIfAbsent(type, t -> new Recorder(3, t));
        }
        // Lines, points and other modes have no surface to record.
        return DISCARD;
    }

    /**
     * corners holds four xyz corners in order. A face whose x runs from 4.5 to 5 has min 4.5 > 4,
     * so it is not near.
     */
    static boolean near(double[] corners) {
        for (int axis = 0; axis < 3; axis++) {
            double min = Math.min(Math.min(corners[axis], corners[3 + axis]), Math.min(corners[6 + axis], corners[9 + axis]));
            double max = Math.max(Math.max(corners[axis], corners[3 + axis]), Math.max(corners[6 + axis], corners[9 + axis]));
            if (max < -REACH || min > 1D + REACH) return false;
        }
        return true;
    }

    /**
     * Records one vertex at a time: a position starts a vertex, and the UV that follows belongs
     * to it. A face is kept once all its corners have arrived.
     */
    private final class Recorder extends PortVertexConsumer {
        // The render type the face's UVs are read against.
        private final RenderType type;
        /**
         * Four corners of xyz; a triangle fills only the first nine.
         */
        private final double[] corners = new double[12];
        private final float[] us = new float[4];
        private final float[] vs = new float[4];
        private final int per;
        private int count;
        /**
         * A face with no normal written counts as facing up. The normal is not reset between
         * faces, and the one in effect at flush belongs to the face's last vertex.
         */
        private float nx, ny = 1F, nz;

        Recorder(int per, RenderType type) {
            this.per = per;
            this.type = type;
        }

        void flush() {
            // A face with fewer corners than per is dropped; count is reset either way.
            if (count == per) {
                // Cloned because corners is overwritten by the next face.
                double[] face = corners.clone();
                if (per == 3) {
                    // Copies the third corner into the fourth corner's slot.
                    System.arraycopy(face, 6, face, 9, 3);
                    // Stored as a quad: the fourth vertex repeats the third, UV included.
                    us[3] = us[2];
                    vs[3] = vs[2];
                }
                // A failing opacity lookup still keeps the face, without an opacity.
                Opacity opacity;
                try {
                    opacity = CapturedOpacity.LAZY
                            ? CapturedOpacity.lazy(type, us, vs)
                            : CapturedOpacity.of(type, us, vs);
                } catch (RuntimeException | LinkageError ignored) {
                    opacity = null;
                }
                faces.add(new ModelSolid.Face(face, nx, ny, nz, opacity));
            }
            count = 0;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // A full face is closed only when the next position arrives.
            if (count == per) flush();
            corners[count * 3] = x;
            corners[count * 3 + 1] = y;
            corners[count * 3 + 2] = z;
            // Cleared until the renderer writes a UV for this vertex.
            us[count] = 0F;
            vs[count] = 0F;
            count++;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            nx = x;
            ny = y;
            nz = z;
            return this;
        }

        /**
         * Colour is not recorded.
         */
        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            // A UV before any position has no vertex to belong to and is dropped.
            if (count > 0) {
                us[count - 1] = u;
                vs[count - 1] = v;
            }
            return this;
        }

        /**
         * Overlay and light coordinates are not recorded.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }
    }

    /**
     * Accepts every element and keeps nothing.
     */
    private static final VertexConsumer DISCARD = new PortVertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };
}

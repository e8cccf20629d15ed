/*
 * Tracks blood stains that the server places on blocks and draws them on the client after block
 * entities each frame. receive stores, replaces or removes one entry per block position from a
 * PlacedBloodPayload. render walks the entries, drops expired or mismatched ones, and re-renders
 * each block's model and block entity into a ModelBloodPass, which turns that geometry into
 * stains. unload forgets everything for the tracked level. Entries belong to one ClientLevel at a
 * time, and a level change clears them; a block whose model or renderer throws is skipped from
 * then on.
 */
package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;

import dev.pridaria.flow.client.BloodModels;
import dev.pridaria.flow.geometry.PlacedBloodLifetime;
import dev.pridaria.flow.network.PlacedBloodPayload;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.RenderTypeHelper;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.event.level.LevelEvent;

import org.joml.Matrix4fStack;

@EventBusSubscriber(modid = "pridaria_flow", value = Dist.CLIENT)
public final class PlacedBlockBlood {
    /**
     * expires is the absolute game time at which the stain is gone; graceEnd is 20 ticks after
     * receipt; seen becomes true once the block at the position has matched the payload.
     */
    private record Entry(PlacedBloodPayload payload, long expires, long graceEnd, boolean seen) {
    }

    /**
     * Insertion-ordered, so the first key is the oldest stored position; replacing an existing key
     * keeps its place.
     */
    private static final Map<BlockPos, Entry> LIVE = new LinkedHashMap<>();
    private static ClientLevel world;
    /**
     * Identity set of blocks whose placed-blood rendering threw.
     */
    private static final Set<Block> BROKEN = Collections.newSetFromMap(new IdentityHashMap<>());

    private PlacedBlockBlood() {
    }

    public static void receive(PlacedBloodPayload payload) {
        ClientLevel level = Minecraft.getInstance().level;
        if (level == null) return;
        // Entries from another level are discarded before the new one is adopted.
        if (world != level) {
            LIVE.clear();
            world = level;
        }
        // A payload with no time left, a duration outside 1 to 2400 ticks, or no stains clears the
        // position instead of being stored.
        if (payload.ticks() <= 0 || payload.duration() < 1 || payload.duration() > 2_400
                || payload.stains().isEmpty()) {
            LIVE.remove(payload.pos());
            return;
        }
        // Caps storage at 512 positions by evicting the oldest; updating a position already stored
        // never evicts.
        if (LIVE.size() >= 512 && !LIVE.containsKey(payload.pos())) {
            LIVE.remove(LIVE.keySet().iterator().next());
        }
        // The lifetime is the shorter of duration and ticks: at game time 1000 with duration 600
        // and ticks 200, expires is 1200 and graceEnd is 1020.
        LIVE.put(payload.pos(), new Entry(payload, level.getGameTime()
                + Math.min(payload.duration(), payload.ticks()), level.getGameTime() + 20L, false));
    }

    @SubscribeEvent
    public static void unload(LevelEvent.Unload event) {
        // Only the level that holds the entries clears them.
        if (event.getLevel() == world) {
            LIVE.clear();
            world = null;
        }
    }

    @SubscribeEvent
    public static void render(RenderLevelStageEvent event) {
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES || LIVE.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        // The level changed since the last receive, so entries are dropped and nothing is drawn
        // this frame.
        if (level == null || level != world) {
            LIVE.clear();
            world = level;
            return;
        }
        // Draw with the event's model-view matrix and restore the previous one afterwards.
        Matrix4fStack matrix = RenderSystem.getModelViewStack();
        matrix.pushMatrix();
        matrix.set(event.getModelViewMatrix());
        RenderSystem.applyModelViewMatrix();
        try {
        Vec3 eye = event.getCamera().getPosition();
        float partial = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        MultiBufferSource.BufferSource realBuffers = mc.renderBuffers().bufferSource();
        PoseStack pose = new PoseStack();
        Iterator<Map.Entry<BlockPos, Entry>> iterator = LIVE.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<BlockPos, Entry> item = iterator.next();
            BlockPos pos = item.getKey();
            Entry entry = item.getValue();
            // Remaining ticks; the entry is removed once this reaches zero.
            long left = entry.expires - level.getGameTime();
            if (left <= 0L) {
                iterator.remove();
                continue;
            }
            if (!level.hasChunkAt(pos)) {
                // The chunk may arrive after the stain packet: keep an unseen entry
                // until its grace period ends.
                if (!entry.seen && level.getGameTime() < entry.graceEnd) continue;
                iterator.remove();
                continue;
            }
            BlockState state = level.getBlockState(pos);
            // Only the block is compared, so a state change of the same block keeps the stain.
            if (!state.is(Block.stateById(entry.payload.state()).getBlock())) {
                if (!entry.seen && level.getGameTime() < entry.graceEnd) continue;
                iterator.remove();
                continue;
            }
            // After the first match, a missing chunk or a different block removes the entry at
            // once instead of waiting out the grace period.
            if (!entry.seen) {
                item.setValue(new Entry(entry.payload, entry.expires, entry.graceEnd, true));
            }
            // Distant, off-screen or failing blocks are skipped but stay tracked.
            if (pos.distToCenterSqr(eye) > 4_096D) continue;
            if (!event.getFrustum().isVisible(new AABB(pos))) continue;
            if (BROKEN.contains(state.getBlock())) continue;

            int light = LevelRenderer.getLightColor(level, pos);
            // Alpha and flow use the remaining time less the partial tick, so they change smoothly
            // between ticks; a null pass means nothing is drawn for this block.
            ModelBloodPass bloodPass = ModelBloodPass.beginPlaced(entry.payload.stains(),
                    realBuffers, light, PlacedBloodLifetime.alpha(left - partial, entry.payload.duration()),
                    PlacedBloodLifetime.flow(left - partial, entry.payload.duration()));
            if (bloodPass == null) continue;
            pose.pushPose();
            // Positions are camera-relative, matching the model-view matrix set above.
            pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
            try {
                if (state.getRenderShape() == RenderShape.MODEL) {
                    // Apply the block's positional model offset, as block rendering does.
                    pose.pushPose();
                    try {
                        Vec3 offset = state.getOffset(level, pos);
                        pose.translate(offset.x, offset.y, offset.z);
                        BakedModel model = BloodModels.unwrap(
                                mc.getBlockRenderer().getBlockModel(state));
                        ModelData source = level.getModelDataManager().getAt(pos);
                        ModelData data = model.getModelData(level, pos, state,
                                source == null ? ModelData.EMPTY : source);
                        if (data == null) data = ModelData.EMPTY;
                        renderPlacedModel(mc, state, pos, pose, bloodPass, light, data, model);
                    } finally {
                        pose.popPose();
                    }
                }
                // The block entity is drawn into the same pass for every render shape, so blocks
                // drawn only by a renderer still get stains.
                captureBlockEntity(mc, level, pos, partial, pose, bloodPass, light);
                bloodPass.finish();
            } catch (RuntimeException exception) {
                // add returns true only the first time, so each failing block is logged once.
                if (BROKEN.add(state.getBlock())) {
                    LogUtils.getLogger().warn("[Blood Bits] no placed blood on {} from now on: "
                            + "its model or renderer failed", state.getBlock(), exception);
                }
            } finally {
                pose.popPose();
                // The pass is released whether or not drawing failed.
                bloodPass.release();
            }
        }
        // Stains from all blocks are flushed together once the loop ends, one batch per placed
        // render type.
        realBuffers.endBatch(ScratchRenderType.PLACED);
        realBuffers.endBatch(ScratchRenderType.PLACED_CUTOUT);
        } finally {
            matrix.popMatrix();
            RenderSystem.applyModelViewMatrix();
        }
    }

    /** Renders each of the model's render layers, with its seed, block tint and model data,
     *  into the blood pass. */
    private static void renderPlacedModel(Minecraft mc, BlockState state, BlockPos pos, PoseStack pose,
            ModelBloodPass bloodPass, int light, ModelData data, BakedModel model) {
        // The block's positional seed keeps random model variants as placed in the world.
        long seed = state.getSeed(pos);
        BakedModel seeded = new PlacedSeededModel(model, seed);
        // The tint is asked for without a level or position, for tint index 0, and split into
        // channels: 0x48B518 gives 72/255, 181/255 and 24/255.
        int tint = mc.getBlockColors().getColor(state, null, null, 0);
        float tr = (tint >> 16 & 255) / 255F;
        float tg = (tint >> 8 & 255) / 255F;
        float tb = (tint & 255) / 255F;
        // Render types are looked up with a random seeded the same way, so the layers match the
        // quads that are drawn.
        for (RenderType layer : model.getRenderTypes(state, RandomSource.create(seed), data)) {
            // Each chunk layer is mapped to its entity render type and wrapped so the pass learns
            // each quad's sprite.
            VertexConsumer builder = named(bloodPass.getBuffer(RenderTypeHelper.getEntityRenderType(layer, false)));
            mc.getBlockRenderer().getModelRenderer().renderModel(pose.last(), builder, state, seeded,
                    tr, tg, tb, light, OverlayTexture.NO_OVERLAY, data, layer);
        }
    }

    /** Names each block quad's sprite to the capture while it is written, as item quads are named: the block atlas has no mask of its own. */
    private static VertexConsumer named(VertexConsumer to) {
        // Every call except putBulkData is forwarded unchanged.
        return new VertexConsumer() {
            @Override
            public VertexConsumer addVertex(float x, float y, float z) {
                return to.addVertex(x, y, z);
            }

            @Override
            public VertexConsumer setColor(int r, int g, int b, int a) {
                return to.setColor(r, g, b, a);
            }

            @Override
            public VertexConsumer setUv(float u, float v) {
                return to.setUv(u, v);
            }

            @Override
            public VertexConsumer setUv1(int u, int v) {
                return to.setUv1(u, v);
            }

            @Override
            public VertexConsumer setUv2(int u, int v) {
                return to.setUv2(u, v);
            }

            @Override
            public VertexConsumer setNormal(float x, float y, float z) {
                return to.setNormal(x, y, z);
            }

            @Override
            public void putBulkData(PoseStack.Pose pose, BakedQuad quad, float[] brightness, float r, float g, float b,
                    float a, int[] lights, int overlay, boolean readAlpha) {
                // quadSprite returns the sprite that was set before; it is put back in finally, so
                // the previous value holds after the quad even if writing throws.
                TextureAtlasSprite before = ModelBloodPass.quadSprite(quad.getSprite());
                try {
                    to.putBulkData(pose, quad, brightness, r, g, b, a, lights, overlay, readAlpha);
                } finally {
                    ModelBloodPass.quadSprite(before);
                }
            }
        };
    }

    /** Reseeds the random source with a fixed seed before every quad lookup. */
    private static final class PlacedSeededModel extends BakedModelWrapper<BakedModel> {
        private final long seed;

        private PlacedSeededModel(BakedModel parent, long seed) {
            super(parent);
            this.seed = seed;
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                ModelData data, RenderType layer) {
            // Reseeding before each lookup makes every side and layer start from the same seed.
            random.setSeed(seed);
            return originalModel.getQuads(state, side, random, data, layer);
        }
    }

    /**
     * Draws the block entity, when one exists and has a renderer, with the blood pass as its
     * buffer source, at the block's light and with no overlay.
     */
    private static void captureBlockEntity(Minecraft mc, ClientLevel level, BlockPos pos, float partial,
            PoseStack pose, ModelBloodPass bloodPass, int light) {
        BlockEntity blockEntity = level.getBlockEntity(pos);
        if (blockEntity == null) return;
        BlockEntityRenderer<BlockEntity> renderer = mc.getBlockEntityRenderDispatcher().getRenderer(blockEntity);
        if (renderer != null) renderer.render(blockEntity, partial, pose, bloodPass, light,
                OverlayTexture.NO_OVERLAY);
    }
}

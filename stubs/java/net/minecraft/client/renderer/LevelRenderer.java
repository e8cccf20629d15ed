// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.chunk.RenderChunkRegion;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.SectionPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.common.NeoForge;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class LevelRenderer {
    private int ticks;
    private RenderTarget translucentTarget;
    private final Set<Long> dirtySections = new HashSet<>();

    public static int getLightColor(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.FULL_BRIGHT;
    }

    public RenderTarget getTranslucentTarget() {
        return translucentTarget;
    }

    public void setSectionDirty(int x, int y, int z) {
        dirtySections.add(((long) x & 0x3FFFFFL) << 42 | ((long) z & 0x3FFFFFL) << 20 | (long) y & 0xFFFFFL);
    }

    /**
     * Draws the level as the game's frame does: the terrain of the sections meshed in this frame, the entities of the
     * client level, each through the entity render dispatcher, its block entities that have a renderer in view, each
     * through the block entity render dispatcher, RenderLevelStageEvent after the block entities and after the
     * translucent blocks, then the particles.
     * The frustum holds what lies within the render distance around the camera, whichever way it looks.
     */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        ticks++;
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        Vec3 eye = camera.getPosition();
        Matrix4f modelView = new Matrix4f().rotation(camera.rotation().conjugate(new Quaternionf()));
        float reach = minecraft.options.getEffectiveRenderDistance() * 16.0F;
        Frustum frustum = new Frustum(new Matrix4f(modelView).translate((float) -eye.x, (float) -eye.y, (float) -eye.z),
                new Matrix4f().ortho(-reach, reach, -reach, reach, -reach, reach));
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.drawn.clear();
        compileSections(minecraft.level, eye, reach, buffers);
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.getCameraEntity()) continue;
            double x = entity.xo + (entity.getX() - entity.xo) * partialTick - eye.x;
            double y = entity.yo + (entity.getY() - entity.yo) * partialTick - eye.y;
            double z = entity.zo + (entity.getZ() - entity.zo) * partialTick - eye.z;
            minecraft.getEntityRenderDispatcher().render(entity, x, y, z, entity.getYRot(), partialTick, pose, buffers,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(entity, partialTick));
        }
        BlockEntityRenderDispatcher blockEntities = minecraft.getBlockEntityRenderDispatcher();
        for (LevelChunk chunk : minecraft.level.loadedChunks()) {
            for (BlockEntity blockEntity : chunk.getBlockEntities().values()) {
                BlockPos pos = blockEntity.getBlockPos();
                if (blockEntities.getRenderer(blockEntity) == null || !frustum.isVisible(new AABB(pos))) continue;
                pose.pushPose();
                pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                blockEntities.render(blockEntity, partialTick, pose, buffers);
                pose.popPose();
            }
        }
        buffers.endBatch();
        for (RenderLevelStageEvent.Stage stage : List.of(RenderLevelStageEvent.Stage.AFTER_BLOCK_ENTITIES, RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS)) {
            NeoForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, modelView, deltaTracker, camera, frustum));
        }
        minecraft.particleEngine.render(minecraft.gameRenderer.lightTexture(), camera, partialTick, frustum, type -> true);
        if (minecraft.player != null && minecraft.options.getCameraType().isFirstPerson()) {
            minecraft.gameRenderer.itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), buffers,
                    minecraft.player, minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
        }
    }

    /**
     * Meshes the sections marked dirty within the render distance (the client's blocks mark theirs as they arrive, as
     * the game's block updates do), as the game's section compiler does, plainly: each block that has a model, through
     * BlockRenderDispatcher.renderBatched with a RenderChunkRegion over the client level, under each render type of its
     * model, into the frame's buffers, placed from the camera. There is no GPU to keep a mesh, so a section is drawn in
     * the frame that meshes it; one further away stays marked until the camera comes near.
     */
    private void compileSections(ClientLevel level, Vec3 eye, float reach, MultiBufferSource.BufferSource buffers) {
        BlockRenderDispatcher blocks = Minecraft.getInstance().getBlockRenderer();
        RenderChunkRegion region = new RenderChunkRegion(level);
        RandomSource random = RandomSource.create();
        PoseStack pose = new PoseStack();
        for (Iterator<Long> dirty = dirtySections.iterator(); dirty.hasNext(); ) {
            long section = dirty.next();
            int x = SectionPos.x(section), y = SectionPos.y(section), z = SectionPos.z(section);
            if (Math.abs(x * 16 + 8 - eye.x) > reach + 8 || Math.abs(z * 16 + 8 - eye.z) > reach + 8) continue;
            dirty.remove();
            if (!level.hasChunk(x, z)) continue;
            for (BlockPos pos : level.getChunk(x, z).blocks().keySet()) {
                BlockState state = region.getBlockState(pos);
                if (SectionPos.blockToSectionCoord(pos.getY()) != y || state.getRenderShape() != RenderShape.MODEL) continue;
                BakedModel model = blocks.getBlockModel(state);
                ModelData data = model.getModelData(region, pos, state, region.getModelData(pos));
                random.setSeed(state.getSeed(pos));
                for (RenderType type : model.getRenderTypes(state, random, data)) {
                    pose.pushPose();
                    pose.translate(pos.getX() - eye.x, pos.getY() - eye.y, pos.getZ() - eye.z);
                    blocks.renderBatched(state, pos, region, pose, buffers.getBuffer(type), random, data, type);
                    pose.popPose();
                }
            }
        }
    }
}

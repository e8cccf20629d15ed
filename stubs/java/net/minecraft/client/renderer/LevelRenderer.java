// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashSet;
import java.util.Set;
import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.level.BlockAndTintGetter;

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

    /** Draws the level as the game's frame does: the entities of the client level, each through the entity render dispatcher. */
    public void renderLevel(DeltaTracker deltaTracker, Camera camera) {
        Minecraft minecraft = Minecraft.getInstance();
        float partialTick = deltaTracker.getGameTimeDeltaPartialTick(false);
        if (minecraft.getCameraEntity() != null) camera.setup(minecraft.level, minecraft.getCameraEntity(), false, false, partialTick);
        Vec3 eye = camera.getPosition();
        PoseStack pose = new PoseStack();
        MultiBufferSource.BufferSource buffers = minecraft.renderBuffers().bufferSource();
        buffers.drawn.clear();
        for (Entity entity : minecraft.level.entitiesForRendering()) {
            if (entity == minecraft.getCameraEntity()) continue;
            double x = entity.xo + (entity.getX() - entity.xo) * partialTick - eye.x;
            double y = entity.yo + (entity.getY() - entity.yo) * partialTick - eye.y;
            double z = entity.zo + (entity.getZ() - entity.zo) * partialTick - eye.z;
            minecraft.getEntityRenderDispatcher().render(entity, x, y, z, entity.getYRot(), partialTick, pose, buffers,
                    minecraft.getEntityRenderDispatcher().getPackedLightCoords(entity, partialTick));
        }
        buffers.endBatch();
        if (minecraft.player != null && minecraft.options.getCameraType().isFirstPerson()) {
            minecraft.gameRenderer.itemInHandRenderer.renderHandsWithItems(partialTick, new PoseStack(), buffers,
                    minecraft.player, minecraft.getEntityRenderDispatcher().getPackedLightCoords(minecraft.player, partialTick));
        }
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer.blockentity;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private final Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new HashMap<>();

    @SuppressWarnings("unchecked")
    public <E extends BlockEntity> BlockEntityRenderer<E> getRenderer(E blockEntity) {
        return (BlockEntityRenderer<E>) renderers.computeIfAbsent(blockEntity.getType(), BlockEntityRenderers::create);
    }

    /** Draws a block entity of the level with its renderer, lit at its position. */
    public <E extends BlockEntity> void render(E blockEntity, float partialTick, PoseStack pose, MultiBufferSource buffers) {
        // There is no check here of view distance or of the block entity's type against its block
        // state, unlike the game, which skips a block entity that fails either check.
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer == null) return;
        int light = blockEntity.getLevel() == null ? LightTexture.FULL_BRIGHT
                : LevelRenderer.getLightColor(blockEntity.getLevel(), blockEntity.getBlockPos());
        renderer.render(blockEntity, partialTick, pose, buffers, light, OverlayTexture.NO_OVERLAY);
    }

    public <E extends BlockEntity> void renderItem(E blockEntity, PoseStack pose, MultiBufferSource buffers, int light,
            int overlay) {
        BlockEntityRenderer<E> renderer = getRenderer(blockEntity);
        if (renderer != null) renderer.render(blockEntity, 0.0F, pose, buffers, light, overlay);
    }
}

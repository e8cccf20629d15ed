package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;
import org.junit.jupiter.api.Test;

class FlywheelTest {
    private static final BlockEntityType<BlockEntity> SHAFT = new BlockEntityType<>("shaft");

    /** A block whose block entity another mod draws through Flywheel. */
    private static final class Shaft extends Block implements EntityBlock {
        Shaft() {
            super(SoundType.STONE, MapColor.STONE);
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            return new BlockEntity(SHAFT, pos, state);
        }
    }

    @Test
    void aVisualFlywheelDrawsIsMadeAnewWhenTheRainWetsIt() {
        VisualizerRegistry.setVisualizer(SHAFT, (context, shaft, partialTick) -> null);
        BlockPos pos = HOST.clientPlayer.blockPosition().offset(1, 0, 1);
        Scene.LEVEL.setBlockAndUpdate(pos, new Shaft().defaultBlockState());
        Scene.dryBlocks();
        BlockEntity shown = Scene.client().getBlockEntity(pos);
        var queued = VisualizationManagerImpl.get(Scene.client()).blockEntities().queued;
        assertFalse(queued.stream().anyMatch(entry -> entry.blockEntity() == shown), "dry: left to Flywheel as it is");

        Scene.LEVEL.setRainLevel(1F);
        try {
            HOST.client.tick(1);
        } finally {
            Scene.LEVEL.setRainLevel(0F);
        }
        assertEquals(java.util.List.of(new VisualizationManagerImpl.Queued(false, shown), new VisualizationManagerImpl.Queued(true, shown)),
                queued.stream().filter(entry -> entry.blockEntity() == shown).toList());
    }
}

/*
 * Follows dried blood from the server to the client's block rendering. The stone model must be
 * wrapped and expose faces. A simulated spatter gives a particle id, and a dried report for that
 * id, with one tile on the up plane, must place BlockBlood on the block. The wrapped model must
 * then return a blood canvas quad for cutout rendering of that top face.
 */
package dev.pridaria.flow.particle;

import static dev.pridaria.flow.client.ClientWorld.HOST;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import dev.pridaria.flow.client.BloodModels;
import dev.pridaria.flow.client.ClientWorld;
import dev.pridaria.flow.geometry.SurfaceFrame;
import dev.pridaria.flow.network.BloodNetwork;
import dev.pridaria.flow.network.DriedPackets;
import dev.pridaria.flow.util.BloodPhysics;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.model.data.ModelData;
import org.junit.jupiter.api.Test;

class GroundBloodTest {
    @Test
    void driedTilesFromTheServerArePlacedOnTheWrappedModelsFacesAndDrawn() {
        BlockState stone = ClientWorld.stone().defaultBlockState();
        BlockPos ground = new BlockPos(700, 63, 700);
        ClientWorld.floor(stone, 698, 63, 698, 5);
        HOST.player.setPos(700.5, 64, 697);
        HOST.client.tick(1);
        assertTrue(BloodModels.wrapped(Minecraft.getInstance().getBlockRenderer().getBlockModel(stone)));
        assertFalse(BloodSurfaceAccess.MODEL.parts(ClientWorld.level(), ground, stone).faces().isEmpty(), "the surface query reads the model's faces");

        BloodPhysics.simulate(HOST.level, new Vec3(700.5, 65, 700.5), Vec3.ZERO, 0xA50315, 1F);
        // The id is read from the last particle packet the server level sent after the simulate
        // call, and the report below is keyed to it.
        int id = ((SpatterOptions) HOST.level.particlesSent.getLast().options()).id();
        DriedPackets.Plane top = new DriedPackets.Plane(SurfaceFrame.UP.ordinal(), 64_000_000L,
                new int[] {700 * 16 + 8}, new int[] {700 * 16 + 8}, new byte[] {(byte) 200});
        BloodNetwork.driedReports(new DriedPackets.Reports(List.of(new DriedPackets.Report(id, List.of(top)))));
        // One server tick, then three client ticks, carry the report to the client so it can be
        // placed before the check.
        HOST.ticks.tick(1);
        HOST.client.tick(3);
        assertNotNull(BlockBlood.at(ground), "the dried tile was placed onto the block's top face");
        // The section renderer asks the wrapped model for its cutout quads with the block's model data: the blood is among them.
        BakedModel model = Minecraft.getInstance().getBlockRenderer().getBlockModel(stone);
        ModelData data = model.getModelData(ClientWorld.level(), ground, stone, ModelData.EMPTY);
        assertTrue(model.getRenderTypes(stone, RandomSource.create(1), data).contains(RenderType.cutout()));
        assertTrue(model.getQuads(stone, Direction.UP, RandomSource.create(1), data, RenderType.cutout()).getFirst()
                .getSprite().contents().name().getPath().startsWith("block/blood_canvas_"));
    }
}

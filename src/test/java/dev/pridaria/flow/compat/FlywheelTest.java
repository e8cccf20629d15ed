/*
 * Checks how block entities that Flywheel draws as visuals get their blood and rain-wet looks.
 * Each test first places its block through placed, which registers a visualizer for the type, sets
 * the block on the server level, dries the client's blocks and returns the client's copy. The
 * first test captures surfaces from a renderer that skips drawing wherever Flywheel is active. The
 * second and third turn rain on for one client tick to see the visual queued anew and rebuilt
 * around a wet copy of its model, then dry the blocks again. Each test that sets rain resets it in
 * a finally block so later tests start in dry weather.
 */
package dev.pridaria.flow.compat;

import static dev.pridaria.flow.compat.Scene.HOST;
import static org.junit.jupiter.api.Assertions.*;

import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.api.visualization.VisualizerRegistry;
import dev.pridaria.flow.StartedHost;
import dev.pridaria.flow.client.ModelSurfaces;
import dev.pridaria.flow.particle.ModelParts;
import dev.engine_room.flywheel.impl.visualization.VisualizationManagerImpl;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.material.StandardMaterialShaders;
import dev.engine_room.flywheel.lib.model.SimpleModel;
import java.util.List;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import org.joml.Vector4f;
import org.joml.Vector4fc;
import org.junit.jupiter.api.Test;

class FlywheelTest {
    /** Places a block whose block entity another mod draws through Flywheel on the server, and answers the client's copy of it. */
    private static BlockEntity placed(BlockEntityType<BlockEntity> type, BlockPos pos) {
        // Any visualizer marks the type as one Flywheel draws; this one returns null. It is set
        // before the block is placed, so the type is already registered when the block entity
        // appears.
        VisualizerRegistry.setVisualizer(type, (context, shaft, partialTick) -> null);
        Scene.LEVEL.setBlockAndUpdate(pos, StartedHost.withBlockEntity(type).defaultBlockState());
        // The client tick that dryBlocks runs comes before the client's level is read. It also
        // leaves the block dry, so a later rain in the test wets it anew.
        Scene.dryBlocks();
        return Scene.client().getBlockEntity(pos);
    }

    @Test
    void theShapeOfAVisualFlywheelDrawsIsReadFromItsRendererForBlood() {
        BlockEntityType<BlockEntity> type = new BlockEntityType<>("drive");
        // As mods drawn by Flywheel do: their renderer draws only where Flywheel does not.
        BlockEntityRenderers.register(type, () -> (drive, partialTick, pose, buffers, light, overlay) -> {
            // The test asserts below that visualization is supported for this level. The captured
            // faces can therefore only come from this renderer if the capture makes this check
            // false while it draws.
            if (VisualizationManager.supportsVisualization(drive.getLevel())) return;
            VertexConsumer top = buffers.getBuffer(RenderType.solid());
            // Four corners on the unit square at height 0.5, each with an upward normal, form one
            // flat face through the middle of the block.
            for (float[] corner : new float[][] {{0, 0}, {0, 1}, {1, 1}, {1, 0}}) {
                top.addVertex(corner[0], 0.5F, corner[1]).setColor(-1).setUv(0, 0).setLight(light).setNormal(0, 1, 0);
            }
        });
        // Each test uses its own offset from the client player, here (-2, 0, 1), so the blocks
        // placed by different tests do not overwrite one another.
        BlockEntity shown = placed(type, HOST.clientPlayer.blockPosition().offset(-2, 0, 1));
        assertTrue(VisualizationManager.supportsVisualization(shown.getLevel()));
        ModelParts parts = ModelSurfaces.of(Scene.client(), shown.getBlockPos(), shown.getBlockState());
        assertTrue(parts != null && !parts.faces().isEmpty(), "the renderer drew for the capture");
    }

    @Test
    void aVisualFlywheelDrawsIsMadeAnewWhenTheRainWetsIt() {
        // No renderer is registered for this type. Only the null-returning visualizer from placed
        // applies.
        BlockEntity shown = placed(new BlockEntityType<>("shaft"), HOST.clientPlayer.blockPosition().offset(1, 0, 1));
        // This is the manager's live queue, so entries added by the rainy tick below show up in
        // the same reference.
        var queued = VisualizationManagerImpl.get(Scene.client()).blockEntities().queued;
        // A freshly placed dry block must not be queued again. Otherwise the later check could not
        // tell the rain's entries from the placement's.
        assertFalse(queued.stream().anyMatch(entry -> entry.blockEntity() == shown), "dry: left to Flywheel as it is");

        Scene.LEVEL.setRainLevel(1F);
        try {
            HOST.client.tick(1);
        } finally {
            Scene.LEVEL.setRainLevel(0F);
        }
        // Exactly two entries for this block entity are expected, in this order: one with false,
        // then one with true.
        assertEquals(java.util.List.of(new VisualizationManagerImpl.Queued(false, shown), new VisualizationManagerImpl.Queued(true, shown)),
                queued.stream().filter(entry -> entry.blockEntity() == shown).toList());
    }

    @Test
    void aVisualMadeInTheRainGetsTheWetCopyOfItsModelAndInDryWeatherItsOwnMesh() {
        // Backs the vertex list below, so the test can read the alpha values a mesh writes.
        float[] alpha = new float[4];
        MutableVertexList vertices = new MutableVertexList() {
            public int vertexCount() { return alpha.length; }
            public float a(int index) { return alpha[index]; }
            public void a(int index, float value) { alpha[index] = value; }
        };
        Mesh quad = new Mesh() {
            public int vertexCount() { return 4; }
            // Every vertex gets alpha 1. Any alpha below 1 read after writing the wet mesh must
            // therefore come from the wet copy.
            public void write(MutableVertexList to) { for (int i = 0; i < 4; i++) to.a(i, 1F); }
            public IndexSequence indexSequence() { return null; }
            public int indexCount() { return 6; }
            public Vector4fc boundingSphere() { return new Vector4f(0.5F, 0.5F, 0.5F, 1F); }
        };
        // A material with its own vertex and fragment shaders. The test expects the wet model to
        // keep this mesh as the very same object.
        Model.ConfiguredMesh glass = new Model.ConfiguredMesh(SimpleMaterial.builder().shaders(new SimpleMaterialShaders(
                ResourceLocation.fromNamespaceAndPath("create", "glass.vert"), ResourceLocation.fromNamespaceAndPath("create", "glass.frag"))).build(), quad);
        // Mesh 0 uses the default material and is expected to be swapped for a wet copy. Mesh 1 is
        // the glass mesh.
        Model model = new SimpleModel(List.of(new Model.ConfiguredMesh(SimpleMaterial.builder().build(), quad), glass));
        BlockEntityType<BlockEntity> type = new BlockEntityType<>("gearbox");
        BlockEntity shown = placed(type, HOST.clientPlayer.blockPosition().offset(1, 0, -1));
        // This replaces the null visualizer after placing. Only a visual made later, by the rainy
        // tick that queues the block anew, uses this model.
        VisualizerRegistry.setVisualizer(type, (context, gearbox, partialTick) -> context.instancerProvider().instancer(new InstanceType<>() { }, model, 0));
        var visuals = VisualizationManagerImpl.get(Scene.client()).blockEntities().storage.visuals;

        Scene.LEVEL.setRainLevel(1F);
        try {
            HOST.client.tick(1);
            // The frame follows the tick so the queued block entity is built into a visual before
            // the visuals map is read.
            HOST.client.frame(1F);
        } finally {
            Scene.LEVEL.setRainLevel(0F);
        }
        // The cast exposes the model the visual asked its instancer for.
        Model wet = ((VisualizationManagerImpl.Instancing<?>) visuals.get(shown)).model();
        // The wet copy keeps the default fragment source and pairs it with the mod's own wet_part
        // vertex shader.
        assertEquals(new SimpleMaterialShaders(ResourceLocation.fromNamespaceAndPath("bloodmarks", "material/wet_part.vert"),
                StandardMaterialShaders.DEFAULT.fragmentSource()), wet.meshes().get(0).material().shaders());
        wet.meshes().get(0).mesh().write(vertices);
        assertTrue(alpha[0] < 1F, "the wet sides coded in the alpha: " + alpha[0]);
        assertSame(glass, wet.meshes().get(1), "a material with its own shaders is left as it is");

        // Drying the blocks and drawing one frame is expected to rebuild the visual with the dry
        // model.
        Scene.dryBlocks();
        HOST.client.frame(1F);
        Model dry = ((VisualizationManagerImpl.Instancing<?>) visuals.get(shown)).model();
        assertNotSame(wet, dry);
        // Once dry, mesh 0 is the original quad object again, not a rewritten copy.
        assertSame(quad, dry.meshes().get(0).mesh(), "dry: its own mesh, written as it is");
    }
}

// Stand-in: a plain replacement for the Flywheel class of this name, written from the mod's callers.
package dev.engine_room.flywheel.impl.visualization;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualManager;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.api.visualization.VisualizationManager;
import dev.engine_room.flywheel.impl.visualization.storage.BlockEntityStorage;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RenderFrameEvent;

/** One per client level: Flywheel draws only the levels the client shows. */
@EventBusSubscriber(Dist.CLIENT)
public class VisualizationManagerImpl implements VisualizationManager {
    private static final Map<LevelAccessor, VisualizationManagerImpl> MANAGERS = new WeakHashMap<>();

    private final BlockEntities blockEntities = new BlockEntities();
    private final Context context = new Context();

    public static boolean supportsVisualization(LevelAccessor level) {
        return level instanceof ClientLevel;
    }

    public static synchronized VisualizationManagerImpl get(LevelAccessor level) {
        return supportsVisualization(level) ? MANAGERS.computeIfAbsent(level, any -> new VisualizationManagerImpl()) : null;
    }

    @Override
    public BlockEntities blockEntities() {
        return blockEntities;
    }

    /** At the start of each frame every level's queued block entities get their visuals made or dropped, in order. */
    @SubscribeEvent
    public static synchronized void beginFrame(RenderFrameEvent.Pre event) {
        float partialTick = event.getPartialTick().getGameTimeDeltaPartialTick(false);
        for (VisualizationManagerImpl manager : MANAGERS.values()) manager.blockEntities.update(manager.context, partialTick);
    }

    /** The block entity visuals; what is queued waits here, in order, for the next frame. */
    public static final class BlockEntities implements VisualManager<BlockEntity> {
        public final List<Queued> queued = new ArrayList<>();
        public final BlockEntityStorage storage = new BlockEntityStorage();

        @Override
        public synchronized void queueAdd(BlockEntity object) {
            queued.add(new Queued(true, object));
        }

        @Override
        public synchronized void queueRemove(BlockEntity object) {
            queued.add(new Queued(false, object));
        }

        synchronized void update(VisualizationContext context, float partialTick) {
            for (Queued entry : queued) {
                if (entry.add()) storage.add(context, entry.blockEntity(), partialTick);
                else storage.remove(entry.blockEntity());
            }
            queued.clear();
        }
    }

    public record Queued(boolean add, BlockEntity blockEntity) {
    }

    /** What a visual is made in: the level's instancers, around the world's origin (no embeddings here). */
    static final class Context implements VisualizationContext, InstancerProvider {
        @Override
        public InstancerProvider instancerProvider() {
            return this;
        }

        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
            for (Model.ConfiguredMesh mesh : model.meshes()) {
                MaterialShaders shaders = mesh.material().shaders();
                read(shaders.vertexSource());
                read(shaders.fragmentSource());
            }
            return new Instancing<>(type, model, bias);
        }

        /** A material's shader source, read from assets/NAMESPACE/flywheel/PATH as Flywheel does (no GPU: nothing is compiled); a missing one fails. */
        private static void read(ResourceLocation source) {
            ResourceLocation file = ResourceLocation.fromNamespaceAndPath(source.getNamespace(), "flywheel/" + source.getPath());
            try (InputStream stream = Minecraft.getInstance().getResourceManager().getResource(file)
                    .orElseThrow(() -> new FileNotFoundException("shader source " + source)).open()) {
                stream.readAllBytes();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public Vec3i renderOrigin() {
            return new Vec3i(0, 0, 0);
        }

        @Override
        public VisualEmbedding createEmbedding(Vec3i renderOrigin) {
            throw new UnsupportedOperationException("the stand-in has no embeddings");
        }
    }

    /** The instances of one type drawn with one model, as a visual asked for them. */
    public record Instancing<I extends Instance>(InstanceType<I> type, Model model, int bias) implements Instancer<I> {
    }
}

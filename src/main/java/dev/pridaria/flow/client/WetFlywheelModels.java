package dev.pridaria.flow.client;

import dev.pridaria.flow.geometry.WetPartCode;
import dev.engine_room.flywheel.api.instance.Instance;
import dev.engine_room.flywheel.api.instance.InstanceType;
import dev.engine_room.flywheel.api.instance.Instancer;
import dev.engine_room.flywheel.api.instance.InstancerProvider;
import dev.engine_room.flywheel.api.material.Material;
import dev.engine_room.flywheel.api.material.MaterialShaders;
import dev.engine_room.flywheel.api.material.Transparency;
import dev.engine_room.flywheel.api.model.IndexSequence;
import dev.engine_room.flywheel.api.model.Mesh;
import dev.engine_room.flywheel.api.model.Model;
import dev.engine_room.flywheel.api.vertex.MutableVertexList;
import dev.engine_room.flywheel.api.visualization.VisualEmbedding;
import dev.engine_room.flywheel.api.visualization.VisualizationContext;
import dev.engine_room.flywheel.lib.material.SimpleMaterial;
import dev.engine_room.flywheel.lib.material.SimpleMaterialShaders;
import dev.engine_room.flywheel.lib.material.StandardMaterialShaders;
import dev.engine_room.flywheel.lib.model.SimpleModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.Vec3i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.joml.Vector4fc;

/**
 * Paints the marks onto Flywheel's models by giving their opaque standard materials the wet shaders
 * and rewriting the alpha their baked vertices carry. No textures are touched.
 */
public final class WetFlywheelModels {

    private WetFlywheelModels() { }

    /** @return whether the wet shaders and the keep-as-is marker exist */
    static boolean ready() {
        // Both fields are set when the class initialises, so this is false only if that
        // initialisation left one of them null.
        return SHADERS != null && AS_IT_IS != null;
    }

    /** The wet vertex shader with the standard fragment shader. */
    static final MaterialShaders SHADERS = new SimpleMaterialShaders(
            ResourceLocation.fromNamespaceAndPath("bloodmarks", "material/wet_part.vert"),
            StandardMaterialShaders.DEFAULT.fragmentSource());

    /** Marker for materials that are left as they are. */
    private static final Material AS_IT_IS = SimpleMaterial.builder().build();

    /** The wet material per original material, or {@link #AS_IT_IS}. */
    private static final ConcurrentHashMap<Material, Material> MATERIALS = new ConcurrentHashMap<>();

    /** Built copies of models, per code. */
    private static final Map<Model, ConcurrentHashMap<Integer, Model>> MODELS
            = Collections.synchronizedMap(new WeakHashMap<>());

    /** Built copies of meshes, per code. */
    private static final ConcurrentHashMap<Mesh, ConcurrentHashMap<Integer, Mesh>> MESHES
            = new ConcurrentHashMap<>();

    /**
     * Wraps the context so its instancers get wet copies of models carrying the block entity's code,
     * when copies are on; otherwise returns the context unchanged.
     */
    public static VisualizationContext context(VisualizationContext inner, BlockEntity entity) {
        // Without copies on, or without an entity to read a code from, visuals use the unwrapped
        // context and the original models.
        if (!FlywheelHandover.COPIES || entity == null) return inner;
        return new Wet(inner, WetBlockEntities.code(entity));
    }

    /** Drops all coded meshes and every model copy except the ones for code 0. */
    static void forget() {
        MESHES.clear();
        // A synchronized map's views must be iterated while holding the map's lock.
        synchronized (MODELS) {
            for (var copies : MODELS.values()) {
                // Code 0 copies reuse the original meshes rather than coded ones, so they survive
                // the clearing of MESHES.
                copies.keySet().removeIf(code -> code != 0);
            }
        }
    }

    /** Forgets every model and mesh copy. */
    static void forgetAll() {
        MODELS.clear();
        MESHES.clear();
    }

    /** The wet copy of a model, built once per code and kept there. */
    static Model wet(Model inner, int code) {
        // MODELS is weakly keyed by the source model. For each code, a built copy is stored once,
        // and later calls return that same copy. A source model returned as is is not stored, so
        // its weak key is not kept reachable by its own value.
        Model built = MODELS.computeIfAbsent(inner, any -> new ConcurrentHashMap<>())
                .computeIfAbsent(code, c -> {
                    Model made = copy(inner, c);
                    return made == inner ? null : made;
                });
        return built != null ? built : inner;
    }

    private static Model copy(Model inner, int code) {
        ArrayList<Model.ConfiguredMesh> meshes = new ArrayList<>(inner.meshes().size());
        boolean touched = false;
        for (Model.ConfiguredMesh shell : inner.meshes()) {
            // AS_IT_IS stands in for "no wet material" because a ConcurrentHashMap cannot hold
            // null values.
            Material material = MATERIALS.computeIfAbsent(shell.material(), WetFlywheelModels::wetMaterial);
            if (material == AS_IT_IS) {
                meshes.add(shell);
                continue;
            }
            touched = true;
            // For code 0, only the material changes and the original mesh's vertices are written
            // unchanged.
            Mesh mesh = code == 0
                    ? shell.mesh()
                    : MESHES.computeIfAbsent(shell.mesh(), any -> new ConcurrentHashMap<>())
                            .computeIfAbsent(code, c -> new CodedMesh(shell.mesh(), c));
            meshes.add(new Model.ConfiguredMesh(material, mesh));
        }
        // If no mesh got a wet material, the source model itself is returned, so its instancers
        // are not duplicated.
        return touched ? new SimpleModel(meshes) : inner;
    }

    /**
     * The wet material for an existing one: opaque materials with the standard shaders get the wet
     * shaders, everything else is left as it is.
     */
    private static Material wetMaterial(Material inner) {
        // Materials that are not opaque keep their own alpha and are never re-shaded.
        if (inner.transparency() != Transparency.OPAQUE) return AS_IT_IS;
        if (!StandardMaterialShaders.DEFAULT.equals(inner.shaders())) return AS_IT_IS;
        return SimpleMaterial.builderOf(inner).shaders(SHADERS).build();
    }

    /**
     * A mesh whose fully opaque vertices are written with the alpha of its code. Equality follows the
     * mesh it holds and the code.
     */
    record CodedMesh(Mesh mesh, int code) implements Mesh {
        @Override
        public int vertexCount() {
            return mesh.vertexCount();
        }

        @Override
        public void write(MutableVertexList vertices) {
            mesh.write(vertices);
            float alpha = WetPartCode.alpha(code);
            // Writes stop at the shorter of the two counts, so the loop never indexes past the
            // target list.
            int count = Math.min(mesh.vertexCount(), vertices.vertexCount());
            for (int i = 0; i < count; i++) {
                // Only vertices at full alpha are recoded; the threshold allows for float rounding
                // just below 1. Partly transparent vertices keep their alpha.
                if (vertices.a(i) >= 0.999F) vertices.a(i, alpha);
            }
        }

        @Override
        public IndexSequence indexSequence() {
            return mesh.indexSequence();
        }

        @Override
        public int indexCount() {
            return mesh.indexCount();
        }

        @Override
        public Vector4fc boundingSphere() {
            return mesh.boundingSphere();
        }

        @Override
        public boolean equals(Object other) {
            // Coded meshes built separately from the same mesh with the same code compare equal.
            return other instanceof CodedMesh m && java.util.Objects.equals(mesh, m.mesh)
                    && code == m.code;
        }

        @Override
        public int hashCode() {
            return 31 * java.util.Objects.hashCode(mesh) + code;
        }
    }

    /** A context that carries the code to its instancers and otherwise passes everything through. */
    record Wet(VisualizationContext context, int code) implements VisualizationContext {
        @Override
        public InstancerProvider instancerProvider() {
            // A fresh provider is built on each call, but providers with the same wrapped provider
            // and code compare equal.
            return new Instancers(context.instancerProvider(), code);
        }

        @Override
        public Vec3i renderOrigin() {
            return context.renderOrigin();
        }

        @Override
        public VisualEmbedding createEmbedding(Vec3i renderOrigin) {
            return context.createEmbedding(renderOrigin);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Wet w && java.util.Objects.equals(context, w.context)
                    && code == w.code;
        }

        @Override
        public int hashCode() {
            return 31 * java.util.Objects.hashCode(context) + code;
        }
    }

    /** Hands the wet copy of each model to the wrapped provider. */
    record Instancers(InstancerProvider provider, int code) implements InstancerProvider {
        @Override
        public <I extends Instance> Instancer<I> instancer(InstanceType<I> type, Model model, int bias) {
            // Every requested model is swapped for its wet copy under this code, and the type and
            // bias pass through unchanged.
            return provider.instancer(type, WetFlywheelModels.wet(model, code), bias);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof Instancers i && java.util.Objects.equals(provider, i.provider)
                    && code == i.code;
        }

        @Override
        public int hashCode() {
            return 31 * java.util.Objects.hashCode(provider) + code;
        }
    }
}

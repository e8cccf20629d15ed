package dev.pridaria.flow.client;

import dev.pridaria.flow.particle.BlockBlood;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockModelShaper;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.client.resources.model.MultiPartBakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.client.ChunkRenderTypeSet;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.client.model.data.ModelData;
import net.neoforged.neoforge.client.model.data.ModelProperty;

/**
 * Gives a block's own baked model a blood layer: bloody quads of the model get copies
 * remapped onto the blood's canvas cell, drawn in the cutout render type.
 */
public final class BloodModels {

    private BloodModels() {
    }

    /**
     * Carries the position's blood entry from getModelData to getRenderTypes and getQuads.
     */
    private static final ModelProperty<BlockBlood.Entry> BLOOD = new ModelProperty<>();
    private static final ChunkRenderTypeSet CUTOUT = ChunkRenderTypeSet.of(RenderType.cutout());

    /** Only these plain vanilla baked model classes are wrapped. */
    static boolean known(BakedModel model) {
        // Exact class match: subclasses, other models and an existing Wrapped all fail it, so none
        // of them is wrapped.
        Class<?> type = model.getClass();
        return type == SimpleBakedModel.class
                || type == WeightedBakedModel.class
                || type == MultiPartBakedModel.class;
    }

    /** Wraps every known model a block state draws through. */
    public static void wrap(ModelEvent.ModifyBakingResult event) {
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        // Keyed by identity, so each model instance gets exactly one wrapper, whatever its equals
        // says.
        IdentityHashMap<BakedModel, BakedModel> wrapped = new IdentityHashMap<>();
        for (Block block : BuiltInRegistries.BLOCK) {
            for (BlockState state : block.getStateDefinition().getPossibleStates()) {
                ModelResourceLocation location = BlockModelShaper.stateToModelLocation(state);
                BakedModel model = models.get(location);
                if (model == null || !known(model)) {
                    continue;
                }
                // States with the same model share one wrapper.
                models.put(location, wrapped.computeIfAbsent(model, Wrapped::new));
            }
        }
    }

    /** The baked model underneath a blood wrapper. */
    public static BakedModel unwrap(BakedModel model) {
        return model instanceof Wrapped wrapped ? wrapped.original() : model;
    }

    public static boolean wrapped(BakedModel model) {
        return model instanceof Wrapped;
    }

    /** Whether a level type is a real world region, resolved once per class by its class names. */
    private static final Map<Class<?>, Boolean> WORLDS = new ConcurrentHashMap<>();

    private static boolean world(BlockAndTintGetter level) {
        if (level == null) {
            return false;
        }
        // The result is cached per class. Each class up the chain is checked for a real-region
        // name before fake names. A real-region name returns true, and one containing a fake name
        // returns false. If none match, the level counts as real.
        return WORLDS.computeIfAbsent(level.getClass(), type -> {
            for (Class<?> at = type; at != null && at != Object.class; at = at.getSuperclass()) {
                String name = at.getSimpleName();
                if (name.equals("RenderChunkRegion") || name.equals("WorldSlice")
                        || name.equals("WorldSliceLocal")) {
                    return true;
                }
                if (name.equals("LevelSlice") || name.equals("ClientLevel")) {
                    return true;
                }
                // Names of made-up levels, such as previews and contraptions.
                for (String fake : new String[]{"Virtual", "Contraption", "Ponder", "Schematic",
                        "Fake", "Dummy", "Preview", "Ghost"}) {
                    if (name.contains(fake)) {
                        return false;
                    }
                }
            }
            return true;
        });
    }

    /**
     * The original model, plus the block's blood carried in its model data and drawn as
     * extra cutout quads.
     */
    private static final class Wrapped extends BakedModelWrapper<BakedModel> {

        Wrapped(BakedModel original) {
            super(original);
        }

        BakedModel original() {
            return this.originalModel;
        }

        /** Adds the blood at the position to the model data the original model returns. */
        @Override
        public ModelData getModelData(BlockAndTintGetter level, BlockPos pos, BlockState state,
                                      ModelData data) {
            // A null data argument, or a null result, is replaced with EMPTY, so derive() below
            // always has data to work on.
            ModelData base = super.getModelData(level, pos, state,
                    data == null ? ModelData.EMPTY : data);
            if (base == null) {
                base = ModelData.EMPTY;
            }
            BlockBlood.Entry blood = BlockBlood.at(pos);
            // `at` matches by position alone, so the blood's state must be this state too.
            if (blood == null || blood.state() != state || !world(level)) {
                return base;
            }
            // derive() keeps whatever data the original model put in and only adds BLOOD.
            return base.derive().with(BLOOD, blood).build();
        }

        // Bloody blocks also draw in cutout, for the blood quads.
        @Override
        public ChunkRenderTypeSet getRenderTypes(BlockState state, RandomSource random, ModelData data) {
            ChunkRenderTypeSet base = super.getRenderTypes(state, random, data);
            // Without blood, or when the model already draws in cutout, the original set is
            // returned unchanged.
            if (data == null || data.get(BLOOD) == null || base.contains(RenderType.cutout())) {
                return base;
            }
            return ChunkRenderTypeSet.union(base, CUTOUT);
        }

        @Override
        public List<BakedQuad> getQuads(BlockState state, Direction side, RandomSource random,
                                        ModelData data, RenderType type) {
            BlockBlood.Entry blood = data == null ? null : data.get(BLOOD);
            // Blood quads are added only in the cutout pass. Every other render type gets the
            // original quads.
            if (blood != null && type == RenderType.cutout()) {
                boolean own = blood.ownCutout();
                // When the model has no cutout quads of its own, all its quads are fetched only to
                // match blood faces. They are not returned.
                List<BakedQuad> base = super.getQuads(state, side, random, data,
                        own ? type : null);
                // Blood faces are matched to the model's quads by their vertex data. The copies
                // go after the model's own cutout quads; without any, the model's own quads
                // (or none) are returned.
                List<BakedQuad> copies = null;
                for (BakedQuad quad : base) {
                    // Faces are keyed by the hash of the quad's vertex array, so quads with
                    // identical vertex data map to the same face.
                    BlockBlood.Face face = blood.faces().get(Arrays.hashCode(quad.getVertices()));
                    if (face == null) {
                        continue;
                    }
                    if (copies == null) {
                        copies = new ArrayList<>(own ? base.size() + 2 : 2);
                    }
                    copies.add(face.copy(quad));
                }
                if (copies == null) {
                    return own ? base : List.of();
                }
                if (own) {
                    // The model's own quads go first, so the blood copies are drawn over them.
                    copies.addAll(0, base);
                }
                return copies;
            }
            return super.getQuads(state, side, random, data, type);
        }
    }

    /** A copy of the quad showing {@code rect} of {@code to} where it showed its own sprite. */
    public static BakedQuad copy(BakedQuad quad, TextureAtlasSprite to, float[] rect) {
        // The array is cloned so the original quad keeps its UVs. stride is the number of ints per
        // vertex, and words 4 and 5 hold U and V.
        int[] v = quad.getVertices().clone();
        int stride = v.length / 4;
        TextureAtlasSprite from = quad.getSprite();
        for (int i = 0; i < 4; i++) {
            int at = i * stride;
            float u = Float.intBitsToFloat(v[at + 4]);
            float w = Float.intBitsToFloat(v[at + 5]);
            // the vertex's position within its original sprite
            float s = (u - from.getU0()) / (from.getU1() - from.getU0());
            float t = (w - from.getV0()) / (from.getV1() - from.getV0());
            v[at + 4] = Float.floatToRawIntBits(rect[0] + s * (rect[2] - rect[0]));
            v[at + 5] = Float.floatToRawIntBits(rect[1] + t * (rect[3] - rect[1]));
        }
        // No tint index: the blood is not tinted by the block's color.
        return new BakedQuad(v, -1, quad.getDirection(), to, quad.isShade(), quad.hasAmbientOcclusion());
    }

    /**
     * The quad's face normal, normalized: the packed vertex normal when there is one,
     * otherwise the cross product of its edges, otherwise the quad's direction.
     */
    public static double[] normal(BakedQuad quad) {
        int[] v = quad.getVertices();
        int stride = v.length / 4;
        // The first vertex's normal, packed as signed bytes in word 7.
        if (stride >= 8) {
            int packed = v[7];
            // The byte cast sign-extends, so 0x81 gives -127 and negative axes come out right.
            double x = (byte) (packed & 0xFF);
            double y = (byte) ((packed >> 8) & 0xFF);
            double z = (byte) ((packed >> 16) & 0xFF);
            double length = Math.sqrt(x * x + y * y + z * z);
            if (length > 1.0e-6) {
                return new double[]{x / length, y / length, z / length};
            }
        }
        // Fallback: cross the quad's own edges.
        double ax = Float.intBitsToFloat(v[stride]) - Float.intBitsToFloat(v[0]);
        double ay = Float.intBitsToFloat(v[stride + 1]) - Float.intBitsToFloat(v[1]);
        double az = Float.intBitsToFloat(v[stride + 2]) - Float.intBitsToFloat(v[2]);
        double bx = Float.intBitsToFloat(v[3 * stride]) - Float.intBitsToFloat(v[0]);
        double by = Float.intBitsToFloat(v[3 * stride + 1]) - Float.intBitsToFloat(v[1]);
        double bz = Float.intBitsToFloat(v[3 * stride + 2]) - Float.intBitsToFloat(v[2]);
        double nx = ay * bz - az * by;
        double ny = az * bx - ax * bz;
        double nz = ax * by - ay * bx;
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (length < 1.0e-9) {
            // A degenerate quad has no winding: use its direction.
            Vec3i n = quad.getDirection().getNormal();
            return new double[]{n.getX(), n.getY(), n.getZ()};
        }
        return new double[]{nx / length, ny / length, nz / length};
    }
}

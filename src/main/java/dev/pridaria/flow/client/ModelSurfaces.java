package dev.pridaria.flow.client;

import dev.pridaria.flow.geometry.ModelDecals;
import dev.pridaria.flow.geometry.ModelSeedCache;
import dev.pridaria.flow.geometry.ModelSolid;
import dev.pridaria.flow.geometry.ModelVariantCache;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.mixin.BakedModelWrapperAccessor;
import dev.pridaria.flow.mixin.CubeVoxelShapeInvoker;
import dev.pridaria.flow.mixin.WeightedBakedModelAccessor;
import dev.pridaria.flow.particle.ModelParts;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.SimpleBakedModel;
import net.minecraft.client.resources.model.WeightedBakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.BitSetDiscreteVoxelShape;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.client.model.data.ModelData;

/**
 * Reads block models into faces and part shapes, caching the results per
 * block state, per seeded variant and per position with model data.
 */
public final class ModelSurfaces {
    private ModelSurfaces() {
    }

    /** a block's faces, whether they came from a wrapped model's original, and the parts built from them */
    record Still(List<ModelSolid.Face> faces, boolean hidden, ModelParts parts) {
        /** whether the block is drawn as a model and its faces were not taken from a wrapped original */
        boolean drawnInWorld(BlockState state) {
            return !hidden && state.getRenderShape() == RenderShape.MODEL;
        }

        /**
         * the parts standing in for the block, or null when its faces are its own
         * yet the block is not drawn as a model.
         */
        ModelParts standIn(BlockState state) {
            // Gives the parts when the faces came from a wrapped original or the block is drawn as
            // a model. Otherwise it gives null.
            return !hidden && !drawnInWorld(state) ? null : parts;
        }
    }

    private static final Map<BlockState, Still> STILL = new ConcurrentHashMap<>();
    private static final ModelVariantCache<Still> VARIANTS = new ModelVariantCache<>(256, 131072);
    private static final ModelSeedCache<Still> SEEDED = new ModelSeedCache<>(2048);

    /**
     * the unwrapped model of a state without block entity, with its fixed still
     * when the model is simple, or null when its still depends on the seed.
     */
    private record StaticWorldModel(BakedModel model, Still fixed) {
    }

    private static final Map<BlockState, StaticWorldModel> STATIC_WORLD = new ConcurrentHashMap<>();

    private static void rememberStatic(BlockState state, BakedModel model, Still fixed) {
        // Blocks with a block entity are never remembered here; of() hands them to LiveModels.
        if (state.hasBlockEntity()) return;
        // Full at 2048 entries, the whole map is dropped rather than evicting one.
        if (STATIC_WORLD.size() >= 2048) STATIC_WORLD.clear();
        STATIC_WORLD.put(state, new StaticWorldModel(model, fixed));
    }

    /** per model, whether it is a simple model or a weighted choice over such models */
    private static final Map<BakedModel, Boolean> STATIC_GRAPHS =
            new ConcurrentHashMap<>();

    /**
     * the last read at a position whose model data was not empty, with the state
     * and raw data it was read under.
     */
    private record Placed(BlockState state, ModelData raw, Still still) {
    }

    /** keyed by packed block position */
    private static final Map<Long, Placed> PLACED = new ConcurrentHashMap<>();

    /**
     * the parts of the block at a position, or null for air. Blocks with a block
     * entity go through {@link LiveModels}.
     */
    public static ModelParts of(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.isAir()) return null;
        Still still = still(level, pos, state);
        // Without a level or position the block entity cannot be looked up, so only the still
        // parts are given.
        if (state.hasBlockEntity() && level != null && pos != null) {
            BlockEntity blockEntity = level.getBlockEntity(pos);
            // A state that declares a block entity but has none placed yet falls back to the still
            // parts.
            return blockEntity == null ? still.parts()
                    : LiveModels.parts(blockEntity, state, still);
        }
        return still.parts();
    }

    /**
     * what a rules-only clear kept of the still and placed reads, served as stand-ins
     * on the client thread while the fresh read runs.
     */
    private static final Map<BlockState, Still> STALE_STILL = new ConcurrentHashMap<>();
    private static final Map<Long, Placed> STALE_PLACED = new ConcurrentHashMap<>();

    /**
     * Empties the caches. With {@code rulesOnly} the current still and placed reads
     * are kept as stale stand-ins and {@link LiveModels} is refreshed rather than cleared.
     */
    public static void clear(boolean rulesOnly) {
        if (!rulesOnly) {
            clear();
            return;
        }
        STALE_STILL.putAll(STILL);
        STALE_PLACED.putAll(PLACED);
        STILL.clear();
        VARIANTS.clear();
        PLACED.clear();
        SEEDED.clear();
        STATIC_GRAPHS.clear();
        STATIC_WORLD.clear();
        PENDING.clear();
        STILL_AHEAD.clear();
        // Makes the next walk forget every walked section, so the fresh caches are filled again.
        lookAgain = true;
        LiveModels.refresh();
    }

    public static void clear() {
        STALE_STILL.clear();
        STALE_PLACED.clear();
        STILL.clear();
        VARIANTS.clear();
        PLACED.clear();
        SEEDED.clear();
        STATIC_GRAPHS.clear();
        STATIC_WORLD.clear();
        PENDING.clear();
        STILL_AHEAD.clear();
        lookAgain = true;
        LiveModels.clear();
    }

    private static Still still(BlockGetter level, BlockPos pos, BlockState state) {
        if (level != null && pos != null) {
            // static models are only remembered for empty model data
            StaticWorldModel fixed = level.getModelData(pos) == ModelData.EMPTY
                    ? STATIC_WORLD.get(state) : null;
            if (fixed != null) {
                // A simple model's fixed still is shared by every position of the state.
                if (fixed.fixed() != null) return fixed.fixed();
                // a seeded model keeps no fixed still; look up this seed's variant
                Still selected = SEEDED.get(level, pos.asLong(), state,
                        fixed.model(), state.getSeed(pos));
                // No seeded variant cached yet: falls through to a full placed read, which fills
                // SEEDED.
                if (selected != null) return selected;
            }
            return placed(level, pos, state,
                    s -> Minecraft.getInstance().getBlockRenderer().getBlockModel(s));
        }
        return still(state);
    }

    /** the placed read, with the model lookup passed in. */
    static Still placed(BlockGetter level, BlockPos pos, BlockState state,
                        java.util.function.Function<BlockState, BakedModel> models) {
        try {
            ModelData raw = level.getModelData(pos);
            if (raw == null) raw = ModelData.EMPTY;
            Placed known = PLACED.get(pos.asLong());
            // State and raw data are compared by identity, so a new ModelData instance misses this
            // entry even when it holds the same values.
            if (known != null && known.state() == state && known.raw() == raw)
                return known.still();
            Pending pending = PENDING.get(pos.asLong());
            Placed stale = STALE_PLACED.get(pos.asLong());
            // A stale read serves only when it was read under the same state and identical raw
            // data.
            boolean serves = stale != null && stale.state() == state && stale.raw() == raw;
            if (pending != null && pending.state() == state && pending.raw() == raw) {
                // serve the stale read rather than wait on an unfinished one
                if (serves && !pending.still().isDone()) return stale.still();
                try {
                    // A failed read is dropped only if it is still the entry that was looked up;
                    // the code then falls through to a fresh read below.
                    return pending.still().join();
                } catch (RuntimeException failed) {
                    PENDING.remove(pos.asLong(), pending);
                }
            }
            // Stale reads are served only on the client thread, which starts a fresh read and
            // moves on. Any other thread reads synchronously below.
            if (serves && Minecraft.getInstance().isSameThread()) {
                stillAhead(level, pos, state, LiveModels.reader())
                        .whenComplete((read, failed) ->
                                STALE_PLACED.remove(pos.asLong(), stale));
                return stale.still();
            }
            BakedModel model = BloodModels.unwrap(models.apply(state));
            ModelData data = data(model, level, pos, state, raw);
            // simple models without model data share one still per state
            if (model.getClass() == SimpleBakedModel.class
                    && data == ModelData.EMPTY && raw == ModelData.EMPTY) {
                Still fixed = still(state, model);
                rememberStatic(state, model, fixed);
                return fixed;
            }
            boolean seeded = raw == ModelData.EMPTY && data == ModelData.EMPTY && staticGraph(model);
            long seed = state.getSeed(pos);
            if (seeded) {
                // Remembered without a fixed still, so still() goes straight to SEEDED for this
                // state next time.
                rememberStatic(state, model, null);
                Still cached = SEEDED.get(level, pos.asLong(), state, model, seed);
                if (cached != null) return cached;
            }
            Still read = read(state, data, model, seed,
                    sharedVariant(raw, data));
            if (seeded)
                SEEDED.put(level, pos.asLong(), state, model, seed, read);
            // Reads without any model data are left to STILL or SEEDED and never take a PLACED
            // slot.
            if (raw == ModelData.EMPTY && data == ModelData.EMPTY) return read;
            // Full at 4096 positions, the whole map is dropped.
            if (PLACED.size() >= 4096) PLACED.clear();
            PLACED.put(pos.asLong(), new Placed(state, raw, read));
            return read;
        } catch (RuntimeException | LinkageError e) {
            // a model that fails to read gives an empty still
            return new Still(java.util.List.of(), false, null);
        }
    }

    /** a read under way, with the state and raw data it was started for. */
    private record Pending(BlockState state, ModelData raw,
                           java.util.concurrent.CompletableFuture<Still> still) {
    }

    /** at most one per position */
    private static final Map<Long, Pending> PENDING = new ConcurrentHashMap<>();

    /**
     * the still at a position, read on {@code reader} when no cache holds it yet.
     * A read under way for the same state and raw data is shared.
     */
    static java.util.concurrent.CompletableFuture<Still>
            stillAhead(BlockGetter level, BlockPos pos, BlockState state, Executor reader) {
        try {
            ModelData raw = level.getModelData(pos);
            if (raw == null) raw = ModelData.EMPTY;
            Placed known = PLACED.get(pos.asLong());
            if (known != null && known.state() == state && known.raw() == raw)
                return java.util.concurrent.CompletableFuture.completedFuture(known.still());
            Pending pending = PENDING.get(pos.asLong());
            if (pending != null && pending.state() == state && pending.raw() == raw)
                return pending.still();
            BakedModel model = BloodModels.unwrap(
                    Minecraft.getInstance().getBlockRenderer().getBlockModel(state));
            ModelData data = data(model, level, pos, state, raw);
            boolean simple = model.getClass() == SimpleBakedModel.class
                    && data == ModelData.EMPTY && raw == ModelData.EMPTY;
            if (simple) {
                Still cached = STILL.get(state);
                if (cached != null)
                    return java.util.concurrent.CompletableFuture.completedFuture(cached);
            }
            // Simple models are excluded: they share one still per state instead of one per seed.
            boolean seeded = !simple && raw == ModelData.EMPTY
                    && data == ModelData.EMPTY && staticGraph(model);
            long seed = state.getSeed(pos);
            long at = pos.asLong();
            if (seeded) {
                Still cached = SEEDED.get(level, at, state, model, seed);
                if (cached != null)
                    return java.util.concurrent.CompletableFuture.completedFuture(cached);
            }
            // Copy needed because raw is reassigned above and the lambda can only capture an
            // effectively final local.
            ModelData finalRaw = raw;
            java.util.concurrent.CompletableFuture<Still> future =
                    java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                Still read;
                if (simple) {
                    Still fixed = readStill(state, model);
                    rememberStatic(state, model, fixed);
                    read = fixed;
                } else {
                    if (seeded) rememberStatic(state, model, null);
                    read = read(state, data, model, seed,
                            sharedVariant(finalRaw, data));
                    if (seeded)
                        SEEDED.put(level, at, state, model, seed, read);
                    if (finalRaw != ModelData.EMPTY || data != ModelData.EMPTY) {
                        if (PLACED.size() >= 4096) PLACED.clear();
                        PLACED.put(at, new Placed(state, finalRaw, read));
                    }
                }
                return read;
            }, reader);
            Pending made = new Pending(state, raw, future);
            // The entry is put before whenComplete is attached. A read that already finished then
            // still removes its own entry, instead of leaving one behind for good.
            PENDING.put(at, made);
            future.whenComplete((read, failed) -> PENDING.remove(at, made));
            return future;
        } catch (RuntimeException | LinkageError e) {
            // Callers that join get the failure, and placed() treats that as no shared read.
            return java.util.concurrent.CompletableFuture.failedFuture(e);
        }
    }

    /**
     * whether the model is a simple model or a non-empty weighted choice over
     * such models, at most eight levels deep; cached per model.
     */
    private static boolean staticGraph(BakedModel model) {
        Boolean known = STATIC_GRAPHS.get(model);
        if (known != null) return known;
        boolean result = staticGraph(model, 0);
        // Full at 256 models, the whole map is dropped before adding.
        if (STATIC_GRAPHS.size() >= 256) STATIC_GRAPHS.clear();
        STATIC_GRAPHS.put(model, result);
        return result;
    }

    private static boolean staticGraph(BakedModel model, int depth) {
        // Depths 0 through 8 are walked; anything deeper, a null model, or an empty weighted list
        // counts as not static. Class checks are exact, so subclasses fail.
        return model != null && depth <= 8 && (model.getClass() == SimpleBakedModel.class
                || model.getClass() == WeightedBakedModel.class
                && model instanceof WeightedBakedModelAccessor weighted
                && !weighted.bloodmarks$variants().isEmpty()
                && weighted.bloodmarks$variants().stream().allMatch(
                entry -> staticGraph(entry.data(), depth + 1)));
    }

    /** only reads without any model data may share a variant cache entry. */
    private static boolean sharedVariant(ModelData raw, ModelData data) {
        return raw == ModelData.EMPTY && data == ModelData.EMPTY;
    }

    /**
     * the model data the model derives for this position, empty when the level
     * is no {@link BlockAndTintGetter} or the model throws.
     */
    private static ModelData data(BakedModel model, BlockGetter level, BlockPos pos,
                                  BlockState state, ModelData raw) {
        if (level instanceof BlockAndTintGetter tinted) {
            try {
                ModelData data = model.getModelData(tinted, pos, state, raw);
                // Null is turned into ModelData.EMPTY because callers test for empty data by
                // identity.
                return data == null ? ModelData.EMPTY : data;
            } catch (RuntimeException | LinkageError e) {
                return ModelData.EMPTY;
            }
        }
        return ModelData.EMPTY;
    }

    private static Still still(BlockState state) {
        Still known = STILL.get(state);
        if (known != null) return known;
        Still read = read(state, ModelData.EMPTY);
        STILL.put(state, read);
        return read;
    }

    /**
     * the still of a simple model. After a rules-only clear the stale still is
     * served on the client thread while a fresh read runs on the reader.
     */
    private static Still still(BlockState state, BakedModel model) {
        Still known = STILL.get(state);
        if (known != null) return known;
        Still stale = STALE_STILL.get(state);
        java.util.concurrent.CompletableFuture<Still> ahead =
                STILL_AHEAD.get(state);
        if (ahead != null) {
            if (stale != null && !ahead.isDone()) return stale;
            try {
                return ahead.join();
            } catch (RuntimeException failed) {
                // A failed read ahead is dropped, and the still is read again below.
                STILL_AHEAD.remove(state, ahead);
            }
        }
        if (stale != null && Minecraft.getInstance().isSameThread()) {
            java.util.concurrent.CompletableFuture<Still> future =
                    java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                Still fixed = readStill(state, model);
                rememberStatic(state, model, fixed);
                return fixed;
            }, LiveModels.reader());
            STILL_AHEAD.put(state, future);
            // Attached after the put, so even an instant completion removes this entry and the
            // stale still it replaced.
            future.whenComplete((read, failed) -> {
                STILL_AHEAD.remove(state, future);
                STALE_STILL.remove(state, stale);
            });
            return stale;
        }
        return readStill(state, model);
    }

    private static Still readStill(BlockState state, BakedModel model) {
        Still known = STILL.get(state);
        if (known != null) return known;
        // Reads without a level use the fixed seed 42 and never go through the variant cache.
        Still read = read(state, ModelData.EMPTY, model, 42, false);
        STILL.put(state, read);
        return read;
    }

    /** reads for {@link #STILL} already under way. */
    private static final Map<BlockState, java.util.concurrent.CompletableFuture<Still>> STILL_AHEAD =
            new ConcurrentHashMap<>();

    /**
     * Reads ahead, on {@code reader}, the stills of blocks within {@code reach} of
     * a centre that are neither cached nor already being read: simple models per
     * state, seeded static models per position. The walk covers
     * {@code (2 * reach + 1)^3} positions, and a section is walked at most once per
     * {@link #LOOK_AGAIN_TICKS} ticks.
     */
    static void blocksAhead(BlockGetter level, BlockPos centre, int reach,
                            Executor reader, long tick) {
        // A level that is no BlockAndTintGetter cannot give model data, so nothing is read ahead.
        if (!(level instanceof BlockAndTintGetter)) return;
        // Throttled per section of the centre, not per position. With reach 2 a walk covers 5^3 =
        // 125 positions.
        if (lookedRound(level, net.minecraft.core.SectionPos.asLong(centre), tick)) return;
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        Minecraft mc = Minecraft.getInstance();
        BlockRenderDispatcher renderer = mc.getBlockRenderer();
        for (int dx = -reach; dx <= reach; dx++)
            for (int dy = -reach; dy <= reach; dy++)
                for (int dz = -reach; dz <= reach; dz++) {
                    try {
                        cursor.setWithOffset(centre, dx, dy, dz);
                        BlockState state = level.getBlockState(cursor);
                        // Block entities are left to LiveModels, so reading them ahead would be
                        // wasted.
                        if (state.isAir() || state.hasBlockEntity()) continue;
                        if (STILL.containsKey(state) || STILL_AHEAD.containsKey(state))
                            continue;
                        StaticWorldModel known = STATIC_WORLD.get(state);
                        if (known != null && known.fixed() != null) continue;
                        BakedModel model = BloodModels.unwrap(renderer.getBlockModel(state));
                        // A model that derives data here needs a placed read, which this walk does
                        // not do.
                        if (data(model, level, cursor, state, ModelData.EMPTY)
                                != ModelData.EMPTY) continue;
                        if (model.getClass() == SimpleBakedModel.class) {
                            java.util.concurrent.CompletableFuture<Still> future =
                                    java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                                Still fixed = readStill(state, model);
                                rememberStatic(state, model, fixed);
                                return fixed;
                            }, reader);
                            // Put before whenComplete so a read that finishes at once still clears
                            // its own entry.
                            STILL_AHEAD.put(state, future);
                            future.whenComplete((read, failed) -> STILL_AHEAD.remove(state, future));
                            continue;
                        }
                        if (!staticGraph(model)) continue;
                        long at = cursor.asLong();
                        long seed = state.getSeed(cursor);
                        // Any read under way at this position is left alone, whatever state it was
                        // started for.
                        if (PENDING.containsKey(at)
                                || SEEDED.get(level, at, state, model, seed) != null)
                            continue;
                        java.util.concurrent.CompletableFuture<Still> future =
                                java.util.concurrent.CompletableFuture.supplyAsync(() -> {
                            // Remembered inside the task, so STATIC_WORLD only points to SEEDED
                            // once a read has started.
                            rememberStatic(state, model, null);
                            Still read = read(state, ModelData.EMPTY,
                                    model, seed, true);
                            SEEDED.put(level, at, state, model, seed, read);
                            return read;
                        }, reader);
                        Pending made = new Pending(state, ModelData.EMPTY, future);
                        PENDING.put(at, made);
                        future.whenComplete((read, failed) -> PENDING.remove(at, made));
                    } catch (RuntimeException | LinkageError e) {
                        // one bad model never stops the rest of the walk
                    }
                }
    }

    /** the sections already walked, with the tick each was walked at. */
    private static final it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap LOOKED_ROUND =
            new it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap();
    /**
     * Held weakly so a level that has been left is not kept alive by this field.
     */
    private static java.lang.ref.WeakReference<Object> lookedRoundIn =
            new java.lang.ref.WeakReference<>(null);
    private static volatile boolean lookAgain;

    /** how many ticks a walked section is skipped. */
    static final int LOOK_AGAIN_TICKS = 100;

    private static boolean lookedRound(Object level, long section, long tick) {
        // a clear or a different level forgets every walked section
        if (lookAgain || lookedRoundIn.get() != level) {
            lookAgain = false;
            LOOKED_ROUND.clear();
            lookedRoundIn =
                    new java.lang.ref.WeakReference<>(level);
        }
        if (LOOKED_ROUND.containsKey(section)) {
            long last = LOOKED_ROUND.get(section);
            // The tick must not have gone backwards. With the section last walked at 200, tick 250
            // skips it, while tick 300 or tick 150 walks it again.
            if (tick >= last && tick - last < LOOK_AGAIN_TICKS) return true;
        }
        // Full at 4096 sections, every record is dropped.
        if (LOOKED_ROUND.size() >= 4096) LOOKED_ROUND.clear();
        LOOKED_ROUND.put(section, tick);
        return false;
    }

    /** the still of a state's block model, read without a level. */
    private static Still read(BlockState state, ModelData data) {
        try {
            return read(state, data, BloodModels.unwrap(Minecraft.getInstance()
                            .getBlockRenderer().getBlockModel(state)),
                    42, false);
        } catch (RuntimeException | LinkageError e) {
            return new Still(java.util.List.of(), false, null);
        }
    }

    private static Still read(BlockState state, ModelData data, BakedModel model,
                              long seed, boolean cacheVariant) {
        long readTimed = BloodTimings.start();
        try {
            Quads selected = quads(model, state, data, seed);
            boolean hidden = false;
            // Up to four wrapper levels are unwrapped, and only while the current model gives no
            // quads.
            for (int depth = 0;
                 selected.faces().isEmpty() && depth < 4
                         && model instanceof BakedModelWrapperAccessor wrapper;
                 depth++) {
                model = wrapper.bloodmarks$original();
                if (model == null) break;
                selected = quads(model, state, data, seed);
                hidden = true;
            }
            // Copy needed because selected is reassigned in the loop and the lambda needs an
            // effectively final local.
            Quads immutable = selected;
            // A still counts as hidden only when an unwrapped original actually supplied faces. If
            // every level came back empty, the still is an ordinary empty one.
            boolean isHidden = hidden && !selected.faces().isEmpty();
            java.util.function.Supplier<Still> create = () -> {
                long reading = BloodTimings.start();
                java.util.List<ModelSolid.Face> faces = faces(immutable);
                BloodTimings.stop(BloodTimings.Work.MODEL_FACES, reading);
                long building = BloodTimings.start();
                ModelParts parts = parts(faces, java.util.List.of(), null);
                BloodTimings.stop(BloodTimings.Work.MODEL_PARTS, building);
                return new Still(java.util.List.copyOf(faces), isHidden, parts);
            };
            // Variant entries are keyed on the state, the selected quads, see-through and hidden.
            // Only reads without any model data may reach here with cacheVariant set.
            return cacheVariant
                    ? VARIANTS.getOrCompute(state, selected.faces(), selected.seeThrough(),
                    isHidden, create)
                    : create.get();
        } catch (RuntimeException | LinkageError e) {
            // a model that fails to read gives an empty still
            return new Still(java.util.List.of(), false, null);
        } finally {
            // Stopped in finally so the timing is recorded even when the read fails.
            BloodTimings.stop(BloodTimings.Work.MODEL_READ, readTimed);
        }
    }

    /**
     * The parts built from a model's faces: the shape of the own block and of each
     * neighbouring block the faces reach, and the faces as decals. {@code moving}
     * faces count only near the block, and are placed by {@code mover}; when a mover
     * is given, the fixed shapes are built from the {@code still} faces alone.
     */
    static ModelParts parts(java.util.List<ModelSolid.Face> still,
                            java.util.List<ModelSolid.Face> moving,
                            ModelParts.Mover mover) {
        java.util.ArrayList<ModelSolid.Face> all = new java.util.ArrayList<>(still.size() + moving.size());
        all.addAll(still);
        // Every still face counts as near; moving faces are added below only when close to the
        // block.
        java.util.ArrayList<ModelSolid.Face> near = new java.util.ArrayList<>(all);
        for (ModelSolid.Face face : moving) {
            all.add(face);
            if (BlockEntityCapture.near(face.corners())) near.add(face);
        }
        java.util.Map<java.util.List<Integer>, java.util.List<ModelSolid.Box>> byBlock =
                ModelSolid.byBlock(moving.isEmpty()
                        ? ModelSolid.boxes(near)
                        : ModelSolid.boxes(near, 3));
        if (byBlock.isEmpty()) {
            // no boxes: an empty part when some face cannot be stained, none otherwise
            if (near.stream().anyMatch(f -> f.opacity() != null && !f.opacity().stainable()))
                return new ModelParts(Shapes.empty(), java.util.Map.of(),
                        java.util.List.of());
            return null;
        }
        java.util.HashMap<Long, VoxelShape> around = new java.util.HashMap<>();
        VoxelShape own = shapes(byBlock, around);
        java.util.HashMap<Long, VoxelShape> fixedAround = around;
        VoxelShape fixedOwn = own;
        // Fixed shapes differ from the full ones only when a mover places moving faces; otherwise
        // both are the same.
        if (mover != null && !moving.isEmpty()) {
            fixedAround = new java.util.HashMap<>();
            fixedOwn = still.isEmpty()
                    ? Shapes.empty()
                    : shapes(ModelSolid.byBlock(ModelSolid.boxes(still)), fixedAround);
        }
        java.util.ArrayList<ModelDecals.Face> drawn = new java.util.ArrayList<>(all.size());
        // for each decal, the index of its moving face, or -1 for a still one; none without moving faces
        int[] places = moving.isEmpty() ? null : new int[all.size()];
        for (int i = 0; i < all.size(); i++) {
            ModelSolid.Face face = all.get(i);
            // Moving faces far from the block get no decal.
            if (i >= still.size() && !BlockEntityCapture.near(face.corners())) continue;
            // Unstainable faces get no decal but still shape the block.
            if (face.opacity() != null && !face.opacity().stainable()) continue;
            ModelDecals.Face decal = ModelDecals.Face.of(face.corners(), face.hintX(),
                    face.hintY(), face.hintZ(), face.opacity());
            if (decal != null) {
                // The slot is written at drawn.size() before the add, so places[n] always belongs
                // to the n-th decal.
                if (places != null) places[drawn.size()] = i < still.size()
                        ? -1 : i - still.size();
                drawn.add(decal);
            }
        }
        // The index array is trimmed to the decal count. Without moving faces both it and the
        // mover are null.
        return new ModelParts(own, java.util.Map.copyOf(around), java.util.List.copyOf(drawn),
                places == null ? null : java.util.Arrays.copyOf(places, drawn.size()),
                places == null ? null : mover,
                fixedOwn, java.util.Map.copyOf(fixedAround));
    }

    /** builds parts for a few typical shapes and for the wheel, so later reads run warm. */
    static void warmUp(int rounds) {
        Opacity whole = Opacity.whole(16, 16);
        java.util.ArrayList<ModelSolid.Face> stairs = new java.util.ArrayList<>(box(0, 0, 0, 1, 0.5, 1, whole));
        stairs.addAll(box(0, 0.5, 0.5, 1, 1, 1, whole));
        java.util.ArrayList<ModelSolid.Face> torch = new java.util.ArrayList<>();
        Opacity stick = (s, t) -> s > 0.44 && s < 0.56 && t < 0.62;
        Opacity drawn = Opacity.of(stick, 16, 16);
        torch.add(new ModelSolid.Face(new double[]{0, 0, 0, 0, 1, 0, 1, 1, 1, 1, 0, 1}, -0.7, 0, 0.7, drawn));
        torch.add(new ModelSolid.Face(new double[]{1, 0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1}, 0.7, 0, 0.7, drawn));
        List<List<ModelSolid.Face>> models = List.of(box(0, 0, 0, 1, 1, 1, whole),
                box(0, 0, 0, 1, 0.5, 1, Opacity.whole(16, 8)), stairs, torch,
                box(0, 0, 0.45, 1, 1, 0.55, Opacity.pane(16, 16)),
                box(0.2, 0, 0.2, 0.8, 0.6, 0.8, Opacity.withEligibility(whole, false)),
                box(0, 0, 0, 1, 0.5, 2, Opacity.withEligibility(whole, true, stick)));
        for (int round = 0; round < rounds; round++)
            for (List<ModelSolid.Face> faces : models)
                parts(faces, List.of(), null);
        List<ModelSolid.Face> wheel = wheel();
        // The wheel is built an eighth as often, but at least once. For example, 20 rounds give 2
        // and 3 rounds give 1.
        for (int round = 0; round < Math.max(1, rounds / 8); round++)
            parts(List.of(), wheel, null);
    }

    /**
     * three rings of thin planks around an axis along x, each plank's faces split
     * into two quads with a repeated corner.
     */
    public static List<ModelSolid.Face> wheel() {
        java.util.ArrayList<ModelSolid.Face> faces = new java.util.ArrayList<>(2400);
        Opacity whole = Opacity.whole(16, 16);
        double[] radii = {0.55, 1.05, 1.45};
        int[] planks = {24, 48, 64};
        for (int ring = 0; ring < radii.length; ring++)
            for (int k = 0; k < planks[ring]; k++) {
                double angle = Math.PI * 2 * k / planks[ring];
                double r = radii[ring];
                // A plank spans its slice's chord, 2·r·sin(π/n). Ring 0 has r 0.55 and n 24, so
                // the plank is about 0.144 wide and 0.0625 thick.
                double half = Math.PI / planks[ring];
                for (ModelSolid.Face face : box(0, -0.03125, -r * Math.sin(half), 1,
                        0.03125, r * Math.sin(half), whole)) {
                    double[] c = face.corners().clone();
                    double cos = Math.cos(angle), sin = Math.sin(angle);
                    for (int i = 0; i < 4; i++) {
                        // move the plank out to its radius, then turn it about the centre
                        double y = c[i * 3 + 1] + r, z = c[i * 3 + 2];
                        c[i * 3 + 1] = 0.5 + y * cos - z * sin;
                        c[i * 3 + 2] = 0.5 + y * sin + z * cos;
                    }
                    // The normal is only turned, never moved out.
                    double ny = face.hintY() * cos - face.hintZ() * sin;
                    double nz = face.hintY() * sin + face.hintZ() * cos;
                    // Corners 0,1,2 and 0,2,3, each with its last corner repeated so both quads
                    // have four.
                    faces.add(new ModelSolid.Face(new double[]{
                            c[0], c[1], c[2], c[3], c[4], c[5],
                            c[6], c[7], c[8], c[6], c[7], c[8]},
                            face.hintX(), ny, nz, whole));
                    faces.add(new ModelSolid.Face(new double[]{
                            c[0], c[1], c[2], c[6], c[7], c[8],
                            c[9], c[10], c[11], c[9], c[10], c[11]},
                            face.hintX(), ny, nz, whole));
                }
            }
        return faces;
    }

    /** the six faces of an axis-aligned box, each with its outward normal. */
    private static List<ModelSolid.Face> box(double x0, double y0, double z0, double x1,
                                             double y1, double z1, Opacity opacity) {
        return List.of(
                new ModelSolid.Face(new double[]{x0, y0, z1, x0, y0, z0, x1, y0, z0, x1, y0, z1}, 0, -1, 0, opacity),
                new ModelSolid.Face(new double[]{x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0}, 0, 1, 0, opacity),
                new ModelSolid.Face(new double[]{x1, y1, z0, x1, y0, z0, x0, y0, z0, x0, y1, z0}, 0, 0, -1, opacity),
                new ModelSolid.Face(new double[]{x0, y1, z1, x0, y0, z1, x1, y0, z1, x1, y1, z1}, 0, 0, 1, opacity),
                new ModelSolid.Face(new double[]{x0, y1, z0, x0, y0, z0, x0, y0, z1, x0, y1, z1}, -1, 0, 0, opacity),
                new ModelSolid.Face(new double[]{x1, y1, z1, x1, y0, z1, x1, y0, z0, x1, y1, z0}, 1, 0, 0, opacity));
    }

    /**
     * The shape of each block offset's boxes: the own block's shape is returned,
     * the others are put into {@code around} by offset key.
     */
    private static VoxelShape shapes(
            java.util.Map<java.util.List<Integer>, java.util.List<ModelSolid.Box>> byBlock,
            java.util.Map<Long, VoxelShape> around) {
        VoxelShape own = Shapes.empty();
        for (java.util.Map.Entry<java.util.List<Integer>, java.util.List<ModelSolid.Box>> entry : byBlock.entrySet()) {
            java.util.List<Integer> offset = entry.getKey();
            VoxelShape shape = shape(entry.getValue());
            // Without a (0, 0, 0) entry the own shape stays empty.
            if (offset.equals(java.util.List.of(0, 0, 0))) own = shape;
            else around.put(ModelParts.key(offset.get(0), offset.get(1), offset.get(2)), shape);
        }
        return own;
    }

    /**
     * the boxes rounded to sixteenths and filled into one shape; when the cube
     * shape cannot be made, the boxes are joined as they are instead.
     */
    static VoxelShape shape(List<ModelSolid.Box> boxes) {
        // A 16 by 16 by 16 grid of sixteenths filling one block.
        BitSetDiscreteVoxelShape pixels = new BitSetDiscreteVoxelShape(16, 16, 16);
        boolean any = false;
        // Ranges are half-open and clamped, so parts of a box outside the block are dropped.
        for (ModelSolid.Box box : boxes)
            for (int x = pixel(box.minX()); x < pixel(box.maxX()); x++)
                for (int y = pixel(box.minY()); y < pixel(box.maxY()); y++)
                    for (int z = pixel(box.minZ()); z < pixel(box.maxZ()); z++) {
                        pixels.fill(x, y, z);
                        any = true;
                    }
        if (!any) return Shapes.empty();
        try {
            // Failures of the cube shape path fall back to joining the raw boxes unrounded.
            return CubeVoxelShapeInvoker.bloodmarks$of(pixels);
        } catch (AssertionError | LinkageError e) {
            VoxelShape shape = Shapes.empty();
            for (ModelSolid.Box box : boxes)
                shape = Shapes.joinUnoptimized(shape,
                        Shapes.box(box.minX(), box.minY(), box.minZ(),
                                box.maxX(), box.maxY(), box.maxZ()),
                        BooleanOp.OR);
            return shape.optimize();
        }
    }

    /** one coordinate rounded to the nearest sixteenth, clamped to the block. */
    private static int pixel(double v) {
        // For example, 0.47 gives 8, -0.2 gives 0, and 1.3 gives 21, clamped to 16.
        return Math.clamp(Math.round(v * 16), 0, 16);
    }

    /** the quads a model offers a state under its data, over one random seed. */
    private record Quads(List<BakedQuad> faces, boolean seeThrough) {}

    private static Quads quads(BakedModel model, BlockState state, ModelData data, long seed) {
        ArrayList<BakedQuad> quads = new ArrayList<>();
        // A fresh random source per call, so calls on different threads share no state.
        RandomSource random = RandomSource.create();
        ArrayList<Direction> sides = new ArrayList<>(Arrays.asList(Direction.values()));
        // null gives the quads without a cull face
        sides.add(null);
        // seeded before the see-through check and again before each side
        random.setSeed(seed);
        boolean seeThrough = TextureOpacity.seeThrough(model, state, random, data);
        for (Direction side : sides) {
            // Reseeded per side, so each side sees the same random choices whatever came before.
            random.setSeed(seed);
            for (BakedQuad quad : model.getQuads(state, side, random, data, null))
                // skip quads whose vertex data is too short to hold positions
                if (quad.getVertices().length / 4 >= 3) quads.add(quad);
        }
        // Immutable, since the list goes into the variant cache key.
        return new Quads(List.copyOf(quads), seeThrough);
    }

    /** each quad's four corner positions, with its face normal and texture opacity. */
    private static List<ModelSolid.Face> faces(Quads selected) {
        ArrayList<ModelSolid.Face> faces = new ArrayList<>(selected.faces().size());
        for (BakedQuad quad : selected.faces()) {
            int[] vertices = quad.getVertices();
            int stride = vertices.length / 4;
            if (stride < 3) continue;
            double[] corners = new double[12];
            for (int i = 0; i < 4; i++)
                for (int a = 0; a < 3; a++)
                    corners[i * 3 + a] = Float.intBitsToFloat(vertices[i * stride + a]);
            // The normal comes from the quad's direction, not from its corners.
            Vec3i normal = quad.getDirection().getNormal();
            faces.add(new ModelSolid.Face(corners, normal.getX(), normal.getY(), normal.getZ(),
                    TextureOpacity.of(quad, selected.seeThrough())));
        }
        return faces;
    }

}

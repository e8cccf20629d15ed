package dev.pridaria.flow.client.scratch;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.client.BloodAblation;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.client.SkinMaskPreview;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.event.ThingBlood;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodRuns;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPoseRevision;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelPreparationOwners;
import dev.pridaria.flow.geometry.ModelPreparationQueue;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import dev.pridaria.flow.registry.ModAttachments;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;

import org.joml.Matrix4f;

/** Captures entity model output for blood and grime and keeps prepared texture bodies for the
 * entities that carry them. */
public final class ModelBloodPass implements MultiBufferSource {
    private static final ThreadLocal<TextureAtlasSprite> QUAD_SPRITE = new ThreadLocal<>();

    /**
     * equals and hashCode are written out by hand: components compare with equals and a null
     * matches only null. The two-argument form leaves view null, as used for grime families.
     */
    private record BodyKey(UUID entity, Object renderer, Object view) {
        BodyKey(UUID entity, Object renderer) {
            this(entity, renderer, null);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BodyKey that && ((entity == that.entity
                    || entity != null && entity.equals(that.entity))
                    && (renderer == that.renderer || renderer != null && renderer.equals(that.renderer))
                    && (view == that.view || view != null && view.equals(that.view)));
        }

        @Override
        public int hashCode() {
            return ((entity == null ? 0 : entity.hashCode()) * 31 + (renderer == null ? 0 : renderer.hashCode())) * 31
                    + (view == null ? 0 : view.hashCode());
        }
    }

    /**
     * The view markers are compared by identity; toString only names them.
     */
    private static final Object EPIC_VIEW = new Object() {
        @Override
        public String toString() {
            return "epic";
        }
    };
    private static final Object FIRST_PERSON_VIEW = new Object() {
        @Override
        public String toString() {
            return "first-person";
        }
    };

    private record WearableTexture(Object stack, boolean accessory) {
        @Override
        public boolean equals(Object other) {
            return other instanceof WearableTexture that && ((stack == that.stack
                    || stack != null && stack.equals(that.stack)) && accessory == that.accessory);
        }

        @Override
        public int hashCode() {
            // 1231 and 1237 are the values Boolean.hashCode gives for true and false.
            return (stack == null ? 0 : stack.hashCode()) * 31 + (accessory ? 1231 : 1237);
        }
    }

    private static final class CubeContext {
        final Object cube;
        int polygon;

        CubeContext(Object cube) {
            this.cube = cube;
        }
    }

    private static final ModelPreparationOwners PREPARATION_OWNERS = new ModelPreparationOwners();
    private static final ModelPreparationKernel PREPARATION_CPU = new ModelPreparationKernel();
    private static final boolean TEXTURE_BODIES_ENABLED = Boolean.parseBoolean(System.getProperty("bloodmarks.textureBodies",
            "true"));

    // Access-ordered, so the first entry is the least recently used body.
    private static final LinkedHashMap<BodyKey, TextureBody> TEXTURE_BODIES = new LinkedHashMap<>(16, 0.75F, true);
    private static final ModelLayoutCache<TextureBody, DetachedPose> TEXTURE_POSES = new ModelLayoutCache<>(256,
            16777216L, 16777216L, ignored -> {});
    private TextureBody textureBody;

    private static final class TextureBody {
        ResourceLocation primary;
        long dryAt;
        int hidden;
        BloodStains drawnBlood;
        BloodStains drawnSource;
        int drawnHidden;
        long stableUntil;
        PreparationKey pending;
        PreparationRevision requested;
        PreparationRevision visible;
        ModelCompositeTextures.Textures textures;
        boolean disabled;
        boolean directMesh;
        private AtomicBoolean copies;
        long retryAt;
        long sourceDeadline;
        long enableAt;
        int failures;
        long publishedAt;
        BloodStains followedBlood;
        PreparationRevision followedVisible;
        boolean followedShows;
        boolean followedWashed;
        ScratchAlphaCache.Mask primaryMask;

        /**
         * The flag is created on first use from the directMesh value at that moment; later changes
         * to directMesh do not alter it.
         */
        AtomicBoolean copies() {
            if (copies == null) {
                copies = new AtomicBoolean(!directMesh);
            }
            return copies;
        }
    }
    private Object view;
    private boolean bodyUnresolved;
    private PreparationRevision textureRevision;
    private boolean textureOnly;
    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    private Object grimeFamily;
    private MultiBufferSource buffers;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    private ResourceLocation primaryTexture;
    private ResourceLocation previewTexture;
    private boolean item;
    private boolean worn;
    private boolean captureOnly;
    private float opacity = 1.0F;
    private boolean body;
    private boolean bloodOnBody;
    private BodyRenderFrame bodyFrame;
    private RenderNormalFrame normalFrame;

    public static boolean isOverlay(RenderType type) {
        return ScratchRenderType.isOverlay(type);
    }

    /** Registers the overlay buffers drawn by the capture path. */
    public static void registerBuffer(RegisterRenderBuffersEvent event) {
        for (RenderType type : ScratchRenderType.TYPES) {
            event.registerRenderBuffer(type);
        }
    }

    /** Sets the source sprite for the quads that follow and returns the sprite set before. */
    public static TextureAtlasSprite quadSprite(TextureAtlasSprite sprite) {
        // The sprite is kept per thread; the returned value lets a caller restore it afterwards.
        TextureAtlasSprite old = QUAD_SPRITE.get();
        QUAD_SPRITE.set(sprite);
        return old;
    }

    /** Sets the source sprite for the quads that follow. */
    public static void nameQuadSprite(TextureAtlasSprite sprite) {
        QUAD_SPRITE.set(sprite);
    }

    /**
     * Pending output is flushed before switching, so buffered polygons stay with the cube that
     * produced them. The previous context is returned so nested cubes can restore it; other
     * consumers get null.
     */
    public static Object beginCube(VertexConsumer consumer, Object cube) {
        if (consumer instanceof Capture capture) {
            capture.flush();
            CubeContext previous = capture.cube;
            capture.cube = new CubeContext(cube);
            return previous;
        }
        return null;
    }

    /**
     * Flushes this cube's polygons, then restores the context returned by beginCube.
     */
    public static void endCube(VertexConsumer consumer, Object previous) {
        if (consumer instanceof Capture capture) {
            capture.flush();
            capture.cube = (CubeContext) previous;
        }
    }

    private static boolean enabled() {
        return BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)
                && BloodMarksConfig.get(BloodMarksConfig.MODEL_BLOOD_ENABLED);
    }

    private static boolean showGrime() {
        return BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)
                && BloodMarksConfig.get(BloodMarksConfig.SHOW_GRIME);
    }

    private static final ConcurrentHashMap<EntityType<?>, String> ENTITY_IDS = new ConcurrentHashMap<>();

    private static String entityId(EntityType<?> type) {
        // Two threads may both miss and compute the id; both store an equal string, so the cache
        // stays consistent.
        String id = ENTITY_IDS.get(type);
        if (id == null) {
            id = BuiltInRegistries.ENTITY_TYPE.getKey(type).toString();
            ENTITY_IDS.put(type, id);
        }
        return id;
    }

    /** Wraps an entity render dispatch and routes its output through a blood pass when the entity
     * needs one. */
    public static void dispatched(Operation<Void> original, EntityRenderer<Entity> renderer, Entity entity,
                                         float yaw, float partial, PoseStack pose, MultiBufferSource buffers, int light) {
        // A finder buffer source bypasses blood entirely and renders with the original buffers.
        if (RealCameraCompat.finder(buffers)) {
            RealCameraCompat.enterFinding();
            try {
                original.call(renderer, entity, yaw, partial, pose, buffers, light);
            } finally {
                RealCameraCompat.exitFinding();
            }
            return;
        }
        boolean caught = RealCameraCompat.catcher(buffers);
        if (caught) RealCameraCompat.enter();
        try {
            if (BloodAblation.entity || ShaderPacks.shadowPass()) {
                original.call(renderer, entity, yaw, partial, pose, buffers, light);
                return;
            }
            PoseStack.Pose last = pose.last();
            ModelBloodPass pass = begin(entity, renderer, buffers, light, last);
            if (pass == null) {
                original.call(renderer, entity, yaw, partial, pose, buffers, light);
                return;
            }
            // The body frame must exist before the renderer emits geometry into the pass.
            pass.body(last.pose(), partial);
            long timed = BloodTimings.start();
            try {
                original.call(renderer, entity, yaw, partial, pose, pass, light);
                // finish runs only when rendering returned normally; release always runs, so the
                // pass is returned even after an exception.
                pass.finish();
            } finally {
                pass.release();
                BloodTimings.stop(BloodTimings.Work.ENTITY, timed);
            }
        } finally {
            if (caught) RealCameraCompat.exit();
        }
    }

    public static ModelBloodPass begin(Entity entity, EntityRenderer<Entity> renderer, MultiBufferSource buffers, int light,
                                       PoseStack.Pose pose) {
        if (BloodAblation.entity || ShaderPacks.shadowPass()) return null;
        ResourceLocation preview = SkinMaskPreview.texture(entity);
        if (preview != null) {
            // A preview pass is taken with empty stains before the entity-type, invisibility and
            // distance checks.
            ModelBloodPass pass = take(BloodStains.EMPTY, buffers, light);
            pass.entity = entity;
            pass.renderer = renderer;
            pass.normalFrame = RenderNormalFrame.of(pose.pose(), pose.normal());
            pass.previewTexture = preview;
            pass.grimeFamily = new BodyKey(entity.getUUID(), renderer);
            return pass;
        }
        // "&&" binds tighter than "||": an entity that is not living, not a trident and not a
        // blood-taking thing is skipped, as is any invisible one.
        if (!(entity instanceof LivingEntity) && !(entity instanceof ThrownTrident) && !ThingBlood.takes(entity)
                || entity.isInvisible()
                || !BloodMarksConfig.get(BloodMarksConfig.BLOOD_EFFECTS_ENABLED)) {
            return null;
        }
        // A normal frame that changes direction marks a corrected view; such a pass skips the
        // distance cull and is taken even without blood or grime.
        RenderNormalFrame normals = RenderNormalFrame.of(pose.pose(), pose.normal());
        boolean correctedView = normals != null && normals.changesDirection();
        if (!correctedView) {
            double cameraDistance = entity.distanceToSqr(
                    Minecraft.getInstance().gameRenderer.getMainCamera().getPosition());
            // 4096 is the square of 64 blocks.
            if (cameraDistance > 4096.0) return null;
        }
        // Grime shows only on living entities and only when its toggle is on.
        boolean bloodHidden = WorldBloodSettings.clientMode(entityId(entity.getType()))
                == BloodSettings.Mode.OFF;
        // Stains stay empty when model blood is off or the client mode for this entity type is
        // OFF.
        BloodStains stains = enabled() && !bloodHidden
                ? (entity.hasData(ModAttachments.BLOOD_STAINS.get())
                ? entity.getData(ModAttachments.BLOOD_STAINS.get()) : BloodStains.EMPTY)
                : BloodStains.EMPTY;
        // The blood-effects toggle is already required above, so only the grime toggle is checked
        // here.
        Grime grime = entity instanceof LivingEntity && BloodMarksConfig.get(BloodMarksConfig.SHOW_GRIME)
                ? (entity.hasData(ModAttachments.GRIME.get())
                ? entity.getData(ModAttachments.GRIME.get()) : Grime.CLEAN) : Grime.CLEAN;
        if ((stains.isEmpty() && grime.clean()) && !correctedView) return null;
        ModelBloodPass pass = take(stains, buffers, light);
        pass.grime = grime;
        pass.entity = entity;
        pass.renderer = renderer;
        pass.normalFrame = normals;
        pass.grimeFamily = new BodyKey(entity.getUUID(), renderer);
        return pass;
    }

    /** Sets up the body frame for the entity; the texture body of a living entity is prepared
     * later, when it is first needed. */
    public void body(Matrix4f pose, float partial) {
        if (entity instanceof LivingEntity living) {
            // Without a renderer the frame uses no render offset.
            Vec3 offset = renderer == null ? Vec3.ZERO : renderer.getRenderOffset(entity, partial);
            bodyFrame = BodyRenderFrame.of(pose, Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot),
                    (float) offset.x, (float) offset.y, (float) offset.z);
            // Both flags are true only when a body frame could be built.
            body = bloodOnBody = bodyFrame != null;
            bodyUnresolved = true;
            return;
        }
        thing(pose, partial);
    }

    /** Sets up the body frame for a non-living entity that takes blood. */
    private void thing(Matrix4f pose, float partial) {
        if (!ThingBlood.takes(entity)) return;
        Vec3 offset = renderer == null ? Vec3.ZERO : renderer.getRenderOffset(entity, partial);
        bodyFrame = BodyRenderFrame.of(pose, Mth.rotLerp(partial, entity.yRotO, entity.getYRot()),
                (float) offset.x, (float) offset.y, (float) offset.z);
        body = bloodOnBody = bodyFrame != null;
        // The flow time is the game tick plus the partial tick, or -1 while runs are off.
        flowNow = ModelBloodRuns.on ? entity.level().getGameTime() + partial : -1.0;
    }

    private double flowNow = -1.0;

    private long dryAt() {
        Level level = entity != null ? entity.level() : Minecraft.getInstance().level;
        // With no level loaded the dry time is 0.
        return level == null ? 0L : ModelBloodDrying.dryAt(level.getGameTime(), stains);
    }

    /** Prepares the texture body once, the first time it is needed. */
    private void resolveBody() {
        // The flag is cleared before preparing, so the preparation runs at most once per pass even
        // if it throws.
        if (bodyUnresolved) {
            bodyUnresolved = false;
            prepareTextureBody();
        }
    }

    /** Switches the texture body between the first-person and the regular view. */
    public void meshView(boolean firstPerson) {
        Object next = firstPerson ? FIRST_PERSON_VIEW : EPIC_VIEW;
        // Views are the identity markers above. view starts null, so the first call always stores
        // one.
        if (view == next) return;
        view = next;
        // A body is rebuilt for the new view only when one was already held. Worn passes get
        // theirs from the wearable path instead.
        if (textureBody != null) {
            textureBody = null;
            textureRevision = null;
            textureOnly = false;
            if (!worn && body) prepareTextureBody();
        }
    }

    /** Whether composite textures may be used: vanilla batched buffers or an active shader pack. */
    private boolean nativeTextureBuffers() {
        return batchedBuffers() || ShaderPacks.active();
    }

    private boolean batchedBuffers() {
        return batched(buffers);
    }

    static boolean batched(MultiBufferSource buffers) {
        return buffers instanceof MultiBufferSource.BufferSource
                || buffers instanceof OutlineBufferSource;
    }

    /** Detects the fully buffered source of Iris/Oculus by class name. */
    private static final class ShaderModBuffers {
        static final boolean PRESENT =
                present("net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
                        || present("net.coderbot.batchedentityrendering.impl.FullyBufferedMultiBufferSource");

        private static boolean present(String type) {
            try {
                Class.forName(type, false, ModelBloodPass.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError absent) {
                return false;
            }
        }

        static boolean own(Object buffers) {
            if (!PRESENT || buffers == null) return false;
            // Subclasses of the buffered source count as well.
            for (Class<?> type = buffers.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getName()
                        .endsWith(".batchedentityrendering.impl.FullyBufferedMultiBufferSource")) return true;
            }
            return false;
        }
    }

    /** Ties the composite to the flush of the render type (and its outline) for vanilla batched
     * buffers; otherwise holds it for the frame. */
    static void hold(MultiBufferSource buffers, RenderType type, ModelCompositeTextures.Handle handle, boolean counted) {
        // Composites are held for the whole frame unless vanilla batched buffers flush them. That
        // means non-batched sources, a shader mod's buffered source, an active shader pack and
        // camera catching all hold.
        if (!batched(buffers) || ShaderModBuffers.PRESENT || ShaderPacks.active() || RealCameraCompat.catching()) {
            ModelCompositeTextures.holdForFrame(handle, counted);
            return;
        }
        if (counted) ModelCompositeTextures.pin(type, handle);
        else ModelCompositeTextures.keep(type, handle);
        // An outline source also draws the outline type, so the composite stays tied to that flush
        // too.
        if (buffers instanceof OutlineBufferSource) {
            type.outline().ifPresent(outline -> {
                if (counted) ModelCompositeTextures.pin(outline, handle);
                else ModelCompositeTextures.keep(outline, handle);
            });
        }
    }

    private void prepareTextureBody() {
        // Only a living entity with a body frame, its own renderer and something to show gets a
        // body. Items, worn and capture-only passes do not, and the buffers must accept composite
        // textures.
        if (!TEXTURE_BODIES_ENABLED || !body || renderer == null || item || worn || captureOnly
                || !(entity instanceof LivingEntity)
                || !nativeTextureBuffers()
                || stains.isEmpty() && grime.clean()) return;
        prepareTextureState(
                new BodyKey(entity.getUUID(), PREPARATION_OWNERS.token(renderer), view),
                primaryTexture());
    }

    /** Prepares a texture body for a worn item from the texture of its render type. */
    private void prepareTextureWearable(RenderType type) {
        // Worn items are drawn with no renderer set; a body already chosen in this pass is kept.
        if (textureBody != null || !worn || !body || renderer != null || captureOnly
                || !(entity instanceof LivingEntity) || (stains.isEmpty() && grime.clean())
                || !nativeTextureBuffers()
                || !TEXTURE_BODIES_ENABLED || !ModelCompositeTextures.supported(type)) return;
        ResourceLocation primary = texture(type);
        // Geometry drawn from the block atlas gets no wearable body.
        if (primary == null || primary.equals(TextureAtlas.LOCATION_BLOCKS)) return;
        // The key holds the wearable's family, so each wearable on an entity gets its own body.
        prepareTextureState(
                new BodyKey(entity.getUUID(), new WearableTexture(detachedFamily(grimeFamily), item), view),
                primary);
    }

    private void prepareTextureState(BodyKey identity, ResourceLocation primary) {
        long bloodTimed = BloodTimings.start();
        try {
            textureBody = TEXTURE_BODIES.get(identity);
            if (textureBody == null) {
                // When full, evict the least recently used body and release its textures.
                if (TEXTURE_BODIES.size() >= 1_024) {
                    Iterator<TextureBody> iterator = TEXTURE_BODIES.values().iterator();
                    TextureBody old = iterator.next();
                    iterator.remove();
                    ModelCompositeTextures.release(old.textures);
                }
                textureBody = new TextureBody();
                textureBody.primary = primary;
                TEXTURE_BODIES.put(identity, textureBody);
            }
            // A different primary texture starts a fresh body.
            if (!Objects.equals(textureBody.primary, primary)) {
                ModelCompositeTextures.release(textureBody.textures);
                textureBody = new TextureBody();
                textureBody.primary = primary;
                TEXTURE_BODIES.put(identity, textureBody);
            }
            if (textureBody.disabled && textureBody.enableAt != 0L) {
                // Stay disabled until the re-enable time has passed.
                if (System.nanoTime() - textureBody.enableAt < 0L) return;
                textureBody.disabled = false;
                textureBody.enableAt = 0L;
            }
            // Wait up to a second for the texture pixels to become readable, drawing only the
            // texture meanwhile, then fall back.
            if (textureBody.primaryMask == null) {
                textureBody.primaryMask = ScratchAlphaCache.get(textureBody.primary);
                if (textureBody.primaryMask == null) {
                    if (textureBody.sourceDeadline == 0L) {
                        // The "| 1L" applies to the sum, since "+" binds tighter, and keeps the
                        // deadline odd and so never zero; zero means no deadline has been set. One
                        // second is 1_000_000_000 ns.
                        textureBody.sourceDeadline = System.nanoTime() + 1_000_000_000L | 1L;
                    }
                    // Only a body with no recorded failures waits out the deadline; once failures
                    // is nonzero, an unreadable texture falls back at once.
                    if (System.nanoTime() - textureBody.sourceDeadline < 0L
                            && textureBody.failures == 0) {
                        textureOnly = true; return;
                    }
                    fallback(textureBody, "texture pixels not readable");
                    return;
                }
                // A readable texture clears the deadline and lifts a disable set while waiting, so
                // a later miss starts a fresh one-second wait.
                if (textureBody.sourceDeadline != 0L) {
                    textureBody.sourceDeadline = 0L;
                    textureBody.disabled = false;
                }
            }
            // A body disabled by fallback or with a re-enable time still ahead stops here.
            if (textureBody.disabled) return;

            // Keep the shown dry time while the drawn blood is unchanged and the body is still stable.
            long dry = dryAt();
            PreparationRevision shown = textureBody.visible;
            textureBody.hidden = hiddenMask();
            BloodStains drawn = drawnFor(textureBody);
            // The drawn blood is compared by reference, so only the same stains instance keeps the
            // earlier dry time.
            if (shown != null && shown.blood() == drawn && dry > shown.dryAt()
                    && dry < textureBody.stableUntil) {
                dry = shown.dryAt();
            }
            textureBody.dryAt = dry;
            textureRevision = currentRevision(textureBody, drawn, grime, standing(), opacity);
            if (textureBody.pending != null) {
                ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready =
                        PREPARATION.peek(textureBody.pending);
                if (ready != null && ready.revision().equals(textureBody.requested)) acceptTextureReady(ready);
                if (textureBody.disabled) return;
                // The pending key is dropped only when the queue no longer runs it and no ready
                // result matches the requested revision. A job still in flight keeps it.
                if (textureBody.pending != null
                        && !PREPARATION.pending(textureBody.pending)
                        && (ready == null || !ready.revision().equals(textureBody.requested))) {
                    // No job owns the pending key any more.
                    textureBody.pending = null;
                }
            }
            // Draw only the texture while a job is pending or the current textures already show
            // this revision.
            boolean covered = textureBody.pending != null || textureBody.textures != null
                    && textureBody.textures.valid()
                    && onShow(textureBody, textureRevision);
            if (covered) {
                textureOnly = true;
            } else {
                // The non-short-circuit "|" runs all three calls every time, whatever the earlier
                // ones return.
                textureOnly = waiting(textureBody) | settling(textureBody)
                        | !ModelCompositeTextures.budget();
            }
            // Reuse the previous pose to queue a new preparation while it still fits.
            if (!textureOnly) {
                DetachedPose previous = TEXTURE_POSES.get(textureBody);
                // Bounding box sizes are floored at 0.1, so a zero-size entity still gives a
                // usable pose revision.
                ModelPoseRevision next = new ModelPoseRevision(stains, grime.clean(),
                        textureRevision.standing, Math.max(0.1, entity.getBbWidth()),
                        Math.max(0.1, entity.getBbHeight()));
                if (previous != null && previous.poseRevision().canReuse(next)) {
                    PreparationRevision revision = textureRevision;
                    // The job is built by the supplier, so no job object is created when the queue
                    // returns a result or declines.
                    ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready = PREPARATION.request(
                            previous.key, revision, previous.retainedBytes,
                            () -> new ModelPreparationQueue.Job<>(previous.retainedBytes,
                                    () -> PREPARATION_CPU.prepare(previous.input(revision),
                                            revision.dryAt())));
                    textureBody.pending = previous.key;
                    textureBody.requested = revision;
                    if (ready != null && ready.revision().equals(revision)) {
                        acceptTextureReady(ready);
                    } else if (!PREPARATION.pending(previous.key)) {
                        // Nothing was queued; retry a little later.
                        textureBody.pending = null;
                        // The retry time is 100 ms ahead, and "| 1L" again keeps it nonzero so it
                        // cannot be mistaken for unset.
                        textureBody.retryAt = System.nanoTime() + 100_000_000L | 1L;
                    }
                    // After a request the texture alone is drawn until the result is accepted,
                    // unless acceptance disabled the body.
                    textureOnly = !textureBody.disabled;
                }
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.MODEL_PREPARE, bloodTimed);
        }
    }

}

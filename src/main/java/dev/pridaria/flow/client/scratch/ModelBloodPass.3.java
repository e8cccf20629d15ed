package dev.pridaria.flow.client.scratch;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.client.BloodAblation;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.client.SkinMasks;
import dev.pridaria.flow.compat.CuriosRenderSlot;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelPreparationQueue;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelWearableBloodKey;
import dev.pridaria.flow.geometry.ModelWearableKey;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import dev.pridaria.flow.registry.ModComponents;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import org.joml.Matrix4fc;

public final class ModelBloodPass implements MultiBufferSource {
    /**
     * ArrayDeque is not thread-safe, so each thread keeps its own pool.
     */
    private static final ThreadLocal<ArrayDeque<ModelBloodPass>> POOL = ThreadLocal.withInitial(ArrayDeque::new);
    /**
     * Shared across threads, hence atomic.
     */
    private static final AtomicInteger CAPTURING = new AtomicInteger();
    private boolean live;

    /** Identity of a layout: body type plus its face keys, with the hash computed once. */
    private static final class LayoutKey {
        final Object bodyType;
        final List<FaceKey> faces;
        private final int hash;
        final boolean covered;

        LayoutKey(Object bodyType, List<FaceKey> faces) {
            this(bodyType, faces, false);
        }

        LayoutKey(Object bodyType, List<FaceKey> faces, boolean covered) {
            this.bodyType = bodyType;
            // The copy keeps the key unchanged if the caller's list is later modified. List.copyOf
            // rejects null elements.
            this.faces = List.copyOf(faces);
            this.covered = covered;
            hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }

        @Override public int hashCode() { return hash; }

        @Override public boolean equals(Object other) {
            // The cached hash is compared first as a cheap reject before the list comparison.
            return this == other || other instanceof LayoutKey key && hash == key.hash && covered == key.covered
                    && Objects.equals(bodyType, key.bodyType) && faces.equals(key.faces);
        }
    }

    /**
     * values() returns a new array on every call, so the slots are read once.
     */
    private static final EquipmentSlot[] WORN_SLOTS = EquipmentSlot.values();

    /** Render-thread caches, and their evictions, wired once. */
    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static final GrimeCache GRIMES = new GrimeCache();
    /**
     * An evicted layout is also dropped from the pattern and grime caches, so they hold nothing
     * for layouts no longer cached.
     */
    private static final ModelLayoutCache<LayoutKey, ModelBloodLayout> LAYOUTS = ModelLayoutCache.battleWorkingSet(evicted -> {
        ModelBloodPass.PATTERNS.removeLayout(evicted);
        ModelBloodPass.GRIMES.removeLayout(evicted);
    });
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
        // Last answer of follow, kept until the current blood or the visible revision changes.
        BloodStains followedBlood;
        PreparationRevision followedVisible;
        boolean followedShows;
        boolean followedWashed;
        ScratchAlphaCache.Mask primaryMask;
        /**
         * Created lazily from directMesh. After that only explicit sets change it.
         */
        AtomicBoolean copies() {
            if (copies == null) copies = new AtomicBoolean(!directMesh);
            return copies;
        }
    }
    private Object view;
    private boolean bodyUnresolved;
    private PreparationRevision textureRevision;
    private boolean textureOnly;
    private int light;
    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem;
    private boolean ownFrame;
    private EquipmentSlot wornSlot;
    private Object grimeFamily;
    private ItemStack sourceStack;
    private Object bloodFamily;
    private MultiBufferSource buffers;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    private ResourceLocation primaryTexture;
    private ResourceLocation previewTexture;
    private boolean primaryTextureKnown;
    private long renderStarted;
    private long layoutMissBefore;
    private long bloodMissBefore;
    private long grimeMissBefore;
    private long referencesBefore;
    private long grimeCellsBefore;
    private long grimeTilesBefore;
    private boolean item;
    private boolean worn;
    private boolean captureOnly;
    private float opacity = 1.0F;
    private double placedFlow;
    private boolean body;
    private boolean bloodOnBody;
    private BodyRenderFrame bodyFrame;
    private RenderNormalFrame normalFrame;

    /** Publishes a finished texture bake, or falls back when there is none or no room for it. */
    private void acceptTextureReady(ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready) {
        long bloodTimed = BloodTimings.start();
        try {
            ModelTextureBake.Result baked = ready.value().textureBake();
            // No bake means the kernel gave a reason to fall back instead.
            if (baked == null) {
                fallback(textureBody, ready.value().textureFallback());
                return;
            }
            ModelCompositeTextures.Textures uploaded = ModelCompositeTextures.publish(textureBody.textures, baked,
                    textureBody.directMesh);
            // A null upload without a space refusal leaves pending, requested and the visible
            // composite as they were.
            if (uploaded == null && ModelCompositeTextures.refusedForSpace()) {
                fallback(textureBody, "composite texture store full");
                return;
            }
            if (uploaded == null) return;
            // A successful publish clears the backoff and any outstanding request.
            textureBody.failures = 0;
            textureBody.textures = uploaded;
            textureBody.visible = ready.revision();
            textureBody.stableUntil = ready.value().stableUntil();
            // The low bit is forced on so a publish never leaves publishedAt at 0, which settling
            // reads as "never published".
            textureBody.publishedAt = System.nanoTime() | 1L;
            textureBody.pending = null;
            textureBody.requested = null;
        } finally {
            // Timing is recorded on every exit, including the fallback returns.
            BloodTimings.stop(BloodTimings.Work.MODEL_UPLOAD, bloodTimed);
        }
    }

    private static final Set<String> FALLBACKS_LOGGED = new HashSet<>();

    /** Disables the texture body and schedules a retry, backing off exponentially up to a minute. */
    private static void fallback(TextureBody body, String reason) {
        // Each primary texture and reason pair is logged once, and the set stops growing at 512
        // entries.
        if (FALLBACKS_LOGGED.size() < 512
                && FALLBACKS_LOGGED.add(body.primary + ": " + reason)) {
            LogUtils.getLogger().info("[Blood Bits texture fallback] {}: {}", body.primary, reason);
        }
        body.disabled = true;
        // The composite is released and the pending request dropped. The body stays disabled until
        // enableAt.
        ModelCompositeTextures.release(body.textures);
        body.textures = null;
        body.pending = null;
        body.sourceDeadline = 0;
        // Retry delay is one second doubled per earlier failure, capped at a minute: failures 0
        // gives 1 s, 3 gives 8 s, and 6 or more gives 64 s, clamped to 60 s. The shift is capped
        // at 6 so it cannot overflow. The OR applies to the sum, keeping enableAt odd and nonzero.
        body.enableAt = System.nanoTime()
                + Math.min(60_000_000_000L, 1_000_000_000L << Math.min(6, body.failures)) | 1L;
        body.failures++;
    }

    /** Parts hidden on the owning entity, read live; none for items and item grime. */

    private int hiddenMask() {
        // Items, item grime and non-living entities hide nothing.
        return !grimeOnItem && !item && entity instanceof LivingEntity living
                ? HiddenParts.get(living) : 0;
    }

    /** The stains with hidden parts dropped. */

    private BloodStains drawnBlood() {
        return hiddenMask() == 0 ? stains : stains.withoutHidden(hiddenMask());
    }

    /** Per texture body: the stains with that body's hidden parts dropped, cached until the
     *  stains or the hiding change. */
    private BloodStains drawnFor(TextureBody body) {
        int hidden = body.hidden;
        // Nothing hidden: the stains are returned as they are.
        if (hidden == 0) return stains;
        // The drawnBlood check makes the first call compute even when the cached source and mask
        // happen to match. The cache is keyed on stains identity, not equality.
        if (body.drawnSource == stains && body.drawnHidden == hidden && body.drawnBlood != null) {
            return body.drawnBlood;
        }
        body.drawnSource = stains;
        body.drawnHidden = hidden;
        return body.drawnBlood = stains.withoutHidden(hidden);
    }

    private static PreparationRevision currentRevision(TextureBody body, BloodStains blood, Grime grime,
            boolean standing, float opacity) {
        PreparationRevision shown = body.visible;
        // Reuses the visible revision object when every field matches, so later identity checks in
        // onShow and follow succeed. Blood and grime are compared by identity, and opacity with
        // Float.compare.
        return shown != null && shown.blood() == blood && shown.grime() == grime
                && shown.standing() == standing && Float.compare(shown.opacity(), opacity) == 0
                && shown.dryAt() == body.dryAt && shown.hidden() == body.hidden
                ? shown : new PreparationRevision(blood, grime, standing, opacity, body.dryAt, body.hidden);
    }

    private static boolean onShow(TextureBody body, PreparationRevision current) {
        if (current == body.visible) return true;
        // Equal but not identical: current is adopted as visible so later checks take the identity
        // path.
        if (!current.equals(body.visible)) return false;
        body.visible = current;
        return true;
    }

    /** Whether the visible composite can display the current revision. */
    private static boolean shows(TextureBody body, PreparationRevision current) {
        if (body.visible == null || current == null) return false;
        follow(body, current);
        return body.followedShows;
    }

    /** Recomputed only when the current blood or the visible revision changes. */
    private static void follow(TextureBody body, PreparationRevision current) {
        // Only the identity of the current blood and of the visible revision key this cache. Other
        // fields of current do not trigger a recompute. body.visible must be non-null here.
        if (body.followedBlood == current.blood() && body.followedVisible == body.visible) return;
        body.followedBlood = current.blood();
        body.followedVisible = body.visible;
        body.followedShows = current.canDisplay(body.visible);
        body.followedWashed = PreparationRevision.partlyWashed(current.blood(), body.visible.blood());
    }

    /** Within 500 ms of a publish: whether the visible composite still shows the current
     *  blood while that blood is partly washed. */
    private boolean settling(TextureBody body) {
        // Answers only within 500 ms of a publish, and only when standing and opacity match the
        // visible revision. textureRevision must be non-null.
        if (body.publishedAt != 0 && System.nanoTime() - body.publishedAt < 500_000_000L
                && body.textures != null && body.textures.valid()
                && body.visible != null && textureRevision.standing() == body.visible.standing()
                && textureRevision.opacity() == body.visible.opacity()) {
            follow(body, textureRevision);
            return body.followedShows && body.followedWashed;
        }
        return false;
    }

    /** Whether geometry should be captured: never for previews, nor while only the texture
     *  path is in use. */
    public boolean captureGeometry() {
        if (previewTexture != null) return false;
        resolveBody();
        return !textureOnly;
    }

    public boolean captureGeometry(RenderType type) {
        // Previews never capture geometry.
        if (previewTexture != null) return false;
        resolveBody();
        prepareTextureWearable(type);
        return !textureOnly;
    }

    /** Switches the texture body to direct-mesh publishing, dropping its copied composites. */
    public void directMesh(RenderType type) {
        if (previewTexture != null) return;
        resolveBody();
        prepareTextureWearable(type);
        if (textureBody == null || textureBody.disabled || textureBody.directMesh) return;
        // directMesh is set before copies() so a first creation also starts false. The explicit
        // set covers a flag created earlier.
        textureBody.directMesh = true;
        textureBody.copies().set(false);
        ModelCompositeTextures.release(textureBody.textures);
        textureBody.textures = null;
        // Clearing visible makes shows() false until a direct-mesh composite is published.
        textureBody.visible = null;
        // The pass stays texture-only only while a bake is pending or the composite budget is
        // gone.
        textureOnly = textureBody.pending != null || !ModelCompositeTextures.budget();
    }

    /** Both halves of delaying the inner call: the type to hand it, and the lease keeping any
     *  composite texture it uses alive until the material is closed. */
    public record NativeMaterial(RenderType type, AutoCloseable lease) implements AutoCloseable {
        @Override public void close() {
            if (lease != null) {
                // A checked failure from the lease is rethrown unchecked. A null lease closes as a
                // no-op.
                try { lease.close(); }
                catch (Exception failure) { throw new IllegalStateException(failure); }
            }
        }
    }

    public MultiBufferSource nativeBuffers() { return buffers; }

    /** The type a deferred inner call should run with, swapped as {@link #getBuffer} would swap
     *  it now, together with a lease on the composite texture behind the swap. */
    public NativeMaterial nativeMaterial(RenderType original) {
        if (previewTexture != null) return new NativeMaterial(previewType(original), null);
        resolveBody();
        RenderType selected = compositeType(original);
        // A different type is only ever returned from the composite branch, so
        // textureBody.textures is non-null past this point.
        if (selected == original) return new NativeMaterial(original, null);
        ModelCompositeTextures.Handle handle = textureBody.textures.get(texture(original));
        // The lease keeps the composite texture alive until the deferred call closes the material.
        return new NativeMaterial(selected, ModelCompositeTextures.directLease(handle));
    }

    private RenderType compositeType(RenderType original) {
        if (textureBody == null || textureBody.disabled) return original;
        ResourceLocation texture = texture(original);
        // A body-material type the composites cannot support disables the body. Unlike fallback,
        // no enableAt is set here, so no retry is scheduled.
        if (Objects.equals(texture, textureBody.primary) && ScratchRenderType.bodyMaterial(original)
                && !ModelCompositeTextures.supported(original)) {
            LogUtils.getLogger().info("[Blood Bits texture fallback] {}: native material {}",
                    textureBody.primary, original);
            textureBody.disabled = true;
            textureOnly = false;
            return original;
        }
        // The composite is used only when it can display the current revision. Otherwise the
        // native type is kept.
        if (textureBody.textures != null && shows(textureBody, textureRevision)) {
            ModelCompositeTextures.Handle handle = textureBody.textures.get(texture);
            RenderType replacement = ModelCompositeTextures.variant(handle, original);
            return replacement != null ? replacement : original;
        }
        return original;
    }

    public void meshBodyFrame(Matrix4fc pose, float canonicalYaw) {
        frame(pose, canonicalYaw, FIRST_PERSON_VIEW);
    }

    public void meshArmFrame(Matrix4fc pose, float canonicalYaw, boolean right) {
        frame(pose, canonicalYaw, right ? FIRST_PERSON_RIGHT_VIEW : FIRST_PERSON_LEFT_VIEW);
    }

    private void frame(Matrix4fc pose, float canonicalYaw, Object firstPerson) {
        bodyFrame = BodyRenderFrame.of(pose, canonicalYaw);
        // The body and blood-on-body flags are set only when a body frame could be built from the
        // pose.
        body = bloodOnBody = bodyFrame != null;
        view = firstPerson;
        // The view is now known, so resolveBody need not work it out again.
        bodyUnresolved = false;
        prepareTextureBody();
    }

    /** Opens a pass for an item stack's blood and grime, or returns null when there is nothing
     *  to draw. */
    public static ModelBloodPass beginItem(ItemStack stack, MultiBufferSource buffers, int light, boolean item) {
        if (BloodAblation.entity || ShaderPacks.shadowPass() || RealCameraCompat.finding()) {
            return null;
        }
        // Unwrap a worn layer to the source it resolves to.
        if (buffers instanceof WornLayer layer) buffers = layer.source();
        // A pass nested in another pass is opened even with blood and grime both off, so its draws
        // still route through the parent.
        if (!enabled() && !showGrime() && !(buffers instanceof ModelBloodPass)) return null;
        BloodStains stains = enabled() ? ModComponents.blood(stack) : BloodStains.EMPTY;
        Grime grime = showGrime() ? ModComponents.grime(stack) : Grime.CLEAN;
        ModelBloodPass pass = stains.isEmpty() && grime.clean() && !(buffers instanceof ModelBloodPass)
                ? null : take(stains, buffers, light);
        if (pass != null) {
            pass.sourceStack = stack;
            pass.item = item;
            pass.grime = grime;
            pass.grimeOnItem = true;
            pass.grimeFamily = itemFamily(stack, buffers);
            // Blood shares the grime family unless a worn slot keys it apart.
            pass.bloodFamily = pass.grimeFamily;
            if (buffers instanceof ModelBloodPass parent) {
                // Nested in another pass: start from its normal frame and track the item's own poses.
                pass.normalFrame = parent.normalFrame;
                pass.ownFrame = true;
            }
            if (buffers instanceof ModelBloodPass parent && parent.worn && parent.body) {
                // Nested in a worn body pass: draw against the wearer's body frame.
                pass.worn = true;
                pass.entity = parent.entity;
                // Stack identity, not equality.
                if (parent.sourceStack == stack) {
                    // The same stack keeps the outer pass's grime family.
                    pass.grimeFamily = parent.grimeFamily;
                }
                pass.body = true;
                pass.bodyFrame = parent.bodyFrame;
            }
        }
        return pass;
    }

    /** Takes the item's normal frame from the pose it renders under, for passes that track
     *  their own frame (see {@link #ownFrame}). */
    public void itemPose(PoseStack.Pose pose) {
        if (!ownFrame) return;
        RenderNormalFrame own = RenderNormalFrame.of(pose.pose(), pose.normal());
        // A pose that yields no frame keeps the previous one.
        if (own != null) normalFrame = own;
    }

    /** View identities for the first-person body and arm frames. */
    private static final Object FIRST_PERSON_VIEW = new Object() {
        public String toString() { return "first-person"; }
    };
    private static final Object FIRST_PERSON_RIGHT_VIEW = new Object() {
        public String toString() { return "first-person right arm"; }
    };
    private static final Object FIRST_PERSON_LEFT_VIEW = new Object() {
        public String toString() { return "first-person left arm"; }
    };

    public static ModelBloodPass beginWorn(ItemStack stack, MultiBufferSource buffers, int light) {
        if (BloodAblation.worn) return null;
        ModelBloodPass pass = beginItem(stack, buffers, light, false);
        if (pass == null) return null;
        // Inside a body pass, the piece draws against the wearer's body frame.
        if (buffers instanceof ModelBloodPass parent && parent.body) {
            pass.entity = parent.entity;
            pass.bloodOnBody = true;
            pass.body = true;
            pass.bodyFrame = parent.bodyFrame;
            pass.normalFrame = parent.normalFrame;
            // Find the slot the stack is worn in.
            if (parent.entity instanceof LivingEntity living) {
                int slot = -1;
                for (EquipmentSlot candidate : WORN_SLOTS) {
                    // Matches by identity and takes the first slot holding this exact stack. If
                    // none matches, slot stays -1 and grime keeps the item family.
                    if (living.getItemBySlot(candidate) == stack) {
                        slot = candidate.ordinal();
                        pass.wornSlot = candidate;
                        break;
                    }
                }
                // Grime keyed by wearer and slot, so identical stacks in other slots keep their own.
                if (slot >= 0) {
                    pass.grimeFamily = new ModelWearableKey(living.getUUID(), ModelWearableKey.equipment(slot), stack.getItem());
                }
                // Blood keyed by wearer, slot, item and the first mark's seed.
                if (!pass.stains.isEmpty()) {
                    pass.bloodFamily = new ModelWearableBloodKey(
                            living.getUUID(), slot,
                            stack.getItem(), pass.stains.marks().get(0).seed());
                }
            }
        }
        pass.worn = true;
        return pass;
    }

    /** Keys the pass's grime and blood to the wearer and an explicit wearable slot. */
    public void ownLayer(LivingEntity wearer, ModelWearableKey.Slot slot) {
        // Without a source stack there is no item to key by, so the families are left as they are.
        if (sourceStack == null) return;
        grimeFamily = new ModelWearableKey(wearer.getUUID(), slot, sourceStack.getItem());
        bloodFamily = stains.isEmpty() ? grimeFamily
                : new ModelWearableBloodKey(wearer.getUUID(), 64 + slot.index(),
                        sourceStack.getItem(), stains.marks().get(0).seed());
    }

    /** A buffer source for one worn piece that opens its pass lazily, on first use. */
    public static final class WornLayer implements MultiBufferSource {
        private static final ThreadLocal<ArrayDeque<WornLayer>> LAYERS = ThreadLocal.withInitial(ArrayDeque::new);
        private ItemStack stack;
        private MultiBufferSource buffers;
        private int light;
        private boolean begun;
        private ModelBloodPass pass;
        private WornLayer() {}
        public static WornLayer open(ItemStack stack, MultiBufferSource buffers, int light) {
            // Layers are pooled per thread.
            ArrayDeque<WornLayer> pool = LAYERS.get();
            // Pooled layers come back with begun false, so the pass opens lazily again.
            WornLayer layer = pool.isEmpty() ? new WornLayer() : pool.removeFirst();
            layer.stack = stack;
            layer.buffers = buffers;
            layer.light = light;
            return layer;
        }
        MultiBufferSource source() {
            if (!begun) {
                begun = true;
                pass = ModelBloodPass.beginWorn(stack, buffers, light);
            }
            return pass != null ? pass : buffers;
        }
        @Override public VertexConsumer getBuffer(RenderType type) { return source().getBuffer(type); }
        /** The pass behind these buffers, unwrapping a worn layer; null if there is none. */
        public static ModelBloodPass passOf(MultiBufferSource buffers) {
            if (buffers instanceof WornLayer layer) buffers = layer.source();
            return buffers instanceof ModelBloodPass pass ? pass : null;
        }

        /** Ends the layer's pass, if this draw ever opened one. */
        public void finish() {
            if (pass != null) pass.finish();
        }

        public void release() {
            ModelBloodPass begunPass = pass;
            // Fields are cleared before the pass is released, so a pooled layer never refers to
            // the old pass.
            stack = null;
            buffers = null;
            pass = null;
            begun = false;
            try {
                if (begunPass != null) begunPass.release();
            } finally {
                ArrayDeque<WornLayer> pool = LAYERS.get();
                // The layer returns to the pool even if releasing its pass throws. The pool is
                // capped at 16.
                if (pool.size() < 16) pool.addFirst(this);
            }
        }
    }

    /** Keys grime to the Curios slot read from the render context. */
    public void accessorySlot(Object context) {
        ModelWearableKey.Slot slot = CuriosRenderSlot.read(context);
        if (entity != null && sourceStack != null && slot != null) {
            grimeFamily = new ModelWearableKey(entity.getUUID(), slot, sourceStack.getItem());
        }
    }

    /** A worn pass for an accessory: drawn as an item, without blood on the body. */
    public static ModelBloodPass beginAccessory(ItemStack stack, MultiBufferSource buffers, int light) {
        if (BloodAblation.worn) return null;
        ModelBloodPass pass = beginWorn(stack, buffers, light);
        if (pass != null) {
            pass.item = true;
            // Accessories are drawn as items and put no blood on the body.
            pass.bloodOnBody = false;
        }
        return pass;
    }

    /** A capture-only pass for placed blood. */
    public static ModelBloodPass beginPlaced(BloodStains stains, MultiBufferSource buffers, int light, float opacity, double flow) {
        if (!enabled() || ShaderPacks.shadowPass()) return null;
        ModelBloodPass pass = acquire(stains, buffers, light);
        if (pass != null) {
            pass.item = true;
            // Placed blood is only captured, at the given opacity and flow.
            pass.captureOnly = true;
            pass.opacity = opacity;
            pass.placedFlow = flow;
        }
        return pass;
    }

    private static ModelBloodPass acquire(BloodStains stains, MultiBufferSource buffers, int light) {
        // Empty stains open no pass.
        return stains.isEmpty() ? null : take(stains, buffers, light);
    }

    private static ModelBloodPass take(BloodStains stains, MultiBufferSource buffers, int light) {
        // Passes are pooled per thread.
        ArrayDeque<ModelBloodPass> pool = POOL.get();
        ModelBloodPass pass = pool.isEmpty() ? new ModelBloodPass() : pool.removeFirst();
        // live guards the counter so a reused pass is counted once, not once per take.
        if (!pass.live) {
            pass.live = true;
            CAPTURING.incrementAndGet();
        }
        pass.stains = stains;
        // A pass nested inside another draws into the outer pass's buffers.
        pass.buffers = buffers instanceof ModelBloodPass parent ? parent.buffers : buffers;
        pass.light = light;
        pass.renderStarted = System.nanoTime();
        // Cache counter baselines for this pass.
        pass.layoutMissBefore = LAYOUTS.cacheMisses();
        pass.bloodMissBefore = PATTERNS.cacheMisses();
        pass.grimeMissBefore = GRIMES.cacheMisses();
        pass.referencesBefore = GRIMES.bodyReferenceCaptures();
        pass.grimeCellsBefore = GRIMES.recomposedCells();
        pass.grimeTilesBefore = GRIMES.rebuiltTiles();
        return pass;
    }

    private ResourceLocation primaryTexture() {
        // The texture is looked up once per pass and needs renderer and entity to be set.
        if (!primaryTextureKnown) {
            primaryTexture = renderer.getTextureLocation(entity);
            primaryTextureKnown = true;
        }
        return primaryTexture;
    }

    private ScratchAlphaCache.Mask textureMask(ResourceLocation texture) {
        ScratchAlphaCache.Mask found = ScratchAlphaCache.get(texture);
        // The skin mask is applied only to a player's primary texture and needs a renderer to find
        // it. Other textures get the cached mask unchanged.
        return found == null || renderer == null || !(entity instanceof Player player)
                || !texture.equals(primaryTexture())
                ? found : SkinMaskedMasks.apply(found, SkinMasks.of(player.getUUID()));
    }

    /** Cached preview render types, keyed by base type identity. */
    private static final Map<RenderType, RenderType> PREVIEW_TYPES = new IdentityHashMap<>();
    private static ResourceLocation previewTypesFor;
    private WeakReference<LayoutKey> previousLayout;
}

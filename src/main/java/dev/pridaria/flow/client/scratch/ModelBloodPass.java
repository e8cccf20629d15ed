package dev.pridaria.flow.client.scratch;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.logging.LogUtils;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelFaceSides;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPigmentTileCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelPreparationOwners;
import dev.pridaria.flow.geometry.ModelPreparationQueue;
import dev.pridaria.flow.geometry.ModelSurfacePatch;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelWearableKey;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import dev.pridaria.flow.geometry.SkinBlood;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

/**
 * Passes are pooled per thread. A pass counts toward capturing() only while it is live.
 */
public final class ModelBloodPass implements MultiBufferSource {
    private static final int MAX_FACES = 4096;
    private static final ThreadLocal<ArrayDeque<ModelBloodPass>> POOL = ThreadLocal.withInitial(ArrayDeque::new);
    /** Sprite of the quad currently being captured on this thread. */
    private static final ThreadLocal<TextureAtlasSprite> QUAD_SPRITE = new ThreadLocal<>();
    /**
     * This count is shared by all threads, so capturing() reports a live pass on any thread, not
     * only the calling one.
     */
    private static final AtomicInteger CAPTURING = new AtomicInteger();
    private boolean live;

    /** Whether any blood pass is currently capturing a model. */
    public static boolean capturing() {
        return CAPTURING.get() > 0;
    }

    /**
     * The counter is decremented only while this pass is live, so calling idle() a second time has
     * no effect on it.
     */
    private void idle() {
        if (live) {
            live = false;
            CAPTURING.decrementAndGet();
        }
    }

    private static final class LayoutKey {
        final Object bodyType;
        final List<FaceKey> faces;
        private final int hash;
        /** Cover state is part of the key, so covered and uncovered layouts never match. */
        final boolean covered;

        LayoutKey(Object bodyType, List<FaceKey> faces) {
            this(bodyType, faces, false);
        }

        LayoutKey(Object bodyType, List<FaceKey> faces, boolean covered) {
            this.bodyType = bodyType;
            // The face list is copied so that later changes to the caller's list cannot alter a
            // key already stored in a map. List.copyOf throws on null elements.
            this.faces = List.copyOf(faces);
            this.covered = covered;
            // The flag adds 1 to the hash, so a covered key and an uncovered key built from the
            // same faces hash differently.
            this.hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // The cached hash is compared first to reject mismatches cheaply before the face lists
            // are compared.
            return this == other
                    || other instanceof LayoutKey key
                    && hash == key.hash
                    && covered == key.covered
                    && Objects.equals(bodyType, key.bodyType)
                    && faces.equals(key.faces);
        }
    }

    /** Identifies one drawn body by entity, renderer and view. */
    private record BodyKey(UUID entity, Object renderer, Object view) {
        /**
         * A body drawn without a view uses null for it.
         */
        BodyKey(UUID entity, Object renderer) {
            this(entity, renderer, null);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof BodyKey key
                    && (entity == key.entity || entity != null && entity.equals(key.entity))
                    && (renderer == key.renderer || renderer != null && renderer.equals(key.renderer))
                    && (view == key.view || view != null && view.equals(key.view));
        }

        @Override
        public int hashCode() {
            return ((entity == null ? 0 : entity.hashCode()) * 31 + (renderer == null ? 0 : renderer.hashCode()))
                    * 31 + (view == null ? 0 : view.hashCode());
        }
    }

    private record ViewFamily(Object family, Object view) {
        @Override
        public boolean equals(Object other) {
            return other instanceof ViewFamily key
                    && (family == key.family || family != null && family.equals(key.family))
                    && (view == key.view || view != null && view.equals(key.view));
        }

        @Override
        public int hashCode() {
            return (family == null ? 0 : family.hashCode()) * 31 + (view == null ? 0 : view.hashCode());
        }
    }

    /**
     * Each view is compared by identity; its toString serves only to label it. A distinct view
     * gives the same entity and renderer a separate BodyKey entry.
     */
    private static final Object EPIC_VIEW = new Object() {
        public String toString() {
            return "epic";
        }
    };
    // Distinct view identities for the first-person body and each arm.
    private static final Object FIRST_PERSON_VIEW = new Object() {
        public String toString() {
            return "first-person";
        }
    };
    private static final Object FIRST_PERSON_RIGHT_VIEW = new Object() {
        public String toString() {
            return "first-person right arm";
        }
    };
    private static final Object FIRST_PERSON_LEFT_VIEW = new Object() {
        public String toString() {
            return "first-person left arm";
        }
    };

    private record WearableTexture(Object stack, boolean accessory) {
        @Override
        public boolean equals(Object other) {
            return other instanceof WearableTexture key
                    && (stack == key.stack || stack != null && stack.equals(key.stack))
                    && accessory == key.accessory;
        }

        @Override
        public int hashCode() {
            // 1231 and 1237 are the same values Boolean.hashCode uses.
            return (stack == null ? 0 : stack.hashCode()) * 31 + (accessory ? 1231 : 1237);
        }
    }

    /** Cached because {@link EquipmentSlot#values()} allocates its array. */
    private static final EquipmentSlot[] WORN_SLOTS = EquipmentSlot.values();

    /** Identity-keyed stack handle. */
    private static final class ItemKey {
        final ItemStack stack;

        ItemKey(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        public int hashCode() {
            // Two equal but separate stacks get different keys.
            return System.identityHashCode(stack);
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof ItemKey key && stack == key.stack;
        }
    }

    /** Slot keys for the main hand and the off hand. */
    private static final ModelWearableKey.Slot[] HANDS = {
            ModelWearableKey.equipment(0), ModelWearableKey.equipment(1)};
    /** Lazily created slot keys for the local player's inventory positions. */
    private static final ModelWearableKey.Slot[] INVENTORY = new ModelWearableKey.Slot[64];

    /**
     * Keys a stack by the hand that holds it or by its slot in the local
     * player's inventory; any other stack is keyed by identity.
     */
    private static Object itemFamily(ItemStack stack, MultiBufferSource buffers) {
        LocalPlayer player = Minecraft.getInstance().player;
        // The holder is the entity of the pass doing the drawing when that entity is living;
        // otherwise it is the local player. Hand stacks are matched by reference, not by equals.
        LivingEntity holder = buffers instanceof ModelBloodPass pass
                && pass.entity instanceof LivingEntity living
                ? living
                : player;
        // With no living holder and no local player, the stack can only be keyed by identity.
        if (holder == null) {
            return new ItemKey(stack);
        }
        if (holder.getMainHandItem() == stack) {
            return new ModelWearableKey(holder.getUUID(), HANDS[0], stack.getItem());
        }
        if (holder.getOffhandItem() == stack) {
            return new ModelWearableKey(holder.getUUID(), HANDS[1], stack.getItem());
        }
        // Search items, then armor, then offhand, then the remaining container slots.
        if (holder == player) {
            Inventory inventory = player.getInventory();
            int slot = slotOf(inventory.items, stack);
            int before = 0;
            if (slot < 0) {
                before = inventory.items.size();
                slot = slotOf(inventory.armor, stack);
            }
            if (slot < 0) {
                before += inventory.armor.size();
                slot = slotOf(inventory.offhand, stack);
            }
            if (slot < 0) {
                before += inventory.offhand.size();
                // Extra slots are searched by container index, starting just after the offhand.
                // Setting slot to extra - before means that before + slot below gives back the
                // container index. Indices of 64 or more are never searched.
                for (int extra = before; extra < inventory.getContainerSize() && extra < INVENTORY.length; extra++) {
                    if (inventory.getItem(extra) == stack) {
                        slot = extra - before;
                        break;
                    }
                }
            }
            // Any negative result becomes -1; otherwise the index within its list becomes the
            // flattened slot.
            slot = slot < 0 ? -1 : before + slot;
            // A stack in a slot of 64 or more, or a stack not found anywhere, falls back to an
            // identity key.
            if (slot >= 0 && slot < INVENTORY.length) {
                if (INVENTORY[slot] == null) {
                    INVENTORY[slot] = new ModelWearableKey.Slot("inventory", "", slot, false);
                }
                return new ModelWearableKey(player.getUUID(), INVENTORY[slot], stack.getItem());
            }
        }
        return new ItemKey(stack);
    }

    private static int slotOf(List<ItemStack> stacks, ItemStack stack) {
        int n = stacks.size();
        for (int i = 0; i < n; i++) {
            // This compares by reference, so an equal stack held in another slot does not match.
            if (stacks.get(i) == stack) {
                return i;
            }
        }
        return -1;
    }

    private record PartFace(Object cube, int polygon) {
        @Override
        public boolean equals(Object other) {
            return other instanceof PartFace key
                    && (cube == key.cube || cube != null && cube.equals(key.cube))
                    && polygon == key.polygon;
        }

        @Override
        public int hashCode() {
            return (cube == null ? 0 : cube.hashCode()) * 31 + polygon;
        }
    }

    private record TriangleFace(ResourceLocation material, int primitive) {
        @Override
        public boolean equals(Object other) {
            return other instanceof TriangleFace key
                    && (material == key.material || material != null && material.equals(key.material))
                    && primitive == key.primitive;
        }

        @Override
        public int hashCode() {
            return (material == null ? 0 : material.hashCode()) * 31 + primitive;
        }
    }

    private record AnchorFace(
            Object owner,
            ResourceLocation material,
            int width,
            int height,
            float u0,
            float v0,
            float u1,
            float v1,
            float u2,
            float v2,
            float u3,
            float v3
    ) {
        /**
         * Floats are compared by their bit patterns, matching hashCode. As a result, NaN equals
         * NaN, while 0.0 and -0.0 are different keys.
         */
        @Override
        public boolean equals(Object other) {
            return other instanceof AnchorFace key
                    && (owner == key.owner || owner != null && owner.equals(key.owner))
                    && (material == key.material || material != null && material.equals(key.material))
                    && width == key.width
                    && height == key.height
                    && Float.floatToIntBits(u0) == Float.floatToIntBits(key.u0)
                    && Float.floatToIntBits(v0) == Float.floatToIntBits(key.v0)
                    && Float.floatToIntBits(u1) == Float.floatToIntBits(key.u1)
                    && Float.floatToIntBits(v1) == Float.floatToIntBits(key.v1)
                    && Float.floatToIntBits(u2) == Float.floatToIntBits(key.u2)
                    && Float.floatToIntBits(v2) == Float.floatToIntBits(key.v2)
                    && Float.floatToIntBits(u3) == Float.floatToIntBits(key.u3)
                    && Float.floatToIntBits(v3) == Float.floatToIntBits(key.v3);
        }

        @Override
        public int hashCode() {
            int value = owner == null ? 0 : owner.hashCode();
            value = value * 31 + (material == null ? 0 : material.hashCode());
            value = value * 31 + width;
            value = value * 31 + height;
            value = value * 31 + Float.floatToIntBits(u0);
            value = value * 31 + Float.floatToIntBits(v0);
            value = value * 31 + Float.floatToIntBits(u1);
            value = value * 31 + Float.floatToIntBits(v1);
            value = value * 31 + Float.floatToIntBits(u2);
            value = value * 31 + Float.floatToIntBits(v2);
            value = value * 31 + Float.floatToIntBits(u3);
            value = value * 31 + Float.floatToIntBits(v3);
            return value;
        }
    }

    private static final class CubeContext {
        final Object cube;
        int polygon;

        CubeContext(Object cube) {
            this.cube = cube;
        }
    }

    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static final SkinBlood SKIN_BLOOD = new SkinBlood();
    private static final ModelPigmentTileCache SURFACE_PIXELS = new ModelPigmentTileCache(16L * 1024 * 1024);
    private static final GrimeCache GRIMES = new GrimeCache();
    /**
     * When a layout is evicted, its blood patterns and grime are dropped with it, so neither cache
     * keeps entries for a layout that no longer exists.
     */
    private static final ModelLayoutCache<LayoutKey, ModelBloodLayout> LAYOUTS =
            ModelLayoutCache.battleWorkingSet(layout -> {
                PATTERNS.removeLayout(layout);
                GRIMES.removeLayout(layout);
            });
    private static long preparationEpoch;
    /**
     * This is held weakly, so a prepared layout that has been evicted elsewhere is not kept alive
     * by this reference.
     */
    private WeakReference<PreparedLayout> previousPreparedLayout;

    private record PreparationKey(
            LayoutKey layout,
            Object blood,
            Object dirt,
            boolean placement,
            boolean protectedBlood,
            boolean transferred,
            boolean itemGrime,
            boolean hasBody,
            boolean textures
    ) {
        @Override
        public boolean equals(Object other) {
            return other instanceof PreparationKey key
                    && (layout == key.layout || layout != null && layout.equals(key.layout))
                    && (blood == key.blood || blood != null && blood.equals(key.blood))
                    && (dirt == key.dirt || dirt != null && dirt.equals(key.dirt))
                    && placement == key.placement
                    && protectedBlood == key.protectedBlood
                    && transferred == key.transferred
                    && itemGrime == key.itemGrime
                    && hasBody == key.hasBody
                    && textures == key.textures;
        }

        @Override
        public int hashCode() {
            int value = layout == null ? 0 : layout.hashCode();
            value = value * 31 + (blood == null ? 0 : blood.hashCode());
            value = value * 31 + (dirt == null ? 0 : dirt.hashCode());
            value = value * 31 + (placement ? 1231 : 1237);
            value = value * 31 + (protectedBlood ? 1231 : 1237);
            value = value * 31 + (transferred ? 1231 : 1237);
            value = value * 31 + (itemGrime ? 1231 : 1237);
            value = value * 31 + (hasBody ? 1231 : 1237);
            return value * 31 + (textures ? 1231 : 1237);
        }
    }

    private record PreparedLayout(
            LayoutKey key,
            boolean anchored,
            LayoutKey source,
            long epoch
    ) {
        /**
         * This checks the source key against the live face list without building a new LayoutKey.
         * It reads only the first count faces, so count must not exceed faces.size(). An entry
         * from an earlier epoch never matches, even when its faces are identical.
         */
        boolean matches(Object bodyType, List<Face> faces, int count, long generation, boolean covered) {
            if (epoch != generation || source.covered != covered
                    || !Objects.equals(source.bodyType, bodyType)
                    || source.faces.size() != count) {
                return false;
            }
            for (int i = 0; i < count; i++) {
                if (!Objects.equals(source.faces.get(i), faces.get(i).key)) {
                    return false;
                }
            }
            return true;
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PreparedLayout key
                    && (this.key == key.key || this.key != null && this.key.equals(key.key))
                    && anchored == key.anchored
                    && (source == key.source || source != null && source.equals(key.source))
                    && epoch == key.epoch;
        }

        @Override
        public int hashCode() {
            int value = key == null ? 0 : key.hashCode();
            value = value * 31 + (anchored ? 1231 : 1237);
            value = value * 31 + (source == null ? 0 : source.hashCode());
            // This folds the long epoch into an int the same way Long.hashCode does.
            return value * 31 + (int) (epoch ^ (epoch >>> 32));
        }
    }

    private static final ModelLayoutCache<LayoutKey, PreparedLayout> PREPARATION_LAYOUTS =
            new ModelLayoutCache<>(128, 8L * 1024 * 1024, 8L * 1024 * 1024, ignored -> {
            });

    /** The visual state behind one preparation request. */
    private record PreparationRevision(
            BloodStains blood,
            Grime grime,
            boolean standing,
            float opacity,
            long dryAt,
            int hidden
    ) {
        PreparationRevision(BloodStains blood, Grime grime, boolean standing, float opacity) {
            // A revision created without them has dryAt 0 and hidden 0.
            this(blood, grime, standing, opacity, 0L, 0);
        }

        PreparationRevision(BloodStains blood, Grime grime, boolean standing, float opacity, long dryAt) {
            this(blood, grime, standing, opacity, dryAt, 0);
        }

        /** Whether this revision keeps the hidden state and continues the visible blood. */
        boolean canDisplay(PreparationRevision visible) {
            // The hidden state must be the same, and the new blood must continue the visible
            // blood.
            return hidden == visible.hidden && blood.continues(visible.blood);
        }

        /** Whether only a partial wash separates this revision from the visible one. */
        boolean gradual(PreparationRevision visible) {
            // Unlike equals, opacity here is compared numerically, so 0.0 and -0.0 count as the
            // same.
            return hidden == visible.hidden
                    && standing == visible.standing
                    && opacity == visible.opacity
                    && partlyWashed(blood, visible.blood);
        }

        static boolean partlyWashed(BloodStains current, BloodStains displayed) {
            // A wash that empties blood which was visible is not gradual. An empty result counts
            // as partly washed only when the displayed blood was already empty.
            return current.washedFrom(displayed) && (!current.isEmpty() || displayed.isEmpty());
        }

        @Override
        public boolean equals(Object other) {
            return other instanceof PreparationRevision key
                    && (blood == key.blood || blood != null && blood.equals(key.blood))
                    && (grime == key.grime || grime != null && grime.equals(key.grime))
                    && standing == key.standing
                    && Float.floatToIntBits(opacity) == Float.floatToIntBits(key.opacity)
                    && dryAt == key.dryAt
                    && hidden == key.hidden;
        }

        @Override
        public int hashCode() {
            int value = blood == null ? 0 : blood.hashCode();
            value = value * 31 + (grime == null ? 0 : grime.hashCode());
            value = value * 31 + (standing ? 1231 : 1237);
            value = value * 31 + Float.floatToIntBits(opacity);
            value = value * 31 + (int) (dryAt ^ (dryAt >>> 32));
            return value * 31 + hidden;
        }
    }

    private static final ModelPreparationOwners PREPARATION_OWNERS = new ModelPreparationOwners();
    private static final ModelPreparationKernel PREPARATION_CPU = new ModelPreparationKernel();
    /**
     * The limits written into the prewarm log line are these values in bytes: 32 MiB is 33554432
     * and 64 MiB is 67108864. Change the log line whenever these change.
     */
    private static final ModelPreparationQueue<PreparationKey, PreparationRevision, ModelPreparationKernel.Result>
            PREPARATION = new ModelPreparationQueue<>(
                    "Blood Bits model CPU",
                    32,
                    32L * 1024 * 1024,
                    128,
                    64L * 1024 * 1024,
                    ModelPreparationKernel.Result::retainedBytes,
                    error -> LogUtils.getLogger().error("Blood model preparation failed", error),
                    PREPARATION_CPU::warmup);
    /**
     * Texture bodies are on by default. Any value other than "true", ignoring case, turns them
     * off.
     */
    private static final boolean TEXTURE_BODIES_ENABLED = Boolean.parseBoolean(System.getProperty(
            "bloodmarks.textureBodies",
            "true"));
    /**
     * 100 ms.
     */
    private static final long RETRY_NANOS = 100L * 1_000_000L;
    /**
     * 1 s.
     */
    private static final long SOURCE_WAIT_NANOS = 1_000_000_000L;
    /**
     * 500 ms.
     */
    private static final long COALESCE_NANOS = 500_000_000L;

    /** Whether the body's retry time is set and still in the future. */
    private static boolean waiting(TextureBody body) {
        // A retry time of 0 means none is set. The deadline is compared by subtracting nanoTime
        // values, which still works when the counter wraps; comparing the two values directly
        // would not.
        return body.retryAt != 0L && System.nanoTime() - body.retryAt < 0L;
    }

    /** Prepared texture state per drawn body, in access order. */
    private static final LinkedHashMap<BodyKey, TextureBody> TEXTURE_BODIES = new LinkedHashMap<>(16, 0.75F, true);
    private static final ModelLayoutCache<TextureBody, DetachedPose> TEXTURE_POSES =
            new ModelLayoutCache<>(256, 16L * 1024 * 1024, 16L * 1024 * 1024, ignored -> {
            });
    private TextureBody textureBody;
    private ItemComposites.Key itemKey;
    private ItemComposites.Entry itemComposite;
    private long itemSheetsDrawn;
    private boolean itemOtherDrawn;

    /** Texture preparation state kept for one drawn body. */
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

        /** Created on first use, initially set unless the mesh is direct. */
        AtomicBoolean copies() {
            // The initial value is taken from directMesh on the first call only; changing
            // directMesh later has no effect on it.
            if (copies == null) {
                copies = new AtomicBoolean(!directMesh);
            }
            return copies;
        }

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
    }

    private final ItemComposites.Overlay itemOverlay =
            new ItemComposites.Overlay();
    private boolean itemQuadsMoved;
    private final ArrayList<RenderType> itemOverlayTypes = new ArrayList<>(2);

    private Object view;
    private boolean bodyUnresolved;
    private PreparationRevision textureRevision;
    private boolean textureOnly;
    private static long preparationReportedAt;
    private ModelPigmentTiles.Snapshot preparedTiles;
    private ModelSurfaceStencil preparedStencil;

    /**
     * Captures are keyed by RenderType instance, not by equals.
     */
    private final Map<RenderType, Capture> captures = new IdentityHashMap<>();
    private final ArrayList<Object> uvRanges = new ArrayList<>();
    private final List<Face> faces = new ArrayList<>();
    private final ModelFaceSides sides = new ModelFaceSides();
    private int count;

    private int light;
    private int externalMeshDepth;
    private int nativeFaces;

    private final Vector3f triangleNormal = new Vector3f();
    private final double[] triangleClip = new double[16];
    private final double[] triangleClipScratch = new double[16];
    /**
     * Scratch buffers are reused across faces to avoid allocating for each triangle.
     */
    private final double[] surfacePoseSample = new double[6];
    private final double[] triangleSamples = new double[10];
    private ModelSurfaceAtlas.Entry[] surfaceLeases = new ModelSurfaceAtlas.Entry[0];
    private Face surfaceFace;
    private ModelPigmentTiles.Tile surfaceTile;
    private ModelSurfaceAtlas.Entry surfaceEntry;
    private VertexConsumer surfaceTarget;
    private double surfaceShare;
    /**
     * The vertex callback is bound once for each pass and reused, rather than created again for
     * every patch.
     */
    private final ModelSurfacePatch.Vertex surfaceEmitter = this::surfaceVertex;

    private BloodStains stains;
    /**
     * A pass starts clean, with no grime.
     */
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
    private ResourceLocation material;
    private ResourceLocation primaryTexture;
    private ResourceLocation previewTexture;
    private boolean primaryTextureKnown;
    private long renderStarted;
    private long captureNanos;
    private long layoutNanos;
    private long bloodNanos;
    private long grimeNanos;
    private long drawNanos;
    private long emittedVertices;
    private long mergedRectangles;
    private long expandedTexels;
    private long layoutMissBefore;
    private long bloodMissBefore;
    private long grimeMissBefore;
    private long referencesBefore;
    private long grimeCellsBefore;
    private long grimeTilesBefore;
    private int layoutCells;
    private boolean item;
    private boolean worn;
    private boolean captureOnly;
    /**
     * Full opacity until it is set otherwise.
     */
    private float opacity = 1.0F;
    private float drawAlpha;
    private double placedFlow;
    private boolean body;
    private boolean bloodOnBody;

    private BodyRenderFrame bodyFrame;
    private RenderNormalFrame normalFrame;

    /** A consumer that drops every vertex it receives. */
    private static final VertexConsumer DISCARD = new VertexConsumer() {
        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            return this;
        }
    };

    /** Clears all cached layouts, patterns, pixels and prepared textures. */
    public static void clear() {
        // Unlike refreshMasks, this also empties the pattern, pixel, skin and atlas caches and the
        // preparation owners.
        ModelSurfaceAtlas.clear();
        SURFACE_PIXELS.clear();
        LAYOUTS.clear();
        PATTERNS.clear();
        SKIN_BLOOD.clear();
        GRIMES.clear();
        resetPreparation(PREPARATION_CPU::clear, true);
    }

    /** Drops state derived from masks so it is rebuilt from the current ones. */
    public static void refreshMasks() {
        // Patterns, pixels, skin blood and preparation owners are kept; only state that depends on
        // masks is dropped.
        LAYOUTS.clear();
        GRIMES.refreshMasks();
        resetPreparation(PREPARATION_CPU::refreshMasks, false);
    }

    /** Discards prepared textures and invalidates the preparation queue. */
    private static void resetPreparation(Runnable workerReset, boolean ownerReset) {
        ItemComposites.clear();
        TEXTURE_BODIES.clear();
        TEXTURE_POSES.clear();
        ModelCompositeTextures.clear();
        // The epoch is bumped so that any PreparedLayout still reachable, for example through
        // previousPreparedLayout, fails matches() and is rebuilt.
        preparationEpoch += 1L;
        PREPARATION_LAYOUTS.clear();
        PREPARATION.invalidate(workerReset);
        // Owners are cleared only on a full clear.
        if (ownerReset) {
            PREPARATION_OWNERS.clear();
        }
    }

    /** Logs the worker limits and sets up the surface atlas once the shader is ready. */
    public static void prewarm() {
        // These numbers must match the byte limits passed to PREPARATION.
        LogUtils.getLogger().info(
                "[Blood Bits model prepare] worker ready; pending_limit=33554432 result_limit=67108864");
        // The atlas is set up only when the shader is ready; otherwise prewarm only logs.
        if (ModelPigmentShader.ready()) {
            ModelSurfaceAtlas.ensure();
        }
    }

}

/*
 * Paints blood and grime onto the models of entities, worn pieces, held items and placed blood by
 * standing in as the MultiBufferSource the vanilla renderer draws into. A begin method takes a
 * pooled pass and sets its stains, grime, frames and key families. getBuffer then hands out
 * Capture consumers that forward every vertex to the real buffer while recording each finished
 * quad or triangle into a reusable Face slot. finish turns the captured faces into a cell layout
 * and gets blood and grime patterns, either inline from the shared caches or from the background
 * preparation queue. It draws them as lifted overlay polygons, as surface-atlas tiles, or as
 * composite textures swapped into the original render types. Per-body texture state survives
 * across frames in an access-ordered map, and release clears the pass and returns it to its
 * thread's pool when there is room.
 */
package dev.pridaria.flow.client.scratch;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.logging.LogUtils;
import dev.pridaria.flow.PridaRiaFlow;
import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.client.BloodAblation;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.CanonicalHumanoid;
import dev.pridaria.flow.client.CanonicalSkin;
import dev.pridaria.flow.client.HeldModelBuffers;
import dev.pridaria.flow.client.ItemQuads;
import dev.pridaria.flow.client.ItemTexels;
import dev.pridaria.flow.client.ModelRenderDiagnostics;
import dev.pridaria.flow.client.NeoVertexWrites;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.client.SkinMaskPreview;
import dev.pridaria.flow.client.SkinMasks;
import dev.pridaria.flow.client.SodiumSprites;
import dev.pridaria.flow.compat.CuriosRenderSlot;
import dev.pridaria.flow.config.BloodMarksConfig;
import dev.pridaria.flow.config.WorldBloodSettings;
import dev.pridaria.flow.event.ThingBlood;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.BloodSettings;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ItemPicture;
import dev.pridaria.flow.geometry.ItemPictureScale;
import dev.pridaria.flow.geometry.ItemSurface;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelBloodRuns;
import dev.pridaria.flow.geometry.ModelBloodSurface;
import dev.pridaria.flow.geometry.ModelFaceSides;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPigmentTileCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelPoseRevision;
import dev.pridaria.flow.geometry.ModelPreparationAnchor;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelPreparationOwners;
import dev.pridaria.flow.geometry.ModelPreparationQueue;
import dev.pridaria.flow.geometry.ModelSkinFaces;
import dev.pridaria.flow.geometry.ModelSkinPatch;
import dev.pridaria.flow.geometry.ModelSurfacePatch;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelTexels;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.ModelWearableBloodKey;
import dev.pridaria.flow.geometry.ModelWearableKey;
import dev.pridaria.flow.geometry.ModelWounds;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.geometry.PlacedBloodFlow;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import dev.pridaria.flow.geometry.SkinBlood;
import dev.pridaria.flow.geometry.StainMix;
import dev.pridaria.flow.geometry.WornGrime;
import dev.pridaria.flow.mixin.CompositeRenderTypeAccessor;
import dev.pridaria.flow.mixin.CompositeStateAccessor;
import dev.pridaria.flow.mixin.PigmentBufferSourceAccessor;
import dev.pridaria.flow.mixin.TextureStateAccessor;
import dev.pridaria.flow.registry.ModAttachments;
import dev.pridaria.flow.registry.ModComponents;
import dev.pridaria.flow.util.PortMath;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.SequencedMap;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.IntUnaryOperator;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.RegisterRenderBuffersEvent;
import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.joml.Vector3f;

public final class ModelBloodPass implements MultiBufferSource {
    /**
     * Upper bound on captured faces per pass. Every capture path compares count against it before
     * filling a slot, so faces past the 4096th still draw normally but receive no blood or grime.
     */
    private static final int MAX_FACES = 4096;
    /**
     * Passes are reused per thread: take removes the first pooled pass and release pushes it back
     * while fewer than 32 are pooled. Because the pool is thread-local, a pooled pass is only ever
     * handed out again on the thread that released it.
     */
    private static final ThreadLocal<ArrayDeque<ModelBloodPass>> POOL = ThreadLocal.withInitial(ArrayDeque::new);
    /** Sprite of the quad currently being captured on this thread. */
    private static final ThreadLocal<TextureAtlasSprite> QUAD_SPRITE = new ThreadLocal<>();
    /**
     * Number of live passes across all threads. Each pass adds one in take and removes one in
     * idle, with its live flag guarding both, so code that owns no pass can still ask capturing()
     * whether one is active.
     */
    private static final AtomicInteger CAPTURING = new AtomicInteger();
    /**
     * True between take and idle. It keeps the CAPTURING count balanced even though finish,
     * itemView and release may each reach idle for the same pass.
     */
    private boolean live;

    /** Whether any blood pass is currently capturing a model. */
    public static boolean capturing() {
        return CAPTURING.get() > 0;
    }

    /**
     * Idempotent: only the first call after take decrements the shared counter, so a later call
     * from release after finish leaves the count unchanged.
     */
    private void idle() {
        if (live) {
            live = false;
            CAPTURING.decrementAndGet();
        }
    }

    /**
     * Cache key for a captured layout: body type, the ordered face keys, and whether the layout is
     * covered by a texture body. The hash is computed once because the key is looked up in several
     * caches per draw.
     */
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
            // List.copyOf freezes the face list, so reusing the caller's list for the next draw
            // cannot alter a key already stored in a cache.
            this.faces = List.copyOf(faces);
            this.covered = covered;
            // Cover state adds one to the hash and equals also compares it, so the covered and
            // uncovered versions of the same faces are separate cache entries.
            this.hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object other) {
            // Comparing the cached hash first rejects most mismatches before the face lists, which
            // can hold thousands of keys, are walked element by element.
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
         * Leaves the view null. A null view never equals a non-null one, so the ordinary draw and
         * a first-person draw of one entity get separate keys.
         */
        BodyKey(UUID entity, Object renderer) {
            this(entity, renderer, null);
        }

        @Override
        public boolean equals(Object other) {
            // A component matches when both sides hold the same reference, are both null, or are
            // equal by equals. The hash below uses the same three components, so the two methods
            // stay consistent.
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

    /**
     * Pairs a detached blood family with the current view, so finishPrepared keys a worn piece's
     * blood separately for each first-person or regular view.
     */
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
     * Views are compared by reference, so these anonymous objects act as unique tokens. Their
     * toString only gives a readable name when a key holding one is printed.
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

    /**
     * Stands in for the renderer in a worn piece's BodyKey: the detached wearable family plus
     * whether the piece is drawn as an item, so one wearable drawn both ways keeps two texture
     * bodies.
     */
    private record WearableTexture(Object stack, boolean accessory) {
        @Override
        public boolean equals(Object other) {
            return other instanceof WearableTexture key
                    && (stack == key.stack || stack != null && stack.equals(key.stack))
                    && accessory == key.accessory;
        }

        @Override
        public int hashCode() {
            // 1231 and 1237 are the values Boolean.hashCode returns for true and false.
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
            // Identity hash, so two stacks that compare equal but sit in different places keep
            // separate grime and blood families.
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
        // The holder is the living entity of the enclosing pass when the stack is drawn inside
        // another pass, and otherwise the local player.
        LocalPlayer player = Minecraft.getInstance().player;
        LivingEntity holder = buffers instanceof ModelBloodPass pass
                && pass.entity instanceof LivingEntity living
                ? living
                : player;
        // Without a holder there is no hand or slot to key by, so the stack falls back to an
        // identity key.
        if (holder == null) {
            return new ItemKey(stack);
        }
        // Reference comparison: only the exact stack object held in the hand qualifies, not an
        // equal copy of it.
        if (holder.getMainHandItem() == stack) {
            return new ModelWearableKey(holder.getUUID(), HANDS[0], stack.getItem());
        }
        if (holder.getOffhandItem() == stack) {
            return new ModelWearableKey(holder.getUUID(), HANDS[1], stack.getItem());
        }
        // Search items, then armor, then offhand, then the remaining container slots.
        if (holder == player) {
            // Slot numbers run through items, then armor, then offhand. For example, if items
            // holds 36 stacks and armor 4, armor index 1 becomes slot 37 and the offhand stack
            // becomes slot 40.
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
                // The remaining container positions start right after the three lists and the loop
                // stops at INVENTORY's 64 entries. The slot is stored relative to before, so the
                // addition below restores the absolute position.
                for (int extra = before; extra < inventory.getContainerSize() && extra < INVENTORY.length; extra++) {
                    if (inventory.getItem(extra) == stack) {
                        slot = extra - before;
                        break;
                    }
                }
            }
            // Any miss collapses to -1; a hit becomes the absolute slot number that indexes
            // INVENTORY.
            slot = slot < 0 ? -1 : before + slot;
            // Slots at 64 or above, and stacks the player does not carry at all, fall through to
            // the identity key at the end.
            if (slot >= 0 && slot < INVENTORY.length) {
                if (INVENTORY[slot] == null) {
                    INVENTORY[slot] = new ModelWearableKey.Slot("inventory", "", slot, false);
                }
                return new ModelWearableKey(player.getUUID(), INVENTORY[slot], stack.getItem());
            }
        }
        return new ItemKey(stack);
    }

    /**
     * Identity scan that returns the first index holding this exact stack object, or -1 when no
     * index does.
     */
    private static int slotOf(List<ItemStack> stacks, ItemStack stack) {
        int n = stacks.size();
        for (int i = 0; i < n; i++) {
            if (stacks.get(i) == stack) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Owner of a face captured inside a cube context: the cube object and the running polygon
     * ordinal within it, so the same polygon of the same cube gets an equal owner on every frame.
     */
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

    /**
     * Owner of a triangle captured with no cube context: the texture plus the primitive ordinal
     * its Capture has counted since the pass took that capture.
     */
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

    /**
     * Anchor handed to the pattern caches for a face that has an owner: the owner, its material
     * (null for skin faces), the face's texel size and its four UV corners.
     */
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
        @Override
        public boolean equals(Object other) {
            // Floats are compared by bit pattern, matching hashCode below, so NaN equals itself
            // while 0.0 and -0.0 count as different anchors.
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

    /**
     * Active while a cube's polygons are drawn. beginCube installs it, and each primitive started
     * inside it takes the next polygon ordinal for its PartFace owner.
     */
    private static final class CubeContext {
        final Object cube;
        int polygon;

        CubeContext(Object cube) {
            this.cube = cube;
        }
    }

    /**
     * Shared caches used by every pass; clear and refreshMasks reset them together so none holds
     * data built from state the others have dropped.
     */
    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static final SkinBlood SKIN_BLOOD = new SkinBlood();
    private static final ModelPigmentTileCache SURFACE_PIXELS = new ModelPigmentTileCache(16L * 1024 * 1024);
    private static final GrimeCache GRIMES = new GrimeCache();
    private static final ModelLayoutCache<LayoutKey, ModelBloodLayout> LAYOUTS =
            ModelLayoutCache.battleWorkingSet(layout -> {
                PATTERNS.removeLayout(layout);
                GRIMES.removeLayout(layout);
            });
    /**
     * Advanced by every resetPreparation. PreparedLayout.matches compares it, so a layout resolved
     * before a reset is never mistaken for one resolved after it.
     */
    private static long preparationEpoch;
    /**
     * Weak so this per-pass shortcut does not keep a prepared layout alive after
     * PREPARATION_LAYOUTS drops it; a cleared reference simply forces a cache lookup.
     */
    private WeakReference<PreparedLayout> previousPreparedLayout;

    /**
     * Identifies one preparation job: the detached layout, the detached blood and dirt families,
     * and the flags that choose the kernel's route. The visual content travels separately as a
     * PreparationRevision, so one key can be requested again with newer blood, grime or drying.
     */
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

    /**
     * A raw layout key resolved to its detached form, together with whether any face had an owner
     * and the epoch it was built in.
     */
    private record PreparedLayout(
            LayoutKey key,
            boolean anchored,
            LayoutKey source,
            long epoch
    ) {
        /**
         * Checks a cached entry against the live faces without building a new key: a different
         * epoch, cover state, body type or face count fails at once, and otherwise the face keys
         * are compared in order.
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
            // Folds the 64-bit epoch into 32 bits the same way Long.hashCode does.
            return value * 31 + (int) (epoch ^ (epoch >>> 32));
        }
    }

    /**
     * Maps raw layout keys, which hold live model objects, to detached keys made of tokens;
     * evicted entries need no cleanup.
     */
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
        /**
         * Convenience constructors leave dryAt at 0 and the hidden mask at 0, which means no parts
         * are hidden.
         */
        PreparationRevision(BloodStains blood, Grime grime, boolean standing, float opacity) {
            this(blood, grime, standing, opacity, 0L, 0);
        }

        PreparationRevision(BloodStains blood, Grime grime, boolean standing, float opacity, long dryAt) {
            this(blood, grime, standing, opacity, dryAt, 0);
        }

        /** Whether this revision keeps the hidden state and continues the visible blood. */
        boolean canDisplay(PreparationRevision visible) {
            return hidden == visible.hidden && blood.continues(visible.blood);
        }

        /** Whether only a partial wash separates this revision from the visible one. */
        boolean gradual(PreparationRevision visible) {
            return hidden == visible.hidden
                    && standing == visible.standing
                    && opacity == visible.opacity
                    && partlyWashed(blood, visible.blood);
        }

        /**
         * The current blood must be washed from the displayed blood and must not have been washed
         * away entirely, unless the displayed blood was already empty. So non-empty displayed
         * blood washed to nothing does not count as a partial wash.
         */
        static boolean partlyWashed(BloodStains current, BloodStains displayed) {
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

    /**
     * Hands out tokens for live objects such as renderers, cubes and stacks, so keys sent to the
     * worker carry tokens instead of the model objects themselves.
     */
    private static final ModelPreparationOwners PREPARATION_OWNERS = new ModelPreparationOwners();
    private static final ModelPreparationKernel PREPARATION_CPU = new ModelPreparationKernel();
    /**
     * Background queue that runs ModelPreparationKernel jobs keyed by PreparationKey and versioned
     * by PreparationRevision. Result sizes are measured with retainedBytes, failures are logged,
     * and the kernel's warmup is passed as the queue's warmup hook.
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
     * Read once when the class loads; any value other than true, in any letter case, turns texture
     * bodies off for the whole session.
     */
    private static final boolean TEXTURE_BODIES_ENABLED = Boolean.parseBoolean(System.getProperty(
            "bloodmarks.textureBodies",
            "true"));
    /**
     * Durations in nanoseconds: 100 ms before a texture body retries a request that was not taken,
     * 1 s to wait for readable texture pixels, and 500 ms within which an older near-matching
     * result is kept instead of requesting a new one.
     */
    private static final long RETRY_NANOS = 100L * 1_000_000L;
    private static final long SOURCE_WAIT_NANOS = 1_000_000_000L;
    private static final long COALESCE_NANOS = 500_000_000L;

    /** Whether the body's retry time is set and still in the future. */
    private static boolean waiting(TextureBody body) {
        // A retryAt of 0 means no retry is scheduled. The subtraction compares nanoTime values
        // correctly even across wraparound, and deadlines are stored with the low bit set so a
        // real one is never 0.
        return body.retryAt != 0L && System.nanoTime() - body.retryAt < 0L;
    }

    /** Prepared texture state per drawn body, in access order. */
    private static final LinkedHashMap<BodyKey, TextureBody> TEXTURE_BODIES = new LinkedHashMap<>(16, 0.75F, true);
    /**
     * The last captured pose per texture body, reused by prepareTextureState to request a new
     * preparation with fresh blood without capturing the geometry again.
     */
    private static final ModelLayoutCache<TextureBody, DetachedPose> TEXTURE_POSES =
            new ModelLayoutCache<>(256, 16L * 1024 * 1024, 16L * 1024 * 1024, ignored -> {
            });
    /**
     * Texture body used by this draw, or null when the composite texture path is not in use for
     * it.
     */
    private TextureBody textureBody;
    /**
     * Key and entry of the item composite chosen by itemView. A non-null itemComposite makes
     * getBuffer route every request through itemBuffer.
     */
    private ItemComposites.Key itemKey;
    private ItemComposites.Entry itemComposite;
    /**
     * One bit per composite sheet index below 64 that this draw used; itemCopyDrawn compares it
     * with the entry's sprite count.
     */
    private long itemSheetsDrawn;
    private boolean itemOtherDrawn;

    /** Texture preparation state kept for one drawn body. */
    private static final class TextureBody {
        /**
         * Texture the body was created for. A different primary in prepareTextureState discards
         * the body and starts a new one.
         */
        ResourceLocation primary;
        long dryAt;
        int hidden;
        /**
         * Memo for drawnFor: the stains with hidden parts removed, valid while drawnSource and
         * drawnHidden still match the current stains reference and hidden mask.
         */
        BloodStains drawnBlood;
        BloodStains drawnSource;
        int drawnHidden;
        long stableUntil;
        /**
         * Key and revision of the outstanding preparation request. Both are cleared when its
         * result is published, when no job owns the key any more, or on fallback.
         */
        PreparationKey pending;
        PreparationRevision requested;
        /**
         * Revision shown by the published textures; compared with the current revision to decide
         * whether the composite may still be used.
         */
        PreparationRevision visible;
        ModelCompositeTextures.Textures textures;
        /**
         * Set by fallback or by an unsupported body material. With enableAt non-zero,
         * prepareTextureState re-enables the body once that time passes.
         */
        boolean disabled;
        boolean directMesh;
        /**
         * Shared with the DetachedPose snapshots of this body, so directMesh can turn copying off
         * even for jobs already queued.
         */
        private AtomicBoolean copies;

        /** Created on first use, initially set unless the mesh is direct. */
        AtomicBoolean copies() {
            // Created on first use, so its initial value reflects directMesh at that moment: true
            // for bodies that copy composites, false for direct-mesh bodies.
            if (copies == null) {
                copies = new AtomicBoolean(!directMesh);
            }
            return copies;
        }

        /**
         * Retry time after a request the queue did not take, stored with the low bit set; 0 means
         * none is scheduled.
         */
        long retryAt;
        /**
         * Deadline for the primary texture's pixels to become readable; 0 when no wait is in
         * progress.
         */
        long sourceDeadline;
        long enableAt;
        /**
         * Count of fallbacks since the last successful publish; fallback uses it for its back-off
         * and acceptTextureReady resets it.
         */
        int failures;
        /**
         * Time of the last publish, with the low bit set; settling uses it for its 500 ms window.
         */
        long publishedAt;
        /**
         * Inputs and outputs memoized by follow, recomputed only when the current blood or the
         * visible revision changes by reference.
         */
        BloodStains followedBlood;
        PreparationRevision followedVisible;
        boolean followedShows;
        boolean followedWashed;
        /**
         * Alpha mask of the primary texture once its pixels are readable; while null,
         * prepareTextureState keeps waiting or falls back.
         */
        ScratchAlphaCache.Mask primaryMask;
    }

    /**
     * Records the quads of an overlay item copy while the item draws; drawItemOverlay replays them
     * on top and clears the recording.
     */
    private final ItemComposites.Overlay itemOverlay =
            new ItemComposites.Overlay();
    /**
     * Set by itemModel once the item's quads were redirected into the composite; itemBuffer then
     * returns the variant buffer without stamping UVs again.
     */
    private boolean itemQuadsMoved;
    /**
     * Render types drawn under an overlay copy; their batches are ended before the overlay is
     * drawn over them.
     */
    private final ArrayList<RenderType> itemOverlayTypes = new ArrayList<>(2);

    /**
     * View identity used in texture-body keys; null for the ordinary draw until meshView or a
     * first-person frame sets it.
     */
    private Object view;
    /**
     * Set by body() for living entities, so the texture body is prepared only when a buffer or a
     * capture decision first needs it.
     */
    private boolean bodyUnresolved;
    private PreparationRevision textureRevision;
    /**
     * When true, getBuffer returns the target buffer without capturing, so finish sees no faces
     * and only the composite texture shows blood.
     */
    private boolean textureOnly;
    /**
     * Shared time of the last statistics log line; finishPrepared logs at most once every ten
     * seconds.
     */
    private static long preparationReportedAt;
    /**
     * Tiles and stencil from a finished kernel result; drawSurfaceMaps uses them instead of
     * computing tiles from the painted quads.
     */
    private ModelPigmentTiles.Snapshot preparedTiles;
    private ModelSurfaceStencil preparedStencil;

    /**
     * One Capture per render type, keyed by identity and reused for every getBuffer call with that
     * type during this pass.
     */
    private final Map<RenderType, Capture> captures = new IdentityHashMap<>();
    /**
     * UV ranges opened by composite consumers; closed in finish and again in release.
     */
    private final ArrayList<Object> uvRanges = new ArrayList<>();
    /**
     * Face slots are reused between draws: only the first count entries belong to the current draw
     * and the rest hold stale data.
     */
    private final List<Face> faces = new ArrayList<>();
    /**
     * Records item faces as they are captured so finish can ask which of them need a mirrored back
     * face.
     */
    private final ModelFaceSides sides = new ModelFaceSides();
    private int count;

    private int light;
    /**
     * Depth of beginExternalMesh scopes; while it is positive, getBuffer hands out buffers without
     * capturing.
     */
    private int externalMeshDepth;
    /**
     * Number of faces captured as skin patches; any non-zero count routes drawing through
     * drawWithSkinPatches and surfacePolygon.
     */
    private int nativeFaces;

    private final Vector3f triangleNormal = new Vector3f();
    /**
     * Scratch arrays reused for clipping and sampling, so drawing allocates nothing per polygon.
     */
    private final double[] triangleClip = new double[16];
    private final double[] triangleClipScratch = new double[16];
    private final double[] surfacePoseSample = new double[6];
    private final double[] triangleSamples = new double[10];
    /**
     * Atlas entries reserved by drawSurfaceMaps; grown to the tile count once and cleared slot by
     * slot.
     */
    private ModelSurfaceAtlas.Entry[] surfaceLeases = new ModelSurfaceAtlas.Entry[0];
    /**
     * Set only during drawSurfaceMaps, so surfaceVertex and surfaceCorner, called back per vertex,
     * know the face, tile, atlas entry and target buffer, and whether the front (1) or back (-1)
     * is being lifted.
     */
    private Face surfaceFace;
    private ModelPigmentTiles.Tile surfaceTile;
    private ModelSurfaceAtlas.Entry surfaceEntry;
    private VertexConsumer surfaceTarget;
    private double surfaceShare;
    /**
     * Bound once so ModelSurfacePatch.write can emit vertices without creating a lambda per tile.
     */
    private final ModelSurfacePatch.Vertex surfaceEmitter = this::surfaceVertex;

    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    /**
     * True for passes begun from an item stack; grime then uses the item surface rather than the
     * body.
     */
    private boolean grimeOnItem;
    /**
     * Set for item passes nested in another pass; itemPose replaces the inherited normal frame
     * with the item's own.
     */
    private boolean ownFrame;
    private EquipmentSlot wornSlot;
    /**
     * Cache keys for grime and blood history; they differ only after beginWorn or ownLayer keys
     * blood apart.
     */
    private Object grimeFamily;
    private ItemStack sourceStack;
    private Object bloodFamily;
    private MultiBufferSource buffers;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    /**
     * First texture captured by a model that has neither a renderer nor the item flag; later
     * textures that differ from it are not captured.
     */
    private ResourceLocation material;
    private ResourceLocation primaryTexture;
    private ResourceLocation previewTexture;
    private boolean primaryTextureKnown;
    /**
     * Diagnostic timings and counters. The Before fields hold cache counters sampled in take and
     * are subtracted in release, so the report shows only this pass's share.
     */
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
    /**
     * Set for placed blood: captured vertices go to DISCARD and painted faces use the placed
     * overlay types.
     */
    private boolean captureOnly;
    private float opacity = 1.0F;
    /**
     * Alpha used by the vertex writers; finish, drawPicture or a prepared result sets it before
     * drawing.
     */
    private float drawAlpha;
    private double placedFlow;
    /**
     * body means a body frame exists; bloodOnBody means blood is laid out on that body rather than
     * on the item alone, which beginAccessory turns off.
     */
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
        ModelSurfaceAtlas.clear();
        SURFACE_PIXELS.clear();
        LAYOUTS.clear();
        PATTERNS.clear();
        SKIN_BLOOD.clear();
        GRIMES.clear();
        // Passes true so the owner tokens are dropped too, unlike refreshMasks.
        resetPreparation(PREPARATION_CPU::clear, true);
    }

    /** Drops state derived from masks so it is rebuilt from the current ones. */
    public static void refreshMasks() {
        LAYOUTS.clear();
        GRIMES.refreshMasks();
        // Owner tokens are kept here; only mask-derived state and prepared textures are discarded.
        resetPreparation(PREPARATION_CPU::refreshMasks, false);
    }

    /** Discards prepared textures and invalidates the preparation queue. */
    private static void resetPreparation(Runnable workerReset, boolean ownerReset) {
        ItemComposites.clear();
        TEXTURE_BODIES.clear();
        TEXTURE_POSES.clear();
        ModelCompositeTextures.clear();
        // Advancing the epoch makes every PreparedLayout still reachable through a pass's weak
        // reference fail matches, even though the cache is cleared as well.
        preparationEpoch += 1L;
        PREPARATION_LAYOUTS.clear();
        // Queued or running results from before this point are invalidated, and workerReset runs
        // as part of that.
        PREPARATION.invalidate(workerReset);
        if (ownerReset) {
            PREPARATION_OWNERS.clear();
        }
    }

    /** Logs the worker limits and sets up the surface atlas once the shader is ready. */
    public static void prewarm() {
        // The two figures equal 32 MiB and 64 MiB, the two byte sizes passed to the queue's
        // constructor.
        LogUtils.getLogger().info(
                "[Blood Bits model prepare] worker ready; pending_limit=33554432 result_limit=67108864");
        // The atlas is set up only once the pigment shader is ready; drawSurfaceMaps calls ensure
        // again before each use.
        if (ModelPigmentShader.ready()) {
            ModelSurfaceAtlas.ensure();
        }
    }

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
        // Returns the previous sprite so a caller can restore it after drawing nested quads.
        TextureAtlasSprite old = QUAD_SPRITE.get();
        QUAD_SPRITE.set(sprite);
        return old;
    }

    /** Sets the source sprite for the quads that follow. */
    public static void nameQuadSprite(TextureAtlasSprite sprite) {
        // Capture reads this value when each primitive starts, so it must be set before that
        // primitive's first vertex.
        QUAD_SPRITE.set(sprite);
    }

    /**
     * Flushing first credits a completed primitive to the cube that was active when it was drawn.
     * The previous context is returned so endCube can restore it, which lets cubes nest; a
     * consumer that is not a Capture gets null and nothing changes.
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

    public static void endCube(VertexConsumer consumer, Object previous) {
        if (consumer instanceof Capture capture) {
            capture.flush();
            // Restores the outer cube, or none, after flushing the last primitive of the inner
            // one.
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

    /**
     * Registry keys become strings once per entity type. Two callers may both compute a missing
     * entry, which is harmless because both store the same string.
     */
    private static String entityId(EntityType<?> type) {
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
        // Finder buffers run the original call inside the RealCameraCompat finding bracket and
        // never get a pass.
        if (RealCameraCompat.finder(buffers)) {
            RealCameraCompat.enterFinding();
            try {
                original.call(renderer, entity, yaw, partial, pose, buffers, light);
            } finally {
                RealCameraCompat.exitFinding();
            }
            return;
        }
        // The catcher bracket encloses everything below, including release, so it is exited in the
        // outer finally.
        boolean caught = RealCameraCompat.catcher(buffers);
        if (caught) RealCameraCompat.enter();
        try {
            // Ablation and shadow passes render untouched; begin repeats this check for its other
            // callers.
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
            // The body frame must be set up before the original call, because getBuffer and the
            // captures read it while the renderer draws.
            pass.body(last.pose(), partial);
            long timed = BloodTimings.start();
            try {
                // The renderer receives the pass as its buffer source, so every buffer it requests
                // passes through getBuffer.
                original.call(renderer, entity, yaw, partial, pose, pass, light);
                // finish runs only when the render call returned normally; release runs in the
                // finally either way, so the pass always leaves the live count.
                pass.finish();
            } finally {
                pass.release();
                BloodTimings.stop(BloodTimings.Work.ENTITY, timed);
            }
        } finally {
            if (caught) RealCameraCompat.exit();
        }
    }

    /**
     * Returns null when nothing should be drawn, and callers then render straight into their own
     * buffers.
     */
    public static ModelBloodPass begin(Entity entity, EntityRenderer<Entity> renderer, MultiBufferSource buffers, int light,
                                       PoseStack.Pose pose) {
        if (BloodAblation.entity || ShaderPacks.shadowPass()) return null;
        ResourceLocation preview = SkinMaskPreview.texture(entity);
        // A skin-mask preview gets a pass with empty stains that only swaps the body material,
        // skipping the entity filters and the distance cull.
        if (preview != null) {
            ModelBloodPass pass = take(BloodStains.EMPTY, buffers, light);
            pass.entity = entity;
            pass.renderer = renderer;
            pass.normalFrame = RenderNormalFrame.of(pose.pose(), pose.normal());
            pass.previewTexture = preview;
            pass.grimeFamily = new BodyKey(entity.getUUID(), renderer);
            return pass;
        }
        // Only living entities, thrown tridents and things ThingBlood accepts qualify; invisible
        // entities and a disabled effects toggle get no pass.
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
            // 4096 is a squared distance, so entities more than 64 blocks from the camera are
            // skipped unless the view is corrected.
            if (cameraDistance > 4096.0) return null;
        }
        // Grime shows only on living entities and only when its toggle is on.
        boolean bloodHidden = WorldBloodSettings.clientMode(entityId(entity.getType()))
                == BloodSettings.Mode.OFF;
        // Stains are empty when model blood is off or the world's mode for this entity type is
        // OFF; grime is decided separately below.
        BloodStains stains = enabled() && !bloodHidden
                ? (entity.hasData(ModAttachments.BLOOD_STAINS.get())
                ? entity.getData(ModAttachments.BLOOD_STAINS.get()) : BloodStains.EMPTY)
                : BloodStains.EMPTY;
        Grime grime = entity instanceof LivingEntity && BloodMarksConfig.get(BloodMarksConfig.SHOW_GRIME)
                ? (entity.hasData(ModAttachments.GRIME.get())
                ? entity.getData(ModAttachments.GRIME.get()) : Grime.CLEAN) : Grime.CLEAN;
        // Without blood or grime, a pass is still taken for a corrected view.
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
            // The renderer's offset is fed into the frame so blood follows the same shift the
            // model is drawn with.
            Vec3 offset = renderer == null ? Vec3.ZERO : renderer.getRenderOffset(entity, partial);
            // Body yaw is interpolated between the previous and current tick by the partial tick,
            // matching the model's rotation.
            bodyFrame = BodyRenderFrame.of(pose, Mth.rotLerp(partial, living.yBodyRotO, living.yBodyRot),
                    (float) offset.x, (float) offset.y, (float) offset.z);
            // If no frame can be built, both flags stay false and blood is laid out on the
            // captured faces alone.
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
        // Game time plus the partial tick when running blood is on, and -1 otherwise, which turns
        // running off in draw.
        flowNow = ModelBloodRuns.on ? entity.level().getGameTime() + (double) partial : -1.0;
    }

    /**
     * Negative means blood does not run; set only by thing() for non-living entities and reset to
     * -1 in release.
     */
    private double flowNow = -1.0;

    /**
     * Drying time from the current game time and the stains; 0 when no level is available.
     */
    private long dryAt() {
        Level level = entity != null ? entity.level() : Minecraft.getInstance().level;
        return level == null ? 0L : ModelBloodDrying.dryAt(level.getGameTime(), stains);
    }

    /** Prepares the texture body once, the first time it is needed. */
    private void resolveBody() {
        if (bodyUnresolved) {
            bodyUnresolved = false;
            prepareTextureBody();
        }
    }

    /** Switches the texture body between the first-person and the regular view. */
    public void meshView(boolean firstPerson) {
        // Switching view drops the current texture body so it is looked up again under a BodyKey
        // with the new view; a pass without a texture body only records the view.
        Object next = firstPerson ? FIRST_PERSON_VIEW : EPIC_VIEW;
        if (view == next) return;
        view = next;
        if (textureBody != null) {
            textureBody = null;
            textureRevision = null;
            textureOnly = false;
            // The body is prepared again at once only for non-worn bodies; prepareTextureBody
            // refuses worn passes anyway.
            if (!worn && body) prepareTextureBody();
        }
    }

    /** Whether composite textures may be used: vanilla batched buffers or an active shader pack. */
    private boolean nativeTextureBuffers() {
        // Composite textures are used only where hold can manage their lifetime: vanilla batched
        // buffers, or any buffers while a shader pack is active.
        return batchedBuffers() || ShaderPacks.active();
    }

    private boolean batchedBuffers() {
        return batched(buffers);
    }

    /**
     * Only the vanilla batched sources count; other MultiBufferSource implementations flush on
     * their own schedule.
     */
    static boolean batched(MultiBufferSource buffers) {
        return buffers instanceof MultiBufferSource.BufferSource
                || buffers instanceof OutlineBufferSource;
    }

    /** Ties the composite to the flush of the render type (and its outline) for vanilla batched
     * buffers; otherwise holds it for the frame. */
    static void hold(MultiBufferSource buffers, RenderType type, ModelCompositeTextures.Handle handle, boolean counted) {
        // Non-batched buffers, buffers of the shader mod, active shader packs and RealCameraCompat
        // catching cannot tie the texture to a batch flush, so the composite is held for the whole
        // frame.
        if (!batched(buffers) || ShaderModBuffers.PRESENT || ShaderPacks.active() || RealCameraCompat.catching()) {
            ModelCompositeTextures.holdForFrame(handle, counted);
            return;
        }
        // Counted holds pin the handle to the type's flush; uncounted ones only keep it alive
        // until then.
        if (counted) ModelCompositeTextures.pin(type, handle);
        else ModelCompositeTextures.keep(type, handle);
        // Outline buffers also draw the outline type, which samples the same composite, so it is
        // held as well.
        if (buffers instanceof OutlineBufferSource) {
            type.outline().ifPresent(outline -> {
                if (counted) ModelCompositeTextures.pin(outline, handle);
                else ModelCompositeTextures.keep(outline, handle);
            });
        }
    }

    /**
     * Only living, non-worn, non-item bodies with a renderer, drawn into native texture buffers
     * and carrying blood or grime, get a texture body.
     */
    private void prepareTextureBody() {
        if (!TEXTURE_BODIES_ENABLED || !body || renderer == null || item || worn || captureOnly
                || !(entity instanceof LivingEntity)
                || !nativeTextureBuffers()
                || stains.isEmpty() && grime.clean()) return;
        // The renderer is replaced by its owner token, so the key holds no live renderer.
        prepareTextureState(
                new BodyKey(entity.getUUID(), PREPARATION_OWNERS.token(renderer), view),
                primaryTexture());
    }

    /** Prepares a texture body for a worn item from the texture of its render type. */
    private void prepareTextureWearable(RenderType type) {
        // Wearables have no renderer. Once a texture body exists for this pass, later render types
        // of the same piece reuse it instead of preparing again.
        if (textureBody != null || !worn || !body || renderer != null || captureOnly
                || !(entity instanceof LivingEntity) || (stains.isEmpty() && grime.clean())
                || !nativeTextureBuffers()
                || !TEXTURE_BODIES_ENABLED || !ModelCompositeTextures.supported(type)) return;
        ResourceLocation primary = texture(type);
        // The block atlas is shared by many models, so it is never made into a composite.
        if (primary == null || primary.equals(TextureAtlas.LOCATION_BLOCKS)) return;
        // The key holds the wearable's family, so each wearable on an entity gets its own body.
        prepareTextureState(
                new BodyKey(entity.getUUID(), new WearableTexture(detachedFamily(grimeFamily), item), view),
                primary);
    }

    /**
     * Finds or creates the texture body for identity, then decides for this draw whether only the
     * texture is drawn, whether a finished bake can be published, and whether a new preparation
     * can be requested from the last captured pose.
     */
    private void prepareTextureState(BodyKey identity, ResourceLocation primary) {
        long bloodTimed = BloodTimings.start();
        try {
            textureBody = TEXTURE_BODIES.get(identity);
            if (textureBody == null) {
                // When full, evict the least recently used body and release its textures.
                if (TEXTURE_BODIES.size() >= 1_024) {
                    // TEXTURE_BODIES is in access order, so its first entry is the least recently
                    // drawn body; removing it evicts that body once 1024 are held, and its
                    // textures are released so they do not outlive it.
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
                // A body made for another texture cannot reuse composites built from it, so the
                // old textures are released and the body restarts.
                ModelCompositeTextures.release(textureBody.textures);
                textureBody = new TextureBody();
                textureBody.primary = primary;
                TEXTURE_BODIES.put(identity, textureBody);
            }
            // A body disabled without a re-enable time is not re-enabled here; one with a time
            // returns only after that time passes.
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
                        // Precedence makes this (now + 1 s) with the low bit set, so the deadline
                        // is never 0, the value that means unset.
                        textureBody.sourceDeadline = System.nanoTime() + SOURCE_WAIT_NANOS | 1L;
                    }
                    // The texture-only wait applies only before the first failure; after that the
                    // pass falls back at once and fallback's back-off decides when to try again.
                    if (System.nanoTime() - textureBody.sourceDeadline < 0L
                            && textureBody.failures == 0) {
                        textureOnly = true; return;
                    }
                    fallback(textureBody, "texture pixels not readable");
                    return;
                }
                // Readable pixels end any wait in progress and clear the disabled flag it left.
                if (textureBody.sourceDeadline != 0L) {
                    textureBody.sourceDeadline = 0L;
                    textureBody.disabled = false;
                }
            }
            if (textureBody.disabled) return;

            // Keep the shown dry time while the drawn blood is unchanged and the body is still stable.
            long dry = dryAt();
            PreparationRevision shown = textureBody.visible;
            textureBody.hidden = hiddenMask();
            BloodStains drawn = drawnFor(textureBody);
            // For example, if the visible revision dried at 100, the new estimate is 120 and the
            // body is stable until 200, the visible 100 is kept so a new bake is not requested for
            // drying alone.
            if (shown != null && shown.blood() == drawn && dry > shown.dryAt()
                    && dry < textureBody.stableUntil) {
                dry = shown.dryAt();
            }
            textureBody.dryAt = dry;
            textureRevision = currentRevision(textureBody, drawn, grime, standing(), opacity);
            // A pending job is checked first: a matching result is published, and a key that no
            // job owns, with a peeked result missing or stale, is cleared so a new request can be
            // made.
            if (textureBody.pending != null) {
                ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready =
                        PREPARATION.peek(textureBody.pending);
                if (ready != null && ready.revision().equals(textureBody.requested)) acceptTextureReady(ready);
                if (textureBody.disabled) return;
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
            // Covered means a job is pending or the composite already shows this revision; in both
            // cases geometry is not captured this draw.
            if (covered) {
                textureOnly = true;
            } else {
                // The non-short-circuit | evaluates all three terms, so settling can still refresh
                // the follow memo when waiting is already true.
                textureOnly = waiting(textureBody) | settling(textureBody)
                        | !ModelCompositeTextures.budget();
            }
            // Reuse the previous pose to queue a new preparation while it still fits.
            if (!textureOnly) {
                // With no capture needed yet, the last snapshot's geometry is tried: if its pose
                // revision allows reuse, the old key is requested again with the new revision and
                // the pass stays texture-only.
                DetachedPose previous = TEXTURE_POSES.get(textureBody);
                ModelPoseRevision next = new ModelPoseRevision(stains, grime.clean(),
                        textureRevision.standing, Math.max(0.1, entity.getBbWidth()),
                        Math.max(0.1, entity.getBbHeight()));
                if (previous != null && previous.poseRevision().canReuse(next)) {
                    PreparationRevision revision = textureRevision;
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
                        // The same 100 ms as RETRY_NANOS, with the low bit set.
                        textureBody.retryAt = System.nanoTime() + 100_000_000L | 1L;
                    }
                    // Unless the request led to a fallback, this draw stays texture-only while the
                    // reused pose is prepared.
                    textureOnly = !textureBody.disabled;
                }
            }
        } finally {
            BloodTimings.stop(BloodTimings.Work.MODEL_PREPARE, bloodTimed);
        }
    }

    /** Publishes a finished texture bake, or falls back when there is none or no room for it. */
    private void acceptTextureReady(ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready) {
        // On success the body's visible revision, stability time and publish time advance and the
        // pending request is cleared. A null upload that is not a space refusal leaves the request
        // pending, so a later frame peeks it again.
        long bloodTimed = BloodTimings.start();
        try {
            ModelTextureBake.Result baked = ready.value().textureBake();
            if (baked == null) {
                fallback(textureBody, ready.value().textureFallback());
                return;
            }
            ModelCompositeTextures.Textures uploaded = ModelCompositeTextures.publish(textureBody.textures, baked,
                    textureBody.directMesh);
            if (uploaded == null && ModelCompositeTextures.refusedForSpace()) {
                fallback(textureBody, "composite texture store full");
                return;
            }
            if (uploaded == null) return;
            textureBody.failures = 0;
            textureBody.textures = uploaded;
            textureBody.visible = ready.revision();
            textureBody.stableUntil = ready.value().stableUntil();
            textureBody.publishedAt = System.nanoTime() | 1L;
            textureBody.pending = null;
            textureBody.requested = null;
        } finally {
            BloodTimings.stop(BloodTimings.Work.MODEL_UPLOAD, bloodTimed);
        }
    }

    /**
     * Each distinct texture and reason is logged once, up to 512 messages in all.
     */
    private static final Set<String> FALLBACKS_LOGGED = new HashSet<>();

    /** Disables the texture body and schedules a retry, backing off exponentially up to a minute. */
    private static void fallback(TextureBody body, String reason) {
        // Logged before the state changes, so the message names the texture the body was made for.
        if (FALLBACKS_LOGGED.size() < 512
                && FALLBACKS_LOGGED.add(body.primary + ": " + reason)) {
            LogUtils.getLogger().info("[Blood Bits texture fallback] {}: {}", body.primary, reason);
        }
        body.disabled = true;
        ModelCompositeTextures.release(body.textures);
        body.textures = null;
        body.pending = null;
        body.sourceDeadline = 0;
        // Back-off: one second shifted left by min(6, failures), capped at 60 s, so failures 0, 1
        // and 2 wait 1 s, 2 s and 4 s, and failure 6 or later waits 60 s.
        body.enableAt = System.nanoTime()
                + Math.min(60_000_000_000L, 1_000_000_000L << Math.min(6, body.failures)) | 1L;
        body.failures++;
    }

    /** Parts hidden on the owning entity, read live; none for items and item grime. */

    private int hiddenMask() {
        return !grimeOnItem && !item && entity instanceof LivingEntity living
                ? HiddenParts.get(living) : 0;
    }

    /** The stains with hidden parts dropped. */

    private BloodStains drawnBlood() {
        // Reads the hidden parts live, so a change takes effect on the very next draw.
        return hiddenMask() == 0 ? stains : stains.withoutHidden(hiddenMask());
    }

    /** Per texture body: the stains with that body's hidden parts dropped, cached until the
     *  stains or the hiding change. */
    private BloodStains drawnFor(TextureBody body) {
        int hidden = body.hidden;
        if (hidden == 0) return stains;
        // References are compared, not contents, so a new stains object always recomputes even
        // when its contents are equal.
        if (body.drawnSource == stains && body.drawnHidden == hidden && body.drawnBlood != null) {
            return body.drawnBlood;
        }
        body.drawnSource = stains;
        body.drawnHidden = hidden;
        return body.drawnBlood = stains.withoutHidden(hidden);
    }

    /**
     * Returns the visible revision itself when nothing changed, so onShow can succeed by identity;
     * otherwise a new revision carries the body's dryAt and hidden mask.
     */
    private static PreparationRevision currentRevision(TextureBody body, BloodStains blood, Grime grime,
            boolean standing, float opacity) {
        PreparationRevision shown = body.visible;
        return shown != null && shown.blood() == blood && shown.grime() == grime
                && shown.standing() == standing && Float.compare(shown.opacity(), opacity) == 0
                && shown.dryAt() == body.dryAt && shown.hidden() == body.hidden
                ? shown : new PreparationRevision(blood, grime, standing, opacity, body.dryAt, body.hidden);
    }

    /**
     * An equal but distinct revision replaces the visible one, so the next frame matches by
     * identity without calling equals.
     */
    private static boolean onShow(TextureBody body, PreparationRevision current) {
        if (current == body.visible) return true;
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
        if (body.followedBlood == current.blood() && body.followedVisible == body.visible) return;
        body.followedBlood = current.blood();
        body.followedVisible = body.visible;
        body.followedShows = current.canDisplay(body.visible);
        // Computed together with followedShows so settling can read both from one memo.
        body.followedWashed = PreparationRevision.partlyWashed(current.blood(), body.visible.blood());
    }

    /** Within 500 ms of a publish: whether the visible composite still shows the current
     *  blood while that blood is partly washed. */
    private boolean settling(TextureBody body) {
        // The window applies only while the published textures are valid and the current and
        // visible revisions agree on posture and opacity.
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
        // Previews never capture; other passes resolve the texture body first so textureOnly
        // already reflects it.
        if (previewTexture != null) return false;
        resolveBody();
        return !textureOnly;
    }

    /**
     * Variant for worn pieces: also gives the wearable its texture body from this render type
     * before deciding.
     */
    public boolean captureGeometry(RenderType type) {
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
        // Nothing changes for a missing, disabled or already direct body; otherwise copying stops
        // and the copied composites are released, so the next bake publishes directly.
        if (textureBody == null || textureBody.disabled || textureBody.directMesh) return;
        textureBody.directMesh = true;
        textureBody.copies().set(false);
        ModelCompositeTextures.release(textureBody.textures);
        textureBody.textures = null;
        textureBody.visible = null;
        // The draw stays texture-only while a job is pending or the composite budget is exhausted.
        textureOnly = textureBody.pending != null || !ModelCompositeTextures.budget();
    }

    /** Both halves of delaying the inner call: the type to hand it, and the lease keeping any
     *  composite texture it uses alive until the material is closed. */
    public record NativeMaterial(RenderType type, AutoCloseable lease) implements AutoCloseable {
        @Override public void close() {
            if (lease != null) {
                // close cannot throw checked exceptions here, so a lease failure is rethrown
                // unchecked.
                try { lease.close(); }
                catch (Exception failure) { throw new IllegalStateException(failure); }
            }
        }
    }

    /**
     * The outer buffers; for a pass nested in another pass these are the outer pass's buffers, not
     * that pass.
     */
    public MultiBufferSource nativeBuffers() { return buffers; }

    /** The type a deferred inner call should run with, swapped as {@link #getBuffer} would swap
     *  it now, together with a lease on the composite texture behind the swap. */
    public NativeMaterial nativeMaterial(RenderType original) {
        // Previews swap the type but hold no composite, so no lease is needed.
        if (previewTexture != null) return new NativeMaterial(previewType(original), null);
        resolveBody();
        RenderType selected = compositeType(original);
        if (selected == original) return new NativeMaterial(original, null);
        // The lease is taken on the handle for the original type's texture, the same one getBuffer
        // would pin.
        ModelCompositeTextures.Handle handle = textureBody.textures.get(texture(original));
        return new NativeMaterial(selected, ModelCompositeTextures.directLease(handle));
    }

    /**
     * Returns the composite variant of original when the texture body shows the current revision,
     * and original itself otherwise, so callers detect a swap by identity.
     */
    private RenderType compositeType(RenderType original) {
        if (textureBody == null || textureBody.disabled) return original;
        ResourceLocation texture = texture(original);
        // A body material on the primary texture that composites cannot support disables the body
        // and clears textureOnly, so this draw captures geometry and blood is drawn as overlays.
        if (Objects.equals(texture, textureBody.primary) && ScratchRenderType.bodyMaterial(original)
                && !ModelCompositeTextures.supported(original)) {
            LogUtils.getLogger().info("[Blood Bits texture fallback] {}: native material {}",
                    textureBody.primary, original);
            textureBody.disabled = true;
            textureOnly = false;
            return original;
        }
        if (textureBody.textures != null && shows(textureBody, textureRevision)) {
            ModelCompositeTextures.Handle handle = textureBody.textures.get(texture);
            RenderType replacement = ModelCompositeTextures.variant(handle, original);
            // When no variant exists the original type stays in place.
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

    /**
     * Builds the frame from a canonical yaw and prepares the texture body at once, instead of
     * lazily, under a first-person view identity.
     */
    private void frame(Matrix4fc pose, float canonicalYaw, Object firstPerson) {
        bodyFrame = BodyRenderFrame.of(pose, canonicalYaw);
        body = bloodOnBody = bodyFrame != null;
        view = firstPerson;
        bodyUnresolved = false;
        prepareTextureBody();
    }

    /** Opens a pass for an item stack's blood and grime, or returns null when there is nothing
     *  to draw. */
    public static ModelBloodPass beginItem(ItemStack stack, MultiBufferSource buffers, int light, boolean item) {
        // RealCameraCompat finding also suppresses item passes.
        if (BloodAblation.entity || ShaderPacks.shadowPass() || RealCameraCompat.finding()) {
            return null;
        }
        // Unwrap a worn layer to the source it resolves to.
        if (buffers instanceof WornLayer layer) buffers = layer.source();
        // A stack drawn inside another pass still gets a pass when both toggles are off.
        if (!enabled() && !showGrime() && !(buffers instanceof ModelBloodPass)) return null;
        BloodStains stains = enabled() ? ModComponents.blood(stack) : BloodStains.EMPTY;
        Grime grime = showGrime() ? ModComponents.grime(stack) : Grime.CLEAN;
        // Likewise a clean stack nested in a pass gets a pass, while a clean stack drawn on its
        // own gets none.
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
                // Drawing the outer pass's own stack again keeps the outer pass's grime family.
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
        // Only passes that track their own frame take the item pose; an unusable pose keeps the
        // inherited frame.
        if (!ownFrame) return;
        RenderNormalFrame own = RenderNormalFrame.of(pose.pose(), pose.normal());
        if (own != null) normalFrame = own;
    }

    /**
     * Item pass for a worn piece: inside a body pass it draws against the wearer's body frame and
     * keys grime and blood by wearer and slot.
     */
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
                // Identity search through every equipment slot; a stack found in none leaves slot
                // at -1 and wornSlot null.
                for (EquipmentSlot candidate : WORN_SLOTS) {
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
                    // Including the first mark's seed means fresh blood on the same piece in the
                    // same slot starts a new blood family.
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
        if (sourceStack == null) return;
        grimeFamily = new ModelWearableKey(wearer.getUUID(), slot, sourceStack.getItem());
        // Explicit slot indexes are offset by 64 in the blood key, keeping them apart from the
        // equipment ordinals beginWorn uses.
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
        /**
         * Only stores the arguments; no pass is taken until a buffer is first requested.
         */
        public static WornLayer open(ItemStack stack, MultiBufferSource buffers, int light) {
            // Layers are pooled per thread.
            ArrayDeque<WornLayer> pool = LAYERS.get();
            WornLayer layer = pool.isEmpty() ? new WornLayer() : pool.removeFirst();
            layer.stack = stack;
            layer.buffers = buffers;
            layer.light = light;
            return layer;
        }
        MultiBufferSource source() {
            // begun is set even when beginWorn returns null, so a piece with nothing to draw is
            // not retried within this draw.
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

        /**
         * Fields are cleared before the pass is released, so the layer is clean even if release
         * throws; the finally returns the layer to its pool, capped at 16.
         */
        public void release() {
            ModelBloodPass begunPass = pass;
            stack = null;
            buffers = null;
            pass = null;
            begun = false;
            try {
                if (begunPass != null) begunPass.release();
            } finally {
                ArrayDeque<WornLayer> pool = LAYERS.get();
                if (pool.size() < 16) pool.addFirst(this);
            }
        }
    }

    /** Keys grime to the Curios slot read from the render context. */
    public void accessorySlot(Object context) {
        ModelWearableKey.Slot slot = CuriosRenderSlot.read(context);
        // Ignored without an entity, a source stack or a slot read from the context.
        if (entity != null && sourceStack != null && slot != null) {
            grimeFamily = new ModelWearableKey(entity.getUUID(), slot, sourceStack.getItem());
        }
    }

    /** A worn pass for an accessory: drawn as an item, without blood on the body. */
    public static ModelBloodPass beginAccessory(ItemStack stack, MultiBufferSource buffers, int light) {
        if (BloodAblation.worn) return null;
        ModelBloodPass pass = beginWorn(stack, buffers, light);
        if (pass != null) {
            // Accessories draw as items and keep blood off the body layout.
            pass.item = true;
            pass.bloodOnBody = false;
        }
        return pass;
    }

    /** A capture-only pass for placed blood. */
    public static ModelBloodPass beginPlaced(BloodStains stains, MultiBufferSource buffers, int light, float opacity, double flow) {
        if (!enabled() || ShaderPacks.shadowPass()) return null;
        // Placed blood needs stains, so acquire returns null when there are none.
        ModelBloodPass pass = acquire(stains, buffers, light);
        if (pass != null) {
            pass.item = true;
            pass.captureOnly = true;
            pass.opacity = opacity;
            pass.placedFlow = flow;
        }
        return pass;
    }

    private static ModelBloodPass acquire(BloodStains stains, MultiBufferSource buffers, int light) {
        return stains.isEmpty() ? null : take(stains, buffers, light);
    }

    private static ModelBloodPass take(BloodStains stains, MultiBufferSource buffers, int light) {
        // Passes are pooled per thread.
        ArrayDeque<ModelBloodPass> pool = POOL.get();
        ModelBloodPass pass = pool.isEmpty() ? new ModelBloodPass() : pool.removeFirst();
        // Only a pass not already live is counted, keeping CAPTURING balanced for pooled passes.
        if (!pass.live) {
            pass.live = true;
            CAPTURING.incrementAndGet();
        }
        pass.stains = stains;
        // A pass nested inside another draws into the outer pass's buffers.
        pass.buffers = buffers instanceof ModelBloodPass parent ? parent.buffers : buffers;
        pass.light = light;
        // Start time and cache counters are sampled now so release can report what this pass cost.
        pass.renderStarted = System.nanoTime();
        pass.layoutMissBefore = LAYOUTS.cacheMisses();
        pass.bloodMissBefore = PATTERNS.cacheMisses();
        pass.grimeMissBefore = GRIMES.cacheMisses();
        pass.referencesBefore = GRIMES.bodyReferenceCaptures();
        pass.grimeCellsBefore = GRIMES.recomposedCells();
        pass.grimeTilesBefore = GRIMES.rebuiltTiles();
        return pass;
    }

    /**
     * Cached for the pass; every caller checks renderer first, since the texture is asked of the
     * renderer.
     */
    private ResourceLocation primaryTexture() {
        if (!primaryTextureKnown) {
            primaryTexture = renderer.getTextureLocation(entity);
            primaryTextureKnown = true;
        }
        return primaryTexture;
    }

    private ScratchAlphaCache.Mask textureMask(ResourceLocation texture) {
        ScratchAlphaCache.Mask found = ScratchAlphaCache.get(texture);
        // For a player's primary texture the cached mask is combined with that player's skin
        // masks; any other texture uses the cached mask unchanged.
        return found == null || renderer == null || !(entity instanceof Player player)
                || !texture.equals(primaryTexture())
                ? found : SkinMaskedMasks.apply(found, SkinMasks.of(player.getUUID()));
    }

    /** Cached preview render types, keyed by base type identity. */
    private static final Map<RenderType, RenderType> PREVIEW_TYPES = new IdentityHashMap<>();
    private static ResourceLocation previewTypesFor;
    private WeakReference<LayoutKey> previousLayout;

    private RenderType previewType(RenderType type) {
        // Only the primary texture is swapped; other types pass through unchanged.
        if (renderer == null || !Objects.equals(texture(type), primaryTexture())) return type;
        // The cache is emptied whenever the preview texture changes, since each replacement has
        // the texture built in.
        if (!previewTexture.equals(previewTypesFor)) {
            PREVIEW_TYPES.clear();
            previewTypesFor = previewTexture;
        }
        // Types that cannot be replaced map to themselves, so they are not looked up again.
        return PREVIEW_TYPES.computeIfAbsent(type, original -> {
            RenderType replacement = CompositeBodyMaterials.replace(original, previewTexture);
            return replacement == null ? original : replacement;
        });
    }

    /**
     * Drops every texture body of the player and releases its textures, so the next draw rebuilds
     * them with the new mask.
     */
    public static void skinMaskChanged(java.util.UUID player) {
        Iterator<Map.Entry<BodyKey, TextureBody>> scan = TEXTURE_BODIES.entrySet().iterator();
        while (scan.hasNext()) {
            Map.Entry<BodyKey, TextureBody> entry = scan.next();
            if (player.equals(entry.getKey().entity())) {
                ModelCompositeTextures.release(entry.getValue().textures);
                scan.remove();
            }
        }
    }

    /**
     * Swaps in composite types, wraps the target in composite consumers, and returns a Capture for
     * types that can take blood; a type failing any check gets the plain target.
     */
    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Previews only swap the body material.
        if (previewTexture != null) {
            return buffers.getBuffer(previewType(type));
        }
        // With an item composite in use, buffers come from itemBuffer and nothing is captured.
        if (itemComposite != null) return itemBuffer(type);
        resolveBody();
        prepareTextureWearable(type);
        // Flush pending captures before handing out another buffer.
        for (Capture capture : captures.values()) capture.flush();
        RenderType selected = captureOnly ? type : compositeType(type);
        VertexConsumer target = captureOnly ? DISCARD : buffers.getBuffer(selected);
        // selected differs from type only when compositeType found a variant, which needs
        // published textures, so textureBody.textures is set here.
        ModelCompositeTextures.Handle handle = selected == type
                ? null : textureBody.textures.get(texture(type));
        if (handle != null) {
            hold(buffers, selected, handle, true);
            target = ModelCompositeTextures.consumer(
                    buffers, target, handle, uvRanges, ModelCompositeTextures.corners(selected));
            target = RealCameraCompat.hiding(
                    target, type, ModelCompositeTextures.corners(selected));
        }
        // The composite carries the blood, so nothing is captured.
        if (textureOnly) return target;
        // Captures stop inside external mesh scopes, with nothing to paint, or once MAX_FACES is
        // reached.
        if (externalMeshDepth > 0
                || (stains.isEmpty() && grime.clean()) || count >= MAX_FACES) return target;
        // Only quads and triangles in the entity or block format are captured, since Capture reads
        // positions and UVs in those layouts.
        if (type.mode() != VertexFormat.Mode.QUADS
                && type.mode() != VertexFormat.Mode.TRIANGLES) return target;
        VertexFormat format = type.format();
        if (format != DefaultVertexFormat.NEW_ENTITY
                && format != DefaultVertexFormat.BLOCK) return target;
        ResourceLocation texture = texture(type);
        if (texture == null || ScratchRenderType.isOverlay(type)) return target;
        // Bodies capture their primary texture and body materials; other
        // non-item models capture only their first material.
        if (renderer != null) {
            if (!texture.equals(primaryTexture()) && !ScratchRenderType.bodyMaterial(type)) {
                return target;
            }
        } else if (!item) {
            if (material == null) material = texture;
            if (!material.equals(texture)) return target;
        }
        // The block atlas gets no alpha mask.
        ScratchAlphaCache.Mask mask = texture.equals(TextureAtlas.LOCATION_BLOCKS)
                ? null : textureMask(texture);
        // A capture keeps its first target; only RealCameraCompat catching makes it follow a new
        // one.
        Capture capture = captures.get(type);
        if (capture == null) {
            capture = new Capture(target, type, mask, texture, selected, handle);
            captures.put(type, capture);
        } else if (RealCameraCompat.catching()) {
            // Follow the current target while RealCameraCompat is catching.
            capture.target = target;
        }
        return capture;
    }

    /**
     * Flushes pending captures; buffers handed out inside the scope are not
     * captured.
     */
    public void beginExternalMesh() {
        for (Capture capture : captures.values()) capture.flush();
        externalMeshDepth++;
    }

    public void endExternalMesh() {
        // Underflow throws; release resets the depth to 0 for the next draw.
        if (externalMeshDepth <= 0) {
            throw new IllegalStateException("Unbalanced mesh capture scope");
        }
        externalMeshDepth--;
    }

    /**
     * The same filters as getBuffer's capture path, without the mode and format checks, for
     * callers that supply triangles themselves.
     */
    public boolean acceptsTriangles(RenderType type) {
        if ((stains.isEmpty() && grime.clean()) || count >= MAX_FACES || captureOnly
                || ScratchRenderType.isOverlay(type)) return false;
        ResourceLocation texture = texture(type);
        if (texture == null) return false;
        if (renderer != null) {
            return texture.equals(primaryTexture()) || ScratchRenderType.bodyMaterial(type);
        }
        return item || material == null || material.equals(texture);
    }

    /** Adds one triangle directly, without going through a buffer capture. */
    public void captureTriangle(RenderType type, Object owner, float[] xyz, float[] uv,
            float nx, float ny, float nz, int alpha) {
        if (!acceptsTriangles(type)) return;
        // Flushing first keeps faces in drawing order, which matters because layouts are keyed by
        // face order.
        for (Capture capture : captures.values()) capture.flush();
        ResourceLocation texture = texture(type);
        if (texture == null || texture.equals(TextureAtlas.LOCATION_BLOCKS)) return;
        // A model with neither renderer nor item flag adopts the first texture it draws, as
        // getBuffer does.
        if (renderer == null && !item && material == null) material = texture;
        ScratchAlphaCache.Mask mask = textureMask(texture);
        addTriangle(type, Objects.requireNonNull(owner), xyz, uv, nx, ny, nz, alpha,
                mask, texture, false, null);
    }

    /** Per-render-type state shared by a run of skin patches. */
    public static final class SkinPatches {
        private final RenderType type;
        private final ResourceLocation texture;
        /**
         * Patches on the block atlas are dropped in captureSkinPatch.
         */
        private final boolean atlas;
        /**
         * Looked up on the first patch of the run and reused for the rest.
         */
        private ScratchAlphaCache.Mask mask;
        /**
         * Pending captures are flushed once per run instead of once per patch.
         */
        private boolean flushed;

        private SkinPatches(RenderType type, ResourceLocation texture) {
            this.type = type;
            this.texture = texture;
            this.atlas = texture.equals(TextureAtlas.LOCATION_BLOCKS);
        }
    }

    /**
     * Returns null when this pass would not accept triangles of the type, so callers skip the run.
     */
    public SkinPatches skinPatches(RenderType type) {
        return acceptsTriangles(type) ? new SkinPatches(type, texture(type)) : null;
    }

    public boolean acceptsPatch() {
        return count < MAX_FACES;
    }

    /**
     * Captures one skin patch raised by {@code lift}: mode 1 is a triangle,
     * modes 2 and 3 are quads.
     */
    public void captureSkinPatch(SkinPatches patches, Object owner, float[] xyz, float[] uv,
            float[] normals, int mode, int alpha, double lift) {
        // Invalid modes, non-finite or non-positive lift, short arrays, non-finite values and
        // alpha below 128 are rejected before anything is flushed or stored.
        if (count >= MAX_FACES || mode < 1 || mode > 3 || !Double.isFinite(lift) || lift <= 0.d) return;
        int vertices = mode == 1 ? 3 : 4;
        if (xyz.length < vertices * 3 || uv.length < vertices * 2
                || normals.length < vertices * 3 || alpha < 128) return;
        for (int i = 0; i < vertices * 3; i++) {
            if (!Float.isFinite(xyz[i]) || !Float.isFinite(normals[i])) return;
        }
        for (int i = 0; i < vertices * 2; i++) if (!Float.isFinite(uv[i])) return;
        if (!patches.flushed) {
            patches.flushed = true;
            for (Capture capture : captures.values()) capture.flush();
        }
        // Atlas patches stop only after the flush, so earlier captures are still recorded in
        // order.
        if (patches.atlas) return;
        RenderType type = patches.type;
        ResourceLocation texture = patches.texture;
        if (renderer == null && !item && material == null) material = texture;
        ScratchAlphaCache.Mask mask = patches.mask;
        if (mask == null) patches.mask = mask = textureMask(texture);
        if (mask == null || !mask.stainable()) return;

        // The vertex normals are summed; a triangle passes the sum to addTriangle, which
        // normalizes it or falls back to the geometric normal.
        float lineNx = 0.f;
        float lineNy = 0.f;
        float lineNz = 0.f;
        for (int i = 0; i < vertices * 3; i += 3) {
            lineNx += normals[i];
            lineNy += normals[i + 1];
            lineNz += normals[i + 2];
        }
        int before = count;
        if (mode == 1) {
            addTriangle(type, Objects.requireNonNull(owner), xyz, uv, lineNx, lineNy, lineNz,
                    alpha, mask, texture, false, null);
        } else {
            float length = (float) Math.sqrt((double) lineNx * lineNx + (double) lineNy * lineNy
                    + (double) lineNz * lineNz);
            // Opposing normals can cancel, so the first vertex normal of usable length is tried
            // next.
            if (length < 1e-06) {
                // Fall back to the first usable vertex normal.
                for (int i = 0; i < vertices * 3 && length < 1e-06; i += 3) {
                    lineNx = normals[i];
                    lineNy = normals[i + 1];
                    lineNz = normals[i + 2];
                    length = (float) Math.sqrt((double) lineNx * lineNx + (double) lineNy * lineNy
                            + (double) lineNz * lineNz);
                }
            }
            if (length < 1e-06) {
                // Fall back to the geometric normal of the first triangle.
                int third = mode == 2 ? 6 : 9;
                // The second edge runs to vertex 2 for mode 2 and to vertex 3 for mode 3, selected
                // by third.
                float ax = xyz[3] - xyz[0];
                float ay = xyz[4] - xyz[1];
                float az = xyz[5] - xyz[2];
                float bx = xyz[third] - xyz[0];
                float by = xyz[third + 1] - xyz[1];
                float bz = xyz[third + 2] - xyz[2];
                lineNx = ay * bz - az * by;
                lineNy = az * bx - ax * bz;
                lineNz = ax * by - ay * bx;
                length = (float) Math.sqrt((double) lineNx * lineNx + (double) lineNy * lineNy
                        + (double) lineNz * lineNz);
            }
            // A patch with no usable normal is skipped.
            if (!Float.isFinite(length) || length < 1e-06) return;
            if (faces.size() <= count) faces.add(new Face());
            Face face = faces.get(count);
            System.arraycopy(xyz, 0, face.xyz, 0, 12);
            face.twoSided = false;
            if (normalFrame == null) {
                face.nx = lineNx / length;
                face.ny = lineNy / length;
                face.nz = lineNz / length;
            } else {
                Vector3f normal = normalFrame.normal(lineNx, lineNy, lineNz, triangleNormal);
                face.nx = normal.x;
                face.ny = normal.y;
                face.nz = normal.z;
            }
            face.overlay = ScratchRenderType.forMaterial(type);
            face.copy = -1;
            // The key holds the four UV corners and no triangle domain.
            face.key = face.remember(Objects.requireNonNull(owner), mask,
                    uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7], null);
            face.material = texture;
            face.materialName = materialName(texture);
            face.skin = renderer != null && texture.equals(primaryTexture());
            face.animationMask = null;
            beneath(face, null, mask);
            if (item) sides.add(count, face.xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
            count++;
        }
        // addTriangle may reject the triangle, leaving count unchanged and nothing to mark.
        if (count == before) return;
        Face face = faces.get(before);
        // The face just added becomes a native patch; the caller's lift replaces the one
        // addTriangle computed.
        face.skinMode = mode;
        face.affine = false;
        face.lift = lift;
        nativeFaces++;
        // Native arrays are allocated once per slot and reused, sized for four vertices.
        if (face.nativeXYZ == null) {
            face.nativeXYZ = new float[12];
            face.nativeNormals = new float[12];
        }
        System.arraycopy(xyz, 0, face.nativeXYZ, 0, vertices * 3);
        for (int i = 0; i < vertices * 3; i += 3) {
            if (normalFrame == null) {
                face.nativeNormals[i] = normals[i];
                face.nativeNormals[i + 1] = normals[i + 1];
                face.nativeNormals[i + 2] = normals[i + 2];
            } else {
                Vector3f normal = normalFrame.normal(
                        normals[i], normals[i + 1], normals[i + 2], triangleNormal);
                face.nativeNormals[i] = normal.x;
                face.nativeNormals[i + 1] = normal.y;
                face.nativeNormals[i + 2] = normal.z;
            }
        }
        // Marked curved when its vertex normals do not all point the same way; curved patches are
        // split into single texels in drawWithSkinPatches.
        face.skinCurved = !ModelSkinPatch.constantDirection(face.nativeNormals, vertices);
    }

    public static ResourceLocation textureOf(RenderType type) {
        // Unknown render types can throw from the accessor path; this public form returns null
        // instead.
        try { return texture(type); } catch (RuntimeException unknown) { return null; }
    }

    /**
     * Reads the texture from a composite type's state through mixin accessors; other types report
     * none.
     */
    private static ResourceLocation texture(RenderType type) {
        if (type instanceof CompositeRenderTypeAccessor composite) {
            RenderStateShard.EmptyTextureStateShard state =
                    ((CompositeStateAccessor) (Object) composite.bloodmarks$state()).bloodmarks$textureState();
            return ((TextureStateAccessor) state).bloodmarks$texture().orElse(null);
        }
        return null;
    }

    /**
     * Flushes the captures, draws any item composite, then either hands entity and worn faces to
     * finishPrepared or lays out and draws the patterns inline for items, placed blood and other
     * models.
     */
    public void finish() {
        // Previews only swap the material in getBuffer.
        if (previewTexture != null) return;
        resolveBody();
        // UV ranges opened by composite consumers are closed before the final flush and drawing.
        ModelCompositeTextures.closeRanges(uvRanges);
        long bloodProfile = BloodTimings.start();
        try {
        for (Capture capture : captures.values()) capture.flush();
        long finishStarted = System.nanoTime();
        captureNanos = finishStarted - renderStarted;
        if (itemComposite != null) {
            drawItemOverlay();
            itemCopyDrawn();
        }
        // If the quads were moved but served is still false, the entry is marked unmovable so
        // itemModel stops moving it.
        if (itemQuadsMoved && !ItemComposites.served && itemComposite != null) itemComposite.unmovable = true;
        if (count == 0) return;
        // Item faces learn whether they need a back only once all of them are known.
        for (int i = 0; i < count; i++) faces.get(i).twoSided = sides.needsBack(i);
        if (!captureOnly && (entity != null || worn)) {
            finishPrepared();
            return;
        }

        // Inline path: the layout is cached by face keys and built when missing.
        LayoutKey key = layoutKey(entity == null ? null : entity.getType());
        List<FaceKey> families = key.faces;
        ModelBloodLayout layout = LAYOUTS.get(key);
        if (layout == null) {
            ModelBloodLayout.Builder builder = new ModelBloodLayout.Builder();
            IdentityHashMap<ScratchAlphaCache.Mask, ScratchAlphaCache.Mask.LayoutProof>
                    proofs = new IdentityHashMap<>();
            double[] areaScratch = new double[4];
            for (int i = 0; i < count; i++) {
                FaceKey family = families.get(i);
                int width = family.width();
                int height = family.height();
                // One mask proof per mask is shared across faces. A face with no triangle domain
                // whose whole quad is proven eligible is laid out densely; any other face tests
                // each cell with visibleLayout.
                boolean fullyEligible = family.finiteUv()
                        && proofs.computeIfAbsent(
                                family.mask(), ScratchAlphaCache.Mask.LayoutProof::new)
                                .fullyEligibleQuad(
                                        family.u0(), family.v0(), family.u1(), family.v1(),
                                        family.u2(), family.v2(), family.u3(), family.v3(),
                                        width, height, areaScratch);
                if (family.domain() == null && fullyEligible) {
                    builder.addDenseFace(i, width, height);
                } else {
                    builder.addFace(i, width, height,
                            (u, v) -> family.visibleLayout(
                                    u, v, width, height, fullyEligible, triangleSamples,
                                    triangleClip, triangleClipScratch));
                }
            }
            layout = builder.build();
            // Texels are handed to the pattern cache only for bodies without anchored faces.
            boolean transfer = renderer != null && entity != null
                    && faces.subList(0, count).stream()
                            .noneMatch(face -> face.key.owner() != null);
            // Estimated retained size: the layout's own bytes plus 64, plus 112 per face key; with
            // transfer, 48 bytes per cell are offered as optional extra.
            long bytes = layout.retainedBytes() + 64L + 112L * families.size();
            if (LAYOUTS.putWithOptionalBytes(key, layout, bytes,
                    transfer ? 48L * layout.size() : 0L) && transfer) {
                PATTERNS.texels(layout, texels(layout), entity.getType());
            }
        }
        layoutCells = layout.size();
        long laidOutStarted = System.nanoTime();
        layoutNanos = laidOutStarted - finishStarted;
        finishStarted = laidOutStarted;
        ModelBloodLayout finishedLayout = layout;
        // The pose surface is computed only if a cache asks for it.
        PoseSurface pose = new PoseSurface(finishedLayout);
        boolean unstableGeometry = false;
        // Faces with owners come from cubes or triangles, and mark the geometry for anchored
        // lookups.
        for (int i = 0; i < count; i++) if (faces.get(i).key.owner() != null) unstableGeometry = true;
        // Items drawn as a picture end here when drawPicture found masks.
        if (itemPicture() && drawPicture(finishedLayout)) return;
        CanonicalHumanoid canonical = bloodOnBody ? canonicalSkin() : null;
        BloodStains stainsToHide = stains;
        int hidden = hiddenMask();
        // Hidden parts are left out of the stains until the pass ends.
        if (hidden != 0) stains = stains.withoutHidden(hidden);
        HiddenParts.enter(hidden);
        ModelBloodMesh.Pattern pattern;
        try {
        // Player skin blood is tried first; other bodies, or a skin with no skin face, fall back
        // to bloodPattern.
        pattern = canonical == null || stains.isEmpty()
                ? null : skinBlood(layout, canonical);
        if (pattern == null) pattern = bloodPattern(layout, pose, unstableGeometry);
        // Drying time 0 is used on the inline path.
        pattern = ModelBloodDrying.dried(pattern, 0L);
        long baselined = System.nanoTime();
        bloodNanos = baselined - finishStarted;

        finishStarted = baselined;
        drawAlpha = BloodPigment.renderAlpha(opacity);
        // Grime is drawn only on items or bodies.
        if (!grime.clean() && (grimeOnItem || body)) {
            CanonicalHumanoid canonicalGrime = grimeOnItem ? null : canonicalSkin();
            // The canonical surface is built at most once, and only if the grime cache asks for
            // it.
            Supplier<ModelWounds.Surface> canonicalSupplier = canonicalGrime == null
                    ? null : new Supplier<>() {
                private ModelWounds.Surface captured;
                @Override public ModelWounds.Surface get() {
                    if (captured == null) {
                        captured = canonicalSurface(finishedLayout, canonicalGrime);
                    }
                    return captured;
                }
            };
            // Items use the item surface; player skins use the canonical surface; other bodies
            // pass their pose surface only while standing.
            ModelBloodMesh.Pattern dirt = grimeOnItem
                    ? GRIMES.getItem(layout, grime, pattern, grimeFamily, () -> itemSurface(finishedLayout))
                    : canonicalSupplier != null ? GRIMES.get(
                            layout, grime, pattern, canonicalSupplier, canonicalSupplier, grimeFamily)
                    : GRIMES.get(layout, grime, pattern, () -> standing() ? pose.get() : null,
                            pose, grimeFamily, this::anchors);
            baselined = System.nanoTime();
            grimeNanos = baselined - finishStarted;
            if (dirt != null) {
                // Grime draws with the plain opacity.
                drawAlpha = opacity;
                // The blood pattern was handed to the grime lookup and only the returned pattern
                // is drawn, so blood is not drawn separately here.
                draw(dirt.merged(), 1.);
                return;
            }
        }
        // Placed blood draws the unmerged pixels; everything else draws the merged rectangles.
        if (pattern != null) draw(captureOnly ? pattern.pixels() : pattern.merged(), 1.);
        } finally {
            HiddenParts.exit();
            // The full stains are restored after drawing even when an exception occurs.
            stains = stainsToHide;
        }
        } finally {
            // idle runs on every exit from the profiled block, including its early returns.
            idle();
            BloodTimings.stop(BloodTimings.Work.MODEL_FINISH, bloodProfile);
        }
    }

    /**
     * Detects the shader mod's fully buffered source by class name, since its classes may not be
     * present.
     */
    private static final class ShaderModBuffers {

        /**
         * Whether a shader mod's fully buffered multi-buffer source is on the class path.
         */
        static final boolean PRESENT = present("net.irisshaders.batchedentityrendering.impl.FullyBufferedMultiBufferSource")
                || present("net.coderbot.batchedentityrendering.impl.FullyBufferedMultiBufferSource");

        private static boolean present(String type) {
            try {
                // The class is looked up without being initialized; a LinkageError also counts as
                // absent.
                Class.forName(type, false, ModelBloodPass.class.getClassLoader());
                return true;
            } catch (ClassNotFoundException | LinkageError absent) {
                return false;
            }
        }

        /**
         * Whether the buffers are the shader mod's fully buffered source or a subclass of it.
         */
        static boolean own(Object buffers) {
            if (!PRESENT || buffers == null) {
                return false;
            }
            // Walks the superclass chain by name, since the shader mod's class cannot be
            // referenced directly.
            for (var type = buffers.getClass(); type != null; type = type.getSuperclass()) {
                if (type.getName().endsWith(".batchedentityrendering.impl.FullyBufferedMultiBufferSource")) {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Reuses the previous key while the body type and every face key are the same objects.
     */
    private LayoutKey layoutKey(Object bodyType) {
        var previous = previousLayout == null ? null : previousLayout.get();

        // Face keys are compared by reference, which works because Face.remember returns the same
        // key object while a face is unchanged.
        if (previous != null && previous.bodyType == bodyType && previous.faces.size() == count) {
            boolean same = true;

            for (int i = 0; i < count && same; i++) {
                same = previous.faces.get(i) == faces.get(i).key;
            }

            if (same) {
                return previous;
            }
        }

        final var keys = new java.util.ArrayList<FaceKey>(count);

        for (int i = 0; i < count; i++) {
            keys.add(faces.get(i).key);
        }

        final var made = new LayoutKey(bodyType, keys);
        // Weak so a pass does not keep a key alive after the layout cache drops it.
        previousLayout = new java.lang.ref.WeakReference<>(made);
        return made;
    }

    /**
     * Uses the mask of the first skin face; without one there is no skin to place blood on and
     * finish falls back.
     */
    private ModelBloodMesh.Pattern skinBlood(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map) {
        ScratchAlphaCache.Mask mask = null;
        for (int i = 0; i < count && mask == null; i++) {
            if (faces.get(i).skin) {
                mask = faces.get(i).key.mask();
            }
        }

        if (mask == null) {
            return null;
        }

        final SkinBlood.Skin skin = CanonicalSkin.of(map, mask);
        return SKIN_BLOOD.pattern(skin, stains, entity.getUUID(), cells,
                skinTexels(cells, i -> faces.get(i).key, i -> faces.get(i).skin,
                        skin.textureWidth(), skin.textureHeight()));
    }

    /**
     * A picture is drawn for stacks drawn off the body, with item grime, outside placed blood.
     */
    private boolean itemPicture() {
        return sourceStack != null && !bloodOnBody && grimeOnItem && !captureOnly;
    }

    /**
     * Collects each distinct mask once; copies becomes 3 when any face carries a copy index.
     * Returns false, having drawn nothing, when there are no masks.
     */
    private boolean drawPicture(List<ModelBloodPattern.Cell> cells) {
        var masks = new ArrayList<ScratchAlphaCache.Mask>();
        int copies = 1;

        for (int i = 0; i < count; i++) {
            final FaceKey key = faces.get(i).key;
            addMask(masks, key.mask());
            if (key.copy() >= 0) {
                copies = 3;
            }
        }

        if (masks.isEmpty()) {
            return false;
        }

        sizeItemPicture();

        final ItemTexels.Picture picture = ItemTexels.of(masks, copies);
        final SkinBlood.Skin skin = picture.skin();

        long started = System.nanoTime();
        // Blood is placed on the picture's skin under the blood family and dried to the current
        // time.
        ModelBloodMesh.Pattern blood = ModelBloodDrying.dried(SKIN_BLOOD.onSkin(skin, stains, bloodFamily), dryAt());
        ModelBloodMesh.Pattern composed = grime.clean() ? blood
                : GRIMES.getItem(skin.cells(), grime, blood, grimeFamily, picture::surface);
        // Texels are computed lazily, only if the picture must be shown on the layout's cells.
        ModelBloodMesh.Pattern shown = SKIN_BLOOD.show(skin, composed, cells, () -> itemTexels(cells, i -> faces.get(i).key, masks, picture));
        grimeNanos = System.nanoTime() - started;

        // Grime draws with plain opacity and blood alone with the pigment's render alpha, as
        // finish does.
        drawAlpha = grime.clean() ? BloodPigment.renderAlpha(opacity) : opacity;

        if (shown != null) {
            draw(shown.merged(), 1.0);
        }
        // itemView set a key, so the composed picture may be learned as a composite copy.
        if (itemKey != null) {
            learnItemCopy(masks, picture, composed);
        }
        return true;
    }

    /**
     * Measures, once per mask, how many pixels the model shows of each mask not yet measured.
     */
    private void sizeItemPicture() {
        ScratchAlphaCache.Mask last = null;
        boolean unsized = false;

        // Consecutive faces with the same mask are checked once; the scan stops at the first
        // unmeasured mask.
        for (int i = 0; i < count && !unsized; i++) {
            final ScratchAlphaCache.Mask mask = faces.get(i).key.mask();
            if (mask != last) {
                last = mask;
                unsized = !ItemTexels.measured(mask);
            }
        }

        if (!unsized) {
            return;
        }

        // Corners of the non-skin faces that have an area, for the model's diameter.
        final float[] corners = new float[count * 12];
        int own = 0;

        for (int i = 0; i < count; i++) {
            final Face face = faces.get(i);
            if (!face.skin && ModelTextureBake.hasArea(face.xyz)) {
                System.arraycopy(face.xyz, 0, corners, own++ * 12, 12);
            }
        }

        // The diameter covers own faces with area, four corners each.
        final double length = ItemPictureScale.diameter(corners, own * 4);
        final double[] facing = new double[count * 3];
        // Masks are compared by identity.
        final Set<ScratchAlphaCache.Mask> seen = Collections.newSetFromMap(new IdentityHashMap<>());

        for (int i = 0; i < count; i++) {
            final ScratchAlphaCache.Mask mask = faces.get(i).key.mask();
            if (!seen.add(mask) || ItemTexels.measured(mask)) {
                continue;
            }

            int measured = 0;
            boolean[] drawn = null;

            if (!ItemPictureScale.keepsOwn(mask.name())) {
                final int gridWidth = mask.gridWidth();
                final int gridHeight = mask.gridHeight();
                drawn = new boolean[gridWidth * gridHeight];

                // Starting at i is enough: seen.add first succeeded at i, so no earlier face used
                // this mask.
                for (int j = i; j < count; j++) {
                    final Face face = faces.get(j);
                    final FaceKey key = face.key;
                    if (key.mask() != mask || !key.finiteUv()) {
                        continue;
                    }
                    ItemPictureScale.facing(face.xyz, stainableShare(key), facing, measured++ * 3);
                    ItemPictureScale.drawn(key.u0(), key.v0(), key.u1(), key.v1(), key.u2(), key.v2(),
                            key.u3(), key.v3(), gridWidth, gridHeight, drawn);
                }
            }

            final double pixels = ItemPictureScale.pixels(ItemPictureScale.shown(facing, measured),
                    length);
            // Records the pixel count for the mask and returns how many samples span a pixel's
            // side, shown in the debug line.
            final int by = ItemTexels.measure(mask, pixels, drawn);
            if (drawn != null) {
                PridaRiaFlow.LOGGER.debug("Blood Bits item picture {}: its model shows {} pixels of the game's, {} samples to a pixel's side",
                        mask.name(), Math.round(pixels * 10.0) / 10.0, by);
            }
        }
    }

    /**
     * The share of the face's samples, on a grid of at most 32 by 32, that lie in its domain and are
     * covered by its mask.
     */
    private static double stainableShare(FaceKey key) {
        // For example, a 16 by 16 face whose mask covers every sample and which has no domain
        // scores 1.0; if half its samples fall outside its triangle domain, it scores about 0.5.
        final int w = Math.min(key.width(), 32);
        final int h = Math.min(key.height(), 32);
        if (w <= 0 || h <= 0) {
            return 0d;
        }

        final var mask = key.mask();
        final var domain = key.domain();

        int takes = 0;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                final double s = (x + 0.5) / w;
                final double t = (y + 0.5) / h;

                if (domain != null && !domain.contains(s, t)) {
                    continue;
                }

                if (mask.sampleCovered(
                        ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t),
                        ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t))) {
                    takes++;
                }
            }
        }
        return (double) takes / (w * h);
    }

    /**
     * Looks up an item composite for this item, model and view; when one can show the current
     * blood, grime and drying, the pass switches to texture-only drawing through it.
     */
    public void itemView(Object model, Object view) {
        if (!itemPicture() || entity != null || worn || sourceStack == null) {
            return;
        }
        itemKey = new ItemComposites.Key(grimeFamily, model, view);
        final ItemComposites.Entry entry = ItemComposites.get(itemKey);

        if (entry == null) {
            return;
        }
        final long dry = dryAt();
        // A gradual change is one where the entry's blood equals the current stains or was only
        // partly washed to reach them.
        if (!entry.shows(stains, grime, dry)) {
            // A copy published less than half a second ago keeps showing while the stains only wash off.
            final boolean gradual = entry.handle() != null && entry.blood != null
                    && (entry.blood.equals(stains) || PreparationRevision.partlyWashed(stains, entry.blood));
            final boolean recent = System.nanoTime() - entry.publishedAt < 500_000_000L;
            final ItemTexels.Picture picture = entry.picture;
            final long until = picture == null ? 0L
                    : ModelBloodDrying.stableUntil(SKIN_BLOOD.onSkin(picture.skin(), stains, bloodFamily), dry);
            // A recent gradual change keeps the old copy without publishing. Otherwise it
            // publishes; a failed publish gives up unless the change is gradual, in which case the
            // old copy is still used.
            if ((!gradual || !recent)
                    && !ItemComposites.publish(entry, itemComposed(picture), itemAlpha(),
                            stains, grime, dry, until) && !gradual) {
                return;
            }
        }

        if (entry.handle() == null) {
            return;
        }
        itemComposite = entry;
        textureOnly = true;
        // For an entry with a single copy, the pass stops counting as capturing right away.
        if (entry.copies == 1) {
            idle();
        }
    }

    public BakedModel itemModel(BakedModel model, net.minecraft.world.item.ItemStack stack) {
        final ItemComposites.Entry entry = itemComposite;

        // Overlay copies, copies with textures of their own, unmovable entries, custom renderers,
        // foil and RealCameraCompat catchers keep the original model.
        if (entry == null || entry.overlay || entry.own || entry.unmovable
                || model == null || model.isCustomRenderer() || stack.hasFoil()
                || RealCameraCompat.catcher(buffers)) {
            return model;
        }

        final var handle = entry.handle();
        if (handle == null) {
            return model;
        }

        itemQuadsMoved = true;
        // Cleared here; if it is still false when finish runs, the entry is marked unmovable.
        ItemComposites.served = false;
        return entry.movedModel(model, handle.region);
    }

    private float itemAlpha() {
        return grime.clean() ? BloodPigment.renderAlpha(opacity) : opacity;
    }

    private ModelBloodMesh.Pattern itemComposed(ItemTexels.Picture picture) {
        final SkinBlood.Skin skin = picture.skin();
        final ModelBloodMesh.Pattern blood = ModelBloodDrying.dried(
                SKIN_BLOOD.onSkin(skin, stains, bloodFamily), dryAt());
        return grime.clean() ? blood
                : GRIMES.getItem(skin.cells(), grime, blood, grimeFamily, picture::surface);
    }

    /**
     * The buffer for one of the item's render types while an item copy is in use: overlay copies
     * record the quads, other copies draw into the composite's variant, anything else draws as is.
     */
    private VertexConsumer itemBuffer(RenderType type) {
        final var handle = itemComposite.handle();
        final var texture = texture(type);
        // Sheet index of this type's texture in the entry; -2 and below take neither composite
        // route.
        final int sprite = itemComposite.sheet(texture);

        // Overlay copies draw the original type normally and record its quads for replay in
        // drawItemOverlay.
        if (handle != null && sprite > -2 && itemComposite.overlay) {
            // Only sheet indexes 0 to 63 fit in the bit set; others leave it unchanged.
            itemSheetsDrawn |= sprite >= 0 && sprite < 64 ? 1L << sprite : 0L;
            final VertexConsumer own = buffers.getBuffer(type);
            if (!itemOverlayTypes.contains(type)) {
                itemOverlayTypes.add(type);
            }
            // Only quads are recorded; other modes draw unchanged.
            return type.mode() == VertexFormat.Mode.QUADS
                    ? itemOverlay.recording(own, again(type, null), itemComposite, sprite) : own;
        }

        final var variant = handle == null || sprite <= -2 ? null : ModelCompositeTextures.variant(handle, type);

        if (variant != null) {
            hold(buffers, variant, handle, true);
            itemSheetsDrawn |= sprite >= 0 && sprite < 64 ? 1L << sprite : 0L;
            // Moved quads already point into the composite.
            if (itemQuadsMoved) {
                return buffers.getBuffer(variant);
            }
            // The stamping consumer rewrites the item's UVs into the composite region.
            final var stamp = new ItemComposites.Consumer(buffers.getBuffer(variant), again(variant, handle),
                    itemComposite, handle.region, sprite);
            return RealCameraCompat.catcher(buffers)
                    ? RealCameraCompat.hiding(stamp, type, ModelCompositeTextures.corners(variant)) : stamp;
        }

        // A recordable type outside the composite means the item drew something the copy does not
        // cover.
        if (texture != null && recordable(type)) {
            itemOtherDrawn = true;
        }

        return buffers.getBuffer(type);
    }

    /**
     * Returns a redraw helper only for quads and only when RealCameraCompat is neither catching
     * nor a catcher.
     */
    private ItemComposites.Again again(RenderType type, ModelCompositeTextures.Handle handle) {
        return type.mode() == VertexFormat.Mode.QUADS && !RealCameraCompat.catcher(buffers)
                && !RealCameraCompat.catching()
                ? new ItemComposites.Again(buffers, type, handle) : null;
    }

    /**
     * Creates and publishes an item copy for the current key from the faces' sheets, or refuses the
     * key when the faces cannot be copied.
     */
    private void learnItemCopy(List<ScratchAlphaCache.Mask> masks, ItemTexels.Picture picture,
            ModelBloodMesh.Pattern composed) {
        // Keys already refused or already published are skipped.
        if (ItemComposites.refused(itemKey) || ItemComposites.get(itemKey) != null) {
            return;
        }

        var sprites = new ItemComposites.Source[masks.size()];
        var sheets = new ResourceLocation[masks.size()];
        ResourceLocation atlas = null;
        boolean able = true, own = false, tinted = false, replaceable = true, quads = true;

        // Walks the faces, checking each can be copied and collecting one source and one sheet per
        // mask.
        for (int i = 0; i < count && able; i++) {
            final Face face = faces.get(i);
            final TextureAtlasSprite sprite = face.atlasSprite;
            final ResourceLocation texture = face.sourceType == null ? null : texture(face.sourceType);
            // Sprites must all come from one atlas; a texture of its own must not be an atlas.
            able = texture != null && face.animationMask == null
                    && (sprite != null
                    ? !own && texture.equals(sprite.atlasLocation()) && (atlas == null || atlas.equals(texture))
                    : atlas == null && !(Minecraft.getInstance().getTextureManager()
                            .getTexture(texture, null) instanceof TextureAtlas));

            if (!able) {
                break;
            }

            // Any face tinted below near-white makes the copy an overlay.
            tinted |= !nearlyWhite(face.tint);
            replaceable &= CompositeBodyMaterials.supportsItem(face.sourceType);
            quads &= face.sourceType.mode() == VertexFormat.Mode.QUADS;

            if (sprite != null) {
                atlas = texture;
            } else {
                own = true;
            }

            final int t = masks.indexOf(face.key.mask());
            final ItemComposites.Source source = t < 0 ? null : sprite != null ? ItemComposites.Source.of(sprite)
                    : ItemComposites.Source.whole(face.key.mask());

            // A mask that maps to a second source owner or sheet cannot be copied.
            if (t < 0 || sprites[t] != null && (sprites[t].owner() != source.owner() || !sheets[t].equals(texture))) {
                able = false;
                break;
            }

            sprites[t] = source;
            sheets[t] = texture;
        }

        // Textures of their own may not share a sheet.
        for (int i = 0; i < sheets.length && able && own; i++) {
            for (int o = 0; o < i; o++) {
                if (sheets[i] != null && sheets[i].equals(sheets[o])) {
                    able = false;
                }
            }
        }

        // Base pixels per source: an atlas sprite's pixels come from spritePixels, anything else
        // from the mask's full pixels.
        final int[][] base = new int[sprites.length][];

        for (int i = 0; i < sprites.length && able; i++) {
            if (sprites[i] == null) {
                able = false;
                break;
            }
            base[i] = sprites[i].owner() instanceof TextureAtlasSprite sprite
                    ? spritePixels(sprite) : ScratchAlphaCache.fullPixels((ScratchAlphaCache.Mask) sprites[i].owner());

            if (base[i] == null && !(sprites[i].owner() instanceof TextureAtlasSprite)) {
                return; // Not refused, so a later draw tries again.
            }

            // Pixel arrays shorter than width times height make the copy impossible.
            able = base[i] != null && base[i].length >= sprites[i].width() * sprites[i].height();
        }

        if (!able) {
            ItemComposites.refuse(itemKey);
            return;
        }

        // Tinted or unsupported materials are drawn as an overlay, which needs quads and a variant.
        final boolean overlay = tinted || !replaceable;
        // Overlays are drawn only for quads, and only when a variant of an entity type on the
        // first sheet is supported.
        if (overlay
                && (!quads || !ModelCompositeTextures
                        .variantSupported(RenderType.entityNoOutline(sheets[0])))) {
            ItemComposites.refuse(itemKey);
            return;
        }

        // Creation can still fail; the key is then refused so it is not tried again.
        final ItemComposites.Entry entry = ItemComposites.create(itemKey, picture, sheets, own, overlay, sprites, base);
        if (entry == null) {
            ItemComposites.refuse(itemKey);
            return;
        }

        ItemComposites.publish(entry, composed, drawAlpha, stains, grime, dryAt());
    }

    /**
     * Draws the recorded overlay quads with the composite's variant, then clears the recording.
     */
    private void drawItemOverlay() {
        final ItemComposites.Entry entry = itemComposite;

        if (!entry.overlay || itemOverlay.empty()) {
            itemOverlay.clear();
            itemOverlayTypes.clear();
            return;
        }

        final var handle = entry.handle();
        // The overlay variant is made from an entity type on the first sheet.
        final var variant = handle == null ? null
                : ModelCompositeTextures.variant(handle, RenderType.entityNoOutline(entry.sheets[0]));

        if (variant != null) {
            // Ends the batches drawn under the item first, unless the shader mod owns the buffers.
            if (buffers instanceof MultiBufferSource.BufferSource source
                    && !ShaderModBuffers.own(source)) {
                for (var drawn : itemOverlayTypes) {
                    source.endBatch(drawn);
                }
            }

            // Pinned until the variant's batch flushes.
            hold(buffers, variant, handle, true);
            itemOverlay.draw(buffers.getBuffer(variant), entry, handle.region);
        }

        itemOverlay.clear();
        itemOverlayTypes.clear();
    }

    /**
     * Forgets a copy with textures of its own when other textures were drawn and not all of its
     * sheets were.
     */
    private void itemCopyDrawn() {
        final ItemComposites.Entry entry = itemComposite;

        if (entry.own && itemOtherDrawn) {
            final int known = Math.min(64, entry.sprites.length);
            // One bit per known sheet: three sprites give 0b111, and 64 or more sheets set every
            // bit.
            long all = known == 64 ? -1L : (1L << known) - 1L;
            
            // A copy with its own sheets is forgotten when other textures were drawn but not all
            // its sheets were, so it is rebuilt.
            if ((itemSheetsDrawn & all) != all)
                ItemComposites.forget(itemKey);
        }
    }

    private static boolean recordable(RenderType type) {
        // The same mode, format and overlay filter as getBuffer's capture path.
        return (type.mode() == VertexFormat.Mode.QUADS || type.mode() == VertexFormat.Mode.TRIANGLES)
                && (type.format() == DefaultVertexFormat.NEW_ENTITY || type.format() == DefaultVertexFormat.BLOCK)
                && !ScratchRenderType.isOverlay(type);
    }

    /**
     * For example, 0xF5F5F5 counts as white, while 0xEEFFFF does not, since 0xEE is 238.
     */
    private static boolean nearlyWhite(int tint) {
        return (tint >> 16 & 0xFF) >= 240 && (tint >> 8 & 0xFF) >= 240 && (tint & 0xFF) >= 240;
    }

    /**
     * Identity comparison, so equal but distinct masks are kept apart.
     */
    private static void addMask(List<ScratchAlphaCache.Mask> masks, ScratchAlphaCache.Mask mask) {
        for (var known : masks) {
            if (known == mask) {
                return;
            }
        }
        masks.add(mask);
    }

    /**
     * The picture's texel under each cell's centre, or -1 for cells whose mask is not in the picture.
     */
    static int[] itemTexels(List<ModelBloodPattern.Cell> cells, IntFunction<FaceKey> keys,
            List<ScratchAlphaCache.Mask> masks, ItemTexels.Picture picture) {
        final SkinBlood.Skin skin = picture.skin();
        final int copies = picture.copies();
        final int[] result = new int[cells.size()];
        final double[] center = new double[2];
        final double[] polygon = new double[16];
        final double[] scratch = new double[16];

        final ModelBloodLayout.CellConsumer each = (index, face, u, v, w, h) -> {
            final FaceKey key = keys.apply(face);
            int texture = -1;

            for (int t = 0; t < masks.size(); t++) {
                if (masks.get(t) == key.mask()) {
                    texture = t;
                    break;
                }
            }

            if (texture < 0) {
                result[index] = -1;
                return;
            }

            // Each mask has `copies` textures in the picture.
            texture = texture * copies + (copies == 1 ? 0 : key.copy() < 0 ? 1 : key.copy());
            // For example, with 3 copies, mask index 1 and copy index -1 the texture is 4, copy
            // index 2 gives 5; with one copy, mask index 1 gives texture 1.
            double s = (u + 0.5) / w;
            double t = (v + 0.5) / h;

            final ModelTriangleDomain domain = key.domain();
            // A triangle domain samples at the centre of the cell's clipped area rather than the
            // cell centre.
            if (domain != null && domain.center(u, v, w, h, center, polygon, scratch)) {
                s = center[0];
                t = center[1];
            }

            final int width = skin.textureWidth(texture);
            final int height = skin.textureHeight(texture);
            final int x = (int) Math.floor(ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t) * width);
            final int y = (int) Math.floor(ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t) * height);
            result[index] = skin.texel(texture, x, y);
        };

        if (cells instanceof ModelBloodLayout layout) {
            layout.forEachCell(each);

        } else {
            for (int i = 0; i < cells.size(); i++) {
                final ModelBloodPattern.Cell cell = cells.get(i);
                each.accept(i, cell.face(), cell.u(), cell.v(), cell.width(), cell.height());
            }
        }

        return result;
    }

    /** For every cell, the index of the skin texel under its center, or -1 when the cell
     *  is not on a skin face of the given size or falls outside it. */
    static int[] skinTexels(List<ModelBloodPattern.Cell> cells, IntFunction<FaceKey> keys, IntPredicate skin,
                            int width, int height) {
        int[] result = new int[cells.size()];
        double[] center = new double[2];
        double[] polygon = new double[16];
        double[] scratch = new double[16];
        ModelBloodLayout.CellConsumer each = (index, face, u, v, w, h) -> {
            FaceKey key = keys.apply(face);
            if (skin.test(face) && key.mask().gridWidth() == width && key.mask().gridHeight() == height) {
                double s = (u + 0.5) / w;
                double t = (v + 0.5) / h;
                ModelTriangleDomain domain = key.domain();
                if (domain != null && domain.center(u, v, w, h, center, polygon, scratch)) {
                    s = center[0];
                    t = center[1];
                }
                int x = (int) Math.floor(ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t)
                        * width);
                int y = (int) Math.floor(ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t)
                        * height);
                // Texels outside the skin's size are reported as -1, like cells off the skin.
                result[index] = x >= 0 && y >= 0 && x < width && y < height ? y * width + x : -1;
                return;
            }
            result[index] = -1;
        };
        if (cells instanceof ModelBloodLayout layout) {
            layout.forEachCell(each);
        } else {
            for (int i = 0; i < cells.size(); i++) {
                ModelBloodPattern.Cell cell = cells.get(i);
                each.accept(i, cell.face(), cell.u(), cell.v(), cell.width(), cell.height());
            }
        }
        return result;
    }

    /**
     * Worn pieces use their blood family and anchors; bodies use anchors when any face has an
     * owner and transferred history otherwise; other models use plain lookups with or without the
     * body surface.
     */
    private ModelBloodMesh.Pattern bloodPattern(List<ModelBloodPattern.Cell> cells,
                                                Supplier<ModelWounds.Surface> surface, boolean anchored) {
        if (stains.isEmpty()) return null;
        if (worn && !item) {
            return PATTERNS.get(cells, stains, bloodOnBody ? surface : () -> null, bloodFamily, this::anchors);
        }
        return renderer != null && bloodOnBody
                ? anchored
                ? PATTERNS.get(cells, stains, surface, new BodyKey(entity.getUUID(), renderer), this::anchors)
                : PATTERNS.getTransferred(cells, stains, surface, new BodyKey(entity.getUUID(), renderer))
                : bloodOnBody ? PATTERNS.get(cells, stains, surface) : PATTERNS.get(cells, stains);
    }

    /** Replaces live model objects in a face owner with tokens. */
    private static Object detachedOwner(Object owner) {
        if (owner instanceof PartFace part) {
            return new PartFace(PREPARATION_OWNERS.token(part.cube), part.polygon);
        }
        // TriangleFace holds only a texture location and an ordinal, so it needs no token.
        if (owner instanceof TriangleFace) return owner;
        if (owner instanceof ModelPreparationAnchor anchor) {
            return anchor.detached(PREPARATION_OWNERS::token);
        }
        return PREPARATION_OWNERS.token(owner);
    }

    /** Replaces live objects in a blood or grime family key with tokens. */
    private static Object detachedFamily(Object family) {
        if (family instanceof BodyKey key) {
            return new BodyKey(key.entity, PREPARATION_OWNERS.token(key.renderer), key.view);
        }
        if (family instanceof ItemKey itemKey) {
            return PREPARATION_OWNERS.token(itemKey.stack);
        }
        if (family instanceof ModelWearableKey wearable) {
            return new ModelWearableKey(wearable.wearer(), wearable.slot(), PREPARATION_OWNERS.token(wearable.item()));
        }
        if (family instanceof ModelWearableBloodKey wearableBlood) {
            return new ModelWearableBloodKey(wearableBlood.wearer(), wearableBlood.slot(),
                    PREPARATION_OWNERS.token(wearableBlood.item()), wearableBlood.firstSeed());
        }
        return PREPARATION_OWNERS.token(family);
    }

    /** Resolves the detached layout for the captured faces, requests its preparation, and
     *  draws or hands over whatever result is ready. */
    private void finishPrepared() {
        // Unmeasured item masks are measured first, as the inline path does before drawing a
        // picture.
        long started = System.nanoTime();
        if (itemPicture()) sizeItemPicture();
        Object type = entity == null ? null : entity.getType();
        // The last resolved layout is reused while it still matches the faces, epoch and cover
        // state.
        PreparedLayout resolved = previousPreparedLayout == null ? null : previousPreparedLayout.get();
        boolean covered = textureBody != null && !textureBody.disabled;
        // On a miss, the raw key is looked up; if absent, owners become tokens and the detached
        // layout is cached with an estimated 288 bytes plus 300 per face.
        if (resolved == null || !resolved.matches(type, faces, count, preparationEpoch, covered)) {
            ArrayList<FaceKey> original = new ArrayList<>(count);
            for (int i = 0; i < count; i++) original.add(faces.get(i).key);
            LayoutKey raw = new LayoutKey(type, original, covered);
            resolved = PREPARATION_LAYOUTS.get(raw);
            if (resolved == null) {
                ArrayList<FaceKey> keys = new ArrayList<>(count);
                boolean anchored = false;
                for (FaceKey face : original) {
                    Object owner = detachedOwner(face.owner);
                    anchored |= owner != null;
                    keys.add(new FaceKey(owner, face.mask, face.u0, face.v0, face.u1, face.v1, face.u2, face.v2,
                            face.u3, face.v3, face.domain, face.copy));
                }
                resolved = new PreparedLayout(new LayoutKey(PREPARATION_OWNERS.token(raw.bodyType), keys, covered),
                        anchored, raw, preparationEpoch);
                PREPARATION_LAYOUTS.put(raw, resolved, 288L + 300L * count);
            }
            previousPreparedLayout = new WeakReference<>(resolved);
        }
        // protectedBlood covers worn pieces and anchored bodies and transferred covers unanchored
        // bodies; by their conditions the two are never both true.
        boolean protectedBlood = worn && !item || renderer != null && bloodOnBody && resolved.anchored;
        boolean transferred = (!worn || item) && renderer != null && bloodOnBody && !resolved.anchored;
        // Worn pieces key blood by family, plus the view when one is set; bodies key it by entity,
        // renderer token and view; other passes have no blood key.
        Object bloodKey = worn && !item
                ? view == null ? detachedFamily(bloodFamily) : new ViewFamily(detachedFamily(bloodFamily), view)
                : renderer != null && entity != null
                ? new BodyKey(entity.getUUID(), PREPARATION_OWNERS.token(renderer), view) : null;
        PreparationKey key = new PreparationKey(resolved.key, bloodKey, detachedFamily(grimeFamily), bloodOnBody,
                protectedBlood, transferred, grimeOnItem, body, textureBody != null && !textureBody.disabled);
        // The revision carries blood with hidden parts removed and the live hidden mask, which the
        // worker enters around the job.
        PreparationRevision revision = new PreparationRevision(drawnBlood(), grime, standing(), opacity, dryAt(),
                hiddenMask());
        // A texture bake copies base pixels, so each distinct mask adds four bytes per pixel: a 64
        // by 64 mask adds 16384.
        long textureBytes = 0L;
        if (textureBody != null && !textureBody.disabled) {
            Set<ScratchAlphaCache.Mask> sources = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < count; i++) {
                if (sources.add(faces.get(i).key.mask)) {
                    ScratchAlphaCache.Mask mask = faces.get(i).key.mask;
                    textureBytes += 4L * mask.width() * mask.height();
                }
            }
        }
        // For example, 100 faces without texture baking are estimated at 512 + 512 × 100 = 51712
        // bytes.
        long snapshotBytes = 512L + 512L * count + textureBytes;
        long snapshotTimed = BloodTimings.start();
        // A result is peeked only without a texture body; texture bodies need the exact revision.
        ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> shown = textureBody != null
                && !textureBody.disabled ? null : PREPARATION.peek(key);
        // A close enough older result is kept for a while instead of asking for a new one.
        ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready = shown != null
                && !shown.revision().equals(revision) && revision.canDisplay(shown.revision())
                && revision.gradual(shown.revision()) && PREPARATION.admittedWithin(key, COALESCE_NANOS) ? shown
                : PREPARATION.request(key, revision, snapshotBytes, () -> {
            // The snapshot is built only when the queue needs a new job; it copies the faces so
            // the worker never reads this pass's reused slots.
            DetachedPose snapshot = new DetachedPose(key, revision, faces, count, bodyFrame,
                    entity == null ? 1.0 : Math.max(0.1, entity.getBbWidth()),
                    entity == null ? 1.0 : Math.max(0.1, entity.getBbHeight()),
                    textureBody != null && !textureBody.disabled, key.itemGrime ? null : canonicalSkin(),
                    key.itemGrime ? wornPlacement() : null);
            snapshot.retainedBytes = snapshotBytes;
            snapshot.itemPicture = itemPicture();
            snapshot.copies = textureBody == null ? null : textureBody.copies();
            if (textureBody != null && !textureBody.disabled) {
                // Remembered so prepareTextureState can request again from this pose without
                // capturing geometry.
                TEXTURE_POSES.put(textureBody, snapshot, snapshotBytes);
            }
            return new ModelPreparationQueue.Job<>(snapshotBytes, () -> {
                // HiddenParts is entered on the worker thread too, since the kernel runs there.
                HiddenParts.enter(revision.hidden());
                try {
                    return PREPARATION_CPU.prepare(snapshot.input(), revision.dryAt());
                } finally {
                    HiddenParts.exit();
                }
            });
        });
        BloodTimings.stop(BloodTimings.Work.SNAPSHOT, snapshotTimed);
        layoutNanos = System.nanoTime() - started;
        // With a texture body the result is published as textures and not drawn as geometry,
        // unless acceptTextureReady fell back.
        if (textureBody != null && !textureBody.disabled) {
            textureBody.pending = key;
            textureBody.requested = revision;
            if (ready != null && ready.revision().equals(revision)) {
                acceptTextureReady(ready);
            } else if (!PREPARATION.pending(key)) {
                textureBody.pending = null;
                // The same 100 ms retry as in prepareTextureState.
                textureBody.retryAt = System.nanoTime() + 100_000_000L | 1L;
            }
            ModelCompositeTextures.captureCost(captureNanos + layoutNanos);
            if (!textureBody.disabled) return;
        }
        // Without a texture body, any result that can display the current revision is drawn, even
        // an older one.
        if (ready != null && revision.canDisplay(ready.revision())) {
            ModelPreparationKernel.Result result = ready.value();
            layoutCells = result.layout().size();
            drawAlpha = result.alpha();
            preparedTiles = result.tiles();
            preparedStencil = result.stencil();
            draw(result.painted(), 1.0);
        }
        long now = System.nanoTime();
        // Statistics go to the log at most once every ten seconds, across all passes.
        if (now - preparationReportedAt >= 10_000_000_000L) {
            preparationReportedAt = now;
            LogUtils.getLogger().info("[Blood Bits model prepare] jobs={} hits={} refused={} finished={} stale={} failures={} pending_bytes={} result_bytes={} unpublished_bytes={}",
                    PREPARATION.accepted(), PREPARATION.readyHits(), PREPARATION.refused(), PREPARATION.finished(),
                    PREPARATION.stale(), PREPARATION.failures(), PREPARATION.pendingBytes(),
                    PREPARATION.retainedResultBytes(), PREPARATION.unpublishedBytes());
            if (ready != null) {
                ModelPreparationKernel.Result cpu = ready.value();
                LogUtils.getLogger().info("[Blood Bits model prepare CPU] cells={} layout_ms={} blood_ms={} grime_ms={} encode_ms={} (worker timings, not render frame)",
                        cpu.layout().size(), cpu.layoutNanos() / 1E06, cpu.bloodNanos() / 1E06,
                        cpu.grimeNanos() / 1E06, cpu.encodeNanos() / 1E06);
            }
        }
    }

    /**
     * Copy of the captured faces and frame, built on the render thread and read by the worker: it
     * supplies geometry, layout, anchors, texels and texture-bake faces to the kernel.
     */
    private static final class DetachedPose implements ModelBloodSurface.Geometry, ModelSurfaceStencil.Geometry,
            ModelTextureBake.Geometry {
        private final PreparationKey key;
        private final PreparationRevision revision;
        private final float[][] vertices;
        private final float[][] nativeVertices;
        private final float[] normals;
        private final int[] skinModes;
        private final boolean[] skin;
        private final ResourceLocation[] materials;
        private final String[] materialNames;
        private final int[][] basePixels;
        private final BodyRenderFrame frame;
        private final double width;
        private final double height;
        private final boolean bakeTextures;
        private final CanonicalHumanoid skinMap;
        private final boolean[] skinFaces;
        private final WornPlacement worn;
        private final boolean[] armourFaces;
        private long retainedBytes;
        boolean itemPicture;
        /**
         * The texture body's copy flag; directMesh can turn it off while this snapshot is queued.
         */
        AtomicBoolean copies;

        /**
         * Describes what the pose was captured for, so prepareTextureState can test whether a new
         * request may reuse it.
         */
        ModelPoseRevision poseRevision() {
            return new ModelPoseRevision(revision.blood, revision.grime.clean(), revision.standing, width, height);
        }

        DetachedPose(PreparationKey key, PreparationRevision revision, List<Face> source, int count,
                BodyRenderFrame frame, double width, double height) {
            this(key, revision, source, count, frame, width, height, false);
        }

        DetachedPose(PreparationKey key, PreparationRevision revision, List<Face> source, int count,
                BodyRenderFrame frame, double width, double height, boolean bakeTextures) {
            this(key, revision, source, count, frame, width, height, bakeTextures, null);
        }

        DetachedPose(PreparationKey key, PreparationRevision revision, List<Face> source, int count,
                BodyRenderFrame frame, double width, double height, boolean bakeTextures,
                CanonicalHumanoid skinMap) {
            this(key, revision, source, count, frame, width, height, bakeTextures, skinMap, null);
        }

        DetachedPose(PreparationKey key, PreparationRevision revision, List<Face> source, int count,
                BodyRenderFrame frame, double width, double height, boolean bakeTextures,
                CanonicalHumanoid skinMap, WornPlacement worn) {
            this.bakeTextures = bakeTextures;
            this.skinMap = skinMap;
            skinFaces = new boolean[count];
            this.worn = worn;
            armourFaces = new boolean[count];
            this.key = key;
            this.revision = revision;
            this.frame = frame;
            this.width = width;
            this.height = height;
            vertices = new float[count][];
            nativeVertices = new float[count][];
            normals = new float[count * 3];
            skinModes = new int[count];
            skin = new boolean[count];
            materials = new ResourceLocation[count];
            materialNames = new String[count];
            basePixels = new int[count][];
            var sources = new IdentityHashMap<ScratchAlphaCache.Mask, int[]>();
            for (int i = 0; i < count; i++) {
                var face = source.get(i);
                // Clones decouple the snapshot from the reused Face arrays; plain faces share one
                // array for both vertex views.
                vertices[i] = face.xyz.clone();
                nativeVertices[i] = face.skinMode == 0 ? vertices[i] : face.nativeXYZ.clone();
                normals[i * 3] = face.nx;
                normals[i * 3 + 1] = face.ny;
                normals[i * 3 + 2] = face.nz;
                skinModes[i] = face.skinMode;
                skin[i] = face.skin;
                skinFaces[i] = face.skin;
                materials[i] = face.material;
                materialNames[i] = face.materialName;
                // Armour faces are recognised by the vanilla armour texture path in their material
                // name.
                armourFaces[i] = face.materialName != null && face.materialName.contains(":textures/models/armor/");
                // Base pixels are fetched once per mask and shared across faces with that mask.
                if (bakeTextures)
                    basePixels[i] = sources.computeIfAbsent(key.layout.faces.get(i).mask,
                            ScratchAlphaCache::fullPixels);
            }
        }

        ModelPreparationKernel.Input input() {
            return input(revision);
        }

        /**
         * Builds the kernel input from this snapshot with the given revision, wiring optional
         * callbacks only where they apply: canonical skin, item grime, skin blood with placement,
         * and item pictures.
         */
        ModelPreparationKernel.Input input(PreparationRevision revision) {
            return new ModelPreparationKernel.Input(key.layout, this::layout, 64L + 112L * vertices.length,
                    key.layout.bodyType, this::texels,
                    revision.blood, revision.grime, key.placement, key.protectedBlood, key.transferred,
                    key.itemGrime, key.hasBody, revision.standing, key.blood, key.dirt,
                    (cells, references) -> ModelBloodSurface.capture(cells, vertices.length,
                            this, frame, width, height, references), this::anchors, revision.opacity, this,
                    skinMap == null ? null : (cells, references) -> canonical(cells),
                    key.itemGrime ? this::itemSurface : null,
                    skinMap != null && key.placement ? this::skinBlood : null,
                    itemPicture ? this::itemPicture : null);
        }

        private ItemPicture itemPicture(ModelBloodLayout cells) {
            var masks = new ArrayList<ScratchAlphaCache.Mask>();
            int copies = 1;
            for (var face : key.layout.faces) {
                addMask(masks, face.mask());
                if (face.copy() >= 0) copies = 3;
            }
            if (masks.isEmpty()) return null;
            var picture = ItemTexels.of(masks, copies);
            return new ItemPicture(picture.skin(), itemTexels(cells, key.layout.faces::get, masks, picture),
                    picture.surface());
        }

        private ModelBloodMesh.Pattern skinBlood(SkinBlood skins,
                ModelBloodLayout cells) {
            ScratchAlphaCache.Mask mask = null;
            for (int i = 0; i < skinFaces.length && mask == null; i++)
                if (skinFaces[i]) mask = key.layout.faces.get(i).mask();
            if (mask == null) return null;
            var skin = CanonicalSkin.of(skinMap, mask);
            // Skin blood is keyed by the entity UUID for bodies, independent of renderer token and
            // view.
            Object family = key.blood instanceof BodyKey body ? body.entity() : key.blood;
            return skins.pattern(skin, revision.blood, family, cells,
                    skinTexels(cells, key.layout.faces::get, i -> skinFaces[i],
                            skin.textureWidth(), skin.textureHeight()));
        }

        private ItemSurface itemSurface(List<ModelBloodPattern.Cell> cells) {
            var placed = worn == null ? null : new CanonicalSurface(cells, worn.map(),
                    i -> key.layout.faces.get(i), i -> armourFaces[i], i -> vertices[i],
                    i -> nativeVertices[i], i -> new float[]{normals[i * 3], normals[i * 3 + 1],
                            normals[i * 3 + 2]}, i -> skinModes[i], frame, worn.width(), worn.height());
            return ItemPixels.of(cells, key.layout.faces::get, placed,
                    worn == null ? null : worn.range());
        }

        private CanonicalSurface canonical(List<ModelBloodPattern.Cell> cells) {
            return new CanonicalSurface(cells, skinMap, i -> key.layout.faces.get(i),
                    i -> skinFaces[i], i -> vertices[i], i -> nativeVertices[i],
                    i -> new float[] {normals[i * 3], normals[i * 3 + 1], normals[i * 3 + 2]},
                    i -> skinModes[i], frame);
        }

        /**
         * Rebuilds the layout as finish does, except the cover state goes into the mask proof and
         * the visibility test.
         */
        private ModelBloodLayout layout() {
            var added = new ModelBloodLayout.Builder();
            var proofs = new IdentityHashMap<ScratchAlphaCache.Mask, ScratchAlphaCache.Mask.LayoutProof>();
            boolean covered = key.layout.covered;
            double[] footprint = new double[4];
            double[] samples = new double[10];
            double[] polygon = new double[16];
            double[] scratch = new double[16];
            for (int i = 0; i < vertices.length; i++) {
                var face = key.layout.faces.get(i);
                int w = face.width();
                int h = face.height();
                boolean eligible = face.finiteUv() && proofs.computeIfAbsent(face.mask,
                        mask -> new ScratchAlphaCache.Mask.LayoutProof(mask, covered))
                        .fullyEligibleQuad(face.u0, face.v0, face.u1, face.v1,
                                face.u2, face.v2, face.u3, face.v3, w, h, footprint);
                if (face.domain == null && eligible) added.addDenseFace(i, w, h);
                else added.addFace(i, w, h, (u, v) -> face.visibleLayout(u, v, w, h,
                        eligible, samples, polygon, scratch, covered));
            }
            return added.build();
        }

        private List<?> anchors() {
            var result = new ArrayList<Object>(vertices.length);
            var skins = new ModelSkinFaces();
            for (int i = 0; i < vertices.length; i++) {
                var face = key.layout.faces.get(i);
                result.add(face.owner != null ? new AnchorFace(face.owner,
                        skin[i] ? null : materials[i],
                        face.width(), face.height(), face.u0, face.v0, face.u1, face.v1,
                        face.u2, face.v2, face.u3, face.v3)
                        : skin[i] ? skins.next(face.mask.gridWidth(), face.mask.gridHeight(),
                                face.u0, face.v0, face.u1, face.v1,
                                face.u2, face.v2, face.u3, face.v3) : face);
            }
            return result;
        }

        /**
         * Cells that hit the same texel get a running ordinal: the first keeps 0 and a second
         * becomes 1. Skin faces use texture 0, others an identity hash with the low bit set, which
         * is never 0.
         */
        private ModelBloodCache.Texel[] texels(ModelBloodLayout cells) {
            var result = new ModelBloodCache.Texel[cells.size()];
            var seen = new HashMap<ModelBloodCache.Texel, Integer>();
            for (int i = 0; i < cells.size(); i++) {
                var cell = cells.get(i);
                var face = key.layout.faces.get(cell.face());
                double s = (cell.u() + 0.5) / cell.width();
                double t = (cell.v() + 0.5) / cell.height();
                double u = ModelBloodPattern.interpolate(face.u0, face.u1, face.u2, face.u3, s, t);
                double v = ModelBloodPattern.interpolate(face.v0, face.v1, face.v2, face.v3, s, t);
                int texture = skin[cell.face()] ? 0 : System.identityHashCode(face.mask) | 1;
                var texel = new ModelBloodCache.Texel(texture,
                        (int) Math.floor(u * face.mask.gridWidth()),
                        (int) Math.floor(v * face.mask.gridHeight()), 0);
                int before = seen.merge(texel, 1, Integer::sum) - 1;
                result[i] = before == 0 ? texel : new ModelBloodCache.Texel(
                        texture, texel.x(), texel.y(), before);
            }
            return result;
        }

        @Override
        public ModelTextureBake.Face textureFace(int face) {
            // Only snapshots made for texture baking describe faces.
            if (!bakeTextures) return null;
            var key = this.key.layout.faces.get(face);
            var mask = key.mask;
            if (materialNames[face] == null || basePixels[face] == null) return null;
            return new ModelTextureBake.Face(materialNames[face], mask.width(), mask.height(),
                    basePixels[face], key.u0, key.v0, key.u1, key.v1, key.u2, key.v2,
                    key.u3, key.v3, key.domain, mask.animated());
        }

        @Override
        public boolean degenerateFace(int face) {
            return !ModelTextureBake.hasArea(nativeVertices[face]);
        }

        @Override
        public int faceCount() {
            return materialNames.length;
        }

        /**
         * Copies only for texture-baking snapshots whose body still copies.
         */
        @Override
        public boolean copies() {
            return bakeTextures && copies != null && copies.get();
        }

        @Override
        public boolean textureMappingsSafe(Set<String> selected) {
            // Every selected, non-degenerate face must have bounded UVs for the bake's mappings to
            // be used.
            for (int face = 0; face < materialNames.length; face++) {
                if (!selected.contains(materialNames[face]) || degenerateFace(face)) continue;
                var key = this.key.layout.faces.get(face);
                if (!ModelTextureBake.boundedUV(key.u0, key.v0, key.u1, key.v1,
                        key.u2, key.v2, key.u3, key.v3)) return false;
            }
            return true;
        }

        @Override
        public float[] vertices(int face) { return vertices[face]; }

        @Override
        public float[] nativeVertices(int face) { return nativeVertices[face]; }

        @Override
        public float nx(int face) { return normals[face * 3]; }

        @Override
        public float ny(int face) { return normals[face * 3 + 1]; }

        @Override
        public float nz(int face) { return normals[face * 3 + 2]; }

        /**
         * Both accessors return the skin mode, 0 for plain faces.
         */
        @Override
        public int skinMode(int face) { return skinModes[face]; }

        @Override
        public int mode(int face) { return skinModes[face]; }

        @Override
        public ModelTriangleDomain domain(int face) { return key.layout.faces.get(face).domain; }
    }

    /**
     * Live-face version of DetachedPose.texels, handed to the pattern cache on the inline path.
     */
    private ModelBloodCache.Texel[] texels(List<ModelBloodPattern.Cell> cells) {
        var result = new ModelBloodCache.Texel[cells.size()];
        var seen = new HashMap<ModelBloodCache.Texel, Integer>();
        for (int i = 0; i < cells.size(); i++) {
            var cell = cells.get(i);
            var face = faces.get(cell.face());
            var key = face.key;
            double s = (cell.u() + 0.5) / cell.width();
            double t = (cell.v() + 0.5) / cell.height();
            double u = ModelBloodPattern.interpolate(key.u0(), key.u1(), key.u2(), key.u3(), s, t);
            double v = ModelBloodPattern.interpolate(key.v0(), key.v1(), key.v2(), key.v3(), s, t);
            int texture = face.skin ? 0 : System.identityHashCode(key.mask()) | 1;
            var texel = new ModelBloodCache.Texel(texture,
                    (int) Math.floor(u * key.mask().gridWidth()),
                    (int) Math.floor(v * key.mask().gridHeight()), 0);
            int before = seen.merge(texel, 1, Integer::sum) - 1;
            result[i] = before == 0 ? texel : new ModelBloodCache.Texel(
                    texture, texel.x(), texel.y(), before);
        }
        return result;
    }

    /**
     * Live-face version of DetachedPose.anchors: owned faces become AnchorFace, skin faces take
     * the next skin-face anchor, and others stay as their key.
     */
    private List<?> anchors() {
        var anchors = new ArrayList<Object>(count);
        var skinFaces = new ModelSkinFaces();
        for (int i = 0; i < count; i++) {
            var face = faces.get(i);
            var key = face.key;
            anchors.add(key.owner() != null
                    ? new AnchorFace(key.owner(), face.skin ? null : face.material, key.width(),
                    key.height(), key.u0(), key.v0(), key.u1(), key.v1(),
                    key.u2(), key.v2(), key.u3(), key.v3())
                    : face.skin ? skinFaces.next(key.mask().gridWidth(), key.mask().gridHeight(),
                    key.u0(), key.v0(), key.u1(), key.v1(),
                    key.u2(), key.v2(), key.u3(), key.v3()) : key);
        }
        return anchors;
    }

    /**
     * Only a player body drawn by a living renderer with a PlayerModel gets a canonical skin map.
     */
    private CanonicalHumanoid canonicalSkin() {
        if (!body || worn || item || !(entity instanceof Player) ||
                !((Object) renderer instanceof LivingEntityRenderer<?, ?> living) ||
                !((Object) living.getModel() instanceof PlayerModel<?> model)) return null;
        return CanonicalHumanoid.of(model);
    }

    /**
     * Where a worn piece's grime is placed: an optional canonical map, the wet range for its
     * coverage, and the width and height the positions are measured against.
     */
    record WornPlacement(CanonicalHumanoid map, double[] range, double width, double height) {
        @Override
        public boolean equals(Object other) {
            return other instanceof WornPlacement that && ((map == that.map || map != null && map.equals(that.map))
                    && (range == that.range || range != null && range.equals(that.range))
                    && Double.doubleToLongBits(width) == Double.doubleToLongBits(that.width)
                    && Double.doubleToLongBits(height) == Double.doubleToLongBits(that.height));
        }

        @Override
        public int hashCode() {
            return (((map == null ? 0 : map.hashCode()) * 31 + (range == null ? 0 : range.hashCode())) * 31
                    + (int) (Double.doubleToLongBits(width) ^ Double.doubleToLongBits(width) >>> 32)) * 31
                    + (int) (Double.doubleToLongBits(height) ^ Double.doubleToLongBits(height) >>> 32);
        }
    }

    /**
     * Only armour slots of a worn, non-item piece on a living wearer with a body frame get a
     * placement.
     */
    private WornPlacement wornPlacement() {
        if (!grimeOnItem || !worn || item || !body || bodyFrame == null || wornSlot == null
                || !wornSlot.isArmor() || !(entity instanceof LivingEntity living)) return null;
        boolean horse = wornSlot == EquipmentSlot.BODY;
        // Coverage bits per slot: head 8, chest 4, legs 2 and any other armour slot 1; the body
        // slot covers all four.
        int coverage = horse ? 0b1111 : switch (wornSlot) {
            case HEAD -> 0b1000;
            case CHEST -> 0b100;
            case LEGS -> 0b10;
            default -> 0b1;
        };
        var drawer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(living);
        // Humanoid wearers use the canonical armour map at standing size; others use their own
        // bounding box.
        boolean humanoid = !horse && (Object) drawer instanceof LivingEntityRenderer<?, ?> renders
                && (Object) renders.getModel() instanceof HumanoidModel<?>;
        return humanoid ? new WornPlacement(CanonicalHumanoid.armour(wornSlot == EquipmentSlot.LEGS),
                WornGrime.wetRange(coverage),
                CanonicalHumanoid.standingWidth(), CanonicalHumanoid.standingHeight())
                : new WornPlacement(null, WornGrime.wetRange(coverage),
                Math.max(0.1, living.getBbWidth()), Math.max(0.1, living.getBbHeight()));
    }

    static boolean armourTexture(String texture) {
        return texture != null && texture.contains(":textures/models/armor/");
    }

    /**
     * Live-face version of DetachedPose.itemSurface.
     */
    private ItemSurface itemSurface(List<ModelBloodPattern.Cell> cells) {
        var placement = wornPlacement();
        var worn = placement == null ? null : new CanonicalSurface(cells, placement.map(),
                i -> faces.get(i).key, i -> armourTexture(faces.get(i).materialName),
                i -> faces.get(i).xyz, i -> faces.get(i).skinMode == 0 ? faces.get(i).xyz
                : faces.get(i).nativeXYZ, i -> new float[] {
                        faces.get(i).nx, faces.get(i).ny, faces.get(i).nz
                }, i -> faces.get(i).skinMode, bodyFrame, placement.width(), placement.height());
        return ItemPixels.of(cells, i -> faces.get(i).key, worn,
                placement == null ? null : placement.range());
    }

    private static final class ItemPixels {
        static ItemSurface of(List<ModelBloodPattern.Cell> cells,
                IntFunction<FaceKey> keys, CanonicalSurface canonical, double[] bounds) {
            double[] heights = new double[cells.size()];
            if (canonical != null) {
                // Worn items take each cell's height from the canonical surface, normalized into the given range.
                double span = Math.max(1.0e-6, bounds[1] - bounds[0]);
                // For example, with bounds 0.2 to 0.8 and a cell at 0.5 of the canonical height,
                // the cell's height is (0.5 - 0.2) / 0.6 = 0.5.
                double maxHeight = Math.max(0.1, canonical.height());
                for (int cell = 0; cell < heights.length; cell++) {
                    heights[cell] = PortMath.clamp((canonical.y(cell) / maxHeight - bounds[0]) / span, 0.0, 1.0);
                }
                return new ItemSurface(heights, canonical);
            }
            IdentityHashMap<ScratchAlphaCache.Mask, double[]> byMask = new IdentityHashMap<>();
            // The first pass gathers the vertical texture span of each mask; the second places every
            // cell within the span of its own mask.
            ModelBloodLayout.CellConsumer accumulate = (cell, face, u, v, width, height) -> {
                FaceKey registered = keys.apply(face);
                double[] profile = byMask.computeIfAbsent(registered.mask(),
                        ignored -> new double[]{Double.MAX_VALUE, -Double.MAX_VALUE});
                for (float value : new float[]{registered.v0(), registered.v1(), registered.v2(), registered.v3()}) {
                    if (Float.isFinite(value)) {
                        profile[0] = Math.min(profile[0], value);
                        profile[1] = Math.max(profile[1], value);
                    }
                }
            };
            ModelBloodLayout.CellConsumer heightFor = (cell, face, u, v, width, height) -> {
                FaceKey registered = keys.apply(face);
                double[] profile = byMask.get(registered.mask());
                double vertical = ModelBloodPattern.interpolate(registered.v0(), registered.v1(),
                        registered.v2(), registered.v3(), (u + 0.5) / width, (v + 0.5) / height);
                // Higher texture v gives a lower height: with v spanning 0.25 to 0.75, v 0.25 maps
                // to 1.0 and 0.5 to 0.5; a flat or unknown span gives 0.5.
                heights[cell] = profile == null || profile[1] - profile[0] <= 1.0e-9 || !Double.isFinite(vertical)
                        ? 0.5
                        : PortMath.clamp(1.0 - (vertical - profile[0]) / (profile[1] - profile[0]), 0.0, 1.0);
            };
            if (cells instanceof ModelBloodLayout layout) {
                layout.forEachCell(accumulate);
                layout.forEachCell(heightFor);
            } else {
                for (int cell = 0; cell < cells.size(); cell++) {
                    ModelBloodPattern.Cell item = cells.get(cell);
                    accumulate.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
                }
                for (int cell = 0; cell < cells.size(); cell++) {
                    ModelBloodPattern.Cell item = cells.get(cell);
                    heightFor.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
                }
            }
            return new ItemSurface(heights, null);
        }
    }

    /**
     * Live-face version of the canonical surface used for body grime.
     */
    private CanonicalSurface canonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map) {
        return new CanonicalSurface(cells, map,
                face -> faces.get(face).key,
                face -> faces.get(face).skin,
                face -> faces.get(face).xyz,
                face -> faces.get(face).skinMode == 0 ? faces.get(face).xyz : faces.get(face).nativeXYZ,
                face -> new float[]{faces.get(face).nx, faces.get(face).ny, faces.get(face).nz},
                face -> faces.get(face).skinMode,
                bodyFrame);
    }

    // Body-space position and normal of every cell. Skin cells use the canonical humanoid where it has
    // a matching part; all other cells use the drawn face, taken through the body frame when one is set.
    private static final class CanonicalSurface implements ModelWounds.Surface {
        private final float[] points;
        private final float[] normals;
        private final double width;
        private final double height;

        CanonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map, IntFunction<FaceKey> keys,
                IntPredicate skin, IntFunction<float[]> drawn, IntFunction<float[]> drawnNative,
                IntFunction<float[]> drawnNormal, IntUnaryOperator mode, BodyRenderFrame frame) {
            this(cells, map, keys, skin, drawn, drawnNative, drawnNormal, mode, frame,
                    CanonicalHumanoid.standingWidth(), CanonicalHumanoid.standingHeight());
        }

        CanonicalSurface(List<ModelBloodPattern.Cell> cells, CanonicalHumanoid map, IntFunction<FaceKey> keys,
                IntPredicate skin, IntFunction<float[]> drawn, IntFunction<float[]> drawnNative,
                IntFunction<float[]> drawnNormal, IntUnaryOperator mode, BodyRenderFrame frame, double width,
                double height) {
            this.width = width;
            this.height = height;
            // multiplyExact throws instead of allocating a wrapped size.
            points = new float[Math.multiplyExact(cells.size(), 3)];
            normals = new float[points.length];
            double[] center = new double[2];
            double[] polygon = new double[16];
            double[] scratch = new double[16];
            Vector3f point = new Vector3f();
            float[] drawnPoint = new float[3];
            ModelBloodLayout.CellConsumer place = (cell, face, u, v, cellWidth, cellHeight) -> {
                FaceKey registered = keys.apply(face);
                ModelTriangleDomain domain = registered.domain();
                double s = (u + 0.5) / cellWidth;
                double t = (v + 0.5) / cellHeight;
                // Triangle domains sample at the centre of the cell's clipped area instead.
                if (domain != null && domain.center(u, v, cellWidth, cellHeight, center, polygon, scratch)) {
                    s = center[0];
                    t = center[1];
                }
                int skinMode = mode.applyAsInt(face);
                // Skin patches sample their native vertices; plain faces interpolate their four
                // corners.
                if (skinMode != 0) {
                    float[] corners = drawnNative.apply(face);
                    for (int axis = 0; axis < 3; axis++) {
                        drawnPoint[axis] = (float) ModelSkinPatch.sample(skinMode, domain, corners, axis, s, t);
                    }
                } else {
                    float[] corners = drawn.apply(face);
                    for (int axis = 0; axis < 3; axis++) {
                        drawnPoint[axis] = (float) ModelBloodPattern.interpolate(corners[axis], corners[3 + axis],
                                corners[6 + axis], corners[9 + axis], s, t);
                    }
                }
                if (frame != null) {
                    frame.position(drawnPoint[0], drawnPoint[1], drawnPoint[2], point);
                } else {
                    point.set(drawnPoint[0], drawnPoint[1], drawnPoint[2]);
                }
                if (map != null && skin.test(face)) {
                    // Snap to the centre of the texture pixel before looking up the canonical part.
                    int textureWidth = registered.mask().gridWidth();
                    int textureHeight = registered.mask().gridHeight();
                    // For example, an interpolated u of 0.30 on a 64-wide texture gives
                    // floor(19.2) = 19, so tu = 19.5 / 64.
                    double tu = (Math.floor(ModelBloodPattern.interpolate(registered.u0(), registered.u1(),
                            registered.u2(), registered.u3(), s, t) * textureWidth) + 0.5) / textureWidth;
                    double tv = (Math.floor(ModelBloodPattern.interpolate(registered.v0(), registered.v1(),
                            registered.v2(), registered.v3(), s, t) * textureHeight) + 0.5) / textureHeight;
                    // The x position decides between parts that share a texture area.
                    int part = map.find(tu, tv, point.x);
                    if (part >= 0) {
                        map.position(part, tu, tv, points, cell * 3);
                        normals[cell * 3] = map.nx(part);
                        normals[cell * 3 + 1] = map.ny(part);
                        normals[cell * 3 + 2] = map.nz(part);
                        return;
                    }
                }
                // Cells with no canonical part keep the drawn position and drawn normal.
                points[cell * 3] = point.x;
                points[cell * 3 + 1] = point.y;
                points[cell * 3 + 2] = point.z;
                float[] normal = drawnNormal.apply(face);
                if (frame != null) {
                    frame.normal(normal[0], normal[1], normal[2], point);
                } else {
                    point.set(normal[0], normal[1], normal[2]);
                }
                normals[cell * 3] = point.x;
                normals[cell * 3 + 1] = point.y;
                normals[cell * 3 + 2] = point.z;
            };
            if (cells instanceof ModelBloodLayout layout) {
                layout.forEachCell(place);
            } else {
                for (int cell = 0; cell < cells.size(); cell++) {
                    ModelBloodPattern.Cell item = cells.get(cell);
                    place.accept(cell, item.face(), item.u(), item.v(), item.width(), item.height());
                }
            }
        }

        @Override
        public double x(int cell) {
            return points[cell * 3];
        }

        @Override
        public double y(int cell) {
            return points[cell * 3 + 1];
        }

        @Override
        public double z(int cell) {
            return points[cell * 3 + 2];
        }

        @Override
        public double nx(int cell) {
            return normals[cell * 3];
        }

        @Override
        public double ny(int cell) {
            return normals[cell * 3 + 1];
        }

        @Override
        public double nz(int cell) {
            return normals[cell * 3 + 2];
        }

        @Override
        public double width() {
            return width;
        }

        @Override
        public double height() {
            return height;
        }
    }

    // Whether the entity stands upright; cached per render frame for the last entity checked.
    private static WeakReference<LivingEntity> standingEntity = new WeakReference<>(null);
    private static long standingFrame = -1L;
    private static boolean standingValue;
    private TextureAtlasSprite pixelSprite;
    private TextureAtlasSprite framedSprite;
    private int[] pixelSpritePixels;
    private ScratchAlphaCache.Mask framedMask;
    private ResourceLocation namedMaterial;
    private String namedMaterialName;

    /**
     * The flag is cached for the last entity and render frame, so one draw asks the entity at most
     * once.
     */
    private boolean standing() {
        if (!(entity instanceof LivingEntity living)) return false;
        if (standingFrame != ModelCompositeTextures.FRAMES || standingEntity.get() != living) {
            standingValue = !living.isPassenger() && !living.isSleeping() && !living.isFallFlying()
                    && !living.isVisuallySwimming() && !living.isAutoSpinAttack()
                    && living.getPose() == Pose.STANDING;
            if (standingEntity.get() != living) standingEntity = new WeakReference<>(living);
            standingFrame = ModelCompositeTextures.FRAMES;
        }
        return standingValue;
    }

    private void draw(List<ModelBloodMesh.Quad> painted, double partial) {
        if (painted.isEmpty()) {
            return;
        }
        // Running blood shifts quads before either drawing path sees them.
        if (flowNow >= 0.0) {
            painted = running(painted);
        }
        // Surface maps serve only a plain, static, fully lifted pass; everything else draws immediately.
        if (!RealCameraCompat.catching() && !captureOnly && flowNow < 0.0 && partial == 1.0 && drawSurfaceMaps(painted)) {
            return;
        }
        drawImmediate(painted, partial);
    }

    /**
     * Shifts each painted quad along its face by how far its blood has run since it was deposited.
     * Quads whose shifted rectangle would leave the face stay in place. Returns the input list when
     * nothing moves.
     */
    private List<ModelBloodMesh.Quad> running(List<ModelBloodMesh.Quad> painted) {
        List<ModelBloodMesh.Quad> moved = null;
        for (int index = 0; index < painted.size(); index++) {
            ModelBloodMesh.Quad pixel = painted.get(index);
            // How far the blood has run, from the time since it was deposited.
            double run = ThingBlood.flow(flowNow - pixel.depositedAt());
            if (run <= 0.0) {
                continue;
            }
            ModelBloodPattern.Cell cell = pixel.cell();
            Face face = faces.get(cell.face());
            PlacedBloodFlow.Offset shift = PlacedBloodFlow.offset(face.xyz, cell, run,
                    (aim, pixels) -> face.key.visible(aim, pixels, cell.width(), cell.height()));
            // Truncated to whole cells: a shift of 0.07 on a 16-cell face moves by 1 cell.
            int du = (int) (shift.u() * cell.width());
            int dv = (int) (shift.v() * cell.height());
            if (du == 0 && dv == 0) {
                continue;
            }
            int u = cell.u() + du;
            int v = cell.v() + dv;
            // A quad that would leave the face stays in place.
            if (u < 0 || v < 0 || u + pixel.spanU() > cell.width() || v + pixel.spanV() > cell.height()) {
                continue;
            }
            // Copied lazily so the input list comes back unchanged when nothing moves.
            if (moved == null) {
                moved = new ArrayList<>(painted);
            }
            moved.set(index, new ModelBloodMesh.Quad(new ModelBloodPattern.Cell(cell.face(), u, v,
                    cell.width(), cell.height()), pixel.spanU(), pixel.spanV(),
                    pixel.color(), pixel.strength(), pixel.depositedAt()));
        }
        return moved == null ? painted : moved;
    }

    private void drawImmediate(List<ModelBloodMesh.Quad> painted, double partial) {
        // With a shader pack, faces that know their base pixels are drawn mixed, and only the rest
        // continue.
        if (!captureOnly && ShaderPacks.active()) {
            painted = drawMixed(painted, partial);
        }
        if (nativeFaces == 0) {
            drawOriginal(painted, partial);
        } else {
            drawWithSkinPatches(painted, partial);
        }
    }

    /**
     * Draws the painted quads as pigment tiles from the surface atlas, one polygon per tile on its
     * face. Returns false, having drawn nothing, when any tile or face cannot take this route, so the
     * caller can fall back to the immediate path.
     */
    private boolean drawSurfaceMaps(List<ModelBloodMesh.Quad> painted) {
        if (!(buffers instanceof MultiBufferSource.BufferSource source) || !ModelPigmentShader.ready()) {
            return false;
        }
        // A prepared result's tiles are used when present; otherwise the tile cache builds them
        // from the painted quads.
        ModelPigmentTiles.Snapshot snapshot = preparedTiles != null ? preparedTiles : SURFACE_PIXELS.get(painted, drawAlpha);
        if (snapshot.wholeFallback() || snapshot.rejectedPrimitiveCount() != 0) {
            return false;
        }
        List<ModelPigmentTiles.Tile> tiles = snapshot.tiles();
        SequencedMap<RenderType, ByteBufferBuilder> fixed =
                ((PigmentBufferSourceAccessor) source).bloodmarks$pigmentFixedBuffers();
        // Every tile is validated before anything is reserved, so a rejection leaves nothing to
        // undo.
        for (ModelPigmentTiles.Tile tile : tiles) {
            if (tile.face() >= count) {
                return false;
            }
            Face face = faces.get(tile.face());
            RenderType type = ScratchRenderType.surfaceType(face.overlay);
            // Animated faces and non-affine plain faces cannot be mapped as tiles.
            if (type == null
                    || fixed.get(type) == null
                    || face.animationMask != null
                    || face.skinMode == 0 && !face.affine) {
                return false;
            }
            if (face.skinMode != 0) {
                if (face.surfaceNormals == null) face.surfaceNormals = new float[12];
                try {
                    // Unit normals of a skin patch are computed here; invalid normals reject the
                    // route.
                    ModelSurfacePatch.unitNormals(face.nativeNormals, face.skinMode == 1 ? 3 : 4, face.surfaceNormals);
                } catch (IllegalArgumentException invalid) {
                    return false;
                }
            }
        }
        if (!ModelSurfaceAtlas.ensure()) {
            return false;
        }
        // Every target buffer must be a BufferBuilder before any atlas entry is reserved.
        VertexConsumer probe = null;
        RenderType probeType = null;
        for (ModelPigmentTiles.Tile tile : tiles) {
            RenderType type = ScratchRenderType.surfaceType(faces.get(tile.face()).overlay);
            if (type == probeType) continue;
            probeType = type;
            probe = source.getBuffer(probeType);
            if (!(probe instanceof BufferBuilder)) {
                return false;
            }
        }
        // Grows the lease array once and reuses it between draws.
        if (surfaceLeases.length < tiles.size()) surfaceLeases = new ModelSurfaceAtlas.Entry[tiles.size()];
        long started = System.nanoTime();
        long emittedBefore = emittedVertices;
        int reserved = 0;
        try {
            // Every entry is reserved before anything is written; one failure returns false and
            // the finally cancels the reservations.
            for (; reserved < tiles.size(); reserved++) {
                ModelSurfaceAtlas.Entry entry = ModelSurfaceAtlas.reserve(tiles.get(reserved));
                if (entry == null) return false;
                surfaceLeases[reserved] = entry;
            }
            for (int slot = 0; slot < tiles.size(); slot++) {
                surfaceTile = tiles.get(slot);
                surfaceFace = faces.get(surfaceTile.face());
                surfaceEntry = surfaceLeases[slot];
                RenderType type = ScratchRenderType.surfaceType(surfaceFace.overlay);
                BufferBuilder surface = (BufferBuilder) source.getBuffer(type);
                surfaceTarget = surface;
                ModelSurfaceAtlas.submit(surfaceEntry, surface);
                // Cleared after submission so the cleanup loop passes null for it rather than the
                // submitted entry.
                surfaceLeases[slot] = null;
                ModelSurfaceStencil.Tile stencil = preparedStencil == null
                        ? null : preparedStencil.tile(slot);
                // A stencil made for another skin mode or domain is ignored and the tile drawn as
                // a plain polygon.
                if (stencil != null && !stencil.matches(surfaceFace.skinMode, surfaceFace.key.domain())) {
                    stencil = null;
                }
                // Front side with positive lift, then, for two-sided faces, the back with the lift
                // reversed.
                surfaceShare = 1.0;
                surfaceStencilPolygon(stencil);
                if (surfaceFace.twoSided) {
                    surfaceShare = -1.0;
                    surfaceStencilPolygon(stencil);
                }
            }
            mergedRectangles += painted.size();
            drawNanos += System.nanoTime() - started;
            ModelSurfaceAtlas.report(painted.size(), emittedVertices - emittedBefore,
                    SURFACE_PIXELS.hits(), SURFACE_PIXELS.retainedBytes());
            return true;
        } finally {
            // Release every reserved slot, whether or not it was submitted.
            for (int slot = 0; slot < reserved; slot++) {
                ModelSurfaceAtlas.cancel(surfaceLeases[slot]);
                surfaceLeases[slot] = null;
            }
            surfaceFace = null;
            surfaceTile = null;
            surfaceEntry = null;
            surfaceTarget = null;
        }
    }

    private void surfaceStencilPolygon(ModelSurfaceStencil.Tile stencil) {
        if (stencil == null) {
            surfaceMapPolygon();
            return;
        }
        for (int vertex = 0; vertex < stencil.vertices(); vertex++) {
            int corner = stencil.corner(vertex);
            // Negative corners are interior points; the rest are exact face corners.
            if (corner < 0) surfaceVertex(stencil.u(vertex), stencil.v(vertex));
            else surfaceCorner(corner, stencil.u(vertex), stencil.v(vertex));
        }
        // Each stencil vertex counts once in the emitted total.
        emittedVertices += stencil.vertices();
    }

    /**
     * Writes an exact corner of the face at its stored position, lifted along that corner's
     * normal, with atlas coordinates local to the tile.
     */
    private void surfaceCorner(int corner, double u, double v) {
        Face face = surfaceFace;
        ModelPigmentTiles.Tile tile = surfaceTile;
        int at = corner * 3;
        float[] xyz = face.skinMode == 0 ? face.xyz : face.nativeXYZ;
        double nx = face.nx;
        double ny = face.ny;
        double nz = face.nz;
        if (face.skinMode != 0) {
            nx = face.surfaceNormals[at];
            ny = face.surfaceNormals[at + 1];
            nz = face.surfaceNormals[at + 2];
        }
        double lift = face.lift * surfaceShare;
        // The tile-local coordinate is u × gridWidth - originU: u 0.5 on a 16-wide grid with
        // origin 4 gives 4.
        NeoVertexWrites.vertex(surfaceTarget, (float) (xyz[at] + nx * lift),
                (float) (xyz[at + 1] + ny * lift), (float) (xyz[at + 2] + nz * lift),
                1.0F, 1.0F, 1.0F, 1.0F,
                surfaceEntry.u(u * tile.gridWidth() - tile.originU()),
                surfaceEntry.v(v * tile.gridHeight() - tile.originV()),
                OverlayTexture.NO_OVERLAY, light, (float) nx, (float) ny, (float) nz);
    }

    private void surfaceMapPolygon() {
        ModelPigmentTiles.Tile tile = surfaceTile;
        Face face = surfaceFace;
        // The tile as fractions of the face: origin 4 and width 2 on a 16-wide grid give u 0.25
        // and du 0.125.
        double u = (double) tile.originU() / tile.gridWidth();
        double v = (double) tile.originV() / tile.gridHeight();
        double du = (double) tile.width() / tile.gridWidth();
        double dv = (double) tile.height() / tile.gridHeight();
        // Quad patches are written as two triangles, triangle patches as one.
        if (face.skinMode > 1) {
            for (int triangle = 0; triangle < 2; triangle++) {
                emittedVertices += ModelSurfacePatch.write(face.skinMode, face.key.domain(), triangle,
                        u, v, du, dv, triangleClip, triangleClipScratch, surfaceEmitter);
            }
        } else {
            emittedVertices += ModelSurfacePatch.write(face.skinMode, face.key.domain(), 0,
                    u, v, du, dv, triangleClip, triangleClipScratch, surfaceEmitter);
        }
    }

    /**
     * Writes an interior point: skin patches sample position and normal from the native patch,
     * plain faces interpolate their corners and use the face normal.
     */
    private void surfaceVertex(double u, double v) {
        Face face = surfaceFace;
        ModelPigmentTiles.Tile tile = surfaceTile;
        double nx = face.nx;
        double ny = face.ny;
        double nz = face.nz;
        double x;
        double y;
        double z;
        if (face.skinMode != 0) {
            var domain = face.key.domain();
            ModelSkinPatch.samplePose(face.skinMode, domain, face.nativeXYZ, face.surfaceNormals, u, v,
                    surfacePoseSample);
            x = surfacePoseSample[0];
            y = surfacePoseSample[1];
            z = surfacePoseSample[2];
            nx = surfacePoseSample[3];
            ny = surfacePoseSample[4];
            nz = surfacePoseSample[5];
        } else {
            float[] p = face.xyz;
            x = ModelBloodPattern.interpolate(p[0], p[3], p[6], p[9], u, v);
            y = ModelBloodPattern.interpolate(p[1], p[4], p[7], p[10], u, v);
            z = ModelBloodPattern.interpolate(p[2], p[5], p[8], p[11], u, v);
        }
        double lift = face.lift * surfaceShare;
        NeoVertexWrites.vertex(surfaceTarget,
                (float) (x + nx * lift), (float) (y + ny * lift), (float) (z + nz * lift),
                1.0F, 1.0F, 1.0F, 1.0F,
                surfaceEntry.u(u * tile.gridWidth() - tile.originU()),
                surfaceEntry.v(v * tile.gridHeight() - tile.originV()),
                OverlayTexture.NO_OVERLAY, light,
                (float) nx, (float) ny, (float) nz);
    }

    /**
     * Draws each painted rectangle on its face, switching buffers only when the overlay type
     * changes.
     */
    private void drawOriginal(List<ModelBloodMesh.Quad> painted, double liftShare) {
        if (painted.isEmpty()) return;
        mergedRectangles += painted.size();
        long started = System.nanoTime();
        VertexConsumer target = null;
        RenderType target_type = null;
        for (ModelBloodMesh.Quad pixel : painted) {
            ModelBloodPattern.Cell cell = pixel.cell();
            Face face = faces.get(cell.face());
            if (target_type != face.overlay) {
                target_type = face.overlay;
                target = buffers.getBuffer(target_type);
            }
            double u = (double) cell.u() / cell.width();
            double v = (double) cell.v() / cell.height();
            double du = (double) pixel.spanU() / cell.width();
            double dv = (double) pixel.spanV() / cell.height();
            // Placed blood is offset by the flow distance, limited by what the face shows.
            if (captureOnly) {
                var flow = PlacedBloodFlow.offset(face.xyz, cell, placedFlow,
                        (fu, fv) -> face.key.visible(fu, fv, cell.width(), cell.height()));
                u += flow.u();
                v += flow.v();
            }
            // Animated faces, and rectangles spanning several texels on a non-affine face, are
            // split into one polygon per texel; animated texels are also checked against the
            // current frame.
            if (face.animationMask != null || (!face.affine && (pixel.spanU() > 1 || pixel.spanV() > 1))) {
                expandedTexels += (long) pixel.spanU() * pixel.spanV();
                for (int y = 0; y < pixel.spanV(); y++) {
                    for (int x = 0; x < pixel.spanU(); x++) {
                        if (face.animationMask == null || face.key.visible(face.animationMask,
                                u * cell.width() + x, v * cell.height() + y, cell.width(), cell.height())) {
                            polygon(target, face, u + (double) x / cell.width(), v + (double) y / cell.height(),
                                    1.0 / cell.width(), 1.0 / cell.height(), pixel.color(), pixel.strength(), liftShare);
                        }
                    }
                }
            } else {
                polygon(target, face, u, v, du, dv, pixel.color(), pixel.strength(), liftShare);
            }
        }
        drawNanos += System.nanoTime() - started;
    }

    /**
     * Like drawOriginal, but skin patches go through surfacePolygon, and curved patches are split
     * per texel even when affine.
     */
    private void drawWithSkinPatches(List<ModelBloodMesh.Quad> painted, double liftShare) {
        if (painted.isEmpty()) return;
        mergedRectangles += painted.size();
        long started = System.nanoTime();
        VertexConsumer target = null;
        RenderType target_type = null;
        for (ModelBloodMesh.Quad pixel : painted) {
            ModelBloodPattern.Cell cell = pixel.cell();
            Face face = faces.get(cell.face());
            if (target_type != face.overlay) {
                target_type = face.overlay;
                target = buffers.getBuffer(target_type);
            }
            double u = (double) cell.u() / cell.width();
            double v = (double) cell.v() / cell.height();
            double du = (double) pixel.spanU() / cell.width();
            double dv = (double) pixel.spanV() / cell.height();
            if (captureOnly) {
                var flow = PlacedBloodFlow.offset(face.xyz, cell, placedFlow,
                        (fu, fv) -> face.key.visible(fu, fv, cell.width(), cell.height()));
                u += flow.u();
                v += flow.v();
            }
            if (face.animationMask != null || (!((face.affine || face.skinMode != 0) && !face.skinCurved)
                    && (pixel.spanU() > 1 || pixel.spanV() > 1))) {
                expandedTexels += (long) pixel.spanU() * pixel.spanV();
                for (int y = 0; y < pixel.spanV(); y++) {
                    for (int x = 0; x < pixel.spanU(); x++) {
                        if (face.animationMask == null || face.key.visible(face.animationMask,
                                u * cell.width() + x, v * cell.height() + y, cell.width(), cell.height())) {
                            surfacePolygon(target, face,
                                    u + (double) x / cell.width(), v + (double) y / cell.height(),
                                    1.0 / cell.width(), 1.0 / cell.height(),
                                    pixel.color(), pixel.strength(), liftShare);
                        }
                    }
                }
            } else {
                surfacePolygon(target, face, u, v, du, dv, pixel.color(), pixel.strength(), liftShare);
            }
        }
        drawNanos += System.nanoTime() - started;
    }

    /**
     * Memoizes the pose surface so finish computes it at most once per draw.
     */
    private final class PoseSurface implements Supplier<ModelWounds.Surface> {
        private final List<ModelBloodPattern.Cell> layout;
        private ModelWounds.Surface captured;

        PoseSurface(List<ModelBloodPattern.Cell> layout) {
            this.layout = layout;
        }

        @Override
        public ModelWounds.Surface get() {
            if (captured == null) captured = surface(layout);
            return captured;
        }
    }

    /**
     * Body references are requested only for body grime whose cache needs them.
     */
    private ModelWounds.Surface surface(List<ModelBloodPattern.Cell> cells) {
        double width = Math.max(0.1, entity.getBbWidth());
        double height = Math.max(0.1, entity.getBbHeight());
        return ModelBloodSurface.capture(cells, count, new ModelBloodSurface.Geometry() {
            @Override
            public float[] vertices(int face) {
                return faces.get(face).xyz;
            }

            @Override
            public float nx(int face) {
                return faces.get(face).nx;
            }

            @Override
            public float ny(int face) {
                return faces.get(face).ny;
            }

            @Override
            public float nz(int face) {
                return faces.get(face).nz;
            }

            @Override
            public ModelTriangleDomain domain(int face) {
                return faces.get(face).key.domain();
            }

            @Override
            public int skinMode(int face) {
                return faces.get(face).skinMode;
            }

            @Override
            public float[] nativeVertices(int face) {
                return faces.get(face).nativeXYZ;
            }
        }, bodyFrame, width, height, !grimeOnItem && !grime.clean()
                && GRIMES.needsBodyReferences(cells, grimeFamily));
    }

    /**
     * Plain faces use polygon; skin patches draw their front and, when two-sided, their back.
     */
    private void surfacePolygon(VertexConsumer target, Face face, double u, double v,
            double du, double dv, int color, int strength, double liftShare) {
        if (face.skinMode == 0) {
            polygon(target, face, u, v, du, dv, color, strength, liftShare);
            return;
        }
        skinPolygons(target, face, u, v, du, dv, color, strength, liftShare);
        if (face.twoSided) {
            skinPolygons(target, face, u, v, du, dv, color, strength, -liftShare);
        }
    }

    private void skinPolygons(VertexConsumer target, Face face, double u, double v,
            double du, double dv, int color, int strength, double liftShare) {
        // A triangle patch is clipped to its domain; a quad patch is drawn as two halves.
        if (face.skinMode == 1) {
            skinPolygon(target, face, face.key.domain(), -1, u, v, du, dv,
                    color, strength, liftShare);
            return;
        }
        for (int half = 0; half < 2; half++) {
            skinPolygon(target, face, ModelSkinPatch.half(face.skinMode, half), half,
                    u, v, du, dv, color, strength, liftShare);
        }
    }

    /**
     * Base pixels are kept only under an active shader pack outside placed blood, and dropped when
     * shorter than their stated size.
     */
    private void beneath(Face face, TextureAtlasSprite sprite, ScratchAlphaCache.Mask mask) {
        face.pixels = null;
        if (captureOnly || !ShaderPacks.active()) {
            return;
        }
        if (sprite != null) {
            face.pixels = spritePixels(sprite);
            face.pixelWidth = sprite.contents().width();
            face.pixelHeight = sprite.contents().height();
        } else if (mask != null) {
            face.pixels = ScratchAlphaCache.fullPixels(mask);
            face.pixelWidth = mask.width();
            face.pixelHeight = mask.height();
        }
        if (face.pixels != null && face.pixels.length < (long) face.pixelWidth * face.pixelHeight) {
            face.pixels = null;
        }
    }

    /**
     * One-entry cache, since consecutive faces usually share a sprite.
     */
    private int[] spritePixels(TextureAtlasSprite sprite) {
        if (sprite != pixelSprite) {
            pixelSpritePixels = ScratchAlphaCache.spritePixels(sprite);
            pixelSprite = sprite;
        }
        return pixelSpritePixels;
    }

    private ScratchAlphaCache.Mask spriteFrame(TextureAtlasSprite sprite) {
        if (sprite != framedSprite) {
            framedMask = ScratchAlphaCache.spriteFrame(sprite);
            framedSprite = sprite;
        }
        return framedMask;
    }

    private String materialName(ResourceLocation material) {
        if (material != namedMaterial) {
            namedMaterialName = material.toString();
            namedMaterial = material;
        }
        return namedMaterialName;
    }

    /**
     * Blends each visible texel of faces with known base pixels over the texel beneath and draws
     * it fully opaque. Returns the quads it could not mix, the input when it mixed none, or an
     * empty list when it mixed all.
     */
    private List<ModelBloodMesh.Quad> drawMixed(List<ModelBloodMesh.Quad> painted, double liftShare) {
        List<ModelBloodMesh.Quad> rest = null;
        boolean mixedAny = false;
        boolean surface = nativeFaces != 0;
        VertexConsumer target = null;
        RenderType target_type = null;
        long started = System.nanoTime();
        float saved = drawAlpha;
        try {
            for (int i = 0; i < painted.size(); i++) {
                ModelBloodMesh.Quad pixel = painted.get(i);
                ModelBloodPattern.Cell cell = pixel.cell();
                Face face = faces.get(cell.face());
                if (face.pixels == null) {
                    if (rest == null) rest = new ArrayList<>(painted.size() - i);
                    rest.add(pixel);
                    continue;
                }
                mixedAny = true;
                if (target_type != face.overlay) {
                    target_type = face.overlay;
                    target = buffers.getBuffer(target_type);
                }
                int width = cell.width(), height = cell.height();
                // For example, drawAlpha 0.8 and strength 200 give round(160) / 255, about 0.63.
                float alpha = Math.round(saved * pixel.strength()) / 255.0F;
                // The mixed colour already includes the alpha, so the polygon is written opaque;
                // saved is restored after each quad and in the finally.
                drawAlpha = 1.0F;
                for (int y = 0; y < pixel.spanV(); y++) {
                    for (int x = 0; x < pixel.spanU(); x++) {
                        int a = cell.u() + x, b = cell.v() + y;
                        if (face.animationMask != null
                                && !face.key.visible(face.animationMask, a, b, width, height)) continue;
                        int below = texelBeneath(face, (a + 0.5) / width, (b + 0.5) / height);
                        // Fully transparent texels beneath are skipped.
                        if (below >>> 24 == 0) continue;
                        int mixed = StainMix.over(pixel.color(), alpha, below, face.tint);
                        expandedTexels++;
                        if (surface) {
                            surfacePolygon(target, face, (double) a / width, (double) b / height,
                                    1.0 / width, 1.0 / height, mixed, 255, liftShare);
                        } else {
                            polygon(target, face, (double) a / width, (double) b / height,
                                    1.0 / width, 1.0 / height, mixed, 255, liftShare);
                        }
                    }
                }
                drawAlpha = saved;
            }
        } finally {
            drawAlpha = saved;
        }
        if (!mixedAny) return painted;
        drawNanos += System.nanoTime() - started;
        return rest == null ? List.of() : rest;
    }

    /**
     * Clamped to the pixel grid; non-finite coordinates return 0, which counts as transparent.
     */
    private static int texelBeneath(Face face, double s, double t) {
        var key = face.key;
        double tu = ModelBloodPattern.interpolate(
                key.u0(), key.u1(), key.u2(), key.u3(), s, t);
        double tv = ModelBloodPattern.interpolate(
                key.v0(), key.v1(), key.v2(), key.v3(), s, t);
        if (!Double.isFinite(tu) || !Double.isFinite(tv)) return 0;
        int x = Math.max(0, Math.min(face.pixelWidth - 1,
                (int) Math.floor(tu * face.pixelWidth)));
        int y = Math.max(0, Math.min(face.pixelHeight - 1,
                (int) Math.floor(tv * face.pixelHeight)));
        return face.pixels[y * face.pixelWidth + x];
    }

    private void polygon(VertexConsumer target, Face face, double u, double v, double du, double dv,
            int color, int strength, double liftShare) {
        var domain = face.key.domain();
        // A rectangle inside the domain, or on a face with none, is a plain quad; otherwise it is
        // clipped to the domain and fanned.
        if (domain == null || domain.containsRectangle(u, v, du, dv)) {
            quad(target, face, u, v, du, dv, color, strength, liftShare);
            return;
        }
        int clippedVertices = domain.clip(u, v, du, dv, triangleClip, triangleClipScratch);
        // Fans from the first clipped vertex: five vertices give triangles (0,1,2), (0,2,3) and
        // (0,3,4) as i runs 2, 4, 6.
        for (int i = 2; i + 3 < clippedVertices * 2; i += 2) {
            fan(target, face, triangleClip[0], triangleClip[1], triangleClip[i], triangleClip[i + 1],
                    triangleClip[i + 2], triangleClip[i + 3], color, strength, liftShare);
            if (face.twoSided) {
                fan(target, face, triangleClip[0], triangleClip[1], triangleClip[i], triangleClip[i + 1],
                        triangleClip[i + 2], triangleClip[i + 3], color, strength, -liftShare);
            }
        }
    }

    private void skinPolygon(VertexConsumer target, Face face, ModelTriangleDomain domain, int half,
            double u, double v, double du, double dv, int color, int strength, double liftShare) {
        if (domain.containsRectangle(u, v, du, dv)) {
            skinVertex(target, face, u, v, color, strength, liftShare);
            skinVertex(target, face, u + du, v, color, strength, liftShare);
            skinVertex(target, face, u + du, v + dv, color, strength, liftShare);
            skinVertex(target, face, u, v + dv, color, strength, liftShare);
            emittedVertices += 4;
            return;
        }
        int clipped = half < 0
                ? domain.clip(u, v, du, dv, triangleClip, triangleClipScratch)
                : ModelSkinPatch.clipHalf(face.skinMode, half, u, v, du, dv, triangleClip);
        // Each fan triangle goes out as a quad whose last vertex is repeated.
        for (int i = 2; i + 3 < clipped * 2; i += 2) {
            skinVertex(target, face, triangleClip[0], triangleClip[1], color, strength, liftShare);
            skinVertex(target, face, triangleClip[i], triangleClip[i + 1], color, strength, liftShare);
            skinVertex(target, face, triangleClip[i + 2], triangleClip[i + 3], color, strength, liftShare);
            skinVertex(target, face, triangleClip[i + 2], triangleClip[i + 3], color, strength, liftShare);
            emittedVertices += 4;
        }
    }

    /**
     * Normals are sampled across the patch and normalized, falling back to the face normal when
     * too short; the UV is a constant 0.5.
     */
    private void skinVertex(VertexConsumer target, Face face, double u, double v,
            int color, int strength, double liftShare) {
        var domain = face.key.domain();
        double nx = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 0, u, v);
        double ny = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 1, u, v);
        double nz = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 2, u, v);
        double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!Double.isFinite(length) || length < 1.0e-9) {
            nx = face.nx;
            ny = face.ny;
            nz = face.nz;
        } else {
            nx /= length;
            ny /= length;
            nz /= length;
        }
        double lift = face.lift * liftShare;
        NeoVertexWrites.vertex(target,
                (float) (ModelSkinPatch.sample(face.skinMode, domain, face.nativeXYZ, 0, u, v)
                        + nx * lift),
                (float) (ModelSkinPatch.sample(face.skinMode, domain, face.nativeXYZ, 1, u, v)
                        + ny * lift),
                (float) (ModelSkinPatch.sample(face.skinMode, domain, face.nativeXYZ, 2, u, v)
                        + nz * lift),
                (color >> 16 & 0xFF) / 255.0F,
                (color >> 8 & 0xFF) / 255.0F,
                (color & 0xFF) / 255.0F,
                Math.round(drawAlpha * strength) / 255.0F,
                0.5F, 0.5F, OverlayTexture.NO_OVERLAY, light,
                (float) nx, (float) ny, (float) nz);
    }

    /**
     * Writes one fan triangle as a quad with the last vertex repeated, counted as four vertices.
     */
    private void fan(VertexConsumer target, Face face, double a, double b, double c, double d,
            double e, double f, int color, int strength, double liftShare) {
        emittedVertices += 4;
        vertex(target, face, a, b, color, strength, liftShare);
        vertex(target, face, c, d, color, strength, liftShare);
        vertex(target, face, e, f, color, strength, liftShare);
        vertex(target, face, e, f, color, strength, liftShare);
    }

    private void quad(VertexConsumer target, Face face, double u, double v, double du, double dv,
            int color, int strength, double liftShare) {
        emittedVertices += face.twoSided ? 8L : 4L;
        // For example, drawAlpha 0.5 and strength 200 give alpha 100 in the top byte.
        int argb = (Math.round(drawAlpha * strength) & 0xFF) << 24 | color & 0xFFFFFF;
        double lift = face.lift * liftShare;
        double offsetX = face.nx * lift;
        double offsetY = face.ny * lift;
        double offsetZ = face.nz * lift;
        float[] p = face.xyz;
        double nextU = u + du;
        double nextV = v + dv;
        // Bilinear interpolation of the face corners: first along u, then along v.
        double inverseU = 1.0 - u;
        double inverseNextU = 1.0 - nextU;
        // Corners 0 to 1 run along u and 3 to 2 along the opposite edge; v then blends between the
        // two edges.
        double leftX0 = inverseU * p[0] + u * p[3];
        double leftX1 = inverseU * p[9] + u * p[6];
        double leftY0 = inverseU * p[1] + u * p[4];
        double leftY1 = inverseU * p[10] + u * p[7];
        double leftZ0 = inverseU * p[2] + u * p[5];
        double leftZ1 = inverseU * p[11] + u * p[8];
        double rightX0 = inverseNextU * p[0] + nextU * p[3];
        double rightX1 = inverseNextU * p[9] + nextU * p[6];
        double rightY0 = inverseNextU * p[1] + nextU * p[4];
        double rightY1 = inverseNextU * p[10] + nextU * p[7];
        double rightZ0 = inverseNextU * p[2] + nextU * p[5];
        double rightZ1 = inverseNextU * p[11] + nextU * p[8];
        double inverseV = 1.0 - v;
        double inverseNextV = 1.0 - nextV;
        double x0 = inverseV * leftX0 + v * leftX1;
        double y0 = inverseV * leftY0 + v * leftY1;
        double z0 = inverseV * leftZ0 + v * leftZ1;
        double x1 = inverseV * rightX0 + v * rightX1;
        double y1 = inverseV * rightY0 + v * rightY1;
        double z1 = inverseV * rightZ0 + v * rightZ1;
        double x2 = inverseNextV * rightX0 + nextV * rightX1;
        double y2 = inverseNextV * rightY0 + nextV * rightY1;
        double z2 = inverseNextV * rightZ0 + nextV * rightZ1;
        double x3 = inverseNextV * leftX0 + nextV * leftX1;
        double y3 = inverseNextV * leftY0 + nextV * leftY1;
        double z3 = inverseNextV * leftZ0 + nextV * leftZ1;
        quadVertex(target, face, x0, y0, z0, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x1, y1, z1, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x2, y2, z2, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x3, y3, z3, offsetX, offsetY, offsetZ, argb);
        // The back copy uses the same corners lifted the other way.
        if (face.twoSided) {
            double backLift = face.lift * -liftShare;
            double backX = face.nx * backLift;
            double backY = face.ny * backLift;
            double backZ = face.nz * backLift;
            quadVertex(target, face, x0, y0, z0, backX, backY, backZ, argb);
            quadVertex(target, face, x1, y1, z1, backX, backY, backZ, argb);
            quadVertex(target, face, x2, y2, z2, backX, backY, backZ, argb);
            quadVertex(target, face, x3, y3, z3, backX, backY, backZ, argb);
        }
    }

    private void quadVertex(VertexConsumer target, Face face, double x, double y, double z,
            double dx, double dy, double dz, int argb) {
        target.addVertex((float) (x + dx), (float) (y + dy), (float) (z + dz), argb, 0.5F, 0.5F,
                OverlayTexture.NO_OVERLAY, light, face.nx, face.ny, face.nz);
    }

    /** Emits one point of the face's bilinear patch, lifted along its normal. */
    private void vertex(VertexConsumer target, Face face, double u, double v,
            int color, int strength, double liftShare) {
        float[] p = face.xyz;
        double lift = face.lift * liftShare;
        int argb = ((Math.round(drawAlpha * strength) & 255) << 24)
                | (color & 0xffffff);
        target.addVertex((float) (ModelBloodPattern.interpolate(
                        p[0], p[3], p[6], p[9], u, v) + face.nx * lift),
                (float) (ModelBloodPattern.interpolate(
                        p[1], p[4], p[7], p[10], u, v) + face.ny * lift),
                (float) (ModelBloodPattern.interpolate(
                        p[2], p[5], p[8], p[11], u, v) + face.nz * lift),
                argb, 0.5F, 0.5F, OverlayTexture.NO_OVERLAY, light,
                face.nx, face.ny, face.nz);
    }

    /**
     * Reusable slot for one captured face: corners, normal, lift, key and what the drawing paths
     * need; release clears its references before the pass is pooled.
     */
    private static final class Face {
        final float[] xyz = new float[12];
        /**
         * White by default; Capture copies a quad's first vertex colour.
         */
        int tint = 0xffffff;
        float nx, ny, nz;
        /**
         * Distance along the normal that overlays are raised above the face.
         */
        double lift;
        /**
         * affine: the corners form a parallelogram; twoSided: an item face that also needs a back;
         * skin: on the primary texture of a renderer.
         */
        boolean affine, twoSided, skin;
        int skinMode;
        boolean skinCurved;
        /**
         * Native vertices and normals of a skin patch; surfaceNormals is their unit form for the
         * surface atlas.
         */
        float[] nativeXYZ, nativeNormals, surfaceNormals;
        TextureAtlasSprite atlasSprite;
        RenderType sourceType;
        ResourceLocation material;
        String materialName;
        RenderType overlay;
        FaceKey key;
        int[] pixels;
        int pixelWidth, pixelHeight;
        /**
         * Weak, so a key no cache holds can be collected.
         */
        WeakReference<FaceKey> previousKey;
        float[] triangleUv;
        ModelTriangleDomain triangleDomain;
        int copy = -1;
        ScratchAlphaCache.Mask animationMask;

        /** Reuses the previous key while it is still alive and equal. */
        FaceKey remember(Object owner, ScratchAlphaCache.Mask mask,
                float u0, float v0, float u1, float v1,
                float u2, float v2, float u3, float v3,
                ModelTriangleDomain domain) {
            FaceKey cached = previousKey == null ? null : previousKey.get();
            if (cached != null && Objects.equals(cached.owner, owner)
                    && cached.mask == mask
                    && Objects.equals(cached.domain, domain)
                    && cached.copy == copy
                    && Float.compare(cached.u0, u0) == 0
                    && Float.compare(cached.v0, v0) == 0
                    && Float.compare(cached.u1, u1) == 0
                    && Float.compare(cached.v1, v1) == 0
                    && Float.compare(cached.u2, u2) == 0
                    && Float.compare(cached.v2, v2) == 0
                    && Float.compare(cached.u3, u3) == 0
                    && Float.compare(cached.v3, v3) == 0) {
                return cached;
            }
            FaceKey created = new FaceKey(owner, mask, u0, v0, u1, v1, u2, v2, u3, v3,
                    domain, copy);
            previousKey = new WeakReference<>(created);
            return created;
        }

        /**
         * The triangle domain is rebuilt only when the six UV floats change bit for bit; raw bits
         * mean differing NaN payloads count as a change.
         */
        ModelTriangleDomain triangle(float[] uv) {
            boolean same = triangleUv != null;
            for (int i = 0; same && i < 6; i++) {
                same = Float.floatToRawIntBits(uv[i])
                        == Float.floatToRawIntBits(triangleUv[i]);
            }
            if (same) {
                return triangleDomain;
            }
            ModelTriangleDomain created = ModelTriangleDomain.of(uv);
            if (triangleUv == null) {
                triangleUv = new float[6];
            }
            System.arraycopy(uv, 0, triangleUv, 0, 6);
            triangleDomain = created;
            return created;
        }
    }
    /**
     * Identity of a captured face for layout caching: owner, mask, UV corners, triangle domain and
     * copy index, with the hash computed once.
     */
    private static final class FaceKey {
        private final Object owner;
        private final ScratchAlphaCache.Mask mask;
        private final float u0, v0, u1, v1, u2, v2, u3, v3;
        private final ModelTriangleDomain domain;
        private final int copy;
        private final int hash;

        FaceKey(Object owner, ScratchAlphaCache.Mask mask,
                float u0, float v0, float u1, float v1,
                float u2, float v2, float u3, float v3,
                ModelTriangleDomain domain) {
            this(owner, mask, u0, v0, u1, v1, u2, v2, u3, v3, domain, -1);
        }

        FaceKey(Object owner, ScratchAlphaCache.Mask mask,
                float u0, float v0, float u1, float v1,
                float u2, float v2, float u3, float v3,
                ModelTriangleDomain domain, int copy) {
            this.owner = owner;
            this.mask = mask;
            this.u0 = u0;
            this.v0 = v0;
            this.u1 = u1;
            this.v1 = v1;
            this.u2 = u2;
            this.v2 = v2;
            this.u3 = u3;
            this.v3 = v3;
            this.domain = domain;
            this.copy = copy;
            int hash = Objects.hashCode(owner);
            hash = 31 * hash + Objects.hashCode(mask);
            hash = 31 * hash + Float.hashCode(u0);
            hash = 31 * hash + Float.hashCode(v0);
            hash = 31 * hash + Float.hashCode(u1);
            hash = 31 * hash + Float.hashCode(v1);
            hash = 31 * hash + Float.hashCode(u2);
            hash = 31 * hash + Float.hashCode(v2);
            hash = 31 * hash + Float.hashCode(u3);
            hash = 31 * hash + Float.hashCode(v3);
            hash = 31 * hash + Objects.hashCode(domain);
            // The copy index enters the hash only when set.
            this.hash = copy < 0 ? hash : 31 * hash + copy;
        }

        Object owner() {
            return owner;
        }

        int copy() {
            return copy;
        }

        ScratchAlphaCache.Mask mask() {
            return mask;
        }

        float u0() {
            return u0;
        }

        float v0() {
            return v0;
        }

        float u1() {
            return u1;
        }

        float v1() {
            return v1;
        }

        float u2() {
            return u2;
        }

        float v2() {
            return v2;
        }

        float u3() {
            return u3;
        }

        float v3() {
            return v3;
        }

        ModelTriangleDomain domain() {
            return domain;
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object value) {
            // The cached hash is compared first; floats use Float.compare, so NaN matches NaN and
            // 0.0 differs from -0.0.
            return this == value || value instanceof FaceKey key
                    && hash == key.hash
                    && Float.compare(u0, key.u0) == 0
                    && Float.compare(v0, key.v0) == 0
                    && Float.compare(u1, key.u1) == 0
                    && Float.compare(v1, key.v1) == 0
                    && Float.compare(u2, key.u2) == 0
                    && Float.compare(v2, key.v2) == 0
                    && Float.compare(u3, key.u3) == 0
                    && Float.compare(v3, key.v3) == 0
                    && copy == key.copy
                    && Objects.equals(owner, key.owner)
                    && Objects.equals(mask, key.mask)
                    && Objects.equals(domain, key.domain);
        }

        @Override
        public String toString() {
            return "FaceKey[" + "owner=" + owner + ", mask=" + mask
                    + ", u0=" + u0 + ", v0=" + v0
                    + ", u1=" + u1 + ", v1=" + v1
                    + ", u2=" + u2 + ", v2=" + v2
                    + ", u3=" + u3 + ", v3=" + v3
                    + ", domain=" + domain
                    + (copy < 0 ? "" : ", copy=" + copy)
                    + ']';
        }

        /**
         * Width is the texel length of the u0,v0 to u1,v1 edge; height that of the u0,v0 to u3,v3
         * edge.
         */
        int width() {
            return ModelTexels.edge(u0, v0, u1, v1, mask.gridWidth(),
                    mask.gridHeight());
        }
        int height() {
            return ModelTexels.edge(u0, v0, u3, v3, mask.gridWidth(),
                    mask.gridHeight());
        }
        boolean finiteUv() {
            return Float.isFinite(u0) && Float.isFinite(v0)
                    && Float.isFinite(u1) && Float.isFinite(v1)
                    && Float.isFinite(u2) && Float.isFinite(v2)
                    && Float.isFinite(u3) && Float.isFinite(v3);
        }
        boolean visible(int a, int b, int width, int height) {
            return visible(mask, a, b, width, height);
        }

        boolean visibleLayout(int a, int b, int width, int height,
                boolean fullInterior, double[] domainBuffer,
                double[] polygonBuffer, double[] edgeBuffer) {
            return visibleLayout(a, b, width, height, fullInterior,
                    domainBuffer, polygonBuffer, edgeBuffer, false);
        }

        /**
         * Without a domain the five-point test decides; a cell outside the domain fails; one fully
         * inside passes when fullInterior; an edge cell needs every domain sample to pass and at
         * least one sample.
         */
        boolean visibleLayout(int a, int b, int width, int height,
                boolean fullInterior, double[] domainBuffer,
                double[] polygonBuffer, double[] edgeBuffer, boolean half) {
            if (domain == null) {
                return visible(mask, a, b, width, height, half);
            }
            double u = (double) a / width;
            double v = (double) b / height;
            double du = 1D / width;
            double dv = 1D / height;
            if (!domain.intersects(u, v, du, dv)) {
                return false;
            }
            if (domain.containsRectangle(u, v, du, dv)) {
                return fullInterior
                        || visible(mask, a, b, width, height, half);
            }
            int count = domain.samples(u, v, du, dv, domainBuffer,
                    polygonBuffer, edgeBuffer);
            for (int index = 0; index < count; index += 2) {
                double textureU = ModelBloodPattern.interpolate(u0, u1, u2, u3,
                        domainBuffer[index], domainBuffer[index + 1]);
                double textureV = ModelBloodPattern.interpolate(v0, v1, v2, v3,
                        domainBuffer[index], domainBuffer[index + 1]);
                if (half ? !mask.sampleHalfCovered(textureU, textureV)
                        : !mask.sampleStainable(textureU, textureV)) {
                    return false;
                }
            }
            return count > 0;
        }

        /**
         * Half-coverage form of the visibility test, used when half is set.
         */
        boolean visible(ScratchAlphaCache.Mask alpha, double a, double b,
                int width, int height, boolean half) {
            if (!half) {
                return visible(alpha, a, b, width, height);
            }
            if (domain != null) {
                double u = a / width;
                double v = b / height;
                double du = 1.0D / width;
                double dv = 1.0D / height;
                if (!domain.intersects(u, v, du, dv)) {
                    return false;
                }
                if (!domain.containsRectangle(u, v, du, dv)) {
                    double[] samples = domain.samples(u, v, du, dv);
                    for (int index = 0; index < samples.length; index += 2) {
                        double textureU = ModelBloodPattern.interpolate(
                                u0, u1, u2, u3,
                                samples[index], samples[index + 1]);
                        double textureV = ModelBloodPattern.interpolate(
                                v0, v1, v2, v3,
                                samples[index], samples[index + 1]);
                        if (!alpha.sampleHalfCovered(textureU, textureV)) {
                            return false;
                        }
                    }
                    return samples.length > 0;
                }
            }
            // Four inset corners and the centre of the cell.
            for (int sample = 0; sample < 5; sample++) {
                // Sample 0 sits at (0.2, 0.2), 1 at (0.8, 0.2), 2 at (0.2, 0.8), 3 at (0.8, 0.8)
                // and 4 at the centre of the cell.
                double u = (a + (sample == 4 ? 0.5
                        : (sample % 2 == 0 ? 0.2 : 0.8))) / width;
                double v = (b + (sample == 4 ? 0.5
                        : (sample < 2 ? 0.2 : 0.8))) / height;
                double textureU = ModelBloodPattern.interpolate(
                        u0, u1, u2, u3, u, v);
                double textureV = ModelBloodPattern.interpolate(
                        v0, v1, v2, v3, u, v);
                if (!alpha.sampleHalfCovered(textureU, textureV)) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Full test: edge cells need every domain sample stainable; other cells need all five
         * points stainable.
         */
        boolean visible(ScratchAlphaCache.Mask alpha, double a, double b,
                int width, int height) {
            if (domain != null) {
                double u = a / width;
                double v = b / height;
                double du = 1.0D / width;
                double dv = 1.0D / height;
                if (!domain.intersects(u, v, du, dv)) {
                    return false;
                }
                if (!domain.containsRectangle(u, v, du, dv)) {
                    double[] samples = domain.samples(u, v, du, dv);
                    for (int index = 0; index < samples.length; index += 2) {
                        double textureU = ModelBloodPattern.interpolate(
                                u0, u1, u2, u3,
                                samples[index], samples[index + 1]);
                        double textureV = ModelBloodPattern.interpolate(
                                v0, v1, v2, v3,
                                samples[index], samples[index + 1]);
                        if (!alpha.sampleStainable(textureU, textureV)) {
                            return false;
                        }
                    }
                    return samples.length > 0;
                }
            }
            for (int sample = 0; sample < 5; sample++) {
                double u = (a + (sample == 4 ? 0.5 :
                        (sample % 2 == 0 ? 0.2 : 0.8))) / width;
                double v = (b + (sample == 4 ? 0.5 :
                        (sample < 2 ? 0.2 : 0.8))) / height;
                double textureU = ModelBloodPattern.interpolate(
                        u0, u1, u2, u3, u, v);
                double textureV = ModelBloodPattern.interpolate(
                        v0, v1, v2, v3, u, v);
                if (!alpha.sampleStainable(textureU, textureV)) {
                    return false;
                }
            }
            return true;
        }
    }
    /** Reports diagnostics, clears per-draw state and returns this pass to the pool. */
    public void release() {
        ModelCompositeTextures.closeRanges(uvRanges);
        idle();
        long now = System.nanoTime();
        long nanos = now - renderStarted;
        // Diagnostics only for passes that captured faces, when the reporter allows.
        if (count > 0 && ModelRenderDiagnostics.shouldReport(nanos, now)) {
            String source = entity == null
                    ? (captureOnly ? "placed" : "item")
                    : entity.getType().toString();
            int affine = 0, nonaffine = 0, animated = 0;
            for (int index = 0; index < count; index++) {
                Face face = faces.get(index);
                if (face.affine) {
                    affine++;
                } else {
                    nonaffine++;
                }
                if (face.animationMask != null) {
                    animated++;
                }
            }
            ModelRenderDiagnostics.report(source, nanos, captureNanos,
                    layoutNanos, bloodNanos, grimeNanos, drawNanos,
                    count, layoutCells,
                    stains.marks().size(), emittedVertices,
                    LAYOUTS.cacheMisses() - layoutMissBefore,
                    PATTERNS.cacheMisses() - bloodMissBefore,
                    GRIMES.cacheMisses() - grimeMissBefore,
                    GRIMES.bodyReferenceCaptures() - referencesBefore,
                    LAYOUTS.retainedBytes(),
                    PATTERNS.largeRetainedBytes(), GRIMES.retainedBytes(),
                    GRIMES.recomposedCells() - grimeCellsBefore,
                    GRIMES.rebuiltTiles() - grimeTilesBefore,
                    GRIMES.bodyReferenceCaptures(),
                    GRIMES.sessionEvictions(), mergedRectangles,
                    expandedTexels, affine, nonaffine, animated,
                    PATTERNS.bodyHistoryRetainedBytes(),
                    PATTERNS.bodyHistoryReuses(),
                    PATTERNS.bodyHistoryFullPlacements(),
                    PATTERNS.bodyHistoryPendingMarks(),
                    PATTERNS.bodyHistoryEvictions());
        }
        textureBody = null;
        textureRevision = null;
        textureOnly = false;
        view = null;
        bodyUnresolved = false;
        previewTexture = null;
        ownFrame = false;
        primaryTexture = null;
        primaryTextureKnown = false;
        framedSprite = null;
        pixelSprite = null;
        pixelSpritePixels = null;
        framedMask = null;
        namedMaterial = null;
        namedMaterialName = null;
        emittedVertices = 0;
        drawNanos = 0;
        grimeNanos = 0;
        bloodNanos = 0;
        layoutNanos = 0;
        captureNanos = 0;
        renderStarted = 0;
        layoutCells = 0;
        expandedTexels = 0;
        mergedRectangles = 0;
        // Face slots keep their arrays but drop keys, masks, materials, sprites and types, so
        // pooled passes hold no model data.
        for (int index = 0; index < count; index++) {
            faces.get(index).key = null;
            faces.get(index).animationMask = null;
            faces.get(index).material = null;
            faces.get(index).materialName = null;
            faces.get(index).skin = false;
        }
        for (int index = 0; index < count; index++) {
            faces.get(index).atlasSprite = null;
            faces.get(index).sourceType = null;
        }
        itemKey = null;
        itemComposite = null;
        itemSheetsDrawn = 0;
        itemOtherDrawn = false;
        itemOverlay.clear();
        itemOverlayTypes.clear();
        itemQuadsMoved = false;
        for (int index = 0; index < count; index++) {
            faces.get(index).skinMode = 0;
            faces.get(index).skinCurved = false;
        }
        captures.clear();
        sides.clear();
        count = 0;
        externalMeshDepth = 0;
        nativeFaces = 0;
        stains = null;
        grime = Grime.CLEAN;
        grimeOnItem = false;
        wornSlot = null;
        sourceStack = null;
        grimeFamily = null;
        bloodFamily = null;
        buffers = null;
        entity = null;
        renderer = null;
        material = null;
        item = false;
        captureOnly = false;
        opacity = 1;
        drawAlpha = 0;
        placedFlow = 0;
        flowNow = -1;
        body = false;
        bloodOnBody = false;
        bodyFrame = null;
        normalFrame = null;
        worn = false;
        preparedTiles = null;
        preparedStencil = null;
        // Pooled only while fewer than 32 passes wait; extras are left to garbage collection.
        if (POOL.get().size() < 32) {
            POOL.get().addFirst(this);
        }
    }

    private static final double DEGENERATE_NORMAL = 1e-06;

    /**
     * Records one triangle as a face covering its UV bounds clipped by its domain; rejects it on
     * low alpha, a missing or unstainable mask, short or non-finite input, an invalid domain or a
     * degenerate normal.
     */
    private void addTriangle(
            final RenderType type,
            final Object owner,
            final float[] xyz,
            final float[] uv,
            float nx,
            float ny,
            float nz,
            final int alpha,
            final ScratchAlphaCache.Mask mask,
            final ResourceLocation textureName,
            final boolean explicitTexture,
            final TextureAtlasSprite sprite
    ) {
        if (this.count >= MAX_FACES || alpha < 128 || mask == null || !mask.stainable()) {
            return;
        }
        if (xyz.length < 9 || uv.length < 6) {
            return;
        }
        for (int i = 0; i < 9; i++) {
            if (!Float.isFinite(xyz[i])) {
                return;
            }
        }
        for (int i = 0; i < 6; i++) {
            if (!Float.isFinite(uv[i])) {
                return;
            }
        }

        if (this.faces.size() <= this.count) {
            this.faces.add(new Face());
        }
        final Face face = this.faces.get(this.count);
        final ModelTriangleDomain domain = face.triangle(uv);
        if (domain == null) {
            return;
        }
        // Fall back to the geometric normal when the supplied one is degenerate.
        float vectorLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!Float.isFinite(vectorLength) || vectorLength < DEGENERATE_NORMAL) {
            final float ax = xyz[3] - xyz[0];
            final float ay = xyz[4] - xyz[1];
            final float az = xyz[5] - xyz[2];
            final float bx = xyz[6] - xyz[0];
            final float by = xyz[7] - xyz[1];
            final float bz = xyz[8] - xyz[2];
            nx = ay * bz - az * by;
            ny = az * bx - ax * bz;
            nz = ax * by - ay * bx;
            vectorLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!Float.isFinite(vectorLength) || vectorLength < DEGENERATE_NORMAL) {
                return;
            }
        }
        // The domain writes four corners for the face's UV bounds, so a triangle becomes a
        // quad-shaped face clipped by its domain.
        domain.writeBounds(xyz, face.xyz);
        for (final float value : face.xyz) {
            if (!Float.isFinite(value)) {
                return;
            }
        }
        // These corners are always treated as affine.
        face.affine = true;
        face.twoSided = false;
        face.skinMode = 0;
        face.skinCurved = false;
        if (this.normalFrame == null) {
            face.nx = nx / vectorLength;
            face.ny = ny / vectorLength;
            face.nz = nz / vectorLength;
        } else {
            final Vector3f normal = this.normalFrame.normal(nx, ny, nz, this.triangleNormal);
            face.nx = normal.x;
            face.ny = normal.y;
            face.nz = normal.z;
        }
        face.overlay = ScratchRenderType.forMaterial(type);
        face.copy = -1;
        // Corners follow the bounds in the order (u0,v0), (u1,v0), (u1,v1), (u0,v1).
        face.key = face.remember(owner, mask, domain.u0(), domain.v0(), domain.u1(), domain.v0(),
                domain.u1(), domain.v1(), domain.u0(), domain.v1(), domain);
        face.material = textureName;
        face.materialName = this.materialName(textureName);
        // Sprite-named textures are never skin.
        face.skin = this.renderer != null && !explicitTexture && textureName.equals(this.primaryTexture());
        face.animationMask = sprite == null ? null : this.spriteFrame(sprite);
        face.tint = 16777215;
        this.beneath(face, sprite, mask);
        // Lift is derived from the face's corners and its size in texels.
        face.lift = ModelBloodPattern.lift(face.xyz, face.key.width(), face.key.height());
        if (this.item) {
            this.sides.add(this.count, face.xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
        }
        this.count++;
    }

    /**
     * Forwards every vertex to its target while collecting the current primitive; a primitive is
     * recorded when the next one starts or when flush is called.
     */
    private final class Capture implements VertexConsumer {
        private VertexConsumer target;
        private final RenderType type;
        private final ScratchAlphaCache.Mask defaultMask;
        private final ResourceLocation texture;
        /**
         * The type actually drawn, a composite variant when one was selected.
         */
        private final RenderType output;
        private final ModelCompositeTextures.Handle slot;
        private ScratchAlphaCache.Mask mask;
        private TextureAtlasSprite sprite;
        private TextureAtlasSprite namedSprite;
        private ScratchAlphaCache.Mask namedMask;
        private CubeContext cube;
        private Object faceOwner;
        private int copy = -1;
        private final float[] xyz = new float[12];
        private final float[] uv = new float[8];
        private final Vector3f correctedNormal = new Vector3f();
        private float nx;
        private float ny;
        private float nz;
        private int vertices;
        private int minAlpha = 255;
        // Ordinal of the next triangle primitive emitted without a cube context.
        private int primitive;
        private int tint = 16777215;

        Capture(
                final VertexConsumer target,
                final RenderType type,
                final ScratchAlphaCache.Mask mask,
                final ResourceLocation texture,
                final RenderType output,
                final ModelCompositeTextures.Handle slot
        ) {
            this.target = target;
            this.type = type;
            this.defaultMask = mask;
            this.texture = texture;
            this.output = output;
            this.slot = slot;
        }

        /**
         * Opens the native consumer for the output type, holds the composite uncounted, and wraps
         * it so UVs map into the composite.
         */
        private VertexConsumer composite() {
            final VertexConsumer nativeConsumer = HeldModelBuffers.own(buffers, this.output);
            ModelBloodPass.hold(buffers, this.output, this.slot, false);
            return ModelCompositeTextures.reopen(buffers, nativeConsumer, this.slot, uvRanges,
                    ModelCompositeTextures.corners(this.type));
        }

        // Shared by both vertex overloads: flushes a completed primitive and starts the next one.
        private void captureVertex(final float x, final float y, final float z) {
            final int capacity = this.type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4;
            // A full primitive is recorded only when the next vertex arrives, so the last one
            // depends on an explicit flush.
            if (this.vertices == capacity) {
                this.flush();
            }
            if (this.vertices == 0) {
                // Each primitive picks its target anew: DISCARD for placed blood, the composite
                // for swapped types, the current target while catching, or a native buffer.
                this.target = captureOnly ? DISCARD : this.slot != null
                        ? this.composite()
                        : RealCameraCompat.catching() ? this.target : HeldModelBuffers.own(buffers, this.output);
                this.minAlpha = 255;
                // Inside a cube, the cube and its next polygon ordinal; outside, triangles count
                // primitives and quads have no owner.
                this.faceOwner = this.cube == null
                        ? capacity == 3 ? new TriangleFace(this.texture, this.primitive++) : null
                        : new PartFace(this.cube.cube, this.cube.polygon++);
                this.sprite = QUAD_SPRITE.get();
                // Copy index of the item quad, read per primitive.
                this.copy = ItemQuads.copy();
                // Look up the sprite's mask only when the sprite changes.
                if (this.sprite != null && this.sprite != this.namedSprite) {
                    this.namedMask = ScratchAlphaCache.sprite(this.sprite);
                    this.namedSprite = this.sprite;
                }
                // A sprite's mask replaces the type's mask.
                this.mask = this.sprite == null ? this.defaultMask : this.namedMask;
                if (this.sprite != null && !captureOnly) {
                    SodiumSprites.active(this.sprite);
                }
            }
            final int offset = this.vertices++ * 3;
            this.xyz[offset] = x;
            this.xyz[offset + 1] = y;
            this.xyz[offset + 2] = z;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            // The position-only form records position; colour, UV and normal arrive through the
            // setters below.
            this.captureVertex(x, y, z);
            this.target.addVertex(x, y, z);
            return this;
        }

        @Override
        public void addVertex(final float x, final float y, final float z, final int color, final float u,
                               final float v, final int overlay, final int packedLight, final float nx, final float ny,
                               final float nz) {
            this.captureVertex(x, y, z);
            // The lowest alpha over the primitive decides whether it is captured; below 128 it is
            // dropped.
            this.minAlpha = Math.min(this.minAlpha, color >>> 24);
            if (this.vertices == 1) {
                this.tint = color & 0xffffff;
            }
            // UV slot of the vertex just added: the third vertex uses offset 4.
            final int offset = this.vertices - 1 << 1;
            // Atlas UVs are converted to the sprite's local 0 to 1 range.
            this.uv[offset] = this.sprite == null ? u : ModelTexels.local(u, this.sprite.getU0(), this.sprite.getU1());
            this.uv[offset + 1] = this.sprite == null ? v : ModelTexels.local(v, this.sprite.getV0(), this.sprite.getV1());
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            this.target.addVertex(x, y, z, color, u, v, overlay, packedLight, nx, ny, nz);
        }

        @Override
        public VertexConsumer setColor(final int red, final int green, final int blue, final int alpha) {
            this.minAlpha = Math.min(this.minAlpha, alpha);
            if (this.vertices == 1) {
                this.tint = (red & 0xFF) << 16 | (green & 0xFF) << 8 | blue & 0xFF;
            }
            this.target.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setUv(final float u, final float v) {
            // Clamped to slot 0 when set before any vertex.
            final int offset = Math.max(0, this.vertices - 1) << 1;
            this.uv[offset] = this.sprite == null ? u : ModelTexels.local(u, this.sprite.getU0(), this.sprite.getU1());
            this.uv[offset + 1] = this.sprite == null ? v : ModelTexels.local(v, this.sprite.getV0(), this.sprite.getV1());
            this.target.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(final int u, final int v) {
            this.target.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(final int u, final int v) {
            this.target.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(final float x, final float y, final float z) {
            this.nx = x;
            this.ny = y;
            this.nz = z;
            this.target.setNormal(x, y, z);
            return this;
        }

        /**
         * Records the collected primitive if it is complete; triangles go to addTriangle, quads
         * pass the same checks inline.
         */
        void flush() {
            final int capacity = this.type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4;
            if (this.vertices != capacity) {
                return;
            }
            this.vertices = 0;
            if (capacity == 3) {
                addTriangle(this.type, this.faceOwner, xyz, uv, nx, ny, nz, minAlpha, mask,
                        this.sprite == null ? this.texture : this.sprite.contents().name(),
                        this.sprite != null, this.sprite);
                return;
            }
            if (count >= MAX_FACES || mask == null || minAlpha < 128) {
                return;
            }
            if (!mask.stainable()) {
                return;
            }
            for (final float value : xyz) {
                if (!Float.isFinite(value)) {
                    return;
                }
            }
            for (final float value : uv) {
                if (!Float.isFinite(value)) {
                    return;
                }
            }
            final float normalLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            if (!Float.isFinite(normalLength) || normalLength < DEGENERATE_NORMAL) {
                return;
            }
            if (faces.size() <= count) {
                faces.add(new Face());
            }
            final Face face = faces.get(count++);
            face.skinMode = 0;
            face.skinCurved = false;
            System.arraycopy(xyz, 0, face.xyz, 0, 12);
            // Affinity decides whether merged rectangles can be drawn across several texels.
            face.affine = ModelBloodMesh.affine(xyz);
            if (normalFrame == null) {
                face.nx = nx / normalLength;
                face.ny = ny / normalLength;
                face.nz = nz / normalLength;
            } else {
                final Vector3f correctedVector = normalFrame.normal(nx, ny, nz, correctedNormal);
                face.nx = correctedVector.x;
                face.ny = correctedVector.y;
                face.nz = correctedVector.z;
            }
            if (item && !captureOnly) {
                sides.add(count - 1, xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
            }
            // Placed blood uses an opaque type when every mask pixel reaches alpha 128, otherwise
            // a cutout type.
            face.overlay = captureOnly
                    ? Opacity.allOpaque(mask.alpha(), 128)
                    ? ScratchRenderType.PLACED : ScratchRenderType.PLACED_CUTOUT
                            : ScratchRenderType.forMaterial(type);
            face.copy = copy;
            face.key = face.remember(faceOwner, mask, uv[0], uv[1], uv[2], uv[3], uv[4], uv[5],
                    uv[6], uv[7], null);
            face.material = this.sprite == null ? this.texture : this.sprite.contents().name();
            face.atlasSprite = this.sprite;
            face.sourceType = type;
            face.materialName = materialName(face.material);
            // Sprite faces are never skin; only faces on the renderer's primary texture are.
            face.skin = renderer != null && sprite == null && texture.equals(primaryTexture());
            face.animationMask = sprite == null ? null : spriteFrame(sprite);
            face.tint = tint;
            beneath(face, this.sprite, mask);
            face.lift = ModelBloodPattern.lift(xyz, face.key.width(), face.key.height());
        }
    }

}

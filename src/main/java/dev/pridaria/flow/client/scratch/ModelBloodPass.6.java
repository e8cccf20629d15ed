package dev.pridaria.flow.client.scratch;
import com.mojang.logging.LogUtils;
import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelPreparationAnchor;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelPreparationOwners;
import dev.pridaria.flow.geometry.ModelPreparationQueue;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.ModelWearableBloodKey;
import dev.pridaria.flow.geometry.ModelWearableKey;
import dev.pridaria.flow.geometry.ModelWounds;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.IntPredicate;
import java.util.function.Supplier;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

public final class ModelBloodPass implements MultiBufferSource {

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
            this.faces = List.copyOf(faces);
            this.covered = covered;
            // The hash is computed once from the copied face list. List.copyOf also rejects null
            // entries.
            this.hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object o) {
            // The cached hash is compared first, so most mismatches skip the list comparison.
            return this == o || o instanceof LayoutKey k && hash == k.hash && covered == k.covered
                && Objects.equals(bodyType, k.bodyType) && faces.equals(k.faces);
        }
    }

    /** One live body: its entity, the renderer that drew it, and an optional view. */
    private record BodyKey(UUID entity, Object renderer, Object view) {
        BodyKey(UUID entity, Object renderer) { this(entity, renderer, null); }
    }
    private record ViewFamily(Object family, Object view) { }
    /** Compares item stacks by identity. */
    private static final class ItemKey {
        final ItemStack stack;
        ItemKey(ItemStack s) { stack = s; }
        /**
         * Identity hash, so two equal but distinct stacks stay separate keys.
         */
        @Override public int hashCode() { return System.identityHashCode(stack); }
        @Override public boolean equals(Object o) { return o instanceof ItemKey k && stack == k.stack; }
    }

    private record PartFace(Object cube, int polygon) { }
    private record TriangleFace(ResourceLocation material, int primitive) { }

    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static long preparationEpoch;
    private WeakReference<PreparedLayout> previousPreparedLayout;
    /** Detached layouts, keyed by the live layout they were made from. */
    private static final ModelLayoutCache<LayoutKey, PreparedLayout>
            PREPARATION_LAYOUTS = new ModelLayoutCache<>(128, 8L << 20, 8L << 20,
                    value -> { });
    private static final ModelPreparationOwners PREPARATION_OWNERS
            = new ModelPreparationOwners();
    private static final ModelPreparationKernel PREPARATION_CPU
            = new ModelPreparationKernel();
    private static final ModelLayoutCache<TextureBody, DetachedPose>
            TEXTURE_POSES = new ModelLayoutCache<>(256, 16L << 20, 16L << 20,
                    value -> { });
    private TextureBody textureBody;
    private Object view;
    private static long preparationReportedAt;

    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem;
    private Object grimeFamily;
    private Object bloodFamily;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    private long captureNanos;
    private long layoutNanos;
    private int layoutCells;
    private boolean item;
    private boolean worn;
    private float opacity = 1f;
    private float drawAlpha;
    private ModelPigmentTiles.Snapshot preparedTiles;
    private ModelSurfaceStencil preparedStencil;
    private boolean body;
    private boolean bloodOnBody;
    private BodyRenderFrame bodyFrame;
    private final List<Face> faces = new java.util.ArrayList<>();
    private int count;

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
            // Only skin faces whose mask grid matches the requested size get a texel. All other
            // cells get -1.
            if (skin.test(face) && key.mask().gridWidth() == width && key.mask().gridHeight() == height) {
                // The cell center in face coordinates: u = 2 with w = 4 gives 0.625. A triangle
                // domain may replace it with its own center.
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
                // The result is a row-major texel index. With width 64, x = 3 and y = 2 give 131.
                // Anything outside the grid gives -1.
                result[index] = x >= 0 && y >= 0 && x < width && y < height ? y * width + x : -1;
                return;
            }
            result[index] = -1;
        };
        // Layouts are visited through forEachCell. Other lists are walked by index.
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

    private ModelBloodMesh.Pattern bloodPattern(List<ModelBloodPattern.Cell> cells,
                                                Supplier<ModelWounds.Surface> surface, boolean anchored) {
        // Without stains there is no pattern to build.
        if (stains.isEmpty()) return null;
        if (worn && !item) {
            // Worn blood on a non-item uses the surface only when blood is on the body. Otherwise
            // the supplier yields null.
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
        long started = System.nanoTime();
        if (itemPicture()) sizeItemPicture();
        Object type = entity == null ? null : entity.getType();
        PreparedLayout resolved = previousPreparedLayout == null ? null : previousPreparedLayout.get();
        boolean covered = textureBody != null && !textureBody.disabled;
        // The last layout is reused only when type, faces, count, epoch and coverage all still
        // match. The weak reference lets the cache drop it.
        if (resolved == null || !resolved.matches(type, faces, count, preparationEpoch, covered)) {
            ArrayList<FaceKey> original = new ArrayList<>(count);
            // Only the first count entries of faces belong to this capture.
            for (int i = 0; i < count; i++) original.add(faces.get(i).key);
            LayoutKey raw = new LayoutKey(type, original, covered);
            resolved = PREPARATION_LAYOUTS.get(raw);
            if (resolved == null) {
                ArrayList<FaceKey> keys = new ArrayList<>(count);
                boolean anchored = false;
                for (FaceKey face : original) {
                    Object owner = detachedOwner(face.owner);
                    // The layout counts as anchored when at least one face owner detaches to a
                    // non-null value.
                    anchored |= owner != null;
                    keys.add(new FaceKey(owner, face.mask, face.u0, face.v0, face.u1, face.v1, face.u2, face.v2,
                            face.u3, face.v3, face.domain, face.copy));
                }
                // The key is built from tokens so the cached layout keeps no live model objects.
                // The raw key is kept alongside it.
                resolved = new PreparedLayout(new LayoutKey(PREPARATION_OWNERS.token(raw.bodyType), keys, covered),
                        anchored, raw, preparationEpoch);
                // The cost estimate grows per face: 10 faces give 288 + 3000 = 3288 bytes.
                PREPARATION_LAYOUTS.put(raw, resolved, 288L + 300L * count);
            }
            previousPreparedLayout = new WeakReference<>(resolved);
        }
        // Never true together with transferred: worn non-item blood is always protected, and
        // otherwise anchored and non-anchored layouts split the two. This matches the branches in
        // bloodPattern.
        boolean protectedBlood = worn && !item || renderer != null && bloodOnBody && resolved.anchored;
        boolean transferred = (!worn || item) && renderer != null && bloodOnBody && !resolved.anchored;
        // Worn non-item blood is keyed by its detached family, wrapped with the view when there is
        // one. Otherwise a body key needs both a renderer and an entity, and without them the key
        // is null.
        Object bloodKey = worn && !item
                ? view == null ? detachedFamily(bloodFamily) : new ViewFamily(detachedFamily(bloodFamily), view)
                : renderer != null && entity != null
                ? new BodyKey(entity.getUUID(), PREPARATION_OWNERS.token(renderer), view) : null;
        PreparationKey key = new PreparationKey(resolved.key, bloodKey, detachedFamily(grimeFamily), bloodOnBody,
                protectedBlood, transferred, grimeOnItem, body, textureBody != null && !textureBody.disabled);
        PreparationRevision revision = new PreparationRevision(drawnBlood(), grime, standing(), opacity, dryAt(),
                hiddenMask());
        long textureBytes = 0L;
        if (textureBody != null && !textureBody.disabled) {
            // Identity set, so a mask shared by several faces is counted once, at 4 bytes per
            // texel.
            Set<ScratchAlphaCache.Mask> sources = Collections.newSetFromMap(new IdentityHashMap<>());
            for (int i = 0; i < count; i++) {
                if (sources.add(faces.get(i).key.mask)) {
                    ScratchAlphaCache.Mask mask = faces.get(i).key.mask;
                    textureBytes += 4L * mask.width() * mask.height();
                }
            }
        }
        // For example, 10 faces sharing one 64×64 mask give 512 + 5120 + 16384 = 22016 bytes.
        long snapshotBytes = 512L + 512L * count + textureBytes;
        long snapshotTimed = BloodTimings.start();
        // With an enabled texture body nothing is peeked, so every frame goes to request.
        ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> shown = textureBody != null
                && !textureBody.disabled ? null : PREPARATION.peek(key);
        // A close enough older result is kept for a while instead of asking for a new one.
        ModelPreparationQueue.Ready<PreparationRevision, ModelPreparationKernel.Result> ready = shown != null
                && !shown.revision().equals(revision) && revision.canDisplay(shown.revision())
                && revision.gradual(shown.revision()) && PREPARATION.admittedWithin(key, 500_000_000L) ? shown
                : PREPARATION.request(key, revision, snapshotBytes, () -> {
            // Built only when the queue accepts the request. Entity box sizes are held at least
            // 0.1, and are 1.0 when there is no entity.
            DetachedPose snapshot = new DetachedPose(key, revision, faces, count, bodyFrame,
                    entity == null ? 1.0 : Math.max(0.1, entity.getBbWidth()),
                    entity == null ? 1.0 : Math.max(0.1, entity.getBbHeight()),
                    textureBody != null && !textureBody.disabled, key.itemGrime ? null : canonicalSkin(),
                    key.itemGrime ? wornPlacement() : null);
            snapshot.retainedBytes = snapshotBytes;
            snapshot.itemPicture = itemPicture();
            snapshot.copies = textureBody == null ? null : textureBody.copies();
            if (textureBody != null && !textureBody.disabled) {
                TEXTURE_POSES.put(textureBody, snapshot, snapshotBytes);
            }
            return new ModelPreparationQueue.Job<>(snapshotBytes, () -> {
                HiddenParts.enter(revision.hidden());
                // The finally block makes exit run even when prepare throws, so hidden parts never
                // stay entered on the worker.
                try {
                    return PREPARATION_CPU.prepare(snapshot.input(), revision.dryAt());
                } finally {
                    HiddenParts.exit();
                }
            });
        });
        BloodTimings.stop(BloodTimings.Work.SNAPSHOT, snapshotTimed);
        layoutNanos = System.nanoTime() - started;
        if (textureBody != null && !textureBody.disabled) {
            textureBody.pending = key;
            textureBody.requested = revision;
            // The texture path takes only a result for exactly this revision. If none arrived and
            // nothing is pending, the pending key is cleared and a retry is set.
            if (ready != null && ready.revision().equals(revision)) {
                acceptTextureReady(ready);
            } else if (!PREPARATION.pending(key)) {
                textureBody.pending = null;
                // The OR applies after the addition, so the retry time falls 100 ms ahead with its
                // low bit set and is never zero.
                textureBody.retryAt = System.nanoTime() + 100_000_000L | 1L;
            }
            ModelCompositeTextures.captureCost(captureNanos + layoutNanos);
            // Disabled is read again here. When it is set, the result is drawn directly below
            // instead of through the texture.
            if (!textureBody.disabled) return;
        }
        // canDisplay lets an older but acceptable result be drawn while a newer one is prepared.
        if (ready != null && revision.canDisplay(ready.revision())) {
            ModelPreparationKernel.Result result = ready.value();
            layoutCells = result.layout().size();
            drawAlpha = result.alpha();
            preparedTiles = result.tiles();
            preparedStencil = result.stencil();
            draw(result.painted(), 1.0);
        }
        long now = System.nanoTime();
        // The counters are logged at most once every 10 seconds. The timestamp is static, so all
        // passes share it.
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
}

package dev.pridaria.flow.client.scratch;
import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.client.ModelRenderDiagnostics;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelFaceSides;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelTexels;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.RenderNormalFrame;

import java.lang.ref.WeakReference;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;

/**
 * A render pass that stands in as a MultiBufferSource; instances are pooled per thread and must be
 * handed back through release, which clears all per-draw state.
 */
public final class ModelBloodPass implements MultiBufferSource {
    /**
     * Each thread keeps its own pool, so a pass is never shared between threads; release keeps at
     * most 32 of them.
     */
    private static final ThreadLocal<ArrayDeque<ModelBloodPass>> POOL =
            ThreadLocal.withInitial(ArrayDeque::new);
    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static final GrimeCache GRIMES = new GrimeCache();
    /** Evicted layouts also drop their dependent blood and grime entries. */
    private static final ModelLayoutCache<LayoutKey, ModelBloodLayout> LAYOUTS =
            ModelLayoutCache.battleWorkingSet(key -> {
                PATTERNS.removeLayout(key);
                GRIMES.removeLayout(key);
            });
    private TextureBody textureBody;
    private ItemComposites.Key itemKey;
    private ItemComposites.Entry itemComposite;
    private long itemSheetsDrawn;
    private boolean itemOtherDrawn;
    private final ItemComposites.Overlay itemOverlay =
            new ItemComposites.Overlay();
    private boolean itemQuadsMoved;
    private final ArrayList<RenderType> itemOverlayTypes = new ArrayList<>(2);
    private Object view;
    private boolean bodyUnresolved;
    private PreparationRevision textureRevision;
    private boolean textureOnly;
    private ModelPigmentTiles.Snapshot preparedTiles;
    private ModelSurfaceStencil preparedStencil;
    /**
     * Keyed by reference identity, so two RenderType instances that are equal but distinct get
     * separate captures.
     */
    private final Map<RenderType, Capture> captures = new IdentityHashMap<>();
    private final ArrayList<Object> uvRanges = new ArrayList<>();
    /** A new frame reuses these slots instead of allocating a Face per quad. */
    private final List<Face> faces = new ArrayList<>();
    private final ModelFaceSides sides = new ModelFaceSides();
    /**
     * count is the number of live slots at the front of faces; slots at or beyond it hold no
     * per-draw references after release.
     */
    private int count, light, externalMeshDepth, nativeFaces;
    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem, ownFrame;
    private EquipmentSlot wornSlot;
    private Object grimeFamily;
    private ItemStack sourceStack;
    private Object bloodFamily;
    private MultiBufferSource buffers;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    private ResourceLocation material, primaryTexture, previewTexture;
    private boolean primaryTextureKnown;
    private long renderStarted, captureNanos, layoutNanos, bloodNanos,
            grimeNanos, drawNanos, emittedVertices, mergedRectangles,
            expandedTexels, layoutMissBefore, bloodMissBefore,
            grimeMissBefore, referencesBefore, grimeCellsBefore,
            grimeTilesBefore;
    private int layoutCells;
    private boolean item, worn, captureOnly;
    private float opacity = 1.0F, drawAlpha;
    private double placedFlow;
    private boolean body, bloodOnBody;
    private BodyRenderFrame bodyFrame;
    private RenderNormalFrame normalFrame;
    /**
     * A negative value marks the flow time as not yet set; release restores this -1.
     */
    private double flowNow = -1;
    private TextureAtlasSprite pixelSprite, framedSprite;
    private int[] pixelSpritePixels;
    private ScratchAlphaCache.Mask framedMask;
    private ResourceLocation namedMaterial;
    private String namedMaterialName;

    /** Emits one point of the face's bilinear patch, lifted along its normal. */
    private void vertex(VertexConsumer target, Face face, double u, double v,
            int color, int strength, double liftShare) {
        float[] p = face.xyz;
        // liftShare scales the face's full lift, so 0 leaves the point on the surface and 1 lifts
        // it by face.lift.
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

    private static final class Face {
        final float[] xyz = new float[12];
        int tint = 0xffffff;
        float nx, ny, nz;
        double lift;
        boolean affine, twoSided, skin;
        int skinMode;
        boolean skinCurved;
        float[] nativeXYZ, nativeNormals, surfaceNormals;
        TextureAtlasSprite atlasSprite;
        RenderType sourceType;
        ResourceLocation material;
        String materialName;
        RenderType overlay;
        FaceKey key;
        int[] pixels;
        int pixelWidth, pixelHeight;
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
         * Returns the cached domain when all six uv values match bit for bit, so -0.0 and 0.0
         * count as different and a repeated NaN with the same bits counts as equal. uv needs at
         * least six entries. It is copied into a private array so the caller can reuse its buffer.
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
     * Cache key for one face's mask sampling: owner, mask, the four corner uvs, an optional
     * triangle domain and a copy index, where a negative copy means none.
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

        /**
         * The hash is computed once here. copy is mixed in only when it is non-negative, so a key
         * with copy -1 hashes the same as one built through the shorter constructor.
         */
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
            // Comparing the stored hashes first rejects most unequal keys cheaply. Float.compare
            // matches Float.hashCode, so NaN equals NaN and -0.0 differs from 0.0, which keeps
            // equals and hashCode consistent.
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
         * Width runs along the corner 0 to corner 1 edge and height along the corner 0 to corner 3
         * edge, both measured on the mask grid; mask must be non-null.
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
         * Tests cell (a, b) of a width by height grid laid over the patch. For example, with width
         * 8 and a = 3, the cell spans u from 0.375 to 0.5, so du is 0.125. Cells outside the
         * domain fail. Cells fully inside it pass outright when fullInterior is set. Partly
         * covered cells must pass at every sample the domain returns, and no samples means the
         * cell fails.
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
            // The buffers come from the caller so this path does not allocate. count is the number
            // of doubles written, which is two per sample.
            int count = domain.samples(u, v, du, dv, domainBuffer,
                    polygonBuffer, edgeBuffer);
            for (int index = 0; index < count; index += 2) {
                double textureU = ModelBloodPattern.interpolate(u0, u1, u2, u3,
                        domainBuffer[index], domainBuffer[index + 1]);
                double textureV = ModelBloodPattern.interpolate(v0, v1, v2, v3,
                        domainBuffer[index], domainBuffer[index + 1]);
                // half selects the half-coverage test in place of the stainable test, and every
                // sample must pass it.
                if (half ? !mask.sampleHalfCovered(textureU, textureV)
                        : !mask.sampleStainable(textureU, textureV)) {
                    return false;
                }
            }
            return count > 0;
        }

        /**
         * Same rules as visibleLayout, but partly covered cells allocate their sample array.
         * Without a domain, or when the cell lies fully inside it, five fixed points are tested.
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
         * Non-half form: every sample must be stainable. It returns true for a cell inside the
         * domain without testing the domain's own samples.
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
        // This report reads count, faces, stains and the timers, so it must run before any of them
        // are cleared below. stains must be set whenever count is positive.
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
        // Only the first count slots are cleared. Slots beyond count were already cleared when a
        // larger frame was released. This drops references to sprites, render types and masks
        // while the slot objects stay for reuse.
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
        // These resets restore the field initializers, opacity 1 and flowNow -1, so a pooled pass
        // starts the same as a new one.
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
        // Once 32 passes are pooled on this thread, further ones are left for garbage collection.
        if (POOL.get().size() < 32) {
            POOL.get().addFirst(this);
        }
    }
}

package dev.pridaria.flow.client.scratch;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.pridaria.flow.api.HiddenParts;
import dev.pridaria.flow.client.BloodTimings;
import dev.pridaria.flow.client.CanonicalHumanoid;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.geometry.BloodPigment;
import dev.pridaria.flow.geometry.BloodStains;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodDrying;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelFaceSides;
import dev.pridaria.flow.geometry.ModelLayoutCache;
import dev.pridaria.flow.geometry.ModelSkinPatch;
import dev.pridaria.flow.geometry.ModelWounds;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import dev.pridaria.flow.mixin.CompositeRenderTypeAccessor;
import dev.pridaria.flow.mixin.CompositeStateAccessor;
import dev.pridaria.flow.mixin.TextureStateAccessor;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderStateShard;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3f;

public final class ModelBloodPass implements MultiBufferSource {

    /**
     * Layout cache key. The hash is computed once and compared first in equals as a cheap
     * rejection. faces is copied, so later changes to the caller's list do not alter the key.
     */
    private static final class LayoutKey {
        final Object bodyType;
        final List<FaceKey> faces;
        private final int hash;
        final boolean covered;
        LayoutKey(Object bodyType, List<FaceKey> faces) { this(bodyType, faces, false); }
        LayoutKey(Object bodyType, List<FaceKey> faces, boolean covered) {
            this.bodyType = bodyType;
            this.faces = List.copyOf(faces);
            this.covered = covered;
            hash = 31 * Objects.hashCode(bodyType) + this.faces.hashCode() + (covered ? 1 : 0);
        }
        @Override public int hashCode() { return hash; }
        @Override public boolean equals(Object other) {
            return this == other || other instanceof LayoutKey k
                    && hash == k.hash
                    && covered == k.covered
                    && Objects.equals(bodyType, k.bodyType)
                    && faces.equals(k.faces);
        }
    }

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

    private static final ModelBloodCache PATTERNS = new ModelBloodCache();
    private static final GrimeCache GRIMES = new GrimeCache();
    /**
     * When a layout is evicted, the blood and grime patterns derived from it are dropped with it.
     */
    private static final ModelLayoutCache<LayoutKey, ModelBloodLayout> LAYOUTS =
            ModelLayoutCache.battleWorkingSet(key -> {
                    PATTERNS.removeLayout(key);
                    GRIMES.removeLayout(key);
                });

    /**
     * The map is access-ordered, so every get moves an entry to the end and iteration runs from
     * least to most recently used.
     */
    private static final LinkedHashMap<BodyKey, TextureBody> TEXTURE_BODIES =
            new LinkedHashMap<>(16, 0.75f, true);
    private TextureBody textureBody;
    private ItemComposites.Entry itemComposite;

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

        /** Created lazily; starts set unless the body uses a direct mesh. */
        AtomicBoolean copies() {
            if (copies == null) {
                copies = new AtomicBoolean(!directMesh);
            }
            return copies;
        }
    }

    private final ArrayList<Object> uvRanges = new ArrayList<>();
    private final Map<RenderType, Capture> captures = new IdentityHashMap<>();
    private final List<Face> faces = new ArrayList<>();
    private final ModelFaceSides sides = new ModelFaceSides();
    private int count;
    private boolean textureOnly;
    private int externalMeshDepth;
    private int nativeFaces;
    private final Vector3f triangleNormal = new Vector3f();
    private final double[] triangleClip = new double[16];
    private final double[] triangleClipScratch = new double[16];
    private final double[] triangleSamples = new double[10];
    private BloodStains stains;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem;
    private Object grimeFamily;
    private MultiBufferSource buffers;
    private Entity entity;

    private EntityRenderer<Entity> renderer;
    private ResourceLocation material;
    private ResourceLocation primaryTexture;
    private ResourceLocation previewTexture;
    private long renderStarted;
    private long captureNanos;
    private long layoutNanos;
    private long bloodNanos;
    private long grimeNanos;
    private int layoutCells;
    private boolean itemQuadsMoved;
    private boolean item;
    private boolean worn;
    private boolean captureOnly;
    private float opacity = 1f;
    private float drawAlpha;
    private boolean body;
    private boolean bloodOnBody;
    private RenderNormalFrame normalFrame;

    /** Preview render types by source type, valid for the texture in previewTypesFor. */
    private static final Map<RenderType, RenderType> PREVIEW_TYPES = new IdentityHashMap<>();
    private static ResourceLocation previewTypesFor;

    /**
     * This applies only to body renders whose type uses the primary texture. The cache is keyed by
     * type identity and cleared whenever the preview texture changes. A null replacement maps the
     * type to itself.
     */
    private RenderType previewType(RenderType type) {
        if (renderer == null || !Objects.equals(texture(type), primaryTexture())) return type;
        if (!previewTexture.equals(previewTypesFor)) {
            PREVIEW_TYPES.clear();
            previewTypesFor = previewTexture;
        }
        return PREVIEW_TYPES.computeIfAbsent(type, original -> {
            RenderType replacement = CompositeBodyMaterials.replace(original, previewTexture);
            return replacement == null ? original : replacement;
        });
    }

    /**
     * Every body of the given entity is dropped and its composite textures released. Removing
     * through the iterator keeps the scan valid. player must not be null.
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

    @Override
    public VertexConsumer getBuffer(RenderType type) {
        // Previews only swap the body material.
        if (previewTexture != null) {
            return buffers.getBuffer(previewType(type));
        }
        if (itemComposite != null) return itemBuffer(type);
        resolveBody();
        prepareTextureWearable(type);
        // Flush pending captures before handing out another buffer.
        for (Capture capture : captures.values()) capture.flush();
        RenderType selected = captureOnly ? type : compositeType(type);
        // In captureOnly mode vertices go to DISCARD, so nothing is drawn but faces are still
        // collected.
        VertexConsumer target = captureOnly ? DISCARD : buffers.getBuffer(selected);
        // A composite handle exists only when compositeType substituted a different type.
        ModelCompositeTextures.Handle handle = selected == type
                ? null : textureBody.textures.get(texture(type));
        if (handle != null) {
            hold(buffers, selected, handle, true);
            target = ModelCompositeTextures.consumer(
                    buffers, target, handle, uvRanges, ModelCompositeTextures.corners(selected));
            target = RealCameraCompat.hiding(
                    target, type, ModelCompositeTextures.corners(selected));
        }
        if (textureOnly) return target;
        // Faces stop being captured once count reaches 4096, inside an external mesh scope, or
        // when there is neither blood nor grime to draw.
        if (externalMeshDepth > 0
                || (stains.isEmpty() && grime.clean()) || count >= 4096) return target;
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
            // The first texture seen becomes the material of a non-body, non-item model; later
            // textures are passed through uncaptured.
            if (material == null) material = texture;
            if (!material.equals(texture)) return target;
        }
        // The block atlas gets no alpha mask.
        ScratchAlphaCache.Mask mask = texture.equals(TextureAtlas.LOCATION_BLOCKS)
                ? null : textureMask(texture);
        Capture capture = captures.get(type);
        // One capture per render type identity. An existing capture keeps its original target
        // unless RealCameraCompat is catching.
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
        if (externalMeshDepth <= 0) {
            throw new IllegalStateException("Unbalanced mesh capture scope");
        }
        externalMeshDepth--;
    }

    /**
     * The same texture filters as getBuffer apply here, but captureOnly refuses, and the external
     * mesh depth and vertex format are not checked.
     */
    public boolean acceptsTriangles(RenderType type) {
        if ((stains.isEmpty() && grime.clean()) || count >= 4096 || captureOnly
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
        for (Capture capture : captures.values()) capture.flush();
        ResourceLocation texture = texture(type);
        if (texture == null || texture.equals(TextureAtlas.LOCATION_BLOCKS)) return;
        if (renderer == null && !item && material == null) material = texture;
        ScratchAlphaCache.Mask mask = textureMask(texture);
        addTriangle(type, Objects.requireNonNull(owner), xyz, uv, nx, ny, nz, alpha,
                mask, texture, false, null);
    }

    /** Per-render-type state shared by a run of skin patches. */
    public static final class SkinPatches {
        private final RenderType type;
        private final ResourceLocation texture;
        private final boolean atlas;
        private ScratchAlphaCache.Mask mask;
        private boolean flushed;

        private SkinPatches(RenderType type, ResourceLocation texture) {
            this.type = type;
            this.texture = texture;
            this.atlas = texture.equals(TextureAtlas.LOCATION_BLOCKS);
        }
    }

    public SkinPatches skinPatches(RenderType type) {
        return acceptsTriangles(type) ? new SkinPatches(type, texture(type)) : null;
    }

    public boolean acceptsPatch() {
        return count < 4096;
    }

    /**
     * Captures one skin patch raised by {@code lift}: mode 1 is a triangle,
     * modes 2 and 3 are quads.
     */
    public void captureSkinPatch(SkinPatches patches, Object owner, float[] xyz, float[] uv,
            float[] normals, int mode, int alpha, double lift) {
        // mode must be 1 to 3 and lift finite and positive. Otherwise the patch is dropped
        // silently.
        if (count >= 4096 || mode < 1 || mode > 3 || !Double.isFinite(lift) || lift <= 0.d) return;
        int vertices = mode == 1 ? 3 : 4;
        // Patches with alpha below 128 or short arrays are dropped. Only the first vertices
        // entries of each array are validated.
        if (xyz.length < vertices * 3 || uv.length < vertices * 2
                || normals.length < vertices * 3 || alpha < 128) return;
        for (int i = 0; i < vertices * 3; i++) {
            if (!Float.isFinite(xyz[i]) || !Float.isFinite(normals[i])) return;
        }
        for (int i = 0; i < vertices * 2; i++) if (!Float.isFinite(uv[i])) return;
        // The flush runs once per run, on the first patch that passes validation. Rejected patches
        // never flush.
        if (!patches.flushed) {
            patches.flushed = true;
            for (Capture capture : captures.values()) capture.flush();
        }
        // Block atlas patches still trigger the flush above but are never captured.
        if (patches.atlas) return;
        RenderType type = patches.type;
        ResourceLocation texture = patches.texture;
        if (renderer == null && !item && material == null) material = texture;
        ScratchAlphaCache.Mask mask = patches.mask;
        if (mask == null) patches.mask = mask = textureMask(texture);
        if (mask == null || !mask.stainable()) return;

        // The normals are summed, not averaged. For a triangle the unnormalized sum is passed on
        // as is.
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
            // The length is summed in double so that large components do not lose precision before
            // the square root.
            float length = (float) Math.sqrt((double) lineNx * lineNx + (double) lineNy * lineNy
                    + (double) lineNz * lineNz);
            // Each vertex normal is tried in turn until one has length of at least 1e-6.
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
            // A degenerate quad adds no face, so count stays at before and the method returns at
            // the check below.
            if (!Float.isFinite(length) || length < 1e-06) return;
            // Face objects are reused across passes and the list only grows, so every field read
            // later must be overwritten here rather than left from a previous pass.
            if (faces.size() <= count) faces.add(new Face());
            Face face = faces.get(count);
            // A quad always fills all 12 floats, and the length check above guarantees them.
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
            face.key = face.remember(Objects.requireNonNull(owner), mask,
                    uv[0], uv[1], uv[2], uv[3], uv[4], uv[5], uv[6], uv[7], null);
            face.material = texture;
            face.materialName = materialName(texture);
            face.skin = renderer != null && texture.equals(primaryTexture());
            face.animationMask = null;
            beneath(face, null, mask);
            // Item faces are registered so two-sidedness can be decided in finish.
            if (item) sides.add(count, face.xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
            // count advances only here on the quad path; the triangle path advances it inside
            // addTriangle. The check below relies on count being unchanged when nothing was added.
            count++;
        }
        if (count == before) return;
        // The skin fields go on the first face added by this call, at index before, for triangles
        // and quads alike.
        Face face = faces.get(before);
        face.skinMode = mode;
        face.affine = false;
        face.lift = lift;
        nativeFaces++;
        if (face.nativeXYZ == null) {
            face.nativeXYZ = new float[12];
            face.nativeNormals = new float[12];
        }
        // Only the first vertices * 3 entries are written. For a triangle, the last three floats
        // of nativeXYZ and nativeNormals keep whatever an earlier use of this recycled Face left
        // there.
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
        // A patch whose vertex normals do not all point the same way is treated as curved.
        face.skinCurved = !ModelSkinPatch.constantDirection(face.nativeNormals, vertices);
    }

    /**
     * Any runtime failure while reading the texture yields null instead of propagating.
     */
    public static ResourceLocation textureOf(RenderType type) {
        try { return texture(type); } catch (RuntimeException unknown) { return null; }
    }

    /**
     * Only composite render types carry a texture; other types and an empty texture state give
     * null.
     */
    private static ResourceLocation texture(RenderType type) {
        if (type instanceof CompositeRenderTypeAccessor composite) {
            RenderStateShard.EmptyTextureStateShard state =
                    ((CompositeStateAccessor) (Object) composite.bloodmarks$state()).bloodmarks$textureState();
            return ((TextureStateAccessor) state).bloodmarks$texture().orElse(null);
        }
        return null;
    }

    public void finish() {
        // Previews only swap the material in getBuffer.
        if (previewTexture != null) return;
        resolveBody();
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
        if (itemQuadsMoved && !ItemComposites.served && itemComposite != null) itemComposite.unmovable = true;
        if (count == 0) return;
        // Two-sidedness can only be decided once every face of the pass is known.
        for (int i = 0; i < count; i++) faces.get(i).twoSided = sides.needsBack(i);
        // Live entities and worn models take the prepared path. Only capture-only or entity-less
        // models build a layout here.
        if (!captureOnly && (entity != null || worn)) {
            finishPrepared();
            return;
        }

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
                // Proofs are shared per mask identity, but only within this one layout build.
                boolean fullyEligible = family.finiteUv()
                        && proofs.computeIfAbsent(
                                family.mask(), ScratchAlphaCache.Mask.LayoutProof::new)
                                .fullyEligibleQuad(
                                        family.u0(), family.v0(), family.u1(), family.v1(),
                                        family.u2(), family.v2(), family.u3(), family.v3(),
                                        width, height, areaScratch);
                // A face with no domain that is fully eligible is laid out densely. Any other face
                // tests visibility texel by texel.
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
            // The byte estimate is the layout's retained bytes plus 64 plus 112 per face. For
            // example, 100 faces add 64 + 11200 = 11264 bytes on top of the layout. The optional
            // part is 48 bytes per layout cell.
            long bytes = layout.retainedBytes() + 64L + 112L * families.size();
            // Texels are handed over only when the put succeeds and transfer is set.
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
        PoseSurface pose = new PoseSurface(finishedLayout);
        boolean unstableGeometry = false;
        // Any face with an owner marks the geometry as unstable.
        for (int i = 0; i < count; i++) if (faces.get(i).key.owner() != null) unstableGeometry = true;
        if (itemPicture() && drawPicture(finishedLayout)) return;
        CanonicalHumanoid canonical = bloodOnBody ? canonicalSkin() : null;
        BloodStains stainsToHide = stains;
        int hidden = hiddenMask();
        // Hidden parts are left out of the stains until the pass ends.
        if (hidden != 0) stains = stains.withoutHidden(hidden);
        HiddenParts.enter(hidden);
        ModelBloodMesh.Pattern pattern;
        try {
        pattern = canonical == null || stains.isEmpty()
                ? null : skinBlood(layout, canonical);
        if (pattern == null) pattern = bloodPattern(layout, pose, unstableGeometry);
        // Drying is applied with a time of 0.
        pattern = ModelBloodDrying.dried(pattern, 0L);
        long baselined = System.nanoTime();
        bloodNanos = baselined - finishStarted;

        finishStarted = baselined;
        // Blood uses the pigment render alpha; grime below switches to the plain opacity.
        drawAlpha = BloodPigment.renderAlpha(opacity);
        if (!grime.clean() && (grimeOnItem || body)) {
            CanonicalHumanoid canonicalGrime = grimeOnItem ? null : canonicalSkin();
            // The supplier is memoized, so canonicalSurface runs at most once, and only if the
            // grime cache asks for it. The same instance is passed as both surface arguments.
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
                // Returning here skips the separate draw of the blood pattern. The grime pattern
                // was built with that pattern as an input.
                draw(dirt.merged(), 1.);
                return;
            }
        }
        // captureOnly draws the raw pixels; a normal pass draws the merged pattern.
        if (pattern != null) draw(captureOnly ? pattern.pixels() : pattern.merged(), 1.);
        } finally {
            HiddenParts.exit();
            stains = stainsToHide;
        }
        } finally {
            // This also runs on every early return above, including count == 0, the picture path
            // and finishPrepared.
            idle();
            BloodTimings.stop(BloodTimings.Work.MODEL_FINISH, bloodProfile);
        }
    }

}

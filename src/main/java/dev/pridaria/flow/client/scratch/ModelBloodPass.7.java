package dev.pridaria.flow.client.scratch;
import dev.pridaria.flow.client.CanonicalHumanoid;
import dev.pridaria.flow.client.CanonicalSkin;
import dev.pridaria.flow.client.ItemTexels;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.ItemPicture;
import dev.pridaria.flow.geometry.ItemSurface;
import dev.pridaria.flow.geometry.ModelBloodCache;
import dev.pridaria.flow.geometry.ModelBloodLayout;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelBloodSurface;
import dev.pridaria.flow.geometry.ModelPoseRevision;
import dev.pridaria.flow.geometry.ModelPreparationKernel;
import dev.pridaria.flow.geometry.ModelSkinFaces;
import dev.pridaria.flow.geometry.ModelSurfaceStencil;
import dev.pridaria.flow.geometry.ModelTextureBake;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.SkinBlood;
import dev.pridaria.flow.geometry.WornGrime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

/**
 * Collects faces for the model-blood pass; the methods below read the live faces list and
 * per-render fields, while DetachedPose holds its own copy of the face data.
 */
public final class ModelBloodPass implements MultiBufferSource {
    /**
     * Keys per-body state by entity, renderer and an optional view; renderer and view are compared
     * with equals, so two renderer objects that are equal share a key.
     */
    private record BodyKey(UUID entity, Object renderer, Object view) {
        /**
         * Leaves view null, so this key matches only other view-less keys for the same entity and
         * renderer.
         */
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
            // Null parts hash as 0, which keeps hashCode consistent with the null-tolerant equals
            // above.
            return ((entity == null ? 0 : entity.hashCode()) * 31 + (renderer == null ? 0 : renderer.hashCode())) * 31
                    + (view == null ? 0 : view.hashCode());
        }
    }

    private final List<Face> faces = new ArrayList<>();
    private int count;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem;
    private EquipmentSlot wornSlot;
    private Entity entity;
    private EntityRenderer<Entity> renderer;
    private ResourceLocation material;
    private boolean item;
    private boolean worn;
    private float opacity = 1f;
    private boolean body;
    private BodyRenderFrame bodyFrame;

    /**
     * Copies the face data out of the pass when it is built, so later changes to the pass's faces
     * cannot alter this pose.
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
        /**
         * Covers only the face data. The memory estimate passed in input() is computed separately.
         */
        private long retainedBytes;
        boolean itemPicture;
        AtomicBoolean copies;

        ModelPoseRevision poseRevision() {
            // Only whether the grime is clean goes into the revision, so changes between two dirty
            // grime values do not give a new pose revision.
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

        /**
         * Per-face arrays are indexed by face number, and normals are packed three floats per
         * face. When baking, key.layout.faces must hold at least count faces.
         */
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
            // Faces that share a mask object share one full-pixel array, so each mask is expanded
            // once per pose.
            var sources = new IdentityHashMap<ScratchAlphaCache.Mask, int[]>();
            for (int i = 0; i < count; i++) {
                var face = source.get(i);
                vertices[i] = face.xyz.clone();
                // For skinMode 0 the native vertices are the same array as vertices, not a second
                // copy.
                nativeVertices[i] = face.skinMode == 0 ? vertices[i] : face.nativeXYZ.clone();
                normals[i * 3] = face.nx;
                normals[i * 3 + 1] = face.ny;
                normals[i * 3 + 2] = face.nz;
                skinModes[i] = face.skinMode;
                skin[i] = face.skin;
                skinFaces[i] = face.skin;
                materials[i] = face.material;
                materialNames[i] = face.materialName;
                // Uses the same armour-path test as armourTexture; keep the two in step.
                armourFaces[i] = face.materialName != null && face.materialName.contains(":textures/models/armor/");
                if (bakeTextures)
                    basePixels[i] = sources.computeIfAbsent(key.layout.faces.get(i).mask,
                            ScratchAlphaCache::fullPixels);
            }
        }

        ModelPreparationKernel.Input input() {
            return input(revision);
        }

        ModelPreparationKernel.Input input(PreparationRevision revision) {
            // Estimates the retained size as 64 bytes plus 112 per face, so 10 faces give 1184.
            // Optional hooks are null when their feature is off.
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

        /**
         * Returns null when the layout has no masks. Any face with copy() >= 0 raises the copy
         * count from 1 to 3.
         */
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

        /**
         * Only the first skin face's mask is used. Returns null when no face is skin.
         */
        private ModelBloodMesh.Pattern skinBlood(SkinBlood skins,
                ModelBloodLayout cells) {
            ScratchAlphaCache.Mask mask = null;
            for (int i = 0; i < skinFaces.length && mask == null; i++)
                if (skinFaces[i]) mask = key.layout.faces.get(i).mask();
            if (mask == null) return null;
            var skin = CanonicalSkin.of(skinMap, mask);
            // For body keys the family is the entity UUID, so every renderer and view of the same
            // entity falls in one blood family.
            Object family = key.blood instanceof BodyKey body ? body.entity() : key.blood;
            return skins.pattern(skin, revision.blood, family, cells,
                    skinTexels(cells, key.layout.faces::get, i -> skinFaces[i],
                            skin.textureWidth(), skin.textureHeight()));
        }

        private ItemSurface itemSurface(List<ModelBloodPattern.Cell> cells) {
            // Worn placement is only present for worn armour. Without it the item surface is built
            // with no placed surface and no range.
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
         * Layout proofs are cached per mask identity, so faces that share a mask are proven once.
         * The sample and polygon buffers are allocated once per call and shared by every face's
         * visibility callback.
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
                // A face gets the dense path only when it has no triangle domain and its whole
                // quad is proven eligible. Otherwise it gets per-cell visibility.
                if (face.domain == null && eligible) added.addDenseFace(i, w, h);
                else added.addFace(i, w, h, (u, v) -> face.visibleLayout(u, v, w, h,
                        eligible, samples, polygon, scratch, covered));
            }
            return added.build();
        }

        /**
         * Anchor choice, in order: a face with an owner anchors to it, with a null material for
         * skin faces. An unowned skin face takes the next slot from ModelSkinFaces, so face order
         * matters. Any other face anchors to itself.
         */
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
         * Samples each cell at its centre. A cell at u 0 of width 4 gives s = 0.125.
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
                // Skin faces all use texture 0. Other faces use the mask's identity hash with the
                // low bit set, which is odd and never 0, so it cannot collide with skin.
                int texture = skin[cell.face()] ? 0 : System.identityHashCode(face.mask) | 1;
                var texel = new ModelBloodCache.Texel(texture,
                        (int) Math.floor(u * face.mask.gridWidth()),
                        (int) Math.floor(v * face.mask.gridHeight()), 0);
                // Repeated texels are numbered by how often they have been seen, 0 for the first,
                // then 1, 2 and so on. This makes every entry in the result distinct.
                int before = seen.merge(texel, 1, Integer::sum) - 1;
                result[i] = before == 0 ? texel : new ModelBloodCache.Texel(
                        texture, texel.x(), texel.y(), before);
            }
            return result;
        }

        /**
         * Returns null unless baking is on and the face has both a material name and base pixels.
         */
        @Override
        public ModelTextureBake.Face textureFace(int face) {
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
            // Degeneracy is judged on the native vertices, not the posed ones.
            return !ModelTextureBake.hasArea(nativeVertices[face]);
        }

        @Override
        public int faceCount() {
            return materialNames.length;
        }

        /**
         * True only when baking and a copies flag has been attached and set.
         */
        @Override
        public boolean copies() {
            return bakeTextures && copies != null && copies.get();
        }

        /**
         * Skips faces whose material is not selected and faces with no area. Fails on the first
         * remaining face whose UVs are not bounded.
         */
        @Override
        public boolean textureMappingsSafe(Set<String> selected) {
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

        @Override
        public int skinMode(int face) { return skinModes[face]; }

        /**
         * Returns the same value as skinMode.
         */
        @Override
        public int mode(int face) { return skinModes[face]; }

        @Override
        public ModelTriangleDomain domain(int face) { return key.layout.faces.get(face).domain; }
    }

    /**
     * Live-list counterpart of DetachedPose.texels, using the same centre sampling, texture ids
     * and duplicate numbering.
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
     * Live-list counterpart of DetachedPose.anchors, with the same precedence.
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
     * A canonical skin map exists only for an unworn, non-item body render of a Player whose
     * renderer's model is a PlayerModel. Otherwise this returns null.
     */
    private CanonicalHumanoid canonicalSkin() {
        if (!body || worn || item || !(entity instanceof Player) ||
                !((Object) renderer instanceof LivingEntityRenderer<?, ?> living) ||
                !((Object) living.getModel() instanceof PlayerModel<?> model)) return null;
        return CanonicalHumanoid.of(model);
    }

    /**
     * Width and height are compared by bit pattern, as Double.equals does, so NaN equals NaN and
     * 0.0 differs from -0.0. hashCode folds the bits the way Double.hashCode does.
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
     * Applies only to grime carried onto worn armour on a living body with a render frame. Every
     * other case returns null.
     */
    private WornPlacement wornPlacement() {
        if (!grimeOnItem || !worn || item || !body || bodyFrame == null || wornSlot == null
                || !wornSlot.isArmor() || !(entity instanceof LivingEntity living)) return null;
        boolean horse = wornSlot == EquipmentSlot.BODY;
        // Coverage bits go 0b1000 for head, 0b100 for chest and 0b10 for legs, with 0b1 for any
        // other armour slot. The horse body slot covers all four.
        int coverage = horse ? 0b1111 : switch (wornSlot) {
            case HEAD -> 0b1000;
            case CHEST -> 0b100;
            case LEGS -> 0b10;
            default -> 0b1;
        };
        var drawer = Minecraft.getInstance().getEntityRenderDispatcher().getRenderer(living);
        // Only non-horse entities whose renderer draws a HumanoidModel use the canonical armour
        // map. The map uses its leg variant for the LEGS slot.
        boolean humanoid = !horse && (Object) drawer instanceof LivingEntityRenderer<?, ?> renders
                && (Object) renders.getModel() instanceof HumanoidModel<?>;
        return humanoid ? new WornPlacement(CanonicalHumanoid.armour(wornSlot == EquipmentSlot.LEGS),
                WornGrime.wetRange(coverage),
                CanonicalHumanoid.standingWidth(), CanonicalHumanoid.standingHeight())
                : new WornPlacement(null, WornGrime.wetRange(coverage),
                Math.max(0.1, living.getBbWidth()), Math.max(0.1, living.getBbHeight()));
    }

    /**
     * A null texture is never armour.
     */
    static boolean armourTexture(String texture) {
        return texture != null && texture.contains(":textures/models/armor/");
    }

    /**
     * Reads face data straight from the live list at call time, so the faces must not change until
     * the returned surface is done with them.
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

}

package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.blaze3d.vertex.VertexFormat;
import dev.pridaria.flow.client.ItemQuads;
import dev.pridaria.flow.client.RealCameraCompat;
import dev.pridaria.flow.client.SodiumSprites;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelFaceSides;
import dev.pridaria.flow.geometry.ModelTexels;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.Opacity;
import dev.pridaria.flow.geometry.RenderNormalFrame;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;
import org.joml.Vector3f;

public final class ModelBloodPass implements MultiBufferSource {
    private static final int MAX_FACES = 4096;
    private static final double DEGENERATE_NORMAL = 1e-06;
    // Sprite of the quad currently being emitted on this thread, if any.
    private static final ThreadLocal<TextureAtlasSprite> QUAD_SPRITE = new ThreadLocal<>();

    private final ArrayList<Object> uvRanges = new ArrayList<>();

    /**
     * Identifies one polygon of a cube by the cube (compared with equals) and that polygon's
     * ordinal within it.
     */
    private record PartFace(Object cube, int polygon) {
        @Override
        public boolean equals(final Object other) {
            return other instanceof PartFace face
                    && (this.cube == face.cube || this.cube != null && this.cube.equals(face.cube))
                    && this.polygon == face.polygon;
        }

        @Override
        public int hashCode() {
            return (this.cube == null ? 0 : this.cube.hashCode()) * 31 + this.polygon;
        }
    }

    /**
     * Per-cube counter: each primitive captured while this context is set takes the next polygon
     * ordinal.
     */
    private static final class CubeContext {
        final Object cube;
        int polygon;

        CubeContext(final Object cube) {
            this.cube = cube;
        }
    }

    /**
     * Identifies a loose triangle by texture and emission ordinal when no cube context is set.
     */
    private record TriangleFace(ResourceLocation material, int primitive) {
        @Override
        public boolean equals(final Object other) {
            return other instanceof TriangleFace face && (this.material == face.material || this.material != null
                    && this.material.equals(face.material)) && this.primitive == face.primitive;
        }

        @Override
        public int hashCode() {
            return (this.material == null ? 0 : this.material.hashCode()) * 31 + this.primitive;
        }
    }

    private final List<Face> faces = new ArrayList<>();
    private final ModelFaceSides sides = new ModelFaceSides();
    private int count;
    private int light;
    private final Vector3f triangleNormal = new Vector3f();
    private MultiBufferSource buffers;
    private EntityRenderer<Entity> renderer;
    private ResourceLocation material;
    private ResourceLocation primaryTexture;
    private boolean item;
    private boolean captureOnly;
    private RenderNormalFrame normalFrame;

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
        // Faces past MAX_FACES, or with an alpha under 128, are dropped without error.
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

        // Face objects are pooled and reused across passes, so every field read later must be
        // overwritten below.
        if (this.faces.size() <= this.count) {
            this.faces.add(new Face());
        }
        final Face face = this.faces.get(this.count);
        final ModelTriangleDomain domain = face.triangle(uv);
        // A null domain means the triangle's UVs give no usable area, so no face is written.
        if (domain == null) {
            return;
        }
        // Fall back to the geometric normal when the supplied one is degenerate.
        float vectorLength = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
        if (!Float.isFinite(vectorLength) || vectorLength < DEGENERATE_NORMAL) {
            // Geometric normal is (v1 - v0) x (v2 - v0), so winding sets its sign. Example:
            // (0,0,0), (1,0,0), (0,1,0) gives (0,0,1).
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
        // Writes the triangle's bounds into the 12-float quad slot, which is checked again because
        // the result may be non-finite.
        domain.writeBounds(xyz, face.xyz);
        for (final float value : face.xyz) {
            if (!Float.isFinite(value)) {
                return;
            }
        }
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
        // UV corners go in quad order (u0,v0), (u1,v0), (u1,v1), (u0,v1) so triangles share the
        // quad key layout.
        face.key = face.remember(owner, mask, domain.u0(), domain.v0(), domain.u1(), domain.v0(),
                domain.u1(), domain.v1(), domain.u0(), domain.v1(), domain);
        face.material = textureName;
        face.materialName = this.materialName(textureName);
        // Skin only when a renderer is set and the texture is the primary one, not taken from a
        // sprite.
        face.skin = this.renderer != null && !explicitTexture && textureName.equals(this.primaryTexture());
        face.animationMask = sprite == null ? null : this.spriteFrame(sprite);
        // 16777215 is 0xFFFFFF, so triangle faces are always untinted.
        face.tint = 16777215;
        this.beneath(face, sprite, mask);
        face.lift = ModelBloodPattern.lift(face.xyz, face.key.width(), face.key.height());
        if (this.item) {
            this.sides.add(this.count, face.xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
        }
        // The count moves only after every check passes, so a rejected triangle leaves its pooled
        // slot for the next one.
        this.count++;
    }

    private final class Capture implements VertexConsumer {
        private VertexConsumer target;
        private final RenderType type;
        private final ScratchAlphaCache.Mask defaultMask;
        private final ResourceLocation texture;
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
         * Fetches the native buffer for the output type before reopening it against the composite
         * slot and the shared uvRanges.
         */
        private VertexConsumer composite() {
            final VertexConsumer nativeConsumer = buffers.getBuffer(this.output);
            ModelBloodPass.hold(buffers, this.output, this.slot, false);
            return ModelCompositeTextures.reopen(buffers, nativeConsumer, this.slot, uvRanges,
                    ModelCompositeTextures.corners(this.type));
        }

        // Shared by both vertex overloads: flushes a completed primitive and starts the next one.
        private void captureVertex(final float x, final float y, final float z) {
            // TRIANGLES collects 3 vertices per primitive and every other mode collects 4.
            final int capacity = this.type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4;
            // A full primitive is flushed only when the next vertex arrives, so the last one stays
            // pending until flush is called.
            if (this.vertices == capacity) {
                this.flush();
            }
            if (this.vertices == 0) {
                // The target is chosen once per primitive, before any vertex of it is forwarded.
                this.target = captureOnly ? DISCARD : this.slot != null
                        ? this.composite()
                        : RealCameraCompat.catching() ? this.target : buffers.getBuffer(this.output);
                this.minAlpha = 255;
                // Loose quads get a null owner; loose triangles and cube polygons take the next
                // ordinal.
                this.faceOwner = this.cube == null
                        ? capacity == 3 ? new TriangleFace(this.texture, this.primitive++) : null
                        : new PartFace(this.cube.cube, this.cube.polygon++);
                this.sprite = QUAD_SPRITE.get();
                this.copy = ItemQuads.copy();
                // Look up the sprite's mask only when the sprite changes.
                if (this.sprite != null && this.sprite != this.namedSprite) {
                    this.namedMask = ScratchAlphaCache.sprite(this.sprite);
                    this.namedSprite = this.sprite;
                }
                this.mask = this.sprite == null ? this.defaultMask : this.namedMask;
                if (this.sprite != null && !captureOnly) {
                    SodiumSprites.active(this.sprite);
                }
            }
            // Index of this vertex's xyz: the third vertex (vertices becomes 3) writes offsets 6
            // to 8.
            final int offset = this.vertices++ * 3;
            this.xyz[offset] = x;
            this.xyz[offset + 1] = y;
            this.xyz[offset + 2] = z;
        }

        @Override
        public VertexConsumer addVertex(final float x, final float y, final float z) {
            this.captureVertex(x, y, z);
            // Forward after capturing, because the first vertex of a primitive may switch the
            // target.
            this.target.addVertex(x, y, z);
            return this;
        }

        @Override
        public void addVertex(final float x, final float y, final float z, final int color, final float u,
                               final float v, final int overlay, final int packedLight, final float nx, final float ny,
                               final float nz) {
            this.captureVertex(x, y, z);
            // Keeps the lowest alpha of the primitive; color is packed with alpha in its top byte.
            this.minAlpha = Math.min(this.minAlpha, color >>> 24);
            if (this.vertices == 1) {
                // Tint comes from the first vertex only.
                this.tint = color & 0xffffff;
            }
            // Parses as (vertices - 1) << 1 because of precedence: the third vertex writes uv[4]
            // and uv[5].
            final int offset = this.vertices - 1 << 1;
            // With a sprite, UVs are stored relative to the sprite's U0..U1 and V0..V1 span
            // instead of as atlas coordinates.
            this.uv[offset] = this.sprite == null ? u : ModelTexels.local(u, this.sprite.getU0(), this.sprite.getU1());
            this.uv[offset + 1] = this.sprite == null ? v : ModelTexels.local(v, this.sprite.getV0(), this.sprite.getV1());
            // The normal of the last vertex stands for the whole primitive.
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
            // Clamped to 0 so a call before any vertex writes the first slot instead of a negative
            // index.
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

        void flush() {
            final int capacity = this.type.mode() == VertexFormat.Mode.TRIANGLES ? 3 : 4;
            // Only a complete primitive is processed; a partial one stays buffered.
            if (this.vertices != capacity) {
                return;
            }
            // Reset before the checks so a rejected primitive doesn't block the next.
            this.vertices = 0;
            if (capacity == 3) {
                addTriangle(this.type, this.faceOwner, xyz, uv, nx, ny, nz, minAlpha, mask,
                        this.sprite == null ? this.texture : this.sprite.contents().name(),
                        this.sprite != null, this.sprite);
                return;
            }
            // The quad path repeats the triangle path's limits: face cap, mask present, minimum
            // alpha 128 and a stainable mask.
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
            // Count is taken here, so no early return may follow or a half-filled face would be
            // kept.
            final Face face = faces.get(count++);
            face.skinMode = 0;
            face.skinCurved = false;
            System.arraycopy(xyz, 0, face.xyz, 0, 12);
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
                // Count was already advanced, so this face's index is count - 1.
                sides.add(count - 1, xyz, face.nx, face.ny, face.nz, ScratchRenderType.noCull(type));
            }
            // Capture-only faces choose placed or placed-cutout by whether the mask is fully
            // opaque at threshold 128.
            face.overlay = captureOnly
                    ? Opacity.allOpaque(mask.alpha(), 128)
                    ? ScratchRenderType.PLACED : ScratchRenderType.PLACED_CUTOUT
                            : ScratchRenderType.forMaterial(type);
            face.copy = copy;
            // Quads pass their four captured UV pairs directly and no triangle domain.
            face.key = face.remember(faceOwner, mask, uv[0], uv[1], uv[2], uv[3], uv[4], uv[5],
                    uv[6], uv[7], null);
            face.material = this.sprite == null ? this.texture : this.sprite.contents().name();
            face.atlasSprite = this.sprite;
            face.sourceType = type;
            face.materialName = materialName(face.material);
            face.skin = renderer != null && sprite == null && texture.equals(primaryTexture());
            face.animationMask = sprite == null ? null : spriteFrame(sprite);
            face.tint = tint;
            beneath(face, this.sprite, mask);
            face.lift = ModelBloodPattern.lift(xyz, face.key.width(), face.key.height());
        }
    }

}

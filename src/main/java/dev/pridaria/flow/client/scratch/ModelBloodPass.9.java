package dev.pridaria.flow.client.scratch;

import com.mojang.blaze3d.vertex.VertexConsumer;
import dev.pridaria.flow.client.NeoVertexWrites;
import dev.pridaria.flow.client.ShaderPacks;
import dev.pridaria.flow.geometry.BodyRenderFrame;
import dev.pridaria.flow.geometry.Grime;
import dev.pridaria.flow.geometry.GrimeCache;
import dev.pridaria.flow.geometry.ModelBloodMesh;
import dev.pridaria.flow.geometry.ModelBloodPattern;
import dev.pridaria.flow.geometry.ModelBloodSurface;
import dev.pridaria.flow.geometry.ModelPigmentTiles;
import dev.pridaria.flow.geometry.ModelSkinPatch;
import dev.pridaria.flow.geometry.ModelTriangleDomain;
import dev.pridaria.flow.geometry.ModelWounds;
import dev.pridaria.flow.geometry.PlacedBloodFlow;
import dev.pridaria.flow.geometry.StainMix;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

/**
 * The scratch arrays and the current-surface fields are reused across calls, so calls on one
 * instance must not overlap.
 */
public final class ModelBloodPass implements MultiBufferSource {
    /**
     * Static, so all passes share one grime cache.
     */
    private static final GrimeCache GRIMES = new GrimeCache();

    private final List<Face> faces = new ArrayList<>();
    private int count;
    private int light;
    private int nativeFaces;
    private final double[] triangleClip = new double[16];
    private final double[] triangleClipScratch = new double[16];
    private final double[] surfacePoseSample = new double[6];
    private Face surfaceFace;
    private ModelPigmentTiles.Tile surfaceTile;
    private ModelSurfaceAtlas.Entry surfaceEntry;
    private VertexConsumer surfaceTarget;
    private double surfaceShare;
    private Grime grime = Grime.CLEAN;
    private boolean grimeOnItem;
    private Object grimeFamily;
    private MultiBufferSource buffers;
    private Entity entity;
    private long drawNanos;
    private long emittedVertices, mergedRectangles, expandedTexels;
    private boolean captureOnly;
    private float drawAlpha;
    private double placedFlow;
    private BodyRenderFrame bodyFrame;

    private TextureAtlasSprite pixelSprite;
    private TextureAtlasSprite framedSprite;
    private int[] pixelSpritePixels;
    private ScratchAlphaCache.Mask framedMask;
    private ResourceLocation namedMaterial;
    private String namedMaterialName;

    /**
     * Reads the face, tile, entry, target and share from fields that the caller must set first.
     * Skinned faces take both position and normal from the pose sample.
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
        // The face's u,v is scaled into the tile grid, then mapped through the atlas entry. Colour
        // is always white.
        NeoVertexWrites.vertex(surfaceTarget,
                (float) (x + nx * lift), (float) (y + ny * lift), (float) (z + nz * lift),
                1.0F, 1.0F, 1.0F, 1.0F,
                surfaceEntry.u(u * tile.gridWidth() - tile.originU()),
                surfaceEntry.v(v * tile.gridHeight() - tile.originV()),
                OverlayTexture.NO_OVERLAY, light,
                (float) nx, (float) ny, (float) nz);
    }

    private void drawOriginal(List<ModelBloodMesh.Quad> painted, double liftShare) {
        if (painted.isEmpty()) return;
        mergedRectangles += painted.size();
        long started = System.nanoTime();
        VertexConsumer target = null;
        RenderType target_type = null;
        for (ModelBloodMesh.Quad pixel : painted) {
            ModelBloodPattern.Cell cell = pixel.cell();
            Face face = faces.get(cell.face());
            // Render types are compared by reference, so the buffer is fetched again only when
            // consecutive quads change overlay.
            if (target_type != face.overlay) {
                target_type = face.overlay;
                target = buffers.getBuffer(target_type);
            }
            // Cell coordinates become the face's 0..1 range. Example: u 3 of width 16 gives
            // 0.1875.
            double u = (double) cell.u() / cell.width();
            double v = (double) cell.v() / cell.height();
            double du = (double) pixel.spanU() / cell.width();
            double dv = (double) pixel.spanV() / cell.height();
            if (captureOnly) {
                // In capture mode the cell is shifted by the placed flow. Only positions that the
                // key reports as visible are allowed.
                var flow = PlacedBloodFlow.offset(face.xyz, cell, placedFlow,
                        (fu, fv) -> face.key.visible(fu, fv, cell.width(), cell.height()));
                u += flow.u();
                v += flow.v();
            }
            // A non-affine face bends under bilinear mapping, so merged spans are split into
            // single texels. An animation mask also forces the split so that every texel can be
            // tested on its own.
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
            // Spans stay whole only on affine or skinned faces that are not curved. Otherwise a
            // rectangle larger than one texel is split into single texels so that the placement
            // can follow the surface.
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

    private final class PoseSurface implements Supplier<ModelWounds.Surface> {
        private final List<ModelBloodPattern.Cell> layout;
        private ModelWounds.Surface captured;

        PoseSurface(List<ModelBloodPattern.Cell> layout) {
            this.layout = layout;
        }

        @Override
        public ModelWounds.Surface get() {
            // The surface is captured once, on the first get, and reused after that. A null result
            // is recomputed on the next call.
            if (captured == null) captured = surface(layout);
            return captured;
        }
    }

    private ModelWounds.Surface surface(List<ModelBloodPattern.Cell> cells) {
        // Bounding box sizes are floored at 0.1, so an entity with zero size still gives non-zero
        // dimensions.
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

    private void surfacePolygon(VertexConsumer target, Face face, double u, double v,
            double du, double dv, int color, int strength, double liftShare) {
        // Unskinned faces use the flat path, which handles two-sided faces by itself.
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
        if (face.skinMode == 1) {
            skinPolygon(target, face, face.key.domain(), -1, u, v, du, dv,
                    color, strength, liftShare);
            return;
        }
        // Other skin modes are drawn as two halves, each clipped to its own domain.
        for (int half = 0; half < 2; half++) {
            skinPolygon(target, face, ModelSkinPatch.half(face.skinMode, half), half,
                    u, v, du, dv, color, strength, liftShare);
        }
    }

    /**
     * Clears pixels first so that a face never keeps an array from an earlier call. A sprite wins
     * over a mask. Nothing is read in capture mode or without an active shader pack.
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
        // The long product avoids int overflow. A short array is dropped here, so texelBeneath
        // never indexes past its end.
        if (face.pixels != null && face.pixels.length < (long) face.pixelWidth * face.pixelHeight) {
            face.pixels = null;
        }
    }

    /**
     * A one-entry cache keyed by identity. Only a different sprite instance triggers a new fetch.
     * The same applies to spriteFrame and materialName.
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
     * Draws only the quads whose face has texels beneath, each blended over that texel. It returns
     * the input list unchanged when no face had texels. Otherwise it returns the quads still left
     * to draw, or an empty list.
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
                    // Sized for the worst case, where every remaining quad lands here.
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
                // Example: saved 0.5 and strength 200 give round(100) / 255, about 0.39.
                float alpha = Math.round(saved * pixel.strength()) / 255.0F;
                // The pass alpha and strength are already folded into the mixed colour, so each
                // texel goes out at full alpha (strength 255 with drawAlpha 1). The finally block
                // restores drawAlpha even if a write throws.
                drawAlpha = 1.0F;
                for (int y = 0; y < pixel.spanV(); y++) {
                    for (int x = 0; x < pixel.spanU(); x++) {
                        int a = cell.u() + x, b = cell.v() + y;
                        if (face.animationMask != null
                                && !face.key.visible(face.animationMask, a, b, width, height)) continue;
                        int below = texelBeneath(face, (a + 0.5) / width, (b + 0.5) / height);
                        // The unsigned shift reads the alpha byte. Texels that are fully
                        // transparent beneath, or not finite, are skipped and add nothing.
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
        // When nothing was mixed, the time is not charged, because the caller will draw these
        // quads another way.
        if (!mixedAny) return painted;
        drawNanos += System.nanoTime() - started;
        return rest == null ? List.of() : rest;
    }

    /**
     * Maps the cell-space point (s, t) through the key's texture corners and reads the texel under
     * it. Callers pass texel centres, (a + 0.5) / width.
     */
    private static int texelBeneath(Face face, double s, double t) {
        var key = face.key;
        double tu = ModelBloodPattern.interpolate(
                key.u0(), key.u1(), key.u2(), key.u3(), s, t);
        double tv = ModelBloodPattern.interpolate(
                key.v0(), key.v1(), key.v2(), key.v3(), s, t);
        // Returning 0 makes the caller treat the texel as transparent.
        if (!Double.isFinite(tu) || !Double.isFinite(tv)) return 0;
        // Clamps so that an edge value still reads inside the array. Example: tu 1.0 with width 16
        // floors to 16, which is clamped to 15.
        int x = Math.max(0, Math.min(face.pixelWidth - 1,
                (int) Math.floor(tu * face.pixelWidth)));
        int y = Math.max(0, Math.min(face.pixelHeight - 1,
                (int) Math.floor(tv * face.pixelHeight)));
        return face.pixels[y * face.pixelWidth + x];
    }

    private void polygon(VertexConsumer target, Face face, double u, double v, double du, double dv,
            int color, int strength, double liftShare) {
        var domain = face.key.domain();
        // A rectangle fully inside the domain, or on a face with no domain, skips clipping. quad()
        // emits the back side itself.
        if (domain == null || domain.containsRectangle(u, v, du, dv)) {
            quad(target, face, u, v, du, dv, color, strength, liftShare);
            return;
        }
        // The clipped polygon comes back as u,v pairs in triangleClip, which holds at most 8
        // vertices. It is fanned from vertex 0: 5 vertices give 3 triangles (i = 2, 4, 6).
        int clippedVertices = domain.clip(u, v, du, dv, triangleClip, triangleClipScratch);
        for (int i = 2; i + 3 < clippedVertices * 2; i += 2) {
            fan(target, face, triangleClip[0], triangleClip[1], triangleClip[i], triangleClip[i + 1],
                    triangleClip[i + 2], triangleClip[i + 3], color, strength, liftShare);
            // The back copy is lifted the other way along the normal.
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
        // A negative half means the whole domain, which is the skinMode 1 case.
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

    private void skinVertex(VertexConsumer target, Face face, double u, double v,
            int color, int strength, double liftShare) {
        var domain = face.key.domain();
        double nx = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 0, u, v);
        double ny = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 1, u, v);
        double nz = ModelSkinPatch.sample(face.skinMode, domain, face.nativeNormals, 2, u, v);
        // Interpolated normals come out shorter than unit length, so they are renormalised. A
        // zero-length or non-finite result falls back to the face normal.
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
     * The repeated last vertex keeps four vertices per primitive, matching quad() and the
     * emittedVertices count.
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
        // A two-sided face writes a second, back-lifted copy of the same four corners.
        emittedVertices += face.twoSided ? 8L : 4L;
        // Strength is scaled by the pass alpha into the top byte. Example: drawAlpha 1 and
        // strength 255 give 0xFF.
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
        // The left pair lies at u on edges 0→1 and 3→2. The right pair lies at u + du on the same
        // edges.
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
        // The corners are emitted as (u,v), (u+du,v), (u+du,v+dv), (u,v+dv), which keeps the
        // face's winding.
        quadVertex(target, face, x0, y0, z0, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x1, y1, z1, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x2, y2, z2, offsetX, offsetY, offsetZ, argb);
        quadVertex(target, face, x3, y3, z3, offsetX, offsetY, offsetZ, argb);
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
}

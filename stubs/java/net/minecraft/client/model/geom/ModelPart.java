// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.model.geom;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.joml.Vector4f;

public final class ModelPart {
    public float x;
    public float y;
    public float z;
    public float xRot;
    public float yRot;
    public float zRot;
    public float xScale = 1.0F;
    public float yScale = 1.0F;
    public float zScale = 1.0F;
    public boolean visible = true;
    public boolean skipDraw;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.ZERO;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    public PartPose storePose() {
        return PartPose.offsetAndRotation(x, y, z, xRot, yRot, zRot);
    }

    public void resetPose() {
        loadPose(initialPose);
    }

    /** The pose the layer definition gives the part, which resetPose goes back to. */
    public void setInitialPose(PartPose pose) {
        initialPose = pose;
        // The stub also loads the pose at once, so the part takes it straight away; the game's
        // setInitialPose only stores it and leaves the part's current pose as it was.
        loadPose(pose);
    }

    public void loadPose(PartPose pose) {
        x = pose.x;
        y = pose.y;
        z = pose.z;
        xRot = pose.xRot;
        yRot = pose.yRot;
        zRot = pose.zRot;
        xScale = 1.0F;
        yScale = 1.0F;
        zScale = 1.0F;
    }

    public void copyFrom(ModelPart other) {
        xScale = other.xScale;
        yScale = other.yScale;
        zScale = other.zScale;
        xRot = other.xRot;
        yRot = other.yRot;
        zRot = other.zRot;
        x = other.x;
        y = other.y;
        z = other.z;
    }

    public boolean hasChild(String name) {
        return children.containsKey(name);
    }

    public ModelPart getChild(String name) {
        ModelPart child = children.get(name);
        if (child == null) throw new NoSuchElementException("Can't find part " + name);
        return child;
    }

    public void translateAndRotate(PoseStack pose) {
        pose.translate(x / 16.0F, y / 16.0F, z / 16.0F);
        if (xRot != 0.0F || yRot != 0.0F || zRot != 0.0F) {
            pose.mulPose(new Quaternionf().rotationZYX(zRot, yRot, xRot));
        }
        if (xScale != 1.0F || yScale != 1.0F || zScale != 1.0F) pose.scale(xScale, yScale, zScale);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
        render(pose, consumer, light, overlay, -1);
    }

    public void render(PoseStack pose, VertexConsumer consumer, int light, int overlay, int color) {
        if (!visible || cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        if (!skipDraw) compile(pose.last(), consumer, light, overlay, color);
        for (ModelPart child : children.values()) child.render(pose, consumer, light, overlay, color);
        pose.popPose();
    }

    private void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
        for (Cube cube : cubes) cube.compile(pose, consumer, light, overlay, color);
    }

    public void visit(PoseStack pose, Visitor visitor) {
        visit(pose, visitor, "");
    }

    private void visit(PoseStack pose, Visitor visitor, String path) {
        if (cubes.isEmpty() && children.isEmpty()) return;
        pose.pushPose();
        translateAndRotate(pose);
        PoseStack.Pose last = pose.last();
        for (int i = 0; i < cubes.size(); i++) visitor.visit(last, path, i, cubes.get(i));
        String prefix = path + "/";
        children.forEach((name, child) -> child.visit(pose, visitor, prefix + name));
        pose.popPose();
    }

    @FunctionalInterface
    public interface Visitor {
        void visit(PoseStack.Pose pose, String path, int index, Cube cube);
    }

    public static class Cube {
        public final Polygon[] polygons;

        /**
         * This stub always builds all six faces; the game's Cube also takes a set of visible faces
         * and builds polygons only for the faces in that set.
         */
        public Cube(int texU, int texV, float x, float y, float z, float width, float height, float depth,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            float x0 = x - growX;
            float y0 = y - growY;
            float z0 = z - growZ;
            float x1 = x + width + growX;
            float y1 = y + height + growY;
            float z1 = z + depth + growZ;
            if (mirror) {
                float swap = x1;
                x1 = x0;
                x0 = swap;
            }
            Vertex a = new Vertex(x0, y0, z0, 0, 0);
            Vertex b = new Vertex(x1, y0, z0, 0, 8);
            Vertex c = new Vertex(x1, y1, z0, 8, 8);
            Vertex d = new Vertex(x0, y1, z0, 8, 0);
            Vertex e = new Vertex(x0, y0, z1, 0, 0);
            Vertex f = new Vertex(x1, y0, z1, 0, 8);
            Vertex g = new Vertex(x1, y1, z1, 8, 8);
            Vertex h = new Vertex(x0, y1, z1, 8, 0);
            float u0 = texU;
            float u1 = texU + depth;
            float u2 = texU + depth + width;
            float u3 = texU + depth + width + width;
            float u4 = texU + depth + width + depth;
            float u5 = texU + depth + width + depth + width;
            float v0 = texV;
            float v1 = texV + depth;
            float v2 = texV + depth + height;
            polygons = new Polygon[] {
                new Polygon(new Vertex[] {f, e, a, b}, u1, v0, u2, v1, texWidth, texHeight, mirror, new Vector3f(0, -1, 0)),
                new Polygon(new Vertex[] {c, d, h, g}, u2, v1, u3, v0, texWidth, texHeight, mirror, new Vector3f(0, 1, 0)),
                new Polygon(new Vertex[] {a, e, h, d}, u0, v1, u1, v2, texWidth, texHeight, mirror, new Vector3f(-1, 0, 0)),
                new Polygon(new Vertex[] {b, a, d, c}, u1, v1, u2, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, -1)),
                new Polygon(new Vertex[] {f, b, c, g}, u2, v1, u4, v2, texWidth, texHeight, mirror, new Vector3f(1, 0, 0)),
                new Polygon(new Vertex[] {e, f, g, h}, u4, v1, u5, v2, texWidth, texHeight, mirror, new Vector3f(0, 0, 1))
            };
        }

        public void compile(PoseStack.Pose pose, VertexConsumer consumer, int light, int overlay, int color) {
            Matrix4f matrix = pose.pose();
            Matrix3f normalMatrix = pose.normal();
            for (Polygon polygon : polygons) {
                // The normal is used as the normal matrix gives it, never normalised; the game's
                // compile normalises it unless the pose marks its normals as trusted.
                Vector3f normal = normalMatrix.transform(new Vector3f(polygon.normal));
                for (Vertex vertex : polygon.vertices) {
                    Vector4f at = matrix.transform(new Vector4f(vertex.pos.x() / 16.0F, vertex.pos.y() / 16.0F,
                            vertex.pos.z() / 16.0F, 1.0F));
                    consumer.addVertex(at.x(), at.y(), at.z(), color, vertex.u, vertex.v, overlay, light,
                            normal.x(), normal.y(), normal.z());
                }
            }
        }
    }

    public static class Polygon {
        public final Vertex[] vertices;
        public final Vector3f normal;

        public Polygon(Vertex[] corners, float u0, float v0, float u1, float v1, float texWidth, float texHeight,
                boolean mirror, Vector3f normal) {
            vertices = corners;
            corners[0] = corners[0].remap(u1 / texWidth, v0 / texHeight);
            corners[1] = corners[1].remap(u0 / texWidth, v0 / texHeight);
            corners[2] = corners[2].remap(u0 / texWidth, v1 / texHeight);
            corners[3] = corners[3].remap(u1 / texWidth, v1 / texHeight);
            if (mirror) {
                for (int i = 0; i < corners.length / 2; i++) {
                    Vertex swap = corners[i];
                    corners[i] = corners[corners.length - 1 - i];
                    corners[corners.length - 1 - i] = swap;
                }
                normal.mul(-1.0F, 1.0F, 1.0F);
            }
            this.normal = normal;
        }
    }

    public static class Vertex {
        public final Vector3f pos;
        public final float u;
        public final float v;

        public Vertex(float x, float y, float z, float u, float v) {
            this(new Vector3f(x, y, z), u, v);
        }

        public Vertex(Vector3f pos, float u, float v) {
            this.pos = pos;
            this.u = u;
            this.v = v;
        }

        public Vertex remap(float u, float v) {
            return new Vertex(pos, u, v);
        }
    }
}

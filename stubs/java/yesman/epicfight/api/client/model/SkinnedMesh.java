// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.model;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

import org.joml.Vector3f;
import org.joml.Vector4f;

import yesman.epicfight.api.model.Armature;
import yesman.epicfight.api.utils.math.OpenMatrix4f;
import yesman.epicfight.client.renderer.shader.compute.ComputeShaderSetup;
import yesman.epicfight.config.ClientConfig;

public class SkinnedMesh implements Mesh {
    private final float[] positions;
    private final float[] normals;
    private final float[] uvs;
    private final int[][] joints;
    private final float[][] weights;
    private final List<SkinnedMeshPart> parts;
    /** Set up for a mesh made while Epic Fight skins meshes on the GPU with a compute shader (ClientConfig.activateComputeShader). */
    private ComputeShaderSetup computerShaderSetup;

    /**
     * Positions and normals hold three floats per index, uvs two; joints and weights hold the
     * joints bending each position index and their weights.
     */
    public SkinnedMesh(float[] positions, float[] normals, float[] uvs, int[][] joints, float[][] weights,
            List<SkinnedMeshPart> parts) {
        this.positions = positions;
        this.normals = normals;
        this.uvs = uvs;
        this.joints = joints;
        this.weights = weights;
        this.parts = List.copyOf(parts);
        this.computerShaderSetup = ClientConfig.activateComputeShader ? new ComputeShaderSetup() : null;
    }

    public float[] uvs() {
        return uvs;
    }

    public Collection<SkinnedMeshPart> getAllParts() {
        return parts;
    }

    public void getVertexPosition(int position, Vector4f dest, OpenMatrix4f[] poses) {
        Vector4f bent = new Vector4f();
        dest.set(0.0F, 0.0F, 0.0F, 0.0F);
        for (int i = 0; i < joints[position].length; i++) {
            bent.set(positions[position * 3], positions[position * 3 + 1], positions[position * 3 + 2], 1.0F);
            poses[joints[position][i]].transform(bent);
            dest.add(bent.mul(weights[position][i]));
        }
    }

    public void getVertexNormal(int position, int normal, Vector3f dest, OpenMatrix4f[] poses) {
        Vector3f bent = new Vector3f();
        dest.set(0.0F, 0.0F, 0.0F);
        for (int i = 0; i < joints[position].length; i++) {
            bent.set(normals[normal * 3], normals[normal * 3 + 1], normals[normal * 3 + 2]);
            poses[joints[position][i]].transformDirection(bent);
            dest.add(bent.mul(weights[position][i]));
        }
        if (dest.lengthSquared() > 0.0F) dest.normalize();
    }

    /** Draws the mesh posed by the armature's joint matrices into the buffer of the render type. */
    public void draw(PoseStack poseStack, MultiBufferSource buffers, RenderType renderType, Mesh.DrawingFunction drawingFunction,
            int packedLight, float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        // On the compute shader the GPU skins and draws the mesh: no vertex passes through a buffer, and with no GPU here
        // nothing is drawn.
        if (ClientConfig.activateComputeShader && computerShaderSetup != null) return;
        drawPosed(poseStack, buffers.getBuffer(renderType), drawingFunction, packedLight, r, g, b, a, overlay, armature, poses);
    }

    /** Writes every vertex of the visible parts, skinned and then moved by the pose stack, part by part in order. */
    public void drawPosed(PoseStack poseStack, VertexConsumer builder, Mesh.DrawingFunction drawingFunction, int packedLight,
            float r, float g, float b, float a, int overlay, Armature armature, OpenMatrix4f[] poses) {
        Vector4f position = new Vector4f();
        Vector3f normal = new Vector3f();
        for (SkinnedMeshPart part : parts) {
            if (part.isHidden()) continue;
            for (VertexBuilder vertex : part.getVertices()) {
                getVertexPosition(vertex.position, position, poses);
                getVertexNormal(vertex.position, vertex.normal, normal, poses);
                poseStack.last().pose().transform(position);
                poseStack.last().normal().transform(normal);
                drawingFunction.draw(builder, position.x, position.y, position.z, normal.x, normal.y, normal.z, packedLight,
                        r, g, b, a, uvs[vertex.uv * 2], uvs[vertex.uv * 2 + 1], overlay);
            }
        }
    }

    public static class SkinnedMeshPart extends MeshPart {
        public SkinnedMeshPart(List<VertexBuilder> vertices, OpenMatrix4f vanillaPartTransform, boolean hidden) {
            super(vertices, vanillaPartTransform, hidden);
        }
    }
}

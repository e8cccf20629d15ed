// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.model;

import java.util.List;

import yesman.epicfight.api.utils.math.OpenMatrix4f;

public class MeshPart {
    private final List<VertexBuilder> vertices;
    private final OpenMatrix4f vanillaPartTransform;
    private final boolean hidden;

    public MeshPart(List<VertexBuilder> vertices, OpenMatrix4f vanillaPartTransform, boolean hidden) {
        this.vertices = vertices;
        this.vanillaPartTransform = vanillaPartTransform;
        this.hidden = hidden;
    }

    public boolean isHidden() {
        return hidden;
    }

    public List<VertexBuilder> getVertices() {
        return vertices;
    }

    public OpenMatrix4f getVanillaPartTransform() {
        return vanillaPartTransform;
    }
}

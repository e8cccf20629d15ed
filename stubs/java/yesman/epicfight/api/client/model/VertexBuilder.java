// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.api.client.model;

public class VertexBuilder {
    public final int position;
    public final int uv;
    public final int normal;

    public VertexBuilder(int position, int uv, int normal) {
        this.position = position;
        this.uv = uv;
        this.normal = normal;
    }
}

// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/**
 * Holds the main camera, first-person item renderer and light texture that the level renderer
 * uses.
 */
public class GameRenderer {
    /**
     * Nothing here assigns these shader fields, so each static getter returns null, while the game
     * fills them when its shaders load.
     */
    private static ShaderInstance particleShader;
    private static ShaderInstance rendertypeEntitySolidShader;
    private static ShaderInstance rendertypeEntityCutoutShader;
    private static ShaderInstance rendertypeEntityCutoutNoCullShader;
    private static ShaderInstance rendertypeEntityCutoutNoCullZOffsetShader;
    private static ShaderInstance rendertypeArmorCutoutNoCullShader;
    private static ShaderInstance rendertypeEntityTranslucentShader;
    private static ShaderInstance rendertypeEntityTranslucentCullShader;
    private static ShaderInstance rendertypeItemEntityTranslucentCullShader;
    private static ShaderInstance rendertypeEntityNoOutlineShader;
    private final Camera mainCamera;
    public final ItemInHandRenderer itemInHandRenderer = new ItemInHandRenderer();
    private final LightTexture lightTexture = new LightTexture();

    public GameRenderer(Camera mainCamera) {
        this.mainCamera = mainCamera;
    }

    public Camera getMainCamera() {
        return mainCamera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public static ShaderInstance getParticleShader() {
        return particleShader;
    }

    public static ShaderInstance getRendertypeEntitySolidShader() {
        return rendertypeEntitySolidShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutShader() {
        return rendertypeEntityCutoutShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullShader() {
        return rendertypeEntityCutoutNoCullShader;
    }

    public static ShaderInstance getRendertypeEntityCutoutNoCullZOffsetShader() {
        return rendertypeEntityCutoutNoCullZOffsetShader;
    }

    public static ShaderInstance getRendertypeArmorCutoutNoCullShader() {
        return rendertypeArmorCutoutNoCullShader;
    }

    public static ShaderInstance getRendertypeEntityTranslucentShader() {
        return rendertypeEntityTranslucentShader;
    }

    public static ShaderInstance getRendertypeEntityTranslucentCullShader() {
        return rendertypeEntityTranslucentCullShader;
    }

    public static ShaderInstance getRendertypeItemEntityTranslucentCullShader() {
        return rendertypeItemEntityTranslucentCullShader;
    }

    public static ShaderInstance getRendertypeEntityNoOutlineShader() {
        return rendertypeEntityNoOutlineShader;
    }
}

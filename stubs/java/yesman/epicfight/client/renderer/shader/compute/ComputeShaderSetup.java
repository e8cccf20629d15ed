// Stand-in: a plain replacement for the Epic Fight class of this name, written from the mod's callers.
package yesman.epicfight.client.renderer.shader.compute;

public class ComputeShaderSetup {
}

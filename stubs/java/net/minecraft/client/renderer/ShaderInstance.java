// Stand-in: a plain replacement for the game class of this name, written from the mod's callers.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.shaders.Uniform;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceProvider;

public class ShaderInstance {
    private final String name;
    private final VertexFormat vertexFormat;
    private final Map<String, Uniform> uniforms = new HashMap<>();

    public ShaderInstance(ResourceProvider provider, ResourceLocation location, VertexFormat format) throws IOException {
        this.name = location.toString();
        this.vertexFormat = format;
        // A null provider leaves this stub with no uniforms, and no shader program is ever
        // compiled; the game class compiles the programs and also reads samplers and attributes.
        if (provider == null) return;
        // The definition (shaders/core/NAME.json) names the uniforms; nothing is compiled.
        ResourceLocation definition = ResourceLocation.fromNamespaceAndPath(location.getNamespace(), "shaders/core/" + location.getPath() + ".json");
        Resource resource = provider.getResource(definition).orElseThrow(() -> new FileNotFoundException(definition.toString()));
        try (Reader reader = resource.openAsReader()) {
            JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
            if (json.has("uniforms")) {
                for (JsonElement uniform : json.getAsJsonArray("uniforms")) {
                    String uniformName = uniform.getAsJsonObject().get("name").getAsString();
                    uniforms.put(uniformName, new Uniform(uniformName, uniform.getAsJsonObject().get("count").getAsInt()));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public Uniform getUniform(String name) {
        return uniforms.get(name);
    }
}

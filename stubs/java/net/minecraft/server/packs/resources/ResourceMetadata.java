// Stand-in: a plain replacement for the game interface net.minecraft.server.packs.resources.ResourceMetadata, written from the mod's callers.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.server.packs.metadata.MetadataSectionSerializer;

public interface ResourceMetadata {
    ResourceMetadata EMPTY = new ResourceMetadata() {
        @Override
        public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
            return Optional.empty();
        }
    };

    <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer);

    /** Reads a .mcmeta JSON document; each section is parsed when asked for. */
    static ResourceMetadata fromJsonStream(InputStream stream) throws IOException {
        JsonObject root;
        try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
            root = JsonParser.parseReader(reader).getAsJsonObject();
        } catch (RuntimeException e) {
            throw new IOException(e);
        }
        return new ResourceMetadata() {
            @Override
            public <T> Optional<T> getSection(MetadataSectionSerializer<T> serializer) {
                String name = serializer.getMetadataSectionName();
                return root.has(name) ? Optional.of(serializer.fromJson(root.getAsJsonObject(name))) : Optional.empty();
            }
        };
    }
}

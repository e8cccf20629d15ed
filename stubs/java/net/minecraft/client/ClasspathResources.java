// Stand-in: a plain replacement for the game/loader class of this name, written from the mod's callers.
package net.minecraft.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceMetadata;

/**
 * Reads assets straight from the class path, with no resource packs to order, enable or reload,
 * unlike the game's resource managers, which work through packs.
 */
final class ClasspathResources implements ResourceManager {
    private final ClassLoader loader = ClasspathResources.class.getClassLoader();

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String path = "assets/" + location.getNamespace() + "/" + location.getPath();
        URL url = loader.getResource(path);
        return url == null ? Optional.empty() : Optional.of(resource(url, loader.getResource(path + ".mcmeta")));
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        try {
            Enumeration<URL> roots = loader.getResources("assets");
            for (URL root : Collections.list(roots)) {
                Path assets = open(root.toURI());
                try (Stream<Path> namespaces = Files.list(assets)) {
                    for (Path namespace : namespaces.toList()) {
                        Path start = namespace.resolve(path);
                        if (!Files.isDirectory(start)) {
                            continue;
                        }
                        try (Stream<Path> files = Files.walk(start)) {
                            for (Path file : files.filter(Files::isRegularFile).toList()) {
                                String relative = namespace.relativize(file).toString().replace('\\', '/');
                                if (relative.endsWith(".mcmeta")) {
                                    continue;
                                }
                                ResourceLocation id = ResourceLocation.fromNamespaceAndPath(namespace.getFileName().toString().replace("/", ""), relative);
                                if (filter.test(id)) {
                                    Path meta = file.resolveSibling(file.getFileName() + ".mcmeta");
                                    found.put(id, resource(file.toUri().toURL(), Files.exists(meta) ? meta.toUri().toURL() : null));
                                }
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return found;
    }

    private static Path open(URI uri) throws IOException {
        if (!"jar".equals(uri.getScheme())) {
            return Path.of(uri);
        }
        FileSystem fileSystem;
        try {
            fileSystem = FileSystems.newFileSystem(uri, Map.of());
        } catch (FileSystemAlreadyExistsException e) {
            fileSystem = FileSystems.getFileSystem(uri);
        }
        return fileSystem.provider().getPath(uri);
    }

    private static Resource resource(URL file, URL meta) {
        return new Resource(file::openStream, () -> {
            if (meta == null) {
                return ResourceMetadata.EMPTY;
            }
            try (InputStream stream = meta.openStream()) {
                return ResourceMetadata.fromJsonStream(stream);
            }
        });
    }
}

// Stand-in for Minecraft 1.20.1 (net.minecraft): only what Dreamshift uses.
package net.minecraft.server.packs.resources;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.FileSystem;
import java.nio.file.FileSystemAlreadyExistsException;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;
import java.util.function.Predicate;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

/**
 * Resources from a list of pack roots (folders holding data/ or assets/); a later root wins over
 * an earlier one for the same file.
 */
public class MultiPackResourceManager implements ResourceManager {
    /**
     * Serves pack files straight from plain folder or jar roots rather than from the game's pack
     * objects; a later root overrides an earlier one for the same file, as a higher pack does in
     * the game.
     */
    private final PackType type;
    private final List<Path> roots;

    public MultiPackResourceManager(PackType type, List<Path> roots) {
        this.type = type;
        this.roots = List.copyOf(roots);
    }

    /** Every classpath folder or jar that holds a data/ (or assets/) folder. */
    public static MultiPackResourceManager fromClasspath(PackType type) {
        List<Path> roots = new ArrayList<>();
        try {
            Enumeration<URL> urls = MultiPackResourceManager.class.getClassLoader().getResources(type.getDirectory());
            while (urls.hasMoreElements()) {
                Path directory = toPath(urls.nextElement().toURI());
                if (directory != null && directory.getParent() != null) {
                    roots.add(directory.getParent());
                } else if (directory != null) {
                    roots.add(directory.getFileSystem().getPath("/"));
                }
            }
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        } catch (URISyntaxException exception) {
            throw new IllegalStateException(exception);
        }
        return new MultiPackResourceManager(type, roots);
    }

    private static Path toPath(URI uri) throws IOException {
        if ("file".equals(uri.getScheme())) {
            return Paths.get(uri);
        }
        if ("jar".equals(uri.getScheme())) {
            FileSystem fileSystem;
            try {
                fileSystem = FileSystems.newFileSystem(uri, Map.of());
            } catch (FileSystemAlreadyExistsException exception) {
                fileSystem = FileSystems.getFileSystem(uri);
            }
            return fileSystem.provider().getPath(uri);
        }
        return null;
    }

    public List<Path> roots() {
        return roots;
    }

    @Override
    public Optional<Resource> m_213713_(ResourceLocation location) {
        for (int i = roots.size() - 1; i >= 0; i--) {
            Path root = roots.get(i);
            Path file = root.resolve(type.getDirectory()).resolve(location.m_135827_()).resolve(location.m_135815_());
            if (Files.isRegularFile(file)) {
                // The pack id given here is the root's path text, not the id of a pack object as
                // in the game's resources.
                return Optional.of(new Resource(root.toString(), () -> Files.newInputStream(file)));
            }
        }
        return Optional.empty();
    }

    @Override
    public Map<ResourceLocation, Resource> m_214159_(String directory, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>((a, b) -> a.toString().compareTo(b.toString()));
        for (Path root : roots) {
            Path base = root.resolve(type.getDirectory());
            if (!Files.isDirectory(base)) {
                continue;
            }
            try (Stream<Path> namespaces = Files.list(base)) {
                for (Path namespaceDir : namespaces.filter(Files::isDirectory).toList()) {
                    String namespace = namespaceDir.getFileName().toString().replace("/", "");
                    Path start = namespaceDir.resolve(directory);
                    if (!Files.isDirectory(start)) {
                        continue;
                    }
                    try (Stream<Path> files = Files.walk(start)) {
                        for (Path file : files.filter(Files::isRegularFile).toList()) {
                            String path = namespaceDir.relativize(file).toString().replace('\\', '/');
                            ResourceLocation id = new ResourceLocation(namespace, path);
                            if (filter.test(id)) {
                                found.put(id, new Resource(root.toString(), () -> Files.newInputStream(file)));
                            }
                        }
                    }
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return new LinkedHashMap<>(found);
    }
}

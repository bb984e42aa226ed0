// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.VanillaPackResources): the built-in pack, read from its ordered folders.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class VanillaPackResources implements PackResources {
    private final PackLocationInfo location;
    private final Set<String> namespaces;
    /** Folders holding pack.mcmeta. */
    private final List<Path> rootPaths;
    /** Per pack type, the folders holding its namespaces (e.g. .../data), in lookup order. */
    private final Map<PackType, List<Path>> pathsForType;

    public VanillaPackResources(PackLocationInfo location, Set<String> namespaces, List<Path> rootPaths, Map<PackType, List<Path>> pathsForType) {
        this.location = location;
        this.namespaces = Set.copyOf(namespaces);
        this.rootPaths = List.copyOf(rootPaths);
        this.pathsForType = Map.copyOf(pathsForType);
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        for (Path root : pathsForType.getOrDefault(type, List.of())) {
            // The raw path is resolved as given in this stub; Minecraft checks and splits it first
            // and gives null for an invalid one.
            Path file = root.resolve(id.getNamespace()).resolve(id.getPath());
            if (Files.isRegularFile(file)) {
                return () -> Files.newInputStream(file);
            }
        }
        return null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        for (Path root : pathsForType.getOrDefault(type, List.of())) {
            Path base = root.resolve(namespace);
            Path dir = base.resolve(path);
            if (!Files.isDirectory(dir)) {
                continue;
            }
            try (Stream<Path> files = Files.walk(dir)) {
                files.filter(Files::isRegularFile).sorted().forEach(file -> {
                    ResourceLocation id = ResourceLocation.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
                    if (id != null) {
                        output.accept(id, () -> Files.newInputStream(file));
                    }
                });
            } catch (IOException e) {
                // This stub throws on a failed walk, where Minecraft logs the error and goes on.
                throw new UncheckedIOException(e);
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        return namespaces;
    }

    @Override
    public String packId() {
        return location.id();
    }

    @Override
    public PackLocationInfo location() {
        return location;
    }
}

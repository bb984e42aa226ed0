// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.PathPackResources): a pack read from a folder or a jar's file system.
package net.minecraft.server.packs;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class PathPackResources implements PackResources {
    private final String packId;
    private final Path root;

    private java.util.Optional<net.minecraft.server.packs.repository.KnownPack> knownPack = java.util.Optional.empty();

    public PathPackResources(String packId, Path root) {
        this.packId = packId;
        this.root = root;
    }

    public PathPackResources(PackLocationInfo location, Path root) {
        this(location.id(), root);
        this.knownPack = location.knownPackInfo();
    }

    @Override
    public java.util.Optional<net.minecraft.server.packs.repository.KnownPack> knownPackInfo() {
        return knownPack;
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation location) {
        // The raw path is resolved as given in this stub; Minecraft first splits and checks it,
        // and an invalid path gives null.
        Path file = root.resolve(type.getDirectory()).resolve(location.getNamespace()).resolve(location.getPath());
        return Files.isRegularFile(file) ? () -> Files.newInputStream(file) : null;
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        Path base = root.resolve(type.getDirectory()).resolve(namespace);
        Path dir = base.resolve(path);
        if (!Files.isDirectory(dir)) {
            return;
        }
        try (Stream<Path> files = Files.walk(dir)) {
            files.filter(Files::isRegularFile).sorted().forEach(file -> {
                ResourceLocation id = ResourceLocation.tryBuild(namespace, base.relativize(file).toString().replace('\\', '/'));
                if (id != null) {
                    output.accept(id, () -> Files.newInputStream(file));
                }
            });
        } catch (IOException e) {
            // This stub throws on a failed walk; Minecraft logs the failure and lists nothing
            // more.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        try (Stream<Path> dirs = Files.isDirectory(root.resolve(type.getDirectory())) ? Files.list(root.resolve(type.getDirectory())) : Stream.empty()) {
            dirs.filter(Files::isDirectory).forEach(d -> namespaces.add(d.getFileName().toString().replace("/", "")));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return namespaces;
    }

    @Override
    public String packId() {
        return packId;
    }

    /** Opens a pack folder by its location's id. */
    public static class PathResourcesSupplier implements net.minecraft.server.packs.repository.Pack.ResourcesSupplier {
        private final Path content;

        public PathResourcesSupplier(Path content) {
            this.content = content;
        }

        @Override
        public PackResources openPrimary(PackLocationInfo location) {
            return new PathPackResources(location, content);
        }

        @Override
        public PackResources openFull(PackLocationInfo location, net.minecraft.server.packs.repository.Pack.Metadata metadata) {
            // This stub ignores the overlays named in the metadata; Minecraft opens each overlay
            // folder and stacks them over the primary in a CompositePackResources.
            return openPrimary(location);
        }
    }
}

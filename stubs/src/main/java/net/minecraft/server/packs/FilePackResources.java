// Stand-in for Minecraft 1.21.1 (net.minecraft.server.packs.FilePackResources): a pack read from a zip file, optionally below a prefix folder.
package net.minecraft.server.packs;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BiConsumer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.IoSupplier;

public class FilePackResources implements PackResources {
    private final PackLocationInfo location;
    private final SharedZipFileAccess zipFileAccess;
    private final String prefix;

    public FilePackResources(PackLocationInfo location, File file, String prefix) {
        this.location = location;
        this.zipFileAccess = new SharedZipFileAccess(file);
        this.prefix = prefix;
    }

    private String typeDirectory(PackType type) {
        return (prefix.isEmpty() ? "" : prefix + "/") + type.getDirectory() + "/";
    }

    @Override
    public IoSupplier<InputStream> getResource(PackType type, ResourceLocation id) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        ZipEntry entry = zip == null ? null : zip.getEntry(typeDirectory(type) + id.getNamespace() + "/" + id.getPath());
        return entry == null || entry.isDirectory() ? null : () -> zip.getInputStream(entry);
    }

    @Override
    public void listResources(PackType type, String namespace, String path, BiConsumer<ResourceLocation, IoSupplier<InputStream>> output) {
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip == null) {
            return;
        }
        String base = typeDirectory(type) + namespace + "/";
        String start = base + path + "/";
        for (ZipEntry entry : Collections.list(zip.entries())) {
            if (!entry.isDirectory() && entry.getName().startsWith(start)) {
                ResourceLocation id = ResourceLocation.tryBuild(namespace, entry.getName().substring(base.length()));
                // Entries whose path makes no valid id are skipped silently here; Minecraft also
                // logs a warning for each.
                if (id != null) {
                    output.accept(id, () -> zip.getInputStream(entry));
                }
            }
        }
    }

    @Override
    public Set<String> getNamespaces(PackType type) {
        Set<String> namespaces = new TreeSet<>();
        ZipFile zip = zipFileAccess.getOrCreateZipFile();
        if (zip != null) {
            String base = typeDirectory(type);
            for (ZipEntry entry : Collections.list(zip.entries())) {
                String name = entry.getName();
                int slash = name.indexOf('/', base.length());
                // Any folder name under the type folder counts as a namespace in this stub;
                // Minecraft keeps only valid namespace names and logs a warning for the others.
                if (name.startsWith(base) && slash > base.length()) {
                    namespaces.add(name.substring(base.length(), slash));
                }
            }
        }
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

    @Override
    public void close() {
        zipFileAccess.close();
    }

    /** The zip file, opened once on first use. */
    static class SharedZipFileAccess implements AutoCloseable {
        final File file;
        private ZipFile zipFile;
        private boolean failedToLoad;

        SharedZipFileAccess(File file) {
            this.file = file;
        }

        ZipFile getOrCreateZipFile() {
            if (failedToLoad) {
                return null;
            }
            if (zipFile == null) {
                try {
                    zipFile = new ZipFile(file);
                } catch (IOException e) {
                    // The failure is only remembered here; Minecraft also logs the error.
                    failedToLoad = true;
                    return null;
                }
            }
            return zipFile;
        }

        @Override
        public void close() {
            if (zipFile != null) {
                try {
                    zipFile.close();
                } catch (IOException ignored) {
                    // Closing a read-only zip only releases the handle.
                }
                zipFile = null;
            }
        }
    }
}

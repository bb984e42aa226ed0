/*
 * Keeps the natural-city field as a saved-data file at dataRoot/namespace/path.dat, using the path
 * that Port211.dataPath gives for the server. Every read first checks that each directory from the
 * data root down is either missing or a real directory, and that the target is a small regular
 * file. A read is bounded to 16 KiB, and file attributes are compared before and after decoding.
 * load only succeeds when the disk copy equals the copy held by SrvPort.storage. storeAndFlush
 * writes only when the path is still missing and saves synchronously.
 */
package com.ixnovik.cities.natural.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

public final class SavedDataNaturalCityFieldStorage implements NaturalCityFieldStorage {
    /**
     * This is 16384 bytes; it serves both as the file-size cap in inspect and as the NBT accounter
     * budget while decoding.
     */
    static final long FIELD_NBT_LIMIT_BYTES = 16L * 1024L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    /**
     * Both paths are stored absolute and normalized so the prefix and relativize checks in
     * hasSafeParentChain compare paths of the same form.
     */
    public SavedDataNaturalCityFieldStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = fieldPath(server).toAbsolutePath().normalize();
    }

    static Path fieldPath(MinecraftServer server) {
        return Port211.dataPath(server).resolve(NaturalCityField.ID.getNamespace())
                .resolve(NaturalCityField.ID.getPath() + ".dat");
    }

    static NaturalCityFieldStorage.PathState inspect(Path path) {
        return inspect(inferredDataRoot(path), path);
    }

    /**
     * A dangling symlink still exists under NOFOLLOW_LINKS and is not a regular file, so it yields
     * INVALID rather than MISSING.
     */
    static NaturalCityFieldStorage.PathState inspect(Path dataRoot, Path path) {
        try {
            if (!hasSafeParentChain(dataRoot, path)) {
                return NaturalCityFieldStorage.PathState.INVALID;
            }
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return NaturalCityFieldStorage.PathState.MISSING;
            }
            final BasicFileAttributes attributes = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // A file of exactly 16384 bytes is accepted; one of 16385 bytes is INVALID.
            return attributes.isRegularFile() && attributes.size() <= FIELD_NBT_LIMIT_BYTES
                    ? NaturalCityFieldStorage.PathState.REGULAR_FILE
                    : NaturalCityFieldStorage.PathState.INVALID;
        } catch (IOException | RuntimeException exception) {
            return NaturalCityFieldStorage.PathState.INVALID;
        }
    }

    @Override
    public NaturalCityFieldStorage.PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<NaturalCityField> load() {
        // The disk is read first; if it fails, the saved-data manager is never consulted.
        final Optional<NaturalCityField> fromDisk = readBack();
        if (fromDisk.isEmpty()) {
            return Optional.empty();
        }
        final NaturalCityField loaded = SrvPort.storage(server).get(
                NaturalCityField.TYPE.factory(), NaturalCityField.TYPE.name());
        // Any difference between the decoded file and the manager's copy makes load empty, which
        // the resolver reports as a corrupt or changed field.
        return fromDisk.filter(onDisk -> onDisk.equals(loaded));
    }

    @Override
    public void storeAndFlush(NaturalCityField field) {
        Objects.requireNonNull(field, "field");
        // Refuses to write if anything has appeared at the path since the caller saw it missing,
        // so an existing file is never overwritten.
        if (inspectPath() != NaturalCityFieldStorage.PathState.MISSING) {
            throw new NaturalCityFieldBindingException(
                    "Natural-city field path changed before initial persistence: " + path);
        }
        SrvPort.set(SrvPort.storage(server), NaturalCityField.TYPE, field);
        try {
            // saveAndJoin waits for the save, so the resolver's following read-back sees the
            // written file rather than a pending one.
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (RuntimeException exception) {
            throw new NaturalCityFieldBindingException(
                    "Could not synchronously save natural-city field", exception);
        }
    }

    @Override
    public Optional<NaturalCityField> readBack() {
        return readBounded(dataRoot, path);
    }

    /** Reads a saved-data file, taking the grandparent of the given path as the data root. */
    static Optional<NaturalCityField> readBounded(Path path) {
        return readBounded(inferredDataRoot(path), path);
    }

    static Optional<NaturalCityField> readBounded(Path dataRoot, Path path) {
        // The state check is repeated here because readBack is also called on its own after a
        // store.
        if (inspect(dataRoot, path) != NaturalCityFieldStorage.PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            final BasicFileAttributes before = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Attributes are read again after inspect, since the file may have been replaced in
            // between; these become the baseline for the post-read comparison.
            if (!before.isRegularFile() || before.size() > FIELD_NBT_LIMIT_BYTES) {
                return Optional.empty();
            }
            final CompoundTag root;
            try (InputStream input = Files.newInputStream(
                    path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                root = NbtIo.readCompressed(input, NbtAccounter.create(FIELD_NBT_LIMIT_BYTES));
            }
            final BasicFileAttributes after = Files.readAttributes(
                    path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // Any change in size, creation or modification time, or file key during the read, or a
            // parent directory turning into a link, discards the result.
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, path)) {
                return Optional.empty();
            }
            // The field payload sits under the "data" key of the saved-data root; a root without
            // it is treated as unreadable.
            final Tag data = root.get("data");
            if (data == null) {
                return Optional.empty();
            }
            // Codec errors come back as an empty result instead of an exception.
            return NaturalCityField.CODEC.parse(NbtOps.INSTANCE, data).result();
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static boolean sameFile(BasicFileAttributes first, BasicFileAttributes second) {
        // Objects.equals treats two null file keys as equal, so platforms without file keys
        // compare on size and timestamps alone.
        return first.isRegularFile() && second.isRegularFile()
                && first.size() == second.size()
                && first.creationTime().equals(second.creationTime())
                && first.lastModifiedTime().equals(second.lastModifiedTime())
                && Objects.equals(first.fileKey(), second.fileKey());
    }

    /**
     * For example, /w/data/ns/f.dat gives /w/data; a path with fewer than two parent levels
     * throws, and because single-argument callers call this outside a try, the exception reaches
     * them.
     */
    private static Path inferredDataRoot(Path fieldPath) {
        final Path normalized = Objects.requireNonNull(fieldPath, "path")
                .toAbsolutePath().normalize();
        final Path dataNamespace = normalized.getParent();
        final Path derived = dataNamespace == null ? null : dataNamespace.getParent();
        if (derived == null) {
            throw new IllegalArgumentException("Natural-city field path has no bounded data-root parent");
        }
        return derived;
    }

    /**
     * For root /w/data and path /w/data/ns/f.dat, this checks /w/data and then /w/data/ns.
     * Normalizing first means a path written as /w/data/../x fails the prefix test, and a path
     * equal to the root is rejected.
     */
    private static boolean hasSafeParentChain(Path dataRoot, Path path) {
        try {
            final Path root = Objects.requireNonNull(dataRoot, "dataRoot")
                    .toAbsolutePath().normalize();
            final Path normalizedPath = Objects.requireNonNull(path, "path")
                    .toAbsolutePath().normalize();
            final Path parent = normalizedPath.getParent();
            if (parent == null || !normalizedPath.startsWith(root) || root.equals(normalizedPath)) {
                return false;
            }
            Path current = root;
            if (!isMissingOrRealDirectory(current)) {
                return false;
            }
            for (Path component : root.relativize(parent)) {
                current = current.resolve(component);
                if (!isMissingOrRealDirectory(current)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static boolean isMissingOrRealDirectory(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            // A missing directory is allowed so that the first store can create the namespace
            // folder.
            return true;
        }
        final BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}

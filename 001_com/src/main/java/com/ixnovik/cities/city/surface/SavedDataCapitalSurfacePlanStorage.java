/*
 * Persists the capital surface plan through the server's saved-data storage, while reading the
 * file on disk directly under strict checks. inspect classifies the target path. readBounded
 * decodes the file only if every directory from the data root down is a real directory, the file
 * is a regular file within MAX_NBT_BYTES, and its attributes are unchanged across the read. load
 * returns the disk copy only when it equals the instance the saved-data storage returns.
 * storeAndFlush writes only while the file is still missing and then triggers a save, after which
 * readBack reads the file directly.
 */
package com.ixnovik.cities.city.surface;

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

public final class SavedDataCapitalSurfacePlanStorage
        implements CapitalSurfacePlanStorage {
    /**
     * Bounds both the file size on disk and the decoded NBT counted by NbtAccounter.
     */
    public static final long MAX_NBT_BYTES = 16L * 1024L * 1024L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    public SavedDataCapitalSurfacePlanStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // The root is absolute and normalized so the prefix checks in safeParents compare like
        // with like.
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = dataRoot
                .resolve(CapitalSurfacePlanSavedData.ID.getNamespace())
                .resolve(CapitalSurfacePlanSavedData.ID.getPath() + ".dat");
    }

    @Override
    public PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<CapitalSurfacePlanSavedData> load() {
        Optional<CapitalSurfacePlanSavedData> fromDisk = readBounded(dataRoot, path);
        if (fromDisk.isEmpty()) {
            return Optional.empty();
        }
        // A missing or unreadable disk file, or a disk copy that differs from the in-memory
        // SavedData, both give empty.
        CapitalSurfacePlanSavedData loaded = SrvPort.storage(server).get(
                CapitalSurfacePlanSavedData.TYPE.factory(),
                CapitalSurfacePlanSavedData.TYPE.name()
        );
        return fromDisk.filter(candidate -> candidate.equals(loaded));
    }

    @Override
    public void storeAndFlush(CapitalSurfacePlanSavedData data) {
        // Writes only for initial persistence; an existing or invalid path throws instead of being
        // overwritten.
        if (inspectPath() != PathState.MISSING) {
            throw new IllegalStateException("Surface plan path changed before initial persistence");
        }
        // setDirty is required, since the save pass writes only dirty SavedData.
        Objects.requireNonNull(data, "surface SavedData").setDirty();
        SrvPort.set(SrvPort.storage(server), CapitalSurfacePlanSavedData.TYPE, data);
        SrvPort.saveAndJoin(SrvPort.storage(server));
    }

    @Override
    public Optional<CapitalSurfacePlanSavedData> readBack() {
        return readBounded(dataRoot, path);
    }

    static PathState inspect(Path root, Path file) {
        try {
            if (!safeParents(root, file)) {
                return PathState.INVALID;
            }
            // NOFOLLOW_LINKS here and below makes a symlinked file report as a link rather than
            // its target, so it is classified INVALID.
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                return PathState.MISSING;
            }
            var attributes = Files.readAttributes(
                    file,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS
            );
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && attributes.size() <= MAX_NBT_BYTES
                    ? PathState.REGULAR_FILE
                    : PathState.INVALID;
        } catch (IOException | RuntimeException exception) {
            // Any I/O or runtime failure during inspection counts as INVALID instead of
            // propagating.
            return PathState.INVALID;
        }
    }

    /**
     * Returns empty on every failure path rather than throwing.
     */
    static Optional<CapitalSurfacePlanSavedData> readBounded(Path root, Path file) {
        if (inspect(root, file) != PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            // Attributes are read before and after decoding. Any change in type, size, times, file
            // key or parent chain means the file changed during the read, and the result is
            // discarded.
            BasicFileAttributes attributesBefore = Files.readAttributes(
                    file,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS
            );
            CompoundTag tag;
            try (InputStream stream = Files.newInputStream(
                    file,
                    StandardOpenOption.READ,
                    LinkOption.NOFOLLOW_LINKS
            )) {
                // The accounter throws once more than MAX_NBT_BYTES have been counted, and the
                // catch below turns that into empty.
                tag = NbtIo.readCompressed(stream, NbtAccounter.create(MAX_NBT_BYTES));
            }
            BasicFileAttributes attributesAfter = Files.readAttributes(
                    file,
                    BasicFileAttributes.class,
                    LinkOption.NOFOLLOW_LINKS
            );
            if (!attributesBefore.isRegularFile()
                    || !attributesAfter.isRegularFile()
                    || attributesBefore.size() != attributesAfter.size()
                    || !attributesBefore.creationTime().equals(attributesAfter.creationTime())
                    || !attributesBefore.lastModifiedTime().equals(attributesAfter.lastModifiedTime())
                    || !Objects.equals(attributesBefore.fileKey(), attributesAfter.fileKey())
                    || !safeParents(root, file)) {
                return Optional.empty();
            }
            // The payload sits under the "data" key; a missing key and a codec error both yield
            // empty.
            Tag data = tag.get("data");
            if (data == null) {
                return Optional.empty();
            }
            return CapitalSurfacePlanSavedData.CODEC
                    .parse(NbtOps.INSTANCE, data)
                    .result();
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    /**
     * The file must lie strictly below the root. Each directory from the root to the file's parent
     * must be a real directory or not exist yet, so a path not yet created still passes and
     * inspect can report MISSING.
     */
    private static boolean safeParents(Path root, Path file) throws IOException {
        Path normalizedRoot = Objects.requireNonNull(root).toAbsolutePath().normalize();
        Path normalizedFile = Objects.requireNonNull(file).toAbsolutePath().normalize();
        if (!normalizedFile.startsWith(normalizedRoot) || normalizedFile.equals(normalizedRoot)
                || normalizedFile.getParent() == null) {
            return false;
        }

        Path current = normalizedRoot;
        if (!realOrMissingDirectory(current)) {
            return false;
        }
        for (Path part : normalizedRoot.relativize(normalizedFile.getParent())) {
            current = current.resolve(part);
            if (!realOrMissingDirectory(current)) {
                return false;
            }
        }
        return true;
    }

    /**
     * A missing entry is accepted; an existing one must be a directory and not a symbolic link.
     */
    private static boolean realOrMissingDirectory(Path directory) throws IOException {
        if (!Files.exists(directory, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        var attributes = Files.readAttributes(
                directory,
                BasicFileAttributes.class,
                LinkOption.NOFOLLOW_LINKS
        );
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}

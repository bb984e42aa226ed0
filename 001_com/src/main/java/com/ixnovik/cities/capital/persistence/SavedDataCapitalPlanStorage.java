/*
 * Stores the server's capital plan in saved data and reads the resulting plan file back from disk
 * under strict checks. Writes go through the server's saved-data storage and a synchronous save.
 * Reads open the file directly, and only when each existing directory from the data root down is a
 * real directory and the file is a regular file within the byte bound. load accepts the file's
 * plan only when it equals the plan held in saved data. storeAndFlush refuses to run unless the
 * file is still missing.
 */
package com.ixnovik.cities.capital.persistence;

import com.mojang.serialization.DynamicOps;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Iterator;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.server.MinecraftServer;

/**
 * Saved-data adapter for the server's capital plan.
 *
 * <p>The plan file is only read below the data root, through real directories without symbolic
 * links, and within a fixed size bound.</p>
 */
public final class SavedDataCapitalPlanStorage implements CapitalPlanStorage {
    /**
     * Cap applied both to the file size on disk and to the NBT accounter budget used while
     * decoding.
     */
    static final long PLAN_NBT_LIMIT_BYTES = 16_384L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    public SavedDataCapitalPlanStorage(final MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Both paths are made absolute and normalized so the startsWith and relativize steps in
        // hasSafeParentChain compare paths of the same form.
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = planPath(server).toAbsolutePath().normalize();
    }

    /**
     * The plan file sits one directory below the data root, as dataRoot/namespace/path.dat;
     * inferredDataRoot relies on that depth.
     */
    static Path planPath(final MinecraftServer server) {
        return Port211.dataPath(server)
                .resolve(CapitalPlan.ID.getNamespace())
                .resolve(CapitalPlan.ID.getPath() + ".dat");
    }

    /**
     * Overload for callers holding only the file path; the root is taken as the file's
     * grandparent.
     */
    static PathState inspect(final Path path) {
        return inspect(inferredDataRoot(path), path);
    }

    /**
     * Returns INVALID when a parent step is a link or not a directory, when the file exists but is
     * not a regular file or exceeds the bound, or when any check throws. Returns MISSING when the
     * file is absent, and REGULAR_FILE otherwise.
     */
    static PathState inspect(final Path dataRoot, final Path file) {
        try {
            if (!hasSafeParentChain(dataRoot, file)) {
                return PathState.INVALID;
            }
            // Without following links, a symbolic link at the file position counts as present and
            // then fails the regular-file test below.
            if (!Files.exists(file, LinkOption.NOFOLLOW_LINKS)) {
                return PathState.MISSING;
            }
            final BasicFileAttributes attributes = Files.readAttributes(
                    file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile() && attributes.size() <= PLAN_NBT_LIMIT_BYTES
                    ? PathState.REGULAR_FILE
                    : PathState.INVALID;
        } catch (final IOException | RuntimeException e) {
            return PathState.INVALID;
        }
    }

    @Override
    public PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<CapitalPlan> load() {
        final Optional<CapitalPlan> persisted = readBack();
        if (persisted.isEmpty()) {
            return Optional.empty();
        }

        final CapitalPlan loaded =
                SrvPort.storage(server).get(CapitalPlan.TYPE.factory(), CapitalPlan.TYPE.name());
        // The file's plan only counts if it equals the plan held in saved data.
        return persisted.filter((Predicate<CapitalPlan>) persistedPlan -> persistedPlan.equals(loaded));
    }

    @Override
    public void storeAndFlush(final CapitalPlan plan) {
        Objects.requireNonNull(plan, "plan");
        // Any existing, replaced or invalid path aborts here, before saved data is modified.
        if (inspectPath() != PathState.MISSING) {
            throw new CapitalPlanBindingException(
                    "Capital plan path changed before initial persistence: " + path);
        }
        SrvPort.set(SrvPort.storage(server), CapitalPlan.TYPE, plan);
        try {
            // The save is joined so the file exists on disk once this returns; a failure is
            // rethrown as a binding exception.
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (final RuntimeException e) {
            throw new CapitalPlanBindingException("Could not synchronously save capital plan", e);
        }
    }

    @Override
    public Optional<CapitalPlan> readBack() {
        return readBounded(dataRoot, path);
    }

    static Optional<CapitalPlan> readBounded(final Path path) {
        return readBounded(inferredDataRoot(path), path);
    }

    /**
     * Every rejection or error yields an empty result instead of an exception, including a missing
     * "data" tag and a codec error.
     */
    static Optional<CapitalPlan> readBounded(final Path dataRoot, final Path file) {
        if (inspect(dataRoot, file) != PathState.REGULAR_FILE) {
            return Optional.empty();
        }

        try {
            // These attributes are compared with those read after decoding, to detect the file
            // being replaced or rewritten during the read.
            final BasicFileAttributes opened =
                    Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!opened.isRegularFile() || opened.size() > PLAN_NBT_LIMIT_BYTES) {
                return Optional.empty();
            }

            final CompoundTag tag;
            try (InputStream stream = Files.newInputStream(
                    file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                tag = NbtIo.readCompressed(stream, NbtAccounter.create(PLAN_NBT_LIMIT_BYTES));
            }
            final BasicFileAttributes closed =
                    Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // The parent chain is checked again because directories may have changed while the
            // file was being read.
            if (!sameFile(opened, closed) || !hasSafeParentChain(dataRoot, file)) {
                return Optional.empty();
            }

            final Tag data = tag.get("data");
            if (data == null) {
                return Optional.empty();
            }
            return CapitalPlan.CODEC.parse((DynamicOps<Tag>) NbtOps.INSTANCE, data).result();
        } catch (final IOException | RuntimeException e) {
            return Optional.empty();
        }
    }

    /**
     * Treats the file as unchanged when size, creation time, modification time and file key all
     * match; where the file key is null on both reads, only the other attributes decide.
     */
    private static boolean sameFile(
            final BasicFileAttributes opened, final BasicFileAttributes closed) {
        return opened.isRegularFile()
                && closed.isRegularFile()
                && opened.size() == closed.size()
                && opened.creationTime().equals(closed.creationTime())
                && opened.lastModifiedTime().equals(closed.lastModifiedTime())
                && Objects.equals(opened.fileKey(), closed.fileKey());
    }

    /**
     * Example: /srv/world/data/ns/plan.dat gives parent /srv/world/data/ns and root
     * /srv/world/data. A path with fewer than two ancestors throws.
     */
    private static Path inferredDataRoot(final Path path) {
        final Path normalized = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
        final Path dimension = normalized.getParent();
        if (dimension == null || dimension.getParent() == null) {
            throw new IllegalArgumentException("Capital plan path has no bounded data-root parent");
        }
        return dimension.getParent();
    }

    private static boolean hasSafeParentChain(final Path dataRoot, final Path file) {
        try {
            final Path root = Objects.requireNonNull(dataRoot, "dataRoot")
                    .toAbsolutePath()
                    .normalize();
            final Path candidate = Objects.requireNonNull(file, "path")
                    .toAbsolutePath()
                    .normalize();
            final Path parent = candidate.getParent();
            // Rejects a file outside the root and the root itself.
            if (parent == null || !candidate.startsWith(root) || root.equals(candidate)) {
                return false;
            }
            Path current = root;
            if (!isMissingOrRealDirectory(current)) {
                return false;
            }
            // Walks each directory from the root to the file's parent, for example root and then
            // root/ns; any existing step that is not a real directory fails.
            final Iterator<Path> segments = root.relativize(parent).iterator();
            while (segments.hasNext()) {
                current = current.resolve(segments.next());
                if (!isMissingOrRealDirectory(current)) {
                    return false;
                }
            }
            return true;
        } catch (final IOException | RuntimeException e) {
            return false;
        }
    }

    /**
     * An absent path is accepted so that a plan directory not yet created still lets inspect
     * report MISSING.
     */
    private static boolean isMissingOrRealDirectory(final Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        final BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}

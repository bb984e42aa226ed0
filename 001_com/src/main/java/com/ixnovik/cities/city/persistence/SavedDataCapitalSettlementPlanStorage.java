package com.ixnovik.cities.city.persistence;

import de.calsator.world.port211.Port211;
import de.calsator.world.port211.SrvPort;

import java.io.IOException;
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
import net.minecraft.server.MinecraftServer;

/**
 * Exclusive capital persistence for one server using Port211's normal level-storage lifecycle.
 * Only the file named by {@link CapitalSettlementPlan#ID} below the data root holds the payload.
 */
public final class SavedDataCapitalSettlementPlanStorage implements CapitalSettlementPlanStorage {
    /**
     * Upper bound for the plan file size and for NBT read accounting (four mebibytes).
     */
    static final long PLAN_NBT_LIMIT_BYTES = 4L * 1024L * 1024L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    /**
     * Binds to {@code Port211.dataPath(server)/<ID namespace>/<ID path>.dat}.
     */
    public SavedDataCapitalSettlementPlanStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Both paths are made absolute and normalized once, so later containment checks compare
        // the same form.
        dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        path = planPath(server).toAbsolutePath().normalize();
    }

    /**
     * Returns the capital settlement data file location below Port211's data path.
     *
     * @param server live server whose selected storage root is queried
     * @return capital settlement data path, not yet normalized
     */
    static Path planPath(MinecraftServer server) {
        // An ID with namespace ns and path p maps to <data path>/ns/p.dat.
        return Port211.dataPath(server)
                .resolve(CapitalSettlementPlan.ID.getNamespace())
                .resolve(CapitalSettlementPlan.ID.getPath() + ".dat");
    }

    /**
     * Returns whether the complete path is missing or a bounded regular no-follow file beneath root.
     *
     * @param dataRoot selected data root
     * @param path exact Port211 SavedData path
     * @return missing or regular-file state, or invalid for links, wrong types, or unreadable attributes
     */
    static CapitalSettlementPlanStorage.PathState inspect(Path dataRoot, Path path) {
        try {
            // This runs before the existence test, so a linked or non-directory ancestor gives
            // INVALID instead of MISSING.
            if (!hasSafeParentChain(dataRoot, path)) {
                return CapitalSettlementPlanStorage.PathState.INVALID;
            }
            // Without following links, a dangling symlink still counts as present and then fails
            // the regular-file test below.
            if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
                return CapitalSettlementPlanStorage.PathState.MISSING;
            }
            var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // A file of exactly 4,194,304 bytes still passes.
            return attributes.isRegularFile() && attributes.size() <= PLAN_NBT_LIMIT_BYTES
                    ? CapitalSettlementPlanStorage.PathState.REGULAR_FILE
                    : CapitalSettlementPlanStorage.PathState.INVALID;
        } catch (IOException | RuntimeException ignored) {
            // Failures are reported as INVALID rather than thrown.
            return CapitalSettlementPlanStorage.PathState.INVALID;
        }
    }

    @Override
    public CapitalSettlementPlanStorage.PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<CapitalSettlementPlan> load() {
        // Returns the file's plan only when it equals the copy attached to server storage. Any
        // disagreement yields empty.
        var stored = readBounded(dataRoot, path);
        if (stored.isEmpty()) {
            return Optional.empty();
        }
        var attached = SrvPort.storage(server).get(
                CapitalSettlementPlan.TYPE.factory(), CapitalSettlementPlan.TYPE.name()
        );
        return stored.filter(candidate -> candidate.equals(attached));
    }

    @Override
    public void storeAndFlush(CapitalSettlementPlan plan) {
        Objects.requireNonNull(plan, "capital settlement plan");
        // Only a missing path may be written, so an existing file, valid or not, is never
        // overwritten through this method.
        if (inspectPath() != CapitalSettlementPlanStorage.PathState.MISSING) {
            throw new CapitalSettlementPlanBindingException(
                    "Capital settlement path changed before initial persistence: " + path
            );
        }
        SrvPort.set(SrvPort.storage(server), CapitalSettlementPlan.TYPE, plan);
        try {
            // The save is joined, so the file can be read back right after this returns. Runtime
            // failures are wrapped.
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (RuntimeException exception) {
            throw new CapitalSettlementPlanBindingException(
                    "Could not synchronously save capital settlement plan", exception
            );
        }
    }

    @Override
    public Optional<CapitalSettlementPlan> readBack() {
        // Unlike load, this reads only the file, so it reflects what reached disk regardless of
        // the attached copy.
        return readBounded(dataRoot, path);
    }

    /**
     * Decodes the "data" entry of a bounded no-follow {@code CompoundTag} root from one regular file
     * while rejecting links and files that changed during the read.
     */
    static Optional<CapitalSettlementPlan> readBounded(Path dataRoot, Path path) {
        if (inspect(dataRoot, path) != CapitalSettlementPlanStorage.PathState.REGULAR_FILE) {
            return Optional.empty();
        }
        try {
            // Fresh attributes are taken here because the ones read by inspect are not kept.
            var before = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            if (!before.isRegularFile() || before.size() > PLAN_NBT_LIMIT_BYTES) {
                return Optional.empty();
            }
            CompoundTag root;
            try (var input = Files.newInputStream(
                    path, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS
            )) {
                // The accounter caps decoded NBT at the same 4 MiB. The file-size limit alone does
                // not bound the decompressed size.
                root = NbtIo.readCompressed(input, NbtAccounter.create(PLAN_NBT_LIMIT_BYTES));
            }
            var after = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // A changed size, timestamp or file key, or a link appearing in the parent chain
            // during the read, discards the result.
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, path)) {
                return Optional.empty();
            }
            var encoded = root.get("data");
            if (encoded == null) {
                return Optional.empty();
            }
            // An undecodable entry yields empty through result().
            return CapitalSettlementPlan.CODEC.parse(NbtOps.INSTANCE, encoded).result();
        } catch (IOException | RuntimeException ignored) {
            return Optional.empty();
        }
    }

    private static boolean sameFile(BasicFileAttributes before, BasicFileAttributes after) {
        return before.isRegularFile()
                && after.isRegularFile()
                && before.size() == after.size()
                && before.creationTime().equals(after.creationTime())
                && before.lastModifiedTime().equals(after.lastModifiedTime())
                && Objects.equals(before.fileKey(), after.fileKey());
    }

    /**
     * Confirms that the path lies strictly below the data root and that the root and every existing
     * path component between them are real directories rather than links.
     */
    private static boolean hasSafeParentChain(Path dataRoot, Path path) {
        try {
            var root = Objects.requireNonNull(dataRoot, "dataRoot").toAbsolutePath().normalize();
            var target = Objects.requireNonNull(path, "path").toAbsolutePath().normalize();
            var parent = target.getParent();
            // startsWith compares whole name components, and the root itself is never a valid
            // target.
            if (parent == null || !target.startsWith(root) || root.equals(target)
                    || !isMissingOrRealDirectory(root)) {
                return false;
            }
            var current = root;
            for (var name : root.relativize(parent)) {
                current = current.resolve(name);
                if (!isMissingOrRealDirectory(current)) {
                    return false;
                }
            }
            return true;
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Missing components pass, so a plan file that does not exist yet can be reported MISSING.
     */
    private static boolean isMissingOrRealDirectory(Path path) throws IOException {
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
            return true;
        }
        var attributes = Files.readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}

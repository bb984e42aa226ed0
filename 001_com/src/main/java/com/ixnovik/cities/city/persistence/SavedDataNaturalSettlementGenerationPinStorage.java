/*
 * Persists a natural settlement generation pin through the server's saved-data storage, and reads
 * the resulting file back from disk under strict checks. The constructor fixes the normalized data
 * root and pin path once. inspectPath, load and readBack all go through inspect and readBounded,
 * which reject a path with a symlinked or non-directory parent, a non-regular file, or one over
 * the byte limit. storeAndFlush requires the path to be missing, then sets the pin in storage and
 * saves synchronously. load returns the disk pin only when it equals the pin held in storage.
 */
package com.ixnovik.cities.city.persistence;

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

/** Stores the natural settlement generation pin as server saved data and reads its file back with size and path checks. */
public final class SavedDataNaturalSettlementGenerationPinStorage
        implements NaturalSettlementGenerationPinStorage {
    /**
     * Serves both as the on-disk size cap in inspect and as the NBT accounter budget while
     * decoding, so 65536 bytes for each.
     */
    static final long PIN_NBT_LIMIT_BYTES = 64 * 1024L;

    private final MinecraftServer server;
    private final Path dataRoot;
    private final Path path;

    public SavedDataNaturalSettlementGenerationPinStorage(MinecraftServer server) {
        this.server = Objects.requireNonNull(server, "server");
        // Both paths are made absolute and normalized so that the startsWith and equals checks in
        // hasSafeParentChain compare like forms.
        this.dataRoot = Port211.dataPath(server).toAbsolutePath().normalize();
        this.path = pinPath(server).toAbsolutePath().normalize();
    }

    /**
     * An ID with namespace a and path b maps to <dataPath>/a/b.dat.
     */
    static Path pinPath(MinecraftServer server) {
        return Port211.dataPath(server)
                .resolve(NaturalSettlementGenerationPin.ID.getNamespace())
                .resolve(NaturalSettlementGenerationPin.ID.getPath() + ".dat");
    }

    @Override
    public PathState inspectPath() {
        return inspect(dataRoot, path);
    }

    @Override
    public Optional<NaturalSettlementGenerationPin> load() {
        // The disk copy is checked first; a missing or rejected file gives empty without touching
        // storage.
        Optional<NaturalSettlementGenerationPin> file = readBounded(dataRoot, path);
        if (file.isEmpty()) return Optional.empty();
        NaturalSettlementGenerationPin cached = SrvPort.storage(server)
                .get(NaturalSettlementGenerationPin.TYPE.factory(), NaturalSettlementGenerationPin.TYPE.name());
        // The file and storage must agree; a null from storage fails equals, so the result is
        // empty.
        return file.filter(pin -> pin.equals(cached));
    }

    @Override
    public void storeAndFlush(NaturalSettlementGenerationPin pin) {
        Objects.requireNonNull(pin, "natural settlement generation pin");
        // Only MISSING passes, so an existing file or an invalid path is never written over here.
        if (inspectPath() != PathState.MISSING) {
            throw new NaturalSettlementPlanBindingException(
                    "Natural settlement generation pin path changed before persistence: " + path);
        }
        // The pin must be set in storage before the save, or saveAndJoin would have nothing new to
        // write.
        SrvPort.set(SrvPort.storage(server), NaturalSettlementGenerationPin.TYPE, pin);
        try {
            SrvPort.saveAndJoin(SrvPort.storage(server));
        } catch (RuntimeException exception) {
            throw new NaturalSettlementPlanBindingException(
                    "Could not synchronously save natural settlement generation pin", exception);
        }
    }

    @Override
    public Optional<NaturalSettlementGenerationPin> readBack() {
        return readBounded(dataRoot, path);
    }

    /**
     * The parent chain is checked before existence, so a file under a symlinked directory is
     * INVALID, not MISSING. Any I/O or runtime error also becomes INVALID.
     */
    static PathState inspect(Path dataRoot, Path pinPath) {
        try {
            if (!hasSafeParentChain(dataRoot, pinPath)) return PathState.INVALID;
            // With NOFOLLOW_LINKS a dangling symlink still counts as existing, and its attributes
            // then make it INVALID.
            if (!Files.exists(pinPath, LinkOption.NOFOLLOW_LINKS)) return PathState.MISSING;
            BasicFileAttributes attributes = Files.readAttributes(
                    pinPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            return attributes.isRegularFile()
                    && !attributes.isSymbolicLink()
                    && attributes.size() <= PIN_NBT_LIMIT_BYTES
                    ? PathState.REGULAR_FILE
                    : PathState.INVALID;
        } catch (IOException | RuntimeException exception) {
            return PathState.INVALID;
        }
    }

    static Optional<NaturalSettlementGenerationPin> readBounded(Path dataRoot, Path pinPath) {
        if (inspect(dataRoot, pinPath) != PathState.REGULAR_FILE) return Optional.empty();
        try {
            // Attributes are taken before and after decoding, so a file replaced or changed during
            // the read is rejected.
            BasicFileAttributes before = Files.readAttributes(
                    pinPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            CompoundTag tag;
            try (InputStream input = Files.newInputStream(
                    pinPath, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
                // Decoded NBT beyond the same 64 KiB budget throws, which the catch below turns
                // into empty.
                tag = NbtIo.readCompressed(input, NbtAccounter.create(PIN_NBT_LIMIT_BYTES));
            }
            BasicFileAttributes after = Files.readAttributes(
                    pinPath, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            // The parent chain is checked again, because a directory could have become a link
            // while the file was read.
            if (!sameFile(before, after) || !hasSafeParentChain(dataRoot, pinPath)) return Optional.empty();
            // The pin is expected under the "data" key of the root compound; without it the result
            // is empty.
            Tag data = tag.get("data");
            if (data == null) return Optional.empty();
            // A codec failure gives empty through result() rather than an exception.
            return NaturalSettlementGenerationPin.CODEC.parse(NbtOps.INSTANCE, data).result();
        } catch (IOException | RuntimeException exception) {
            return Optional.empty();
        }
    }

    private static boolean sameFile(BasicFileAttributes first, BasicFileAttributes second) {
        // fileKey may be null on some file systems; Objects.equals treats two nulls as the same
        // file.
        return first.isRegularFile() && second.isRegularFile()
                && first.size() == second.size()
                && first.creationTime().equals(second.creationTime())
                && first.lastModifiedTime().equals(second.lastModifiedTime())
                && Objects.equals(first.fileKey(), second.fileKey());
    }

    private static boolean hasSafeParentChain(Path dataRoot, Path pinPath) {
        try {
            Path root = Objects.requireNonNull(dataRoot, "data root").toAbsolutePath().normalize();
            Path pin = Objects.requireNonNull(pinPath, "pin path").toAbsolutePath().normalize();
            Path parent = pin.getParent();
            // Rejects a pin outside the root, a pin equal to the root, or one with no parent.
            if (parent == null || !pin.startsWith(root) || root.equals(pin)) return false;
            Path cursor = root;
            if (!isMissingOrRealDirectory(cursor)) return false;
            // Walks from the root down to the pin's parent; for root /d and pin /d/a/b.dat it
            // checks /d, then /d/a.
            for (Path component : root.relativize(parent)) {
                cursor = cursor.resolve(component);
                if (!isMissingOrRealDirectory(cursor)) return false;
            }
            return true;
        } catch (IOException | RuntimeException exception) {
            return false;
        }
    }

    private static boolean isMissingOrRealDirectory(Path path) throws IOException {
        // A missing directory is allowed, because the pin may not have been written yet.
        if (!Files.exists(path, LinkOption.NOFOLLOW_LINKS)) return true;
        BasicFileAttributes attributes = Files.readAttributes(
                path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        return attributes.isDirectory() && !attributes.isSymbolicLink();
    }
}

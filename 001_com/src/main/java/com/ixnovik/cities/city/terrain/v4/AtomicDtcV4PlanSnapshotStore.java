/*
 * Persists a single encoded plan snapshot under the world's data directory and reads it back. load
 * returns empty when the file is absent; otherwise it decodes the file through
 * DtcV4PlanSnapshotCodec and wraps any failure. publishNew refuses to run if the file already
 * exists. It writes a temporary sibling, forces it to disk and compares a bounded re-read with the
 * encoded bytes before moving the file into place atomically. Both methods synchronize on the
 * instance and read through readBounded, which caps the size and refuses anything that is not a
 * regular file.
 */
package com.ixnovik.cities.city.terrain.v4;

import de.calsator.world.port211.Port211;

import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.Arrays;
import java.util.Objects;
import java.util.Optional;

import net.minecraft.server.MinecraftServer;

/**
 * The world's one authoritative V4 plan snapshot ({@code data/b7_cities/v4_plan_snapshot.dtcv4}),
 * written once by an atomic move after a verified read-back and never overwritten.
 */
public final class AtomicDtcV4PlanSnapshotStore {
    private final Path dataRoot;
    private final Path path;

    public AtomicDtcV4PlanSnapshotStore(MinecraftServer server) {
        this(Port211.dataPath(Objects.requireNonNull(server, "server")));
    }

    AtomicDtcV4PlanSnapshotStore(Path dataRoot) {
        // Normalizing to an absolute path keeps path() independent of the working directory.
        this.dataRoot = Objects.requireNonNull(dataRoot, "world data root").toAbsolutePath().normalize();
        this.path = this.dataRoot.resolve("b7_cities").resolve("v4_plan_snapshot.dtcv4");
    }

    public Path path() {
        return this.path;
    }

    /** Empty when no snapshot was published; a present but unreadable snapshot is fatal. */
    public synchronized Optional<DtcV4PlanSnapshotCodec.Snapshot> load() {
        // With NOFOLLOW_LINKS, a symbolic link at this path counts as present, and readBounded
        // then rejects it as not a regular file.
        if (!Files.exists(this.path, LinkOption.NOFOLLOW_LINKS)) {
            return Optional.empty();
        }
        try {
            return Optional.of(DtcV4PlanSnapshotCodec.decode(readBounded(this.path)));
        } catch (IOException | RuntimeException failure) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot is unreadable: " + this.path, failure);
        }
    }

    public synchronized void publishNew(DtcV4PlanSnapshotCodec.Snapshot snapshot) {
        // Encoding happens before any filesystem work, so a snapshot that cannot be encoded leaves
        // no file behind.
        byte[] encoded = DtcV4PlanSnapshotCodec.encode(Objects.requireNonNull(snapshot, "V4 plan snapshot"));
        if (Files.exists(this.path, LinkOption.NOFOLLOW_LINKS)) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot already exists: " + this.path);
        }
        Path temporary = null;
        try {
            Files.createDirectories(this.path.getParent());
            // The temporary file sits in the target directory, which keeps the final move within
            // one filesystem as an atomic move requires.
            temporary = Files.createTempFile(this.path.getParent(), ".pending-", ".tmp");
            Files.write(temporary, encoded, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING);
            try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.WRITE)) {
                // force(true) flushes both data and metadata before the read-back and the move.
                channel.force(true);
            }
            if (!Arrays.equals(encoded, readBounded(temporary))) {
                throw new DtcV4PlanPersistenceException("V4 plan snapshot failed read-back: " + temporary);
            }
            Files.move(temporary, this.path, StandardCopyOption.ATOMIC_MOVE);
            // Clearing temporary after the move stops the finally block from deleting the file
            // that was just published.
            temporary = null;
        } catch (AtomicMoveNotSupportedException failure) {
            throw new DtcV4PlanPersistenceException(
                    "Filesystem cannot atomically publish the V4 plan snapshot " + this.path, failure);
        } catch (IOException failure) {
            throw new DtcV4PlanPersistenceException("Could not persist the V4 plan snapshot " + this.path, failure);
        } finally {
            if (temporary != null) {
                try {
                    Files.deleteIfExists(temporary);
                } catch (IOException ignored) {
                    // Best-effort cleanup of the unpublished temporary file.
                }
            }
        }
    }

    private static byte[] readBounded(Path file) throws IOException {
        BasicFileAttributes attributes = Files.readAttributes(file, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
        // The size is first checked from the attributes. The read below then allows one extra byte
        // to catch a file that grew after the check.
        if (!attributes.isRegularFile() || attributes.size() > DtcV4PlanSnapshotCodec.MAXIMUM_SNAPSHOT_BYTES) {
            throw new DtcV4PlanPersistenceException("V4 plan snapshot is not a bounded regular file: " + file);
        }
        try (InputStream input = Files.newInputStream(file, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            byte[] bytes = input.readNBytes(DtcV4PlanSnapshotCodec.MAXIMUM_SNAPSHOT_BYTES + 1);
            if (bytes.length > DtcV4PlanSnapshotCodec.MAXIMUM_SNAPSHOT_BYTES) {
                throw new DtcV4PlanPersistenceException("V4 plan snapshot grew past its bound: " + file);
            }
            return bytes;
        }
    }
}

/*
 * Records a small binary witness file under the world data root, once per marker and world seed,
 * when a chunk loads as newly generated and its plan binding, prepared work package and pending
 * attachment all agree with the marker; reopenExact later checks that those exact bytes are on
 * disk. The bytes are written to a uniquely named temporary file, flushed, re-read and then
 * hard-linked to a content-addressed target, so the target appears only with complete contents.
 * Both entry points rerun matches first and report every IOException or RuntimeException as false.
 * They must run on the server thread, because matches rejects any other thread.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

/** Runtime-private crash witness. */
final class OrdinaryFirstGenerationIssuanceJournal {
    /**
     * Written first by encode; changing it changes every record, so files already on disk would no
     * longer compare identical.
     */
    private static final byte[] MAGIC = "DTCROFI1".getBytes(StandardCharsets.US_ASCII);
    /**
     * Walked one segment at a time by directory, relative to the world data root.
     */
    private static final String DIRECTORY = "b7_roads/ordinary_first_generation/v1";
    /**
     * Both the initial buffer capacity and the hard limit that encode enforces.
     */
    private static final int MAX_BYTES = 512;

    private OrdinaryFirstGenerationIssuanceJournal() {}

    /**
     * Returns true only when the load is a new chunk, matches holds, and a byte-identical target
     * exists whose receipt is synced.
     */
    static boolean issueAtFirstGeneration(ChunkEvent.Load eventIdentity, ServerLevel level,
            LevelChunk chunk, RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage pcwp,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        // Identity comparison, so the event must carry these exact level and chunk objects.
        if (eventIdentity == null || eventIdentity.getLevel() != level || eventIdentity.getChunk() != chunk) {
            return false;
        }
        try {
            // Loads of chunks that already existed never issue a record.
            if (!eventIdentity.isNewChunk() || !matches(level, chunk, binding, pcwp, marker)) {
                return false;
            }
            Path directory = directory(level, true);
            Path target = target(directory, marker, level.getSeed());
            byte[] encoded = encode(marker, level.getSeed());
            // An existing target is never overwritten, so repeated issuance for the same marker
            // succeeds only when its bytes are identical.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return identical(target, encoded)
                        && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
            }
            // The leading dot and random UUID keep concurrent writers apart, and CREATE_NEW fails
            // rather than reuse an existing file.
            Path temporary = directory.resolve("." + address(marker, level.getSeed())
                    + "." + UUID.randomUUID() + ".tmp");
            try {
                try (FileChannel channel = FileChannel.open(temporary, StandardOpenOption.CREATE_NEW,
                        StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                    ByteBuffer buffer = ByteBuffer.wrap(encoded);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    // Content and metadata are forced to disk before linking, so the published
                    // target never points at unflushed data.
                    channel.force(true);
                }
                // The bytes are read back so that only a verified copy is linked.
                if (!identical(temporary, encoded)) return false;
                try {
                    // createLink fails if another writer published first; that writer's target is
                    // then accepted only when its bytes are identical.
                    Files.createLink(target, temporary);
                } catch (FileAlreadyExistsException exception) {
                    return identical(target, encoded)
                            && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
                }
                // The target is re-verified after linking rather than trusting the temporary file.
                return identical(target, encoded)
                        && TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
            } finally {
                // Runs on every path; after a successful link the data stays reachable through the
                // target.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    /**
     * Passes create=false, so a missing directory throws NoSuchFileException, which is caught and
     * yields false.
     */
    static boolean reopenExact(ServerLevel level, LevelChunk chunk,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage pcwp,
            DeferredCurrentChunkMarkerCodec.Marker marker) {
        try {
            return matches(level, chunk, binding, pcwp, marker)
                    && readExact(directory(level, false), marker, level.getSeed());
        } catch (IOException | RuntimeException invalid) {
            return false;
        }
    }

    private static boolean matches(ServerLevel level, LevelChunk chunk,
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage pcwp,
            DeferredCurrentChunkMarkerCodec.Marker marker) throws IOException {
        // Null and thread checks come before any dereference of the arguments.
        if (level == null || chunk == null || binding == null || pcwp == null || marker == null
                || chunk.getLevel() != level || level.getServer() == null || !level.getServer().isSameThread()
                || !binding.requireCurrent(level)) {
            return false;
        }
        VerifiedRoadPlanBundle bundle = binding.bundle();
        PreparedChunkSlice slice = pcwp.slice();
        // Rejects slices that have tunnel groups or bridge-bank stages, then requires seed,
        // dimension, chunk coordinates and every root to agree across the bundle, binding, slice,
        // chunk and marker.
        if (slice == null || !slice.tunnelConstructionGroups().isEmpty()
                || !BridgeBankStagePlan.derive(binding, level, pcwp).isEmpty()
                || bundle.manifest().worldSeed() != level.getSeed()
                || !bundle.manifest().dimension().equals(level.dimension().location().toString())
                || !bundle.manifest().worldIdentityRootSha256()
                .equals(binding.index().generation().world().worldIdentityRootSha256())
                || !bundle.archivePreflight().matches(
                        bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette())
                || !bundle.archivePreflight().matchesSlice(slice)
                || !marker.dimension().equals(slice.dimension())
                || !marker.dimension().equals(level.dimension().location().toString())
                || marker.chunkX() != chunk.getPos().x || marker.chunkZ() != chunk.getPos().z
                || marker.chunkX() != slice.chunk().x() || marker.chunkZ() != slice.chunk().z()
                || !marker.worldIdentityRootSha256().equals(bundle.manifest().worldIdentityRootSha256())
                || !marker.citiesIndexRootSha256().equals(binding.index().canonicalRootSha256())
                || !marker.roadPlanRootSha256().equals(bundle.chunkArchive().planRootSha256())
                || !marker.chunkSliceRootSha256().equals(slice.rootSha256())) {
            return false;
        }
        // The pending attachment must read back non-empty, and the binding is checked again
        // afterwards so that it is still current once that read is done.
        return !DeferredCurrentChunkPendingAttachment.readPendingExact(chunk, level, bundle.archivePreflight(),
                slice, marker).isEmpty()
                && binding.requireCurrent(level);
    }

    /**
     * The layout is the magic, the seed as 8 bytes, the dimension in modified UTF-8 with a 2-byte
     * length, the two coordinates, then six roots as raw ASCII with no length prefix; the last
     * root hashes the seed and the marker root under a domain string.
     */
    static byte[] encode(DeferredCurrentChunkMarkerCodec.Marker marker, long worldSeed) throws IOException {
        Objects.requireNonNull(marker, "marker");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(MAX_BYTES);
        try (DataOutputStream stream = new DataOutputStream(bytes)) {
            stream.write(MAGIC);
            stream.writeLong(worldSeed);
            stream.writeUTF(marker.dimension());
            stream.writeInt(marker.chunkX());
            stream.writeInt(marker.chunkZ());
            writeRoot(stream, marker.worldIdentityRootSha256());
            writeRoot(stream, marker.citiesIndexRootSha256());
            writeRoot(stream, marker.roadPlanRootSha256());
            writeRoot(stream, marker.chunkSliceRootSha256());
            writeRoot(stream, marker.rootSha256());
            writeRoot(stream, new CanonicalSha256("dtc-road-network:ordinary-first-generation-issuance:v1")
                    .put(worldSeed).put(marker.rootSha256()).finish());
        }
        byte[] encoded = bytes.toByteArray();
        // Checked after the record is built, so an overlong dimension string raises IOException
        // here and the caller reports false.
        if (encoded.length > MAX_BYTES) throw new IOException("ORDINARY_ISSUANCE_SIZE");
        return encoded;
    }

    static boolean readExact(Path directory, DeferredCurrentChunkMarkerCodec.Marker marker,
            long worldSeed) throws IOException {
        // The directory is rejected when it is missing, not a directory or a symbolic link.
        if (directory == null || Files.isSymbolicLink(directory)
                || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS)) {
            return false;
        }
        return identical(target(directory, marker, worldSeed), encode(marker, worldSeed));
    }

    /**
     * Symbolic links and files whose size differs from the expected length fail before any bytes
     * are read.
     */
    private static boolean identical(Path file, byte[] expected) throws IOException {
        if (Files.isSymbolicLink(file) || !Files.isRegularFile(file, LinkOption.NOFOLLOW_LINKS)
                || Files.size(file) != expected.length) {
            return false;
        }
        return Arrays.equals(Files.readAllBytes(file), expected);
    }

    /**
     * The name comes only from the seed and the marker root, so the same pair always maps to the
     * same file.
     */
    static Path target(Path directory, DeferredCurrentChunkMarkerCodec.Marker marker, long worldSeed) {
        return directory.resolve(address(marker, worldSeed) + ".issuance-v1.bin");
    }

    private static String address(DeferredCurrentChunkMarkerCodec.Marker marker, long worldSeed) {
        return new CanonicalSha256("dtc-road-network:ordinary-first-generation-address:v1")
                .put(worldSeed).put(marker.rootSha256()).finish();
    }

    private static Path directory(ServerLevel level, boolean create) throws IOException {
        // The world root must be absolute, a real directory, not a symbolic link, and not the
        // filesystem root.
        Path world = Port211.dataPath(Objects.requireNonNull(level.getServer(), "world data root"))
                .toAbsolutePath().normalize();
        if (world.getRoot() == null || world.equals(world.getRoot())
                || !Files.isDirectory(world, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(world)) {
            throw new IOException("UNSAFE_WORLD_DATA_ROOT");
        }
        Path current = world;
        for (String segment : DIRECTORY.split("/")) {
            current = current.resolve(segment);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                // Each existing segment must be a real directory rather than a link or a file.
                if (Files.isSymbolicLink(current) || !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("UNSAFE_ISSUANCE_DIRECTORY");
                }
            } else if (create) {
                // The parent directory is synced after each creation so that the new entry
                // survives a crash.
                Files.createDirectory(current);
                TunnelPortalGroupIssuanceStore.syncDirectory(current.getParent());
            } else {
                throw new NoSuchFileException(current.toString());
            }
        }
        // Guards against the resolved path ending up outside the world root.
        if (!current.normalize().startsWith(world)) throw new IOException("ISSUANCE_DIRECTORY_ESCAPE");
        return current;
    }

    private static void writeRoot(DataOutputStream stream, String root) throws IOException {
        stream.write(root.getBytes(StandardCharsets.US_ASCII));
    }
}

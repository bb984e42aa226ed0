/*
 * Records a small binary receipt on disk the first time a newly generated chunk with a deferred
 * marker loads, one receipt per chunk and tunnel portal group, and later confirms that exact
 * receipt is still there. issueAtFirstGeneration and reopenExact share one path scheme.
 * directory() yields a checked folder under the world data path, address() hashes the world, plan,
 * group, dimension and chunk into a file name, and encode() builds the exact bytes the file must
 * hold. A receipt is written to a uniquely named temporary file, flushed, read back and
 * hard-linked to its final name, so a published receipt is never overwritten. Both entry points
 * require the server thread and return false on any failure instead of throwing.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkSlice;
import com.ixnovik.roadnetwork.materialization.PreparedTunnelPortalConstructionGroup;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import de.calsator.world.port211.Port211;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.nio.file.AccessDeniedException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.event.level.ChunkEvent;

final class TunnelPortalGroupIssuanceStore {
    /**
     * Leading bytes of every receipt; identical() compares them again after reading a file.
     */
    private static final byte[] MAGIC = "DTCTGIS1".getBytes(StandardCharsets.US_ASCII);
    private static final String DIRECTORY = "b7_roads/tunnel_portal_group/v1";

    /**
     * Upper bound on an encoded receipt in bytes; encode() also uses it as the initial buffer size
     * and throws when its output is larger.
     */
    private static final int MAX_BYTES = 1024;


    private TunnelPortalGroupIssuanceStore() {
    }

    /**
     * Returns true only when the receipt for this marker and group exists with exactly the
     * expected bytes and has been flushed along with its directory. A repeat call with the same
     * inputs finds the file and returns true if the bytes match, so calls are idempotent.
     * Differing content yields false and is left in place.
     */
    static boolean issueAtFirstGeneration(
        ChunkEvent.Load event,
        ServerLevel level,
        LevelChunk chunk,
        DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedChunkSlice slice,
        PreparedTunnelPortalConstructionGroup group) {
        // The event must carry this exact level and chunk by identity, and the caller must be on
        // the server's own thread; otherwise nothing on disk is touched.
        if (event == null || level == null || chunk == null || marker == null
        || slice == null || group == null
        || event.getLevel() != level || event.getChunk() != chunk
        || chunk.getLevel() != level || level.getServer() == null
        || !level.getServer().isSameThread()) return false;
        try {
            // Only a chunk generated during this load qualifies; a chunk read back from storage
            // returns false here and is handled by reopenExact.
            if (!event.isNewChunk() || !matches(
                level, chunk, marker, slice, group)) return false;
            Path directory = directory(level, true);
            byte[] expected = encode(marker, group);
            Path target = target(directory, marker, group);
            // An existing receipt, including one linked just before a crash, is accepted only if
            // byte-identical, and is then flushed again so it survives a restart.
            if (Files.exists(target, LinkOption.NOFOLLOW_LINKS)) {
                return identical(target, expected) && syncReceiptForRestart(target, directory);
            }
            // A fresh UUID per attempt keeps temporaries from different attempts apart; CREATE_NEW
            // below fails rather than reuse an existing file.
            Path temporary = directory.resolve("." + address(
                marker, group) + "." + UUID.randomUUID() + ".tmp");
            try {
                try (FileChannel channel = FileChannel.open(
                    temporary, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                    ByteBuffer buffer = ByteBuffer.wrap(expected);
                    while (buffer.hasRemaining()) channel.write(buffer);
                    // Forcing the data before linking means the final name only ever points at
                    // content that is already on disk.
                    channel.force(true);
                }
                // Reading the file back means a short or corrupted write is never published.
                if (!identical(temporary, expected)) return false;
                try {
                    // createLink fails when the target already exists, so the first writer wins
                    // and no receipt is replaced. A file placed there by another writer is
                    // accepted only if it is byte-identical.
                    Files.createLink(target, temporary);
                } catch (FileAlreadyExistsException ignored) {
                    return identical(target, expected) && syncReceiptForRestart(target, directory);
                }
                return identical(target, expected) && syncReceiptForRestart(target, directory);
            } finally {
                // Runs on every exit from the inner block. After a successful link the target name
                // still holds the data, so deleting the temporary name leaves the receipt intact.
                Files.deleteIfExists(temporary);
            }
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Checks on a later load that the receipt for this marker and group is present with exactly
     * the bytes encode() produces now. The directory is not created here: a missing segment makes
     * directory() throw NoSuchFileException, which is caught and returns false.
     */
    static boolean reopenExact(
        ServerLevel level,
        LevelChunk chunk,
        DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedChunkSlice slice,
        PreparedTunnelPortalConstructionGroup group) {
        if (!matches(level, chunk, marker, slice, group)
        || level.getServer() == null
        || !level.getServer().isSameThread()) return false;
        try {
            Path target = target(directory(level, false), marker, group);
            return Files.exists(target, LinkOption.NOFOLLOW_LINKS)
                && identical(target, encode(marker, group));
        } catch (IOException | RuntimeException failure) {
            return false;
        }
    }

    /**
     * Cross-checks that every argument describes the same chunk and group. The group must belong
     * to the slice and match its physical coverage, the slice and group hashes must equal the
     * marker's, and dimension and chunk coordinates must agree across level, marker, slice and
     * group. A null argument yields false.
     */
    private static boolean matches(
        ServerLevel level,
        LevelChunk chunk,
        DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedChunkSlice slice,
        PreparedTunnelPortalConstructionGroup group) {
        return level != null && chunk != null && marker != null
            && slice != null && group != null
            && chunk.getLevel() == level && slice.tunnelConstructionGroups()
            .contains(group) && group.matchesLocalPhysicalCoverage(
            slice.structureProof()
                .physicalCoverage()
                .orElse(null)) && slice.rootSha256().equals(marker.chunkSliceRootSha256())
            && slice.planRootSha256().equals(marker.roadPlanRootSha256())
            && slice.dimension().equals(marker.dimension())
            && slice.chunk().x() == marker.chunkX()
            && slice.chunk().z() == marker.chunkZ()
            && group.dimension().equals(level.dimension()
            .location().toString()) && group.dimension()
            .equals(marker.dimension()) && group.localChunk()
            .x() == chunk.getPos().x && group.localChunk()
            .z() == chunk.getPos().z && marker.chunkX() == chunk.getPos().x
            && marker.chunkZ() == chunk.getPos().z && group
            .worldIdentityRootSha256()
            .equals(marker.worldIdentityRootSha256()) && group
            .planRootSha256().equals(marker.roadPlanRootSha256());
    }

    /**
     * Writes nine hash strings as raw ASCII, then the dimension, route revision, station, chunk
     * coordinates, member count and member coordinates. It ends with a domain-separated hash of
     * the marker root, local root and group root.
     */
    private static byte[] encode(
        DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedTunnelPortalConstructionGroup group)
        throws IOException {
        ByteArrayOutputStream bytes =
            new ByteArrayOutputStream(MAX_BYTES);
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.write(MAGIC);
            for (String root : List.of(
                marker.rootSha256(), marker.worldIdentityRootSha256(),
                marker.citiesIndexRootSha256(),
                marker.roadPlanRootSha256(),
                marker.chunkSliceRootSha256(), group
                    .groupRootSha256(), group.localRootSha256(),
                group.physicalPlanRootSha256(), group
                    .manifestRootSha256())) writeRoot(out, root);
            out.writeUTF(group.dimension());
            out.writeLong(group.routeRevision());
            out.writeInt(group.station());
            out.writeInt(marker.chunkX());
            out.writeInt(marker.chunkZ());
            out.writeByte(group.memberChunks().size());
            for (ChunkKey key : group.memberChunks()) {
                out.writeInt(key.x());
                out.writeInt(key.z());
            }
            writeRoot(out, new CanonicalSha256(
                "dtc-road-network:tunnel-group-first-issuance:v1")
                .put(marker.rootSha256())
                .put(group.localRootSha256())
                .put(group.groupRootSha256()).finish());
        }
        byte[] encoded = bytes.toByteArray();
        // The size is checked after the stream is closed, so the full output is measured; an
        // oversized receipt aborts issuance through the caught IOException.
        if (encoded.length > MAX_BYTES) throw new IOException("GROUP_ISSUANCE_SIZE");
        return encoded;
    }

    /**
     * Returns true only for a regular file that is not a symbolic link and whose length and every
     * byte equal expected; the length check avoids reading a file that cannot match.
     */
    private static boolean identical(Path path, byte[] expected)
        throws IOException {
        if (Files.isSymbolicLink(path) || !Files.isRegularFile(
            path, LinkOption.NOFOLLOW_LINKS)
            || Files.size(path) != expected.length) return false;
        byte[] actual = Files.readAllBytes(path);
        if (!Arrays.equals(actual, expected)) return false;
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(actual))) {
            return Arrays.equals(input.readNBytes(MAGIC.length), MAGIC);
        }
    }

    /**
     * Forces a directory's entries to storage so that new names in it survive a crash. On Windows,
     * an AccessDeniedException counts as success when the path is a real, non-linked directory; on
     * other systems it is rethrown.
     */
    static boolean syncDirectory(Path directory) throws IOException {
        try (FileChannel channel = FileChannel.open(
            directory, StandardOpenOption.READ, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
            return true;
        } catch (AccessDeniedException denied) {
            if (System.getProperty("os.name", "").startsWith("Windows")
                && !Files.isSymbolicLink(directory) && Files.isDirectory(
                directory, LinkOption.NOFOLLOW_LINKS)) return true;
            throw denied;
        }
    }

    /**
     * Flushes the receipt's content and then its directory, because a new link or file name is
     * durable only once the directory is synced too.
     */
    static boolean syncReceiptForRestart(Path receipt, Path directory)
        throws IOException {
        if (Files.isSymbolicLink(receipt) || !Files.isRegularFile(
            receipt, LinkOption.NOFOLLOW_LINKS)) return false;
        try (FileChannel channel = FileChannel.open(
            receipt, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
            channel.force(true);
        }
        return syncDirectory(directory);
    }

    /**
     * The file name is the address plus a fixed suffix, "<address>.issuance-v1.bin", while
     * issueAtFirstGeneration names its temporary ".<address>.<uuid>.tmp".
     */
    private static Path target(
        Path directory, DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedTunnelPortalConstructionGroup group) {
        return directory.resolve(address(
            marker, group) + ".issuance-v1.bin");
    }

    /**
     * Hashes world identity, road plan, group root, dimension and chunk coordinates, so the same
     * inputs always give the same name; this is how reopenExact finds the file written at first
     * generation.
     */
    private static String address(
        DeferredCurrentChunkMarkerCodec.Marker marker,
        PreparedTunnelPortalConstructionGroup group) {
        return new CanonicalSha256("dtc-road-network:tunnel-group-issuance-address:v1")
            .put(marker.worldIdentityRootSha256())
            .put(marker.roadPlanRootSha256())
            .put(group.groupRootSha256()).put(marker.dimension())
            .put(marker.chunkX()).put(marker.chunkZ()).finish();
    }

    /**
     * Walks the three segments of DIRECTORY from the server data path. It rejects a filesystem
     * root as the base, a base that is not a plain directory, and any segment that is a symbolic
     * link or not a directory. With create set, each missing segment is made and its parent
     * synced; without it, the first missing segment throws NoSuchFileException.
     */
    static Path directory(ServerLevel level, boolean create)
        throws IOException {
        Path root = Port211.dataPath(Objects.requireNonNull(
            level.getServer(), "world data root")).toAbsolutePath().normalize();
        if (root.getRoot() == null || root.equals(root.getRoot())) throw new IOException(
            "UNSAFE_GROUP_WORLD_ROOT");
        if (!Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS)
        || Files.isSymbolicLink(root)) throw new IOException(
            "UNSAFE_GROUP_DATA_ROOT");
        Path current = root;
        for (String part : DIRECTORY.split("/")) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(current) || !Files.isDirectory(
                    current, LinkOption.NOFOLLOW_LINKS)) throw new IOException(
                    "UNSAFE_GROUP_DIRECTORY");
            } else {
                if (!create) throw new NoSuchFileException(current.toString());
                Files.createDirectory(current);
                syncDirectory(current.getParent());
            }
        }
        // Last check that the resolved path still lies under the data root after normalization.
        if (!current.normalize().startsWith(root)) throw new IOException("GROUP_DIRECTORY_ESCAPE");
        return current;
    }

    /**
     * Writes only the string's ASCII bytes, with no length or separator, so nothing in the layout
     * marks where one root ends and the next begins.
     */
    private static void writeRoot(DataOutputStream output, String root) throws IOException {
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

}

/*
 * Persists the ownership obstruction that stopped a road writer in one chunk, keyed by world seed,
 * world identity root and manifest root, and lets a later server-thread call reopen it. record
 * checks that the binding, work package, marker and pending chunk attachment all agree. It keeps
 * only obstruction kinds that block the route and passes the entry to writeOnce. writeOnce writes
 * a temporary file, hard-links it to a content-addressed name and reads it back. Entries use a
 * fixed binary layout that decode accepts only when re-encoding reproduces the same bytes. reopen
 * re-derives the marker from the current bundle and returns the entry only while everything still
 * matches.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkCodec;
import com.ixnovik.roadnetwork.materialization.PreparedChunkWorkPackage;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.persistence.VerifiedRoadPlanBundle;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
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
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Durable, write-once record of the ownership obstruction that stopped a road writer.
 */
final class RoadWriterObstructionJournal {
    /**
     * Every encoded entry starts with this int, and decode rejects any other value as a version
     * mismatch.
     */
    private static final int MAGIC = 0x524F4231; // ROB1
    /**
     * Caps both the encoded size and the file size readExact will read. The fixed fields take 487
     * bytes, so the modified-UTF-8 dimension name may use at most 537 bytes.
     */
    private static final int MAX_BYTES = 1_024;
    /**
     * Path below the world data root, split on "/" by directory() so that each level can be
     * checked for symlinks and created one at a time.
     */
    private static final String DIRECTORY = "b7_roads/writer_obstructions/v1";

    /**
     * The constructor validates the fields, so building an Entry, including inside decode, fails
     * with IllegalArgumentException on bad roots or on an obstruction outside the marker's chunk.
     */
    record Entry(long worldSeed, String manifestRootSha256, String sectionRootSha256,
                 DeferredCurrentChunkMarkerCodec.Marker marker,
                 CurrentChunkWriteExecutor.OwnershipObstruction obstruction) {
        Entry {
            // floorDiv keeps negative block coordinates in the right chunk: x = -1 gives chunk -1,
            // whereas plain division would give 0.
            if (!CanonicalSha256.isSha256(manifestRootSha256) ||
                    !CanonicalSha256.isSha256(sectionRootSha256) || marker == null || obstruction == null ||
                    Math.floorDiv(obstruction.x(), 16) != marker.chunkX() ||
                    Math.floorDiv(obstruction.z(), 16) != marker.chunkZ()) {
                throw new IllegalArgumentException("INVALID_WRITER_OBSTRUCTION_ENTRY");
            }
        }

        /**
         * Only these obstruction kinds are worth journaling; record returns false for any other
         * kind without writing anything.
         */
        boolean routeObstruction() {
            return switch (obstruction.kind()) {
                case CITY_PROTECTED, FOREIGN_PRESENT, FOREIGN_PROTECTED, PROTECTION_PROTECTED,
                        UNKNOWN -> true;
                default -> false;
            };
        }

        /**
         * Content digest over every field, with null facets hashed as "MISSING". encode appends it
         * as the last 64 bytes, and decode requires the stored value to equal a fresh
         * recomputation.
         */
        String rootSha256() {
            return new CanonicalSha256("dtc-road-network:writer-obstruction:v1")
                    .put(worldSeed).put(manifestRootSha256).put(sectionRootSha256)
                    .put(marker.rootSha256())
                    .put(obstruction.x()).put(obstruction.y()).put(obstruction.z())
                    .put(obstruction.directWrite()).put(obstruction.kind().name())
                    .put(name(obstruction.city())).put(name(obstruction.protection()))
                    .put(name(obstruction.foreign()))
                    .finish();
        }
    }

    private RoadWriterObstructionJournal() {}

    /**
     * Reports whether a later section of the same source edge and topology starts straight ahead
     * of this section's last end, along its last outward direction.
     */
    static boolean continuedBeyond(ConstructionSectionDescriptor section,
                                   List<ConstructionSectionDescriptor> graphSections) {
        RoadPosition sourceEnd = section.endPositions().getLast();
        var outward = section.outwardDirections().getLast();
        for (ConstructionSectionDescriptor candidate : graphSections) {
            if (candidate.sectionOrdinal() > section.sectionOrdinal() &&
                    candidate.sourceEdgeId().equals(section.sourceEdgeId()) &&
                    candidate.fullTopologyRootSha256().equals(section.fullTopologyRootSha256())) {
                RoadPosition next = candidate.endPositions().getFirst();
                // Differences are taken in long so that far-apart int coordinates cannot overflow
                // in the products below.
                long dx = (long) next.x() - sourceEnd.x();
                long dz = (long) next.z() - sourceEnd.z();
                // A zero cross product means the start is on the outward line, and a positive dot
                // product means it is ahead. Example: end (10,5), outward (1,0), next (14,5) gives
                // dx 4, dz 0, cross 0 and dot 4, so true. A next of (6,5) gives dot -4 and is
                // skipped.
                if (dx * outward.z() - dz * outward.x() == 0L &&
                        dx * outward.x() + dz * outward.z() > 0L) return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when the entry is on disk after this call, whether written now or already
     * present. Any failure, including an exception, yields false.
     */
    static boolean record(ServerLevel level, LevelChunk chunk, RoadRuntimePlanBinding.Binding binding,
                          PreparedChunkWorkPackage workPackage,
                          DeferredCurrentChunkMarkerCodec.Marker marker,
                          CurrentChunkWriteExecutor.OwnershipObstruction obstruction) {
        try {
            if (level == null || chunk == null || obstruction == null ||
                    !matches(level, chunk, binding, workPackage, marker)) return false;
            // The entry carries a single section root, so graphs that assess to zero or several
            // sections are not journaled.
            var sections = ConstructionSectionDescriptor.assessGraph(binding.bundle().graph());
            if (sections.size() != 1) return false;
            Entry entry = new Entry(level.getSeed(), binding.bundle().manifest().rootSha256(),
                    sections.getFirst().rootSha256(), marker, obstruction);
            if (!entry.routeObstruction()) return false;
            // The directory chain is created here if missing, while reopen only opens it.
            return writeOnce(directory(Port211.dataPath(level.getServer()), true), entry);
        } catch (IOException | RuntimeException denied) {
            // Invalid entries from the Entry constructor and I/O errors both end here and report
            // false.
            return false;
        }
    }

    /**
     * Reads the journaled entry for the bound manifest and returns it only if it still matches the
     * current bundle. Empty covers absent, mismatched and failed reads alike.
     */
    static Optional<Entry> reopen(ServerLevel level, RoadRuntimePlanBinding.Binding binding) {
        try {
            // The binding is checked before reading and again at the end, so a binding that stops
            // being current during the work is not trusted.
            if (level == null || binding == null || level.getServer() == null ||
                    !level.getServer().isSameThread() || !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            VerifiedRoadPlanBundle bundle = binding.bundle();
            var sections = ConstructionSectionDescriptor.assessGraph(bundle.graph());
            if (sections.size() != 1) return Optional.empty();
            // With create set to false, a missing directory throws NoSuchFileException, which the
            // catch below turns into empty.
            var entry = readExact(directory(Port211.dataPath(level.getServer()), false),
                    level.getSeed(), bundle.manifest().worldIdentityRootSha256(),
                    bundle.manifest().rootSha256());
            if (entry.isEmpty()) return Optional.empty();
            ChunkKey chunk = new ChunkKey(entry.orElseThrow().marker().chunkX(),
                    entry.orElseThrow().marker().chunkZ());
            // The chunk's prepared package is re-read and decoded so the marker can be rebuilt
            // from current data rather than taken from the file.
            byte[] package0 = bundle.chunkArchive().readExact(chunk);
            if (package0 == null) return Optional.empty();
            PreparedChunkWorkPackage workPackage = PreparedChunkWorkCodec.decode(package0,
                    bundle.chunkArchive().planRootSha256(), bundle.manifest().dimension(), chunk);
            DeferredCurrentChunkMarkerCodec.Marker expectedMarker = markerFor(binding, workPackage);
            if (!entry.orElseThrow().sectionRootSha256().equals(sections.getFirst().rootSha256()) ||
                    !entry.orElseThrow().marker().equals(expectedMarker) ||
                    !bundle.archivePreflight().matches(bundle.manifest(), bundle.chunkArchive(),
                            bundle.materialPalette()) ||
                    !bundle.archivePreflight().matchesSlice(workPackage.slice()) ||
                    !binding.requireCurrent(level)) {
                return Optional.empty();
            }
            return entry;
        } catch (IOException | RuntimeException denied) {
            return Optional.empty();
        }
    }

    /**
     * Gate for record: every identity that ends up in the entry must agree with the live level,
     * chunk and binding before anything is written.
     */
    private static boolean matches(ServerLevel level, LevelChunk chunk,
                                   RoadRuntimePlanBinding.Binding binding,
                                   PreparedChunkWorkPackage workPackage,
                                   DeferredCurrentChunkMarkerCodec.Marker marker) {
        if (binding == null || workPackage == null || marker == null ||
                chunk.getLevel() != level || level.getServer() == null ||
                !level.getServer().isSameThread() || !binding.requireCurrent(level)) return false;
        VerifiedRoadPlanBundle bundle = binding.bundle();
        ChunkKey key = new ChunkKey(chunk.getPos().x, chunk.getPos().z);
        // The chunk must resolve to this exact binding instance, which is an identity comparison,
        // and the work package must be for this chunk.
        if (RoadRuntimePlanBinding.INSTANCE.forChunk(level, key).orElse(null) != binding ||
                !key.equals(workPackage.slice().chunk()) || bundle.manifest().worldSeed() != level.getSeed() ||
                !bundle.manifest().dimension().equals(level.dimension().location().toString()) ||
                !bundle.manifest().worldIdentityRootSha256()
                        .equals(binding.index().generation().world().worldIdentityRootSha256()) ||
                !marker.equals(markerFor(binding, workPackage)) || !bundle.archivePreflight()
                .matches(bundle.manifest(), bundle.chunkArchive(), bundle.materialPalette()) ||
                !bundle.archivePreflight().matchesSlice(workPackage.slice())) return false;
        // A pending attachment for exactly this marker must already be present on the chunk;
        // otherwise nothing is recorded.
        return DeferredCurrentChunkPendingAttachment
                .readPendingExact(chunk, level, bundle.archivePreflight(), workPackage.slice(), marker)
                .isPresent();
    }

    /**
     * Builds the marker expected for a work package from the binding's manifest, index and archive
     * roots. Both matches and reopen compare a stored or supplied marker against it.
     */
    private static DeferredCurrentChunkMarkerCodec.Marker markerFor(
            RoadRuntimePlanBinding.Binding binding, PreparedChunkWorkPackage workPackage) {
        VerifiedRoadPlanBundle bundle = binding.bundle();
        ChunkKey chunk = workPackage.slice().chunk();
        return new DeferredCurrentChunkMarkerCodec.Marker(bundle.manifest().dimension(), chunk.x(),
                chunk.z(), bundle.manifest().worldIdentityRootSha256(),
                binding.index().canonicalRootSha256(),
                bundle.chunkArchive().planRootSha256(),
                workPackage.slice().rootSha256());
    }

    /**
     * Layout: magic, seed, modified-UTF-8 dimension, chunk x and z, six fixed 64-byte ASCII roots,
     * block x, y and z, the direct flag, the kind ordinal, three facet bytes, and the entry
     * digest.
     */
    static byte[] encode(Entry entry) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream(MAX_BYTES);
        try (DataOutputStream output = new DataOutputStream(bytes)) {
            output.writeInt(MAGIC);
            output.writeLong(entry.worldSeed());
            output.writeUTF(entry.marker().dimension());
            output.writeInt(entry.marker().chunkX()); output.writeInt(entry.marker().chunkZ());
            for (String root : List.of(entry.marker().worldIdentityRootSha256(),
                    entry.marker().citiesIndexRootSha256(), entry.marker().roadPlanRootSha256(),
                    entry.marker().chunkSliceRootSha256(), entry.manifestRootSha256(),
                    entry.sectionRootSha256())) {
                // Roots are written without a length prefix. This relies on the Entry and Marker
                // checks having made them 64-character hex strings, which is what root() reads
                // back.
                output.write(root.getBytes(StandardCharsets.US_ASCII));
            }
            var obstruction = entry.obstruction();
            output.writeInt(obstruction.x()); output.writeInt(obstruction.y()); output.writeInt(obstruction.z());
            output.writeBoolean(obstruction.directWrite());
            output.writeByte(obstruction.kind().ordinal());
            // Facet bytes are shifted by one so that 0 can stand for a null facet.
            output.writeByte(ordinal(obstruction.city())); output.writeByte(ordinal(obstruction.protection()));
            output.writeByte(ordinal(obstruction.foreign()));
            output.write(entry.rootSha256().getBytes(StandardCharsets.US_ASCII));
        }
        // Checked after the stream closes so that the whole payload, including the trailing
        // digest, is counted.
        if (bytes.size() > MAX_BYTES) throw new IOException("WRITER_OBSTRUCTION_SIZE");
        return bytes.toByteArray();
    }

    /**
     * Parses the layout from encode and rejects anything that is not byte-for-byte canonical.
     * Every failure surfaces as IOException.
     */
    static Entry decode(byte[] encoded) throws IOException {
        if (encoded == null || encoded.length == 0 || encoded.length > MAX_BYTES) {
            throw new IOException("WRITER_OBSTRUCTION_SIZE");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (input.readInt() != MAGIC) throw new IOException("WRITER_OBSTRUCTION_VERSION");
            long worldSeed = input.readLong();
            String dimension = input.readUTF(); int chunkX = input.readInt(); int chunkZ = input.readInt();
            var marker = new DeferredCurrentChunkMarkerCodec.Marker(dimension, chunkX, chunkZ,
                    root(input), root(input), root(input), root(input));
            String manifest = root(input), section = root(input);
            int x = input.readInt(), y = input.readInt(), z = input.readInt();
            boolean direct = input.readBoolean();
            // The kind is stored but the obstruction constructor takes no kind, so this ordinal is
            // only used to cross-check the kind the rebuilt obstruction reports.
            int kindOrdinal = input.readUnsignedByte();
            var city = enumValue(CurrentChunkOwnershipEvidenceGate.CitiesOwnership.values(), input.readUnsignedByte());
            var protection = enumValue(CurrentChunkOwnershipEvidenceGate.Protection.values(), input.readUnsignedByte());
            var foreign = enumValue(CurrentChunkOwnershipEvidenceGate.ForeignOverlap.values(), input.readUnsignedByte());
            if (kindOrdinal >= CurrentChunkWriteExecutor.OwnershipObstruction.Kind.values().length) {
                throw new IOException("WRITER_OBSTRUCTION_KIND");
            }
            var entry = new Entry(worldSeed, manifest, section, marker,
                    new CurrentChunkWriteExecutor.OwnershipObstruction(x, y, z, direct, city,
                            protection, foreign));
            // In order, the checks are: the reported kind matches the stored ordinal, the trailing
            // digest matches a recomputation, no bytes follow it, and re-encoding reproduces the
            // input exactly.
            if (entry.obstruction().kind() !=
                    CurrentChunkWriteExecutor.OwnershipObstruction.Kind.values()[kindOrdinal] ||
                    !entry.rootSha256().equals(root(input)) || input.read() != -1 ||
                    !Arrays.equals(encoded, encode(entry))) {
                throw new IOException("WRITER_OBSTRUCTION_NON_CANONICAL");
            }
            return entry;
        } catch (IllegalArgumentException invalid) {
            throw new IOException("WRITER_OBSTRUCTION_INVALID", invalid);
        }
    }

    /**
     * Write-once: an existing file at the address is never replaced. Its presence counts as
     * success when it decodes and matches the seed and roots, even if its other fields differ from
     * this entry.
     */
    static boolean writeOnce(Path directory, Entry entry) throws IOException {
        Objects.requireNonNull(entry, "entry");
        Path target = target(directory, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                entry.manifestRootSha256());
        if (Files.exists(target, LinkOption.NOFOLLOW_LINKS))
            return readExact(directory, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                    entry.manifestRootSha256()).isPresent();
        byte[] payload = encode(entry);
        // The dot-prefixed name with a random UUID keeps concurrent writers from sharing a temp
        // file, and CREATE_NEW refuses an existing one.
        Path temp = directory.resolve("." + target.getFileName() + "." + UUID.randomUUID() + ".tmp");
        try {
            try (FileChannel channel = FileChannel.open(temp, StandardOpenOption.CREATE_NEW,
                    StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
                ByteBuffer buffer = ByteBuffer.wrap(payload);
                while (buffer.hasRemaining()) channel.write(buffer);
                // The payload is flushed to the device and read back before it becomes visible
                // under the target name.
                channel.force(true);
            }
            if (!Arrays.equals(Files.readAllBytes(temp), payload)) return false;
            // A concurrent writer may have linked first; the read-back below decides.
            try { Files.createLink(target, temp); } catch (FileAlreadyExistsException raced) {}
            return readExact(directory, entry.worldSeed(), entry.marker().worldIdentityRootSha256(),
                    entry.manifestRootSha256()).isPresent() &&
                    TunnelPortalGroupIssuanceStore.syncReceiptForRestart(target, directory);
        } finally { Files.deleteIfExists(temp); }
    }

    /**
     * Returns empty for a missing, symlinked, non-regular or oversized file, or one whose seed and
     * roots differ. A file that is present but malformed throws from decode.
     */
    static Optional<Entry> readExact(Path directory, long worldSeed, String worldRoot,
                                     String manifestRoot) throws IOException {
        Path path = target(directory, worldSeed, worldRoot, manifestRoot);
        if (Files.isSymbolicLink(directory) || !Files.isDirectory(directory, LinkOption.NOFOLLOW_LINKS) ||
                Files.isSymbolicLink(path) || !Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS) ||
                Files.size(path) > MAX_BYTES) return Optional.empty();
        Entry entry = decode(Files.readAllBytes(path));
        return entry.worldSeed() == worldSeed &&
                entry.marker().worldIdentityRootSha256().equals(worldRoot) &&
                entry.manifestRootSha256().equals(manifestRoot) ? Optional.of(entry) : Optional.empty();
    }

    /**
     * The file name is a digest of the seed and both roots, so each world and manifest pair maps
     * to one fixed path. Both roots must be valid SHA-256 strings.
     */
    static Path target(Path directory, long worldSeed, String worldRoot, String manifestRoot) {
        if (!CanonicalSha256.isSha256(worldRoot) || !CanonicalSha256.isSha256(manifestRoot)) {
            throw new IllegalArgumentException("INVALID_WRITER_OBSTRUCTION_ADDRESS");
        }
        String address = new CanonicalSha256("dtc-road-network:writer-obstruction-address:v1")
                .put(worldSeed).put(worldRoot).put(manifestRoot).finish();
        return directory.resolve(address + ".obstruction-v1.bin");
    }

    /**
     * Resolves the journal directory under the world data root, refusing a filesystem root, a
     * symlinked root, or any symlinked or non-directory component.
     */
    private static Path directory(Path world, boolean create) throws IOException {
        Path root = Objects.requireNonNull(world, "world data root").toAbsolutePath().normalize();
        if (root.getRoot() == null || root.equals(root.getRoot()) ||
                !Files.isDirectory(root, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(root)) {
            throw new IOException("UNSAFE_WORLD_DATA_ROOT");
        }
        Path current = root;
        for (String part : DIRECTORY.split("/")) {
            current = current.resolve(part);
            if (Files.exists(current, LinkOption.NOFOLLOW_LINKS)) {
                if (Files.isSymbolicLink(current) ||
                        !Files.isDirectory(current, LinkOption.NOFOLLOW_LINKS)) {
                    throw new IOException("UNSAFE_OBSTRUCTION_DIRECTORY");
                }
            } else if (create) {
                Files.createDirectory(current);
                // The parent is synced after each creation so the new directory entry survives a
                // crash.
                TunnelPortalGroupIssuanceStore.syncDirectory(current.getParent());
            } else {
                throw new NoSuchFileException(current.toString());
            }
        }
        // Final guard that the resolved chain still lies under the normalized root.
        if (!current.startsWith(root)) throw new IOException("OBSTRUCTION_DIRECTORY_ESCAPE");
        return current;
    }

    /**
     * Reads one fixed-width root and rejects it unless it is a valid SHA-256 string.
     */
    private static String root(DataInputStream input) throws IOException {
        String value = new String(input.readNBytes(64), StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(value)) throw new IOException("WRITER_OBSTRUCTION_ROOT");
        return value;
    }
    private static String name(Enum<?> value) { return value == null ? "MISSING" : value.name(); }
    /**
     * Example: null gives 0 and the first constant gives 1. enumValue reverses this, so 0 maps
     * back to null and 1 to values[0].
     */
    private static int ordinal(Enum<?> value) { return value == null ? 0 : value.ordinal() + 1; }

    private static <T> T enumValue(T[] values, int ordinal) throws IOException {
        if (ordinal == 0) return null;
        // A byte above the number of constants is rejected rather than indexing past the array.
        if (ordinal > values.length) throw new IOException("WRITER_OBSTRUCTION_FACET");
        return values[ordinal - 1];
    }
}

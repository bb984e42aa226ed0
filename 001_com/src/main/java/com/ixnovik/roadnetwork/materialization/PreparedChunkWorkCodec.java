/*
 * Serializes a prepared chunk work package, made of a chunk slice and its local write-protection
 * mask, into a versioned big-endian byte layout, and parses such bytes back under strict checks.
 * encode derives the format version from the slice's tunnel construction groups and sizes the
 * buffer exactly through encodedSize. It then writes a fixed sequence: header, protection volumes,
 * structure proof, block writes, tunnel groups and three trailing roots. decode reads the same
 * sequence and rejects out-of-range counts, unknown ordinals, unsorted or repeated records and
 * trailing bytes. It then rebuilds the mask, structure proof and slice and requires their
 * recomputed roots to equal the stored ones.
 */
package com.ixnovik.roadnetwork.materialization;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageIndexCodec;
import com.ixnovik.roadnetwork.materialization.coverage.BridgeSupportStructureWriteCoverageView;
import com.ixnovik.roadnetwork.materialization.coverage.DecodedBridgeSupportStructureWriteCoverageIndex;
import com.ixnovik.roadnetwork.materialization.coverage.VerifiedPhysicalStructureSlice;
import com.ixnovik.roadnetwork.structure.StructurePartRole;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Stateless utility with a private constructor. Its only state is the static lookup tables below,
 * built once at class initialization and shared by every encode and decode call.
 */
public final class PreparedChunkWorkCodec {
    /**
     * Each supported format pairs an eight-byte ASCII magic with a version int written right after
     * it. decode accepts a layout only when both match the same pair. It reads MAGIC.length bytes
     * for whichever magic is present, so every magic here must keep that same length.
     */
    private static final byte[] CURVE_MAGIC = "DTCWKS10".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] FOREFIELD_MAGIC =
        "DTCWKSL9".getBytes(StandardCharsets.US_ASCII);
    /**
     * Paired with STATION_FORMAT_VERSION (8); its length also fixes how many magic bytes decode
     * reads and how many encodedSize counts.
     */
    private static final byte[] MAGIC = "DTCWKSL8".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LEGACY_V7_MAGIC =
        "DTCWKSL7".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LEGACY_V6_MAGIC =
        "DTCWKSL6".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LEGACY_V5_MAGIC =
        "DTCWKSL5".getBytes(StandardCharsets.US_ASCII);
    /**
     * The V2 to V4 magics appear only in decode, which uses them to raise specific rejections;
     * encode never writes them.
     */
    private static final byte[] LEGACY_V4_MAGIC =
        "DTCWKSL4".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LEGACY_V3_MAGIC =
        "DTCWKSL3".getBytes(StandardCharsets.US_ASCII);
    private static final byte[] LEGACY_V2_MAGIC =
        "DTCWKSL2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Version ints written after the magic. Group-less packages use the literal 5 instead of a
     * constant.
     */
    public static final int FORMAT_VERSION = 6;
    public static final int EXTENDED_FORMAT_VERSION = 7;
    public static final int STATION_FORMAT_VERSION = 8;
    public static final int FOREFIELD_FORMAT_VERSION = 9;
    public static final int CURVE_FORMAT_VERSION = 10;
    /**
     * Written wherever an optional root is empty (portal forefield, curve seams, neighbor station
     * groups), so every root field keeps its fixed 64-byte width. decode maps it back to an empty
     * string.
     */
    private static final String ABSENT_NEIGHBOR_ROOT = "0".repeat(64);
    /**
     * Structure-proof mode byte, written after the protection volumes: legacy manifest bindings,
     * physical coverage, or physical coverage followed by a bridge-support blob.
     */
    private static final int LEGACY_PROOF = 0;
    private static final int PHYSICAL_PROOF = 1;
    private static final int PHYSICAL_WITH_BRIDGE_SUPPORT_PROOF = 2;
    /**
     * Cached values() arrays, because Java's values() returns a fresh copy on every call. Ordinals
     * are stored as single bytes, so adding or reordering constants in these enums changes how
     * existing bytes decode.
     */
    private static final StructurePartRole[] STRUCTURE_PART_ROLES =
        StructurePartRole.values();
    private static final WritePhase[] WRITE_PHASES = WritePhase.values();
    private static final MaterialRole[] MATERIAL_ROLES = MaterialRole.values();
    private static final MaterialVariant[] MATERIAL_VARIANTS = MaterialVariant.values();
    /**
     * Must stay below MATERIAL_ROLES and MATERIAL_VARIANTS. Static fields initialize in textual
     * order, and materialSlots reads both arrays.
     */
    private static final MaterialSlot[][] MATERIAL_SLOTS = materialSlots();

    private PreparedChunkWorkCodec() {
    }

    /**
     * The default cap is 2097152 bytes (2 × 1024 × 1024), equal to the hard ceiling in encodedSize
     * and to decode's largest accepted input.
     */
    public static byte[] encode(PreparedChunkWorkPackage workPackage) {
        return encode(workPackage, 2097152);
    }

    public static byte[] encode(
            PreparedChunkWorkPackage workPackage,
            int maxPreparedWrites) {
        Objects.requireNonNull(workPackage, "workPackage");
        // The second argument is compared with the encoded byte size, not with a count of writes,
        // and must lie in 1..2097152.
        if (maxPreparedWrites < 1
                || maxPreparedWrites > 2097152) {
            throw new IllegalArgumentException("INVALID_WORK_SLICE_BYTE_LIMIT");
        }
        PreparedChunkSlice slice = workPackage.slice();
        LocalWriteProtectionMask mask = workPackage.protectionMask();
        List<ProtectedVolume> volumes = mask.volumes();
        VerifiedStructureSliceSet structureSet = slice.structureProof();
        List<String> manifestRoots = structureSet.manifestRoots();
        List<String> chunkSliceRoots = structureSet.chunkSliceRoots();
        List<Integer> manifestPartCounts = structureSet.manifestPartCounts();
        List<VerifiedStructureWriteBinding> bindings = structureSet.bindings();
        VerifiedPhysicalStructureSlice physicalProof =
            structureSet.physicalCoverage().orElse(null);
        BridgeSupportStructureWriteCoverageView bridgeView =
            structureSet.bridgeSupportCoverage().orElse(null);
        List<PreparedBlockWrite> writes = slice.writes();
        List<PreparedTunnelPortalConstructionGroup> groups =
            slice.tunnelConstructionGroups();
        // The format flags are mutually exclusive, in priority order: curve, forefield, station
        // v8, access v7, and plain v6 when none is set. Each lower flag is computed only when
        // every higher one is false.
        boolean hasCurve = groups.stream().anyMatch(
            PreparedTunnelPortalConstructionGroup::curvePartitionV10);
        boolean hasForefield = groups.stream().anyMatch(
            PreparedTunnelPortalConstructionGroup::stationPartitionV9);
        boolean stationV8 = !hasCurve && !hasForefield && groups.stream().anyMatch(
            PreparedTunnelPortalConstructionGroup::stationPartitionV8);
        boolean accessV7 = !hasCurve && !hasForefield && !stationV8 && groups.stream()
            .anyMatch(group -> group.accessBlocks() > 0);
        // All groups must fit the chosen schema. Under curve, every group must be
        // stationPartitionV8. Under forefield, every group must be v9 or v8. Under v8, all must be
        // v8; under v7, all must have accessBlocks > 0. Example: one group with accessBlocks 3 and
        // one with 0, neither station-partitioned, sets accessV7, and the second group raises
        // MIXED_TUNNEL_GROUP_SCHEMA.
        if ((hasCurve
                && groups.stream().anyMatch(group -> !group.stationPartitionV8()))
                || (!hasCurve
                    && hasForefield
                    && groups.stream().anyMatch(group ->
                        !group.stationPartitionV9() && !group.stationPartitionV8()))
                || (stationV8 && groups.stream()
                    .anyMatch(group -> !group.stationPartitionV8()))
                || (accessV7 && groups.stream().anyMatch(group ->
                    group.accessBlocks() == 0))) {
            throw new IllegalArgumentException("MIXED_TUNNEL_GROUP_SCHEMA");
        }
        // The dimension is validated and turned into ASCII bytes once; that byte length feeds the
        // size calculation.
        byte[] dimension = dimensionBytes(slice.dimension());
        // The exact size is computed before allocation, so the layout fills the buffer completely.
        // The same call validates the proof-list shapes and throws IllegalArgumentException on
        // arithmetic overflow or above 2097152 bytes.
        int size = encodedSize(
                dimension.length,
                volumes.size(),
                manifestRoots,
                chunkSliceRoots,
                manifestPartCounts,
                bindings,
                physicalProof,
                bridgeView,
                writes.size(),
                groups);
        if (size > maxPreparedWrites) {
            throw new IllegalArgumentException("WORK_SLICE_SIZE_LIMIT");
        }
        // A heap buffer whose backing array is returned at the end. ByteBuffer's default
        // big-endian order matches DataInputStream.readInt in decode.
        ByteBuffer buffer = ByteBuffer.allocate(size);
        // Any package without tunnel groups is written as version 5, whatever its other content.
        // decode skips the whole group section for version 5, which is why the group count below
        // is also omitted in that case.
        buffer.put(groups.isEmpty()
            ? LEGACY_V5_MAGIC
            : hasCurve ? CURVE_MAGIC : hasForefield ? FOREFIELD_MAGIC
                : stationV8 ? MAGIC
                : accessV7 ? LEGACY_V7_MAGIC : LEGACY_V6_MAGIC);
        buffer.putInt(groups.isEmpty() ? 5
            : hasCurve ? CURVE_FORMAT_VERSION : hasForefield ? FOREFIELD_FORMAT_VERSION
                : stationV8 ? STATION_FORMAT_VERSION
                : accessV7 ? EXTENDED_FORMAT_VERSION : FORMAT_VERSION);
        // Header order: plan root, length-prefixed dimension, chunk x and z, material palette
        // root, then one vehicle byte (0 or 1; decode rejects any other value).
        root(buffer, slice.planRootSha256());
        text(buffer, dimension);
        buffer.putInt(slice.chunk().x());
        buffer.putInt(slice.chunk().z());
        root(buffer, slice.materialPaletteRootSha256());
        buffer.put((byte) (slice.vehicleCapable() ? 1 : 0));
        buffer.putInt(volumes.size());
        // Volumes go out in list order as six ints (24 bytes). decode accepts only strictly
        // ascending compareTo order, so the mask's list must already be sorted and free of
        // repeats.
        for (ProtectedVolume volume : volumes) {
            buffer.putInt(volume.minimumX());
            buffer.putInt(volume.minimumY());
            buffer.putInt(volume.minimumZ());
            buffer.putInt(volume.maximumXExclusive());
            buffer.putInt(volume.maximumYExclusive());
            buffer.putInt(volume.maximumZExclusive());
        }
        // Legacy mode applies when there is no physical coverage. Otherwise the mode is physical,
        // with the bridge variant chosen only when a bridge view also exists; encodedSize already
        // rejected a bridge view without physical coverage.
        buffer.put((byte) (physicalProof == null
            ? LEGACY_PROOF
            : bridgeView == null
                ? PHYSICAL_PROOF
                : PHYSICAL_WITH_BRIDGE_SUPPORT_PROOF));
        if (physicalProof == null) {
            buffer.putInt(manifestRoots.size());
            // Bindings refer to their manifest by position in this list, so the map translates
            // each manifest root to its index. If a root appears twice, the map keeps the later
            // index.
            Map<String, Integer> manifestIndexes = new HashMap<>();
            for (int i = 0; i < manifestRoots.size(); i++) {
                String manifestRoot = manifestRoots.get(i);
                root(buffer, manifestRoot);
                root(buffer, chunkSliceRoots.get(i));
                buffer.putInt(manifestPartCounts.get(i));
                manifestIndexes.put(manifestRoot, i);
            }
            buffer.putInt(bindings.size());
            // Each binding record holds the manifest index, part id, part root, role byte,
            // station, logical x/y/z and the block write. The binding's chunk slice root is not
            // written; decode restores it from the manifest entry at the same index.
            for (VerifiedStructureWriteBinding binding : bindings) {
                Integer manifestIndex = manifestIndexes.get(binding.manifestRootSha256());
                if (manifestIndex == null) {
                    throw new IllegalArgumentException(
                        "UNKNOWN_STRUCTURE_MANIFEST_INDEX");
                }
                buffer.putInt(manifestIndex);
                identifier(buffer, binding.partId());
                root(buffer, binding.partRootSha256());
                buffer.put((byte) binding.partRole().ordinal());
                buffer.putInt(binding.station());
                buffer.putInt(binding.logicalX());
                buffer.putInt(binding.logicalY());
                buffer.putInt(binding.logicalZ());
                writeBlock(buffer, binding.write());
            }
        } else {
            // Physical coverage is written straight into this buffer by its own codec, whose
            // encodedSize is part of the total. The bridge view is encoded to a separate array and
            // length-prefixed, so decode can bound and cut out exactly that many bytes before
            // handing them to the bridge codec.
            PersistedPhysicalStructureProofCodec.encode(buffer, physicalProof);
            if (bridgeView != null) {
                byte[] encodedBridgeView =
                    BridgeSupportStructureWriteCoverageIndexCodec.encode(bridgeView);
                buffer.putInt(encodedBridgeView.length);
                buffer.put(encodedBridgeView);
            }
        }
        // decode requires at least one write and strictly ascending
        // PreparedBlockWrite.CANONICAL_ORDER, so this list must arrive sorted.
        buffer.putInt(writes.size());
        for (PreparedBlockWrite write : writes) {
            writeBlock(buffer, write);
        }
        if (!groups.isEmpty()) buffer.putInt(groups.size());
        // Groups are written in list order. decode requires group roots to be strictly ascending
        // as strings, so callers must supply them sorted by group root.
        for (PreparedTunnelPortalConstructionGroup group : groups) {
            root(buffer, group.groupRootSha256());
            root(buffer, group.worldIdentityRootSha256());
            root(buffer, group.physicalPlanRootSha256());
            root(buffer, group.manifestRootSha256());
            buffer.putLong(group.routeRevision());
            buffer.putInt(group.station());
            // Inner station, access block count and evidence-policy root exist in every layout
            // from version 7 up.
            if (accessV7 || stationV8 || hasForefield || hasCurve) {
                buffer.putInt(group.innerStation());
                buffer.putInt(group.accessBlocks());
                root(buffer, group.evidencePolicyRootSha256());
            }
            // The portal forefield root is present for every group in v9 and v10 layouts, with the
            // placeholder root standing in for an empty value.
            if (hasCurve || hasForefield) root(
                buffer,
                group.portalForefieldRootSha256().isEmpty()
                    ? ABSENT_NEIGHBOR_ROOT
                    : group.portalForefieldRootSha256()
            );
            // In v10 every group carries a partition-shape byte. Only groups reporting
            // curvePartitionV10 add the curve block: geometry root, outer boundary root, and for
            // each neighbor a station int plus a seam root.
            if (hasCurve) {
                buffer.put((byte) group.partitionShape().ordinal());
                if (group.curvePartitionV10()) {
                root(buffer, group.curveGeometryRootSha256());
                root(buffer, group.outerBoundaryRootSha256());
                buffer.putInt(group.previousStation());
                root(buffer, group.previousSeamRootSha256().isEmpty()
                    ? ABSENT_NEIGHBOR_ROOT : group.previousSeamRootSha256());
                buffer.putInt(group.nextStation());
                root(buffer, group.nextSeamRootSha256().isEmpty()
                    ? ABSENT_NEIGHBOR_ROOT : group.nextSeamRootSha256());
                }
            }
            // Neighbor station links exist from v8 up. A missing neighbor is written as the
            // placeholder root with coordinates 0,0, and decode rejects a placeholder root paired
            // with any other coordinates.
            if (hasCurve || stationV8 || hasForefield) {
                root(buffer, group.previousStationGroupRootSha256()
                    .isEmpty() ? ABSENT_NEIGHBOR_ROOT
                    : group.previousStationGroupRootSha256());
                ChunkKey previousCenter = group.previousStationCenterChunk();
                buffer.putInt(previousCenter == null ? 0 : previousCenter.x());
                buffer.putInt(previousCenter == null ? 0 : previousCenter.z());
                root(buffer, group.nextStationGroupRootSha256().isEmpty()
                    ? ABSENT_NEIGHBOR_ROOT : group.nextStationGroupRootSha256());
                ChunkKey nextCenter = group.nextStationCenterChunk();
                buffer.putInt(nextCenter == null ? 0 : nextCenter.x());
                buffer.putInt(nextCenter == null ? 0 : nextCenter.z());
            }
            // Members and cells are each count-prefixed. decode requires strictly ascending order,
            // 1 to 64 members for v9/v10, 1 to 4 for v8, 2 to 4 for v6/v7, and 1 to 4096 cells.
            buffer.putInt(group.memberChunks().size());
            for (ChunkKey member : group.memberChunks()) {
                buffer.putInt(member.x());
                buffer.putInt(member.z());
            }
            buffer.putInt(group.localCells().size());
            for (PreparedTunnelPortalConstructionGroup.Cell cell :
                    group.localCells()) {
                buffer.putInt(cell.x());
                buffer.putInt(cell.y());
                buffer.putInt(cell.z());
                buffer.put((byte) cell.stage().ordinal());
                buffer.put((byte) cell.finalMaterial().role().ordinal());
                buffer.put((byte) cell.finalMaterial().variant().ordinal());
            }
            // decode compares this stored local root with the root recomputed by the group it
            // constructs.
            root(buffer, group.localRootSha256());
        }
        // The three trailing roots are the mask, the structure proof and the slice. decode
        // recomputes each from the parsed content and compares.
        root(buffer, mask.rootSha256());
        root(buffer, structureSet.rootSha256());
        root(buffer, slice.rootSha256());
        // If encodedSize undercounted, a put would already have thrown BufferOverflowException.
        // This check catches overcounting, which would otherwise leave zero bytes at the end.
        if (buffer.hasRemaining()) {
            throw new AssertionError("WORK_SLICE_SIZE_MISMATCH");
        }
        return buffer.array();
    }

    /**
     * Returns the same size encode allocates, without the caller's cap. It uses the dimension's
     * char count, which equals its byte count because requireDimension admits only ASCII
     * characters.
     */
    public static int encodedSize(PreparedChunkWorkPackage workPackage) {
        Objects.requireNonNull(workPackage, "workPackage");
        PreparedChunkSlice slice = workPackage.slice();
        VerifiedStructureSliceSet structureSet = slice.structureProof();
        return encodedSize(
                dimensionLength(slice.dimension()),
                workPackage.protectionMask().volumes().size(),
                structureSet.manifestRoots(),
                structureSet.chunkSliceRoots(),
                structureSet.manifestPartCounts(),
                structureSet.bindings(),
                structureSet.physicalCoverage().orElse(null),
                structureSet.bridgeSupportCoverage().orElse(null),
                slice.writes().size(),
                slice.tunnelConstructionGroups());
    }

    /**
     * The default limit of 262144 block writes equals the hard maximum in boundedWriteCount.
     */
    public static PreparedChunkWorkPackage decode(
            byte[] bytes,
            String expectedPlanRootSha256,
            String expectedDimension,
            ChunkKey expectedChunk)
            throws IOException {
        return decode(
                bytes,
                expectedPlanRootSha256,
                expectedDimension,
                expectedChunk,
                262144);
    }

    public static PreparedChunkWorkPackage decode(
            byte[] bytes,
            String expectedPlanRootSha256,
            String expectedDimension,
            ChunkKey expectedChunk,
            int maxPreparedWrites)
            throws IOException {
        // In this overload the limit counts block writes, unlike encode's byte cap. A value of 0
        // is accepted here, but then any slice fails, because a slice with zero writes is rejected
        // anyway.
        if (maxPreparedWrites < 0
                || maxPreparedWrites > 262144) {
            throw new IllegalArgumentException("invalid maxPreparedWrites");
        }
        // A null, too short or oversized input is reported as IOException before any parsing.
        if (bytes == null
                || bytes.length < 345
                || bytes.length > 2097152) {
            throw new IOException("WORK_SLICE_SIZE_LIMIT");
        }
        // These argument checks run before the try block, so their IllegalArgumentException
        // reaches the caller unwrapped. The same exception type raised during parsing is turned
        // into INVALID_WORK_SLICE.
        requireRoot(expectedPlanRootSha256, "expected plan root");
        requireDimension(expectedDimension);
        Objects.requireNonNull(expectedChunk, "expectedChunk");
        // The stream wraps a ByteArrayInputStream, whose available() reports exactly the bytes
        // left; requireRemainingRecords relies on this.
        try (
            DataInputStream stream =
                new DataInputStream(new ByteArrayInputStream(bytes))
        ) {
            byte[] magic = stream.readNBytes(MAGIC.length);
            int version = stream.readInt();
            // Versions 2 to 4 are recognized only to report a typed rejection; version 2 gets its
            // own failure code.
            if (Arrays.equals(magic, LEGACY_V2_MAGIC) && version == 2) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.LEGACY_V2_REJECTED);
            }
            if (Arrays.equals(magic, LEGACY_V3_MAGIC) && version == 3) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.SCHEMA_MISMATCH);
            }
            if (Arrays.equals(magic, LEGACY_V4_MAGIC) && version == 4) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.SCHEMA_MISMATCH);
            }
            // A format counts only when magic and version int both match. A known magic followed
            // by another format's number falls through to SCHEMA_MISMATCH.
            boolean legacyV5 = Arrays.equals(magic, LEGACY_V5_MAGIC)
                    && version == 5;
            boolean legacyV6 = Arrays.equals(magic, LEGACY_V6_MAGIC)
                    && version == 6;
            boolean legacyV7 = Arrays.equals(magic, LEGACY_V7_MAGIC)
                    && version == EXTENDED_FORMAT_VERSION;
            boolean stationV8 = Arrays.equals(magic, MAGIC)
                    && version == STATION_FORMAT_VERSION;
            boolean forefieldV9 = Arrays.equals(magic, FOREFIELD_MAGIC)
                    && version == FOREFIELD_FORMAT_VERSION;
            boolean curveV10 = Arrays.equals(magic, CURVE_MAGIC)
                    && version == CURVE_FORMAT_VERSION;
            if (!legacyV5 && !legacyV6 && !legacyV7 && !stationV8
                    && !forefieldV9 && !curveV10) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.SCHEMA_MISMATCH);
            }
            String rootSha256 = readRoot(stream);
            String dimension = readText(stream);
            ChunkKey chunk = new ChunkKey(stream.readInt(), stream.readInt());
            String materialPaletteRootSha256 = readRoot(stream);
            int vehicleFlag = stream.readUnsignedByte();
            if (vehicleFlag > 1) throw nonCanonical();
            boolean vehicleCapable = vehicleFlag == 1;
            // At most 4096 volumes of 24 bytes each (six ints). The pre-check makes sure the
            // declared count fits the remaining bytes before the list is presized.
            int protectionCount = boundedCount(
                    stream,
                    4096,
                    "PROTECTION_VOLUME_LIMIT");
            requireRemainingRecords(stream, protectionCount, 24, 219);
            List<ProtectedVolume> volumes = new ArrayList<>(protectionCount);
            ProtectedVolume previousVolume = null;
            for (int i = 0; i < protectionCount; i++) {
                ProtectedVolume volume = new ProtectedVolume(
                        stream.readInt(),
                        stream.readInt(),
                        stream.readInt(),
                        stream.readInt(),
                        stream.readInt(),
                        stream.readInt());
                // Strict ascending order rejects both unsorted and repeated volumes, so each mask
                // has exactly one accepted encoding.
                if (previousVolume != null
                        && previousVolume.compareTo(volume) >= 0) {
                    throw nonCanonical();
                }
                volumes.add(volume);
                previousVolume = volume;
            }
            int structureProofMode = stream.readUnsignedByte();
            List<String> manifestRoots = List.of();
            List<String> chunkSliceRoots = List.of();
            List<Integer> manifestPartCounts = List.of();
            List<VerifiedStructureWriteBinding> bindings = List.of();
            VerifiedPhysicalStructureSlice physicalCoverage = null;
            DecodedBridgeSupportStructureWriteCoverageIndex bridgeSupportCoverage =
                null;
            // Mode 0 reads the manifest table, then the bindings. Modes 1 and 2 hand the stream to
            // the physical-proof codec. Any other byte fails with UNKNOWN_STRUCTURE_PROOF_MODE.
            if (structureProofMode == LEGACY_PROOF) {
                int manifestSliceCount = boundedCount(
                        stream,
                        1024,
                        "STRUCTURES_PER_CHUNK_LIMIT");
                // Each manifest entry is two 64-byte roots plus a part count int, 132 bytes.
                requireRemainingRecords(
                        stream, manifestSliceCount, 132, 215);
                ArrayList<String> decodedManifestRoots =
                        new ArrayList<>(manifestSliceCount);
                ArrayList<String> decodedChunkSliceRoots =
                        new ArrayList<>(manifestSliceCount);
                ArrayList<Integer> decodedManifestPartCounts =
                        new ArrayList<>(manifestSliceCount);
                for (int i = 0; i < manifestSliceCount; i++) {
                    decodedManifestRoots.add(readRoot(stream));
                    decodedChunkSliceRoots.add(readRoot(stream));
                    decodedManifestPartCounts.add(boundedCount(
                            stream,
                            16384,
                            "STRUCTURE_PART_LIMIT"));
                    // boundedCount admits 0, but a manifest slice with no parts is rejected
                    // explicitly.
                    if (decodedManifestPartCounts.get(i) == 0) {
                        throw new IOException(
                                "EMPTY_STRUCTURE_MANIFEST_SLICE");
                    }
                }
                int structureWriteCount = boundedCount(
                        stream,
                        262144,
                        "STRUCTURE_BINDING_LIMIT");
                // 105 is the smallest binding record: manifest index 4, id length 4, one id byte,
                // part root 64, role 1, station and logical x/y/z 16, block write 15.
                requireRemainingRecords(
                        stream, structureWriteCount, 105, 211);
                ArrayList<VerifiedStructureWriteBinding> decodedBindings =
                        new ArrayList<>(structureWriteCount);
                VerifiedStructureWriteBinding previousBinding = null;
                for (int i = 0; i < structureWriteCount; i++) {
                    // The index must be below the manifest count just read, so the lookups into
                    // the decoded manifest lists below cannot go out of range.
                    int manifestIndex = boundedIndex(
                            stream,
                            manifestSliceCount,
                            "UNKNOWN_STRUCTURE_MANIFEST_INDEX");
                    String partId = readIdentifier(stream);
                    String partRootSha256 = readRoot(stream);
                    StructurePartRole partRole = enumValue(
                            STRUCTURE_PART_ROLES,
                            stream.readUnsignedByte(),
                            "UNKNOWN_STRUCTURE_PART_ROLE");
                    int station = stream.readInt();
                    int logicalX = stream.readInt();
                    int logicalY = stream.readInt();
                    int logicalZ = stream.readInt();
                    PreparedBlockWrite write = readBlock(stream);
                    VerifiedStructureWriteBinding binding =
                        new VerifiedStructureWriteBinding(
                            decodedManifestRoots.get(manifestIndex),
                            decodedChunkSliceRoots.get(manifestIndex),
                            partId,
                            partRootSha256,
                            partRole,
                            station,
                            logicalX,
                            logicalY,
                            logicalZ,
                            write);
                    // Bindings must be strictly ascending under their CANONICAL_ORDER; a repeated
                    // or out-of-order binding fails as non-canonical.
                    if (previousBinding != null
                            && VerifiedStructureWriteBinding.CANONICAL_ORDER
                                .compare(previousBinding, binding) >= 0) {
                        throw nonCanonical();
                    }
                    decodedBindings.add(binding);
                    previousBinding = binding;
                }
                manifestRoots = List.copyOf(decodedManifestRoots);
                chunkSliceRoots = List.copyOf(decodedChunkSliceRoots);
                manifestPartCounts = List.copyOf(decodedManifestPartCounts);
                bindings = List.copyOf(decodedBindings);
            } else if (structureProofMode == PHYSICAL_PROOF
                    || structureProofMode == PHYSICAL_WITH_BRIDGE_SUPPORT_PROOF) {
                // The physical proof codec reads directly from the shared stream and receives the
                // dimension and chunk parsed from the header.
                physicalCoverage =
                    PersistedPhysicalStructureProofCodec.decode(
                        stream, dimension, chunk);
                if (structureProofMode == PHYSICAL_WITH_BRIDGE_SUPPORT_PROOF) {
                    // The bridge-support blob is length-prefixed. Its length must be positive and
                    // within the codec's bound, and all of it must be present before it is decoded
                    // on its own.
                    int length = boundedCount(
                        stream,
                        53742004,
                        "BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_LIMIT");
                    if (length < 1) {
                        throw new IOException("EMPTY_BRIDGE_SUPPORT_COVERAGE_ARTIFACT");
                    }
                    byte[] encodedBridgeView = stream.readNBytes(length);
                    if (encodedBridgeView.length != length) {
                        throw new EOFException(
                            "TRUNCATED_BRIDGE_SUPPORT_COVERAGE_ARTIFACT");
                    }
                    bridgeSupportCoverage =
                        BridgeSupportStructureWriteCoverageIndexCodec.decode(
                            encodedBridgeView);
                }
            } else {
                throw new IOException("UNKNOWN_STRUCTURE_PROOF_MODE");
            }
            // The write count is checked first against the hard maximum, then against the caller's
            // limit, and each failure has its own code. Every record is 15 bytes, and the three
            // trailing 64-byte roots (192 bytes) must still follow.
            int writeCount = boundedWriteCount(stream, maxPreparedWrites);
            if (writeCount == 0) throw new IOException("EMPTY_WORK_SLICE");
            requireRemainingRecords(stream, writeCount, 15, 192);
            List<PreparedBlockWrite> writes = new ArrayList<>(writeCount);
            PreparedBlockWrite previous = null;
            for (int i = 0; i < writeCount; i++) {
                PreparedBlockWrite write = readBlock(stream);
                if (previous != null
                        && PreparedBlockWrite.CANONICAL_ORDER.compare(
                            previous, write) >= 0) {
                    throw nonCanonical();
                }
                writes.add(write);
                previous = write;
            }
            List<PreparedTunnelPortalConstructionGroup> groups = List.of();
            // Version 5 has no group section, so the groups stay empty and parsing moves on to the
            // trailing roots.
            if (!legacyV5) {
            // Station-aware layouts (v8 to v10) allow up to 4096 groups; v6 and v7 allow 1024.
            int groupCount = boundedCount(stream,
                stationV8 || forefieldV9 || curveV10 ? 4096 : 1024,
                "TUNNEL_CONSTRUCTION_GROUP_LIMIT");
            ArrayList<PreparedTunnelPortalConstructionGroup> decoded =
                new ArrayList<>(groupCount);
            String previousGroupRoot = null;
            for (int i = 0; i < groupCount; i++) {
                String groupRootSha256 = readRoot(stream);
                String worldIdentityRootSha256 = readRoot(stream);
                String physicalPlanRootSha256 = readRoot(stream);
                String manifestRootSha256 = readRoot(stream);
                long routeRevision = stream.readLong();
                int station = stream.readInt();
                // v6 groups lack the extended fields and get defaults: inner station -1, access
                // blocks 0, empty evidence-policy root.
                int innerStation = legacyV7 || stationV8 || forefieldV9 || curveV10
                    ? stream.readInt() : -1;
                int accessBlocks = legacyV7 || stationV8 || forefieldV9 || curveV10
                    ? stream.readInt() : 0;
                String evidencePolicyRootSha256 =
                    legacyV7 || stationV8 || forefieldV9 || curveV10
                        ? readRoot(stream) : "";
                String portalForefieldRootSha256 =
                        forefieldV9 || curveV10 ? readRoot(stream) : "";
                var shape =
                    PreparedTunnelPortalConstructionGroup.PartitionShape
                        .STRAIGHT_STATION;
                String curveGeometryRoot = "";
                String outerBoundaryRoot = "";
                int previousLateral = -1;
                String previousSeamRoot = "";
                int nextLateral = -1;
                String nextSeamRoot = "";
                // The shape byte is bounds-checked before indexing. Any shape other than
                // STRAIGHT_STATION carries the curve block, with placeholder seam roots mapped
                // back to empty strings.
                if (curveV10) {
                    int rawShape = stream.readUnsignedByte();
                    var shapes =
                        PreparedTunnelPortalConstructionGroup.PartitionShape.values();
                    if (rawShape >= shapes.length) throw nonCanonical();
                    shape = shapes[rawShape];
                    if (shape
                            != PreparedTunnelPortalConstructionGroup
                                .PartitionShape.STRAIGHT_STATION) {
                        curveGeometryRoot = readRoot(stream);
                        outerBoundaryRoot = readRoot(stream);
                        previousLateral = stream.readInt();
                        String seam = readRoot(stream);
                        previousSeamRoot = seam.equals(ABSENT_NEIGHBOR_ROOT)
                            ? "" : seam;
                        nextLateral = stream.readInt();
                        seam = readRoot(stream);
                        nextSeamRoot = seam.equals(ABSENT_NEIGHBOR_ROOT)
                            ? "" : seam;
                    }
                }
                String previousStationGroupRootSha256 = "";
                ChunkKey previousStationCenterChunk = null;
                String nextStationGroupRootSha256 = "";
                ChunkKey nextStationCenterChunk = null;
                // A real neighbor root yields a center chunk from the stored coordinates. A
                // placeholder root must come with coordinates 0,0, otherwise the bytes are
                // non-canonical. Example: a placeholder root with x = 5 fails.
                if (curveV10 || stationV8 || forefieldV9) {
                    String previousRoot = readRoot(stream);
                    int previousX = stream.readInt();
                    int previousZ = stream.readInt();
                    String nextRoot = readRoot(stream);
                    int nextX = stream.readInt();
                    int nextZ = stream.readInt();
                    if (!previousRoot.equals(ABSENT_NEIGHBOR_ROOT)) {
                        previousStationGroupRootSha256 = previousRoot;
                        previousStationCenterChunk = new ChunkKey(previousX, previousZ);
                    } else if (previousX != 0 || previousZ != 0) {
                        throw nonCanonical();
                    }
                    if (!nextRoot.equals(ABSENT_NEIGHBOR_ROOT)) {
                        nextStationGroupRootSha256 = nextRoot;
                        nextStationCenterChunk = new ChunkKey(nextX, nextZ);
                    } else if (nextX != 0 || nextZ != 0) {
                        throw nonCanonical();
                    }
                }
                // Member limits depend on the version: at most 64 for v9/v10 and 4 otherwise, with
                // a minimum of 1 from v8 up and 2 for v6/v7. Example: a v6 group with one member
                // is rejected, while a v8 group with one member is accepted.
                int memberCount = boundedCount(stream, forefieldV9 || curveV10 ? 64 : 4,
                    "TUNNEL_GROUP_CHUNK_LIMIT");
                if (memberCount < (stationV8 || forefieldV9 || curveV10 ? 1 : 2))
                    throw nonCanonical();
                ArrayList<ChunkKey> members = new ArrayList<>(memberCount);
                ChunkKey previousMember = null;
                for (int j = 0; j < memberCount; j++) {
                    ChunkKey member = new ChunkKey(
                        stream.readInt(), stream.readInt());
                    if (previousMember != null
                            && previousMember.compareTo(member) >= 0)
                        throw nonCanonical();
                    members.add(member);
                    previousMember = member;
                }
                int cellCount = boundedCount(stream, 4096,
                    "TUNNEL_GROUP_CELL_LIMIT");
                if (cellCount < 1) throw nonCanonical();
                ArrayList<PreparedTunnelPortalConstructionGroup.Cell> cells =
                    new ArrayList<>(cellCount);
                PreparedTunnelPortalConstructionGroup.Cell previousCell = null;
                for (int j = 0; j < cellCount; j++) {
                    int x = stream.readInt();
                    int y = stream.readInt();
                    int z = stream.readInt();
                    int stage = stream.readUnsignedByte();
                    int role = stream.readUnsignedByte();
                    int variant = stream.readUnsignedByte();
                    // All three ordinals are range-checked before indexing the stage values and
                    // MATERIAL_SLOTS. A cell keeps the shared slot for its role/variant pair.
                    if (stage >= PreparedTunnelPortalConstructionGroup.Stage.values()
                            .length
                            || role >= MATERIAL_ROLES.length
                            || variant >= MATERIAL_VARIANTS.length)
                        throw nonCanonical();
                PreparedTunnelPortalConstructionGroup.Cell cell =
                    new PreparedTunnelPortalConstructionGroup.Cell(x, y, z,
                            PreparedTunnelPortalConstructionGroup.Stage.values()[stage],
                            MATERIAL_SLOTS[role][variant]);
                    if (previousCell != null
                            && previousCell.compareTo(cell) >= 0)
                        throw nonCanonical();
                    cells.add(cell);
                    previousCell = cell;
                }
                String localRootSha256 = readRoot(stream);
                // The empty forefield root is restored here. The forefield constructor branch
                // below is taken only when the stored root was not the placeholder, so it receives
                // the raw value.
                String decodedForefieldRoot =
                    portalForefieldRootSha256.equals(ABSENT_NEIGHBOR_ROOT)
                        ? "" : portalForefieldRootSha256;
                // One of four constructors is picked. Non-straight curve groups get the full curve
                // form; v9/v10 groups with a forefield get the forefield form; other v8 to v10
                // groups get the neighbor-link form; v6/v7 groups get the base form. Every form
                // receives the header's plan root, dimension and chunk. Example: a v9 group with a
                // placeholder forefield falls to the neighbor-link form.
                PreparedTunnelPortalConstructionGroup group =
                    curveV10 && shape != PreparedTunnelPortalConstructionGroup
                        .PartitionShape.STRAIGHT_STATION
                        ? new PreparedTunnelPortalConstructionGroup(groupRootSha256,
                            worldIdentityRootSha256, rootSha256, physicalPlanRootSha256,
                            manifestRootSha256, dimension, routeRevision, station,
                            innerStation, accessBlocks, evidencePolicyRootSha256,
                            decodedForefieldRoot, shape, curveGeometryRoot,
                            outerBoundaryRoot, previousLateral, previousSeamRoot,
                            previousStationGroupRootSha256,
                            previousStationCenterChunk, nextLateral, nextSeamRoot,
                            nextStationGroupRootSha256, nextStationCenterChunk,
                            chunk, members, cells)
                    : (forefieldV9 || curveV10) && !portalForefieldRootSha256
                        .equals(ABSENT_NEIGHBOR_ROOT)
                        ? new PreparedTunnelPortalConstructionGroup(groupRootSha256,
                            worldIdentityRootSha256, rootSha256, physicalPlanRootSha256,
                            manifestRootSha256, dimension, routeRevision, station,
                            innerStation, accessBlocks, evidencePolicyRootSha256,
                            portalForefieldRootSha256, chunk, members, cells,
                            previousStationGroupRootSha256, previousStationCenterChunk,
                            nextStationGroupRootSha256, nextStationCenterChunk)
                        : (stationV8 || forefieldV9 || curveV10)
                        ? new PreparedTunnelPortalConstructionGroup(groupRootSha256,
                            worldIdentityRootSha256, rootSha256, physicalPlanRootSha256,
                            manifestRootSha256, dimension, routeRevision, station,
                            innerStation, accessBlocks, evidencePolicyRootSha256,
                            chunk, members, cells, previousStationGroupRootSha256,
                            previousStationCenterChunk, nextStationGroupRootSha256,
                            nextStationCenterChunk)
                        : new PreparedTunnelPortalConstructionGroup(groupRootSha256,
                            worldIdentityRootSha256, rootSha256, physicalPlanRootSha256,
                            manifestRootSha256, dimension, routeRevision, station,
                            innerStation, accessBlocks, evidencePolicyRootSha256,
                            chunk, members, cells);
                // The group's recomputed local root must match the stored one, and group roots
                // must ascend strictly, so a repeated group also fails.
                if (!group.localRootSha256().equals(localRootSha256)
                        || (previousGroupRoot != null
                            && previousGroupRoot.compareTo(groupRootSha256) >= 0)) {
                    throw nonCanonical();
                }
                decoded.add(group);
                previousGroupRoot = groupRootSha256;
            }
            // These checks mirror encode, which picks the v9 or v10 magic only when at least one
            // group has that partition. Bytes claiming those versions without such a group are
            // refused.
            if (forefieldV9 && decoded.stream().noneMatch(
                    PreparedTunnelPortalConstructionGroup::stationPartitionV9)) {
                throw nonCanonical();
            }
            if (curveV10 && decoded.stream().noneMatch(
                    PreparedTunnelPortalConstructionGroup::curvePartitionV10)) {
                throw nonCanonical();
            }
            groups = List.copyOf(decoded);
            }
            // After the three roots the stream must be exhausted. Any extra byte fails with
            // TRAILING_WORK_SLICE_BYTES.
            String writePackageRoot = readRoot(stream);
            String planStructureProofRoot = readRoot(stream);
            String sliceRoot = readRoot(stream);
            if (stream.read() != -1) {
                throw new IOException("TRAILING_WORK_SLICE_BYTES");
            }
            // The address check runs only after the whole layout has parsed. A well-formed slice
            // for a different plan, dimension or chunk fails with WORK_SLICE_ADDRESS_MISMATCH.
            if (!rootSha256.equals(expectedPlanRootSha256)
                    || !dimension.equals(expectedDimension)
                    || !chunk.equals(expectedChunk)) {
                throw new IOException("WORK_SLICE_ADDRESS_MISMATCH");
            }
            // The mask is rebuilt from the parsed volumes, and its recomputed root must equal the
            // stored mask root.
            LocalWriteProtectionMask protectionMask = new LocalWriteProtectionMask(
                    dimension, chunk, volumes);
            if (!protectionMask.rootSha256().equals(writePackageRoot)) {
                throw new IOException("PROTECTION_MASK_ROOT_MISMATCH");
            }
            VerifiedStructureSliceSet structureProof;
            // The legacy proof is reopened from its lists together with the stored proof root. A
            // physical proof is rebuilt from coverage, with or without bridge support, and its
            // root is compared here.
            if (physicalCoverage == null) {
                structureProof = VerifiedStructureSliceSet.reopen(
                        dimension, chunk, manifestRoots, chunkSliceRoots,
                        manifestPartCounts, bindings, planStructureProofRoot);
            } else {
                structureProof = bridgeSupportCoverage == null
                    ? VerifiedStructureSliceSet.fromPhysicalCoverage(
                        physicalCoverage)
                    : VerifiedStructureSliceSet.fromPhysicalAndBridgeSupportCoverage(
                        physicalCoverage, bridgeSupportCoverage);
                if (!structureProof.rootSha256().equals(planStructureProofRoot)) {
                    throw new IOException(
                        "PERSISTED_STRUCTURE_PROOF_ROOT_MISMATCH");
                }
            }
            // The slice is rebuilt with the recomputed mask root. Its own root must match the last
            // stored root, which ties the whole package to that value.
            PreparedChunkSlice slice = new PreparedChunkSlice(
                    rootSha256, dimension, chunk, materialPaletteRootSha256,
                    protectionMask.rootSha256(), structureProof,
                    vehicleCapable, writes, groups);
            if (!slice.rootSha256().equals(sliceRoot)) {
                throw new IOException("PREPARED_SLICE_ROOT_MISMATCH");
            }
            return new PreparedChunkWorkPackage(slice, protectionMask);
        } catch (EOFException causeFailure) {
            IOException failure = new IOException("TRUNCATED_WORK_SLICE");
            failure.initCause(causeFailure);
            throw failure;
        } catch (IllegalArgumentException causeFailure) {
            IOException failure = new IOException("INVALID_WORK_SLICE");
            failure.initCause(causeFailure);
            throw failure;
        }
    }

    private static int encodedSize(
            int dimensionLength,
            int protectionCount,
            List<String> manifestRoots,
            List<String> chunkSliceRoots,
            List<Integer> manifestPartCounts,
            List<VerifiedStructureWriteBinding> bindings,
            VerifiedPhysicalStructureSlice physicalCoverage,
            BridgeSupportStructureWriteCoverageView bridgeSupportCoverage,
            int writeCount,
            List<PreparedTunnelPortalConstructionGroup> tunnelGroups) {
        // The manifest lists must have equal sizes. Physical coverage excludes any legacy list
        // entries, and a bridge view requires physical coverage; a violation raises
        // INVALID_PERSISTED_STRUCTURE_PROOF_COUNT.
        if (manifestRoots.size() != chunkSliceRoots.size()
                || manifestRoots.size() != manifestPartCounts.size()
                || (physicalCoverage != null
                    && (!manifestRoots.isEmpty()
                        || !chunkSliceRoots.isEmpty()
                        || !manifestPartCounts.isEmpty()
                        || !bindings.isEmpty()))
                || (bridgeSupportCoverage != null && physicalCoverage == null)) {
            throw new IllegalArgumentException(
                "INVALID_PERSISTED_STRUCTURE_PROOF_COUNT");
        }
        try {
            long size = 0L;
            // Header bytes: magic 8, version 4, plan root 64, dimension length 4 plus its bytes,
            // chunk 8, palette root 64, vehicle byte and volume count 5, then 24 per volume and
            // one mode byte. For dimension "a:b" and no volumes this gives 161.
            size = Math.addExact(size, MAGIC.length);
            size = Math.addExact(size, Integer.BYTES);
            size = Math.addExact(size, 64L);
            size = Math.addExact(size, Integer.BYTES + (long) dimensionLength);
            size = Math.addExact(size, Integer.BYTES * 2L);
            size = Math.addExact(size, 64L);
            size = Math.addExact(size, 1L + Integer.BYTES);
            size = Math.addExact(size, Math.multiplyExact(protectionCount, 24L));
            size = Math.addExact(size, 1L);
            if (physicalCoverage == null) {
                size = Math.addExact(size, Integer.BYTES);
                // Each legacy manifest entry takes 4 + 2 × 64 = 132 bytes, after a 4-byte count.
                size = Math.addExact(size, Math.multiplyExact(
                        manifestRoots.size(),
                        Integer.BYTES
                            + 2L * 64L));
                size = Math.addExact(size, Integer.BYTES);
                for (VerifiedStructureWriteBinding binding : bindings) {
                    Objects.requireNonNull(binding, "binding");
                    // A binding takes 8 (index and id length) + 64 + 1 + 16 + 15 plus the id
                    // length. Example: a 10-character id gives 114 bytes.
                    size = Math.addExact(size, 2L * Integer.BYTES
                            + 64L
                        + 1L + 4L * Integer.BYTES
                            + 15L
                            + identifierLength(binding.partId()));
                }
            } else {
                size = Math.addExact(size,
                        PersistedPhysicalStructureProofCodec.encodedSize(
                                physicalCoverage));
                if (bridgeSupportCoverage != null) {
                    size = Math.addExact(size, Integer.BYTES);
                    size = Math.addExact(size,
                            BridgeSupportStructureWriteCoverageIndexCodec
                                    .encodedSize(bridgeSupportCoverage));
                }
            }
            // Write count int plus 15 bytes per write (three ints and three ordinal bytes).
            size = Math.addExact(size, Integer.BYTES);
            size = Math.addExact(size, Math.multiplyExact(
                    writeCount, 3L * Integer.BYTES + 3L));
            if (!tunnelGroups.isEmpty()) {
                size = Math.addExact(size, Integer.BYTES);
                boolean hasCurve = tunnelGroups.stream()
                    .anyMatch(PreparedTunnelPortalConstructionGroup::curvePartitionV10);
                boolean hasForefield = tunnelGroups.stream().anyMatch(
                    PreparedTunnelPortalConstructionGroup::stationPartitionV9);
                for (PreparedTunnelPortalConstructionGroup group : tunnelGroups) {
                    // four group roots, route revision and station
                    size = Math.addExact(size,
                        4L * 64L
                            + Long.BYTES + Integer.BYTES);
                    // Inner station, access blocks and evidence root add 72 bytes (2 × 4 + 64)
                    // when this group has access blocks or a station partition.
                    if (group.accessBlocks() > 0
                            || group.stationPartitionV8()
                            || group.stationPartitionV9()) {
                        size = Math.addExact(size,
                                2L * Integer.BYTES
                                    + 64L);
                    }
                    // The two neighbor links add 2 × (64 + 8) = 144 bytes.
                    if (group.stationPartitionV8()
                            || group.stationPartitionV9()) {
                        size = Math.addExact(size,
                            2L * (64L + 2L * Integer.BYTES));
                    }
                    // Every group gets the 64-byte forefield root once any group in the list is v9
                    // or v10.
                    if (hasForefield || hasCurve) {
                        size = Math.addExact(size, 64L);
                    }
                    // One shape byte per group in curve layouts. Curve-partition groups add 2 × 64
                    // + 2 × (64 + 4) = 264 bytes.
                    if (hasCurve) {
                        size = Math.addExact(size, 1L);
                        if (group.curvePartitionV10()) {
                            size = Math.addExact(size,
                                2L * 64L
                                    + 2L * (64L
                                        + Integer.BYTES));
                        }
                    }
                    // Members take 4 + 8n bytes and cells 4 + 15n bytes; the group's local root
                    // adds 64.
                    size = Math.addExact(size, Integer.BYTES
                        + Math.multiplyExact(
                            group.memberChunks().size(), 2L * Integer.BYTES));
                    size = Math.addExact(size, Integer.BYTES
                        + Math.multiplyExact(
                            group.localCells().size(), 3L * Integer.BYTES + 3L));
                    size = Math.addExact(size, 64L);
                }
            }
            // Three trailing roots add 192 bytes. Example: dimension "a:b", no volumes, an empty
            // legacy proof (8 bytes), one write (19 bytes) and no groups give 161 + 8 + 19 + 192 =
            // 380. Overflow anywhere in the sum is reported as WORK_SLICE_SIZE_LIMIT.
            size = Math.addExact(size, 3L * 64L);
            if (size > 2097152L) {
                throw new IllegalArgumentException("WORK_SLICE_SIZE_LIMIT");
            }
            return Math.toIntExact(size);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "WORK_SLICE_SIZE_LIMIT", exception);
        }
    }

    /**
     * Every root is validated first and written as its 64 ASCII characters with no length prefix,
     * which is why every root field has a fixed width.
     */
    private static void root(ByteBuffer buffer, String value) {
        requireRoot(value, "persisted root");
        buffer.put(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A short read counts as truncation (EOFException), while 64 bytes that fail the SHA-256
     * format check raise INVALID_WORK_SLICE_ROOT.
     */
    private static String readRoot(DataInputStream stream)
            throws IOException {
        byte[] bytes = stream.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_WORK_SLICE_ROOT");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(value)) {
            throw new IOException("INVALID_WORK_SLICE_ROOT");
        }
        return value;
    }

    /**
     * Part ids are written as a length int followed by their ASCII bytes.
     */
    private static void identifier(ByteBuffer buffer, String value) {
        int length = identifierLength(value);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        if (bytes.length != length) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PART_ID");
        }
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    /**
     * The pattern admits 1 to 160 ASCII characters, so the char count returned here equals the
     * encoded byte count used by encodedSize.
     */
    private static int identifierLength(String value) {
        if (value == null
                || !value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IllegalArgumentException("INVALID_STRUCTURE_PART_ID");
        }
        return value.length();
    }

    /**
     * The length must be 1..160 before any bytes are read, and the bytes must match the same
     * pattern encode enforces.
     */
    private static String readIdentifier(DataInputStream stream)
            throws IOException {
        int length = stream.readInt();
        if (length < 1 || length > 160) {
            throw new IOException("STRUCTURE_PART_ID_LIMIT");
        }
        byte[] bytes = stream.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_STRUCTURE_PART_ID");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!value.matches("[a-z0-9_.:/-]{1,160}")) {
            throw new IOException("INVALID_STRUCTURE_PART_ID");
        }
        return value;
    }

    /**
     * A block write is 15 bytes: x, y, z ints, then the phase, material role and variant ordinals
     * as one byte each.
     */
    private static void writeBlock(ByteBuffer buffer, PreparedBlockWrite write) {
        buffer.putInt(write.x());
        buffer.putInt(write.y());
        buffer.putInt(write.z());
        buffer.put((byte) write.phase().ordinal());
        buffer.put((byte) write.materialRole().ordinal());
        buffer.put((byte) write.materialVariant().ordinal());
    }

    /**
     * Each ordinal is range-checked through enumValue, and the material slot comes from the shared
     * table rather than a new instance.
     */
    private static PreparedBlockWrite readBlock(DataInputStream stream)
            throws IOException {
        int x = stream.readInt();
        int y = stream.readInt();
        int z = stream.readInt();
        WritePhase phase = enumValue(
                WRITE_PHASES,
                stream.readUnsignedByte(),
                "UNKNOWN_WRITE_PHASE");
        MaterialRole role = enumValue(
                MATERIAL_ROLES,
                stream.readUnsignedByte(),
                "UNKNOWN_MATERIAL_ROLE");
        MaterialVariant variant = enumValue(
                MATERIAL_VARIANTS,
                stream.readUnsignedByte(),
                "UNKNOWN_MATERIAL_VARIANT");
        return new PreparedBlockWrite(
                x,
                y,
                z,
                phase,
                MATERIAL_SLOTS[role.ordinal()][variant.ordinal()]);
    }

    /**
     * Writes an int length followed by the raw bytes; readText reads this shape back.
     */
    private static void text(ByteBuffer buffer, byte[] bytes) {
        buffer.putInt(bytes.length);
        buffer.put(bytes);
    }

    private static byte[] dimensionBytes(String value) {
        requireDimension(value);
        return value.getBytes(StandardCharsets.US_ASCII);
    }

    private static int dimensionLength(String value) {
        requireDimension(value);
        return value.length();
    }

    /**
     * Accepted lengths are 3..256. Three is the shortest string the dimension pattern admits, for
     * example "a:b". A failed pattern check throws IllegalArgumentException, which decode turns
     * into INVALID_WORK_SLICE.
     */
    private static String readText(DataInputStream stream)
            throws IOException {
        int length = stream.readInt();
        if (length < 3
                || length > 256) {
            throw new IOException("WORK_SLICE_TEXT_LIMIT");
        }
        byte[] bytes = stream.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_WORK_SLICE_TEXT");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        requireDimension(value);
        return value;
    }

    /**
     * Counts are signed ints, so values above 2147483647 arrive negative and are rejected along
     * with anything over the maximum. The kind string becomes the IOException message.
     */
    private static int boundedCount(
            DataInputStream stream,
            int maximum,
            String kind)
            throws IOException {
        int value = stream.readInt();
        if (value < 0 || value > maximum) {
            if ("BLOCK_WRITE_LIMIT".equals(kind)) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.BLOCK_WRITE_LIMIT);
            }
            throw new IOException(kind);
        }
        return value;
    }

    /**
     * Two limits are checked in order, with distinct failure codes: the hard maximum of 262144
     * writes, then the caller's limit.
     */
    private static int boundedWriteCount(
            DataInputStream stream,
            int callerLimit)
            throws IOException {
        int value = stream.readInt();
        if (value < 0
                || value > 262144) {
            throw new PreparedChunkWorkDecodeException(
                    PreparedChunkWorkDecodeFailure.BLOCK_WRITE_LIMIT);
        }
        if (value > callerLimit) {
            throw new PreparedChunkWorkDecodeException(
                    PreparedChunkWorkDecodeFailure
                            .CALLER_PREPARED_WRITE_LIMIT);
        }
        return value;
    }

    /**
     * Returns a position in 0..count-1. With count 0 every index fails.
     */
    private static int boundedIndex(
            DataInputStream stream,
            int count,
            String kind)
            throws IOException {
        int value = stream.readInt();
        if (value < 0 || value >= count) {
            throw new IOException(kind);
        }
        return value;
    }

    /**
     * Checks that count × recordBytes plus the fixed tail fits in the bytes still available before
     * any list is presized. Example: 100 writes need 100 × 15 + 192 = 1692 remaining bytes.
     * Overflow of that product is reported as truncation too.
     */
    private static void requireRemainingRecords(
            DataInputStream stream,
            int count,
            int recordBytes,
            int fixedBytesAfterSection) throws IOException {
        long required;
        try {
            required = Math.addExact(
                    Math.multiplyExact((long) count, recordBytes),
                    (long) fixedBytesAfterSection);
        } catch (ArithmeticException exception) {
            throw new EOFException("TRUNCATED_WORK_SLICE_DECLARED_COUNTS");
        }
        if (required > stream.available()) {
            throw new EOFException("TRUNCATED_WORK_SLICE_DECLARED_COUNTS");
        }
    }

    /**
     * Out-of-range material role and variant ordinals raise typed decode exceptions; every other
     * kind raises a plain IOException carrying the kind.
     */
    private static <E> E enumValue(
            E[] values,
            int ordinal,
            String kind)
            throws IOException {
        if (ordinal < 0 || ordinal >= values.length) {
            if ("UNKNOWN_MATERIAL_ROLE".equals(kind)) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure.UNKNOWN_MATERIAL_ROLE);
            }
            if ("UNKNOWN_MATERIAL_VARIANT".equals(kind)) {
                throw new PreparedChunkWorkDecodeException(
                        PreparedChunkWorkDecodeFailure
                                .UNKNOWN_MATERIAL_VARIANT);
            }
            throw new IOException(kind);
        }
        return values[ordinal];
    }

    /**
     * Returns the exception rather than throwing it, so callers write "throw nonCanonical()" and
     * the compiler sees the branch end.
     */
    private static IOException nonCanonical() {
        return new IOException("NON_CANONICAL_WORK_SLICE_BYTES");
    }

    /**
     * Builds one MaterialSlot per role/variant pair, indexed by ordinals, so decoded writes and
     * cells with the same pair share one instance.
     */
    private static MaterialSlot[][] materialSlots() {
        MaterialSlot[][] slots = new MaterialSlot[MATERIAL_ROLES.length]
                [MATERIAL_VARIANTS.length];
        for (MaterialRole role : MATERIAL_ROLES) {
            for (MaterialVariant variant : MATERIAL_VARIANTS) {
                slots[role.ordinal()][variant.ordinal()] =
                    new MaterialSlot(role, variant);
            }
        }
        return slots;
    }

    /**
     * Any value that fails the SHA-256 format check, including null as far as isSha256 rejects it,
     * is refused with a message naming the field.
     */
    private static void requireRoot(String value, String name) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid " + name);
        }
    }

    /**
     * A dimension must be a non-null ASCII string of at most 256 characters, with a lowercase
     * namespace and path separated by one colon; the path may also contain slashes.
     */
    private static void requireDimension(String value) {
        if (value == null
                || value.length()
                    > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                "INVALID_WORK_SLICE_DIMENSION");
        }
    }
}

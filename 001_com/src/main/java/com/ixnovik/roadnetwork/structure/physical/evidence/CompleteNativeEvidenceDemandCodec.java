/*
 * Converts a complete native terrain demand to and from one compact binary artifact with a fixed
 * field order, and checks any artifact it reads. encodeDemand writes a header, five roots, the
 * policy and three limit records, four declared totals, a sorted table of dimension names, and
 * then each chunk with its cells and root, ending with two closing roots. decodeInternal reads the
 * same layout while bounding every count, rebuilds the demand through its constructors, and
 * compares counts and roots with the stored and expected values. Its last step re-encodes the
 * result and rejects any input that differs byte for byte, so each valid demand has exactly one
 * accepted encoding. Every write helper and its read partner must keep the same field order.
 */
package com.ixnovik.roadnetwork.structure.physical.evidence;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.structure.physical.evidence.runtime.NativeCurrentChunkEvidenceLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

/// Canonical, size-bounded codec for complete native terrain demand.
///
/// Cells are stored per chunk with local coordinates, and their exact purposes
/// are stored as a fixed four-byte bitset.
///
/// Every declared count and root is checked against the decoded demand, and the
/// decoder re-encodes the owned demand to prove that the byte representation is
/// canonical.
public final class CompleteNativeEvidenceDemandCodec {
    /**
     * Eight ASCII bytes written first. The decoder compares them byte for byte and, together with
     * FORMAT_VERSION, reports any other header as COMPLETE_NATIVE_SCHEMA_MISMATCH.
     */
    private static final byte[] MAGIC = "DTCNED01".getBytes(StandardCharsets.US_ASCII);
    public static final int FORMAT_VERSION = 1;
    /**
     * 64 * 1024 * 1024 = 67,108,864 bytes. The encoder checks this after writing everything, and
     * the decoder checks it before hashing or parsing.
     */
    public static final int MAX_BYTES = 64 * 1024 * 1024;
    /**
     * Low sixteen bits (0xFFFF), the same sixteen bits that purposeBit assigns. purposes() rejects
     * a mask with any higher bit set.
     */
    private static final int KNOWN_PURPOSE_MASK = (1 << 16) - 1;

    /**
     * Only static members, so no instances are created.
     */
    private CompleteNativeEvidenceDemandCodec() {
    }

    /**
     * A null demand throws NullPointerException before any bytes are written.
     */
    public static byte[] encode(CompleteNativeEvidenceDemand demand) {
        return encodeDemand(Objects.requireNonNull(demand, "demand"));
    }

    /**
     * Writes only the inner demand, so the stored artifact hash plays no part. decodeInternal
     * calls this for its canonical check.
     */
    public static byte[] encode(DecodedCompleteNativeEvidenceDemand demand) {
        return encodeDemand(Objects.requireNonNull(demand, "demand").demand());
    }

    /**
     * Hashes the exact encoded bytes. decode computes it on the raw input before parsing.
     */
    public static String artifactSha256(byte[] bytes) {
        return CanonicalSha256.bytes(Objects.requireNonNull(bytes, "encoded"));
    }

    /**
     * With no expected roots, only the artifact's internal consistency is checked.
     */
    public static DecodedCompleteNativeEvidenceDemand decode(byte[] bytes) throws IOException {
        return decodeInternal(bytes, null, null, null);
    }

    /**
     * All three expected roots are validated before the bytes are read. A malformed one throws
     * IllegalArgumentException rather than IOException.
     */
    public static DecodedCompleteNativeEvidenceDemand decode(
            byte[] bytes,
            String expectedArtifactRoot,
            String expectedDemandRoot,
            String expectedChunkIndexRoot) throws IOException {
        requireExpectedRoot(expectedArtifactRoot, "artifact");
        requireExpectedRoot(expectedDemandRoot, "demand");
        requireExpectedRoot(expectedChunkIndexRoot, "chunk index");
        return decodeInternal(
                bytes,
                expectedArtifactRoot,
                expectedDemandRoot,
                expectedChunkIndexRoot);
    }

    /**
     * The write order here defines the format. decodeInternal reads fields in the same order, so
     * any change must be made in both places.
     */
    private static byte[] encodeDemand(CompleteNativeEvidenceDemand demand) {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            out.writeLong(demand.routeRevision());
            // Each root is written as its ASCII text with no length prefix, and readRoot reads
            // back exactly 64 bytes. A root that fails validation throws IllegalArgumentException
            // from root().
            root(out, demand.planManifestRootSha256());
            root(out, demand.chunkArchiveRootSha256());
            root(out, demand.physicalPlanRootSha256());
            root(out, demand.preparedPhysicalDemandRootSha256());
            root(out, demand.archivedWriteDemandSetRootSha256());
            writePolicy(out, demand.evidencePolicy());
            writeEvidenceLimits(out, demand.evidenceLimits());
            writeNativeLimits(out, demand.nativeCaptureLimits());
            writeCompleteLimits(out, demand.completeLimits());
            // The four totals come before the chunk data so the decoder can bound them before
            // allocating anything. They are then checked for equality against the rebuilt demand.
            out.writeInt(demand.cellCount());
            out.writeInt(demand.columnCount());
            out.writeInt(demand.intervalCount());
            out.writeLong(demand.purposeAssignmentCount());
            // Distinct dimension names in natural String order, so the table does not depend on
            // chunk order. For example, chunks in "b:x", "a:y", "b:x" give the table ["a:y",
            // "b:x"] and the indexes 1, 0, 1.
            List<String> dimensions = demand.chunks().stream()
                    .map(CompleteNativeEvidenceDemand.Chunk::dimension)
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(TreeSet::new),
                            List::copyOf));
            out.writeInt(dimensions.size());
            for (String dimension : dimensions) {
                dimension(out, dimension);
            }
            // Maps each name to its position in the table, so a chunk can store a four-byte index
            // instead of repeating the name.
            Map<String, Integer> dimensionIndexes = new HashMap<>();
            for (int i = 0; i < dimensions.size(); i++) {
                dimensionIndexes.put(dimensions.get(i), i);
            }
            // Chunks are written in the demand's own order, not sorted. The decoder rebuilds them
            // in the order read, so the canonical check holds only if the demand keeps that order.
            out.writeInt(demand.chunkCount());
            for (CompleteNativeEvidenceDemand.Chunk chunk : demand.chunks()) {
                out.writeInt(dimensionIndexes.get(chunk.dimension()));
                out.writeInt(chunk.chunk().x());
                out.writeInt(chunk.chunk().z());
                out.writeInt(chunk.cells().size());
                for (CompleteNativeEvidenceDemand.Cell cell : chunk.cells()) {
                    // floorMod keeps the local value in 0..15 even for negative blocks. For
                    // example, x = -1 in chunk -1 is written as 15, and the decoder rebuilds -1 *
                    // 16 + 15 = -1. This round trip is exact only when the cell lies inside its
                    // chunk's 16-block span.
                    out.writeByte(Math.floorMod(cell.x(), 16));
                    out.writeByte(Math.floorMod(cell.z(), 16));
                    // Unlike x and z, y is stored in full as a signed int.
                    out.writeInt(cell.y());
                    // Purposes are stored as a bitmask, so duplicates collapse and list order is
                    // lost. The decoder rebuilds the list in enum declaration order.
                    out.writeInt(purposeMask(cell.purposes()));
                }
                root(out, chunk.rootSha256());
            }
            // The chunk-index root and then the overall demand root close the artifact. The
            // decoder accepts no bytes after them.
            root(out, demand.chunkIndexRootSha256());
            root(out, demand.rootSha256());
            out.flush();
            byte[] encoded = buffer.toByteArray();
            // Inside decode this exception is caught and becomes an IOException with the same
            // message.
            if (encoded.length > MAX_BYTES) {
                throw new IllegalArgumentException(
                        "COMPLETE_NATIVE_ARTIFACT_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Validation order matters for which error is reported: size, artifact hash, header, bounded
     * counts, dimension table, chunks with their roots, trailing bytes, the rebuilt demand's
     * counts and roots, and finally the byte-exact re-encoding.
     */
    private static DecodedCompleteNativeEvidenceDemand decodeInternal(
            byte[] bytes,
            String expectedArtifactRoot,
            String expectedDemandRoot,
            String expectedChunkIndexRoot) throws IOException {
        // The minimum is the 8-byte magic plus the 4-byte version, 12 bytes. A shorter or null
        // input is reported as a size error, not as truncation.
        if (bytes == null
                || bytes.length < MAGIC.length + Integer.BYTES
                || bytes.length > MAX_BYTES) {
            throw new IOException("COMPLETE_NATIVE_ARTIFACT_SIZE_LIMIT");
        }
        // Hashing the raw input before any parsing makes an artifact-root mismatch the first
        // failure reported.
        String actualArtifactRoot = artifactSha256(bytes);
        if (expectedArtifactRoot != null
                && !expectedArtifactRoot.equals(actualArtifactRoot)) {
            throw new IOException("COMPLETE_NATIVE_ARTIFACT_ROOT_MISMATCH");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // readNBytes returns fewer bytes on short input instead of throwing, so a bad header
            // gives a schema mismatch. Running out of input in any later read throws EOFException,
            // which the outer catch turns into TRUNCATED_COMPLETE_NATIVE_DEMAND.
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)
                    || in.readInt() != FORMAT_VERSION) {
                throw new IOException("COMPLETE_NATIVE_SCHEMA_MISMATCH");
            }
            long routeRevision = in.readLong();
            String planManifestRoot = readRoot(in);
            String chunkArchiveRoot = readRoot(in);
            String physicalPlanRoot = readRoot(in);
            String preparedDemandRoot = readRoot(in);
            String archivedDemandRoot = readRoot(in);
            // These records are built directly from raw values. Any IllegalArgumentException their
            // constructors throw is turned into an IOException by the outer catch.
            PhysicalEvidencePolicy policy = readPolicy(in);
            PhysicalEvidenceLimits evidenceLimits = readEvidenceLimits(in);
            NativeCurrentChunkEvidenceLimits nativeLimits = readNativeLimits(in);
            CompleteNativeEvidenceDemandLimits completeLimits = readCompleteLimits(in);
            // The declared totals are bounded by limits read from this same artifact, so that no
            // later allocation can exceed them.
            int declaredCells = boundedCount(
                    in,
                    completeLimits.maxMergedCells(),
                    "COMPLETE_NATIVE_CELL_COUNT_LIMIT");
            int declaredColumns = boundedCount(
                    in,
                    completeLimits.maxMergedColumns(),
                    "COMPLETE_NATIVE_COLUMN_COUNT_LIMIT");
            int declaredIntervals = boundedCount(
                    in,
                    completeLimits.maxMergedIntervals(),
                    "COMPLETE_NATIVE_INTERVAL_COUNT_LIMIT");
            long declaredAssignments = boundedLong(
                    in,
                    completeLimits.maxPurposeAssignments(),
                    "COMPLETE_NATIVE_ASSIGNMENT_COUNT_LIMIT");
            // The dimension table is capped at 512 entries.
            int dimensionCount = boundedCount(
                    in,
                    512,
                    "COMPLETE_NATIVE_DIMENSION_COUNT_LIMIT");
            ArrayList<String> dimensions = new ArrayList<>(dimensionCount);
            String previous = null;
            // Names must be strictly ascending, which matches the encoder's TreeSet order and
            // rejects duplicates. For example, "a:x" followed by "a:x" compares as 0 and is
            // rejected.
            for (int i = 0; i < dimensionCount; i++) {
                String dimension = readDimension(in);
                if (previous != null && previous.compareTo(dimension) >= 0) {
                    throw new IOException(
                            "NON_CANONICAL_COMPLETE_NATIVE_DIMENSIONS");
                }
                dimensions.add(dimension);
                previous = dimension;
            }
            int chunkCount = boundedCount(
                    in,
                    completeLimits.maxOutputChunks(),
                    "COMPLETE_NATIVE_CHUNK_COUNT_LIMIT");
            // An empty chunk list requires an empty table, and the reverse. For non-empty lists,
            // the unused-dimension check below enforces the rest.
            if ((chunkCount == 0 && dimensionCount != 0)
                    || (chunkCount != 0 && dimensionCount == 0)) {
                throw new IOException(
                        "COMPLETE_NATIVE_DIMENSION_TABLE_MISMATCH");
            }
            // Marks each table entry that a chunk refers to. The encoder only writes dimensions
            // that have chunks, so an entry with no chunk is rejected after the loop.
            boolean[] dimensionUsed = new boolean[dimensionCount];
            ArrayList<CompleteNativeEvidenceDemand.Chunk> chunks = new ArrayList<>(chunkCount);
            long totalCells = 0L;
            for (int i = 0; i < chunkCount; i++) {
                int dimensionIndex = boundedIndex(
                        in,
                        dimensionCount,
                        "UNKNOWN_COMPLETE_NATIVE_DIMENSION");
                dimensionUsed[dimensionIndex] = true;
                ChunkKey chunk = new ChunkKey(in.readInt(), in.readInt());
                // Each chunk must hold between 1 and min(4096, nativeLimits.maxCells()) cells, so
                // empty chunks are rejected.
                int cellCount = positiveBoundedCount(
                        in,
                        Math.min(4096, nativeLimits.maxCells()),
                        "COMPLETE_NATIVE_CHUNK_CELL_LIMIT");
                // The running sum is checked before the chunk's cell list is allocated. For
                // example, with 10 declared cells and chunks of 6 and 5, the total reaches 11 at
                // the second chunk and is rejected. addExact turns long overflow into
                // ArithmeticException.
                totalCells = Math.addExact(totalCells, cellCount);
                if (totalCells > declaredCells) {
                    throw new IOException(
                            "COMPLETE_NATIVE_CELL_COUNT_MISMATCH");
                }
                ArrayList<CompleteNativeEvidenceDemand.Cell> cells =
                        new ArrayList<>(cellCount);
                for (int j = 0; j < cellCount; j++) {
                    // Unsigned bytes read as 0..255. The encoder only writes 0..15, so anything
                    // above is rejected.
                    int localX = in.readUnsignedByte();
                    int localZ = in.readUnsignedByte();
                    if (localX > 15 || localZ > 15) {
                        throw new IOException(
                                "INVALID_COMPLETE_NATIVE_LOCAL_CELL");
                    }
                    int y = in.readInt();
                    int purposeMask = in.readInt();
                    // Absolute coordinates are rebuilt from the chunk and local values. purposes()
                    // rejects an empty mask or unknown bits.
                    cells.add(new CompleteNativeEvidenceDemand.Cell(
                            blockCoordinate(chunk.x(), localX),
                            y,
                            blockCoordinate(chunk.z(), localZ),
                            purposes(purposeMask)));
                }
                String chunkRoot = readRoot(in);
                // The chunk is rebuilt from the decoded cells, and its root must equal the root
                // stored after them.
                CompleteNativeEvidenceDemand.Chunk normalised =
                        new CompleteNativeEvidenceDemand.Chunk(
                                dimensions.get(dimensionIndex),
                                chunk,
                                cells);
                if (!normalised.rootSha256().equals(chunkRoot)) {
                    throw new IOException(
                            "COMPLETE_NATIVE_CHUNK_ROOT_MISMATCH");
                }
                chunks.add(normalised);
            }
            for (boolean used : dimensionUsed) {
                if (!used) {
                    throw new IOException(
                            "UNUSED_COMPLETE_NATIVE_DIMENSION");
                }
            }
            String declaredChunkIndexRoot = readRoot(in);
            String demandRoot = readRoot(in);
            // read() returns -1 only at end of input, so even one extra byte is rejected.
            if (in.read() != -1) {
                throw new IOException(
                        "TRAILING_COMPLETE_NATIVE_BYTES");
            }
            // The constructor may reject inconsistent content with IllegalArgumentException, which
            // becomes an IOException below.
            CompleteNativeEvidenceDemand demand = new CompleteNativeEvidenceDemand(
                    routeRevision,
                    planManifestRoot,
                    chunkArchiveRoot,
                    physicalPlanRoot,
                    preparedDemandRoot,
                    archivedDemandRoot,
                    policy,
                    evidenceLimits,
                    nativeLimits,
                    completeLimits,
                    chunks);
            // Earlier checks only capped the cell total. Here all four declared totals must equal
            // what the rebuilt demand reports.
            if (demand.cellCount() != declaredCells
                    || demand.columnCount() != declaredColumns
                    || demand.intervalCount() != declaredIntervals
                    || demand.purposeAssignmentCount() != declaredAssignments) {
                throw new IOException(
                        "COMPLETE_NATIVE_DECLARED_COUNT_MISMATCH");
            }
            // The chunk-index root must match the stored value and, when given, the expected one.
            if (!demand.chunkIndexRootSha256().equals(declaredChunkIndexRoot)
                    || (expectedChunkIndexRoot != null
                    && !demand.chunkIndexRootSha256().equals(expectedChunkIndexRoot))) {
                throw new IOException(
                        "COMPLETE_NATIVE_CHUNK_INDEX_ROOT_MISMATCH");
            }
            if (!demand.rootSha256().equals(demandRoot)
                    || (expectedDemandRoot != null
                    && !demand.rootSha256().equals(expectedDemandRoot))) {
                throw new IOException(
                        "COMPLETE_NATIVE_DEMAND_ROOT_MISMATCH");
            }
            DecodedCompleteNativeEvidenceDemand decoded =
                    new DecodedCompleteNativeEvidenceDemand(demand, actualArtifactRoot);
            // Any input that the encoder would not produce byte for byte is rejected, even if it
            // decodes to the same demand.
            if (!Arrays.equals(bytes, encode(decoded))) {
                throw new IOException(
                        "NON_CANONICAL_COMPLETE_NATIVE_BYTES");
            }
            return decoded;
        } catch (EOFException exception) {
            throw new IOException(
                    "TRUNCATED_COMPLETE_NATIVE_DEMAND", exception);
        } catch (ArithmeticException | IllegalArgumentException exception) {
            throw new IOException(messageOr(
                    exception,
                    "INVALID_COMPLETE_NATIVE_DEMAND"), exception);
        }
    }

    /**
     * Five ints in fixed order. readPolicy must read them in the same order.
     */
    private static void writePolicy(
            DataOutputStream out,
            PhysicalEvidencePolicy policy) throws IOException {
        out.writeInt(policy.bridgeFlowDepthBlocks());
        out.writeInt(policy.tunnelSideMassBlocks());
        out.writeInt(policy.tunnelCoverBlocks());
        out.writeInt(policy.tunnelFluidHaloBlocks());
        out.writeInt(policy.tunnelPortalAccessBlocks());
    }

    private static PhysicalEvidencePolicy readPolicy(DataInputStream in) throws IOException {
        return new PhysicalEvidencePolicy(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt());
    }

    /**
     * Seven ints then one long, mirrored exactly by readEvidenceLimits.
     */
    private static void writeEvidenceLimits(
            DataOutputStream out,
            PhysicalEvidenceLimits limits) throws IOException {
        out.writeInt(limits.maxChunks());
        out.writeInt(limits.maxColumns());
        out.writeInt(limits.maxIntervalOccurrences());
        out.writeInt(limits.maxIntervalsPerColumnInput());
        out.writeInt(limits.maxNormalizedIntervals());
        out.writeInt(limits.maxNormalizedIntervalsPerColumn());
        out.writeInt(limits.maxUniqueCells());
        out.writeLong(limits.maxWork());
    }

    private static PhysicalEvidenceLimits readEvidenceLimits(DataInputStream in) throws IOException {
        return new PhysicalEvidenceLimits(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong());
    }

    /**
     * Seven ints then two longs, mirrored exactly by readNativeLimits.
     */
    private static void writeNativeLimits(
            DataOutputStream out,
            NativeCurrentChunkEvidenceLimits limits) throws IOException {
        out.writeInt(limits.maxColumns());
        out.writeInt(limits.maxIntervals());
        out.writeInt(limits.maxCells());
        out.writeInt(limits.maxUniqueBlockStates());
        out.writeInt(limits.maxUniqueFluidStates());
        out.writeInt(limits.maxPropertiesPerState());
        out.writeInt(limits.maxStateCharacters());
        out.writeLong(limits.maxAggregateStateCharacters());
        out.writeLong(limits.maxWorkUnits());
    }

    private static NativeCurrentChunkEvidenceLimits readNativeLimits(
            DataInputStream in) throws IOException {
        return new NativeCurrentChunkEvidenceLimits(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong(),
                in.readLong());
    }

    /**
     * Seven ints then two longs, mirrored exactly by readCompleteLimits.
     */
    private static void writeCompleteLimits(
            DataOutputStream out,
            CompleteNativeEvidenceDemandLimits limits) throws IOException {
        out.writeInt(limits.maxArchiveChunks());
        out.writeInt(limits.maxOutputChunks());
        out.writeInt(limits.maxPhysicalCells());
        out.writeInt(limits.maxArchivedWriteCells());
        out.writeInt(limits.maxMergedCells());
        out.writeInt(limits.maxMergedColumns());
        out.writeInt(limits.maxMergedIntervals());
        out.writeLong(limits.maxPurposeAssignments());
        out.writeLong(limits.maxWorkUnits());
    }

    private static CompleteNativeEvidenceDemandLimits readCompleteLimits(
            DataInputStream in) throws IOException {
        return new CompleteNativeEvidenceDemandLimits(
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readInt(),
                in.readLong(),
                in.readLong());
    }

    /**
     * ORs each purpose's bit into the mask, so duplicates collapse. An empty list gives 0, which
     * purposes() rejects on decode.
     */
    private static int purposeMask(List<PhysicalEvidencePurpose> purposes) {
        int mask = 0;
        for (PhysicalEvidencePurpose purpose : purposes) {
            mask |= purposeBit(purpose);
        }
        return mask;
    }

    /**
     * Expands a mask in enum declaration order into an unmodifiable list. For example, mask 5
     * (binary 101) gives [WRITE_STATE, BRIDGE_ABUTMENT_BEARING].
     */
    private static List<PhysicalEvidencePurpose> purposes(int mask) throws IOException {
        if (mask == 0 || (mask & ~KNOWN_PURPOSE_MASK) != 0) {
            throw new IOException(
                    "UNKNOWN_COMPLETE_NATIVE_PURPOSE_MASK");
        }
        ArrayList<PhysicalEvidencePurpose> purposes = new ArrayList<>();
        for (PhysicalEvidencePurpose purpose : PhysicalEvidencePurpose.values()) {
            if ((mask & purposeBit(purpose)) != 0) {
                purposes.add(purpose);
            }
        }
        return List.copyOf(purposes);
    }

    /**
     * Each purpose has a fixed, distinct bit. Changing an assignment changes how stored artifacts
     * are read. A new constant needs its own case here and a wider KNOWN_PURPOSE_MASK.
     */
    private static int purposeBit(PhysicalEvidencePurpose purpose) {
        return switch (purpose) {
            case WRITE_STATE -> 1 << 0;
            case WRITE_PROTECTION -> 1 << 1;
            case BRIDGE_ABUTMENT_BEARING -> 1 << 2;
            case BRIDGE_FLOW -> 1 << 3;
            case BRIDGE_CLEARANCE -> 1 << 4;
            case PIER_BEARING -> 1 << 5;
            case PIER_COLUMN -> 1 << 6;
            case TUNNEL_FOUNDATION -> 1 << 7;
            case TUNNEL_SIDE_MASS -> 1 << 8;
            case TUNNEL_COVER -> 1 << 9;
            case TUNNEL_FLUID_HALO -> 1 << 10;
            case TUNNEL_PORTAL_ACCESS_FOUNDATION -> 1 << 11;
            case TUNNEL_PORTAL_ACCESS_SURFACE -> 1 << 12;
            case TUNNEL_PORTAL_ACCESS_CLEARANCE -> 1 << 13;
            case BRIDGE_UNDERDECK -> 1 << 14;
            case CONSTRUCTION_FOUNDATION_FILL -> 1 << 15;
        };
    }

    /**
     * Computed in long so overflow can be detected. For example, chunk -3 with local 5 gives -48 +
     * 5 = -43, while a chunk near Integer.MAX_VALUE goes out of int range and is rejected.
     */
    private static int blockCoordinate(int chunkCoordinate, int localCoordinate)
            throws IOException {
        long value = chunkCoordinate * 16L + localCoordinate;
        if (value < Integer.MIN_VALUE || value > Integer.MAX_VALUE) {
            throw new IOException(
                    "COMPLETE_NATIVE_BLOCK_COORDINATE_OVERFLOW");
        }
        return (int) value;
    }

    private static void root(
            DataOutputStream out,
            String sha256) throws IOException {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException(
                    "INVALID_COMPLETE_NATIVE_ROOT");
        }
        out.write(sha256.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * A short read throws EOFException, which is reported as truncation. Text that reads fully but
     * fails validation is reported as corrupt.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_COMPLETE_NATIVE_ROOT");
        }
        String sha256 = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IOException("CORRUPT_COMPLETE_NATIVE_ROOT");
        }
        return sha256;
    }

    /**
     * The name is validated, then written as a four-byte length followed by its ASCII bytes.
     */
    private static void dimension(
            DataOutputStream out,
            String dimension) throws IOException {
        requireDimension(dimension);
        byte[] bytes = dimension.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readDimension(DataInputStream in) throws IOException {
        int length = in.readInt();
        // The minimum of 3 is the shortest name the pattern accepts, such as "a:b". The maximum of
        // 256 matches requireDimension.
        if (length < 3 || length > 256) {
            throw new IOException("COMPLETE_NATIVE_DIMENSION_LENGTH_LIMIT");
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException(
                    "TRUNCATED_COMPLETE_NATIVE_DIMENSION");
        }
        String dimension = new String(bytes, StandardCharsets.US_ASCII);
        try {
            requireDimension(dimension);
        } catch (IllegalArgumentException exception) {
            throw new IOException(
                    "INVALID_COMPLETE_NATIVE_DIMENSION", exception);
        }
        if (!Arrays.equals(bytes, dimension.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException(
                    "NON_CANONICAL_COMPLETE_NATIVE_DIMENSION");
        }
        return dimension;
    }

    /**
     * Requires lowercase text on both sides of one colon, where only the part after the colon may
     * contain '/'. Names longer than 256 characters are rejected.
     */
    private static void requireDimension(String dimension) {
        if (dimension == null || dimension.length() > 256
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_COMPLETE_NATIVE_DIMENSION");
        }
    }

    /**
     * Accepts 0..limit inclusive. readInt can return negative values, so those are rejected here.
     */
    private static int boundedCount(
            DataInputStream in,
            int limit,
            String message) throws IOException {
        int value = in.readInt();
        if (value < 0 || value > limit) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Same as boundedCount, except zero is also rejected.
     */
    private static int positiveBoundedCount(
            DataInputStream in,
            int limit,
            String message) throws IOException {
        int value = in.readInt();
        if (value < 1 || value > limit) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Long form of boundedCount, accepting 0..limit inclusive.
     */
    private static long boundedLong(
            DataInputStream in,
            long limit,
            String message) throws IOException {
        long value = in.readLong();
        if (value < 0L || value > limit) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Accepts 0..exclusiveLimit-1. With an exclusiveLimit of 0, every value is rejected.
     */
    private static int boundedIndex(
            DataInputStream in,
            int exclusiveLimit,
            String message) throws IOException {
        int value = in.readInt();
        if (value < 0 || value >= exclusiveLimit) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Rejects an expected root that CanonicalSha256 does not accept, using
     * IllegalArgumentException.
     */
    private static void requireExpectedRoot(
            String sha256,
            String label) {
        if (!CanonicalSha256.isSha256(sha256)) {
            throw new IllegalArgumentException(
                    "invalid expected " + label + " root");
        }
    }

    /**
     * Keeps codes such as COMPLETE_NATIVE_ARTIFACT_SIZE_LIMIT as the IOException message, and uses
     * the fallback only when the message is null.
     */
    private static String messageOr(RuntimeException exception, String fallback) {
        return exception.getMessage() == null ? fallback : exception.getMessage();
    }
}

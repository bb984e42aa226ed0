/*
 * Serializes bridge-support coverage indexes into a fixed binary artifact, and parses such
 * artifacts back under strict checks. Encoding first sizes the output from the receipt and the
 * entry count. It then writes magic, version, limits block, receipt, receipt root, entries,
 * coverage proof root and index root, and asserts that the written length matches. Decoding walks
 * the same layout in order, validating each field as it is read and cross-checking counts, roots
 * and exact byte length. It then rebuilds the index data and re-encodes it, so only byte-for-byte
 * canonical input is accepted. Writer, reader and preflightEncodedSize share one layout and must
 * change together.
 */
package com.ixnovik.roadnetwork.materialization.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.WritePhase;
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
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

/**
 * Strict canonical {@code DTCSCI01} codec for bridge-support coverage artifacts.
 *
 * <p>After the limits and the receipt, the body is receipt root, entry count,
 * ordered records, coverage proof root, and index root. Every root is SHA-256
 * text, each enum is a length-prefixed ASCII name, and the accepted coverage
 * bounds and scalar identities are closed before entry decoding can advance.
 */
public final class BridgeSupportStructureWriteCoverageIndexCodec {
    /**
     * Eight ASCII bytes that open every artifact; decode compares them before reading the version,
     * and preflightEncodedSize counts their length.
     */
    private static final byte[] MAGIC =
            "DTCSCI01".getBytes(StandardCharsets.US_ASCII);

    /** Current binary schema version. */
    public static final int FORMAT_VERSION = 1;
    /** Largest representable entry count. */
    public static final int MAX_BINDINGS = 262144;

    /**
     * Upper bound on the dimension name's byte length, applied the same way on write and read; the
     * lower bound of 3 is hard-coded beside it and is the shortest text the namespace:path pattern
     * can match.
     */
    private static final int MAX_DIMENSION_BYTES = 256;
    /**
     * Upper bound on an enum name's byte length; the name is prefixed by a single byte, so this
     * bound must stay at or below 255.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /** Phase byte, three coordinates, and three roots. */
    private static final int ENTRY_BYTES = 205;
    /** Smallest valid artifact size. */
    private static final int MIN_BYTES = 2103;
    /** Hard byte ceiling for encoded artifacts. */
    public static final int MAX_BYTES = 53742004;

    /**
     * Prevents instantiation; every member is static.
     */
    private BridgeSupportStructureWriteCoverageIndexCodec() {
    }

    /** Encodes a current index or its loaded/decoded view. */
    public static byte[] encode(
            final BridgeSupportStructureWriteCoverageView index) {
        Objects.requireNonNull(index, "index");
        // Only the two concrete view types are accepted; any other implementation reaching the
        // cast fails with ClassCastException rather than IllegalArgumentException.
        return index instanceof BridgeSupportStructureWriteCoverageIndex current
                ? encode(current.data())
                : encode(((DecodedBridgeSupportStructureWriteCoverageIndex) index)
                        .data());
    }

    /** Exact serialized length of an index view. */
    public static int encodedSize(
            final BridgeSupportStructureWriteCoverageView index) {
        Objects.requireNonNull(index, "index");
        // Dispatches exactly like encode(View), so the length reported here is the length encode
        // produces for the same view.
        return index instanceof BridgeSupportStructureWriteCoverageIndex current
                ? encodedSize(current.data())
                : encodedSize(((DecodedBridgeSupportStructureWriteCoverageIndex) index)
                        .data());
    }

    /** Encodes a current proof-bound index. */
    public static byte[] encode(
            final BridgeSupportStructureWriteCoverageIndex index) {
        // Unwraps to the shared data record; a malformed root inside it surfaces as
        // IllegalArgumentException from the writers.
        return encode(Objects.requireNonNull(index, "index").data());
    }

    /** Encodes a decoded index from its self-contained immutable payload. */
    public static byte[] encode(
            final DecodedBridgeSupportStructureWriteCoverageIndex index) {
        // Re-encoding a decoded index reproduces the bytes it was decoded from, which
        // decodeInternal relies on for its canonical-form check.
        return encode(Objects.requireNonNull(index, "index").data());
    }

    /** Canonical SHA-256 for the complete artifact bytes. */
    public static String artifactSha256(final byte[] encoded) {
        // Hashes the whole artifact, including the trailing index root; decodeInternal compares
        // this value with the expected artifact root before parsing anything.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /** Decodes without an externally supplied trust root. */
    public static DecodedBridgeSupportStructureWriteCoverageIndex decode(
            final byte[] bytes) throws IOException {
        // Passing nulls disables every expected-root comparison; the artifact is still checked for
        // internal consistency, embedded roots and canonical form.
        return decodeInternal(bytes, null, null, null, null, null, null);
    }

    /** Decodes and checks all supplied artifact, receipt, and index roots. */
    public static DecodedBridgeSupportStructureWriteCoverageIndex decode(
            final byte[] bytes,
            final String expectedArtifactRootSha256,
            final String expectedIndexRootSha256,
            final String expectedCorePlanRootSha256,
            final String expectedCoreChunkRootSha256,
            final String expectedExtensionPlanRootSha256,
            final String expectedPhysicalCoverageRootSha256) throws IOException {
        // All six expectations are mandatory on this path and must pass the SHA-256 text check
        // first. A malformed expectation therefore fails with IllegalArgumentException before any
        // artifact byte is examined, distinct from the IOException used for bad artifacts.
        requireExpectedRoot(expectedArtifactRootSha256, "artifact");
        requireExpectedRoot(expectedIndexRootSha256, "index");
        requireExpectedRoot(expectedCorePlanRootSha256, "Core plan");
        requireExpectedRoot(expectedCoreChunkRootSha256, "Core chunk");
        requireExpectedRoot(expectedExtensionPlanRootSha256, "extension plan");
        requireExpectedRoot(expectedPhysicalCoverageRootSha256, "physical coverage");
        return decodeInternal(bytes, expectedArtifactRootSha256,
                expectedIndexRootSha256, expectedCorePlanRootSha256,
                expectedCoreChunkRootSha256,
                expectedExtensionPlanRootSha256,
                expectedPhysicalCoverageRootSha256);
    }

    private static byte[] encode(
            final BridgeSupportStructureWriteCoverageIndexData data) {
        // The size is computed first, so the buffer is allocated once and the written length can
        // be cross-checked. It also enforces the binding-count and total-size limits, through
        // IllegalArgumentException, before anything is written.
        final int expectedSize = encodedSize(data);
        try {
            final ByteArrayOutputStream byteOutput =
                    new ByteArrayOutputStream(expectedSize);
            final DataOutputStream output = new DataOutputStream(byteOutput);
            output.write(MAGIC);
            output.writeInt(FORMAT_VERSION);
            // Field order here is the wire format and must match decodeInternal step for step.
            writeLimits(output, data.limits());
            writeReceipt(output, data.receipt());
            // The receipt root is written after the receipt body, so the decoder can compare the
            // root of the receipt it rebuilds with this stored copy.
            writeRoot(output, data.receipt().receiptRootSha256());
            // The entry count follows the receipt; decode requires it to equal the receipt's
            // bindingsIssued.
            output.writeInt(data.entries().size());
            for (BridgeSupportStructureWriteCoverageIndexEntry entry
                    : data.entries()) {
                writeEntry(output, entry);
            }
            writeRoot(output, data.coverageProofRootSha256());
            // The index root is the final 64 bytes of every artifact, which is what
            // hasTrailingRoot inspects.
            writeRoot(output, data.rootSha256());
            output.flush();
            final byte[] encoded = byteOutput.toByteArray();
            // A mismatch means preflightEncodedSize and the writers disagree about the layout, so
            // it is treated as a programming error, not as bad input.
            if (encoded.length != expectedSize) {
                throw new AssertionError(
                        "bridge-support coverage encoded-size mismatch");
            }
            return encoded;
        } catch (final IOException exception) {
            // Writes to a ByteArrayOutputStream do not throw, so an IOException here can only mean
            // a broken internal assumption and is escalated to AssertionError.
            throw new AssertionError(exception);
        }
    }

    static int encodedSize(
            final BridgeSupportStructureWriteCoverageIndexData data) {
        Objects.requireNonNull(data, "data");
        // The size depends only on the receipt and the entry count, because every entry has the
        // same fixed width.
        return preflightEncodedSize(data.receipt(), data.entries().size());
    }

    /**
     * Computes the mandatory artifact length from closed scalars and the exact
     * optional-root envelope without allocating entries or serializing roots.
     */
    static int preflightEncodedSize(
            final BridgeSupportStructureWriteCoverageReceipt receipt,
            final int entryCount) {
        Objects.requireNonNull(receipt, "receipt");
        // Checked before the arithmetic, so negative counts and counts above MAX_BINDINGS fail
        // with the binding-limit code rather than the size-limit code.
        if (entryCount < 0 || entryCount > MAX_BINDINGS) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_COVERAGE_BINDING_LIMIT");
        }
        try {
            // The nested addExact terms follow the wire order: magic plus format version; the
            // limits block (version, four ints, one long, one root); dimension length prefix plus
            // its ASCII bytes; chunk x and z; eleven counts, a boolean byte, the work-unit long,
            // an enum length byte plus the outcome name; then thirty fixed roots (twenty-seven in
            // the receipt plus the receipt, coverage proof and index roots), the two optional
            // roots and the entry count.
            final long withoutEntries = Math.addExact(
                    Math.addExact(
                            Math.addExact(
                                    Math.addExact(
                                            Math.addExact(
                                                    Math.addExact(
                                                            MAGIC.length,
                                                            Integer.BYTES),
                                                    Integer.BYTES * 5 +
                                                            Long.BYTES +
                                                            64L),
                                            Integer.BYTES +
                                                    receipt.dimension().getBytes(StandardCharsets.US_ASCII)
                                                            .length),
                                    Integer.BYTES * 2),
                            Integer.BYTES * 11 + Byte.BYTES + Long.BYTES +
                                    Byte.BYTES +
                                    receipt.outcome().name().getBytes(StandardCharsets.US_ASCII).length),
                    64L * 30L +
                            optionalRootBytes(receipt.coreReservationChunkIndexRootSha256()) +
                            optionalRootBytes(receipt.corePhysicalSignReceiptRootSha256()) +
                            Integer.BYTES);
            // Each entry is 205 bytes: one phase byte, three ints (12 bytes) and three 64-byte
            // roots (192 bytes). With a three-byte dimension, the four-byte NONE outcome and both
            // optional roots absent, the header is 2103 bytes, equal to MIN_BYTES; two entries
            // make 2513.
            final long size = Math.addExact(withoutEntries,
                    Math.multiplyExact((long) entryCount, ENTRY_BYTES));
            // MAX_BYTES equals 262144 entries times 205 plus the largest header with NONE as
            // outcome: a 256-byte dimension and both optional roots present give 2484 bytes, for
            // 53742004 in total.
            if (size < MIN_BYTES || size > MAX_BYTES) {
                throw new IllegalArgumentException(
                        "BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_LIMIT");
            }
            // After the MAX_BYTES check the narrowing cannot fail. Overflow anywhere above is
            // reported with the same size-limit code as an oversized result.
            return Math.toIntExact(size);
        } catch (final ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_LIMIT", exception);
        }
    }

    private static DecodedBridgeSupportStructureWriteCoverageIndex decodeInternal(
            final byte[] bytes,
            final String expectedArtifactRootSha256,
            final String expectedIndexRootSha256,
            final String expectedCorePlanRootSha256,
            final String expectedCoreChunkRootSha256,
            final String expectedExtensionPlanRootSha256,
            final String expectedPhysicalCoverageRootSha256) throws IOException {
        // Cheap length bounds run before hashing, so out-of-range input is rejected without being
        // read; a null array gets the same size-limit IOException.
        if (bytes == null || bytes.length < MIN_BYTES || bytes.length > MAX_BYTES) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_LIMIT");
        }
        // The artifact root is computed once over the untouched bytes and stored in the decoded
        // result, whether or not an expectation was supplied.
        final String artifactRoot = artifactSha256(bytes);
        if (expectedArtifactRootSha256 != null
                && !expectedArtifactRootSha256.equals(artifactRoot)) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_ARTIFACT_ROOT_MISMATCH");
        }
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            // readNBytes returns a short array rather than throwing at end of stream, so wrong
            // magic or wrong version both report a schema mismatch.
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)
                    || input.readInt() != FORMAT_VERSION) {
                throw new IOException("BRIDGE_SUPPORT_COVERAGE_SCHEMA_MISMATCH");
            }
            final BridgeSupportStructureWriteCoverageLimits limits =
                    readLimits(input);
            // The receipt is parsed against the limits just read, because its scalar checks
            // compare counts and work units with those limits before any receipt root is read.
            final BridgeSupportStructureWriteCoverageReceipt receipt =
                    readReceipt(input, limits);
            final String embeddedReceiptRoot = readRoot(input);
            // Compares the root of the rebuilt receipt with the copy stored right after it, so a
            // change to any receipt field or to the stored root fails here.
            if (!receipt.receiptRootSha256().equals(embeddedReceiptRoot)) {
                throw new IOException("BRIDGE_SUPPORT_COVERAGE_RECEIPT_ROOT_MISMATCH");
            }
            // External receipt expectations are checked before the entry count, so an artifact
            // bound to different upstream roots is rejected without reading entries.
            verifyExpectedReceiptRoots(receipt, expectedCorePlanRootSha256,
                    expectedCoreChunkRootSha256,
                    expectedExtensionPlanRootSha256,
                    expectedPhysicalCoverageRootSha256);
            final int entryCount = boundedInt(input, MAX_BINDINGS,
                    "BRIDGE_SUPPORT_COVERAGE_BINDING_LIMIT");
            // Example: a receipt with bindingsIssued 3 needs an entry count of exactly 3. The
            // scalar preflight has already tied bindingsIssued to the number of extension claims
            // submitted.
            if (entryCount != receipt.bindingsIssued()) {
                throw new IOException(
                        "BRIDGE_SUPPORT_COVERAGE_BINDING_COUNT_MISMATCH");
            }
            final int preflightSize;
            try {
                // The exact size depends only on fields already read, so the whole buffer length
                // is checked before the entry list is allocated. A buffer with extra or missing
                // bytes fails here rather than during entry parsing.
                preflightSize = preflightEncodedSize(receipt, entryCount);
            } catch (final IllegalArgumentException exception) {
                throw new IOException(
                        "BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_LIMIT", exception);
            }
            if (bytes.length != preflightSize) {
                throw new IOException(
                        "BRIDGE_SUPPORT_COVERAGE_ARTIFACT_SIZE_MISMATCH");
            }
            // Compares the expected index root with the artifact's last 64 bytes. This holds
            // because the exact size was just confirmed and the index root is the final field, so
            // a wrong artifact is rejected before its entries are parsed.
            if (expectedIndexRootSha256 != null
                    && !hasTrailingRoot(bytes, expectedIndexRootSha256)) {
                throw new IOException(
                        "BRIDGE_SUPPORT_COVERAGE_EXPECTED_INDEX_ROOT_MISMATCH");
            }
            // Every entry must lie in the receipt's destination chunk.
            final List<BridgeSupportStructureWriteCoverageIndexEntry> entries =
                    readEntries(input, entryCount, receipt.destinationChunk());
            final String coverageProofRootSha256 = readRoot(input);
            final String embeddedIndexRoot = readRoot(input);
            // With the exact size already confirmed, no bytes should remain; this checks that end
            // of stream was reached.
            if (input.read() != -1) {
                throw new IOException("TRAILING_BRIDGE_SUPPORT_COVERAGE_BYTES");
            }
            final BridgeSupportStructureWriteCoverageIndexData data;
            try {
                // The data constructor supplies the index root and applies its own validation; its
                // IllegalArgumentException or ArithmeticException becomes the generic
                // invalid-index IOException.
                data = new BridgeSupportStructureWriteCoverageIndexData(
                        receipt, limits, entries, coverageProofRootSha256);
            } catch (final IllegalArgumentException | ArithmeticException exception) {
                throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_INDEX",
                        exception);
            }
            // The index root of the rebuilt data must equal the stored trailing root, which ties
            // every entry and the coverage proof root to it.
            if (!data.rootSha256().equals(embeddedIndexRoot)) {
                throw new IOException("BRIDGE_SUPPORT_COVERAGE_INDEX_ROOT_MISMATCH");
            }
            // Second comparison, this time against the computed root; the earlier trailing-byte
            // check only examined the stored copy.
            if (expectedIndexRootSha256 != null
                    && !expectedIndexRootSha256.equals(data.rootSha256())) {
                throw new IOException(
                        "BRIDGE_SUPPORT_COVERAGE_EXPECTED_INDEX_ROOT_MISMATCH");
            }
            final DecodedBridgeSupportStructureWriteCoverageIndex decoded =
                    new DecodedBridgeSupportStructureWriteCoverageIndex(data, artifactRoot);
            // Re-encoding and comparing byte for byte rejects any input that the reader accepts
            // but the writer would never produce. Each decoded index therefore has exactly one
            // valid encoding, and its artifact root is stable.
            if (!Arrays.equals(bytes, encode(decoded))) {
                throw new IOException("NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_BYTES");
            }
            return decoded;
        } catch (final EOFException exception) {
            // EOFException covers stream underruns and the explicit truncation checks in readRoot,
            // readDimension and readEnumName; other IOExceptions pass through with their specific
            // codes.
            throw new IOException("TRUNCATED_BRIDGE_SUPPORT_COVERAGE_INDEX",
                    exception);
        } catch (final ArithmeticException exception) {
            // Exact-arithmetic failures not wrapped at a more specific step are reported as an
            // invalid index.
            throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_INDEX",
                    exception);
        }
    }

    /**
     * Each non-null argument must equal the matching receipt root, and nulls skip their check,
     * which is how the expectation-free decode path uses it. The core chunk expectation is
     * compared with coreChunkRootSha256, not with coreChunkIndexRootSha256.
     */
    private static void verifyExpectedReceiptRoots(
            final BridgeSupportStructureWriteCoverageReceipt receipt,
            final String corePlan,
            final String coreChunk,
            final String extensionPlan,
            final String physicalCoverage) throws IOException {
        if (corePlan != null && !corePlan.equals(receipt.corePlanRootSha256())) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_CORE_PLAN_ROOT_MISMATCH");
        }
        if (coreChunk != null && !coreChunk.equals(receipt.coreChunkRootSha256())) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_CORE_CHUNK_ROOT_MISMATCH");
        }
        if (extensionPlan != null
                && !extensionPlan.equals(receipt.extensionPlanRootSha256())) {
            throw new IOException(
                    "BRIDGE_SUPPORT_COVERAGE_EXTENSION_PLAN_ROOT_MISMATCH");
        }
        if (physicalCoverage != null
                && !physicalCoverage.equals(receipt.physicalCoverageRootSha256())) {
            throw new IOException(
                    "BRIDGE_SUPPORT_COVERAGE_PHYSICAL_COVERAGE_ROOT_MISMATCH");
        }
    }

    private static void writeLimits(
            final DataOutputStream output,
            final BridgeSupportStructureWriteCoverageLimits limits)
            throws IOException {
        // Limits sub-format version, written as the constant 1 and checked separately from
        // FORMAT_VERSION.
        output.writeInt(1);
        output.writeInt(limits.maxCoreClaimsExamined());
        output.writeInt(limits.maxExtensionClaimsExamined());
        output.writeInt(limits.maxFoundationBindingsExamined());
        output.writeInt(limits.maxDistinctFoundations());
        output.writeLong(limits.maxWorkUnits());
        // The limits root is stored so readLimits can compare it with the root of the limits
        // object it rebuilds.
        writeRoot(output, limits.rootSha256());
    }

    private static BridgeSupportStructureWriteCoverageLimits readLimits(
            final DataInputStream input) throws IOException {
        if (input.readInt() != 1) {
            throw new IOException(
                    "BRIDGE_SUPPORT_COVERAGE_LIMITS_VERSION_MISMATCH");
        }
        // Each per-category limit must lie in 0..MAX_BINDINGS, and work units are capped by the
        // limits class's hard maximum, before the constructor runs.
        final int core = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_CORE_LIMIT");
        final int extension = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_EXTENSION_LIMIT");
        final int foundation = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_FOUNDATION_LIMIT");
        final int distinct = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_DISTINCT_LIMIT");
        final long work = boundedLong(input,
                BridgeSupportStructureWriteCoverageLimits.HARD_MAX_WORK_UNITS,
                "BRIDGE_SUPPORT_COVERAGE_WORK_LIMIT");
        final String embeddedRoot = readRoot(input);
        final BridgeSupportStructureWriteCoverageLimits limits;
        try {
            // Constructor validation failures are converted to IOException, so decode reports bad
            // input only as IOException.
            limits = new BridgeSupportStructureWriteCoverageLimits(
                    core, extension, foundation, distinct, work);
        } catch (final IllegalArgumentException exception) {
            throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_LIMITS",
                    exception);
        }
        if (!limits.rootSha256().equals(embeddedRoot)) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_LIMITS_ROOT_MISMATCH");
        }
        return limits;
    }

    private static void writeReceipt(
            final DataOutputStream output,
            final BridgeSupportStructureWriteCoverageReceipt receipt)
            throws IOException {
        // Receipt fields are written in the exact order readReceipt consumes them and
        // preflightEncodedSize counts them.
        writeDimension(output, receipt.dimension());
        output.writeInt(receipt.destinationChunk().x());
        output.writeInt(receipt.destinationChunk().z());
        // The eleven counts are written as raw ints in a fixed order; readReceipt reads them into
        // counts[0] through counts[10] in this same order.
        for (int value : new int[] {
                receipt.coreClaimsSubmitted(), receipt.coreClaimsExamined(),
                receipt.coreExtensionClaimsExamined(),
                receipt.extensionClaimsSubmitted(),
                receipt.extensionClaimsExamined(),
                receipt.extensionClaimsMatched(),
                receipt.foundationBindingsSubmitted(),
                receipt.foundationBindingsExamined(),
                receipt.foundationBindingsReferenced(),
                receipt.sourcePartsReferenced(), receipt.bindingsIssued()}) {
            output.writeInt(value);
        }
        writeBoolean(output, receipt.emptyProof());
        output.writeLong(receipt.workUnits());
        writeEnumName(output, receipt.outcome());
        writeRoot(output, receipt.corePlanRootSha256());
        writeRoot(output, receipt.coreChunkIndexRootSha256());
        // Core reservation and physical sign roots are optional: an empty string is written as a
        // single 0 byte, otherwise as a 1 byte followed by the root.
        writeOptionalRoot(output, receipt.coreReservationChunkIndexRootSha256());
        writeRoot(output, receipt.coreBasePlanRootSha256());
        writeRoot(output, receipt.coreBaseChunkIndexRootSha256());
        writeRoot(output, receipt.coreBaseReceiptRootSha256());
        writeOptionalRoot(output, receipt.corePhysicalSignReceiptRootSha256());
        writeRoot(output, receipt.coreExtensionReceiptRootSha256());
        writeRoot(output, receipt.coreExtensionLimitsRootSha256());
        writeRoot(output, receipt.coreChunkRootSha256());
        writeRoot(output, receipt.extensionPlanRootSha256());
        writeRoot(output, receipt.extensionReceiptRootSha256());
        writeRoot(output, receipt.extensionLimitsRootSha256());
        writeRoot(output, receipt.extensionPhysicalPlanRootSha256());
        writeRoot(output, receipt.probeDemandRootSha256());
        writeRoot(output, receipt.supportProfileRootSha256());
        writeRoot(output, receipt.observationSetRootSha256());
        writeRoot(output, receipt.extensionClaimIndexRootSha256());
        writeRoot(output, receipt.extensionChunkIndexRootSha256());
        writeRoot(output, receipt.extensionChunkRootSha256());
        writeRoot(output, receipt.physicalCoverageRootSha256());
        writeRoot(output, receipt.physicalCoverageReceiptRootSha256());
        writeRoot(output, receipt.physicalPlanRootSha256());
        writeRoot(output, receipt.physicalChunkRootSha256());
        writeRoot(output, receipt.manifestSetRootSha256());
        writeRoot(output, receipt.geometryBindingRootSha256());
        writeRoot(output, receipt.geometryPolicyRootSha256());
        writeRoot(output, receipt.bindingRootSha256());
        writeRoot(output, receipt.limitsRootSha256());
    }

    private static BridgeSupportStructureWriteCoverageReceipt readReceipt(
            final DataInputStream input,
            final BridgeSupportStructureWriteCoverageLimits limits)
            throws IOException {
        final String dimension = readDimension(input);
        // Chunk coordinates are read as unbounded signed ints; only their later use as the
        // entries' destination constrains them.
        final ChunkKey chunk = new ChunkKey(input.readInt(), input.readInt());
        final int[] counts = new int[11];
        // Each count is bounded by the count it derives from, so the chain holds before the
        // receipt constructor runs: examined is at most submitted, core extension examined is at
        // most core examined, and matched is at most the smaller of extension examined and core
        // extension examined. Example: with core examined 8, core extension examined 6 and
        // extension examined 5, matched may be at most 5.
        counts[0] = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_CORE_CLAIM_LIMIT");
        counts[1] = boundedInt(input, counts[0],
                "BRIDGE_SUPPORT_COVERAGE_CORE_CLAIM_LIMIT");
        counts[2] = boundedInt(input, counts[1],
                "BRIDGE_SUPPORT_COVERAGE_CORE_EXTENSION_LIMIT");
        counts[3] = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_EXTENSION_CLAIM_LIMIT");
        counts[4] = boundedInt(input, counts[3],
                "BRIDGE_SUPPORT_COVERAGE_EXTENSION_CLAIM_LIMIT");
        counts[5] = boundedInt(input,
                Math.min(counts[4], counts[2]),
                "BRIDGE_SUPPORT_COVERAGE_EXTENSION_MATCH_LIMIT");
        counts[6] = boundedInt(input, MAX_BINDINGS,
                "BRIDGE_SUPPORT_COVERAGE_FOUNDATION_LIMIT");
        counts[7] = boundedInt(input, counts[6],
                "BRIDGE_SUPPORT_COVERAGE_FOUNDATION_LIMIT");
        // Foundation references are capped by both foundation bindings examined and matched
        // claims; source parts by foundation references; bindings issued by matched claims.
        counts[8] = boundedInt(input,
                Math.min(Math.min(counts[7], counts[5]), MAX_BINDINGS),
                "BRIDGE_SUPPORT_COVERAGE_FOUNDATION_REFERENCE_LIMIT");
        counts[9] = boundedInt(input, counts[8],
                "BRIDGE_SUPPORT_COVERAGE_SOURCE_PART_LIMIT");
        counts[10] = boundedInt(input, counts[5],
                "BRIDGE_SUPPORT_COVERAGE_BINDING_LIMIT");
        final boolean emptyProof = readBoolean(input);
        final long workUnits = boundedLong(input,
                BridgeSupportStructureWriteCoverageLimits.HARD_MAX_WORK_UNITS,
                "BRIDGE_SUPPORT_COVERAGE_WORK_LIMIT");
        final BridgeSupportStructureWriteCoverageFailure outcome =
                readEnumName(input, BridgeSupportStructureWriteCoverageFailure.class);
        // Scalar acceptance runs before the twenty-nine roots are read, so impossible counts or a
        // non-NONE outcome fail without further parsing.
        preflightAcceptedScalars(limits, counts[0], counts[1], counts[2],
                counts[3], counts[4], counts[5], counts[6], counts[7],
                counts[8], counts[9], counts[10], emptyProof, workUnits,
                outcome);
        final String corePlan = readRoot(input);
        final String coreChunk = readRoot(input);
        // An absent optional root comes back as the empty string.
        final String coreReservation = readOptionalRoot(input);
        final String coreBasePlan = readRoot(input);
        final String coreBaseChunk = readRoot(input);
        final String coreBaseReceipt = readRoot(input);
        final String sign = readOptionalRoot(input);
        final String coreExtensionReceipt = readRoot(input);
        final String coreExtensionLimits = readRoot(input);
        final String coreChunkRoot = readRoot(input);
        final String extensionPlan = readRoot(input);
        final String extensionReceipt = readRoot(input);
        final String extensionLimits = readRoot(input);
        final String extensionPhysicalPlan = readRoot(input);
        final String probe = readRoot(input);
        final String support = readRoot(input);
        final String observation = readRoot(input);
        final String claimIndex = readRoot(input);
        final String extensionChunkIndex = readRoot(input);
        final String extensionChunkRoot = readRoot(input);
        final String coverage = readRoot(input);
        final String coverageReceipt = readRoot(input);
        final String physicalPlan = readRoot(input);
        final String physicalChunkRoot = readRoot(input);
        final String manifest = readRoot(input);
        final String geometryBinding = readRoot(input);
        final String geometryPolicy = readRoot(input);
        final String binding = readRoot(input);
        final String receiptLimits = readRoot(input);
        final BridgeSupportStructureWriteCoverageReceipt receipt;
        try {
            // The argument order must follow the read order above. Any IllegalArgumentException or
            // ArithmeticException from the constructor becomes an invalid-receipt IOException.
            receipt = new BridgeSupportStructureWriteCoverageReceipt(dimension,
                    chunk, counts[0], counts[1], counts[2], counts[3], counts[4],
                    counts[5], counts[6], counts[7], counts[8], counts[9],
                    counts[10], emptyProof, workUnits, outcome, corePlan,
                    coreChunk, coreReservation, coreBasePlan, coreBaseChunk,
                    coreBaseReceipt, sign, coreExtensionReceipt,
                    coreExtensionLimits, coreChunkRoot, extensionPlan,
                    extensionReceipt, extensionLimits, extensionPhysicalPlan,
                    probe, support, observation, claimIndex,
                    extensionChunkIndex, extensionChunkRoot, coverage,
                    coverageReceipt, physicalPlan, physicalChunkRoot, manifest,
                    geometryBinding, geometryPolicy, binding, receiptLimits);
        } catch (final IllegalArgumentException | ArithmeticException exception) {
            throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_RECEIPT",
                    exception);
        }
        // The receipt must reference the same limits block that precedes it in the artifact.
        if (!receipt.limitsRootSha256().equals(limits.rootSha256())) {
            throw new IOException(
                    "BRIDGE_SUPPORT_COVERAGE_RECEIPT_LIMITS_ROOT_MISMATCH");
        }
        return receipt;
    }

    /**
     * Accepts only a fully successful coverage result: outcome NONE, every submitted count fully
     * examined, every extension claim examined by core and matched, and one binding issued per
     * extension claim. emptyProof must be set exactly when no bindings were issued, and whenever
     * bindings exist there must be at least one foundation reference and one source part.
     */
    private static void preflightAcceptedScalars(
            final BridgeSupportStructureWriteCoverageLimits limits,
            final int coreClaimsSubmitted,
            final int coreClaimsExamined,
            final int coreExtensionExamined,
            final int extensionClaimsSubmitted,
            final int extensionClaimsExamined,
            final int extensionClaimsMatched,
            final int foundationBindingsSubmitted,
            final int foundationBindingsExamined,
            final int foundationBindingsReferenced,
            final int sourcePartsReferenced,
            final int bindingsIssued,
            final boolean emptyProof,
            final long workUnits,
            final BridgeSupportStructureWriteCoverageFailure outcome)
            throws IOException {
        final long expectedWork;
        try {
            // Work units must equal core examined plus extension examined plus foundation bindings
            // examined. Example: 10 core, 3 extension and 5 foundation bindings examined require
            // workUnits 18, which must also be within maxWorkUnits.
            expectedWork = Math.addExact(Math.addExact(
                    (long) coreClaimsExamined, (long) extensionClaimsExamined),
                    foundationBindingsExamined);
        } catch (final ArithmeticException exception) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_SCALAR_OVERFLOW",
                    exception);
        }
        final boolean valid = outcome == BridgeSupportStructureWriteCoverageFailure.NONE
                && coreClaimsSubmitted == coreClaimsExamined
                && extensionClaimsSubmitted == extensionClaimsExamined
                && foundationBindingsSubmitted == foundationBindingsExamined
                && coreExtensionExamined == extensionClaimsSubmitted
                && extensionClaimsMatched == extensionClaimsSubmitted
                && bindingsIssued == extensionClaimsSubmitted
                && emptyProof == (bindingsIssued == 0)
                && (bindingsIssued <= 0
                || (foundationBindingsReferenced != 0 && sourcePartsReferenced != 0))
                && workUnits == expectedWork
                && coreClaimsSubmitted <= limits.maxCoreClaimsExamined()
                && extensionClaimsSubmitted <= limits.maxExtensionClaimsExamined()
                && foundationBindingsSubmitted <= limits.maxFoundationBindingsExamined()
                && foundationBindingsReferenced <= limits.maxDistinctFoundations()
                && workUnits <= limits.maxWorkUnits();
        // The final terms compare submitted counts, distinct foundations and work with the limits
        // block; since submitted equals examined, they bound the examined counts too. Every
        // failing term yields the same single error code.
        if (!valid) {
            throw new IOException("INVALID_ACCEPTED_BRIDGE_SUPPORT_COVERAGE_SCALARS");
        }
    }

    /**
     * Reads count fixed-width entries and enforces, as each one is read, strictly ascending order,
     * membership in the destination chunk, and uniqueness of the cell and of each of the three
     * roots across the list.
     */
    private static List<BridgeSupportStructureWriteCoverageIndexEntry> readEntries(
            final DataInputStream input,
            final int count,
            final ChunkKey destination) throws IOException {
        final List<BridgeSupportStructureWriteCoverageIndexEntry> entries =
                new ArrayList<>(count);
        final Set<Cell> cells = new HashSet<>();
        final Set<String> extensionClaims = new HashSet<>();
        final Set<String> coreClaims = new HashSet<>();
        final Set<String> bindings = new HashSet<>();
        BridgeSupportStructureWriteCoverageIndexEntry previous = null;
        for (int index = 0; index < count; index++) {
            final BridgeSupportStructureWriteCoverageIndexEntry entry;
            try {
                // Arguments are evaluated left to right, so fields are consumed in stream order:
                // the phase byte, three ints, then the three roots.
                entry = new BridgeSupportStructureWriteCoverageIndexEntry(
                        readPhase(input), input.readInt(), input.readInt(),
                        input.readInt(), readRoot(input), readRoot(input),
                        readRoot(input));
            } catch (final IllegalArgumentException exception) {
                throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_ENTRY",
                        exception);
            }
            // Order must be strictly increasing under compareTo, which also rejects two entries
            // that compare equal; the first entry has nothing to compare against.
            if (previous != null && previous.compareTo(entry) >= 0) {
                throw new IOException("NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_ENTRY_ORDER");
            }
            // ChunkKey.containing maps the entry's x and z to a chunk, which must be the receipt's
            // destination chunk; y plays no part.
            if (!ChunkKey.containing(entry.x(), entry.z()).equals(destination)) {
                throw new IOException("BRIDGE_SUPPORT_COVERAGE_ENTRY_ADDRESS_MISMATCH");
            }
            // The conditions short-circuit, so a duplicate cell stops before the root sets are
            // updated; any single repeat rejects the artifact.
            if (!cells.add(new Cell(entry.x(), entry.y(), entry.z()))
                    || !extensionClaims.add(entry.extensionClaimRootSha256())
                    || !coreClaims.add(entry.coreExtensionClaimRootSha256())
                    || !bindings.add(entry.bindingRootSha256())) {
                throw new IOException("DUPLICATE_BRIDGE_SUPPORT_COVERAGE_ENTRY");
            }
            entries.add(entry);
            previous = entry;
        }
        return entries;
    }

    private static void writeEntry(
            final DataOutputStream output,
            final BridgeSupportStructureWriteCoverageIndexEntry entry)
            throws IOException {
        // Coordinates are written in the order y, z, x, and readEntries passes the three ints to
        // the entry constructor in that stream order.
        output.writeByte(phaseCode(entry.phase()));
        output.writeInt(entry.y());
        output.writeInt(entry.z());
        output.writeInt(entry.x());
        writeRoot(output, entry.extensionClaimRootSha256());
        writeRoot(output, entry.coreExtensionClaimRootSha256());
        writeRoot(output, entry.bindingRootSha256());
    }

    private static int phaseCode(final WritePhase phase) {
        // Phase codes are fixed wire values, and phaseCode and readPhase must stay exact inverses.
        // A new WritePhase constant makes this switch non-exhaustive and stops compilation until
        // both sides are extended.
        return switch (phase) {
            case EXCAVATE -> 0;
            case SUPPORT -> 1;
            case SURFACE -> 2;
            case SAFETY -> 3;
            case LIGHT -> 4;
            case BLOCK_ENTITY -> 5;
        };
    }

    private static WritePhase readPhase(final DataInputStream input)
            throws IOException {
        // Read unsigned, so any byte from 6 to 255 is rejected as non-canonical instead of mapping
        // to a phase.
        return switch (input.readUnsignedByte()) {
            case 0 -> WritePhase.EXCAVATE;
            case 1 -> WritePhase.SUPPORT;
            case 2 -> WritePhase.SURFACE;
            case 3 -> WritePhase.SAFETY;
            case 4 -> WritePhase.LIGHT;
            case 5 -> WritePhase.BLOCK_ENTITY;
            default -> throw new IOException(
                    "NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_PHASE");
        };
    }

    private static void writeDimension(
            final DataOutputStream output, final String dimension)
            throws IOException {
        final byte[] bytes = dimension.getBytes(StandardCharsets.US_ASCII);
        // The dimension must look like namespace:path built from lowercase ASCII letters, digits
        // and a few punctuation marks. On the write side this is an IllegalArgumentException,
        // since the value comes from caller data rather than artifact bytes.
        if (bytes.length < 3 || bytes.length > MAX_DIMENSION_BYTES
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException(
                    "INVALID_BRIDGE_SUPPORT_COVERAGE_DIMENSION");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readDimension(final DataInputStream input)
            throws IOException {
        final int length = input.readInt();
        // The length prefix is bounded before reading, so a huge value cannot trigger a large
        // read.
        if (length < 3 || length > MAX_DIMENSION_BYTES) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_DIMENSION_LIMIT");
        }
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_BRIDGE_SUPPORT_COVERAGE_DIMENSION");
        }
        final String dimension = new String(bytes, StandardCharsets.US_ASCII);
        // The round-trip comparison rejects any byte that does not decode and re-encode to itself
        // as ASCII.
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !Arrays.equals(bytes, dimension.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_DIMENSION");
        }
        return dimension;
    }

    private static void writeRoot(final DataOutputStream output, final String root)
            throws IOException {
        // Roots are written as raw ASCII with no length prefix. The fixed 64-byte read in readRoot
        // and the size formula both rely on every accepted root being 64 characters.
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(final DataInputStream input) throws IOException {
        // Exactly 64 bytes are read; a short read at end of stream becomes EOFException, which
        // decodeInternal reports as truncation.
        final byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        final String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        return root;
    }

    private static void writeOptionalRoot(
            final DataOutputStream output, final String root)
            throws IOException {
        // Null is rejected, the empty string means absent, and anything else must be a full root.
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException(
                    "INVALID_OPTIONAL_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        output.writeByte(root.isEmpty() ? 0 : 1);
        if (!root.isEmpty()) {
            writeRoot(output, root);
        }
    }

    private static String readOptionalRoot(final DataInputStream input)
            throws IOException {
        // Only flag values 0 and 1 are canonical; absent roots come back as the empty string,
        // matching what writeOptionalRoot accepts.
        final int present = input.readUnsignedByte();
        if (present == 0) {
            return "";
        }
        if (present != 1) {
            throw new IOException("NON_CANONICAL_OPTIONAL_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        return readRoot(input);
    }

    private static int optionalRootBytes(final String root) {
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException(
                    "INVALID_OPTIONAL_BRIDGE_SUPPORT_COVERAGE_ROOT");
        }
        // Mirrors writeOptionalRoot, 1 byte when absent and 65 when present, and rejects the same
        // inputs, so sizing and writing agree.
        return root.isEmpty() ? Byte.BYTES
                : Byte.BYTES + 64;
    }

    private static void writeBoolean(
            final DataOutputStream output, final boolean value)
            throws IOException {
        output.writeByte(value ? 1 : 0);
    }

    private static boolean readBoolean(final DataInputStream input) throws IOException {
        // Any byte other than 0 or 1 is rejected, so every boolean has exactly one encoding.
        final int value = input.readUnsignedByte();
        if (value != 0 && value != 1) {
            throw new IOException("NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_BOOLEAN");
        }
        return value == 1;
    }

    private static <E extends Enum<E>> void writeEnumName(
            final DataOutputStream output, final E value) throws IOException {
        // The length is written as one byte, which is why names are bounded to
        // 1..MAX_ENUM_NAME_BYTES before writing.
        final byte[] bytes = Objects.requireNonNull(value, "value")
                .name().getBytes(StandardCharsets.US_ASCII);
        if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES) {
            throw new IllegalArgumentException(
                    "BRIDGE_SUPPORT_COVERAGE_ENUM_NAME_LIMIT");
        }
        output.writeByte(bytes.length);
        output.write(bytes);
    }

    private static <E extends Enum<E>> E readEnumName(
            final DataInputStream input, final Class<E> type) throws IOException {
        // Read as an unsigned byte; 0 and anything above 64 are rejected before the name is read.
        final int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException("BRIDGE_SUPPORT_COVERAGE_ENUM_NAME_LIMIT");
        }
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_BRIDGE_SUPPORT_COVERAGE_ENUM_NAME");
        }
        final String name = new String(bytes, StandardCharsets.US_ASCII);
        // The bytes must survive an ASCII decode and re-encode unchanged, so no replaced character
        // can slip through.
        if (!Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException(
                    "NON_CANONICAL_BRIDGE_SUPPORT_COVERAGE_ENUM_NAME");
        }
        try {
            // Enum.valueOf is case-sensitive and requires an exact constant name; unknown names
            // become IOException.
            return Enum.valueOf(type, name);
        } catch (final IllegalArgumentException exception) {
            throw new IOException(
                    "UNKNOWN_BRIDGE_SUPPORT_COVERAGE_OUTCOME", exception);
        }
    }

    private static int boundedInt(
            final DataInputStream input, final int maximum, final String message)
            throws IOException {
        final int value = input.readInt();
        // readInt is signed, so negatives are rejected along with values above maximum. Passing an
        // earlier count as maximum is how readReceipt chains its bounds.
        if (value < 0 || value > maximum) {
            throw new IOException(message);
        }
        return value;
    }

    private static long boundedLong(
            final DataInputStream input, final long maximum, final String message)
            throws IOException {
        final long value = input.readLong();
        // Same rule for longs: values must lie in 0..maximum.
        if (value < 0L || value > maximum) {
            throw new IOException(message);
        }
        return value;
    }

    private static void requireExpectedRoot(
            final String root, final String label) {
        // Used only by the expectation-taking decode, so its IllegalArgumentException flags a bad
        // argument rather than a bad artifact.
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }

    private static boolean hasTrailingRoot(
            final byte[] bytes, final String expectedRoot) {
        final byte[] expected = expectedRoot.getBytes(StandardCharsets.US_ASCII);
        // Callers reach this only after the exact size check, so bytes is far longer than 64 and
        // the offset is non-negative.
        final int offset = bytes.length - expected.length;
        for (int index = 0; index < expected.length; index++) {
            if (bytes[offset + index] != expected[index]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Coordinate triple used as a set key; the record's generated equals and hashCode make two
     * entries at the same x, y and z collide.
     */
    private record Cell(int x, int y, int z) {
    }
}

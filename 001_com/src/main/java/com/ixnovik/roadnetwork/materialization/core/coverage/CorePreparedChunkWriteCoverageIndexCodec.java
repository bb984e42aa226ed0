/*
 * Serializes a Core/prepared chunk-write coverage index to a fixed binary layout and parses it
 * back, and accepts only artifacts that re-encode to the identical bytes. Encoding first sizes the
 * output with encodedSize. It then writes the magic, the format version, a limits block, the
 * receipt and two trailing roots, and checks the written length against that size. Decoding runs
 * the reverse path: size bounds, a whole-artifact SHA-256 against an optional expected root, and
 * bounded field-by-field reads. It then checks that the roots reported by the rebuilt limits,
 * receipt and data objects equal the stored ones, applies any expected-root checks, and compares
 * the input byte for byte with a fresh encoding. encodedSize and the write methods describe the
 * same layout and must change together.
 */
package com.ixnovik.roadnetwork.materialization.core.coverage;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Objects;

/**
 * Stateless holder: every member is static and the private constructor prevents instances.
 */
public final class CorePreparedChunkWriteCoverageIndexCodec {
    /**
     * Eight ASCII bytes that open every artifact; decodeInternal compares them together with
     * FORMAT_VERSION before reading anything else.
     */
    private static final byte[] MAGIC = "DTCCCI01".getBytes(StandardCharsets.US_ASCII);
    public static final int FORMAT_VERSION = 1;
    /**
     * Upper bound on artifact length, enforced by encodedSize on the write side and by
     * decodeInternal before hashing on the read side.
     */
    public static final int MAX_BYTES = 4_096;

    /**
     * Size of the smallest artifact that can be accepted: 12 (magic and version) + 84 (limits
     * block) + 7 (a 3-byte dimension with its prefix) + 8 (chunk) + 40 (counts) + 2 (booleans) + 8
     * (work units) + 5 (outcome NONE, the only one preflightAcceptedScalars allows) + 1216
     * (nineteen roots) + 2 (both optional roots absent) = 1384.
     */
    private static final int MIN_BYTES = 1384;

    private static final int MAX_DIMENSION_BYTES = 256;
    private static final int MAX_ENUM_NAME_BYTES = 64;
    private static final int LIMITS_FORMAT_VERSION = 1;
    /**
     * Ceiling for the two limit counts and the submitted claim and write counts; the examined,
     * matched and per-source counts are then capped by those values in turn.
     */
    private static final int MAX_COUNT = 262_144;

    private CorePreparedChunkWriteCoverageIndexCodec() {}

    /**
     * Both public overloads unwrap to the shared data object, so a decoded index re-encodes
     * through the same path as a freshly built one; decodeInternal depends on that for its
     * canonical-bytes check.
     */
    public static byte[] encode(CorePreparedChunkWriteCoverageIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    public static byte[] encode(DecodedCorePreparedChunkWriteCoverageIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    /**
     * Hashes the exact encoded bytes, so any change to the layout changes this root;
     * decodeInternal compares it with the caller's expected artifact root before parsing.
     */
    public static String artifactSha256(byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded");
        return CanonicalSha256.bytes(encoded);
    }

    /**
     * Structural decode with no expectations: each null argument skips its comparison in
     * decodeInternal, while the size, schema, internal-root and canonical-byte checks still apply.
     */
    public static DecodedCorePreparedChunkWriteCoverageIndex decode(byte[] bytes) throws IOException {
        return decodeInternal(bytes, null, null, null, null, null);
    }

    public static DecodedCorePreparedChunkWriteCoverageIndex decode(
            byte[] bytes,
            String artifactRoot,
            String indexRoot,
            String corePlanRoot,
            String coreChunkRoot,
            String preparedSliceRoot
    ) throws IOException {
        // Each expectation must pass isSha256 first, so a malformed expected root fails with
        // IllegalArgumentException before the bytes are examined, not with an IOException.
        requireExpectedRoot(artifactRoot, "artifact");
        requireExpectedRoot(indexRoot, "index");
        requireExpectedRoot(corePlanRoot, "Core plan");
        requireExpectedRoot(coreChunkRoot, "Core chunk");
        requireExpectedRoot(preparedSliceRoot, "prepared slice");
        return decodeInternal(
                bytes,
                artifactRoot,
                indexRoot,
                corePlanRoot,
                coreChunkRoot,
                preparedSliceRoot
        );
    }

    private static byte[] encode(CorePreparedChunkWriteCoverageIndexData data) {
        // Sizing first rejects out-of-range artifacts before anything is written and lets the
        // buffer be allocated once at its final size.
        int expectedBytes = encodedSize(data);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(expectedBytes);
            DataOutputStream output = new DataOutputStream(bytes);
            output.write(MAGIC);
            output.writeInt(FORMAT_VERSION);
            writeLimits(output, data.limits());
            writeReceipt(output, data.receipt());
            writeRoot(output, data.coverageProofRootSha256());
            writeRoot(output, data.rootSha256());
            output.flush();
            byte[] encoded = bytes.toByteArray();
            // A mismatch can only mean encodedSize and the write methods disagree about the
            // layout, so it is raised as an internal error rather than as bad input.
            if (encoded.length != expectedBytes) {
                throw new AssertionError("Core/prepared coverage encoded-size mismatch");
            }
            return encoded;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Sums the layout in long with addExact, one step per section of encode. Both overflow and a
     * total outside MIN_BYTES..MAX_BYTES surface as IllegalArgumentException with the same
     * size-limit code, and the range check makes toIntExact unable to fail.
     */
    static int encodedSize(CorePreparedChunkWriteCoverageIndexData data) {
        Objects.requireNonNull(data, "data");
        CorePreparedChunkWriteCoverageReceipt receipt = data.receipt();
        try {
            long expected = MAGIC.length;
            expected = Math.addExact(expected, Integer.BYTES); // format
            // Limits block: its version, the two count limits, the long work-unit limit and its
            // 64-byte root.
            expected = Math.addExact(expected, 3L * Integer.BYTES + Long.BYTES + 64L);
            // Dimension: a 4-byte length prefix followed by its ASCII bytes.
            expected = Math.addExact(expected, Integer.BYTES + receipt.dimension()
                    .getBytes(StandardCharsets.US_ASCII).length);
            // Destination chunk x and z.
            expected = Math.addExact(expected, 2L * Integer.BYTES);
            // The ten receipt counts written from the counts array in writeReceipt.
            expected = Math.addExact(expected, 10L * Integer.BYTES);
            expected = Math.addExact(expected, 2L); // booleans
            expected = Math.addExact(expected, Long.BYTES);
            // Outcome: one length byte plus the ASCII enum name.
            expected = Math.addExact(expected, 1L + receipt.outcome()
                    .name().getBytes(StandardCharsets.US_ASCII).length);
            // Seventeen mandatory receipt roots plus the coverage-proof root and the index root
            // that close the artifact, at 64 bytes each.
            expected = Math.addExact(expected, 19L * 64L);
            // Each optional root costs one marker byte, plus 64 more when present.
            expected = Math.addExact(expected, optionalRootBytes(receipt.coreReservationChunkIndexRootSha256()));
            expected = Math.addExact(expected, optionalRootBytes(receipt.corePhysicalSignReceiptRootSha256()));
            if (expected < MIN_BYTES || expected > MAX_BYTES) {
                throw new IllegalArgumentException(
                        "CORE_PREPARED_COVERAGE_ARTIFACT_SIZE_LIMIT"
                );
            }
            return Math.toIntExact(expected);
        } catch (ArithmeticException exception) {
            throw new IllegalArgumentException(
                    "CORE_PREPARED_COVERAGE_ARTIFACT_SIZE_LIMIT",
                    exception
            );
        }
    }

    private static DecodedCorePreparedChunkWriteCoverageIndex decodeInternal(
            byte[] bytes,
            String artifactRoot,
            String indexRoot,
            String corePlanRoot,
            String coreChunkRoot,
            String preparedSliceRoot
    ) throws IOException {
        // The size is checked before hashing, so oversized input is rejected without further work;
        // null input fails here as well.
        if (bytes == null || bytes.length < MIN_BYTES || bytes.length > MAX_BYTES) {
            throw new IOException("CORE_PREPARED_COVERAGE_ARTIFACT_SIZE_LIMIT");
        }
        // The artifact root covers every byte, so it is computed before parsing, and the same
        // value is stored in the decoded result.
        String actualArtifactRoot = artifactSha256(bytes);
        if (artifactRoot != null && !artifactRoot.equals(actualArtifactRoot)) {
            throw new IOException("CORE_PREPARED_COVERAGE_ARTIFACT_ROOT_MISMATCH");
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = input.readNBytes(MAGIC.length);
            if (!Arrays.equals(magic, MAGIC) || input.readInt() != FORMAT_VERSION) {
                throw new IOException("CORE_PREPARED_COVERAGE_SCHEMA_MISMATCH");
            }
            // Limits are read first because readReceipt checks the receipt's counts and work units
            // against them.
            CorePreparedChunkWriteCoverageLimits limits = readLimits(input);
            CorePreparedChunkWriteCoverageReceipt receipt = readReceipt(input, limits);
            String coverageProofRootSha256 = readRoot(input);
            String fileIndexRootSha256 = readRoot(input);
            // After the final root the stream must be exhausted; even one extra byte is rejected.
            if (input.read() != -1) {
                throw new IOException("TRAILING_CORE_PREPARED_COVERAGE_BYTES");
            }

            CorePreparedChunkWriteCoverageIndexData data;
            try {
                // Constructor failures are mapped to IOException, so bad input always reaches
                // callers as an IOException.
                data = new CorePreparedChunkWriteCoverageIndexData(
                        receipt,
                        limits,
                        coverageProofRootSha256
                );
            } catch (IllegalArgumentException | ArithmeticException exception) {
                throw new IOException("INVALID_CORE_PREPARED_COVERAGE_INDEX", exception);
            }
            // The stored index root must match the one the rebuilt data reports, which ties the
            // trailing root to every field read above it.
            if (!data.rootSha256().equals(fileIndexRootSha256)) {
                throw new IOException("CORE_PREPARED_COVERAGE_INDEX_ROOT_MISMATCH");
            }
            // Expected roots are compared only when supplied. The index root is checked against
            // the rebuilt data and the other three against fields of the receipt.
            if (indexRoot != null && !indexRoot.equals(data.rootSha256())) {
                throw new IOException("CORE_PREPARED_COVERAGE_EXPECTED_INDEX_ROOT_MISMATCH");
            }
            if (corePlanRoot != null && !corePlanRoot.equals(receipt.corePlanRootSha256())) {
                throw new IOException("CORE_PREPARED_COVERAGE_CORE_PLAN_ROOT_MISMATCH");
            }
            if (coreChunkRoot != null && !coreChunkRoot.equals(receipt.coreChunkRootSha256())) {
                throw new IOException("CORE_PREPARED_COVERAGE_CORE_CHUNK_ROOT_MISMATCH");
            }
            if (preparedSliceRoot != null
                    && !preparedSliceRoot.equals(receipt.preparedSliceRootSha256())) {
                throw new IOException("CORE_PREPARED_COVERAGE_PREPARED_SLICE_ROOT_MISMATCH");
            }
            DecodedCorePreparedChunkWriteCoverageIndex decoded =
                    new DecodedCorePreparedChunkWriteCoverageIndex(data, actualArtifactRoot);
            // Re-encoding and comparing the bytes rejects any input that parses but is not exactly
            // what encode produces. As a result each index has one accepted byte string and
            // therefore one artifact root.
            if (!Arrays.equals(bytes, encode(decoded))) {
                throw new IOException("NON_CANONICAL_CORE_PREPARED_COVERAGE_BYTES");
            }
            return decoded;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_CORE_PREPARED_COVERAGE_INDEX", exception);
        } catch (ArithmeticException exception) {
            throw new IOException("INVALID_CORE_PREPARED_COVERAGE_INDEX", exception);
        }
    }

    private static void writeLimits(
            DataOutputStream output,
            CorePreparedChunkWriteCoverageLimits limits
    ) throws IOException {
        // The limits block carries its own version, which readLimits checks separately from
        // FORMAT_VERSION.
        output.writeInt(LIMITS_FORMAT_VERSION);
        output.writeInt(limits.maxCoreClaimsExamined());
        output.writeInt(limits.maxPreparedWritesExamined());
        output.writeLong(limits.maxWorkUnits());
        writeRoot(output, limits.rootSha256());
    }

    private static CorePreparedChunkWriteCoverageLimits readLimits(DataInputStream input)
            throws IOException {
        if (input.readInt() != LIMITS_FORMAT_VERSION) {
            throw new IOException("CORE_PREPARED_COVERAGE_LIMITS_VERSION_MISMATCH");
        }
        int maxCoreClaims = boundedInt(
                input,
                MAX_COUNT,
                "CORE_PREPARED_COVERAGE_CORE_LIMIT"
        );
        int maxPreparedWrites = boundedInt(
                input,
                MAX_COUNT,
                "CORE_PREPARED_COVERAGE_PREPARED_LIMIT"
        );
        // The work limit is capped by the limits class's hard maximum rather than by MAX_COUNT.
        long maxWork = boundedLong(
                input,
                CorePreparedChunkWriteCoverageLimits.HARD_MAX_WORK_UNITS,
                "CORE_PREPARED_COVERAGE_WORK_LIMIT"
        );
        String expectedRoot = readRoot(input);
        CorePreparedChunkWriteCoverageLimits limits;
        try {
            limits = new CorePreparedChunkWriteCoverageLimits(
                    maxCoreClaims,
                    maxPreparedWrites,
                    maxWork
            );
        } catch (IllegalArgumentException exception) {
            throw new IOException("INVALID_CORE_PREPARED_COVERAGE_LIMITS", exception);
        }
        // The stored limits root must equal the one the constructed limits report, so a changed
        // limit value paired with an unchanged root is rejected.
        if (!limits.rootSha256().equals(expectedRoot)) {
            throw new IOException("CORE_PREPARED_COVERAGE_LIMITS_ROOT_MISMATCH");
        }
        return limits;
    }

    private static void writeReceipt(
            DataOutputStream output,
            CorePreparedChunkWriteCoverageReceipt receipt
    ) throws IOException {
        writeDimension(output, receipt.dimension());
        output.writeInt(receipt.destinationChunk().x());
        output.writeInt(receipt.destinationChunk().z());
        // This array fixes the wire order of the counts. readReceipt reads them back in the same
        // sequence, and encodedSize counts exactly ten ints.
        int[] counts = {
                receipt.coreClaimsSubmitted(),
                receipt.coreClaimsExamined(),
                receipt.preparedWritesSubmitted(),
                receipt.preparedWritesExamined(),
                receipt.writesMatched(),
                receipt.routeSurfaceClaimsExamined(),
                receipt.gatewayTransitionClaimsExamined(),
                receipt.physicalStructureClaimsExamined(),
                receipt.bridgeSupportExtensionClaimsExamined(),
                receipt.physicalSignClaimsExamined()
        };
        for (int count : counts) {
            output.writeInt(count);
        }
        writeBoolean(output, receipt.coreVehicleCapable());
        writeBoolean(output, receipt.preparedVehicleCapable());
        output.writeLong(receipt.workUnits());
        // The outcome is stored by enum name, so renaming a constant changes the bytes, and
        // artifacts that carry the old name will no longer decode.
        writeEnumName(output, receipt.outcome());
        writeRoot(output, receipt.corePlanRootSha256());
        writeRoot(output, receipt.coreChunkIndexRootSha256());
        // The two optional roots sit at fixed positions among the mandatory ones; readReceipt must
        // call readOptionalRoot at the same two positions.
        writeOptionalRoot(output, receipt.coreReservationChunkIndexRootSha256());
        writeRoot(output, receipt.coreBasePlanRootSha256());
        writeRoot(output, receipt.coreBaseChunkIndexRootSha256());
        writeRoot(output, receipt.coreBaseReceiptRootSha256());
        writeOptionalRoot(output, receipt.corePhysicalSignReceiptRootSha256());
        writeRoot(output, receipt.bridgeSupportExtensionPlanRootSha256());
        writeRoot(output, receipt.bridgeSupportExtensionReceiptRootSha256());
        writeRoot(output, receipt.bridgeSupportExtensionLimitsRootSha256());
        writeRoot(output, receipt.coreChunkRootSha256());
        writeRoot(output, receipt.preparedPlanRootSha256());
        writeRoot(output, receipt.preparedSliceRootSha256());
        writeRoot(output, receipt.materialPaletteRootSha256());
        writeRoot(output, receipt.protectionMaskRootSha256());
        writeRoot(output, receipt.structureProofRootSha256());
        writeRoot(output, receipt.bindingRootSha256());
        writeRoot(output, receipt.limitsRootSha256());
        writeRoot(output, receipt.receiptRootSha256());
    }

    private static CorePreparedChunkWriteCoverageReceipt readReceipt(
            DataInputStream input,
            CorePreparedChunkWriteCoverageLimits limits
    ) throws IOException {
        String dimension = readDimension(input);
        // Java evaluates constructor arguments left to right, so x is read before z, matching the
        // order in writeReceipt.
        ChunkKey destination = new ChunkKey(input.readInt(), input.readInt());
        int coreClaimsSubmitted = boundedInt(
                input,
                MAX_COUNT,
                "CORE_PREPARED_COVERAGE_CORE_CLAIM_LIMIT"
        );
        // Each bound feeds the next: examined counts cannot exceed submitted ones, matches cannot
        // exceed the smaller examined count, and each of the five source counts cannot exceed core
        // claims examined. For example, with 4 core claims and 3 prepared writes examined,
        // writesMatched may be 0 to 3.
        int coreClaimsExamined = boundedInt(
                input,
                coreClaimsSubmitted,
                "CORE_PREPARED_COVERAGE_CORE_CLAIM_LIMIT"
        );
        int preparedSubmitted = boundedInt(
                input,
                MAX_COUNT,
                "CORE_PREPARED_COVERAGE_PREPARED_WRITE_LIMIT"
        );
        int preparedExamined = boundedInt(
                input,
                preparedSubmitted,
                "CORE_PREPARED_COVERAGE_PREPARED_WRITE_LIMIT"
        );
        int writesMatched = boundedInt(
                input,
                Math.min(coreClaimsExamined, preparedExamined),
                "CORE_PREPARED_COVERAGE_MATCH_LIMIT"
        );
        int routeSurface = boundedInt(
                input,
                coreClaimsExamined,
                "CORE_PREPARED_COVERAGE_SOURCE_COUNT_LIMIT"
        );
        int gateway = boundedInt(
                input,
                coreClaimsExamined,
                "CORE_PREPARED_COVERAGE_SOURCE_COUNT_LIMIT"
        );
        int structure = boundedInt(
                input,
                coreClaimsExamined,
                "CORE_PREPARED_COVERAGE_SOURCE_COUNT_LIMIT"
        );
        int support = boundedInt(
                input,
                coreClaimsExamined,
                "CORE_PREPARED_COVERAGE_SOURCE_COUNT_LIMIT"
        );
        int sign = boundedInt(
                input,
                coreClaimsExamined,
                "CORE_PREPARED_COVERAGE_SOURCE_COUNT_LIMIT"
        );
        boolean coreCapable = readBoolean(input);
        boolean preparedCapable = readBoolean(input);
        long workUnits = boundedLong(
                input,
                CorePreparedChunkWriteCoverageLimits.HARD_MAX_WORK_UNITS,
                "CORE_PREPARED_COVERAGE_WORK_LIMIT"
        );
        CorePreparedChunkWriteCoverageFailure outcome = readEnumName(
                input,
                CorePreparedChunkWriteCoverageFailure.class
        );
        // Scalars are vetted before any receipt root is read, so a receipt that is not a fully
        // accepted, in-limit result fails early with one error code.
        preflightAcceptedScalars(
                limits,
                coreClaimsSubmitted,
                coreClaimsExamined,
                preparedSubmitted,
                preparedExamined,
                writesMatched,
                routeSurface,
                gateway,
                structure,
                support,
                sign,
                coreCapable,
                preparedCapable,
                workUnits,
                outcome
        );

        String corePlanRootSha256 = readRoot(input);
        String coreChunkIndexRootSha256 = readRoot(input);
        String coreReservationIndexRootSha256 = readOptionalRoot(input);
        String coreBasePlanRootSha256 = readRoot(input);
        String coreBaseChunkIndexRootSha256 = readRoot(input);
        String coreBaseReceiptRootSha256 = readRoot(input);
        String corePhysicalSignReceiptRootSha256 = readOptionalRoot(input);
        String supportExtensionPlanRootSha256 = readRoot(input);
        String supportExtensionReceiptRootSha256 = readRoot(input);
        String supportExtensionLimitsRootSha256 = readRoot(input);
        String coreChunkRootSha256 = readRoot(input);
        String preparedPlanRootSha256 = readRoot(input);
        String preparedSliceRootSha256 = readRoot(input);
        String materialPaletteRootSha256 = readRoot(input);
        String protectionMaskRootSha256 = readRoot(input);
        String structureProofRootSha256 = readRoot(input);
        String bindingRootSha256 = readRoot(input);
        String limitsRootSha256 = readRoot(input);
        // The last receipt root is the stored receipt root; it is not passed to the constructor
        // but compared with the root the built receipt reports.
        String expectedReceiptRoot = readRoot(input);
        CorePreparedChunkWriteCoverageReceipt receipt;
        try {
            receipt = new CorePreparedChunkWriteCoverageReceipt(
                    dimension,
                    destination,
                    coreClaimsSubmitted,
                    coreClaimsExamined,
                    preparedSubmitted,
                    preparedExamined,
                    writesMatched,
                    routeSurface,
                    gateway,
                    structure,
                    support,
                    sign,
                    coreCapable,
                    preparedCapable,
                    workUnits,
                    outcome,
                    corePlanRootSha256,
                    coreChunkIndexRootSha256,
                    coreReservationIndexRootSha256,
                    coreBasePlanRootSha256,
                    coreBaseChunkIndexRootSha256,
                    coreBaseReceiptRootSha256,
                    corePhysicalSignReceiptRootSha256,
                    supportExtensionPlanRootSha256,
                    supportExtensionReceiptRootSha256,
                    supportExtensionLimitsRootSha256,
                    coreChunkRootSha256,
                    preparedPlanRootSha256,
                    preparedSliceRootSha256,
                    materialPaletteRootSha256,
                    protectionMaskRootSha256,
                    structureProofRootSha256,
                    bindingRootSha256,
                    limitsRootSha256
            );
        } catch (IllegalArgumentException | ArithmeticException exception) {
            throw new IOException("INVALID_CORE_PREPARED_COVERAGE_RECEIPT", exception);
        }
        if (!receipt.receiptRootSha256().equals(expectedReceiptRoot)) {
            throw new IOException("CORE_PREPARED_COVERAGE_RECEIPT_ROOT_MISMATCH");
        }
        return receipt;
    }

    /**
     * Admits only a fully successful receipt. The outcome must be NONE and there must be at least
     * one core claim. Every submitted claim must be examined and matched one to one with a
     * prepared write, and the five source counts must add up to the examined core claims. The
     * capability flags must agree, work units must equal the examined total, and all values must
     * fall within the limits.
     */
    private static void preflightAcceptedScalars(
            CorePreparedChunkWriteCoverageLimits limits,
            int coreClaimsSubmitted,
            int coreClaimsExamined,
            int preparedSubmitted,
            int preparedExamined,
            int writesMatched,
            int routeSurface,
            int gateway,
            int structure,
            int support,
            int sign,
            boolean coreCapable,
            boolean preparedCapable,
            long workUnits,
            CorePreparedChunkWriteCoverageFailure outcome
    ) throws IOException {
        long sourceCount;
        long consumedLimit;
        try {
            // Sums are taken in long with addExact, so the equality tests below compare exact
            // totals.
            sourceCount = Math.addExact(
                    Math.addExact((long) routeSurface, (long) gateway),
                    Math.addExact(Math.addExact((long) structure, (long) support), sign)
            );
            consumedLimit = Math.addExact((long) coreClaimsExamined, (long) preparedExamined);
        } catch (ArithmeticException exception) {
            throw new IOException("CORE_PREPARED_COVERAGE_SCALAR_OVERFLOW", exception);
        }
        // For example, 3 core claims and 3 prepared writes, all examined and matched, with source
        // counts 2, 1, 0, 0 and 0 adding up to 3, must report exactly 6 work units, and
        // maxWorkUnits must be at least 6.
        boolean accepted = outcome == CorePreparedChunkWriteCoverageFailure.NONE
                && coreClaimsSubmitted >= 1
                && coreClaimsSubmitted == coreClaimsExamined
                && coreClaimsSubmitted == preparedSubmitted
                && preparedSubmitted == preparedExamined
                && writesMatched == coreClaimsSubmitted
                && sourceCount == coreClaimsExamined
                && coreCapable == preparedCapable
                && workUnits == consumedLimit
                && coreClaimsSubmitted <= limits.maxCoreClaimsExamined()
                && preparedSubmitted <= limits.maxPreparedWritesExamined()
                && workUnits <= limits.maxWorkUnits();
        if (!accepted) {
            throw new IOException("INVALID_ACCEPTED_CORE_PREPARED_COVERAGE_SCALARS");
        }
    }

    private static void writeDimension(DataOutputStream output, String dimension)
            throws IOException {
        byte[] bytes = dimension.getBytes(StandardCharsets.US_ASCII);
        // The dimension must be a namespace:path pair; 3 bytes is the shortest string the pattern
        // allows, one character on each side of the colon.
        if (bytes.length < 3 || bytes.length > MAX_DIMENSION_BYTES
                || !dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("INVALID_CORE_PREPARED_COVERAGE_DIMENSION");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    private static String readDimension(DataInputStream input) throws IOException {
        int length = input.readInt();
        // The length is checked before reading, so a corrupt prefix cannot request a large buffer.
        if (length < 3 || length > MAX_DIMENSION_BYTES) {
            throw new IOException("CORE_PREPARED_COVERAGE_DIMENSION_LIMIT");
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_CORE_PREPARED_COVERAGE_DIMENSION");
        }
        String dimension = new String(bytes, StandardCharsets.US_ASCII);
        // Besides the pattern writeDimension enforces, the round-trip comparison rejects any byte
        // that does not survive ASCII decoding unchanged.
        if (!dimension.matches("[a-z0-9_.-]+:[a-z0-9_./-]+")
                || !Arrays.equals(bytes, dimension.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("INVALID_CORE_PREPARED_COVERAGE_DIMENSION");
        }
        return dimension;
    }

    /**
     * Roots are written as their 64 ASCII characters with no length prefix; encodedSize and
     * readRoot both rely on that fixed width.
     */
    private static void writeRoot(DataOutputStream output, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_CORE_PREPARED_COVERAGE_ROOT");
        }
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream input) throws IOException {
        // A short read means the input ended inside a root, which decodeInternal reports as
        // truncation.
        byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_CORE_PREPARED_COVERAGE_ROOT");
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("INVALID_CORE_PREPARED_COVERAGE_ROOT");
        }
        return root;
    }

    /**
     * An empty string stands for an absent root and is written as a single 0 marker; null is
     * rejected rather than treated as absent.
     */
    private static void writeOptionalRoot(DataOutputStream output, String root)
            throws IOException {
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException(
                    "INVALID_OPTIONAL_CORE_PREPARED_COVERAGE_ROOT"
            );
        }
        output.writeByte(root.isEmpty() ? 0 : 1);
        if (!root.isEmpty()) {
            writeRoot(output, root);
        }
    }

    private static String readOptionalRoot(DataInputStream input) throws IOException {
        // Only markers 0 and 1 are valid, so each optional root has one encoding; an absent root
        // decodes back to the empty string.
        int marker = input.readUnsignedByte();
        if (marker == 0) {
            return "";
        }
        if (marker != 1) {
            throw new IOException("NON_CANONICAL_CORE_PREPARED_COVERAGE_OPTIONAL_ROOT");
        }
        return readRoot(input);
    }

    /**
     * Must agree with writeOptionalRoot: 1 byte for an empty root, 65 for marker plus root, with
     * the same validation so encodedSize fails first on bad input.
     */
    private static int optionalRootBytes(String root) {
        if (root == null || (!root.isEmpty() && !CanonicalSha256.isSha256(root))) {
            throw new IllegalArgumentException(
                    "INVALID_OPTIONAL_CORE_PREPARED_COVERAGE_ROOT"
            );
        }
        return root.isEmpty() ? 1 : 65;
    }

    private static void writeBoolean(DataOutputStream output, boolean value)
            throws IOException {
        output.writeByte(value ? 1 : 0);
    }

    /**
     * Any byte other than 0 or 1 is rejected, which keeps a single encoding for each value.
     */
    private static boolean readBoolean(DataInputStream input) throws IOException {
        int marker = input.readUnsignedByte();
        if (marker != 0 && marker != 1) {
            throw new IOException("NON_CANONICAL_CORE_PREPARED_COVERAGE_BOOLEAN");
        }
        return marker == 1;
    }

    private static <E extends Enum<E>> void writeEnumName(
            DataOutputStream output,
            E value
    ) throws IOException {
        byte[] bytes = Objects.requireNonNull(value, "value").name()
                .getBytes(StandardCharsets.US_ASCII);
        if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES) {
            throw new IllegalArgumentException(
                    "CORE_PREPARED_COVERAGE_ENUM_NAME_LIMIT"
            );
        }
        // The length fits in the single byte because it is capped at 64 above.
        output.writeByte(bytes.length);
        output.write(bytes);
    }

    private static <E extends Enum<E>> E readEnumName(
            DataInputStream input,
            Class<E> type
    ) throws IOException {
        int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException("CORE_PREPARED_COVERAGE_ENUM_NAME_LIMIT");
        }
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_CORE_PREPARED_COVERAGE_ENUM_NAME");
        }
        String name = new String(bytes, StandardCharsets.US_ASCII);
        // The round trip rejects any byte that does not survive ASCII decoding unchanged.
        if (!Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("NON_CANONICAL_CORE_PREPARED_COVERAGE_ENUM_NAME");
        }
        try {
            // Enum.valueOf matches names exactly, so a name that is not a constant of the enum is
            // reported as an unknown outcome.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException exception) {
            throw new IOException("UNKNOWN_CORE_PREPARED_COVERAGE_OUTCOME", exception);
        }
    }

    private static int boundedInt(
            DataInputStream input,
            int maxInclusive,
            String message
    ) throws IOException {
        int value = input.readInt();
        // Negative values are rejected along with values above maxInclusive, so a bound of zero
        // admits only 0.
        if (value < 0 || value > maxInclusive) {
            throw new IOException(message);
        }
        return value;
    }

    private static long boundedLong(
            DataInputStream input,
            long maxInclusive,
            String message
    ) throws IOException {
        long value = input.readLong();
        // Same rule as boundedInt for the 8-byte work-unit fields.
        if (value < 0L || value > maxInclusive) {
            throw new IOException(message);
        }
        return value;
    }

    /**
     * Used only by the five-root decode overload, where it rejects any expectation that isSha256
     * refuses before decoding starts.
     */
    private static void requireExpectedRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }
}

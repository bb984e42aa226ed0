/*
 * Writes a bridge/core plan index as a fixed big-endian byte layout and reads it back under strict
 * checks, so each accepted artifact has exactly one byte form. Encoding builds a sorted dimension
 * table from the chunk and reservation entries, precomputes the exact output length with
 * encodedSize, and then writes the header, the embedded receipts and limits, the two entry tables
 * and the index root in one fixed order. Decoding walks the same order and bounds every count
 * before it allocates anything. It cross-checks receipts, limits and per-entry totals against each
 * other, rebuilds the index data and compares its recomputed roots with the stored and
 * caller-supplied ones. Last, it re-encodes the result and requires identical bytes. The layout
 * has no field tags, so each write helper, its read helper and encodedSize must change together.
 */
package com.ixnovik.roadnetwork.materialization.core;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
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

/** Bounded lossless codec for the derived bridge/core join index. */
public final class CoreBridgeSupportCorePlanIndexCodec {
    /**
     * Eight ASCII bytes that open every artifact; decodeInternal compares them byte for byte
     * before it reads any other field.
     */
    private static final byte[] MAGIC = "DTCBCI01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written right after the magic bytes; decodeInternal rejects any other value with a schema
     * mismatch before it reads any receipt.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Hard cap of 32 MiB (33,554,432 bytes) on an artifact. encodedSize refuses to produce more,
     * and decodeInternal rejects longer input before it hashes or parses it.
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Section version written before the base receipt, the extension receipt and the limits block.
     * The sign receipt reader compares against the literal 1, which currently has the same value.
     */
    private static final int BRIDGE_RECEIPT_VERSION = 1;
    /**
     * Longest enum name allowed on the wire. encodedSize also uses this value, 64, as the byte
     * width of each root, because every root is written as 64 ASCII bytes.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /**
     * Width of one chunk entry: dimension id, chunk x, chunk z, a 64-byte core chunk root, claim,
     * sign and bridge counts, and one boolean byte, so 4+4+4+64+4+4+4+1 = 89 bytes. decodeInternal
     * multiplies it by the entry count to check the remaining length before it allocates.
     */
    private static final int ENCODED_CHUNK_ENTRY_BYTES = Integer.BYTES
        + Integer.BYTES + Integer.BYTES + 64 + Integer.BYTES + Integer.BYTES
        + Integer.BYTES + 1;
    /**
     * Width of one reservation entry: dimension id, chunk x, chunk z, a 64-byte reservation chunk
     * root and a reservation count, so 4+4+4+64+4 = 80 bytes.
     */
    private static final int ENCODED_RESERVATION_ENTRY_BYTES =
        Integer.BYTES + Integer.BYTES + Integer.BYTES + 64 + Integer.BYTES;

    /**
     * Holds only static methods, so the constructor stays private and unused.
     */
    private CoreBridgeSupportCorePlanIndexCodec() {}

    /**
     * Encodes a built index through its underlying data, so the result matches what decodeInternal
     * accepts for the same content.
     */
    public static byte[] encode(CoreBridgeSupportCorePlanIndex index) {
        Objects.requireNonNull(index, "index");
        return encode(index.data());
    }

    /**
     * Re-encodes a decoded index. decodeInternal calls this on its own result to confirm that the
     * input bytes were already in canonical form.
     */
    public static byte[] encode(DecodedCoreBridgeSupportCorePlanIndex index) {
        Objects.requireNonNull(index, "index");
        return encode(index.data());
    }

    /**
     * The artifact root is the hash of the exact encoded bytes. decodeInternal computes it over
     * the raw input, so any change to a single byte changes it.
     */
    public static String artifactSha256(byte[] encoded) {
        Objects.requireNonNull(encoded, "encoded");
        return CanonicalSha256.bytes(encoded);
    }

    /**
     * Decodes without pinning any expected root. The index root stored inside the bytes and every
     * embedded receipt root are still recomputed and compared.
     */
    public static DecodedCoreBridgeSupportCorePlanIndex decode(byte[] bytes)
        throws IOException {
        return decodeInternal(bytes, null, null, null);
    }

    /**
     * Decodes and also requires the artifact hash, the recomputed index root and the plan root to
     * equal the three given values.
     */
    public static DecodedCoreBridgeSupportCorePlanIndex decode(
        byte[] bytes,
        String expectedArtifactRoot,
        String expectedIndexRoot,
        String expectedPlanRoot
    ) throws IOException {
        // All three expectations are checked for SHA-256 shape before the bytes are touched, so a
        // malformed expectation fails with IllegalArgumentException instead of an IOException
        // about the artifact.
        requireExpectedRoot(expectedArtifactRoot, "artifact");
        requireExpectedRoot(expectedIndexRoot, "index");
        requireExpectedRoot(expectedPlanRoot, "plan");
        return decodeInternal(
            bytes,
            expectedArtifactRoot,
            expectedIndexRoot,
            expectedPlanRoot
        );
    }

    /**
     * Writes the sections in the order decodeInternal reads them. The buffer is sized by
     * encodedSize, and the final length must match that size exactly.
     */
    private static byte[] encode(CoreBridgeSupportCorePlanIndexData data) {
        try {
            // The dimension table has to exist before sizing, because each name's length adds to
            // the total and entries refer to names by table position.
            List<String> dimensions = dimensions(data);
            int estimated = encodedSize(data, dimensions);
            ByteArrayOutputStream byteArray = new ByteArrayOutputStream(estimated);
            DataOutputStream output = new DataOutputStream(byteArray);
            output.write(MAGIC);
            output.writeInt(FORMAT_VERSION);
            output.writeInt(data.corePlanVariant());
            output.writeInt(data.basePlanVariant());
            writeBaseReceipt(output, data.baseReceipt());
            // Only base variant 2 carries a physical sign receipt. orElseThrow raises
            // NoSuchElementException if that receipt is missing from the data.
            if (data.basePlanVariant() == 2) {
                writePhysicalSignReceipt(
                    output,
                    data.physicalSignReceipt().orElseThrow()
                );
            }
            writeExtensionReceipt(output, data.extensionReceipt());
            writeExtensionLimits(output, data.extensionLimits());
            // The base reservation chunk index root also appears only for variant 2;
            // decodeInternal reads it under the same condition.
            if (data.basePlanVariant() == 2) {
                root(output, data.baseReservationChunkIndexRootSha256());
            }
            root(output, data.planRootSha256());
            // Plan-wide vehicle flag, written as a single 0 or 1 byte so that readCanonicalBoolean
            // can reject every other value.
            canonicalBoolean(output, data.vehicleCapable());
            output.writeInt(data.totalClaims());
            output.writeInt(data.physicalSignClaims());
            output.writeInt(data.bridgeSupportClaims());
            // The table count comes first, then each name with a length prefix in sorted order;
            // the entry tables that follow store positions in this list instead of names.
            output.writeInt(dimensions.size());
            for (String dimension : dimensions) dimension(output, dimension);
            // Maps each name to its table position. Every entry's dimension is present because the
            // table was built from these same entries, so the unboxing lookups below always find a
            // value.
            Map<String, Integer> dimensionIds = new HashMap<>();
            for (int i = 0; i < dimensions.size(); i++)
                dimensionIds.put(dimensions.get(i), i);

            // Chunk entries are written in the order the data holds them, with each occupying
            // exactly ENCODED_CHUNK_ENTRY_BYTES.
            output.writeInt(data.entries().size());
            for (CoreBridgeSupportCorePlanChunkIndexEntry entry : data.entries()) {
                output.writeInt(dimensionIds.get(entry.dimension()));
                output.writeInt(entry.chunk().x());
                output.writeInt(entry.chunk().z());
                root(output, entry.coreChunkRootSha256());
                output.writeInt(entry.claimCount());
                output.writeInt(entry.physicalSignClaimCount());
                output.writeInt(entry.bridgeSupportClaimCount());
                canonicalBoolean(output, entry.vehicleCapable());
            }
            // The reservation entry count comes next, then each entry at
            // ENCODED_RESERVATION_ENTRY_BYTES.
            output.writeInt(data.reservationEntries().size());
            for (CoreBridgeSupportCorePlanReservationIndexEntry entry
                : data.reservationEntries()) {
                output.writeInt(dimensionIds.get(entry.dimension()));
                output.writeInt(entry.chunk().x());
                output.writeInt(entry.chunk().z());
                root(output, entry.reservationChunkRootSha256());
                output.writeInt(entry.reservationCount());
            }
            // The index root comes last. decodeInternal reads it after both tables and then
            // requires end of input.
            root(output, data.rootSha256());
            output.flush();
            byte[] result = byteArray.toByteArray();
            // Catches any drift between encodedSize and the writes above; a layout change that
            // edits only one of them fails here on the first encode.
            if (result.length != estimated)
                throw new AssertionError("core bridge index encoded-size mismatch");
            return result;
        } catch (IOException exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Collects dimension names from chunk and reservation entries, drops duplicates and sorts them
     * by natural String order through the TreeSet. For example, entries in dimensions B, A, B give
     * the table [A, B]. decodeInternal requires this same strictly ascending order.
     */
    private static List<String> dimensions(CoreBridgeSupportCorePlanIndexData data) {
        TreeSet<String> dimensions = new TreeSet<>();
        data.entries().forEach(entry -> dimensions.add(entry.dimension()));
        data.reservationEntries()
            .forEach(entry -> dimensions.add(entry.dimension()));
        return List.copyOf(dimensions);
    }

    /**
     * Computes in long the exact byte count encode will produce, section by section in write
     * order. For base variant 1, outcome NONE, no dimensions and no entries, the total is 980 +
     * 849 + 112 + 81 + 4 + 4 + 64 = 2094 bytes. Variant 2 adds 848 for the sign receipt plus 64
     * for the reservation index root. Overflow or a total above MAX_BYTES becomes
     * IllegalArgumentException.
     */
    private static int encodedSize(
        CoreBridgeSupportCorePlanIndexData data,
        List<String> dimensions
    ) {
        try {
            // Magic (8), three ints (format version, core and base variants), the base receipt's
            // two schema ints, its 13 roots plus its own root at 64 bytes each, and its 14 counts:
            // 8 + 12 + 8 + 896 + 56 = 980.
            long length = MAGIC.length
                + (long) Integer.BYTES * 3
                + (long) Integer.BYTES * 2
                + 14L * MAX_ENUM_NAME_BYTES
                + 14L * Integer.BYTES;
            // Sign receipt: two schema ints, 11 roots plus its own root, routeRevision and
            // workUnits longs, and 14 counts, which comes to 8 + 768 + 16 + 56 = 848 bytes.
            if (data.basePlanVariant() == 2)
                length += 2L * Integer.BYTES
                    + 12L * MAX_ENUM_NAME_BYTES
                    + 2L * Long.BYTES
                    + 14L * Integer.BYTES;
            // Extension receipt: 21 = version int 4 + routeRevision 8 + workUnits 8 + the enum
            // length byte 1, plus the outcome name's bytes, 14 counts and 12 roots (11 plus the
            // receipt root). With outcome NONE this is 21 + 4 + 56 + 768 = 849.
            length += 21L + data.extensionReceipt().outcome()
                .name()
                .getBytes(StandardCharsets.US_ASCII)
                .length
                + 14L * Integer.BYTES
                + 12L * MAX_ENUM_NAME_BYTES;
            // Limits block: version int plus nine limit ints, the maxWorkUnits long and the limits
            // root, so 40 + 8 + 64 = 112.
            length += 10L * Integer.BYTES
                + Long.BYTES
                + MAX_ENUM_NAME_BYTES;
            if (data.basePlanVariant() == 2) length += MAX_ENUM_NAME_BYTES;
            // 65 covers the plan root (64) and the vehicle flag (1); then come three claim totals
            // and the dimension count.
            length += 65L + 3L * Integer.BYTES + Integer.BYTES;
            // Each dimension costs a 4-byte length prefix plus its ASCII bytes, matching what
            // dimension() writes.
            for (String dimension : dimensions)
                length += Integer.BYTES + dimension
                .getBytes(StandardCharsets.US_ASCII).length;
            length += Integer.BYTES;
            // addExact turns an overflowing entry product into ArithmeticException, which the
            // catch below reports as the size-limit error.
            length = Math.addExact(
                length,
                (long) data.entries().size()
                    * ENCODED_CHUNK_ENTRY_BYTES
            );
            length += Integer.BYTES;
            length = Math.addExact(
                length,
                (long) data.reservationEntries().size()
                    * ENCODED_RESERVATION_ENTRY_BYTES
            );
            // Trailing index root, counted at 64 bytes like every other root.
            length += MAX_ENUM_NAME_BYTES;
            if (length > MAX_BYTES)
                throw new IllegalArgumentException(
                    "CORE_BRIDGE_INDEX_ARTIFACT_SIZE_LIMIT"
                );
            return Math.toIntExact(length);
        } catch (ArithmeticException e) {
            throw new IllegalArgumentException(
                "CORE_BRIDGE_INDEX_ARTIFACT_SIZE_LIMIT",
                e
            );
        }
    }

    /**
     * Shared decode path. A null expected root skips only that comparison. Every failure surfaces
     * as IOException, and a truncated read is reported as TRUNCATED_CORE_BRIDGE_INDEX.
     */
    private static DecodedCoreBridgeSupportCorePlanIndex decodeInternal(
        byte[] bytes,
        String expectedArtifactRoot,
        String expectedIndexRoot,
        String expectedPlanRoot
    ) throws IOException {
        // At least magic plus format version (12 bytes) must be present, and oversized input is
        // rejected before the whole array is hashed.
        if (bytes == null
            || bytes.length < MAGIC.length + Integer.BYTES
            || bytes.length > MAX_BYTES)
            throw new IOException(
                "CORE_BRIDGE_INDEX_ARTIFACT_SIZE_LIMIT"
            );
        // Hashes the raw input before parsing. The final re-encode check means any accepted input
        // equals its canonical encoding, so this is also the hash of that encoding.
        String artifactRoot = artifactSha256(bytes);
        if (expectedArtifactRoot != null && !expectedArtifactRoot.equals(artifactRoot))
            throw new IOException("CORE_BRIDGE_INDEX_ARTIFACT_ROOT_MISMATCH");
        try (
            DataInputStream input =
                new DataInputStream(new ByteArrayInputStream(bytes))
        ) {
            // Any mismatch in the magic bytes or the format version fails as one schema error.
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC)
                || input.readInt() != FORMAT_VERSION)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_SCHEMA_MISMATCH"
                );
            // Only core plan variant 3 is accepted.
            int corePlanVariant = input.readInt();
            if (corePlanVariant != 3)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_PLAN_VARIANT_MISMATCH"
                );
            // Base variants 1, 2 and 3 are accepted. Only 2 carries a sign receipt and a
            // reservation index root; 1 and 3 take the same non-variant-2 branches throughout.
            int basePlanVariant = input.readInt();
            if (basePlanVariant != 1
                && basePlanVariant != 2
                && basePlanVariant != 3)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_BASE_VARIANT_MISMATCH"
                );
            // Each receipt reader recomputes that receipt's root from the decoded fields and
            // rejects a mismatch before returning.
            CoreRoadWriteReceipt baseReceipt = readBaseReceipt(input);
            CorePhysicalSignMergeReceipt signReceipt =
                basePlanVariant == 2 ? readPhysicalSignReceipt(input) : null;
            CoreBridgeSupportExtensionReceipt receipt = readExtensionReceipt(input);
            CoreBridgeSupportExtensionLimits callerLimits =
                readExtensionLimits(input);
            // Cross-checks receipts against the embedded limits before any list sized by a decoded
            // count is allocated, so an inconsistent header fails early and cheaply.
            validateReceiptAgainstLimitsBeforeAllocation(
                basePlanVariant,
                baseReceipt,
                signReceipt,
                receipt,
                callerLimits
            );
            // For variants other than 2 no root is present in the bytes, and a fixed placeholder
            // is stored in the data.
            String baseReservationChunkIndexRoot = basePlanVariant == 2
                ? readRoot(input)
                : "";
            String planRoot = readRoot(input);
            boolean vehicleCapable = readCanonicalBoolean(input);
            // Header claim totals: total is at most 32,000,000, and the sign and bridge totals are
            // each bounded by total.
            int total = boundedCount(
                input,
                32_000_000,
                "CORE_BRIDGE_INDEX_TOTAL_CLAIM_LIMIT"
            );
            int signClaims = boundedCount(
                input,
                total,
                "CORE_BRIDGE_INDEX_SIGN_CLAIM_COUNT_LIMIT"
            );
            int bridgeClaims = boundedCount(
                input,
                total,
                "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
            );
            // Summed in long so two large ints cannot wrap. For example, total 100 with sign 60
            // and bridge 50 gives 110 and is rejected.
            if ((long) signClaims + bridgeClaims > total)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_TOTAL_CLAIM_MISMATCH"
                );
            // Ties the header totals to the receipts, again before allocation.
            validateAggregatesBeforeAllocation(
                basePlanVariant,
                signReceipt,
                receipt,
                callerLimits,
                total,
                signClaims,
                bridgeClaims
            );

            // At most 1,024 dimensions, so the presized list stays small.
            int dimensionCount = boundedCount(
                input,
                1_024,
                "CORE_BRIDGE_INDEX_DIMENSION_COUNT_LIMIT"
            );
            List<String> dimensions = new ArrayList<>(dimensionCount);
            String previousDimension = null;
            for (int i = 0; i < dimensionCount; i++) {
                String dimension = readDimension(input);
                // Names must be strictly ascending, which rejects duplicates and any order other
                // than the TreeSet order used by dimensions().
                if (previousDimension != null
                    && previousDimension.compareTo(dimension) >= 0)
                    throw new IOException(
                        "NON_CANONICAL_CORE_BRIDGE_INDEX_DIMENSIONS"
                    );
                dimensions.add(dimension);
                previousDimension = dimension;
            }

            // At most 262,144 chunk entries.
            int entryCount = boundedCount(
                input,
                262_144,
                "CORE_BRIDGE_INDEX_CHUNK_COUNT_LIMIT"
            );
            // One entry for each compiled output chunk and each submitted base chunk, and within
            // both caller chunk limits.
            if (entryCount != receipt.outputChunksCompiled()
                || entryCount != receipt.baseChunksSubmitted()
                || entryCount > callerLimits.maxBaseChunks()
                || entryCount > callerLimits.maxOutputChunks())
                throw new IOException(
                    "CORE_BRIDGE_INDEX_EXTENSION_RECEIPT_MISMATCH"
                );
            // Each entry needs at least one claim (positiveBoundedCount below), so more entries
            // than total claims could never add up; this rejects that case before allocation.
            if (entryCount > total)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_ENTRY_COUNT_MISMATCH"
                );
            // The entry tables plus the smallest possible tail, which is the reservation count (4)
            // and the final root (64). For 1,000 entries this is 89,000 + 68 = 89,068 bytes. The
            // input wraps a byte array, so available() reports exactly the unread bytes, and a
            // truncated artifact fails here before the list is allocated.
            long requiredEntryBytes = Math.addExact(
                (long) entryCount * ENCODED_CHUNK_ENTRY_BYTES,
                Integer.BYTES + 64
            );
            if (input.available() < requiredEntryBytes)
                throw new EOFException(
                    "TRUNCATED_CORE_BRIDGE_INDEX_CHUNK_ENTRIES"
                );
            List<CoreBridgeSupportCorePlanChunkIndexEntry> entries = new ArrayList<>(
                entryCount
            );
            // Marks which table dimensions are referenced by at least one chunk or reservation
            // entry; this is checked after both tables are read.
            boolean[] dimensionSeen = new boolean[dimensionCount];
            long totalEntryClaims = 0;
            long totalSignClaims = 0;
            long totalBridgeClaims = 0;
            for (int i = 0; i < entryCount; i++) {
                // The index must fall within [0, dimensionCount); with an empty table, any entry
                // fails here.
                int dimensionId = boundedIndex(
                    input,
                    dimensionCount,
                    "UNKNOWN_CORE_BRIDGE_INDEX_DIMENSION"
                );
                dimensionSeen[dimensionId] = true;
                int chunkX = input.readInt();
                int chunkZ = input.readInt();
                String coreChunkRoot = readRoot(input);
                // Every chunk carries between 1 and the caller's maxClaimsPerChunk claims.
                int claims = positiveBoundedCount(
                    input,
                    callerLimits.maxClaimsPerChunk(),
                    "CORE_BRIDGE_INDEX_CHUNK_CLAIM_COUNT_LIMIT"
                );
                int signCount = boundedCount(
                    input,
                    claims,
                    "CORE_BRIDGE_INDEX_SIGN_CLAIM_COUNT_LIMIT"
                );
                int bridgeCount = boundedCount(
                    input,
                    claims,
                    "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
                );
                // Within one chunk, sign and bridge claims together may not exceed its claim
                // count; the sum is taken in long.
                if ((long) signCount + bridgeCount > claims)
                    throw new IOException(
                        "CORE_BRIDGE_INDEX_CHUNK_CLAIM_COUNT_MISMATCH"
                    );
                // Running sums are checked against the header totals after each entry, so an
                // overshoot is caught as soon as it occurs. Only the upper bound is enforced here.
                totalEntryClaims = Math.addExact(totalEntryClaims, claims);
                totalSignClaims = Math.addExact(totalSignClaims, signCount);
                totalBridgeClaims = Math.addExact(totalBridgeClaims, bridgeCount);
                if (totalEntryClaims > total
                    || totalSignClaims > signClaims
                    || totalBridgeClaims > bridgeClaims)
                    throw new IOException(
                        "CORE_BRIDGE_INDEX_ENTRY_TOTAL_MISMATCH"
                    );
                // readCanonicalBoolean is called inside the argument list. Java evaluates
                // arguments left to right, and the earlier ones are already-read locals, so the
                // flag byte is consumed last, matching encode's write order.
                entries.add(
                    new CoreBridgeSupportCorePlanChunkIndexEntry(
                        dimensions.get(dimensionId),
                        new ChunkKey(chunkX, chunkZ),
                        coreChunkRoot,
                        claims,
                        signCount,
                        bridgeCount,
                        readCanonicalBoolean(input)
                    )
                );
            }
            // At most 262,144 reservation entries.
            int reservationChunkCount = boundedCount(
                input,
                262_144,
                "CORE_BRIDGE_INDEX_RESERVATION_CHUNK_COUNT_LIMIT"
            );
            // For base variants other than 2, the receipt validator requires reservationsSubmitted
            // to be 0, so no reservation entry can pass this check.
            if (reservationChunkCount > receipt.reservationsSubmitted()
                || reservationChunkCount > callerLimits.maxReservations())
                throw new IOException(
                    "CORE_BRIDGE_INDEX_RESERVATION_ENTRY_COUNT_MISMATCH"
                );
            // Reservation entries plus the 64-byte final index root that must still follow them.
            long requiredReservationEntryBytes = Math.addExact(
                (long) reservationChunkCount * ENCODED_RESERVATION_ENTRY_BYTES,
                64
            );
            if (input.available() < requiredReservationEntryBytes)
                throw new EOFException(
                    "TRUNCATED_CORE_BRIDGE_INDEX_RESERVATION_ENTRIES"
                );
            List<CoreBridgeSupportCorePlanReservationIndexEntry>
                reservationEntries = new ArrayList<>(reservationChunkCount);
            long totalReservations = 0;
            for (int i = 0; i < reservationChunkCount; i++) {
                int dimensionId = boundedIndex(
                    input,
                    dimensionCount,
                    "UNKNOWN_CORE_BRIDGE_INDEX_DIMENSION"
                );
                dimensionSeen[dimensionId] = true;
                int chunkX = input.readInt();
                int chunkZ = input.readInt();
                String reservationChunkRoot = readRoot(input);
                // Each reservation chunk holds between 1 and 1,048,576 reservations.
                int reservations = positiveBoundedCount(
                    input,
                    1_048_576,
                    "CORE_BRIDGE_INDEX_RESERVATION_COUNT_LIMIT"
                );
                // The running total may not exceed 2,097,152 or the receipt's
                // reservationsSubmitted; addExact guards the long sum.
                totalReservations = Math.addExact(totalReservations, reservations);
                if (totalReservations > 2_097_152
                    || totalReservations > receipt.reservationsSubmitted())
                    throw new IOException(
                        "CORE_BRIDGE_INDEX_TOTAL_RESERVATION_LIMIT"
                    );
                reservationEntries.add(
                    new CoreBridgeSupportCorePlanReservationIndexEntry(
                        dimensions.get(dimensionId),
                        new ChunkKey(chunkX, chunkZ),
                        reservationChunkRoot,
                        reservations
                    )
                );
            }
            // The dimension table must be empty exactly when both entry tables are empty.
            boolean hasPlanChunks = entryCount != 0 || reservationChunkCount != 0;
            if (hasPlanChunks ? dimensionCount == 0 : dimensionCount != 0)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_DIMENSION_TABLE_MISMATCH"
                );
            // Every table name must be referenced, because encode only emits dimensions it
            // collected from entries; an unused name could never come from encode.
            for (boolean seen : dimensionSeen)
                if (!seen)
                    throw new IOException(
                        "UNUSED_CORE_BRIDGE_INDEX_DIMENSION"
                    );
            // After the index root, any further byte is rejected, so an artifact cannot carry
            // trailing data.
            String indexRoot = readRoot(input);
            if (input.read() != -1)
                throw new IOException(
                    "TRAILING_CORE_BRIDGE_INDEX_BYTES"
                );
            // Construction may recompute roots and run its own checks; its ArithmeticException or
            // IllegalArgumentException becomes an IOException that keeps the original message when
            // there is one.
            CoreBridgeSupportCorePlanIndexData data;
            try {
                data = new CoreBridgeSupportCorePlanIndexData(
                    corePlanVariant,
                    basePlanVariant,
                    baseReceipt,
                    signReceipt,
                    receipt,
                    callerLimits,
                    baseReservationChunkIndexRoot,
                    planRoot,
                    vehicleCapable,
                    total,
                    signClaims,
                    bridgeClaims,
                    entries,
                    reservationEntries
                );
            } catch (ArithmeticException | IllegalArgumentException e) {
                throw new IOException(
                    e.getMessage() == null
                        ? "INVALID_CORE_BRIDGE_INDEX"
                        : e.getMessage(),
                    e
                );
            }
            // The root recomputed by the data must equal both the stored root and, when one was
            // given, the caller's expected index root.
            if (!data.rootSha256().equals(indexRoot)
                || (expectedIndexRoot != null
                && !data.rootSha256().equals(expectedIndexRoot)))
                throw new IOException(
                    "CORE_BRIDGE_INDEX_ROOT_MISMATCH"
                );
            // The plan root is compared only when the caller supplied one.
            if (expectedPlanRoot != null
                && !data.planRootSha256().equals(expectedPlanRoot))
                throw new IOException(
                    "CORE_BRIDGE_INDEX_PLAN_ROOT_MISMATCH"
                );
            DecodedCoreBridgeSupportCorePlanIndex decoded =
                new DecodedCoreBridgeSupportCorePlanIndex(data, artifactRoot);
            // Re-encodes the result and compares whole arrays, so any remaining non-canonical
            // detail in the input is rejected. An IllegalArgumentException thrown by encode is
            // turned into an IOException by the catch below.
            if (!Arrays.equals(bytes, encode(decoded)))
                throw new IOException(
                    "NON_CANONICAL_CORE_BRIDGE_INDEX_BYTES"
                );
            return decoded;
        } catch (EOFException e) {
            throw new IOException("TRUNCATED_CORE_BRIDGE_INDEX", e);
        } catch (ArithmeticException | IllegalArgumentException e) {
            throw new IOException(
                e.getMessage() == null
                    ? "INVALID_CORE_BRIDGE_INDEX"
                    : e.getMessage(),
                e
            );
        }
    }

    /**
     * Requires a fully successful extension run that fits the embedded limits. The base receipt
     * and the extension receipt must describe the same base, and for base variant 2 the sign
     * receipt must be present and internally complete; other variants must carry no sign state.
     */
    private static void validateReceiptAgainstLimitsBeforeAllocation(
        int baseVariant,
        CoreRoadWriteReceipt base,
        CorePhysicalSignMergeReceipt signs,
        CoreBridgeSupportExtensionReceipt receipt,
        CoreBridgeSupportExtensionLimits callerLimits
    ) throws IOException {
        // The compiler's work formula is applied to the receipt's own counts. The result must
        // equal the recorded workUnits and fit within maxWorkUnits.
        long requiredWorkUnits = CoreBridgeSupportExtensionCompiler.requiredWork(
            receipt.baseChunksSubmitted(),
            receipt.baseClaimsSubmitted(),
            receipt.reservationsSubmitted(),
            receipt.extensionChunksSubmitted(),
            receipt.affectedBaseClaimsExamined(),
            receipt.affectedReservationsExamined(),
            receipt.extensionClaimsSubmitted(),
            receipt.finalClaims()
        );
        // The base receipt must have indexed, examined and accepted everything submitted, and its
        // final claims and compiled chunks must equal the extension's base inputs. The extension
        // must end with outcome NONE and examine and accept everything, and finalClaims must be
        // base plus accepted. For example, 100 base claims and 20 accepted extension claims
        // require finalClaims 120.
        boolean baseComplete = base.surfaceClaimsIndexed()
            == base.surfaceClaimsSubmitted()
            && base.gatewayMutationsExamined()
                == base.gatewayMutationsSubmitted()
            && base.gatewayMutationsApplied()
                == base.gatewayMutationsSubmitted()
            && base.physicalClaimsExamined()
                == base.physicalClaimsSubmitted()
            && base.physicalClaimsAccepted()
                == base.physicalClaimsSubmitted()
            && base.finalClaims() == receipt.baseClaimsSubmitted()
            && base.chunksCompiled() == receipt.baseChunksSubmitted()
            && receipt.outcome() == CoreBridgeSupportExtensionFailure.NONE
            && receipt.baseChunksExamined() == receipt.baseChunksSubmitted()
            && receipt.extensionChunksExamined()
                == receipt.extensionChunksSubmitted()
            && receipt.extensionChunksSubmitted()
                <= receipt.baseChunksSubmitted()
            && receipt.extensionClaimsExamined()
                == receipt.extensionClaimsSubmitted()
            && receipt.extensionClaimsAccepted()
                == receipt.extensionClaimsSubmitted()
            && receipt.foundationsMatched()
                == receipt.extensionClaimsAccepted()
            && receipt.finalClaims() == Math.addExact(
                receipt.baseClaimsSubmitted(),
                receipt.extensionClaimsAccepted()
            )
            && receipt.outputChunksCompiled()
                == receipt.baseChunksSubmitted()
            && receipt.workUnits() == requiredWorkUnits
            && receipt.baseChunksSubmitted() <= callerLimits.maxBaseChunks()
            && receipt.baseChunksExamined() <= callerLimits.maxBaseChunks()
            && receipt.baseClaimsSubmitted() <= callerLimits.maxBaseClaims()
            && receipt.extensionChunksSubmitted()
                <= callerLimits.maxExtensionChunks()
            && receipt.extensionChunksExamined()
                <= callerLimits.maxExtensionChunks()
            && receipt.extensionClaimsSubmitted()
                <= callerLimits.maxExtensionClaims()
            && receipt.extensionClaimsExamined()
                <= callerLimits.maxExtensionClaims()
            && receipt.extensionClaimsAccepted()
                <= callerLimits.maxExtensionClaims()
            && receipt.foundationsMatched()
                <= callerLimits.maxExtensionClaims()
            && receipt.affectedBaseClaimsExamined()
                <= callerLimits.maxAffectedBaseClaims()
            && receipt.reservationsSubmitted()
                <= callerLimits.maxReservations()
            && receipt.affectedReservationsExamined()
                <= callerLimits.maxReservations()
            && receipt.finalClaims() <= callerLimits.maxFinalClaims()
            && receipt.outputChunksCompiled()
                <= callerLimits.maxOutputChunks()
            && requiredWorkUnits <= callerLimits.maxWorkUnits();
        if (!baseComplete)
            throw new IOException(
                "CORE_BRIDGE_INDEX_CALLER_LIMIT_MISMATCH"
            );
        // Variants other than 2 may have no sign receipt and no reservations, and they need no
        // further checks.
        boolean v2 = baseVariant == 2;
        if (!v2) {
            if (signs != null || receipt.reservationsSubmitted() != 0)
                throw new IOException(
                    "CORE_BRIDGE_INDEX_V1_BASE_SIGN_STATE_MISMATCH"
                );
            return;
        }
        // Variant 2 needs a sign receipt on the same route revision, with at least one plan and
        // one authorization and with all of them examined. Every structure claim must be examined
        // and accepted, retained occurrences plus exemptions must equal those examined, and the
        // reservations it compiled must equal those the extension received.
        if (signs == null
            || signs.routeRevision() != receipt.routeRevision()
            || signs.plansSubmitted() < 1
            || signs.plansExamined() != signs.plansSubmitted()
            || signs.authorizationsSubmitted() < 1
            || signs.authorizationsExamined()
                != signs.authorizationsSubmitted()
            || signs.structureClaimsExamined()
                != signs.structureClaimsSubmitted()
            || signs.structureClaimsAccepted()
                != signs.structureClaimsSubmitted()
            || signs.reservationOccurrencesRetained()
                + signs.sightPanelExemptions()
                != signs.reservationOccurrencesExamined()
            || signs.reservationsCompiled()
                != receipt.reservationsSubmitted()
        )
            throw new IOException(
                "CORE_BRIDGE_INDEX_V2_BASE_SIGN_RECEIPT_MISMATCH"
            );
    }

    /**
     * Ties the header claim totals to the receipts and limits before the entry tables are
     * allocated.
     */
    private static void validateAggregatesBeforeAllocation(
        int baseVariant,
        CorePhysicalSignMergeReceipt signs,
        CoreBridgeSupportExtensionReceipt receipt,
        CoreBridgeSupportExtensionLimits callerLimits,
        int total,
        int signClaims,
        int bridgeClaims
    ) throws IOException {
        boolean v2 = baseVariant == 2;
        // Total must equal finalClaims, and bridge claims must equal the accepted extension
        // claims, with base claims making up the rest; for example, total 120 with bridge 20
        // requires 100 base claims. Sign claims must be 0 outside variant 2 and, in variant 2, at
        // least 1 and equal to the accepted structure claims.
        if (total != receipt.finalClaims()
            || bridgeClaims != receipt.extensionClaimsAccepted()
            || total - bridgeClaims != receipt.baseClaimsSubmitted()
            || total > callerLimits.maxFinalClaims()
            || bridgeClaims > callerLimits.maxExtensionClaims()
            || !v2 && signClaims != 0
            || v2 && (
                signs == null
                || signClaims < 1
                || signClaims
                    != signs.structureClaimsAccepted()
            )
        )
            throw new IOException(
                "CORE_BRIDGE_INDEX_AGGREGATE_RECEIPT_MISMATCH"
            );
    }

    /**
     * Base receipt layout: section version, a second schema int, 13 roots, 14 counts and the
     * receipt root, in the order readBaseReceipt expects.
     */
    private static void writeBaseReceipt(
        DataOutputStream output,
        CoreRoadWriteReceipt receipt
    ) throws IOException {
        output.writeInt(BRIDGE_RECEIPT_VERSION);
        // Second schema int; readBaseReceipt requires the same literal.
        output.writeInt(1);
        for (String root : List.of(
            receipt.graphRootSha256(),
            receipt.engineeringRootSha256(),
            receipt.alignmentRootSha256(),
            receipt.heightProfileRootSha256(),
            receipt.geometryPolicyRootSha256(),
            receipt.surfacePlanRootSha256(),
            receipt.gatewayWritePlanRootSha256(),
            receipt.gatewayTransitionPlanRootSha256(),
            receipt.gatewayAttachmentSetRootSha256(),
            receipt.physicalStructurePlanRootSha256(),
            receipt.physicalGeometryBindingRootSha256(),
            receipt.physicalManifestSetRootSha256(),
            receipt.limitsRootSha256()
        )) root(output, root);
        // The order of these 14 counts must match the sequence of reads in readBaseReceipt, since
        // positions are the only thing that identifies a field.
        for (int value : new int[] {
            receipt.surfaceClaimsSubmitted(),
            receipt.surfaceClaimsIndexed(),
            receipt.gatewayMutationsSubmitted(),
            receipt.gatewayMutationsExamined(),
            receipt.gatewayMutationsApplied(),
            receipt.gatewayRetains(),
            receipt.gatewayReplacements(),
            receipt.gatewayAdditions(),
            receipt.gatewayRemovals(),
            receipt.physicalClaimsSubmitted(),
            receipt.physicalClaimsExamined(),
            receipt.physicalClaimsAccepted(),
            receipt.finalClaims(),
            receipt.chunksCompiled()
        }) output.writeInt(value);
        // The stored receipt root lets the reader detect altered fields, because it recomputes the
        // root and compares.
        root(output, receipt.rootSha256());
    }

    private static CoreRoadWriteReceipt readBaseReceipt(DataInputStream input)
        throws IOException {
        // Both schema ints must match; if the first one fails, short-circuit evaluation leaves the
        // second unread, since the read fails anyway.
        if (input.readInt() != BRIDGE_RECEIPT_VERSION
            || input.readInt() != 1)
            throw new IOException(
                "CORE_BRIDGE_INDEX_BASE_RECEIPT_SCHEMA_MISMATCH"
            );
        String graphRoot = readRoot(input);
        String engineeringRoot = readRoot(input);
        String alignmentRoot = readRoot(input);
        String heightProfileRoot = readRoot(input);
        String geometryPolicyRoot = readRoot(input);
        String surfacePlanRoot = readRoot(input);
        String gatewayWritePlanRoot = readRoot(input);
        String gatewayTransitionPlanRoot = readRoot(input);
        String gatewayAttachmentSetRoot = readRoot(input);
        String physicalStructurePlanRoot = readRoot(input);
        String physicalGeometryBindingRoot = readRoot(input);
        String physicalManifestSetRoot = readRoot(input);
        String limitsRoot = readRoot(input);
        // Counts are bounded at 32,000,000, and chunks below at 262,144, before the receipt is
        // constructed.
        int surfaceSubmitted = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_SURFACE_CLAIM_LIMIT"
        );
        int surfaceIndexed = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_SURFACE_CLAIM_LIMIT"
        );
        int gatewaySubmitted = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int gatewayExamined = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int gatewayApplied = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int retains = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int replacements = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int additions = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int removals = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_GATEWAY_MUTATION_LIMIT"
        );
        int physicalSubmitted = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_PHYSICAL_CLAIM_LIMIT"
        );
        int physicalExamined = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_PHYSICAL_CLAIM_LIMIT"
        );
        int physicalAccepted = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_PHYSICAL_CLAIM_LIMIT"
        );
        int finalClaims = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_FINAL_CLAIM_LIMIT"
        );
        int chunksCompiled = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_BASE_CHUNK_LIMIT"
        );
        String expectedRoot = readRoot(input);
        CoreRoadWriteReceipt receipt = new CoreRoadWriteReceipt(
            graphRoot,
            engineeringRoot,
            alignmentRoot,
            heightProfileRoot,
            geometryPolicyRoot,
            surfacePlanRoot,
            gatewayWritePlanRoot,
            gatewayTransitionPlanRoot,
            gatewayAttachmentSetRoot,
            physicalStructurePlanRoot,
            physicalGeometryBindingRoot,
            physicalManifestSetRoot,
            limitsRoot,
            surfaceSubmitted,
            surfaceIndexed,
            gatewaySubmitted,
            gatewayExamined,
            gatewayApplied,
            retains,
            replacements,
            additions,
            removals,
            physicalSubmitted,
            physicalExamined,
            physicalAccepted,
            finalClaims,
            chunksCompiled
        );
        // The root recomputed from the decoded fields must equal the stored one, so counts or
        // roots edited without updating it are rejected.
        if (!receipt.rootSha256().equals(expectedRoot))
            throw new IOException(
                "CORE_BRIDGE_INDEX_BASE_RECEIPT_ROOT_MISMATCH"
            );
        return receipt;
    }

    /**
     * Sign receipt layout: two schema ints, 11 roots, the route revision long, 14 counts, the
     * work-units long and the receipt root.
     */
    private static void writePhysicalSignReceipt(
        DataOutputStream output,
        CorePhysicalSignMergeReceipt receipt
    ) throws IOException {
        output.writeInt(BRIDGE_RECEIPT_VERSION);
        output.writeInt(1);
        for (String root : List.of(
            receipt.physicalSignPlanSetRootSha256(),
            receipt.physicalSignArtifactSha256(),
            receipt.topologyReferenceSetRootSha256(),
            receipt.authorizationBindingRootSha256(),
            receipt.topologySignPlanRootSha256(),
            receipt.projectionRootSha256(),
            receipt.localizedLayoutPlanRootSha256(),
            receipt.replayRootSha256(),
            receipt.routingTopologyRootSha256(),
            receipt.verifiedPhysicalSignsRootSha256(),
            receipt.limitsRootSha256()
        )) root(output, root);
        output.writeLong(receipt.routeRevision());
        for (int value : new int[] {
            receipt.plansSubmitted(),
            receipt.plansExamined(),
            receipt.authorizationsSubmitted(),
            receipt.authorizationsExamined(),
            receipt.targetsSubmitted(),
            receipt.structureClaimsSubmitted(),
            receipt.structureClaimsExamined(),
            receipt.structureClaimsAccepted(),
            receipt.probeCellsSubmitted(),
            receipt.reservationOccurrencesExamined(),
            receipt.reservationOccurrencesRetained(),
            receipt.sightPanelExemptions(),
            receipt.reservationsCompiled(),
            receipt.reservationChunksCompiled()
        }) output.writeInt(value);
        output.writeLong(receipt.workUnits());
        root(output, receipt.rootSha256());
    }

    /**
     * Mirrors writePhysicalSignReceipt field for field; each count is bounded before the receipt
     * is constructed, and its root is recomputed at the end.
     */
    private static CorePhysicalSignMergeReceipt readPhysicalSignReceipt(
        DataInputStream input
    ) throws IOException {
        // Both schema ints are compared to the literal 1, which matches the BRIDGE_RECEIPT_VERSION
        // and the 1 that the writer emits.
        if (input.readInt() != 1 || input.readInt() != 1)
            throw new IOException(
                "CORE_BRIDGE_INDEX_SIGN_RECEIPT_SCHEMA_MISMATCH"
            );
        String planSetRoot = readRoot(input);
        String artifactSha256 = readRoot(input);
        String referenceRoot = readRoot(input);
        String authorizationRoot = readRoot(input);
        String topologySignPlanRoot = readRoot(input);
        String projectionRoot = readRoot(input);
        String localizedLayoutRoot = readRoot(input);
        String replayRoot = readRoot(input);
        String routingTopologyRoot = readRoot(input);
        String verifiedSignsRoot = readRoot(input);
        String limitsRoot = readRoot(input);
        // The route revision must be at least 1; it has no upper bound here.
        long routeRevision = positiveLong(
            input,
            "CORE_BRIDGE_INDEX_SIGN_ROUTE_REVISION"
        );
        int plansSubmitted = boundedCount(
            input,
            4_096,
            "CORE_BRIDGE_INDEX_SIGN_PLAN_LIMIT"
        );
        int plansExamined = boundedCount(
            input,
            4_096,
            "CORE_BRIDGE_INDEX_SIGN_PLAN_LIMIT"
        );
        int authorizationsSubmitted = boundedCount(
            input,
            4_096,
            "CORE_BRIDGE_INDEX_SIGN_AUTHORIZATION_LIMIT"
        );
        int authorizationsExamined = boundedCount(
            input,
            4_096,
            "CORE_BRIDGE_INDEX_SIGN_AUTHORIZATION_LIMIT"
        );
        int targetsSubmitted = boundedCount(
            input,
            16_384,
            "CORE_BRIDGE_INDEX_SIGN_TARGET_LIMIT"
        );
        int claimsSubmitted = boundedCount(
            input,
            1_048_576,
            "CORE_BRIDGE_INDEX_SIGN_STRUCTURE_CLAIM_LIMIT"
        );
        int claimsExamined = boundedCount(
            input,
            1_048_576,
            "CORE_BRIDGE_INDEX_SIGN_STRUCTURE_CLAIM_LIMIT"
        );
        int claimsAccepted = boundedCount(
            input,
            1_048_576,
            "CORE_BRIDGE_INDEX_SIGN_STRUCTURE_CLAIM_LIMIT"
        );
        int probeCellsSubmitted = boundedCount(
            input,
            2_097_152,
            "CORE_BRIDGE_INDEX_SIGN_PROBE_LIMIT"
        );
        // The three occurrence counts share the hard cap from CorePhysicalSignMergeLimits.
        int examined = boundedCount(
            input,
            CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES,
            "CORE_BRIDGE_INDEX_SIGN_RESERVATION_OCCURRENCE_LIMIT"
        );
        int retained = boundedCount(
            input,
            CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES,
            "CORE_BRIDGE_INDEX_SIGN_RESERVATION_OCCURRENCE_LIMIT"
        );
        int exemptions = boundedCount(
            input,
            CorePhysicalSignMergeLimits.HARD_MAX_RESERVATION_OCCURRENCES,
            "CORE_BRIDGE_INDEX_SIGN_RESERVATION_OCCURRENCE_LIMIT"
        );
        int reservationsCompiled = boundedCount(
            input,
            2_097_152,
            "CORE_BRIDGE_INDEX_SIGN_RESERVATION_LIMIT"
        );
        int reservationChunksCompiled = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_SIGN_RESERVATION_CHUNK_LIMIT"
        );
        // The work-units long is bounded by the sign merge limits' hard maximum.
        long workUnits = boundedLong(
            input,
            CorePhysicalSignMergeLimits.HARD_MAX_WORK_UNITS,
            "CORE_BRIDGE_INDEX_SIGN_WORK_LIMIT"
        );
        String expectedRoot = readRoot(input);
        CorePhysicalSignMergeReceipt receipt =
            new CorePhysicalSignMergeReceipt(
                planSetRoot,
                artifactSha256,
                referenceRoot,
                authorizationRoot,
                topologySignPlanRoot,
                projectionRoot,
                localizedLayoutRoot,
                replayRoot,
                routingTopologyRoot,
                verifiedSignsRoot,
                limitsRoot,
                routeRevision,
                plansSubmitted,
                plansExamined,
                authorizationsSubmitted,
                authorizationsExamined,
                targetsSubmitted,
                claimsSubmitted,
                claimsExamined,
                claimsAccepted,
                probeCellsSubmitted,
                examined,
                retained,
                exemptions,
                reservationsCompiled,
                reservationChunksCompiled,
                workUnits
            );
        // A mismatched recomputed root rejects the sign receipt.
        if (!receipt.rootSha256().equals(expectedRoot))
            throw new IOException(
                "CORE_BRIDGE_INDEX_SIGN_RECEIPT_ROOT_MISMATCH"
            );
        return receipt;
    }

    /**
     * Extension receipt layout: version, route revision, 14 counts, work units, the outcome name,
     * 11 roots and the receipt root.
     */
    private static void writeExtensionReceipt(
        DataOutputStream output,
        CoreBridgeSupportExtensionReceipt receipt
    ) throws IOException {
        output.writeInt(BRIDGE_RECEIPT_VERSION);
        output.writeLong(receipt.routeRevision());
        for (int value : new int[] {
            receipt.baseChunksSubmitted(),
            receipt.baseChunksExamined(),
            receipt.baseClaimsSubmitted(),
            receipt.affectedBaseClaimsExamined(),
            receipt.reservationsSubmitted(),
            receipt.affectedReservationsExamined(),
            receipt.extensionChunksSubmitted(),
            receipt.extensionChunksExamined(),
            receipt.extensionClaimsSubmitted(),
            receipt.extensionClaimsExamined(),
            receipt.extensionClaimsAccepted(),
            receipt.foundationsMatched(),
            receipt.outputChunksCompiled(),
            receipt.finalClaims()
        }) output.writeInt(value);
        output.writeLong(receipt.workUnits());
        // The outcome is stored by name, so its bytes depend on the constant's name and not on its
        // position in the enum.
        writeEnumName(output, receipt.outcome());
        for (String root : List.of(
            receipt.basePlanRootSha256(),
            receipt.baseChunkIndexRootSha256(),
            receipt.physicalPlanRootSha256(),
            receipt.probeDemandRootSha256(),
            receipt.supportProfileRootSha256(),
            receipt.observationSetRootSha256(),
            receipt.extensionPlanRootSha256(),
            receipt.extensionClaimIndexRootSha256(),
            receipt.extensionChunkIndexRootSha256(),
            receipt.limitsRootSha256(),
            receipt.outputChunkIndexRootSha256()
        )) root(output, root);
        root(output, receipt.rootSha256());
    }

    /**
     * Mirrors writeExtensionReceipt, bounding every count before construction and then comparing
     * the recomputed receipt root.
     */
    private static CoreBridgeSupportExtensionReceipt readExtensionReceipt(
        DataInputStream input
    ) throws IOException {
        if (input.readInt() != BRIDGE_RECEIPT_VERSION)
            throw new IOException(
                "CORE_BRIDGE_INDEX_EXTENSION_RECEIPT_SCHEMA_MISMATCH"
            );
        // The route revision must be at least 1; the sign receipt check later requires it to equal
        // the sign receipt's.
        long routeRevision =
            positiveLong(input, "CORE_BRIDGE_INDEX_EXTENSION_ROUTE_REVISION");
        int baseChunksSubmitted = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_BASE_CHUNK_LIMIT"
        );
        int baseChunksExamined = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_BASE_CHUNK_LIMIT"
        );
        int baseClaimsSubmitted = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_BASE_CLAIM_LIMIT"
        );
        int affectedBaseClaims = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_AFFECTED_BASE_CLAIM_LIMIT"
        );
        int reservationsSubmitted = boundedCount(
            input,
            2_097_152,
            "CORE_BRIDGE_INDEX_TOTAL_RESERVATION_LIMIT"
        );
        int affectedReservations = boundedCount(
            input,
            2_097_152,
            "CORE_BRIDGE_INDEX_AFFECTED_RESERVATION_LIMIT"
        );
        int extensionChunksSubmitted = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_EXTENSION_CHUNK_LIMIT"
        );
        int extensionChunksExamined = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_EXTENSION_CHUNK_LIMIT"
        );
        int extensionClaimsSubmitted = boundedCount(
            input,
            16_777_216,
            "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
        );
        int extensionClaimsExamined = boundedCount(
            input,
            16_777_216,
            "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
        );
        int extensionClaimsAccepted = boundedCount(
            input,
            16_777_216,
            "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
        );
        int foundationsMatched = boundedCount(
            input,
            16_777_216,
            "CORE_BRIDGE_INDEX_FOUNDATION_COUNT_LIMIT"
        );
        int outputChunksCompiled = boundedCount(
            input,
            262_144,
            "CORE_BRIDGE_INDEX_CHUNK_COUNT_LIMIT"
        );
        int finalClaims = boundedCount(
            input,
            32_000_000,
            "CORE_BRIDGE_INDEX_TOTAL_CLAIM_LIMIT"
        );
        // Work units are capped at 268,435,456.
        long workUnits = boundedLong(
            input,
            268_435_456L,
            "CORE_BRIDGE_INDEX_WORK_LIMIT"
        );
        // A name that is well formed but unknown fails with UNKNOWN_CORE_BRIDGE_INDEX_OUTCOME.
        CoreBridgeSupportExtensionFailure outcome = readEnumName(
            input,
            CoreBridgeSupportExtensionFailure.class,
            "UNKNOWN_CORE_BRIDGE_INDEX_OUTCOME"
        );
        // The 11 readRoot calls sit in the argument list. Left-to-right evaluation reads them in
        // exactly the order writeExtensionReceipt wrote them.
        CoreBridgeSupportExtensionReceipt decoded =
            new CoreBridgeSupportExtensionReceipt(
                routeRevision,
                baseChunksSubmitted,
                baseChunksExamined,
                baseClaimsSubmitted,
                affectedBaseClaims,
                reservationsSubmitted,
                affectedReservations,
                extensionChunksSubmitted,
                extensionChunksExamined,
                extensionClaimsSubmitted,
                extensionClaimsExamined,
                extensionClaimsAccepted,
                foundationsMatched,
                outputChunksCompiled,
                finalClaims,
                workUnits,
                outcome,
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input),
                readRoot(input)
            );
        // The receipt root follows the 11 roots and is compared against the one recomputed by the
        // constructor.
        String expectedRoot = readRoot(input);
        if (!decoded.rootSha256().equals(expectedRoot))
            throw new IOException(
                "CORE_BRIDGE_INDEX_EXTENSION_RECEIPT_ROOT_MISMATCH"
            );
        return decoded;
    }

    /**
     * Limits layout: version, nine int limits in constructor order, maxWorkUnits as a long, then
     * the limits root.
     */
    private static void writeExtensionLimits(
        DataOutputStream output,
        CoreBridgeSupportExtensionLimits limits
    ) throws IOException {
        output.writeInt(BRIDGE_RECEIPT_VERSION);
        output.writeInt(limits.maxBaseChunks());
        output.writeInt(limits.maxBaseClaims());
        output.writeInt(limits.maxExtensionChunks());
        output.writeInt(limits.maxExtensionClaims());
        output.writeInt(limits.maxAffectedBaseClaims());
        output.writeInt(limits.maxReservations());
        output.writeInt(limits.maxFinalClaims());
        output.writeInt(limits.maxOutputChunks());
        output.writeInt(limits.maxClaimsPerChunk());
        output.writeLong(limits.maxWorkUnits());
        root(output, limits.rootSha256());
    }

    /**
     * Each limit is bounded by a fixed ceiling. maxClaimsPerChunk and maxWorkUnits must be at
     * least 1, because a zero per-chunk limit would make every chunk entry fail its claim count
     * check.
     */
    private static CoreBridgeSupportExtensionLimits readExtensionLimits(
        DataInputStream input
    ) throws IOException {
        if (input.readInt() != BRIDGE_RECEIPT_VERSION)
            throw new IOException(
                "CORE_BRIDGE_INDEX_EXTENSION_LIMIT_SCHEMA_MISMATCH"
            );
        CoreBridgeSupportExtensionLimits limits =
            new CoreBridgeSupportExtensionLimits(
            boundedCount(input, 262_144, "CORE_BRIDGE_INDEX_BASE_CHUNK_LIMIT"),
            boundedCount(input, 32_000_000, "CORE_BRIDGE_INDEX_BASE_CLAIM_LIMIT"),
            boundedCount(
                input,
                262_144,
                "CORE_BRIDGE_INDEX_EXTENSION_CHUNK_LIMIT"
            ),
            boundedCount(
                input,
                16_777_216,
                "CORE_BRIDGE_INDEX_EXTENSION_CLAIM_COUNT_LIMIT"
            ),
            boundedCount(
                input,
                32_000_000,
                "CORE_BRIDGE_INDEX_AFFECTED_BASE_CLAIM_LIMIT"
            ),
            boundedCount(
                input,
                2_097_152,
                "CORE_BRIDGE_INDEX_TOTAL_RESERVATION_LIMIT"
            ),
            boundedCount(
                input,
                32_000_000,
                "CORE_BRIDGE_INDEX_TOTAL_CLAIM_LIMIT"
            ),
            boundedCount(
                input,
                262_144,
                "CORE_BRIDGE_INDEX_CHUNK_COUNT_LIMIT"
            ),
            positiveBoundedCount(
                input,
                262_144,
                "CORE_BRIDGE_INDEX_CHUNK_CLAIM_COUNT_LIMIT"
            ),
            positiveBoundedLong(
                input,
                268_435_456L,
                "CORE_BRIDGE_INDEX_WORK_LIMIT"
            )
        );
        // A mismatched recomputed limits root rejects the block.
        String expectedRoot = readRoot(input);
        if (!limits.rootSha256().equals(expectedRoot))
            throw new IOException(
                "CORE_BRIDGE_INDEX_EXTENSION_LIMIT_ROOT_MISMATCH"
            );
        return limits;
    }

    /**
     * Writes a one-byte length followed by the ASCII name. Names must be 1 to 64 characters, start
     * with an uppercase letter and use only uppercase letters, digits and underscores.
     */
    private static void writeEnumName(
        DataOutputStream output,
        Enum<?> value
    ) throws IOException {
        Objects.requireNonNull(value, "value");
        byte[] name = value.name().getBytes(StandardCharsets.US_ASCII);
        // The round-trip comparison fails if US-ASCII encoding replaced any character, so the
        // bytes written always decode to the same name.
        if (name.length < 1
            || name.length > MAX_ENUM_NAME_BYTES
            || !value.name().matches("[A-Z][A-Z0-9_]*")
            || !value.name().equals(
                new String(name, StandardCharsets.US_ASCII)
            ))
            throw new IllegalArgumentException(
                "INVALID_CORE_BRIDGE_INDEX_ENUM_NAME"
            );
        output.writeByte(name.length);
        output.write(name);
    }

    /**
     * Reverses writeEnumName, and lets the caller choose the message for a name that is not a
     * constant of the type.
     */
    private static <E extends Enum<E>> E readEnumName(
        DataInputStream input,
        Class<E> type,
        String unknownMessage
    ) throws IOException {
        // Unsigned byte, 0 to 255, narrowed to 1 to 64 before any bytes are read.
        int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES)
            throw new IOException(
                "CORE_BRIDGE_INDEX_ENUM_NAME_LENGTH_LIMIT"
            );
        byte[] raw = input.readNBytes(length);
        if (raw.length != length)
            throw new EOFException("TRUNCATED_CORE_BRIDGE_INDEX_ENUM_NAME");
        String name = new String(raw, StandardCharsets.US_ASCII);
        // The pattern and byte round-trip reject lowercase, punctuation and any bytes outside
        // US-ASCII, so only one byte form maps to each name.
        if (!name.matches("[A-Z][A-Z0-9_]*")
            || !Arrays.equals(
                raw,
                name.getBytes(StandardCharsets.US_ASCII)
        ))
            throw new IOException(
                "NON_CANONICAL_CORE_BRIDGE_INDEX_ENUM_NAME"
            );
        // Enum.valueOf throws IllegalArgumentException for an unknown name; that becomes an
        // IOException with the caller's message.
        try {
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException e) {
            throw new IOException(unknownMessage, e);
        }
    }

    /**
     * Validates a root with CanonicalSha256 before writing its ASCII bytes. A failure throws
     * IllegalArgumentException, which encode does not catch.
     */
    private static void root(DataOutputStream output, String root)
        throws IOException {
        if (!CanonicalSha256.isSha256(root))
            throw new IllegalArgumentException(
                "INVALID_CORE_BRIDGE_INDEX_ROOT"
            );
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads exactly 64 bytes and validates them. readNBytes returns fewer at end of input, which
     * is reported as truncation.
     */
    private static String readRoot(DataInputStream input)
        throws IOException {
        byte[] raw = input.readNBytes(64);
        if (raw.length != 64)
            throw new EOFException(
                "TRUNCATED_CORE_BRIDGE_INDEX_ROOT"
            );
        String root = new String(raw, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root))
            throw new IOException(
                "CORRUPT_CORE_BRIDGE_INDEX_ROOT"
            );
        return root;
    }

    /**
     * Writes true as 1 and false as 0.
     */
    private static void canonicalBoolean(
        DataOutputStream output,
        boolean value
    ) throws IOException {
        output.writeByte(value ? 1 : 0);
    }

    /**
     * Accepts only 0 and 1, so each boolean has a single byte form.
     */
    private static boolean readCanonicalBoolean(DataInputStream input)
        throws IOException {
        return switch (input.readUnsignedByte()) {
            case 0 -> false;
            case 1 -> true;
            default -> throw new IOException(
                "NON_CANONICAL_CORE_BRIDGE_INDEX_BOOLEAN"
            );
        };
    }

    /**
     * Writes a 4-byte length prefix and the ASCII bytes after the entry class accepts the name.
     */
    private static void dimension(DataOutputStream output, String dimension)
        throws IOException {
        CoreBridgeSupportCorePlanChunkIndexEntry.requireDimension(dimension);
        byte[] raw = dimension.getBytes(StandardCharsets.US_ASCII);
        output.writeInt(raw.length);
        output.write(raw);
    }

    /**
     * Bounds the length to 3..256 before reading, then applies the same name rule as the writer
     * and requires the bytes to round-trip through US-ASCII unchanged.
     */
    private static String readDimension(DataInputStream input)
        throws IOException {
        int length = input.readInt();
        if (length < 3 || length > 256)
            throw new IOException(
                "CORE_BRIDGE_INDEX_DIMENSION_LENGTH_LIMIT"
            );
        byte[] raw = input.readNBytes(length);
        if (raw.length != length)
            throw new EOFException(
                "TRUNCATED_CORE_BRIDGE_INDEX_DIMENSION"
            );
        String dimension = new String(raw, StandardCharsets.US_ASCII);
        try {
            CoreBridgeSupportCorePlanChunkIndexEntry.requireDimension(dimension);
        } catch (IllegalArgumentException e) {
            throw new IOException(
                "INVALID_CORE_BRIDGE_INDEX_DIMENSION",
                e
            );
        }
        if (!Arrays.equals(
            raw,
            dimension.getBytes(StandardCharsets.US_ASCII)
        ))
            throw new IOException(
                "NON_CANONICAL_CORE_BRIDGE_INDEX_DIMENSION"
            );
        return dimension;
    }

    /**
     * Reads a signed int and accepts it only within the inclusive range 0..maximum; a negative
     * value on the wire fails here.
     */
    private static int boundedCount(
        DataInputStream input,
        int maximum,
        String message
    ) throws IOException {
        int value = input.readInt();
        if (value < 0 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Like boundedCount, but zero is also rejected, for counts that must be present.
     */
    private static int positiveBoundedCount(
        DataInputStream input,
        int maximum,
        String message
    ) throws IOException {
        int value = input.readInt();
        if (value < 1 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Long variant with the inclusive range 0..maximum.
     */
    private static long boundedLong(
        DataInputStream input,
        long maximum,
        String message
    ) throws IOException {
        long value = input.readLong();
        if (value < 0 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Long variant that requires 1..maximum.
     */
    private static long positiveBoundedLong(
        DataInputStream input,
        long maximum,
        String message
    ) throws IOException {
        long value = input.readLong();
        if (value < 1 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Requires a long of at least 1, with no upper bound.
     */
    private static long positiveLong(
        DataInputStream input,
        String message
    ) throws IOException {
        long value = input.readLong();
        if (value < 1) throw new IOException(message);
        return value;
    }

    /**
     * Half-open range 0..limit-1, used to turn a table position into a list index.
     */
    private static int boundedIndex(
        DataInputStream input,
        int limit,
        String message
    ) throws IOException {
        int value = input.readInt();
        if (value < 0 || value >= limit) throw new IOException(message);
        return value;
    }

    /**
     * Reports a malformed expected root as IllegalArgumentException naming which root was wrong.
     */
    private static void requireExpectedRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException(
                "invalid expected " + label + " root"
            );
    }
}

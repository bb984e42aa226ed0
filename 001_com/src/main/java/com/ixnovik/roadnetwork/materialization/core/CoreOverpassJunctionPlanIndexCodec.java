/*
 * Serializes a core-overpass junction plan index into one fixed big-endian binary layout and
 * parses it back under strict checks. Encoding writes a header, a nested receipt block, the plan
 * root, four aggregate cell counts, a sorted table of distinct dimension strings, and per-chunk
 * entries that refer to dimensions by table position, then ends with the index root. Decoding
 * bounds every count, cross-checks the receipt against the header totals, and rebuilds the data
 * objects so that their roots can be compared with the embedded roots and with any roots the
 * caller supplies. It then re-encodes the result and requires byte equality, so each accepted
 * index has exactly one byte form. Every rejection surfaces as an IOException whose message is a
 * fixed code.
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
import java.util.stream.Collectors;

/** Canonical binary codec for core-overpass junction plan indexes. */
public final class CoreOverpassJunctionPlanIndexCodec {
    /**
     * Eight ASCII bytes that open every artifact; decodeInternal compares them before it reads
     * anything else.
     */
    private static final byte[] MAGIC = "DTCOJI01".getBytes(StandardCharsets.US_ASCII);
    /**
     * Written right after MAGIC; decodeInternal rejects any other value with the same
     * schema-mismatch code it uses for a wrong magic.
     */
    public static final int FORMAT_VERSION = 1;
    /**
     * Size cap of 33,554,432 bytes, applied both after encoding (as IllegalArgumentException) and
     * before decoding (as IOException).
     */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Upper bound for enum names, which also keeps the length inside the single unsigned byte that
     * prefixes them.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /**
     * Fixed size of one encoded chunk entry: dimension offset, x and z (4 bytes each), a
     * 64-character root, and four int counts, so 4+4+4+64+16 = 92 bytes; decoding uses it to
     * confirm that enough input remains before it builds the entry list.
     */
    private static final int ENCODED_ENTRY_BYTES = 4 + 4 + 4 + 64 + 4 * 4;

    private CoreOverpassJunctionPlanIndexCodec() {}

    /**
     * Both public overloads unwrap to the same data and share one private encoder, so a decoded
     * index re-encodes byte for byte like the index it came from.
     */
    public static byte[] encode(CoreOverpassJunctionPlanIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    public static byte[] encode(DecodedCoreOverpassJunctionPlanIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    /** SHA-256 of the exact encoded bytes. */
    public static String artifactSha256(byte[] encoded) {
        // Hashes the bytes exactly as given; decodeInternal applies it to the whole raw input
        // before parsing.
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /**
     * Decodes without caller-supplied roots; the embedded roots and the
     * canonical encoding are still verified.
     */
    public static DecodedCoreOverpassJunctionPlanIndex decode(byte[] bytes) throws IOException {
        // Passing null for all three expectations skips only the external comparisons, not the
        // internal ones.
        return decodeInternal(bytes, null, null, null);
    }

    /** Decodes and checks all caller-supplied roots. */
    public static DecodedCoreOverpassJunctionPlanIndex decode(
            byte[] bytes,
            String expectedArtifactSha256,
            String expectedRootSha256,
            String expectedPlanRootSha256) throws IOException {
        // Each expectation must itself pass CanonicalSha256.isSha256 before any byte is read; a
        // bad one fails as IllegalArgumentException rather than IOException.
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        requireExpectedRoot(expectedRootSha256, "index");
        requireExpectedRoot(expectedPlanRootSha256, "plan");
        return decodeInternal(
                bytes,
                expectedArtifactSha256,
                expectedRootSha256,
                expectedPlanRootSha256);
    }

    /**
     * Writes fields in exactly the order decodeInternal reads them, so a change to one side needs
     * the matching change to the other and to FORMAT_VERSION.
     */
    private static byte[] encode(CoreOverpassJunctionPlanIndexData data) {
        try {
            ByteArrayOutputStream sink = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(sink);
            out.write(MAGIC);
            out.writeInt(FORMAT_VERSION);
            // Written as given, but decodeInternal accepts only 1, so data carrying another plan
            // version encodes but cannot be decoded.
            out.writeInt(data.planFormatVersion());
            writeReceipt(out, data.receipt());
            root(out, data.planRootSha256());
            out.writeInt(data.totalCells());
            out.writeInt(data.coreBackedRegular());
            out.writeInt(data.coreBackedUnderdeck());
            out.writeInt(data.writeFreeHeadroom());

            // A TreeSet keeps each distinct dimension once in natural String order; for entries in
            // "b", "a", "b" the table becomes [a, b], which is the strictly ascending order the
            // decoder demands.
            List<String> dimensions = data.entries().stream()
                    .map(CoreOverpassJunctionPlanChunkIndexEntry::dimension)
                    .collect(Collectors.collectingAndThen(
                            Collectors.toCollection(TreeSet::new),
                            List::copyOf));
            out.writeInt(dimensions.size());
            for (String dimension : dimensions) dimension(out, dimension);

            // Maps each dimension to its table position so that entries store an int instead of
            // repeating the string; with table [a, b], an entry in "b" writes 1.
            Map<String, Integer> offsets = new HashMap<>();
            for (int i = 0; i < dimensions.size(); i++) offsets.put(dimensions.get(i), i);
            out.writeInt(data.entries().size());
            // Entries are written in the data's list order and are not re-sorted here; the decoder
            // keeps read order, so the canonical re-encode reproduces the same sequence.
            for (CoreOverpassJunctionPlanChunkIndexEntry entry : data.entries()) {
                out.writeInt(offsets.get(entry.dimension()));
                out.writeInt(entry.chunk().x());
                out.writeInt(entry.chunk().z());
                root(out, entry.overpassChunkRootSha256());
                out.writeInt(entry.cellCount());
                out.writeInt(entry.coreBackedRegular());
                out.writeInt(entry.coreBackedUnderdeck());
                out.writeInt(entry.writeFreeHeadroom());
            }
            // The index root comes last; the decoder reads it after the entries and then requires
            // end of input.
            root(out, data.rootSha256());
            out.flush();

            byte[] encoded = sink.toByteArray();
            // The size check runs only after the whole array is built, so an oversized index still
            // costs a full serialization before it is rejected.
            if (encoded.length > MAX_BYTES) {
                throw new IllegalArgumentException("CORE_OVERPASS_INDEX_ARTIFACT_SIZE_LIMIT");
            }
            return encoded;
        } catch (IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    private static DecodedCoreOverpassJunctionPlanIndex decodeInternal(
            byte[] bytes,
            String expectedArtifactSha256,
            String expectedRootSha256,
            String expectedPlanRootSha256) throws IOException {
        // The minimum is the magic plus one int, 12 bytes; null, shorter, or oversized input is
        // rejected before any hashing.
        if (bytes == null || bytes.length < MAGIC.length + Integer.BYTES || bytes.length > MAX_BYTES) {
            throw new IOException("CORE_OVERPASS_INDEX_ARTIFACT_SIZE_LIMIT");
        }
        // Computed on the raw input so that a wrong artifact root fails before parsing; the same
        // value is stored in the returned result.
        String actualArtifactSha256 = artifactSha256(bytes);
        if (expectedArtifactSha256 != null
                && !expectedArtifactSha256.equals(actualArtifactSha256)) {
            throw new IOException("CORE_OVERPASS_INDEX_ARTIFACT_ROOT_MISMATCH");
        }

        // Any EOFException from a short read anywhere below is turned into the generic truncation
        // code by the catch at the end.
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes))) {
            byte[] magic = in.readNBytes(MAGIC.length);
            // readNBytes returns fewer bytes at end of input, and a short array simply fails
            // Arrays.equals.
            if (!Arrays.equals(magic, MAGIC) || in.readInt() != FORMAT_VERSION) {
                throw new IOException("CORE_OVERPASS_INDEX_SCHEMA_MISMATCH");
            }
            int planVersion = in.readInt();
            if (planVersion != 1) {
                throw new IOException("CORE_OVERPASS_INDEX_PLAN_VERSION_MISMATCH");
            }
            CoreOverpassJunctionReceipt receipt = readReceipt(in);
            String planRoot = readRoot(in);
            // The total is capped at 1,048,576, each category is capped at the total, and the
            // three must add up to it exactly; the long cast keeps the sum from overflowing. A
            // total of 10 split as 4+3+3 passes, while 4+3+2 fails.
            int totalCells = boundedCount(in, 1048576,
                    "CORE_OVERPASS_INDEX_TOTAL_CELL_LIMIT");
            int regular = boundedCount(in, totalCells, "CORE_OVERPASS_INDEX_REGULAR_COUNT_LIMIT");
            int underdeck = boundedCount(in, totalCells, "CORE_OVERPASS_INDEX_UNDERDECK_COUNT_LIMIT");
            int headroom = boundedCount(in, totalCells, "CORE_OVERPASS_INDEX_HEADROOM_COUNT_LIMIT");
            if ((long) regular + underdeck + headroom != totalCells) {
                throw new IOException("CORE_OVERPASS_INDEX_TOTAL_CELL_MISMATCH");
            }
            // The embedded receipt must report success and the same four cell counts as the
            // header.
            if (receipt.outcome() != CoreOverpassJunctionFailure.NONE
                    || receipt.outputCellsPrepared() != totalCells
                    || receipt.coreBackedRegular() != regular
                    || receipt.coreBackedUnderdeck() != underdeck
                    || receipt.writeFreeHeadroom() != headroom) {
                throw new IOException("CORE_OVERPASS_INDEX_RECEIPT_MISMATCH");
            }

            // Up to 1024 dimension strings; each must compare strictly greater than the one before
            // it, which rejects both disorder and duplicates and matches the TreeSet order that
            // encode writes.
            int dimensionCount = boundedCount(in, 1024,
                    "CORE_OVERPASS_INDEX_DIMENSION_COUNT_LIMIT");
            List<String> dimensions = new ArrayList<>(dimensionCount);
            String previous = null;
            for (int i = 0; i < dimensionCount; i++) {
                String dimension = readDimension(in);
                if (previous != null && previous.compareTo(dimension) >= 0) {
                    throw new IOException("NON_CANONICAL_CORE_OVERPASS_INDEX_DIMENSIONS");
                }
                dimensions.add(dimension);
                previous = dimension;
            }

            // Up to 262,144 entries, and the count must equal the receipt's outputChunksPrepared.
            int entryCount = boundedCount(in, 262144,
                    "CORE_OVERPASS_INDEX_CHUNK_COUNT_LIMIT");
            if (receipt.outputChunksPrepared() != entryCount) {
                throw new IOException("CORE_OVERPASS_INDEX_RECEIPT_MISMATCH");
            }
            // The table is empty exactly when there are no entries, and it cannot hold more
            // dimensions than entries because each dimension must be referenced later; for
            // example, 3 entries with 4 dimensions fail here.
            if (entryCount == 0 && dimensionCount != 0 || entryCount != 0 && dimensionCount == 0
                    || dimensionCount > entryCount) {
                throw new IOException("CORE_OVERPASS_INDEX_DIMENSION_TABLE_MISMATCH");
            }
            // Each entry carries at least one cell, so more entries than total cells could never
            // be consistent.
            if (entryCount > totalCells) {
                throw new IOException("CORE_OVERPASS_INDEX_ENTRY_COUNT_MISMATCH");
            }
            // Entries plus the trailing 64-byte index root must still be present.
            long requiredEntryBytes = Math.addExact(
                    Math.multiplyExact((long) entryCount, ENCODED_ENTRY_BYTES),
                    64L);
            // A ByteArrayInputStream reports exactly how many bytes remain, so truncation is
            // caught before the loop allocates work; 2 entries need 2*92+64 = 248 remaining bytes.
            if (in.available() < requiredEntryBytes) {
                throw new EOFException("TRUNCATED_CORE_OVERPASS_INDEX_ENTRIES");
            }

            List<CoreOverpassJunctionPlanChunkIndexEntry> entries =
                    new ArrayList<>(entryCount);
            // One flag per table slot, set as entries refer to it and checked after the loop.
            boolean[] dimensionReferenced = new boolean[dimensionCount];
            long cellSum = 0;
            for (int i = 0; i < entryCount; i++) {
                // The offset must fall in [0, dimensionCount), so it always indexes the table
                // safely.
                int dimensionOffset = boundedIndex(in, dimensionCount,
                        "UNKNOWN_CORE_OVERPASS_INDEX_DIMENSION");
                dimensionReferenced[dimensionOffset] = true;
                int x = in.readInt();
                int z = in.readInt();
                String childRoot = readRoot(in);
                // Per-entry cell count from 1 to 262,144; the three category counts that follow
                // are each capped at it.
                int cellCount = positiveBoundedCount(in, 262144,
                        "CORE_OVERPASS_INDEX_CELL_COUNT_LIMIT");
                int entryRegular = boundedCount(in, cellCount,
                        "CORE_OVERPASS_INDEX_REGULAR_COUNT_LIMIT");
                int entryUnderdeck = boundedCount(in, cellCount,
                        "CORE_OVERPASS_INDEX_UNDERDECK_COUNT_LIMIT");
                int entryHeadroom = boundedCount(in, cellCount,
                        "CORE_OVERPASS_INDEX_HEADROOM_COUNT_LIMIT");
                // The running sum uses long and addExact and stops as soon as it passes the global
                // 1,048,576 cap.
                cellSum = Math.addExact(cellSum, cellCount);
                if (cellSum > 1048576L) {
                    throw new IOException("CORE_OVERPASS_INDEX_TOTAL_CELL_LIMIT");
                }
                entries.add(new CoreOverpassJunctionPlanChunkIndexEntry(
                        dimensions.get(dimensionOffset),
                        new ChunkKey(x, z),
                        childRoot,
                        cellCount,
                        entryRegular,
                        entryUnderdeck,
                        entryHeadroom));
            }
            // A dimension listed in the table but used by no entry is rejected, because encode
            // only ever writes dimensions that entries use.
            for (boolean referenced : dimensionReferenced) {
                if (!referenced) throw new IOException("UNUSED_CORE_OVERPASS_INDEX_DIMENSION");
            }
            String expectedRoot = readRoot(in);
            // read() returns -1 only at end of input, so any byte after the index root is
            // rejected.
            if (in.read() != -1) throw new IOException("TRAILING_CORE_OVERPASS_INDEX_BYTES");

            CoreOverpassJunctionPlanIndexData data;
            // Rebuilding the data object can throw ArithmeticException or
            // IllegalArgumentException; both are reported as IOException, keeping the message or
            // falling back to a generic code when it is null.
            try {
                data = new CoreOverpassJunctionPlanIndexData(
                        planVersion, receipt, planRoot, totalCells, regular, underdeck,
                        headroom, entries);
            } catch (ArithmeticException | IllegalArgumentException invalid) {
                throw new IOException(invalid.getMessage() == null
                        ? "INVALID_CORE_OVERPASS_INDEX" : invalid.getMessage(), invalid);
            }
            // Because && binds tighter than ||, the caller's root is compared only when one was
            // supplied, while the embedded root is always compared with the root the rebuilt data
            // reports.
            if (!data.rootSha256().equals(expectedRoot)
                    || expectedRootSha256 != null
                    && !data.rootSha256().equals(expectedRootSha256)) {
                throw new IOException("CORE_OVERPASS_INDEX_ROOT_MISMATCH");
            }
            // The header's plan root is checked against the caller's only when one was supplied.
            if (expectedPlanRootSha256 != null
                    && !data.planRootSha256().equals(expectedPlanRootSha256)) {
                throw new IOException("CORE_OVERPASS_INDEX_PLAN_ROOT_MISMATCH");
            }
            // Carries the hash of the raw input computed before parsing, which is the artifact
            // root the caller sees.
            DecodedCoreOverpassJunctionPlanIndex decoded =
                    new DecodedCoreOverpassJunctionPlanIndex(data, actualArtifactSha256);
            // Only the exact canonical byte form is accepted.
            if (!Arrays.equals(bytes, encode(decoded))) {
                throw new IOException("NON_CANONICAL_CORE_OVERPASS_INDEX_BYTES");
            }
            return decoded;
        } catch (EOFException eof) {
            throw new IOException("TRUNCATED_CORE_OVERPASS_INDEX", eof);
        } catch (ArithmeticException | IllegalArgumentException invalid) {
            throw new IOException(invalid.getMessage() == null
                    ? "INVALID_CORE_OVERPASS_INDEX" : invalid.getMessage(), invalid);
        }
    }

    /**
     * Receipt block layout: two header ints, two required roots, one optional root, twelve more
     * roots, 32 ints, a long, the outcome name, and the receipt root; readReceipt reads it in the
     * same order into 15 root slots and 32 int slots.
     */
    private static void writeReceipt(
            DataOutputStream out,
            CoreOverpassJunctionReceipt r)
            throws IOException {
        // readReceipt checks both header ints for the literal value 1.
        out.writeInt(1);
        out.writeInt(1);
        root(out, r.basePlanRootSha256());
        root(out, r.baseChunkIndexRootSha256());
        // An empty string encodes as a lone 0 flag byte.
        optionalRoot(out, r.baseReservationChunkIndexRootSha256());
        // The list order is the wire order and must match slots 3 to 14 in readReceipt and their
        // place in its constructor call.
        for (String value : List.of(r.junctionSetRootSha256(), r.junctionArtifactSha256(),
                r.verifiedTopologyRootSha256(), r.physicalPlanRootSha256(),
                r.physicalChunkIndexRootSha256(), r.physicalManifestSetRootSha256(),
                r.clearanceRootSha256(), r.clearanceReceiptRootSha256(),
                r.clearanceChunkIndexRootSha256(), r.sourceDescriptorRootSha256(),
                r.limitsRootSha256(), r.outputChunkIndexRootSha256())) {
            root(out, value);
        }
        // These 32 ints must stay in the order of values[0] to values[31] in readReceipt, where
        // each slot has its own cap.
        for (int value : new int[] {r.plansSubmitted(), r.junctionsSubmitted(),
                r.writesSubmitted(), r.sourceChunksSubmitted(), r.underdeckCellsSubmitted(),
                r.headroomCellsSubmitted(), r.plansExamined(), r.junctionsExamined(),
                r.writesExamined(), r.sourceChunksExamined(), r.sourceChunksPublished(),
                r.decisionsIssued(), r.decisionsAssembled(), r.overpassesExamined(),
                r.overpassWritesExamined(), r.nonOverpassWritesIgnored(),
                r.affectedCoreChunksExamined(), r.affectedCoreClaimsExamined(),
                r.affectedReservationsExamined(), r.affectedPhysicalChunksExamined(),
                r.affectedPhysicalClaimsExamined(), r.coreBackedRegular(),
                r.ordinaryLowerClearanceCoreBacked(), r.coreBackedUnderdeck(),
                r.writeFreeHeadroom(), r.roadSurfaceCellsBound(),
                r.pedestrianSurfaceCellsBound(), r.clearanceCellsBound(),
                r.markingCellsBound(), r.supportCellsBound(),
                r.outputChunksPrepared(), r.outputCellsPrepared()}) out.writeInt(value);
        // Written as 8 bytes; readReceipt accepts only 0 up to
        // CoreOverpassJunctionLimits.HARD_MAX_WORK_UNITS.
        out.writeLong(r.workUnits());
        writeEnumName(out, r.outcome());
        // The receipt's own root comes last and is compared on read with the root of the rebuilt
        // receipt.
        root(out, r.rootSha256());
    }

    private static CoreOverpassJunctionReceipt readReceipt(DataInputStream in)
            throws IOException {
        // If the first int is wrong, short-circuiting skips the second read, which is harmless
        // because the method throws either way.
        if (in.readInt() != 1
                || in.readInt() != 1) {
            throw new IOException("CORE_OVERPASS_INDEX_RECEIPT_SCHEMA_MISMATCH");
        }
        // 15 slots = 2 required roots, 1 optional root, and the 12 roots from the list in
        // writeReceipt.
        String[] rootValues = new String[15];
        rootValues[0] = readRoot(in);
        rootValues[1] = readRoot(in);
        rootValues[2] = readOptionalRoot(in);
        for (int i = 3; i < rootValues.length; i++) rootValues[i] = readRoot(in);
        // Slot i holds the i-th int that writeReceipt wrote, and each slot is read with its own
        // cap.
        int[] values = new int[32];
        values[0] = boundedCount(in, 4096,
                "CORE_OVERPASS_INDEX_PLAN_COUNT_LIMIT");
        values[1] = boundedCount(in, 16384,
                "CORE_OVERPASS_INDEX_JUNCTION_COUNT_LIMIT");
        values[2] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_WRITE_COUNT_LIMIT");
        values[3] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_SOURCE_CHUNK_COUNT_LIMIT");
        values[4] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_UNDERDECK_COUNT_LIMIT");
        values[5] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_HEADROOM_COUNT_LIMIT");
        values[6] = boundedCount(in, 4096,
                "CORE_OVERPASS_INDEX_PLAN_COUNT_LIMIT");
        values[7] = boundedCount(in, 16384,
                "CORE_OVERPASS_INDEX_JUNCTION_COUNT_LIMIT");
        values[8] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_WRITE_COUNT_LIMIT");
        values[9] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_SOURCE_CHUNK_COUNT_LIMIT");
        values[10] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_SOURCE_CHUNK_COUNT_LIMIT");
        values[11] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_DECISION_COUNT_LIMIT");
        values[12] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_DECISION_COUNT_LIMIT");
        values[13] = boundedCount(in, 16384,
                "CORE_OVERPASS_INDEX_OVERPASS_COUNT_LIMIT");
        values[14] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_WRITE_COUNT_LIMIT");
        values[15] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_WRITE_COUNT_LIMIT");
        values[16] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_CORE_CHUNK_COUNT_LIMIT");
        // Claim counts get a far larger cap of 32,000,000 than the other counters.
        values[17] = boundedCount(in, 32000000,
                "CORE_OVERPASS_INDEX_CORE_CLAIM_COUNT_LIMIT");
        values[18] = boundedCount(in, 2097152,
                "CORE_OVERPASS_INDEX_RESERVATION_COUNT_LIMIT");
        values[19] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_PHYSICAL_CHUNK_COUNT_LIMIT");
        values[20] = boundedCount(in, 32000000,
                "CORE_OVERPASS_INDEX_PHYSICAL_CLAIM_COUNT_LIMIT");
        values[21] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_REGULAR_COUNT_LIMIT");
        values[22] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_CLEARANCE_COUNT_LIMIT");
        values[23] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_UNDERDECK_COUNT_LIMIT");
        values[24] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_HEADROOM_COUNT_LIMIT");
        // Slots 25 to 29 hold the five bound-cell counts, written in writeReceipt's order, under
        // one shared cap.
        for (int i = 25; i < 30; i++) {
            values[i] = boundedCount(in, 1048576,
                    "CORE_OVERPASS_INDEX_ROLE_COUNT_LIMIT");
        }
        values[30] = boundedCount(in, 262144,
                "CORE_OVERPASS_INDEX_CHUNK_COUNT_LIMIT");
        values[31] = boundedCount(in, 1048576,
                "CORE_OVERPASS_INDEX_TOTAL_CELL_LIMIT");
        long workUnits = in.readLong();
        // Rejects negative values and anything above the hard work limit.
        if (workUnits < 0 || workUnits > CoreOverpassJunctionLimits.HARD_MAX_WORK_UNITS) {
            throw new IOException("CORE_OVERPASS_INDEX_WORK_LIMIT");
        }
        // The outcome is stored as its enum constant name, not as an ordinal.
        CoreOverpassJunctionFailure failure = readEnumName(in,
                CoreOverpassJunctionFailure.class,
                "UNKNOWN_CORE_OVERPASS_INDEX_OUTCOME");
        String expectedRoot = readRoot(in);
        // The constructor receives no root argument, so the root compared below comes from the
        // rebuilt receipt object rather than from the stream.
        CoreOverpassJunctionReceipt receipt = new CoreOverpassJunctionReceipt(rootValues[0], rootValues[1],
                rootValues[2], rootValues[3], rootValues[4], rootValues[5],
                rootValues[6], rootValues[7], rootValues[8], rootValues[9],
                rootValues[10], rootValues[11], rootValues[12], rootValues[13],
                rootValues[14], values[0], values[1], values[2],
                values[3], values[4], values[5], values[6], values[7], values[8],
                values[9], values[10], values[11], values[12], values[13],
                values[14], values[15], values[16], values[17], values[18],
                values[19], values[20], values[21], values[22], values[23],
                values[24], values[25], values[26], values[27], values[28],
                values[29], values[30], values[31], workUnits, failure);
        if (!receipt.rootSha256().equals(expectedRoot)) {
            throw new IOException("CORE_OVERPASS_INDEX_RECEIPT_ROOT_MISMATCH");
        }
        return receipt;
    }

    /**
     * Stored as a one-byte length followed by ASCII; the name must be 1 to 64 characters of
     * uppercase letters, digits and underscores, the same rule readEnumName applies.
     */
    private static void writeEnumName(DataOutputStream out, Enum<?> value) throws IOException {
        Objects.requireNonNull(value, "value");
        byte[] bytes = value.name().getBytes(StandardCharsets.US_ASCII);
        if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES
                || !value.name().matches("[A-Z][A-Z0-9_]*")
                || !value.name().equals(new String(bytes, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("INVALID_CORE_OVERPASS_INDEX_ENUM_NAME");
        }
        out.writeByte(bytes.length);
        out.write(bytes);
    }

    private static <E extends Enum<E>> E readEnumName(
            DataInputStream in,
            Class<E> type,
            String unknownMessage) throws IOException {
        // An unsigned byte gives 0 to 255, narrowed here to 1 to 64.
        int length = in.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException("CORE_OVERPASS_INDEX_ENUM_NAME_LENGTH_LIMIT");
        }
        // A short read means the input ended inside the name.
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) throw new EOFException("TRUNCATED_CORE_OVERPASS_INDEX_ENUM_NAME");
        String name = new String(bytes, StandardCharsets.US_ASCII);
        // Uses the writer's pattern and a byte round-trip, so only names the writer could produce
        // get through.
        if (!name.matches("[A-Z][A-Z0-9_]*")
                || !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("NON_CANONICAL_CORE_OVERPASS_INDEX_ENUM_NAME");
        }
        try {
            // Enum.valueOf throws IllegalArgumentException for a well-formed but unknown name, and
            // this becomes the caller's message.
            return Enum.valueOf(type, name);
        } catch (IllegalArgumentException unknown) {
            throw new IOException(unknownMessage, unknown);
        }
    }

    /**
     * Roots are written as their raw ASCII characters with no length prefix, and readRoot reads
     * back a fixed 64 bytes.
     */
    private static void root(DataOutputStream out, String value) throws IOException {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_CORE_OVERPASS_INDEX_ROOT");
        }
        out.write(value.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads a fixed 64-byte field and fails as truncated if fewer remain.
     */
    private static String readRoot(DataInputStream in) throws IOException {
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_CORE_OVERPASS_INDEX_ROOT");
        }
        String value = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(value)) {
            throw new IOException("CORRUPT_CORE_OVERPASS_INDEX_ROOT");
        }
        return value;
    }

    /**
     * Null is rejected, and an empty string means absent and writes only a 0 byte; otherwise a 1
     * byte and a full root follow, 65 bytes in all.
     */
    private static void optionalRoot(DataOutputStream out, String value) throws IOException {
        if (value == null) throw new IllegalArgumentException("INVALID_CORE_OVERPASS_INDEX_OPTIONAL_ROOT");
        out.writeByte(value.isEmpty() ? 0 : 1);
        if (!value.isEmpty()) root(out, value);
    }

    private static String readOptionalRoot(DataInputStream in) throws IOException {
        // Only flags 0 and 1 are accepted; absent returns an empty string, so the re-encode writes
        // 0 again.
        int present = in.readUnsignedByte();
        if (present == 0) return "";
        if (present == 1) return readRoot(in);
        throw new IOException("NON_CANONICAL_CORE_OVERPASS_INDEX_OPTIONAL_ROOT");
    }

    /**
     * Validated by the entry type before writing, then stored as a 4-byte length followed by ASCII
     * bytes.
     */
    private static void dimension(DataOutputStream out, String value) throws IOException {
        CoreOverpassJunctionPlanChunkIndexEntry.requireDimension(value);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readDimension(DataInputStream in) throws IOException {
        // The length is checked to be between 3 and 256 before any bytes are read for the string.
        int length = in.readInt();
        if (length < 3 || length > 256) {
            throw new IOException("CORE_OVERPASS_INDEX_DIMENSION_LENGTH_LIMIT");
        }
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) throw new EOFException("TRUNCATED_CORE_OVERPASS_INDEX_DIMENSION");
        String value = new String(bytes, StandardCharsets.US_ASCII);
        try {
            CoreOverpassJunctionPlanChunkIndexEntry.requireDimension(value);
        } catch (IllegalArgumentException invalid) {
            throw new IOException("INVALID_CORE_OVERPASS_INDEX_DIMENSION", invalid);
        }
        // Bytes above 0x7F decode to a replacement character and re-encode differently, so they
        // fail here unless requireDimension has already rejected the string.
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("NON_CANONICAL_CORE_OVERPASS_INDEX_DIMENSION");
        }
        return value;
    }

    /**
     * Accepts the inclusive range 0 to maximum; a maximum of 0 allows only 0.
     */
    private static int boundedCount(DataInputStream in, int maximum, String message)
            throws IOException {
        int value = in.readInt();
        if (value < 0 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Like boundedCount, but 0 is rejected as well.
     */
    private static int positiveBoundedCount(DataInputStream in, int maximum, String message)
            throws IOException {
        int value = in.readInt();
        if (value < 1 || value > maximum) throw new IOException(message);
        return value;
    }

    /**
     * Accepts 0 to size-1, so a size of 0 rejects every value.
     */
    private static int boundedIndex(DataInputStream in, int size, String message)
            throws IOException {
        int value = in.readInt();
        if (value < 0 || value >= size) throw new IOException(message);
        return value;
    }

    /**
     * Fails as IllegalArgumentException with the label, and runs before any decoding starts.
     */
    private static void requireExpectedRoot(String value, String label) {
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }
}

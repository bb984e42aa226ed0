/*
 * Converts a physical-plan summary index to and from a fixed binary layout and accepts only byte
 * arrays that are the single canonical encoding of their contents. Encoding writes a marker, a
 * format version, the plan format version, the route revision, ten plan roots, the receipt, a
 * sorted dimension table with chunk entries that refer to it by index, an optional list of portal
 * forefields, and the index root. Decoding reads the same sequence through paired read helpers and
 * bounds every count before allocating. It then rebuilds the data record, checks its roots against
 * the stored and optional expected values, and finally re-encodes the result and requires byte
 * equality. Each write helper and its matching read helper must keep the same field order.
 */
package com.ixnovik.roadnetwork.structure.physical;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.model.RoadPosition;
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

/** Canonical bounded codec for compact physical-plan summary indexes. */
public final class PhysicalStructurePlanIndexCodec {
    /**
     * Eight ASCII bytes that open every artifact; decoding compares them before reading any other
     * field.
     */
    private static final byte[] MAGIC = "DTCPSI01".getBytes(StandardCharsets.US_ASCII);
    /** Current persisted summary schema carrying portal-forefield postconditions. */
    public static final int FORMAT_VERSION = 2;
    /**
     * Header version written when the plan format is not 4; such artifacts carry no forefield
     * section, and decode accepts this version only with plan format 3.
     */
    private static final int LEGACY_FORMAT_VERSION = 1;
    /** Maximum compact index artifact size (32 MiB). */
    public static final int MAX_BYTES = 32 * 1024 * 1024;
    /**
     * Upper bound on the one-byte length prefix of an enum name; without it the unsigned byte
     * could reach 255.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;
    /**
     * Byte limit for a UTF-8 route id; the character count is separately capped at 256.
     */
    private static final int MAX_ROUTE_ID_BYTES = 1024;
    /**
     * Inclusive limit on the forefield list, checked on both encode and decode; when the section
     * is present the list must also be non-empty.
     */
    private static final int MAX_FOREFIELDS = 32_768;
    /**
     * Inclusive limit on rows per forefield; each forefield must also have at least one row.
     */
    private static final int MAX_FOREFIELD_ROWS = 4_096;
    private PhysicalStructurePlanIndexCodec() { }

    /**
     * Both public encode overloads unwrap the same data record, so an index and its decoded form
     * produce identical bytes.
     */
    public static byte[] encode(PhysicalStructurePlanIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    public static byte[] encode(DecodedPhysicalStructurePlanIndex index) {
        return encode(Objects.requireNonNull(index, "index").data());
    }

    /**
     * Hash of the whole encoded array, including the trailing index root; decode stores it in the
     * result and compares it with an expected artifact root when one is given.
     */
    public static String artifactSha256(byte[] encoded) {
        return CanonicalSha256.bytes(Objects.requireNonNull(encoded, "encoded"));
    }

    /**
     * Checks only internal consistency: marker, bounds, ordering, the stored index root and
     * canonical re-encoding, with no caller-supplied roots.
     */
    public static DecodedPhysicalStructurePlanIndex decode(byte[] encoded) throws IOException {
        return decodeInternal(encoded, null, null, null);
    }

    public static DecodedPhysicalStructurePlanIndex decode(
            byte[] encoded,
            String expectedArtifactRootSha256,
            String expectedIndexRootSha256,
            String expectedPlanRootSha256) throws IOException {
        // All three expected roots are validated before any parsing, and a malformed one raises
        // IllegalArgumentException rather than IOException, so caller mistakes are reported apart
        // from bad artifact bytes.
        requireExpectedRoot(expectedArtifactRootSha256, "artifact");
        requireExpectedRoot(expectedIndexRootSha256, "index");
        requireExpectedRoot(expectedPlanRootSha256, "plan");
        return decodeInternal(encoded, expectedArtifactRootSha256, expectedIndexRootSha256,
                expectedPlanRootSha256);
    }

    /**
     * Writes fields in the order decodeInternal reads them; a validation failure in any helper
     * escapes as IllegalArgumentException.
     */
    private static byte[] encode(PhysicalStructurePlanIndexData data) {
        try {
            var output = new ByteArrayOutputStream();
            var stream = new DataOutputStream(output);
            stream.write(MAGIC);
            // Plan format 4 carries portal forefields and uses the current index schema.
            boolean forefields = data.planFormatVersion() == 4;
            // Decode accepts header 2 only with plan format 4 and header 1 only with plan format
            // 3.
            stream.writeInt(forefields ? FORMAT_VERSION : LEGACY_FORMAT_VERSION);
            stream.writeInt(data.planFormatVersion());
            stream.writeLong(data.routeRevision());
            // Ten roots in planRoots order, each as 64 ASCII bytes with no length prefix.
            for (String root : planRoots(data)) root(stream, root);
            writeReceipt(stream, data.receipt());
            stream.writeInt(data.totalClaims());
            // The TreeSet removes duplicate dimension names and sorts them, giving the strictly
            // increasing table the decoder demands. Example: entries in b:y, a:x, b:y yield the
            // table [a:x, b:y] and the indices 1, 0, 1.
            List<String> dimensions = data.entries().stream()
                    .map(PhysicalStructurePlanChunkIndexEntry::dimension)
                    .collect(Collectors.collectingAndThen(Collectors.toCollection(TreeSet::new),
                            List::copyOf));
            stream.writeInt(dimensions.size());
            for (String dimension : dimensions) dimension(stream, dimension);
            Map<String, Integer> dimensionIds = new HashMap<>();
            for (int i = 0; i < dimensions.size(); i++) dimensionIds.put(dimensions.get(i), i);
            stream.writeInt(data.entries().size());
            for (PhysicalStructurePlanChunkIndexEntry entry : data.entries()) {
                // Entries keep their own order; only the dimension is replaced by its table index,
                // which always exists because the table was built from these same entries.
                stream.writeInt(dimensionIds.get(entry.dimension()));
                stream.writeInt(entry.chunk().x());
                stream.writeInt(entry.chunk().z());
                root(stream, entry.physicalChunkRootSha256());
                stream.writeInt(entry.claimCount());
            }
            if (forefields) {
                // A current-format artifact must carry at least one forefield, matching
                // positiveBoundedCount on decode.
                if (data.portalForefields().isEmpty()
                        || data.portalForefields().size() > MAX_FOREFIELDS)
                    throw new IllegalArgumentException(
                            "PHYSICAL_INDEX_FOREFIELD_COUNT_LIMIT");
                stream.writeInt(data.portalForefields().size());
                for (TunnelPortalForefield field : data.portalForefields())
                    writeForefield(stream, field);
            }
            // The index root goes last so decode can compare it with the root the rebuilt data
            // reports.
            root(stream, data.rootSha256());
            stream.flush();
            var encoded = output.toByteArray();
            // Size is checked on the finished bytes, so an oversized index fails only after being
            // fully written in memory.
            if (encoded.length > MAX_BYTES)
                throw new IllegalArgumentException("PHYSICAL_INDEX_ARTIFACT_SIZE_LIMIT");
            return encoded;
        } catch (IOException exception) {
            // Writing to a ByteArrayOutputStream does not raise IOException, so this path is
            // treated as impossible.
            throw new AssertionError(exception);
        }
    }

    private static DecodedPhysicalStructurePlanIndex decodeInternal(
            byte[] encoded,
            String expectedArtifactRootSha256,
            String expectedIndexRootSha256,
            String expectedPlanRootSha256) throws IOException {
        // Rejects anything shorter than the marker plus the format int (12 bytes) or longer than
        // MAX_BYTES before hashing, so an oversized array is never hashed.
        if (encoded == null || encoded.length < MAGIC.length + Integer.BYTES
                || encoded.length > MAX_BYTES)
            throw new IOException("PHYSICAL_INDEX_ARTIFACT_SIZE_LIMIT");
        // The artifact hash covers the raw bytes and is checked before parsing, so a mismatched
        // artifact fails without any field being read.
        var artifactRoot = artifactSha256(encoded);
        if (expectedArtifactRootSha256 != null && !expectedArtifactRootSha256.equals(artifactRoot))
            throw new IOException("PHYSICAL_INDEX_ARTIFACT_ROOT_MISMATCH");
        try (var input = new DataInputStream(new ByteArrayInputStream(encoded))) {
            // readNBytes returns fewer bytes at end of stream, which simply fails this comparison.
            if (!Arrays.equals(input.readNBytes(MAGIC.length), MAGIC))
                throw new IOException("PHYSICAL_INDEX_SCHEMA_MISMATCH");
            int formatVersion = input.readInt();
            if (formatVersion != LEGACY_FORMAT_VERSION && formatVersion != FORMAT_VERSION)
                throw new IOException("PHYSICAL_INDEX_SCHEMA_MISMATCH");
            int structureVersion = input.readInt();
            // Only two header pairs are legal: format 1 with plan format 3, and format 2 with plan
            // format 4. Because && binds tighter than ||, each pair of lines forms one rule.
            if (formatVersion == LEGACY_FORMAT_VERSION
                    && structureVersion != 3
                    || formatVersion == FORMAT_VERSION
                    && structureVersion != 4)
                throw new IOException("PHYSICAL_INDEX_SCHEMA_MISMATCH");
            long routeRevision = input.readLong();
            // Local variable order follows planRoots; swapping two reads would attach roots to the
            // wrong fields without any error.
            String graph = readRoot(input), engineering = readRoot(input);
            String geometry = readRoot(input), manifest = readRoot(input);
            String surface = readRoot(input), height = readRoot(input);
            String policy = readRoot(input), limits = readRoot(input);
            String chunkIndex = readRoot(input), plan = readRoot(input);
            var receipt = readReceipt(input);
            // Limits are inclusive: up to 67,108,864 total claims and 1,024 dimensions.
            int totalClaims = boundedCount(input, 64 * 1024 * 1024,
                    "PHYSICAL_INDEX_TOTAL_CLAIM_LIMIT");
            int dimensionCount = boundedCount(input, 1024,
                    "PHYSICAL_INDEX_DIMENSION_COUNT_LIMIT");
            var dimensions = new ArrayList<String>(dimensionCount);
            String previous = null;
            for (int i = 0; i < dimensionCount; i++) {
                String value = readDimension(input);
                // compareTo >= 0 rejects both out-of-order and repeated names, matching the
                // TreeSet order the encoder uses.
                if (previous != null && previous.compareTo(value) >= 0)
                    throw new IOException("NON_CANONICAL_PHYSICAL_INDEX_DIMENSIONS");
                dimensions.add(value);
                previous = value;
            }
            // Counts are bounded before the list is sized, so a corrupt count cannot trigger a
            // huge preallocation.
            int entryCount = boundedCount(input, 262_144,
                    "PHYSICAL_INDEX_CHUNK_COUNT_LIMIT");
            var entries = new ArrayList<PhysicalStructurePlanChunkIndexEntry>(entryCount);
            var dimensionUsed = new boolean[dimensionCount];
            for (int i = 0; i < entryCount; i++) {
                int dimensionIndex = boundedIndex(input, dimensionCount,
                        "UNKNOWN_PHYSICAL_INDEX_DIMENSION");
                dimensionUsed[dimensionIndex] = true;
                // Java evaluates arguments left to right, so x, z, the chunk root and the claim
                // count are read in stream order. Each claim count must be 1 to 262,144.
                entries.add(new PhysicalStructurePlanChunkIndexEntry(
                        dimensions.get(dimensionIndex), new ChunkKey(input.readInt(),
                                input.readInt()), readRoot(input), positiveBoundedCount(input,
                                        262_144, "PHYSICAL_INDEX_CLAIM_COUNT_LIMIT")));
            }
            // The dimension table must be empty exactly when there are no entries.
            if (entryCount == 0 && dimensionCount != 0
                    || entryCount != 0 && dimensionCount == 0)
                throw new IOException("PHYSICAL_INDEX_DIMENSION_TABLE_MISMATCH");
            // Every listed dimension must be referenced, so the table cannot carry names the
            // encoder would have dropped.
            for (boolean used : dimensionUsed)
                if (!used) throw new IOException("UNUSED_PHYSICAL_INDEX_DIMENSION");
            List<TunnelPortalForefield> forefields = List.of();
            // Legacy artifacts have no forefield section and decode with an empty list.
            if (formatVersion == FORMAT_VERSION) {
                int count = positiveBoundedCount(input, MAX_FOREFIELDS,
                        "PHYSICAL_INDEX_FOREFIELD_COUNT_LIMIT");
                var bounded = new ArrayList<TunnelPortalForefield>(count);
                for (int i = 0; i < count; i++) bounded.add(readForefield(input));
                forefields = List.copyOf(bounded);
            }
            String indexRoot = readRoot(input);
            // read() returns -1 only at end of stream, so any byte after the index root is
            // rejected.
            if (input.read() != -1) throw new IOException("TRAILING_PHYSICAL_INDEX_BYTES");
            PhysicalStructurePlanIndexData data;
            // Exceptions thrown while building the data record become IOException, keeping the
            // original message when there is one.
            try {
                data = new PhysicalStructurePlanIndexData(structureVersion, routeRevision,
                        graph, engineering, geometry, manifest, surface, height, policy, limits,
                        chunkIndex, plan, receipt, totalClaims, entries, forefields);
            } catch (ArithmeticException | IllegalArgumentException exception) {
                throw new IOException(exception.getMessage() == null
                        ? "INVALID_PHYSICAL_INDEX" : exception.getMessage(), exception);
            }
            // The root reported by the rebuilt data must equal the stored index root and, when
            // given, the expected one.
            if (!data.rootSha256().equals(indexRoot)
                    || expectedIndexRootSha256 != null
                            && !data.rootSha256().equals(expectedIndexRootSha256))
                throw new IOException("PHYSICAL_INDEX_ROOT_MISMATCH");
            if (expectedPlanRootSha256 != null
                    && !data.planRootSha256().equals(expectedPlanRootSha256))
                throw new IOException("PHYSICAL_INDEX_PLAN_ROOT_MISMATCH");
            var decoded = new DecodedPhysicalStructurePlanIndex(data, artifactRoot);
            // Re-encoding and comparing bytes catches any input the reader accepted that encode
            // would write differently, so each decoded index has exactly one byte form. An
            // IllegalArgumentException from encode here is converted by the catch below.
            if (!Arrays.equals(encoded, encode(decoded)))
                throw new IOException("NON_CANONICAL_PHYSICAL_INDEX_BYTES");
            return decoded;
        } catch (EOFException exception) {
            throw new IOException("TRUNCATED_PHYSICAL_INDEX", exception);
        } catch (IllegalArgumentException exception) {
            throw new IOException(exception.getMessage() == null
                    ? "INVALID_PHYSICAL_INDEX" : exception.getMessage(), exception);
        }
    }

    /**
     * This order is the wire order for the ten plan roots and must match the reads in
     * decodeInternal.
     */
    private static List<String> planRoots(PhysicalStructurePlanIndexData data) {
        return List.of(data.graphRootSha256(), data.engineeringRootSha256(),
                data.geometryBindingRootSha256(), data.manifestSetRootSha256(),
                data.routeSurfaceRootSha256(), data.routeHeightProfileRootSha256(),
                data.geometryPolicyRootSha256(), data.limitsRootSha256(),
                data.chunkIndexRootSha256(), data.planRootSha256());
    }

    /**
     * Field order must match the constructor arguments in readReceipt: two ints, a long, thirteen
     * ints, a long, two ints, the outcome name and seven roots.
     */
    private static void writeReceipt(DataOutputStream stream, PhysicalStructureReceipt receipt)
            throws IOException {
        stream.writeInt(receipt.budgetVersion());
        stream.writeInt(receipt.geometryVersion());
        stream.writeLong(receipt.routeRevision());
        for (int value : List.of(receipt.routesSubmitted(), receipt.manifestsSubmitted(),
                receipt.bindingsSubmitted(), receipt.routesExamined(), receipt.manifestsExamined(),
                receipt.bindingsExamined(), receipt.structuresCompiled(),
                receipt.bridgesCompiled(), receipt.tunnelsCompiled(), receipt.stationsCompiled(),
                receipt.pierGroupsCompiled(), receipt.portalRingsCompiled(),
                receipt.lightsCompiled())) stream.writeInt(value);
        stream.writeLong(receipt.writeAttempts());
        stream.writeInt(receipt.uniqueWrites());
        stream.writeInt(receipt.chunksCompiled());
        writeEnumName(stream, receipt.outcome());
        for (String root : List.of(receipt.engineeringRootSha256(),
                receipt.geometryBindingRootSha256(), receipt.manifestSetRootSha256(),
                receipt.routeSurfaceRootSha256(), receipt.geometryPolicyRootSha256(),
                receipt.limitsRootSha256(), receipt.receiptRootSha256())) root(stream, root);
    }

    /**
     * Relies on left-to-right argument evaluation to read fields in wire order; the outcome must
     * name a PhysicalStructureFailure constant.
     */
    private static PhysicalStructureReceipt readReceipt(DataInputStream input) throws IOException {
        return new PhysicalStructureReceipt(input.readInt(), input.readInt(), input.readLong(),
                input.readInt(), input.readInt(), input.readInt(), input.readInt(),
                input.readInt(), input.readInt(), input.readInt(), input.readInt(),
                input.readInt(), input.readInt(), input.readInt(), input.readInt(),
                input.readInt(), input.readLong(), input.readInt(), input.readInt(),
                readEnumName(input, PhysicalStructureFailure.class,
                        "UNKNOWN_PHYSICAL_INDEX_OUTCOME"), readRoot(input), readRoot(input),
                readRoot(input), readRoot(input), readRoot(input), readRoot(input),
                readRoot(input));
    }

    /**
     * Field order here must match readForefield, including the conditional earthwork root in each
     * row.
     */
    private static void writeForefield(DataOutputStream stream, TunnelPortalForefield field)
            throws IOException {
        routeId(stream, field.routeId());
        root(stream, field.manifestRootSha256());
        stream.writeLong(field.routeRevision());
        stream.writeInt(field.portalStation());
        position(stream, field.portal());
        stream.writeInt(field.outwardX());
        stream.writeInt(field.outwardZ());
        if (field.rows().isEmpty() || field.rows().size() > MAX_FOREFIELD_ROWS)
            throw new IllegalArgumentException(
                    "PHYSICAL_INDEX_FOREFIELD_ROW_COUNT_LIMIT");
        stream.writeInt(field.rows().size());
        for (var row : field.rows()) {
            position(stream, row.center());
            stream.writeInt(row.topHalfY());
            writeEnumName(stream, row.form());
            root(stream, row.profileRootSha256());
            // ORDINARY_STAGED rows omit the earthwork root; the reader supplies an empty string
            // for them instead.
            if (row.form() != TunnelPortalForefield.Form.ORDINARY_STAGED)
                root(stream, row.earthworkRootSha256());
        }
        position(stream, field.outerHandoff());
        stream.writeInt(field.outerTopHalfY());
        root(stream, field.routeSurfaceRootSha256());
        root(stream, field.rootSha256());
    }

    /**
     * Reads in writeForefield order; the two roots passed last are read left to right, the route
     * surface root first, then the forefield root.
     */
    private static TunnelPortalForefield readForefield(DataInputStream input) throws IOException {
        String routeId = readRouteId(input);
        String manifest = readRoot(input);
        long revision = input.readLong();
        int station = input.readInt();
        RoadPosition portal = readPosition(input);
        int outwardX = input.readInt(), outwardZ = input.readInt();
        int rows = positiveBoundedCount(input, MAX_FOREFIELD_ROWS,
                "PHYSICAL_INDEX_FOREFIELD_ROW_COUNT_LIMIT");
        var fixtures = new ArrayList<TunnelPortalForefield.Row>(rows);
        for (int i = 0; i < rows; i++) {
            RoadPosition center = readPosition(input);
            int topHalfY = input.readInt();
            var form = readEnumName(input, TunnelPortalForefield.Form.class,
                    "UNKNOWN_PHYSICAL_INDEX_FOREFIELD_FORM");
            String profile = readRoot(input);
            // No bytes are read for ORDINARY_STAGED rows, which keeps the layout in step with
            // writeForefield.
            String earthwork = form == TunnelPortalForefield.Form.ORDINARY_STAGED ? ""
                    : readRoot(input);
            fixtures.add(new TunnelPortalForefield.Row(center, topHalfY, form,
                    profile, earthwork));
        }
        RoadPosition outerHandoff = readPosition(input);
        int outerTopHalfY = input.readInt();
        return new TunnelPortalForefield(routeId, manifest, revision, station, portal,
                outwardX, outwardZ, fixtures, outerHandoff, outerTopHalfY, readRoot(input),
                readRoot(input));
    }

    /**
     * A position is its dimension string followed by x, y and z as signed ints.
     */
    private static void position(DataOutputStream stream, RoadPosition position)
            throws IOException {
        dimension(stream, position.dimension());
        stream.writeInt(position.x());
        stream.writeInt(position.y());
        stream.writeInt(position.z());
    }

    private static RoadPosition readPosition(DataInputStream input) throws IOException {
        return new RoadPosition(readDimension(input), input.readInt(), input.readInt(),
                input.readInt());
    }

    /**
     * Length-prefixed UTF-8. Encoding and then decoding must return the same string, which rejects
     * values such as unpaired surrogates that UTF-8 cannot represent.
     */
    private static void routeId(DataOutputStream stream, String value) throws IOException {
        var bytes = value.getBytes(StandardCharsets.UTF_8);
        if (value.isBlank() || value.length() > 256
                || bytes.length < 1 || bytes.length > MAX_ROUTE_ID_BYTES
                || !value.equals(new String(bytes, StandardCharsets.UTF_8)))
            throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_ROUTE_ID");
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    private static String readRouteId(DataInputStream input) throws IOException {
        int length = input.readInt();
        if (length < 1 || length > MAX_ROUTE_ID_BYTES)
            throw new IOException("PHYSICAL_INDEX_ROUTE_ID_LENGTH_LIMIT");
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length)
            throw new EOFException("TRUNCATED_PHYSICAL_INDEX_ROUTE_ID");
        String value = new String(bytes, StandardCharsets.UTF_8);
        // Decoding replaces malformed UTF-8 with U+FFFD, so re-encoding differs and the id is
        // rejected; for example, a lone 0xFF byte decodes to one character that re-encodes as
        // three bytes.
        if (value.isBlank() || value.length() > 256
                || !Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8)))
            throw new IOException("NON_CANONICAL_PHYSICAL_INDEX_ROUTE_ID");
        return value;
    }

    /**
     * A name is one unsigned length byte followed by ASCII bytes; the 64-byte limit keeps the
     * length within that byte.
     */
    private static void writeEnumName(DataOutputStream stream, Enum<?> value) throws IOException {
        byte[] bytes = Objects.requireNonNull(value, "value").name()
                .getBytes(StandardCharsets.US_ASCII);
        if (bytes.length < 1 || bytes.length > MAX_ENUM_NAME_BYTES
                || !value.name().matches("[A-Z][A-Z0-9_]*")
                || !value.name().equals(new String(bytes, StandardCharsets.US_ASCII)))
            throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_ENUM_NAME");
        stream.writeByte(bytes.length);
        stream.write(bytes);
    }

    private static <E extends Enum<E>> E readEnumName(
            DataInputStream input, Class<E> enumeration, String unknownCode) throws IOException {
        // Read as unsigned, so the length is 0 to 255 before the 1 to 64 check.
        int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES)
            throw new IOException("PHYSICAL_INDEX_ENUM_NAME_LENGTH_LIMIT");
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length)
            throw new EOFException("TRUNCATED_PHYSICAL_INDEX_ENUM_NAME");
        String name = new String(bytes, StandardCharsets.US_ASCII);
        if (!name.matches("[A-Z][A-Z0-9_]*")
                || !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII)))
            throw new IOException("NON_CANONICAL_PHYSICAL_INDEX_ENUM_NAME");
        try {
            // Enum.valueOf throws IllegalArgumentException for a name with no matching constant,
            // and that is reported with the caller's code.
            return Enum.valueOf(enumeration, name);
        } catch (IllegalArgumentException exception) {
            throw new IOException(unknownCode, exception);
        }
    }

    /**
     * Roots are written as raw ASCII with no length prefix, so readRoot depends on the fixed
     * 64-byte width.
     */
    private static void root(DataOutputStream stream, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root))
            throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_ROOT");
        stream.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream input) throws IOException {
        // readNBytes stops early at end of stream; the short read is reported as EOFException so
        // the caller labels it as truncated.
        var bytes = input.readNBytes(64);
        if (bytes.length != 64)
            throw new EOFException("TRUNCATED_PHYSICAL_INDEX_ROOT");
        var root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) throw new IOException("CORRUPT_PHYSICAL_INDEX_ROOT");
        return root;
    }

    /**
     * An int length prefix followed by ASCII bytes; requireDimension runs first, so invalid names
     * never reach the stream.
     */
    private static void dimension(DataOutputStream stream, String value) throws IOException {
        requireDimension(value);
        byte[] bytes = value.getBytes(StandardCharsets.US_ASCII);
        stream.writeInt(bytes.length);
        stream.write(bytes);
    }

    private static String readDimension(DataInputStream input) throws IOException {
        int length = input.readInt();
        // The minimum of 3 follows from the pattern: at least one character, a colon and one more,
        // as in a:b.
        if (length < 3 || length > 256)
            throw new IOException("PHYSICAL_INDEX_DIMENSION_LENGTH_LIMIT");
        byte[] bytes = input.readNBytes(length);
        if (bytes.length != length)
            throw new EOFException("TRUNCATED_PHYSICAL_INDEX_DIMENSION");
        String value = new String(bytes, StandardCharsets.US_ASCII);
        try {
            requireDimension(value);
        } catch (IllegalArgumentException exception) {
            throw new IOException("INVALID_PHYSICAL_INDEX_DIMENSION", exception);
        }
        if (!Arrays.equals(bytes, value.getBytes(StandardCharsets.US_ASCII)))
            throw new IOException("NON_CANONICAL_PHYSICAL_INDEX_DIMENSION");
        return value;
    }

    /**
     * Inclusive range 0 to maximum; readInt is signed, so bytes FF FF FF FF read as -1 and are
     * rejected instead of becoming a large count.
     */
    private static int boundedCount(DataInputStream input, int maximum, String code)
            throws IOException {
        int value = input.readInt();
        if (value < 0 || value > maximum) throw new IOException(code);
        return value;
    }

    /**
     * Same as boundedCount except that zero is also rejected.
     */
    private static int positiveBoundedCount(DataInputStream input, int maximum, String code)
            throws IOException {
        int value = input.readInt();
        if (value < 1 || value > maximum) throw new IOException(code);
        return value;
    }

    /**
     * Exclusive upper bound for indexes into a table of size bound; with an empty table every
     * index fails.
     */
    private static int boundedIndex(DataInputStream input, int bound, String code)
            throws IOException {
        int value = input.readInt();
        if (value < 0 || value >= bound) throw new IOException(code);
        return value;
    }

    /**
     * Requires a lowercase namespace, exactly one colon, then a lowercase path that may also
     * contain slashes, with a total length of at most 256 characters.
     */
    private static void requireDimension(String value) {
        if (value == null || value.length() > 256
                || !value.matches("[a-z0-9_.-]+:[a-z0-9_./-]+"))
            throw new IllegalArgumentException("INVALID_PHYSICAL_INDEX_DIMENSION");
    }

    /**
     * Used only for caller-supplied expectations, so failures are IllegalArgumentException naming
     * artifact, index or plan.
     */
    private static void requireExpectedRoot(String value, String code) {
        if (!CanonicalSha256.isSha256(value))
            throw new IllegalArgumentException("invalid expected " + code + " root");
    }
}

/*
 * Turns road-function plan data into a versioned binary artifact and reads it back under strict
 * checks. Encoding writes, in a fixed order, the magic and format version, the route revision, the
 * header roots, the edge and destination counts, the planning receipt, each assignment, and the
 * plan root, all through a size-capped buffer. Decoding first checks the artifact's size and hash,
 * then the header against any pinned values. It then rebuilds the receipt and each assignment and
 * checks their stored roots, rejects trailing bytes, builds the plan data, and re-encodes it. The
 * input is accepted only if the re-encoded bytes match it byte for byte. Caller-supplied limits
 * cap sizes, counts and an estimated work figure on both paths.
 */
package com.ixnovik.roadnetwork.routing;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.profile.VehicleAccess;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Canonical codec for Road Function Plan artifacts.
 *
 * <p>It uses a small versioned binary format with fixed field order and strict decoding; decoded
 * bytes must re-encode to exactly the same bytes.</p>
 */
public final class RoadFunctionPlanCodec {
    /**
     * Leading marker for format version 1 layouts; it must appear together with the integer
     * version 1.
     */
    private static final byte[] MAGIC_V1 =
        "DTCRFP01".getBytes(StandardCharsets.US_ASCII);

    /**
     * Leading marker for format version 2 layouts, which add topology roots; it has the same
     * 8-byte length as the v1 marker, so the decoder reads one fixed-width prefix for both.
     */
    private static final byte[] MAGIC_V2 =
        "DTCRFP02".getBytes(StandardCharsets.US_ASCII);

    /**
     * Enum names are length-prefixed by a single byte, so this cap keeps every prefix within one
     * byte and matches the check on read.
     */
    private static final int MAX_ENUM_NAME_BYTES = 64;

    /**
     * Holds only static methods and is never instantiated.
     */
    private RoadFunctionPlanCodec() {
    }

    /**
     * Encodes a checksum-bound plan into canonical bytes using the default limits.
     *
     * @param plan checksum-bound road-function plan
     * @return canonical artifact bytes
     */
    public static byte[] encode(final RoadFunctionPlan plan) {
        // Uses the default limits, so a plan larger than those limits fails here with an
        // IllegalArgumentException instead of producing bytes.
        return encode(Objects.requireNonNull(plan, "plan").data(), RoadFunctionPlanCodecLimits.defaults());
    }

    /**
     * Encodes a decoded plan without re-reading the source bytes.
     *
     * @param plan decoded plan; its retained source-byte root is not serialized
     * @return fresh canonical artifact bytes for the logical plan
     */
    public static byte[] encode(final DecodedRoadFunctionPlan plan) {
        return encode(Objects.requireNonNull(plan, "plan").data(), RoadFunctionPlanCodecLimits.defaults());
    }

    /**
     * Returns the SHA-256 root of the complete encoded artifact bytes.
     *
     * <p>This is an artifact-file root, not the same thing as {@link RoadFunctionPlan#rootSha256()}.
     * The artifact root also covers the binary envelope.</p>
     *
     * @param encodedPlan complete canonical artifact bytes
     * @return SHA-256 root of the artifact bytes
     */
    public static String artifactSha256(final byte[] encodedPlan) {
        // Hashes the whole byte array, envelope included, so any change to header, receipt,
        // assignments or trailing root changes this value.
        return CanonicalSha256.bytes(Objects.requireNonNull(encodedPlan, "encoded"));
    }

    /**
     * Decodes v1 artifacts without expected-root pins.
     *
     * @param encodedPlan artifact bytes
     * @return decoded plan with artifact and plan roots
     * @throws IOException if the artifact is not canonical
     */
    public static DecodedRoadFunctionPlan decode(final byte[] encodedPlan) throws IOException {
        // No roots are pinned, but the expected format version is fixed at 1, so a v2 artifact
        // passed here fails with the schema mismatch error.
        return decodeInternal(
            encodedPlan,
            null,
            null,
            null,
            null,
            null,
            null,
            1,
            RoadFunctionPlanCodecLimits.defaults());
    }

    /**
     * Decodes v1 bytes only when the full artifact root, semantic plan root, graph root,
     * engineering root, and route revision match the expected values.
     */
    public static DecodedRoadFunctionPlan decode(
        final byte[] encodedPlan,
        final String expectedArtifactSha256,
        final String expectedPlanRootSha256,
        final String expectedGraphRootSha256,
        final String expectedEngineeringRootSha256,
        final long expectedRouteRevision) throws IOException {
        return decode(
            encodedPlan,
            expectedArtifactSha256,
            expectedPlanRootSha256,
            expectedGraphRootSha256,
            expectedEngineeringRootSha256,
            expectedRouteRevision,
            RoadFunctionPlanCodecLimits.defaults());
    }

    /**
     * Decodes v1 bytes with caller-supplied hard limits and expected roots.
     */
    public static DecodedRoadFunctionPlan decode(
        final byte[] encodedPlan,
        final String expectedArtifactSha256,
        final String expectedPlanRootSha256,
        final String expectedGraphRootSha256,
        final String expectedEngineeringRootSha256,
        final long expectedRouteRevision,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        // Every pin is mandatory in this overload: each expected root must be a well-formed
        // SHA-256 string and the revision at least 1, or the call fails before any bytes are read.
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        requireExpectedRoot(expectedPlanRootSha256, "plan");
        requireExpectedRoot(expectedGraphRootSha256, "graph");
        requireExpectedRoot(expectedEngineeringRootSha256, "engineering");
        if (expectedRouteRevision < 1L) {
            throw new IllegalArgumentException("invalid expected route revision");
        }
        // A null topology pin means no topology comparison, and the format is forced to 1.
        return decodeInternal(
            encodedPlan,
            expectedArtifactSha256,
            expectedPlanRootSha256,
            expectedGraphRootSha256,
            expectedEngineeringRootSha256,
            null,
            expectedRouteRevision,
            1,
            Objects.requireNonNull(limits, "limits"));
    }

    /**
     * Decodes v2 topology-aware bytes only when the full artifact root, semantic plan root, graph
     * root, engineering root, topology root, and route revision match the expected values.
     */
    public static DecodedRoadFunctionPlan decode(
        final byte[] encodedPlan,
        final String expectedArtifactSha256,
        final String expectedPlanRootSha256,
        final String expectedGraphRootSha256,
        final String expectedEngineeringRootSha256,
        final String expectedTopologyRootSha256,
        final long expectedRouteRevision) throws IOException {
        return decode(
            encodedPlan,
            expectedArtifactSha256,
            expectedPlanRootSha256,
            expectedGraphRootSha256,
            expectedEngineeringRootSha256,
            expectedTopologyRootSha256,
            expectedRouteRevision,
            RoadFunctionPlanCodecLimits.defaults());
    }

    /**
     * Decodes v2 bytes with caller-supplied hard limits and expected roots.
     */
    public static DecodedRoadFunctionPlan decode(
        final byte[] encodedPlan,
        final String expectedArtifactSha256,
        final String expectedPlanRootSha256,
        final String expectedGraphRootSha256,
        final String expectedEngineeringRootSha256,
        final String expectedTopologyRootSha256,
        final long expectedRouteRevision,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        requireExpectedRoot(expectedArtifactSha256, "artifact");
        requireExpectedRoot(expectedPlanRootSha256, "plan");
        requireExpectedRoot(expectedGraphRootSha256, "graph");
        requireExpectedRoot(expectedEngineeringRootSha256, "engineering");
        requireExpectedRoot(expectedTopologyRootSha256, "topology");
        if (expectedRouteRevision < 1L) {
            throw new IllegalArgumentException("invalid expected route revision");
        }
        // Same checks as the v1 pinned path, plus a topology pin, with the format forced to 2.
        return decodeInternal(
            encodedPlan,
            expectedArtifactSha256,
            expectedPlanRootSha256,
            expectedGraphRootSha256,
            expectedEngineeringRootSha256,
            expectedTopologyRootSha256,
            expectedRouteRevision,
            2,
            Objects.requireNonNull(limits, "limits"));
    }

    /** Decodes untrusted v1 bytes while enforcing caller-supplied hard limits. */
    public static DecodedRoadFunctionPlan decode(
        final byte[] encodedPlan,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        // Applies the caller's limits but pins nothing and still accepts only format version 1.
        return decodeInternal(
            encodedPlan,
            null,
            null,
            null,
            null,
            null,
            null,
            1,
            Objects.requireNonNull(limits, "limits"));
    }

    /**
     * Shared encoder used by the public encode methods and by the re-encode check in
     * decodeInternal, so any change to its field order changes what decoding accepts as canonical.
     */
    private static byte[] encode(
        final RoadFunctionPlanData data,
        final RoadFunctionPlanCodecLimits limits) {
        // Counts and the work estimate are checked before any bytes are written, so oversized
        // plans fail without building a partial buffer.
        requireCounts(data.assignments().size(), data.totalDestinations(), limits);
        if (codecWork(data.assignments().size(), data.totalDestinations()) > limits.maxWorkUnits()) {
            throw new IllegalArgumentException("ROAD_FUNCTION_CODEC_WORK_LIMIT");
        }
        try {
            // The buffer throws SizeLimitExceeded as soon as a write would pass maxBytes, which
            // aborts encoding mid-stream.
            final LimitedByteArrayOutputStream bytes =
                new LimitedByteArrayOutputStream(limits.maxBytes());
            try (DataOutputStream output = new DataOutputStream(bytes)) {
                // The format version selects both the magic and whether a topology root follows
                // the engineering root; decodeInternal reads the same order.
                final boolean topologyAware = data.formatVersion() == 2;
                output.write(topologyAware ? MAGIC_V2 : MAGIC_V1);
                output.writeInt(data.formatVersion());
                output.writeLong(data.routeRevision());
                writeRoot(output, data.graphRootSha256());
                writeRoot(output, data.engineeringRootSha256());
                if (topologyAware) {
                    writeRoot(output, data.topologyRootSha256().orElseThrow());
                }
                writeRoot(output, data.limitsRootSha256());
                output.writeInt(data.assignments().size());
                output.writeInt(data.totalDestinations());
                writeReceipt(output, data.receipt());
                for (RoadFunctionAssignment assignment : data.assignments()) {
                    writeAssignment(output, assignment, limits);
                }
                writeRoot(output, data.rootSha256());
            }
            // Taken after the try-with-resources block has closed, and so flushed, the
            // DataOutputStream; closing a byte-array stream leaves its contents readable.
            return bytes.toByteArray();
        } catch (final SizeLimitExceeded tooLarge) {
            throw new IllegalArgumentException("ROAD_FUNCTION_ARTIFACT_SIZE_LIMIT", tooLarge);
        } catch (final IOException impossible) {
            throw new AssertionError(impossible);
        }
    }

    /**
     * Null pins and a null expected version skip their checks; every decode overload funnels here,
     * and all failures leave as IOException.
     */
    private static DecodedRoadFunctionPlan decodeInternal(
        final byte[] encodedPlan,
        final String expectedArtifactSha256,
        final String expectedPlanRootSha256,
        final String expectedGraphRootSha256,
        final String expectedEngineeringRootSha256,
        final String expectedTopologyRootSha256,
        final Long expectedRouteRevision,
        final Integer expectedFormatVersion,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        // Smallest length worth parsing: 8 + 4 + 8 + 3*64 + 8 + 64 = 284 bytes; anything shorter
        // or null is rejected before hashing.
        final int minimumBytes =
            MAGIC_V1.length
                + Integer.BYTES
                + Long.BYTES
                + (3 * 64)
                + Long.BYTES
                + 64;
        // Checked before hashing so oversized input is never hashed or parsed.
        if (encodedPlan == null || encodedPlan.length < minimumBytes) {
            throw new IOException("ROAD_FUNCTION_ARTIFACT_SIZE_LIMIT");
        }
        if (encodedPlan.length > limits.maxBytes()) {
            throw new IOException("ROAD_FUNCTION_ARTIFACT_SIZE_LIMIT");
        }

        // The artifact root is computed over the raw input before parsing, so a pinned artifact
        // mismatch fails before any field is interpreted.
        final String artifactRoot = artifactSha256(encodedPlan);
        if (expectedArtifactSha256 != null && !expectedArtifactSha256.equals(artifactRoot)) {
            throw new IOException("ROAD_FUNCTION_ARTIFACT_ROOT_MISMATCH");
        }

        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(encodedPlan))) {
            // The minimum-length check guarantees these 8 bytes are present.
            final byte[] magic = input.readNBytes(MAGIC_V1.length);
            final int formatVersion = input.readInt();
            // Magic and version must agree: a v2 marker followed by version 1 matches neither case
            // and is rejected.
            final boolean version1 = Arrays.equals(magic, MAGIC_V1) && formatVersion == 1;
            final boolean version2 = Arrays.equals(magic, MAGIC_V2) && formatVersion == 2;
            if (!version1 && !version2) {
                throw new IOException("ROAD_FUNCTION_SCHEMA_MISMATCH");
            }
            // Lets the public overloads restrict which of the two layouts they accept.
            if (expectedFormatVersion != null && formatVersion != expectedFormatVersion) {
                throw new IOException("ROAD_FUNCTION_SCHEMA_MISMATCH");
            }
            final long routeRevision = input.readLong();
            final String graphRoot = readRoot(input);
            final String engineeringRoot = readRoot(input);
            // Only v2 layouts carry a topology root at this position; v1 leaves it empty.
            final Optional<String> topologyRoot =
                version2 ? Optional.of(readRoot(input)) : Optional.empty();
            final String limitsRoot = readRoot(input);
            // Counts are read as signed ints, so negative values are rejected along with those
            // above the limit.
            final int edgeCount = boundedCount(
                input,
                limits.maxEdges(),
                "ROAD_FUNCTION_EDGE_COUNT_LIMIT");
            final int totalDestinations = boundedCount(
                input,
                limits.maxTotalDestinations(),
                "ROAD_FUNCTION_DESTINATION_COUNT_LIMIT");
            // Example: 10 edges and 30 destinations cost 32 + 160 + 60 = 252 units, which must not
            // exceed maxWorkUnits. The check runs before the assignment list is allocated with
            // edgeCount capacity.
            if (codecWork(edgeCount, totalDestinations) > limits.maxWorkUnits()) {
                throw new IOException("ROAD_FUNCTION_CODEC_WORK_LIMIT");
            }
            // Header pins are compared before the receipt and assignments are parsed, so a wrong
            // revision or root fails early.
            if (expectedRouteRevision != null && routeRevision != expectedRouteRevision) {
                throw new IOException("ROAD_FUNCTION_ROUTE_REVISION_MISMATCH");
            }
            if (expectedGraphRootSha256 != null
                && !graphRoot.equals(expectedGraphRootSha256)) {
                throw new IOException("ROAD_FUNCTION_GRAPH_ROOT_MISMATCH");
            }
            if (expectedEngineeringRootSha256 != null
                && !engineeringRoot.equals(expectedEngineeringRootSha256)) {
                throw new IOException("ROAD_FUNCTION_ENGINEERING_ROOT_MISMATCH");
            }
            // An empty topology root never matches a pin, so a pinned check on a v1 layout fails;
            // in practice the forced format version 2 rejects such input first.
            if (expectedTopologyRootSha256 != null
                && !topologyRoot.filter(expectedTopologyRootSha256::equals).isPresent()) {
                throw new IOException("ROAD_FUNCTION_TOPOLOGY_ROOT_MISMATCH");
            }
            // The receipt layout depends on the format version just validated.
            final RoadFunctionPlanningReceipt receipt =
                readReceipt(input, formatVersion);

            final ArrayList<RoadFunctionAssignment> assignments = new ArrayList<>(edgeCount);
            String previousEdgeId = null;
            long actualDestinations = 0L;
            // Assignments must arrive in strictly increasing edge-id order by String.compareTo,
            // which rejects both duplicates and reordering; for example, "e2" followed by "e10"
            // fails because "e10" sorts before "e2".
            for (int index = 0; index < edgeCount; index++) {
                final ReadAssignment read =
                    readAssignment(input, routeRevision, graphRoot, engineeringRoot, limits);
                final RoadFunctionAssignment assignment = read.assignment();
                if (previousEdgeId != null
                    && previousEdgeId.compareTo(assignment.edgeId()) >= 0) {
                    throw new IOException("NON_CANONICAL_OR_DUPLICATE_ROAD_FUNCTION_ASSIGNMENT");
                }
                // The running sum is checked against the declared total on every step, so an
                // inflated payload stops early instead of being read in full.
                actualDestinations = Math.addExact(actualDestinations, read.destinationCount());
                if (actualDestinations > totalDestinations) {
                    throw new IOException("ROAD_FUNCTION_DESTINATION_COUNT_MISMATCH");
                }
                assignments.add(assignment);
                previousEdgeId = assignment.edgeId();
            }
            // After the loop the sum must equal the declared total exactly; too few destinations
            // fail here.
            if (actualDestinations != totalDestinations) {
                throw new IOException("ROAD_FUNCTION_DESTINATION_COUNT_MISMATCH");
            }

            // The stored plan root comes after the last assignment; it is handed to the plan data
            // constructor rather than compared here.
            final String persistedPlanRoot = readRoot(input);
            // Any byte after the plan root makes the artifact non-canonical.
            if (input.read() != -1) {
                throw new IOException("TRAILING_ROAD_FUNCTION_ARTIFACT_BYTES");
            }

            // The v2 constructor also takes the topology root; both variants receive the persisted
            // plan root for their own validation.
            final RoadFunctionPlanData data;
            try {
                data = version2
                    ? new RoadFunctionPlanData(
                        formatVersion,
                        routeRevision,
                        graphRoot,
                        engineeringRoot,
                        limitsRoot,
                        topologyRoot,
                        receipt,
                        assignments,
                        totalDestinations,
                        persistedPlanRoot)
                    : new RoadFunctionPlanData(
                        routeRevision,
                        graphRoot,
                        engineeringRoot,
                        limitsRoot,
                        receipt,
                        assignments,
                        totalDestinations,
                        persistedPlanRoot);
            } catch (final IllegalArgumentException | ArithmeticException invalid) {
                // Keeps the constructor's message when present so the specific rule that failed is
                // reported.
                throw new IOException(message(invalid, "INVALID_ROAD_FUNCTION_PLAN"), invalid);
            }
            // Compares the pin with the root reported by the built plan data, not with the raw
            // stored string.
            if (expectedPlanRootSha256 != null
                && !data.rootSha256().equals(expectedPlanRootSha256)) {
                throw new IOException("ROAD_FUNCTION_PLAN_ROOT_MISMATCH");
            }
            final DecodedRoadFunctionPlan decoded =
                new DecodedRoadFunctionPlan(data, artifactRoot);
            // Re-encoding with the same limits and comparing bytes rejects any input that parses
            // but differs from the canonical form.
            if (!Arrays.equals(encodedPlan, encode(data, limits))) {
                throw new IOException("NON_CANONICAL_ROAD_FUNCTION_ARTIFACT_BYTES");
            }
            return decoded;
        } catch (final EOFException truncated) {
            throw new IOException("TRUNCATED_ROAD_FUNCTION_ARTIFACT", truncated);
        } catch (final ArithmeticException invalid) {
            throw new IOException("INVALID_ROAD_FUNCTION_ARTIFACT", invalid);
        } catch (final IllegalArgumentException invalid) {
            throw new IOException(message(invalid, "INVALID_ROAD_FUNCTION_ARTIFACT"), invalid);
        }
    }

    /**
     * Writes the fields in the order readAssignment reads them; reordering either side breaks
     * every existing artifact.
     */
    private static void writeAssignment(
        final DataOutputStream output,
        final RoadFunctionAssignment assignment,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        writeText(output, assignment.edgeId(), limits);
        writeText(output, assignment.dimension(), limits);
        writeText(output, assignment.firstNodeId(), limits);
        writeText(output, assignment.secondNodeId(), limits);
        writeEnumName(output, assignment.requestedRoadClass());
        writeEnumName(output, assignment.effectiveRoadClass());
        writeEnumName(output, assignment.function());
        writeEnumName(output, assignment.vehicleCapability());
        // The optional designation uses a presence byte of 0 or 1, followed by the text only when
        // present.
        output.writeByte(assignment.designationReference().isPresent() ? 1 : 0);
        if (assignment.designationReference().isPresent()) {
            writeText(output, assignment.designationReference().orElseThrow(), limits);
        }
        // Both directions are written even though each must be non-empty; the empty check in
        // writeDestinations rejects a one-way assignment.
        writeDestinations(output, assignment.firstToSecondDestinations(), limits);
        writeDestinations(output, assignment.secondToFirstDestinations(), limits);
        // The assignment's own root closes its record and is checked against the rebuilt
        // assignment on read.
        writeRoot(output, assignment.rootSha256());
    }

    /**
     * Builds an assignment using the header's route revision, graph root and engineering root,
     * then requires its root to equal the stored one; it returns the destination count so the
     * caller can sum without walking the lists again.
     */
    private static ReadAssignment readAssignment(
        final DataInputStream input,
        final long routeRevision,
        final String graphRoot,
        final String engineeringRoot,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        final String edgeId = readText(input, limits);
        final String dimension = readText(input, limits);
        final String firstNodeId = readText(input, limits);
        final String secondNodeId = readText(input, limits);
        final RoadClass requestedClass = readEnumName(
            input,
            RoadClass.class,
            "UNKNOWN_ROAD_FUNCTION_REQUESTED_CLASS");
        final RoadClass effectiveClass = readEnumName(
            input,
            RoadClass.class,
            "UNKNOWN_ROAD_FUNCTION_EFFECTIVE_CLASS");
        final RoadFunction function = readEnumName(
            input,
            RoadFunction.class,
            "UNKNOWN_ROAD_FUNCTION");
        final VehicleAccess capability = readEnumName(
            input,
            VehicleAccess.class,
            "UNKNOWN_ROAD_FUNCTION_VEHICLE_CAPABILITY");
        // Any presence value other than 0 or 1 is rejected, so each optional has exactly one
        // encoding.
        final int presence = input.readUnsignedByte();
        if (presence > 1) {
            throw new IOException("NON_CANONICAL_ROAD_FUNCTION_OPTIONAL");
        }
        final Optional<String> designation = presence == 1
            ? Optional.of(readText(input, limits))
            : Optional.empty();
        final List<String> forward = readDestinations(input, limits);
        final List<String> reverse = readDestinations(input, limits);
        // Read before construction so the whole record is consumed even if validation then fails.
        final String persistedAssignmentRoot = readRoot(input);
        final RoadFunctionAssignment assignment;
        try {
            // Constructor rule violations become IOException with the constructor's message.
            assignment = new RoadFunctionAssignment(
                edgeId,
                dimension,
                firstNodeId,
                secondNodeId,
                requestedClass,
                effectiveClass,
                function,
                capability,
                forward,
                reverse,
                designation,
                routeRevision,
                graphRoot,
                engineeringRoot);
        } catch (final IllegalArgumentException invalid) {
            throw new IOException(message(invalid, "INVALID_ROAD_FUNCTION_ASSIGNMENT"), invalid);
        }
        // A mismatch means the stored root does not belong to these fields or this header context.
        if (!assignment.rootSha256().equals(persistedAssignmentRoot)) {
            throw new IOException("ROAD_FUNCTION_ASSIGNMENT_ROOT_MISMATCH");
        }
        // Example: 3 forward and 2 reverse destinations give 5, added to the plan-wide running
        // total.
        return new ReadAssignment(
            assignment,
            Math.addExact(forward.size(), reverse.size()));
    }

    /**
     * Writes a 4-byte count followed by each destination as length-prefixed text.
     */
    private static void writeDestinations(
        final DataOutputStream output,
        final List<String> destinations,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        // Each direction needs between 1 and maxDestinationsPerDirection entries, mirroring
        // positiveBoundedCount on read.
        if (destinations.isEmpty() || destinations.size() > limits.maxDestinationsPerDirection()) {
            throw new IllegalArgumentException(
                "ROAD_FUNCTION_DIRECTION_DESTINATION_COUNT_LIMIT");
        }
        output.writeInt(destinations.size());
        for (String destination : destinations) {
            writeText(output, destination, limits);
        }
    }

    /**
     * A zero or over-limit count fails before the list is allocated.
     */
    private static List<String> readDestinations(
        final DataInputStream input,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        final int count = positiveBoundedCount(
            input,
            limits.maxDestinationsPerDirection(),
            "ROAD_FUNCTION_DIRECTION_DESTINATION_COUNT_LIMIT");
        final ArrayList<String> destinations = new ArrayList<>(count);
        for (int index = 0; index < count; index++) {
            destinations.add(readText(input, limits));
        }
        // Returns an unmodifiable copy so the assignment cannot be altered through this list.
        return List.copyOf(destinations);
    }

    /**
     * Field order here must match readReceipt exactly.
     */
    private static void writeReceipt(
        final DataOutputStream output,
        final RoadFunctionPlanningReceipt receipt) throws IOException {
        output.writeInt(receipt.budgetVersion());
        output.writeLong(receipt.routeRevision());
        output.writeInt(receipt.assignmentsSubmitted());
        output.writeInt(receipt.assignmentsExamined());
        output.writeInt(receipt.assignmentsIssued());
        output.writeInt(receipt.destinationsSubmitted());
        output.writeInt(receipt.destinationsExamined());
        output.writeInt(receipt.graphNodesExamined());
        output.writeInt(receipt.graphEdgesExamined());
        output.writeLong(receipt.workUnits());
        writeEnumName(output, receipt.outcome());
        writeRoot(output, receipt.graphRootSha256());
        writeRoot(output, receipt.engineeringRootSha256());
        // The receipt's own budget version decides whether a topology root is written between the
        // engineering and limits roots.
        if (receipt.budgetVersion() == 2) {
            writeRoot(output, receipt.topologyRootSha256().orElseThrow());
        }
        writeRoot(output, receipt.limitsRootSha256());
    }

    /**
     * Reads the fixed-width receipt fields, then the roots; the artifact's format version decides
     * whether a topology root is expected.
     */
    private static RoadFunctionPlanningReceipt readReceipt(
        final DataInputStream input,
        final int formatVersion) throws IOException {
        final int budgetVersion = input.readInt();
        final long routeRevision = input.readLong();
        final int submitted = input.readInt();
        final int examined = input.readInt();
        final int issued = input.readInt();
        final int destinationsSubmitted = input.readInt();
        final int destinationsExamined = input.readInt();
        final int graphNodes = input.readInt();
        final int graphEdges = input.readInt();
        final long work = input.readLong();
        final RoadFunctionPlanningFailure outcome = readEnumName(
            input,
            RoadFunctionPlanningFailure.class,
            "UNKNOWN_ROAD_FUNCTION_RECEIPT_OUTCOME");
        // Only constructor rule violations are wrapped here; I/O errors from readRoot pass through
        // unchanged.
        try {
            final String graphRoot = readRoot(input);
            final String engineeringRoot = readRoot(input);
            // The topology root is read before the limits root, and the readRoot call inside the
            // argument list runs after it because Java evaluates arguments left to right.
            if (formatVersion == 2) {
                final String topologyRoot = readRoot(input);
                return new RoadFunctionPlanningReceipt(
                    budgetVersion,
                    routeRevision,
                    submitted,
                    examined,
                    issued,
                    destinationsSubmitted,
                    destinationsExamined,
                    graphNodes,
                    graphEdges,
                    work,
                    outcome,
                    graphRoot,
                    engineeringRoot,
                    readRoot(input),
                    Optional.of(topologyRoot));
            }
            // v1 receipts carry no topology root, so the limits root follows the engineering root
            // directly.
            return new RoadFunctionPlanningReceipt(
                budgetVersion,
                routeRevision,
                submitted,
                examined,
                issued,
                destinationsSubmitted,
                destinationsExamined,
                graphNodes,
                graphEdges,
                work,
                outcome,
                graphRoot,
                engineeringRoot,
                readRoot(input));
        } catch (final IllegalArgumentException invalid) {
            throw new IOException("INVALID_ROAD_FUNCTION_RECEIPT", invalid);
        }
    }

    /**
     * Writes a one-byte length followed by the ASCII bytes of the constant name.
     */
    private static void writeEnumName(
        final DataOutputStream output,
        final Enum<?> value) throws IOException {
        Objects.requireNonNull(value, "value");
        final byte[] name = value.name().getBytes(StandardCharsets.US_ASCII);
        // The name must be 1 to 64 bytes, start with an uppercase ASCII letter and contain only
        // uppercase letters, digits or underscores; the round-trip compare also rejects names that
        // do not survive ASCII encoding.
        if (name.length < 1
            || name.length > MAX_ENUM_NAME_BYTES
            || !value.name().matches("[A-Z][A-Z0-9_]*")
            || !value.name().equals(new String(name, StandardCharsets.US_ASCII))) {
            throw new IllegalArgumentException("INVALID_ROAD_FUNCTION_ENUM_NAME");
        }
        // Safe as a single byte because the length is at most 64.
        output.writeByte(name.length);
        output.write(name);
    }

    /**
     * Applies the same shape rules as writeEnumName and maps names that are not constants of the
     * type to the caller's failure message.
     */
    private static <E extends Enum<E>> E readEnumName(
        final DataInputStream input,
        final Class<E> type,
        final String failure) throws IOException {
        final int length = input.readUnsignedByte();
        if (length < 1 || length > MAX_ENUM_NAME_BYTES) {
            throw new IOException("ROAD_FUNCTION_ENUM_NAME_LENGTH_LIMIT");
        }
        // readNBytes returns fewer bytes at end of input instead of throwing, so short reads are
        // turned into EOFException by hand.
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_ENUM_NAME");
        }
        final String name = new String(bytes, StandardCharsets.US_ASCII);
        // Bytes outside ASCII decode to replacement characters, which fail the pattern, so only
        // exact uppercase names get through.
        if (!name.matches("[A-Z][A-Z0-9_]*")
            || !Arrays.equals(bytes, name.getBytes(StandardCharsets.US_ASCII))) {
            throw new IOException("NON_CANONICAL_ROAD_FUNCTION_ENUM_NAME");
        }
        try {
            // Example: a well-formed but unknown name still fails here and reports the caller's
            // specific error code.
            return Enum.valueOf(type, name);
        } catch (final IllegalArgumentException unknown) {
            throw new IOException(failure, unknown);
        }
    }

    /**
     * Writes a 4-byte UTF-8 length and then the bytes, after enforcing the same rules readText
     * uses.
     */
    private static void writeText(
        final DataOutputStream output,
        final String value,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        final byte[] bytes;
        try {
            // A strict encoder reports unpaired surrogates instead of replacing them, so text that
            // cannot round-trip fails here.
            final ByteBuffer encoded = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(value));
            bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
        } catch (final CharacterCodingException malformed) {
            throw new IllegalArgumentException("MALFORMED_ROAD_FUNCTION_TEXT", malformed);
        }
        // Text must be 1 to maxTextUtf8Bytes bytes, not blank, and free of ISO control characters.
        if (bytes.length < 1
            || bytes.length > limits.maxTextUtf8Bytes()
            || value.isBlank()
            || value.codePoints().anyMatch(Character::isISOControl)) {
            throw new IllegalArgumentException("ROAD_FUNCTION_TEXT_LIMIT");
        }
        output.writeInt(bytes.length);
        output.write(bytes);
    }

    /**
     * Reads length-prefixed UTF-8 text, rejecting zero or over-limit lengths before allocating the
     * buffer.
     */
    private static String readText(
        final DataInputStream input,
        final RoadFunctionPlanCodecLimits limits) throws IOException {
        final int length = positiveBoundedCount(
            input,
            limits.maxTextUtf8Bytes(),
            "ROAD_FUNCTION_TEXT_LIMIT");
        final byte[] bytes = input.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_TEXT");
        }
        final String value;
        try {
            // A strict decoder rejects malformed sequences instead of substituting replacement
            // characters.
            value = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (final CharacterCodingException malformed) {
            throw new IOException("MALFORMED_ROAD_FUNCTION_UTF8", malformed);
        }
        // The re-encode compare rejects any byte sequence that decodes but is not the standard
        // UTF-8 encoding of the result.
        if (value.isBlank()
            || value.codePoints().anyMatch(Character::isISOControl)
            || !Arrays.equals(bytes, value.getBytes(StandardCharsets.UTF_8))) {
            throw new IOException("NON_CANONICAL_ROAD_FUNCTION_TEXT");
        }
        return value;
    }

    /**
     * Roots are stored as exactly their ASCII characters with no length prefix, which readRoot
     * depends on.
     */
    private static void writeRoot(
        final DataOutputStream output,
        final String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_ROAD_FUNCTION_ROOT");
        }
        output.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    /**
     * Reads a fixed 64-byte root; a short read means truncation and an ill-formed value means
     * corruption.
     */
    private static String readRoot(final DataInputStream input) throws IOException {
        final byte[] bytes = input.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException("TRUNCATED_ROOT");
        }
        final String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IOException("CORRUPT_ROAD_FUNCTION_ROOT");
        }
        return root;
    }

    /**
     * Rejects negative and over-maximum values with the caller's error code.
     */
    private static int boundedCount(
        final DataInputStream input,
        final int maximum,
        final String failure) throws IOException {
        final int value = input.readInt();
        if (value < 0 || value > maximum) {
            throw new IOException(failure);
        }
        return value;
    }

    /**
     * Same as boundedCount but also rejects zero, for fields that must be non-empty.
     */
    private static int positiveBoundedCount(
        final DataInputStream input,
        final int maximum,
        final String failure) throws IOException {
        final int value = boundedCount(input, maximum, failure);
        if (value == 0) {
            throw new IOException(failure);
        }
        return value;
    }

    /**
     * Estimates codec cost as 32 + 16 per edge + 2 per destination, using exact arithmetic.
     */
    private static long codecWork(final int edgeCount, final int destinationCount) {
        try {
            return Math.addExact(
                32L,
                Math.addExact(
                    Math.multiplyExact(edgeCount, 16L),
                    Math.multiplyExact(destinationCount, 2L)));
        } catch (final ArithmeticException overflow) {
            // Overflow is saturated to the largest long so it always exceeds any configured work
            // limit.
            return Long.MAX_VALUE;
        }
    }

    /**
     * Encode-side mirror of the decoder's count checks, failing with the same error codes.
     */
    private static void requireCounts(
        final int edgeCount,
        final int destinationCount,
        final RoadFunctionPlanCodecLimits limits) {
        if (edgeCount < 0 || edgeCount > limits.maxEdges()) {
            throw new IllegalArgumentException("ROAD_FUNCTION_EDGE_COUNT_LIMIT");
        }
        if (destinationCount < 0 || destinationCount > limits.maxTotalDestinations()) {
            throw new IllegalArgumentException("ROAD_FUNCTION_DESTINATION_COUNT_LIMIT");
        }
    }

    /**
     * The label names which pin is malformed in the argument error.
     */
    private static void requireExpectedRoot(final String root, final String label) {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("invalid expected " + label + " root");
        }
    }

    /**
     * Returns the exception's own message, or the fallback code when it has none.
     */
    private static String message(final Throwable failure, final String fallback) {
        return failure.getMessage() == null ? fallback : failure.getMessage();
    }

    /**
     * Pairs a built assignment with its total destination count for the running sum in
     * decodeInternal.
     */
    private record ReadAssignment(RoadFunctionAssignment assignment, int destinationCount) {
    }

    /**
     * Byte buffer that refuses to grow past a fixed maximum, so oversized encodings stop as soon
     * as they pass the cap.
     */
    private static final class LimitedByteArrayOutputStream extends ByteArrayOutputStream {
        private final int maximum;

        private LimitedByteArrayOutputStream(final int maximum) {
            this.maximum = maximum;
        }

        /**
         * Both write overrides check capacity before delegating, so count never exceeds maximum.
         */
        @Override
        public synchronized void write(final int value) {
            ensureCapacityFor(1);
            super.write(value);
        }

        @Override
        public synchronized void write(
            final byte[] value,
            final int offset,
            final int length) {
            // Bounds are validated first so a bad offset or length fails before the capacity
            // check.
            Objects.checkFromIndexSize(offset, length, value.length);
            ensureCapacityFor(length);
            super.write(value, offset, length);
        }

        /**
         * Written as count > maximum - additional so the sum cannot overflow; for example, with
         * maximum 100 and count 98, adding 4 fails because 98 > 96.
         */
        private void ensureCapacityFor(final int additional) {
            if (additional < 0 || count > maximum - additional) {
                throw new SizeLimitExceeded();
            }
        }
    }

    /**
     * Unchecked because ByteArrayOutputStream's write methods declare no checked exceptions;
     * encode catches it to report the size limit.
     */
    private static final class SizeLimitExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;
    }
}

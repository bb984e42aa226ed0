/*
 * Serializes an engineered road network into a size-limited binary artifact and parses it back,
 * refusing any input that is not byte-for-byte canonical. Encoding writes a fixed header, then the
 * nested graph bytes from SparseRoadGraphCodec, then each route with its segments and accepted
 * decision. The header holds a marker, the format version, four 64-byte roots, the edge and
 * segment counts and the graph length. Decoding walks the same layout and checks every count, enum
 * ordinal, boolean, text and root as it reads. It then rebuilds the network, re-encodes it at the
 * same version and compares the bytes. preferredFormatVersion picks the version from the content,
 * and both sides branch on it for bridge and tunnel evidence, so writer and reader must change
 * together.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeObstacle;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.CandidateRejectionReason;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.planning.EngineeringArtifactBinding;
import com.ixnovik.roadnetwork.planning.EngineeringBudgetReceipt;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.EngineeringSkipReason;
import com.ixnovik.roadnetwork.planning.EngineeringStrategy;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.ixnovik.roadnetwork.util.BoundedByteArrayOutputStream;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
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
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.TreeMap;

/**
 * Binary codec for engineered road networks.
 *
 * <p>Decoding accepts only canonical artifacts: the decoded network must re-encode to exactly the
 * same bytes in the same format version.
 */
public final class EngineeredRoadNetworkCodec {
    /**
     * Eight-byte marker that must open every artifact; decoding compares it before reading
     * anything else.
     */
    private static final byte[] MAGIC = "DTCENGR2".getBytes(StandardCharsets.US_ASCII);
    /**
     * Versions 2 and 3 remain writable: version 2 has no flat-body station fields in bridge
     * evidence and no tunnel variant byte, and version 3 adds the two station ints.
     */
    private static final int LEGACY_FORMAT_VERSION = 2;
    private static final int GRADED_BRIDGE_FORMAT_VERSION = 3;
    /**
     * Cap on the nested graph payload, applied to the graph encoder together with the caller's
     * overall limit, and to the graph length field read back.
     */
    private static final int MAX_GRAPH_BYTES = 64 * 1024 * 1024;
    /**
     * Highest version and the only one that writes a tunnel variant byte, which boxed cut-cover
     * tunnels need.
     */
    public static final int FORMAT_VERSION = 4;
    /**
     * Overall artifact ceiling; callers may pass a smaller limit to encode but never a larger one,
     * and decoding always checks against this value.
     */
    public static final int MAX_BYTES = 128 * 1024 * 1024;
    /**
     * Decoding checks each count it reads against these ceilings before allocating lists sized by
     * that count, so a corrupt count cannot force a huge allocation.
     */
    public static final int MAX_ROUTES = 256 * 1024;
    public static final int MAX_SEGMENTS_PER_ROUTE = 8_192;
    public static final int MAX_TOTAL_SEGMENTS = 2_097_152;
    public static final int MAX_REJECTIONS_PER_ROUTE = 64;
    public static final int MAX_CANDIDATES_PER_ROUTE = 64;
    public static final int MAX_CROSSING_RUNS_PER_ROUTE = 4_096;
    /**
     * A long because the budget receipt stores sampled stations as a long; the reader range-checks
     * it to 0 through 8,192.
     */
    public static final long MAX_SAMPLED_STATIONS_PER_ROUTE = 8_192L;
    /**
     * Measured in encoded UTF-8 bytes, not characters: 1,024 copies of a two-byte character such
     * as é already reach the limit.
     */
    public static final int MAX_TEXT_UTF8_BYTES = 2_048;

    private EngineeredRoadNetworkCodec() {
    }

    /**
     * Uses the class ceilings for both limits and the version chosen from the network's content.
     */
    public static byte[] encode(EngineeredRoadNetwork network) {
        return encode(network, MAX_BYTES, MAX_GRAPH_BYTES);
    }

    /**
     * The version cannot be chosen by the caller; it is the lowest one that can represent the
     * network, which is also what decoding insists on.
     */
    public static byte[] encode(EngineeredRoadNetwork network, int maxBytes, int maxGraphBytes) {
        return encode(
            network,
            maxBytes,
            maxGraphBytes,
            EngineeredRoadNetworkCodec.preferredFormatVersion(network)
        );
    }

    /**
     * Shared by the public encoders and by decoding's canonical re-encode, which passes the
     * artifact's own version so the byte comparison is like for like.
     */
    private static byte[] encode(
        EngineeredRoadNetwork network,
        int maxBytes,
        int maxGraphBytes,
        int formatVersion
    ) {
        Objects.requireNonNull(network, "network");
        // Both limits must be positive and no larger than the class ceilings; the same error code
        // covers either violation.
        if (maxBytes < 1 || maxBytes > MAX_BYTES) {
            throw new IllegalArgumentException("INVALID_ENGINEERING_BYTE_LIMIT");
        }
        if (maxGraphBytes < 1 || maxGraphBytes > MAX_GRAPH_BYTES) {
            throw new IllegalArgumentException("INVALID_ENGINEERING_BYTE_LIMIT");
        }
        // Header roots and counts come from the binding the network derives, not from recounting
        // routes here.
        EngineeringArtifactBinding binding = network.artifactBinding();
        if (binding.edgeCount() > MAX_ROUTES || binding.segmentCount() > MAX_TOTAL_SEGMENTS) {
            throw new IllegalArgumentException("ENGINEERING_ARTIFACT_COUNT_LIMIT");
        }
        // The graph is held to the smaller limit: with maxBytes at 1 MiB and maxGraphBytes at 64
        // MiB, the graph may take at most 1 MiB, and the header and routes must still fit in the
        // same overall budget.
        byte[] graphBytes = SparseRoadGraphCodec.encode(
            network.graph(),
            Math.min(maxBytes, maxGraphBytes)
        );
        try {
            BoundedByteArrayOutputStream buffer = new BoundedByteArrayOutputStream(
                maxBytes,
                "ENGINEERING_ARTIFACT_SIZE_LIMIT"
            );
            try (DataOutputStream out = new DataOutputStream(buffer)) {
                out.write(MAGIC);
                // Header order must mirror decodeInternal exactly: version, then the topology,
                // engineered-graph, policy and engineering roots, then edge count, segment count
                // and graph length.
                out.writeInt(formatVersion);
                writeRoot(out, binding.topologyRoot());
                writeRoot(out, binding.engineeredGraphRoot());
                writeRoot(out, binding.policyRoot());
                writeRoot(out, binding.engineeringRoot());
                // The edge count doubles as the route count: no separate route count is written,
                // and the reader expects exactly this many routes and this many graph edges.
                out.writeInt(binding.edgeCount());
                out.writeInt(binding.segmentCount());
                out.writeInt(graphBytes.length);
                out.write(graphBytes);
                // Routes are written in the order network.routes() yields; the reader requires
                // strictly increasing CANONICAL_ORDER, so routes in any other order cannot decode.
                for (EngineeredRoute route : network.routes()) {
                    writeRoute(out, route, formatVersion);
                }
            }
            return buffer.toByteArray();
        } catch (IOException exception) {
            // All writes go to memory, so an IOException here surfaces as an unchecked state error
            // rather than a bad-input error.
            throw new IllegalStateException("in-memory engineering encoding failed", exception);
        }
    }

    /**
     * Picks the lowest format that can hold the network. The first boxed cut-cover tunnel found
     * returns 4 at once; otherwise any graded-approach bridge gives 3, and anything else gives 2.
     * Only each route's selected candidate is inspected, and a route without one makes orElseThrow
     * throw.
     */
    private static int preferredFormatVersion(EngineeredRoadNetwork network) {
        Objects.requireNonNull(network, "network");
        boolean gradedBridgeRequired = false;
        for (EngineeredRoute route : network.routes()) {
            for (EngineeringCrossingRun run : route.decision().selectedCandidate().orElseThrow().crossingRuns()) {
                if (run instanceof TunnelRunEvidence tunnel
                    && tunnel.evidence().variant() == TunnelEvidence.Variant.BOXED_CUT_COVER) {
                    return FORMAT_VERSION;
                }
                if (run instanceof BridgeRunEvidence bridge && bridge.evidence().gradedApproach()) {
                    gradedBridgeRequired = true;
                }
            }
        }
        return gradedBridgeRequired ? GRADED_BRIDGE_FORMAT_VERSION : LEGACY_FORMAT_VERSION;
    }

    /**
     * Digest of the raw encoded bytes after the same size check that decode applies, so it matches
     * the actualDigest that decode computes for the same array.
     */
    public static String artifactSha256(byte[] encoded) {
        requireEncodedSize(encoded);
        return CanonicalSha256.bytes(encoded);
    }

    /**
     * Pins neither a digest nor a binding; all structural and canonical checks still run.
     */
    public static DecodedEngineeringArtifact decode(byte[] encoded) {
        return decodeInternal(encoded, null, null);
    }

    public static DecodedEngineeringArtifact decode(
        byte[] encoded,
        String expectedDigest,
        EngineeringArtifactBinding expectedBinding
    ) {
        // The expected digest's format is checked before any parsing and a missing binding is
        // refused, so this overload always compares both.
        if (!CanonicalSha256.isSha256(expectedDigest)) {
            throw new IllegalArgumentException("invalid expected engineering artifact digest");
        }
        Objects.requireNonNull(expectedBinding, "expectedBinding");
        return decodeInternal(encoded, expectedDigest, expectedBinding);
    }

    private static DecodedEngineeringArtifact decodeInternal(
        byte[] encoded,
        String expectedDigest,
        EngineeringArtifactBinding expectedBinding
    ) {
        // Rejects null and any array too short to hold even the fixed header, before hashing it.
        requireEncodedSize(encoded);
        String actualDigest = CanonicalSha256.bytes(encoded);
        // The digest is compared on the raw bytes first, so a mismatched artifact is refused
        // without being parsed.
        if (expectedDigest != null && !actualDigest.equals(expectedDigest)) {
            throw new IllegalArgumentException("ENGINEERING_ARTIFACT_DIGEST_MISMATCH");
        }
        try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(encoded))) {
            if (!Arrays.equals(in.readNBytes(MAGIC.length), MAGIC)) {
                throw new IllegalArgumentException("ENGINEERING_ARTIFACT_SCHEMA_MISMATCH");
            }
            // Only versions 2, 3 and 4 are read; the version then steers bridge and tunnel
            // evidence parsing for every route.
            int formatVersion = in.readInt();
            if (formatVersion != LEGACY_FORMAT_VERSION
                && formatVersion != GRADED_BRIDGE_FORMAT_VERSION
                && formatVersion != FORMAT_VERSION) {
                throw new IllegalArgumentException("ENGINEERING_ARTIFACT_SCHEMA_MISMATCH");
            }
            String topologyRoot = readRoot(in, "TRUNCATED_TOPOLOGY_ROOT");
            String engineeredGraphRoot = readRoot(in, "TRUNCATED_ENGINEERED_GRAPH_ROOT");
            String policyRoot = readRoot(in, "TRUNCATED_ENGINEERING_POLICY_ROOT");
            String engineeringRoot = readRoot(in, "TRUNCATED_ENGINEERING_ROOT");
            int routeCount = readCount(in, MAX_ROUTES, "ENGINEERED_ROUTE_COUNT_LIMIT");
            int segmentCount = readCount(in, MAX_TOTAL_SEGMENTS, "ENGINEERED_SEGMENT_COUNT_LIMIT");
            // Every route carries at least one segment, so fewer segments than routes can never be
            // valid; for example, a header with 10 routes and 9 segments fails here before any
            // route is read.
            if (segmentCount < routeCount) {
                throw new IllegalArgumentException("INVALID_ENGINEERED_SEGMENT_COUNT");
            }
            // A zero-length graph payload is refused, as is one above 64 MiB.
            int graphBytes = readPositiveCount(
                in,
                MAX_GRAPH_BYTES,
                "ENGINEERED_GRAPH_SIZE_LIMIT"
            );
            byte[] graphPayload = in.readNBytes(graphBytes);
            if (graphPayload.length != graphBytes) {
                throw new EOFException("TRUNCATED_ENGINEERED_GRAPH");
            }
            // The graph is decoded against the engineered-graph root from the header and must hold
            // exactly one edge per route.
            SparseRoadGraph graph = SparseRoadGraphCodec.decode(graphPayload, engineeredGraphRoot);
            if (graph.edges().size() != routeCount) {
                throw new IllegalArgumentException("ENGINEERED_GRAPH_ROUTE_COUNT_MISMATCH");
            }
            List<EngineeredRoute> routes = new ArrayList<>(routeCount);
            EngineeredRoute previous = null;
            int observedSegments = 0;
            for (int index = 0; index < routeCount; index++) {
                EngineeredRoute route = readRoute(in, formatVersion);
                // Each route must sort strictly after the previous one, which rejects both
                // misordering and duplicates with a single comparison.
                if (previous != null && EngineeredRoute.CANONICAL_ORDER.compare(previous, route) >= 0) {
                    throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_ENGINEERED_ROUTES");
                }
                // The cap check after each addition keeps the running total at most 2,097,152
                // before the next route adds at most 8,192, so addExact is only a backstop; any
                // ArithmeticException becomes INVALID_ENGINEERING_ARTIFACT below.
                observedSegments = Math.addExact(observedSegments, route.segments().size());
                if (observedSegments > MAX_TOTAL_SEGMENTS) {
                    throw new IllegalArgumentException("ENGINEERED_SEGMENT_COUNT_LIMIT");
                }
                routes.add(route);
                previous = route;
            }
            // The header count must equal the real sum of route segments, not merely bound it.
            if (observedSegments != segmentCount) {
                throw new IllegalArgumentException("ENGINEERED_SEGMENT_COUNT_MISMATCH");
            }
            // Any byte left after the last route makes the input non-canonical.
            if (in.read() != -1) {
                throw new IllegalArgumentException("TRAILING_ENGINEERING_ARTIFACT_BYTES");
            }

            // The constructor is given the topology, policy and engineering roots from the header.
            // The engineered-graph root read earlier serves only to validate the graph payload.
            // The binding taken from the resulting network is what gets checked below.
            EngineeredRoadNetwork network = new EngineeredRoadNetwork(
                graph,
                routes,
                topologyRoot,
                policyRoot,
                engineeringRoot
            );
            EngineeringArtifactBinding binding = network.artifactBinding();
            if (expectedBinding != null && !binding.equals(expectedBinding)) {
                throw new IllegalArgumentException("ENGINEERING_ARTIFACT_BINDING_MISMATCH");
            }
            // Canonical check: the stated version must be the one encode would pick, and
            // re-encoding at that version must reproduce every byte. For example, a network with
            // only graded bridges that is labelled version 4 fails the first test even though its
            // bytes parse.
            if (
                formatVersion != EngineeredRoadNetworkCodec.preferredFormatVersion(network)
                    || !Arrays.equals(
                        encoded,
                        encode(network, MAX_BYTES, MAX_GRAPH_BYTES, formatVersion)
                    )
            ) {
                throw new IllegalArgumentException("NON_CANONICAL_ENGINEERING_ARTIFACT_BYTES");
            }
            return new DecodedEngineeringArtifact(network, binding, actualDigest);
        } catch (EOFException exception) {
            // EOF from the stream, or from the explicit truncation checks that carry specific
            // codes, is reported under one truncation code with the original as cause;
            // IllegalArgumentExceptions thrown above pass through unchanged.
            throw new IllegalArgumentException("TRUNCATED_ENGINEERING_ARTIFACT", exception);
        } catch (IOException | ArithmeticException exception) {
            // Other stream failures and arithmetic overflow from the segment total are reported as
            // a generally invalid artifact.
            throw new IllegalArgumentException("INVALID_ENGINEERING_ARTIFACT", exception);
        }
    }

    /**
     * Route layout is the edge id text, road-class byte, direct and actual lengths, segment count
     * and segments, candidate-set and decision roots, then the decision; readRoute consumes the
     * same sequence.
     */
    private static void writeRoute(DataOutputStream out, EngineeredRoute route, int formatVersion)
        throws IOException {
        if (route.segments().size() > MAX_SEGMENTS_PER_ROUTE) {
            throw new IllegalArgumentException("ENGINEERED_ROUTE_SEGMENT_LIMIT");
        }
        writeText(out, route.edgeId());
        // Enum values are stored as their ordinal in one unsigned byte, so reordering or inserting
        // constants in any encoded enum changes the meaning of existing artifacts.
        out.writeByte(route.roadClass().ordinal());
        out.writeLong(route.directLengthBlocks());
        out.writeLong(route.actualLengthBlocks());
        out.writeInt(route.segments().size());
        for (RouteSegment segment : route.segments()) {
            writeSegment(out, segment);
        }
        writeRoot(out, route.candidateSetDigest());
        writeRoot(out, route.decisionDigest());
        writeDecision(out, route.decision(), formatVersion);
    }

    private static EngineeredRoute readRoute(DataInputStream in, int formatVersion) throws IOException {
        String edgeId = readText(in);
        // Route road classes exclude NONE, whereas the decision's road class accepts any valid
        // ordinal.
        RoadClass roadClass = roadClass(in.readUnsignedByte());
        long directLength = in.readLong();
        long actualLength = in.readLong();
        // Every route must have between 1 and 8,192 segments.
        int segmentCount = readPositiveCount(
            in,
            MAX_SEGMENTS_PER_ROUTE,
            "ENGINEERED_ROUTE_SEGMENT_LIMIT"
        );
        List<RouteSegment> segments = new ArrayList<>(segmentCount);
        for (int index = 0; index < segmentCount; index++) {
            RouteSegment segment = readSegment(in);
            // Segments must appear with ordinals 0, 1, 2 and so on; the first out-of-place ordinal
            // is rejected.
            if (segment.ordinal() != index) {
                throw new IllegalArgumentException("NON_CANONICAL_ENGINEERED_SEGMENT_ORDER");
            }
            segments.add(segment);
        }
        String candidateSet = readRoot(in, "TRUNCATED_CANDIDATE_SET_ROOT");
        String decisionDigest = readRoot(in, "TRUNCATED_DECISION_ROOT");
        // The decision is read with this route's segment list, which also becomes the selected
        // candidate's segments, because candidate segments are not stored separately.
        EngineeringDecision decision = readDecision(in, segments, formatVersion);
        return new EngineeredRoute(
            edgeId,
            roadClass,
            directLength,
            actualLength,
            segments,
            candidateSet,
            decisionDigest,
            decision
        );
    }

    /**
     * Field order here is what readSegment consumes; the id is stored even though it can be
     * derived, and the reader checks it against the derived value.
     */
    private static void writeSegment(DataOutputStream out, RouteSegment segment) throws IOException {
        writeText(out, segment.id());
        writeText(out, segment.routeId());
        out.writeInt(segment.ordinal());
        out.writeByte(segment.type().ordinal());
        writePosition(out, segment.start());
        writePosition(out, segment.end());
        out.writeLong(segment.lengthBlocks());
    }

    private static RouteSegment readSegment(DataInputStream in) throws IOException {
        String id = readText(in);
        String routeId = readText(in);
        int ordinal = in.readInt();
        SegmentType type = enumOrdinal(
            SegmentType.class,
            in.readUnsignedByte(),
            "UNKNOWN_ENGINEERED_SEGMENT_TYPE"
        );
        // NONE is a valid enum ordinal but not an allowed segment type in an artifact.
        if (type == SegmentType.NONE) {
            throw new IllegalArgumentException("NONE_ENGINEERED_SEGMENT_TYPE");
        }
        RoadPosition start = readPosition(in);
        RoadPosition end = readPosition(in);
        long length = in.readLong();
        // The segment is built from the stored fields, then its id is compared with the id
        // RouteSegment.create derives from route id, ordinal, type, endpoints and length, so a
        // stored id that differs from the derived one is refused.
        RouteSegment segment = new RouteSegment(
            id,
            routeId,
            ordinal,
            type,
            start,
            end,
            length
        );
        if (!RouteSegment.create(routeId, ordinal, type, start, end, length).id().equals(id)) {
            throw new IllegalArgumentException("NON_DERIVED_ENGINEERED_SEGMENT_ID");
        }
        return segment;
    }

    /**
     * A position is the dimension text followed by x, y and z as 32-bit ints.
     */
    private static void writePosition(DataOutputStream out, RoadPosition position) throws IOException {
        writeText(out, position.dimension());
        out.writeInt(position.x());
        out.writeInt(position.y());
        out.writeInt(position.z());
    }

    private static RoadPosition readPosition(DataInputStream in) throws IOException {
        String dimension = readText(in);
        // Java evaluates arguments left to right, so the three readInt calls yield x, y and z in
        // the order they were written.
        return new RoadPosition(dimension, in.readInt(), in.readInt(), in.readInt());
    }

    /**
     * Only accepted decisions with a selected candidate and a cost can be stored; the budget
     * limits are checked before any decision bytes are written.
     */
    private static void writeDecision(DataOutputStream out, EngineeringDecision decision, int formatVersion)
        throws IOException {
        if (!decision.accepted()) {
            throw new IllegalArgumentException("SKIPPED_DECISION_IN_ENGINEERED_ARTIFACT");
        }
        EngineeringCandidate selected = decision.selectedCandidate().orElseThrow();
        if (
            decision.budgetReceipt().submittedCandidates() > MAX_CANDIDATES_PER_ROUTE
                || decision.budgetReceipt().sampledStations() > MAX_SAMPLED_STATIONS_PER_ROUTE
                || decision.candidateRejections().size() > MAX_REJECTIONS_PER_ROUTE
        ) {
            throw new IllegalArgumentException("ENGINEERING_DECISION_BUDGET_LIMIT");
        }
        // Field order is road class, direct length, policy and candidate-set roots, selected
        // candidate, cost, skip reason, rejections, budget receipt, then the decision digest.
        out.writeByte(decision.roadClass().ordinal());
        out.writeLong(decision.directLengthBlocks());
        writeRoot(out, decision.policyRoot());
        writeRoot(out, decision.candidateSetDigest());
        writeCandidateWithoutSegments(out, selected, formatVersion);
        out.writeLong(decision.cost().orElseThrow());
        out.writeByte(decision.skipReason().ordinal());
        // Copying into a TreeMap writes rejection codes in natural String order, which is the
        // strictly ascending order readDecision demands.
        TreeMap<String, CandidateRejectionReason> rejections =
            new TreeMap<>(decision.candidateRejections());
        out.writeInt(rejections.size());
        for (var rejection : rejections.entrySet()) {
            writeText(out, rejection.getKey());
            out.writeByte(rejection.getValue().ordinal());
        }
        EngineeringBudgetReceipt receipt = decision.budgetReceipt();
        out.writeInt(receipt.submittedCandidates());
        out.writeLong(receipt.sampledStations());
        out.writeInt(receipt.evaluatedCandidates());
        out.writeInt(receipt.costEvaluations());
        out.writeInt(receipt.rejectedCandidates());
        writeRoot(out, decision.deterministicDigest());
    }

    private static EngineeringDecision readDecision(
        DataInputStream in,
        List<RouteSegment> segments,
        int formatVersion
    ) throws IOException {
        RoadClass roadClass = enumOrdinal(
            RoadClass.class,
            in.readUnsignedByte(),
            "UNKNOWN_DECISION_ROAD_CLASS"
        );
        long direct = in.readLong();
        String policy = readRoot(in, "TRUNCATED_DECISION_POLICY_ROOT");
        String candidateSet = readRoot(in, "TRUNCATED_DECISION_CANDIDATE_SET_ROOT");
        // The selected candidate shares the segment list that readRoute passes in.
        EngineeringCandidate selected = readCandidateWithoutSegments(in, segments, formatVersion);
        long cost = in.readLong();
        // The skip reason is stored and read even for accepted decisions, so any valid ordinal
        // round-trips.
        EngineeringSkipReason skipReason = enumOrdinal(
            EngineeringSkipReason.class,
            in.readUnsignedByte(),
            "UNKNOWN_ENGINEERING_SKIP_REASON"
        );
        int rejectionCount = readCount(
            in,
            MAX_REJECTIONS_PER_ROUTE,
            "ENGINEERING_REJECTION_COUNT_LIMIT"
        );
        Map<String, CandidateRejectionReason> rejections = new TreeMap<>();
        String previousCode = null;
        // Rejection codes must strictly increase by String.compareTo, matching the writer's
        // TreeMap order; the same code appearing twice is refused.
        for (int index = 0; index < rejectionCount; index++) {
            String code = readText(in);
            if (previousCode != null && previousCode.compareTo(code) >= 0) {
                throw new IllegalArgumentException("UNSORTED_OR_DUPLICATE_ENGINEERING_REJECTIONS");
            }
            CandidateRejectionReason reason = enumOrdinal(
                CandidateRejectionReason.class,
                in.readUnsignedByte(),
                "UNKNOWN_CANDIDATE_REJECTION_REASON"
            );
            // NONE cannot appear as a recorded rejection reason.
            if (reason == CandidateRejectionReason.NONE) {
                throw new IllegalArgumentException("NONE_CANDIDATE_REJECTION_REASON");
            }
            rejections.put(code, reason);
            previousCode = code;
        }
        // Each receipt count is capped at 64 and sampled stations at 8,192; these come before the
        // decision digest, the last field of a route.
        int submitted = readCount(in, MAX_CANDIDATES_PER_ROUTE, "ENGINEERING_CANDIDATE_COUNT_LIMIT");
        long sampledStations = in.readLong();
        if (sampledStations < 0L || sampledStations > MAX_SAMPLED_STATIONS_PER_ROUTE) {
            throw new IllegalArgumentException("ENGINEERING_SAMPLED_STATION_LIMIT");
        }
        int evaluated = readCount(in, MAX_CANDIDATES_PER_ROUTE, "ENGINEERING_EVALUATION_COUNT_LIMIT");
        int costEvaluations = readCount(in, MAX_CANDIDATES_PER_ROUTE, "ENGINEERING_COST_EVALUATION_COUNT_LIMIT");
        int rejected = readCount(in, MAX_CANDIDATES_PER_ROUTE, "ENGINEERING_REJECTED_COUNT_LIMIT");
        EngineeringBudgetReceipt receipt = new EngineeringBudgetReceipt(
            submitted,
            sampledStations,
            evaluated,
            costEvaluations,
            rejected
        );
        String digest = readRoot(in, "TRUNCATED_DECISION_DIGEST");
        // The decision is rebuilt as accepted, with the selected candidate and cost always
        // present, mirroring the writer's refusal of skipped decisions.
        return new EngineeringDecision(
            roadClass,
            direct,
            policy,
            candidateSet,
            Optional.of(selected),
            segments,
            OptionalLong.of(cost),
            skipReason,
            rejections,
            receipt,
            digest
        );
    }

    /**
     * Writes the candidate's scalar fields and crossing runs but not its segments, which the route
     * already carries.
     */
    private static void writeCandidateWithoutSegments(
        DataOutputStream out,
        EngineeringCandidate candidate,
        int formatVersion
    ) throws IOException {
        writeText(out, candidate.id());
        out.writeByte(candidate.strategy().ordinal());
        out.writeLong(candidate.lengthBlocks());
        out.writeInt(candidate.riseBlocks());
        out.writeInt(candidate.interventionCells());
        out.writeInt(candidate.protectedCells());
        out.writeInt(candidate.sampledStations());
        writeBoolean(out, candidate.accessible());
        // At most 4,096 runs. Each is a kind byte (1 for bridge, 2 for tunnel), then the first and
        // last segment ordinals, then the evidence for that kind.
        if (candidate.crossingRuns().size() > MAX_CROSSING_RUNS_PER_ROUTE) {
            throw new IllegalArgumentException("ENGINEERING_CROSSING_RUN_COUNT_LIMIT");
        }
        out.writeInt(candidate.crossingRuns().size());
        for (EngineeringCrossingRun run : candidate.crossingRuns()) {
            if (run instanceof BridgeRunEvidence bridge) {
                out.writeByte(1);
                out.writeInt(bridge.firstSegmentOrdinal());
                out.writeInt(bridge.lastSegmentOrdinal());
                writeBridgeEvidence(out, bridge.evidence(), formatVersion);
            } else if (run instanceof TunnelRunEvidence tunnel) {
                out.writeByte(2);
                out.writeInt(tunnel.firstSegmentOrdinal());
                out.writeInt(tunnel.lastSegmentOrdinal());
                writeTunnelEvidence(out, tunnel.evidence(), formatVersion);
            } else {
                // Any other crossing-run type cannot be represented and aborts encoding.
                throw new IllegalArgumentException("UNKNOWN_ENGINEERING_CROSSING_RUN");
            }
        }
    }

    private static EngineeringCandidate readCandidateWithoutSegments(
        DataInputStream in,
        List<RouteSegment> segments,
        int formatVersion
    ) throws IOException {
        String id = readText(in);
        EngineeringStrategy strategy = enumOrdinal(
            EngineeringStrategy.class,
            in.readUnsignedByte(),
            "UNKNOWN_ENGINEERING_STRATEGY"
        );
        long length = in.readLong();
        int rise = in.readInt();
        int interventions = in.readInt();
        int protectedCells = in.readInt();
        int sampledStations = in.readInt();
        boolean accessible = readBoolean(in);
        int runCount = readCount(in, MAX_CROSSING_RUNS_PER_ROUTE, "ENGINEERING_CROSSING_RUN_COUNT_LIMIT");
        List<EngineeringCrossingRun> runs = new ArrayList<>(runCount);
        for (int index = 0; index < runCount; index++) {
            // The kind and both ordinals are read before the kind is checked, so an unknown kind
            // is reported only after nine bytes are consumed.
            int kind = in.readUnsignedByte();
            int first = in.readInt();
            int last = in.readInt();
            if (kind == 1) {
                runs.add(new BridgeRunEvidence(first, last, readBridgeEvidence(in, formatVersion)));
            } else if (kind == 2) {
                runs.add(new TunnelRunEvidence(first, last, readTunnelEvidence(in, formatVersion)));
            } else {
                throw new IllegalArgumentException("UNKNOWN_ENGINEERING_EVIDENCE_KIND");
            }
        }
        // The candidate receives the same segment list as the route and its decision.
        return new EngineeringCandidate(
            id,
            strategy,
            segments,
            length,
            rise,
            interventions,
            protectedCells,
            sampledStations,
            accessible,
            runs
        );
    }

    /**
     * Bridge evidence is the obstacle byte, ints, booleans and flags in a fixed order; the
     * trailing two station ints exist only from version 3 on.
     */
    private static void writeBridgeEvidence(
        DataOutputStream out,
        BridgeEvidence evidence,
        int formatVersion
    ) throws IOException {
        out.writeByte(evidence.obstacle().ordinal());
        out.writeInt(evidence.crossingLengthBlocks());
        out.writeInt(evidence.longestUnsupportedSpanBlocks());
        writeBoolean(out, evidence.startBearingSafe());
        writeBoolean(out, evidence.endBearingSafe());
        out.writeInt(evidence.bearingHeightDifferenceBlocks());
        out.writeInt(evidence.clearanceBlocks());
        writeBoolean(out, evidence.supportsVerified());
        writeBoolean(out, evidence.pillarZonesVerified());
        writeBoolean(out, evidence.wholeCrossingKnown());
        // Version 2 output omits these stations; preferredFormatVersion picks at least 3 whenever
        // any bridge has a graded approach.
        if (formatVersion >= GRADED_BRIDGE_FORMAT_VERSION) {
            out.writeInt(evidence.flatBodyFirstStation());
            out.writeInt(evidence.flatBodyLastStation());
        }
    }

    private static BridgeEvidence readBridgeEvidence(DataInputStream in, int formatVersion)
        throws IOException {
        BridgeObstacle obstacle = enumOrdinal(
            BridgeObstacle.class,
            in.readUnsignedByte(),
            "UNKNOWN_BRIDGE_OBSTACLE"
        );
        int length = in.readInt();
        int span = in.readInt();
        boolean start = readBoolean(in);
        boolean end = readBoolean(in);
        int height = in.readInt();
        int clearance = in.readInt();
        boolean supports = readBoolean(in);
        boolean pillars = readBoolean(in);
        boolean whole = readBoolean(in);
        // Version 2 bridges use the ten-argument constructor; versions 3 and 4 read two more ints,
        // evaluated left to right as the first and then the last flat-body station.
        if (formatVersion == LEGACY_FORMAT_VERSION) {
            return new BridgeEvidence(
                obstacle,
                length,
                span,
                start,
                end,
                height,
                clearance,
                supports,
                pillars,
                whole
            );
        }
        return new BridgeEvidence(
            obstacle,
            length,
            span,
            start,
            end,
            height,
            clearance,
            supports,
            pillars,
            whole,
            in.readInt(),
            in.readInt()
        );
    }

    private static void writeTunnelEvidence(
        DataOutputStream out,
        TunnelEvidence evidence,
        int formatVersion
    ) throws IOException {
        // Only version 4 writes the variant byte; at lower versions a tunnel must be
        // NATURAL_COVERED, which is what the reader assumes when no byte is present.
        if (formatVersion == FORMAT_VERSION) {
            out.writeByte(evidence.variant().ordinal());
        } else if (evidence.variant() != TunnelEvidence.Variant.NATURAL_COVERED) {
            throw new IllegalArgumentException("BOXED_TUNNEL_REQUIRES_VERSION_FOUR");
        }
        writeBoolean(out, evidence.startPortalSafe());
        writeBoolean(out, evidence.endPortalSafe());
        out.writeInt(evidence.minimumCoverBlocks());
        writeBoolean(out, evidence.waterRisk());
        writeBoolean(out, evidence.lavaRisk());
        writeBoolean(out, evidence.shellAndInteriorDefined());
        writeBoolean(out, evidence.lightingDefined());
        writeBoolean(out, evidence.wholeAlignmentKnown());
    }

    private static TunnelEvidence readTunnelEvidence(DataInputStream in, int formatVersion)
        throws IOException {
        // Versions before 4 carry no variant byte and decode as NATURAL_COVERED.
        TunnelEvidence.Variant variant = formatVersion == FORMAT_VERSION
            ? enumOrdinal(
                TunnelEvidence.Variant.class,
                in.readUnsignedByte(),
                "UNKNOWN_TUNNEL_VARIANT"
            )
            : TunnelEvidence.Variant.NATURAL_COVERED;
        // The reads are inline constructor arguments, evaluated left to right, so they must stay
        // in the writer's order: start portal, end portal, cover, water, lava, shell, lighting,
        // whole alignment.
        return new TunnelEvidence(
            variant,
            readBoolean(in),
            readBoolean(in),
            in.readInt(),
            readBoolean(in),
            readBoolean(in),
            readBoolean(in),
            readBoolean(in),
            readBoolean(in)
        );
    }

    /**
     * Strict UTF-8 encoding reports malformed input, such as an unpaired surrogate, instead of
     * substituting a replacement character, so text that would not round-trip is refused.
     */
    private static void writeText(DataOutputStream out, String text) throws IOException {
        byte[] bytes;
        try {
            ByteBuffer buffer = StandardCharsets.UTF_8.newEncoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .encode(CharBuffer.wrap(text));
            bytes = new byte[buffer.remaining()];
            buffer.get(bytes);
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("MALFORMED_ENGINEERING_TEXT", exception);
        }
        // Text must encode to between 1 and 2,048 bytes and contain no ISO control code points; it
        // is written as an int byte length followed by the bytes.
        if (
            bytes.length < 1
                || bytes.length > MAX_TEXT_UTF8_BYTES
                || text.codePoints().anyMatch(Character::isISOControl)
        ) {
            throw new IllegalArgumentException("ENGINEERING_TEXT_LIMIT");
        }
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    private static String readText(DataInputStream in) throws IOException {
        // A zero or oversize length is refused before any text bytes are read.
        int length = readPositiveCount(in, MAX_TEXT_UTF8_BYTES, "ENGINEERING_TEXT_LIMIT");
        byte[] bytes = in.readNBytes(length);
        if (bytes.length != length) {
            throw new EOFException("TRUNCATED_ENGINEERING_TEXT");
        }
        String decoded;
        try {
            decoded = StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(bytes))
                .toString();
        } catch (CharacterCodingException exception) {
            throw new IllegalArgumentException("MALFORMED_ENGINEERING_UTF8", exception);
        }
        // Blank text, control characters, or bytes that differ from the standard re-encoding of
        // the decoded string are all treated as non-canonical.
        if (
            decoded.isBlank()
                || decoded.codePoints().anyMatch(Character::isISOControl)
                || !Arrays.equals(bytes, decoded.getBytes(StandardCharsets.UTF_8))
        ) {
            throw new IllegalArgumentException("NON_CANONICAL_ENGINEERING_TEXT");
        }
        return decoded;
    }

    /**
     * Roots are written as raw ASCII with no length prefix; readRoot always consumes exactly 64
     * bytes, so that fixed width is what keeps writer and reader aligned.
     */
    private static void writeRoot(DataOutputStream out, String root) throws IOException {
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_ENGINEERING_ROOT");
        }
        out.write(root.getBytes(StandardCharsets.US_ASCII));
    }

    private static String readRoot(DataInputStream in, String errorCode) throws IOException {
        // Fewer than 64 remaining bytes is a truncation, raised with the caller's code and later
        // wrapped as TRUNCATED_ENGINEERING_ARTIFACT.
        byte[] bytes = in.readNBytes(64);
        if (bytes.length != 64) {
            throw new EOFException(errorCode);
        }
        String root = new String(bytes, StandardCharsets.US_ASCII);
        if (!CanonicalSha256.isSha256(root)) {
            throw new IllegalArgumentException("INVALID_ENGINEERING_ROOT");
        }
        return root;
    }

    /**
     * A boolean is one byte, 1 for true and 0 for false.
     */
    private static void writeBoolean(DataOutputStream out, boolean value) throws IOException {
        out.writeByte(value ? 1 : 0);
    }

    private static boolean readBoolean(DataInputStream in) throws IOException {
        int value = in.readUnsignedByte();
        // Only 0 and 1 are accepted, so each boolean has a single byte form; values 2 through 255
        // are rejected.
        if (value > 1) {
            throw new IllegalArgumentException("NON_CANONICAL_ENGINEERING_BOOLEAN");
        }
        return value == 1;
    }

    /**
     * Route road classes go through this helper so that NONE is excluded in addition to
     * out-of-range ordinals.
     */
    private static RoadClass roadClass(int ordinal) {
        RoadClass result = enumOrdinal(RoadClass.class, ordinal, "UNKNOWN_ENGINEERED_ROAD_CLASS");
        if (result == RoadClass.NONE) {
            throw new IllegalArgumentException("NONE_ENGINEERED_ROAD_CLASS");
        }
        return result;
    }

    /**
     * Maps an ordinal to the constant at that position, refusing ordinals past the last constant;
     * readUnsignedByte yields 0 to 255, so the negative case cannot arise from these callers.
     */
    private static <E extends Enum<E>> E enumOrdinal(Class<E> type, int ordinal, String errorCode) {
        E[] values = type.getEnumConstants();
        if (ordinal < 0 || ordinal >= values.length) {
            throw new IllegalArgumentException(errorCode);
        }
        return values[ordinal];
    }

    /**
     * Counts are signed ints, so a negative value, such as one with the high bit set in a corrupt
     * stream, fails the same check as a value above the maximum.
     */
    private static int readCount(DataInputStream in, int maximum, String errorCode) throws IOException {
        int count = in.readInt();
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(errorCode);
        }
        return count;
    }

    /**
     * Same as readCount but also refuses zero, reporting it with the same error code.
     */
    private static int readPositiveCount(DataInputStream in, int maximum, String errorCode)
        throws IOException {
        int count = readCount(in, maximum, errorCode);
        if (count == 0) {
            throw new IllegalArgumentException(errorCode);
        }
        return count;
    }

    /**
     * The lower bound is the fixed header with no graph: 8 marker bytes, a 4-byte version, four
     * 64-byte roots (256 bytes) and three 4-byte ints, 280 bytes in all.
     */
    private static void requireEncodedSize(byte[] encoded) {
        if (
            encoded == null
                || encoded.length < MAGIC.length + Integer.BYTES + 256 + Integer.BYTES * 3
                || encoded.length > MAX_BYTES
        ) {
            throw new IllegalArgumentException("ENGINEERING_ARTIFACT_SIZE_LIMIT");
        }
    }
}

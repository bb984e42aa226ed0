/*
 * Describes one construction section cut from an original crossing edge, as a validated record
 * that round-trips through a compact binary payload encoded as prefixed Base64. The payload is
 * hashed into a root digest. That root names the end nodes created for sides that are not attached
 * to a gateway; endNode, endpointNodeId and endNodes derive these nodes on demand rather than
 * storing them. assessGraph reads a graph back by decoding each end node's snapshot and grouping
 * descriptors by ordinal. It then requires the graph to hold exactly the nodes and edges those
 * descriptors imply. endDescriptors runs that assessment on an engineered network and maps each
 * created end to the route endpoint it sits on.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.structure.ConstructionSectionEndDescriptor;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Every list component holds exactly two entries, indexed by side 0 and side 1, and the compact
 * constructor checks this.
 */
public record ConstructionSectionDescriptor(
        String sourceEdgeId,
        String fullTopologyRootSha256,
        List<String> originalGatewayNodeIds,
        List<String> originalAnchorIds,
        List<Integer> originalStubLengths,
        int sectionOrdinal,
        List<RoadPosition> endPositions,
        List<EndDirection> outwardDirections,
        List<BoundaryReason> boundaryReasons
) {
    /**
     * A node counts as a construction end only when its source reference starts with this prefix.
     * endNode appends the root digest and "/first" or "/second" to it.
     */
    public static final String SOURCE_PREFIX = "b7_roads:construction_end/";
    public static final String SECTION_SOURCE_PREFIX = "b7_roads:construction_section/";
    /**
     * assessGraph derives its graph limits from this cap: at most 32 end nodes, 48 nodes and 32
     * edges.
     */
    public static final int MAX_SECTIONS_PER_BUNDLE = 16;
    /**
     * The ordinal is written as a full int, but values above 65535 are rejected at construction,
     * so decoding such a payload fails.
     */
    public static final int MAX_SECTION_ORDINAL = 0xffff;

    /**
     * decode rejects any string that lacks this prefix, and the prefix counts toward the
     * 512-character limit.
     */
    private static final String PAYLOAD_PREFIX = "construction-v1:";
    // ASCII "CSC1"
    private static final int MAGIC = 0x43534331;

    /**
     * The ordinal is stored as one byte in the payload, so reordering or inserting constants
     * changes what existing payloads decode to. A GATEWAY_ATTACHMENT side reuses the original
     * anchor, and every other reason gets a created end node.
     */
    public enum BoundaryReason { GATEWAY_ATTACHMENT, PHYSICAL_OBSTACLE, UNASSESSED, BUDGET }

    public record EndDirection(int x, int z) {
        public EndDirection {
            // Exactly one of x and z must be ±1 and the other 0, so (0,-1) passes and (1,1) fails
            // with a sum of 2. The long casts keep Math.abs(Integer.MIN_VALUE) from staying
            // negative.
            if (Math.abs((long) x) + Math.abs((long) z) != 1L) {
                throw new IllegalArgumentException("CONSTRUCTION_DIRECTION_NOT_CARDINAL");
            }
        }
    }

    /**
     * List.copyOf rejects null elements and freezes each list. If both sides are gateway
     * attachments the descriptor is rejected, so at least one end node is always created.
     */
    public ConstructionSectionDescriptor {
        var source = digest(sourceEdgeId);
        var topology = digest(fullTopologyRootSha256);
        var gateways = List.copyOf(originalGatewayNodeIds);
        var anchors = List.copyOf(originalAnchorIds);
        var stubs = List.copyOf(originalStubLengths);
        var ends = List.copyOf(endPositions);
        var directions = List.copyOf(outwardDirections);
        var reasons = List.copyOf(boundaryReasons);
        if (gateways.size() != 2 || anchors.size() != 2 || stubs.size() != 2 || ends.size() != 2
                || directions.size() != 2 || reasons.size() != 2 || sectionOrdinal < 0
                || sectionOrdinal > MAX_SECTION_ORDINAL || reasons.stream()
                .allMatch(BoundaryReason.GATEWAY_ATTACHMENT::equals)) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_SECTION_CARDINALITY");
        }
        // The two gateways and two anchors must be four distinct digests, because a set smaller
        // than 4 means an id was reused. Stub lengths must fall in 1..64.
        var participants = new HashSet<String>();
        gateways.forEach(value -> participants.add(digest(value)));
        anchors.forEach(value -> participants.add(digest(value)));
        if (participants.size() != 4 || stubs.stream().anyMatch(value -> value < 1 || value > 64)) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_ORIGINAL_ANCHORS");
        }
        var first = ends.getFirst();
        var second = ends.getLast();
        // Both ends share one dimension, which is written once with writeUTF and capped at 96
        // UTF-8 bytes. The ends must differ in x or z, and y is not compared.
        if (!first.dimension().equals(second.dimension())
                || first.dimension().getBytes(StandardCharsets.UTF_8).length > 96
                || (first.x() == second.x() && first.z() == second.z())) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_SECTION_POSITIONS");
        }
        // Binds the descriptor to its crossing: the source id must equal that of a length-1,
        // non-loop MAIN edge from the first anchor to the second, in that order.
        if (!source.equals(RoadEdge.create(first.dimension(), anchors.getFirst(), anchors.getLast(),
                RoadClass.MAIN, 1L, false).id())) {
            throw new IllegalArgumentException("CONSTRUCTION_SOURCE_EDGE_NOT_ORIGINAL_CROSSING");
        }
        sourceEdgeId = source;
        fullTopologyRootSha256 = topology;
        originalGatewayNodeIds = gateways;
        originalAnchorIds = anchors;
        originalStubLengths = stubs;
        endPositions = ends;
        outwardDirections = directions;
        boundaryReasons = reasons;
    }

    /**
     * Fixed layout: the magic number, six 32-byte digests, the ordinal, the dimension, then for
     * each side the stub length, x, y, z, two direction bytes and a reason byte. Equal records
     * therefore give equal strings, and rootSha256 relies on this.
     */
    public String payload() {
        try {
            var buffer = new ByteArrayOutputStream();
            try (var out = new DataOutputStream(buffer)) {
                out.writeInt(MAGIC);
                for (var value : List.of(sourceEdgeId, fullTopologyRootSha256,
                        originalGatewayNodeIds.getFirst(), originalGatewayNodeIds.getLast(),
                        originalAnchorIds.getFirst(), originalAnchorIds.getLast())) {
                    // Each hex digest becomes its raw bytes; decode reads every one back as
                    // exactly 32 bytes.
                    out.write(HexFormat.of().parseHex(value));
                }
                out.writeInt(sectionOrdinal);
                out.writeUTF(endPositions.getFirst().dimension());
                for (var side = 0; side < 2; side++) {
                    out.writeInt(originalStubLengths.get(side));
                    var position = endPositions.get(side);
                    out.writeInt(position.x());
                    out.writeInt(position.y());
                    out.writeInt(position.z());
                    out.writeByte(outwardDirections.get(side).x());
                    out.writeByte(outwardDirections.get(side).z());
                    out.writeByte(boundaryReasons.get(side).ordinal());
                }
            }
            // Uses URL-safe Base64 without padding. The 512-character cap includes the prefix and
            // is checked again in decode.
            var encoded = PAYLOAD_PREFIX
                    + Base64.getUrlEncoder().withoutPadding().encodeToString(buffer.toByteArray());
            if (encoded.length() > 512) {
                throw new IllegalArgumentException("CONSTRUCTION_PAYLOAD_LIMIT");
            }
            return encoded;
        } catch (IOException e) {
            // A ByteArrayOutputStream does not fail on write, so an IOException here is treated as
            // impossible.
            throw new AssertionError(e);
        }
    }

    /**
     * Accepts only the canonical encoding. After parsing, the descriptor is re-encoded and
     * compared with the input, so trailing bytes or any other spelling of the same data is
     * rejected. The Base64 decoder throws IllegalArgumentException on bad characters.
     */
    public static ConstructionSectionDescriptor decode(String value) {
        var snapshot = Objects.requireNonNull(value, "payload");
        if (!snapshot.startsWith(PAYLOAD_PREFIX)
                || snapshot.length() > 512) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_PAYLOAD");
        }
        var bytes = Base64.getUrlDecoder().decode(snapshot.substring(PAYLOAD_PREFIX.length()));
        try (var input = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (input.readInt() != MAGIC) {
                throw new IllegalArgumentException("CONSTRUCTION_PAYLOAD_VERSION");
            }
            var source = readDigest(input);
            var topology = readDigest(input);
            var gateways = List.of(readDigest(input), readDigest(input));
            var anchors = List.of(readDigest(input), readDigest(input));
            var ordinal = input.readInt();
            var dimension = input.readUTF();
            var stubs = new ArrayList<Integer>(2);
            var ends = new ArrayList<RoadPosition>(2);
            var directions = new ArrayList<EndDirection>(2);
            var reasons = new ArrayList<BoundaryReason>(2);
            for (var side = 0; side < 2; side++) {
                stubs.add(input.readInt());
                // One dimension is shared by both ends, matching the single writeUTF in payload.
                // Java evaluates arguments left to right, so the ints are read as x, y, z.
                ends.add(new RoadPosition(dimension, input.readInt(), input.readInt(), input.readInt()));
                // readByte is signed, so the byte written for -1 reads back as -1.
                directions.add(new EndDirection(input.readByte(), input.readByte()));
                // The reason byte is read unsigned and range-checked before indexing values().
                var reason = input.readUnsignedByte();
                if (reason >= BoundaryReason.values().length) {
                    throw new IllegalArgumentException("UNKNOWN_CONSTRUCTION_BOUNDARY_REASON");
                }
                reasons.add(BoundaryReason.values()[reason]);
            }
            var decoded = new ConstructionSectionDescriptor(source, topology, gateways, anchors,
                    stubs, ordinal, ends, directions, reasons);
            // read() returns -1 only when the stream is exhausted, so leftover bytes fail here, as
            // does any difference from the canonical re-encoding.
            if (input.read() != -1 || !decoded.payload().equals(snapshot)) {
                throw new IllegalArgumentException("NON_CANONICAL_CONSTRUCTION_PAYLOAD");
            }
            return decoded;
        } catch (IOException e) {
            // Input that ends early surfaces as an IOException from the data stream and is
            // reported as truncation.
            throw new IllegalArgumentException("TRUNCATED_CONSTRUCTION_PAYLOAD", e);
        }
    }

    /**
     * Any field change alters the payload, which changes this root and therefore the ids of the
     * created end nodes.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:construction-section:v1")
                .put(payload()).finish();
    }

    public String sourceReference() {
        return SECTION_SOURCE_PREFIX + rootSha256();
    }

    /**
     * checkSide rejects indices other than 0 and 1. The created node carries the full payload as
     * its snapshot, so assessGraph can rebuild the descriptor from the node alone.
     */
    public Optional<RoadNode> endNode(int side) {
        checkSide(side);
        return boundaryReasons.get(side) == BoundaryReason.GATEWAY_ATTACHMENT
                ? Optional.empty()
                : Optional.of(RoadNode.create(endPositions.get(side),
                        SOURCE_PREFIX + rootSha256() + (side == 0 ? "/first" : "/second"),
                        payload(), RoadClass.MAIN));
    }

    public String endpointNodeId(int side) {
        // A gateway-attached side falls back to the original anchor at the same index.
        return endNode(side).map(RoadNode::id).orElseGet(() -> originalAnchorIds.get(side));
    }

    public List<RoadNode> endNodes() {
        // Returns one or two nodes in side order, because the constructor forbids two gateway
        // sides.
        return IntStream.range(0, 2).mapToObj(this::endNode).flatMap(Optional::stream).toList();
    }

    public static List<ConstructionSectionEndDescriptor> endDescriptors(
            EngineeredRoadNetwork engineered
    ) {
        // assessGraph has already required each created end to be a degree-1 leaf, so edgesAt
        // yields its single edge.
        var sections = assessGraph(
                Objects.requireNonNull(engineered, "network").graph());
        var descriptors = new ArrayList<ConstructionSectionEndDescriptor>();
        for (var section : sections) {
            for (var side = 0; side < 2; side++) {
                var end = section.endNode(side);
                if (end.isEmpty()) {
                    continue;
                }
                var edge = engineered.graph().edgesAt(end.orElseThrow().id()).getFirst();
                var route = engineered.routes().stream()
                        .filter(entry -> entry.edgeId().equals(edge.id()))
                        .findFirst().orElseThrow(() ->
                                new IllegalArgumentException("CONSTRUCTION_ROUTE_MISSING"));
                var position = section.endPositions().get(side);
                // Compares the end position with the route's first segment start, then with its
                // last segment end. START wins when both match, and null when neither does.
                var endpoint = route.segments().getFirst().start().equals(position)
                        ? ConstructionSectionEndDescriptor.EndpointSide.START
                        : route.segments().getLast().end().equals(position)
                        ? ConstructionSectionEndDescriptor.EndpointSide.END
                        : null;
                if (endpoint == null) {
                    throw new IllegalArgumentException("CONSTRUCTION_ENGINEERED_ENDPOINT_CHANGED");
                }
                var direction = section.outwardDirections().get(side);
                descriptors.add(new ConstructionSectionEndDescriptor(
                        route.edgeId(), endpoint,
                        direction.x(), direction.z(), section.rootSha256()));
            }
        }
        // The collected list goes through boundedCopy before it is returned.
        return ConstructionSectionEndDescriptor.boundedCopy(descriptors);
    }

    public static List<ConstructionSectionDescriptor> assessGraph(SparseRoadGraph graph) {
        var source = Objects.requireNonNull(graph, "graph");
        // Returns an empty list for a graph without construction ends. Otherwise the graph must
        // contain nothing but described content.
        var ends = source.nodes().stream()
                .filter(node -> node.sourceReference().startsWith(SOURCE_PREFIX)).toList();
        if (ends.isEmpty()) {
            return List.of();
        }
        // Checked before any decoding, so oversized graphs are rejected cheaply.
        if (ends.size() > MAX_SECTIONS_PER_BUNDLE * 2
                || source.nodes().size() > MAX_SECTIONS_PER_BUNDLE * 3
                || source.edges().size() > MAX_SECTIONS_PER_BUNDLE * 2) {
            throw new IllegalArgumentException("CONSTRUCTION_GRAPH_LIMIT");
        }
        var byOrdinal = new TreeMap<Integer, ConstructionSectionDescriptor>();
        for (var node : ends) {
            var descriptor = decode(node.sourceSnapshot());
            // The node must be among the end nodes rebuilt from its own snapshot, so a snapshot
            // copied onto a node at another position or with another reference is rejected.
            if (!descriptor.endNodes().contains(node)) {
                throw new IllegalArgumentException("UNBOUND_CONSTRUCTION_END");
            }
            // Both ends of one section decode to the same descriptor and share an ordinal. A
            // different descriptor under the same ordinal is rejected, and the TreeMap returns
            // sections in ordinal order.
            var previous = byOrdinal.putIfAbsent(descriptor.sectionOrdinal(), descriptor);
            if (previous != null && !previous.equals(descriptor)) {
                throw new IllegalArgumentException("CONSTRUCTION_ORDINAL_REUSED");
            }
        }
        if (byOrdinal.size() > MAX_SECTIONS_PER_BUNDLE) {
            throw new IllegalArgumentException("CONSTRUCTION_SECTION_LIMIT");
        }
        // The lowest-ordinal section serves as reference. Every section must share its source
        // edge, topology root, gateways, anchors and stub lengths.
        var reference = byOrdinal.firstEntry().getValue();
        var expectedNodes = new HashSet<String>();
        var expectedEdges = new HashSet<String>();
        for (var section : byOrdinal.values()) {
            if (!reference.sourceEdgeId().equals(section.sourceEdgeId())
                    || !reference.fullTopologyRootSha256().equals(section.fullTopologyRootSha256())
                    || !reference.originalGatewayNodeIds().equals(section.originalGatewayNodeIds())
                    || !reference.originalAnchorIds().equals(section.originalAnchorIds())
                    || !reference.originalStubLengths().equals(section.originalStubLengths())) {
                throw new IllegalArgumentException("CONSTRUCTION_SOURCE_SCOPE_MISMATCH");
            }
            for (var side = 0; side < 2; side++) {
                var endpoint = source.node(section.endpointNodeId(side));
                // expectedNodes.add returns false for an id already claimed, so no endpoint may
                // serve two sections or two sides.
                if (endpoint == null || endpoint.roadClass() != RoadClass.MAIN
                        || !endpoint.position().equals(section.endPositions().get(side))
                        || !expectedNodes.add(endpoint.id())) {
                    throw new IllegalArgumentException("CONSTRUCTION_ENDPOINT_MISMATCH");
                }
                var end = section.endNode(side);
                if (end.isPresent()) {
                    if (!end.orElseThrow().equals(endpoint)
                            || source.degree(endpoint.id()) != 1) {
                        throw new IllegalArgumentException("CONSTRUCTION_END_NOT_EXACT_LEAF");
                    }
                } else {
                    // On a gateway side the gateway must be a MAIN leaf, and the anchor must have
                    // degree 2: its stub plus this section's edge.
                    var gateway = source.node(section.originalGatewayNodeIds().get(side));
                    if (gateway == null || gateway.roadClass() != RoadClass.MAIN
                            || source.degree(gateway.id()) != 1
                            || source.degree(endpoint.id()) != 2
                            || !expectedNodes.add(gateway.id())) {
                        throw new IllegalArgumentException(
                                "CONSTRUCTION_GATEWAY_STUB_MISSING");
                    }
                    // The stub is rebuilt from the recorded length and must exist as an edge with
                    // exactly those values.
                    var stub = RoadEdge.create(endpoint.dimension(), gateway.id(), endpoint.id(),
                            RoadClass.MAIN, section.originalStubLengths().get(side), false);
                    if (!source.edges().contains(stub) || !expectedEdges.add(stub.id())) {
                        throw new IllegalArgumentException("CONSTRUCTION_GATEWAY_STUB_CHANGED");
                    }
                }
            }
            // Each section owns one length-1 MAIN edge between its endpoints. A duplicate id means
            // two sections join the same pair of nodes.
            if (!expectedEdges.add(RoadEdge.create(section.endPositions().getFirst().dimension(),
                    section.endpointNodeId(0), section.endpointNodeId(1),
                    RoadClass.MAIN, 1L, false).id())) {
                throw new IllegalArgumentException("CONSTRUCTION_EDGE_REUSED");
            }
        }
        // Set equality ensures the graph has no node or edge beyond those claimed above.
        if (!expectedNodes.equals(source.nodes().stream().map(RoadNode::id)
                .collect(Collectors.toSet()))
                || !expectedEdges.equals(source.edges().stream().map(RoadEdge::id)
                .collect(Collectors.toSet()))) {
            throw new IllegalArgumentException("CONSTRUCTION_GRAPH_HAS_UNDESCRIBED_CONTENT");
        }
        // Since each section edge has length 1, the length check against Manhattan distance forces
        // section ends to be exactly 1 apart. For example, ends at (0,0) and (3,-4) have a
        // distance of 7 and fail.
        for (var edge : source.edges()) {
            var first = source.node(edge.firstNodeId()).position();
            var second = source.node(edge.secondNodeId()).position();
            var manhattan = Math.abs((long) first.x() - second.x())
                    + Math.abs((long) first.z() - second.z());
            if (edge.roadClass() != RoadClass.MAIN || edge.usefulLoop() || manhattan == 0
                    || edge.lengthBlocks() < manhattan
                    || !first.dimension().equals(reference.endPositions().getFirst().dimension())) {
                throw new IllegalArgumentException("INVALID_CONSTRUCTION_MAIN_EDGE");
            }
        }
        return List.copyOf(byOrdinal.values());
    }

    private static void checkSide(int side) {
        if (side < 0 || side > 1) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_SIDE");
        }
    }

    private static String readDigest(DataInputStream input) throws IOException {
        // readNBytes returns fewer bytes at end of stream, and the resulting IOException becomes a
        // truncation error in decode.
        var bytes = input.readNBytes(32);
        if (bytes.length != 32) {
            throw new IOException("TRUNCATED_CONSTRUCTION_DIGEST");
        }
        // HexFormat.of() writes lowercase hex.
        return HexFormat.of().formatHex(bytes);
    }

    private static String digest(String value) {
        // The value is returned unchanged when accepted; nothing is normalised.
        if (!CanonicalSha256.isSha256(value)) {
            throw new IllegalArgumentException("INVALID_CONSTRUCTION_DIGEST");
        }
        return value;
    }
}

/*
 * Validates a bridge crossing that a ruin gap interrupts into two facing stop positions, turns it
 * into a canonical text payload, and checks that a road graph matches it. The compact constructor
 * checks the digest form, the pair sizes, that the four original ids are distinct, that the gap is
 * bounded with both ends facing each other, and that sourceEdgeId is the main edge between the two
 * anchors. payload() writes the fields as binary, encodes them as unpadded URL-safe Base64 and
 * adds a prefix; decode() reverses this and rejects any string that does not re-encode to itself.
 * rootSha256() and endNodes() are derived from that payload, and assessGraph() decodes a marker
 * node's snapshot and requires the graph to be exactly the two approaches.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Base64;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * A bridge crossing interrupted by a bounded ruin gap: two stop positions facing each other
 * across the gap, bound to the original crossing and serialized as a canonical payload.
 */
public record BridgeRuinInterruption(String sourceEdgeId, String sourceCandidateId,
        List<String> originalGatewayNodeIds, List<String> originalAnchorIds,
        List<RoadPosition> stopPositions, List<EndDirection> outwardDirections,
        int fragmentLengthBlocks) {

    /**
     * Nodes whose source reference starts with this prefix are the ruin end markers: assessGraph
     * filters on it, and endNodes builds each reference from it plus the root digest and a side
     * suffix.
     */
    public static final String SOURCE_PREFIX = "b7_roads:bridge_ruin_end/";
    private static final String PAYLOAD_PREFIX = "bridge-ruin-v1:";
    private static final int MAGIC = 0x42524931; // "BRI1"
    /**
     * Upper bound on the x/z Manhattan distance between the two stops; the lower bound of 16 is
     * fixed in the constructor.
     */
    public static final int MAX_GAP_BLOCKS = 512;
    /**
     * Kept at 4 or below so it fits the single byte that payload writes.
     */
    public static final int MAX_FRAGMENT_BLOCKS = 4;

    /**
     * A unit step along x or z; longs keep Math.abs from overflowing on Integer.MIN_VALUE, so
     * (1,0) passes and (1,1) or (0,0) fail. Components are only -1, 0 or 1, so they fit the signed
     * bytes in the payload.
     */
    public record EndDirection(int x, int z) {
        public EndDirection {
            if (Math.abs((long) x) + Math.abs((long) z) != 1L) {
                throw new IllegalArgumentException("RUIN_END_DIRECTION_NOT_CARDINAL");
            }
        }
    }

    /**
     * digest() rejects anything that is not 64 lowercase hex characters, and the lists are copied
     * so the record holds its own unmodifiable pairs.
     */
    public BridgeRuinInterruption {
        sourceEdgeId = digest(sourceEdgeId);
        sourceCandidateId = digest(sourceCandidateId);
        originalGatewayNodeIds = List.copyOf(originalGatewayNodeIds);
        originalAnchorIds = List.copyOf(originalAnchorIds);
        stopPositions = List.copyOf(stopPositions);
        outwardDirections = List.copyOf(outwardDirections);
        if (originalGatewayNodeIds.size() != 2 || originalAnchorIds.size() != 2
                || stopPositions.size() != 2 || outwardDirections.size() != 2
                || fragmentLengthBlocks < 1
                || fragmentLengthBlocks > MAX_FRAGMENT_BLOCKS) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUIN_CARDINALITY");
        }
        // Passing the ids through digest() also enforces the hex form that payload later parses;
        // four distinct values mean no gateway repeats an anchor and neither pair holds a
        // duplicate.
        var distinct = new java.util.HashSet<String>();
        for (var id : originalGatewayNodeIds) {
            distinct.add(digest(id));
        }
        for (var id : originalAnchorIds) {
            distinct.add(digest(id));
        }
        if (distinct.size() != 4) {
            throw new IllegalArgumentException("RUIN_ORIGINAL_NODES_NOT_DISTINCT");
        }
        var first = stopPositions.getFirst();
        var last = stopPositions.getLast();
        if (!first.dimension().equals(last.dimension())) {
            throw new IllegalArgumentException("RUIN_CROSSES_DIMENSIONS");
        }
        // Long arithmetic keeps extreme coordinates from overflowing. Example: first stop at x=0
        // facing (1,0), last at x=20 facing (-1,0): dx=20, span 20, first dot +20 > 0, last dot
        // -20 < 0, so the gap is accepted.
        long dx = (long) last.x() - first.x();
        long dz = (long) last.z() - first.z();
        long span = Math.abs(dx) + Math.abs(dz);
        // Both ends must face into the gap from opposite sides.
        if (span < 16L
                || span > MAX_GAP_BLOCKS
                || Math.abs((long) first.y() - last.y()) > 32L
                || dx * outwardDirections.getFirst().x() + dz * outwardDirections.getFirst().z() <= 0
                || dx * outwardDirections.getLast().x() + dz * outwardDirections.getLast().z() >= 0) {
            throw new IllegalArgumentException("INVALID_BOUNDED_RUIN_GAP");
        }
        // The source edge must be the length-1, non-loop main edge between the two anchors in the
        // stops' dimension, so the interruption stays bound to the crossing it replaces.
        var expectedEdge = RoadEdge.create(first.dimension(), originalAnchorIds.getFirst(),
                originalAnchorIds.getLast(), RoadClass.MAIN, 1L, false).id();
        if (!sourceEdgeId.equals(expectedEdge)) {
            throw new IllegalArgumentException("RUIN_SOURCE_EDGE_NOT_ORIGINAL_CROSSING");
        }
    }

    /**
     * Layout: magic int, six raw 32-byte digests, the dimension in modified UTF-8, then x, y, z
     * ints and direction bytes for each stop, then the fragment byte.
     */
    public String payload() {
        try {
            var byteArrayOutputStream = new ByteArrayOutputStream();
            var stream = new DataOutputStream(byteArrayOutputStream);
            stream.writeInt(MAGIC);
            for (String id : List.of(sourceEdgeId, sourceCandidateId, originalGatewayNodeIds.getFirst(),
                    originalGatewayNodeIds.getLast(), originalAnchorIds.getFirst(),
                    originalAnchorIds.getLast())) {
                // Every id has passed digest(), so this always yields 32 bytes, and HexFormat
                // formats back to lowercase, which matches the regex on decode.
                stream.write(HexFormat.of().parseHex(id));
            }
            stream.writeUTF(stopPositions.getFirst().dimension());
            for (int index = 0; index < 2; index++) {
                var position = stopPositions.get(index);
                stream.writeInt(position.x());
                stream.writeInt(position.y());
                stream.writeInt(position.z());
                stream.writeByte(outwardDirections.get(index).x());
                stream.writeByte(outwardDirections.get(index).z());
            }
            stream.writeByte(fragmentLengthBlocks);
            stream.flush();
            String payload = PAYLOAD_PREFIX + Base64.getUrlEncoder().withoutPadding()
                    .encodeToString(byteArrayOutputStream.toByteArray());
            // A long dimension name can exceed the limit; decode applies the same cap, so every
            // payload returned here can be decoded.
            if (payload.length() > 512) {
                throw new IllegalArgumentException("RUIN_PAYLOAD_TOO_LARGE");
            }
            return payload;
        } catch (IOException e) {
            // ByteArrayOutputStream does not throw IOException, so reaching this branch is treated
            // as impossible.
            throw new AssertionError(e);
        }
    }

    public static BridgeRuinInterruption decode(String payload) {
        Objects.requireNonNull(payload, "payload");
        if (!payload.startsWith(PAYLOAD_PREFIX)
                || payload.length() > 512) {
            throw new IllegalArgumentException("INVALID_RUIN_PAYLOAD");
        }
        // Characters outside the URL-safe alphabet make the decoder throw
        // IllegalArgumentException.
        byte[] bytes = Base64.getUrlDecoder().decode(payload.substring(PAYLOAD_PREFIX.length()));
        try (var stream = new DataInputStream(new ByteArrayInputStream(bytes))) {
            if (stream.readInt() != MAGIC) {
                throw new IllegalArgumentException("RUIN_PAYLOAD_VERSION");
            }
            // Reads must follow exactly the order in which payload writes.
            var edge = readDigest(stream);
            var candidate = readDigest(stream);
            var gateways = List.of(readDigest(stream), readDigest(stream));
            var anchors = List.of(readDigest(stream), readDigest(stream));
            String dimension = stream.readUTF();
            var first = new RoadPosition(dimension, stream.readInt(), stream.readInt(), stream.readInt());
            // Signed reads return -1 intact; anything other than a cardinal pair fails in the
            // EndDirection constructor.
            var firstDirection = new EndDirection(stream.readByte(), stream.readByte());
            var second = new RoadPosition(dimension, stream.readInt(), stream.readInt(), stream.readInt());
            var secondDirection = new EndDirection(stream.readByte(), stream.readByte());
            var interruption = new BridgeRuinInterruption(edge, candidate, gateways, anchors,
                    List.of(first, second), List.of(firstDirection, secondDirection),
                    stream.readUnsignedByte());
            // Trailing bytes, or any spelling that does not re-encode to the same string, are
            // rejected, so each interruption has one payload string and one stable root digest.
            if (stream.read() != -1 || !interruption.payload().equals(payload)) {
                throw new IllegalArgumentException("NON_CANONICAL_RUIN_PAYLOAD");
            }
            return interruption;
        } catch (IOException exception) {
            // A truncated stream shows up as an EOFException or as readDigest's IOException, and
            // both are reported here as one argument error.
            throw new IllegalArgumentException("TRUNCATED_RUIN_PAYLOAD", exception);
        }
    }

    /**
     * The domain string separates this hash from others over the same payload, and equal payloads
     * always give equal roots.
     */
    public String rootSha256() {
        return new CanonicalSha256("dtc-road-network:bridge-ruin-interruption:v1")
                .put(payload()).finish();
    }

    /** The two main-road end nodes bound to this payload and its root digest. */
    public List<RoadNode> endNodes() {
        // Both nodes carry the full payload as their snapshot, so either one can be decoded; only
        // the suffix differs between them.
        var root = rootSha256();
        var payload = payload();
        return List.of(
                RoadNode.create(stopPositions.getFirst(), SOURCE_PREFIX + root + "/first",
                        payload, RoadClass.MAIN),
                RoadNode.create(stopPositions.getLast(), SOURCE_PREFIX + root + "/second",
                        payload, RoadClass.MAIN));
    }

    /**
     * Returns empty when the graph has no ruin end markers; otherwise requires the graph to be
     * exactly the two approaches bound to one payload.
     */
    public static Optional<BridgeRuinInterruption> assessGraph(SparseRoadGraph graph) {
        Objects.requireNonNull(graph, "graph");
        var markers = graph.nodes().stream()
                .filter(node -> node.sourceReference().startsWith(SOURCE_PREFIX)).toList();
        if (markers.isEmpty()) {
            return Optional.empty();
        }
        // The shape expected is one chain per side, gateway, anchor and end, which gives 6 nodes
        // and 4 edges, with exactly 2 markers.
        if (markers.size() != 2 || graph.nodes().size() != 6 || graph.edges().size() != 4) {
            throw new IllegalArgumentException("INVALID_RUIN_GRAPH_CARDINALITY");
        }
        // Decoding only the first marker is enough because the next check requires both markers to
        // equal the nodes rebuilt from that payload.
        var interruption = decode(markers.getFirst().sourceSnapshot());
        var endNodes = interruption.endNodes();
        if (!Set.copyOf(markers).equals(Set.copyOf(endNodes))) {
            throw new IllegalArgumentException("RUIN_END_NODES_DO_NOT_BIND_SAME_PAYLOAD");
        }
        var expectedNodeIds = new HashSet<String>();
        var expectedEdgeIds = new HashSet<String>();
        for (int index = 0; index < 2; index++) {
            var gateway = graph.node(interruption.originalGatewayNodeIds().get(index));
            var anchor = graph.node(interruption.originalAnchorIds().get(index));
            var end = endNodes.get(index);
            // A missing node comes back as null here. Gateways and ends must be leaves and anchors
            // must have degree 2, forming gateway–anchor–end.
            if (gateway == null || anchor == null
                    || gateway.roadClass() != RoadClass.MAIN
                    || anchor.roadClass() != RoadClass.MAIN
                    || graph.degree(gateway.id()) != 1
                    || graph.degree(anchor.id()) != 2
                    || graph.degree(end.id()) != 1) {
                throw new IllegalArgumentException("RUIN_APPROACH_ENDPOINTS_MISMATCH");
            }
            expectedNodeIds.add(gateway.id());
            expectedNodeIds.add(anchor.id());
            expectedNodeIds.add(end.id());
            expectedEdgeIds.add(RoadEdge.create(end.dimension(), gateway.id(),
                    anchor.id(), RoadClass.MAIN, 1L, false).id());
            expectedEdgeIds.add(RoadEdge.create(end.dimension(), anchor.id(),
                    end.id(), RoadClass.MAIN, 1L, false).id());
        }
        // Six distinct ids mean the sides share no node. The graph must not be connected within
        // its dimension, so the gap is real, and the node and edge id sets must match exactly.
        if (expectedNodeIds.size() != 6 || graph.isConnectedWithinEachDimension()
                || !graph.nodes().stream().map(RoadNode::id).collect(java.util.stream.Collectors.toSet())
                        .equals(expectedNodeIds)
                || !graph.edges().stream().map(RoadEdge::id).collect(java.util.stream.Collectors.toSet())
                        .equals(expectedEdgeIds)) {
            throw new IllegalArgumentException("RUIN_GRAPH_MUST_BE_EXACTLY_TWO_APPROACHES");
        }
        // Every edge is main, not a loop, and lies in the stops' dimension, and its stated length
        // is nonzero and at least the x/z Manhattan distance between its endpoints.
        for (var edge : graph.edges()) {
            var first = graph.node(edge.firstNodeId()).position();
            var second = graph.node(edge.secondNodeId()).position();
            long length = Math.abs((long) first.x() - second.x())
                    + Math.abs((long) first.z() - second.z());
            if (edge.roadClass() != RoadClass.MAIN || edge.usefulLoop()
                    || !first.dimension().equals(interruption.stopPositions().getFirst().dimension())
                    || edge.lengthBlocks() < length || length == 0) {
                throw new IllegalArgumentException("INVALID_RUIN_APPROACH_EDGE");
            }
        }
        return Optional.of(interruption);
    }

    /**
     * readNBytes returns fewer bytes at end of stream instead of throwing, so the length is
     * checked explicitly.
     */
    private static String readDigest(DataInputStream stream) throws IOException {
        byte[] bytes = stream.readNBytes(32);
        if (bytes.length != 32) {
            throw new IOException("TRUNCATED_RUIN_DIGEST");
        }
        return HexFormat.of().formatHex(bytes);
    }

    /**
     * The pattern allows lowercase only, so hex parsing and formatting round-trip the same string.
     */
    private static String digest(String value) {
        if (value == null || !value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException("INVALID_RUIN_DIGEST");
        }
        return value;
    }
}

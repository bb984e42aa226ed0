/*
 * Checks a list of verified city gateway publications against a consolidated sparse road graph and
 * builds an Assessment of which cities and gateways the graph reaches. assess first checks every
 * publication's gateways for consistency and records which of them the graph already contains. It
 * then takes the first matching case in a fixed order: construction sections, a bridge-ruin
 * interruption, a partial pair of selected gateways, every city connected, or a connected subset
 * of cities. The scoped cases rebuild each gateway's expected anchor node from its outward
 * direction and stub length and compare it with the graph. matchesManifestCityRecords later
 * compares a manifest's connection list with such an assessment, and every rejection is an
 * IllegalArgumentException whose message is a reason code.
 */
package com.ixnovik.roadnetwork.persistence;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.BridgeRuinInterruption;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/** Checks published city gateways against a consolidated road graph and derives city-stage records. */
public final class CityConnectionStageBinding {
    /**
     * Reason code given to every skipped city or gateway record, and one of the markers by which a
     * manifest record is recognised as city-stage output.
     */
    public static final String PENDING_REASON = "PENDING_NETWORK_CONNECTION";

    private CityConnectionStageBinding() {
    }

    /**
     * Checks manifest connections against an assessment. A full assessment admits no
     * pending, bridge-ruin, construction-section or interrupted records; a partial one
     * requires its city-stage records to appear exactly and in the same order.
     */
    public static boolean matchesManifestCityRecords(
            Assessment assessment, List<ConnectionRecord> connections) {
        // Both arguments are required; a null list fails here rather than during streaming.
        Objects.requireNonNull(assessment, "assessment");
        Objects.requireNonNull(connections, "connections");
        // A full assessment never holds city records (its constructor rejects them), so the
        // manifest must hold nothing that looks like city-stage output: a pending, bridge-ruin or
        // construction reason, a construction-section source id, or an interrupted outcome.
        if (!assessment.partial()) {
            return connections.stream().noneMatch(record -> PENDING_REASON.equals(
                            record.reasonCode().orElse(null))
                    || "BRIDGE_RUIN_INTERRUPTION".equals(
                            record.reasonCode().orElse(null))
                    || "CONSTRUCTION_SECTION".equals(
                            record.reasonCode().orElse(null))
                    || record.sourceId().startsWith(
                            "b7_roads:construction_section/")
                    || record.outcome() == ConnectionOutcome.INTERRUPTED);
        }
        // Source ids of the assessment's records; only manifest records with these ids take part
        // in the final equality check.
        java.util.Set<String> retained = assessment.cityRecords().stream()
                .map(ConnectionRecord::sourceId).collect(Collectors.toSet());
        // A record that looks like city-stage output, including any source id with the cities
        // prefix, but that the assessment did not produce makes the manifest invalid.
        if (connections.stream().anyMatch(record ->
                (record.sourceId().startsWith("b7_cities:") || PENDING_REASON.equals(
                        record.reasonCode().orElse(null))
                        || "BRIDGE_RUIN_INTERRUPTION".equals(
                                record.reasonCode().orElse(null))
                        || "CONSTRUCTION_SECTION".equals(
                                record.reasonCode().orElse(null))
                        || record.sourceId().startsWith(
                                "b7_roads:construction_section/")
                        || record.outcome() == ConnectionOutcome.INTERRUPTED)
                        && !retained.contains(record.sourceId()))) {
            return false;
        }
        // The retained records, kept in manifest order, must equal the assessment's sorted list
        // element for element. Unrelated records may sit between them. For example, assessment [A,
        // B] and manifest [X, B, A] give [B, A], which does not match, so the result is false.
        return connections.stream()
                .filter(record -> retained.contains(record.sourceId()))
                .toList().equals(assessment.cityRecords());
    }

    /**
     * Requires at least one publication. Every city must publish at least one gateway, and gateway
     * ids and node ids must be unique across all publications.
     */
    public static Assessment assess(
            List<VerifiedGatewayPublication> publications, SparseRoadGraph graph) {
        Objects.requireNonNull(publications, "publications");
        Objects.requireNonNull(graph, "graph");
        if (publications.isEmpty()) {
            throw new IllegalArgumentException("EMPTY_CITY_STAGE_PUBLICATIONS");
        }
        // These sets are shared across all publications. cityIds and gatewayIds reject duplicates.
        // dimensions and contractRoots are gathered for the later single-dimension and
        // unpublished-node checks.
        java.util.Set<String> cityIds = new java.util.HashSet<>();
        java.util.Set<String> gatewayIds = new java.util.HashSet<>();
        java.util.Set<String> dimensions = new java.util.HashSet<>();
        java.util.Set<String> contractRoots = new java.util.HashSet<>();
        // Maps each published gateway node id to its node. putIfAbsent below rejects a node id
        // published twice, even by different cities.
        Map<String, RoadNode> publishedNodes = new java.util.HashMap<>();
        List<CityState> states = new java.util.ArrayList<>(publications.size());
        // Collects gateways whose node is already in the graph, in publication order and in sorted
        // order within each city; the scoped checks index into this list.
        List<CityGatewayEndpoint> present = new java.util.ArrayList<>();
        boolean partial = false;
        int connectedCities = 0;
        for (VerifiedGatewayPublication publication : publications) {
            Objects.requireNonNull(publication, "publication");
            if (!cityIds.add(publication.cityId())) {
                throw new IllegalArgumentException("DUPLICATE_CITY_STAGE_CITY");
            }
            dimensions.add(publication.dimension());
            contractRoots.add(publication.contractRootSha256());
            // Sorting by gateway id and then by root hash makes getFirst and the record lists
            // independent of the order in which endpoints were published.
            List<CityGatewayEndpoint> endpoints = publication.endpoints().stream()
                    .sorted(Comparator.comparing(CityGatewayEndpoint::gatewayId)
                            .thenComparing(CityGatewayEndpoint::gatewayRootSha256))
                    .toList();
            if (endpoints.isEmpty()) {
                throw new IllegalArgumentException("EMPTY_CITY_STAGE_GATEWAYS");
            }
            int connectedHere = 0;
            for (CityGatewayEndpoint endpoint : endpoints) {
                RoadNode publishedNode = endpoint.node();
                // Each endpoint must belong to this city and contract root, its node must be in
                // the publication's dimension, and the node's source reference and snapshot must
                // equal the gateway id and the contract root. The two uniqueness registrations
                // come last, so they run only for endpoints that passed the earlier checks.
                if (!publication.cityId().equals(endpoint.cityId())
                        || !publication.contractRootSha256()
                                .equals(endpoint.contractRootSha256())
                        || !publication.dimension().equals(publishedNode.dimension())
                        || !endpoint.gatewayId().equals(publishedNode.sourceReference())
                        || !publication.contractRootSha256()
                                .equals(publishedNode.sourceSnapshot())
                        || !gatewayIds.add(endpoint.gatewayId())
                        || publishedNodes.putIfAbsent(publishedNode.id(), publishedNode) != null) {
                    throw new IllegalArgumentException("INVALID_CITY_STAGE_GATEWAY");
                }
                // A null node means the graph does not yet contain this gateway. A node that is
                // present must equal the published node exactly, or the graph has altered it.
                RoadNode currentNode = graph.node(publishedNode.id());
                if (currentNode != null) {
                    if (!publishedNode.equals(currentNode)) {
                        throw new IllegalArgumentException("CITY_STAGE_GATEWAY_NODE_CHANGED");
                    }
                    connectedHere++;
                    present.add(endpoint);
                }
            }
            // A city is partial when some but not all of its gateways are present. For example, 2
            // of 4 present sets partial, while 0 or 4 do not.
            if (connectedHere != 0 && connectedHere != endpoints.size()) {
                partial = true;
            }
            // A city counts as connected only when every one of its sorted gateways is present.
            boolean cityConnected = connectedHere == endpoints.size();
            if (cityConnected) {
                connectedCities++;
            }
            states.add(new CityState(publication, endpoints, cityConnected));
        }
        // Construction sections take precedence over a bridge ruin, and both override the partial
        // or full classification computed above.
        List<ConstructionSectionDescriptor> construction =
                ConstructionSectionDescriptor.assessGraph(graph);
        if (!construction.isEmpty()) {
            return assessConstructionSections(
                    states, cityIds, dimensions, present, graph, construction);
        }
        java.util.Optional<BridgeRuinInterruption> bridgeRuin =
                BridgeRuinInterruption.assessGraph(graph);
        if (bridgeRuin.isPresent()) {
            return assessInterruptedBridge(
                    states, cityIds, dimensions, present, graph, bridgeRuin.orElseThrow());
        }
        // Bridge-ruin end nodes are only valid inside an interrupted-bridge scope.
        if (graph.nodes().stream().anyMatch(node ->
                node.sourceReference().startsWith(
                        "b7_roads:bridge_ruin_end/"))) {
            throw new IllegalArgumentException("INVALID_BRIDGE_RUIN_SCOPE");
        }
        // At least one city has a mix of present and missing gateways, so only the two-gateway
        // selected-endpoint shape can still be accepted.
        if (partial) {
            return assessSelectedEndpoints(
                    states, cityIds, dimensions, present, graph);
        }
        // Every city has all of its gateways in the graph. This is a full assessment with the
        // sorted city ids and, as its constructor requires, no records.
        if (connectedCities == publications.size()) {
            return new Assessment(false, cityIds.stream().sorted().toList(), List.of());
        }
        // Here each city has either all or none of its gateways present. At least two fully
        // connected cities, one dimension and a graph connected within each dimension are
        // required. For example, 3 cities with 2 fully connected pass, while only 1 fully
        // connected throws.
        if (connectedCities < 2 || dimensions.size() != 1
                || !graph.isConnectedWithinEachDimension()) {
            throw new IllegalArgumentException("CITY_STAGE_NOT_CONNECTED");
        }
        // Every city, connected or not, must publish exactly four gateways, and each gateway of a
        // connected city must be a leaf with exactly one edge in the graph.
        for (CityState state : states) {
            if (state.endpoints().size() != 4) {
                throw new IllegalArgumentException("CITY_STAGE_REQUIRES_FOUR_GATEWAYS");
            }
            if (state.connected()) {
                for (CityGatewayEndpoint endpoint : state.endpoints()) {
                    if (graph.degree(endpoint.node().id()) != 1) {
                        throw new IllegalArgumentException("CITY_STAGE_GATEWAY_NOT_LEAF");
                    }
                }
            }
        }
        // Any graph node whose snapshot is one of the published contract roots must be exactly a
        // published gateway node, so the graph cannot hold extra nodes attributed to those
        // contracts.
        for (RoadNode node : graph.nodes()) {
            if (contractRoots.contains(node.sourceSnapshot())
                    && !node.equals(publishedNodes.get(node.id()))) {
                throw new IllegalArgumentException("UNPUBLISHED_CITY_STAGE_GATEWAY");
            }
        }
        // One record per city: connected through its first sorted gateway with that gateway's road
        // class, or skipped as pending.
        List<ConnectionRecord> records = new java.util.ArrayList<>(states.size());
        for (CityState state : states) {
            if (state.connected()) {
                CityGatewayEndpoint first = state.endpoints().getFirst();
                records.add(ConnectionRecord.connected(
                        state.publication().cityId(), first.roadClass(), first.node().id()));
            } else {
                records.add(ConnectionRecord.skipped(state.publication().cityId(), PENDING_REASON));
            }
        }
        // A null comparator sorts by ConnectionRecord's natural ordering, the order that
        // matchesManifestCityRecords expects the manifest to follow.
        records.sort(null);
        return new Assessment(true, cityIds.stream().sorted().toList(), records);
    }

    /**
     * Accepts a partial stage of exactly two present gateways of different cities
     * with the same road class, each a leaf with a matching anchor stub, whose
     * anchors are joined by a single crossing edge and nothing else.
     */
    private static Assessment assessSelectedEndpoints(
            List<CityState> states,
            java.util.Set<String> cityIds,
            java.util.Set<String> dimensions,
            List<CityGatewayEndpoint> present,
            SparseRoadGraph graph) {
        // The graph must be exactly two gateways, two anchors, two stubs and one crossing, which
        // gives 4 nodes and 3 edges. The two present gateways must belong to different cities and
        // share a road class, every city must publish four gateways, and all must lie in one
        // connected dimension.
        if (present.size() != 2 || graph.nodes().size() != 4
                || graph.edges().size() != 3 || dimensions.size() != 1
                || !graph.isConnectedWithinEachDimension()
                || present.get(0).cityId().equals(present.get(1).cityId())
                || present.get(0).roadClass() != present.get(1).roadClass()
                || states.stream().anyMatch(state -> state.endpoints().size() != 4)) {
            throw new IllegalArgumentException("PARTIAL_CITY_GATEWAY_SET");
        }
        // nodeIds gathers each gateway and its anchor; a failed add means two gateways share a
        // node or an anchor.
        List<RoadNode> gatewayAnchors = new java.util.ArrayList<>(2);
        java.util.Set<String> nodeIds = new java.util.HashSet<>();
        for (CityGatewayEndpoint endpoint : present) {
            RoadNode node = endpoint.node();
            if (graph.degree(node.id()) != 1) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_NOT_LEAF");
            }
            // The degree check above guarantees that this leaf has exactly one edge, its stub.
            RoadEdge stub = graph.edgesAt(node.id()).getFirst();
            long stubLength = stub.lengthBlocks();
            // Stub lengths are accepted only from 1 to 64 blocks inclusive.
            if (stubLength < 1L || stubLength > 64L) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_STUB_LENGTH");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition source = node.position();
            RoadPosition anchorPosition;
            try {
                // The anchor lies stubLength blocks from the gateway along its outward direction,
                // at the same height. For example, a gateway at x=100, z=-20 with step (1, 0) and
                // length 8 gives an anchor at x=108, z=-20. toIntExact turns an out-of-range
                // coordinate into the overflow reason code.
                anchorPosition = new RoadPosition(source.dimension(),
                        Math.toIntExact(source.x() + outward.stepX() * stubLength),
                        source.y(),
                        Math.toIntExact(source.z() + outward.stepZ() * stubLength));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "SELECTED_GATEWAY_STUB_OVERFLOW", exception);
            }
            // Rebuilds the anchor id from a canonical SHA-256 over the gateway id, gateway root
            // hash, direction name and stub length. The graph's anchor must match this derivation
            // exactly.
            RoadNode anchor = RoadNode.create(anchorPosition,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256(
                                    "dtc-road-network:gateway-backbone-anchor-id:v1")
                                    .put(endpoint.gatewayId())
                                    .put(endpoint.gatewayRootSha256())
                                    .put(outward.name())
                                    .put(Math.toIntExact(stubLength))
                                    .finish(),
                    endpoint.gatewayRootSha256(), endpoint.roadClass());
            // The stub must lead to the rebuilt anchor and equal a freshly created stub edge. The
            // anchor must have degree 2 (stub plus crossing), and no id may repeat across the two
            // gateways.
            if (!anchor.equals(graph.node(stub.otherNode(node.id())))
                    || !stub.equals(RoadEdge.create(node.dimension(), node.id(),
                            anchor.id(), endpoint.roadClass(), stubLength, false))
                    || graph.degree(anchor.id()) != 2
                    || !nodeIds.add(node.id()) || !nodeIds.add(anchor.id())) {
                throw new IllegalArgumentException("SELECTED_GATEWAY_STUB_MISMATCH");
            }
            gatewayAnchors.add(anchor);
        }
        RoadNode anchorA = gatewayAnchors.get(0);
        RoadNode anchorB = gatewayAnchors.get(1);
        // Manhattan distance over x and z, widened to long so that subtracting extreme int
        // coordinates cannot overflow. For example, anchors at (0,0) and (30,-40) give 70.
        long manhattan = Math.abs((long) anchorA.position().x() - anchorB.position().x())
                + Math.abs((long) anchorA.position().z() - anchorB.position().z());
        // Counts edges joining exactly the two anchors in their dimension and road class, with no
        // useful loop and no shorter than the Manhattan distance. The anchors are distinct here,
        // which Set.of requires.
        long crossings = graph.edges().stream()
                .filter(edge -> java.util.Set.of(edge.firstNodeId(), edge.secondNodeId())
                        .equals(java.util.Set.of(anchorA.id(), anchorB.id()))
                        && edge.dimension().equals(anchorA.dimension())
                        && edge.roadClass() == present.get(0).roadClass()
                        && !edge.usefulLoop()
                        && edge.lengthBlocks() >= manhattan)
                .count();
        // Exactly one such crossing, together with a node set equal to the four checked ids, shows
        // that the graph holds nothing beyond this connection.
        if (crossings != 1L || !nodeIds.equals(graph.nodes().stream()
                .map(RoadNode::id).collect(Collectors.toSet()))) {
            throw new IllegalArgumentException("SELECTED_GATEWAY_CROSSING_MISMATCH");
        }
        java.util.Set<String> selectedNodeIds = present.stream()
                .map(endpoint -> endpoint.node().id())
                .collect(Collectors.toSet());
        List<ConnectionRecord> records = new java.util.ArrayList<>();
        // Each city gets a record (connected through its selected gateway, or pending) and each of
        // its gateways gets its own record keyed by gateway id. For example, two cities with four
        // gateways each yield 10 records: 4 connected and 6 skipped.
        for (CityState state : states) {
            CityGatewayEndpoint selected = state.endpoints().stream()
                    .filter(endpoint -> selectedNodeIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(selected == null
                    ? ConnectionRecord.skipped(state.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.connected(state.publication().cityId(),
                            selected.roadClass(), selected.node().id()));
            for (CityGatewayEndpoint endpoint : state.endpoints()) {
                records.add(selectedNodeIds.contains(endpoint.node().id())
                        ? ConnectionRecord.connected(endpoint.gatewayId(),
                                endpoint.roadClass(), endpoint.node().id())
                        : ConnectionRecord.skipped(endpoint.gatewayId(), PENDING_REASON));
            }
        }
        records.sort(null);
        // Marked partial with selected-endpoint scope; the constructor requires exactly two
        // distinct selected ids.
        return new Assessment(true, cityIds.stream().sorted().toList(), records,
                true, selectedNodeIds.stream().sorted().toList());
    }

    /**
     * A publication with its gateways in sorted order and whether all of them are present in the
     * graph.
     */
    private record CityState(
            VerifiedGatewayPublication publication,
            List<CityGatewayEndpoint> endpoints,
            boolean connected) {
    }

    /**
     * Accepts an interrupted bridge between two MAIN gateways of different cities,
     * each with four published gateways, whose stubs match the interruption's
     * original anchors, and records the present gateways as interrupted.
     */
    private static Assessment assessInterruptedBridge(
            List<CityState> states,
            java.util.Set<String> cityIds,
            java.util.Set<String> dimensions,
            List<CityGatewayEndpoint> present,
            SparseRoadGraph graph,
            BridgeRuinInterruption interruption) {
        // Expects two gateways, two anchors and their stubs within 6 nodes and 4 edges. Unlike the
        // selected case, the graph must not be connected within its dimension, and both gateways
        // must be MAIN gateways of different cities.
        if (present.size() != 2 || graph.nodes().size() != 6
                || graph.edges().size() != 4 || dimensions.size() != 1
                || graph.isConnectedWithinEachDimension()
                || present.get(0).cityId().equals(present.get(1).cityId())
                || present.stream().anyMatch(endpoint ->
                        endpoint.roadClass() != RoadClass.MAIN)
                || states.stream().anyMatch(state -> state.endpoints().size() != 4)) {
            throw new IllegalArgumentException("INVALID_INTERRUPTED_GATEWAY_PAIR");
        }
        java.util.Set<String> presentIds = present.stream()
                .map(endpoint -> endpoint.node().id()).collect(Collectors.toSet());
        // The present gateway nodes must be, as a set, the gateways recorded by the interruption.
        if (!presentIds.equals(java.util.Set.copyOf(interruption.originalGatewayNodeIds()))) {
            throw new IllegalArgumentException("INTERRUPTED_GATEWAY_BINDING_MISMATCH");
        }
        for (CityGatewayEndpoint endpoint : present) {
            RoadNode node = endpoint.node();
            if (graph.degree(node.id()) != 1) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_NOT_LEAF");
            }
            RoadEdge stub = graph.edgesAt(node.id()).getFirst();
            long length = stub.lengthBlocks();
            // Same 1 to 64 block range as the selected-endpoint stubs.
            if (length < 1L || length > 64L) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_STUB_LENGTH");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition source = node.position();
            RoadPosition anchorPosition;
            try {
                // Same outward-step anchor position as the selected case, with overflow reported
                // under this path's reason code.
                anchorPosition = new RoadPosition(source.dimension(),
                        Math.toIntExact(source.x() + outward.stepX() * length),
                        source.y(),
                        Math.toIntExact(source.z() + outward.stepZ() * length));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "INTERRUPTED_GATEWAY_STUB_OVERFLOW", exception);
            }
            // Same anchor id derivation as the selected case, with the road class fixed to MAIN.
            RoadNode anchor = RoadNode.create(anchorPosition,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256(
                                    "dtc-road-network:gateway-backbone-anchor-id:v1")
                                    .put(endpoint.gatewayId())
                                    .put(endpoint.gatewayRootSha256())
                                    .put(outward.name())
                                    .put(Math.toIntExact(length))
                                    .finish(),
                    endpoint.gatewayRootSha256(), RoadClass.MAIN);
            // The set equality above ensures that the node is in this list, so the index selects
            // the expected anchor id at the same position in the interruption's anchor list.
            int originalIndex = interruption.originalGatewayNodeIds().indexOf(node.id());
            // The rebuilt anchor must be the interruption's original anchor, sit at the stub's far
            // end with degree 2, and be joined to the gateway by an unchanged MAIN stub.
            if (!anchor.id().equals(
                            interruption.originalAnchorIds().get(originalIndex))
                    || !anchor.equals(graph.node(stub.otherNode(node.id())))
                    || graph.degree(anchor.id()) != 2
                    || !stub.equals(RoadEdge.create(node.dimension(), node.id(),
                            anchor.id(), RoadClass.MAIN, length, false))) {
                throw new IllegalArgumentException("INTERRUPTED_GATEWAY_STUB_MISMATCH");
            }
        }
        // Same record layout as the selected case, but present gateways and their cities are
        // recorded as interrupted rather than connected.
        List<ConnectionRecord> records = new java.util.ArrayList<>();
        for (CityState state : states) {
            CityGatewayEndpoint selected = state.endpoints().stream()
                    .filter(endpoint -> presentIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(selected == null
                    ? ConnectionRecord.skipped(
                            state.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.interrupted(
                            state.publication().cityId(), selected.node().id()));
            for (CityGatewayEndpoint endpoint : state.endpoints()) {
                records.add(presentIds.contains(endpoint.node().id())
                        ? ConnectionRecord.interrupted(
                                endpoint.gatewayId(), endpoint.node().id())
                        : ConnectionRecord.skipped(endpoint.gatewayId(), PENDING_REASON));
            }
        }
        records.sort(null);
        // Marked partial with interrupted-bridge scope and the two sorted gateway ids.
        return new Assessment(true, cityIds.stream().sorted().toList(), records,
                false, presentIds.stream().sorted().toList(), true);
    }

    /**
     * Accepts construction sections whose original gateways and stubs match the
     * first descriptor, and records the present gateways and the section ends as
     * construction sections.
     */
    private static Assessment assessConstructionSections(
            List<CityState> states,
            java.util.Set<String> cityIds,
            java.util.Set<String> dimensions,
            List<CityGatewayEndpoint> present,
            SparseRoadGraph graph,
            List<ConstructionSectionDescriptor> sections) {
        // Construction requires a single dimension and four published gateways per city, but not
        // any particular number of present gateways.
        if (dimensions.size() != 1
                || states.stream().anyMatch(state -> state.endpoints().size() != 4)) {
            throw new IllegalArgumentException("CONSTRUCTION_REQUIRES_FULL_GATEWAY_CENSUS");
        }
        // Only the first descriptor's original gateways and stubs are checked; the other sections
        // contribute records only.
        ConstructionSectionDescriptor first = sections.getFirst();
        // Resolves each original gateway node id to its published endpoint in any city, and fails
        // if one was never published.
        List<CityGatewayEndpoint> cityIngresses = first.originalGatewayNodeIds().stream()
                .map(nodeId -> states.stream().flatMap(state -> state.endpoints().stream())
                        .filter(endpoint -> endpoint.node().id().equals(nodeId))
                        .findFirst().orElseThrow(() -> new IllegalArgumentException(
                                "CONSTRUCTION_ORIGINAL_GATEWAY_MISSING")))
                .toList();
        // When the first and last original gateways belong to the same city, this is accepted only
        // as one section whose first boundary is a gateway attachment, with exactly one present
        // gateway that is the first original one.
        if (cityIngresses.getFirst().cityId().equals(cityIngresses.getLast().cityId())
                && (sections.size() != 1
                        || first.boundaryReasons().getFirst()
                                != ConstructionSectionDescriptor.BoundaryReason
                                        .GATEWAY_ATTACHMENT
                        || present.size() != 1
                        || !present.getFirst().node().id().equals(
                                first.originalGatewayNodeIds().getFirst()))) {
            throw new IllegalArgumentException("CONSTRUCTION_REQUIRES_TWO_ORIGINAL_CITIES");
        }
        // Checks the first two original gateways against the descriptor's parallel stub length and
        // anchor id lists.
        for (int i = 0; i < 2; i++) {
            CityGatewayEndpoint endpoint = cityIngresses.get(i);
            int originalStubLength = first.originalStubLengths().get(i);
            RoadNode gateway = endpoint.node();
            if (endpoint.roadClass() != RoadClass.MAIN
                    || !gateway.dimension().equals(first.endPositions().getFirst()
                            .dimension())) {
                throw new IllegalArgumentException(
                        "CONSTRUCTION_ORIGINAL_GATEWAY_CLASS_DIMENSION");
            }
            GatewayDirection outward = endpoint.outwardDirection();
            RoadPosition originalAnchorPosition;
            try {
                // The stub length is an int, so it is widened before multiplying; only the final
                // coordinate is range-checked.
                originalAnchorPosition = new RoadPosition(gateway.dimension(),
                        Math.toIntExact(gateway.position().x()
                                + (long) outward.stepX() * originalStubLength),
                        gateway.position().y(),
                        Math.toIntExact(gateway.position().z()
                                + (long) outward.stepZ() * originalStubLength));
            } catch (ArithmeticException exception) {
                throw new IllegalArgumentException(
                        "CONSTRUCTION_ORIGINAL_STUB_OVERFLOW", exception);
            }
            // Uses the same anchor derivation as the other paths, so the rebuilt id can be
            // compared with the recorded original anchor id.
            RoadNode originalAnchor = RoadNode.create(originalAnchorPosition,
                    "b7_roads:gateway_anchor/"
                            + new CanonicalSha256(
                                    "dtc-road-network:gateway-backbone-anchor-id:v1")
                            .put(endpoint.gatewayId())
                            .put(endpoint.gatewayRootSha256())
                            .put(outward.name())
                            .put(originalStubLength)
                            .finish(),
                    endpoint.gatewayRootSha256(), RoadClass.MAIN);
            if (!originalAnchor.id().equals(first.originalAnchorIds().get(i))) {
                throw new IllegalArgumentException(
                        "CONSTRUCTION_ORIGINAL_STUB_ANCHOR_MISMATCH");
            }
            // The original anchor may be gone from the graph. If it is still there, the anchor,
            // the gateway node and the original MAIN stub edge must all be unchanged.
            RoadNode presentAnchor = graph.node(originalAnchor.id());
            if (presentAnchor != null
                    && (!originalAnchor.equals(presentAnchor)
                            || !gateway.equals(graph.node(gateway.id())) || !graph.edges()
                            .contains(RoadEdge.create(gateway.dimension(),
                                    gateway.id(), originalAnchor.id(), RoadClass.MAIN,
                                    originalStubLength, false)))) {
                throw new IllegalArgumentException(
                        "CONSTRUCTION_PRESENT_STUB_CHANGED");
            }
        }
        // A present gateway outside the first section's original gateways is rejected. No present
        // gateway at all passes this check.
        java.util.Set<String> selectedIds = present.stream()
                .map(endpoint -> endpoint.node().id()).collect(Collectors.toSet());
        if (!java.util.Set.copyOf(first.originalGatewayNodeIds()).containsAll(selectedIds)) {
            throw new IllegalArgumentException("CONSTRUCTION_UNRELATED_GATEWAY");
        }
        List<ConnectionRecord> records = new java.util.ArrayList<>();
        for (CityState state : states) {
            CityGatewayEndpoint selected = state.endpoints().stream()
                    .filter(endpoint -> selectedIds.contains(endpoint.node().id()))
                    .findFirst().orElse(null);
            records.add(selected == null
                    ? ConnectionRecord.skipped(
                            state.publication().cityId(), PENDING_REASON)
                    : ConnectionRecord.constructionSection(
                            state.publication().cityId(), selected.node().id()));
            for (CityGatewayEndpoint endpoint : state.endpoints()) {
                records.add(selectedIds.contains(endpoint.node().id())
                        ? ConnectionRecord.constructionSection(
                                endpoint.gatewayId(), endpoint.node().id())
                        : ConnectionRecord.skipped(
                                endpoint.gatewayId(), PENDING_REASON));
            }
        }
        // Adds one record per section, keyed by its source reference and pointing at its first end
        // node.
        for (ConstructionSectionDescriptor section : sections) {
            records.add(ConnectionRecord.constructionSection(
                    section.sourceReference(), section.endNodes().getFirst().id()));
        }
        records.sort(null);
        // Construction scope allows zero to two selected ids, unlike the other scopes.
        return new Assessment(true, cityIds.stream().sorted().toList(), records,
                false, selectedIds.stream().sorted().toList(), false, true);
    }

    /**
     * Result of a city-stage assessment. At most one scope flag may be set, and a
     * scoped assessment is partial and carries its selected gateway node ids.
     */
    public record Assessment(
            boolean partial,
            List<String> cityIds,
            List<ConnectionRecord> cityRecords,
            boolean selectedEndpointScope,
            List<String> selectedGatewayNodeIds,
            boolean interruptedBridgeScope,
            boolean constructionSectionScope
    ) {
        /**
         * Unscoped assessment with no selected gateways.
         */
        public Assessment(
                boolean partial,
                List<String> cityIds,
                List<ConnectionRecord> cityRecords) {
            this(partial, cityIds, cityRecords, false, List.of(), false, false);
        }

        /**
         * Selected-endpoint form; the bridge and construction flags are false.
         */
        public Assessment(
                boolean partial,
                List<String> cityIds,
                List<ConnectionRecord> cityRecords,
                boolean selectedEndpointScope,
                List<String> selectedGatewayNodeIds) {
            this(partial, cityIds, cityRecords, selectedEndpointScope,
                    selectedGatewayNodeIds, false, false);
        }

        /**
         * Adds the interrupted-bridge flag; the construction flag is false.
         */
        public Assessment(
                boolean partial,
                List<String> cityIds,
                List<ConnectionRecord> cityRecords,
                boolean selectedEndpointScope,
                List<String> selectedGatewayNodeIds,
                boolean interruptedBridgeScope) {
            this(partial, cityIds, cityRecords, selectedEndpointScope,
                    selectedGatewayNodeIds, interruptedBridgeScope, false);
        }

        public Assessment {
            // The lists are replaced by unmodifiable copies, and List.copyOf also rejects null
            // elements.
            cityIds = List.copyOf(Objects.requireNonNull(cityIds, "cityIds"));
            cityRecords = List.copyOf(Objects.requireNonNull(cityRecords, "cityRecords"));
            selectedGatewayNodeIds = List.copyOf(Objects.requireNonNull(
                    selectedGatewayNodeIds, "selectedGatewayNodeIds"));
            int scopeCount = (selectedEndpointScope ? 1 : 0)
                    + (interruptedBridgeScope ? 1 : 0)
                    + (constructionSectionScope ? 1 : 0);
            if (scopeCount > 1) {
                throw new IllegalArgumentException("AMBIGUOUS_CITY_STAGE_SCOPE");
            }
            boolean scoped = selectedEndpointScope || interruptedBridgeScope
                    || constructionSectionScope;
            // A scoped assessment must be partial with distinct selected ids: exactly two, or up
            // to two under construction scope. An unscoped one must have none. For example,
            // interrupted-bridge scope with one id throws.
            if (scoped
                    ? !partial || selectedGatewayNodeIds.size() > 2
                            || (!constructionSectionScope
                                    && selectedGatewayNodeIds.size() != 2)
                            || new java.util.HashSet<>(selectedGatewayNodeIds).size()
                                    != selectedGatewayNodeIds.size()
                    : !selectedGatewayNodeIds.isEmpty()) {
                throw new IllegalArgumentException("INVALID_SELECTED_ENDPOINT_SCOPE");
            }
            // A full assessment carries no records; matchesManifestCityRecords relies on this when
            // checking full stages.
            if (!partial && !cityRecords.isEmpty()) {
                throw new IllegalArgumentException("FULL_GRAPH_HAS_CITY_STAGE_RECORDS");
            }
        }
    }
}

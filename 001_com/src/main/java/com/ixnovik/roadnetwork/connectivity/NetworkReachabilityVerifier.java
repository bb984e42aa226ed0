/*
 * Checks that an engineered road network, a set of city gateway publications, an approved access
 * topology and, optionally, a structure target catalog are consistent with one another, and issues
 * reachability evidence only when every check passes. Each public verify overload funnels into
 * verifyInternal, which runs its checks in a fixed order: resolved catalog binding, size limits,
 * graph indexing and per-dimension connectivity through a union-find, gateway publications, access
 * attachments, and finally structure dispositions. One MutableReceipt per call gathers counters
 * and work units charged against NetworkReachabilityLimits. Every return freezes that receipt into
 * the result, so the first failing check decides the failure code. A SHA-256 digest over the
 * sorted publications and endpoints is built while the gateways are checked.
 */
package com.ixnovik.roadnetwork.connectivity;

import com.ixnovik.roadnetwork.access.topology.AccessRouteAttachment;
import com.ixnovik.roadnetwork.access.topology.VerifiedAccessBinding;
import com.ixnovik.roadnetwork.access.topology.VerifiedAccessTopology;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetDisposition;
import com.ixnovik.roadnetwork.foreign.catalog.StructureTargetOutcome;
import com.ixnovik.roadnetwork.foreign.catalog.VerifiedSubmittedStructureTargetCatalog;
import com.ixnovik.roadnetwork.foreign.resolution.VerifiedResolvedStructureTargetCatalog;
import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.TreeMap;

/// Verifies road network reachability against the engineered graph, gateway publications, access topology and
/// optional structure target catalog.
public final class NetworkReachabilityVerifier {
    /**
     * Token handed to VerifiedNetworkReachability.issue; its class has a private constructor, so
     * only code inside this verifier can create an instance.
     */
    private static final ReachabilityIssueProof ISSUE_PROOF = new ReachabilityIssueProof();

    /**
     * Runs with no structure catalog and default limits, so the resolved-binding and structure
     * steps are skipped and the evidence carries empty catalog roots.
     */
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology) {
        return verifyInternal(
                engineering,
                inputGatewayPublications,
                accessTopology,
                Optional.empty(),
                Optional.empty(),
                NetworkReachabilityLimits.defaults());
    }

    /**
     * Verifies against a submitted catalog only, so the resolved-binding block is skipped and the
     * receipt reports no resolved root or revision; a null catalog throws NullPointerException
     * before any work.
     */
    @Deprecated(forRemoval = false)
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            VerifiedSubmittedStructureTargetCatalog structureCatalog) {
        return verifyInternal(
                engineering,
                inputGatewayPublications,
                accessTopology,
                Optional.of(Objects.requireNonNull(structureCatalog, "structureCatalog")),
                Optional.empty(),
                NetworkReachabilityLimits.defaults());
    }

    /**
     * Passes both the resolved catalog and its inner catalog() so that verifyInternal runs the
     * binding checks as well as the structure checks; null throws NullPointerException with the
     * message "structureCatalog".
     */
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            VerifiedResolvedStructureTargetCatalog resolvedStructureCatalog) {
        VerifiedResolvedStructureTargetCatalog resolved =
                Objects.requireNonNull(resolvedStructureCatalog, "structureCatalog");
        return verifyInternal(
                engineering, inputGatewayPublications, accessTopology,
                Optional.of(resolved.catalog()), Optional.of(resolved),
                NetworkReachabilityLimits.defaults());
    }

    /**
     * Same as the three-argument form with caller limits; a null limits argument throws in
     * verifyInternal.
     */
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            NetworkReachabilityLimits limits) {
        return verifyInternal(
                engineering,
                inputGatewayPublications,
                accessTopology,
                Optional.empty(),
                Optional.empty(),
                limits);
    }

    /**
     * Submitted-catalog check with caller limits; like the default-limits variant, it does not run
     * the resolved-binding block.
     */
    @Deprecated(forRemoval = false)
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            VerifiedSubmittedStructureTargetCatalog structureCatalog,
            NetworkReachabilityLimits limits) {
        return verifyInternal(
                engineering,
                inputGatewayPublications,
                accessTopology,
                Optional.of(Objects.requireNonNull(structureCatalog, "structureCatalog")),
                Optional.empty(),
                limits);
    }

    /**
     * Resolved-catalog check with caller limits; the catalog is unpacked the same way as in the
     * default-limits overload.
     */
    public NetworkReachabilityVerificationResult verify(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            VerifiedResolvedStructureTargetCatalog resolvedStructureCatalog,
            NetworkReachabilityLimits limits) {
        VerifiedResolvedStructureTargetCatalog resolved =
                Objects.requireNonNull(resolvedStructureCatalog, "structureCatalog");
        return verifyInternal(engineering, inputGatewayPublications, accessTopology,
                Optional.of(resolved.catalog()), Optional.of(resolved), limits);
    }

    private NetworkReachabilityVerificationResult verifyInternal(
            EngineeredRoadNetwork engineering,
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            VerifiedAccessTopology accessTopology,
            Optional<VerifiedSubmittedStructureTargetCatalog> structureCatalogOptional,
            Optional<VerifiedResolvedStructureTargetCatalog> resolvedCatalogOptional,
            NetworkReachabilityLimits limits) {
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(inputGatewayPublications, "inputGatewayPublications");
        Objects.requireNonNull(accessTopology, "accessTopology");
        Objects.requireNonNull(structureCatalogOptional, "structureCatalog");
        Objects.requireNonNull(resolvedCatalogOptional, "resolvedStructureCatalog");
        Objects.requireNonNull(limits, "limits");
        // Created fresh for each call and frozen into whatever result is returned, so a rejection
        // still reports the counters and work units reached before it.
        var receipt = new MutableReceipt();
        if (resolvedCatalogOptional.isPresent()) {
            VerifiedResolvedStructureTargetCatalog resolved = resolvedCatalogOptional.orElseThrow();
            // Recording the attempted root before any check lets a rejection in this block still
            // name the catalog that was tried; a root that is not in SHA-256 form throws
            // IllegalStateException here instead of producing a rejection.
            receipt.noteAttemptedResolvedStructureCatalog(resolved.rootSha256());
            // One work unit pays for the whole binding check, so a maxWorkUnits of zero fails here
            // with WORK_BUDGET_EXCEEDED.
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            var pair = resolved.receipt().resourceSnapshotPairRootSha256();
            long revision = resolved.resourceReloadRevision();
            // Only the fully unbound state (flag false, revision zero, no pair root) gets this
            // failure code; any partial state falls through to the stricter mismatch test below.
            if (!resolved.resourceSnapshotPairBound()
                    && revision == 0L && pair.isEmpty()) {
                return reject(
                        NetworkReachabilityFailure.STRUCTURE_RESOURCE_SNAPSHOT_PAIR_UNBOUND,
                        "resolved structure catalog has no paired resource snapshot",
                        receipt);
            }
            // Every condition must hold: the bound flag, a positive revision, a present pair root,
            // a submitted catalog whose root matches the resolved catalog's root, a delegated root
            // in the receipt equal to that same root, a matching receipt revision, and both roots
            // in SHA-256 form. Through the resolved overloads, the submitted catalog is taken from
            // resolved.catalog().
            boolean valid = resolved.resourceSnapshotPairBound()
                    && revision > 0L
                    && pair.isPresent()
                    && structureCatalogOptional.isPresent()
                    && structureCatalogOptional.orElseThrow().rootSha256()
                    .equals(resolved.catalog().rootSha256())
                    && resolved.receipt().delegatedCatalogRootSha256()
                    .filter(resolved.catalog().rootSha256()::equals).isPresent()
                    && resolved.receipt().resourceReloadRevision() == revision
                    && CanonicalSha256.isSha256(resolved.rootSha256())
                    && pair.filter(CanonicalSha256::isSha256).isPresent();
            if (!valid) {
                return reject(
                        NetworkReachabilityFailure.RESOLVED_STRUCTURE_CATALOG_BINDING_MISMATCH,
                        "resolved structure catalog binding is inconsistent",
                        receipt);
            }
            // Reached only after every condition above held; bindResolvedStructureCatalog repeats
            // its own checks and throws IllegalStateException rather than returning a failure, and
            // it requires this root to equal the attempted root noted earlier.
            receipt.bindResolvedStructureCatalog(
                    resolved.rootSha256(), revision, pair.orElseThrow());
        }
        var graph = engineering.graph();
        // Counts are compared before anything is indexed, so oversized input is rejected without
        // building maps sized to it.
        if (graph.nodes().size() > limits.maxGraphNodes()
                || graph.edges().size() > limits.maxGraphEdges()) {
            return reject(NetworkReachabilityFailure.GRAPH_BUDGET_EXCEEDED, "graph exceeds reachability bounds", receipt);
        }
        if (engineering.routes().size() > limits.maxEngineeredRoutes()) {
            return reject(
                    NetworkReachabilityFailure.ROUTE_BUDGET_EXCEEDED,
                    "engineered routes exceed reachability bounds",
                    receipt);
        }
        // On failure boundedPublications returns null after storing the failure code and detail in
        // the receipt, which are replayed here.
        List<VerifiedGatewayPublication> publications =
                boundedPublications(inputGatewayPublications, limits, receipt);
        if (publications == null) {
            return reject(receipt.failure, receipt.detail, receipt);
        }
        // An empty snapshot passes the bounds, but the canonical world seed and identity are read
        // from the first publication, so at least one is needed.
        if (publications.isEmpty()) {
            return reject(
                    NetworkReachabilityFailure.NO_PRODUCTIVE_CITY_PUBLICATION,
                    "at least one productive Cities publication is required",
                    receipt);
        }
        if (accessTopology.planCount() > limits.maxAccessPlans()) {
            return reject(
                    NetworkReachabilityFailure.ACCESS_BUDGET_EXCEEDED,
                    "approved access count exceeds reachability bounds",
                    receipt);
        }
        // The topology must have been built from this exact graph and engineering: its graph root
        // must equal the graph's deterministic digest, and its engineering root must equal the
        // engineering root.
        if (!accessTopology.graphRootSha256().equals(graph.deterministicDigest())
                || !accessTopology.engineeringRootSha256().equals(engineering.engineeringRoot())) {
            return reject(
                    NetworkReachabilityFailure.ACCESS_TOPOLOGY_MISMATCH,
                    "approved accesses belong to another network",
                    receipt);
        }

        int nodeCount = graph.nodes().size();
        // The whole node-indexing pass is paid for up front at one unit per node, which is why the
        // loop below does not charge per node.
        if (!receipt.canAfford(nodeCount, limits) || !receipt.charge(nodeCount, limits)) {
            return workFailure(receipt);
        }
        // Maps node id to list position; if two nodes share an id, the later position wins.
        var index = new HashMap<String, Integer>(nodeCount);
        // Holds every node's sourceReference so the skipped-structure check can test membership in
        // constant time.
        var references = new HashSet<String>(nodeCount);
        var edgesById = new HashMap<String, RoadEdge>(graph.edges().size());
        // Union-find over node positions; each edge merges the sets of its two endpoints.
        var connectivity = new DisjointSet(nodeCount);
        // Keeps the lowest-positioned node of each dimension as that dimension's anchor; for
        // example, nodes at positions 0 (d1), 1 (d2) and 2 (d1) give {d1=0, d2=1}.
        var firstNodeByDimension = new TreeMap<String, Integer>();
        for (int nodeIndex = 0; nodeIndex < nodeCount; nodeIndex++) {
            RoadNode node = graph.nodes().get(nodeIndex);
            index.put(node.id(), nodeIndex);
            references.add(node.sourceReference());
            firstNodeByDimension.putIfAbsent(node.dimension(), nodeIndex);
            receipt.graphNodesIndexed++;
        }
        // Each edge costs one unit; an edge that names an unknown node id is reported as
        // DISCONNECTED_GRAPH, with the edge id as detail.
        for (RoadEdge edge : graph.edges()) {
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            Integer a = index.get(edge.firstNodeId());
            Integer b = index.get(edge.secondNodeId());
            if (a == null || b == null) {
                return reject(NetworkReachabilityFailure.DISCONNECTED_GRAPH, edge.id(), receipt);
            }
            connectivity.union(a, b);
            edgesById.put(edge.id(), edge);
            receipt.graphEdgesIndexed++;
        }
        // Indexed by edge id, so a later route for the same edge replaces an earlier one; the
        // gateway and access checks only test whether a key exists.
        var routeByEdge = new HashMap<String, EngineeredRoute>(engineering.routes().size());
        for (EngineeredRoute route : engineering.routes()) {
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            routeByEdge.put(route.edgeId(), route);
            receipt.engineeredRoutesIndexed++;
        }
        // Each node is charged a second time. A node of degree zero is rejected outright, and any
        // other node must share a component with its dimension's anchor, so each dimension must be
        // a single connected component. Different dimensions may still be unconnected to each
        // other.
        for (RoadNode node : graph.nodes()) {
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            receipt.graphNodesConnectivityChecked++;
            if (graph.degree(node.id()) == 0) {
                return reject(NetworkReachabilityFailure.ISOLATED_GRAPH_NODE, node.id(), receipt);
            }
            int nodeId = index.get(node.id());
            int dimensionAnchor = firstNodeByDimension.get(node.dimension());
            if (connectivity.find(nodeId) != connectivity.find(dimensionAnchor)) {
                // The detail names the dimension, not the node, because the failure is that the
                // dimension is split.
                return reject(NetworkReachabilityFailure.DISCONNECTED_GRAPH, node.dimension(), receipt);
            }
        }
        // Only counts and charges one unit per distinct dimension; no further check happens here.
        for (String ignored : firstNodeByDimension.keySet()) {
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            receipt.dimensionsChecked++;
        }

        // Publications arrive sorted by city id, then contract root, so the canonical world comes
        // from the publication with the smallest city id, and every other publication must match
        // it.
        long canonicalWorldSeed = publications.getFirst().worldSeed();
        String canonicalWorldIdentityRootSha256 =
                publications.getFirst().worldIdentityRootSha256();
        // These sets span all publications, so duplicates are caught across cities and not only
        // within one; gatewayAnchorDimensions later tells the structure check which dimensions
        // hold a gateway.
        var cityIds = new HashSet<String>();
        var gatewayIds = new HashSet<String>();
        var gatewayAnchorIds = new HashSet<String>();
        var gatewayAnchorDimensions = new HashSet<String>();
        var orderedCityIds = new ArrayList<String>(publications.size());
        // The digest starts with a domain tag and the publication count, then appends each
        // publication's fields and its sorted endpoints. The same set of publications therefore
        // yields the same root whatever order the caller supplied.
        var publicationRoot = new CanonicalSha256(
                "dtc-road-network:productive-gateway-publication-set:v1")
                .put(publications.size());
        // Publications need no per-item charge here because boundedPublications already charged
        // one unit each.
        for (VerifiedGatewayPublication publication : publications) {
            receipt.gatewayPublicationsChecked++;
            if (publication.worldSeed() != canonicalWorldSeed
                    || !publication.worldIdentityRootSha256()
                    .equals(canonicalWorldIdentityRootSha256)) {
                return reject(
                        NetworkReachabilityFailure.GATEWAY_WORLD_SCOPE_MISMATCH,
                        publication.cityId(),
                        receipt);
            }
            if (!cityIds.add(publication.cityId())) {
                return reject(NetworkReachabilityFailure.DUPLICATE_CITY, publication.cityId(), receipt);
            }
            receipt.distinctCitiesChecked++;
            orderedCityIds.add(publication.cityId());
            List<CityGatewayEndpoint> endpoints = publication.endpoints();
            // Written as a subtraction so that adding the counts cannot overflow;
            // gatewayEndpointsChecked already holds every earlier publication's endpoints.
            // Example: with a limit of 10 and 7 already checked, a publication with 4 endpoints is
            // rejected because 4 > 3.
            if (endpoints.size() > limits.maxGatewayEndpoints() - receipt.gatewayEndpointsChecked) {
                return reject(
                        NetworkReachabilityFailure.GATEWAY_ENDPOINT_BUDGET_EXCEEDED,
                        publication.cityId(),
                        receipt);
            }
            // A publication's endpoints are charged as one block before any of them is checked.
            if (!receipt.canAfford(endpoints.size(), limits)
                    || !receipt.charge(endpoints.size(), limits)) {
                return workFailure(receipt);
            }
            // Sorting by gateway id, then gateway root, fixes the order in which endpoints enter
            // the digest.
            List<CityGatewayEndpoint> orderedEndpoints = endpoints.stream()
                    .sorted(Comparator.comparing(CityGatewayEndpoint::gatewayId)
                            .thenComparing(CityGatewayEndpoint::gatewayRootSha256))
                    .toList();
            // The endpoint count appended here separates one publication's endpoints from the next
            // in the digest stream.
            publicationRoot.put(publication.cityId())
                    .put(publication.dimension())
                    .put(publication.contractRootSha256())
                    .put(orderedEndpoints.size());
            for (CityGatewayEndpoint endpoint : orderedEndpoints) {
                receipt.gatewayEndpointsChecked++;
                // An endpoint must belong to its publication: the same city id, a node in the
                // publication's dimension, and the same contract root.
                if (!publication.cityId().equals(endpoint.cityId())
                        || !publication.dimension().equals(endpoint.node().dimension())
                        || !publication.contractRootSha256().equals(endpoint.contractRootSha256())) {
                    return reject(
                            NetworkReachabilityFailure.GATEWAY_CONTENT_MISMATCH,
                            endpoint.gatewayId(),
                            receipt);
                }
                // Gateway ids must be unique across all cities.
                if (!gatewayIds.add(endpoint.gatewayId())) {
                    return reject(NetworkReachabilityFailure.DUPLICATE_GATEWAY, endpoint.gatewayId(), receipt);
                }
                // No graph node may anchor more than one gateway.
                if (!gatewayAnchorIds.add(endpoint.node().id())) {
                    return reject(
                            NetworkReachabilityFailure.DUPLICATE_GATEWAY_NODE,
                            endpoint.node().id(),
                            receipt);
                }
                gatewayAnchorDimensions.add(endpoint.node().dimension());
                RoadNode anchor = graph.node(endpoint.node().id());
                // The endpoint's node must be equal, by equals, to the node the graph holds under
                // that id; a matching id alone is not enough.
                if (!endpoint.node().equals(anchor)) {
                    return reject(NetworkReachabilityFailure.GATEWAY_NODE_MISSING, endpoint.gatewayId(), receipt);
                }
                List<RoadEdge> anchorEdges = graph.edgesAt(anchor.id());
                // A gateway anchor must be a leaf with exactly one incident edge, so exactly one
                // road leads into the city.
                if (anchorEdges.size() != 1) {
                    return reject(NetworkReachabilityFailure.GATEWAY_NODE_NOT_LEAF, endpoint.gatewayId(), receipt);
                }
                // That single edge must carry an engineered route.
                if (!routeByEdge.containsKey(anchorEdges.getFirst().id())) {
                    return reject(NetworkReachabilityFailure.GATEWAY_ROUTE_MISSING, endpoint.gatewayId(), receipt);
                }
                // The anchor's edge id enters the digest, which ties the publication root to the
                // road each gateway uses.
                publicationRoot.put(endpoint.gatewayId())
                        .put(endpoint.gatewayRootSha256())
                        .put(endpoint.node().id())
                        .put(anchorEdges.getFirst().id());
            }
        }

        // Access ids are kept in the topology's binding order.
        var accessIds = new ArrayList<String>(accessTopology.planCount());
        // A running total of attachments already admitted; it stays equal to
        // receipt.accessAttachmentsChecked whenever the next access is checked.
        int attachmentCheckCount = 0;
        for (VerifiedAccessBinding access : accessTopology.bindings()) {
            if (!receipt.charge(1, limits)) {
                return workFailure(receipt);
            }
            receipt.accessPlansChecked++;
            accessIds.add(access.accessId());
            List<AccessRouteAttachment> attachments = access.reference().routeAttachments();
            // Uses the same overflow-free subtraction: with a limit of 5 and 3 already admitted,
            // an access with 3 attachments is rejected because 3 > 2.
            if (attachments.size() > limits.maxAccessAttachments() - attachmentCheckCount) {
                return reject(
                        NetworkReachabilityFailure.ACCESS_ATTACHMENT_BUDGET_EXCEEDED,
                        access.accessId(),
                        receipt);
            }
            attachmentCheckCount += attachments.size();
            for (AccessRouteAttachment attachment : attachments) {
                if (!receipt.charge(1, limits)) {
                    return workFailure(receipt);
                }
                receipt.accessAttachmentsChecked++;
                RoadEdge edge = edgesById.get(attachment.routeId());
                // Each attachment's route id must name both a graph edge and an engineered route.
                if (edge == null || !routeByEdge.containsKey(attachment.routeId())) {
                    return reject(NetworkReachabilityFailure.ACCESS_ROUTE_MISSING, access.accessId(), receipt);
                }
                // An access may only attach to edges in its own dimension.
                if (!access.dimension().equals(edge.dimension())) {
                    return reject(
                            NetworkReachabilityFailure.ACCESS_ROUTE_DIMENSION_MISMATCH,
                            access.accessId(),
                            receipt);
                }
            }
        }
        var structureIds = new ArrayList<String>();
        var skippedStructureIds = new ArrayList<String>();
        if (structureCatalogOptional.isPresent()) {
            VerifiedSubmittedStructureTargetCatalog structureCatalog = structureCatalogOptional.orElseThrow();
            // The catalog must describe the same world that the gateway publications established.
            if (structureCatalog.worldScope().worldSeed() != canonicalWorldSeed
                    || !structureCatalog.worldScope().worldIdentityRootSha256()
                    .equals(canonicalWorldIdentityRootSha256)) {
                return reject(
                        NetworkReachabilityFailure.STRUCTURE_CATALOG_WORLD_SCOPE_MISMATCH,
                        structureCatalog.rootSha256(),
                        receipt);
            }
            for (StructureTargetDisposition disposition : structureCatalog.dispositions()) {
                if (!receipt.charge(1, limits)) {
                    return workFailure(receipt);
                }
                receipt.structureDispositionsChecked++;
                // A skipped structure has no target to check, but no graph node may carry its
                // source id as a sourceReference.
                if (disposition.outcome() == StructureTargetOutcome.SKIPPED) {
                    receipt.skippedStructuresChecked++;
                    skippedStructureIds.add(disposition.sourceId());
                    if (references.contains(disposition.sourceId())) {
                        return reject(
                                NetworkReachabilityFailure.SKIPPED_STRUCTURE_NODE_PRESENT,
                                disposition.sourceId(),
                                receipt);
                    }
                    continue;
                }
                receipt.targetedStructuresChecked++;
                structureIds.add(disposition.sourceId());
                // A non-skipped disposition must carry a target; an empty one throws
                // NoSuchElementException here instead of producing a rejection.
                RoadNode target = disposition.targetNode().orElseThrow();
                RoadNode foundTarget = graph.node(target.id());
                // As with gateways, the target must be equal to the graph's node under the same
                // id.
                if (!target.equals(foundTarget)) {
                    return reject(
                            NetworkReachabilityFailure.STRUCTURE_TARGET_NODE_MISSING,
                            disposition.sourceId(),
                            receipt);
                }
                // Every node of a dimension shares one component, as checked above, so a target in
                // a dimension that holds a gateway anchor is connected to that gateway.
                if (!gatewayAnchorDimensions.contains(target.dimension())) {
                    return reject(
                            NetworkReachabilityFailure.STRUCTURE_TARGET_WITHOUT_CITY_ANCHOR,
                            disposition.sourceId(),
                            receipt);
                }
            }
        }
        // Freezing with NONE drops the attempted root and keeps only the bound resolved root, if
        // there is one.
        NetworkReachabilityReceipt frozenReceipt = receipt.freeze(NetworkReachabilityFailure.NONE);
        // Evidence is built from the inputs' roots, the freshly finished publication digest, the
        // id lists and the frozen receipt, so it reflects exactly what was checked.
        VerifiedNetworkReachability evidence = VerifiedNetworkReachability.issue(
                ISSUE_PROOF,
                canonicalWorldSeed,
                canonicalWorldIdentityRootSha256,
                graph.deterministicDigest(),
                engineering.engineeringRoot(),
                publicationRoot.finish(),
                accessTopology.accessSetRootSha256(),
                accessTopology.rootSha256(),
                structureCatalogOptional.map(VerifiedSubmittedStructureTargetCatalog::rootSha256),
                frozenReceipt.resolvedStructureTargetCatalogRootSha256(),
                frozenReceipt.resourceReloadRevision(),
                frozenReceipt.resourceSnapshotPairRootSha256(),
                orderedCityIds,
                accessIds, structureIds, skippedStructureIds, limits, frozenReceipt);
        // A successful result has an empty detail string.
        return new NetworkReachabilityVerificationResult(
                Optional.of(evidence), NetworkReachabilityFailure.NONE, "", frozenReceipt);
    }

    /**
     * Returns a sorted, immutable copy of the publications whose length matches the size read at
     * the start, or null after recording a failure in the receipt. A collection that throws, holds
     * nulls, or changes size while being copied is reported as UNSTABLE_GATEWAY_PUBLICATIONS.
     */
    private static List<VerifiedGatewayPublication> boundedPublications(
            Collection<VerifiedGatewayPublication> inputGatewayPublications,
            NetworkReachabilityLimits limits,
            MutableReceipt receipt) {
        final int size;
        try {
            // Even size() is guarded, since any RuntimeException from the collection must become a
            // failure code and not escape.
            size = inputGatewayPublications.size();
        } catch (RuntimeException exception) {
            receipt.fail(
                    NetworkReachabilityFailure.UNSTABLE_GATEWAY_PUBLICATIONS,
                    "gateway publication collection size is unreadable");
            return null;
        }
        // A negative size is recorded as zero submitted and then rejected below as exceeding the
        // budget.
        receipt.gatewayPublicationsSubmitted = Math.max(0, size);
        if (size < 0 || size > limits.maxGatewayPublications()) {
            receipt.fail(
                    NetworkReachabilityFailure.GATEWAY_PUBLICATION_BUDGET_EXCEEDED,
                    "gateway publication count exceeds reachability bounds");
            return null;
        }
        // Charges one unit per publication before copying, which covers the checks in
        // verifyInternal as well.
        if (!receipt.canAfford(size, limits) || !receipt.charge(size, limits)) {
            receipt.fail(
                    NetworkReachabilityFailure.WORK_BUDGET_EXCEEDED,
                    "gateway publication copy exceeds the reachability work bound");
            return null;
        }
        try {
            var snapshot = new ArrayList<VerifiedGatewayPublication>(size);
            for (VerifiedGatewayPublication publication : inputGatewayPublications) {
                // Stops as soon as iteration yields more elements than the size paid for, so a
                // growing collection cannot push the copy past its budget; null elements are
                // rejected here too.
                if (snapshot.size() >= size || publication == null) {
                    receipt.fail(
                            NetworkReachabilityFailure.UNSTABLE_GATEWAY_PUBLICATIONS,
                            "gateway publication collection changed during bounded copy");
                    return null;
                }
                snapshot.add(publication);
            }
            // Catches iteration that yields fewer elements, and a size that changed after
            // iteration finished.
            if (snapshot.size() != size || inputGatewayPublications.size() != size) {
                receipt.fail(
                        NetworkReachabilityFailure.UNSTABLE_GATEWAY_PUBLICATIONS,
                        "gateway publication collection changed during bounded copy");
                return null;
            }
            // A null city id or contract root throws inside the comparator and is caught below as
            // an unstable collection.
            snapshot.sort(Comparator
                    .comparing(VerifiedGatewayPublication::cityId)
                    .thenComparing(VerifiedGatewayPublication::contractRootSha256));
            return List.copyOf(snapshot);
        } catch (RuntimeException exception) {
            receipt.fail(
                    NetworkReachabilityFailure.UNSTABLE_GATEWAY_PUBLICATIONS,
                    "gateway publication collection failed during bounded copy");
            return null;
        }
    }

    /**
     * Shared rejection for every failed charge or affordability check.
     */
    private static NetworkReachabilityVerificationResult workFailure(MutableReceipt receipt) {
        return reject(
                NetworkReachabilityFailure.WORK_BUDGET_EXCEEDED,
                "reachability work budget exceeded",
                receipt);
    }

    /**
     * The receipt is frozen with the same failure that is returned, so the two always agree.
     */
    private static NetworkReachabilityVerificationResult reject(
            NetworkReachabilityFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new NetworkReachabilityVerificationResult(
                Optional.empty(), failure, detail, receipt.freeze(failure));
    }

    /// Union-find with path compression and union by rank.
    private static final class DisjointSet {
        /**
         * parents[i] == i marks i as a root.
         */
        private final int[] parents;
        /**
         * A rank of r needs at least 2^r elements, so an int-sized set keeps ranks below 31, which
         * fits in a byte.
         */
        private final byte[] ranks;

        /**
         * Every element starts as a singleton set.
         */
        private DisjointSet(int size) {
            parents = new int[size];
            ranks = new byte[size];
            for (int index = 0; index < size; index++) {
                parents[index] = index;
            }
        }

        /**
         * The first pass finds the root; the second points every node on the path straight at it.
         * Example: for the chain 3→2→1→0, find(3) returns 0 and leaves parents[1], parents[2] and
         * parents[3] all equal to 0.
         */
        private int find(int value) {
            int root = value;
            while (parents[root] != root) {
                root = parents[root];
            }
            while (parents[value] != value) {
                int next = parents[value];
                parents[value] = root;
                value = next;
            }
            return root;
        }

        /**
         * The root with the lower rank goes under the higher one. On a tie, the second root joins
         * the first and the first root's rank grows; for example, union(0, 1) on singletons sets
         * parents[1]=0 and ranks[0]=1.
         */
        private void union(int first, int second) {
            int firstRoot = find(first);
            int secondRoot = find(second);
            if (firstRoot == secondRoot) {
                return;
            }
            if (ranks[firstRoot] < ranks[secondRoot]) {
                parents[firstRoot] = secondRoot;
            } else if (ranks[firstRoot] > ranks[secondRoot]) {
                parents[secondRoot] = firstRoot;
            } else {
                parents[secondRoot] = firstRoot;
                ranks[firstRoot]++;
            }
        }
    }

    /**
     * Only this verifier can construct the proof because the constructor is private.
     */
    static final class ReachabilityIssueProof implements VerifiedNetworkReachability.IssueProof {
        private ReachabilityIssueProof() {
        }
    }

    /**
     * Per-call mutable state; freeze copies it into an immutable NetworkReachabilityReceipt.
     */
    private static final class MutableReceipt {
        private int graphNodesIndexed;
        private int graphEdgesIndexed;
        private int engineeredRoutesIndexed;
        private int graphNodesConnectivityChecked;
        private int dimensionsChecked;
        private int gatewayPublicationsSubmitted;
        private int gatewayPublicationsChecked;
        private int distinctCitiesChecked;
        private int gatewayEndpointsChecked;
        private int accessPlansChecked;
        private int accessAttachmentsChecked;
        private int structureDispositionsChecked;
        private int targetedStructuresChecked;
        private int skippedStructuresChecked;
        /**
         * Total units charged so far; charge never lets it exceed limits.maxWorkUnits().
         */
        private long workUnits;
        /**
         * Set only by bindResolvedStructureCatalog, once every binding check has passed.
         */
        private Optional<String> resolvedCatalogRoot = Optional.empty();
        /**
         * Set by noteAttemptedResolvedStructureCatalog and reported only in failed receipts.
         */
        private Optional<String> attemptedResolvedCatalogRoot = Optional.empty();
        private long resourceReloadRevision;
        private Optional<String> resourcePairRoot = Optional.empty();
        /**
         * Written only by fail(), which boundedPublications uses to pass its reason back to
         * verifyInternal.
         */
        private NetworkReachabilityFailure failure = NetworkReachabilityFailure.NONE;
        private String detail = "";

        /**
         * Uses subtraction so the limit test cannot overflow; a refused charge leaves workUnits
         * unchanged. Example: with a maximum of 100 and 95 used, charging 5 succeeds (95 > 95 is
         * false) and charging 6 is refused (95 > 94).
         */
        private boolean charge(long units, NetworkReachabilityLimits limits) {
            if (units < 0L || workUnits > limits.maxWorkUnits() - units) {
                return false;
            }
            workUnits += units;
            return true;
        }

        /**
         * Same test as charge, but without changing workUnits.
         */
        private boolean canAfford(long units, NetworkReachabilityLimits limits) {
            return units >= 0L && workUnits <= limits.maxWorkUnits() - units;
        }

        private void fail(NetworkReachabilityFailure failure, String detail) {
            this.failure = Objects.requireNonNull(failure, "nextFailure");
            this.detail = Objects.requireNonNull(detail, "nextDetail");
        }

        /**
         * Throws if a root is already bound, if no matching root was noted as attempted, if the
         * revision is below 1, or if either root is not in SHA-256 form.
         */
        private void bindResolvedStructureCatalog(
                String resolvedCatalogRoot,
                long resourceReloadRevision,
                String resourcePairRoot) {
            if (this.resolvedCatalogRoot.isPresent()
                    || this.attemptedResolvedCatalogRoot
                    .filter(resolvedCatalogRoot::equals).isEmpty()
                    || resourceReloadRevision < 1L
                    || !CanonicalSha256.isSha256(resolvedCatalogRoot)
                    || !CanonicalSha256.isSha256(resourcePairRoot)) {
                throw new IllegalStateException("invalid resolved reachability binding");
            }
            this.resolvedCatalogRoot = Optional.of(resolvedCatalogRoot);
            this.resourceReloadRevision = resourceReloadRevision;
            this.resourcePairRoot = Optional.of(resourcePairRoot);
        }

        /**
         * May run only once per receipt, and only with a SHA-256 root.
         */
        private void noteAttemptedResolvedStructureCatalog(String resolvedCatalogRoot) {
            if (attemptedResolvedCatalogRoot.isPresent()
                    || !CanonicalSha256.isSha256(resolvedCatalogRoot)) {
                throw new IllegalStateException("invalid attempted resolved reachability binding");
            }
            attemptedResolvedCatalogRoot = Optional.of(resolvedCatalogRoot);
        }

        /**
         * The attempted root is exposed only when there is a failure. Example: a binding that
         * succeeded followed by a gateway failure yields bound=1 with both the resolved and
         * attempted roots present, while full success yields bound=1 and no attempted root.
         */
        private NetworkReachabilityReceipt freeze(NetworkReachabilityFailure failure) {
            boolean bound = resolvedCatalogRoot.isPresent();
            Optional<String> attempted = failure == NetworkReachabilityFailure.NONE
                    ? Optional.empty()
                    : attemptedResolvedCatalogRoot;
            return new NetworkReachabilityReceipt(
                    graphNodesIndexed,
                    graphEdgesIndexed,
                    engineeredRoutesIndexed,
                    graphNodesConnectivityChecked,
                    dimensionsChecked,
                    gatewayPublicationsSubmitted,
                    gatewayPublicationsChecked,
                    distinctCitiesChecked,
                    gatewayEndpointsChecked,
                    accessPlansChecked,
                    accessAttachmentsChecked,
                    structureDispositionsChecked,
                    targetedStructuresChecked,
                    skippedStructuresChecked,
                    workUnits,
                    failure,
                    bound ? 1 : 0,
                    resolvedCatalogRoot,
                    resourceReloadRevision,
                    resourcePairRoot,
                    attempted);
        }
    }
}

/*
 * Builds a verified gateway backbone plan from city gateway publications and optional extra nodes.
 * It copies and bounds the inputs, then gives each gateway endpoint the longest outward stub whose
 * reserved volume the city's ownership guard allows, which yields one anchor node and one leaf
 * edge per endpoint. The anchors and the extra nodes go to SparseGraphPlanner; the gateway nodes
 * and leaf edges are then added back, and the combined graph is checked for connectivity, degree
 * and leaf shape. One MutableReceipt charges work units across all steps, starting from a prior
 * plan's total when there is one, and every failure returns a rejected result carrying the frozen
 * receipt. Static helpers recognise the five-city capital chain and reorder its inter-city edges
 * for evaluation.
 */
package com.ixnovik.roadnetwork.gateway.backbone;

import com.ixnovik.roadnetwork.gateway.CityGatewayEndpoint;
import com.ixnovik.roadnetwork.gateway.GatewayDirection;
import com.ixnovik.roadnetwork.gateway.GatewayEnvelope;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.GraphPlanningFailure;
import com.ixnovik.roadnetwork.planning.GraphPlanningLimits;
import com.ixnovik.roadnetwork.planning.GraphPlanningResult;
import com.ixnovik.roadnetwork.planning.SparseGraphPlanner;
import com.ixnovik.roadnetwork.spatial.SpatialIndexLimits;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Deterministically adds bounded gateway leaf edges and plans the internal
 * backbone.
 */
public final class GatewayBackbonePlanner {
    /**
     * Single proof instance handed to VerifiedGatewayBackbonePlan.issue at the end of planning.
     * The proof type's constructor is private, so no class outside this top-level class can create
     * one.
     */
    private static final BackboneIssueProof ISSUE_PROOF = new BackboneIssueProof();

    /**
     * Ordered city ids of the capital chain. The helpers derive their counts from its size of
     * five: 4 stubs per city gives 20 stubs, 8 nodes per city gives 40 nodes, and 40 - 1 gives 39
     * edges. List.of makes the list immutable, so handing it out directly at the accessor lets no
     * caller change it.
     */
    private static final List<String> FIRST_CAPITAL_CHAIN = List.of(
            "b7_cities:capital/pine_forest",
            "b7_cities:capital/burnt_forest",
            "b7_cities:capital/desert",
            "b7_cities:capital/snow",
            "b7_cities:capital/radioactive_wasteland");

    /** The five-Capital chain city ids in policy order. */
    public static List<String> firstCapitalChainCityIds() {
        return FIRST_CAPITAL_CHAIN;
    }

    /**
     * Returns whether two city ids are the first two cities of the chain, in
     * either order.
     */
    public static boolean isFirstCapitalChainPair(
            String firstCityId,
            String secondCityId) {
        // Only positions 0 and 1 of the chain are compared. Any other pair gives false, including
        // the same id passed twice. A null argument also gives false, because equals is always
        // called on the non-null constant.
        return (FIRST_CAPITAL_CHAIN.get(0).equals(firstCityId)
                && FIRST_CAPITAL_CHAIN.get(1).equals(secondCityId))
                || (FIRST_CAPITAL_CHAIN.get(1).equals(firstCityId)
                && FIRST_CAPITAL_CHAIN.get(0).equals(secondCityId));
    }

    /**
     * Recognizes exactly the first-release census: twenty stubs with unique
     * anchor ids whose city ids form a valid capital-chain policy.
     */
    public static boolean isFirstCapitalChainCensus(List<GatewayStub> stubs) {
        Objects.requireNonNull(stubs, "stubs");
        // The count is checked before any stub is read. With five cities it must be exactly 5 * 4
        // = 20 stubs; 19 or 21 return false at once.
        if (stubs.size() != FIRST_CAPITAL_CHAIN.size() * 4) {
            return false;
        }
        // The map is keyed by anchor id. putIfAbsent returns the earlier city for a repeated
        // anchor, which ends the check. A null stub is caught before it is dereferenced.
        Map<String, String> cityIdByAnchor = new HashMap<>();
        for (GatewayStub stub : stubs) {
            if (stub == null
                    || cityIdByAnchor.putIfAbsent(
                            stub.backboneAnchor().id(),
                            stub.cityId()) != null) {
                return false;
            }
        }
        // The policy constructor serves as the validator here and the object it builds is
        // discarded. Its IllegalArgumentException is read as "not a census". Any other exception
        // type still propagates to the caller.
        try {
            new SparseGraphPlanner.CapitalChainPolicy(
                    FIRST_CAPITAL_CHAIN,
                    cityIdByAnchor);
        } catch (IllegalArgumentException ignored) {
            return false;
        }
        return true;
    }

    /**
     * Orders only complete inter-Capital edges by squared horizontal anchor
     * distance, while preserving a fully original order when certified stub
     * identities are absent. Gateway leaves remain unmodified.
     */
    public static List<RoadEdge> firstCapitalChainEvaluationOrder(
            SparseRoadGraph graph,
            List<GatewayStub> stubs) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(stubs, "stubs");
        // Every fallback returns this exact list, so callers get the graph's own edge order
        // whenever any shape check fails.
        List<RoadEdge> originalOrder = graph.edges();
        // Requires the stub census, 5 * 8 = 40 nodes and 5 * 8 - 1 = 39 edges, and connectivity
        // within each dimension. If any of these differs, the edges keep their original order.
        if (!isFirstCapitalChainCensus(stubs)
                || graph.nodes().size() != FIRST_CAPITAL_CHAIN.size() * 8
                || originalOrder.size() != FIRST_CAPITAL_CHAIN.size() * 8 - 1
                || !graph.isConnectedWithinEachDimension()) {
            return originalOrder;
        }
        Map<String, String> cityIdByAnchor = new HashMap<>();
        Set<String> leafEdgeIds = new HashSet<>();
        // Each stub must agree with the graph: its anchor and gateway node must equal the graph's
        // nodes with those ids, its leaf edge must be one of the graph's edges, and its gateway
        // node must have degree 1. Leaf edge ids and anchor ids must also be unique across stubs.
        // The first mismatch returns the original order.
        for (GatewayStub stub : stubs) {
            if (stub == null
                    || !stub.backboneAnchor().equals(
                            graph.node(stub.backboneAnchor().id()))
                    || !stub.gatewayNode().equals(
                            graph.node(stub.gatewayNode().id()))
                    || !originalOrder.contains(stub.leafEdge())
                    || graph.degree(stub.gatewayNode().id()) != 1
                    || !leafEdgeIds.add(stub.leafEdge().id())
                    || cityIdByAnchor.putIfAbsent(
                            stub.backboneAnchor().id(),
                            stub.cityId()) != null) {
                return originalOrder;
            }
        }
        // No try block is needed here: the map holds the same anchor-to-city pairs that
        // isFirstCapitalChainCensus already accepted when it built this policy.
        SparseGraphPlanner.CapitalChainPolicy policy =
                new SparseGraphPlanner.CapitalChainPolicy(
                        FIRST_CAPITAL_CHAIN,
                        cityIdByAnchor);
        // Sorts non-leaf edges into three cases. An edge with an endpoint that is not an anchor
        // aborts to the original order. An edge between two anchors of one city is an intra-city
        // link and stays in the remainder. An edge between anchors of two different cities becomes
        // a chain edge.
        List<RoadEdge> chainEdges = new ArrayList<>();
        for (RoadEdge edge : originalOrder) {
            if (leafEdgeIds.contains(edge.id())) {
                continue;
            }
            String firstCity = cityIdByAnchor.get(edge.firstNodeId());
            String secondCity = cityIdByAnchor.get(edge.secondNodeId());
            if (firstCity == null || secondCity == null) {
                return originalOrder;
            }
            if (firstCity.equals(secondCity)) {
                continue;
            }
            chainEdges.add(edge);
        }
        // Five cities in a chain need exactly 5 - 1 = 4 connecting edges; any other count falls
        // back.
        if (chainEdges.size() != FIRST_CAPITAL_CHAIN.size() - 1) {
            return originalOrder;
        }
        // Sort keys in order: squared horizontal distance between the edge's two anchor positions,
        // kept as a long with no square root; then the policy's tie rank for the city pair; then
        // the canonical edge order. For example, chain edges with squared distances 400 and 100
        // sort as 100, 400 whatever their graph order.
        chainEdges.sort(Comparator
                .comparingLong((RoadEdge edge) -> graph
                        .node(edge.firstNodeId())
                        .position()
                        .squaredHorizontalDistance(graph
                                .node(edge.secondNodeId())
                                .position()))
                .thenComparingInt(edge -> policy.originalChainTieRank(
                        cityIdByAnchor.get(edge.firstNodeId()),
                        cityIdByAnchor.get(edge.secondNodeId())))
                .thenComparing(RoadEdge.CANONICAL_ORDER));
        // The result holds the four sorted chain edges first, then every other edge, leaf edges
        // included, in its original relative order. Its size equals the original list's, and
        // List.copyOf returns it unmodifiable.
        List<RoadEdge> ordered = new ArrayList<>(originalOrder.size());
        ordered.addAll(chainEdges);
        Set<String> orderedIds = ordered.stream()
                .map(RoadEdge::id)
                .collect(Collectors.toSet());
        for (RoadEdge edge : originalOrder) {
            if (!orderedIds.contains(edge.id())) {
                ordered.add(edge);
            }
        }
        return List.copyOf(ordered);
    }

    /**
     * A token type with no state. Holding an instance proves that the plan was issued through this
     * planner.
     */
    static final class BackboneIssueProof
            implements VerifiedGatewayBackbonePlan.IssueProof {
        private BackboneIssueProof() {
        }
    }

    /** Plans the backbone using default internal limits. */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits) {
        // The overloads form a chain; each one fills in a single default and delegates to the
        // next. This one supplies the default backbone limits.
        return plan(
                publications,
                otherNodes,
                graphLimits,
                GatewayBackboneLimits.defaults());
    }

    /** Plans from an unordered publication collection. */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits) {
        // Adds no deferred edges. The full overload accepts an empty deferred list only when there
        // is no prior plan.
        return plan(
                publications,
                otherNodes,
                graphLimits,
                backboneLimits,
                Optional.empty());
    }

    /** Plans while optionally supplying one concretely chosen deferred edge. */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            Optional<SparseGraphPlanner.DeferredEdge> deferredBackboneEdge) {
        // Adds no prior plan. The full overload rejects a present deferred edge when no prior plan
        // is given, because it requires deferred edges and a prior plan to be present together.
        return plan(
                publications,
                otherNodes,
                graphLimits,
                backboneLimits,
                deferredBackboneEdge,
                Optional.empty());
    }

    /**
     * Plans the backbone with an optional deferred edge and an optional
     * previous plan; a previous plan requires a deferred edge.
     */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            Optional<SparseGraphPlanner.DeferredEdge> deferredBackboneEdge,
            Optional<VerifiedGatewayBackbonePlan> priorPlan) {
        // Only the deferred edge is checked here, because it is read at once; priorPlan is checked
        // further down the chain. orElseThrow cannot fail after the isPresent test.
        Objects.requireNonNull(deferredBackboneEdge, "deferredBackboneEdge");
        return plan(
                publications,
                otherNodes,
                graphLimits,
                backboneLimits,
                deferredBackboneEdge.isPresent()
                        ? List.of(deferredBackboneEdge.orElseThrow())
                        : List.of(),
                priorPlan);
    }

    /**
     * Plans the complete ordered alternative topology. With a previous plan,
     * only the last deferred edge is treated as new.
     */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            List<SparseGraphPlanner.DeferredEdge> deferredBackboneEdges,
            Optional<VerifiedGatewayBackbonePlan> priorPlan) {
        // Adds an empty set of required accepted edges. The full overload needs this set to be
        // empty whenever there is no prior plan.
        return plan(
                publications,
                otherNodes,
                graphLimits,
                backboneLimits,
                deferredBackboneEdges,
                Set.of(),
                priorPlan);
    }

    /**
     * Plans with backbone edges that must remain accepted. With a previous
     * plan, every deferred edge but the last forms the previous prefix.
     */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            List<SparseGraphPlanner.DeferredEdge> deferredBackboneEdges,
            Set<String> requiredAcceptedEdgeIds,
            Optional<VerifiedGatewayBackbonePlan> priorPlan) {
        // Derives the prefix length. With a prior plan, every edge but the last is old: three
        // deferred edges give a prefix of 2, so only index 2 is new. An empty list with a prior
        // plan gives -1, which the range check in the full overload rejects. With no prior plan
        // the prefix is 0.
        Objects.requireNonNull(deferredBackboneEdges, "deferredBackboneEdges");
        Objects.requireNonNull(priorPlan, "priorPlan");
        return plan(
                publications,
                otherNodes,
                graphLimits,
                backboneLimits,
                deferredBackboneEdges,
                requiredAcceptedEdgeIds,
                priorPlan,
                priorPlan.isPresent()
                        ? deferredBackboneEdges.size() - 1
                        : 0);
    }

    /**
     * Plans the exact ordered alternative suffix starting after the prior
     * deferred-edge prefix. The previous bound graph must already have
     * selected each new failed edge.
     */
    public GatewayBackbonePlanningResult plan(
            Collection<VerifiedGatewayPublication> publications,
            Collection<RoadNode> otherNodes,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            List<SparseGraphPlanner.DeferredEdge> deferredBackboneEdges,
            Set<String> requiredAcceptedEdgeIds,
            Optional<VerifiedGatewayBackbonePlan> priorPlan,
            int priorDeferredEdgeCount) {
        // Each input is null-checked up front, before any copying or counting begins.
        Objects.requireNonNull(
                publications,
                "inputPublications");
        Objects.requireNonNull(
                otherNodes,
                "inputOtherNodes");
        Objects.requireNonNull(graphLimits, "graphLimits");
        Objects.requireNonNull(backboneLimits, "limits");
        Objects.requireNonNull(
                deferredBackboneEdges,
                "deferredBackboneEdges");
        Objects.requireNonNull(
                requiredAcceptedEdgeIds,
                "requiredAcceptedEdgeIds");
        Optional<VerifiedGatewayBackbonePlan> previous =
                Objects.requireNonNull(priorPlan, "priorPlan");
        // Both sizes are bounded by maxCandidateEdges before they are copied. An oversized request
        // therefore throws before any work is charged to the receipt.
        if (deferredBackboneEdges.size()
                > graphLimits.maxCandidateEdges()) {
            throw new IllegalArgumentException(
                    "too many deferred concrete backbone edges");
        }
        if (requiredAcceptedEdgeIds.size()
                > graphLimits.maxCandidateEdges()) {
            throw new IllegalArgumentException(
                    "too many required accepted backbone edges");
        }
        // The copies snapshot the caller's list and set, so changes made later by the caller
        // cannot affect this run. The copyOf methods also throw on null elements.
        List<SparseGraphPlanner.DeferredEdge> deferredEdges =
                List.copyOf(deferredBackboneEdges);
        Set<String> requiredEdgeIds =
                Set.copyOf(requiredAcceptedEdgeIds);
        // Rule: deferred edges are present exactly when a prior plan is present. An empty list
        // with a prior plan, or a non-empty list without one, throws.
        if (deferredEdges.isEmpty() == previous.isPresent()) {
            throw new IllegalArgumentException(
                    "inconsistent alternative topology work");
        }
        // With a prior plan, the prefix must lie in 0 <= n < size, so at least one deferred edge
        // is new; for size 3, the prefixes 0, 1 and 2 pass and 3 fails. Without a prior plan, the
        // prefix must be 0.
        if (priorDeferredEdgeCount < 0
                || (previous.isPresent()
                ? priorDeferredEdgeCount >= deferredEdges.size()
                : priorDeferredEdgeCount != 0)) {
            throw new IllegalArgumentException(
                    "invalid previous deferred-edge prefix length");
        }
        // Required edges are checked against the prior plan's graph, so without a prior plan they
        // cannot be accepted.
        if (!requiredEdgeIds.isEmpty()
                && previous.isEmpty()) {
            throw new IllegalArgumentException(
                    "required accepted edges need a previous plan");
        }
        VerifiedGatewayBackbonePlan prior =
                previous.orElse(null);
        // Validates the run against the prior plan. Both runs must use equal backbone limits. Each
        // new deferred edge must name the prior graph's digest and an edge of that graph with the
        // same endpoints. Each required edge must be a non-leaf edge of the prior graph.
        if (prior != null) {
            if (!prior.limitsRootSha256().equals(
                    backboneLimits.rootSha256())) {
                throw new IllegalArgumentException(
                        "previous backbone limits do not match "
                                + "the alternative");
            }
            // Indexes the prior final graph's edges by id, so each new deferred edge can be looked
            // up directly.
            Map<String, RoadEdge> priorEdgesById =
                    new HashMap<>();
            prior.graph().edges().forEach(
                    edge -> priorEdgesById
                            .put(edge.id(), edge));
            String priorRootSha =
                    prior.graph().deterministicDigest();
            // Only indices from the prefix length onward are compared with the prior graph. The
            // prefix edges are tied to the prior plan through the policy root comparison further
            // down.
            for (int index = priorDeferredEdgeCount;
                 index < deferredEdges.size();
                 index++) {
                SparseGraphPlanner.DeferredEdge deferred =
                        deferredEdges.get(index);
                RoadEdge priorEdge =
                        priorEdgesById.get(deferred.edgeId());
                // The endpoints are compared in order. A deferred edge that names the right id
                // with its endpoints swapped still fails this check.
                if (!priorRootSha.equals(
                        deferred.originalGraphRootSha256())
                        || priorEdge == null
                        || !priorEdge.firstNodeId().equals(
                                deferred.firstNodeId())
                        || !priorEdge.secondNodeId().equals(
                                deferred.secondNodeId())) {
                    throw new IllegalArgumentException(
                            "new failed edge is not selected in "
                                    + "the previous bound plan");
                }
            }
            Set<String> priorLeafEdgeIds =
                    prior.stubs().stream()
                            .map(stub -> stub.leafEdge().id())
                            .collect(Collectors.toSet());
            // Fails when some required id is not an edge of the prior graph, or when it is the
            // leaf edge of one of the prior stubs.
            if (!prior.graph().edges().stream()
                    .map(RoadEdge::id)
                    .collect(Collectors.toSet())
                    .containsAll(requiredEdgeIds)
                    || requiredEdgeIds.stream()
                    .anyMatch(priorLeafEdgeIds::contains)) {
                throw new IllegalArgumentException(
                        "required accepted edge is not a previous "
                                + "non-leaf backbone edge");
            }
        }
        // The receipt starts from the prior receipt's total work units, so this run and the prior
        // one share a single maxWorkUnits budget.
        MutableReceipt receipt =
                new MutableReceipt(prior == null
                        ? Optional.empty()
                        : Optional.of(prior.receipt()));
        // A null return means the copy failed; the failure and detail were already recorded on the
        // receipt, and reject passes them on.
        List<VerifiedGatewayPublication> publicationList =
                boundedPublications(
                        publications,
                        backboneLimits,
                        receipt);
        if (publicationList == null) {
            return reject(
                    receipt.failure,
                    receipt.detail,
                    receipt);
        }
        // An empty publication set is reported with its own failure kind, separate from the copy
        // failures.
        if (publicationList.isEmpty()) {
            return reject(
                    GatewayBackboneFailure.NO_PRODUCTIVE_PUBLICATIONS,
                    "at least one exact productive Cities "
                            + "publication is required",
                    receipt);
        }
        List<RoadNode> otherNodeList =
                boundedOtherNodes(
                        otherNodes,
                        backboneLimits,
                        receipt);
        if (otherNodeList == null) {
            return reject(
                    receipt.failure,
                    receipt.detail,
                    receipt);
        }
        // Turns on the capital-chain policy only when there are exactly five publications whose
        // city ids are exactly the chain's ids, each with four endpoints, and there are no other
        // nodes. Because five publications match a five-element set, the city ids are all
        // distinct.
        boolean firstCapitalChain =
                publicationList.size()
                        == FIRST_CAPITAL_CHAIN.size()
                        && publicationList.stream()
                        .map(VerifiedGatewayPublication::cityId)
                        .collect(Collectors.toSet())
                        .equals(Set.copyOf(
                                FIRST_CAPITAL_CHAIN))
                        && publicationList.stream()
                        .allMatch(value -> value
                                .endpoints()
                                .size()
                                == 4)
                        && otherNodeList.isEmpty();
        // The reference seed and world root are taken from the first publication in sorted order,
        // by city id and then contract root. Every publication is compared against them, the first
        // one included.
        long expectedWorldSeed =
                publicationList.getFirst().worldSeed();
        String expectedWorld =
                publicationList.getFirst()
                        .worldIdentityRootSha256();
        // These sets span all publications: a duplicate city, gateway id, node id or horizontal
        // position anywhere in the input rejects the whole run.
        Set<String> cityIds = new HashSet<>();
        Set<String> gatewayIds = new HashSet<>();
        Set<String> nodeIds = new HashSet<>();
        Set<String> positions = new HashSet<>();
        List<GatewayStub> stubs = new ArrayList<>();
        List<RoadNode> backboneNodes = new ArrayList<>();
        for (VerifiedGatewayPublication publication :
                publicationList) {
            // Each publication costs one work unit, charged before any of its checks run.
            if (!receipt.charge(1,
                    backboneLimits)) {
                return workFailure(receipt);
            }
            receipt.publicationsExamined++;
            if (publication.worldSeed()
                    != expectedWorldSeed
                    || !publication
                    .worldIdentityRootSha256()
                    .equals(expectedWorld)) {
                return reject(
                        GatewayBackboneFailure
                                .WORLD_SCOPE_MISMATCH,
                        publication.cityId(),
                        receipt);
            }
            if (!cityIds.add(publication.cityId())) {
                return reject(
                        GatewayBackboneFailure
                                .DUPLICATE_CITY,
                        publication.cityId(),
                        receipt);
            }
            // Endpoints are sorted by gateway id and then gateway root, so the order of stubs and
            // anchors does not depend on how the publication listed them.
            List<CityGatewayEndpoint> endpoints =
                    publication.endpoints().stream()
                            .sorted(Comparator.comparing(
                                    CityGatewayEndpoint
                                            ::gatewayId)
                                    .thenComparing(
                                            CityGatewayEndpoint
                                                    ::gatewayRootSha256))
                            .toList();
            // Checks the remaining endpoint budget for the whole publication before any endpoint
            // is processed, using subtraction so the sum cannot overflow. Example: with a maximum
            // of 20 and 18 already examined, a publication with 4 endpoints is rejected because 4
            // > 2.
            if (endpoints.size()
                    > backboneLimits.maxGatewayEndpoints()
                    - receipt.gatewayEndpointsExamined) {
                return reject(
                        GatewayBackboneFailure
                                .GATEWAY_BUDGET_EXCEEDED,
                        publication.cityId(),
                        receipt);
            }
            for (CityGatewayEndpoint endpoint : endpoints) {
                if (!receipt.charge(1,
                        backboneLimits)) {
                    return workFailure(receipt);
                }
                receipt.gatewayEndpointsExamined++;
                // Each endpoint must carry its publication's city id, dimension and contract root;
                // the first mismatch rejects the run and names the gateway.
                if (!publication.cityId().equals(
                        endpoint.cityId())
                        || !publication.dimension()
                        .equals(endpoint.node()
                                .dimension())
                        || !publication
                        .contractRootSha256()
                        .equals(endpoint
                                .contractRootSha256())) {
                    return reject(
                            GatewayBackboneFailure
                                    .PUBLICATION_CONTENT_MISMATCH,
                            endpoint.gatewayId(),
                            receipt);
                }
                if (!gatewayIds.add(
                        endpoint.gatewayId())) {
                    return reject(
                            GatewayBackboneFailure
                                    .DUPLICATE_GATEWAY,
                            endpoint.gatewayId(),
                            receipt);
                }
                // The gateway node itself joins the shared identity sets, so no anchor or other
                // node can reuse its id or its x:z position.
                GatewayBackboneFailure identity =
                        addNodeIdentity(
                                endpoint.node(),
                                nodeIds,
                                positions);
                if (identity
                        != GatewayBackboneFailure.NONE) {
                    return reject(
                            identity,
                            endpoint.node().id(),
                            receipt);
                }
                // Stays null when every length from stubLengthBlocks down to 1 is forbidden, and
                // also when stubLengthBlocks is below 1, because the loop then never runs.
                StubDraft selected = null;
                // Try the longest stub first, shortening until the
                // reserved volume is outside the city's ownership.
                for (int length =
                     backboneLimits
                             .stubLengthBlocks();
                     length >= 1;
                     length--) {
                    // Each length tried costs one work unit and is counted as one ownership volume
                    // check.
                    if (!receipt.charge(1,
                            backboneLimits)) {
                        return workFailure(receipt);
                    }
                    receipt
                            .ownershipVolumeChecks++;
                    // An ArithmeticException or IllegalArgumentException while building the
                    // envelope, anchor or edge rejects the run at once as a coordinate overflow;
                    // shorter lengths are not tried.
                    try {
                        // The reservation is the endpoint's first external interface envelope,
                        // grown by the current length on the outward face only.
                        GatewayEnvelope reservation =
                                extendOutward(
                                        endpoint
                                                .firstExternalInterfaceEnvelope(),
                                        endpoint
                                                .outwardDirection(),
                                        length);
                        // A forbidden volume moves on to the next shorter length. For example,
                        // with stubLengthBlocks 8, if lengths 8 and 7 are forbidden, length 6 is
                        // used.
                        if (publication
                                .ownershipGuard()
                                .externalVolumeWriteForbidden(
                                        publication
                                                .dimension(),
                                        reservation
                                                .minimumX(),
                                        reservation
                                                .minimumY(),
                                        reservation
                                                .minimumZ(),
                                        reservation
                                                .maximumXExclusive(),
                                        reservation
                                                .maximumYExclusive(),
                                        reservation
                                                .maximumZExclusive())) {
                            continue;
                        }
                        // The anchor sits the current length away from the gateway node, along the
                        // outward direction, at the gateway's own y. Its id is a hash of the
                        // gateway id, gateway root, direction name and length, so the same
                        // endpoint and length always give the same id, and a different length
                        // gives a different id.
                        RoadNode anchor =
                                RoadNode.create(
                                        outwardPosition(
                                                endpoint
                                                        .node()
                                                        .position(),
                                                endpoint
                                                        .outwardDirection(),
                                                length),
                                        "b7_roads:gateway_anchor/"
                                                + new CanonicalSha256(
                                                "dtc-road-network:"
                                                        + "gateway-"
                                                        + "backbone-"
                                                        + "anchor-id:v1")
                                                .put(endpoint
                                                        .gatewayId())
                                                .put(endpoint
                                                        .gatewayRootSha256())
                                                .put(endpoint
                                                        .outwardDirection()
                                                        .name())
                                                .put(length)
                                                .finish(),
                                        endpoint
                                                .gatewayRootSha256(),
                                        endpoint
                                                .roadClass());
                        // The leaf edge runs from the gateway node to the anchor, in the gateway's
                        // dimension, with the endpoint's road class and the stub length.
                        RoadEdge leafEdge =
                                RoadEdge.create(
                                        endpoint.node()
                                                .dimension(),
                                        endpoint.node()
                                                .id(),
                                        anchor.id(),
                                        endpoint
                                                .roadClass(),
                                        length,
                                        false);
                        // The loop keeps the first length whose volume is allowed; the break stops
                        // it trying shorter ones.
                        selected =
                                new StubDraft(
                                        length,
                                        reservation,
                                        anchor,
                                        leafEdge);
                        break;
                    } catch (
                            ArithmeticException
                            | IllegalArgumentException
                            ignored) {
                        // The endpoint is named in the detail, so the failing gateway can be
                        // identified.
                        return reject(
                                GatewayBackboneFailure
                                        .COORDINATE_OVERFLOW,
                                endpoint.gatewayId(),
                                receipt);
                    }
                }
                // No length fit outside the city's ownership volume, so this endpoint cannot get a
                // stub.
                if (selected == null) {
                    return reject(
                            GatewayBackboneFailure
                                    .CITIES_OWNERSHIP_VIOLATION,
                            endpoint.gatewayId(),
                            receipt);
                }
                GatewayEnvelope reservation =
                        selected.reservation();
                RoadNode anchor = selected.anchor();
                RoadEdge leafEdge = selected.leafEdge();
                // The anchor's identity is checked only after its length is chosen. A clash with
                // an existing id or x:z position rejects the run rather than trying another
                // length.
                GatewayBackboneFailure anchorIdentity =
                        addNodeIdentity(
                                anchor,
                                nodeIds,
                                positions);
                if (anchorIdentity
                        != GatewayBackboneFailure.NONE) {
                    return reject(
                            anchorIdentity,
                            anchor.id(),
                            receipt);
                }
                // Each stub costs two units, one for its anchor node and one for its leaf edge.
                // The stub is already recorded when the second charge runs, but a failed charge
                // rejects the whole result, so the partial list is never used.
                if (!receipt.charge(1,
                        backboneLimits)) {
                    return workFailure(receipt);
                }
                stubs.add(new GatewayStub(
                        endpoint,
                        anchor,
                        leafEdge,
                        selected.lengthBlocks(),
                        reservation));
                backboneNodes.add(anchor);
                receipt.stubNodesIssued++;
                if (!receipt.charge(1,
                        backboneLimits)) {
                    return workFailure(receipt);
                }
                receipt.leafEdgesIssued++;
            }
        }
        // Other nodes are charged and checked after every anchor exists, so a position clash with
        // an anchor is reported under the other node's id.
        for (RoadNode node : otherNodeList) {
            if (!receipt.charge(1,
                    backboneLimits)) {
                return workFailure(receipt);
            }
            receipt.otherNodesExamined++;
            GatewayBackboneFailure identity =
                    addNodeIdentity(
                            node,
                            nodeIds,
                            positions);
            if (identity
                    != GatewayBackboneFailure.NONE) {
                return reject(
                        identity,
                        node.id(),
                        receipt);
            }
            backboneNodes.add(node);
        }
        // The final node count is anchors plus other nodes, plus one gateway node per stub. In the
        // capital chain this is 20 + 20 = 40. The sum is done in long with addExact.
        long finalNodeCount =
                Math.addExact(
                        (long) backboneNodes.size(),
                        (long) stubs.size());
        if (finalNodeCount
                > backboneLimits.maxFinalNodes()) {
            return reject(
                    GatewayBackboneFailure
                            .FINAL_GRAPH_BUDGET_EXCEEDED,
                    "final node count exceeds configured bound",
                    receipt);
        }
        // Maps each anchor id to its stub's city. Anchor ids are already unique through
        // addNodeIdentity, so toUnmodifiableMap meets no duplicate keys.
        Optional<SparseGraphPlanner.CapitalChainPolicy>
                stableFirstChainPolicy =
                firstCapitalChain
                        ? Optional.of(
                        new SparseGraphPlanner.CapitalChainPolicy(
                                FIRST_CAPITAL_CHAIN,
                                stubs.stream()
                                        .collect(
                                                java.util.stream
                                                        .Collectors
                                                        .toUnmodifiableMap(
                                                                stub ->
                                                                        stub.backboneAnchor()
                                                                                .id(),
                                                                GatewayStub
                                                                        ::cityId))))
                        : Optional.empty();
        // Hashes only the prefix deferred edges, and the result must equal the root stored in the
        // prior plan, which that plan hashed over its own full deferred list. So the prior list
        // must equal this run's prefix. Example: a prior plan built with [e1] matches a new run of
        // [e1, e2] with prefix 1.
        String stablePolicyRoot =
                prior == null
                        ? null
                        : graphPolicyRoot(
                        graphLimits,
                        deferredEdges.subList(
                                0,
                                priorDeferredEdgeCount),
                        stableFirstChainPolicy);
        if (prior != null
                && !prior.graphPolicyRootSha256()
                .equals(stablePolicyRoot)) {
            throw new IllegalArgumentException(
                    "alternative topology work does not "
                            + "match the initial graph policy");
        }
        // Leaf edges are issued here and never passed to the graph planner, so naming one as
        // deferred or required is reported as a graph failure.
        Set<String> newLeafEdgeIds =
                stubs.stream()
                        .map(stub ->
                                stub.leafEdge().id())
                        .collect(Collectors.toSet());
        if (deferredEdges.stream().anyMatch(
                deferred -> newLeafEdgeIds.contains(
                        deferred.edgeId()))) {
            return rejectGraph(
                    GraphPlanningFailure
                            .DEFERRED_EDGE_NOT_CANDIDATE,
                    "a productive gateway leaf cannot "
                            + "be deferred",
                    receipt);
        }
        if (requiredEdgeIds.stream().anyMatch(
                newLeafEdgeIds::contains)) {
            return rejectGraph(
                    GraphPlanningFailure
                            .DEFERRED_EDGE_NOT_CANDIDATE,
                    "a productive gateway leaf cannot "
                            + "be required as a backbone edge",
                    receipt);
        }
        // The graph planner sees only the backbone nodes, meaning anchors and other nodes. Gateway
        // nodes and leaf edges are added after it returns. When a prior plan exists, its graph
        // budget receipt is passed on as well.
        GraphPlanningResult graphResult =
                new SparseGraphPlanner(graphLimits).plan(
                        backboneNodes,
                        deferredEdges,
                        requiredEdgeIds,
                        prior == null
                                ? Optional.empty()
                                : Optional.of(
                                prior
                                        .graphBudgetReceipt()),
                        stableFirstChainPolicy);
        if (!graphResult.accepted()) {
            return rejectGraph(
                    graphResult.failure(),
                    graphResult.detail(),
                    receipt);
        }
        SparseRoadGraph backbone =
                graphResult.graph().orElseThrow();
        // The planner's result is checked again here: every required edge must be kept, and no
        // deferred edge may remain in the accepted backbone.
        if (!backbone.edges().stream()
                .map(RoadEdge::id)
                .collect(Collectors.toSet())
                .containsAll(requiredEdgeIds)) {
            return rejectGraph(
                    GraphPlanningFailure
                            .DEGREE_LIMIT_PREVENTED_CONNECTIVITY,
                    "a required accepted backbone "
                            + "edge was not retained",
                    receipt);
        }
        Set<String> perturbedEdgeIds =
                deferredEdges.stream()
                        .map(SparseGraphPlanner
                                .DeferredEdge::edgeId)
                        .collect(Collectors.toSet());
        if (backbone.edges().stream().anyMatch(
                edge -> perturbedEdgeIds.contains(
                        edge.id()))) {
            return rejectGraph(
                    GraphPlanningFailure
                            .DEFERRED_EDGE_NOT_CANDIDATE,
                    "a deferred edge remained in "
                            + "the accepted backbone",
                    receipt);
        }
        // The final edge count is the backbone edges plus one leaf edge per stub, summed exactly
        // in long before it is compared with maxFinalEdges.
        long finalEdgeCount =
                Math.addExact(
                        (long) backbone.edges().size(),
                        (long) stubs.size());
        if (finalEdgeCount
                > backboneLimits.maxFinalEdges()) {
            return reject(
                    GatewayBackboneFailure
                            .FINAL_GRAPH_BUDGET_EXCEEDED,
                    "final edge count exceeds configured bound",
                    receipt);
        }
        // The final node list holds the backbone nodes first, then the gateway nodes in stub
        // order. The edge list below follows the same pattern, with leaf edges after the backbone
        // edges.
        List<RoadNode> finalNodes =
                new ArrayList<>(
                        Math.toIntExact(finalNodeCount));
        finalNodes.addAll(backbone.nodes());
        stubs.forEach(
                stub -> finalNodes.add(
                        stub.gatewayNode()));
        List<RoadEdge> finalEdges =
                new ArrayList<>(
                        Math.toIntExact(finalEdgeCount));
        finalEdges.addAll(backbone.edges());
        stubs.forEach(
                stub -> finalEdges.add(
                        stub.leafEdge()));
        SparseRoadGraph finalGraph =
                new SparseRoadGraph(
                        finalNodes,
                        finalEdges);
        // Connectivity is checked on the combined graph, so a gateway is only reachable if its
        // leaf edge joins an anchor that the backbone reaches.
        if (!finalGraph
                .isConnectedWithinEachDimension()) {
            return reject(
                    GatewayBackboneFailure
                            .DISCONNECTED_FINAL_GRAPH,
                    "final gateway graph is disconnected",
                    receipt);
        }
        // Maps each gateway node id to its stub, so the per-node checks below can tell which nodes
        // are gateways.
        Map<String, GatewayStub> stubByGatewayNode =
                new HashMap<>();
        stubs.forEach(
                stub -> stubByGatewayNode.put(
                        stub.gatewayNode().id(),
                        stub));
        // Each final node costs one unit. Degree 0 and degree above maxFinalDegree are both
        // rejected. An anchor's degree includes its leaf edge.
        for (RoadNode node :
                finalGraph.nodes()) {
            if (!receipt.charge(1,
                    backboneLimits)) {
                return workFailure(receipt);
            }
            receipt.finalNodesChecked++;
            int degree =
                    finalGraph
                            .degree(node.id());
            if (degree == 0) {
                return reject(
                        GatewayBackboneFailure
                                .ISOLATED_FINAL_NODE,
                        node.id(),
                        receipt);
            }
            if (degree
                    > backboneLimits
                    .maxFinalDegree()) {
                return reject(
                        GatewayBackboneFailure
                                .FINAL_DEGREE_EXCEEDED,
                        node.id(),
                        receipt);
            }
            GatewayStub stub =
                    stubByGatewayNode.get(
                            node.id());
            // A gateway node must have degree exactly 1, and its single edge must be its own leaf
            // edge; anything else means the backbone attached to it directly.
            if (stub != null
                    && (degree != 1
                    || !finalGraph
                    .edgesAt(
                            node.id())
                    .getFirst()
                    .id()
                    .equals(
                            stub
                                    .leafEdge()
                                    .id()))) {
                return reject(
                        GatewayBackboneFailure
                                .GATEWAY_NOT_LEAF,
                        stub.gatewayId(),
                        receipt);
            }
        }
        // Edges are only charged and counted here, one unit each, with no further check on them.
        for (RoadEdge edge :
                finalGraph.edges()) {
            if (!receipt.charge(1,
                    backboneLimits)) {
                return workFailure(receipt);
            }
            receipt.finalEdgesChecked++;
        }
        // The receipt is frozen once, and the same snapshot goes into both the issued plan and the
        // returned result.
        GatewayBackboneReceipt issuedReceipt =
                receipt.freeze();
        // The plan stores the backbone digest taken before the leaves were added, the final graph,
        // the stubs, and a policy root over the full deferred list. A later run compares that
        // policy root against the root of its own prefix.
        VerifiedGatewayBackbonePlan plan =
                VerifiedGatewayBackbonePlan.issue(
                        ISSUE_PROOF,
                        expectedWorldSeed,
                        expectedWorld,
                        backbone.deterministicDigest(),
                        finalGraph,
                        stubs,
                        graphPolicyRoot(graphLimits,
                                deferredEdges,
                                stableFirstChainPolicy),
                        backboneLimits.rootSha256(),
                        graphResult.budgetReceipt(),
                        issuedReceipt);
        // A success reports NONE for both failure kinds and an empty detail.
        return new GatewayBackbonePlanningResult(
                Optional.of(plan),
                GatewayBackboneFailure.NONE,
                GraphPlanningFailure.NONE,
                "",
                issuedReceipt);
    }

    /**
     * The size is read once and checked against the budget before iterating. The copy stops with a
     * failure if iteration yields more elements than that size, or a null element; a size mismatch
     * afterwards in either direction is also reported as an unstable collection.
     */
    private static List<VerifiedGatewayPublication> boundedPublications(
            Collection<VerifiedGatewayPublication> publications,
            GatewayBackboneLimits limits,
            MutableReceipt receipt) {
        int observed = publications.size();
        // The submitted count is recorded before the budget check, so an over-budget call still
        // reports how many publications it received.
        receipt.publicationsSubmitted =
                Math.max(0, observed);
        if (observed < 0
                || observed
                > limits.maxGatewayPublications()) {
            receipt.fail(
                    GatewayBackboneFailure
                            .PUBLICATION_BUDGET_EXCEEDED,
                    "publication count exceeds configured bound");
            return null;
        }
        List<VerifiedGatewayPublication> copied =
                new ArrayList<>(observed);
        for (VerifiedGatewayPublication publication :
                publications) {
            if (copied.size() >= observed
                    || publication == null) {
                receipt.fail(
                        GatewayBackboneFailure
                                .UNSTABLE_PUBLICATIONS,
                        "publication collection "
                                + "changed during bounded copy");
                return null;
            }
            copied.add(publication);
        }
        if (copied.size() != observed
                || publications.size()
                != observed) {
            receipt.fail(
                    GatewayBackboneFailure
                            .UNSTABLE_PUBLICATIONS,
                    "publication collection "
                            + "changed during bounded copy");
            return null;
        }
        // Sorting by city id and then contract root makes everything downstream independent of the
        // collection's iteration order.
        copied.sort(
                Comparator.comparing(
                                VerifiedGatewayPublication
                                        ::cityId)
                        .thenComparing(
                                VerifiedGatewayPublication
                                        ::contractRootSha256));
        return List.copyOf(copied);
    }

    /**
     * Uses the same bounded-copy pattern as the publications, with its own failure kinds, and
     * finishes by sorting in RoadNode.CANONICAL_ORDER.
     */
    private static List<RoadNode> boundedOtherNodes(
            Collection<RoadNode> inputOtherNodes,
            GatewayBackboneLimits limits,
            MutableReceipt receipt) {
        int observed = inputOtherNodes.size();
        if (observed < 0
                || observed
                > limits.maxOtherNodes()) {
            receipt.fail(
                    GatewayBackboneFailure
                            .OTHER_NODE_BUDGET_EXCEEDED,
                    "other-node count exceeds configured bound");
            return null;
        }
        List<RoadNode> copied =
                new ArrayList<>(observed);
        for (RoadNode node : inputOtherNodes) {
            if (copied.size() >= observed
                    || node == null) {
                receipt.fail(
                        GatewayBackboneFailure
                                .UNSTABLE_OTHER_NODES,
                        "other-node collection "
                                + "changed during bounded copy");
                return null;
            }
            copied.add(node);
        }
        if (copied.size() != observed
                || inputOtherNodes.size()
                != observed) {
            receipt.fail(
                    GatewayBackboneFailure
                            .UNSTABLE_OTHER_NODES,
                    "other-node collection "
                            + "changed during bounded copy");
            return null;
        }
        copied.sort(RoadNode.CANONICAL_ORDER);
        return List.copyOf(copied);
    }

    /**
     * Checks the id first, then the position. The position key is dimension:x:z with y left out,
     * so two nodes in one dimension that differ only in y count as collocated. On a collocation
     * failure the id stays in the set, but the caller then rejects the run.
     */
    private static GatewayBackboneFailure addNodeIdentity(
            RoadNode node,
            Set<String> nodeIds,
            Set<String> collocated) {
        if (!nodeIds.add(node.id())) {
            return GatewayBackboneFailure
                    .DUPLICATE_NODE_ID;
        }
        if (!collocated.add(
                node.dimension()
                        + ":"
                        + node.position().x()
                        + ":"
                        + node.position().z())) {
            return GatewayBackboneFailure
                    .COLLOCATED_NODE;
        }
        return GatewayBackboneFailure.NONE;
    }

    /**
     * The product and sum are computed in long; toIntExact throws ArithmeticException when the
     * result leaves the int range, and the stub loop reports that as a coordinate overflow. For
     * example, if stepX is -1, x 100 moved 8 blocks becomes 92.
     */
    private static RoadPosition outwardPosition(
            RoadPosition center,
            GatewayDirection direction,
            int blocks) {
        int x = Math.toIntExact(
                center.x()
                        + (long) direction.stepX()
                        * blocks);
        int z = Math.toIntExact(
                center.z()
                        + (long) direction.stepZ()
                        * blocks);
        return new RoadPosition(
                center.dimension(),
                x,
                center.y(),
                z);
    }

    /**
     * Grows only the face that points in the given direction: NORTH lowers minimumZ, SOUTH raises
     * maximumZExclusive, EAST raises maximumXExclusive and WEST lowers minimumX. Y and the other
     * faces are unchanged. Example: minimumZ 10 extended NORTH by 3 becomes 7. The exact
     * arithmetic throws on int overflow.
     */
    private static GatewayEnvelope extendOutward(
            GatewayEnvelope envelope,
            GatewayDirection direction,
            int blocks) {
        return switch (direction) {
            case NORTH -> new GatewayEnvelope(
                    envelope.minimumX(),
                    envelope.minimumY(),
                    Math.subtractExact(
                            envelope.minimumZ(),
                            blocks),
                    envelope.maximumXExclusive(),
                    envelope.maximumYExclusive(),
                    envelope.maximumZExclusive());
            case EAST -> new GatewayEnvelope(
                    envelope.minimumX(),
                    envelope.minimumY(),
                    envelope.minimumZ(),
                    Math.addExact(
                            envelope
                                    .maximumXExclusive(),
                            blocks),
                    envelope.maximumYExclusive(),
                    envelope.maximumZExclusive());
            case SOUTH -> new GatewayEnvelope(
                    envelope.minimumX(),
                    envelope.minimumY(),
                    envelope.minimumZ(),
                    envelope.maximumXExclusive(),
                    envelope.maximumYExclusive(),
                    Math.addExact(
                            envelope
                                    .maximumZExclusive(),
                            blocks));
            case WEST -> new GatewayEnvelope(
                    Math.subtractExact(
                            envelope.minimumX(),
                            blocks),
                    envelope.minimumY(),
                    envelope.minimumZ(),
                    envelope.maximumXExclusive(),
                    envelope.maximumYExclusive(),
                    envelope.maximumZExclusive());
        };
    }

    /**
     * Commits the graph search budgets without any deferred edges or
     * capital-chain policy.
     */
    private static String graphPolicyRoot(
            GraphPlanningLimits graphLimits) {
        return graphPolicyRoot(
                graphLimits,
                List.of(),
                Optional.empty());
    }

    /**
     * Hashes every spatial and graph limit in a fixed order, so changing any single limit changes
     * the root. The chain policy is wrapped on top when present, then any deferred edges in list
     * order.
     */
    private static String graphPolicyRoot(
            GraphPlanningLimits graphLimits,
            List<SparseGraphPlanner.DeferredEdge>
                    deferredEdges,
            Optional<SparseGraphPlanner.CapitalChainPolicy>
                    capitalChainPolicy) {
        SpatialIndexLimits spatial =
                graphLimits.spatial();
        String baseRoot =
                new CanonicalSha256(
                        "dtc-road-network:sparse-graph-policy:v1")
                        .put(spatial.bucketSizeBlocks())
                        .put(spatial.maxNodesPerBucket())
                        .put(spatial.maxSearchRadiusBlocks())
                        .put(spatial.maxCandidates())
                        .put(spatial.maxVisitedBuckets())
                        .put(spatial.maxExaminedNodes())
                        .put(graphLimits
                                .searchRadiusBlocks())
                        .put(graphLimits
                                .maxNodesPerDimension())
                        .put(graphLimits
                                .maxCandidatesPerNode())
                        .put(graphLimits.maxDegree())
                        .put(graphLimits
                                .maxExtraLoopsPerDimension())
                        .put(graphLimits
                                .maxCandidateEdges())
                        .put(graphLimits
                                .maxTotalVisitedBuckets())
                        .put(graphLimits
                                .maxTotalExaminedNodes())
                        .put(graphLimits
                                .maxLoopCandidatesExamined())
                        .put(graphLimits
                                .maxStepsPerLoopSearch())
                        .put(graphLimits
                                .usefulLoopRatioNumerator())
                        .put(graphLimits
                                .usefulLoopRatioDenominator())
                        .finish();
        // Nests the base root inside a separate hash domain together with the policy's own root,
        // so roots built with and without the chain policy cannot be equal.
        if (capitalChainPolicy.isPresent()) {
            baseRoot = new CanonicalSha256(
                    "dtc-road-network:sparse-graph-five-capital-cost-first-chain-tiebreak-policy:v4")
                    .put(baseRoot)
                    .put(capitalChainPolicy
                            .orElseThrow()
                            .rootSha256())
                    .finish();
        }
        if (deferredEdges.isEmpty()) {
            return baseRoot;
        }
        // A single deferred edge uses its own domain; longer lists use the
        // ordered domain.
        if (deferredEdges.size() == 1) {
            SparseGraphPlanner.DeferredEdge deferred =
                    deferredEdges.getFirst();
            return new CanonicalSha256(
                    "dtc-road-network:sparse-graph-deferred-edge-policy:v1")
                    .put(baseRoot)
                    .put(deferred.originalGraphRootSha256())
                    .put(deferred.edgeId())
                    .put(deferred.firstNodeId())
                    .put(deferred.secondNodeId())
                    .finish();
        }
        // The count is hashed ahead of the edges, and each edge's four fields are hashed in list
        // order, so reordering the same deferred edges gives a different root.
        CanonicalSha256 ordered =
                new CanonicalSha256(
                        "dtc-road-network:sparse-graph-deferred-edges-policy:v2")
                        .put(baseRoot)
                        .put(deferredEdges.size());
        for (SparseGraphPlanner.DeferredEdge deferred :
                deferredEdges) {
            ordered.put(
                            deferred
                                    .originalGraphRootSha256())
                    .put(deferred.edgeId())
                    .put(deferred.firstNodeId())
                    .put(deferred
                            .secondNodeId());
        }
        return ordered.finish();
    }

    /**
     * Every failed charge ends here, with one fixed failure kind and detail.
     */
    private static GatewayBackbonePlanningResult workFailure(
            MutableReceipt receipt) {
        return reject(
                GatewayBackboneFailure
                        .WORK_BUDGET_EXCEEDED,
                "gateway-backbone work budget exceeded",
                receipt);
    }

    /**
     * Graph-level failures are reported as BACKBONE_PLANNING_REJECTED, carrying the graph
     * planner's own failure kind and detail.
     */
    private static GatewayBackbonePlanningResult rejectGraph(
            GraphPlanningFailure graphFailure,
            String detail,
            MutableReceipt receipt) {
        return new GatewayBackbonePlanningResult(
                Optional.empty(),
                GatewayBackboneFailure
                        .BACKBONE_PLANNING_REJECTED,
                graphFailure,
                detail,
                receipt.freeze());
    }

    /**
     * Backbone-level failures leave the graph failure as NONE.
     */
    private static GatewayBackbonePlanningResult reject(
            GatewayBackboneFailure failure,
            String detail,
            MutableReceipt receipt) {
        return new GatewayBackbonePlanningResult(
                Optional.empty(),
                failure,
                GraphPlanningFailure.NONE,
                detail,
                receipt.freeze());
    }

    /**
     * Counts work for a single planning run. priorWorkUnits is fixed when the receipt is created,
     * and workUnits counts only this run. failure and detail are set only through fail, which the
     * bounded copy helpers call.
     */
    private static final class MutableReceipt {
        private final long priorWorkUnits;

        private int publicationsSubmitted;
        private int publicationsExamined;
        private int gatewayEndpointsExamined;
        private int otherNodesExamined;
        private int ownershipVolumeChecks;
        private int stubNodesIssued;
        private int leafEdgesIssued;
        private int finalNodesChecked;
        private int finalEdgesChecked;
        private long workUnits;
        private GatewayBackboneFailure failure =
                GatewayBackboneFailure.NONE;
        private String detail = "";

        private MutableReceipt(
                Optional<GatewayBackboneReceipt> prior) {
            this.priorWorkUnits = prior
                    .map(GatewayBackboneReceipt::
                            workUnits)
                    .orElse(0L);
        }

        /**
         * Checks prior + work + units <= maxWorkUnits using subtractions, so no sum can overflow.
         * Example: with a maximum of 100, prior 40 and work 59, charging 1 passes (59 > 59 is
         * false) and work becomes 60; the next charge fails because 60 > 59. A negative unit count
         * always fails.
         */
        private boolean charge(
                long units,
                GatewayBackboneLimits limits) {
            if (units < 0
                    || priorWorkUnits
                    > limits.maxWorkUnits()
                    - units
                    || workUnits
                    > limits.maxWorkUnits()
                    - priorWorkUnits
                    - units) {
                return false;
            }
            workUnits += units;
            return true;
        }

        /**
         * Stores the failure kind and detail for the caller to read after a helper returns null;
         * neither may be null.
         */
        private void fail(
                GatewayBackboneFailure nextFailure,
                String nextDetail) {
            this.failure =
                    Objects.requireNonNull(
                            nextFailure,
                            "nextFailure");
            this.detail =
                    Objects.requireNonNull(
                            nextDetail,
                            "nextDetail");
        }

        /**
         * Only the work-unit total includes the prior receipt; every other counter describes this
         * run alone. addExact throws if the combined total overflows a long.
         */
        private GatewayBackboneReceipt freeze() {
            return new GatewayBackboneReceipt(
                    publicationsSubmitted,
                    publicationsExamined,
                    gatewayEndpointsExamined,
                    otherNodesExamined,
                    ownershipVolumeChecks,
                    stubNodesIssued,
                    leafEdgesIssued,
                    finalNodesChecked,
                    finalEdgesChecked,
                    Math.addExact(
                            priorWorkUnits,
                            workUnits));
        }
    }

    /**
     * Carries the chosen length's reservation, anchor and leaf edge out of the try block, so the
     * stub is built from the values made for that length.
     */
    private record StubDraft(
            int lengthBlocks,
            GatewayEnvelope reservation,
            RoadNode anchor,
            RoadEdge leafEdge) {
    }
}

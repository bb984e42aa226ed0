/*
 * Plans a road graph from a collection of nodes. It validates the nodes and sorts them
 * canonically, then collects candidate edges: by default from radius-bounded nearest-neighbour
 * queries, or under a five-city anchor policy from every anchor pair within the radius. Each
 * dimension then gets a degree-limited spanning tree chosen in shortest-first order, and in
 * default mode a limited number of extra loop edges. Every overload funnels into one entry point.
 * All work is tallied in a MutableReceipt that can resume counters from an earlier receipt. Most
 * rejections return a result with no graph and a failure code; caller errors such as duplicate ids
 * throw.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.spatial.BoundedSpatialIndex;
import com.ixnovik.roadnetwork.spatial.SpatialLimitException;
import com.ixnovik.roadnetwork.spatial.SpatialQueryResult;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;

/** Builds a sparse, connected, deterministic graph from bounded candidate edges. */
public final class SparseGraphPlanner {
    /**
     * Fixed cap on the number of input nodes, independent of the configured limits and checked
     * before any other validation. It is also the value that `MutableReceipt` records, plus one,
     * when the cap is hit.
     */
    public static final int HARD_MAX_TOTAL_NODES = 262_144;
    /**
     * Default candidate order: shortest squared distance first, with ties broken by the canonical
     * order of the first and then the second endpoint. Because endpoints are distinct nodes, equal
     * keys cannot come from different pairs, so sorting gives the same order for the same input.
     */
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
        Comparator.comparingLong(CandidateEdge::distanceSquared)
            .thenComparing(CandidateEdge::first, RoadNode.CANONICAL_ORDER)
            .thenComparing(CandidateEdge::second, RoadNode.CANONICAL_ORDER);

    /**
     * Supplies every bound the planner enforces: radius, per-node and total candidate counts,
     * degree, per-dimension node count, loop counts, search steps and the useful-loop ratio.
     */
    private final GraphPlanningLimits limits;

    public SparseGraphPlanner(GraphPlanningLimits limits) {
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    public GraphPlanningResult plan(Collection<RoadNode> input) {
        // Default planning: nothing deferred, no carried budget and no capital-chain policy.
        return plan(input, Optional.empty());
    }

    /** Plans with at most one deferred concrete edge removed. */
    public GraphPlanningResult plan(Collection<RoadNode> input, Optional<DeferredEdge> deferredEdge) {
        // Wraps the single optional deferred edge in a zero- or one-element list, with no carried
        // budget and no policy.
        return plan(input, deferredEdge, Optional.empty());
    }

    /** Re-enters spatial planning without resetting the aggregate work budget. */
    public GraphPlanningResult plan(
        Collection<RoadNode> input,
        Optional<DeferredEdge> deferredEdge,
        Optional<GraphBudgetReceipt> priorWork
    ) {
        // Carries an earlier receipt's counters forward, so spatial and loop budgets are checked
        // against the sum of both runs.
        return plan(input, deferredEdge, priorWork, Optional.empty());
    }

    public GraphPlanningResult plan(
        Collection<RoadNode> input,
        Optional<DeferredEdge> deferredEdge,
        Optional<GraphBudgetReceipt> priorWork,
        Optional<CapitalChainPolicy> capitalChainPolicy
    ) {
        Objects.requireNonNull(deferredEdge, "deferredEdge");
        // The optional is null-checked here because it is unwrapped immediately; the other
        // arguments are checked in the main overload.
        return plan(input, deferredEdge.isPresent() ? List.of(deferredEdge.orElseThrow()) : List.of(), priorWork, capitalChainPolicy);
    }

    /** Plans with a finite set of deferred concrete edges removed. */
    public GraphPlanningResult plan(
        Collection<RoadNode> input,
        List<DeferredEdge> deferredEdges,
        Optional<GraphBudgetReceipt> priorWork,
        Optional<CapitalChainPolicy> capitalChainPolicy
    ) {
        // No required accepted edges; the main overload only permits these together with a carried
        // receipt and a capital-chain policy.
        return plan(input, deferredEdges, Set.of(), priorWork, capitalChainPolicy);
    }

    /**
     * Main entry point. The steps run in this order: argument checks, node copy and sort, per-node
     * validation, policy census, spatial index, candidate collection, canonical sort, deferred and
     * required edge matching, per-dimension planning, and a final connectivity assertion. Any step
     * that returns a failure ends planning with the receipt as it stands at that point.
     */
    public GraphPlanningResult plan(
        Collection<RoadNode> input,
        List<DeferredEdge> deferredEdges,
        Set<String> requiredAcceptedEdgeIds,
        Optional<GraphBudgetReceipt> priorWork,
        Optional<CapitalChainPolicy> capitalChainPolicy
    ) {
        Objects.requireNonNull(input, "input");
        Objects.requireNonNull(deferredEdges, "deferredEdges");
        Objects.requireNonNull(requiredAcceptedEdgeIds, "requiredAcceptedEdgeIds");
        Objects.requireNonNull(priorWork, "priorWork");
        Objects.requireNonNull(capitalChainPolicy, "capitalChain");
        // Both collections are bounded by the candidate-edge limit because each entry must match a
        // distinct candidate, so a larger list could never succeed.
        if (deferredEdges.size() > limits.maxCandidateEdges()) {
            throw new IllegalArgumentException("too many deferred concrete edges");
        }
        if (requiredAcceptedEdgeIds.size() > limits.maxCandidateEdges()) {
            throw new IllegalArgumentException("too many required accepted edges");
        }
        // Defensive copies are taken before any use, so later changes to the caller's collections
        // cannot affect this plan.
        List<DeferredEdge> deferred = List.copyOf(deferredEdges);
        Set<String> requiredAccepted = Set.copyOf(requiredAcceptedEdgeIds);
        // A carried receipt is only accepted when at least one edge is deferred, which makes a
        // resumed budget belong to an alternative plan.
        if (priorWork.isPresent() && deferred.isEmpty()) {
            throw new IllegalArgumentException("prior graph work is only valid for a deferred-edge alternative");
        }
        // Required edges need both a carried receipt and a policy; since a carried receipt in turn
        // needs deferred edges, required edges imply a non-empty deferred list.
        if (!requiredAccepted.isEmpty() && (priorWork.isEmpty() || capitalChainPolicy.isEmpty())) {
            throw new IllegalArgumentException("required accepted edges need a previous five-capital alternative");
        }
        // The reported node count is capped at one past the limit rather than the real size.
        if (input.size() > HARD_MAX_TOTAL_NODES) {
            return failure(
                GraphPlanningFailure.TOO_MANY_NODES,
                "hard total node limit exceeded",
                new MutableReceipt(HARD_MAX_TOTAL_NODES + 1, priorWork)
            );
        }

        List<RoadNode> nodes = new ArrayList<>();
        for (RoadNode node : input) {
            // The loop stops copying at the cap, so the list never holds more than the limit even
            // if iteration yields more elements than `size()` reported.
            if (nodes.size() >= HARD_MAX_TOTAL_NODES) {
                return failure(
                    GraphPlanningFailure.TOO_MANY_NODES,
                    "hard total node limit exceeded",
                    new MutableReceipt(HARD_MAX_TOTAL_NODES + 1, priorWork)
                );
            }
            nodes.add(Objects.requireNonNull(node, "node"));
        }
        // The canonical sort fixes the order of spatial queries, the contents of each dimension's
        // list, and the first node used as a connectivity root. Identical inputs therefore plan
        // identically whatever order the collection iterates in.
        nodes.sort(RoadNode.CANONICAL_ORDER);
        List<RoadNode> ordered = List.copyOf(nodes);
        MutableReceipt receipt = new MutableReceipt(ordered.size(), priorWork);
        // With a carried receipt the budget must still have room before any new query: reaching
        // the limit exactly (`>=`) already fails. Fresh runs only test after each query, using
        // `>`.
        if (
            priorWork.isPresent() &&
            (
                receipt.aggregateVisitedBuckets() >= limits.maxTotalVisitedBuckets() ||
                receipt.aggregateExaminedNodes() >= limits.maxTotalExaminedNodes()
            )
        ) {
            return failure(
                GraphPlanningFailure.WORK_BUDGET_EXCEEDED,
                "initial topology consumed aggregate spatial query budget",
                receipt
            );
        }

        // A `TreeMap` makes dimensions plan in sorted key order, which fixes the order of the
        // selected edges.
        Map<String, List<RoadNode>> nodesByDimension = new TreeMap<>();
        Set<String> ids = new HashSet<>();
        Set<String> horizontalKeys = new HashSet<>();
        for (RoadNode node : ordered) {
            // A duplicate id throws rather than returning a failure, because the disjoint set and
            // pair keys rely on unique ids.
            if (!ids.add(node.id())) {
                throw new IllegalArgumentException("duplicate road node id: " + node.id());
            }
            if (node.roadClass() == RoadClass.NONE) {
                return failure(
                    GraphPlanningFailure.UNSUPPORTED_NODE_CLASS,
                    "NONE node cannot participate in the road graph: " + node.id(),
                    receipt
                );
            }
            // The key covers dimension, x and z but not height. Two nodes in the same dimension at
            // the same x and z collide even at different heights, so no later candidate has zero
            // horizontal length.
            String key = node.dimension() + ':' + node.position().x() + ':' + node.position().z();
            if (!horizontalKeys.add(key)) {
                return failure(
                    GraphPlanningFailure.COLLOCATED_NODE,
                    "multiple nodes share one horizontal position: " + key,
                    receipt
                );
            }
            List<RoadNode> dimensionNodes = nodesByDimension.computeIfAbsent(node.dimension(), ignored -> new ArrayList<>());
            dimensionNodes.add(node);
            // The per-dimension limit is tested after adding, so a dimension may hold exactly
            // `maxNodesPerDimension` nodes.
            if (dimensionNodes.size() > limits.maxNodesPerDimension()) {
                return failure(
                    GraphPlanningFailure.TOO_MANY_NODES,
                    "maxNodesPerDimension exceeded in " + node.dimension(),
                    receipt
                );
            }
        }
        // Under a policy, the node ids must equal the anchor ids exactly, so the graph holds only
        // the 20 anchors that the policy constructor enforces. Extra or missing nodes are reported
        // as a connectivity failure.
        if (
            capitalChainPolicy.isPresent() &&
            !capitalChainPolicy.orElseThrow().cityByAnchorNodeId().keySet().equals(ids)
        ) {
            return failure(
                GraphPlanningFailure.DISCONNECTED_WITHIN_RADIUS,
                "five-capital anchor census differs from bounded graph nodes",
                receipt
            );
        }
        // With 20 anchors each anchor has 19 others, so the configured per-node candidate capacity
        // must be at least 19.
        if (capitalChainPolicy.isPresent() && limits.maxCandidatesPerNode() < 19) {
            return failure(
                GraphPlanningFailure.SPATIAL_LIMIT_EXCEEDED,
                "five-capital census requires the existing candidate capacity of 19 per anchor",
                receipt
            );
        }

        BoundedSpatialIndex index;
        try {
            // The index is built in both modes, so its spatial limits reject the input before
            // candidate collection, even under a policy.
            index = new BoundedSpatialIndex(ordered, limits.spatial());
        } catch (SpatialLimitException error) {
            return failure(GraphPlanningFailure.SPATIAL_LIMIT_EXCEEDED, error.getMessage(), receipt);
        }

        List<CandidateEdge> candidates = new ArrayList<>();
        Set<PairKey> candidatePairs = new HashSet<>();
        try {
            // Policy mode pairs anchors exhaustively in city order instead of issuing
            // nearest-neighbour queries.
            if (capitalChainPolicy.isPresent()) {
                GraphPlanningFailure localFailure = boundedCapitalChainCandidates(
                    ordered,
                    capitalChainPolicy.orElseThrow(),
                    candidates,
                    candidatePairs,
                    receipt
                );
                if (localFailure != GraphPlanningFailure.NONE) {
                    return failure(localFailure, "bounded five-capital candidate work failed", receipt);
                }
            } else {
            for (RoadNode node : ordered) {
                // Each query's bucket and node counts are added to the receipt before the budget
                // check, so a failure still reports the query that crossed the limit.
                SpatialQueryResult result = index.nearest(node, limits.searchRadiusBlocks(), limits.maxCandidatesPerNode());
                receipt.spatialQueries++;
                receipt.visitedBuckets += result.visitedBuckets();
                receipt.examinedNodes += result.examinedNodes();
                if (
                    receipt.aggregateVisitedBuckets() > limits.maxTotalVisitedBuckets() ||
                    receipt.aggregateExaminedNodes() > limits.maxTotalExaminedNodes()
                ) {
                    return failure(
                        GraphPlanningFailure.WORK_BUDGET_EXCEEDED,
                        "aggregate spatial query budget exceeded",
                        receipt
                    );
                }
                for (RoadNode other : result.candidates()) {
                    // Skips any candidate at zero horizontal distance from the queried node.
                    if (node.position().squaredHorizontalDistance(other.position()) == 0) {
                        continue;
                    }
                    // Each pair is found from both ends; the unordered `PairKey` keeps only the
                    // first discovery, and the endpoints are then stored in canonical order.
                    if (candidatePairs.add(PairKey.of(node.id(), other.id()))) {
                        RoadNode first = RoadNode.CANONICAL_ORDER.compare(node, other) <= 0 ? node : other;
                        RoadNode second = first == node ? other : node;
                        candidates.add(new CandidateEdge(first, second, first.position().squaredHorizontalDistance(second.position())));
                        // The limit is tested after adding, so exactly `maxCandidateEdges`
                        // candidates are allowed. The receipt records the overflowing count, one
                        // past the limit.
                        if (candidates.size() > limits.maxCandidateEdges()) {
                            receipt.candidateEdges = candidates.size();
                            return failure(
                                GraphPlanningFailure.CANDIDATE_EDGE_LIMIT_EXCEEDED,
                                "maxCandidateEdges exceeded",
                                receipt
                            );
                        }
                    }
                }
            }
            }
        } catch (SpatialLimitException error) {
            return failure(GraphPlanningFailure.SPATIAL_LIMIT_EXCEEDED, error.getMessage(), receipt);
        }
        // Policy mode inserts a tie rank between distance and endpoint order. For cities
        // [A,B,C,D,E], an equal-length B–C edge ranks 1 and sorts before an A–C or intra-city
        // edge, both ranked 5.
        candidates.sort(capitalChainPolicy
            .map(policy -> Comparator.comparingLong(CandidateEdge::distanceSquared)
                .thenComparingInt(edge -> policy.originalChainTieRank(
                    policy.cityByAnchorNodeId().get(edge.first().id()),
                    policy.cityByAnchorNodeId().get(edge.second().id())
                ))
                .thenComparing(CandidateEdge::first, RoadNode.CANONICAL_ORDER)
                .thenComparing(CandidateEdge::second, RoadNode.CANONICAL_ORDER))
            .orElse(CANDIDATE_ORDER));
        // Records the count before deferred edges are removed, so the receipt reflects all bounded
        // candidates found.
        receipt.candidateEdges = candidates.size();
        Set<PairKey> deferredKeys = new HashSet<>();
        if (!deferred.isEmpty() || !requiredAccepted.isEmpty()) {
            Map<PairKey, CandidateEdge> byPair = new HashMap<>();
            Map<String, CandidateEdge> byId = new HashMap<>();
            // `candidatePairs` already deduplicates pairs, so a repeated pair or edge id here
            // breaks an internal invariant and throws instead of returning a failure.
            for (CandidateEdge candidate : candidates) {
                if (
                    byPair.putIfAbsent(PairKey.of(candidate.first().id(), candidate.second().id()), candidate) != null ||
                    byId.putIfAbsent(candidate.edgeId(), candidate) != null
                ) {
                    throw new IllegalStateException("duplicate bounded candidate pair");
                }
            }
            for (DeferredEdge edge : deferred) {
                PairKey key = PairKey.of(edge.firstNodeId(), edge.secondNodeId());
                CandidateEdge match = byPair.get(key);
                // A deferred edge is rejected if its pair was never a candidate, if its recorded
                // id differs from the candidate's id, or if the same pair is deferred twice.
                if (match == null || !edge.matches(match) || !deferredKeys.add(key)) {
                    return failure(
                        GraphPlanningFailure.DEFERRED_EDGE_NOT_CANDIDATE,
                        "each deferred edge must match one distinct bounded candidate",
                        receipt
                    );
                }
            }
            for (String requiredId : requiredAccepted) {
                CandidateEdge candidate = byId.get(requiredId);
                // A required edge must exist among the candidates and must not be deferred in the
                // same call, since it could not be both removed and accepted.
                if (candidate == null || deferredKeys.contains(PairKey.of(candidate.first().id(), candidate.second().id()))) {
                    return failure(
                        GraphPlanningFailure.DEFERRED_EDGE_NOT_CANDIDATE,
                        "required accepted edge is absent or also deferred",
                        receipt
                    );
                }
            }
            // Removal happens after all checks, so either every deferred edge is removed or
            // planning stops.
            candidates.removeIf(candidate -> deferredKeys.contains(PairKey.of(candidate.first().id(), candidate.second().id())));
        }

        Map<String, List<CandidateEdge>> candidatesByDimension = new TreeMap<>();
        for (CandidateEdge candidate : candidates) {
            // Candidates are grouped by the first endpoint's dimension, and the sorted order is
            // kept within each group.
            candidatesByDimension.computeIfAbsent(candidate.first().dimension(), ignored -> new ArrayList<>()).add(candidate);
        }

        List<RoadEdge> selected = new ArrayList<>();
        for (Map.Entry<String, List<RoadNode>> entry : nodesByDimension.entrySet()) {
            List<RoadNode> dimensionNodes = entry.getValue();
            List<CandidateEdge> dimensionCandidates = candidatesByDimension.getOrDefault(entry.getKey(), List.of());
            // Checks whether all candidates together connect the dimension, ignoring degree. This
            // separates a radius problem from a degree problem, which the greedy planners report
            // as `DEGREE_LIMIT_PREVENTED_CONNECTIVITY`.
            GraphPlanningFailure connectivityFailure = connectivityFailure(dimensionNodes, dimensionCandidates);
            if (connectivityFailure != GraphPlanningFailure.NONE) {
                return failure(
                    connectivityFailure,
                    "nodes cannot be connected inside search radius in " + entry.getKey(),
                    receipt
                );
            }
            DimensionPlan plan = capitalChainPolicy.isPresent()
                ? planCapitalChainDimension(dimensionNodes, dimensionCandidates, capitalChainPolicy.orElseThrow(), requiredAccepted, receipt)
                : planDimension(dimensionNodes, dimensionCandidates, receipt);
            if (plan.failure() != GraphPlanningFailure.NONE) {
                return failure(plan.failure(), plan.detail(), receipt);
            }
            selected.addAll(plan.edges());
        }
        // A disconnected result here breaks an invariant, since every dimension plan has already
        // verified that it connects its nodes.
        SparseRoadGraph graph = new SparseRoadGraph(ordered, selected);
        if (!graph.isConnectedWithinEachDimension()) {
            throw new IllegalStateException("planner constructed a disconnected accepted graph");
        }
        return new GraphPlanningResult(Optional.of(graph), GraphPlanningFailure.NONE, "accepted", receipt.freeze());
    }

    /**
     * Unions every candidate's endpoints and compares each node's root with the first node's.
     * Fewer than two nodes count as connected.
     */
    private GraphPlanningFailure connectivityFailure(List<RoadNode> nodes, List<CandidateEdge> candidates) {
        if (nodes.size() < 2) {
            return GraphPlanningFailure.NONE;
        }
        DisjointSet connectivity = new DisjointSet(nodes);
        candidates.forEach(candidate -> connectivity.union(candidate.first().id(), candidate.second().id()));
        String root = connectivity.find(nodes.getFirst().id());
        return nodes.stream().allMatch(node -> connectivity.find(node.id()).equals(root))
            ? GraphPlanningFailure.NONE
            : GraphPlanningFailure.DISCONNECTED_WITHIN_RADIUS;
    }

    /**
     * Groups all anchors by city, then offers every intra-city pair in city order, followed by
     * every cross-city pair in city-pair order. With 20 anchors that is 5×6 intra-city plus 10×16
     * cross-city pairs, 190 in total. Each city in the policy order must have at least one anchor.
     */
    private GraphPlanningFailure boundedCapitalChainCandidates(
        List<RoadNode> nodes,
        CapitalChainPolicy policy,
        List<CandidateEdge> candidates,
        Set<PairKey> candidatePairs,
        MutableReceipt receipt
    ) {
        Map<String, List<RoadNode>> byCity = new HashMap<>();
        for (RoadNode node : nodes) {
            byCity.computeIfAbsent(policy.cityByAnchorNodeId().get(node.id()), ignored -> new ArrayList<>()).add(node);
        }
        // The square is taken in `long` so a large radius cannot overflow `int`.
        long radius2 = (long) limits.searchRadiusBlocks() * limits.searchRadiusBlocks();
        for (String cityId : policy.orderedCityIds()) {
            List<RoadNode> group = byCity.get(cityId);
            if (group == null || group.isEmpty()) {
                return GraphPlanningFailure.DISCONNECTED_WITHIN_RADIUS;
            }
            for (int i = 0; i < group.size(); i++) {
                for (int j = i + 1; j < group.size(); j++) {
                    GraphPlanningFailure failure = addCapitalCandidate(group.get(i), group.get(j), radius2, candidates, candidatePairs, receipt);
                    if (failure != GraphPlanningFailure.NONE) {
                        return failure;
                    }
                }
            }
        }
        // Iterates city pairs (i, j) with i < j, so each unordered pair of cities is visited once.
        for (int i = 0; i + 1 < policy.orderedCityIds().size(); i++) {
            for (int j = i + 1; j < policy.orderedCityIds().size(); j++) {
                List<RoadNode> first = byCity.get(policy.orderedCityIds().get(i));
                List<RoadNode> second = byCity.get(policy.orderedCityIds().get(j));
                for (RoadNode a : first) {
                    for (RoadNode b : second) {
                        GraphPlanningFailure failure = addCapitalCandidate(a, b, radius2, candidates, candidatePairs, receipt);
                        if (failure != GraphPlanningFailure.NONE) {
                            return failure;
                        }
                    }
                }
            }
        }
        return GraphPlanningFailure.NONE;
    }

    /**
     * Every offered pair counts as one examined node against the aggregate budget, including pairs
     * later skipped for differing dimension, zero length or excess distance.
     */
    private GraphPlanningFailure addCapitalCandidate(
        RoadNode first,
        RoadNode second,
        long radius2,
        List<CandidateEdge> candidates,
        Set<PairKey> candidatePairs,
        MutableReceipt receipt
    ) {
        receipt.examinedNodes++;
        if (receipt.aggregateExaminedNodes() > limits.maxTotalExaminedNodes()) {
            return GraphPlanningFailure.WORK_BUDGET_EXCEEDED;
        }
        if (!first.dimension().equals(second.dimension())) {
            return GraphPlanningFailure.NONE;
        }
        long distance2 = first.position().squaredHorizontalDistance(second.position());
        // Pairs exactly at the radius are kept. An already recorded pair is ignored, so the first
        // offer decides the edge.
        if (distance2 == 0 || distance2 > radius2 || !candidatePairs.add(PairKey.of(first.id(), second.id()))) {
            return GraphPlanningFailure.NONE;
        }
        RoadNode a = RoadNode.CANONICAL_ORDER.compare(first, second) <= 0 ? first : second;
        RoadNode b = a == first ? second : first;
        candidates.add(new CandidateEdge(a, b, distance2));
        if (candidates.size() > limits.maxCandidateEdges()) {
            receipt.candidateEdges = candidates.size();
            return GraphPlanningFailure.CANDIDATE_EDGE_LIMIT_EXCEEDED;
        }
        return GraphPlanningFailure.NONE;
    }

    /**
     * Builds each city's anchors into a tree first, then joins the cities, with no loop edges.
     * Within each city, required edges are placed before the greedy fill; required intercity edges
     * are then placed before a greedy pass over all candidates. A required edge that closes a
     * cycle or meets a saturated endpoint fails at once instead of being skipped.
     */
    private DimensionPlan planCapitalChainDimension(
        List<RoadNode> nodes,
        List<CandidateEdge> candidates,
        CapitalChainPolicy policy,
        Set<String> requiredAccepted,
        MutableReceipt receipt
    ) {
        Map<String, List<RoadNode>> byCity = new HashMap<>();
        for (RoadNode node : nodes) {
            byCity.computeIfAbsent(policy.cityByAnchorNodeId().get(node.id()), ignored -> new ArrayList<>()).add(node);
        }
        DisjointSet connectivity = new DisjointSet(nodes);
        Map<String, Integer> degree = new HashMap<>();
        List<CandidateEdge> selected = new ArrayList<>();
        Set<PairKey> selectedPairs = new HashSet<>();
        for (String cityId : policy.orderedCityIds()) {
            // Every city must have anchors in each dimension planned here.
            List<RoadNode> cityNodes = byCity.get(cityId);
            if (cityNodes == null || cityNodes.isEmpty()) {
                return DimensionPlan.failure(GraphPlanningFailure.DISCONNECTED_WITHIN_RADIUS, "five-capital city is missing in dimension");
            }
            int selectedBeforeCity = selected.size();
            for (CandidateEdge candidate : candidates) {
                if (
                    cityId.equals(policy.cityByAnchorNodeId().get(candidate.first().id())) &&
                    cityId.equals(policy.cityByAnchorNodeId().get(candidate.second().id())) &&
                    requiredAccepted.contains(candidate.edgeId())
                ) {
                    if (
                        connectivity.find(candidate.first().id()).equals(connectivity.find(candidate.second().id())) ||
                        degree.getOrDefault(candidate.first().id(), 0) >= limits.maxDegree() ||
                        degree.getOrDefault(candidate.second().id(), 0) >= limits.maxDegree()
                    ) {
                        return DimensionPlan.failure(
                            GraphPlanningFailure.DEGREE_LIMIT_PREVENTED_CONNECTIVITY,
                            "required intra-city anchor edge creates a cycle or exceeds degree: " + candidate.edgeId()
                        );
                    }
                    connectivity.union(candidate.first().id(), candidate.second().id());
                    addSelected(candidate, selected, selectedPairs, degree);
                }
            }
            for (CandidateEdge candidate : candidates) {
                if (
                    cityId.equals(policy.cityByAnchorNodeId().get(candidate.first().id())) &&
                    cityId.equals(policy.cityByAnchorNodeId().get(candidate.second().id())) &&
                    !connectivity.find(candidate.first().id()).equals(connectivity.find(candidate.second().id())) &&
                    degree.getOrDefault(candidate.first().id(), 0) < limits.maxDegree() &&
                    degree.getOrDefault(candidate.second().id(), 0) < limits.maxDegree()
                ) {
                    connectivity.union(candidate.first().id(), candidate.second().id());
                    addSelected(candidate, selected, selectedPairs, degree);
                }
            }
            // A city with k anchors needs exactly k−1 new edges to be a tree; four anchors need
            // three. Any shortfall means degree or missing candidates left it split.
            if (selected.size() - selectedBeforeCity != cityNodes.size() - 1) {
                return DimensionPlan.failure(
                    GraphPlanningFailure.DEGREE_LIMIT_PREVENTED_CONNECTIVITY,
                    "five-capital city anchors cannot be internally connected: " + cityId
                );
            }
        }
        for (CandidateEdge candidate : candidates) {
            if (
                !policy.cityByAnchorNodeId().get(candidate.first().id())
                    .equals(policy.cityByAnchorNodeId().get(candidate.second().id())) &&
                requiredAccepted.contains(candidate.edgeId())
            ) {
                if (
                    connectivity.find(candidate.first().id()).equals(connectivity.find(candidate.second().id())) ||
                    degree.getOrDefault(candidate.first().id(), 0) >= limits.maxDegree() ||
                    degree.getOrDefault(candidate.second().id(), 0) >= limits.maxDegree()
                ) {
                    return DimensionPlan.failure(
                        GraphPlanningFailure.DEGREE_LIMIT_PREVENTED_CONNECTIVITY,
                        "required intercity edge creates a cycle or exceeds degree: " + candidate.edgeId()
                    );
                }
                connectivity.union(candidate.first().id(), candidate.second().id());
                addSelected(candidate, selected, selectedPairs, degree);
            }
        }
        // Intra-city candidates are already inside one component after the city pass, so this pass
        // in effect only joins separate city trees.
        for (CandidateEdge candidate : candidates) {
            if (
                !connectivity.find(candidate.first().id()).equals(connectivity.find(candidate.second().id())) &&
                degree.getOrDefault(candidate.first().id(), 0) < limits.maxDegree() &&
                degree.getOrDefault(candidate.second().id(), 0) < limits.maxDegree()
            ) {
                connectivity.union(candidate.first().id(), candidate.second().id());
                addSelected(candidate, selected, selectedPairs, degree);
            }
        }
        String root = connectivity.find(nodes.getFirst().id());
        if (nodes.stream().anyMatch(node -> !connectivity.find(node.id()).equals(root))) {
            return DimensionPlan.failure(
                GraphPlanningFailure.DISCONNECTED_WITHIN_RADIUS,
                "five-capital graph cannot be connected within the degree bound"
            );
        }
        // All edges selected here are spanning edges, and each is created with `false` as its
        // final flag.
        receipt.spanningEdges += selected.size();
        List<RoadEdge> edges = new ArrayList<>(selected.size());
        for (CandidateEdge candidate : selected) {
            edges.add(RoadEdge.create(
                candidate.first().dimension(),
                candidate.first().id(),
                candidate.second().id(),
                edgeClass(candidate.first().roadClass(), candidate.second().roadClass()),
                ceilSqrt(candidate.distanceSquared()),
                false
            ));
        }
        return DimensionPlan.success(edges);
    }

    /**
     * Kruskal-style selection under a degree cap. Candidates come in sorted order, and one is
     * skipped if its endpoints already share a component or either endpoint has reached
     * `maxDegree`. Because the cap can block the only useful edge, this can fail even after
     * `connectivityFailure` passed. A second pass then adds limited loop edges.
     */
    private DimensionPlan planDimension(List<RoadNode> nodes, List<CandidateEdge> candidates, MutableReceipt receipt) {
        if (nodes.size() < 2) {
            return DimensionPlan.success(List.of());
        }
        DisjointSet connectivity = new DisjointSet(nodes);
        Map<String, Integer> degree = new HashMap<>();
        List<CandidateEdge> selected = new ArrayList<>();
        Set<PairKey> selectedSet = new HashSet<>();

        for (CandidateEdge candidate : candidates) {
            if (connectivity.find(candidate.first().id()).equals(connectivity.find(candidate.second().id()))) {
                continue;
            }
            if (
                degree.getOrDefault(candidate.first().id(), 0) >= limits.maxDegree() ||
                degree.getOrDefault(candidate.second().id(), 0) >= limits.maxDegree()
            ) {
                continue;
            }
            connectivity.union(candidate.first().id(), candidate.second().id());
            addSelected(candidate, selected, selectedSet, degree);
        }
        // On success exactly n−1 edges were selected, since each accepted edge merges two
        // components; the edge flag below depends on this count.
        String root = connectivity.find(nodes.getFirst().id());
        if (nodes.stream().anyMatch(node -> !connectivity.find(node.id()).equals(root))) {
            return DimensionPlan.failure(
                GraphPlanningFailure.DEGREE_LIMIT_PREVENTED_CONNECTIVITY,
                "maxDegree prevented a connected backbone in " + nodes.getFirst().dimension()
            );
        }
        receipt.spanningEdges += selected.size();

        Map<String, List<WeightedNeighbour>> adjacency = adjacency(selected);
        int loops = 0;
        for (CandidateEdge candidate : candidates) {
            // The loop-candidate limit is checked against the aggregate counter, so candidates
            // examined in a carried receipt reduce what this run may examine.
            if (loops >= limits.maxExtraLoopsPerDimension() || receipt.aggregateLoopCandidatesExamined() >= limits.maxLoopCandidatesExamined()) {
                break;
            }
            if (
                selectedSet.contains(PairKey.of(candidate.first().id(), candidate.second().id())) ||
                degree.getOrDefault(candidate.first().id(), 0) >= limits.maxDegree() ||
                degree.getOrDefault(candidate.second().id(), 0) >= limits.maxDegree()
            ) {
                continue;
            }
            // Only candidates that reach the path search are counted; already selected or
            // saturated ones are not.
            receipt.loopCandidatesExamined++;
            // The search runs over the tree plus loops added so far, so each loop changes the
            // distances that later candidates see.
            BoundedPath path = boundedShortestPath(
                candidate.first(),
                candidate.second(),
                adjacency,
                limits.maxStepsPerLoopSearch()
            );
            receipt.loopSearchSteps += path.steps();
            long direct = ceilSqrt(candidate.distanceSquared());
            // A search that hits its step bound or finds no route rejects the candidate. Otherwise
            // the loop is added when the existing route is long enough relative to the direct
            // length.
            if (!path.proven() || !isUsefulLoop(path.length(), direct)) {
                continue;
            }
            // Loop edges update degree and the pair set but not the disjoint set, since their
            // endpoints are already connected.
            addSelected(candidate, selected, selectedSet, degree);
            adjacency.computeIfAbsent(candidate.first().id(), ignored -> new ArrayList<>())
                .add(new WeightedNeighbour(candidate.second(), direct));
            adjacency.computeIfAbsent(candidate.second().id(), ignored -> new ArrayList<>())
                .add(new WeightedNeighbour(candidate.first(), direct));
            loops++;
            receipt.loopsAdded++;
        }

        List<RoadEdge> edges = new ArrayList<>(selected.size());
        for (int index = 0; index < selected.size(); index++) {
            CandidateEdge candidate = selected.get(index);
            // The first n−1 selected edges are the spanning tree and get `false`; every later
            // index is a loop edge and gets `true`.
            boolean browserSeam = index >= nodes.size() - 1;
            edges.add(RoadEdge.create(
                candidate.first().dimension(),
                candidate.first().id(),
                candidate.second().id(),
                edgeClass(candidate.first().roadClass(), candidate.second().roadClass()),
                ceilSqrt(candidate.distanceSquared()),
                browserSeam
            ));
        }
        return DimensionPlan.success(edges);
    }

    /**
     * Keeps the edge list, the pair set and both endpoint degrees in step; each planner relies on
     * all four matching.
     */
    private static void addSelected(
        CandidateEdge candidate,
        List<CandidateEdge> selected,
        Set<PairKey> selectedSet,
        Map<String, Integer> degree
    ) {
        selected.add(candidate);
        selectedSet.add(PairKey.of(candidate.first().id(), candidate.second().id()));
        degree.merge(candidate.first().id(), 1, Integer::sum);
        degree.merge(candidate.second().id(), 1, Integer::sum);
    }

    /**
     * Builds undirected adjacency with each edge stored from both ends, weighted by its rounded-up
     * length.
     */
    private static Map<String, List<WeightedNeighbour>> adjacency(List<CandidateEdge> edges) {
        Map<String, List<WeightedNeighbour>> adjacency = new HashMap<>();
        for (CandidateEdge edge : edges) {
            long length = ceilSqrt(edge.distanceSquared());
            adjacency.computeIfAbsent(edge.first().id(), ignored -> new ArrayList<>())
                .add(new WeightedNeighbour(edge.second(), length));
            adjacency.computeIfAbsent(edge.second().id(), ignored -> new ArrayList<>())
                .add(new WeightedNeighbour(edge.first(), length));
        }
        return adjacency;
    }

    /**
     * Dijkstra search with a step bound. A step is one settled node, and stale queue entries whose
     * distance no longer matches the best known are dropped without counting. With `maxSteps` 1,
     * the start is settled and the next check stops the search, so a distinct goal is never
     * proven. Ties settle in canonical node order.
     */
    private static BoundedPath boundedShortestPath(
        RoadNode start,
        RoadNode goal,
        Map<String, List<WeightedNeighbour>> adjacency,
        int maxSteps
    ) {
        Comparator<PathState> order = Comparator.comparingLong(PathState::distance)
            .thenComparing(PathState::node, RoadNode.CANONICAL_ORDER);
        PriorityQueue<PathState> queue = new PriorityQueue<>(order);
        Map<String, Long> distances = new HashMap<>();
        queue.add(new PathState(start, 0));
        distances.put(start.id(), 0L);
        int steps = 0;
        while (!queue.isEmpty()) {
            // The bound is tested before each removal, so reaching `maxSteps` without settling the
            // goal returns unproven even if the queue holds the goal.
            if (steps >= maxSteps) {
                return new BoundedPath(false, Long.MAX_VALUE, steps);
            }
            PathState state = queue.remove();
            if (state.distance() != distances.getOrDefault(state.node().id(), Long.MAX_VALUE)) {
                continue;
            }
            steps++;
            if (state.node().id().equals(goal.id())) {
                return new BoundedPath(true, state.distance(), steps);
            }
            for (WeightedNeighbour neighbour : adjacency.getOrDefault(state.node().id(), List.of())) {
                // Uses `addExact`, so a distance overflow throws `ArithmeticException` instead of
                // wrapping.
                long distance = Math.addExact(state.distance(), neighbour.length());
                if (distance < distances.getOrDefault(neighbour.node().id(), Long.MAX_VALUE)) {
                    distances.put(neighbour.node().id(), distance);
                    queue.add(new PathState(neighbour.node(), distance));
                }
            }
        }
        // An emptied queue means the goal is unreachable, which is reported the same way as
        // running out of steps.
        return new BoundedPath(false, Long.MAX_VALUE, steps);
    }

    /**
     * Compares `pathLength/directLength >= numerator/denominator` by cross-multiplying in
     * `BigInteger`, avoiding both division and overflow. With ratio 3/2, a 15-block route against
     * a 10-block direct edge gives 30 ≥ 30, so the loop is useful.
     */
    private boolean isUsefulLoop(long pathLength, long directLength) {
        return BigInteger.valueOf(pathLength)
            .multiply(BigInteger.valueOf(limits.usefulLoopRatioDenominator()))
            .compareTo(BigInteger.valueOf(directLength).multiply(BigInteger.valueOf(limits.usefulLoopRatioNumerator()))) >= 0;
    }

    /**
     * Returns whichever class has the higher rank, so `MAIN` with `TRAIL` yields `TRAIL`. Equal
     * ranks return the first argument.
     */
    private static RoadClass edgeClass(RoadClass a, RoadClass b) {
        return classRank(a) >= classRank(b) ? a : b;
    }

    private static int classRank(RoadClass roadClass) {
        return switch (roadClass) {
            case MAIN -> 0;
            case SECONDARY -> 1;
            case TRAIL -> 2;
            case NONE -> 3;
        };
    }

    /**
     * Returns the smallest r with r² ≥ value, found by binary search. For 10: mid 5 lowers high to
     * 5; mid 2 raises low to 3; mid 4 lowers high to 4; mid 3 gives 9 < 10 so low becomes 4, and 4
     * is returned. For 9, mid 3 squares exactly and returns 3. Zero returns 0 without looping.
     */
    static long ceilSqrt(long value) {
        if (value < 0) {
            throw new IllegalArgumentException("value must not be negative");
        }
        long low = 0;
        // 2³² exceeds the square root of `Long.MAX_VALUE`, so this bound always covers the answer.
        long high = Math.min(value, 1L << 32);
        while (low < high) {
            long mid = low + ((high - low) >>> 1);
            // `mid <= value / mid` tests mid² ≤ value without computing a product that could
            // overflow. `mid == 0` is handled first to avoid dividing by zero.
            if (mid == 0 || mid <= value / mid) {
                if (mid * mid == value) {
                    return mid;
                }
                low = mid + 1;
            } else {
                high = mid;
            }
        }
        return low;
    }

    /**
     * Every failure carries no graph together with the receipt as frozen at the point of failure.
     */
    private GraphPlanningResult failure(
        GraphPlanningFailure failure,
        String detail,
        MutableReceipt receipt
    ) {
        return new GraphPlanningResult(Optional.empty(), failure, detail, receipt.freeze());
    }

    /**
     * The endpoints are stored in canonical order and the squared length is kept exact, so sorting
     * and the loop ratio use integer distances.
     */
    private record CandidateEdge(RoadNode first, RoadNode second, long distanceSquared) {
        /**
         * Returns the id that `RoadEdge.create` gives for this pair, with the merged class, the
         * rounded-up length and `false` as the last argument. Deferred and required edges are
         * matched against this id.
         */
        private String edgeId() {
            return RoadEdge.create(
                first.dimension(),
                first.id(),
                second.id(),
                edgeClass(first.roadClass(), second.roadClass()),
                ceilSqrt(distanceSquared),
                false
            ).id();
        }
    }

    /** Five ordered cities with four anchor nodes each. */
    public record CapitalChainPolicy(
        List<String> orderedCityIds,
        Map<String, String> cityByAnchorNodeId
    ) {
        /**
         * Enforces five distinct non-blank city ids, 20 non-blank anchor keys each mapping to a
         * listed city, and exactly four anchors per city. The copies are stored in place of the
         * arguments.
         */
        public CapitalChainPolicy {
            List<String> ids = List.copyOf(Objects.requireNonNull(orderedCityIds, "orderedCityIds"));
            Map<String, String> anchors = Map.copyOf(Objects.requireNonNull(cityByAnchorNodeId, "cityByAnchorNodeId"));
            if (
                ids.size() != 5 ||
                anchors.size() != 20 ||
                ids.stream().anyMatch(id -> id == null || id.isBlank()) ||
                new HashSet<>(ids).size() != ids.size() ||
                anchors.entrySet().stream().anyMatch(e -> e.getKey().isBlank() || !ids.contains(e.getValue())) ||
                ids.stream().anyMatch(id -> anchors.values().stream().filter(id::equals).count() != 4)
            ) {
                throw new IllegalArgumentException("five-capital census requires five cities and four real anchors each");
            }
            orderedCityIds = ids;
            cityByAnchorNodeId = anchors;
        }

        /**
         * Anchors are hashed in sorted key order because `Map.copyOf` gives no stable iteration
         * order. Each list is preceded by its size, so the same ids cannot be split between the
         * two lists for a different result.
         */
        public String rootSha256() {
            CanonicalSha256 digest = new CanonicalSha256(
                "dtc-road-network:five-capital-cost-first-chain-tiebreak-policy:v4"
            ).put(orderedCityIds.size());
            for (String id : orderedCityIds) {
                digest.put(id);
            }
            List<String> sorted = cityByAnchorNodeId.keySet().stream().sorted().toList();
            digest.put(sorted.size());
            for (String anchor : sorted) {
                digest.put(anchor).put(cityByAnchorNodeId.get(anchor));
            }
            return digest.finish();
        }

        /**
         * Returns the lower index for cities adjacent in the order, and −1 for null, unknown,
         * identical or non-adjacent cities. Cities at indices 3 and 2 give 2.
         */
        public int intercityPairRank(String firstCity, String secondCity) {
            if (firstCity == null || secondCity == null) {
                return -1;
            }
            int first = orderedCityIds.indexOf(firstCity);
            int second = orderedCityIds.indexOf(secondCity);
            if (first < 0 || second < 0 || first == second) {
                return -1;
            }
            return Math.abs(first - second) == 1 ? Math.min(first, second) : -1;
        }

        /**
         * Maps the −1 of non-adjacent, unknown or identical cities to the city count, 5, so those
         * pairs sort after all four adjacent pairs.
         */
        public int originalChainTieRank(String firstCity, String secondCity) {
            int ordered = intercityPairRank(firstCity, secondCity);
            return ordered >= 0 ? ordered : orderedCityIds.size();
        }
    }

    /** A concrete edge to exclude from planning, identified by graph root and edge id. */
    public record DeferredEdge(
        String originalGraphRootSha256,
        String edgeId,
        String firstNodeId,
        String secondNodeId
    ) {
        /**
         * Both the root and the id must pass `CanonicalSha256.isSha256`. Endpoints must be
         * non-blank and in strictly increasing string order, which also rules out a self-loop.
         */
        public DeferredEdge {
            if (
                !CanonicalSha256.isSha256(originalGraphRootSha256) ||
                !CanonicalSha256.isSha256(edgeId)
            ) {
                throw new IllegalArgumentException("invalid deferred-edge root or id");
            }
            Objects.requireNonNull(firstNodeId, "firstNodeId");
            Objects.requireNonNull(secondNodeId, "secondNodeId");
            if (
                firstNodeId.isBlank() ||
                secondNodeId.isBlank() ||
                firstNodeId.compareTo(secondNodeId) >= 0
            ) {
                throw new IllegalArgumentException("deferred edge endpoints must be distinct and canonical");
            }
        }

        /**
         * Accepts either endpoint orientation because candidate endpoints follow
         * `RoadNode.CANONICAL_ORDER`, while deferred endpoints follow string order.
         */
        private boolean matches(CandidateEdge edge) {
            return edgeId.equals(edge.edgeId()) &&
                (
                    (firstNodeId.equals(edge.first().id()) && secondNodeId.equals(edge.second().id())) ||
                    (firstNodeId.equals(edge.second().id()) && secondNodeId.equals(edge.first().id()))
                );
        }
    }

    /**
     * Stores the pair in string order so (a, b) and (b, a) are equal keys.
     */
    private record PairKey(String first, String second) {
        static PairKey of(String first, String second) {
            return first.compareTo(second) <= 0 ? new PairKey(first, second) : new PairKey(second, first);
        }
    }

    private record WeightedNeighbour(RoadNode node, long length) {}

    private record PathState(RoadNode node, long distance) {}

    private record BoundedPath(boolean proven, long length, int steps) {}

    /**
     * A failed plan carries no edges; a successful plan carries an unmodifiable copy.
     */
    private record DimensionPlan(List<RoadEdge> edges, GraphPlanningFailure failure, String detail) {
        static DimensionPlan success(List<RoadEdge> edges) {
            return new DimensionPlan(List.copyOf(edges), GraphPlanningFailure.NONE, "accepted");
        }

        static DimensionPlan failure(GraphPlanningFailure failure, String detail) {
            return new DimensionPlan(List.of(), failure, detail);
        }
    }

    /**
     * Union-find keyed by node id. Every id must be registered in the constructor, or `find`
     * throws.
     */
    private static final class DisjointSet {
        private final Map<String, String> parent = new HashMap<>();

        private DisjointSet(List<RoadNode> nodes) {
            nodes.forEach(node -> parent.put(node.id(), node.id()));
        }

        /**
         * Walks to the root, then points every node on the path directly at it, so later lookups
         * are shorter.
         */
        private String find(String id) {
            String root = parent.get(id);
            if (root == null) {
                throw new IllegalArgumentException("unknown disjoint-set node: " + id);
            }
            while (!root.equals(parent.get(root))) {
                root = parent.get(root);
            }
            String compressRoot = root;
            String current = id;
            while (!current.equals(compressRoot)) {
                String next = parent.get(current);
                parent.put(current, compressRoot);
                current = next;
            }
            return compressRoot;
        }

        private void union(String first, String second) {
            String left = find(first);
            String right = find(second);
            if (left.equals(right)) {
                return;
            }
            // The lexicographically smaller root becomes the parent, so the root of a component
            // depends only on its member ids, not on the order of unions.
            if (left.compareTo(right) <= 0) {
                parent.put(right, left);
            } else {
                parent.put(left, right);
            }
        }
    }

    /**
     * Counters for one planning run. Spatial queries, visited buckets, examined nodes, loop
     * candidates examined and loop search steps resume from a carried receipt. Input nodes,
     * candidate edges, spanning edges and loops added describe only this run.
     */
    private static final class MutableReceipt {
        private final int inputNodes;
        private int spatialQueries;
        private long visitedBuckets;
        private long examinedNodes;
        private int candidateEdges;
        private int spanningEdges;
        private int loopCandidatesExamined;
        private long loopSearchSteps;
        private int loopsAdded;

        private MutableReceipt(int inputNodes, Optional<GraphBudgetReceipt> prior) {
            this.inputNodes = inputNodes;
            if (prior.isPresent()) {
                GraphBudgetReceipt carried = prior.orElseThrow();
                spatialQueries = carried.spatialQueries();
                visitedBuckets = carried.visitedBuckets();
                examinedNodes = carried.examinedNodes();
                loopCandidatesExamined = carried.loopCandidatesExamined();
                loopSearchSteps = carried.loopSearchSteps();
            }
        }

        /**
         * These accessors return the carried-plus-current totals that every budget check compares
         * against the limits.
         */
        private long aggregateVisitedBuckets() {
            return visitedBuckets;
        }

        private long aggregateExaminedNodes() {
            return examinedNodes;
        }

        private int aggregateLoopCandidatesExamined() {
            return loopCandidatesExamined;
        }

        private GraphBudgetReceipt freeze() {
            return new GraphBudgetReceipt(
                inputNodes,
                spatialQueries,
                visitedBuckets,
                examinedNodes,
                candidateEdges,
                spanningEdges,
                loopCandidatesExamined,
                loopSearchSteps,
                loopsAdded
            );
        }
    }
}

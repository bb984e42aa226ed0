/*
 * Extends a sparse road graph by adding new nodes, each joined by exactly one new edge, without
 * altering any base node or edge. extend checks the inputs against the limits in stages and
 * indexes all nodes in a BoundedSpatialIndex. It gathers nearby candidate pairs for each new node,
 * then, per dimension, greedily accepts the shortest candidates that join separate DisjointSet
 * components while respecting the degree cap. The result is rechecked against the base by list
 * equality and a canonical edge digest, and a MutableReceipt gathers work counters for the receipt
 * that every returned result carries.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.DeterministicDigest;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.spatial.BoundedSpatialIndex;
import com.ixnovik.roadnetwork.spatial.SpatialLimitException;
import com.ixnovik.roadnetwork.spatial.SpatialQueryResult;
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
import java.util.TreeMap;
import java.util.stream.Collectors;

/** Stateless incremental graph planner with deterministic bounded spatial retrieval. */
public final class IncrementalSparseGraphPlanner {
    /**
     * Sorts candidates shortest first. Equal squared distances fall back to the canonical order of
     * the first node, then of the second, so the greedy pass picks edges in a reproducible order
     * whatever order the spatial index returned them in.
     */
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER = Comparator
            .comparingLong(CandidateEdge::distanceSquared)
            .thenComparing(CandidateEdge::first, RoadNode.CANONICAL_ORDER)
            .thenComparing(CandidateEdge::second, RoadNode.CANONICAL_ORDER);
    /**
     * Holds the budgets consulted throughout extend. The planner keeps no other state, and extend
     * keeps all its working data in locals.
     */
    private final IncrementalGraphLimits limits;

    /** Creates an immutable planner instance. */
    public IncrementalSparseGraphPlanner(IncrementalGraphLimits limits) {
        // Null limits fail here with a NullPointerException rather than on first use inside
        // extend.
        this.limits = Objects.requireNonNull(limits, "limits");
    }

    /** Attempts to add bounded edges; no accepted base value is ever removed or changed. */
    public IncrementalGraphResult extend(SparseRoadGraph base, Collection<RoadNode> authoritativeNewNodes) {
        Objects.requireNonNull(base, "base");
        Objects.requireNonNull(authoritativeNewNodes, "authoritativeNewNodes");
        // The receipt is created before any check, so even the earliest rejection reports the base
        // counts and the base edge digest, which is computed once here.
        MutableReceipt receipt = new MutableReceipt(base, authoritativeNewNodes.size());
        if (authoritativeNewNodes.isEmpty()) {
            return reject(IncrementalGraphFailure.NO_NEW_NODES, "no new nodes", receipt);
        }
        // Cheap size checks run first, before any per-node work.
        if (base.nodes().size() > limits.maxTotalNodes() || base.edges().size() > limits.maxTotalEdges()) {
            return reject(IncrementalGraphFailure.BASE_BUDGET_EXCEEDED, "base graph exceeds configured bounds", receipt);
        }
        if (authoritativeNewNodes.size() > limits.maxNewNodes()) {
            return reject(IncrementalGraphFailure.NEW_NODE_BUDGET_EXCEEDED,
                    "new nodes=" + authoritativeNewNodes.size(), receipt);
        }
        // The sum is widened to long so that two large int sizes cannot wrap around and slip under
        // the limit.
        if ((long) base.nodes().size() + authoritativeNewNodes.size() > limits.maxTotalNodes()) {
            return reject(IncrementalGraphFailure.TOTAL_NODE_BUDGET_EXCEEDED, "combined node limit", receipt);
        }
        // On success each new node receives exactly one edge, so base edges plus the new-node
        // count is the final edge total. For example, 10 base edges, 3 new nodes and maxTotalEdges
        // 12 are rejected here.
        if ((long) base.edges().size() + authoritativeNewNodes.size() > limits.maxTotalEdges()) {
            return reject(IncrementalGraphFailure.TOTAL_EDGE_BUDGET_EXCEEDED, "combined edge limit", receipt);
        }
        // The later forest logic relies on the base already being connected within each dimension,
        // so that only the new nodes need joining.
        if (!base.isConnectedWithinEachDimension()) {
            return reject(IncrementalGraphFailure.INVALID_BASE_GRAPH, "base graph is disconnected", receipt);
        }
        Map<String, Integer> baseDimensionNodeCount = new HashMap<>();
        Set<HorizontalPosition> basePositions = new HashSet<>();
        // Each base node must carry the id that RoadNode.create derives from its own fields and
        // have a class other than NONE. It must also sit at a horizontal position no other base
        // node uses and keep its dimension count and degree within the limits.
        for (RoadNode node : base.nodes()) {
            RoadNode canonical = RoadNode.create(node.position(), node.sourceReference(), node.sourceSnapshot(),
                    node.roadClass());
            if (!canonical.id().equals(node.id())) {
                return reject(IncrementalGraphFailure.INVALID_BASE_GRAPH,
                        "non-derived base node " + node.id(), receipt);
            }
            // HorizontalPosition keeps only the dimension, x and z, so two nodes that differ only
            // in another coordinate count as collocated.
            if (node.roadClass() == RoadClass.NONE || !basePositions.add(HorizontalPosition.of(node))) {
                return reject(IncrementalGraphFailure.INVALID_BASE_GRAPH,
                        "unsupported or collocated base node " + node.id(), receipt);
            }
            int dimensionCount = baseDimensionNodeCount.merge(node.dimension(), 1, Integer::sum);
            if (dimensionCount > limits.maxNodesPerDimension()) {
                return reject(IncrementalGraphFailure.BASE_BUDGET_EXCEEDED,
                        "base dimension node limit " + node.dimension(), receipt);
            }
            if (base.degree(node.id()) > limits.maxDegree()) {
                return reject(IncrementalGraphFailure.BASE_DEGREE_EXCEEDS_LIMIT, node.id(), receipt);
            }
        }
        // Base edges must likewise match their derived ids, and no two of them may join the same
        // unordered node pair; PairKey makes (a,b) and (b,a) the same key.
        Set<PairKey> baseEdgePairs = new HashSet<>();
        for (RoadEdge edge : base.edges()) {
            RoadEdge canonical = RoadEdge.create(edge.dimension(), edge.firstNodeId(), edge.secondNodeId(),
                    edge.roadClass(), edge.lengthBlocks(), edge.usefulLoop());
            if (!canonical.id().equals(edge.id())) {
                return reject(IncrementalGraphFailure.INVALID_BASE_GRAPH,
                        "non-derived base edge " + edge.id(), receipt);
            }
            if (!baseEdgePairs.add(PairKey.of(edge.firstNodeId(), edge.secondNodeId()))) {
                return reject(IncrementalGraphFailure.INVALID_BASE_GRAPH, "parallel base edge " + edge.id(), receipt);
            }
        }
        // New nodes are null-checked, copied and put in canonical order, so validation, spatial
        // queries and candidate discovery run in the same order whatever order the caller passed.
        List<RoadNode> addedNodes = checked(authoritativeNewNodes).stream()
                .sorted(RoadNode.CANONICAL_ORDER).toList();
        // These sets are seeded with every base node, so the loop below catches new nodes that
        // clash with base nodes as well as with each other.
        Set<String> existingNodeIds = new HashSet<>();
        Set<HorizontalPosition> occupiedPositions = new HashSet<>();
        Map<String, Integer> dimensionCounts = new TreeMap<>();
        Map<String, List<RoadNode>> existingByDimension = new TreeMap<>();
        // existingByDimension holds base nodes only; later it supplies the anchors and the
        // starting degrees.
        for (RoadNode node : base.nodes()) {
            existingNodeIds.add(node.id());
            occupiedPositions.add(HorizontalPosition.of(node));
            dimensionCounts.merge(node.dimension(), 1, Integer::sum);
            existingByDimension.computeIfAbsent(node.dimension(), ignored -> new ArrayList<>()).add(node);
        }
        Set<String> addedIds = new HashSet<>();
        // Checks run in this order and the first failure wins: NONE class, non-derived id,
        // duplicate id, duplicate horizontal position, per-dimension budget, then a dimension with
        // no base node to attach to.
        for (RoadNode node : addedNodes) {
            if (node.roadClass() == RoadClass.NONE) {
                return reject(IncrementalGraphFailure.UNSUPPORTED_NODE_CLASS, node.id(), receipt);
            }
            RoadNode canonical = RoadNode.create(node.position(), node.sourceReference(),
                    node.sourceSnapshot(), node.roadClass());
            if (!canonical.id().equals(node.id())) {
                return reject(IncrementalGraphFailure.NON_DERIVED_AUTHORITATIVE_NODE_ID, node.id(), receipt);
            }
            if (!existingNodeIds.add(node.id())) {
                return reject(IncrementalGraphFailure.DUPLICATE_NODE_ID, node.id(), receipt);
            }
            // addedIds marks which endpoints are new; it later drives the connectivity test and
            // the additive-boundary check.
            addedIds.add(node.id());
            if (!occupiedPositions.add(HorizontalPosition.of(node))) {
                return reject(IncrementalGraphFailure.DUPLICATE_HORIZONTAL_POSITION,
                        node.position().canonicalToken(), receipt);
            }
            int count = dimensionCounts.merge(node.dimension(), 1, Integer::sum);
            if (count > limits.maxNodesPerDimension()) {
                return reject(IncrementalGraphFailure.DIMENSION_NODE_BUDGET_EXCEEDED, node.dimension(), receipt);
            }
            // A new node in a dimension that has no base nodes has no anchor component, so it is
            // rejected rather than allowed to start a separate graph.
            if (!existingByDimension.containsKey(node.dimension())) {
                return reject(IncrementalGraphFailure.NO_EXISTING_DIMENSION_ANCHOR, node.dimension(), receipt);
            }
        }
        List<RoadNode> allNodes = new ArrayList<>(base.nodes());
        allNodes.addAll(addedNodes);
        BoundedSpatialIndex index;
        try {
            // The index covers both base and new nodes, so a new node may link to another new node
            // as well as to a base node.
            index = new BoundedSpatialIndex(allNodes, limits.spatial());
        } catch (SpatialLimitException exception) {
            return reject(IncrementalGraphFailure.SPATIAL_LIMIT_EXCEEDED, exception.getMessage(), receipt);
        }
        List<CandidateEdge> candidates = new ArrayList<>();
        Set<PairKey> seenCandidatePairs = new HashSet<>();
        try {
            for (RoadNode added : addedNodes) {
                // Each new node gets one query bounded by radius and count, and the totals across
                // all queries are checked against separate aggregate budgets.
                SpatialQueryResult result = index.nearest(added, limits.searchRadiusBlocks(),
                        limits.maxCandidatesPerNewNode());
                receipt.spatialQueries++;
                // addExact throws ArithmeticException on long overflow, which is caught below and
                // reported as a spatial limit failure.
                receipt.visitedBuckets = Math.addExact(receipt.visitedBuckets, result.visitedBuckets());
                receipt.examinedNodes = Math.addExact(receipt.examinedNodes, result.examinedNodes());
                if (receipt.visitedBuckets > limits.maxTotalVisitedBuckets()
                        || receipt.examinedNodes > limits.maxTotalExaminedNodes()) {
                    return reject(IncrementalGraphFailure.WORK_BUDGET_EXCEEDED,
                            "aggregate spatial work exceeded", receipt);
                }
                for (RoadNode neighbor : result.candidates()) {
                    // The query result can include the queried node itself, which is skipped.
                    if (added.id().equals(neighbor.id())) {
                        continue;
                    }
                    PairKey pair = PairKey.of(added.id(), neighbor.id());
                    // A pair of two new nodes is found from both sides, and the normalised key
                    // keeps only the first sighting.
                    if (!seenCandidatePairs.add(pair)) {
                        continue;
                    }
                    // Endpoints are ordered canonically, so each candidate has one fixed
                    // orientation whichever node found it.
                    RoadNode first = RoadNode.CANONICAL_ORDER.compare(added, neighbor) <= 0 ? added
                            : neighbor;
                    RoadNode second = first == added ? neighbor : added;
                    candidates.add(new CandidateEdge(first, second,
                            first.position().squaredHorizontalDistance(second.position())));
                    // The test runs after adding, so exactly maxCandidateEdges candidates are
                    // allowed and one more is rejected; the receipt records the count before the
                    // rejection.
                    if (candidates.size() > limits.maxCandidateEdges()) {
                        receipt.candidateEdges = candidates.size();
                        return reject(IncrementalGraphFailure.CANDIDATE_EDGE_BUDGET_EXCEEDED,
                                "candidate edges=" + candidates.size(), receipt);
                    }
                }
            }
        } catch (SpatialLimitException | ArithmeticException exception) {
            return reject(IncrementalGraphFailure.SPATIAL_LIMIT_EXCEEDED, exception.getMessage(), receipt);
        }
        candidates.sort(CANDIDATE_ORDER);
        receipt.candidateEdges = candidates.size();
        // Lists each dimension's base and new nodes in canonical order.
        Map<String, List<RoadNode>> allByDimension = new TreeMap<>();
        allNodes.stream().sorted(RoadNode.CANONICAL_ORDER).forEach(node ->
                allByDimension.computeIfAbsent(node.dimension(), ignored -> new ArrayList<>()).add(node));
        // Candidates are appended in sorted order, so each dimension's list stays sorted.
        // Candidates are grouped under their first node's dimension.
        Map<String, List<CandidateEdge>> candidatesByDimension = new TreeMap<>();
        for (CandidateEdge candidate : candidates) {
            candidatesByDimension.computeIfAbsent(candidate.first().dimension(),
                    ignored -> new ArrayList<>()).add(candidate);
        }
        List<CandidateEdge> accepted = new ArrayList<>();
        // Only dimensions that receive new nodes are processed, in sorted order, and the accepted
        // edges from all of them pool into one list.
        for (String dimension : addedNodes.stream().map(RoadNode::dimension).distinct().sorted().toList()) {
            List<RoadNode> dimensionAll = allByDimension.get(dimension);
            List<RoadNode> anchors = existingByDimension.get(dimension);
            List<CandidateEdge> dimensionCandidates = candidatesByDimension.getOrDefault(dimension, List.of());
            // A degree-free test comes first: if even all candidates together cannot join every
            // new node to the base, the failure is one of distance rather than degree and is
            // reported as such.
            if (!connectableIgnoringDegree(dimensionAll, anchors, base.edgesInDimension(dimension),
                    dimensionCandidates, addedIds)) {
                return reject(IncrementalGraphFailure.UNCONNECTABLE_WITHIN_RADIUS, dimension, receipt);
            }
            // The components start from the base edges, so candidates inside an already connected
            // component are skipped.
            DisjointSet components = new DisjointSet(dimensionAll);
            for (RoadEdge edge : base.edgesInDimension(dimension)) {
                components.union(edge.firstNodeId(), edge.secondNodeId());
            }
            // Only base nodes are seeded here; new nodes read as degree 0 through getOrDefault.
            Map<String, Integer> degrees = new HashMap<>();
            for (RoadNode node : anchors) {
                degrees.put(node.id(), base.degree(node.id()));
            }
            // This is a Kruskal-style greedy pass: shortest candidate first, and an edge is taken
            // only if it joins two components and both endpoints stay below maxDegree. For
            // example, with maxDegree 3, a base node already at degree 3 is skipped even when it
            // is the nearest.
            for (CandidateEdge candidate : dimensionCandidates) {
                if (components.connected(candidate.first().id(), candidate.second().id())) {
                    continue;
                }
                if (degrees.getOrDefault(candidate.first().id(), 0) < limits.maxDegree()
                        && degrees.getOrDefault(candidate.second().id(), 0) < limits.maxDegree()) {
                    components.union(candidate.first().id(), candidate.second().id());
                    degrees.merge(candidate.first().id(), 1, Integer::sum);
                    degrees.merge(candidate.second().id(), 1, Integer::sum);
                    accepted.add(candidate);
                }
            }
            // anchors is never empty because the dimension passed the anchor check, and since the
            // base is connected any base node serves as the reference root.
            String anchorRoot = anchors.getFirst().id();
            boolean connected = addedNodes.stream()
                    .filter(node -> node.dimension().equals(dimension))
                    .allMatch(node -> components.connected(anchorRoot, node.id()));
            // The candidates could have connected everything, but degree caps blocked some, hence
            // this distinct failure; the receipt records the edges accepted so far.
            if (!connected) {
                receipt.selectedAddedEdges = accepted.size();
                return reject(IncrementalGraphFailure.DEGREE_LIMIT_PREVENTED_EXTENSION, dimension, receipt);
            }
        }
        receipt.selectedAddedEdges = accepted.size();
        // Every accepted edge merges two components, and joining k singleton new nodes to one
        // connected base component takes exactly k merges, so the total must equal the number of
        // new nodes.
        if (accepted.size() != addedNodes.size()) {
            return reject(IncrementalGraphFailure.PRESERVATION_PROOF_FAILED,
                    "extension did not add exactly one forest edge per node", receipt);
        }
        // Each edge takes the first node's dimension, the higher-ordinal class of its two ends, a
        // length from SparseGraphPlanner.ceilSqrt of the squared distance, and false for
        // usefulLoop. The edges are then put in canonical order.
        List<RoadEdge> addedEdges = accepted.stream()
                .map(candidate -> RoadEdge.create(candidate.first().dimension(), candidate.first().id(),
                        candidate.second().id(), edgeClass(candidate.first().roadClass(), candidate.second().roadClass()),
                        SparseGraphPlanner.ceilSqrt(candidate.distanceSquared()), false))
                .sorted(RoadEdge.CANONICAL_ORDER).toList();
        ArrayList<RoadEdge> allEdges = new ArrayList<>(base.edges());
        allEdges.addAll(addedEdges);
        SparseRoadGraph extended;
        try {
            // Any IllegalArgumentException from building the combined graph is reported as a
            // preservation failure instead of propagating.
            extended = new SparseRoadGraph(allNodes, allEdges);
        } catch (IllegalArgumentException exception) {
            return reject(IncrementalGraphFailure.PRESERVATION_PROOF_FAILED, exception.getMessage(), receipt);
        }
        Set<String> baseNodeIds = base.nodes().stream().map(RoadNode::id).collect(Collectors.toSet());
        Set<String> baseEdgeIds = base.edges().stream().map(RoadEdge::id).collect(Collectors.toSet());
        // Base nodes and edges are picked back out of the extended graph and compared as ordered
        // lists, so a reordering or a changed value fails as well as a loss.
        List<RoadNode> retainedNodes = extended.nodes().stream().filter(node -> baseNodeIds.contains(node.id())).toList();
        List<RoadEdge> retainedEdges = extended.edges().stream().filter(edge -> baseEdgeIds.contains(edge.id())).toList();
        boolean basePreserved = retainedNodes.equals(base.nodes());
        boolean edgePreserved = retainedEdges.equals(base.edges());
        // Recomputes the canonical edge digest over the retained edges and compares it with the
        // one taken from the base when the receipt was created.
        String retainedEdgeDigest = edgeCanonicalBytesDigest(retainedEdges);
        boolean edgeByteDigestPreserved = retainedEdgeDigest.equals(receipt.baseEdgeBytes);
        // Every added edge must touch at least one new node, so no edge is added purely between
        // base nodes.
        boolean additiveBoundary = addedEdges.stream().allMatch(edge ->
                addedIds.contains(edge.firstNodeId()) || addedIds.contains(edge.secondNodeId()));
        // The size comparisons catch any difference between what was passed to the graph
        // constructor and what the extended graph holds.
        if (!basePreserved || !edgePreserved || !edgeByteDigestPreserved || !additiveBoundary
                || extended.nodes().size() != allNodes.size() || extended.edges().size() != allEdges.size()) {
            return reject(IncrementalGraphFailure.PRESERVATION_PROOF_FAILED,
                    "old values or additive edge boundary changed", receipt);
        }
        IncrementalGraphReceipt acceptedReceipt = receipt.accepted(extended, addedEdges, retainedEdgeDigest,
                basePreserved, edgePreserved, edgeByteDigestPreserved, additiveBoundary);
        return new IncrementalGraphResult(Optional.of(extended), addedEdges,
                IncrementalGraphFailure.NONE, "accepted", acceptedReceipt);
    }

    /**
     * Reports whether the base edges plus every candidate, ignoring degree limits, would join each
     * new node in nodes to the component of the first anchor.
     */
    private static boolean connectableIgnoringDegree(List<RoadNode> nodes, List<RoadNode> anchors,
            List<RoadEdge> baseEdges, List<CandidateEdge> candidates, Set<String> addedIds) {
        DisjointSet components = new DisjointSet(nodes);
        for (RoadEdge edge : baseEdges) {
            components.union(edge.firstNodeId(), edge.secondNodeId());
        }
        for (CandidateEdge candidate : candidates) {
            components.union(candidate.first().id(), candidate.second().id());
        }
        String root = anchors.getFirst().id();
        return nodes.stream().filter(node -> addedIds.contains(node.id()))
                .allMatch(node -> components.connected(root, node.id()));
    }

    /**
     * Returns whichever class has the larger enum ordinal, and the left one on a tie.
     */
    private static RoadClass edgeClass(RoadClass left, RoadClass right) {
        return left.ordinal() >= right.ordinal() ? left : right;
    }

    /**
     * Copies into a new list and fails with a NullPointerException on the first null element, so
     * later steps work on a fixed copy.
     */
    private static List<RoadNode> checked(Collection<RoadNode> nodes) {
        ArrayList<RoadNode> copy = new ArrayList<>(nodes.size());
        for (RoadNode node : nodes) {
            copy.add(Objects.requireNonNull(node, "new node"));
        }
        return copy;
    }

    /**
     * The digest covers the edge count and then each edge's canonical token in list order, so both
     * the content and the order of the edges affect it.
     */
    private static String edgeCanonicalBytesDigest(List<RoadEdge> edges) {
        CanonicalSha256 digest = new CanonicalSha256("dtc-road-network:edge-canonical-byte-sequence:v1")
                .put(edges.size());
        for (RoadEdge edge : edges) {
            digest.put(edge.canonicalToken());
        }
        return digest.finish();
    }

    /**
     * Hashes a fixed tag token followed by each added edge's canonical token in list order. Only
     * the accepted receipt uses it.
     */
    private static String addedEdgeSetDigest(List<RoadEdge> edges) {
        List<String> tokens = new ArrayList<>(edges.size() + 1);
        tokens.add("dtc-road-network:incremental-added-edge-set:v1");
        edges.forEach(edge -> tokens.add(edge.canonicalToken()));
        return DeterministicDigest.sha256Tokens(tokens);
    }

    /**
     * Rejections never carry a graph or edges, and a null message falls back to the failure's
     * name.
     */
    private static IncrementalGraphResult reject(IncrementalGraphFailure failure, String message,
            MutableReceipt receipt) {
        return new IncrementalGraphResult(Optional.empty(), List.of(), failure,
                message == null ? failure.name() : message, receipt.rejected());
    }

    /**
     * Holds a pair of canonically ordered endpoints with their squared horizontal distance, which
     * is the primary sort key.
     */
    private record CandidateEdge(RoadNode first, RoadNode second, long distanceSquared) {}
    private record PairKey(String first, String second) {
        static PairKey of(String left, String right) {
            // Puts the lexicographically smaller id first, so PairKey.of("b","a") equals
            // PairKey.of("a","b").
            return left.compareTo(right) <= 0 ? new PairKey(left, right) : new PairKey(right, left);
        }
    }
    private record HorizontalPosition(String dimension, int x, int z) {
        static HorizontalPosition of(RoadNode node) {
            return new HorizontalPosition(node.dimension(), node.position().x(), node.position().z());
        }
    }

    /**
     * Union-find keyed by node id, in which each id starts as its own root.
     */
    private static final class DisjointSet {
        private final Map<String, String> parent = new HashMap<>();
        private DisjointSet(Collection<RoadNode> nodes) {
            nodes.forEach(node -> parent.put(node.id(), node.id()));
        }
        /**
         * Walks parent links up to the root, then points every node on the walked path straight at
         * the root so later lookups are shorter. An id that was never registered throws
         * IllegalArgumentException.
         */
        private String find(String id) {
            String root = parent.get(id);
            if (root == null) {
                throw new IllegalArgumentException("unknown node " + id);
            }
            while (!root.equals(parent.get(root))) {
                root = parent.get(root);
            }
            String compression = id;
            while (!compression.equals(root)) {
                String next = parent.get(compression);
                parent.put(compression, root);
                compression = next;
            }
            return root;
        }
        private boolean connected(String first, String second) {
            return find(first).equals(find(second));
        }
        private void union(String first, String second) {
            String left = find(first);
            String right = find(second);
            if (left.equals(right)) {
                return;
            }
            // The lexicographically smaller root always becomes the parent, so every set's root is
            // its smallest id, whatever order the unions ran in.
            if (left.compareTo(right) <= 0) {
                parent.put(right, left);
            } else {
                parent.put(left, right);
            }
        }
    }

    /**
     * Holds counters accumulated during extend; rejected and accepted copy them into an
     * IncrementalGraphReceipt.
     */
    private static final class MutableReceipt {
        private final SparseRoadGraph base;
        private final int requested;
        private final String baseEdgeBytes;
        private int spatialQueries;
        private long visitedBuckets;
        private long examinedNodes;
        private int candidateEdges;
        private int selectedAddedEdges;

        private MutableReceipt(SparseRoadGraph base, int requested) {
            this.base = base;
            this.requested = requested;
            // The base edge digest is computed once here and reused both in receipts and in the
            // final preservation comparison.
            this.baseEdgeBytes = edgeCanonicalBytesDigest(base.edges());
        }

        /**
         * No graph was produced, so the extended-graph counts are zero, the digests are empty and
         * the flags take fixed values.
         */
        private IncrementalGraphReceipt rejected() {
            return new IncrementalGraphReceipt(1,
                    base.deterministicDigest(), baseEdgeBytes, base.nodes().size(), base.edges().size(), requested,
                    spatialQueries, visitedBuckets, examinedNodes, candidateEdges, selectedAddedEdges,
                    0, 0, 0, "", "", "", false, true, false, false, false, false);
        }

        /**
         * Adds the extended graph's counts and digest, the retained edge digest, the added-edge
         * set digest and the four preservation results.
         */
        private IncrementalGraphReceipt accepted(SparseRoadGraph extended, List<RoadEdge> addedEdges,
                String retainedEdgeBytes, boolean nodesPreserved, boolean edgesPreserved,
                boolean edgeByteDigestPreserved, boolean additiveBoundary) {
            return new IncrementalGraphReceipt(1,
                    base.deterministicDigest(), baseEdgeBytes, base.nodes().size(), base.edges().size(), requested,
                    spatialQueries, visitedBuckets, examinedNodes, candidateEdges, selectedAddedEdges,
                    extended.nodes().size(), extended.edges().size(), addedEdges.size(),
                    extended.deterministicDigest(), retainedEdgeBytes,
                    addedEdgeSetDigest(addedEdges), true, true, nodesPreserved, edgesPreserved,
                    edgeByteDigestPreserved, additiveBoundary);
        }
    }
}

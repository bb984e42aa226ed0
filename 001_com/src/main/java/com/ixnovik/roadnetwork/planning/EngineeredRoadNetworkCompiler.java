/*
 * Turns a sparse road topology plus one engineering decision per edge into an engineered network,
 * or into a failure result that names the first check to fail. compile copies and null-checks the
 * decision map and requires its keys to equal the set of edge ids. It then walks the edges in
 * topology order, checking each decision against its edge and the fixed policy root, adding up
 * segments and length, and building both an EngineeredRoute and a RoadEdge that carries the
 * selected candidate's length. After the loop it hashes the rebuilt graph, the routes, the source
 * digest and the policy root into a root and wraps them with a receipt. The compiler keeps only
 * its limits and policy root, so the counters live in a fresh MutableReceipt for each call.
 */
package com.ixnovik.roadnetwork.planning;

import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class EngineeredRoadNetworkCompiler {
    private final EngineeredRoadNetworkLimits limits;
    /**
     * Checked once in the constructor as lowercase hex SHA-256; every decision's policy root must
     * equal it exactly, and it is passed on into the network and its root.
     */
    private final String expectedPolicyRoot;

    public EngineeredRoadNetworkCompiler(
        final EngineeredRoadNetworkLimits limits,
        final String expectedPolicyRoot
    ) {
        this.limits = Objects.requireNonNull(limits, "limits");
        this.expectedPolicyRoot = requireDigest(
            expectedPolicyRoot,
            "expectedPolicyRoot"
        );
    }

    /**
     * Null arguments throw, but problems found by its own checks are returned as values: each
     * failure path returns at once with an empty network and the receipt counts reached so far,
     * while success carries an empty reason and NONE.
     */
    public EngineeredRoadNetworkCompilation compile(
        final SparseRoadGraph topology,
        final Map<String, EngineeringDecision> inputDecisions
    ) {
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(inputDecisions, "inputDecisions");
        int inputEdges = topology.edges().size();
        int decisionCount = inputDecisions.size();
        MutableReceipt receipt = new MutableReceipt(inputEdges, decisionCount);
        // The edge budget is checked before any copying, so an oversized topology fails with every
        // progress counter still at zero.
        if (inputEdges > limits.maxEdges()) {
            return failure(
                EngineeredRoadNetworkFailure.EDGE_BUDGET_EXCEEDED,
                "topology edge budget exceeded",
                receipt
            );
        }
        Map<String, EngineeringDecision> decisions;
        try {
            // Copying into a TreeMap takes a snapshot and sorts the keys; a null key makes TreeMap
            // throw NullPointerException, which is turned into a mismatch failure instead of
            // escaping.
            decisions = new TreeMap<>(inputDecisions);
        } catch (final NullPointerException | ClassCastException ignored) {
            return failure(
                EngineeredRoadNetworkFailure.DECISION_SET_MISMATCH,
                "decision map contains an invalid key or value",
                receipt
            );
        }
        // TreeMap accepts null values, so they need this separate check.
        if (decisions.values().stream().anyMatch(Objects::isNull)) {
            return failure(
                EngineeredRoadNetworkFailure.DECISION_SET_MISMATCH,
                "decision map contains a null decision",
                receipt
            );
        }
        // Both sides become sets, so order does not matter; for edges {a, b} and decisions {b, c}
        // the reason reads missing=[a], extra=[c].
        Set<String> expectedIds = new TreeSet<>();
        topology.edges().forEach(edge -> expectedIds.add(edge.id()));
        Set<String> decisionIds = new TreeSet<>(decisions.keySet());
        if (!expectedIds.equals(decisionIds)) {
            Set<String> missing = new TreeSet<>(expectedIds);
            missing.removeAll(decisionIds);
            Set<String> extra = new TreeSet<>(decisionIds);
            extra.removeAll(expectedIds);
            return failure(
                EngineeredRoadNetworkFailure.DECISION_SET_MISMATCH,
                "missing=" + missing + ", extra=" + extra,
                receipt
            );
        }
        List<EngineeredRoute> routes = new ArrayList<>(inputEdges);
        List<RoadEdge> actualEdges = new ArrayList<>(inputEdges);
        for (final RoadEdge edge : topology.edges()) {
            EngineeringDecision decision = decisions.get(edge.id());
            // Counted before the checks, so the edge that fails is included: a failure on the
            // third edge leaves validated at 3 and accepted at 2.
            receipt.validatedEdges++;
            if (!decision.accepted()) {
                return failure(
                    EngineeredRoadNetworkFailure.REJECTED_DECISION,
                    "edge " + edge.id() + " was skipped: " + decision.skipReason(),
                    receipt
                );
            }
            if (decision.roadClass() != edge.roadClass()) {
                return failure(
                    EngineeredRoadNetworkFailure.ROAD_CLASS_MISMATCH,
                    "road class mismatch for edge " + edge.id(),
                    receipt
                );
            }
            if (decision.directLengthBlocks() != edge.lengthBlocks()) {
                return failure(
                    EngineeredRoadNetworkFailure.DIRECT_LENGTH_MISMATCH,
                    "direct length mismatch for edge " + edge.id(),
                    receipt
                );
            }
            if (!expectedPolicyRoot.equals(decision.policyRoot())) {
                return failure(
                    EngineeredRoadNetworkFailure.POLICY_ROOT_MISMATCH,
                    "policy root mismatch for edge " + edge.id(),
                    receipt
                );
            }
            // An accepted decision is expected to carry a selected candidate; if it has none,
            // orElseThrow raises NoSuchElementException out of compile.
            EngineeringCandidate selected =
                decision.selectedCandidate().orElseThrow();
            List<RouteSegment> segments = decision.segments();
            // Both the chosen candidate and every segment must carry this edge's id, so a route
            // cannot come from another edge's decision.
            if (
                !edge.id().equals(selected.routeId())
                || segments.stream().anyMatch(segment -> !edge.id().equals(segment.routeId()))
            ) {
                return failure(
                    EngineeredRoadNetworkFailure.ROUTE_ID_MISMATCH,
                    "route id mismatch for edge " + edge.id(),
                    receipt
                );
            }
            if (
                segments.stream().anyMatch(segment ->
                    !edge.dimension().equals(segment.start().dimension())
                    || !edge.dimension().equals(segment.end().dimension())
                )
            ) {
                return failure(
                    EngineeredRoadNetworkFailure.DIMENSION_MISMATCH,
                    "dimension mismatch for edge " + edge.id(),
                    receipt
                );
            }
            RoadNode firstNode = topology.node(edge.firstNodeId());
            RoadNode secondNode = topology.node(edge.secondNodeId());
            // Endpoints come from the topology nodes, not from the decision, so the route must
            // join the edge's real node positions.
            if (!hasExactEndpoints(segments, firstNode.position(), secondNode.position())) {
                return failure(
                    EngineeredRoadNetworkFailure.ENDPOINT_MISMATCH,
                    "endpoint mismatch for edge " + edge.id(),
                    receipt
                );
            }
            int nextSegments;
            long nextLength;
            // addExact detects int and long overflow before the receipt is touched, so an overflow
            // failure reports the totals from before this edge.
            try {
                nextSegments = Math.addExact(receipt.routeSegments, segments.size());
                nextLength = Math.addExact(
                    receipt.totalRouteLengthBlocks,
                    selected.lengthBlocks()
                );
            } catch (final ArithmeticException ignored) {
                return failure(
                    EngineeredRoadNetworkFailure.ROUTE_LENGTH_OVERFLOW,
                    "route counters overflowed for edge " + edge.id(),
                    receipt
                );
            }
            // Totals are stored before the budget test, so a segment-budget failure reports the
            // count that includes the edge that crossed it: with a limit of 10, 8 so far and 3
            // more, the receipt shows 11.
            receipt.routeSegments = nextSegments;
            receipt.totalRouteLengthBlocks = nextLength;
            if (nextSegments > limits.maxSegments()) {
                return failure(
                    EngineeredRoadNetworkFailure.SEGMENT_BUDGET_EXCEEDED,
                    "route segment budget exceeded",
                    receipt
                );
            }
            // EngineeredRoute's constructor re-checks ordinals, continuity and the segment length
            // sum; a violation there throws IllegalArgumentException out of compile rather than
            // returning a failure.
            routes.add(new EngineeredRoute(
                edge.id(),
                edge.roadClass(),
                edge.lengthBlocks(),
                selected.lengthBlocks(),
                segments,
                decision.candidateSetDigest(),
                decision.deterministicDigest(),
                decision
            ));
            // Same edge, but with the selected candidate's length in place of the direct length,
            // so the rebuilt graph describes the roads as engineered.
            actualEdges.add(new RoadEdge(
                edge.id(),
                edge.dimension(),
                edge.firstNodeId(),
                edge.secondNodeId(),
                edge.roadClass(),
                selected.lengthBlocks(),
                edge.usefulLoop()
            ));
            receipt.acceptedEdges++;
        }
        // Nodes are reused unchanged; only edge lengths differ from the input topology.
        SparseRoadGraph actualTopology = new SparseRoadGraph(
            topology.nodes(),
            actualEdges
        );
        // The root binds the engineered graph and routes to the input topology's digest and the
        // policy root; the routes are in topology edge order, as built above.
        String root = EngineeredRoadNetwork.calculateRoot(
            actualTopology,
            routes,
            topology.deterministicDigest(),
            expectedPolicyRoot
        );
        EngineeredRoadNetwork network = new EngineeredRoadNetwork(
            actualTopology,
            routes,
            topology.deterministicDigest(),
            expectedPolicyRoot,
            root
        );
        return new EngineeredRoadNetworkCompilation(
            Optional.of(network),
            EngineeredRoadNetworkFailure.NONE,
            "",
            receipt.freeze()
        );
    }

    /**
     * Looks only at the first segment's start and the last segment's end, accepted in either
     * direction because an edge has no orientation: for nodes at A and B, a route running from B
     * to A passes. getFirst needs at least one segment.
     */
    private static boolean hasExactEndpoints(
        final List<RouteSegment> segments,
        final RoadPosition expectedFirst,
        final RoadPosition expectedSecond
    ) {
        RoadPosition actualFirst = segments.getFirst().start();
        RoadPosition actualSecond = segments.getLast().end();
        return
            (actualFirst.equals(expectedFirst) && actualSecond.equals(expectedSecond))
            || (actualFirst.equals(expectedSecond) && actualSecond.equals(expectedFirst));
    }

    private static EngineeredRoadNetworkCompilation failure(
        final EngineeredRoadNetworkFailure failure,
        final String reason,
        final MutableReceipt receipt
    ) {
        return new EngineeredRoadNetworkCompilation(
            Optional.empty(),
            failure,
            reason,
            receipt.freeze()
        );
    }

    /**
     * Accepts exactly 64 lowercase hex characters; uppercase or shorter input is rejected at
     * construction with IllegalArgumentException, not as a compile failure.
     */
    private static String requireDigest(final String value, final String name) {
        Objects.requireNonNull(value, name);
        if (!value.matches("[0-9a-f]{64}")) {
            throw new IllegalArgumentException(name + " must be a lowercase SHA-256 digest");
        }
        return value;
    }

    /**
     * Per-call counters; freeze copies them into the immutable receipt returned with either
     * outcome, so one instance can serve any return path.
     */
    private static final class MutableReceipt {
        private final int inputEdges;
        private final int decisionCount;
        private int validatedEdges;
        private int acceptedEdges;
        private int routeSegments;
        private long totalRouteLengthBlocks;

        private MutableReceipt(final int inputEdges, final int decisionCount) {
            this.inputEdges = inputEdges;
            this.decisionCount = decisionCount;
        }

        private EngineeredRoadNetworkReceipt freeze() {
            return new EngineeredRoadNetworkReceipt(
                inputEdges,
                decisionCount,
                validatedEdges,
                acceptedEdges,
                routeSegments,
                totalRouteLengthBlocks
            );
        }
    }
}

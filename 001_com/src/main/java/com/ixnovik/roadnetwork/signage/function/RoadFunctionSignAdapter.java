/*
 * Turns directional sign intents into sign bindings by checking each one against a road graph, an
 * engineered network and a road-function plan that must all share the same roots. adapt first
 * validates budgets and root agreement, then captures and counts the intents, sorts them
 * canonically and indexes edges and routes by edge id. Each intent is then checked for junction,
 * approach, assignment, route, variant, purpose and destinations, and any failure returns at once
 * through reject. A MutableReceipt records counters and work units along the way and is frozen
 * into the immutable receipt carried by every result.
 */
package com.ixnovik.roadnetwork.signage.function;

import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.planning.EngineeredRoute;
import com.ixnovik.roadnetwork.routing.RoadFunction;
import com.ixnovik.roadnetwork.routing.RoadFunctionAssignment;
import com.ixnovik.roadnetwork.routing.RoadFunctionDirection;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;
import com.ixnovik.roadnetwork.signage.SignMount;
import com.ixnovik.roadnetwork.signage.SignSite;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class RoadFunctionSignAdapter {
    /**
     * The proof type's constructor is private, so only this class can create the instance passed
     * to RoadFunctionSignBindingSet.issue.
     */
    private static final BindingSetIssueProof BINDING_SET_ISSUE_PROOF = new BindingSetIssueProof();

    static final class BindingSetIssueProof implements RoadFunctionSignBindingSet.IssueProof {
        private BindingSetIssueProof() {
        }
    }

    public RoadFunctionSignAdaptationResult adapt(
            SparseRoadGraph graph,
            EngineeredRoadNetwork network,
            RoadFunctionPlan plan,
            Collection<DirectionalSignIntent> inputIntents) {
        // Delegates with RoadFunctionSignLimits.defaults(), so both overloads share every check
        // below.
        return adapt(graph, network, plan, inputIntents, RoadFunctionSignLimits.defaults());
    }

    public RoadFunctionSignAdaptationResult adapt(
            SparseRoadGraph graph,
            EngineeredRoadNetwork network,
            RoadFunctionPlan plan,
            Collection<DirectionalSignIntent> inputIntents,
            RoadFunctionSignLimits limits) {
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(network, "engineering");
        Objects.requireNonNull(plan, "functionPlan");
        Objects.requireNonNull(inputIntents, "inputIntents");
        Objects.requireNonNull(limits, "limits");

        String graphRoot = graph.deterministicDigest();
        String engineeringRoot = network.engineeringRoot();
        String planRoot = plan.rootSha256();
        // The receipt is built before any rejection, so even an empty-input failure reports the
        // graph, engineering, plan and limits roots.
        MutableReceipt receipt = new MutableReceipt(inputIntents.size(), graphRoot, engineeringRoot, planRoot, limits.rootSha256());
        int size = inputIntents.size();
        if (size == 0) {
            return reject(RoadFunctionSignFailure.EMPTY_INTENTS, "no sign intents", receipt);
        }
        if (size > limits.maxIntents()) {
            return reject(RoadFunctionSignFailure.INTENT_BUDGET_EXCEEDED, "intents=" + size, receipt);
        }
        int graphEdgeCount = graph.edges().size();
        if (graphEdgeCount > limits.maxGraphEdges()) {
            return reject(RoadFunctionSignFailure.GRAPH_EDGE_BUDGET_EXCEEDED, "edges=" + graphEdgeCount, receipt);
        }
        // Both the supplied graph and the network's own graph must hash to the same digest;
        // otherwise the engineering data describes a different graph.
        if (!network.graph().deterministicDigest().equals(graphRoot)) {
            return reject(RoadFunctionSignFailure.GRAPH_ENGINEERING_ROOT_MISMATCH,
                    "engineering graph root differs from supplied graph", receipt);
        }
        // The plan is checked against its own routeRevision, so only the graph and engineering
        // roots and the edge count can cause a mismatch here.
        if (!plan.matchesBinding(graphRoot, engineeringRoot, plan.routeRevision())
                || plan.edgeCount() != graphEdgeCount) {
            return reject(RoadFunctionSignFailure.ROAD_FUNCTION_PLAN_BINDING_MISMATCH,
                    "function plan does not bind the supplied graph and engineering roots", receipt);
        }

        List<DirectionalSignIntent> intents = new ArrayList<>(size);
        // Overflow and null failures inside this capture loop become rejections instead of
        // propagating out of adapt.
        try {
            long totalTargets = 0L;
            for (DirectionalSignIntent input : inputIntents) {
                // Rejects a collection that yields more elements than the size read earlier, so
                // iteration never exceeds the preallocated capacity.
                if (intents.size() >= size) {
                    return reject(RoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION,
                            "intent collection grew during capture", receipt);
                }
                DirectionalSignIntent intent = Objects.requireNonNull(input, "intent");
                if (intent.destinationNodeIds().size() > limits.maxTargetsPerIntent()) {
                    return reject(RoadFunctionSignFailure.TARGET_BUDGET_EXCEEDED, intent.siteId(), receipt);
                }
                // addExact on a long sum turns an overflow into COUNTER_OVERFLOW; the total is
                // tested after each intent so iteration stops as soon as the bound is passed.
                totalTargets = Math.addExact(totalTargets, intent.destinationNodeIds().size());
                if (totalTargets > limits.maxTotalTargets()) {
                    return reject(RoadFunctionSignFailure.TARGET_BUDGET_EXCEEDED,
                            "total targets exceed configured bound", receipt);
                }
                intents.add(intent);
            }
            // Catches a collection that yielded fewer elements than it reported, or whose size
            // changed while it was being iterated.
            if (intents.size() != size || inputIntents.size() != size) {
                return reject(RoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION,
                        "intent collection changed during capture", receipt);
            }
            // toIntExact throws ArithmeticException for a total above Integer.MAX_VALUE, which the
            // catch below reports as COUNTER_OVERFLOW.
            receipt.submittedTargets = Math.toIntExact(totalTargets);
            // Preflight cost is charged before any lookups; for example, 10 edges, 4 intents and 6
            // targets give 10*2 + 4*(6 + 2*2) + 6*2 = 72 units.
            receipt.workUnits = baseRequiredWork(graphEdgeCount, size, receipt.submittedTargets);
            if (receipt.workUnits > limits.maxWorkUnits()) {
                return reject(RoadFunctionSignFailure.WORK_BUDGET_EXCEEDED,
                        "preflight work exceeds configured bound", receipt);
            }
        } catch (ArithmeticException exception) {
            return reject(RoadFunctionSignFailure.COUNTER_OVERFLOW, "sign adaptation counters overflowed", receipt);
        } catch (NullPointerException exception) {
            return reject(RoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION,
                    "intent collection contains null state", receipt);
        }

        // Sorting first makes both the processing order and the first reported failure independent
        // of the caller's collection order.
        intents.sort(DirectionalSignIntent.CANONICAL_ORDER);
        Set<String> siteIds = new HashSet<>();
        for (DirectionalSignIntent intent : intents) {
            // A repeated siteId is rejected even when the two intents differ in every other field.
            if (!siteIds.add(intent.siteId())) {
                return reject(RoadFunctionSignFailure.DUPLICATE_SITE_ID, intent.siteId(), receipt);
            }
        }
        // Index graph edges and engineered routes by edge id.
        Map<String, RoadEdge> edges = new HashMap<>();
        // If two edges share an id, the later one wins in the map, but each one is still counted
        // as examined.
        for (RoadEdge edge : graph.edges()) {
            edges.put(edge.id(), edge);
            receipt.graphEdgesExamined++;
        }
        Map<String, EngineeredRoute> routes = new HashMap<>();
        for (EngineeredRoute route : network.routes()) {
            routes.put(route.edgeId(), route);
            receipt.engineeringRoutesExamined++;
        }

        List<RoadFunctionSignBinding> bindings = new ArrayList<>(size);
        for (DirectionalSignIntent intent : intents) {
            // Count the intent before looking up its junction, edge, assignment and route.
            receipt.examinedIntents++;
            // Junctions are looked up by node id, while the approach edge must appear among the
            // indexed graph edges.
            RoadNode junction = graph.node(intent.junctionNodeId());
            if (junction == null) {
                return reject(RoadFunctionSignFailure.UNKNOWN_JUNCTION_NODE, intent.junctionNodeId(), receipt);
            }
            RoadEdge approach = edges.get(intent.approachEdgeId());
            if (approach == null) {
                return reject(RoadFunctionSignFailure.UNKNOWN_APPROACH_EDGE, intent.approachEdgeId(), receipt);
            }
            // A null direction means the approach edge has neither endpoint at the junction, so no
            // direction of travel toward it exists.
            RoadFunctionDirection approachDirection = approachDirection(approach, junction.id());
            if (approachDirection == null) {
                return reject(RoadFunctionSignFailure.APPROACH_EDGE_NOT_AT_JUNCTION, intent.siteId(), receipt);
            }
            RoadFunctionAssignment assignment = plan.assignment(approach.id()).orElse(null);
            if (assignment == null) {
                return reject(RoadFunctionSignFailure.MISSING_FUNCTION_ASSIGNMENT, approach.id(), receipt);
            }
            // The assignment must describe this exact edge under this plan's revision and roots,
            // not merely share its id.
            if (!assignmentMatches(assignment, approach, plan)) {
                return reject(RoadFunctionSignFailure.ASSIGNMENT_BINDING_MISMATCH, approach.id(), receipt);
            }
            EngineeredRoute route = routes.get(approach.id());
            // A missing route is treated the same as one whose requested or effective road class
            // disagrees with the assignment.
            if (route == null || assignment.requestedRoadClass() != route.requestedRoadClass()
                    || assignment.effectiveRoadClass() != route.effectiveRoadClass()) {
                return reject(RoadFunctionSignFailure.ENGINEERED_ROUTE_MISMATCH, approach.id(), receipt);
            }
            // BRIDGE_APPROACH intents are always rejected by this adapter, whatever their other
            // fields are.
            if (intent.variant() == DirectionalSignVariant.BRIDGE_APPROACH) {
                return reject(RoadFunctionSignFailure.BRIDGE_APPROACH_EVIDENCE_REQUIRED, intent.siteId(), receipt);
            }
            // A destination-biome sign needs an interregional highway, gantry purpose and at least
            // one WATER_BRIDGE segment on the engineered route.
            if (intent.variant() == DirectionalSignVariant.DESTINATION_BIOME) {
                if (assignment.function() != RoadFunction.INTERREGIONAL_HIGHWAY
                        || intent.purpose() != PhysicalSignPurpose.HIGHWAY_GANTRY) {
                    return reject(RoadFunctionSignFailure.DESTINATION_BIOME_REQUIRES_WATER_BRIDGE_HIGHWAY,
                            intent.siteId(), receipt);
                }
                // Charge the scan over the route's segments before walking them.
                try {
                    // One unit is charged per route segment before scanning them, so an oversized
                    // route fails the budget rather than being walked.
                    receipt.workUnits = Math.addExact(receipt.workUnits, route.segments().size());
                } catch (ArithmeticException exception) {
                    return reject(RoadFunctionSignFailure.COUNTER_OVERFLOW, intent.siteId(), receipt);
                }
                if (receipt.workUnits > limits.maxWorkUnits()) {
                    return reject(RoadFunctionSignFailure.WORK_BUDGET_EXCEEDED,
                            "water-bridge evidence scan exceeds configured bound", receipt);
                }
                if (!hasWaterBridgeSegment(route)) {
                    return reject(RoadFunctionSignFailure.DESTINATION_BIOME_REQUIRES_WATER_BRIDGE_HIGHWAY,
                            intent.siteId(), receipt);
                }
            }
            // This applies to every variant, so a gantry on a non-interregional road is rejected
            // here even if no biome check ran.
            if (intent.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
                    && assignment.function() != RoadFunction.INTERREGIONAL_HIGHWAY) {
                return reject(RoadFunctionSignFailure.HIGHWAY_GANTRY_REQUIRES_INTERREGIONAL_HIGHWAY,
                        intent.siteId(), receipt);
            }
            if (!purposeAllowed(assignment.function(), intent.purpose())) {
                return reject(RoadFunctionSignFailure.PURPOSE_NOT_ALLOWED_FOR_FUNCTION,
                        intent.siteId() + ":" + assignment.function().name() + ":" + intent.purpose().name(), receipt);
            }
            // The function plan's directional allowed-destination set is the
            // authority. Charge every authorization probe performed against it,
            // including rejected probes, before scanning that exact set.
            List<String> allowedDestinations = assignment.destinations(approachDirection);
            try {
                // Charges allowed times requested destinations before the scan; for example, 5
                // allowed and 3 requested add 15 units.
                long destinationChecks = Math.multiplyExact((long) allowedDestinations.size(),
                        intent.destinationNodeIds().size());
                receipt.workUnits = Math.addExact(receipt.workUnits, destinationChecks);
            } catch (ArithmeticException exception) {
                return reject(RoadFunctionSignFailure.COUNTER_OVERFLOW, intent.siteId(), receipt);
            }
            if (receipt.workUnits > limits.maxWorkUnits()) {
                return reject(RoadFunctionSignFailure.WORK_BUDGET_EXCEEDED,
                        "directional destination checks exceed configured bound", receipt);
            }
            // The first destination missing from the allowed set ends the run, and examinedTargets
            // then includes that rejected destination.
            for (String destination : intent.destinationNodeIds()) {
                receipt.examinedTargets++;
                if (!allowedDestinations.contains(destination)) {
                    return reject(RoadFunctionSignFailure.UNAUTHORIZED_DIRECTIONAL_DESTINATION,
                            intent.siteId() + ":" + destination, receipt);
                }
            }
            // HIGHWAY_GANTRY is the only purpose that gets an overhead mount; every other purpose
            // is mounted at the roadside.
            SignMount mount = intent.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
                    ? SignMount.OVERHEAD_GANTRY
                    : SignMount.ROADSIDE;
            // Only IllegalArgumentException from building the site or binding becomes
            // GENERATED_BINDING_REJECTED; any other exception propagates to the caller.
            try {
                SignSite site = new SignSite(intent.siteId(), junction.id(), approach.id(), mount, intent.destinationNodeIds());
                bindings.add(new RoadFunctionSignBinding(site, intent.purpose(), assignment.function(), approachDirection,
                        intent.variant(), assignment.requestedRoadClass(), assignment.effectiveRoadClass(),
                        plan.routeRevision(), assignment.rootSha256(), graphRoot, engineeringRoot, planRoot));
            } catch (IllegalArgumentException exception) {
                return reject(RoadFunctionSignFailure.GENERATED_BINDING_REJECTED, intent.siteId(), receipt);
            }
        }
        receipt.issuedBindings = bindings.size();
        receipt.outcome = RoadFunctionSignFailure.NONE;
        // The receipt is frozen with outcome NONE before issuing, so the binding set and the
        // result carry the same success receipt.
        RoadFunctionSignReceipt immutableReceipt = receipt.freeze();
        try {
            RoadFunctionSignBindingSet result = RoadFunctionSignBindingSet.issue(BINDING_SET_ISSUE_PROOF, bindings,
                    plan.routeRevision(), graphRoot, engineeringRoot, planRoot, limits.rootSha256(), immutableReceipt);
            return new RoadFunctionSignAdaptationResult(Optional.of(result), RoadFunctionSignFailure.NONE, "", immutableReceipt);
        } catch (IllegalArgumentException exception) {
            receipt.issuedBindings = 0;
            return reject(RoadFunctionSignFailure.GENERATED_BINDING_REJECTED,
                    exception.getMessage() == null ? "invalid generated binding set" : exception.getMessage(), receipt);
        }
    }

    /**
     * The direction is the travel direction toward the junction: for an edge from A to B with
     * junction B this gives FIRST_TO_SECOND, and the second endpoint is tested first when both
     * ends match.
     */
    private static RoadFunctionDirection approachDirection(RoadEdge edge, String junctionNodeId) {
        if (edge.secondNodeId().equals(junctionNodeId)) {
            return RoadFunctionDirection.FIRST_TO_SECOND;
        }
        if (edge.firstNodeId().equals(junctionNodeId)) {
            return RoadFunctionDirection.SECOND_TO_FIRST;
        }
        return null;
    }

    /**
     * Ties the assignment to the edge's id, dimension, endpoints and requested class, to the
     * plan's revision and roots, and requires its function to accept the effective class and
     * vehicle capability.
     */
    private static boolean assignmentMatches(RoadFunctionAssignment assignment, RoadEdge edge, RoadFunctionPlan plan) {
        return assignment.edgeId().equals(edge.id())
                && assignment.dimension().equals(edge.dimension())
                && assignment.firstNodeId().equals(edge.firstNodeId())
                && assignment.secondNodeId().equals(edge.secondNodeId())
                && assignment.requestedRoadClass() == edge.roadClass()
                && assignment.routeRevision() == plan.routeRevision()
                && assignment.graphRootSha256().equals(plan.graphRootSha256())
                && assignment.engineeringRootSha256().equals(plan.engineeringRootSha256())
                && assignment.function().isCompatible(assignment.effectiveRoadClass(), assignment.vehicleCapability());
    }

    private static boolean purposeAllowed(RoadFunction function, PhysicalSignPurpose purpose) {
        // This switch expression has no default branch, so it compiles only because the five cases
        // cover every RoadFunction constant.
        return switch (function) {
            case INTERREGIONAL_HIGHWAY -> switch (purpose) {
                case HIGHWAY_GANTRY, ADVANCE_DIRECTION, EXIT_DIRECTION, CONFIRMATION -> true;
                default -> false;
            };
            case REGIONAL_MAIN -> switch (purpose) {
                case ADVANCE_DIRECTION, CONFIRMATION -> true;
                default -> false;
            };
            case CITY_APPROACH -> switch (purpose) {
                case ADVANCE_DIRECTION, CONFIRMATION, CITY_ENTRANCE, CITY_EXIT -> true;
                default -> false;
            };
            case LOCAL_SECONDARY -> switch (purpose) {
                case RURAL_DIRECTION, URBAN_DIRECTION_OR_STREET_NAME -> true;
                default -> false;
            };
            case PEDESTRIAN_TRAIL -> purpose == PhysicalSignPurpose.TRAIL_OR_VIEWPOINT;
        };
    }

    /**
     * Returns on the first WATER_BRIDGE segment, so the scan can stop early, although the full
     * segment count has already been charged.
     */
    private static boolean hasWaterBridgeSegment(EngineeredRoute route) {
        for (RouteSegment segment : route.segments()) {
            if (segment.type() == SegmentType.WATER_BRIDGE) {
                return true;
            }
        }
        return false;
    }

    /**
     * The intent term grows with ceil(log2(intents)), in step with the cost of sorting them; all
     * arithmetic is exact and throws ArithmeticException on overflow.
     */
    private static long baseRequiredWork(int edgeCount, int intentCount, int totalTargets) {
        long logarithm = ceilLog2(Math.max(1, intentCount));
        return Math.addExact(
                Math.addExact(
                        Math.multiplyExact((long) edgeCount, 2L),
                        Math.multiplyExact((long) intentCount, Math.addExact(6L, Math.multiplyExact(2L, logarithm)))
                ),
                Math.multiplyExact((long) totalTargets, 2L)
        );
    }

    /**
     * For example, ceilLog2(5) is 32 - numberOfLeadingZeros(4) = 32 - 29 = 3, and ceilLog2(4) is
     * 2.
     */
    private static int ceilLog2(int value) {
        if (value <= 1) {
            return 0;
        }
        return 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /**
     * Every failure path goes through here, so each rejection zeroes issuedBindings and freezes
     * the counters exactly as they stood when the failure occurred.
     */
    private static RoadFunctionSignAdaptationResult reject(RoadFunctionSignFailure failure, String detail, MutableReceipt receipt) {
        receipt.outcome = Objects.requireNonNull(failure, "failure");
        receipt.issuedBindings = 0;
        return new RoadFunctionSignAdaptationResult(Optional.empty(), failure,
                Objects.requireNonNull(detail, "detail"), receipt.freeze());
    }

    /**
     * Accumulates counters during a single adapt call and is confined to that call; freeze copies
     * the current values into an immutable RoadFunctionSignReceipt.
     */
    private static final class MutableReceipt {
        private final int submittedIntents;
        private final String graphRoot;
        private final String engineeringRoot;
        private final String functionPlanRoot;
        private final String limitsRoot;
        private int examinedIntents;
        private int issuedBindings;
        private int submittedTargets;
        private int examinedTargets;
        private int graphEdgesExamined;
        private int engineeringRoutesExamined;
        private long workUnits;
        /**
         * Until a later step overwrites it, the outcome stays at EMPTY_INTENTS, which reject and
         * the success path always do before freezing.
         */
        private RoadFunctionSignFailure outcome = RoadFunctionSignFailure.EMPTY_INTENTS;

        private MutableReceipt(int submittedIntents, String graphRoot, String engineeringRoot,
                               String functionPlanRoot, String limitsRoot) {
            this.submittedIntents = Math.max(0, submittedIntents);
            this.graphRoot = graphRoot;
            this.engineeringRoot = engineeringRoot;
            this.functionPlanRoot = functionPlanRoot;
            this.limitsRoot = limitsRoot;
        }

        private RoadFunctionSignReceipt freeze() {
            return new RoadFunctionSignReceipt(1, submittedIntents,
                    examinedIntents, issuedBindings, submittedTargets, examinedTargets, graphEdgesExamined,
                    engineeringRoutesExamined, workUnits, outcome, graphRoot, engineeringRoot,
                    functionPlanRoot, limitsRoot);
        }
    }
}

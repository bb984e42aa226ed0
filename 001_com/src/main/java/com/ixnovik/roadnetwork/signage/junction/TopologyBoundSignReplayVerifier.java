/*
 * Rebuilds every check behind a persisted sign plan, and turns any failed check into a rejected
 * result rather than an exception. verify first bounds the plan's declared sizes and work against
 * the replay limits, then confirms the artifact roots agree. It then indexes named destinations by
 * node id and walks each sign and each of its targets. For each target it follows the stored path
 * arc by arc from the junction. Every check reports through abort, which throws ReplayAbort; the
 * outer catch blocks turn that, arithmetic overflow or any other runtime failure into a rejected
 * result. One MutableReceipt gathers counters and work units for the whole call and is frozen into
 * the receipt of the result, whether it succeeds or fails.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingNode;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeredRoadNetwork;
import com.ixnovik.roadnetwork.routing.RoadFunctionPlan;
import com.ixnovik.roadnetwork.signage.NamedDestination;
import com.ixnovik.roadnetwork.signage.TurnArrow;
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBinding;
import com.ixnovik.roadnetwork.signage.junction.function.JunctionRoadFunctionSignBindingSet;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/**
 * Replays a persisted topology-bound sign plan against the supplied artifacts.
 * It checks every persisted root, rechecks bindings, destination names,
 * topology nodes, exact paths and turn arrows, and issues a verified replay
 * only when all of them match.
 */
public final class TopologyBoundSignReplayVerifier {
    /**
     * Work-unit costs used by expectedWork for the up-front estimate and charged piecemeal during
     * replay; a path arc's four units are charged as one unit per declared arc before the walk
     * plus three per walked arc id.
     */
    private static final long BASE_WORK = 16;
    private static final long NAME_WORK = 2;
    private static final long SIGN_WORK = 8;
    private static final long TARGET_WORK = 8;
    private static final long PATH_ARC_WORK = 4;
    /**
     * The one issue token handed to VerifiedTopologyBoundSignReplay.issue; its private constructor
     * means only this class can create one.
     */
    private static final ReplayIssueProof REPLAY_ISSUE_PROOF = new ReplayIssueProof();

    /**
     * Marker capability: holding an instance is what lets a caller issue a verified replay, so the
     * replay cannot be minted outside this verifier.
     */
    static final class ReplayIssueProof implements VerifiedTopologyBoundSignReplay.IssueProof {
        private ReplayIssueProof() {
            // Package-local issuance capability.
        }
    }

    /**
     * Same replay with TopologyBoundSignReplayLimits.defaults() as the ceilings.
     */
    public TopologyBoundSignReplayResult verify(TopologyBoundSignPlan plan, SparseRoadGraph graph,
            EngineeredRoadNetwork engineering, VerifiedRouteAlignment alignment, JunctionRoutingTopology topology,
            RoadFunctionPlan functionPlan, JunctionRoadFunctionSignBindingSet bindingSet,
            JunctionSignPlanningLimits planningLimits) {
        return verify(plan, graph, engineering, alignment, topology, functionPlan, bindingSet, planningLimits,
                TopologyBoundSignReplayLimits.defaults());
    }

    /**
     * Null arguments throw before the try block; after that every failure, including a throwing
     * artifact accessor, comes back as a rejected result with a receipt of how far the replay got.
     */
    public TopologyBoundSignReplayResult verify(TopologyBoundSignPlan plan, SparseRoadGraph graph,
            EngineeredRoadNetwork engineering, VerifiedRouteAlignment alignment, JunctionRoutingTopology topology,
            RoadFunctionPlan functionPlan, JunctionRoadFunctionSignBindingSet bindingSet,
            JunctionSignPlanningLimits planningLimits, TopologyBoundSignReplayLimits limits) {
        Objects.requireNonNull(plan, "plan");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(topology, "topology");
        Objects.requireNonNull(functionPlan, "functionPlan");
        Objects.requireNonNull(bindingSet, "bindingSet");
        Objects.requireNonNull(planningLimits, "planningLimits");
        Objects.requireNonNull(limits, "limits");
        int submittedNames = plan.namedDestinations().size();
        int submittedSigns = plan.signs().size();
        int submittedTargets = plan.targetCount();
        // The path-arc total is the plan's own figure from its receipt; it feeds only the up-front
        // ceiling check and the receipt, while each arc actually walked is charged on its own.
        long submittedPathArcs = plan.receipt().pathArcs();
        // Counters live here for the whole call so that a rejection receipt still shows the names,
        // signs, targets and lookups examined before the failure.
        MutableReceipt mutable = new MutableReceipt(submittedNames, submittedSigns, submittedTargets,
                submittedPathArcs, plan.rootSha256(), limits.rootSha256());
        try {
            // Rejects an oversized plan before any lookup. For example, 2 names, 1 sign, 3 targets
            // and 10 path arcs estimate 16 + 4 + 8 + 24 + 40 = 92 units. If the estimate itself
            // overflows, the ArithmeticException ends as COUNTER_OVERFLOW.
            if (submittedNames > limits.maxNamedDestinations() || submittedSigns > limits.maxSigns()
                    || submittedTargets > limits.maxTotalTargets()
                    || submittedPathArcs > limits.maxTotalPathArcs()
                    || expectedWork(submittedNames, submittedSigns, submittedTargets, submittedPathArcs)
                    > limits.maxWorkUnits()) {
                abort(TopologyBoundSignReplayFailure.REPLAY_BUDGET_EXCEEDED,
                        "persisted sign-plan aggregate exceeds replay ceilings");
            }
            mutable.charge(BASE_WORK, limits);
            // Root agreement is checked before any per-sign work, so every later lookup runs
            // against artifacts known to belong to this plan.
            if (!matchesArtifactChain(plan, graph, engineering, alignment, topology, functionPlan, bindingSet,
                    planningLimits)) {
                abort(TopologyBoundSignReplayFailure.PLAN_BINDING_MISMATCH,
                        "persisted sign plan and supplied artifact roots differ");
            }

            // The two maps are filled together and hold the same keys, so a node id is either in
            // both or in neither.
            Map<String, NamedDestination> namesByNodeId = new HashMap<>(submittedNames);
            Map<String, RoadNode> graphNodesById = new HashMap<>(submittedNames);
            for (NamedDestination name : plan.namedDestinations()) {
                mutable.examinedNames++;
                mutable.graphNodeLookups++;
                mutable.charge(NAME_WORK, limits);
                RoadNode node = graph.node(name.nodeId());
                if (node == null) {
                    abort(TopologyBoundSignReplayFailure.NAMED_DESTINATION_NODE_MISSING, name.nodeId());
                }
                // A repeated node id makes put return the earlier entry and is rejected as a name
                // mismatch; the short-circuit skips the second put, but the abort ends the replay
                // anyway.
                if (namesByNodeId.put(name.nodeId(), name) != null || graphNodesById.put(name.nodeId(), node) != null) {
                    abort(TopologyBoundSignReplayFailure.DESTINATION_NAME_MISMATCH, name.nodeId());
                }
            }

            for (TopologyBoundPlannedSign plannedSign : plan.signs()) {
                mutable.examinedSigns++;
                mutable.charge(SIGN_WORK, limits);
                if (plannedSign.targets().size() > limits.maxTargetsPerSign()) {
                    abort(TopologyBoundSignReplayFailure.REPLAY_BUDGET_EXCEEDED, plannedSign.siteId());
                }
                // The binding is looked up by the sign's site id, and matchesBinding then requires
                // every recorded field to agree with it.
                JunctionRoadFunctionSignBinding binding = bindingSet.bindingAtSite(plannedSign.siteId()).orElse(null);
                if (binding == null || !matchesBinding(plannedSign, binding)) {
                    abort(TopologyBoundSignReplayFailure.SIGN_BINDING_MISMATCH, plannedSign.siteId());
                }
                mutable.topologyNodeLookups++;
                JunctionRoutingNode junction = topology.node(plannedSign.junctionRoutingNodeId()).orElse(null);
                if (junction == null) {
                    abort(TopologyBoundSignReplayFailure.JUNCTION_NODE_MISSING,
                            plannedSign.junctionRoutingNodeId());
                }
                // Code after an abort relies on abort always throwing; for example, junction is
                // known to be non-null here.
                if (!junction.isJunctionCenter()
                        || !junction.position().dimension().equals(plannedSign.dimension())) {
                    abort(TopologyBoundSignReplayFailure.JUNCTION_NODE_INVALID, junction.id());
                }
                mutable.topologyArcLookups++;
                JunctionRoutingArc approach = topology.arc(plannedSign.approachArcId()).orElse(null);
                if (approach == null) {
                    abort(TopologyBoundSignReplayFailure.APPROACH_ARC_MISSING, plannedSign.approachArcId());
                }
                // incident uses exclusive-or, so an approach arc that starts and ends at the
                // junction is treated as not incident.
                if (!incident(approach, junction.id())) {
                    abort(TopologyBoundSignReplayFailure.APPROACH_ARC_NOT_INCIDENT, approach.id());
                }
                // Besides matching the binding, the sign's route, dimension and effective class
                // must also match the live approach arc.
                if (!approach.routeId().equals(plannedSign.routeId())
                        || !approach.dimension().equals(plannedSign.dimension())
                        || approach.effectiveRoadClass() != plannedSign.effectiveRoadClass()) {
                    abort(TopologyBoundSignReplayFailure.SIGN_BINDING_MISMATCH, plannedSign.siteId());
                }
                // Computed once per sign and shared by every target's turn-arrow check below.
                RoadPosition approachStation = adjacentStation(
                        alignment, approach, junction, true, mutable, limits);

                for (JunctionSignTarget target : plannedSign.targets()) {
                    mutable.examinedTargets++;
                    mutable.charge(TARGET_WORK, limits);
                    if (target.pathArcCount() > limits.maxPathArcsPerTarget()) {
                        abort(TopologyBoundSignReplayFailure.REPLAY_BUDGET_EXCEEDED, target.destinationNodeId());
                    }
                    // A target whose destination has no named entry gets null here, and
                    // matchesName rejects it.
                    NamedDestination name = namesByNodeId.get(target.destinationNodeId());
                    if (!matchesName(target, plannedSign.variant(), name)) {
                        abort(TopologyBoundSignReplayFailure.DESTINATION_NAME_MISMATCH, target.destinationNodeId());
                    }
                    RoadNode destination = graphNodesById.get(target.destinationNodeId());
                    if (destination == null) {
                        abort(TopologyBoundSignReplayFailure.DESTINATION_NODE_MISSING,
                                target.destinationNodeId());
                    }
                    // A sign cannot point at its own junction, and its destinations must lie in
                    // the sign's dimension.
                    if (destination.id().equals(junction.id())
                            || !destination.dimension().equals(plannedSign.dimension())) {
                        abort(TopologyBoundSignReplayFailure.DESTINATION_DIMENSION_MISMATCH, destination.id());
                    }
                    mutable.topologyNodeLookups++;
                    JunctionRoutingNode destinationNode = topology.node(destination.id()).orElse(null);
                    // The destination must appear in the topology as an original graph node that
                    // maps back to the same graph id at the same position.
                    if (destinationNode == null || !destinationNode.isOriginalGraphNode()
                            || destinationNode.originalNodeId()
                            .filter(destination.id()::equals).isEmpty()
                            || !destinationNode.position().equals(destination.position())) {
                        abort(TopologyBoundSignReplayFailure.DESTINATION_TOPOLOGY_NODE_MISMATCH,
                                destination.id());
                    }
                    // Charging the declared arc count before the walk lets an inflated count hit
                    // the work ceiling before any arc lookup.
                    mutable.charge(target.pathArcCount(), limits);
                    // Binds the stored path to the graph, topology and binding-set roots and to
                    // this sign's site id.
                    if (!target.matchesPathRoot(plan.graphRootSha256(),
                            plan.junctionRoutingTopologyRootSha256(),
                            plan.roadFunctionSignBindingSetRootSha256(), plannedSign.siteId())) {
                        abort(TopologyBoundSignReplayFailure.PATH_ROOT_MISMATCH,
                                target.destinationNodeId());
                    }

                    // The walk starts at the junction, and visited already holds it, so a path
                    // that returns to the junction counts as a cycle.
                    String current = junction.id();
                    Set<String> visited = new HashSet<>();
                    visited.add(current);
                    JunctionRoutingArc firstArc = null;
                    long distanceBlocks = 0L;
                    for (String pathArcId : target.pathArcIds()) {
                        mutable.examinedPathArcs++;
                        mutable.topologyArcLookups++;
                        // One unit per path arc was already charged above via pathArcCount.
                        mutable.charge(3L, limits);
                        JunctionRoutingArc arc = topology.arc(pathArcId).orElse(null);
                        if (arc == null) {
                            abort(TopologyBoundSignReplayFailure.PATH_ARC_MISSING, pathArcId);
                        }
                        if (!arc.dimension().equals(plannedSign.dimension())) {
                            abort(TopologyBoundSignReplayFailure.PATH_DIMENSION_MISMATCH, pathArcId);
                        }
                        // Each arc must touch the node reached so far; otherNode then steps to its
                        // far end.
                        if (!incident(arc, current)) {
                            abort(TopologyBoundSignReplayFailure.PATH_ARC_NOT_INCIDENT, pathArcId);
                        }
                        String next = arc.otherNode(current);
                        // Any revisit fails, for example junction to B to junction, or B to C to
                        // B.
                        if (!visited.add(next)) {
                            abort(TopologyBoundSignReplayFailure.PATH_CYCLE, pathArcId);
                        }
                        if (firstArc == null) {
                            firstArc = arc;
                        }
                        // addExact turns a distance overflow into ArithmeticException, which the
                        // outer catch reports as COUNTER_OVERFLOW.
                        distanceBlocks = Math.addExact(distanceBlocks, arc.lengthBlocks());
                        current = next;
                    }
                    // An empty path leaves current at the junction id, which was already required
                    // to differ from the destination, so an empty path fails here.
                    if (!current.equals(destination.id())) {
                        abort(TopologyBoundSignReplayFailure.PATH_DESTINATION_MISMATCH,
                                target.destinationNodeId());
                    }
                    if (distanceBlocks != target.distanceBlocks()) {
                        abort(TopologyBoundSignReplayFailure.PATH_DISTANCE_MISMATCH,
                                target.destinationNodeId());
                    }
                    // The arc the sign points down must be the first arc of the stored path.
                    if (firstArc == null || !firstArc.id().equals(target.nextArcId())) {
                        abort(TopologyBoundSignReplayFailure.PATH_ARC_MISSING, target.nextArcId());
                    }
                    // Passing false selects the station leaving the junction along the first arc;
                    // with the approach station, this fixes the arrow's geometry.
                    RoadPosition nextStation = adjacentStation(
                            alignment, firstArc, junction, false, mutable, limits);
                    TurnArrow expected = JunctionSignGeometry.arrow(
                            approachStation, junction.position(), nextStation);
                    // A null arrow means the geometry gave no arrow, which is rejected the same
                    // way as a wrong one.
                    if (expected == null || expected != target.arrow()) {
                        abort(TopologyBoundSignReplayFailure.TURN_ARROW_MISMATCH,
                                target.destinationNodeId());
                    }
                }
            }
            // Set before freezing, so the success receipt agrees with the NONE failure the result
            // requires.
            mutable.outcome = TopologyBoundSignReplayFailure.NONE;
            TopologyBoundSignReplayReceipt receipt = mutable.freeze();
            // If issuing throws, reject resets the outcome and freezes again, so the returned
            // receipt records the rejection, not NONE.
            try {
                VerifiedTopologyBoundSignReplay proof = VerifiedTopologyBoundSignReplay
                        .issue(REPLAY_ISSUE_PROOF, plan, limits, receipt);
                return new TopologyBoundSignReplayResult(
                        Optional.of(proof), TopologyBoundSignReplayFailure.NONE, "", receipt);
            } catch (RuntimeException issueFailure) {
                return reject(TopologyBoundSignReplayFailure.VERIFIED_REPLAY_REJECTED,
                        safeDetail(issueFailure), mutable);
            }
        } catch (ReplayAbort abort) {
            // The checks raise ReplayAbort, which carries its own failure code; this handler must
            // come before the general RuntimeException one.
            return reject(abort.failure, abort.getMessage(), mutable);
        } catch (ArithmeticException overflow) {
            // Raised by charge, expectedWork or the distance sum when a long value overflows.
            return reject(TopologyBoundSignReplayFailure.COUNTER_OVERFLOW,
                    "sign replay counter or distance overflowed", mutable);
        } catch (RuntimeException failure) {
            // Catches any other runtime failure from the supplied artifacts; safeDetail keeps the
            // detail non-null.
            return reject(TopologyBoundSignReplayFailure.VERIFIED_REPLAY_REJECTED, safeDetail(failure), mutable);
        }
    }

    /**
     * Worst-case work for a plan of the given size, using the same unit costs as the incremental
     * charges; every step is exact, so overflow throws rather than wraps.
     */
    static long expectedWork(int names, int signs, int targets, long pathArcs) {
        return Math.addExact(
                Math.addExact(Math.addExact(Math.addExact(BASE_WORK,
                                Math.multiplyExact(names, NAME_WORK)),
                        Math.multiplyExact(signs, SIGN_WORK)),
                        Math.multiplyExact(targets, TARGET_WORK)),
                Math.multiplyExact(pathArcs, PATH_ARC_WORK));
    }

    /**
     * Checks two things: that the plan's recorded roots equal those of the supplied artifacts, and
     * that each artifact's own upstream roots (engineering's graph, alignment's graph and
     * engineering, topology's graph, engineering and alignment, the function plan's binding, and
     * the binding set's roots and revision) all agree. Both the plan and the function plan must be
     * format version 2.
     */
    private static boolean matchesArtifactChain(TopologyBoundSignPlan plan, SparseRoadGraph graph,
            EngineeredRoadNetwork engineering, VerifiedRouteAlignment alignment,
            JunctionRoutingTopology topology, RoadFunctionPlan functionPlan,
            JunctionRoadFunctionSignBindingSet bindingSet, JunctionSignPlanningLimits planningLimits) {
        // Each root is read once and reused in every comparison below.
        String graphRoot = graph.deterministicDigest();
        String engineeringRoot = engineering.engineeringRoot();
        String alignmentRoot = alignment.rootSha256();
        String topologyRoot = topology.rootSha256();
        return plan.formatVersion() == 2
                && plan.routeRevision() == functionPlan.routeRevision()
                && plan.graphRootSha256().equals(graphRoot)
                && plan.engineeringRootSha256().equals(engineeringRoot)
                && plan.alignmentRootSha256().equals(alignmentRoot)
                && plan.junctionRoutingTopologyRootSha256().equals(topologyRoot)
                && plan.roadFunctionPlanRootSha256().equals(functionPlan.rootSha256())
                && plan.roadFunctionSignBindingSetRootSha256().equals(bindingSet.rootSha256())
                && plan.limitsRootSha256().equals(planningLimits.rootSha256())
                && engineering.graph().deterministicDigest().equals(graphRoot)
                && alignment.graphRootSha256().equals(graphRoot)
                && alignment.engineeringRootSha256().equals(engineeringRoot)
                && topology.graphRootSha256().equals(graphRoot)
                && topology.engineeringRootSha256().equals(engineeringRoot)
                && topology.alignmentRootSha256().equals(alignmentRoot)
                && functionPlan.formatVersion() == 2
                && functionPlan.matchesBinding(graphRoot, engineeringRoot, topologyRoot,
                functionPlan.routeRevision())
                && bindingSet.routeRevision() == plan.routeRevision()
                && bindingSet.graphRootSha256().equals(graphRoot)
                && bindingSet.engineeringRootSha256().equals(engineeringRoot)
                && bindingSet.alignmentRootSha256().equals(alignmentRoot)
                && bindingSet.junctionRoutingTopologyRootSha256().equals(topologyRoot)
                && bindingSet.roadFunctionPlanRootSha256().equals(functionPlan.rootSha256());
    }

    /**
     * Every recorded field of the planned sign must equal the binding's; the enum-valued fields
     * are compared by identity.
     */
    private static boolean matchesBinding(TopologyBoundPlannedSign sign,
            JunctionRoadFunctionSignBinding binding) {
        return sign.roadFunctionSignBindingRootSha256().equals(binding.rootSha256())
                && sign.junctionRoutingNodeId().equals(binding.junctionRoutingNodeId())
                && sign.approachArcId().equals(binding.approachArcId())
                && sign.routeId().equals(binding.routeId())
                && sign.function() == binding.function()
                && sign.direction() == binding.direction()
                && sign.requestedRoadClass() == binding.requestedRoadClass()
                && sign.effectiveRoadClass() == binding.effectiveRoadClass()
                && sign.mount() == binding.mount()
                && sign.purpose() == binding.purpose()
                && sign.variant() == binding.variant();
    }

    /**
     * The display name must always match; the biome name must match only for DESTINATION_BIOME and
     * must be empty for every other variant.
     */
    private static boolean matchesName(JunctionSignTarget target, DirectionalSignVariant variant,
            NamedDestination name) {
        if (name == null || !target.destinationDisplayName().equals(name.destinationDisplayName())) {
            return false;
        }
        return variant == DirectionalSignVariant.DESTINATION_BIOME
                ? target.biomeDisplayName().equals(name.biomeDisplayName())
                : target.biomeDisplayName().isEmpty();
    }

    /**
     * True only when exactly one endpoint is the node; an arc that starts and ends there returns
     * false.
     */
    private static boolean incident(JunctionRoutingArc arc, String nodeId) {
        return arc.startNodeId().equals(nodeId) ^ arc.endNodeId().equals(nodeId);
    }

    /**
     * Finds the alignment station next to the junction along the arc: on the approach side when
     * approach is true, or on the departing side otherwise. It then requires that station to exist
     * on the arc's route and to share the junction's dimension.
     */
    private static RoadPosition adjacentStation(VerifiedRouteAlignment alignment, JunctionRoutingArc arc,
            JunctionRoutingNode junction, boolean approach, MutableReceipt mutable,
            TopologyBoundSignReplayLimits limits) {
        int ordinal;
        try {
            ordinal = JunctionSignGeometry.adjacentStationOrdinal(arc, junction.id(), approach);
        } catch (IllegalArgumentException invalidOrientation) {
            abort(approach ? TopologyBoundSignReplayFailure.APPROACH_ARC_NOT_INCIDENT
                    : TopologyBoundSignReplayFailure.PATH_ARC_NOT_INCIDENT, arc.id());
            // Never reached, since abort always throws; the throw lets the compiler see that
            // ordinal is always assigned.
            throw invalidOrientation;
        }
        mutable.alignmentStationLookups++;
        RoadPosition position = alignment.station(arc.routeId(), ordinal)
                .map(VerifiedRouteAlignment.AlignedStation::position)
                .orElse(null);
        if (position == null || !position.dimension().equals(junction.position().dimension())) {
            abort(TopologyBoundSignReplayFailure.ALIGNMENT_STATION_MISSING,
                    arc.routeId() + ":" + ordinal);
        }
        return position;
    }

    /**
     * Records the failure as the outcome before freezing, so the receipt and the result report the
     * same failure.
     */
    private static TopologyBoundSignReplayResult reject(TopologyBoundSignReplayFailure failure, String detail,
            MutableReceipt mutable) {
        mutable.outcome = failure;
        TopologyBoundSignReplayReceipt receipt = mutable.freeze();
        return new TopologyBoundSignReplayResult(Optional.empty(), failure, detail, receipt);
    }

    /**
     * Always throws; every check that calls it relies on execution never going past it.
     */
    private static void abort(TopologyBoundSignReplayFailure failure, String detail) {
        throw new ReplayAbort(failure, detail);
    }

    /**
     * Falls back to the exception's simple class name, because the result needs a non-null detail
     * and the message may be null or blank.
     */
    private static String safeDetail(RuntimeException exception) {
        String message = exception.getMessage();
        return message != null && !message.isBlank() ? message : exception.getClass().getSimpleName();
    }

    /**
     * Unwinds from any depth of the replay with the failure code and detail the outer catch needs.
     */
    private static final class ReplayAbort extends RuntimeException {
        private final TopologyBoundSignReplayFailure failure;

        private ReplayAbort(TopologyBoundSignReplayFailure failure, String detail) {
            super(detail);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Collects counters and work units for one verify call; freeze can run more than once, as when
     * issuing fails after a successful replay.
     */
    private static final class MutableReceipt {
        private final int submittedNames;
        private final int submittedSigns;
        private final int submittedTargets;
        private final long submittedPathArcs;
        private final String planRootSha256;
        private final String limitsRootSha256;
        private int examinedNames;
        private int examinedSigns;
        private int examinedTargets;
        private long examinedPathArcs;
        private long graphNodeLookups;
        private long topologyNodeLookups;
        private long topologyArcLookups;
        private long alignmentStationLookups;
        private long workUnits;
        /**
         * Stays as a rejection until verify sets NONE, and reject overwrites it with the actual
         * failure.
         */
        private TopologyBoundSignReplayFailure outcome =
                TopologyBoundSignReplayFailure.VERIFIED_REPLAY_REJECTED;

        private MutableReceipt(int submittedNames, int submittedSigns, int submittedTargets,
                long submittedPathArcs, String planRootSha256, String limitsRootSha256) {
            this.submittedNames = submittedNames;
            this.submittedSigns = submittedSigns;
            this.submittedTargets = submittedTargets;
            this.submittedPathArcs = submittedPathArcs;
            this.planRootSha256 = planRootSha256;
            this.limitsRootSha256 = limitsRootSha256;
        }

        /**
         * Exceeding the ceiling is rejected, but reaching it exactly is allowed: with a ceiling of
         * 100 and 95 units used, a charge of 5 passes while a charge of 8 gives 103 and aborts.
         */
        private void charge(long workUnits, TopologyBoundSignReplayLimits limits) {
            this.workUnits = Math.addExact(this.workUnits, workUnits);
            if (this.workUnits > limits.maxWorkUnits()) {
                abort(TopologyBoundSignReplayFailure.REPLAY_BUDGET_EXCEEDED,
                        "sign replay work ceiling exceeded");
            }
        }

        /**
         * Snapshots the current counters and outcome; later increments do not change a receipt
         * already produced.
         */
        private TopologyBoundSignReplayReceipt freeze() {
            return new TopologyBoundSignReplayReceipt(1, submittedNames, examinedNames,
                    submittedSigns, examinedSigns, submittedTargets, examinedTargets,
                    submittedPathArcs, examinedPathArcs, graphNodeLookups, topologyNodeLookups,
                    topologyArcLookups, alignmentStationLookups, workUnits, outcome,
                    planRootSha256, limitsRootSha256);
        }
    }
}

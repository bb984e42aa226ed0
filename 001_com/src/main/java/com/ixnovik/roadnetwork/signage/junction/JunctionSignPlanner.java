/*
 * Builds a plan of junction direction signs from a chain of road-network artifacts that must all
 * carry matching root digests. The destination names are captured first into a sorted index. Then
 * each sign binding is checked against the routing topology. For each binding, a shortest-path
 * search runs from the junction to all of its destinations, and alignment stations on either side
 * of the junction turn each path's first arc into a turn arrow. A single MutableReceipt counts
 * every lookup, queue operation and work unit and charges them against JunctionSignPlanningLimits.
 * Any violation is thrown as a PlanningAbort and converted into a rejected result that still
 * carries the frozen receipt.
 */
package com.ixnovik.roadnetwork.signage.junction;

import com.ixnovik.roadnetwork.alignment.VerifiedRouteAlignment;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingNode;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingRoute;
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
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.PriorityQueue;
import java.util.Set;

/**
 * Holds no instance state: the only field is the static proof token, and every helper below is
 * static.
 */
public final class JunctionSignPlanner {
    /**
     * One shared token, handed to TopologyBoundSignPlan.issue each time a plan is issued.
     */
    private static final PlanIssueProof PLAN_ISSUE_PROOF = new PlanIssueProof();

    /**
     * Marker passed to TopologyBoundSignPlan.issue. Because the constructor is private, only code
     * inside JunctionSignPlanner can create an instance.
     */
    static final class PlanIssueProof implements TopologyBoundSignPlan.IssueProof {
        private PlanIssueProof() {
        }
    }

    /**
     * Same as the full overload, with JunctionSignPlanningLimits.defaults() as the limits.
     */
    public JunctionSignPlanningResult plan(
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionRoutingTopology routingTopology,
            RoadFunctionPlan functionPlan,
            JunctionRoadFunctionSignBindingSet bindingSet,
            Collection<NamedDestination> namedDestinations
    ) {
        return plan(
                graph,
                engineering,
                alignment,
                routingTopology,
                functionPlan,
                bindingSet,
                namedDestinations,
                JunctionSignPlanningLimits.defaults()
        );
    }

    /**
     * On success, returns a present plan, failure NONE and an empty detail. Any other outcome
     * returns an empty plan, a failure code and a detail string. A receipt is attached in both
     * cases.
     */
    public JunctionSignPlanningResult plan(
            SparseRoadGraph graph,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionRoutingTopology routingTopology,
            RoadFunctionPlan functionPlan,
            JunctionRoadFunctionSignBindingSet bindingSet,
            Collection<NamedDestination> namedDestinations,
            JunctionSignPlanningLimits limits
    ) {
        // These null checks run before any receipt exists, so they throw NullPointerException to
        // the caller instead of producing a rejected result.
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(engineering, "engineering");
        Objects.requireNonNull(alignment, "alignment");
        Objects.requireNonNull(routingTopology, "topology");
        Objects.requireNonNull(functionPlan, "functionPlan");
        Objects.requireNonNull(bindingSet, "bindingSet");
        Objects.requireNonNull(namedDestinations, "namedDestinations");
        Objects.requireNonNull(limits, "limits");
        // Each root is computed once, then reused for the cross-checks, stamped into the receipt
        // and mixed into every target's path root.
        String graphRoot = graph.deterministicDigest();
        String engineeringRoot = engineering.engineeringRoot();
        String alignmentRoot = alignment.rootSha256();
        String topologyRoot = routingTopology.rootSha256();
        String functionPlanRoot = functionPlan.rootSha256();
        String bindingSetRoot = bindingSet.rootSha256();
        // Name capture reports its failures through the returned NameCapture rather than by
        // throwing, so the receipt can still record a name-set root when names are rejected.
        NameCapture names = captureNames(namedDestinations, limits);
        int submittedSites = bindingSet.bindings().size();
        // The total target count comes from the binding set's own receipt, not from counting the
        // bindings. Per-site counts are checked separately inside the loop.
        int submittedTargets = bindingSet.receipt().submittedTargets();
        // The receipt is built before any validation runs, so every rejection below carries the
        // input roots and whatever counters were reached.
        MutableReceipt mutableReceipt = new MutableReceipt(
                functionPlan.routeRevision(),
                submittedSites,
                names.declaredCount(),
                submittedTargets,
                routingTopology.nodeCount(),
                routingTopology.arcCount(),
                routingTopology.routeCount(),
                graphRoot,
                engineeringRoot,
                alignmentRoot,
                topologyRoot,
                functionPlanRoot,
                bindingSetRoot,
                names.rootSha256(),
                limits.rootSha256()
        );
        // Seeds workUnits with the name-capture cost. captureNames has already checked that this
        // cost plus 24 fits maxWorkUnits, so the fixed 24-unit charge below cannot be the first
        // one to exceed the budget.
        mutableReceipt.workUnits = names.workUnits();
        mutableReceipt.namesIndexed = names.names().size();
        // A name failure returns before any site is examined, so only the name counters are
        // non-zero in that receipt.
        if (names.failure() != JunctionSignPlanningFailure.NONE) {
            return reject(names.failure(), names.detail(), mutableReceipt);
        }
        try {
            // Fixed overhead charged before per-site work.
            mutableReceipt.charge(24L, limits);
            // Cheap count checks run before the root comparisons and before any per-site lookups.
            // Their order decides which failure is reported when several limits are exceeded at
            // once.
            checkTopLevelBounds(submittedSites, submittedTargets, routingTopology, limits);
            validateRoots(
                    graphRoot,
                    engineeringRoot,
                    alignmentRoot,
                    topologyRoot,
                    engineering,
                    alignment,
                    routingTopology,
                    functionPlan,
                    bindingSet
            );

            // Captured destination names, indexed by node id.
            Map<String, NamedDestination> namesByNode = names.index();
            // Detects a repeated site id across bindings. HashSet.add returns false on the second
            // occurrence.
            Set<String> seenSites = new HashSet<>();
            List<TopologyBoundPlannedSign> signs = new ArrayList<>(submittedSites);
            // Summed with Math.addExact, so an int overflow surfaces as ArithmeticException and is
            // reported as COUNTER_OVERFLOW.
            int renderedTargets = 0;
            // Sites are processed, and signs issued, in the order the binding set returns them.
            // The first failing site stops the whole plan.
            for (JunctionRoadFunctionSignBinding binding : bindingSet.bindings()) {
                // Incremented before the checks, so a rejected receipt counts the failing site
                // among the examined ones.
                mutableReceipt.examinedSites++;
                mutableReceipt.charge(1L, limits);
                if (!seenSites.add(binding.siteId())) {
                    abort(JunctionSignPlanningFailure.DUPLICATE_SITE_ID, binding.siteId());
                }
                // The per-site target limit is checked before validation and lookups, so an
                // oversized site costs only the one unit just charged.
                if (binding.destinationNodeIds().size() > limits.maxTargetsPerSite()) {
                    abort(JunctionSignPlanningFailure.TARGET_BUDGET_EXCEEDED, binding.siteId());
                }
                // Costs 8 work units and aborts unless the binding matches the set's roots and is
                // the set's own entry for this site id.
                validateBinding(binding, bindingSet, mutableReceipt, limits);
                JunctionRoutingNode junction = lookupNode(
                        routingTopology,
                        binding.junctionRoutingNodeId(),
                        mutableReceipt,
                        limits
                );
                // A topology node that exists but is not a junction centre is reported the same
                // way as a missing node.
                if (!junction.isJunctionCenter()) {
                    abort(JunctionSignPlanningFailure.ROUTING_NODE_MISSING, binding.junctionRoutingNodeId());
                }
                JunctionRoutingArc approach = lookupArc(
                        routingTopology,
                        binding.approachArcId(),
                        mutableReceipt,
                        limits
                );
                // Exactly one end of the approach arc must be the junction. If both ends are the
                // junction, or neither is, the two comparisons are equal and the arc is rejected.
                if (approach.startNodeId().equals(junction.id())
                        == approach.endNodeId().equals(junction.id())) {
                    abort(JunctionSignPlanningFailure.ROUTING_ARC_NOT_INCIDENT, binding.approachArcId());
                }
                JunctionRoutingRoute route = lookupRoute(
                        routingTopology,
                        binding.routeId(),
                        mutableReceipt,
                        limits
                );
                // The approach arc, the binding and the looked-up route must all name the same
                // route, share both road classes, and lie in the junction's dimension.
                if (!approach.routeId().equals(route.routeId())
                        || !binding.routeId().equals(route.routeId())
                        || binding.requestedRoadClass() != route.requestedRoadClass()
                        || binding.effectiveRoadClass() != route.effectiveRoadClass()
                        || !junction.position().dimension().equals(route.dimension())) {
                    abort(JunctionSignPlanningFailure.ROUTING_ROUTE_BINDING_MISMATCH, binding.siteId());
                }
                // Position of the station on the approach arc next to the junction; true selects
                // the approaching side. This is the first of the three points used for the arrow.
                RoadPosition entering = adjacentStation(
                        alignment,
                        approach,
                        junction,
                        true,
                        mutableReceipt,
                        limits
                );
                // Collects the ids to route to. A repeated id in the binding is routed once, but
                // the second loop below walks the list, so it still yields one target per
                // occurrence.
                Set<String> destinationNodeIds = new HashSet<>();
                Map<String, NamedDestination> destinationsByNode = new HashMap<>();
                for (String destinationNodeId : binding.destinationNodeIds()) {
                    // Each destination costs 2 work units, plus 1 more for the topology node
                    // lookup below.
                    mutableReceipt.examinedTargets++;
                    mutableReceipt.nameLookups += 1L;
                    mutableReceipt.graphNodeLookups += 1L;
                    mutableReceipt.charge(2L, limits);
                    // Every destination must have a captured name; the index holds only names from
                    // the sorted capture.
                    NamedDestination named = namesByNode.get(destinationNodeId);
                    if (named == null) {
                        abort(JunctionSignPlanningFailure.MISSING_DESTINATION_NAME, destinationNodeId);
                    }
                    // A null result from the graph means the id is not a node of the sparse graph.
                    RoadNode graphDestination = graph.node(destinationNodeId);
                    if (graphDestination == null) {
                        abort(JunctionSignPlanningFailure.UNKNOWN_DESTINATION_NODE, destinationNodeId);
                    }
                    // A sign cannot point at the junction it stands on. This check also keeps
                    // every routed path from being empty.
                    if (destinationNodeId.equals(junction.id())) {
                        abort(JunctionSignPlanningFailure.DESTINATION_AT_SITE, destinationNodeId);
                    }
                    if (!graphDestination.dimension()
                            .equals(junction.position().dimension())) {
                        abort(JunctionSignPlanningFailure.DESTINATION_DIMENSION_MISMATCH, destinationNodeId);
                    }
                    // The destination must also appear in the routing topology under the same id.
                    JunctionRoutingNode originalNode = lookupNode(
                            routingTopology,
                            destinationNodeId,
                            mutableReceipt,
                            limits
                    );
                    // The topology node must be an original graph node. Its originalNodeId must be
                    // present and equal to the destination id; an empty Optional or a different id
                    // fails the filter. Its position must also equal the graph node's position.
                    if (!originalNode.isOriginalGraphNode()
                            || originalNode.originalNodeId().filter(destinationNodeId::equals).isEmpty()
                            || !originalNode.position().equals(graphDestination.position())) {
                        abort(JunctionSignPlanningFailure.ROUTING_NODE_MISSING, destinationNodeId);
                    }
                    destinationNodeIds.add(destinationNodeId);
                    destinationsByNode.put(destinationNodeId, named);
                }
                // A single search per site covers all of the site's destinations at once, so the
                // queue and arc budgets are spent once per site rather than once per target.
                RoutingResult routing = route(
                        routingTopology,
                        junction.id(),
                        destinationNodeIds,
                        limits,
                        mutableReceipt
                );
                // Targets follow the binding's destination order, not the order of the search
                // results.
                List<JunctionSignTarget> targets =
                        new ArrayList<>(binding.destinationNodeIds().size());
                for (String destinationNodeId : binding.destinationNodeIds()) {
                    // Rebuilds the arc list from junction to destination by walking the
                    // predecessor links recorded by the search.
                    Path path = recoverPath(
                            routingTopology,
                            junction.id(),
                            destinationNodeId,
                            routing,
                            limits,
                            mutableReceipt
                    );
                    Long distance = routing.distanceFor(destinationNodeId);
                    // route() already aborts when a destination is unsettled, so this is a second
                    // guard. An empty path could only mean the destination is the junction itself,
                    // which was excluded above.
                    if (distance == null || path.arcIds().isEmpty()) {
                        abort(JunctionSignPlanningFailure.UNREACHABLE_DESTINATION, destinationNodeId);
                    }
                    // The first arc leaving the junction decides which way the sign points.
                    JunctionRoutingArc firstArc = lookupArc(
                            routingTopology,
                            path.arcIds().getFirst(),
                            mutableReceipt,
                            limits
                    );
                    // false selects the station just past the junction on the exit arc, which
                    // gives the third arrow point.
                    RoadPosition exiting = adjacentStation(
                            alignment,
                            firstArc,
                            junction,
                            false,
                            mutableReceipt,
                            limits
                    );
                    // The arrow is derived from three points: entering station, junction position
                    // and exiting station. A null arrow means the geometry defines no turn, and
                    // the whole site is rejected.
                    TurnArrow arrow = JunctionSignGeometry.arrow(
                            entering,
                            junction.position(),
                            exiting
                    );
                    if (arrow == null) {
                        abort(JunctionSignPlanningFailure.UNDEFINED_TURN, binding.siteId());
                    }
                    // Never null here, because every listed destination was checked against the
                    // name index and added to this map in the first loop.
                    NamedDestination named = destinationsByNode.get(destinationNodeId);
                    Optional<String> biomeDisplayName = Optional.empty();
                    // Only the DESTINATION_BIOME variant carries a biome name, and it requires
                    // one. The other variants leave it empty even when the name has a biome.
                    if (binding.variant() == DirectionalSignVariant.DESTINATION_BIOME) {
                        biomeDisplayName = named.biomeDisplayName();
                        if (biomeDisplayName.isEmpty()) {
                            abort(JunctionSignPlanningFailure.MISSING_DESTINATION_BIOME, destinationNodeId);
                        }
                    }
                    // The path root hashes the graph, topology and binding-set roots together with
                    // the site, destination, distance and arc ids, so each target is tied to this
                    // exact artifact chain.
                    String pathRoot = JunctionSignTarget.calculatePathRoot(
                            graphRoot,
                            topologyRoot,
                            bindingSetRoot,
                            binding.siteId(),
                            destinationNodeId,
                            distance,
                            path.arcIds()
                    );
                    targets.add(new JunctionSignTarget(
                            destinationNodeId,
                            named.destinationDisplayName(),
                            biomeDisplayName,
                            distance,
                            arrow,
                            firstArc.id(),
                            path.arcIds(),
                            pathRoot
                    ));
                }
                // Every sign is issued in the junction's dimension. route-dimension agreement was
                // already checked above.
                signs.add(TopologyBoundPlannedSign.issue(
                        junction.position().dimension(),
                        binding,
                        targets
                ));
                renderedTargets = Math.addExact(renderedTargets, targets.size());
            }
            // Sign and target counts are written only after every site has passed. On any earlier
            // abort, reject leaves them at zero.
            mutableReceipt.issuedSigns = signs.size();
            mutableReceipt.renderedTargets = renderedTargets;
            mutableReceipt.outcome = JunctionSignPlanningFailure.NONE;
            // The receipt is frozen with outcome NONE before issuing, because the plan itself
            // embeds this receipt.
            JunctionSignPlanningReceipt receipt = mutableReceipt.freeze();
            // TopologyBoundSignPlan.issue can still refuse the assembled plan. Its exception is
            // caught here and the outcome becomes GENERATED_PLAN_REJECTED.
            try {
                TopologyBoundSignPlan plan = TopologyBoundSignPlan.issue(
                        PLAN_ISSUE_PROOF,
                        bindingSet,
                        names.names(),
                        limits,
                        signs,
                        receipt
                );
                return new JunctionSignPlanningResult(
                        Optional.of(plan),
                        JunctionSignPlanningFailure.NONE,
                        "",
                        receipt
                );
            } catch (RuntimeException exception) {
                mutableReceipt.issuedSigns = 0;
                mutableReceipt.renderedTargets = 0;
                return reject(
                        JunctionSignPlanningFailure.GENERATED_PLAN_REJECTED,
                        safeDetail(exception),
                        mutableReceipt
                );
            }
        } catch (PlanningAbort abort) {
            // PlanningAbort must be caught before the general RuntimeException handler, which
            // would otherwise hide its failure code. Java requires this subclass-first order.
            return reject(abort.failure, abort.getMessage(), mutableReceipt);
        } catch (ArithmeticException exception) {
            // Reached by Math.addExact overflow in charge, counters or hop counting. Distance
            // overflow inside route() is converted to DISTANCE_OVERFLOW before it gets here.
            return reject(
                    JunctionSignPlanningFailure.COUNTER_OVERFLOW,
                    "junction sign planning counter overflowed",
                    mutableReceipt
            );
        } catch (RuntimeException exception) {
            // Any other runtime failure from a collaborator is reported with at most 256
            // characters of its message.
            return reject(
                    JunctionSignPlanningFailure.GENERATED_PLAN_REJECTED,
                    safeDetail(exception),
                    mutableReceipt
            );
        }
    }

    /**
     * Aborts on an empty binding set, or when the site count, total target count or the topology's
     * node, arc or route counts exceed their limits, checked in that order.
     */
    private static void checkTopLevelBounds(
            int sites,
            int targets,
            JunctionRoutingTopology topology,
            JunctionSignPlanningLimits limits
    ) {
        if (sites == 0) {
            abort(JunctionSignPlanningFailure.EMPTY_BINDING_SET, "no sites");
        }
        if (sites > limits.maxSites()) {
            abort(JunctionSignPlanningFailure.SITE_BUDGET_EXCEEDED, "sites=" + sites);
        }
        if (targets > limits.maxTotalTargets()) {
            abort(JunctionSignPlanningFailure.TARGET_BUDGET_EXCEEDED, "targets=" + targets);
        }
        if (topology.nodeCount() > limits.maxTopologyNodes()) {
            abort(
                    JunctionSignPlanningFailure.TOPOLOGY_NODE_BUDGET_EXCEEDED,
                    "nodes=" + topology.nodeCount()
            );
        }
        if (topology.arcCount() > limits.maxTopologyArcs()) {
            abort(
                    JunctionSignPlanningFailure.TOPOLOGY_ARC_BUDGET_EXCEEDED,
                    "arcs=" + topology.arcCount()
            );
        }
        if (topology.routeCount() > limits.maxTopologyRoutes()) {
            abort(
                    JunctionSignPlanningFailure.TOPOLOGY_ROUTE_BUDGET_EXCEEDED,
                    "routes=" + topology.routeCount()
            );
        }
    }

    /**
     * Three groups of checks, each with its own failure code. First, the graph, engineering,
     * alignment and topology roots must chain to one another. Second, the function plan must bind
     * to them. Third, the binding set must bind to all of them.
     */
    private static void validateRoots(
            String graphRoot,
            String engineeringRoot,
            String alignmentRoot,
            String topologyRoot,
            EngineeredRoadNetwork engineering,
            VerifiedRouteAlignment alignment,
            JunctionRoutingTopology topology,
            RoadFunctionPlan functionPlan,
            JunctionRoadFunctionSignBindingSet bindings
    ) {
        // Both engineering and topology must reference this exact graph digest, and topology must
        // also reference the alignment's root.
        if (!engineering.graph().deterministicDigest().equals(graphRoot)
                || !alignment.graphRootSha256().equals(graphRoot)
                || !alignment.engineeringRootSha256().equals(engineeringRoot)
                || !topology.graphRootSha256().equals(graphRoot)
                || !topology.engineeringRootSha256().equals(engineeringRoot)
                || !topology.alignmentRootSha256().equals(alignmentRoot)) {
            abort(
                    JunctionSignPlanningFailure.INPUT_ROOT_MISMATCH,
                    "graph/engineering/alignment/topology roots differ"
            );
        }
        // Format version 2 is required. matchesBinding receives the plan's own routeRevision, so
        // agreement on the revision is enforced by the binding-set comparison that follows.
        if (functionPlan.formatVersion() != 2
                || !functionPlan.matchesBinding(
                        graphRoot,
                        engineeringRoot,
                        topologyRoot,
                        functionPlan.routeRevision()
                )) {
            abort(
                    JunctionSignPlanningFailure.ROAD_FUNCTION_PLAN_BINDING_MISMATCH,
                    "road-function plan is not bound to the routing topology"
            );
        }
        // The binding set must carry the same route revision and all five upstream roots,
        // including the function plan's root.
        if (bindings.routeRevision() != functionPlan.routeRevision()
                || !bindings.graphRootSha256().equals(graphRoot)
                || !bindings.engineeringRootSha256().equals(engineeringRoot)
                || !bindings.alignmentRootSha256().equals(alignmentRoot)
                || !bindings.junctionRoutingTopologyRootSha256().equals(topologyRoot)
                || !bindings.roadFunctionPlanRootSha256().equals(functionPlan.rootSha256())) {
            abort(
                    JunctionSignPlanningFailure.ROAD_FUNCTION_SIGN_BINDING_MISMATCH,
                    "sign bindings do not match the supplied v2 artifact chain"
            );
        }
    }

    /**
     * Costs 8 work units. Each binding must repeat its set's revision and roots, and the set's
     * lookup by site id must return an equal binding. That rejects a binding missing from the set
     * and a different binding that reuses a site id.
     */
    private static void validateBinding(
            JunctionRoadFunctionSignBinding binding,
            JunctionRoadFunctionSignBindingSet bindings,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        receipt.charge(8L, limits);
        if (binding.routeRevision() != bindings.routeRevision()
                || !binding.graphRootSha256().equals(bindings.graphRootSha256())
                || !binding.engineeringRootSha256().equals(bindings.engineeringRootSha256())
                || !binding.alignmentRootSha256().equals(bindings.alignmentRootSha256())
                || !binding.junctionRoutingTopologyRootSha256().equals(
                        bindings.junctionRoutingTopologyRootSha256()
                )
                || !binding.roadFunctionPlanRootSha256().equals(bindings.roadFunctionPlanRootSha256())
                || bindings.bindingAtSite(binding.siteId())
                        .filter(binding::equals)
                        .isEmpty()) {
            abort(JunctionSignPlanningFailure.ROAD_FUNCTION_SIGN_BINDING_MISMATCH, binding.siteId());
        }
    }

    /**
     * Counts and charges the lookup before resolving it, so a failed lookup still appears in the
     * receipt. A missing node aborts with ROUTING_NODE_MISSING.
     */
    private static JunctionRoutingNode lookupNode(
            JunctionRoutingTopology topology,
            String nodeId,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        receipt.topologyNodeLookups += 1L;
        receipt.charge(1L, limits);
        return topology.node(nodeId)
                .orElseThrow(() -> new PlanningAbort(
                        JunctionSignPlanningFailure.ROUTING_NODE_MISSING,
                        nodeId
                ));
    }

    /**
     * Same pattern as lookupNode. A missing arc aborts with ROUTING_ARC_MISSING and the arc id as
     * detail.
     */
    private static JunctionRoutingArc lookupArc(
            JunctionRoutingTopology topology,
            String arcId,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        receipt.topologyArcLookups += 1L;
        receipt.charge(1L, limits);
        return topology.arc(arcId)
                .orElseThrow(() -> new PlanningAbort(
                        JunctionSignPlanningFailure.ROUTING_ARC_MISSING,
                        arcId
                ));
    }

    /**
     * A missing route is reported as ROUTING_ROUTE_BINDING_MISMATCH, not as a separate
     * missing-route code.
     */
    private static JunctionRoutingRoute lookupRoute(
            JunctionRoutingTopology topology,
            String routeId,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        receipt.topologyRouteLookups += 1L;
        receipt.charge(1L, limits);
        return topology.route(routeId)
                .orElseThrow(() -> new PlanningAbort(
                        JunctionSignPlanningFailure.ROUTING_ROUTE_BINDING_MISMATCH,
                        routeId
                ));
    }

    /**
     * Returns the alignment position of the station next to the junction on the given arc.
     * approaching selects the approach side or the exit side.
     */
    private static RoadPosition adjacentStation(
            VerifiedRouteAlignment alignment,
            JunctionRoutingArc arc,
            JunctionRoutingNode junction,
            boolean approaching,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        int ordinal;
        try {
            ordinal = JunctionSignGeometry.adjacentStationOrdinal(
                    arc,
                    junction.id(),
                    approaching
            );
        } catch (IllegalArgumentException exception) {
            abort(JunctionSignPlanningFailure.ROUTING_ARC_NOT_INCIDENT, arc.id());
            // abort always throws. The rethrow only lets the compiler see that ordinal is assigned
            // on every path that continues.
            throw exception;
        }
        // Counted only once a valid ordinal exists, so a non-incident arc adds no station lookup.
        receipt.alignmentStationLookups += 1L;
        receipt.charge(1L, limits);
        // Stations are addressed by route id and ordinal. A missing station aborts with a
        // "routeId:ordinal" detail.
        return alignment.station(arc.routeId(), ordinal)
                .orElseThrow(() -> new PlanningAbort(
                        JunctionSignPlanningFailure.ALIGNMENT_STATION_MISSING,
                        arc.routeId() + ":" + ordinal
                ))
                .position();
    }

    /**
     * Dijkstra search over states of (node, hops), not over bare nodes. A node reached with
     * different hop counts is a separate state, so the hop limit can prune long paths without
     * blocking a shorter-hop route to the same node. Every ordering tie is broken by node ids and
     * Choice, which makes the chosen paths independent of map iteration order.
     */
    private static RoutingResult route(
            JunctionRoutingTopology topology,
            String sourceNodeId,
            Set<String> targetNodeIds,
            JunctionSignPlanningLimits limits,
            MutableReceipt receipt
    ) {
        // The best known distance per state, kept in step with bestChoices. The two maps are
        // always written together, so if one holds a key the other does too.
        Map<RouteState, Long> distances = new HashMap<>();
        Map<RouteState, Choice> bestChoices = new HashMap<>();
        // The predecessor state and the arc used to reach each state. recoverPath walks these
        // backwards.
        Map<RouteState, RouteState> previousStates = new HashMap<>();
        Map<RouteState, String> previousArcs = new HashMap<>();
        // The first settled state for each destination node, which is its chosen end state.
        Map<String, RouteState> targetStates = new HashMap<>();
        PriorityQueue<QueueEntry> queue = new PriorityQueue<>();
        // Settled states are never expanded again. The check is reached only for entries that
        // still hold the best distance and choice.
        Set<RouteState> settled = new HashSet<>();
        // The destination ids not yet settled. The search stops as soon as this set is empty.
        Set<String> pending = new HashSet<>(targetNodeIds);
        SiteRoutingWork work = new SiteRoutingWork();
        RouteState source = new RouteState(sourceNodeId, 0);
        // The source choice uses empty strings. It exists only so that the stale-entry check below
        // finds a matching choice for the source.
        Choice sourceChoice = new Choice("", "");
        distances.put(source, 0L);
        bestChoices.put(source, sourceChoice);
        // The initial push is not a relaxation, so it costs 1 unit instead of 2.
        push(queue, new QueueEntry(source, 0L, sourceChoice), false, work, receipt, limits);
        // Records whether any arc was skipped by the hop limit, which decides the failure code
        // when a destination stays unreached.
        boolean pathBudgetHit = false;
        while (!queue.isEmpty() && !pending.isEmpty()) {
            QueueEntry entry = queue.remove();
            work.queuePops += 1L;
            receipt.queuePops += 1L;
            receipt.charge(1L, limits);
            // Both limits are checked after the pop is counted, so the pop that exceeds a budget
            // is included in the reported counts.
            if (work.queuePops > limits.maxQueuePopsPerSite()
                    || receipt.queuePops > limits.maxTotalQueuePops()) {
                abort(
                        JunctionSignPlanningFailure.ROUTING_QUEUE_POP_BUDGET_EXCEEDED,
                        sourceNodeId
                );
            }
            // Lazy deletion. An entry whose distance or choice no longer matches the recorded best
            // is stale and skipped. Short-circuiting keeps a stale entry from marking its state as
            // settled.
            if (entry.distance() != distances.getOrDefault(
                            entry.state(),
                            Long.MAX_VALUE
                    )
                    || !entry.choice().equals(bestChoices.get(entry.state()))
                    || !settled.add(entry.state())) {
                continue;
            }
            receipt.settledStates += 1L;
            // The queue orders by distance and then hops, so the first settled state of a
            // destination has the least distance and, among equals, the fewest hops. For example,
            // (D,2) at 10 settles before (D,3) at 10.
            if (pending.remove(entry.state().nodeId())) {
                targetStates.put(entry.state().nodeId(), entry.state());
            }
            // Stops before expanding the last target's arcs, because no further state is needed.
            if (pending.isEmpty()) {
                break;
            }
            // Each examined arc counts toward both the per-site and the total examination limits
            // and is recorded as an arc lookup.
            for (JunctionRoutingArc arc : topology.arcsAt(entry.state().nodeId())) {
                work.arcExaminations += 1L;
                receipt.arcExaminations += 1L;
                receipt.topologyArcLookups += 1L;
                receipt.charge(1L, limits);
                if (work.arcExaminations > limits.maxArcExaminationsPerSite()
                        || receipt.arcExaminations > limits.maxTotalArcExaminations()) {
                    abort(
                            JunctionSignPlanningFailure.ROUTING_ARC_EXAMINATION_BUDGET_EXCEEDED,
                            sourceNodeId
                    );
                }
                String neighborId;
                try {
                    // otherNode fails for an arc not attached to the current node. Any such
                    // runtime failure is reported as ROUTING_ARC_NOT_INCIDENT.
                    neighborId = arc.otherNode(entry.state().nodeId());
                } catch (RuntimeException exception) {
                    abort(JunctionSignPlanningFailure.ROUTING_ARC_NOT_INCIDENT, arc.id());
                    throw exception;
                }
                int hops = Math.addExact(entry.state().hops(), 1);
                // Arcs that would exceed the per-target path length are skipped, not rejected. For
                // example, with a limit of 3, a state at hops 3 cannot be extended.
                if (hops > limits.maxPathArcsPerTarget()) {
                    pathBudgetHit = true;
                    continue;
                }
                long distance;
                try {
                    // Distances are long block sums, and overflow is reported with the offending
                    // arc id.
                    distance = Math.addExact(entry.distance(), arc.lengthBlocks());
                } catch (ArithmeticException exception) {
                    abort(JunctionSignPlanningFailure.DISTANCE_OVERFLOW, arc.id());
                    throw exception;
                }
                RouteState neighbor = new RouteState(neighborId, hops);
                Choice candidate = new Choice(entry.state().nodeId(), arc.id());
                Long currentDistance = distances.get(neighbor);
                Choice currentChoice = bestChoices.get(neighbor);
                // Relaxes when the state is new, when the distance is strictly shorter, or when
                // the distance ties and the candidate Choice sorts lower. For example, at equal
                // distance, predecessor "a" beats "b"; if predecessors are equal, the smaller arc
                // id wins.
                if (currentDistance == null
                        || distance < currentDistance
                        || distance == currentDistance && candidate.compareTo(currentChoice) < 0) {
                    distances.put(neighbor, distance);
                    bestChoices.put(neighbor, candidate);
                    previousStates.put(neighbor, entry.state());
                    previousArcs.put(neighbor, arc.id());
                    // Each relaxation pushes a fresh entry rather than updating one. Older entries
                    // for the state become stale and are skipped when popped.
                    push(
                            queue,
                            new QueueEntry(neighbor, distance, candidate),
                            true,
                            work,
                            receipt,
                            limits
                    );
                }
            }
        }
        // If the hop limit ever pruned an arc during this search, the failure is
        // PATH_ARC_BUDGET_EXCEEDED, even when the missing destination has no route at all.
        if (!pending.isEmpty()) {
            JunctionSignPlanningFailure failure = pathBudgetHit
                    ? JunctionSignPlanningFailure.PATH_ARC_BUDGET_EXCEEDED
                    : JunctionSignPlanningFailure.UNREACHABLE_DESTINATION;
            abort(
                    failure,
                    pending.stream().sorted().findFirst().orElse(sourceNodeId)
            );
        }
        // The maps are copied into an immutable result. targetStates holds only destinations,
        // while the other maps cover every state reached.
        return new RoutingResult(
                distances,
                previousStates,
                previousArcs,
                targetStates
        );
    }

    /**
     * Pushes one entry. A relaxation costs 2 units and an initial push 1. Push and relaxation
     * budgets, per site and in total, are checked before the add, so an entry over budget never
     * enters the queue.
     */
    private static void push(
            PriorityQueue<QueueEntry> queue,
            QueueEntry entry,
            boolean relaxation,
            SiteRoutingWork work,
            MutableReceipt receipt,
            JunctionSignPlanningLimits limits
    ) {
        work.queuePushes += 1L;
        receipt.queuePushes += 1L;
        if (relaxation) {
            work.relaxations += 1L;
            receipt.relaxations += 1L;
        }
        receipt.charge(relaxation ? 2L : 1L, limits);
        if (work.queuePushes > limits.maxQueuePushesPerSite()
                || receipt.queuePushes > limits.maxTotalQueuePushes()) {
            abort(
                    JunctionSignPlanningFailure.ROUTING_QUEUE_PUSH_BUDGET_EXCEEDED,
                    entry.state().nodeId()
            );
        }
        if (work.relaxations > limits.maxRelaxationsPerSite()
                || receipt.relaxations > limits.maxTotalRelaxations()) {
            abort(
                    JunctionSignPlanningFailure.ROUTING_RELAXATION_BUDGET_EXCEEDED,
                    entry.state().nodeId()
            );
        }
        queue.add(entry);
    }

    /**
     * Follows previousStates from the target's settled state back to (source, 0 hops), collecting
     * arc ids, then reverses them into source-to-target order.
     */
    private static Path recoverPath(
            JunctionRoutingTopology topology,
            String sourceNodeId,
            String targetNodeId,
            RoutingResult routing,
            JunctionSignPlanningLimits limits,
            MutableReceipt receipt
    ) {
        List<String> reversed = new ArrayList<>();
        // A repeated state would mean the predecessor links loop. That is reported as a binding
        // mismatch instead of looping forever.
        Set<RouteState> seen = new HashSet<>();
        RouteState current = routing.targetStates().get(targetNodeId);
        if (current == null) {
            abort(JunctionSignPlanningFailure.UNREACHABLE_DESTINATION, targetNodeId);
        }
        // The walk stops only at the source with 0 hops. A state at the source node with positive
        // hops is not the start and is followed further.
        while (!current.nodeId().equals(sourceNodeId) || current.hops() != 0) {
            if (!seen.add(current)) {
                abort(
                        JunctionSignPlanningFailure.ROUTING_ROUTE_BINDING_MISMATCH,
                        targetNodeId
                );
            }
            RouteState previous = routing.previousStates().get(current);
            String arcId = routing.previousArcs().get(current);
            if (previous == null || arcId == null) {
                abort(JunctionSignPlanningFailure.UNREACHABLE_DESTINATION, targetNodeId);
            }
            // Checked before adding, so a path may hold at most maxPathArcsPerTarget arcs.
            if (reversed.size() >= limits.maxPathArcsPerTarget()) {
                abort(JunctionSignPlanningFailure.PATH_ARC_BUDGET_EXCEEDED, targetNodeId);
            }
            JunctionRoutingArc arc = lookupArc(
                    topology,
                    arcId,
                    receipt,
                    limits
            );
            // The recorded arc must join the predecessor and the current node in one of its two
            // orientations. Otherwise the predecessor links disagree with the topology.
            boolean forward = arc.startNodeId().equals(previous.nodeId())
                    && arc.endNodeId().equals(current.nodeId());
            boolean reverse = arc.endNodeId().equals(previous.nodeId())
                    && arc.startNodeId().equals(current.nodeId());
            if (!forward && !reverse) {
                abort(
                        JunctionSignPlanningFailure.ROUTING_ROUTE_BINDING_MISMATCH,
                        arcId
                );
            }
            reversed.add(arcId);
            // pathArcs accumulates across all targets and sites. A repeated destination is
            // therefore charged again.
            receipt.pathArcs += 1L;
            receipt.charge(1L, limits);
            if (receipt.pathArcs > limits.maxTotalPathArcs()) {
                abort(JunctionSignPlanningFailure.PATH_ARC_BUDGET_EXCEEDED, targetNodeId);
            }
            current = previous;
        }
        Collections.reverse(reversed);
        return new Path(List.copyOf(reversed));
    }

    /**
     * Takes a stable, bounded, canonically sorted snapshot of the destination names and indexes it
     * by node id. Every rejection returns NameCapture.failure with a hash of what was seen, so the
     * receipt always has a name-set root.
     */
    private static NameCapture captureNames(
            Collection<NamedDestination> input,
            JunctionSignPlanningLimits limits
    ) {
        int declaredCount;
        try {
            // size() itself may throw, and that is reported as an unstable collection rather than
            // propagated.
            declaredCount = input.size();
        } catch (RuntimeException exception) {
            return NameCapture.failure(
                    0,
                    rejectedNameRoot("unreadable-size", 0, List.of()),
                    1L,
                    JunctionSignPlanningFailure.UNSTABLE_NAME_COLLECTION,
                    "unreadable destination-name collection size"
            );
        }
        if (declaredCount < 0) {
            return NameCapture.failure(
                    0,
                    rejectedNameRoot("negative-size", declaredCount, List.of()),
                    1L,
                    JunctionSignPlanningFailure.UNSTABLE_NAME_COLLECTION,
                    "negative destination-name collection size"
            );
        }
        // The declared size is checked against the name limit before any element is read.
        if (declaredCount > limits.maxNamedDestinations()) {
            return NameCapture.failure(
                    declaredCount,
                    rejectedNameRoot("name-budget", declaredCount, List.of()),
                    1L,
                    JunctionSignPlanningFailure.NAME_BUDGET_EXCEEDED,
                    "names=" + declaredCount
            );
        }
        long captureWork;
        try {
            // Preflight: the estimated capture cost plus the 24-unit fixed charge that plan makes
            // later must fit the work budget before iteration begins.
            captureWork = nameCaptureWork(declaredCount);
            if (Math.addExact(captureWork, 24L) > limits.maxWorkUnits()) {
                return NameCapture.failure(
                        declaredCount,
                        rejectedNameRoot("work-preflight", declaredCount, List.of()),
                        1L,
                        JunctionSignPlanningFailure.WORK_BUDGET_EXCEEDED,
                        "name capture exceeds work budget"
                );
            }
        } catch (ArithmeticException exception) {
            return NameCapture.failure(
                    declaredCount,
                    rejectedNameRoot("work-overflow", declaredCount, List.of()),
                    1L,
                    JunctionSignPlanningFailure.COUNTER_OVERFLOW,
                    "name capture work overflowed"
            );
        }

        // Pre-sized from the declared count. The loop below refuses to go beyond that count.
        ArrayList<NamedDestination> candidates = new ArrayList<>(declaredCount);
        try {
            for (NamedDestination name : input) {
                // A collection that yields more elements than it declared is rejected as soon as
                // the extra element appears.
                if (candidates.size() >= declaredCount) {
                    return NameCapture.failure(
                            declaredCount,
                            rejectedNameRoot("grew", declaredCount, candidates),
                            candidates.size() + 1L,
                            JunctionSignPlanningFailure.UNSTABLE_NAME_COLLECTION,
                            "destination-name collection grew during capture"
                    );
                }
                // A null element throws here and is caught below as unstable state.
                candidates.add(Objects.requireNonNull(name, "namedDestination"));
            }
            // Rejects a collection that yielded fewer elements than declared, or whose size()
            // changed after iteration.
            if (candidates.size() != declaredCount || input.size() != declaredCount) {
                return NameCapture.failure(
                        declaredCount,
                        rejectedNameRoot("changed", declaredCount, candidates),
                        candidates.size() + 1L,
                        JunctionSignPlanningFailure.UNSTABLE_NAME_COLLECTION,
                        "destination-name collection changed during capture"
                );
            }
        } catch (RuntimeException exception) {
            return NameCapture.failure(
                    declaredCount,
                    rejectedNameRoot("invalid", declaredCount, candidates),
                    candidates.size() + 1L,
                    JunctionSignPlanningFailure.UNSTABLE_NAME_COLLECTION,
                    "destination-name collection contains unstable state"
            );
        }
        // Sorting before indexing makes duplicate detection, the reported duplicate and the root
        // independent of input order.
        candidates.sort(JunctionSignNameSet.CANONICAL_ORDER);
        Map<String, NamedDestination> index = new HashMap<>();
        for (NamedDestination name : candidates) {
            // putIfAbsent returns the earlier entry for a repeated node id. The duplicate id
            // becomes the detail, and the full capture cost is recorded.
            if (index.putIfAbsent(name.nodeId(), name) != null) {
                return NameCapture.failure(
                        declaredCount,
                        rejectedNameRoot("duplicate", declaredCount, candidates),
                        captureWork,
                        JunctionSignPlanningFailure.DUPLICATE_DESTINATION_NODE,
                        name.nodeId()
                );
            }
        }
        // On success the root is computed over the sorted candidates, and the list and index are
        // stored as immutable copies.
        return new NameCapture(
                declaredCount,
                List.copyOf(candidates),
                Map.copyOf(index),
                JunctionSignNameSet.rootOfCanonical(candidates),
                captureWork,
                JunctionSignPlanningFailure.NONE,
                ""
        );
    }

    /**
     * Estimated capture cost, 1 + 2n + 2n·ceil(log2 n). For n = 8: ceilLog2 is 3, so 1 + 16 + 48 =
     * 65. For n = 0: max gives 1, ceilLog2(1) is 0, so the cost is 1.
     */
    private static long nameCaptureWork(int size) {
        long comparisons = ceilLog2(Math.max(1, size));
        return Math.addExact(
                1L,
                Math.addExact(
                        Math.multiplyExact(size, 2L),
                        Math.multiplyExact(size, Math.multiplyExact(2L, comparisons))
                )
        );
    }

    /**
     * Hashes the rejection reason, the declared count, the number actually captured, and each
     * captured name. Different rejections therefore yield different roots.
     */
    private static String rejectedNameRoot(
            String reason,
            int declaredCount,
            List<NamedDestination> names
    ) {
        CanonicalSha256 sha = new CanonicalSha256(
                "dtc-road-network:rejected-junction-sign-name-set:v2"
        )
                .put(reason)
                .put(declaredCount)
                .put(names.size());
        for (NamedDestination name : names) {
            sha.put(name.nodeId())
                    .put(name.destinationDisplayName())
                    .put(name.biomeDisplayName().isPresent())
                    .put(name.biomeDisplayName().orElse(""));
        }
        return sha.finish();
    }

    /**
     * Smallest k with 2^k >= value. For 5: value-1 is 4, which has 29 leading zeros, so 32 - 29 =
     * 3. For 9: 8 has 28 leading zeros, giving 4.
     */
    private static int ceilLog2(int value) {
        if (value <= 1) {
            return 0;
        }
        return 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    /**
     * Sets the outcome, zeroes the issued sign and target counts, and freezes the receipt with
     * whatever the other counters reached.
     */
    private static JunctionSignPlanningResult reject(
            JunctionSignPlanningFailure failure,
            String detail,
            MutableReceipt receipt
    ) {
        receipt.outcome = Objects.requireNonNull(failure, "failure");
        receipt.issuedSigns = 0;
        receipt.renderedTargets = 0;
        return new JunctionSignPlanningResult(
                Optional.empty(),
                failure,
                Objects.requireNonNull(detail, "detail"),
                receipt.freeze()
        );
    }

    /**
     * Always throws, so every call site ends its branch here even though it reads like a
     * statement.
     */
    private static void abort(JunctionSignPlanningFailure failure, String detail) {
        throw new PlanningAbort(failure, detail);
    }

    /**
     * Uses the exception's class name when the message is null or blank, and keeps at most the
     * first 256 characters.
     */
    private static String safeDetail(RuntimeException exception) {
        String message = exception.getMessage();
        if (message == null || message.isBlank()) {
            message = exception.getClass().getSimpleName();
        }
        return message.length() <= 256 ? message : message.substring(0, 256);
    }

    /**
     * Carries the failure code to plan's catch. The detail travels as the exception message.
     */
    private static final class PlanningAbort extends RuntimeException {
        private final JunctionSignPlanningFailure failure;

        private PlanningAbort(JunctionSignPlanningFailure failure, String detail) {
            super(Objects.requireNonNull(detail, "detail"));
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Tie-break key for equal distances: compared by predecessor node id first, then by arc id.
     */
    private record Choice(String predecessorNodeId, String arcId)
            implements Comparable<Choice> {
        private Choice {
            Objects.requireNonNull(predecessorNodeId, "predecessorNodeId");
            Objects.requireNonNull(arcId, "arcId");
        }

        @Override
        public int compareTo(Choice other) {
            int byPredecessor = predecessorNodeId.compareTo(other.predecessorNodeId);
            return byPredecessor != 0 ? byPredecessor : arcId.compareTo(other.arcId);
        }
    }

    /**
     * Search state. Records compare by value, so equal node and hop pairs share map entries.
     * Negative hops are rejected.
     */
    private record RouteState(String nodeId, int hops) {
        private RouteState {
            Objects.requireNonNull(nodeId, "nodeId");
            if (hops < 0) {
                throw new IllegalArgumentException("negative route-state hops");
            }
        }
    }

    /**
     * Total order for the priority queue: distance, then hops, then node id, then choice. Pop
     * order never depends on insertion order.
     */
    private record QueueEntry(
            RouteState state,
            long distance,
            Choice choice
    ) implements Comparable<QueueEntry> {
        private QueueEntry {
            Objects.requireNonNull(state, "state");
            Objects.requireNonNull(choice, "choice");
        }

        @Override
        public int compareTo(QueueEntry other) {
            int byDistance = Long.compare(distance, other.distance);
            if (byDistance != 0) {
                return byDistance;
            }
            int byHops = Integer.compare(state.hops(), other.state.hops());
            if (byHops != 0) {
                return byHops;
            }
            int byNode = state.nodeId().compareTo(other.state.nodeId());
            return byNode != 0 ? byNode : choice.compareTo(other.choice);
        }
    }

    /**
     * Immutable snapshot of the search. Map.copyOf rejects null keys and values.
     */
    private record RoutingResult(
            Map<RouteState, Long> distances,
            Map<RouteState, RouteState> previousStates,
            Map<RouteState, String> previousArcs,
            Map<String, RouteState> targetStates
    ) {
        private RoutingResult {
            distances = Map.copyOf(distances);
            previousStates = Map.copyOf(previousStates);
            previousArcs = Map.copyOf(previousArcs);
            targetStates = Map.copyOf(targetStates);
        }

        /**
         * Returns null for a destination that was never settled; plan treats that as unreachable.
         */
        private Long distanceFor(String targetNodeId) {
            RouteState state = targetStates.get(targetNodeId);
            return state == null ? null : distances.get(state);
        }
    }

    private record Path(List<String> arcIds) {
        private Path {
            arcIds = List.copyOf(arcIds);
        }
    }

    /**
     * Carries either a successful capture (names, index, root and cost) or a failure with empty
     * collections. failure is NONE exactly when the capture succeeded.
     */
    private record NameCapture(
            int declaredCount,
            List<NamedDestination> names,
            Map<String, NamedDestination> index,
            String rootSha256,
            long workUnits,
            JunctionSignPlanningFailure failure,
            String detail
    ) {
        private NameCapture {
            names = List.copyOf(names);
            index = Map.copyOf(index);
            // The root is validated even for failures, which is why each failure path computes a
            // rejected-name root.
            JunctionSignText.requireRoot(rootSha256, "nameSetRootSha256");
            Objects.requireNonNull(failure, "failure");
            Objects.requireNonNull(detail, "detail");
        }

        /**
         * Clamps a negative declared count or work value to zero, so the receipt never shows
         * negatives from a rejected collection.
         */
        private static NameCapture failure(
                int declaredCount,
                String rootSha256,
                long workUnits,
                JunctionSignPlanningFailure failure,
                String detail
        ) {
            return new NameCapture(
                    Math.max(0, declaredCount),
                    List.of(),
                    Map.of(),
                    rootSha256,
                    Math.max(0L, workUnits),
                    failure,
                    detail
            );
        }

        private NameCapture withFailure(JunctionSignPlanningFailure failure, String detail) {
            return new NameCapture(
                    declaredCount,
                    names,
                    index,
                    rootSha256,
                    workUnits,
                    failure,
                    detail
            );
        }
    }

    /**
     * Per-site counters, created fresh for each route call and compared against the per-site
     * limits. The receipt holds the running totals.
     */
    private static final class SiteRoutingWork {
        private long queuePops;
        private long queuePushes;
        private long arcExaminations;
        private long relaxations;
    }

    /**
     * Accumulates counters for one plan call. Final fields record the submitted inputs and roots,
     * and mutable fields record work done so far.
     */
    private static final class MutableReceipt {
        private final long routeRevision;
        private final int submittedSites;
        private final int submittedNames;
        private final int submittedTargets;
        private final int topologyNodes;
        private final int topologyArcs;
        private final int topologyRoutes;
        private final String graphRoot;
        private final String engineeringRoot;
        private final String alignmentRoot;
        private final String topologyRoot;
        private final String functionPlanRoot;
        private final String bindingSetRoot;
        private final String nameSetRoot;
        private final String limitsRoot;
        private int examinedSites;
        private int issuedSigns;
        private int namesIndexed;
        private int examinedTargets;
        private int renderedTargets;
        private long queuePops;
        private long queuePushes;
        private long settledStates;
        private long arcExaminations;
        private long relaxations;
        private long pathArcs;
        private long graphNodeLookups;
        private long topologyNodeLookups;
        private long topologyArcLookups;
        private long topologyRouteLookups;
        private long alignmentStationLookups;
        private long nameLookups;
        private long workUnits;
        /**
         * Defaults to GENERATED_PLAN_REJECTED until plan or reject sets the real outcome.
         */
        private JunctionSignPlanningFailure outcome =
                JunctionSignPlanningFailure.GENERATED_PLAN_REJECTED;

        private MutableReceipt(
                long routeRevision,
                int submittedSites,
                int submittedNames,
                int submittedTargets,
                int topologyNodes,
                int topologyArcs,
                int topologyRoutes,
                String graphRoot,
                String engineeringRoot,
                String alignmentRoot,
                String topologyRoot,
                String functionPlanRoot,
                String bindingSetRoot,
                String nameSetRoot,
                String limitsRoot
        ) {
            // The revision is clamped to at least 1, and every submitted count to at least 0.
            this.routeRevision = Math.max(1L, routeRevision);
            this.submittedSites = Math.max(0, submittedSites);
            this.submittedNames = Math.max(0, submittedNames);
            this.submittedTargets = Math.max(0, submittedTargets);
            this.topologyNodes = Math.max(0, topologyNodes);
            this.topologyArcs = Math.max(0, topologyArcs);
            this.topologyRoutes = Math.max(0, topologyRoutes);
            this.graphRoot = graphRoot;
            this.engineeringRoot = engineeringRoot;
            this.alignmentRoot = alignmentRoot;
            this.topologyRoot = topologyRoot;
            this.functionPlanRoot = functionPlanRoot;
            this.bindingSetRoot = bindingSetRoot;
            this.nameSetRoot = nameSetRoot;
            this.limitsRoot = limitsRoot;
        }

        /**
         * Adds before comparing, so the receipt keeps the total that crossed the limit. For
         * example, with a limit of 100, 99 + 2 aborts with "workUnits=101". An addExact overflow
         * becomes COUNTER_OVERFLOW in plan.
         */
        private void charge(long units, JunctionSignPlanningLimits limits) {
            workUnits = Math.addExact(workUnits, units);
            if (workUnits > limits.maxWorkUnits()) {
                abort(JunctionSignPlanningFailure.WORK_BUDGET_EXCEEDED, "workUnits=" + workUnits);
            }
        }

        /**
         * Captures the counters as they stand at the call. After a failed issue, reject freezes
         * again with the updated outcome and zeroed counts.
         */
        private JunctionSignPlanningReceipt freeze() {
            return new JunctionSignPlanningReceipt(
                    2,
                    routeRevision,
                    submittedSites,
                    examinedSites,
                    issuedSigns,
                    submittedNames,
                    namesIndexed,
                    submittedTargets,
                    examinedTargets,
                    renderedTargets,
                    topologyNodes,
                    topologyArcs,
                    topologyRoutes,
                    queuePops,
                    queuePushes,
                    settledStates,
                    arcExaminations,
                    relaxations,
                    pathArcs,
                    graphNodeLookups,
                    topologyNodeLookups,
                    topologyArcLookups,
                    topologyRouteLookups,
                    alignmentStationLookups,
                    nameLookups,
                    workUnits,
                    outcome,
                    graphRoot,
                    engineeringRoot,
                    alignmentRoot,
                    topologyRoot,
                    functionPlanRoot,
                    bindingSetRoot,
                    nameSetRoot,
                    limitsRoot
            );
        }
    }
}

/*
 * Validates a junction sign request against a road graph, its engineered routes, a junction
 * routing topology and a road-function plan, and turns each directional sign intent into an issued
 * binding. The public entry point first checks sizes against the limits, then checks that every
 * input carries the same graph, engineering and topology roots. It then indexes the graph edges,
 * engineered routes and function assignments by route ID. Finally it checks each intent in site-ID
 * order and wraps all bindings in one binding set. A single shared mutable receipt collects
 * counters along the way and is frozen into the result. The first failure found stops the whole
 * call, so partial output is never returned.
 */
package com.ixnovik.roadnetwork.signage.junction.function;

import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingArc;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingNode;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingRoute;
import com.ixnovik.roadnetwork.junction.routing.JunctionRoutingTopology;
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
import com.ixnovik.roadnetwork.signage.function.DirectionalSignVariant;
import com.ixnovik.roadnetwork.signage.placement.PhysicalSignPurpose;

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

/** Rejects every authority ambiguity rather than repairing signage intent. */
public final class JunctionRoadFunctionSignAdapter {
  /**
   * Shared tokens passed to the binding and binding-set issue methods; their private constructors
   * mean only code inside this class can create them.
   */
  private static final BindingIssueProof BINDING_ISSUE_PROOF = new BindingIssueProof();
  private static final BindingSetIssueProof BINDING_SET_ISSUE_PROOF = new BindingSetIssueProof();

  /**
   * Token type that lets this adapter call the issue method of a sign binding.
   */
  static final class BindingIssueProof implements JunctionRoadFunctionSignBinding.IssueProof {
    private BindingIssueProof() {}
  }

  /**
   * Token type that lets this adapter call the issue method of a binding set.
   */
  static final class BindingSetIssueProof implements JunctionRoadFunctionSignBindingSet.IssueProof {
    private BindingSetIssueProof() {}
  }

  /**
   * Convenience overload that runs the full adaptation with the default limits.
   */
  public JunctionRoadFunctionSignAdaptationResult adapt(
      SparseRoadGraph graph,
      EngineeredRoadNetwork engineering,
      JunctionRoutingTopology topology,
      RoadFunctionPlan functionPlan,
      Collection<JunctionDirectionalSignIntent> inputIntents) {
    return adapt(
        graph,
        engineering,
        topology,
        functionPlan,
        inputIntents,
        JunctionRoadFunctionSignLimits.defaults());
  }

  /**
   * Runs cheap count and budget checks first, then root-binding checks, then indexing, then
   * per-intent checks. Every failure returns through reject with an empty set and the receipt as
   * it stood at that point.
   */
  public JunctionRoadFunctionSignAdaptationResult adapt(
      SparseRoadGraph graph,
      EngineeredRoadNetwork engineering,
      JunctionRoutingTopology topology,
      RoadFunctionPlan functionPlan,
      Collection<JunctionDirectionalSignIntent> inputIntents,
      JunctionRoadFunctionSignLimits limits) {
    Objects.requireNonNull(graph, "graph");
    Objects.requireNonNull(engineering, "engineering");
    Objects.requireNonNull(topology, "topology");
    Objects.requireNonNull(functionPlan, "functionPlan");
    Objects.requireNonNull(inputIntents, "inputIntents");
    Objects.requireNonNull(limits, "limits");

    final String graphRoot = graph.deterministicDigest();
    final String engineeringRoot = engineering.engineeringRoot();
    final String alignmentRoot = topology.alignmentRootSha256();
    final String topologyRoot = topology.rootSha256();
    final String functionRoot = functionPlan.rootSha256();
    int submittedIntents;
    // Reading the size is guarded so a collection that throws is reported as an unstable
    // collection, marked by -1, instead of escaping as an exception.
    try {
      submittedIntents = inputIntents.size();
    } catch (RuntimeException ignored) {
      submittedIntents = -1;
    }
    // The roots are read once here and reused for every binding, so all outputs name the same
    // snapshot; the -1 marker is clamped so the receipt never holds a negative intent count.
    final var receipt = new MutableReceipt(
        Math.max(0, submittedIntents), graph.edges().size(),
        engineering.routes().size(), topology.nodeCount(), topology.routeCount(),
        topology.arcCount(), functionPlan.edgeCount(), functionPlan.totalDestinations(),
        graphRoot, engineeringRoot, alignmentRoot, topologyRoot, functionRoot,
        limits.rootSha256());
    // Zero intents and an unreadable collection are told apart: 0 gives EMPTY_INTENTS and -1 gives
    // UNSTABLE_INTENT_COLLECTION.
    if (submittedIntents <= 0) {
      return reject(submittedIntents == 0
              ? JunctionRoadFunctionSignFailure.EMPTY_INTENTS
              : JunctionRoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION,
          "no stable sign intents",
          receipt);
    }
    // Budget checks run in a fixed order, and the first bound exceeded decides the failure
    // reported.
    if (submittedIntents > limits.maxIntents()) {
      return reject(JunctionRoadFunctionSignFailure.INTENT_BUDGET_EXCEEDED,
          "intents=" + submittedIntents, receipt);
    }
    if (receipt.graphEdgesAvailable > limits.maxGraphEdges()) {
      return reject(JunctionRoadFunctionSignFailure.GRAPH_EDGE_BUDGET_EXCEEDED,
          "edges=" + receipt.graphEdgesAvailable, receipt);
    }
    if (receipt.topologyNodesAvailable > limits.maxTopologyNodes()) {
      return reject(JunctionRoadFunctionSignFailure.TOPOLOGY_NODE_BUDGET_EXCEEDED,
          "topologyNodes=" + receipt.topologyNodesAvailable, receipt);
    }
    if (receipt.topologyRoutesAvailable > limits.maxTopologyRoutes()) {
      return reject(
          JunctionRoadFunctionSignFailure.TOPOLOGY_ROUTE_BUDGET_EXCEEDED,
          "topologyRoutes=" + receipt.topologyRoutesAvailable, receipt);
    }
    if (receipt.topologyArcsAvailable > limits.maxTopologyArcs()) {
      return reject(JunctionRoadFunctionSignFailure.TOPOLOGY_ARC_BUDGET_EXCEEDED,
          "topologyArcs=" + receipt.topologyArcsAvailable, receipt);
    }
    if (receipt.functionDestinationsAvailable > limits.maxFunctionDestinations()) {
      return reject(JunctionRoadFunctionSignFailure.FUNCTION_DESTINATION_BUDGET_EXCEEDED,
          "functionDestinations=" + receipt.functionDestinationsAvailable, receipt);
    }
    // The route count alone is checked against the work bound before the segments are summed, so
    // an oversized inventory is turned away without walking every route.
    if (receipt.engineeringRoutesAvailable > limits.maxWorkUnits()) {
      return reject(JunctionRoadFunctionSignFailure.WORK_BUDGET_EXCEEDED,
          "engineering route inventory exceeds configured work bound", receipt);
    }
    // Segment totals are summed in a long with addExact and narrowed with toIntExact, so a total
    // above the int range reports COUNTER_OVERFLOW instead of wrapping.
    try {
      long segments = 0L;
      for (var route : engineering.routes()) {
        segments = Math.addExact(segments, route.segments().size());
      }
      // The work counter starts from the route count; captureIntents then adds to it, and
      // requiredWork later replaces it.
      receipt.engineeringSegmentsAvailable = Math.toIntExact(segments);
      receipt.workUnits = receipt.engineeringRoutesAvailable;
    } catch (ArithmeticException exception) {
      return reject(JunctionRoadFunctionSignFailure.COUNTER_OVERFLOW,
          "engineering segment count overflowed", receipt);
    }
    if (receipt.engineeringSegmentsAvailable > limits.maxEngineeringSegments()) {
      return reject(JunctionRoadFunctionSignFailure.ENGINEERING_SEGMENT_BUDGET_EXCEEDED,
          "engineeringSegments=" + receipt.engineeringSegmentsAvailable, receipt);
    }
    // The engineering network must have been built on the same graph digest as the graph supplied
    // here.
    if (!engineering.graph().deterministicDigest().equals(graphRoot)) {
      return reject(JunctionRoadFunctionSignFailure.GRAPH_ENGINEERING_ROOT_MISMATCH,
          "engineering graph root differs from supplied graph", receipt);
    }
    // The topology must name both the supplied graph root and the supplied engineering root.
    if (!topology.graphRootSha256().equals(graphRoot)
        || !topology.engineeringRootSha256().equals(engineeringRoot)) {
      return reject(JunctionRoadFunctionSignFailure.TOPOLOGY_BINDING_MISMATCH,
          "routing topology does not bind supplied graph and engineering roots", receipt);
    }
    // Only plan format 2 with a topology root is accepted.
    if (functionPlan.formatVersion() != 2 || functionPlan.topologyRootSha256().isEmpty()) {
      return reject(JunctionRoadFunctionSignFailure.ROAD_FUNCTION_PLAN_SCHEMA_MISMATCH,
          "junction sign adaptation requires a topology-bound v2 function plan", receipt);
    }
    // The plan's own route revision is passed back in, so the revision used later for every
    // binding comes from the plan. The plan's edge count must also match the graph.
    if (!functionPlan.matchesBinding(graphRoot, engineeringRoot, topologyRoot,
        functionPlan.routeRevision())
        || functionPlan.edgeCount() != receipt.graphEdgesAvailable) {
      return reject(JunctionRoadFunctionSignFailure.ROAD_FUNCTION_PLAN_BINDING_MISMATCH,
          "function plan does not bind all supplied v2 roots", receipt);
    }
    // Coverage must be one to one: each graph edge needs exactly one engineered route, one
    // topology route and one function assignment, counted by size.
    if (receipt.engineeringRoutesAvailable != receipt.graphEdgesAvailable
        || topology.routeCount() != receipt.graphEdgesAvailable
        || receipt.functionAssignmentsAvailable != receipt.graphEdgesAvailable) {
      return reject(JunctionRoadFunctionSignFailure.TOPOLOGY_BINDING_MISMATCH,
          "incomplete graph, engineering, topology, or function route coverage", receipt);
    }

    // Capture copies the intents once. Overflow, a null element or a collection that changes while
    // being read are each turned into a failure here.
    final ArrayList<JunctionDirectionalSignIntent> capturedInput;
    try {
      capturedInput = captureIntents(inputIntents, submittedIntents, limits, receipt);
    } catch (ArithmeticException exception) {
      return reject(JunctionRoadFunctionSignFailure.COUNTER_OVERFLOW,
          "junction sign counters overflowed", receipt);
    } catch (RuntimeException exception) {
      return reject(JunctionRoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION,
          "intent collection changed or contains null state", receipt);
    }
    // A null result means captureIntents has already written the failure and its detail into the
    // receipt.
    if (capturedInput == null) {
      return reject(receipt.captureFailure, receipt.captureDetail, receipt);
    }
    try {
      // The work estimate is rebuilt from all inventories plus the intent and target counts, and
      // replaces the running value from capture.
      receipt.workUnits = requiredWork(receipt, submittedIntents);
      if (receipt.workUnits > limits.maxWorkUnits()) {
        return reject(JunctionRoadFunctionSignFailure.WORK_BUDGET_EXCEEDED,
            "preflight work exceeds configured bound", receipt);
      }
    } catch (ArithmeticException exception) {
      return reject(JunctionRoadFunctionSignFailure.COUNTER_OVERFLOW,
          "junction sign work preflight overflowed", receipt);
    }
    // Site IDs must be unique; the first repeat met in capture order is the one reported.
    final var seen = new HashSet<String>();
    for (var intent : capturedInput) {
      if (!seen.add(intent.siteId())) {
        return reject(JunctionRoadFunctionSignFailure.DUPLICATE_SITE_ID,
            intent.siteId(), receipt);
      }
    }
    // Sorting by site ID makes the output order independent of the input's iteration order; since
    // IDs are unique, the order is total.
    capturedInput.sort(Comparator.comparing(JunctionDirectionalSignIntent::siteId));

    // Edges are indexed by ID; a repeated ID is rejected because route lookups below would become
    // ambiguous.
    final var graphEdges = new HashMap<String, RoadEdge>();
    for (var edge : graph.edges()) {
      if (graphEdges.putIfAbsent(edge.id(), edge) != null) {
        return reject(JunctionRoadFunctionSignFailure.ROUTE_BINDING_MISMATCH,
            "duplicate graph edge " + edge.id(), receipt);
      }
      receipt.graphEdgesIndexed++;
    }
    // Routes are indexed by edge ID, and every segment is visited so the segment total can be
    // compared with the earlier count.
    final var engineeredRoutes = new HashMap<String, EngineeredRoute>();
    final var waterBridgeRoutes = new HashSet<String>();
    for (var route : engineering.routes()) {
      if (engineeredRoutes.putIfAbsent(route.edgeId(), route) != null) {
        return reject(JunctionRoadFunctionSignFailure.ENGINEERED_ROUTE_MISMATCH,
            "duplicate engineered route " + route.edgeId(), receipt);
      }
      receipt.engineeringRoutesIndexed++;
      for (var segment : route.segments()) {
        receipt.engineeringSegmentsExamined++;
        // One water-bridge segment anywhere on a route is enough to flag that whole route.
        if (segment.type() == SegmentType.WATER_BRIDGE) {
          waterBridgeRoutes.add(route.edgeId());
        }
      }
    }
    // Each assignment is indexed by edge ID, along with its allowed destination sets for both
    // travel directions.
    final var functionAssignments = new HashMap<String, RoadFunctionAssignment>();
    final var authorizedDestinations = new HashMap<String, AuthorizedDirections>();
    for (var assignment : functionPlan.assignments()) {
      if (functionAssignments.putIfAbsent(assignment.edgeId(), assignment) != null) {
        return reject(JunctionRoadFunctionSignFailure.ASSIGNMENT_BINDING_MISMATCH,
            "duplicate function assignment " + assignment.edgeId(), receipt);
      }
      // Set.copyOf removes repeated destinations and rejects null elements, so the indexed
      // destination count is the size of each deduplicated set.
      final Set<String> forward = Set.copyOf(assignment.firstToSecondDestinations());
      final Set<String> reverse = Set.copyOf(assignment.secondToFirstDestinations());
      authorizedDestinations.put(assignment.edgeId(), new AuthorizedDirections(forward, reverse));
      receipt.functionAssignmentsIndexed++;
      receipt.functionDestinationsIndexed += forward.size() + reverse.size();
    }
    // The second pass over each source must agree with the counts read earlier. A collection that
    // changed between reads, or a plan whose totals disagree with its assignments, fails here.
    if (graphEdges.size() != receipt.graphEdgesAvailable
        || engineeredRoutes.size() != receipt.engineeringRoutesAvailable
        || functionAssignments.size() != receipt.functionAssignmentsAvailable
        || receipt.engineeringSegmentsExamined != receipt.engineeringSegmentsAvailable
        || receipt.functionDestinationsIndexed != receipt.functionDestinationsAvailable) {
      return reject(JunctionRoadFunctionSignFailure.ROUTE_BINDING_MISMATCH,
          "collection changed or indexed coverage is incomplete", receipt);
    }

    // The list is sized for one binding per intent, which is exactly what a successful run
    // produces.
    final var outputBindings = new ArrayList<JunctionRoadFunctionSignBinding>(submittedIntents);
    for (var intent : capturedInput) {
      receipt.examinedIntents++;
      // The intent's node must be a known topology node and a junction center.
      final JunctionRoutingNode node = topology.node(intent.junctionRoutingNodeId()).orElse(null);
      if (node == null) {
        return reject(JunctionRoadFunctionSignFailure.UNKNOWN_JUNCTION_NODE,
            intent.junctionRoutingNodeId(), receipt);
      }
      if (!node.isJunctionCenter()) {
        return reject(JunctionRoadFunctionSignFailure.JUNCTION_NODE_NOT_CENTER,
            intent.junctionRoutingNodeId(), receipt);
      }
      final JunctionRoutingArc arc = topology.arc(intent.approachArcId()).orElse(null);
      if (arc == null) {
        return reject(JunctionRoadFunctionSignFailure.UNKNOWN_APPROACH_ARC,
            intent.approachArcId(), receipt);
      }
      // The approach arc must touch the junction at exactly one end. An arc that touches neither
      // end, or one that starts and ends at the junction, is rejected.
      final boolean startsAt = arc.startNodeId().equals(node.id());
      final boolean endsAt = arc.endNodeId().equals(node.id());
      if (startsAt == endsAt) {
        return reject(JunctionRoadFunctionSignFailure.APPROACH_ARC_NOT_AT_JUNCTION,
            intent.siteId(), receipt);
      }
      final JunctionRoutingRoute topologyRoute = topology.route(arc.routeId()).orElse(null);
      if (topologyRoute == null) {
        return reject(JunctionRoadFunctionSignFailure.UNKNOWN_ROUTE, arc.routeId(), receipt);
      }
      // The arc's route ID must resolve to a graph edge and an engineered route that routeMatches
      // accepts. A missing engineered route makes routeMatches return false, so that case is
      // reported as ROUTE_BINDING_MISMATCH.
      final RoadEdge edge = graphEdges.get(arc.routeId());
      final EngineeredRoute route = engineeredRoutes.get(arc.routeId());
      if (edge == null
          || !routeMatches(topologyRoute, arc, node, edge, route)) {
        return reject(JunctionRoadFunctionSignFailure.ROUTE_BINDING_MISMATCH,
            arc.routeId(), receipt);
      }
      if (route == null) {
        return reject(JunctionRoadFunctionSignFailure.ENGINEERED_ROUTE_MISMATCH,
            arc.routeId(), receipt);
      }
      // Whether the arc ends at the junction, together with the alignment orientation, picks which
      // of the plan's two destination sets applies.
      var direction = directionTowardJunction(topologyRoute, edge, endsAt);
      if (direction == null) {
        return reject(JunctionRoadFunctionSignFailure.DIRECTION_BINDING_MISMATCH,
            arc.routeId(), receipt);
      }
      var assignment = functionAssignments.get(arc.routeId());
      if (assignment == null) {
        return reject(JunctionRoadFunctionSignFailure.MISSING_FUNCTION_ASSIGNMENT,
            arc.routeId(), receipt);
      }
      if (!assignmentMatches(assignment, edge, route, functionPlan)) {
        return reject(JunctionRoadFunctionSignFailure.ASSIGNMENT_BINDING_MISMATCH,
            arc.routeId(), receipt);
      }
      // Sign rules are checked after the assignment is known to match, because they depend on its
      // road function and on the water-bridge flag.
      var semantic = validateSemantics(intent, assignment, waterBridgeRoutes.contains(
          arc.routeId()));
      if (semantic != JunctionRoadFunctionSignFailure.NONE) {
        return reject(semantic, intent.siteId(), receipt);
      }
      var authorized = authorizedDestinations.get(arc.routeId());
      if (authorized == null) {
        return reject(JunctionRoadFunctionSignFailure.MISSING_FUNCTION_ASSIGNMENT,
            arc.routeId(), receipt);
      }
      // Each destination is checked in turn. It must be allowed for this direction, exist in the
      // graph, share the edge's dimension, and appear in the topology as the same original graph
      // node at the same position.
      var allowed = authorized.forDirection(direction);
      for (var destinationId : intent.destinationNodeIds()) {
        receipt.examinedTargets++;
        if (!allowed.contains(destinationId)) {
          return reject(
              JunctionRoadFunctionSignFailure.UNAUTHORIZED_DIRECTIONAL_DESTINATION,
              intent.siteId() + ":" + destinationId, receipt);
        }
        // The authorization check runs before the graph lookup, so an unknown ID that is also
        // unauthorized is reported as unauthorized.
        final RoadNode destination = graph.node(destinationId);
        if (destination == null) {
          return reject(JunctionRoadFunctionSignFailure.UNKNOWN_DESTINATION,
              destinationId, receipt);
        }
        if (!edge.dimension().equals(destination.dimension())) {
          return reject(JunctionRoadFunctionSignFailure.DESTINATION_DIMENSION_MISMATCH,
              destinationId, receipt);
        }
        // The topology node must be an original graph node whose original ID equals the
        // destination ID; a missing original ID fails the filter and is rejected too.
        final JunctionRoutingNode topologyDestination =
            topology.node(destinationId).orElse(null);
        if (topologyDestination == null
            || !topologyDestination.isOriginalGraphNode()
            || topologyDestination.originalNodeId().filter(destinationId::equals)
                .isEmpty()
            || !topologyDestination.position().equals(destination.position())) {
          return reject(JunctionRoadFunctionSignFailure.TOPOLOGY_DESTINATION_MISSING,
              destinationId, receipt);
        }
      }
      // Highway gantries map to overhead mounts, and every other purpose maps to roadside.
      var purposeClass = intent.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
          ? SignMount.OVERHEAD_GANTRY : SignMount.ROADSIDE;
      // The binding constructor may refuse the mapped values with IllegalArgumentException, which
      // is reported as GENERATED_BINDING_REJECTED for that site.
      try {
        outputBindings.add(JunctionRoadFunctionSignBinding.issue(BINDING_ISSUE_PROOF,
            intent, purposeClass, arc.routeId(), assignment.function(), direction,
            assignment.requestedRoadClass(), assignment.effectiveRoadClass(),
            functionPlan.routeRevision(), assignment.rootSha256(), graphRoot,
            engineeringRoot, alignmentRoot, topologyRoot, functionRoot, limits.rootSha256()));
      } catch (IllegalArgumentException mappingRejected) {
        return reject(JunctionRoadFunctionSignFailure.GENERATED_BINDING_REJECTED,
            intent.siteId(), receipt);
      }
    }

    // The success outcome is recorded before freezing, so the receipt inside the set reports NONE.
    receipt.issuedBindings = outputBindings.size();
    receipt.outcome = JunctionRoadFunctionSignFailure.NONE;
    // This snapshot goes into the binding set; if the set is refused, reject freezes a fresh
    // receipt that carries the failure instead.
    final var frozenReceipt = receipt.freeze();
    try {
      var set = JunctionRoadFunctionSignBindingSet.issue(BINDING_SET_ISSUE_PROOF,
          outputBindings, functionPlan.routeRevision(), graphRoot, engineeringRoot,
          alignmentRoot, topologyRoot, functionRoot, limits.rootSha256(), frozenReceipt);
      return new JunctionRoadFunctionSignAdaptationResult(Optional.of(set),
          JunctionRoadFunctionSignFailure.NONE, "", frozenReceipt);
    } catch (IllegalArgumentException invalidOutput) {
      // The count is reset here as well as in reject, so a refused set never reports issued
      // bindings.
      receipt.issuedBindings = 0;
      return reject(JunctionRoadFunctionSignFailure.GENERATED_BINDING_REJECTED,
          invalidOutput.getMessage() == null ? "invalid generated binding set"
              : invalidOutput.getMessage(), receipt);
    }
  }

  /**
   * Copies the intents in one pass while checking them against the budgets. It returns null after
   * writing a failure into the receipt, and leaves overflow and null elements to throw for the
   * caller.
   */
  private static ArrayList<JunctionDirectionalSignIntent> captureIntents(
      Collection<JunctionDirectionalSignIntent> input, int expected,
      JunctionRoadFunctionSignLimits limits, MutableReceipt receipt) {
    // The expected count comes from the size read earlier, and any difference from it counts as
    // instability.
    final var result = new ArrayList<JunctionDirectionalSignIntent>(expected);
    long totalTargets = 0;
    for (var candidate : input) {
      // This stops as soon as the iterator yields more elements than size() reported, instead of
      // copying an unbounded stream.
      if (result.size() >= expected) {
        receipt.captureFailure = JunctionRoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION;
        receipt.captureDetail = "intent collection grew during capture";
        return null;
      }
      // A null element throws here; adapt catches it and reports UNSTABLE_INTENT_COLLECTION.
      var intent = Objects.requireNonNull(candidate, "intent");
      // Each intent costs one work unit plus one per target, added onto the engineering route
      // count. With 10 routes and two intents of 3 and 4 targets, the total is 10+1+3+1+4 = 19.
      receipt.workUnits = Math.addExact(receipt.workUnits, 1L);
      // The per-intent target cap is checked before the running total so that the site at fault is
      // named.
      if (intent.destinationNodeIds().size() > limits.maxTargetsPerIntent()) {
        receipt.captureFailure = JunctionRoadFunctionSignFailure.TARGET_BUDGET_EXCEEDED;
        receipt.captureDetail = intent.siteId();
        return null;
      }
      // The running target total is kept in a long with addExact and narrowed with toIntExact, so
      // overflow throws ArithmeticException.
      totalTargets = Math.addExact(totalTargets, intent.destinationNodeIds().size());
      if (totalTargets > limits.maxTotalTargets()) {
        receipt.captureFailure = JunctionRoadFunctionSignFailure.TARGET_BUDGET_EXCEEDED;
        receipt.captureDetail = "total targets exceed configured bound";
        return null;
      }
      // The receipt keeps the targets counted so far, so a failure partway through still reports
      // how many were seen.
      receipt.submittedTargets = Math.toIntExact(totalTargets);
      receipt.workUnits = Math.addExact(
          receipt.workUnits, intent.destinationNodeIds().size());
      if (receipt.workUnits > limits.maxWorkUnits()) {
        receipt.captureFailure = JunctionRoadFunctionSignFailure.WORK_BUDGET_EXCEEDED;
        receipt.captureDetail = "intent inventory exceeds configured work bound";
        return null;
      }
      result.add(intent);
    }
    // Both the number of elements copied and a second size() read must equal the first read. For
    // example, an expected 3 with only 2 iterated is rejected.
    if (result.size() != expected || input.size() != expected) {
      receipt.captureFailure = JunctionRoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION;
      receipt.captureDetail = "intent collection changed during capture";
      return null;
    }
    return result;
  }

  /**
   * Requires the topology route, arc, junction node, graph edge and engineered route to agree on
   * route ID, dimension, graph endpoints and road classes. It returns false when there is no
   * engineered route.
   */
  private static boolean routeMatches(JunctionRoutingRoute route, JunctionRoutingArc arc,
      JunctionRoutingNode node, RoadEdge edge, EngineeredRoute engineered) {
    if (engineered == null) {
      return false;
    }
    // Exactly one of the two orientations may match. An edge whose first and second nodes are the
    // same makes both true and is rejected by forward != reverse.
    final boolean forward = route.alignmentStartNodeId().equals(edge.firstNodeId())
        && route.alignmentEndNodeId().equals(edge.secondNodeId());
    final boolean reverse = route.alignmentStartNodeId().equals(edge.secondNodeId())
        && route.alignmentEndNodeId().equals(edge.firstNodeId());
    // The requested class must agree across the edge, topology route and engineered route, and the
    // effective class across the engineered route, topology route and arc.
    return route.routeId().equals(edge.id())
        && arc.routeId().equals(route.routeId())
        && route.dimension().equals(edge.dimension())
        && arc.dimension().equals(edge.dimension())
        && node.position().dimension().equals(edge.dimension())
        && route.graphFirstNodeId().equals(edge.firstNodeId())
        && route.graphSecondNodeId().equals(edge.secondNodeId())
        && forward != reverse
        && route.requestedRoadClass() == edge.roadClass()
        && route.requestedRoadClass() == engineered.requestedRoadClass()
        && route.effectiveRoadClass() == engineered.effectiveRoadClass()
        && arc.effectiveRoadClass() == route.effectiveRoadClass()
        && engineered.edgeId().equals(edge.id());
  }

  /**
   * Returns null when the alignment endpoints match the edge endpoints in neither orientation; the
   * orientation check comes first, so an edge matching both ways counts as forward.
   */
  private static RoadFunctionDirection directionTowardJunction(JunctionRoutingRoute route,
      RoadEdge edge, boolean endsAtJunction) {
    final boolean forward;
    if (route.alignmentStartNodeId().equals(edge.firstNodeId())
        && route.alignmentEndNodeId().equals(edge.secondNodeId())) {
      forward = true;
    } else if (route.alignmentStartNodeId().equals(edge.secondNodeId())
        && route.alignmentEndNodeId().equals(edge.firstNodeId())) {
      forward = false;
    } else {
      return null;
    }
    // The direction is FIRST_TO_SECOND when endsAtJunction equals forward. For example, a forward
    // alignment with the arc ending at the junction gives FIRST_TO_SECOND, and the same alignment
    // with the arc starting there gives SECOND_TO_FIRST.
    return endsAtJunction == forward ? RoadFunctionDirection.FIRST_TO_SECOND
        : RoadFunctionDirection.SECOND_TO_FIRST;
  }

  /**
   * Checks that the assignment describes this edge and engineered route, carries the plan's
   * revision and roots, and has a function compatible with its effective class and vehicle
   * capability.
   */
  private static boolean assignmentMatches(RoadFunctionAssignment assignment, RoadEdge edge,
      EngineeredRoute route, RoadFunctionPlan plan) {
    return assignment.edgeId().equals(edge.id())
        && assignment.dimension().equals(edge.dimension())
        && assignment.firstNodeId().equals(edge.firstNodeId())
        && assignment.secondNodeId().equals(edge.secondNodeId())
        && assignment.requestedRoadClass() == edge.roadClass()
        && assignment.requestedRoadClass() == route.requestedRoadClass()
        && assignment.effectiveRoadClass() == route.effectiveRoadClass()
        && assignment.routeRevision() == plan.routeRevision()
        && assignment.graphRootSha256().equals(plan.graphRootSha256())
        && assignment.engineeringRootSha256().equals(plan.engineeringRootSha256())
        && assignment.function().isCompatible(
        assignment.effectiveRoadClass(), assignment.vehicleCapability());
  }

  /**
   * Rules are tested in a fixed order and the first one broken is returned, so one intent reports
   * a single failure even when several rules fail.
   */
  private static JunctionRoadFunctionSignFailure validateSemantics(
      JunctionDirectionalSignIntent intent, RoadFunctionAssignment assignment,
      boolean waterBridge) {
    // Bridge-approach signs are refused outright by this adapter.
    if (intent.variant() == DirectionalSignVariant.BRIDGE_APPROACH) {
      return JunctionRoadFunctionSignFailure.BRIDGE_APPROACH_EVIDENCE_REQUIRED;
    }
    // A destination-biome sign needs all three conditions together: an interregional highway
    // function, a gantry purpose and a route with a water-bridge segment.
    if (intent.variant() == DirectionalSignVariant.DESTINATION_BIOME
        && (assignment.function() != RoadFunction.INTERREGIONAL_HIGHWAY
        || intent.purpose() != PhysicalSignPurpose.HIGHWAY_GANTRY
        || !waterBridge)) {
      return JunctionRoadFunctionSignFailure
          .DESTINATION_BIOME_REQUIRES_WATER_BRIDGE_HIGHWAY;
    }
    // This check comes after the biome rule, so a biome gantry on the wrong road reports the biome
    // failure first.
    if (intent.purpose() == PhysicalSignPurpose.HIGHWAY_GANTRY
        && assignment.function() != RoadFunction.INTERREGIONAL_HIGHWAY) {
      return JunctionRoadFunctionSignFailure
          .HIGHWAY_GANTRY_REQUIRES_INTERREGIONAL_HIGHWAY;
    }
    // The remaining purposes are limited by the per-function table below.
    if (!purposeAllowed(assignment.function(), intent.purpose())) {
      return JunctionRoadFunctionSignFailure.PURPOSE_NOT_ALLOWED_FOR_FUNCTION;
    }
    return JunctionRoadFunctionSignFailure.NONE;
  }

  /**
   * Maps each road function to the sign purposes it permits. For example, REGIONAL_MAIN permits
   * only advance-direction and confirmation signs.
   */
  private static boolean purposeAllowed(RoadFunction function, PhysicalSignPurpose purpose) {
    // This switch expression has no default branch, so a new RoadFunction constant will not
    // compile until it is given a case here.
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
      // Pedestrian trails permit only trail or viewpoint signs.
      case PEDESTRIAN_TRAIL -> purpose == PhysicalSignPurpose.TRAIL_OR_VIEWPOINT;
    };
  }

  /**
   * Estimates total work as the sum of every inventory size, plus a cost for each intent that
   * grows with the log of the intent count, plus five units per target. Every step uses exact
   * arithmetic so overflow throws.
   */
  private static long requiredWork(MutableReceipt receipt, int intentCount) {
    long work = receipt.graphEdgesAvailable;
    // Engineering routes are counted twice.
    work = Math.addExact(work, Math.multiplyExact(2L, receipt.engineeringRoutesAvailable));
    work = Math.addExact(work, receipt.engineeringSegmentsAvailable);
    work = Math.addExact(work, receipt.topologyNodesAvailable);
    work = Math.addExact(work, receipt.topologyRoutesAvailable);
    work = Math.addExact(work, receipt.topologyArcsAvailable);
    work = Math.addExact(work, receipt.functionAssignmentsAvailable);
    work = Math.addExact(work, receipt.functionDestinationsAvailable);
    // Fixed cost per intent plus a term growing with the log of the intent count.
    long fixedPerIntent = 25L + 2L * ceilLog2(Math.max(1, intentCount));
    // For 4 intents, ceilLog2(4) = 2, so each intent costs 25 + 4 = 29 units and the four together
    // cost 116.
    work = Math.addExact(work, Math.multiplyExact((long) intentCount, fixedPerIntent));
    // Each submitted target adds five units; for example, 6 targets add 30.
    work = Math.addExact(work, Math.multiplyExact((long) receipt.submittedTargets, 5L));
    return work;
  }

  /**
   * Returns the smallest k with 2^k at least value, and 0 for value 1 or less.
   */
  private static int ceilLog2(int value) {
    if (value <= 1) {
      return 0;
    }
    // For value 5, value-1 = 4 has 29 leading zeros, so the result is 3; for value 4, value-1 = 3
    // has 30 leading zeros, so the result is 2.
    return 32 - Integer.numberOfLeadingZeros(value - 1);
  }

  /**
   * Records the failure, zeroes the issued count and freezes the receipt. Both the failure and the
   * detail must be non-null, which is why callers pass a fixed text where no message exists.
   */
  private static JunctionRoadFunctionSignAdaptationResult reject(
      JunctionRoadFunctionSignFailure failure, String detail, MutableReceipt receipt) {
    receipt.outcome = Objects.requireNonNull(failure, "failure");
    receipt.issuedBindings = 0;
    return new JunctionRoadFunctionSignAdaptationResult(Optional.empty(), failure,
        Objects.requireNonNull(detail, "detail"), receipt.freeze());
  }

  /**
   * Holds the allowed destination IDs for each travel direction of one route, as immutable copies.
   */
  private record AuthorizedDirections(Set<String> forward, Set<String> reverse) {
    private AuthorizedDirections {
      forward = Set.copyOf(forward);
      reverse = Set.copyOf(reverse);
    }

    /**
     * Any direction other than FIRST_TO_SECOND selects the reverse set.
     */
    private Set<String> forDirection(RoadFunctionDirection direction) {
      return direction == RoadFunctionDirection.FIRST_TO_SECOND ? forward : reverse;
    }
  }

  /**
   * Collects counts and roots across one adapt call. The final fields are set once from the
   * inputs, and the rest are updated while the call runs.
   */
  private static final class MutableReceipt {
    private final int submittedIntents;
    private final int graphEdgesAvailable;
    private final int engineeringRoutesAvailable;
    private final int topologyNodesAvailable;
    private final int topologyRoutesAvailable;
    private final int topologyArcsAvailable;
    private final int functionAssignmentsAvailable;
    private final int functionDestinationsAvailable;
    private final String graphRoot;
    private final String engineeringRoot;
    private final String alignmentRoot;
    private final String topologyRoot;
    private final String functionPlanRoot;
    private final String limitsRoot;
    private int examinedIntents;
    private int issuedBindings;
    private int submittedTargets;
    private int examinedTargets;
    private int graphEdgesIndexed;
    private int engineeringRoutesIndexed;
    /**
     * This field stays non-final because the segment total is only known after the routes have
     * been summed.
     */
    private int engineeringSegmentsAvailable;
    private int engineeringSegmentsExamined;
    private int functionAssignmentsIndexed;
    private int functionDestinationsIndexed;
    /**
     * A long, so that sums of several int inventories can be compared with the work bound.
     */
    private long workUnits;
    /**
     * This value stays in place until adapt or reject sets the real outcome.
     */
    private JunctionRoadFunctionSignFailure outcome =
        JunctionRoadFunctionSignFailure.EMPTY_INTENTS;
    /**
     * Fallback failure and detail used by adapt if capture returns null without naming a cause.
     */
    private JunctionRoadFunctionSignFailure captureFailure =
        JunctionRoadFunctionSignFailure.UNSTABLE_INTENT_COLLECTION;
    private String captureDetail = "unstable intent collection";

    private MutableReceipt(int submittedIntents, int graphEdgesAvailable,
        int engineeringRoutesAvailable, int topologyNodesAvailable,
        int topologyRoutesAvailable, int topologyArcsAvailable,
        int functionAssignmentsAvailable, int functionDestinationsAvailable,
        String graphRoot, String engineeringRoot, String alignmentRoot,
        String topologyRoot, String functionPlanRoot, String limitsRoot) {
      this.submittedIntents = submittedIntents;
      this.graphEdgesAvailable = graphEdgesAvailable;
      this.engineeringRoutesAvailable = engineeringRoutesAvailable;
      this.topologyNodesAvailable = topologyNodesAvailable;
      this.topologyRoutesAvailable = topologyRoutesAvailable;
      this.topologyArcsAvailable = topologyArcsAvailable;
      this.functionAssignmentsAvailable = functionAssignmentsAvailable;
      this.functionDestinationsAvailable = functionDestinationsAvailable;
      this.graphRoot = graphRoot;
      this.engineeringRoot = engineeringRoot;
      this.alignmentRoot = alignmentRoot;
      this.topologyRoot = topologyRoot;
      this.functionPlanRoot = functionPlanRoot;
      this.limitsRoot = limitsRoot;
    }

    /**
     * Builds an immutable receipt from the current values. It may be called more than once,
     * because the success path freezes before issuing the set and a refused set freezes again
     * through reject.
     */
    private JunctionRoadFunctionSignReceipt freeze() {
      return new JunctionRoadFunctionSignReceipt(
          2, submittedIntents,
          examinedIntents, issuedBindings, submittedTargets, examinedTargets,
          graphEdgesAvailable, graphEdgesIndexed, engineeringRoutesAvailable,
          engineeringRoutesIndexed, engineeringSegmentsAvailable,
          engineeringSegmentsExamined, topologyNodesAvailable,
          topologyRoutesAvailable, topologyArcsAvailable,
          functionAssignmentsAvailable, functionAssignmentsIndexed,
          functionDestinationsAvailable, functionDestinationsIndexed, workUnits,
          outcome, graphRoot, engineeringRoot, alignmentRoot, topologyRoot,
          functionPlanRoot, limitsRoot);
    }
  }
}

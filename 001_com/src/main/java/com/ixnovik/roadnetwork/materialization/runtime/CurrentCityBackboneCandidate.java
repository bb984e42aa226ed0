/*
 * Builds a road backbone candidate for the level's current set of city gateway publications,
 * re-checks it, and derives staged sub-candidates from it. The private planCurrentAttempt
 * validates the gateway census and runs GatewayBackbonePlanner. It can also check the result
 * against an active incremental graph, and it issues an immutable candidate only after confirming
 * that the census is still current. Each rejection returns a PlanningAttempt carrying a reason
 * string. planInitialAlternative replans an initial topology with a list of deferred edges that
 * must extend the previous candidate's list. constructionSection, firstAcceptedCityPairStage and
 * nextAcceptedCityStage derive candidates that keep the same level, gateways and topology but
 * carry a smaller graph and a subset of active stubs.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.gateway.GatewayPublicationIndexV1;
import com.ixnovik.roadnetwork.gateway.VerifiedGatewayPublication;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackboneLimits;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanner;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayBackbonePlanningResult;
import com.ixnovik.roadnetwork.gateway.backbone.GatewayStub;
import com.ixnovik.roadnetwork.gateway.backbone.VerifiedGatewayBackbonePlan;
import com.ixnovik.roadnetwork.materialization.runtime.CurrentChunkStructureTargetRegistry.Snapshot;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.ConstructionSectionDescriptor;
import com.ixnovik.roadnetwork.planning.GraphPlanningLimits;
import com.ixnovik.roadnetwork.planning.IncrementalGraphLimits;
import com.ixnovik.roadnetwork.planning.IncrementalGraphResult;
import com.ixnovik.roadnetwork.planning.IncrementalSparseGraphPlanner;
import com.ixnovik.roadnetwork.planning.SparseGraphPlanner;

import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.server.level.ServerLevel;

/**
 * Both constructors are private, so an instance is either issued by planCurrentAttempt or derived
 * from an existing candidate by one of the stage or section methods.
 */
public final class CurrentCityBackboneCandidate {

    private final ServerLevel level;
    private final CurrentCityGatewaySet cityGateways;
    /**
     * The full verified plan. Derived stage and section candidates keep this value while their
     * graph and activeStubs shrink.
     */
    private final VerifiedGatewayBackbonePlan topology;
    /**
     * Can differ from topology.graph(): it is the untouched or extended incremental base, or the
     * reduced graph of a stage or section.
     */
    private final SparseRoadGraph graph;
    /**
     * When empty, requireCurrent skips the structure check entirely.
     */
    private final Optional<Snapshot> structureSnapshot;
    /**
     * Captured once at construction. requireCurrent fails as soon as the gateway index reports a
     * different canonical root.
     */
    private final String readyIndexRootSha256;
    private final List<String> cityIds;
    /**
     * True only for a plan made with no incremental base and no deferred edges.
     * planInitialAlternative refuses to start from a candidate without it.
     */
    private final boolean initialTopology;
    /**
     * Deferred edges in the order they were added. A later alternative's list must begin with
     * exactly this list.
     */
    private final List<SparseGraphPlanner.DeferredEdge> failedEdges;
    /**
     * Always a subset of topology.stubs(). When it has fewer entries than the topology,
     * isCityStage reports a city stage.
     */
    private final List<GatewayStub> activeStubs;

    /**
     * Outcome of one planning pass. The detail string is empty only on the success path, and the
     * topology result is kept on most rejections so callers can inspect the planner's output.
     */
    record PlanningAttempt(Optional<CurrentCityBackboneCandidate> candidate,
                           Optional<GatewayBackbonePlanningResult> topologyResult,
                           String detail) {
        PlanningAttempt {
            Objects.requireNonNull(candidate, "candidate");
            Objects.requireNonNull(topologyResult, "topologyResult");
            Objects.requireNonNull(detail, "detail");
            // A candidate may only accompany a topology result whose planned() flag is true;
            // anything else is a construction error, not a rejection.
            if (candidate.isPresent()
                    && (topologyResult.isEmpty() || !topologyResult.orElseThrow().planned())) {
                throw new IllegalArgumentException("CANDIDATE_WITHOUT_TOPOLOGY");
            }
        }

        static PlanningAttempt rejected(String detail) {
            return new PlanningAttempt(Optional.empty(), Optional.empty(), detail);
        }

        /**
         * Detail is built as failure name, colon, graph failure name, plus ":" and the planner
         * detail when that detail is not blank, e.g. "X:Y" or "X:Y:more".
         */
        static PlanningAttempt rejected(GatewayBackbonePlanningResult result) {
            return new PlanningAttempt(Optional.empty(), Optional.of(result), result.failure().name()
                    + ":" + result.graphFailure().name()
                    + (result.detail().isBlank() ? "" : ":" + result.detail()));
        }
    }

    private CurrentCityBackboneCandidate(ServerLevel level, CurrentCityGatewaySet cityGateways,
                                         VerifiedGatewayBackbonePlan topology, SparseRoadGraph graph,
                                         Optional<Snapshot> structureSnapshot,
                                         boolean initialTopology,
                                         List<SparseGraphPlanner.DeferredEdge> failedEdges) {
        // Without an explicit stub list, every topology stub is active, which yields a full-graph
        // candidate rather than a city stage.
        this(level, cityGateways, topology, graph, structureSnapshot, initialTopology,
                failedEdges, topology.stubs());
    }

    private CurrentCityBackboneCandidate(ServerLevel level, CurrentCityGatewaySet cityGateways,
                                         VerifiedGatewayBackbonePlan topology, SparseRoadGraph graph,
                                         Optional<Snapshot> structureSnapshot,
                                         boolean initialTopology,
                                         List<SparseGraphPlanner.DeferredEdge> failedEdges,
                                         List<GatewayStub> activeStubs) {
        this.level = level;
        this.cityGateways = cityGateways;
        this.topology = topology;
        this.graph = graph;
        this.structureSnapshot = structureSnapshot;
        this.readyIndexRootSha256 = cityGateways.index().canonicalRootSha256();
        // City ids are recorded in index order at issue time and are never refreshed afterwards.
        this.cityIds = cityGateways.index().cities().stream()
                .map(GatewayPublicationIndexV1.CityEntry::cityId)
                .toList();
        this.initialTopology = initialTopology;
        // Defensive copies make the stored lists immutable even if the caller later changes its
        // own lists.
        this.failedEdges = List.copyOf(Objects.requireNonNull(failedEdges, "failedEdges"));
        this.activeStubs = List.copyOf(Objects.requireNonNull(activeStubs, "activeStubs"));
        // An empty active-stub list is allowed only when the graph assesses as a construction
        // stage; any stub not found in the topology is rejected regardless of stage.
        if ((this.activeStubs.isEmpty() && !isConstructionStage())
                || !topology.stubs().containsAll(this.activeStubs)) {
            throw new IllegalArgumentException("ACTIVE_STUBS_NOT_FROM_CURRENT_TOPOLOGY");
        }
    }

    /**
     * A null level yields an empty result instead of an exception. The gateway set is resolved
     * from the level, and an unresolvable set becomes null, which planCurrentAttempt rejects.
     */
    public static Optional<CurrentCityBackboneCandidate> planCurrent(
            ServerLevel level, GraphPlanningLimits graphLimits, GatewayBackboneLimits backboneLimits) {
        if (level == null) {
            return Optional.empty();
        }
        Objects.requireNonNull(graphLimits, "graphLimits");
        Objects.requireNonNull(backboneLimits, "backboneLimits");
        return planCurrent(level, CurrentCityGatewaySet.resolve(level).orElse(null),
                Optional.empty(), Optional.empty(),
                graphLimits, backboneLimits,
                CurrentRoadPlanRuntimeCoordinator.defaultIncrementalLimits());
    }

    public static Optional<CurrentCityBackboneCandidate> planCurrent(
            ServerLevel level, CurrentCityGatewaySet cityGateways,
            GraphPlanningLimits graphLimits, GatewayBackboneLimits backboneLimits) {
        // Plans without a structure snapshot or incremental base, using the coordinator's default
        // incremental limits.
        return planCurrent(level, cityGateways, Optional.empty(), Optional.empty(),
                graphLimits, backboneLimits,
                CurrentRoadPlanRuntimeCoordinator.defaultIncrementalLimits());
    }

    static Optional<CurrentCityBackboneCandidate> planCurrent(
            ServerLevel level, CurrentCityGatewaySet cityGateways,
            Optional<Snapshot> structureSnapshot,
            Optional<SparseRoadGraph> incrementalBase,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            IncrementalGraphLimits incrementalLimits) {
        // Discards the rejection detail and keeps only the optional candidate.
        return planCurrentAttempt(level, cityGateways, structureSnapshot, incrementalBase,
                graphLimits, backboneLimits, incrementalLimits).candidate();
    }

    static PlanningAttempt planCurrentAttempt(
            ServerLevel level, CurrentCityGatewaySet cityGateways,
            Optional<Snapshot> structureSnapshot,
            Optional<SparseRoadGraph> incrementalBase,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            IncrementalGraphLimits incrementalLimits) {
        // A fresh plan has no deferred edges, no preserved edge ids, no prior topology and a
        // failed-prefix length of zero.
        return planCurrentAttempt(level, cityGateways, structureSnapshot, incrementalBase,
                graphLimits, backboneLimits, incrementalLimits, List.of(), Set.of(),
                Optional.empty(), 0);
    }

    /**
     * Core pipeline. It checks inputs, plans the topology, optionally reconciles with an active
     * incremental graph, re-checks the census, then builds and re-verifies the candidate. Each
     * step returns early with its own detail code.
     */
    private static PlanningAttempt planCurrentAttempt(
            ServerLevel level, CurrentCityGatewaySet cityGateways,
            Optional<Snapshot> structureSnapshot,
            Optional<SparseRoadGraph> incrementalBase,
            GraphPlanningLimits graphLimits,
            GatewayBackboneLimits backboneLimits,
            IncrementalGraphLimits incrementalLimits,
            List<SparseGraphPlanner.DeferredEdge> failedEdges,
            Set<String> preservedEdgeIds,
            Optional<VerifiedGatewayBackbonePlan> previousTopology,
            int failedPrefixLength) {
        // Missing level or gateway set is reported as a rejection rather than thrown, unlike the
        // other null arguments below.
        if (level == null || cityGateways == null) {
            return PlanningAttempt.rejected("CURRENT_GATEWAY_WITNESS_UNAVAILABLE");
        }
        Objects.requireNonNull(structureSnapshot, "structureSnapshot");
        Objects.requireNonNull(incrementalBase, "incrementalBase");
        List<SparseGraphPlanner.DeferredEdge> safeFailedEdges =
                List.copyOf(Objects.requireNonNull(failedEdges, "deferredBackboneEdges"));
        Set<String> safePreservedEdgeIds =
                Set.copyOf(Objects.requireNonNull(preservedEdgeIds, "requiredAcceptedEdgeIds"));
        Optional<VerifiedGatewayBackbonePlan> safePreviousTopology =
                Objects.requireNonNull(previousTopology, "priorPlan");
        Objects.requireNonNull(graphLimits, "graphLimits");
        Objects.requireNonNull(backboneLimits, "backboneLimits");
        Objects.requireNonNull(incrementalLimits, "incrementalLimits");
        // Deferred-edge replanning and incremental extension are mutually exclusive; a request
        // that combines them is rejected before any planning work.
        if (incrementalBase.isPresent() && !safeFailedEdges.isEmpty()) {
            return PlanningAttempt.rejected("INITIAL_TOPOLOGY_DEFERRAL_CANNOT_REPLAN_ACTIVE_GRAPH");
        }
        // The census must be current and match the index before planning, so the planner never
        // sees publications that disagree with the ready index.
        if (!cityGateways.requireCurrent(level)
                || !matchesReadyCensus(cityGateways.index().cities(), cityGateways.publications())) {
            return PlanningAttempt.rejected("CURRENT_GATEWAY_CENSUS_STALE_OR_INCOMPLETE");
        }
        // Only a present snapshot that is no longer current rejects; an empty snapshot passes.
        if (structureSnapshot.filter(snapshot -> !snapshot.requireCurrent(level, cityGateways)).isPresent()) {
            return PlanningAttempt.rejected("CURRENT_STRUCTURE_SNAPSHOT_STALE");
        }
        // The planner receives an empty list of structure nodes, so every later use of
        // structureNodes works on zero elements.
        List<RoadNode> structureNodes = List.of();
        GatewayBackbonePlanningResult result = new GatewayBackbonePlanner()
                .plan(cityGateways.publications(), structureNodes, graphLimits, backboneLimits,
                        safeFailedEdges, safePreservedEdgeIds, safePreviousTopology, failedPrefixLength);
        if (!result.planned()) {
            return PlanningAttempt.rejected(result);
        }
        // The planner's receipt must report exactly as many other nodes examined as were supplied,
        // here zero; any mismatch withholds the candidate.
        if (result.receipt().otherNodesExamined() != structureNodes.size()) {
            return new PlanningAttempt(Optional.empty(), Optional.of(result),
                    "STRUCTURE_TARGET_CENSUS_NOT_FULLY_EXAMINED");
        }
        VerifiedGatewayBackbonePlan topology = result.plan().orElseThrow();
        SparseRoadGraph graph = topology.graph();
        // With an incremental base, the re-planned topology only validates the base. The
        // candidate's graph becomes the base itself or an extension of it, not topology.graph().
        if (incrementalBase.isPresent()) {
            // Every node of the active base graph must reappear unchanged in the re-planned topology.
            SparseRoadGraph base = incrementalBase.orElseThrow();
            Map<String, RoadNode> reconstructedNodes = new HashMap<>();
            graph.nodes().forEach(node -> reconstructedNodes.put(node.id(), node));
            Set<String> engineFactIds = new HashSet<>();
            structureNodes.forEach(node -> engineFactIds.add(node.id()));
            for (RoadNode baseNode : base.nodes()) {
                RoadNode reconstructedNode = reconstructedNodes.get(baseNode.id());
                // Base nodes sourced from foreign structures must be among the supplied structure
                // nodes and unchanged. Because engineFactIds is built from the empty
                // structureNodes, any base node carrying this prefix ends in
                // INCREMENTAL_STRUCTURE_TARGET_CHANGED.
                if (baseNode.sourceReference().startsWith("b7_roads:foreign_structure/")) {
                    if (!engineFactIds.contains(baseNode.id()) || !baseNode.equals(reconstructedNode)) {
                        return new PlanningAttempt(Optional.empty(), Optional.of(result),
                                "INCREMENTAL_STRUCTURE_TARGET_CHANGED");
                    }
                } else if (!baseNode.equals(reconstructedNode)) {
                    return new PlanningAttempt(Optional.empty(), Optional.of(result),
                            "INCREMENTAL_BASE_NODE_CHANGED");
                }
            }
            Set<String> baseNodeIds = new HashSet<>();
            base.nodes().forEach(node -> baseNodeIds.add(node.id()));
            // Structure nodes not already in the base are appended. With structureNodes empty this
            // list is empty, so the base graph is kept as it stands.
            List<RoadNode> appended = structureNodes.stream()
                    .filter(node -> !baseNodeIds.contains(node.id()))
                    .toList();
            if (appended.isEmpty()) {
                graph = base;
            } else {
                // Only new nodes are handed to the incremental planner, which keeps the base and
                // reports acceptance or a failure with detail.
                IncrementalGraphResult extension = new IncrementalSparseGraphPlanner(incrementalLimits)
                        .extend(base, appended);
                if (!extension.accepted()) {
                    return new PlanningAttempt(Optional.empty(), Optional.of(result),
                            "INCREMENTAL_GRAPH_REJECTED:" + extension.failure().name()
                                    + (extension.detail().isBlank() ? "" : ":" + extension.detail()));
                }
                graph = extension.graph().orElseThrow();
            }
        }
        // Every endpoint of every publication needs its own stub. For example, five publications
        // with four endpoints each require 20 stubs.
        int requiredStubs = cityGateways.publications().stream()
                .mapToInt(publication -> publication.endpoints().size()).sum();
        // Census currency is checked again after planning, so a candidate is never issued against
        // gateways that changed while the topology was being built.
        if (topology.stubs().size() != requiredStubs || !cityGateways.requireCurrent(level)
                || !matchesReadyCensus(cityGateways.index().cities(), cityGateways.publications())) {
            return new PlanningAttempt(Optional.empty(), Optional.of(result),
                    "CURRENT_GATEWAY_CENSUS_CHANGED_AFTER_TOPOLOGY");
        }
        CurrentCityBackboneCandidate candidate = new CurrentCityBackboneCandidate(
                level, cityGateways, topology, graph, structureSnapshot, incrementalBase.isEmpty()
                && safeFailedEdges.isEmpty(), safeFailedEdges);
        // A last check on the constructed candidate itself: it must be bound to this exact gateway
        // set instance and still pass every currency test.
        if (!candidate.issuedFor(cityGateways) || !candidate.requireCurrent(level)) {
            return new PlanningAttempt(Optional.empty(), Optional.of(result),
                    "CURRENT_GATEWAY_CANDIDATE_STALE_AT_ISSUE");
        }
        return new PlanningAttempt(Optional.of(candidate), Optional.of(result), "");
    }

    /**
     * Starts the deferral chain from an initial candidate by deferring one of its edges and
     * preserving all remaining non-leaf edges, then delegates with previous set to initial.
     */
    static PlanningAttempt planInitialAlternative(
            CurrentCityBackboneCandidate initial, String failedEdgeId,
            GraphPlanningLimits graphLimits, GatewayBackboneLimits backboneLimits,
            IncrementalGraphLimits incrementalLimits) {
        Objects.requireNonNull(initial, "initial");
        Objects.requireNonNull(failedEdgeId, "failedEdgeId");
        // The failed edge must exist in the initial graph. The search matches by id and takes the
        // first match.
        RoadEdge failed = initial.graph.edges().stream()
                .filter(edge -> edge.id().equals(failedEdgeId)).findFirst().orElse(null);
        if (failed == null) {
            return PlanningAttempt.rejected("DEFERRED_EDGE_NOT_IN_INITIAL_GRAPH");
        }
        // The deferral is bound to the digest of the graph it came from, which the delegated
        // method checks against previous.graph.
        SparseGraphPlanner.DeferredEdge deferred = new SparseGraphPlanner.DeferredEdge(
                initial.graph.deterministicDigest(), failed.id(),
                failed.firstNodeId(), failed.secondNodeId());
        // Stub leaf edges belong to the gateway backbone itself, so they are neither preserved nor
        // deferrable.
        Set<String> backboneEdgeIds = new HashSet<>();
        initial.topology.stubs()
                .forEach(stub -> backboneEdgeIds.add(stub.leafEdge().id()));
        Set<String> preserved = new HashSet<>();
        initial.graph.edges().stream()
                .filter(edge -> !edge.id().equals(failedEdgeId)
                        && !backboneEdgeIds.contains(edge.id()))
                .forEach(edge -> preserved.add(edge.id()));
        // The initial candidate has an empty failedEdges list, since initialTopology requires
        // that. A single-element list therefore passes the prefix check in the delegated method.
        return planInitialAlternative(initial, initial, List.of(deferred), preserved,
                graphLimits, backboneLimits, incrementalLimits);
    }

    /**
     * Replans with a longer list of deferred edges. Only the new tail entries are validated
     * against the previous candidate's graph, and the result is accepted only when the initial
     * node and stub census is unchanged and the graph digest differs.
     */
    static PlanningAttempt planInitialAlternative(
            CurrentCityBackboneCandidate initial, CurrentCityBackboneCandidate previous,
            List<SparseGraphPlanner.DeferredEdge> failedEdges, Set<String> preservedEdgeIds,
            GraphPlanningLimits graphLimits, GatewayBackboneLimits backboneLimits,
            IncrementalGraphLimits incrementalLimits) {
        Objects.requireNonNull(initial, "initial");
        Objects.requireNonNull(previous, "previous");
        List<SparseGraphPlanner.DeferredEdge> failed =
                List.copyOf(Objects.requireNonNull(failedEdges, "failedEdges"));
        Set<String> safePreserved =
                Set.copyOf(Objects.requireNonNull(preservedEdgeIds, "acceptedEdgeIds"));
        // Both candidates must share the same level and gateway set instances and both must still
        // be current. initial must be an initial topology, and at least one deferred edge is
        // needed.
        if (!initial.initialTopology || failed.isEmpty()
                || initial.level != previous.level
                || initial.cityGateways != previous.cityGateways
                || !initial.requireCurrent(initial.level)
                || !previous.requireCurrent(previous.level)) {
            return PlanningAttempt.rejected("ALTERNATIVE_REQUIRES_CURRENT_INITIAL_TOPOLOGY");
        }
        // The new failure list must extend the previous candidate's failure list.
        if (previous.failedEdges.size() >= failed.size()
                || !previous.failedEdges.equals(failed.subList(0, previous.failedEdges.size()))) {
            // For example, previous [e1] with failed [e1, e2] passes, while failed [e2], [e1] or
            // [e2, e1] is rejected.
            return PlanningAttempt.rejected("DEFERRED_EDGE_PREFIX_NOT_IN_PREVIOUS_PLAN");
        }
        Map<String, RoadEdge> previousEdgesById = new HashMap<>();
        previous.graph.edges().forEach(edge -> previousEdgesById.put(edge.id(), edge));
        String previousDigest = previous.graph.deterministicDigest();
        // Each newly added deferral must cite the previous graph's digest and an edge of that
        // graph with identical endpoint ids in the same order.
        for (int index = previous.failedEdges.size(); index < failed.size(); index++) {
            SparseGraphPlanner.DeferredEdge deferred = failed.get(index);
            RoadEdge edge = previousEdgesById.get(deferred.edgeId());
            if (!previousDigest.equals(deferred.originalGraphRootSha256())
                    || edge == null
                    || !deferred.firstNodeId().equals(edge.firstNodeId())
                    || !deferred.secondNodeId().equals(edge.secondNodeId())) {
                return PlanningAttempt.rejected("DEFERRED_EDGE_NOT_IN_PREVIOUS_GRAPH");
            }
        }
        Set<String> backboneEdgeIds = new HashSet<>();
        initial.topology.stubs()
                .forEach(stub -> backboneEdgeIds.add(stub.leafEdge().id()));
        Set<String> deferredIds = new HashSet<>();
        for (SparseGraphPlanner.DeferredEdge deferred : failed) {
            // Rejected when an edge id is deferred twice or a deferred id is a stub leaf edge.
            if (!deferredIds.add(deferred.edgeId())
                    || backboneEdgeIds.contains(deferred.edgeId())) {
                return PlanningAttempt.rejected("INVALID_FAILED_BACKBONE_EDGE_SET");
            }
        }
        // Despite its name, this flag is true when some preserved id is missing from the previous
        // graph or is also deferred, and that case is rejected.
        boolean acceptedEdgesSurvive = safePreserved.stream().anyMatch(id ->
                !previousEdgesById.containsKey(id) || deferredIds.contains(id));
        if (acceptedEdgesSurvive) {
            return PlanningAttempt.rejected("ACCEPTED_EDGE_NOT_IN_PREVIOUS_GRAPH");
        }
        // Replanning always starts from the initial gateways and snapshot without an incremental
        // base. The previous topology and the count of already-known deferrals are passed to the
        // planner.
        PlanningAttempt result = planCurrentAttempt(initial.level, initial.cityGateways,
                initial.structureSnapshot, Optional.empty(), graphLimits,
                backboneLimits, incrementalLimits, failed, safePreserved,
                Optional.of(previous.topology), previous.failedEdges.size());
        CurrentCityBackboneCandidate replanned = result.candidate().orElse(null);
        if (replanned == null) {
            return result;
        }
        // Stub roots are compared as sorted lists, so stub order does not matter but duplicates
        // and counts do.
        List<String> initialStubRoots = initial.topology.stubs().stream()
                .map(GatewayStub::rootSha256).sorted().toList();
        List<String> replannedStubRoots = replanned.topology.stubs().stream()
                .map(GatewayStub::rootSha256).sorted().toList();
        Set<RoadEdge> replannedEdges = new HashSet<>(replanned.graph.edges());
        Set<String> replannedEdgeIds = new HashSet<>();
        replanned.graph.edges().forEach(edge -> replannedEdgeIds.add(edge.id()));
        // Accepted only if the node list matches initial exactly and stub roots match. Every
        // preserved edge must survive unchanged (compared by RoadEdge equality, not id), and no
        // deferred id may reappear.
        boolean sameTargets = initial.graph.nodes().equals(replanned.graph.nodes())
                && initialStubRoots.equals(replannedStubRoots)
                && !safePreserved.stream().anyMatch(
                        id -> !replannedEdges.contains(previousEdgesById.get(id)))
                && !deferredIds.stream().anyMatch(replannedEdgeIds::contains);
        // An alternative with the same digest as the previous graph brings no change, so it is
        // rejected like a census mismatch.
        if (!sameTargets || previous.graph.deterministicDigest()
                .equals(replanned.graph.deterministicDigest())) {
            return new PlanningAttempt(Optional.empty(), result.topologyResult(),
                    "ALTERNATIVE_TOPOLOGY_DID_NOT_PRESERVE_BOUND_CENSUS");
        }
        return result;
    }

    /**
     * All checks must hold at once: the same level instance, current gateways, an index root equal
     * to the one captured at issue, a current snapshot if one is held, and an index that still
     * matches the publications.
     */
    public boolean requireCurrent(ServerLevel level) {
        return level == this.level && cityGateways.requireCurrent(level)
                && readyIndexRootSha256.equals(cityGateways.index().canonicalRootSha256())
                && structureSnapshot
                .map(snapshot -> snapshot.requireCurrent(level, cityGateways))
                .orElse(true)
                && matchesReadyCensus(cityGateways.index().cities(), cityGateways.publications());
    }

    /**
     * Identity comparison: a gateway set that is equal but distinct does not count.
     */
    public boolean issuedFor(CurrentCityGatewaySet gateways) {
        return cityGateways == gateways;
    }

    public VerifiedGatewayBackbonePlan topology() { return topology; }

    public SparseRoadGraph graph() { return graph; }

    public List<GatewayStub> activeStubs() { return activeStubs; }

    /**
     * A city stage is any candidate whose active stubs differ in count from the full topology's
     * stubs.
     */
    public boolean isCityStage() {
        return activeStubs.size() != topology.stubs().size();
    }

    /**
     * Depends solely on whether ConstructionSectionDescriptor finds any section in the candidate's
     * graph.
     */
    public boolean isConstructionStage() {
        return !ConstructionSectionDescriptor.assessGraph(graph).isEmpty();
    }

    /**
     * Turns a construction-section offer into a candidate using the offer's graph and attached
     * stubs. This works only from a current full-graph candidate whose graph digest the descriptor
     * was computed on.
     */
    Optional<CurrentCityBackboneCandidate> constructionSection(
            CurrentConstructionSectionPlanner.Offer offer) {
        if (isCityStage() || !requireCurrent(level)) {
            return Optional.empty();
        }
        ConstructionSectionDescriptor descriptor = offer.descriptor();
        // The descriptor must name this graph's digest and one of its edges, and every attached
        // stub must belong to the topology.
        if (!descriptor.fullTopologyRootSha256().equals(graph.deterministicDigest())
                || graph.edges().stream().noneMatch(edge -> edge.id()
                .equals(descriptor.sourceEdgeId()))
                || !topology.stubs().containsAll(offer.attachedStubs())) {
            return Optional.empty();
        }
        // Both endpoints of the section must still be bound to a stub of the current topology.
        for (int index = 0; index < 2; index++) {
            // Index 0 and 1 select the two endpoints. Each endpoint must match one topology stub
            // on gateway node id, anchor id and stub length.
            final int endpointIndex = index;
            boolean liveBinding = topology.stubs().stream().anyMatch(stub ->
                    stub.gatewayNode().id().equals(descriptor.originalGatewayNodeIds()
                            .get(endpointIndex))
                            && stub.backboneAnchor().id().equals(descriptor.originalAnchorIds()
                            .get(endpointIndex))
                            && stub.lengthBlocks() == descriptor.originalStubLengths()
                            .get(endpointIndex));
            if (!liveBinding) {
                return Optional.empty();
            }
        }
        // Section candidates are never initial topologies and keep the existing deferred-edge
        // list.
        return Optional.of(new CurrentCityBackboneCandidate(level, cityGateways, topology,
                offer.graph(), structureSnapshot, false, failedEdges, offer.attachedStubs()));
    }

    /**
     * Returns an unmodifiable set, so several stubs of one city collapse to a single id.
     */
    public Set<String> activeCityIds() {
        return activeStubs.stream().map(GatewayStub::cityId)
                .collect(Collectors.toUnmodifiableSet());
    }

    /**
     * Derives the first two-city stage from a full candidate, then wraps it and re-checks currency
     * on the new candidate.
     */
    Optional<CurrentCityBackboneCandidate> firstAcceptedCityPairStage(Set<String> acceptedEdgeIds) {
        if (isCityStage() || !requireCurrent(level)) {
            return Optional.empty();
        }
        return firstAcceptedCityPairStage(graph, topology.stubs(), acceptedEdgeIds)
                .map(stage -> new CurrentCityBackboneCandidate(level, cityGateways, topology,
                        stage.graph(), structureSnapshot, false, failedEdges, stage.stubs()))
                .filter(candidate -> candidate.requireCurrent(level));
    }

    /**
     * A minimal two-city stage made of two stubs plus the accepted edge that joins their anchors.
     */
    public record CityPairStage(SparseRoadGraph graph, List<GatewayStub> stubs,
                                String crossingEdgeId) {
        public CityPairStage {
            graph = Objects.requireNonNull(graph, "stage graph");
            stubs = List.copyOf(Objects.requireNonNull(stubs, "stage stubs"));
            crossingEdgeId = Objects.requireNonNull(crossingEdgeId, "crossing edge id");
        }
    }

    /**
     * One city added to an active stage. completesFullGraph is set when the expansion reaches all
     * five cities.
     */
    public record CityStageExpansion(SparseRoadGraph graph, List<GatewayStub> stubs,
                                     String crossingEdgeId, String addedCityId,
                                     boolean completesFullGraph) {
        public CityStageExpansion {
            graph = Objects.requireNonNull(graph, "stage graph");
            stubs = List.copyOf(Objects.requireNonNull(stubs, "stage stubs"));
            crossingEdgeId = Objects.requireNonNull(crossingEdgeId, "crossing edge id");
            addedCityId = Objects.requireNonNull(addedCityId, "added city id");
        }
    }

    /**
     * Grows an active stage by one city using the full graph and all stubs. The wrapped result
     * must still be current.
     */
    Optional<CurrentCityBackboneCandidate> nextAcceptedCityStage(
            SparseRoadGraph activeGraph, Set<String> acceptedEdgeIds) {
        if (isCityStage() || !requireCurrent(level)) {
            return Optional.empty();
        }
        return nextAcceptedCityStage(graph, topology.stubs(), activeGraph, acceptedEdgeIds)
                .map(expansion -> new CurrentCityBackboneCandidate(level, cityGateways,
                        topology, expansion.graph(), structureSnapshot, false, failedEdges,
                        expansion.stubs()))
                .filter(candidate -> candidate.requireCurrent(level));
    }

    /**
     * Works only on the exact five-city first capital chain census. An accepted edge that crosses
     * from an active city to an inactive one adds that city with its four stubs, eight nodes and
     * eight edges.
     */
    public static Optional<CityStageExpansion> nextAcceptedCityStage(
            SparseRoadGraph fullGraph, List<GatewayStub> allStubs,
            SparseRoadGraph activeGraph, Set<String> acceptedEdgeIds) {
        Objects.requireNonNull(fullGraph, "full graph");
        Objects.requireNonNull(allStubs, "all stubs");
        Objects.requireNonNull(activeGraph, "active graph");
        Objects.requireNonNull(acceptedEdgeIds, "accepted edge ids");
        // Active graphs of 16 to 32 nodes correspond to two to four cities of eight nodes each.
        // The active graph must be a connected tree, so edges equal nodes minus one, e.g. 16 nodes
        // and 15 edges.
        if (acceptedEdgeIds.isEmpty() || acceptedEdgeIds.size() > 39
                || activeGraph.nodes().size() < 16 || activeGraph.nodes().size() > 32
                || activeGraph.edges().size() != activeGraph.nodes().size() - 1
                || !activeGraph.isConnectedWithinEachDimension()) {
            return Optional.empty();
        }
        // An empty map means the full graph is not the exact census, so no expansion is possible.
        Map<String, String> anchorCity = exactExpansionCensus(fullGraph, allStubs);
        if (anchorCity.isEmpty()) {
            return Optional.empty();
        }
        Set<String> fullEdgeIds = fullGraph.edges().stream()
                .map(RoadEdge::id).collect(Collectors.toSet());
        // Every accepted id must name an edge of the full graph.
        if (!fullEdgeIds.containsAll(acceptedEdgeIds)) {
            return Optional.empty();
        }
        Set<String> activeCities = new HashSet<>();
        for (RoadNode node : activeGraph.nodes()) {
            String city = anchorCity.get(node.id());
            // Each active node must be a census node and equal to the node with the same id in the
            // full graph.
            if (city == null || !node.equals(fullGraph.node(node.id()))) {
                return Optional.empty();
            }
            activeCities.add(city);
        }
        if (activeCities.size() < 2 || activeCities.size() > 4) {
            return Optional.empty();
        }
        // The active graph must equal the full graph restricted to the active cities, with
        // matching order, so it cannot be a partial city.
        List<RoadNode> expectedActiveNodes = fullGraph.nodes().stream()
                .filter(node -> activeCities.contains(anchorCity.get(node.id()))).toList();
        List<RoadEdge> expectedActiveEdges = fullGraph.edges().stream()
                .filter(edge -> activeCities.contains(anchorCity.get(edge.firstNodeId()))
                        && activeCities.contains(anchorCity.get(edge.secondNodeId()))).toList();
        if (!activeGraph.nodes().equals(expectedActiveNodes)
                || !activeGraph.edges().equals(expectedActiveEdges)) {
            return Optional.empty();
        }
        // The first accepted edge that crosses from an active city to an inactive one adds that city.
        for (RoadEdge edge : GatewayBackbonePlanner.firstCapitalChainEvaluationOrder(
                fullGraph, allStubs)) {
            // Edges are visited in the planner's evaluation order; the first accepted crossing
            // edge that passes every check wins.
            if (!acceptedEdgeIds.contains(edge.id())) {
                continue;
            }
            String firstCity = anchorCity.get(edge.firstNodeId());
            String secondCity = anchorCity.get(edge.secondNodeId());
            boolean firstActive = activeCities.contains(firstCity);
            boolean secondActive = activeCities.contains(secondCity);
            // Edges inside the active set or wholly outside it cannot add a city.
            if (firstActive == secondActive) {
                continue;
            }
            String addedCity = firstActive ? secondCity : firstCity;
            Set<String> candidateCities = new HashSet<>(activeCities);
            candidateCities.add(addedCity);
            // Candidate stubs are sorted by gateway id so the resulting stub list does not depend
            // on input order.
            List<GatewayStub> candidateStubs = allStubs.stream()
                    .filter(stub -> candidateCities.contains(stub.cityId()))
                    .sorted(Comparator.comparing(GatewayStub::gatewayId)).toList();
            List<RoadNode> expectedNodes = fullGraph.nodes().stream()
                    .filter(node -> candidateCities.contains(anchorCity.get(node.id()))).toList();
            List<RoadEdge> expectedEdges = fullGraph.edges().stream()
                    .filter(candidate -> candidateCities.contains(anchorCity.get(candidate.firstNodeId()))
                            && candidateCities.contains(anchorCity.get(candidate.secondNodeId()))).toList();
            // Example: adding a third city to a 16-node, 15-edge stage needs 24 nodes, 23 edges
            // and 12 stubs; any other count skips this edge.
            if (expectedNodes.size() != activeGraph.nodes().size() + 8
                    || expectedEdges.size() != activeGraph.edges().size() + 8
                    || candidateStubs.size() != candidateCities.size() * 4
                    || !expectedNodes.containsAll(activeGraph.nodes())
                    || !expectedEdges.containsAll(activeGraph.edges())) {
                continue;
            }
            // With five cities the full graph itself is reused, after checking that it matches the
            // filtered lists and digest exactly.
            boolean completesFullGraph = candidateCities.size() == 5;
            SparseRoadGraph candidateGraph = completesFullGraph
                    ? fullGraph : new SparseRoadGraph(expectedNodes, expectedEdges);
            if (!candidateGraph.isConnectedWithinEachDimension()
                    || completesFullGraph && (!candidateGraph.nodes().equals(expectedNodes)
                    || !candidateGraph.edges().equals(expectedEdges)
                    || !candidateGraph.deterministicDigest().equals(fullGraph.deterministicDigest()))) {
                continue;
            }
            return Optional.of(new CityStageExpansion(candidateGraph, candidateStubs,
                    edge.id(), addedCity, completesFullGraph));
        }
        return Optional.empty();
    }

    // Maps every gateway and anchor node to its city id, or returns an empty map when the
    // graph is not exactly the first capital chain census.
    private static Map<String, String> exactExpansionCensus(SparseRoadGraph graph, List<GatewayStub> stubs) {
        // The census is fixed: 20 stubs give 20 gateway and 20 anchor nodes. There are 39 edges:
        // 20 leaves, three inside each of the five cities, and four joining the cities. All nodes
        // must share one dimension.
        if (stubs.size() != 20
                || graph.nodes().size() != 40
                || graph.edges().size() != 39
                || !GatewayBackbonePlanner.isFirstCapitalChainCensus(stubs)
                || graph.nodes().stream().map(RoadNode::dimension).distinct().count() != 1L
                || !graph.isConnectedWithinEachDimension()) {
            return Map.of();
        }
        Map<String, String> anchorCity = new HashMap<>();
        Map<String, String> nodeCity = new HashMap<>();
        Set<String> leafEdgeIds = new HashSet<>();
        for (GatewayStub stub : stubs) {
            // Each stub must match the graph exactly, with a degree-1 gateway, a unique leaf edge,
            // and gateway and anchor nodes not claimed by any other stub.
            if (!stub.gatewayNode().equals(graph.node(stub.gatewayNode().id()))
                    || !stub.backboneAnchor().equals(graph.node(stub.backboneAnchor().id()))
                    || !graph.edges().contains(stub.leafEdge())
                    || graph.degree(stub.gatewayNode().id()) != 1
                    || !leafEdgeIds.add(stub.leafEdge().id())
                    || nodeCity.putIfAbsent(stub.gatewayNode().id(), stub.cityId()) != null
                    || nodeCity.putIfAbsent(stub.backboneAnchor().id(), stub.cityId()) != null
                    || anchorCity.putIfAbsent(stub.backboneAnchor().id(), stub.cityId()) != null) {
                return Map.of();
            }
        }
        // Every node must belong to a stub, and every non-leaf edge must join two anchors.
        if (graph.nodes().stream().anyMatch(node -> !nodeCity.containsKey(node.id()))
                || graph.edges().stream().anyMatch(edge -> !leafEdgeIds.contains(edge.id())
                && (!anchorCity.containsKey(edge.firstNodeId())
                || !anchorCity.containsKey(edge.secondNodeId())))) {
            return Map.of();
        }
        for (String cityId : GatewayBackbonePlanner.firstCapitalChainCityIds()) {
            List<RoadNode> cityNodes = stubs.stream()
                    .filter(stub -> cityId.equals(stub.cityId()))
                    .map(GatewayStub::backboneAnchor).toList();
            List<RoadEdge> cityEdges = graph.edges().stream()
                    .filter(edge -> cityId.equals(anchorCity.get(edge.firstNodeId()))
                            && cityId.equals(anchorCity.get(edge.secondNodeId()))).toList();
            // Each city's four anchors must be joined by exactly three internal edges into one
            // connected piece.
            if (cityEdges.size() != 3
                    || !new SparseRoadGraph(cityNodes, cityEdges)
                    .isConnectedWithinEachDimension()) {
                return Map.of();
            }
        }
        // Although named anchorCity at call sites, the returned map covers gateway nodes as well
        // as anchors.
        return Map.copyOf(nodeCity);
    }

    /**
     * Finds the first accepted edge, in evaluation order, that joins the anchors of two stubs from
     * different cities. It builds a four-node, three-edge graph of those stubs and that edge.
     */
    public static Optional<CityPairStage> firstAcceptedCityPairStage(
            SparseRoadGraph graph, List<GatewayStub> allStubs,
            Set<String> acceptedEdgeIds) {
        Objects.requireNonNull(graph, "full graph");
        List<GatewayStub> stubs = List.copyOf(Objects.requireNonNull(allStubs, "all stubs"));
        Set<String> acceptedIds = Set.copyOf(Objects.requireNonNull(acceptedEdgeIds, "accepted edge ids"));
        if (stubs.isEmpty() || acceptedIds.isEmpty()) {
            return Optional.empty();
        }
        // Anchors shared by more than one stub are recorded and later skipped, since the stub for
        // such an anchor would be ambiguous.
        Map<String, GatewayStub> stubsByAnchor = new HashMap<>();
        Set<String> duplicateAnchors = new HashSet<>();
        for (GatewayStub stub : stubs) {
            String anchorId = stub.backboneAnchor().id();
            if (stubsByAnchor.putIfAbsent(anchorId, stub) != null) {
                duplicateAnchors.add(anchorId);
            }
        }
        for (RoadEdge edge : GatewayBackbonePlanner.firstCapitalChainEvaluationOrder(graph, stubs)) {
            if (!acceptedIds.contains(edge.id())) {
                continue;
            }
            GatewayStub first = stubsByAnchor.get(edge.firstNodeId());
            GatewayStub second = stubsByAnchor.get(edge.secondNodeId());
            // Skipped when either end has no unique stub, both stubs share a city, or a stub does
            // not match the graph exactly.
            if (first == null || second == null
                    || first.cityId().equals(second.cityId())
                    || duplicateAnchors.contains(edge.firstNodeId())
                    || duplicateAnchors.contains(edge.secondNodeId())
                    || !exactSelectedStub(graph, first)
                    || !exactSelectedStub(graph, second)) {
                continue;
            }
            // Sorting by gateway id makes the stage's stub order independent of edge direction.
            List<GatewayStub> pair = List.of(first, second).stream()
                    .sorted(Comparator.comparing(GatewayStub::gatewayId)).toList();
            Map<String, RoadNode> nodes = new HashMap<>();
            Map<String, RoadEdge> edges = new HashMap<>();
            for (GatewayStub stub : pair) {
                nodes.put(stub.gatewayNode().id(), stub.gatewayNode());
                nodes.put(stub.backboneAnchor().id(), stub.backboneAnchor());
                edges.put(stub.leafEdge().id(), stub.leafEdge());
            }
            edges.put(edge.id(), edge);
            // Collapsed ids shrink the maps. Two gateways, two anchors and three distinct edges
            // are required.
            if (nodes.size() != 4 || edges.size() != 3) {
                continue;
            }
            SparseRoadGraph stageGraph = new SparseRoadGraph(nodes.values(), edges.values());
            // The stage must be connected with no isolated node; otherwise the next accepted edge
            // is tried.
            if (stageGraph.isConnectedWithinEachDimension()
                    && stageGraph.nodes().stream().noneMatch(stageNode -> stageGraph.degree(stageNode.id()) == 0)) {
                return Optional.of(new CityPairStage(stageGraph, pair, edge.id()));
            }
        }
        return Optional.empty();
    }

    /**
     * The stub's nodes must equal the graph's nodes with the same ids, the leaf edge must be in
     * the graph, and the gateway must have degree 1.
     */
    private static boolean exactSelectedStub(SparseRoadGraph graph, GatewayStub stub) {
        return stub.gatewayNode().equals(graph.node(stub.gatewayNode().id()))
                && stub.backboneAnchor().equals(graph.node(stub.backboneAnchor().id()))
                && graph.edges().contains(stub.leafEdge())
                && graph.degree(stub.gatewayNode().id()) == 1;
    }

    public Optional<Snapshot> structureSnapshot() { return structureSnapshot; }

    public String readyIndexRootSha256() { return readyIndexRootSha256; }

    public List<String> cityIdsAtIssue() { return cityIds; }

    /**
     * These authorization flags each return false unconditionally for every candidate.
     */
    public boolean engineeringVerified() { return false; }

    public boolean persistenceAuthorized() { return false; }

    public boolean worldAccessAuthorized() { return false; }

    public boolean chunkLoadingAuthorized() { return false; }

    public boolean materializationAuthorized() { return false; }

    /**
     * True only when the index and publications list the same city ids with equal contract roots,
     * one publication per city, in any order.
     */
    static boolean matchesReadyCensus(
            List<GatewayPublicationIndexV1.CityEntry> cities,
            List<VerifiedGatewayPublication> publications) {
        // Null, empty, or more than 256 entries, or lists of different lengths, fail at once.
        if (cities == null || publications == null || cities.isEmpty()
                || cities.size() > 256
                || cities.size() != publications.size()) {
            return false;
        }
        Map<String, String> expectedRoots = new HashMap<>(cities.size());
        for (GatewayPublicationIndexV1.CityEntry city : cities) {
            // Duplicate city ids in the index fail, as does a null entry.
            if (city == null || expectedRoots.putIfAbsent(city.cityId(), city.contractRootSha256()) != null) {
                return false;
            }
        }
        for (VerifiedGatewayPublication publication : publications) {
            // Each publication removes its city's expected root. A repeated city finds nothing
            // left and compares null against its root. For example, index [a:r1, b:r2] with
            // publications [b:r2, a:r1] passes.
            if (publication == null || !Objects.equals(expectedRoots
                    .remove(publication.cityId()), publication.contractRootSha256())) {
                return false;
            }
        }
        // An empty remainder confirms that every indexed city was matched by a publication.
        return expectedRoots.isEmpty();
    }
}

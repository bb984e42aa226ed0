package com.ixnovik.cities.city.terrain.v2;
import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {
    /**
     * Stages run from 0 through this value inclusive: up to 9 routing attempts and at most 8 added
     * route-choice exclusions.
     */
    private static final int FINITE_RETAINING_ROUTE_FEEDBACK_LIMIT = 8;

    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    /**
     * Thrown only to unwind out of a single attempt; it is built without a stack trace or
     * suppression, so throwing it stays cheap.
     */
    private static final class RouteChoiceFeedbackExhausted extends RuntimeException {
        private RouteChoiceFeedbackExhausted() {
            super(null, null, false, false);
        }
    }

    private static RoutedNetworkAttempt routePreparedNetworkAttempt(
            LandingTopology topology,
            List<PreparedRouteSpec> preparedSpecs,
            List<Target> targets,
            TerraceTerrainSnapshot terrain,
            RouterPolicy routerPolicy,
            PadOccupancyIndex padIndex,
            Set<String> targetIds,
            TerraceCorridorNetwork.Limits networkLimits,
            ExactAuthoredPublicAccessClosure.PreparedPublicConnectorFeasibility preparedFeasibility,
            MutableWork work
    ) {
        TreeMap<String, LocalRoadRouter.RouteChoiceExclusions> feedback =
                new TreeMap<>();
        RoutedNetworkAttempt retryable = null;
        WorkCounters retryableWork = null;
        WorkCounters entryWork = work.snapshot();
        List<FiniteRetainingRouteChoiceRejection> rejections = new ArrayList<>();
        // Each stage reroutes the whole network with all exclusions gathered so far; only a
        // retryable finite-retaining failure carries on to the next stage.
        for (int stage = 0; stage <= FINITE_RETAINING_ROUTE_FEEDBACK_LIMIT; stage++) {
            WorkCounters stageStart = work.snapshot();
            // Charged before the attempt, so every stage, including the last, counts against the
            // graph budget.
            work.addGraph("Finite-retaining same-height route-feedback budget exceeded");
            RoutedNetworkAttempt attempt;
            try {
                attempt = routePreparedNetworkAttemptOnce(
                        topology, preparedSpecs, targets, terrain, routerPolicy,
                        padIndex, targetIds, networkLimits,
                        Map.copyOf(feedback), preparedFeasibility, work);
            } catch (RouteChoiceFeedbackExhausted exhausted) {
                // Exhaustion can only follow at least one earlier retryable stage, since
                // exclusions are only added after one. The returned attempt is that earlier
                // witness, not the one that just ran out of choices.
                require(retryable != null,
                        "Route-choice feedback exhausted without a finite retaining witness");
                // Work counters on the returned attempt hold the work spent since entry minus the
                // returned stage's own work, that is, the work of the discarded stages.
                return withDiscardedRouteChoiceWork(
                        retryable,
                        workDelta(workDelta(work.snapshot(), entryWork), retryableWork),
                        rejections);
            }
            WorkCounters stageWork = workDelta(work.snapshot(), stageStart);
            if (attempt.resolved()) {
                return withDiscardedRouteChoiceWork(
                        attempt,
                        workDelta(workDelta(work.snapshot(), entryWork), stageWork),
                        rejections);
            }
            ExpectedGeometricFailure failure = attempt.failure();
            // Only a finite-retaining closure failure feeds back into route choice. Any other
            // failure is final for this network.
            if (failure.reason != GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE) {
                return withDiscardedRouteChoiceWork(
                        attempt,
                        workDelta(workDelta(work.snapshot(), entryWork), stageWork),
                        rejections);
            }
            TerraceCorridorNetwork.Link exactLink = attempt.networkLinks().stream()
                    .filter(candidate -> candidate.id().equals(failure.subjectId))
                    .findFirst()
                    .orElseThrow(() -> new IllegalArgumentException(
                            "Finite retaining feedback owner has no complete-network route"));
            // Exactly one router failure is required so the rejection record and the retry
            // decision rest on a single reason.
            require(failure.routerFailures.size() == 1,
                    "Finite retaining feedback lacks its exact failure reason");
            String reason = failure.routerFailures.getFirst().reason();
            // Rejections are numbered from 1 in stage order, and every finite-retaining failure is
            // kept, including a non-retryable one that ends the loop.
            rejections.add(new FiniteRetainingRouteChoiceRejection(
                    rejections.size() + 1,
                    exactLink.id(),
                    LocalRoadRouter.RouteChoiceExclusions.choiceRootSha256(
                            exactLink.validatedPlan().plan()),
                    attempt.network().rootSha256(),
                    attempt.failureRootSha256(),
                    reason,
                    failure.getMessage(),
                    failure.decisionTrace));
            if (!finiteRetainingRouteChoiceRetryable(reason)) {
                return withDiscardedRouteChoiceWork(
                        attempt,
                        workDelta(workDelta(work.snapshot(), entryWork), stageWork),
                        rejections);
            }
            // Because && binds tighter than ||, this keeps the earliest retryable attempt. A later
            // one replaces it only when it supplies a retaining witness that the kept one lacks.
            if (retryable == null
                    || retryable.failure().finiteRetainingFailureWitness == null
                    && failure.finiteRetainingFailureWitness != null) {
                retryable = attempt;
                retryableWork = stageWork;
            }
            // The last stage adds no exclusion and returns the kept witness rather than the
            // current attempt.
            if (stage == FINITE_RETAINING_ROUTE_FEEDBACK_LIMIT) {
                return withDiscardedRouteChoiceWork(
                        retryable,
                        workDelta(workDelta(work.snapshot(), entryWork), retryableWork),
                        rejections);
            }
            LocalRoadRouter.RouteChoiceExclusions previous = feedback.getOrDefault(
                    exactLink.id(), LocalRoadRouter.RouteChoiceExclusions.none());
            LocalRoadRouter.RouteChoiceExclusions next = previous.with(
                    exactLink.validatedPlan().plan());
            // The plan just rejected must not already be excluded. If the exclusion set did not
            // grow by exactly one, the next stage would repeat this one.
            require(next.choiceRootsSha256().size()
                            == Math.addExact(previous.choiceRootsSha256().size(), 1),
                    "Finite retaining feedback repeated an excluded route choice");
            feedback.put(exactLink.id(), next);
        }
        throw new IllegalStateException("Unreachable finite retaining route-feedback exit");
    }

    private static RoutedNetworkAttempt withDiscardedRouteChoiceWork(
            RoutedNetworkAttempt attempt,
            WorkCounters counters,
            List<FiniteRetainingRouteChoiceRejection> rejections
    ) {
        return new RoutedNetworkAttempt(
                attempt.landingTopology(),
                attempt.networkLinks(),
                attempt.routedLinks(),
                attempt.validationRoots(),
                attempt.retainingAccessByLink(),
                attempt.network(),
                attempt.sidewalkEngineering(),
                attempt.sidewalkPorts(),
                attempt.finiteRetainingClosure(),
                attempt.failure(),
                attempt.failureRootSha256(),
                attempt.heightSensitiveNetworkComposition(),
                counters,
                attempt.attemptedLinkCount(),
                rejections);
    }

    /**
     * Exact, case-sensitive match. Any other reason, or null, is not retryable.
     */
    static boolean finiteRetainingRouteChoiceRetryable(String reason) {
        return "FINITE_RETAINING_HEIGHT".equals(reason)
                || "FINITE_RETAINING_PAD_LANDING_UNRESOLVED".equals(reason)
                || "FINITE_RETAINING_READ_DOMAIN".equals(reason);
    }

    /**
     * Routes every prepared link once under the given exclusions and returns either a complete
     * network or the first expected geometric failure. Work counters are always left at zero here;
     * the caller fills them in.
     */
    private static RoutedNetworkAttempt routePreparedNetworkAttemptOnce(
            LandingTopology topology,
            List<PreparedRouteSpec> preparedSpecs,
            List<Target> targets,
            TerraceTerrainSnapshot terrain,
            RouterPolicy routerPolicy,
            PadOccupancyIndex padIndex,
            Set<String> targetIds,
            TerraceCorridorNetwork.Limits networkLimits,
            Map<String, LocalRoadRouter.RouteChoiceExclusions> routeExclusions,
            ExactAuthoredPublicAccessClosure.PreparedPublicConnectorFeasibility preparedFeasibility,
            MutableWork work
    ) {
        // Map.copyOf rejects null keys and values, and the copy keeps later changes by the caller
        // out of this attempt.
        Map<String, LocalRoadRouter.RouteChoiceExclusions> exclusions = Map.copyOf(Objects.requireNonNull(
                routeExclusions, "finite retaining route-choice feedback"));
        List<TerraceCorridorNetwork.Link> networkLinks = new ArrayList<>();
        List<RoutedLink> routedLinks = new ArrayList<>();
        Map<String, String> validationRoots = new TreeMap<>();
        Map<String, BoundLocalAccess> retainingAccessByLink = new TreeMap<>();
        int attemptedLinks = 0;
        for (PreparedRouteSpec prepared : preparedSpecs) {
            work.addGraph("Exact route execution budget exceeded");
            RouteSpec base = prepared.at(topology.topology());
            attemptedLinks = Math.addExact(attemptedLinks, 1);
            LocalRoadRouter.Request routerRequest = new LocalRoadRouter.Request(
                    base.id() + "/search",
                    new RoadCorridorPlanner.Connection(base.from().position(), base.to().position()),
                    prepared.bounds(),
                    prepared.startLandingRun(),
                    prepared.endLandingRun());
            LocalRoadRouter.RouteChoiceExclusions exclusion = exclusions.getOrDefault(
                    base.id(), LocalRoadRouter.RouteChoiceExclusions.none());
            LocalRoadRouter.Result routerResult = LocalRoadRouter.route(
                    routerRequest, terrain, prepared.access(), routerPolicy, exclusion);
            work.addRouter(routerResult);
            if (routerResult.validatedPlan().isEmpty()) {
                // With an exclusion in place, a router that runs out of choices because of
                // finite-retaining feedback means the feedback has used up this link's
                // alternatives. That case leaves the whole attempt so the caller can fall back to
                // its earlier witness.
                if (!exclusion.isEmpty()
                        && expectedGeometricRouterExhaustion(routerResult.decisionTrace())
                        && routerResult.failures().stream().anyMatch(failure ->
                                failure.reason().equals("NETWORK_FINITE_RETAINING_FEEDBACK"))) {
                    throw new RouteChoiceFeedbackExhausted();
                }
                requireExpectedRouterExhaustion(routerResult, base, routerPolicy, work);
                ExpectedGeometricFailure failure = ExpectedGeometricFailure.noValidatedLocalRoute(
                        base, routerResult, routeLandingDiagnostic(base, topology, work));
                String failureRoot = landingRouteFeedbackFailureRoot(
                        failure, topology.assignment(), topology.planning(), routerPolicy.bindingRootSha256());
                // Links are sorted by id before every return so results do not depend on the order
                // of the prepared specs.
                networkLinks.sort(Comparator.comparing(TerraceCorridorNetwork.Link::id));
                routedLinks.sort(Comparator.comparing(RoutedLink::id));
                return new RoutedNetworkAttempt(
                        topology, networkLinks, routedLinks, validationRoots, retainingAccessByLink, null, null, List.of(), null, failure,
                        failureRoot, false, zeroWorkCounters(), attemptedLinks);
            }
            RoadCorridorPlanner.ValidatedPlan validatedPlan = routerResult.validatedPlan().orElseThrow();
            require(!exclusion.excludes(validatedPlan.plan()),
                    "Local router returned an excluded route choice");
            RoadCorridorPlanner.EndpointConstructionLanding requestedLanding =
                    new RoadCorridorPlanner.EndpointConstructionLanding(
                            routerRequest.startLandingRun(), routerRequest.endLandingRun());
            // The searched plan is replayed through the corridor planner as its only candidate. It
            // must validate again and come out identical, or routing fails hard instead of
            // recording an expected failure.
            RoadCorridorPlanner.Result replay = RoadCorridorPlanner.choose(
                    routerRequest.connection(), List.of(new RoadCorridorPlanner.Candidate(
                            validatedPlan.plan().candidateId(),
                            validatedPlan.plan().variant(),
                            validatedPlan.plan().centerline())),
                    terrain, prepared.access(), routerPolicy.corridorLimits(), requestedLanding);
            work.addValidation(replay);
            RoadCorridorPlanner.ValidatedPlan exactPlan = replay.validatedPlan().orElseThrow(() ->
                    new IllegalArgumentException(
                            "Exact local route replay failed for " + base.id() + ": " + replay.failures()));
            require(exactPlan.plan().equals(validatedPlan.plan()),
                    "Local route replay changed searched geometry: " + base.id());
            requireEndpointLandingGeometry(
                    exactPlan.plan().centerline(),
                    routerRequest.startLandingRun(), routerRequest.endLandingRun(), work);
            validateLinkDomain(base.id(), exactPlan, prepared.linkDomain(), padIndex, work);
            String validationRoot = RoadCorridorPlanner.validationRoot(
                    terrain, prepared.access(), routerPolicy.corridorLimits(), requestedLanding);
            requireRootEquals(validationRoot, exactPlan.validationRootSha256(),
                    "local route validation");
            TerraceCorridorNetwork.Link exactLink = new TerraceCorridorNetwork.Link(
                    base.id(), base.from().id(), base.to().id(),
                    terrain.rootSha256(), exactPlan);
            // A second link with the same id would silently overwrite its validation root and
            // access binding, so duplicates are rejected.
            require(validationRoots.put(exactLink.id(), validationRoot) == null,
                    "Duplicate local road validation root");
            require(retainingAccessByLink.put(exactLink.id(), prepared.access()) == null,
                    "Duplicate local road retaining-access binding");
            networkLinks.add(exactLink);
            routedLinks.add(new RoutedLink(
                    exactLink.id(), exactLink.from(), exactLink.to(), exactPlan.plan().variant(),
                    prepared.access().accessRootSha256(), prepared.linkDomain().rootSha256(),
                    prepared.linkDomain().boxes(),
                    prepared.linkDomain().exactWriteHorizontalBounds(),
                    prepared.linkDomain().exactReadHorizontalBounds(),
                    base.coarseEvidenceOwners(),
                    routerPolicy.bindingRootSha256(), validationRoot, validatedPlan.validationRootSha256(),
                    exclusion.bindingRootSha256(), exclusion.choiceRootsSha256(),
                    routerRequest.startLandingRun(), routerRequest.endLandingRun(),
                    routerResult.decisionTrace(), routerResult.expansions(),
                    routerResult.queuedStates(), routerResult.candidatesEvaluated(),
                    routerResult.columnReads(), routerResult.cellReads(),
                    replay.sampledColumns(), replay.sampledCells()));
        }
        networkLinks.sort(Comparator.comparing(TerraceCorridorNetwork.Link::id));
        routedLinks.sort(Comparator.comparing(RoutedLink::id));
        Map<String, List<String>> sharedEndpointIssues = replaySharedEndpointConstruction(
                networkLinks,
                routedLinks,
                validationRoots,
                preparedSpecs,
                topology.topology(),
                terrain,
                routerPolicy,
                networkLimits.junctionRadius(),
                padIndex,
                work);
        List<TerraceCorridorNetwork.Node> graphNodes = topology.topology().nodes().values().stream().toList();
        TerraceCorridorNetwork.Result network = TerraceCorridorNetwork.validate(
                terrain.rootSha256(),
                "b7_cities:local_road/central_anchor",
                targetIds,
                validationRoots,
                graphNodes,
                networkLinks,
                networkLimits);
        // A network protection conflict is the only network rejection treated as an expected
        // geometric failure. Any other issue is thrown together with the first cross-link conflict
        // found.
        if (network.network().isEmpty()) {
            TerraceCorridorNetwork.ProtectionWriteConflict protectionConflict =
                    expectedNetworkProtectionConflict(network, networkLinks);
            if (protectionConflict == null) {
                throw new IllegalArgumentException("Exact local road-network closure rejected: "
                        + network.issues() + "; "
                        + firstCrossLinkConflict(
                                networkLinks, graphNodes, networkLimits.junctionRadius(), network.issues(),
                                sharedEndpointIssues));
            }
            ExpectedGeometricFailure failure = ExpectedGeometricFailure.networkProtectionConflict(
                    protectionConflict,
                    routedLinks.stream().filter(link -> link.id().equals(protectionConflict.protectedLinkId()))
                            .findFirst().orElseThrow(() -> new IllegalArgumentException(
                                    "Protected network-conflict owner has no routed evidence")));
            boolean heightSensitive = heightSensitiveSharedJunctionConstructionConflict(
                    protectionConflict, networkLinks, graphNodes, networkLimits.junctionRadius());
            String failureRoot = landingRouteFeedbackFailureRoot(
                    failure, topology.assignment(), topology.planning(), routerPolicy.bindingRootSha256());
            return new RoutedNetworkAttempt(
                    topology, networkLinks, routedLinks, validationRoots, retainingAccessByLink, null, null, List.of(), null, failure,
                    failureRoot, heightSensitive, zeroWorkCounters(), attemptedLinks);
        }
        TerraceCorridorNetwork.Network topologyNetwork = network.network().orElseThrow();
        require(topologyNetwork.requiredTargets().equals(targetIds),
                "Local road network lost required access targets");
        // The validated network must keep every topology node and exactly one link per prepared
        // spec.
        require(topologyNetwork.nodes().size() == topology.topology().nodes().size()
                        && topologyNetwork.links().size() == preparedSpecs.size(),
                "Local road network differs from its exact topology");
        SidewalkEngineeringContext sidewalkEngineering = sidewalkEngineeringContext(
                topologyNetwork, routerPolicy, work.sidewalkWork());
        List<SidewalkPort> ports = sidewalkPorts(
                targets, topology.topology().accessNodes(), routedLinks, sidewalkEngineering,
                work.sidewalkWork());
        // Connector grade is checked before scope. Either failure is returned as an attempt that
        // keeps the validated network and sidewalk ports, with no retaining closure.
        try {
            requirePublicConnectorGradeCapacity(targets, ports, routedLinks);
            requirePublicConnectorScope(
                    preparedFeasibility,
                    topologyNetwork,
                    topology.topology().accessNodes(),
                    ports,
                    routedLinks,
                    sidewalkEngineering);
        } catch (ExpectedGeometricFailure connectorFailure) {
            String connectorFailureRoot = landingRouteFeedbackFailureRoot(
                    connectorFailure, topology.assignment(), topology.planning(),
                    routerPolicy.bindingRootSha256());
            return new RoutedNetworkAttempt(
                    topology, networkLinks, routedLinks, validationRoots,
                    retainingAccessByLink, topologyNetwork, sidewalkEngineering,
                    ports, null, connectorFailure, connectorFailureRoot, false,
                    zeroWorkCounters(), attemptedLinks);
        }
        FiniteRetainingClosure finiteRetaining;
        try {
            // The finite-retaining closure is derived only after connectors pass. Its failure is
            // the one the caller's feedback loop may retry.
            finiteRetaining = deriveFiniteRetainingClosure(
                    topologyNetwork, retainingAccessByLink, routedLinks, ports, padIndex,
                    terrain, routerPolicy, topology.topology().publicCityExitNode(), work);
        } catch (ExpectedGeometricFailure finiteRetainingFailure) {
            String finiteRetainingFailureRoot = landingRouteFeedbackFailureRoot(
                    finiteRetainingFailure, topology.assignment(), topology.planning(),
                    routerPolicy.bindingRootSha256());
            return new RoutedNetworkAttempt(
                    topology, networkLinks, routedLinks, validationRoots,
                    retainingAccessByLink, topologyNetwork, sidewalkEngineering,
                    ports, null, finiteRetainingFailure, finiteRetainingFailureRoot,
                    false, zeroWorkCounters(), attemptedLinks);
        }
        return new RoutedNetworkAttempt(
                topology, networkLinks, routedLinks, validationRoots, retainingAccessByLink,
                topologyNetwork, sidewalkEngineering, ports, finiteRetaining, null, null, false,
                zeroWorkCounters(), attemptedLinks);
    }

    /**
     * True only for a narrow case. A FLOW protection under a bridge link is hit by a FILL from
     * another link that shares exactly one endpoint with it. The cell lies within the junction
     * radius of that endpoint. Both links have the same surface height there. The bridge asks for
     * a deck right above the protection, and the writer asks for a one-layer surface with the fill
     * ending just below it.
     */
    static boolean heightSensitiveSharedJunctionConstructionConflict(
            TerraceCorridorNetwork.ProtectionWriteConflict conflict,
            List<TerraceCorridorNetwork.Link> links,
            Collection<TerraceCorridorNetwork.Node> nodes,
            int junctionRadius
    ) {
        Objects.requireNonNull(conflict, "network protection conflict");
        List<TerraceCorridorNetwork.Link> exactLinks = List.copyOf(
                Objects.requireNonNull(links, "network conflict links"));
        List<TerraceCorridorNetwork.Node> exactNodes = List.copyOf(
                Objects.requireNonNull(nodes, "network conflict nodes"));
        if (junctionRadius < 1
                || conflict.protection().kind() != RoadCorridorPlanner.ProtectionKind.FLOW
                || conflict.intervention().action() != RoadCorridorPlanner.Action.FILL) {
            return false;
        }
        TerraceCorridorNetwork.Link protectedLink = exactLinks.stream()
                .filter(link -> link.id().equals(conflict.protectedLinkId()))
                .findFirst().orElse(null);
        TerraceCorridorNetwork.Link writer = exactLinks.stream()
                .filter(link -> link.id().equals(conflict.writerLinkId()))
                .findFirst().orElse(null);
        if (protectedLink == null || writer == null) return false;
        // Links that share both endpoints or neither endpoint give a set size other than 1 and are
        // rejected.
        TreeSet<String> shared = new TreeSet<>(List.of(protectedLink.from(), protectedLink.to()));
        shared.retainAll(List.of(writer.from(), writer.to()));
        if (shared.size() != 1) return false;
        String sharedId = shared.getFirst();
        RoadCorridorPlanner.Point node = exactNodes.stream()
                .filter(candidate -> candidate.id().equals(sharedId))
                .map(TerraceCorridorNetwork.Node::position)
                .findFirst().orElse(null);
        // Distance is measured from the cell centre (x + 0.5, z + 0.5) to the shared node, and the
        // boundary counts as inside. Example: cell (10, 0) and node (0, 0) give 10.5, inside a
        // radius of 14.
        if (node == null || StrictMath.hypot(
                conflict.protection().x() + 0.5 - node.x(),
                conflict.protection().z() + 0.5 - node.z()) > junctionRadius) {
            return false;
        }
        RoadCorridorPlanner.Surface protectedSurface = exactSurfaceAt(
                protectedLink, conflict.protection().x(), conflict.protection().z());
        RoadCorridorPlanner.Surface writerSurface = exactSurfaceAt(
                writer, conflict.protection().x(), conflict.protection().z());
        // Since && binds tighter than ||, the writer must be SURFACE or OPEN_CUT. Double.compare
        // requires bit-level equal heights, so 0.0 and -0.0 differ.
        if (protectedSurface == null || writerSurface == null
                || protectedSurface.segment() != RoadCorridorPlanner.Segment.BRIDGE
                || writerSurface.segment() != RoadCorridorPlanner.Segment.SURFACE
                        && writerSurface.segment() != RoadCorridorPlanner.Segment.OPEN_CUT
                || Double.compare(protectedSurface.surfaceY(), writerSurface.surfaceY()) != 0
                || protectedSurface.topHalfY() != writerSurface.topHalfY()) return false;
        // Example: protection maxY 63 requires a BRIDGE_DECK record spanning from 64 up to the
        // bridge body Y.
        boolean requestedSoffit = protectedLink.plan().interventions().stream().anyMatch(record ->
                record.x() == conflict.protection().x()
                        && record.z() == conflict.protection().z()
                        && record.action() == RoadCorridorPlanner.Action.BRIDGE_DECK
                        && record.minY() == conflict.protection().maxY() + 1
                        && record.maxY() == protectedSurface.bodyY());
        boolean requestedWriterSurface = writer.plan().interventions().stream().anyMatch(record ->
                record.x() == conflict.protection().x()
                        && record.z() == conflict.protection().z()
                        && record.action() == RoadCorridorPlanner.Action.SURFACE
                        && record.minY() == writerSurface.bodyY()
                        && record.maxY() == writerSurface.bodyY());
        // Example: a writer body at Y 70 needs the conflicting fill to end at 69.
        return requestedSoffit
                && requestedWriterSurface
                && conflict.intervention().maxY() == writerSurface.bodyY() - 1;
    }

    /**
     * Returns null when the link has no surface at the cell or has differing surfaces there.
     * Repeats of an equal surface are allowed.
     */
    private static RoadCorridorPlanner.Surface exactSurfaceAt(
            TerraceCorridorNetwork.Link link,
            int x,
            int z
    ) {
        RoadCorridorPlanner.Surface result = null;
        for (RoadCorridorPlanner.Surface surface : link.plan().surfaces()) {
            if (surface.x() != x || surface.z() != z) continue;
            if (result != null && !result.equals(surface)) return null;
            result = surface;
        }
        return result;
    }

    private static int networkJunctionRadius(RouterPolicy policy) {
        // Twice the corridor width, clamped to [14, 48]. Example: width 5 gives 10, raised to 14;
        // width 10 gives 20; width 30 gives 60, capped at 48.
        return Math.min(48, Math.max(14, policy.corridorLimits().totalWidth() * 2));
    }
}

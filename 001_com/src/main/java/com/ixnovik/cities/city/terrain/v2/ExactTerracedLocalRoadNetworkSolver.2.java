package com.ixnovik.cities.city.terrain.v2;

import com.ixnovik.cities.city.corridor.RoadCorridorPlanner;
import com.ixnovik.cities.city.routing.LocalRoadRouter;
import com.ixnovik.cities.city.routing.RouterPolicy;
import com.ixnovik.cities.city.terrace.TerraceCorridorNetwork;
import com.ixnovik.cities.city.terrace.TerraceTerrainSnapshot;
import com.ixnovik.cities.city.terrace.model.TerracedCityRequirementSet;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Objects;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public final class ExactTerracedLocalRoadNetworkSolver {

    public enum LandingRouteFeedbackOutcome { GEOMETRICALLY_REJECTED, RESOLVED }
    public enum GeometricReason {
        MANDATORY_JUNCTION_INTERVAL_EMPTY,
        NO_VALIDATED_LOCAL_ROUTE,
        NETWORK_PROTECTION_CONFLICT,
        PUBLIC_CONNECTOR_GRADE_UNBUILDABLE,
        PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE,
        FINITE_RETAINING_CLOSURE_UNBUILDABLE
    }

    private record HintClosure(Map<String, TerracedCoarseLayoutSolver.CorridorHint> byPadId,
                               List<TerracedCityRequirementSet.ChunkCell> cells,
                               NavigableMap<TerracedCityRequirementSet.ChunkCell, Set<TerracedCityRequirementSet.ChunkCell>> adjacency,
                               Map<CellEdge, EdgeDomain> exactDomainByEdge,
                               long pathReferences) {}

    private record PreparedTopologyRoutes(List<RouteSpec> routeSpecs,
                                          List<PreparedRouteSpec> preparedRoutes) {
        private PreparedTopologyRoutes {
            List<RouteSpec> routes = List.copyOf(Objects.requireNonNull(routeSpecs, "topology route specs"));
            List<PreparedRouteSpec> prepared = List.copyOf(Objects.requireNonNull(
                    preparedRoutes, "prepared topology routes"));
            // Prepared routes pair one-to-one with route specs, and there is always at least one.
            require(!routes.isEmpty() && routes.size() == prepared.size(),
                    "Prepared topology routes differ from route specs");
            routeSpecs = routes;
            preparedRoutes = prepared;
        }
    }

    private record LandingRouteFeedbackResult(LandingRouteFeedbackPortfolio portfolio,
                                              RoutedNetworkAttempt resolvedAttempt) {
        private LandingRouteFeedbackResult {
            Objects.requireNonNull(portfolio, "landing route-feedback portfolio");
            Objects.requireNonNull(resolvedAttempt, "landing route-feedback resolved attempt");
            // A result exists only for a resolved attempt whose assignment is the portfolio's
            // selected one.
            require(resolvedAttempt.resolved()
                            && portfolio.selectedAttemptNumber() > 0
                            && portfolio.selectedAssignmentRootSha256().equals(
                            resolvedAttempt.landingTopology().assignment().rootSha256()),
                    "Landing route-feedback result is not resolved by its selected assignment");
        }
    }

    private static PreparedTopologyRoutes prepareTopologyRoutes(LandingTopology topology,
                                                                List<Target> targets,
                                                                HintClosure closure,
                                                                CorridorDomain domain,
                                                                TerraceTerrainSnapshot snapshot,
                                                                ExactTerrainPatch patch,
                                                                RouterPolicy policy,
                                                                PadOccupancyIndex index,
                                                                List<TerracedCoarseLayoutSolver.BlockRect> blockRects,
                                                                int boundsMargin,
                                                                String accessLabel,
                                                                String accessNote,
                                                                MutableWork work) {
        List<RouteSpec> specs = routeSpecs(topology.topology(), targets, closure, work);
        Map<String, List<Double>> landingSamplesByNode = landingSamplesByNode(topology.landings(), work);
        TreeMap<String, Integer> incidence = new TreeMap<>();
        // Incidence counts how many links meet each node. It decides below whether an endpoint is
        // a shared landing.
        for (RouteSpec spec : specs) {
            work.addGraph("Endpoint landing incidence budget exceeded");
            incidence.merge(spec.from().id(), 1, Math::addExact);
            incidence.merge(spec.to().id(), 1, Math::addExact);
        }
        // A valid network has at least one more link than it has targets and at most 8192 links.
        require(specs.size() >= Math.addExact(targets.size(), 1) && specs.size() <= 8192,
                "Local road link count exceeds its hard budget");
        boolean finiteRetainingEnabled = policy.corridorLimits().fillLimits().enabled()
                && policy.corridorLimits().maxRetainingHeight() > 0;
        List<PreparedRouteSpec> prepared = new ArrayList<>();
        for (RouteSpec spec : specs) {
            work.addGraph("Exact route preparation budget exceeded");
            CorridorDomain linkDomain;
            // A public city-exit route has no access target, and its read envelopes must cover the
            // exit node's exact read bounds. It reads the domain directly. Private routes instead
            // use pad-free engineering fragments, which exclude the block rectangles, and only the
            // columns the snapshot captured.
            if (spec.publicCityExitRoute()) {
                require(spec.accessTarget() == null && boundsCoveredBy(
                                topology.topology().publicCityExitNode().exactReadBounds(),
                                spec.exactReadEnvelopes()),
                        "Public city-exit route lost its exact S3 read/takeover envelope");
                linkDomain = domain.subdomain(spec.coarseEngineeringEnvelopes(), spec.exactReadEnvelopes(), work);
            } else {
                linkDomain = domain.subdomainFromCapturedRead(domain.padFreeEnvelopeFragments(
                                spec.coarseEngineeringEnvelopes(), blockRects, work),
                        capturedPrivateRouteReadEnvelopeFragments(snapshot, spec.exactReadEnvelopes(), work), work);
            }
            // The from-end is treated as shared when more than one link meets it. It is also
            // treated as shared when the link has an access target and finite retaining is
            // enabled. The to-end uses incidence alone.
            BoundLocalAccess linkAccess = new BoundLocalAccess(snapshot, linkDomain, index, spec.accessTarget(),
                            spec.id(), spec.from().id(), spec.to().id(),
                            spec.accessTarget() != null && finiteRetainingEnabled
                                    || incidence.getOrDefault(spec.from().id(), 0) > 1,
                            incidence.getOrDefault(spec.to().id(), 0) > 1,
                            policy.corridorLimits().totalWidth(), accessLabel, accessNote,
                            spec.publicCityExitRoute()
                                    ? topology.topology().publicCityExitNode().retainingSupportCandidateBounds()
                                    : List.of(),
                            patch,
                            work);
            LocalRoadRouter.Bounds routeBounds = routeBounds(spec, linkDomain, boundsMargin, work);
            // Each endpoint's landing run is measured toward the opposite endpoint. Every endpoint
            // was counted in incidence above, so the incidence lookup is never null here.
            prepared.add(new PreparedRouteSpec(spec, linkDomain, linkAccess, routeBounds,
                    endpointLandingRun(spec.from().position(), spec.to().position(), incidence.get(spec.from().id()),
                            landingSamplesByNode.getOrDefault(spec.from().id(), List.of()),
                            topology.policy().flatLandingRun(), work),
                    endpointLandingRun(spec.to().position(), spec.from().position(), incidence.get(spec.to().id()),
                            landingSamplesByNode.getOrDefault(spec.to().id(), List.of()),
                            topology.policy().flatLandingRun(), work)));
        }
        return new PreparedTopologyRoutes(specs, prepared);
    }

    private static List<CoarseSurfaceSurveyor.Bounds> capturedPrivateRouteReadEnvelopeFragments(
            TerraceTerrainSnapshot snapshot,
            List<CoarseSurfaceSurveyor.Bounds> envelopes,
            MutableWork work) {
        require(envelopes.size() <= 8192, "Per-link read-envelope input budget exceeded");
        List<CoarseSurfaceSurveyor.Bounds> fragments = new ArrayList<>();
        for (CoarseSurfaceSurveyor.Bounds envelope : envelopes) {
            for (long z = envelope.minZ(); z < envelope.maxZExclusive(); z++) {
                Integer fragmentStartX = null;
                for (long x = envelope.minX(); x < envelope.maxXExclusive(); x++) {
                    work.addGraph("Private route read validation budget exceeded");
                    // Each row is split into runs of readable columns whose captured feature is known.
                    boolean capturedReadable = snapshot.mayReadColumn((int) x, (int) z)
                            && snapshot.column((int) x, (int) z).feature()
                            != RoadCorridorPlanner.Feature.UNKNOWN;
                    if (capturedReadable && fragmentStartX == null) fragmentStartX = (int) x;
                    boolean closeFragment = fragmentStartX != null
                            && (!capturedReadable || x + 1L == envelope.maxXExclusive());
                    if (!closeFragment) continue;
                    int fragmentEndX = capturedReadable ? Math.addExact((int) x, 1) : (int) x;
                    require(fragments.size() < 8_192, "Private route read fragments exceed budget");
                    fragments.add(new CoarseSurfaceSurveyor.Bounds(fragmentStartX, (int) z, fragmentEndX,
                            Math.addExact((int) z, 1)));
                    fragmentStartX = null;
                }
            }
        }
        // A private route whose read envelopes have no captured, known column cannot be routed, so
        // it fails here.
        require(!fragments.isEmpty(), "Private route read envelope is absent from S3 capture");
        // Sorting by x-span first, then z, puts rows with identical x-spans next to each other in
        // z order. The merge below can then stack a run onto the previous one when its minZ equals
        // the previous maxZ. Runs that repeat the same row, from overlapping envelopes, are not
        // stacked and stay separate.
        fragments.sort(Comparator.comparingInt(CoarseSurfaceSurveyor.Bounds::minX)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxXExclusive)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::minZ)
                .thenComparingInt(CoarseSurfaceSurveyor.Bounds::maxZExclusive));
        List<CoarseSurfaceSurveyor.Bounds> merged = new ArrayList<>();
        for (CoarseSurfaceSurveyor.Bounds fragment : fragments) {
            CoarseSurfaceSurveyor.Bounds previous = merged.isEmpty() ? null : merged.getLast();
            // Only runs with exactly the same x-span that touch in z are merged. Any other run
            // starts a new rectangle.
            if (previous != null
                    && previous.minX() == fragment.minX() && previous.maxXExclusive() == fragment.maxXExclusive()
                    && previous.maxZExclusive() == fragment.minZ()) {
                merged.set(merged.size() - 1,
                        new CoarseSurfaceSurveyor.Bounds(previous.minX(), previous.minZ(),
                                previous.maxXExclusive(), fragment.maxZExclusive()));
            } else {
                merged.add(fragment);
            }
        }
        return normalizedBounds(merged);
    }

    private static LandingTopology causalFailedLandingTopology(LandingTopology baseTopology,
                                                               ExpectedGeometricFailure cause,
                                                               MutableWork work) {
        LandingRouteFeedbackPortfolio portfolio = Objects.requireNonNull(
                cause.landingRouteFeedbackPortfolio,
                "Horizontal topology feedback requires exhausted landing evidence");
        require(portfolio.exhausted() && !portfolio.attempts().isEmpty(),
                "Horizontal topology feedback received incomplete landing evidence");
        // The causal attempt is the first rejected attempt that failed on the same link as the
        // cause. Its failure root must also match one recomputed from the cause, the attempt's
        // assignment, the planning state and the portfolio's router-policy root.
        LandingRouteFeedbackAttemptEvidence failedAttempt = portfolio.attempts().stream()
                .filter(attempt -> attempt.outcome()
                        == LandingRouteFeedbackOutcome.GEOMETRICALLY_REJECTED
                        && attempt.failingLinkId().orElse("").equals(cause.subjectId)
                        && attempt.failureRootSha256().orElse("").equals(
                        landingRouteFeedbackFailureRoot(cause, attempt.assignment,
                                baseTopology.planning(), portfolio.routerPolicyRootSha256())))
                .findFirst()
                .orElseThrow(() -> new IllegalArgumentException(
                        "Horizontal topology feedback has no causal landing assignment"));
        LandingRouteHeightAssignment assignment = failedAttempt.assignment;
        // Reusing the base topology when the roots match avoids rebuilding it for the same
        // assignment.
        return assignment.rootSha256().equals(baseTopology.assignment().rootSha256())
                ? baseTopology
                : landingTopologyForAssignment(baseTopology.planning(), assignment, work);
    }

    private static boolean eligibleForHorizontalTopologyFeedback(ExpectedGeometricFailure cause) {
        // Horizontal topology feedback applies only to a finite retaining closure failure that has
        // a witness and an exhausted landing portfolio.
        return cause.reason == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE
                && cause.finiteRetainingFailureWitness != null
                && cause.landingRouteFeedbackPortfolio != null
                && cause.landingRouteFeedbackPortfolio.exhausted();
    }

    // Retries the network with alternative landing heights for the endpoint groups of the failed link.
    private static LandingRouteFeedbackResult routeWithLandingFeedback(LandingTopology baseTopology,
                                                                       List<PreparedRouteSpec> preparedRoutes,
                                                                       List<Target> targets,
                                                                       TerraceTerrainSnapshot snapshot,
                                                                       RouterPolicy policy,
                                                                       PadOccupancyIndex index,
                                                                       Set<String> expectedTargetNodeIds,
                                                                       TerraceCorridorNetwork.Limits corridorLimits,
                                                                       ExactAuthoredPublicAccessClosure
                                                                               .PreparedPublicConnectorFeasibility publicConnectorFeasibility,
                                                                       MutableWork work) {
        Objects.requireNonNull(baseTopology, "base landing topology");
        List<PreparedRouteSpec> routes = List.copyOf(Objects.requireNonNull(
                preparedRoutes, "prepared local routes"));
        require(!routes.isEmpty() && routes.size() <= 8_192,
                "Prepared local-route count exceeds its bound");
        Set<String> expectedTargets = Set.copyOf(Objects.requireNonNull(
                expectedTargetNodeIds, "required route-feedback targets"));
        TerraceCorridorNetwork.Limits limits = Objects.requireNonNull(
                corridorLimits, "route-feedback network limits");
        LandingPlanningState planning = baseTopology.planning();
        // The base assignment and the router policy must both be bound to this planning state.
        // Otherwise recorded attempts would refer to different roots.
        require(baseTopology.assignment().planningRootSha256().equals(planning.rootSha256())
                        && policy.bindingRootSha256().equals(planning.routerPolicyRootSha256()),
                "Landing route-feedback inputs differ from their planning roots");

        // Every landing component belongs to exactly one height group. The feedback step relies on
        // this to map a failing endpoint to a single group.
        TreeMap<String, LandingRouteHeightGroup> groupByComponent = new TreeMap<>();
        for (LandingRouteHeightGroup group : planning.heightGroups()) {
            for (String component : group.componentNodeIds()) {
                require(groupByComponent.put(component, group) == null,
                        "Landing route-feedback component belongs to two groups");
            }
        }
        // Link ids are unique, so a failure's subject id resolves to one prepared route.
        TreeMap<String, PreparedRouteSpec> preparedByLinkId = new TreeMap<>();
        for (PreparedRouteSpec route : routes) {
            require(preparedByLinkId.put(route.base().id(), route) == null,
                    "Landing route-feedback repeats a prepared route");
        }

        PriorityQueue<LandingRouteHeightAssignment> queue = new PriorityQueue<>();
        TreeSet<String> seenAssignmentRoots = new TreeSet<>();
        queue.add(baseTopology.assignment());
        seenAssignmentRoots.add(baseTopology.assignment().rootSha256());
        List<LandingRouteFeedbackAttemptEvidence> attempts = new ArrayList<>();
        TreeMap<String, Integer> feedbackRetriesByLinkId = new TreeMap<>();
        ExpectedGeometricFailure latestFailure = null;

        // At most 64 assignments are routed, whatever remains queued.
        while (!queue.isEmpty() && attempts.size() < 64) {
            LandingRouteHeightAssignment assignment = queue.remove();
            WorkCounters beforeCandidate = work.snapshot();
            // The base assignment reuses the base topology instead of rebuilding it.
            LandingTopology topology = assignment.rootSha256().equals(baseTopology.assignment().rootSha256())
                    ? baseTopology
                    : landingTopologyForAssignment(planning, assignment, work);
            RoutedNetworkAttempt routed = routePreparedNetworkAttempt(topology, routes, targets, snapshot,
                    policy, index, expectedTargets, limits, publicConnectorFeasibility, work);
            LandingRouteFeedbackFailureKind failureKind = landingRouteFeedbackFailureKind(routed);
            // A failed attempt replaces the recorded failure only if none is recorded yet, or if
            // the recorded one is a public-connector grade or scope failure and this one is not.
            // Once a failure of any other reason is kept, later failures never displace it. So the
            // failure thrown after exhaustion prefers a non-connector cause.
            if (!routed.resolved()
                    && (latestFailure == null
                    || (latestFailure.reason
                    == GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE
                    || latestFailure.reason
                    == GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE)
                    && routed.failure().reason
                    != GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE
                    && routed.failure().reason
                    != GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE)) {
                latestFailure = routed.failure();
            }
            int generatedChildren = 0;
            // Children are generated only for a retryable failure, and only while one more attempt
            // still fits under the 64-attempt cap.
            if (!routed.resolved() && failureKind.retryable() && attempts.size() + 1 < 64) {
                PreparedRouteSpec failedPrepared = preparedByLinkId.get(routed.failure().subjectId);
                require(failedPrepared != null, "Landing route-feedback failure is not a prepared route");
                RouteSpec failedSpec = failedPrepared.at(topology.topology());
                TreeMap<String, LandingRouteHeightGroup> candidateGroups = new TreeMap<>();
                for (String nodeId : List.of(failedSpec.from().id(), failedSpec.to().id())) {
                    LandingRouteHeightGroup group = groupByComponent.get(
                            planning.componentByNode().get(nodeId));
                    if (group != null) candidateGroups.put(group.id(), group);
                }
                PublicConnectorGradeFailureWitness publicConnectorGradeWitness =
                        routed.failure().publicConnectorGradeFailureWitness;
                ExactAuthoredPublicAccessClosure.PublicConnectorScopeFailure publicConnectorScopeFailure =
                        routed.failure().publicConnectorScopeFailure;
                // A public-connector grade or scope failure narrows the variants to the access
                // node's height group alone. That group must be one of the failing link's endpoint
                // groups, or the search fails.
                if (publicConnectorGradeWitness != null || publicConnectorScopeFailure != null) {
                    String accessNodeId = publicConnectorGradeWitness != null
                            ? publicConnectorGradeWitness.accessNodeId()
                            : publicConnectorScopeFailure.accessNodeId();
                    LandingRouteHeightGroup accessGroup = Objects.requireNonNull(groupByComponent.get(
                                    Objects.requireNonNull(planning.componentByNode().get(accessNodeId),
                                            "Public connector feedback access component")),
                            "Public connector feedback access height group");
                    require(candidateGroups.containsKey(accessGroup.id()),
                            "Public connector feedback group is not an endpoint of its link");
                    candidateGroups.clear();
                    candidateGroups.put(accessGroup.id(), accessGroup);
                }
                // Each failing link may spawn at most 32 child assignments across the whole
                // search. For example, with 30 already used, only 2 more children are queued. With
                // 32 or more used, the remaining count is zero or negative and no child is added,
                // but the attempt is still recorded.
                int alreadyUsed = feedbackRetriesByLinkId.getOrDefault(failedSpec.id(), 0);
                int remainingRetries = 32 - alreadyUsed;
                TreeMap<String, LandingRouteHeightAssignment> uniqueChildren = new TreeMap<>();
                for (LandingRouteHeightGroup group : candidateGroups.values()) {
                    // Every assignment must hold a choice for each height group, or this throws.
                    LandingRouteHeightChoice current = assignment.choices().stream()
                            .filter(choice -> choice.groupId().equals(group.id()))
                            .findFirst().orElseThrow();
                    for (int rank = 0; rank < group.rankedElevations().size(); rank++) {
                        work.addGraph("Landing route-feedback variant budget exceeded");
                        // The current rank is skipped, so a child always changes this group's
                        // height.
                        if (rank == current.candidateRank()) continue;
                        // With a grade witness, only elevations that the witness accepts are
                        // tried.
                        if (publicConnectorGradeWitness != null
                                && !publicConnectorGradeWitness.acceptsElevation(
                                group.rankedElevations().get(rank))) continue;
                        // With a scope failure, only elevations that the prepared connector
                        // feasibility accepts for that failure are tried.
                        if (publicConnectorScopeFailure != null
                                && !publicConnectorFeasibility.acceptsElevation(
                                publicConnectorScopeFailure, group.rankedElevations().get(rank))) continue;
                        LandingRouteHeightAssignment child =
                                replaceLandingRouteHeightChoice(assignment, group, rank, work);
                        if (!seenAssignmentRoots.contains(child.rootSha256())) {
                            uniqueChildren.put(child.rootSha256(), child);
                        }
                    }
                }
                // Children are ordered by the assignment's natural order, the same ordering the
                // priority queue uses. This makes the choice of which children fit under the
                // budget deterministic.
                List<LandingRouteHeightAssignment> sortedChildren = uniqueChildren.values().stream()
                        .sorted()
                        .toList();
                for (LandingRouteHeightAssignment child : sortedChildren) {
                    if (generatedChildren >= remainingRetries) break;
                    // An assignment root is marked seen when it is queued, not when it is routed,
                    // so each distinct assignment is routed at most once. Only children actually
                    // queued count against the per-link budget.
                    if (seenAssignmentRoots.add(child.rootSha256())) {
                        queue.add(child);
                        generatedChildren++;
                    }
                }
                feedbackRetriesByLinkId.put(failedSpec.id(),
                        Math.addExact(alreadyUsed, generatedChildren));
            }
            // The failing link is recorded with a zero retry count even when no children were
            // generated, so every rejected link appears in the portfolio.
            if (!routed.resolved()) {
                feedbackRetriesByLinkId.putIfAbsent(routed.failure().subjectId, 0);
            }

            // Work is recorded per attempt as the difference from the counters taken before
            // routing it.
            WorkCounters candidateWork = workDelta(work.snapshot(), beforeCandidate);
            List<String> linkRootSha256s = routed.routedLinks().stream()
                    .map(RoutedLink::rootSha256)
                    .sorted()
                    .toList();
            LandingRouteFeedbackAttemptEvidence attemptEvidence =
                    new LandingRouteFeedbackAttemptEvidence(
                            attempts.size() + 1, assignment,
                            routed.resolved()
                                    ? LandingRouteFeedbackOutcome.RESOLVED
                                    : LandingRouteFeedbackOutcome.GEOMETRICALLY_REJECTED,
                            failureKind,
                            routed.attemptedLinkCount(), linkRootSha256s,
                            routed.network() == null ? null : routed.network().rootSha256(),
                            routed.resolved() ? null : routed.failure().subjectId,
                            routed.failureRootSha256(),
                            generatedChildren, routed.finiteRetainingRouteChoiceRejections(),
                            !routed.resolved() && routed.failure().publicConnectorScopeFailure != null
                                    ? routed.failure().publicConnectorScopeFailure
                                    .routeRejections()
                                    : List.of(),
                            routed.discardedRouteChoiceWork(), candidateWork);
            attempts.add(attemptEvidence);
            // The first resolved attempt wins. Its 1-based attempt number is positive, which the
            // result record requires.
            if (routed.resolved()) {
                LandingRouteFeedbackPortfolio portfolio = new LandingRouteFeedbackPortfolio(
                        planning, policy.bindingRootSha256(), attempts, feedbackRetriesByLinkId,
                        attemptEvidence.attemptNumber(), false);
                return new LandingRouteFeedbackResult(portfolio, routed);
            }
            // A non-retryable failure ends the search at once. It throws with an exhausted
            // portfolio and no selected attempt (0).
            if (!failureKind.retryable()) {
                LandingRouteFeedbackPortfolio invalidPortfolio = new LandingRouteFeedbackPortfolio(
                        planning, policy.bindingRootSha256(), attempts, feedbackRetriesByLinkId,
                        0, true);
                throw routed.failure().withLandingRouteFeedbackPortfolio(invalidPortfolio);
            }
        }
        // The loop ends only after an unresolved attempt, and the first unresolved attempt always
        // sets latestFailure. This require guards that rule.
        require(latestFailure != null, "Landing route-feedback exhausted without a geometric failure");
        LandingRouteFeedbackPortfolio portfolio = new LandingRouteFeedbackPortfolio(
                planning, policy.bindingRootSha256(), attempts, feedbackRetriesByLinkId, 0, true);
        throw latestFailure.withLandingRouteFeedbackPortfolio(portfolio);
    }

    private static LandingRouteFeedbackFailureKind landingRouteFeedbackFailureKind(
            RoutedNetworkAttempt outcome) {
        if (outcome.resolved()) return LandingRouteFeedbackFailureKind.NONE;
        ExpectedGeometricFailure failure = Objects.requireNonNull(
                outcome.failure(), "landing route-feedback failure");
        // Routing and protection failures are retryable only when the failure evidence shows a
        // height-sensitive alternative. Public-connector failures are always classed as
        // height-sensitive.
        if (failure.reason == GeometricReason.NO_VALIDATED_LOCAL_ROUTE) {
            return hasHeightSensitiveRouterAlternative(failure.routerFailures, failure.decisionTrace)
                    ? LandingRouteFeedbackFailureKind.HEIGHT_SENSITIVE_ROUTING
                    : LandingRouteFeedbackFailureKind.HEIGHT_INDEPENDENT_ROUTING;
        }
        if (failure.reason == GeometricReason.NETWORK_PROTECTION_CONFLICT) {
            return outcome.heightSensitiveNetworkComposition()
                    ? LandingRouteFeedbackFailureKind.HEIGHT_SENSITIVE_NETWORK_COMPOSITION
                    : LandingRouteFeedbackFailureKind.HEIGHT_INDEPENDENT_NETWORK_COMPOSITION;
        }
        if (failure.reason == GeometricReason.PUBLIC_CONNECTOR_GRADE_UNBUILDABLE) {
            return LandingRouteFeedbackFailureKind.HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_GRADE;
        }
        if (failure.reason == GeometricReason.PUBLIC_CONNECTOR_SCOPE_UNBUILDABLE) {
            return LandingRouteFeedbackFailureKind.HEIGHT_SENSITIVE_PUBLIC_CONNECTOR_SCOPE;
        }
        require(failure.reason == GeometricReason.FINITE_RETAINING_CLOSURE_UNBUILDABLE,
                "Unsupported landing route-feedback failure kind");
        // A finite retaining failure must carry exactly one router failure. Its reason decides
        // height sensitivity.
        require(failure.routerFailures.size() == 1,
                "Finite retaining route-feedback failure is not singular");
        return finiteRetainingFeedbackFailureKind(failure.routerFailures.getFirst().reason());
    }

    // Only a finite retaining height failure is treated as sensitive to landing heights.
    static LandingRouteFeedbackFailureKind finiteRetainingFeedbackFailureKind(String reason) {
        return Objects.requireNonNull(reason, "finite retaining route-feedback reason")
                .equals("FINITE_RETAINING_HEIGHT")
                ? LandingRouteFeedbackFailureKind.HEIGHT_SENSITIVE_FINITE_RETAINING
                : LandingRouteFeedbackFailureKind.HEIGHT_INDEPENDENT_FINITE_RETAINING;
    }
}

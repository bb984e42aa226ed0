/*
 * Compiles an engineering decision for every edge of a sparse road graph by building candidate
 * horizontal profiles, proving them against terrain and passing the admitted candidates to a
 * selector. Outcomes proved by an earlier attempt or stored in a resumable continuation are
 * replayed instead of being recomputed. The static entry point first checks that the graph,
 * binding, evaluation order, tangent constraints and reuse state all describe one input. It then
 * walks the edges in the given order. Each edge is replayed, skipped, or searched afresh through
 * direct, anchor-compatible, automatic terrain-guided, local-offset and ranked-offset stages,
 * while a shared pair-query receipt and a graph-wide station counter track the total work. With a
 * continuation, the method throws Yield after each newly decided edge, and any edge failures come
 * back as a refined reuse state that a retry can pass in.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadNode;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.SparseRoadGraph;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.planning.EngineeringSelector;
import com.ixnovik.roadnetwork.planning.corridor.CorridorGenerationBinding;
import com.mojang.logging.LogUtils;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

/**
 * The compile method is static and keeps its working state in locals and in the continuation the
 * caller passes in, so one call cannot see another call's state through this class.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Outcome codes for a compilation attempt. NONE never ends an attempt: reuse matches return it
     * to mean no conflict was found. Every input-consistency check reports BINDING_MISMATCH. When
     * a failed edge ends the walk, WORK_BUDGET_EXCEEDED on that edge produces a retryable budget
     * result, and any other edge failure produces a retryable no-profile result.
     */
    enum ProfiledEngineeringFailure {
        NONE,
        BINDING_MISMATCH,
        RETAINED_PROFILE_CONSTRAINT_UNPROVEN,
        ENDPOINT_MISSING,
        NO_SAFE_DRY_PROFILE,
        ENGINEERING_REJECTED,
        WORK_BUDGET_EXCEEDED
    }

    /**
     * COMPOSITE runs the full staged search. CONSTRUCTIVE_ONLY runs only the automatic
     * terrain-guided search and reports its detour budget diagnostics as WORK_BUDGET_EXCEEDED
     * instead of NO_SAFE_DRY_PROFILE. The mode is part of the reuse and continuation identity
     * checks, so state saved in one mode is not replayed in the other.
     */
    enum ProfileSearchMode {
        COMPOSITE,
        CONSTRUCTIVE_ONLY
    }

    /**
     * Returns accepted, with a decision per edge id, only when every edge decides. If any edge
     * fails, the result is retryable and carries refined reuse state; an inconsistent input
     * returns rejected. Precondition: evaluationOrder must hold exactly the graph's edges, once
     * each. When continuation is non-null, a call normally ends by throwing Yield after one edge
     * of work. The caller must call again with the same inputs until the method returns, and each
     * call picks up the continuation's completed and failed maps.
     */
    static ProfiledEngineeringAttempt compileProfiledEngineeringAttempt(
            DtcV4TerrainView terrain,
            SparseRoadGraph graph,
            CorridorGenerationBinding binding,
            java.util.List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            EngineeringSelector selector,
            Map<String, EndpointTangentConstraint> retainedEndpointTangentConstraints,
            int searchLimit,
            int sampleLimit,
            Optional<ProfiledEngineeringReuse> priorReuse,
            ProfileCompilationContinuation continuation,
            boolean refreshMode,
            java.util.List<RoadEdge> evaluationOrder,
            ProfileSearchMode searchMode,
            Map<String, String> cityByAnchorNodeId
    ) {
        // Fails fast with the parameter name as the message. Continuation is the only argument
        // that may be null. priorReuse is checked further down and must be an Optional, never
        // null.
        Objects.requireNonNull(terrain, "terrain");
        Objects.requireNonNull(graph, "graph");
        Objects.requireNonNull(binding, "binding");
        Objects.requireNonNull(selector, "selector");
        Objects.requireNonNull(searchMode, "searchMode");
        // The copies stop a caller's later mutation from changing what this attempt compares or
        // records. Map.copyOf and List.copyOf also throw on null keys, values or elements, so a
        // null edge in the order fails here.
        Map<String, String> anchorRoot = Map.copyOf(Objects.requireNonNull(cityByAnchorNodeId, "cityByAnchorNodeId"));
        java.util.List<RoadEdge> order = java.util.List.copyOf(Objects.requireNonNull(evaluationOrder, "evaluationOrder"));
        // The size check and the set equality together force a permutation. For edges {A, B}, the
        // order [A, A] has the right size but the set {A}, and [A, B, B] has the right set but
        // size 3. Both are rejected before any terrain work.
        if (order.size() != graph.edges().size() || !new HashSet<RoadEdge>(order).equals(new HashSet<>(graph.edges()))) {
            return ProfiledEngineeringAttempt.rejected(ProfiledEngineeringFailure.BINDING_MISMATCH, "");
        }
        java.util.Optional<ProfiledEngineeringReuse> optionalReuse = Objects.requireNonNull(priorReuse, "priorReuse");
        java.util.List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprintCopy =
                java.util.List.copyOf(Objects.requireNonNull(footprints, "footprints"));
        Map<String, EndpointTangentConstraint> endpointConstraints = Map.copyOf(
                Objects.requireNonNull(retainedEndpointTangentConstraints, "endpointTangents")
        );
        // Edge ids collected once for the two membership checks that follow.
        Set<String> graphEdgeIds = new HashSet<>();
        graph.edges().forEach(edge -> graphEdgeIds.add(edge.id()));
        // A continuation scheduled on an edge that is not in this graph would skip every fresh
        // edge in the loop and never compile anything, so it is refused up front.
        if (continuation != null
                && continuation.scheduledEdgeId != null
                && !graphEdgeIds.contains(continuation.scheduledEdgeId)) {
            return ProfiledEngineeringAttempt.rejected(
                    ProfiledEngineeringFailure.BINDING_MISMATCH,
                    ""
            );
        }
        // Every retained tangent constraint must key an existing edge. Constraints for other ids
        // mean they were produced for a different topology.
        if (!graphEdgeIds.containsAll(endpointConstraints.keySet())) {
            return ProfiledEngineeringAttempt.rejected(
                    ProfiledEngineeringFailure.BINDING_MISMATCH,
                    ""
            );
        }
        // The binding must describe exactly this graph. Its topology root has to equal the graph's
        // deterministic digest, and its dimension has to equal the graph's single dimension. Only
        // after this do the reuse and continuation checks run.
        if (!binding.topologyRootSha256().equals(graph.deterministicDigest())
                || !binding.dimension().equals(singleDimension(graph).orElse(""))) {
            return ProfiledEngineeringAttempt.rejected(
                    ProfiledEngineeringFailure.BINDING_MISMATCH,
                    ""
            );
        }
        // The regional canonical root is read only when anchor nodes map to cities. Reuse built
        // for an anchor-free graph therefore does not depend on the regional plan.
        String canonicalRootSha256 = anchorRoot.isEmpty()
                ? ""
                : terrain.regionalPlan().canonicalRootSha256();
        // A prior reuse state must match the binding, footprints, selector policy root, both
        // limits, search mode, anchors and regional root. Any difference rejects the attempt, so
        // decisions proved under other inputs are never replayed.
        ProfiledEngineeringReuse reuseState = optionalReuse.orElse(null);
        if (reuseState != null
                && !reuseState.matchesAttempt(
                binding,
                footprintCopy,
                selector.policyRoot(),
                searchLimit,
                sampleLimit,
                searchMode,
                anchorRoot,
                canonicalRootSha256
        )) {
            return ProfiledEngineeringAttempt.rejected(
                    ProfiledEngineeringFailure.BINDING_MISMATCH,
                    ""
            );
        }
        // The continuation's checkpoints refer to this exact input, including the order of edge
        // ids, so requireSameInput compares all of it before any checkpoint is restored.
        // refreshMode and the tangent map are compared here as well, although the reuse check
        // above does not include them.
        if (continuation != null) {
            continuation.requireSameInput(
                    terrain,
                    binding,
                    footprintCopy,
                    selector.policyRoot(),
                    endpointConstraints,
                    searchLimit,
                    sampleLimit,
                    optionalReuse,
                    refreshMode,
                    searchMode,
                    anchorRoot,
                    order.stream().map(RoadEdge::id).toList()
            );
        }
        // TreeMaps keep outcomes sorted by edge id. The maps handed to reuse and results therefore
        // iterate the same way whatever the evaluation order was.
        Map<String, EngineeringDecision> decisions = new TreeMap<>();
        Map<String, ReusableProfiledDecision> reusableDecisions = new TreeMap<>();
        Map<String, ReusableProfiledFailure> reusableFailures = new TreeMap<>();
        // The receipt is one pair-query budget for the whole graph. Every outcome is charged to
        // it, whether fresh, replayed from the continuation or reused, and
        // cannotStartAnotherIntercitySearch reads it before each fresh search.
        PairQueryReceipt queryReceipt = new PairQueryReceipt(anchorRoot, reuseState);
        // Failed edge ids in evaluation order. The first one becomes the reported failed edge of a
        // retryable result.
        java.util.List<String> failedEdges = new java.util.ArrayList<>();
        // Same list as footprintCopy. The ranking lambdas below read it under this name.
        java.util.List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints = footprintCopy;
        // reusedEdgeCount counts decisions taken from the prior reuse state. queryCount totals the
        // terrain queries paid within this attempt. sampledStationCount is the running total
        // checked against the graph-wide station cap.
        int reusedEdgeCount = 0;
        long queryCount = 0L;
        long sampledStationCount = 0L;

        for (RoadEdge edge : order) {
            // Both endpoints must resolve in the graph. A missing node ends the whole attempt with
            // ENDPOINT_MISSING and the edge id.
            RoadNode first = graph.node(edge.firstNodeId());
            RoadNode second = graph.node(edge.secondNodeId());
            if (first == null || second == null) {
                return ProfiledEngineeringAttempt.rejected(ProfiledEngineeringFailure.ENDPOINT_MISSING, edge.id());
            }
            RoadPosition firstPosition = first.position();
            RoadPosition secondPosition = second.position();
            // Edges with no retained constraint are compiled under none(). The same default is
            // used in every match and equality check below, so replays compare like with like.
            EndpointTangentConstraint endpointTangentConstraint = endpointConstraints.getOrDefault(
                    edge.id(),
                    EndpointTangentConstraint.none()
            );
            // Outcomes that earlier slices of this attempt stored in the continuation. These are
            // looked up before any reuse or fresh work.
            ReusableProfiledDecision completed = continuation == null ? null : continuation.completed.get(edge.id());
            ReusableProfiledFailure failed = continuation == null ? null : continuation.failed.get(edge.id());
            // An edge holding both a completed and a failed outcome means the continuation is
            // corrupt, so the method throws instead of choosing one.
            if (completed != null && failed != null) {
                throw new IllegalStateException("PROFILE_COMPLETED_EDGE_BOTH_OUTCOMES");
            }
            // Replaying a completed edge requires the same edge, both nodes and the tangent
            // constraint it was compiled with. A difference throws, because the stored decision
            // would not describe the current geometry.
            if (completed != null) {
                if (!completed.edge().equals(edge)
                        || !completed.firstNode().equals(first)
                        || !completed.secondNode().equals(second)
                        || !completed.endpointTangent().equals(endpointTangentConstraint)) {
                    throw new IllegalStateException("PROFILE_CONTINUATION_EDGE_CHANGED");
                }
                // selfProved means the prior reuse state already holds a decision for this edge.
                // In that case the completed entry must be exactly the decision that reuse would
                // return, and it counts as reused rather than as queries paid.
                boolean selfProved = reuseState != null && reuseState.decisions().containsKey(edge.id());
                if (selfProved) {
                    ProfiledReuseMatch match = reuseState.match(edge, first, second, endpointTangentConstraint);
                    // The attempt is rejected when reuse reports a conflict, or when reuse has no
                    // conflict but yields a different value. The second case has no failure of its
                    // own, so BINDING_MISMATCH stands in for it.
                    if (match.failure() != ProfiledEngineeringFailure.NONE
                            || match.value().filter(completed::equals).isEmpty()) {
                        return ProfiledEngineeringAttempt.rejected(
                                match.failure() == ProfiledEngineeringFailure.NONE
                                        ? ProfiledEngineeringFailure.BINDING_MISMATCH
                                        : match.failure(),
                                edge.id(),
                                reusedEdgeCount,
                                queryCount
                        );
                    }
                }
                // addExact throws ArithmeticException on long overflow instead of wrapping, so a
                // corrupt receipt cannot slip under the cap.
                long nextSamples = Math.addExact(sampledStationCount, completed.decision().budgetReceipt().sampledStations());
                // Graph-wide sampled station budget.
                if (nextSamples > 4194304L) {
                    return ProfiledEngineeringAttempt.rejected(
                            ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                            edge.id(),
                            reusedEdgeCount,
                            queryCount
                    );
                }
                // Replayed decisions enter the same maps as fresh ones, so the final count check
                // and the refined reuse state see them.
                decisions.put(edge.id(), completed.decision());
                reusableDecisions.put(edge.id(), completed);
                sampledStationCount = nextSamples;
                if (selfProved) {
                    reusedEdgeCount++;
                } else {
                    // Replays that were not self-proved were paid for by earlier slices of this
                    // same attempt, so their queries count here. Self-proved ones were paid for by
                    // the prior attempt and are already in its paidTerrainQueries.
                    queryCount = Math.addExact(queryCount, completed.terrainQueries());
                }
                // The receipt is charged even for replays, so its remaining budget matches the
                // work the whole graph has consumed.
                queryReceipt.charge(completed);
                continue;
            }
            // A replayed failure gets the same identity check. It is then recorded as a failure
            // for this attempt, its queries are counted and charged, and the loop moves on.
            if (failed != null) {
                if (!failed.edge().equals(edge)
                        || !failed.firstNode().equals(first)
                        || !failed.secondNode().equals(second)
                        || !failed.endpointTangent().equals(endpointTangentConstraint)) {
                    throw new IllegalStateException("PROFILE_CONTINUATION_FAILURE_CHANGED");
                }
                reusableFailures.put(edge.id(), failed);
                failedEdges.add(edge.id());
                queryCount = Math.addExact(queryCount, failed.terrainQueries());
                queryReceipt.charge(failed);
                continue;
            }
            // Decision and failure matches are both consulted. If either reports a conflict, the
            // attempt is rejected with that failure, and the decision conflict wins when both
            // report one.
            ProfiledReuseMatch reuseMatch = reuseState == null
                    ? ProfiledReuseMatch.absent()
                    : reuseState.match(edge, first, second, endpointTangentConstraint);
            ProfiledReuseMatch priorFailureMatch = reuseState == null
                    ? ProfiledReuseMatch.absent()
                    : reuseState.matchFailure(edge, first, second, endpointTangentConstraint);
            if (reuseMatch.failure() != ProfiledEngineeringFailure.NONE
                    || priorFailureMatch.failure() != ProfiledEngineeringFailure.NONE) {
                return ProfiledEngineeringAttempt.rejected(
                        reuseMatch.failure() == ProfiledEngineeringFailure.NONE
                                ? priorFailureMatch.failure()
                                : reuseMatch.failure(),
                        edge.id(),
                        reusedEdgeCount,
                        queryCount
                );
            }
            // Each match wraps a value of the kind its method produces, so these casts depend on
            // match returning decisions and matchFailure returning failures.
            ReusableProfiledDecision reusable = (ReusableProfiledDecision) reuseMatch.value().orElse(null);
            ReusableProfiledFailure priorFailure = (ReusableProfiledFailure) priorFailureMatch.value().orElse(null);
            // Reuse must not hold both outcomes for one edge. Like the continuation check above,
            // this throws instead of choosing.
            if (reusable != null && priorFailure != null) {
                throw new IllegalStateException("PROFILE_REUSED_EDGE_BOTH_OUTCOMES");
            }
            if (reusable != null) {
                // Reused decisions go through the same graph-wide station cap as replayed and
                // fresh ones, so reuse cannot exceed the cap either.
                long nextSamples = Math.addExact(sampledStationCount, reusable.decision().budgetReceipt().sampledStations());
                if (nextSamples > 4194304L) {
                    return ProfiledEngineeringAttempt.rejected(
                            ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                            edge.id(),
                            reusedEdgeCount,
                            queryCount
                    );
                }
                // put returns the previous value. A non-null previous value means this edge id
                // already has a decision in this attempt, and that is rejected rather than
                // overwritten.
                if (decisions.put(edge.id(), reusable.decision()) != null
                        || reusableDecisions.put(edge.id(), reusable) != null) {
                    return ProfiledEngineeringAttempt.rejected(
                            ProfiledEngineeringFailure.ENGINEERING_REJECTED,
                            edge.id(),
                            reusedEdgeCount,
                            queryCount
                    );
                }
                sampledStationCount = nextSamples;
                // A reused decision is also written into the continuation, so later slices replay
                // it from the completed map without another reuse match. An existing failure, or a
                // different completed decision, for this edge is a mismatch.
                if (continuation != null) {
                    ReusableProfiledDecision existingContinuation = continuation.completed.get(edge.id());
                    if (continuation.failed.containsKey(edge.id())
                            || existingContinuation != null && !existingContinuation.equals(reusable)) {
                        return ProfiledEngineeringAttempt.rejected(
                                ProfiledEngineeringFailure.BINDING_MISMATCH,
                                edge.id(),
                                reusedEdgeCount,
                                queryCount
                        );
                    }
                    // putIfAbsent leaves an equal entry that already exists in place.
                    continuation.completed.putIfAbsent(edge.id(), reusable);
                }
                reusedEdgeCount++;
                queryReceipt.charge(reusable);
                continue;
            }
            // A prior failure is replayed without adding queries, since the prior attempt paid for
            // them. It is still listed as failed and charged to the receipt.
            if (priorFailure != null) {
                reusableFailures.put(edge.id(), priorFailure);
                failedEdges.add(edge.id());
                queryReceipt.charge(priorFailure);
                continue;
            }
            // When a continuation is scheduled on one edge, only that edge is compiled fresh in
            // this slice. Other unresolved edges are left for later, and the check after the loop
            // turns their absence into a Yield.
            if (continuation != null && continuation.scheduledEdgeId != null
                    && !continuation.scheduledEdgeId.equals(edge.id())) {
                continue;
            }
            // When the receipt cannot fund another intercity search for this edge, the edge is
            // recorded as a WORK_BUDGET_EXCEEDED failure with zero queries and zero provider
            // calls, without touching terrain.
            if (queryReceipt.cannotStartAnotherIntercitySearch(edge)) {
                ReusableProfiledFailure budgetFailure = new ReusableProfiledFailure(
                        edge,
                        first,
                        second,
                        endpointTangentConstraint,
                        ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                        0,
                        0
                );
                reusableFailures.put(edge.id(), budgetFailure);
                failedEdges.add(edge.id());
                queryReceipt.charge(budgetFailure);
                if (continuation != null) {
                    // Kept as an unstarted failure so later slices replay it through the
                    // continuation's failed map.
                    continuation.retainUnstartedFailure(budgetFailure);
                }
                // The reserve in this log line is a literal and is not read from the receipt.
                LOGGER.info(
                        "DTC Road intercity pair query budget unproven edge={} remaining={} final_proof_reserve={}",
                        edge.id(),
                        queryReceipt.availableFor(edge),
                        3072
                );
                continue;
            }
            // Without a continuation, this limit caps the edge's query context directly. With one,
            // the context gets 8192 and the limit goes to beginEdge instead.
            int pairQueryLimit = queryReceipt.availableFor(edge);
            // Endpoints that share x or z lie on one axis, so a single route shape covers them.
            // For example, (0, y, 5) to (40, y, 5) shares z and gets only X_THEN_Z, while points
            // that differ on both axes try all four shapes.
            java.util.List<ProfileRouteShape> routeShapes = firstPosition.x() == secondPosition.x()
                    || firstPosition.z() == secondPosition.z()
                    ? java.util.List.of(ProfileRouteShape.X_THEN_Z)
                    : java.util.List.of(
                    ProfileRouteShape.X_THEN_Z,
                    ProfileRouteShape.Z_THEN_X,
                    ProfileRouteShape.X_MIDLINE,
                    ProfileRouteShape.Z_MIDLINE
            );
            // The station budget is split evenly over the shapes: 8192 / 1 = 8192 stations for an
            // axis-aligned edge, and 8192 / 4 = 2048 for each shape otherwise. floorDiv rounds
            // down.
            int requestedPairStationLimit = Math.floorDiv(8192, routeShapes.size());
            // Keyed by candidate id. Every stage adds with putIfAbsent, so the first candidate for
            // an id is kept, and the selector later receives the values in id order.
            Map<String, EngineeringCandidate> candidates = new TreeMap<>();
            // With a continuation, the edge's terrain view comes from beginEdge, which also
            // receives the pair query limit. Every stage below queries this view, not the raw
            // terrain.
            DtcV4TerrainView edgeTerrain = continuation == null
                    ? terrain
                    : continuation.beginEdge(terrain, edge, pairQueryLimit);
            ProfileQueryContext query = new ProfileQueryContext(
                    edgeTerrain,
                    continuation == null
                            ? pairQueryLimit
                            : 8192,
                    searchLimit,
                    sampleLimit,
                    refreshMode
            );
            // The query context holds the continuation, so query code can reach it during a
            // search.
            query.workContinuation = continuation;
            // Diagnostics are tagged with the edge, the binding and, when a continuation exists,
            // its terrain root.
            query.bindDiagnostic(
                    edge.id(),
                    binding,
                    continuation == null ? "UNAVAILABLE" : continuation.input.terrainRoot()
            );
            // Wall time is measured only when a continuation will record the pass. Otherwise the
            // start time stays 0 and is never read.
            long workStartedAt = continuation == null ? 0L : System.nanoTime();
            boolean workYielded = false;
            String workBudgetDiagnostic = "";
            ReusableProfiledFailure withoutSafeShape = null;
            java.util.List<String> rejectedGeometry = new java.util.ArrayList<>();
            // Single-element arrays let the ranking lambdas update the current stage name, its
            // kind and its starting query count. When a budget exception interrupts, the catch
            // below reports which stage was running and how many queries it had used.
            String[] activeStage = {"NONE"};
            String[] activeStageKind = {"NONE"};
            int[] activeStageQueriesStart = {query.usedQueries()};
            try {
                // Constructive-only mode skips every profile stage and runs only the automatic
                // terrain-guided search, restoring its cursor when an earlier slice yielded in the
                // middle of it.
                if (searchMode.equals(ProfileSearchMode.CONSTRUCTIVE_ONLY)) {
                    ProfileCompilationContinuation.AutoSearchCursor restoredConstructiveAuto = continuation == null
                            ? null
                            : continuation.autoSearchFor(edge, first, second, endpointTangentConstraint);
                    // A resumed search measures its queries from the baseline saved before it
                    // began. The reported count then covers queries paid in earlier slices as well
                    // as this one.
                    int autoSearchBase = restoredConstructiveAuto == null
                            ? query.usedQueries()
                            : restoredConstructiveAuto.queriesBeforeSearch();
                    if (restoredConstructiveAuto != null) {
                        continuation.restoreAutoSearch(restoredConstructiveAuto, query);
                    }
                    activeStage[0] = "AUTO_TERRAIN_GUIDED";
                    activeStageKind[0] = "SEARCH";
                    activeStageQueriesStart[0] = autoSearchBase;
                    StringBuilder automaticDiagnostic = new StringBuilder();
                    if (continuation != null) {
                        continuation.automaticSearchCalls++;
                    }
                    // The constructive search starts with an empty audit list and sequence 0,
                    // because no profiles were generated beforehand in this mode.
                    Optional<EngineeringCandidate> automatic = boundedTerrainGuidedCandidate(
                            edgeTerrain,
                            edge,
                            first,
                            second,
                            firstPosition,
                            secondPosition,
                            java.util.List.of(),
                            0,
                            rejectedGeometry,
                            autoSearchBase,
                            footprintCopy,
                            requestedPairStationLimit,
                            query,
                            endpointTangentConstraint,
                            automaticDiagnostic
                    );
                    automatic.ifPresent(candidate -> candidates.putIfAbsent(candidate.id(), candidate));
                    // An empty result records the search's own diagnostic and its query count as
                    // one rejection entry.
                    if (automatic.isEmpty()) {
                        rejectedGeometry.add(
                                "AUTO_TERRAIN_GUIDED="
                                        + automaticDiagnostic
                                        + ";queries="
                                        + Math.subtractExact(query.usedQueries(), autoSearchBase)
                        );
                    }
                } else {
                // Composite mode tries stages from cheapest to broadest and stops at the first one
                // that admits a candidate. Audit profiles carry unproved geometry forward to the
                // later stages.
                java.util.List<ProfileAttempt> auditProfiles = new java.util.ArrayList<>();
                // Identical station lists produced by different shapes, or by their endpoint-bound
                // variants, are kept only once.
                Set<java.util.List<HorizontalProfileStation>> generatedGeometry = new HashSet<>();
                int profileSequence = 0;
                // A completed-search checkpoint means an earlier slice finished the direct, anchor
                // and automatic stages without a candidate. An audit cursor means it yielded
                // inside the ranked-offset proofs. Either one skips straight to the later stages.
                ProfileCompilationContinuation.CompletedSearchCheckpoint savedSearch = continuation == null
                        ? null
                        : continuation.completedSearchFor(edge, first, second, endpointTangentConstraint);
                ProfileCompilationContinuation.AuditCursor savedAuditCursor = continuation == null
                        ? null
                        : continuation.auditCursorFor(edge, first, second, endpointTangentConstraint);
                // Restoring before the completed search picks the deepest saved point. If the
                // direct proof is unfinished, this is the direct initial-forward cursor, then the
                // initial-bands cursor, then the ranking itself. If the direct proof is finished,
                // it is the auto-search cursor, or else the completed-direct checkpoint.
                if (savedSearch == null) {
                    ProfileCompilationContinuation.DirectRankingCheckpoint savedDirectRanking = continuation == null
                            ? null
                            : continuation.directRankingFor(edge, first, second, endpointTangentConstraint);
                    ProfileCompilationContinuation.CompletedDirectCheckpoint savedDirectCheckpoint = continuation == null
                            ? null
                            : continuation.completedDirectFor(edge, first, second, endpointTangentConstraint);
                    ProfileCompilationContinuation.AutoSearchCursor restoredAuto = continuation == null
                            ? null
                            : continuation.autoSearchFor(edge, first, second, endpointTangentConstraint);
                    java.util.List<RankedProfileAttempt> rankedDirect;
                    if (savedDirectRanking != null) {
                        if (savedDirectCheckpoint == null) {
                            ProfileCompilationContinuation.InitialBandsCursor restoredBands = continuation.initialBandsFor(
                                    edge,
                                    first,
                                    second,
                                    endpointTangentConstraint
                            );
                            if (restoredBands == null) {
                                continuation.restoreDirectRanking(savedDirectRanking, query);
                            } else {
                                ProfileCompilationContinuation.DirectInitialForwardCursor initialForward =
                                        continuation.directInitialForwardFor(
                                                edge,
                                                first,
                                                second,
                                                endpointTangentConstraint
                                        );
                                if (initialForward == null) {
                                    continuation.restoreInitialBands(restoredBands, query);
                                } else {
                                    continuation.restoreDirectInitialForward(initialForward, query);
                                }
                            }
                            // An unfinished direct proof resumes with the audit list, sequence and
                            // rejections that were saved with the ranking.
                            auditProfiles.addAll(savedDirectRanking.rankedAttempts());
                            profileSequence = savedDirectRanking.sequence();
                            rejectedGeometry.addAll(savedDirectRanking.rejectedProfiles());
                        } else if (restoredAuto == null) {
                            continuation.restoreCompletedDirect(savedDirectCheckpoint, query);
                            auditProfiles.addAll(savedDirectCheckpoint.rankedAttempts());
                            profileSequence = savedDirectCheckpoint.sequence();
                            rejectedGeometry.addAll(savedDirectCheckpoint.rejectedProfiles());
                        } else {
                            continuation.restoreAutoSearch(restoredAuto, query);
                            auditProfiles.addAll(restoredAuto.rankedAttempts());
                            profileSequence = restoredAuto.outerSequence();
                            rejectedGeometry.addAll(restoredAuto.rejectedProfiles());
                        }
                        // Whatever point was restored, the deduplication set and the ranked direct
                        // list always come from the ranking checkpoint.
                        generatedGeometry.addAll(savedDirectRanking.deterministicGeometry());
                        rankedDirect = new java.util.ArrayList<>(savedDirectRanking.rankedDirectAttempts());
                    } else {
                        // A completed-direct checkpoint is written only after a ranking
                        // checkpoint, so finding one without the other is an internal error.
                        if (savedDirectCheckpoint != null) {
                            throw new IllegalStateException("PROFILE_COMPLETED_DIRECT_RANKING_MISSING");
                        }
                        java.util.List<ProfileAttempt> initialDirectProfiles = new java.util.ArrayList<>();
                        // The first one or two shapes (X_THEN_Z and, when present, Z_THEN_X) form
                        // the initial direct profiles that are ranked now. With four shapes,
                        // indices 0 and 1 are ranked, and the two midline shapes go to the audit
                        // list for later stages.
                        int initialBandShapeCount = routeShapes.size() == 1 ? 1 : 2;
                        for (int routeIndex = 0; routeIndex < routeShapes.size(); routeIndex++) {
                            ProfileRouteShape shape = routeShapes.get(routeIndex);
                            Optional<java.util.List<HorizontalProfileStation>> profile =
                                    horizontalProfileStations(firstPosition, secondPosition, shape, requestedPairStationLimit);
                            // The plain profile counts as satisfied only if stations exist and
                            // they meet the endpoint tangent constraint. The diagnostic builder
                            // passed here is discarded.
                            boolean requiredProfileSatisfied = profile.isPresent()
                                    && profileStationsRespectEndpointTangents(
                                    profile.orElseThrow(),
                                    endpointTangentConstraint,
                                    new StringBuilder()
                            );
                            // Shapes that could not fit the station budget or the geometry are
                            // noted with zero queries, since no terrain was read for them.
                            if (profile.isEmpty()) {
                                rejectedGeometry.add(shape.name() + "=STATION_BUDGET_OR_GEOMETRY;queries=0");
                            } else if (generatedGeometry.add(profile.orElseThrow())) {
                                (routeIndex < initialBandShapeCount ? initialDirectProfiles : auditProfiles).add(new ProfileAttempt(
                                        shape.name(),
                                        profile.orElseThrow(),
                                        profileSequence++
                                ));
                            }
                            // An endpoint-bound variant is built only when the plain profile is
                            // missing or breaks the tangent constraint. It is labelled with an
                            // _ENDPOINT_BOUND suffix and shares the sequence counter.
                            Optional<java.util.List<HorizontalProfileStation>> endpointBoundProfile =
                                    requiredProfileSatisfied
                                            ? Optional.empty()
                                            : endpointBoundProfileStations(
                                            firstPosition,
                                            secondPosition,
                                            shape,
                                            edge.lengthBlocks(),
                                            requestedPairStationLimit,
                                            endpointTangentConstraint
                                    );
                            if (endpointBoundProfile.isPresent()
                                    && generatedGeometry.add(endpointBoundProfile.orElseThrow())) {
                                (routeIndex < initialBandShapeCount ? initialDirectProfiles : auditProfiles).add(new ProfileAttempt(
                                        shape.name() + "_ENDPOINT_BOUND",
                                        endpointBoundProfile.orElseThrow(),
                                        profileSequence++
                                ));
                            }
                        }
                        // Counts ranking passes on the continuation. Restored rankings do not
                        // reach this line, so only fresh passes are counted.
                        if (continuation != null) {
                            continuation.directRankingPasses++;
                        }
                        // The flag is raised only while direct ranking runs, and the finally block
                        // clears it even when Yield or a budget exception leaves mid-ranking.
                        query.directRankingActive = true;
                        try {
                            // Profiles that fail the tangent check are recorded with zero queries
                            // by the first lambda. The second lambda marks the stage as RANK for
                            // interruption reporting, then scores the profile against the known
                            // footprints through the shared query context.
                            rankedDirect = new java.util.ArrayList<>(rankEndpointCompatibleProfiles(
                                    initialDirectProfiles,
                                    ProfileAttempt::stations,
                                    endpointTangentConstraint,
                                    (attempt, reason) -> rejectedGeometry.add(attempt.label() + "=" + reason + ";queries=0"),
                                    attempt -> {
                                        activeStage[0] = attempt.label();
                                        activeStageKind[0] = "RANK";
                                        activeStageQueriesStart[0] = query.usedQueries();
                                        return new RankedProfileAttempt(
                                                attempt,
                                                rankProfile(attempt, edge, knownFootprints, query)
                                        );
                                    }
                            ));
                        } finally {
                            query.directRankingActive = false;
                        }
                        // Sorted by PROFILE_RISK_ORDER. The first element is the one proved next,
                        // and the others follow it into the audit list in this order.
                        rankedDirect.sort(PROFILE_RISK_ORDER);
                        // Checkpointing right after ranking means a yield during the direct proof
                        // resumes without ranking again.
                        if (continuation != null) {
                            continuation.retainDirectRanking(
                                    edge,
                                    first,
                                    second,
                                    endpointTangentConstraint,
                                    auditProfiles,
                                    rankedDirect,
                                    generatedGeometry,
                                    profileSequence,
                                    rejectedGeometry,
                                    query
                            );
                        }
                    }
                    // Deferral either comes back from the completed-direct checkpoint or is set
                    // below from the direct proof's diagnostic. While it is set, the anchor stage
                    // is skipped.
                    boolean anchorDeferredAfterShortApproach = savedDirectCheckpoint != null
                            && savedDirectCheckpoint.deferAnchorAfterShortBridgeApproach();
                    // Only the top-ranked direct profile is proved, and only while the direct
                    // stage is unfinished. On resume after a completed direct stage, the list is
                    // empty and the loop does nothing.
                    for (RankedProfileAttempt directAttempt : savedDirectCheckpoint == null
                            ? rankedDirect.stream().limit(1).toList()
                            : java.util.List.<RankedProfileAttempt>of()) {
                        ProfileAttempt directProfile = directAttempt.profile();
                        // On resume, the stage's query count starts from the queries the ranking
                        // checkpoint had already paid, so the diagnostic includes them.
                        int directStageQueriesStart = savedDirectRanking == null
                                ? query.usedQueries()
                                : savedDirectRanking.paidQueries();
                        activeStage[0] = directProfile.label();
                        activeStageKind[0] = "PROOF";
                        activeStageQueriesStart[0] = directStageQueriesStart;
                        StringBuilder diagnostic = new StringBuilder();
                        // begin and end bracket the direct proof on the continuation. The finally
                        // block ensures end runs when a Yield or a budget exception propagates.
                        if (continuation != null) {
                            continuation.beginDirectProof(directProfile);
                        }
                        Optional<EngineeringCandidate> direct;
                        try {
                            direct = admittedProfiledCandidate(
                                    edgeTerrain,
                                    edge,
                                    firstPosition,
                                    secondPosition,
                                    footprintCopy,
                                    directProfile.stations(),
                                    query,
                                    diagnostic,
                                    endpointTangentConstraint
                            );
                        } finally {
                            if (continuation != null) {
                                continuation.endDirectProof();
                            }
                        }
                        direct.ifPresent(candidate -> candidates.putIfAbsent(candidate.id(), candidate));
                        if (!diagnostic.isEmpty()) {
                            rejectedGeometry.add(
                                    directProfile.label()
                                            + "="
                                            + diagnostic
                                            + ";queries="
                                            + Math.subtractExact(query.usedQueries(), directStageQueriesStart)
                            );
                            // When the direct proof fails, its diagnostic text decides whether the
                            // anchor stage waits until after a detour search for a short bridge
                            // approach.
                            if (direct.isEmpty()) {
                                anchorDeferredAfterShortApproach = shortBridgeApproachNeedsDetourFirst(
                                        diagnostic.toString()
                                );
                            }
                        }
                        if (direct.isPresent()) {
                            LOGGER.info(
                                    "DTC Road selected direct bounded profile edge={} profile={} risk={}",
                                    edge.id(),
                                    directProfile.label(),
                                    directAttempt.risk()
                            );
                            break;
                        }
                    }
                    // The unproved direct profiles join the audit list after the midline shapes,
                    // in risk order, so later stages can try them.
                    if (savedDirectCheckpoint == null) {
                        rankedDirect.stream()
                                .skip(1)
                                .map(RankedProfileAttempt::profile)
                                .forEach(auditProfiles::add);
                        // The completed direct stage is checkpointed only when it admitted nothing
                        // and no bridge-approach intrusion is pending. Otherwise a resume could
                        // skip a decision still in progress.
                        if (continuation != null
                                && candidates.isEmpty()
                                && query.pendingBridgeApproachIntrusion == null) {
                            continuation.retainCompletedDirect(
                                    edge,
                                    first,
                                    second,
                                    endpointTangentConstraint,
                                    auditProfiles,
                                    profileSequence,
                                    rejectedGeometry,
                                    anchorDeferredAfterShortApproach,
                                    query
                            );
                        }
                    }
                    // The anchor stage runs only when a tangent is required at either end and the
                    // stage is not deferred. It also needs no auto-search cursor, because an
                    // auto-search cursor means an earlier slice had already passed this stage.
                    if (candidates.isEmpty()
                            && (endpointTangentConstraint.startRequired() || endpointTangentConstraint.endRequired())
                            && !anchorDeferredAfterShortApproach
                            && restoredAuto == null) {
                        java.util.List<RankedProfileAttempt> anchorRanked = new java.util.ArrayList<>(
                                rankEndpointCompatibleProfiles(
                                        auditProfiles,
                                        ProfileAttempt::stations,
                                        endpointTangentConstraint,
                                        (attempt, reason) -> rejectedGeometry.add(attempt.label() + "=" + reason + ";queries=0"),
                                        attempt -> {
                                            activeStage[0] = attempt.label();
                                            activeStageKind[0] = "RANK";
                                            activeStageQueriesStart[0] = query.usedQueries();
                                            return new RankedProfileAttempt(
                                                    attempt,
                                                    rankProfile(attempt, edge, knownFootprints, query)
                                            );
                                        }
                                )
                        );
                        // The audit list is rebuilt from the ranking output before that output is
                        // sorted. Profiles keep the order ranking returned them in, and only
                        // returned profiles stay.
                        auditProfiles.clear();
                        anchorRanked.stream()
                                .map(RankedProfileAttempt::profile)
                                .forEach(auditProfiles::add);
                        anchorRanked.sort(PROFILE_RISK_ORDER);
                        if (!anchorRanked.isEmpty()) {
                            RankedProfileAttempt anchorAttempt = anchorRanked.getFirst();
                            ProfileAttempt anchorProfile = anchorAttempt.profile();
                            // The profile about to be proved leaves the audit list, so later
                            // stages do not prove it again. Record equality matches label,
                            // stations and sequence.
                            auditProfiles.remove(anchorProfile);
                            int anchorStageQueriesStart = query.usedQueries();
                            activeStage[0] = anchorProfile.label();
                            activeStageKind[0] = "PROOF";
                            activeStageQueriesStart[0] = anchorStageQueriesStart;
                            StringBuilder anchorDiagnostic = new StringBuilder();
                            Optional<EngineeringCandidate> anchorCandidate = admittedProfiledCandidate(
                                    edgeTerrain,
                                    edge,
                                    firstPosition,
                                    secondPosition,
                                    footprintCopy,
                                    anchorProfile.stations(),
                                    query,
                                    anchorDiagnostic,
                                    endpointTangentConstraint
                            );
                            anchorCandidate.ifPresent(candidate -> candidates.putIfAbsent(candidate.id(), candidate));
                            if (!anchorDiagnostic.isEmpty()) {
                                rejectedGeometry.add(
                                        anchorProfile.label()
                                                + "="
                                                + anchorDiagnostic
                                                + ";queries="
                                                + Math.subtractExact(query.usedQueries(), anchorStageQueriesStart)
                                );
                            }
                            if (anchorCandidate.isPresent()) {
                                LOGGER.info(
                                        "DTC Road selected anchor-compatible bounded profile edge={} profile={} risk={}",
                                        edge.id(),
                                        anchorProfile.label(),
                                        anchorAttempt.risk()
                                );
                            }
                        }
                    }
                    // The automatic search takes the audit profiles and the current sequence, so
                    // profiles it adds are numbered after the existing ones.
                    if (candidates.isEmpty()) {
                        int autoSearchBase = restoredAuto == null
                                ? query.usedQueries()
                                : restoredAuto.queriesBeforeSearch();
                        activeStage[0] = "AUTO_TERRAIN_GUIDED";
                        activeStageKind[0] = "SEARCH";
                        activeStageQueriesStart[0] = autoSearchBase;
                        StringBuilder automaticDiagnostic = new StringBuilder();
                        if (continuation != null) {
                            continuation.automaticSearchCalls++;
                        }
                        Optional<EngineeringCandidate> automatic = boundedTerrainGuidedCandidate(
                                edgeTerrain,
                                edge,
                                first,
                                second,
                                firstPosition,
                                secondPosition,
                                auditProfiles,
                                profileSequence,
                                rejectedGeometry,
                                autoSearchBase,
                                footprintCopy,
                                requestedPairStationLimit,
                                query,
                                endpointTangentConstraint,
                                automaticDiagnostic
                        );
                        if (automatic.isPresent()) {
                            automatic.ifPresent(candidate -> candidates.putIfAbsent(candidate.id(), candidate));
                            LOGGER.info(
                                    "DTC Road selected automatic terrain-guided profile edge={} queries={}",
                                    edge.id(),
                                    Math.subtractExact(query.usedQueries(), autoSearchBase)
                            );
                        } else {
                            rejectedGeometry.add(
                                    "AUTO_TERRAIN_GUIDED="
                                            + automaticDiagnostic
                                            + ";queries="
                                            + Math.subtractExact(query.usedQueries(), autoSearchBase)
                            );
                            // After a failed automatic search, the completed-search checkpoint
                            // lets later slices go straight to the offset stages with the same
                            // audit list.
                            if (continuation != null) {
                                continuation.retainCompletedSearch(
                                        edge,
                                        first,
                                        second,
                                        endpointTangentConstraint,
                                        auditProfiles,
                                        profileSequence,
                                        rejectedGeometry,
                                        query
                                );
                            }
                        }
                    }
                } else {
                    // Both saved objects are only ever produced through the continuation, so it is
                    // non-null on this branch. The audit cursor wins because it marks the later
                    // point.
                    if (savedAuditCursor != null) {
                        continuation.restoreAuditCursor(savedAuditCursor, query);
                    } else {
                        continuation.restoreCompletedSearch(savedSearch, query);
                    }
                    auditProfiles.addAll(savedAuditCursor == null
                            ? savedSearch.rankedAttempts()
                            : savedAuditCursor.rankedAttempts());
                    profileSequence = savedAuditCursor == null
                            ? savedSearch.sequence()
                            : savedAuditCursor.sequence();
                    rejectedGeometry.addAll(savedAuditCursor == null
                            ? savedSearch.rejectedProfiles()
                            : savedAuditCursor.rejectedProfiles());
                }
                // The local-offset stage is skipped when resuming from an audit cursor, because
                // that cursor lies inside the ranked stage that follows.
                if (candidates.isEmpty() && savedAuditCursor == null) {
                    java.util.List<ProfileAttempt> prioritizedProfiles = new java.util.ArrayList<>();
                    for (OffsetProfile offset : boundedLocalOffsetProfiles(
                            firstPosition,
                            secondPosition,
                            edge.lengthBlocks(),
                            requestedPairStationLimit
                    )) {
                        // Offsets with prioritized labels are ranked and proved now. All other
                        // offsets join the audit list for the final ranked stage. Both kinds take
                        // consecutive sequence numbers.
                        ProfileAttempt attempt = new ProfileAttempt(offset.label(), offset.stations(), profileSequence++);
                        (prioritizedLocalProfile(offset.label()) ? prioritizedProfiles : auditProfiles).add(attempt);
                    }
                    java.util.List<RankedProfileAttempt> rankedLocal = new java.util.ArrayList<>(
                            rankEndpointCompatibleProfiles(
                                    prioritizedProfiles,
                                    ProfileAttempt::stations,
                                    endpointTangentConstraint,
                                    (attempt, reason) -> rejectedGeometry.add(attempt.label() + "=" + reason + ";queries=0"),
                                    attempt -> {
                                        activeStage[0] = attempt.label();
                                        activeStageKind[0] = "RANK";
                                        activeStageQueriesStart[0] = query.usedQueries();
                                        return new RankedProfileAttempt(
                                                attempt,
                                                rankProfile(attempt, edge, knownFootprints, query)
                                        );
                                    }
                            )
                    );
                    rankedLocal.sort(PROFILE_RISK_ORDER);
                    // Prioritized local profiles are proved in risk order, and the first admitted
                    // candidate ends the stage.
                    for (RankedProfileAttempt rankedLocalAttempt : rankedLocal) {
                        ProfileAttempt localProfile = rankedLocalAttempt.profile();
                        int localStageQueriesStart = query.usedQueries();
                        activeStage[0] = localProfile.label();
                        activeStageKind[0] = "PROOF";
                        activeStageQueriesStart[0] = localStageQueriesStart;
                        StringBuilder diagnostic = new StringBuilder();
                        Optional<EngineeringCandidate> localCandidate = admittedProfiledCandidate(
                                edgeTerrain,
                                edge,
                                firstPosition,
                                secondPosition,
                                footprintCopy,
                                localProfile.stations(),
                                query,
                                diagnostic,
                                endpointTangentConstraint
                        );
                        localCandidate.ifPresent(candidate -> candidates.putIfAbsent(candidate.id(), candidate));
                        if (!diagnostic.isEmpty()) {
                            rejectedGeometry.add(
                                    localProfile.label()
                                            + "="
                                            + diagnostic
                                            + ";queries="
                                            + Math.subtractExact(query.usedQueries(), localStageQueriesStart)
                            );
                        }
                        if (localCandidate.isPresent()) {
                            LOGGER.info(
                                    "DTC Road selected priority local profile edge={} profile={} risk={}",
                                    edge.id(),
                                    localProfile.label(),
                                    rankedLocalAttempt.risk()
                            );
                            break;
                        }
                    }
                }
                // The final stage adds the broad offset profiles to every remaining audit profile,
                // ranks them all, and proves them in risk order until one is admitted or the list
                // runs out.
                if (candidates.isEmpty()) {
                    java.util.List<RankedProfileAttempt> rankedProfiles;
                    if (savedAuditCursor == null) {
                        for (OffsetProfile offset : boundedOffsetProfiles(
                                firstPosition,
                                secondPosition,
                                requestedPairStationLimit
                        )) {
                            auditProfiles.add(new ProfileAttempt(offset.label(), offset.stations(), profileSequence++));
                        }
                        java.util.List<RankedProfileAttempt> rankingInProgress = new java.util.ArrayList<>(
                                rankEndpointCompatibleProfiles(
                                        auditProfiles,
                                        ProfileAttempt::stations,
                                        endpointTangentConstraint,
                                        (attempt, reason) -> rejectedGeometry.add(attempt.label() + "=" + reason + ";queries=0"),
                                        attempt -> {
                                            activeStage[0] = attempt.label();
                                            activeStageKind[0] = "RANK";
                                            activeStageQueriesStart[0] = query.usedQueries();
                                            return new RankedProfileAttempt(
                                                    attempt,
                                                    rankProfile(attempt, edge, knownFootprints, query)
                                            );
                                        }
                                )
                        );
                        rankingInProgress.sort(PROFILE_RISK_ORDER);
                        rankedProfiles = rankingInProgress;
                    } else {
                        // On resume, the saved ranking is reused as it was, so the profiles keep
                        // their order and their indices.
                        rankedProfiles = savedAuditCursor.rankedProfiles();
                    }
                    // A resumed loop starts at the saved index. Profiles before it were already
                    // proved in earlier slices and are not tried again.
                    for (int rankedIndex = savedAuditCursor == null ? 0 : savedAuditCursor.rankedIndex();
                         rankedIndex < rankedProfiles.size();
                         rankedIndex++) {
                        RankedProfileAttempt rankedAttempt = rankedProfiles.get(rankedIndex);
                        ProfileAttempt rankedProfile = rankedAttempt.profile();
                        // Only the profile where the cursor stopped takes its saved query
                        // baseline. Later profiles start counting from the current total.
                        int stageQueriesStart = savedAuditCursor != null && rankedIndex == savedAuditCursor.rankedIndex()
                                ? savedAuditCursor.queriesBefore()
                                : query.usedQueries();
                        activeStage[0] = rankedProfile.label();
                        activeStageKind[0] = "PROOF";
                        activeStageQueriesStart[0] = stageQueriesStart;
                        StringBuilder diagnostic = new StringBuilder();
                        // Ranked proofs are bracketed on the continuation only when a
                        // completed-search checkpoint exists. That way a yield mid-proof records
                        // the rank index, audit list and baseline as a new audit cursor.
                        if (continuation != null && savedSearch != null) {
                            continuation.beginRankedProof(
                                    rankedProfile,
                                    rankedProfiles,
                                    rankedIndex,
                                    auditProfiles,
                                    profileSequence,
                                    rejectedGeometry,
                                    stageQueriesStart
                            );
                        }
                        Optional<EngineeringCandidate> candidate;
                        try {
                            candidate = admittedProfiledCandidate(
                                    edgeTerrain,
                                    edge,
                                    firstPosition,
                                    secondPosition,
                                    footprintCopy,
                                    rankedProfile.stations(),
                                    query,
                                    diagnostic,
                                    endpointTangentConstraint
                            );
                            // completeRankedProof runs only when the proof returns normally.
                            // endRankedProof in the finally block runs on every exit.
                            if (continuation != null && savedSearch != null) {
                                continuation.completeRankedProof(rankedProfile);
                            }
                        } finally {
                            if (continuation != null && savedSearch != null) {
                                continuation.endRankedProof();
                            }
                        }
                        candidate.ifPresent(value -> candidates.putIfAbsent(value.id(), value));
                        if (!diagnostic.isEmpty()) {
                            rejectedGeometry.add(
                                    rankedProfile.label()
                                            + "="
                                            + diagnostic
                                            + ";queries="
                                            + Math.subtractExact(query.usedQueries(), stageQueriesStart)
                            );
                        }
                        if (candidate.isPresent()) {
                            LOGGER.info(
                                    "DTC Road selected ranked bounded profile edge={} profile={} risk={}",
                                    edge.id(),
                                    rankedProfile.label(),
                                    rankedAttempt.risk()
                            );
                            break;
                        }
                    }
                }
                // Once the stages are done, any audit cursor left on the continuation means the
                // stages took a different path than the saved state expected, so the method
                // throws.
                if (continuation != null && continuation.auditCursor != null) {
                    throw new IllegalStateException("PROFILE_AUDIT_CURSOR_PATH_CHANGED");
                }
                }
            } catch (CurrentRoadTerrainQuerySlice.Yield yield) {
                // A Yield is not an edge outcome. The reason is recorded on the continuation and
                // the Yield is rethrown, so the caller resumes this edge later, and the finally
                // block still records the pass.
                workYielded = true;
                if (continuation != null) {
                    continuation.recordYieldReason(yield.unfinishedPreparedCell());
                }
                throw yield;
            } catch (CurrentRoadTerrainQuerySlice.BudgetExceeded
                     | ProfileQueryBudgetExceeded pendingBudget) {
                // Either budget exception ends the edge as WORK_BUDGET_EXCEEDED. The rejection
                // entry names the interrupted stage, its kind and its query usage, followed by the
                // exception message.
                workBudgetDiagnostic = "WORK_BUDGET_EXCEEDED";
                String pendingDiagnostic = interruptedProfileDetail(
                        activeStage[0],
                        activeStageKind[0],
                        activeStageQueriesStart[0],
                        query.usedQueries()
                ) + ";pending=" + pendingBudget.getMessage();
                rejectedGeometry.add(pendingDiagnostic);
                LOGGER.warn(
                        "DTC Road profiled edge exhausted bounded terrain budget edge={} queries={} interrupted={} profiles={}",
                        edge.id(), query.usedQueries(), pendingDiagnostic, rejectedGeometry
                );
                // The failure records the queries used and the actual provider calls, so a replay
                // charges the receipt as the original run did.
                withoutSafeShape = new ReusableProfiledFailure(
                        edge,
                        first,
                        second,
                        endpointTangentConstraint,
                        ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                        query.usedQueries(),
                        actualProfileProviderCalls(continuation, query)
                );
            } finally {
                // The pass is recorded on every exit, including Yield and budget failure, with
                // elapsed time measured from the start taken above.
                if (continuation != null) {
                    continuation.recordPass(
                            query.usedQueries(),
                            System.nanoTime() - workStartedAt,
                            workYielded,
                            query.directRankingSampleVisits
                    );
                    if (!workBudgetDiagnostic.isEmpty()) {
                        continuation.logWork(workBudgetDiagnostic);
                    }
                }
            }
            // A budget failure is counted, listed and charged. With a continuation it is also
            // retained and the slice ends with a Yield, so the next call replays it from the
            // failed map.
            if (withoutSafeShape != null) {
                queryCount = Math.addExact(queryCount, withoutSafeShape.terrainQueries());
                reusableFailures.put(edge.id(), withoutSafeShape);
                failedEdges.add(edge.id());
                queryReceipt.charge(withoutSafeShape);
                if (continuation != null) {
                    continuation.retainFailure(withoutSafeShape);
                    throw new CurrentRoadTerrainQuerySlice.Yield();
                }
                continue;
            }
            // Queries count toward the attempt only once the edge finishes in this call. A yielded
            // search adds nothing here, and its queries are counted when it completes.
            queryCount = Math.addExact(queryCount, query.usedQueries());
            LOGGER.info("DTC Road profiled edge query result edge={} queries={} cache={}",
                    edge.id(), query.usedQueries(), query.cachedQueryCountsWithDistinctXz());
            java.util.List<EngineeringCandidate> candidateList =
                    new java.util.ArrayList<EngineeringCandidate>(candidates.values());
            if (candidateList.isEmpty()) {
                LOGGER.warn("DTC Road profiled edge rejected edge={} start=({},{},{})/{} end=({},{},{})/{} profiles={}",
                        edge.id(),
                        firstPosition.x(), firstPosition.y(), firstPosition.z(), first.sourceReference(),
                        secondPosition.x(), secondPosition.y(), secondPosition.z(), second.sourceReference(),
                        rejectedGeometry);
                // Only constructive-only searches can turn a rejection into a budget failure. They
                // do so when a rejection starts with one of the automatic-search detour budget
                // prefixes. All other empty results fail as NO_SAFE_DRY_PROFILE.
                boolean timeBudgetExhausted = searchMode.equals(ProfileSearchMode.CONSTRUCTIVE_ONLY)
                        && rejectedGeometry.stream().anyMatch(reason ->
                        reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_QUERY_BUDGET")
                                || reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_STATE_BUDGET")
                                || reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_LABEL_BUDGET")
                                || reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_STATION_BUDGET")
                                || reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_LENGTH_BUDGET")
                                || reason.startsWith("AUTO_TERRAIN_GUIDED=DETOUR_TERMINAL_PROOF_BUDGET"));
                ProfiledEngineeringFailure rejectionFailure = timeBudgetExhausted
                        ? ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED
                        : ProfiledEngineeringFailure.NO_SAFE_DRY_PROFILE;
                if (continuation != null) {
                    continuation.logWork(rejectionFailure.name());
                }
                // The rejection stores the queries used and the provider calls, and with a
                // continuation it is retained and the slice yields, just as for a budget failure.
                ReusableProfiledFailure noGeometry = new ReusableProfiledFailure(
                        edge, first, second, endpointTangentConstraint, rejectionFailure, query.usedQueries(),
                        actualProfileProviderCalls(continuation, query));
                reusableFailures.put(edge.id(), noGeometry);
                failedEdges.add(edge.id());
                queryReceipt.charge(noGeometry);
                if (continuation != null) {
                    continuation.retainFailure(noGeometry);
                    throw new CurrentRoadTerrainQuerySlice.Yield();
                }
                continue;
            }
            // The selector picks among the admitted candidates by road class and length. A
            // decision that is not accepted ends the whole attempt, not just this edge.
            EngineeringDecision decision = selector.select(edge.roadClass(), edge.lengthBlocks(), candidateList);
            if (!decision.accepted()) {
                if (continuation != null) {
                    continuation.logWork("ENGINEERING_REJECTED");
                }
                return ProfiledEngineeringAttempt.rejected(
                        ProfiledEngineeringFailure.ENGINEERING_REJECTED,
                        edge.id(),
                        reusedEdgeCount,
                        queryCount
                );
            }
            // Example: with 4,194,000 stations already sampled, a decision sampling 500 brings the
            // total to 4,194,500, which is over the cap, so the attempt is rejected.
            long nextSamples = Math.addExact(sampledStationCount, decision.budgetReceipt().sampledStations());
            if (nextSamples > 4194304L) {
                if (continuation != null) {
                    continuation.logWork("GRAPH_STATION_BUDGET_EXCEEDED");
                }
                return ProfiledEngineeringAttempt.rejected(
                        ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED,
                        edge.id(),
                        reusedEdgeCount,
                        queryCount
                );
            }
            // The accepted decision keeps its queries and provider calls for later replay, and
            // that replay charges the receipt the same amount.
            ReusableProfiledDecision accepted = new ReusableProfiledDecision(
                    edge, first, second, endpointTangentConstraint, decision, query.usedQueries(),
                    actualProfileProviderCalls(continuation, query));
            if (decisions.put(edge.id(), decision) != null
                    || reusableDecisions.put(edge.id(), accepted) != null) {
                return ProfiledEngineeringAttempt.rejected(
                        ProfiledEngineeringFailure.ENGINEERING_REJECTED,
                        edge.id(),
                        reusedEdgeCount,
                        queryCount
                );
            }
            sampledStationCount = nextSamples;
            queryReceipt.charge(accepted);
            // With a continuation, every accepted edge is stored, logged and finished, and then
            // ends the slice with a Yield. One call therefore decides at most one fresh edge.
            if (continuation != null) {
                continuation.completed.put(edge.id(), accepted);
                continuation.logWork("EDGE_ACCEPTED");
                continuation.finishEdge();
                throw new CurrentRoadTerrainQuerySlice.Yield();
            }
        }

        // A scheduled slice that reaches the end of the walk without an outcome for every edge
        // yields, so the caller can schedule the next edge. Decisions and failures are counted
        // together.
        if (continuation != null
                && continuation.scheduledEdgeId != null
                && decisions.size() + reusableFailures.size() < graph.edges().size()) {
            throw new CurrentRoadTerrainQuerySlice.Yield();
        }
        // When any edge failed, a refined reuse state is built from prior and current outcomes.
        // putAll runs after the prior maps are loaded, so this attempt's entries replace prior
        // ones with the same edge id.
        if (!failedEdges.isEmpty()) {
            String failedEdgeId = failedEdges.getFirst();
            Map<String, ReusableProfiledDecision> reusableOutcomes = new TreeMap<>();
            Map<String, ReusableProfiledFailure> failureOutcomes = new TreeMap<>();
            if (reuseState != null) {
                reusableOutcomes.putAll(reuseState.decisions());
                failureOutcomes.putAll(reuseState.failures());
            }
            reusableOutcomes.putAll(reusableDecisions);
            failureOutcomes.putAll(reusableFailures);
            // The edges the prior reuse state already recorded as failed, including its reported
            // failed edge.
            Set<String> alreadyFailed = new HashSet<>();
            if (reuseState != null) {
                alreadyFailed.add(reuseState.failedEdgeId());
                alreadyFailed.addAll(reuseState.failures().keySet());
            }
            // A failed edge that is already in the prior failures, including one replayed from
            // them above, ends the attempt as BINDING_MISMATCH instead of producing another
            // retryable state.
            if (failedEdges.stream().anyMatch(alreadyFailed::contains)) {
                return ProfiledEngineeringAttempt.rejected(
                        ProfiledEngineeringFailure.BINDING_MISMATCH,
                        failedEdgeId,
                        reusedEdgeCount,
                        queryCount
                );
            }
            // distinct keeps each edge once, in its first evaluation position.
            java.util.List<String> currentFailureEdges = failedEdges.stream()
                    .filter(edgeId -> !alreadyFailed.contains(edgeId))
                    .distinct()
                    .toList();
            // Paid queries build up across retries: a prior state that paid 1200 queries and an
            // attempt that paid 300 give 1500. queryCount leaves out self-proved replays, so their
            // cost is not counted twice.
            ProfiledEngineeringReuse refined = new ProfiledEngineeringReuse(
                    binding,
                    footprintCopy,
                    selector.policyRoot(),
                    searchLimit,
                    sampleLimit,
                    reusableOutcomes,
                    failureOutcomes,
                    currentFailureEdges,
                    failedEdgeId,
                    Math.addExact(reuseState == null ? 0L : reuseState.paidTerrainQueries(), queryCount),
                    searchMode,
                    anchorRoot,
                    canonicalRootSha256
            );
            // The kind of retry depends only on the first failed edge. A budget failure there asks
            // for a budget retry, and anything else asks for a no-profile retry, even when later
            // edges failed differently.
            return reusableFailures.get(failedEdgeId).failure() == ProfiledEngineeringFailure.WORK_BUDGET_EXCEEDED
                    ? ProfiledEngineeringAttempt.retryableBudget(
                    failedEdgeId,
                    refined,
                    reusedEdgeCount,
                    queryCount
            )
                    : ProfiledEngineeringAttempt.retryableNoSafe(
                    failedEdgeId,
                    refined,
                    reusedEdgeCount,
                    queryCount
            );
        }
        // Without failures, every edge must hold a decision. Any edge left without a decision
        // makes the attempt rejected as ENGINEERING_REJECTED, with no edge id attached.
        return decisions.size() == graph.edges().size()
                ? ProfiledEngineeringAttempt.accepted(decisions, reusedEdgeCount, queryCount)
                : ProfiledEngineeringAttempt.rejected(
                ProfiledEngineeringFailure.ENGINEERING_REJECTED,
                "",
                reusedEdgeCount,
                queryCount
        );
    }

    /**
     * A named offset geometry produced by the offset generators. The label must be non-blank and
     * the stations are copied, with at least two required, so every attempt built from it has a
     * start and an end.
     */
    private record OffsetProfile(String label, java.util.List<HorizontalProfileStation> stations) {
        private OffsetProfile {
            if (label == null || label.isBlank()) {
                throw new IllegalArgumentException("OFFSET_PROFILE_LABEL_REQUIRED");
            }
            stations = java.util.List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("OFFSET_PROFILE_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * A candidate geometry for a proof. The sequence is a non-negative number assigned in
     * generation order. Record equality covers label, stations and sequence, which the anchor
     * stage relies on when it removes the proved profile from the audit list.
     */
    private record ProfileAttempt(String label, java.util.List<HorizontalProfileStation> stations, int sequence) {
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            stations = java.util.List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * Thrown to stop a profile search when its query budget is spent, and caught together with the
     * terrain slice budget exception. The four-argument constructor turns off suppression and the
     * writable stack trace, so throwing it records no stack.
     */
    private static final class ProfileQueryBudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private ProfileQueryBudgetExceeded(String message) {
            super(message, null, false, false);
        }
    }

    /**
     * Pairs a profile with its computed risk. Both are required, so PROFILE_RISK_ORDER never
     * compares nulls.
     */
    private record RankedProfileAttempt(ProfileAttempt profile, ProfileRisk risk) {
        private RankedProfileAttempt {
            profile = Objects.requireNonNull(profile, "profile");
            risk = Objects.requireNonNull(risk, "risk");
        }
    }

    /**
     * Route shapes tried for an edge. Axis-aligned edges use only X_THEN_Z. Otherwise all four are
     * used, and their order decides which two feed the initial direct ranking.
     */
    private enum ProfileRouteShape {
        X_THEN_Z,
        Z_THEN_X,
        X_MIDLINE,
        Z_MIDLINE
    }

}

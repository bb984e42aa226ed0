package de.quavero.settlements.runtime.worldgen.v3.network;

import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    // Targeted replan budget of a C3 zone.
    private static final int MINIMUM_C3_REPLANS = 8;

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT,
        INSUFFICIENT_USABLE_SITE_CANDIDATES,
        TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION,
        REGIONAL_GRAPH_DISCONNECTED,
        REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    private enum C3PlanningMode {
        ORDINARY,
        FINE,
        LAZY
    }

    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) throw new IllegalArgumentException("fleet trader envelope needs a location id");
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    static final class C3PlanningSession implements AutoCloseable {
        private final ZoneGrid input;
        private C3LocalPlaceCatalog catalog;
        private final List<UsableCell> frozenUsableCells;
        private final long frozenUsableArea;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private final C3PlanningMode planningMode;
        private final int regionalPlanVersion;
        private final int zonalCapacity;
        private final C3LocalPlaceCatalog.LazyContinuation lazyContinuation;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private PlacementContext finalPlacements;
        private PlacementContext minimumPlacements;
        private LocationSelection minimumSelection;
        private LocationSelection pendingMinimumSelection;
        private LocationSelection boundTargetSelection;
        /**
         * -1 means the minimum is not yet discovered. The same sentinel on the next field means
         * the target is not yet frozen.
         */
        private int minimumLocationCount = -1;
        private int frozenLocationCount = -1;
        private RouteAttemptContext routeAttempts;
        private int routeCombinationReplans;
        private RegionalSettlementPlan currentPlan;
        private boolean currentPlanComplete;
        private TraderCombinationSelectionEvidence lazyTraderSelectionEvidence;
        private int lazyTargetedReplans;
        private long lazyRoutingAuthorityRevision;
        private String lazyLastFailure = "none";

        private RegionalSettlementPlan plan(boolean requireCompleteRouting) {
            // A cached plan is reused. Asking for complete routing goes through completeRouting
            // instead of returning the cached plan directly.
            if (currentPlan != null) return requireCompleteRouting ? completeRouting() : currentPlan;
            // A plan is never searched without a bound location count. Outside the capacity
            // objective, this may trigger minimum discovery and freeze the target to the minimum's
            // size.
            requireTargetBoundBeforeSearch();
            // Repeats only after a rejected endpoint or route, and each retry adds one to
            // routeCombinationReplans. The loop ends by returning a plan or by throwing.
            while (true) {
                LocationSelection selection;
                try {
                    if (usesCapacityObjective()) selection = resolveBoundTargetSelection();
                    else if (pendingMinimumSelection != null) {
                        // The pending minimum is valid only while finalPlacements is the same
                        // object as minimumPlacements, as freezeTargetLocationCount set it for a
                        // fine replay. The check is by reference, so any new placement context
                        // invalidates the replay.
                        if (!usesLazyContinuation() && finalPlacements != minimumPlacements) {
                            throw new IllegalStateException("C3 fine minimum lost its incremental placement context");
                        }
                        selection = pendingMinimumSelection;
                        // The pending minimum is consumed once. Any later pass through the loop
                        // selects afresh against the current placements.
                        pendingMinimumSelection = null;
                    } else selection = DynamicRegionalPlanner.selectC3Locations(input, catalog(), finalPlacements, this,
                            frozenUsableCells, frozenUsableArea, frozenLocationCount);
                } catch (PlanningException failure) {
                    // Keeps the original failure code and evidence flags, and adds seed, zone,
                    // minimum and target counts and usable area to the message.
                    throw new PlanningException(failure.code(), failure.maximumUnservedDistanceBlocks(),
                            failure.farthestUnservedPoint().orElse(null), frozenUsableArea,
                            "C3_FLEET_DENSITY_TARGET_UNPLACEABLE:" + "seed=" + input.worldSeed()
                                    + ";zone=" + input.zone().serializedName() + ";minimum_locations="
                                    + minimumLocationCount + ";target_locations=" + frozenLocationCount
                                    + ";usable_area_blocks=" + frozenUsableArea
                                    + ";candidate_budget=15"
                                    + ";cause=" + failure.getMessage(),
                            failure.exactNonTraderFailureEvidence(), failure.completeOrdinaryAuthorityExhausted(),
                            failure.completeRequiredNonTraderAuthorityExhausted());
                }
                try {
                    RegionalSettlementPlan.RegionalRoadGraph graph = roadGraph(input, activeRoutingGrid(),
                            selection.locations(), true, Objects.requireNonNull(routeAttempts), requireCompleteRouting);
                    currentPlan = new RegionalSettlementPlan(regionalPlanVersion,
                            input.worldSeed(),
                            input.zone(),
                            input.gridStepBlocks(),
                            selection.usableAreaBlocks(),
                            zonalCapacity,
                            selection.locations(),
                            graph,
                            selection.maximumUnservedDistanceBlocks(),
                            new RegionalSettlementPlan.PlanningDiagnostics(0, 0, 0, 0, 0,
                                    selection.candidateCells(),
                                    selection.usableConnectedCells(),
                                    selection.exactLocalEnvelopeSealAttempts(),
                                    selection.targetedLocalReplans(),
                                    selection.exactEnvelopeDistanceChecks(),
                                    selection.localPlanProposals(),
                                    selection.acceptedLocalEnvelopeSeals(),
                                    selection.rejectedExactLocationCandidates(),
                                    selection.rejectedGatewayCandidates(),
                                    selection.rejectedNativeEnvelopeCandidates()));
                    // Records whether this plan was built under complete routing, so a later call
                    // can tell a partial plan apart.
                    currentPlanComplete = requireCompleteRouting;
                    return currentPlan;
                } catch (RequiredRouteFailure failure) {
                    // A changed endpoint authority is retried after rejecting that endpoint. If no
                    // rejection is possible, the route budget counts as exceeded.
                    if (failure.reason() == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED) {
                        if (!rejectChangedRoutingEndpoint(failure, selection.locations())) {
                            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1, activeLastFailure());
                        }
                        routeCombinationReplans++;
                        continue;
                    }
                    // Exceeding route work is terminal. No other combination is tried.
                    if (failure.reason() == RequiredRouteFailureReason.WORK_LIMIT) {
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                                "C3_REQUIRED_ROUTE_WORK_LIMIT:seed=" + input.worldSeed()
                                        + ";zone=" + input.zone().serializedName()
                                        + ";route=" + failure.fromId() + "->" + failure.toId()
                                        + ";attempt=" + (routeCombinationReplans + 1)
                                        + ";searches=" + routeAttempts.searches()
                                        + ";fast_threshold=" + routeAttempts.nominalExactBudget()
                                        + ";expansions=" + routeAttempts.totalExpansions() + "/"
                                        + routeAttempts.expansionBudget()
                                        + ";reason=" + failure.reason() + activeRouteLearningTelemetry());
                    }
                    // The remaining reason, a disconnected graph, is passed to whichever mode owns
                    // the placements. A false result means no alternative combination is left.
                    if (!(usesLazyContinuation()
                            ? rejectLazyRequiredRoute(failure, selection.locations())
                            : Objects.requireNonNull(finalPlacements).rejectRequiredRoute(failure, selection.locations()))) {
                        throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1, activeLastFailure());
                    }
                    routeCombinationReplans++;
                }
            }
        }

        /**
         * The ordinal must index the failing selection. In lazy mode, the anchor there must match
         * the continuation's current placement, or the session has lost track of its selection.
         */
        private boolean rejectChangedRoutingEndpoint(RequiredRouteFailure failure,
                List<RegionalSettlementPlan.Location> locations) {
            int ordinal = failure.rejectedEndpointOrdinal();
            if (failure.reason() != RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED
                    || ordinal < 0 || ordinal >= locations.size()) {
                throw new IllegalArgumentException("invalid changed routing endpoint failure");
            }
            RegionalSettlementPlan.Location location = locations.get(ordinal);
            if (usesLazyContinuation()) {
                C3LocalPlaceCatalog.LazyResolvedSelection current = Objects.requireNonNull(lazyContinuation)
                        .currentSelection();
                if (current == null || current.placements().get(ordinal).anchor().equals(location.center()) == false) {
                    throw new IllegalStateException("C3 lazy routing mutation lost its current endpoint selection");
                }
                lazyLastFailure = "C3_LAZY_ROUTING_AUTHORITY_CHANGED:seed=" + input.worldSeed()
                        + ";zone=" + input.zone().serializedName() + ";route=" + failure.fromId()
                        + "->" + failure.toId() + ";ordinal=" + ordinal;
                // Invalidates the cached bound selection and trader evidence so the next pass
                // reselects. The revision is stored so synchronizeBoundRoutingAuthority does not
                // report the same change twice.
                lazyContinuation.routingAuthorityChanged();
                lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                return true;
            }
            return Objects.requireNonNull(finalPlacements).rejectAcceptedAnchor(
                    ordinal, location.center(),
                    "route_gateway_authority_mutation:route=" + failure.fromId() + "->" + failure.toId());
        }

        /**
         * Copies every field of the plan and replaces only its road graph.
         */
        private static RegionalSettlementPlan withRoadGraph(RegionalSettlementPlan plan,
                RegionalSettlementPlan.RegionalRoadGraph graph) {
            return new RegionalSettlementPlan(plan.planVersion(), plan.worldSeed(), plan.zone(),
                    plan.analyticalGridStepBlocks(), plan.usableAreaBlocks(), plan.zonalCapacity(),
                    plan.locations(), graph, plan.maximumUnservedDistanceBlocks(), plan.diagnostics());
        }

        private void requireTargetBoundBeforeSearch() {
            if (frozenLocationCount >= 0) return;
            if (usesCapacityObjective()) throw new IllegalStateException("C3 v8 capacity objective lost its immutable target");
            freezeTargetLocationCount(discoverMinimumSelection().locations().size());
        }

        /**
         * Caches one selection per routing-authority revision. Its size must equal the frozen
         * target exactly.
         */
        LocationSelection resolveBoundTargetSelection() {
            if (!usesCapacityObjective()) throw new IllegalStateException("only a bound v8 capacity objective has a direct target selection");
            synchronizeBoundRoutingAuthority();
            if (boundTargetSelection == null) {
                boundTargetSelection = selectC3Locations(input, catalog, null, this, frozenUsableCells,
                        frozenUsableArea, frozenLocationCount);
            }
            if (boundTargetSelection.locations().size() != frozenLocationCount) {
                throw new IllegalStateException("C3 v8 resolved selection differs from its immutable target");
            }
            return boundTargetSelection;
        }

        /**
         * Acts only when the grid revision moved. It notifies the continuation and drops
         * everything derived from the old authority.
         */
        private void synchronizeBoundRoutingAuthority() {
            long revision = routingGrid.routingAuthorityRevision();
            if (revision == lazyRoutingAuthorityRevision) return;
            Objects.requireNonNull(lazyContinuation).routingAuthorityChanged();
            lazyRoutingAuthorityRevision = revision;
            lazyTraderSelectionEvidence = null;
            boundTargetSelection = null;
        }

        /**
         * Discovery runs only while minimumLocationCount is still -1. After
         * updateEarlierFleetTraders clears minimumSelection, the count stays set, so no
         * rediscovery happens: the result is rebuilt from the current plan only when its size
         * equals the minimum, and otherwise this throws.
         */
        LocationSelection discoverMinimumSelection() {
            if (usesCapacityObjective()) throw new IllegalStateException("C3 v8 capacity objective cannot discover or negotiate a minimum");
            if (minimumSelection == null && minimumLocationCount < 0) {
                MinimumDiscovery exact = discoverC3MinimumSelection(input, this, frozenUsableCells, frozenUsableArea);
                minimumSelection = exact.selection();
                minimumPlacements = exact.placements();
                minimumLocationCount = minimumSelection.locations().size();
            }
            if (minimumSelection != null) return minimumSelection;
            if (currentPlan != null && currentPlan.locations().size() == minimumLocationCount) {
                return new LocationSelection(currentPlan.locations(), currentPlan.usableAreaBlocks(),
                        currentPlan.maximumUnservedDistanceBlocks(), currentPlan.diagnostics().candidateCells(),
                        currentPlan.diagnostics().usableConnectedCells(),
                        currentPlan.diagnostics().exactLocalEnvelopeSealAttempts(),
                        currentPlan.diagnostics().targetedLocalReplans(),
                        currentPlan.diagnostics().exactEnvelopeDistanceChecks(),
                        currentPlan.diagnostics().localPlanProposals(),
                        currentPlan.diagnostics().acceptedLocalEnvelopeSeals(),
                        currentPlan.diagnostics().rejectedExactLocationCandidates(),
                        currentPlan.diagnostics().rejectedGatewayCandidates(),
                        currentPlan.diagnostics().rejectedNativeEnvelopeCandidates());
            }
            throw new IllegalStateException("minimum C3 density selection is no longer available");
        }

        /**
         * Binds the location count once. The capacity objective accepts only its existing target.
         * Other modes must come after minimum discovery and before any routing. The lazy mode is
         * pinned to the minimum. Fine mode replays the minimum's placements when eligible;
         * otherwise it starts a fresh placement context.
         */
        void freezeTargetLocationCount(int targetCount) {
            if (usesCapacityObjective()) {
                if (targetCount != frozenLocationCount) {
                    throw new IllegalArgumentException("C3 v8 capacity target is immutable after allocator binding");
                }
                return;
            }
            int minimum = minimumLocationCount;
            // Also catches the -1 sentinel, so freezing before discovery always fails here.
            if (minimum < 7) {
                throw new IllegalStateException("legacy C3 target freezing requires completed minimum discovery");
            }
            if (usesLazyContinuation() && targetCount != minimum) {
                throw new IllegalArgumentException("C3 lazy density target is frozen to its exact discovered minimum");
            }
            if (targetCount < minimum
                    || targetCount > catalog().maximumSupportedTargetCount()) {
                throw new IllegalArgumentException(
                        "C3 density target must remain between exact minimum and the immutable catalog prefix");
            }
            // Both routeAttempts and the plan must be absent, so a target can never change under
            // an existing route budget.
            if (routeAttempts != null || currentPlan != null) {
                throw new IllegalStateException("C3 density target must be frozen before regional routing");
            }
            frozenLocationCount = targetCount;
            if (usesLazyContinuation()) {
                finalPlacements = null;
                pendingMinimumSelection = minimumSelection;
                routeAttempts = new RouteAttemptContext(targetCount);
                return;
            }
            // Example: fine mode with minimum 9 and target 9 reuses the minimum placements. A
            // target of 10 builds a new context instead.
            if (minimumReplayEligible(catalog().fineCandidateAuthority() != null, minimum, targetCount)
                    && minimumSelection != null && minimumPlacements != null) {
                minimumPlacements.freezeFineAcceptedTarget(targetCount);
                finalPlacements = minimumPlacements;
                pendingMinimumSelection = minimumSelection;
            } else {
                finalPlacements = newPlacementContext();
            }
            routeAttempts = new RouteAttemptContext(targetCount);
        }

        /**
         * Eligible only in fine mode, with a minimum from 7 to 15 inclusive and the target equal
         * to that minimum. For example, (true, 7, 7) is eligible, while (true, 16, 16) and (true,
         * 7, 8) are not.
         */
        static boolean minimumReplayEligible(boolean fineMode, int minimumLocationCount, int targetCount) {
            return fineMode
                    && minimumLocationCount >= 7
                    && minimumLocationCount <= 15
                    && targetCount == minimumLocationCount;
        }

        long usableAreaBlocks() {
            return frozenUsableArea;
        }

        /**
         * A null list counts as empty, and the list is copied. An equal list returns early, so
         * cached selections and the plan survive.
         */
        void updateEarlierFleetTraders(List<FleetTraderEnvelope> updatedTraders) {
            List<FleetTraderEnvelope> copy = updatedTraders == null
                    ? List.of() : List.copyOf(updatedTraders);
            if (earlierFleetTraders.equals(copy)) return;
            // Lazy path: every cached selection, the evidence and the plan depend on the earlier
            // traders, so all are dropped together.
            if (usesLazyContinuation()) {
                lazyContinuation.replaceEarlierFleetTraders(copy);
                earlierFleetTraders = copy;
                lazyTraderSelectionEvidence = null;
                pendingMinimumSelection = null;
                minimumSelection = null;
                minimumPlacements = null;
                boundTargetSelection = null;
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            earlierFleetTraders = copy;
            // With no plan yet, the minimum is discarded but minimumLocationCount keeps its value.
            // A later discoverMinimumSelection therefore throws rather than rediscovering.
            if (currentPlan == null) {
                pendingMinimumSelection = null;
                if (finalPlacements != null) finalPlacements.replaceEarlierFleetTraders(earlierFleetTraders);
                minimumSelection = null;
                minimumPlacements = null;
                pendingMinimumSelection = null;
            } else {
                // A current plan on the non-lazy path means freezeTargetLocationCount already set
                // finalPlacements. The placements adjust against the locations of the plan being
                // dropped.
                finalPlacements.updateEarlierFleetTraders(earlierFleetTraders, currentPlan.locations());
                currentPlan = null;
                currentPlanComplete = false;
            }
        }

        /**
         * The id and anchor must match the sealed plan entry at the ordinal before anything is
         * rejected. On success the plan is cleared, so the next plan call reselects.
         */
        void rejectAcceptedAnchor(String locationId, int ordinal, RegionalSettlementPlan.Point anchor,
                String reason) {
            if (currentPlan == null) throw new IllegalStateException("C3 materialization rejection has no current zone plan");
            if (ordinal < 0 || ordinal >= currentPlan.locations().size()) {
                throw new IllegalArgumentException("C3 materialization rejection ordinal is outside the sealed zone plan");
            }
            RegionalSettlementPlan.Location location = currentPlan.locations().get(ordinal);
            if (!location.id().equals(locationId) || !location.center().equals(anchor)) {
                throw new IllegalArgumentException("C3 materialization rejection does not match the sealed location");
            }
            if (usesLazyContinuation()) {
                // The budget check runs before any mutation. With a budget of 8, rejections 1
                // through 8 proceed and the ninth throws.
                if (lazyTargetedReplans >= MINIMUM_C3_REPLANS) {
                    lazyLastFailure = "C3_LAZY_ACCEPTANCE_REPLAN_BUDGET_EXHAUSTED:ordinal="
                            + ordinal + ";budget=" + MINIMUM_C3_REPLANS;
                    throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                            ordinal, lazyLastFailure);
                }
                C3LocalPlaceCatalog.LazyResolvedSelection current = Objects.requireNonNull(lazyContinuation)
                        .currentSelection();
                // The continuation's current selection must be the same size as the sealed plan
                // and hold the same anchor.
                if (current == null || current.targetCount() != currentPlan.locations().size()
                        || !current.placements().get(ordinal).anchor().equals(anchor)) {
                    throw new IllegalStateException("C3 lazy materialization rejection lost its current selection");
                }
                C3LocalPlaceCatalog.LazyResolvedPlacement placement = current.placements().get(ordinal);
                String message = "C3_LAZY_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                        + ";zone=" + input.zone().serializedName() + ";location=" + locationId
                        + ";ordinal=" + ordinal + ";anchor=" + anchor.x() + "," + anchor.z()
                        + ";reason=" + (reason == null || reason.isBlank() ? "unknown" : reason)
                        + ";attempt=" + (lazyTargetedReplans + 1)
                        + ";replan_budget=" + MINIMUM_C3_REPLANS;
                lazyContinuation.rejectSelected(ordinal, placement.candidateId(), message);
                lazyLastFailure = message;
                lazyTargetedReplans++;
                lazyTraderSelectionEvidence = null;
                boundTargetSelection = null;
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            if (Objects.requireNonNull(finalPlacements)
                    .rejectAcceptedAnchor(ordinal, anchor, reason)) {
                currentPlan = null;
                currentPlanComplete = false;
                return;
            }
            throw new PlanningException(
                    FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, ordinal,
                    finalPlacements.lastFailure());
        }

        /**
         * Lazy mode counts replans in the session; the other modes count them in the placement
         * context. For example, 3 replans leave 5.
         */
        int remainingTargetedReplans() {
            return usesLazyContinuation()
                    ? MINIMUM_C3_REPLANS - lazyTargetedReplans
                    : MINIMUM_C3_REPLANS - Objects.requireNonNull(finalPlacements).targetedReplans();
        }

        TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            if (usesLazyContinuation()) return Objects.requireNonNull(lazyTraderSelectionEvidence,
                    "C3 lazy zone has no trader-combination selection evidence");
            return Objects.requireNonNull(finalPlacements).traderCombinationSelectionEvidence();
        }

        C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection primaryTraderOutpostSelection() {
            if (!usesCapacityObjective()) {
                throw new IllegalStateException("only current capacity planning has a primary-trader outpost selection");
            }
            C3LocalPlaceCatalog.LazyResolvedSelection selection = Objects.requireNonNull(
                    Objects.requireNonNull(lazyContinuation).currentSelection(),
                    "C3 primary-trader outpost selection has no resolved lazy pair");
            C3LocalPlaceCatalog.LazyPrimaryTraderOutpostSelection outpost =
                    selection.primaryTraderOutpostSelection().orElseThrow(() -> new IllegalStateException(
                            "current C3 selection lacks its primary-trader outpost"));
            // The outpost pair must occupy the first two placements, with the owning city first
            // and the outpost second.
            if (selection.targetCount() < 2
                    || selection.placements().getFirst().candidateId() != outpost.owningCityCandidateId()
                    || selection.placements().get(1).candidateId() != outpost.outpostCandidateId()) {
                throw new IllegalStateException("C3 primary-trader outpost selection differs from its TOTAL0/TOTAL1 pair");
            }
            return outpost;
        }

        private PlacementContext newPlacementContext() {
            if (usesLazyContinuation()) {
                throw new IllegalStateException("C3 lazy planning may not allocate an ordinary/fine placement context");
            }
            return new PlacementContext(input, routingGrid, catalog(), gridBuild, earlierFleetTraders);
        }
        C3LocalPlaceCatalog catalog() {
            return Objects.requireNonNull(catalog,
                    "C3 lazy catalog is not frozen before exact target selection");
        }
        boolean usesLazyContinuation() { return planningMode == C3PlanningMode.LAZY; }
        /**
         * True only for lazy mode at plan version 5 when zonal capacity reaches the schedule
         * minimum for the zone.
         */
        boolean usesCapacityObjective() {
            return planningMode == C3PlanningMode.LAZY
                    && regionalPlanVersion == 5
                    && zonalCapacity >= C3RegionalRoleSchedule.minimumTarget(regionalPlanVersion, input.zone());
        }
        /**
         * Only the lazy continuation holds anything to release.
         */
        @Override public void close() {
            if (lazyContinuation != null) lazyContinuation.close();
        }

        /**
         * Freezes the catalog on the first lazy selection and compares later ones by reference.
         * Storing the revision keeps synchronizeBoundRoutingAuthority from treating this selection
         * as stale.
         */
        private void acceptLazySelection(C3LocalPlaceCatalog.LazyResolvedSelection selection,
                TraderCombinationSelectionEvidence evidence) {
            if (!usesLazyContinuation()) {
                throw new IllegalStateException("ordinary/fine C3 session cannot accept a lazy selection");
            }
            Objects.requireNonNull(selection, "C3 lazy resolved selection");
            C3LocalPlaceCatalog selectedCatalog = selection.frozenCatalog();
            if (catalog == null) catalog = selectedCatalog;
            else if (catalog != selectedCatalog) {
                throw new IllegalStateException("C3 lazy frozen catalog changed after its first selection");
            }
            lazyTraderSelectionEvidence = Objects.requireNonNull(evidence,
                    "C3 lazy trader-combination evidence");
            lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
        }

        /**
         * Lazy mode routes on the session grid; the other modes route on the grid held by their
         * placement context.
         */
        private RegionalGridRoutePlanner.RoutingGridView activeRoutingGrid() {
            return usesLazyContinuation() ? routingGrid : Objects.requireNonNull(finalPlacements).routingGrid();
        }
        private String activeLastFailure() {
            return usesLazyContinuation() ? lazyLastFailure : Objects.requireNonNull(finalPlacements).lastFailure();
        }

    }

}

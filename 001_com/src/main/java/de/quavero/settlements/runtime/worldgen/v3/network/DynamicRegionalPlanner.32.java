package de.quavero.settlements.runtime.worldgen.v3.network;

import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * Plans trader and non-trader placements for one zone. It learns route failures as pair nogoods
 * and reachability cuts, and those then prune later candidate selections.
 */
public final class DynamicRegionalPlanner {
    @FunctionalInterface
    interface FineCspWorkCharger {
        /**
         * Charges search work against a budget; the reason string labels the work being charged.
         */
        void reserve(long amount, String reason);
    }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template, RegionalSettlementPlan.Location location) {
    }

    record FleetTraderEnvelope(
            String locationId,
            LocalPlaceEnvelope envelope,
            RegionalSettlementPlan.Point anchor
    ) {
        /**
         * Rejects a null or blank location id and a null envelope or anchor, so later gap checks
         * can read all three without null tests.
         */
        FleetTraderEnvelope {
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    /**
     * The template hash is part of the key, so the same ordinal at the same point with a different
     * template counts as a distinct placement.
     */
    private record PlacementKey(int ordinal, RegionalSettlementPlan.Point point, String templateHash) {
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache = new TranslationRelativeSeparationCache(16_384);
        private final FineForbiddenDeltaTable fineForbiddenDeltas;
        private final Set<PlacementKey> routeRejectedAnchors = new HashSet<>();
        private final RoutePairNogoodIndex routePairNogoods;
        private final ReachabilityCutIndex routeReachabilityCuts = new ReachabilityCutIndex();
        private final FineReachabilityLabelMemo fineReachabilityLabels;
        private final Map<Integer, PlacementKey> committedSelection = new HashMap<>();
        private int sealAttempts;
        private int targetedReplans;
        private int exactDistanceChecks;
        private int acceptedSeals;
        private int exactLocationRejects;
        private int gatewayRejects;
        private int nativeEnvelopeRejects;
        private boolean pendingRouteReselection;
        private long cacheHits;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        private String lastFailure = "none";

        /**
         * Only valid when the catalog has no fine candidate authority. The budget is created
         * lazily on first use and then reused for the rest of the zone.
         */
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget() {
            if (this.catalog.fineCandidateAuthority() != null) {
                throw new IllegalStateException(
                        "ordinary required-nontrader fallback escaped into fine authority"
                );
            }
            if (this.requiredNonTraderFallbackWorkBudget == null) {
                this.requiredNonTraderFallbackWorkBudget =
                        new RequiredNonTraderFallbackWorkBudget(
                                250_000L,
                                64_000_000L,
                                32_768
                        );
            }
            return this.requiredNonTraderFallbackWorkBudget;
        }

        private long cacheHits() {
            return this.cacheHits;
        }

        private void recordTraderCombinationSelection(
                TraderCombinationSelectionEvidence evidence,
                List<C3Placement> traders
        ) {
            // Keyed by trader index, so two selections compare equal only when every index maps to
            // the same point and template hash.
            LinkedHashMap<Integer, PlacementKey> selected = new LinkedHashMap<>();
            for (int traderIndex = 0; traderIndex < traders.size(); traderIndex++) {
                C3Placement placement = traders.get(traderIndex);
                selected.put(
                        traderIndex,
                        new PlacementKey(
                                traderIndex,
                                placement.location().center(),
                                placement.template().evidence().templateHash()
                        )
                );
            }
            // A changed selection after a recorded route nogood is the expected response and
            // clears the pending flag without spending budget. Any other change is a targeted
            // replan, capped at 8 per zone.
            if (!this.committedSelection.isEmpty() && !this.committedSelection.equals(selected)) {
                if (this.pendingRouteReselection) {
                    this.pendingRouteReselection = false;
                } else if (this.targetedReplans >= 8) {
                    throw new IllegalStateException(
                            "post-selection trader replan exceeded the fixed zone budget"
                    );
                } else {
                    this.targetedReplans++;
                }
            } else if (this.pendingRouteReselection) {
                throw new IllegalStateException(
                        "required-route pair nogood did not change the selected anchor vector"
                );
            }
            this.committedSelection.clear();
            this.committedSelection.putAll(selected);
            // The committed selection is replaced before the evidence is checked, so a null
            // evidence throws with the new selection already in place.
            this.traderCombinationSelectionEvidence = Objects.requireNonNull(
                    evidence,
                    "selected trader-combination evidence"
            );
        }

        /**
         * Throws until a trader combination has been recorded at least once.
         */
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence() {
            return Objects.requireNonNull(
                    this.traderCombinationSelectionEvidence,
                    "C3 zone has no successful trader-combination selection evidence"
            );
        }

        /**
         * Rejects anchors already refused for a route with this exact ordinal, point and template.
         * It also rejects anchors too close to any earlier fleet trader.
         */
        private boolean availableForTraderGraph(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor
        ) {
            int ordinal = template.identity().ordinal();
            PlacementKey key = new PlacementKey(ordinal, anchor, template.evidence().templateHash());
            return !this.routeRejectedAnchors.contains(key)
                    && separatedFromEarlierFleetTraders(template, anchor);
        }

        private boolean availableForFineTrader(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int originX,
                int originZ
        ) {
            return !fineRouteRejected(template, originX, originZ)
                    && separatedFromEarlierFleetTraders(template, originX, originZ);
        }
        private boolean fineRouteRejected(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int originX,
                int originZ
        ) {
            // Matches by coordinates instead of building a Point key, so the scan is linear in the
            // number of rejected anchors.
            for (PlacementKey rejected : this.routeRejectedAnchors) {
                if (rejected.ordinal() == template.identity().ordinal()
                        && rejected.point().x() == originX
                        && rejected.point().z() == originZ
                        && rejected.templateHash().equals(template.evidence().templateHash())) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Learns from a required route that failed. It returns true only if a new pair nogood was
         * stored, and in that case arms a mandatory reselection.
         */
        private boolean rejectRequiredRoute(
                RequiredRouteFailure failure,
                List<RegionalSettlementPlan.Location> traders
        ) {
            // WORK_LIMIT and ENDPOINT_AUTHORITY_CHANGED are not proof that the pair can never
            // connect, so they must not be learned as nogoods.
            if (failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException(
                        "only a completely disconnected route may become a pair nogood"
                );
            }
            RegionalSettlementPlan.Location left = traders.get(failure.left());
            RegionalSettlementPlan.Location right = traders.get(failure.right());
            boolean recorded = this.routePairNogoods.add(
                    failure.left(),
                    left.center(),
                    failure.right(),
                    right.center()
            );
            // The fine search gets the nogood only when it is new, so duplicates are never
            // replayed into it.
            if (recorded && this.fineCspSearch != null) {
                this.fineCspSearch.recordRoutePairNogood(
                        failure.left(),
                        left.center(),
                        failure.right(),
                        right.center()
                );
            }
            boolean cutRetained = false;
            RegionalGridRoutePlanner.ReachabilityCutWitness cut =
                    failure.reachabilityCutWitness();
            if (cut != null) {
                // The witness must actually split the two failed route ports before it is kept as
                // a cut.
                requireFailedPortsSplit(
                        cut,
                        routePort(routingGrid, left),
                        routePort(routingGrid, right)
                );
                cutRetained = this.routeReachabilityCuts.add(cut);
                // Fine reachability labels are rebuilt only when a new cut was retained.
                if (cutRetained) {
                    materializeFineReachabilityLabels();
                }
            }
            this.lastFailure = "C3_REQUIRED_ROUTE_PAIR_NOGOOD:seed="
                    + this.input.worldSeed()
                    + ";zone="
                    + this.input.zone().serializedName()
                    + ";route="
                    + failure.fromId()
                    + "->"
                    + failure.toId()
                    + ";left_anchor="
                    + left.center().x()
                    + ","
                    + left.center().z()
                    + ";right_anchor="
                    + right.center().x()
                    + ","
                    + right.center().z()
                    + ";entries="
                    + this.routePairNogoods.size()
                    + ";active_scopes="
                    + this.routePairNogoods.activeScopes()
                    + ";retained_bytes="
                    + this.routePairNogoods.retainedModeledBytes()
                    + ";budget_bytes="
                    + this.routePairNogoods.maximumModeledBytes()
                    + ";cut_points="
                    + (cut == null ? 0 : cut.pointCount())
                    + ";cut_retained="
                    + cutRetained
                    + ";cuts="
                    + this.routeReachabilityCuts.size()
                    + ";cut_retained_bytes="
                    + this.routeReachabilityCuts.retainedModeledBytes()
                    + ";added="
                    + recorded;
            // Resuming happens after lastFailure is written, so the fine search resumes with the
            // telemetry already describing this nogood.
            if (recorded && this.fineCspSearch != null) {
                this.fineCspSearch.resumeAfterRouteLearning(
                        failure.left(),
                        failure.right(),
                        cutRetained
                );
            }
            // When true, the next recorded selection must differ from the committed one.
            this.pendingRouteReselection = recorded;
            return recorded;
        }

        private int sealAttempts() {
            return this.sealAttempts;
        }

        private int targetedReplans() {
            return this.targetedReplans;
        }

        private int exactDistanceChecks() {
            // Overflow throws instead of wrapping to a negative count.
            return Math.addExact(
                    this.exactDistanceChecks,
                    this.separationCache.exactDistanceChecks()
            );
        }

        private int proposalCount() {
            // Zero until a seal is attempted, then the initial proposal plus one per targeted
            // replan. For example, 3 replans give 4 proposals.
            return this.sealAttempts == 0 ? 0 : this.targetedReplans + 1;
        }

        private int acceptedSeals() {
            return this.acceptedSeals;
        }

        private int exactLocationRejects() {
            return this.exactLocationRejects;
        }

        private int gatewayRejects() {
            return this.gatewayRejects;
        }

        private int nativeEnvelopeRejects() {
            return this.nativeEnvelopeRejects;
        }

        private RegionalSettlementPlan.Point coarseAnchor(int placementOrdinal) {
            return this.catalog.coarseAnchor(placementOrdinal);
        }

        private boolean separatedAtLeast(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstAnchor,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondAnchor,
                int minimumEdgeDistance
        ) {
            // Route rules are checked first, so pairs already excluded by a nogood or cut never
            // reach the separation cache.
            return routePairAllowed(first, firstAnchor, second, secondAnchor)
                    && this.separationCache.separatedAtLeast(
                    first.identity().ordinal(),
                    first.envelope(),
                    firstAnchor,
                    second.identity().ordinal(),
                    second.envelope(),
                    secondAnchor,
                    minimumEdgeDistance
            );
        }

        private boolean routePairAllowed(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstAnchor,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondAnchor
        ) {
            if (!this.routePairNogoods.allows(
                    first.identity().ordinal(),
                    firstAnchor,
                    second.identity().ordinal(),
                    secondAnchor
            )) {
                return false;
            }
            // If a port key overflows, the cut test cannot be evaluated, and the pair is allowed
            // rather than rejected.
            try {
                long firstPort = templateOutwardPortKey(first, firstAnchor);
                long secondPort = templateOutwardPortKey(second, secondAnchor);
                return !this.routeReachabilityCuts.separates(firstPort, secondPort);
            } catch (ArithmeticException exception) {
                return true;
            }
        }

        private boolean routePairAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                RegionalSettlementPlan.Point firstAnchor,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                RegionalSettlementPlan.Point secondAnchor
        ) {
            if (!this.routePairNogoods.allows(
                    first.identity().ordinal(),
                    firstAnchor,
                    second.identity().ordinal(),
                    secondAnchor
            )) {
                return false;
            }
            try {
                long firstPort = templateOutwardPortKey(first, firstAnchor);
                long secondPort = templateOutwardPortKey(second, secondAnchor);
                // Same as routePairAllowed, except it uses the pure cut check.
                return !this.routeReachabilityCuts.separatesPure(firstPort, secondPort);
            } catch (ArithmeticException exception) {
                return true;
            }
        }

        /**
         * The origin-coordinate form charges its nogood and cut lookups to the given work budget.
         */
        private boolean routePairAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                FineCspWorkCharger work
        ) {
            if (!this.routePairNogoods.allowsPure(
                    first.identity().ordinal(),
                    firstOriginX,
                    firstOriginZ,
                    second.identity().ordinal(),
                    secondOriginX,
                    secondOriginZ,
                    work
            )) {
                return false;
            }
            return fineRouteCutAllowedPure(
                    first,
                    firstOriginX,
                    firstOriginZ,
                    second,
                    secondOriginX,
                    secondOriginZ,
                    work
            );
        }

        private boolean fineRouteCutAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                FineCspWorkCharger work
        ) {
            // With no cuts retained, the pair passes without computing port keys or charging work.
            if (this.routeReachabilityCuts.size() == 0) {
                return true;
            }
            try {
                // One unit for each of the two port keys.
                work.reserve(2L, "route_port_key");
                long firstPort = outwardPortKey(
                        first.gateway(),
                        firstOriginX,
                        firstOriginZ
                );
                long secondPort = outwardPortKey(
                        second.gateway(),
                        secondOriginX,
                        secondOriginZ
                );
                return !this.routeReachabilityCuts.separatesPure(
                        firstPort,
                        secondPort,
                        work
                );
            } catch (ArithmeticException exception) {
                return true;
            }
        }

        private int routeReachabilityGeneration() {
            return this.routeReachabilityCuts.generation();
        }

        private int fineReachabilityLabelCached(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateOrdinal,
                int cutGeneration
        ) {
            // A cached label is only meaningful for the current cut generation. Generation 0 has
            // no cuts and therefore no labels.
            if (cutGeneration < 1
                    || cutGeneration != this.routeReachabilityCuts.generation()) {
                throw new IllegalArgumentException(
                        "C3 fine cached reachability label escaped its current generation"
                );
            }
            // -1 means no label is known, either because labels are not kept or because this
            // candidate has none cached.
            return this.fineReachabilityLabels == null ? -1
                    : this.fineReachabilityLabels.find(
                    cutGeneration,
                    template.identity().ordinal(),
                    candidateOrdinal
            );
        }

        private boolean fineReachabilityComponentOrUnknown(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateOrdinal,
                int cutGeneration,
                int component
        ) {
            // Without a label memo, every component is treated as possible.
            return this.fineReachabilityLabels == null || this.fineReachabilityLabels.retainsComponentOrUnknown(
                    cutGeneration,
                    template.identity().ordinal(),
                    candidateOrdinal,
                    component
            );
        }

        private void materializeFineReachabilityLabels() {
            // Nothing is built when labels are not kept or the memo reports it cannot cache.
            if (this.fineReachabilityLabels == null
                    || !this.fineReachabilityLabels.cacheable()) {
                return;
            }
            C3LocalPlaceCatalog.FineCandidateAuthority authority =
                    Objects.requireNonNull(this.catalog.fineCandidateAuthority());
            // Materialization work is charged to the fine non-trader work budget.
            FineCspWorkCharger work = fineNonTraderWorkBudget()::recordCspWork;
            this.fineReachabilityLabels.materialize(
                    this.routeReachabilityCuts.generation(),
                    work,
                    (templateOrdinal, candidateOrdinal, materializationWork) -> {
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                                catalog.template(templateOrdinal);
                        try {
                            // A candidate whose port key overflows gets label -1 (unknown) instead
                            // of aborting materialization.
                            materializationWork.reserve(1L, "route_port_key");
                            long port = outwardPortKey(
                                    template.gateway(),
                                    authority.x(candidateOrdinal),
                                    authority.z(candidateOrdinal)
                            );
                            return this.routeReachabilityCuts.labelPure(
                                    port,
                                    materializationWork
                            );
                        } catch (ArithmeticException exception) {
                            return -1;
                        }
                    }
            );
        }

        private int fineReachabilityLabel(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int candidateOrdinal,
                int originX,
                int originZ,
                FineCspWorkCharger work
        ) {
            int generation = this.routeReachabilityCuts.generation();
            // No cuts have been learned, so every candidate shares component 0.
            if (generation == 0) {
                return 0;
            }
            int ordinal = template.identity().ordinal();
            int cached = this.fineReachabilityLabels == null
                    ? -1
                    : this.fineReachabilityLabels.find(generation, ordinal, candidateOrdinal);
            // A cache hit returns without charging any work.
            if (cached >= 0) {
                return cached;
            }
            try {
                work.reserve(1L, "route_port_key");
                long port = outwardPortKey(template.gateway(), originX, originZ);
                return this.routeReachabilityCuts.labelPure(port, work);
            } catch (ArithmeticException exception) {
                // -1 marks the label as unknown when the port key overflows.
                return -1;
            }
        }

        /**
         * Checks route nogoods and reachability cuts, then geometry.
         */
        private boolean finePairAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                int minimumEdgeDistance,
                FineCspWorkCharger work
        ) {
            if (!routePairAllowedPure(
                    first,
                    firstOriginX,
                    firstOriginZ,
                    second,
                    secondOriginX,
                    secondOriginZ,
                    work
            )) {
                return false;
            }
            return fineGeometryAllowedPure(
                    first,
                    firstOriginX,
                    firstOriginZ,
                    second,
                    secondOriginX,
                    secondOriginZ,
                    minimumEdgeDistance,
                    work
            );
        }

        /**
         * Unlike finePairAllowedPure, this skips the reachability cut check and tests only pair
         * nogoods and geometry.
         */
        private boolean finePairNogoodAndGeometryAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                int minimumEdgeDistance,
                FineCspWorkCharger work
        ) {
            if (!finePairNogoodAllowedPure(
                    first,
                    firstOriginX,
                    firstOriginZ,
                    second,
                    secondOriginX,
                    secondOriginZ,
                    work
            )) {
                return false;
            }
            return fineGeometryAllowedPure(
                    first,
                    firstOriginX,
                    firstOriginZ,
                    second,
                    secondOriginX,
                    secondOriginZ,
                    minimumEdgeDistance,
                    work
            );
        }

        private boolean finePairNogoodAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                FineCspWorkCharger work
        ) {
            return this.routePairNogoods.allowsPure(
                    first.identity().ordinal(),
                    firstOriginX,
                    firstOriginZ,
                    second.identity().ordinal(),
                    secondOriginX,
                    secondOriginZ,
                    work
            );
        }

        private boolean fineGeometryAllowedPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate first,
                int firstOriginX,
                int firstOriginZ,
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate second,
                int secondOriginX,
                int secondOriginZ,
                int minimumEdgeDistance,
                FineCspWorkCharger work
                ) {
            // Fine forbidden deltas exist only in a fine placement context; calling this from an
            // ordinary context throws.
            return Objects.requireNonNull(
                    this.fineForbiddenDeltas,
                    "C3 fine forbidden deltas escaped its fine placement context"
            ).separatedAtLeast(
                    first.identity().ordinal(),
                    firstOriginX,
                    firstOriginZ,
                    second.identity().ordinal(),
                    secondOriginX,
                    secondOriginZ,
                    minimumEdgeDistance,
                    work,
                    "pair_gap"
            );
        }

        private boolean separatedFromEarlierFleetTradersPure(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int originX,
                int originZ,
                FineCspWorkCharger work
        ) {
            // Every earlier trader visited costs one work unit before its gap test. The required
            // gap is 1,000.
            for (FleetTraderEnvelope earlier : this.earlierFleetTraders) {
                work.reserve(1L, "earlier_fleet_cursor");
                if (!template.envelope().hasMinimumGapAt(
                        originX,
                        originZ,
                        earlier.envelope(),
                        earlier.anchor().x(),
                        earlier.anchor().z(),
                        1_000,
                        work,
                        "earlier_fleet_gap"
                )) {
                    return false;
                }
            }
            return true;
        }

        private String routeLearningTelemetry() {
            return ";pair_nogoods="
                    + this.routePairNogoods.size()
                    + ";pair_nogood_bytes="
                    + this.routePairNogoods.retainedModeledBytes()
                    + ";reachability_cuts="
                    + this.routeReachabilityCuts.size()
                    + ";cut_checks="
                    + this.routeReachabilityCuts.checks()
                    + ";cut_rejections="
                    + this.routeReachabilityCuts.rejections()
                    + ";cut_oversize_bypasses="
                    + this.routeReachabilityCuts.oversizeBypasses()
                    + ";cut_retained_bytes="
                    + this.routeReachabilityCuts.retainedModeledBytes();
        }

        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point anchor
        ) {
            return separatedFromEarlierFleetTraders(template, anchor.x(), anchor.z());
        }

        private boolean separatedFromEarlierFleetTraders(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                int originX,
                int originZ
        ) {
            LocalPlaceEnvelope.PlacedEnvelope placed = template.envelope().at(originX, originZ);
            // Squared so it can be compared with the squared bounds distance without a square
            // root: 1,000 × 1,000 = 1,000,000.
            long required = 1_000L * 1_000L;
            for (FleetTraderEnvelope earlier : this.earlierFleetTraders) {
                LocalPlaceEnvelope.PlacedEnvelope lower = earlier.envelope().at(
                        earlier.anchor().x(),
                        earlier.anchor().z()
                );
                // Bounds at least 1,000 apart prove the envelopes are too. For example, gaps of
                // 600 in x and 800 in z give 360,000 + 640,000 = 1,000,000, so the exact check is
                // skipped.
                if (boundsSquaredMinimumDistance(placed.bounds(), lower.bounds()) >= required) {
                    continue;
                }
                // Counts only the pairs that needed the exact envelope test.
                this.exactDistanceChecks++;
                if (!placed.hasMinimumGap(lower, 1_000)) {
                    // Records only the first conflicting earlier trader, because the method
                    // returns on the first failure.
                    this.lastFailure = "C3_FLEET_TRADER_ENVELOPE_GAP:seed="
                            + this.input.worldSeed()
                            + ";zone="
                            + this.input.zone().serializedName()
                            + ";ordinal="
                            + template.identity().ordinal()
                            + ";anchor="
                            + originX
                            + ","
                            + originZ
                            + ";conflicts_with="
                            + earlier.locationId();
                    return false;
                }
            }
            return true;
        }

    }

    /**
     * Squared Euclidean distance between two axis-aligned bounds; overlapping axes contribute 0.
     * Exact arithmetic throws instead of overflowing. For example, dx 3 and dz 4 give 25.
     */
    private static long boundsSquaredMinimumDistance(
            LocalPlaceEnvelope.Bounds first,
            LocalPlaceEnvelope.Bounds second
    ) {
        long dx = intervalDistance(
                first.minX(),
                first.maxX(),
                second.minX(),
                second.maxX()
        );
        long dz = intervalDistance(
                first.minZ(),
                first.maxZ(),
                second.minZ(),
                second.maxZ()
        );
        return Math.addExact(
                Math.multiplyExact(dx, dx),
                Math.multiplyExact(dz, dz)
        );
    }

    private static long intervalDistance(
            int firstMinimum,
            int firstMaximum,
            int secondMinimum,
            int secondMaximum
    ) {
        // The intervals are closed, so touching ends give 0. For example, [0,10] and [10,20] give
        // 0, while [0,10] and [15,20] give 5.
        if (firstMaximum < secondMinimum) {
            // Widened to long so that opposite extremes of int cannot overflow.
            return (long) secondMinimum - firstMaximum;
        }
        if (secondMaximum < firstMinimum) {
            return (long) firstMinimum - secondMaximum;
        }
        return 0L;
    }

    private static boolean suitableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && !sample.mountainBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    /**
     * Unlike suitableExactLocation, a mountain biome is allowed here, so a column can be routable
     * without being placeable.
     */
    private static boolean routableExactLocation(TerrainOracle.ColumnSample sample) {
        return !sample.water()
                && !sample.lava()
                && !sample.oceanBiome()
                && sample.stableGroundWithinFive()
                && sample.twoBlocksClear();
    }

    private record TraderCandidate(
            UsableCell cell,
            int preferencePenalty,
            int middlePenalty,
            long tie
    ) {
    }

    private record TraderPair(
            TraderCandidate first,
            TraderCandidate second,
            int preferencePenalty,
            int middlePenalty,
            int suitabilityScore,
            long tie
    ) {
    }

    /** An analytical grid cell inside the world border. */
    public record UsableCell(
            RegionalSettlementPlan.Point point,
            int surfaceY,
            int inlandClearanceBlocks,
            int suitabilityScore
    ) {
        public UsableCell {
            point = Objects.requireNonNull(point, "analytical cell point");
            // Widened to long before abs, because Math.abs(Integer.MIN_VALUE) stays negative as an
            // int and would pass the border check.
            if (Math.abs((long) point.x()) > 30_000_000L
                    || Math.abs((long) point.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            // Zero is allowed for both clearance and score; only negative values are rejected.
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
        }
    }

    private record TraderSites(
            UsableCell capital,
            UsableCell firstRegional,
            UsableCell secondRegional
    ) {
    }

    private record CandidateEdge(
            int left,
            int right,
            int length,
            long key
    ) {
    }
}

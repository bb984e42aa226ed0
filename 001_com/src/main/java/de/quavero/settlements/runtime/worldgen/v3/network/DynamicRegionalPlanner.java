package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class DynamicRegionalPlanner {
    private static final int CANDIDATE_K = 6;
    private static final int MINIMUM_TRADER_ENVELOPE_GAP = 1000;
    private static final int PREFERRED_TRADER_GAP_MINIMUM = 1500;
    private static final int PREFERRED_TRADER_GAP_MAXIMUM = 2500;
    /**
     * The midpoint of the preferred gap range is (1500 + 2500) / 2 = 2000.
     */
    private static final int PREFERRED_TRADER_GAP_MIDDLE = (PREFERRED_TRADER_GAP_MINIMUM
            + PREFERRED_TRADER_GAP_MAXIMUM) / 2;
    private static final int MINIMUM_LOCATION_ENVELOPE_GAP = 96;
    private static final int ROUTING_CACHE_STEP_BLOCKS = 16;
    private static final int CAPITAL_TRIPLET_CANDIDATE_LIMIT = 64;
    private static final int TRADER_PAIR_CANDIDATE_LIMIT = 512;
    private static final int MAXIMUM_TARGETED_REPLANS = 8;
    static final long MAXIMUM_ROUTE_PAIR_NOGOOD_MODELED_BYTES = 8388608L;
    static final long MAXIMUM_ROUTE_REACHABILITY_CUT_MODELED_BYTES = 8388608L;
    static final long MAXIMUM_ACCEPTED_ROUTE_CACHE_MODELED_BYTES = 8388608L;
    static final int TRANSLATION_RELATIVE_SEPARATION_CACHE_CAPACITY = 16384;
    static final int FINE_TRANSLATION_RELATIVE_SEPARATION_CACHE_CAPACITY = 131072;
    static final long MAXIMUM_FINE_TRANSLATION_RELATIVE_SEPARATION_CACHE_MODELED_BYTES = 4194304L;
    static final long MAXIMUM_FINE_REACHABILITY_LABEL_MEMO_MODELED_BYTES = 4194304L;
    static final int FINE_PLACEMENT_CACHE_CAPACITY = 65536;
    private static final long MAXIMUM_FINE_EXACT_PREFIX_STATES = 30000000L;
    static final long MAXIMUM_FINE_EXACT_EVALUATIONS = 32768L;
    static final long MAXIMUM_FINE_PRIMARY_DISTANCE_CACHE_MODELED_BYTES = 8388608L;
    static final long MAXIMUM_FINE_BRANCH_DISTANCE_MEMO_MODELED_BYTES = 8388608L;
    static final long MAXIMUM_FINE_CSP_ARENA_MODELED_BYTES = 8388608L;
    static final long MAXIMUM_FINE_NONTRADER_RANK_HEAP_WORK = 64000000L;
    private static final int MAXIMUM_FINE_EXACT_CANDIDATES_PER_GROUP = 1286400;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_STATES = 250000L;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_WORK = 64000000L;
    private static final long MAXIMUM_REQUIRED_NONTRADER_FALLBACK_ORDER_ENTRIES = 262144L;
    private static final int MAXIMUM_REQUIRED_NONTRADER_FALLBACK_CACHE_ENTRIES = 32768;
    static final long REQUIRED_NONTRADER_FIXED_SPATIAL_CONFLICT = Long.MIN_VALUE;
    private static final ThreadLocal<RequiredNonTraderFallbackProbe> REQUIRED_NONTRADER_FALLBACK_PROBE =
            new ThreadLocal<>();
    static final int C3_COARSE_EDGE_CONTRACT_VERSION = 1;
    static final int C3_COARSE_EDGE_MAXIMUM_RELIEF_BLOCKS = 10;
    private static final RegionalSettlementPlan.LocationRole[] REQUIRED_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.VILLAGE, RegionalSettlementPlan.LocationRole.HAMLET,
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.SMALL_TOWN };
    private static final RegionalSettlementPlan.LocationRole[] ADDITIONAL_NON_TRADERS = {
            RegionalSettlementPlan.LocationRole.HAMLET, RegionalSettlementPlan.LocationRole.VILLAGE,
            RegionalSettlementPlan.LocationRole.SMALL_TOWN };

    private enum C3PlanningMode {
        ORDINARY, FINE, LAZY
    }

    /** Counts required non-trader fallback work on the owning thread until closed. */
    static final class RequiredNonTraderFallbackProbe implements AutoCloseable {
        private final Thread owner = Thread.currentThread();
        private long invocations;
        private long states;
        private boolean closed;

        private void begin() {
            // The counters use exact arithmetic, so an overflow throws instead of wrapping.
            invocations = Math.incrementExact(invocations);
        }

        private void complete(long stateCount) {
            states = Math.addExact(states, stateCount);
        }

        long invocations() {
            return invocations;
        }

        long states() {
            return states;
        }

        @Override
        public void close() {
            // Closing succeeds only once, only on the creating thread, and only while this probe
            // is still the one installed for that thread. Any other close throws.
            if (!closed && Thread.currentThread() == owner
                    && REQUIRED_NONTRADER_FALLBACK_PROBE.get() == this) {
                REQUIRED_NONTRADER_FALLBACK_PROBE.remove();
                closed = true;
                return;
            }
            throw new IllegalStateException("invalid required nontrader fallback probe close");
        }
    }

    public enum FailureCode {
        DENSITY_CAP_INSUFFICIENT, INSUFFICIENT_USABLE_SITE_CANDIDATES, TRADER_ENVELOPE_SEPARATION,
        LOCAL_ENVELOPE_CERTIFICATION, REGIONAL_GRAPH_DISCONNECTED, REGIONAL_ROUTE_BUDGET_EXCEEDED
    }

    public record UsableCell(RegionalSettlementPlan.Point point, int surfaceY, int inlandClearanceBlocks,
            int suitabilityScore) {
        /**
         * The point is required and must lie within ±30,000,000 on both axes. Clearance and score
         * must be non-negative, while surfaceY is not checked.
         */
        public UsableCell {
            RegionalSettlementPlan.Point checkedPoint = Objects.requireNonNull(point, "analytical cell point");
            // The cast to long comes before Math.abs, so Integer.MIN_VALUE cannot stay negative
            // and slip past the ±30,000,000 border check.
            if (Math.abs((long) checkedPoint.x()) > 30_000_000L
                    || Math.abs((long) checkedPoint.z()) > 30_000_000L) {
                throw new IllegalArgumentException("analytical cell lies outside the world border");
            }
            if (inlandClearanceBlocks < 0 || suitabilityScore < 0) {
                throw new IllegalArgumentException("invalid analytical cell evidence");
            }
            point = checkedPoint;
        }
    }

    record FleetTraderEnvelope(String locationId, LocalPlaceEnvelope envelope, RegionalSettlementPlan.Point anchor) {
        FleetTraderEnvelope {
            // A null, empty or whitespace-only location id is rejected.
            if (locationId == null || locationId.isBlank()) {
                throw new IllegalArgumentException("fleet trader envelope needs a location id");
            }
            Objects.requireNonNull(envelope, "fleet trader local envelope");
            Objects.requireNonNull(anchor, "fleet trader envelope anchor");
        }
    }

    private enum RequiredRouteFailureReason {
        COMPLETE_DISCONNECTED, WORK_LIMIT, ENDPOINT_AUTHORITY_CHANGED
    }

    private DynamicRegionalPlanner() {
    }

    public static RegionalSettlementPlan plan(ZoneGrid grid) {
        return plan(grid, coarseRoutingView(grid));
    }

    public static RegionalSettlementPlan plan(
            ZoneGrid grid, RegionalGridRoutePlanner.RoutingGridView view) {
        Objects.requireNonNull(grid, "regional zone grid");
        Objects.requireNonNull(view, "regional routing grid");
        // The routing step must divide the usable-grid step exactly. For example, 16 into 256
        // passes, but 48 into 256 throws.
        if (grid.gridStepBlocks() % view.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "regional routing grid must divide the A_usable grid exactly");
        }
        LocationSelection selection = selectLocations(grid);
        RegionalSettlementPlan.RegionalRoadGraph graph = roadGraph(grid, view, selection.locations());
        // This non-catalog path always produces plan version 2 with zeroed diagnostic counters.
        return new RegionalSettlementPlan(2, grid.worldSeed(), grid.zone(), grid.gridStepBlocks(),
                selection.usableAreaBlocks(), selection.locations(), graph,
                selection.maximumUnservedDistanceBlocks(),
                new RegionalSettlementPlan.PlanningDiagnostics(0, 0, 0, 0, 0,
                        selection.candidateCells(), selection.usableConnectedCells()));
    }

    public static RegionalSettlementPlan plan(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult result) {
        // The public overload plans with no fleet trader envelopes.
        return plan(grid, view, catalog, result, List.of());
    }

    static RegionalSettlementPlan plan(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult result,
            List<FleetTraderEnvelope> fleetTraders) {
        return beginC3PlanningSession(grid, view, catalog, result, fleetTraders).plan();
    }

    static C3PlanningSession beginC3PlanningSession(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view, C3LocalPlaceCatalog catalog,
            GeneratorNativeRegionalGridFactory.BuildResult result,
            List<FleetTraderEnvelope> fleetTraders) {
        return new C3PlanningSession(grid, view, catalog, result, fleetTraders);
    }

    static C3PlanningSession beginLazyC3PlanningSession(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            C3LocalPlaceCatalog.LazyPreparation preparation,
            GeneratorNativeRegionalGridFactory.BuildResult result,
            List<FleetTraderEnvelope> fleetTraders) {
        return new C3PlanningSession(grid, view, preparation, result, fleetTraders);
    }

    static C3PlanningSession beginCapacityC3PlanningSession(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView view,
            C3V7Preparation.BoundLazyObjective objective,
            GeneratorNativeRegionalGridFactory.BuildResult result,
            List<FleetTraderEnvelope> fleetTraders) {
        return new C3PlanningSession(grid, view, objective, result, fleetTraders);
    }

    /** Holds the planning state of one C3 zone across required and optional routing. */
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
        private final ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> lazyRoutePairNogoods = new ArrayList<>();
        private final ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> lazyReachabilityCuts = new ArrayList<>();
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private PlacementContext finalPlacements;
        private PlacementContext minimumPlacements;
        private LocationSelection minimumSelection;
        private LocationSelection pendingMinimumSelection;
        private LocationSelection boundTargetSelection;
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

        private C3PlanningSession(ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders) {
            this.input = Objects.requireNonNull(input, "regional zone grid");
            this.routingGrid = Objects.requireNonNull(routingGrid, "regional routing grid");
            this.catalog = Objects.requireNonNull(catalog, "C3 local-place catalog");
            this.gridBuild = Objects.requireNonNull(gridBuild, "generator-native regional grid build");
            // C3 routing works only on a 16-block routing grid, and that step must also divide the
            // input grid step exactly.
            if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0
                    || routingGrid.gridStepBlocks() != 16) {
                throw new IllegalArgumentException(
                        "C3 regional routing requires the exact 16-block grid");
            }
            if (catalog.worldSeed() != input.worldSeed() || catalog.zone() != input.zone()) {
                throw new IllegalArgumentException("C3 local-place catalog belongs to another zone");
            }
            // A null fleet list is treated as empty. List.copyOf takes a snapshot and throws on
            // null elements.
            List<FleetTraderEnvelope> fleetTraderCopy = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            C3LocalPlaceCatalog.FineCandidateAuthority fineAuthority =
                    catalog.fineCandidateAuthority();
            if (fineAuthority == null) {
                // Only cells the catalog marks as coarse-usable are kept. The grid's preferred
                // capital is passed through unchanged.
                List<UsableCell> coverageCandidates = input.cells().stream()
                        .filter(cell -> catalog.coarseUsable(cell.point())).toList();
                // At least seven coarse-usable cells are needed before the connected component is
                // chosen. The same count is checked again after selection, because the component
                // can be smaller.
                if (coverageCandidates.size() < 7) {
                    throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                            "the template-eroded grid contains fewer than seven C3 candidates");
                }
                ZoneGrid coverageGrid = new ZoneGrid(input.worldSeed(), input.zone(),
                        input.gridStepBlocks(), coverageCandidates, input.preferredCapital());
                frozenUsableCells = selectC3ConnectedComponent(coverageGrid, routingGrid);
                if (frozenUsableCells.size() < 7) {
                    throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                            "the connected coarse component contains fewer than seven points "
                                    + "proven large enough for an allowed frozen hamlet and access");
                }
                // Area is cell count times step squared. For example, 10 cells on a 256-block step
                // give 10 × 65,536 = 655,360 blocks. multiplyExact throws rather than wrap on
                // overflow.
                frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(),
                        Math.multiplyExact((long) input.gridStepBlocks(), input.gridStepBlocks()));
                planningMode = C3PlanningMode.ORDINARY;
            } else {
                // The fine authority must come from the same source grid. Its coverage cells are
                // used as they are, with no connected-component pass.
                if (!fineAuthority.matchesSourceGrid(input)) {
                    throw new IllegalArgumentException(
                            "C3 fine candidate authority belongs to different 256-grid evidence");
                }
                frozenUsableCells = fineAuthority.coverageCells();
                frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(),
                        Math.multiplyExact((long) input.gridStepBlocks(), input.gridStepBlocks()));
                planningMode = C3PlanningMode.FINE;
            }
            earlierFleetTraders = fleetTraderCopy;
            // Non-lazy sessions are always version 4 with no zonal capacity.
            // requireExclusivePlanningMode depends on that pairing.
            regionalPlanVersion = 4;
            zonalCapacity = -1;
            lazyContinuation = null;
            lazyRoutingAuthorityRevision = routingGrid.routingAuthorityRevision();
            requireExclusivePlanningMode();
        }

        private C3PlanningSession(ZoneGrid grid,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog.LazyPreparation preparation,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders) {
            this(grid, routingGrid, preparation, null, gridBuild, fleetTraders);
        }

        private C3PlanningSession(ZoneGrid grid,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3V7Preparation.BoundLazyObjective boundObjective,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders) {
            this(grid, routingGrid,
                    Objects.requireNonNull(boundObjective, "C3 bound capacity objective").preparation(),
                    boundObjective, gridBuild, fleetTraders);
        }

        private C3PlanningSession(ZoneGrid grid,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog.LazyPreparation preparation,
                C3V7Preparation.BoundLazyObjective boundObjective,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders) {
            ZoneGrid input = Objects.requireNonNull(grid, "lazy regional zone grid");
            this.routingGrid = Objects.requireNonNull(routingGrid, "lazy regional routing grid");
            preparation = Objects.requireNonNull(preparation, "C3 lazy preparation");
            this.gridBuild = Objects.requireNonNull(gridBuild, "lazy generator-native regional grid build");
            // A bound objective must be present exactly when the trigger is PRIMARY_COARSE_READY.
            // A missing objective on that trigger fails, and so does an extra objective on any
            // other trigger.
            if ((boundObjective != null)
                    != (preparation.trigger() == C3V7Preparation.Trigger.PRIMARY_COARSE_READY)) {
                throw new IllegalArgumentException(
                        "C3 current primary preparation requires its bound capacity objective");
            }
            // This compares by reference. The objective must wrap this very preparation instance,
            // not an equal one.
            if (boundObjective != null && boundObjective.preparation() != preparation) {
                throw new IllegalArgumentException(
                        "C3 current primary preparation requires its bound capacity objective");
            }
            if (input.gridStepBlocks() % routingGrid.gridStepBlocks() != 0
                    || routingGrid.gridStepBlocks() != 16
                    || preparation.worldSeed() != input.worldSeed()
                    || !preparation.grid().equals(input)
                    || preparation.routingGrid() != routingGrid) {
                throw new IllegalArgumentException("C3 lazy preparation belongs to another exact zone authority");
            }
            List<FleetTraderEnvelope> fleetTraderCopy = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            long routingAuthorityRevision = routingGrid.routingAuthorityRevision();
            // A negative revision is rejected here, before any state is assigned.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("C3 lazy routing-authority revision must be non-negative");
            }
            this.input = input;
            catalog = null;
            frozenUsableCells = List.copyOf(preparation.coverageCells());
            frozenUsableArea = Math.multiplyExact(frozenUsableCells.size(),
                    Math.multiplyExact((long) input.gridStepBlocks(), input.gridStepBlocks()));
            planningMode = C3PlanningMode.LAZY;
            earlierFleetTraders = fleetTraderCopy;
            // Lazy sessions take their plan version from the preparation's role schedule, not the
            // fixed version 4.
            regionalPlanVersion = preparation.roleSchedulePlanVersion();
            zonalCapacity = boundObjective == null ? -1 : boundObjective.capacity().capacityLocations();
            // The continuation is opened before the remaining checks, so the try block below must
            // close it on any failure.
            lazyContinuation = preparation.openContinuation(
                    new C3LocalPlaceCatalog.LazySessionConstraints(earlierFleetTraders));
            lazyRoutingAuthorityRevision = routingAuthorityRevision;
            try {
                requireExclusivePlanningMode();
                if (boundObjective != null) {
                    // Only capacity sessions fix the location counts up front and size route
                    // attempts to the frozen target. Other sessions leave the counts at -1.
                    minimumLocationCount = boundObjective.capacity().minimumTargetLocations();
                    frozenLocationCount = boundObjective.targetLocations();
                    routeAttempts = new RouteAttemptContext(frozenLocationCount);
                }
            } catch (RuntimeException | Error exception) {
                // A failure while closing is attached as suppressed, so the caller still sees the
                // original validation error.
                try {
                    lazyContinuation.close();
                } catch (RuntimeException | Error suppressed) {
                    exception.addSuppressed(suppressed);
                }
                throw exception;
            }
        }

        /**
         * Exactly one mode must hold. ORDINARY has a catalog without fine authority, FINE has a
         * catalog with fine authority, and LAZY has no catalog but an open continuation. Call this
         * only after catalog, lazyContinuation, regionalPlanVersion and zonalCapacity are all
         * assigned.
         */
        private void requireExclusivePlanningMode() {
            boolean ordinary = planningMode == C3PlanningMode.ORDINARY
                    && catalog != null && catalog.fineCandidateAuthority() == null
                    && lazyContinuation == null;
            boolean fine = planningMode == C3PlanningMode.FINE
                    && catalog != null && catalog.fineCandidateAuthority() != null
                    && lazyContinuation == null;
            boolean lazy = planningMode == C3PlanningMode.LAZY
                    && catalog == null && lazyContinuation != null;
            if (!ordinary && !fine && !lazy) {
                throw new IllegalStateException("C3 planning session modes must be mutually exclusive");
            }
            // Version 4 is tied to the sentinel capacity -1. Version 5 needs a capacity from the
            // zone's minimum target up to 15 inclusive. Any other pairing fails the session.
            boolean frozenVersion4 = regionalPlanVersion == 4 && zonalCapacity == -1;
            boolean zonalVersion5 = regionalPlanVersion == 5
                    && zonalCapacity >= C3RegionalRoleSchedule.minimumTarget(
                    regionalPlanVersion, input.zone()) && zonalCapacity <= 15;
            if (!frozenVersion4 && !zonalVersion5) {
                throw new IllegalStateException("C3 planning session has no valid versioned role/capacity schedule");
            }
        }

        RegionalSettlementPlan plan() {
            return plan(true);
        }

        RegionalSettlementPlan planRequiredRoutes() {
            return plan(false);
        }

        /**
         * This needs a required-route plan from plan or planRequiredRoutes. Once routing is
         * complete, repeated calls return the same plan without rerouting.
         */
        RegionalSettlementPlan completeRouting() {
            if (currentPlan == null) {
                throw new IllegalStateException("C3 optional routing completion has no current required-route plan");
            }
            if (currentPlanComplete) {
                return currentPlan;
            }
            try {
                RegionalSettlementPlan.RegionalRoadGraph graph = roadGraph(
                        input, activeRoutingGrid(), currentPlan.locations(), true,
                        java.util.Objects.requireNonNull(routeAttempts), true);
                currentPlan = withRoadGraph(currentPlan, graph);
                currentPlanComplete = true;
                return currentPlan;
            } catch (RequiredRouteFailure failure) {
                // Only an endpoint-authority change can be recovered here. Disconnection and
                // work-limit failures are passed on unchanged.
                if (failure.reason() != RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED) {
                    throw failure;
                }
                if (!rejectChangedRoutingEndpoint(failure, currentPlan.locations())) {
                    // If the changed endpoint cannot be rejected, the failure is reported as a
                    // route budget overrun with the last recorded failure text.
                    throw new PlanningException(
                            FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1, activeLastFailure());
                }
                // The counter is bumped and the current plan dropped before replanning, so
                // plan(true) starts fresh and does a full route pass.
                routeCombinationReplans++;
                currentPlan = null;
                currentPlanComplete = false;
                return plan(true);
            }
        }

        /**
         * This works only for capacity-objective sessions. It drops the current plan, so the next
         * plan call reruns required routing.
         */
        void restartRequiredRoutingCandidate() {
            if (!usesCapacityObjective()) {
                throw new IllegalStateException(
                        "only current capacity planning may restart optional routing");
            }
            currentPlan = null;
            currentPlanComplete = false;
        }
    }
}

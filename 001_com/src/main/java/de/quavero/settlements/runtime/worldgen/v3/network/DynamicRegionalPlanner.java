package de.quavero.settlements.runtime.worldgen.v3.network;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import de.quavero.settlements.runtime.worldgen.v3.plan.C3LocalPlaceTemplatePlanner;
import java.util.Arrays;
import java.util.Comparator;
import it.unimi.dsi.fastutil.ints.IntArrays;
import java.util.LinkedHashMap;
import java.util.Optional;
import java.util.BitSet;
import java.util.Map;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.PriorityQueue;
import de.quavero.settlements.runtime.worldgen.zone.MacroZone;
import java.util.function.BooleanSupplier;
import de.quavero.settlements.runtime.worldgen.terrain.TerrainOracle;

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

      private String activeRouteLearningTelemetry() {
         if (!usesLazyContinuation()) {
            // Outside lazy mode, telemetry comes from the final placements, which must already be
            // set.
            return Objects.requireNonNull(finalPlacements).routeLearningTelemetry();
         }
         C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics =
            Objects.requireNonNull(lazyContinuation).diagnostics();
         return ";lazy_route_pair_nogoods=" + diagnostics.routePairNogoods()
            + ";lazy_reachability_cuts=" + diagnostics.reachabilityCuts()
            + ";lazy_reachability_cut_modeled_bytes=" + diagnostics.reachabilityCutModeledBytes()
            + ";lazy_reachability_cut_oversize_bypasses=" + diagnostics.reachabilityCutOversizeBypasses()
            + ";lazy_states=" + diagnostics.search().statesVisited()
            + ";lazy_exact_calls=" + diagnostics.search().exactCalls()
            + ";lazy_accepted_seals=" + diagnostics.acceptedSeals()
            + ";lazy_exact_location_rejects=" + diagnostics.exactLocationRejects()
            + ";lazy_gateway_rejects=" + diagnostics.gatewayRejects()
            + ";lazy_native_envelope_rejects=" + diagnostics.nativeEnvelopeRejects()
            + ";lazy_coverage_distance_checks=" + diagnostics.coverageDistanceChecks()
            + ";lazy_support_work=" + diagnostics.supportWork()
            + ";lazy_scanned_points=" + diagnostics.scannedPoints()
            + ";lazy_conflict_checks=" + diagnostics.conflictChecks()
            + ";lazy_rank_work=" + diagnostics.rankWork();
      }

      /**
       * Records a complete lazy route disconnection as new search constraints: a pair nogood and,
       * if a witness exists, a reachability cut. Returns true only when at least one of them was
       * newly kept.
       */
      private boolean rejectLazyRequiredRoute(
         final RequiredRouteFailure failure,
         final List<RegionalSettlementPlan.Location> locations
      ) {
         if (!usesLazyContinuation() || failure.reason() != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
            throw new IllegalArgumentException("only a complete lazy disconnection may become route authority");
         }
         C3LocalPlaceCatalog.LazyResolvedSelection selection =
            Objects.requireNonNull(lazyContinuation).currentSelection();
         // The failure's left and right indexes point into locations. They are meaningful only
         // while the continuation's current selection has the same number of targets.
         if (selection == null || selection.targetCount() != locations.size()) {
            throw new IllegalStateException("C3 lazy route rejection lost its current selection");
         }
         RegionalSettlementPlan.Location left = locations.get(failure.left());
         RegionalSettlementPlan.Location right = locations.get(failure.right());
         C3LocalPlaceCatalog.LazyRoutePairNogood nogood = new C3LocalPlaceCatalog.LazyRoutePairNogood(
            failure.left(), left.center(), failure.right(), right.center());
         // These are working copies. The session lists change only after the continuation has
         // accepted the new constraints, so a throw from replaceRouteConstraints leaves them
         // unchanged.
         ArrayList<C3LocalPlaceCatalog.LazyRoutePairNogood> nogoods = new ArrayList<>(lazyRoutePairNogoods);
         boolean pairAdded = !nogoods.contains(nogood);
         if (pairAdded) {
            nogoods.add(nogood);
         }
         ArrayList<C3LocalPlaceCatalog.LazyReachabilityCut> cuts = new ArrayList<>(lazyReachabilityCuts);
         boolean cutAdded = false;
         // A cut too large to retain is handed to the continuation separately.
         C3LocalPlaceCatalog.LazyReachabilityCut oversizedCut = null;
         RegionalGridRoutePlanner.ReachabilityCutWitness witness = failure.reachabilityCutWitness();
         if (witness != null) {
            // The witness has to separate the ports of the two failed endpoints. Otherwise it does
            // not explain this disconnection.
            requireFailedPortsSplit(
               witness,
               routePort(routingGrid, left),
               routePort(routingGrid, right));
            C3LocalPlaceCatalog.LazyReachabilityCut candidateCut =
               C3LocalPlaceCatalog.LazyReachabilityCut.fromWitness(witness);
            if (candidateCut.retainable()) {
               cutAdded = !cuts.contains(candidateCut);
               if (cutAdded) {
                  cuts.add(candidateCut);
               }
            } else {
               oversizedCut = candidateCut;
            }
         }
         // Nothing new can be recorded here. An oversized cut is still offered to the
         // continuation, but it must report that it did not retain it. False tells the caller that
         // no new constraint was recorded.
         if (!pairAdded && !cutAdded) {
            if (oversizedCut != null && lazyContinuation.addReachabilityCut(oversizedCut)) {
               throw new IllegalStateException("C3 lazy oversized reachability marker was retained");
            }
            return false;
         }
         try {
            lazyContinuation.replaceRouteConstraints(nogoods, cuts);
         } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
            throw new PlanningException(
               FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
               -1,
               "C3_LAZY_ROUTE_CONSTRAINT_WORK_LIMIT_UNKNOWN:seed=" + input.worldSeed()
                  + ";zone=" + input.zone().serializedName()
                  + ";route=" + failure.fromId() + "->" + failure.toId()
                  + ";detail=" + blocker.getMessage());
         }
         // An oversized cut is offered only after the retainable constraints are in place, and it
         // must never be reported as retained.
         if (oversizedCut != null && lazyContinuation.addReachabilityCut(oversizedCut)) {
            throw new IllegalStateException("C3 lazy oversized reachability marker was retained");
         }
         C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics = lazyContinuation.diagnostics();
         int retainedCuts = diagnostics.reachabilityCuts();
         // The continuation may decline at most the cut added by this call. Any other gap between
         // its retained count and the local list means the session's mirror no longer matches the
         // continuation's state.
         if (retainedCuts != cuts.size()) {
            // The continuation may decline only the cut added by this call.
            if (!cutAdded || retainedCuts != cuts.size() - 1) {
               throw new IllegalStateException("C3 lazy retained-cut mirror drifted from its continuation");
            }
            cuts.removeLast();
            cutAdded = false;
         }
         // This is reached when the only new item was a cut that the continuation declined. No
         // constraint changed, so the current selection stays valid.
         if (!pairAdded && !cutAdded) {
            return false;
         }
         // A new constraint invalidates the current selection and every piece of evidence bound to
         // it. Each one is cleared so that none can outlive the constraint set it was proven
         // against.
         lazyContinuation.invalidateSelection();
         lazyRoutePairNogoods.clear();
         lazyRoutePairNogoods.addAll(nogoods);
         lazyReachabilityCuts.clear();
         lazyReachabilityCuts.addAll(cuts);
         lazyTraderSelectionEvidence = null;
         boundTargetSelection = null;
         lazyLastFailure = "C3_LAZY_REQUIRED_ROUTE_CONSTRAINT:seed=" + input.worldSeed()
            + ";zone=" + input.zone().serializedName()
            + ";route=" + failure.fromId() + "->" + failure.toId()
            + ";pairs=" + lazyRoutePairNogoods.size()
            + ";cuts=" + lazyReachabilityCuts.size()
            + ";pair_added=" + pairAdded
            + ";cut_added=" + cutAdded
            + ";cut_modeled_bytes=" + diagnostics.reachabilityCutModeledBytes()
            + ";cut_oversize_bypasses=" + diagnostics.reachabilityCutOversizeBypasses()
            + ";cut_oversize_bypassed=" + (oversizedCut != null);
         return true;
      }
    }
    // Targeted replan budget of a C3 zone.
    private static final int MINIMUM_C3_REPLANS = 8;

    private record MinimumDiscovery(LocationSelection selection, PlacementContext placements) {
        private MinimumDiscovery {
            Objects.requireNonNull(selection, "minimum C3 location selection");
        }
    }

/*
 * Plans regional settlement locations and the C3 spatial target bands.
 */

   private record Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

   record C3Coverage(int maximumDistanceBlocks, RegionalSettlementPlan.Point farthest) {}

   private record C3BandPlacement(List<C3Placement> ordered, C3Coverage coverage) {
      private C3BandPlacement {
         ordered = List.copyOf(ordered);
         Objects.requireNonNull(coverage, "C3 band coverage");
         // Seven is the smallest complete plan, made of three traders and four required
         // non-traders. Fifteen is the largest band limit.
         if (ordered.size() < 7 || ordered.size() > 15) {
            throw new IllegalArgumentException("invalid complete C3 band placement");
         }
      }
   }

   private record TraderSites(UsableCell capital, UsableCell firstRegional, UsableCell secondRegional) {}

   public static LocationSelection selectLocations(final ZoneGrid grid) {
      Objects.requireNonNull(grid, "regional zone grid");
      final List<UsableCell> component = selectConnectedComponent(grid);
      List<UsableCell> eligible = component.stream()
         .filter(cell -> siteEligible(cell, RegionalSettlementPlan.LocationRole.HAMLET))
         .toList();
      // Seven is the smallest plan: three traders plus the four required non-trader roles.
      if (eligible.size() < 7) {
         throw new PlanningException(FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
            "the connected dry component contains fewer than seven points capable of carrying a compliant hamlet and access");
      }
      // Area is the eligible cell count times the square of the grid step, computed in long, and
      // an overflow throws ArithmeticException. For example, 400 cells with a 32-block step give
      // 409600 blocks.
      final long areaBlocks = Math.multiplyExact(
         eligible.size(),
         Math.multiplyExact((long) grid.gridStepBlocks(), (long) grid.gridStepBlocks()));
      final List<RegionalSettlementPlan.Location> locations = new ArrayList<>(15);
      // Trader sites are chosen from the full connected component, not only from the
      // hamlet-eligible cells.
      final TraderSites traders = chooseTraderSites(grid, component);
      locations.add(location(grid, traders.capital(), RegionalSettlementPlan.LocationRole.CAPITAL,
         RegionalSettlementPlan.TraderRole.PRIMARY, 0));
      locations.add(location(grid, traders.firstRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
         RegionalSettlementPlan.TraderRole.REGIONAL, 1));
      locations.add(location(grid, traders.secondRegional(), RegionalSettlementPlan.LocationRole.TRADER_TOWN,
         RegionalSettlementPlan.TraderRole.REGIONAL, 2));
      for (int i = 0; i < REQUIRED_NON_TRADERS.length; i++) {
         RegionalSettlementPlan.LocationRole role = REQUIRED_NON_TRADERS[i];
         UsableCell next = chooseFarthestSite(grid, component, locations, role, locations.size());
         locations.add(location(grid, next, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
      }
      // Coverage here is measured over hamlet-eligible cells only. The C3 paths measure it over
      // the whole component.
      Coverage coverage = coverage(eligible, locations);
      // Locations are added until every eligible cell lies within 1500 blocks of one, or until the
      // 15-location cap is reached. At most eight locations are added beyond the first seven.
      while (coverage.maximumDistanceBlocks() > 1500 && locations.size() < 15) {
         // The extra roles cycle starting at the eighth location: size 7 adds a HAMLET, 8 a
         // VILLAGE, 9 a SMALL_TOWN, 10 another HAMLET, and so on.
         RegionalSettlementPlan.LocationRole role =
            ADDITIONAL_NON_TRADERS[Math.floorMod(locations.size() - 7, ADDITIONAL_NON_TRADERS.length)];
         UsableCell next = chooseFarthestSite(grid, component, locations, role, locations.size());
         locations.add(location(grid, next, role, RegionalSettlementPlan.TraderRole.NONE, locations.size()));
         coverage = coverage(eligible, locations);
      }
      if (coverage.maximumDistanceBlocks() > 1500) {
         throw new PlanningException(
            FailureCode.DENSITY_CAP_INSUFFICIENT,
            coverage.maximumDistanceBlocks(),
            coverage.farthest(),
            areaBlocks,
            densityFailureDetail(grid, 15, locations.size(), coverage.farthest(), areaBlocks, 15));
      }
      return new LocationSelection(
         locations, areaBlocks, coverage.maximumDistanceBlocks(), grid.cells().size(), component.size());
   }

   private static LocationSelection selectC3Locations(
      final ZoneGrid grid,
      final C3LocalPlaceCatalog catalog,
      final PlacementContext context,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int targetCount
   ) {
      int minimumTarget = C3RegionalRoleSchedule.minimumTarget(session.regionalPlanVersion, grid.zone());
      int maximumTarget = session.usesCapacityObjective()
         ? session.zonalCapacity
         : Objects.requireNonNull(catalog, "legacy C3 exact-target catalog").maximumSupportedTargetCount();
      // The target must lie between the role schedule's minimum and either the zonal capacity or
      // the catalog's supported maximum. It then becomes a band of width one.
      if (targetCount < minimumTarget || targetCount > maximumTarget) {
         throw new IllegalArgumentException("C3 target is outside the immutable supported catalog prefix");
      }
      return selectC3LocationsInBand(
         grid, catalog, context, session, component, areaBlocks, targetCount, targetCount);
   }
   private static MinimumDiscovery discoverC3MinimumSelection(
      final ZoneGrid grid, final C3PlanningSession session, final List<UsableCell> component, final long areaBlocks
   ) {
      PlanningException ordinaryFailure = null;
      boolean completeOrdinaryAuthorityExhausted = true;
      // Bands are tried from smallest to largest, and the first one that succeeds is returned.
      // Each band keeps a single trader count, as selectC3LocationsInBand requires.
      for (int[] band : List.of(new int[]{7, 10}, new int[]{11, 14}, new int[]{15, 15})) {
         // Lazy mode always allows 15 targets. Other modes stop at the catalog limit, and a band
         // that starts above that limit ends the loop.
         int maximumSupportedTarget = session.usesLazyContinuation()
            ? 15
            : session.catalog().maximumSupportedTargetCount();
         if (band[0] > maximumSupportedTarget) {
            break;
         }
         int minimumTarget = band[0];
         int maximumTarget = Math.min(band[1], maximumSupportedTarget);
         // Each band gets a fresh placement context, so a failed band leaves no records behind for
         // the next one.
         PlacementContext placements = session.usesLazyContinuation() ? null : session.newPlacementContext();
         try {
            LocationSelection selection = selectC3LocationsInBand(
               grid, session.catalog, placements, session, component, areaBlocks, minimumTarget, maximumTarget);
            return new MinimumDiscovery(selection, placements);
         } catch (final PlanningException failure) {
            completeOrdinaryAuthorityExhausted =
               accumulateOrdinaryAuthorityExhaustion(completeOrdinaryAuthorityExhausted, failure);
            // Only density or trader-separation failures without a performance-blocker marker move
            // on to a larger band. Any other failure is rethrown at once.
            if (!mayEscalateC3Band(failure.code(), failure.getMessage())) {
               throw failure.withCompleteOrdinaryAuthorityExhausted(completeOrdinaryAuthorityExhausted);
            }
            ordinaryFailure = failure;
         }
      }
      // ordinaryFailure is null only when no band was attempted, for example when the catalog
      // supports fewer than seven targets. In that case requireNonNull throws.
      throw Objects.requireNonNull(ordinaryFailure, "C3 minimum discovery exhausted without a typed failure")
         .withCompleteOrdinaryAuthorityExhausted(completeOrdinaryAuthorityExhausted);
   }

   interface FineCartesianVisitor {
        boolean enter(int depth, int candidate);

        void leave(int depth, int candidate);

        boolean complete();
    }

   /**
    * The flag is a running AND across failures: one failure that did not exhaust its authority
    * makes the whole result incomplete.
    */
   static boolean accumulateOrdinaryAuthorityExhaustion(
      final boolean completeSoFar,
      final PlanningException failure
   ) {
      Objects.requireNonNull(failure, "ordinary C3 band failure");
      return completeSoFar && failure.completeOrdinaryAuthorityExhausted();
   }

   static boolean mayEscalateC3Band(final FailureCode code, final String message) {
      Objects.requireNonNull(code, "C3 band failure code");
      return (code == FailureCode.DENSITY_CAP_INSUFFICIENT
         || code == FailureCode.TRADER_ENVELOPE_SEPARATION)
         && !isPerformanceBlocker(message);
   }

   static boolean completeOrdinaryAuthorityExhausted(
      final boolean searchTruncated,
      final TraderCombinationSearchDiagnostics diagnostics,
      final boolean tupleShortlistComplete
   ) {
      Objects.requireNonNull(diagnostics, "ordinary trader-search diagnostics");
      // Authority counts as exhausted only when nothing was truncated, cut short by top-K, or left
      // unchecked among the compatible combinations.
      return !searchTruncated
         && tupleShortlistComplete
         && diagnostics.completeCheapGraphBuilt()
         && diagnostics.searchComplete()
         && !diagnostics.artificialTopK()
         && diagnostics.exactCheckedCombinations() == diagnostics.compatibleCombinations();
   }

   static boolean accumulateClassifiedTupleAuthorityExhaustion(
      final boolean completeSoFar,
      final PlanningException failure
   ) {
      Objects.requireNonNull(failure, "ordinary C3 tuple failure");
      return completeSoFar && failure.completeRequiredNonTraderAuthorityExhausted();
   }

   private static boolean isPerformanceBlocker(final String message) {
      // A null message never counts as a performance blocker.
      return message != null && message.contains("PERFORMANCE_BLOCKER");
   }

   /**
    * Only performance blockers are rethrown. Other failures return to the caller, which keeps
    * searching.
    */
   static void rethrowFineExactPerformanceBlocker(final PlanningException failure) {
      Objects.requireNonNull(failure, "C3 fine exact failure");
      if (isPerformanceBlocker(failure.getMessage())) {
         throw failure;
      }
   }

   private static LocationSelection selectC3LocationsInBand(
      final ZoneGrid grid,
      final C3LocalPlaceCatalog catalog,
      final PlacementContext context,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int minimumTarget,
      final int maximumTarget
   ) {
      // Lazy sessions carry no catalog or placement context, so they branch off before those null
      // checks.
      if (session.usesLazyContinuation()) {
         return selectLazyC3LocationsInBand(
            grid, session, component, areaBlocks, minimumTarget, maximumTarget);
      }
      Objects.requireNonNull(catalog, "ordinary/fine C3 catalog");
      Objects.requireNonNull(context, "ordinary/fine C3 placement context");
      // Fine candidate authority takes precedence over the ordinary trader-combination search.
      if (catalog.fineCandidateAuthority() != null) {
         return selectFineC3LocationsInBand(
            grid, catalog, context, component, areaBlocks, minimumTarget, maximumTarget);
      }
      int tierTraderCount = C3RegionalRoleSchedule.traderCount(minimumTarget);
      // All targets in a band must share one trader count, because the selection evidence records
      // a single tierTraderCount.
      if (maximumTarget < minimumTarget
         || C3RegionalRoleSchedule.traderCount(maximumTarget) != tierTraderCount) {
         throw new IllegalArgumentException("C3 target band must have one trader arity");
      }
      C3TraderCombinationSearch.Outcome<C3BandPlacement> traderOutcome =
         selectC3TraderPlacements(
            grid,
            component,
            areaBlocks,
            catalog,
            context,
            minimumTarget,
            maximumTarget);
      C3BandPlacement placement = traderOutcome.result();
      context.recordTraderCombinationSelection(
         new TraderCombinationSelectionEvidence(
            grid.worldSeed(),
            grid.zone(),
            placement.ordered().size(),
            tierTraderCount,
            traderOutcome.selectedCandidateIds(),
            traderOutcome.selectionFingerprint(),
            traderOutcome.diagnostics()),
         placement.ordered());
      return c3LocationSelection(
         grid, component, areaBlocks, placement.ordered(), placement.coverage(), context);
   }

   private static LocationSelection selectLazyC3LocationsInBand(
      final ZoneGrid grid,
      final C3PlanningSession session,
      final List<UsableCell> component,
      final long areaBlocks,
      final int minimumTarget,
      final int maximumTarget
   ) {
      C3LocalPlaceCatalog.LazyContinuation continuation =
         Objects.requireNonNull(session.lazyContinuation, "C3 lazy continuation");
      long startedAt = System.nanoTime();
      C3LocalPlaceCatalog.LazyResolvedSelection selection;
      List<GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult> receipts;
      // The search repeats until every receipt carries the routing revision that is current once
      // the search returns. Receipts from an older revision would bind placements to routing data
      // that has since changed.
      for (;;) {
         // A revision change seen before searching resets the continuation and drops trader
         // evidence proven under the old revision.
         long authority = session.routingGrid.routingAuthorityRevision();
         if (authority != session.lazyRoutingAuthorityRevision) {
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = authority;
            session.lazyTraderSelectionEvidence = null;
         }
         try {
            selection = continuation.searchBand(minimumTarget, maximumTarget);
         } catch (final LazyC3CandidateSearch.CompleteSearchExhaustedException exhausted) {
            // Complete exhaustion maps to DENSITY_CAP_INSUFFICIENT with no performance-blocker
            // marker. This lets minimum discovery move on to the next band.
            throw new PlanningException(
               FailureCode.DENSITY_CAP_INSUFFICIENT,
               -1,
               null,
               areaBlocks,
               "C3_LAZY_BAND_EXHAUSTED:seed=" + grid.worldSeed()
                  + ";zone=" + grid.zone().serializedName()
                  + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
                  + ";detail=" + exhausted.getMessage(),
               null,
               true,
               true);
         } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics = continuation.diagnostics();
            // The message contains PERFORMANCE_BLOCKER, so mayEscalateC3Band refuses escalation
            // and this failure ends discovery.
            throw new PlanningException(
               FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
               -1,
               null,
               areaBlocks,
               "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + grid.worldSeed()
                  + ";zone=" + grid.zone().serializedName()
                  + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
                  + ";detail=" + blocker.getMessage() + ";diagnostics=" + diagnostics,
               null,
               false,
               false);
         }
         receipts = selection.receipts();
         long resultAuthority = session.routingGrid.routingAuthorityRevision();
         if (receipts.stream().anyMatch(result ->
            result.routingAuthorityRevision() != resultAuthority)) {
            continuation.routingAuthorityChanged();
            session.lazyRoutingAuthorityRevision = resultAuthority;
            session.lazyTraderSelectionEvidence = null;
            continue;
         }
         break;
      }
      ArrayList<C3Placement> placements = new ArrayList<>(selection.targetCount());
      for (int i = 0; i < selection.targetCount(); i++) {
         placements.add(lazyC3Placement(
            grid, selection.placements().get(i), receipts.get(i)));
      }
      C3Coverage coverage = c3Coverage(component, placements);
      // The lazy search already enforces the 1500-block coverage cap. A larger distance here means
      // the search and this check disagree.
      if (coverage.maximumDistanceBlocks() > 1500) {
         throw new IllegalStateException("C3 lazy terminal coverage escaped its complete authority");
      }
      TraderCombinationSelectionEvidence traderEvidence;
      try {
         traderEvidence = lazyTraderSelectionEvidence(
            grid, session.regionalPlanVersion, continuation, placements, System.nanoTime() - startedAt);
      } catch (final LazyC3CandidateSearch.PlanningUnknownException blocker) {
         // Nothing was accepted for this selection, so drop it before failing.
         continuation.invalidateSelection();
         throw new PlanningException(
            FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
            -1,
            null,
            areaBlocks,
            "C3_LAZY_PERFORMANCE_BLOCKER_UNKNOWN:seed=" + grid.worldSeed()
               + ";zone=" + grid.zone().serializedName()
               + ";minimum=" + minimumTarget + ";maximum=" + maximumTarget
               + ";detail=" + blocker.getMessage(),
            null,
            false,
            false);
      }
      LocationSelection locationSelection = lazyC3LocationSelection(
         grid,
         component,
         areaBlocks,
         placements,
         coverage,
         continuation.diagnostics(),
         session.lazyTargetedReplans);
      // Only the fully evidenced selection is committed.
      session.acceptLazySelection(selection, traderEvidence);
      return locationSelection;
   }

    private record C3Placement(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Location location) {}

    private static LocationSelection lazyC3LocationSelection(ZoneGrid grid, List<UsableCell> candidates,
            long seed, List<C3Placement> ordered, C3Coverage coverage,
            C3LocalPlaceCatalog.LazyContinuationDiagnostics diagnostics, int attemptIndex) {
        // Every exact call must have ended in exactly one of the four recorded outcomes.
        long exactCalls = Math.addExact(
                Math.addExact(diagnostics.acceptedSeals(), diagnostics.exactLocationRejects()),
                Math.addExact(diagnostics.gatewayRejects(), diagnostics.nativeEnvelopeRejects()));
        // Both counts must agree. This check also fails when no selection is present, even if the
        // counts match.
        if (!diagnostics.selectionPresent() || exactCalls != diagnostics.search().exactCalls()) {
            throw new IllegalStateException("C3 lazy selection diagnostics differ from physical exact search");
        }
        // The attempt count is attemptIndex + 1. Each toIntExact throws instead of truncating a
        // counter that grew past int range.
        return new LocationSelection(ordered.stream().map(C3Placement::location).toList(), seed,
                coverage.maximumDistanceBlocks(), grid.cells().size(), candidates.size(),
                Math.toIntExact(exactCalls), attemptIndex, Math.toIntExact(diagnostics.coverageDistanceChecks()),
                Math.incrementExact(attemptIndex), Math.toIntExact(diagnostics.acceptedSeals()),
                Math.toIntExact(diagnostics.exactLocationRejects()), Math.toIntExact(diagnostics.gatewayRejects()),
                Math.toIntExact(diagnostics.nativeEnvelopeRejects()));
    }

    private static C3Placement lazyC3Placement(ZoneGrid grid, C3LocalPlaceCatalog.LazyResolvedPlacement placement,
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result) {
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = placement.template();
        UsableCell cell = placement.candidate();
        int ordinal = placement.ordinal();
        // A placement must agree with its accepted exact receipt on zone, ordinal, template hash
        // and cell point. Otherwise the location below would mix data from two different checks.
        if (!result.accepted()
                || !result.matches(grid.zone(), ordinal, template.evidence().templateHash(), cell.point())) {
            throw new IllegalStateException("C3 lazy placement differs from its terminal exact receipt");
        }
        C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
        // The route anchor uses the gateway's point and surface, while the location's own height
        // comes from the anchor sample.
        RegionalRouteAnchor anchor = new RegionalRouteAnchor(result.gatewayPoint(),
                result.gatewaySample().surfaceY());
        RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(identity.locationId(),
                cell.point(), result.anchorSample().surfaceY(), identity.role().envelopeRadiusBlocks(),
                cell.inlandClearanceBlocks(), identity.role(), identity.traderRole(), identity.plotCount(),
                template.evidence(), template.gateway(), anchor, template.envelope(), result.certificate());
        return new C3Placement(template, location);
    }

    private static TraderCombinationSelectionEvidence lazyTraderSelectionEvidence(ZoneGrid grid, int targetCount,
            C3LocalPlaceCatalog.LazyContinuation continuation, List<C3Placement> ordered, long searchBound) {
        int placementCount = ordered.size();
        List<Integer> traderOrdinals = C3RegionalRoleSchedule.totalTraderOrdinals(targetCount, grid.zone(),
                placementCount);
        List<String> candidateIds = new ArrayList<>(traderOrdinals.size());
        List<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
        long combinationProduct = 1L;
        long candidateSum = 0L;
        for (int ordinal : traderOrdinals) {
            // Trader ordinals index into the ordered placements, so each one must be below
            // placementCount.
            C3Placement placement = ordered.get(ordinal);
            candidateIds.add(exactTraderCandidateId(grid, placement.template(), placement.location().center()));
            int logicalCandidateCount = continuation.logicalCandidateCount(ordinal);
            // One trader with no candidates would make the product 0. That is treated as a broken
            // continuation, not as an empty search.
            if (logicalCandidateCount < 1) {
                throw new IllegalStateException("C3 lazy selected trader has an empty logical authority");
            }
            candidateCounts.add(logicalCandidateCount);
            candidateSum = Math.addExact(candidateSum, logicalCandidateCount);
            combinationProduct = saturatingDiagnosticProduct(combinationProduct, logicalCandidateCount);
        }
        LazyC3CandidateSearch.Diagnostics searchDiagnostics = continuation.diagnostics().search();
        // The product may have saturated at Long.MAX_VALUE, so the visited count is capped at it
        // and never reports more combinations than exist.
        long visitedCombinations = Math.min(searchDiagnostics.terminalProposals(), combinationProduct);
        TraderCombinationSearchDiagnostics combinationDiagnostics = new TraderCombinationSearchDiagnostics(
                List.of(), traderOrdinals.size(), candidateCounts, candidateSum, 0L, 0L, combinationProduct,
                combinationProduct, 0L, visitedCombinations, searchDiagnostics.cacheHits(), false, true, false,
                searchBound, -1L, "none");
        return new TraderCombinationSelectionEvidence(grid.worldSeed(), grid.zone(), placementCount,
                traderOrdinals.size(), candidateIds, C3TraderCombinationSearch.selectionFingerprint(candidateIds),
                combinationDiagnostics);
    }

    static long saturatingDiagnosticProduct(long left, long right) {
        if (left < 0L || right < 0L) {
            throw new IllegalArgumentException("diagnostic factors must be non-negative");
        }
        if (left == 0L || right == 0L) {
            return 0L;
        }
        // Dividing instead of multiplying keeps the overflow test itself from overflowing. For
        // example, 3 × 5 gives 15, but 2^62 × 4 gives Long.MAX_VALUE because Long.MAX_VALUE / 4 is
        // less than 2^62. The zero case returns early, so the division never has a zero divisor.
        return left > Long.MAX_VALUE / right ? Long.MAX_VALUE : left * right;
    }

    private static LocationSelection selectFineC3LocationsInBand(ZoneGrid grid, C3LocalPlaceCatalog catalog,
            PlacementContext context, List<UsableCell> candidates, long seed, int minimumTarget,
            int maximumTarget) {
        int traderCount = C3RegionalRoleSchedule.traderCount(minimumTarget);
        // Every target in the band must schedule the same number of traders, so one search covers
        // the whole band. An inverted band is rejected as well.
        if (maximumTarget < minimumTarget || C3RegionalRoleSchedule.traderCount(maximumTarget) != traderCount) {
            throw new IllegalArgumentException("C3 target band must have one trader arity");
        }
        FineCspProductionSearch search = context.fineCspSearch(candidates, seed, minimumTarget, maximumTarget);
        C3BandPlacement placement = search.search();
        // Null means the search ran out of options. The search supplies its own failure to throw.
        if (placement == null) {
            throw search.exhaustedFailure();
        }
        context.recordTraderCombinationSelection(search.selectionEvidence(placement.ordered().size()),
                placement.ordered());
        return c3LocationSelection(grid, candidates, seed, placement.ordered(), placement.coverage(), context);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, FineCartesianVisitor visitor) {
        // With no bound given, Long.MAX_VALUE stands in for unlimited work.
        return searchFineCartesianProduct(candidateOrders, Long.MAX_VALUE, visitor);
    }

    static boolean searchFineCartesianProduct(int[][] candidateOrders, long workBound,
            FineCartesianVisitor visitor) {
        Objects.requireNonNull(candidateOrders, "C3 fine Cartesian candidate orders");
        Objects.requireNonNull(visitor, "C3 fine Cartesian visitor");
        // A bound below 1 could never admit even the first prefix.
        if (workBound < 1L) {
            throw new IllegalArgumentException("C3 fine Cartesian work bound must be positive");
        }
        // One empty partition would make the whole product empty, so it is rejected up front and
        // never read as a search that found nothing.
        for (int[] partition : candidateOrders) {
            if (partition == null || partition.length == 0) {
                throw new IllegalArgumentException("C3 fine Cartesian partition must be non-empty");
            }
        }
        return searchFineCartesianProduct(candidateOrders, 0, workBound, new long[1], visitor);
    }

    // Depth-first walk over the partitions; prefixStates[0] counts every entered prefix against the bound.
    private static boolean searchFineCartesianProduct(int[][] candidateOrders, int depth, long workBound,
            long[] prefixStates, FineCartesianVisitor visitor) {
        // With no partitions at all, the empty product has one member, and complete() alone
        // decides the result.
        if (depth == candidateOrders.length) {
            return visitor.complete();
        }
        for (int candidate : candidateOrders[depth]) {
            // Every candidate tried at any depth counts against the bound, including ones the
            // visitor then rejects. The total therefore counts prefixes tried, not full
            // combinations reached.
            prefixStates[0] += 1L;
            // Going over the bound throws rather than returning false. This keeps a search that
            // ran out of budget apart from one that proved the product has no valid member.
            if (prefixStates[0] > workBound) {
                throw new PlanningException(FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                        "C3_FINE_EXACT_PERFORMANCE_BLOCKER:prefix_states=" + prefixStates[0] + ";bound="
                                + workBound);
            }
            if (visitor.enter(depth, candidate)) {
                if (searchFineCartesianProduct(candidateOrders, depth + 1, workBound, prefixStates, visitor)) {
                    return true;
                }
                // leave undoes enter only when the subtree failed. On success the return at 185
                // skips it, so the visitor's state still holds the completed selection.
                visitor.leave(depth, candidate);
            }
        }
        return false;
    }

    @FunctionalInterface
    interface FinePrimaryGroupCandidateSink {
        void accept(int candidate);
    }

    @FunctionalInterface
    interface FineCspWorkCharger {
        void reserve(long units, String operation);
    }

    @FunctionalInterface
    interface FineCspSelectedPairAllowed {
        boolean allowed(int earlier, int later);
    }

    interface FineCspShellSource {
        int loadShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int[] candidates,
                int[] secondaryKeys,
                long[] stableTies,
                int offset,
                int capacity,
                FineCspWorkCharger charger);

        default FineCspShellCursor nextShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspWorkCharger charger) {
            // By default no shell is skipped and nothing is staged, so the requested shell is
            // loaded as it is.
            return new FineCspShellCursor(shellIndex, 0);
        }

        default int shellSize(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspWorkCharger charger) {
            // Unless overridden, every shell is assumed to fill the whole capacity.
            return capacity;
        }

        default FineCspShellCursor stageNextShell(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspShellStage stage,
                FineCspWorkCharger charger) {
            // By default the stage is ignored and the plain cursor is returned.
            return nextShell(
                    depth,
                    shellIndex,
                    selected,
                    selectedCount,
                    capacity,
                    charger);
        }

        default FineCspShellCursor stageNextShellAfterPreparedForward(
                int depth,
                int shellIndex,
                int[] selected,
                int selectedCount,
                int capacity,
                FineCspShellStage stage,
                FineCspWorkCharger charger) {
            // A source that does not override this fails loudly, so a prepared prefix is never
            // silently ignored.
            throw new IllegalStateException(
                    "C3 fine shell source cannot consume "
                            + "a prepared-prefix handoff");
        }
    }

    record FineCspShellCursor(int shellIndex, int skippedShells, int stagedCount) {
        FineCspShellCursor(int shellIndex, int skippedShells) {
            // The two-argument form always leaves the staged count unset.
            this(shellIndex, skippedShells, -1);
        }

        FineCspShellCursor {
            // An exhausted cursor (shellIndex -1) never carries a staged count.
            if (shellIndex < -1 || skippedShells < 0 || stagedCount < -1
                    || shellIndex < 0 && stagedCount >= 0) {
                throw new IllegalArgumentException("invalid C3 fine physical-shell cursor");
            }
        }
    }

    static final class FineCspArena
            implements FineCspWorkCharger, FineCspShellStage {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int[] EMPTY_INTS = new int[0];
        private static final long[] EMPTY_LONGS = new long[0];

        private final int depthCount;
        private final long maximumModeledBytes;
        private final long fixedModeledBytes;
        private final long maximumWork;
        private final FineCspWorkCharger cumulativeWork;
        private final int[] maximumShellSizes;
        private final int[] selectedCandidates;
        private final int[] nextShellIndexes;
        private final int[] heapSizes;
        private final int[] heapOffsets;
        private final int[] heapSlots;
        private final long[] conflictUnions;
        private final long[] selectedPrefixRevisions;
        private int[] heapCandidates = EMPTY_INTS;
        private int[] heapSecondaryKeys = EMPTY_INTS;
        private long[] heapStableTies = EMPTY_LONGS;
        private int poolTop;
        private long modeledBytes;
        private long maximumModeledPeakBytes;
        private long work;
        private long shellLoads;
        private long candidatePops;
        private long heapComparisons;
        private long monotoneResumes;
        private long hardResets;
        private long constraintGeneration;
        private long resetEpoch = 1L;
        private long nextSelectedPrefixRevision = 1L;

        private int stagingDepth = -1;
        private int stagingShell = -1;
        private int stagingCapacity;
        private int stagingOffset = -1;
        private int stagingSize;
        private int stagingRanked;

        FineCspArena(
                int[] shellSizes,
                long maximumModeledBytes,
                long maximumWork) {
            this(shellSizes, 0L, maximumModeledBytes, maximumWork,
                    null);
        }

        FineCspArena(
                int[] shellSizes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            this(shellSizes, 0L, maximumModeledBytes, maximumWork,
                    cumulativeWork);
        }

        FineCspArena(
                int[] shellSizes,
                long maximumPrincipalBytes,
                long maximumModeledBytes,
                long maximumWork,
                FineCspWorkCharger cumulativeWork) {
            Objects.requireNonNull(
                    shellSizes, "C3 fine CSP shell bounds");
            // One bit per depth has to fit in the long conflict masks. Above 62, 1L << depth would
            // reach the sign bit, and the masks' non-negative checks would reject it.
            if (shellSizes.length < 1
                    || shellSizes.length > 62) {
                throw new IllegalArgumentException(
                        "C3 fine CSP depth must be in [1,62]");
            }
            if (maximumModeledBytes < 1L || maximumWork < 1L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP memory and work bounds "
                                + "must be positive");
            }
            if (maximumPrincipalBytes < 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP additional modeled bytes "
                                + "are negative");
            }
            final long preflight;
            try {
                for (final int shellSize : shellSizes) {
                    // Every depth needs room for at least one shell value.
                    if (shellSize < 1) {
                        throw new IllegalArgumentException(
                                "C3 fine CSP frame must hold "
                                        + "one shell value");
                    }
                }
                // Overflow while summing the modeled bytes is reported as the same performance
                // blocker as going over the cap, not as an ArithmeticException.
                preflight = Math.addExact(
                        modeledMetadataBytes(shellSizes.length),
                        maximumPrincipalBytes);
            } catch (final ArithmeticException e) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=overflow;byte_cap="
                                + maximumModeledBytes);
            }
            if (preflight > maximumModeledBytes) {
                throw performanceBlocker(
                        "arena_preflight",
                        0L,
                        maximumWork,
                        ";modeled_bytes=" + preflight
                                + ";byte_cap=" + maximumModeledBytes);
            }
            depthCount = shellSizes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            fixedModeledBytes = preflight;
            modeledBytes = preflight;
            maximumModeledPeakBytes = preflight;
            this.maximumWork = maximumWork;
            this.cumulativeWork = cumulativeWork;
            // The arena works on its own copy of the sizes, so later changes to the caller's array
            // do not shift its bounds.
            maximumShellSizes = shellSizes.clone();
            selectedCandidates = new int[depthCount];
            nextShellIndexes = new int[depthCount];
            heapSizes = new int[depthCount];
            heapOffsets = new int[depthCount];
            heapSlots = new int[depthCount];
            conflictUnions = new long[depthCount];
            // There is one revision more than there are depths, and the empty prefix at index 0
            // starts at 1.
            selectedPrefixRevisions = new long[depthCount + 1];
            selectedPrefixRevisions[0] = 1L;
            // -1 marks that no candidate, shell or heap is assigned yet at that depth.
            Arrays.fill(selectedCandidates, -1);
            Arrays.fill(nextShellIndexes, -1);
            Arrays.fill(heapOffsets, -1);
        }

        /**
         * Yield the next candidate at {@code depth}, or {@code -1} when the source has no further
         * shell. A new shell is staged or loaded only when the current heap is empty.
         */
            private int nextCandidate(int depth, FineCspShellSource source) {
                // Returns -1 when the source reports no further shell, or when the preflight or
                // load reports a negative size.
                requireDepth(depth);
                Objects.requireNonNull(source, "C3 fine CSP shell source");
                if (nextShellIndexes[depth] < 0) {
                    openFrame(depth);
                }
                while (heapSizes[depth] == 0) {
                    // Shells form a stack per depth, so the spent shell at this depth must leave
                    // the pool before a new one can be acquired.
                    releaseEmptyShell(depth);
                    reserve(1L, "shell_load");
                    int previousShellIndex = nextShellIndexes[depth];
                    FineCspShellCursor cursor;
                    int shellIndex;
                    int nextShellIndex;
                    long nextShellLoads;
                    beginShellStage(depth);
                    try {
                        cursor = Objects.requireNonNull(source.stageNextShell(depth, previousShellIndex, selectedCandidates, depth,
                                maximumShellSizes[depth], this, this),
                                "C3 fine source staged no physical-shell cursor");
                        shellIndex = cursor.shellIndex();
                        if (shellIndex >= 0 && shellIndex < previousShellIndex) {
                            throw new IllegalStateException("C3 fine source moved its physical shell cursor backwards");
                        }
                        // The source must report exactly the shells it passed over. For example, a
                        // previous cursor of 3 and a new shell index of 5 means 2 skipped shells.
                        if (shellIndex >= 0 && cursor.skippedShells() != shellIndex - previousShellIndex) {
                            throw new IllegalStateException("C3 fine source misreported skipped physical shells");
                        }
                        validateStagedCursor(cursor);
                        nextShellIndex = -1;
                        // Results go into locals and are committed to shellLoads only after every
                        // check passes, so a rejected cursor leaves the counters unchanged.
                        // abortShellStage then returns any shell that append acquired.
                        nextShellLoads = Math.addExact(shellLoads, cursor.skippedShells());
                        if (shellIndex >= 0) {
                            nextShellIndex = Math.addExact(shellIndex, 1);
                        }
                        if (cursor.stagedCount() >= 0) {
                            nextShellLoads = Math.incrementExact(nextShellLoads);
                        }
                    } catch (RuntimeException failure) {
                        abortShellStage();
                        throw failure;
                    }
                    shellLoads = nextShellLoads;
                    // With no further shell, the frame cursor is left at its previous value.
                    // Skipped shells are still counted in shellLoads.
                    if (shellIndex < 0) {
                        clearShellStage();
                        return -1;
                    }
                    if (cursor.stagedCount() >= 0) {
                        int stagedCount = cursor.stagedCount();
                        int stagingOffset = this.stagingOffset;
                        // A single staged candidate is returned directly, without building a heap.
                        if (stagedCount == 1) {
                            int candidate = heapCandidates[stagingOffset];
                            nextShellIndexes[depth] = nextShellIndex;
                            clearShellStage();
                            releaseEmptyShell(depth);
                            candidatePops++;
                            return candidate;
                        }
                        // A stage that filled less than its declared capacity shrinks its shell,
                        // so offset plus slots still equals poolTop. For example, with capacity 8
                        // and 5 staged, poolTop becomes offset + 5. releaseEmptyShell relies on
                        // this equality.
                        if (stagedCount < stagingCapacity) {
                            heapSlots[depth] = stagedCount;
                            poolTop = Math.addExact(stagingOffset, stagedCount);
                        }
                        nextShellIndexes[depth] = nextShellIndex;
                        heapSizes[depth] = stagedCount;
                        clearShellStage();
                        // Builds the heap bottom-up from the last parent. For example, 5 entries
                        // start at index 1.
                        for (int index = stagedCount / 2 - 1; index >= 0; index--) {
                            siftDown(depth, index);
                        }
                        // The heap is now non-empty, so the loop exits and the pop below takes its
                        // top.
                        continue;
                    }
                    clearShellStage();
                    int shellSize = source.shellSize(depth, shellIndex, selectedCandidates, depth, maximumShellSizes[depth],
                            this);
                    // A negative preflight size means there is no shell. The frame cursor stays
                    // where it was.
                    if (shellSize < 0) {
                        return -1;
                    }
                    if (shellSize < 1 || shellSize > maximumShellSizes[depth]) {
                        throw new IllegalStateException("C3 fine CSP source preflighted an invalid shell size");
                    }
                    int shellOffset = acquireShell(depth, shellSize);
                    int loadedSize;
                    try {
                        loadedSize = source.loadShell(depth, shellIndex, selectedCandidates, depth, heapCandidates,
                                heapSecondaryKeys, heapStableTies, shellOffset, shellSize, this);
                    } catch (RuntimeException failure) {
                        // heapSizes is still 0 here, so releasing the freshly acquired shell
                        // passes the stack check.
                        releaseEmptyShell(depth);
                        throw failure;
                    }
                    if (loadedSize < 0) {
                        releaseEmptyShell(depth);
                        return -1;
                    }
                    if (loadedSize < 0 || loadedSize > shellSize) {
                        releaseEmptyShell(depth);
                        throw new IllegalStateException("C3 fine CSP source published an invalid shell size");
                    }
                    shellLoads++;
                    if (loadedSize < shellSize) {
                        heapSlots[depth] = loadedSize;
                        poolTop = Math.addExact(shellOffset, loadedSize);
                    }
                    nextShellIndexes[depth] = Math.addExact(shellIndex, 1);
                    heapSizes[depth] = loadedSize;
                    // An empty loaded shell is dropped and the loop asks for the next shell. The
                    // cursor has already moved past this shell.
                    if (loadedSize == 0) {
                        releaseEmptyShell(depth);
                        continue;
                    }
                    for (int index = loadedSize / 2 - 1; index >= 0; index--) {
                        siftDown(depth, index);
                    }
                }
                reserve(1L, "candidate_pop");
                int offset = heapOffsets[depth];
                int popped = heapCandidates[offset];
                int size = --heapSizes[depth];
                // Moves the last entry to the root and restores heap order.
                if (size > 0) {
                    copyHeapEntry(offset + size, offset);
                    siftDown(depth, 0);
                }
                // The shell shrinks with the heap so that offset plus slots keeps matching
                // poolTop.
                heapSlots[depth] = size;
                poolTop = Math.addExact(offset, size);
                if (size == 0) {
                    releaseEmptyShell(depth);
                }
                candidatePops++;
                return popped;
            }

        /**
         * Stage the first shell of a fresh child frame through the source's prepared-forward path and
         * pop its best candidate, or return {@code -1} when the source has no shell.
         */
        private int nextCandidateAfterPreparedForward(int depth, FineCspShellSource source) {
            // Work is charged before the frame checks.
            reserve(1L, "shell_load");
            requireDepth(depth);
            Objects.requireNonNull(source, "C3 fine CSP shell source");
            // Only a fresh child frame qualifies: it must be open at shell 0, with an empty heap
            // and no selection.
            if (nextShellIndexes[depth] != 0 || heapSizes[depth] != 0 || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine prepared-prefix handoff escaped its fresh child frame");
            }
            int previousShellIndex;
            FineCspShellCursor cursor;
            int shellIndex;
            int nextShellIndex;
            long nextShellLoads;
            releaseEmptyShell(depth);
            previousShellIndex = nextShellIndexes[depth];
            beginShellStage(depth);
            try {
                cursor = Objects.requireNonNull(source.stageNextShellAfterPreparedForward(depth,
                        previousShellIndex, selectedCandidates, depth, maximumShellSizes[depth], this, this),
                        "C3 fine source staged no prepared-prefix cursor");
                shellIndex = cursor.shellIndex();
                if (shellIndex >= 0 && shellIndex < previousShellIndex) {
                    throw new IllegalStateException("C3 fine source moved its physical shell cursor backwards");
                }
                if (shellIndex >= 0 && cursor.skippedShells() != shellIndex - previousShellIndex) {
                    throw new IllegalStateException("C3 fine source misreported skipped physical shells");
                }
                validateStagedCursor(cursor);
                // On this path a found shell must arrive staged. There is no preflight-and-load
                // fallback.
                if (shellIndex >= 0 && cursor.stagedCount() <= 0) {
                    throw new IllegalStateException("C3 fine prepared-prefix source did not fuse its child stage");
                }
                nextShellIndex = -1;
                nextShellLoads = Math.addExact(shellLoads, cursor.skippedShells());
                if (shellIndex >= 0) {
                    nextShellIndex = Math.addExact(shellIndex, 1);
                }
                if (cursor.stagedCount() >= 0) {
                    nextShellLoads = Math.incrementExact(nextShellLoads);
                }
            } catch (RuntimeException failure) {
                abortShellStage();
                throw failure;
            }
            shellLoads = nextShellLoads;
            if (shellIndex < 0) {
                clearShellStage();
                return -1;
            }
            int stagedCount = cursor.stagedCount();
            int stagingOffset = this.stagingOffset;
            if (stagedCount == 1) {
                int candidate = heapCandidates[stagingOffset];
                nextShellIndexes[depth] = nextShellIndex;
                clearShellStage();
                releaseEmptyShell(depth);
                candidatePops++;
                return candidate;
            }
            if (stagedCount < stagingCapacity) {
                heapSlots[depth] = stagedCount;
                poolTop = Math.addExact(stagingOffset, stagedCount);
            }
            nextShellIndexes[depth] = nextShellIndex;
            heapSizes[depth] = stagedCount;
            clearShellStage();
            for (int index = stagedCount / 2 - 1; index >= 0; index--) {
                siftDown(depth, index);
            }
            return popCandidate(depth);
        }

        /** Pop the top of the heap at {@code depth}. */
        private int popCandidate(int depth) {
            reserve(1L, "candidate_pop");
            int offset = heapOffsets[depth];
            int popped = heapCandidates[offset];
            int size = --heapSizes[depth];
            if (size > 0) {
                copyHeapEntry(offset + size, offset);
                siftDown(depth, 0);
            }
            heapSlots[depth] = size;
            poolTop = Math.addExact(offset, size);
            if (size == 0) {
                releaseEmptyShell(depth);
            }
            candidatePops++;
            return popped;
        }

        /** Start one shell-staging request for the frame at {@code depth}. */
        private void beginShellStage(int depth) {
            // Only one staging request can be active across the whole arena. A stagingDepth of 0
            // or more marks it as active.
            if (stagingDepth >= 0) {
                throw new IllegalStateException("C3 fine CSP shell stage overlapped");
            }
            stagingDepth = depth;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        private void validateStagedCursor(FineCspShellCursor cursor) {
            // An unstaged cursor is valid only if nothing was appended. A staged one must match
            // the appended count and shell index, and every entry must be ranked.
            if (cursor.stagedCount() < 0) {
                if (stagingSize != 0 || stagingOffset >= 0) {
                    throw new IllegalStateException("C3 fine source staged values without publishing them");
                }
                return;
            }
            if (cursor.stagedCount() < 1 || cursor.stagedCount() != stagingSize
                    || cursor.shellIndex() != stagingShell || stagingOffset < 0
                    || stagingCapacity < stagingSize || stagingRanked != stagingSize) {
                throw new IllegalStateException("C3 fine source published an invalid staged shell");
            }
        }

        private void abortShellStage() {
            // A non-negative stagingOffset means append acquired a shell, which has to return to
            // the pool.
            if (stagingOffset >= 0) {
                releaseEmptyShell(stagingDepth);
            }
            clearShellStage();
        }

        private void clearShellStage() {
            stagingDepth = -1;
            stagingShell = -1;
            stagingCapacity = 0;
            stagingOffset = -1;
            stagingSize = 0;
            stagingRanked = 0;
        }

        /** Copy one physical candidate into the currently requested shell, acquiring it on first use. */
        @Override
        public void append(int shellIndex, int shellSize, int candidate) {
            // Candidates must be non-negative because -1 marks "no candidate" in this arena. The
            // shell capacity is bounded by the staging depth's maximum.
            if (stagingDepth < 0 || shellIndex < 0 || shellSize < 1 || shellSize > maximumShellSizes[stagingDepth]
                    || candidate < 0) {
                throw new IllegalArgumentException("C3 fine source escaped its staged-shell authority");
            }
            // The first append fixes the shell index and capacity and acquires the shell. Later
            // appends must repeat the same index and capacity.
            if (stagingOffset < 0) {
                stagingShell = shellIndex;
                stagingCapacity = shellSize;
                stagingOffset = acquireShell(stagingDepth, shellSize);
            } else if (stagingShell != shellIndex || stagingCapacity != shellSize) {
                throw new IllegalStateException("C3 fine source merged physical staged shells");
            }
            if (stagingSize >= stagingCapacity) {
                throw new IllegalStateException("C3 fine source overflowed its staged shell");
            }
            heapCandidates[stagingOffset + stagingSize++] = candidate;
        }

        /** Number of candidates staged so far in the active stage. */
        @Override
        public int size() {
            if (stagingDepth < 0) {
                throw new IllegalStateException("C3 fine shell stage is not active");
            }
            return stagingSize;
        }

        /** Read a staged candidate. */
        @Override
        public int candidate(int index) {
            // Outside an active stage stagingSize is 0, so every index is rejected.
            if (index < 0 || index >= stagingSize) {
                throw new IllegalArgumentException("C3 fine staged candidate index escaped its shell");
            }
            return heapCandidates[stagingOffset + index];
        }

        /** Store the ranking keys of the staged candidates, strictly in staging order. */
        @Override
        public void rank(int index, int secondary, long stableTie) {
            // Ranking must follow staging order. That way, stagingRanked equal to stagingSize
            // proves each entry was ranked exactly once.
            if (index < 0 || index >= stagingSize || index != stagingRanked) {
                throw new IllegalArgumentException("C3 fine staged rank index escaped its shell");
            }
            heapSecondaryKeys[stagingOffset + index] = secondary;
            heapStableTies[stagingOffset + index] = stableTie;
            stagingRanked++;
        }

        /** Select a candidate at an open frame, resetting every deeper frame and bumping the prefix revision. */
        private void select(int depth, int candidate) {
            requireDepth(depth);
            if (nextShellIndexes[depth] < 0 || selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine CSP selection escaped its open frame");
            }
            // The revision is computed before any state changes, so an overflow leaves the frames
            // untouched.
            long revision = Math.incrementExact(nextSelectedPrefixRevision);
            resetSuffix(depth + 1);
            selectedCandidates[depth] = candidate;
            nextSelectedPrefixRevision = revision;
            // The revision for the prefix ending at depth is stored at depth + 1. Revision 0 means
            // unset, which is why the counter starts at 1.
            selectedPrefixRevisions[depth + 1] = revision;
        }

        /** Clear the selected value at {@code depth} and reset every deeper frame. */
        private void rejectSelectedValue(int depth) {
            requireDepth(depth);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        void addConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // The mask may name only depths below this one. For example, depth 3 allows only the
            // bits 0b111. A negative mask is rejected because the sign bit is never an earlier
            // depth.
            if (conflictMask < 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP conflict escaped earlier depths");
            }
            conflictUnions[depth] |= conflictMask;
        }
        /**
         * Open the frame if needed and add a known conflict to it, without materializing a shell in
         * the arena.
         */
        private void seedOpenFrameConflict(int depth, long conflictMask) {
            requireDepth(depth);
            // Opening a closed frame clears its conflicts first, so the seeded conflict is the
            // only one recorded.
            if (nextShellIndexes[depth] < 0) {
                openFrame(depth);
            }
            if (selectedCandidates[depth] >= 0) {
                throw new IllegalStateException("C3 fine CSP child conflict escaped into a selected frame");
            }
            addConflict(depth, conflictMask);
        }

        /** Union of the conflicts collected at {@code depth}. */
        private long exhaustedConflict(int depth) {
            requireDepth(depth);
            return conflictUnions[depth];
        }

        private void closeExhaustedFrame(int depth) {
            requireDepth(depth);
            // Deeper frames go first so their shells leave the pool before this depth's. heapSizes
            // is cleared before the release because release requires an empty heap.
            resetSuffix(depth + 1);
            selectedCandidates[depth] = -1;
            selectedPrefixRevisions[depth + 1] = 0L;
            nextShellIndexes[depth] = -1;
            heapSizes[depth] = 0;
            releaseEmptyShell(depth);
            conflictUnions[depth] = 0L;
        }

        /** Return to {@code resumeDepth}, clearing its selection and resetting every deeper frame. */
        private void unwindTo(int resumeDepth) {
            requireDepth(resumeDepth);
            selectedCandidates[resumeDepth] = -1;
            resetSuffix(resumeDepth + 1);
            selectedPrefixRevisions[resumeDepth + 1] = 0L;
        }

        /**
         * Resume after a learned conflict that rejected the selected value at {@code depth}. The
         * frame keeps its shell cursor; only the selection and deeper frames are cleared, unlike
         * {@link #hardReset()}.
         */
        void resumeAfterMonotoneConstraint(int depth, FineCspForwardCheck check) {
            requireDepth(depth);
            Objects.requireNonNull(check, "C3 fine CSP learned conflict");
            if (!check.wipeout()) {
                throw new IllegalArgumentException("C3 fine CSP monotone resume needs a rejected selected value");
            }
            // The conflict is checked before any state changes, so a rejected check leaves the
            // frame as it was.
            if ((check.conflictMask() & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP learned conflict escaped earlier depths");
            }
            addConflict(depth, check.conflictMask());
            // Unlike hardReset, this keeps the reset epoch and this frame's shell cursor and heap.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            monotoneResumes = Math.addExact(monotoneResumes, 1L);
            selectedCandidates[depth] = -1;
            resetSuffix(depth + 1);
            selectedPrefixRevisions[depth + 1] = 0L;
        }

        /** Reset every frame and bump the constraint generation and reset epoch. */
        void hardReset() {
            // Counters are bumped before frames are reset, so an overflow aborts with every frame
            // intact.
            constraintGeneration = Math.addExact(constraintGeneration, 1L);
            resetEpoch = Math.addExact(resetEpoch, 1L);
            hardResets = Math.addExact(hardResets, 1L);
            resetSuffix(0);
        }

        private void openFrame(int depth) {
            // A cursor of 0 marks the frame as open. Selection and shells are left as they are.
            nextShellIndexes[depth] = 0;
            heapSizes[depth] = 0;
            conflictUnions[depth] = 0L;
        }

        private void resetSuffix(int fromDepth) {
            // Runs deepest-first so each released shell is on top of the pool stack. The loop
            // writes selectedPrefixRevisions[depth + 1], so that array has depthCount + 1 entries.
            for (int depth = depthCount - 1; depth >= fromDepth; depth--) {
                selectedCandidates[depth] = -1;
                selectedPrefixRevisions[depth + 1] = 0L;
                nextShellIndexes[depth] = -1;
                heapSizes[depth] = 0;
                releaseEmptyShell(depth);
                conflictUnions[depth] = 0L;
            }
        }

        /** Reserve a shell of {@code shellSize} slots on top of the shared pool for {@code depth}. */
        private int acquireShell(int depth, int shellSize) {
            // Each depth holds at most one shell, always placed at the current top of the pool.
            if (heapOffsets[depth] >= 0 || heapSlots[depth] != 0) {
                throw new IllegalStateException("C3 fine CSP frame attempted two simultaneous shells");
            }
            int required;
            try {
                // An overflowing pool size is reported as a performance blocker, not as an
                // arithmetic error.
                required = Math.addExact(poolTop, shellSize);
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            ensurePoolCapacity(required);
            int offset = poolTop;
            heapOffsets[depth] = offset;
            heapSlots[depth] = shellSize;
            poolTop = required;
            return offset;
        }

        private void releaseEmptyShell(int depth) {
            int offset = heapOffsets[depth];
            // A depth without a shell is a no-op. Otherwise only an empty shell at the top of the
            // pool can be released.
            if (offset < 0) {
                return;
            }
            if (heapSizes[depth] != 0 || offset + heapSlots[depth] != poolTop) {
                throw new IllegalStateException("C3 fine CSP shell pool escaped its depth stack");
            }
            poolTop = offset;
            heapOffsets[depth] = -1;
            heapSlots[depth] = 0;
        }

        private void ensurePoolCapacity(int required) {
            if (required <= heapCandidates.length) {
                return;
            }

            int newCapacity;
            long shellArrayBytes;
            long nextModeledBytes;
            long nextFixedBytes;
            try {
                // The first allocation is exactly the required size. Later growth is by half the
                // current length, or more if required needs it. For example, a length of 10 with
                // 11 required grows to 15.
                newCapacity = heapCandidates.length == 0 ? required
                        : Math.max(required, Math.addExact(heapCandidates.length,
                                Math.max(1, heapCandidates.length >>> 1)));
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            try {
                shellArrayBytes = shellArrayBytes(newCapacity);
                // nextModeledBytes counts the old and new arrays together, which is the peak while
                // copying. nextFixedBytes is what remains once the old arrays are dropped.
                nextModeledBytes = Math.addExact(modeledBytes, shellArrayBytes);
                nextFixedBytes = Math.addExact(fixedModeledBytes, shellArrayBytes);
            } catch (ArithmeticException exception) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
            }
            // If the grown capacity would exceed the byte cap, fall back to exactly the required capacity.
            if (nextModeledBytes > maximumModeledBytes && newCapacity != required) {
                newCapacity = required;
                try {
                    shellArrayBytes = shellArrayBytes(newCapacity);
                    nextModeledBytes = Math.addExact(modeledBytes, shellArrayBytes);
                    nextFixedBytes = Math.addExact(fixedModeledBytes, shellArrayBytes);
                } catch (ArithmeticException exception) {
                    throw performanceBlocker("live_shell_preflight", work, maximumWork,
                            ";modeled_bytes=overflow;byte_cap=" + maximumModeledBytes);
                }
            }
            if (nextModeledBytes > maximumModeledBytes) {
                throw performanceBlocker("live_shell_preflight", work, maximumWork,
                        ";retained_bytes=" + modeledBytes + ";allocation_bytes="
                        + shellArrayBytes + ";requested_peak_bytes=" + nextModeledBytes
                        + ";byte_cap=" + maximumModeledBytes);
            }
            // Charges three arrays allocated at the new capacity plus three copied at the old
            // length. For example, growing 10 to 15 costs 45 + 30 = 75 units.
            reserve(Math.addExact(Math.multiplyExact(newCapacity, 3L),
                    Math.multiplyExact(heapCandidates.length, 3L)), "shell_pool_growth_allocation_copy");
            int[] nextCandidates = Arrays.copyOf(heapCandidates, newCapacity);
            int[] nextSecondary = Arrays.copyOf(heapSecondaryKeys, newCapacity);
            long[] nextStableTies = Arrays.copyOf(heapStableTies, newCapacity);
            heapCandidates = nextCandidates;
            heapSecondaryKeys = nextSecondary;
            heapStableTies = nextStableTies;
            modeledBytes = nextFixedBytes;
            maximumModeledPeakBytes = Math.max(maximumModeledPeakBytes, nextModeledBytes);
        }

        private static long shellArrayBytes(int capacity) {
            // One pool slot holds two int arrays (candidates, secondary keys) and one long array
            // (stable ties).
            return Math.addExact(Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES));
        }
        private void siftDown(int depth, int index) {
            int offset = heapOffsets[depth];
            int size = heapSizes[depth];
            while (true) {
                int child = index * 2 + 1;
                if (child >= size) {
                    return;
                }
                int best = child;
                int right = child + 1;
                // Picks the child that pops first, and stops once the parent already pops no later
                // than it.
                if (right < size && compare(offset + right, offset + child) < 0) {
                    best = right;
                }
                if (compare(offset + best, offset + index) >= 0) {
                    return;
                }
                swapHeapEntry(offset + best, offset + index);
                index = best;
            }
        }

        /**
         * Heap order, charged as work: higher secondary key first, then higher stable tie, then the
         * lower candidate.
         */
        private int compare(int leftSlot, int rightSlot) {
            reserve(1L, "shell_heap_comparison");
            heapComparisons++;
            // A negative result means the left slot pops first. Arguments are swapped on the key
            // comparisons so that higher keys pop first. The candidate is the final tie-break,
            // which makes the order total and deterministic.
            int secondaryCompare = Integer.compare(heapSecondaryKeys[rightSlot], heapSecondaryKeys[leftSlot]);
            if (secondaryCompare != 0) {
                return secondaryCompare;
            }

            int stableCompare = Long.compare(heapStableTies[rightSlot], heapStableTies[leftSlot]);
            if (stableCompare != 0) {
                return stableCompare;
            }
            return Integer.compare(heapCandidates[leftSlot], heapCandidates[rightSlot]);
        }

        private void swapHeapEntry(int leftSlot, int rightSlot) {
            int candidate = heapCandidates[leftSlot];
            heapCandidates[leftSlot] = heapCandidates[rightSlot];
            heapCandidates[rightSlot] = candidate;

            int secondary = heapSecondaryKeys[leftSlot];
            heapSecondaryKeys[leftSlot] = heapSecondaryKeys[rightSlot];
            heapSecondaryKeys[rightSlot] = secondary;

            long stableTie = heapStableTies[leftSlot];
            heapStableTies[leftSlot] = heapStableTies[rightSlot];
            heapStableTies[rightSlot] = stableTie;
        }

        /**
         * All three parallel arrays move together so an entry's keys stay with its candidate.
         */
        private void copyHeapEntry(int sourceSlot, int targetSlot) {
            heapCandidates[targetSlot] = heapCandidates[sourceSlot];
            heapSecondaryKeys[targetSlot] = heapSecondaryKeys[sourceSlot];
            heapStableTies[targetSlot] = heapStableTies[sourceSlot];
        }
        private static final long MODELED_OBJECTS = 512L;
        private static final long MODELED_PRIMITIVE_ARRAYS = 6L;

        @Override
        public void reserve(long amount, String phase) {
            if (amount < 0L) {
                throw new IllegalArgumentException("negative C3 fine CSP work");
            }
            // Compare against the remaining budget rather than computing work + amount, so a huge
            // amount cannot overflow into a negative sum and slip under the bound.
            if (amount > maximumWork - work) {
                throw performanceBlocker(
                        phase,
                        amount > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + amount,
                        maximumWork,
                        ";shell_loads=" + shellLoads
                                + ";candidate_pops=" + candidatePops
                                + ";heap_comparisons=" + heapComparisons);
            }
            // The shared budget is charged before the local total. If it throws, this arena's work
            // stays unchanged.
            if (cumulativeWork != null) cumulativeWork.reserve(amount, "csp_" + phase);
            work += amount;
        }

        private void requireDepth(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("C3 fine CSP depth escaped its arena");
            }
        }

        static long modeledBytes(int depthCount, int maximumCost) {
            if (depthCount < 1 || maximumCost < 0) {
                throw new IllegalArgumentException("invalid C3 fine CSP arena authority");
            }
            // Exact arithmetic throws ArithmeticException instead of wrapping on very large depth
            // counts.
            return Math.addExact(modeledMetadataBytes(depthCount), shellArrayBytes(maximumCost));
        }

        private static long modeledMetadataBytes(int depthCount) {
            long intArrays = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES);
            long longArrays = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Long.BYTES);
            // 512 bytes of object overhead, six int arrays and one long array of depthCount
            // entries, and one long array of depthCount + 1 entries.
            return Math.addExact(
                    MODELED_OBJECTS,
                    Math.addExact(
                            Math.addExact(
                                    Math.multiplyExact(MODELED_PRIMITIVE_ARRAYS, intArrays), longArrays
                            ),
                            FinePrimaryDistanceCache.primitiveArrayBytes(Math.addExact(depthCount, 1),
                                    Long.BYTES)
                    )
            );
        }

        private static PlanningException performanceBlocker(String phase, long work, long workBound,
                                                            String suffix) {
            return new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_CSP_PERFORMANCE_BLOCKER:phase=" + phase
                            + ";work=" + work
                            + ";work_bound=" + workBound
                            + suffix
            );
        }

        int depthCount() {
            return depthCount;
        }

        int selectedCandidate(int depth) {
            requireDepth(depth);
            return selectedCandidates[depth];
        }

        int nextShellIndex(int depth) {
            requireDepth(depth);
            return nextShellIndexes[depth];
        }

        int retainedHeapSize(int depth) {
            requireDepth(depth);
            return heapSizes[depth];
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long maximumModeledPeakBytes() {
            return maximumModeledPeakBytes;
        }

        int poolCapacity() {
            return heapCandidates.length;
        }

        int poolTop() {
            return poolTop;
        }

        long work() {
            return work;
        }

        long shellLoads() {
            return shellLoads;
        }

        long candidatePops() {
            return candidatePops;
        }

        long heapComparisons() {
            return heapComparisons;
        }

        long monotoneResumes() {
            return monotoneResumes;
        }

        long hardResets() {
            return hardResets;
        }

        long constraintGeneration() {
            return constraintGeneration;
        }

        long resetEpoch() {
            return resetEpoch;
        }

        /**
         * Only the arena's own selected vector is accepted, compared by identity. Indexes run
         * 0..depthCount inclusive, and a revision below 1 means nothing was published for that
         * prefix.
         */
        long selectedPrefixRevision(int[] positions, int depth) {
            if (positions != selectedCandidates) {
                throw new IllegalArgumentException("C3 fine CSP revision escaped its selected-vector authority");
            }
            if (depth < 0 || depth > depthCount) {
                throw new IllegalArgumentException("C3 fine CSP revision depth escaped its authority");
            }
            long revision = selectedPrefixRevisions[depth];
            if (revision < 1L) {
                throw new IllegalStateException("C3 fine CSP selected prefix has no published revision");
            }
            return revision;
        }

        int[] selectedCopy() {
            return Arrays.copyOf(selectedCandidates, depthCount);
        }
    }

    interface FineCspConstraint {
        FineCspValueCheck checkValue(
                int depth,
                int candidate,
                int[] selected,
                int selectedCount,
                FineCspWorkCharger charger);

        default FineCspForwardCheck forwardCheck(
                int depth,
                int[] selected,
                int selectedCount,
                FineCspWorkCharger charger) {
            // By default forward checking never reports a wipeout.
            return FineCspForwardCheck.supported();
        }

        FineCspTerminalCheck terminalAtDepth(
                int[] selected,
                int depth,
                FineCspWorkCharger charger);

        default FineCspTerminalCheck terminalAtRetainedPrefix(
                int[] selected,
                int depth,
                int retainedDepth,
                FineCspWorkCharger charger) {
            // By default the retained depth is ignored and the check runs as if from the current
            // depth.
            return terminalAtDepth(selected, depth, charger);
        }
    }

    interface FineCspShellStage {
        /** Append one physical candidate into the active stage. */
        void append(int shellIndex, int shellCapacity, int candidate);

        /** Number of candidates staged by the active physical-shell request. */
        int size();

        /** Candidate at an index in the active stage. */
        int candidate(int index);

        /** Publish the ranking keys for the staged candidate at an index. */
        void rank(int index, int secondaryKey, long stableTie);
    }

    enum FineCspTerminalStatus {
        ACCEPT,
        CONTINUE,
        REJECT
    }

    record FineCspTerminalCheck(
            FineCspTerminalStatus status,
            long conflictMask) {
        private static final FineCspTerminalCheck ACCEPTED =
                new FineCspTerminalCheck(
                        FineCspTerminalStatus.ACCEPT, 0L);
        private static final FineCspTerminalCheck CONTINUE =
                new FineCspTerminalCheck(
                        FineCspTerminalStatus.CONTINUE, 0L);

        FineCspTerminalCheck {
            Objects.requireNonNull(
                    status,
                    "C3 fine CSP terminal status");
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP "
                                + "terminal conflict");
            }
            // Only ACCEPT has to carry an empty mask. CONTINUE and REJECT may carry any
            // non-negative mask, including 0.
            if (status
                            == FineCspTerminalStatus.ACCEPT
                    && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP terminal "
                                + "cannot carry a conflict");
            }
        }

        static FineCspTerminalCheck accept() {
            return ACCEPTED;
        }

        static FineCspTerminalCheck continueSearch() {
            return CONTINUE;
        }

        static FineCspTerminalCheck continueSearch(
                long conflictMask) {
            return new FineCspTerminalCheck(
                    FineCspTerminalStatus.CONTINUE,
                    conflictMask);
        }

        static FineCspTerminalCheck rejected(
                long conflictMask) {
            return new FineCspTerminalCheck(
                    FineCspTerminalStatus.REJECT,
                    conflictMask);
        }
    }

    record FineCspValueCheck(
            boolean accepted, long conflictMask) {
        private static final FineCspValueCheck ACCEPTED =
                new FineCspValueCheck(true, 0L);

        FineCspValueCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP value "
                                + "conflict");
            }
            // An accepted value carries no conflict. A rejected one may carry any non-negative
            // mask.
            if (accepted && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "accepted C3 fine CSP value "
                                + "cannot carry a conflict");
            }
        }

        static FineCspValueCheck acceptedValue() {
            return ACCEPTED;
        }

        static FineCspValueCheck rejected(
                long conflictMask) {
            return new FineCspValueCheck(
                    false, conflictMask);
        }
    }

    record FineCspForwardCheck(
            boolean wipeout,
            long conflictMask) {
        private static final FineCspForwardCheck SUPPORTED =
                new FineCspForwardCheck(false, 0L);
        // Equal in value to SUPPORTED; told apart by identity.
        private static final FineCspForwardCheck
                SUPPORTED_WITH_PREPARED_PREFIX =
                        new FineCspForwardCheck(false, 0L);

        FineCspForwardCheck {
            if (conflictMask < 0L) {
                throw new IllegalArgumentException(
                        "negative C3 fine CSP forward "
                                + "conflict");
            }
            // A mask is meaningful only for a wipeout. A supported domain carries none.
            if (!wipeout && conflictMask != 0L) {
                throw new IllegalArgumentException(
                        "supported C3 fine CSP domain "
                                + "cannot carry a conflict");
            }
        }

        static FineCspForwardCheck supported() {
            return SUPPORTED;
        }

        static FineCspForwardCheck
                supportedWithPreparedPrefix() {
            return SUPPORTED_WITH_PREPARED_PREFIX;
        }

        boolean
                prefixPreparedForInitialChildStage() {
            // This compares by identity, not by value. Only the shared constant returned by
            // supportedWithPreparedPrefix() counts. A freshly built FineCspForwardCheck(false, 0)
            // reads as plain supported.
            return this
                    == SUPPORTED_WITH_PREPARED_PREFIX;
        }

        static FineCspForwardCheck wipedOut(
                long conflictMask) {
            return new FineCspForwardCheck(
                    true, conflictMask);
        }
    }

    record FineCspResumeCause(int affectedDepth, long conflictMask) {
        FineCspResumeCause {
            // The mask may name only depths before affectedDepth. For affectedDepth 3 that means
            // bits 0 to 2, so at most 7. Capping the depth at 62 keeps 1L << affectedDepth
            // positive.
            if (affectedDepth < 1
                    || affectedDepth > 62
                    || conflictMask <= 0L
                    || (conflictMask
                            & ~((1L << affectedDepth)
                                    - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "invalid C3 fine CSP resume cause");
            }
        }
    }

    static FineCspResumeCause earliestInvalidSelectedPair(
            int depth,
            FineCspSelectedPairAllowed allowed,
            FineCspWorkCharger charger) {
        if (depth < 2
                || depth > 62) {
            throw new IllegalArgumentException(
                    "C3 fine CSP selected pair "
                            + "scan needs 2..62 decisions");
        }
        Objects.requireNonNull(
                allowed, "C3 fine CSP selected pair authority");
        Objects.requireNonNull(
                charger,
                "C3 fine CSP selected pair work authority");
        int affectedDepth = -1;
        long conflictMask = 0L;
        // Every pair is scanned with no early exit, so the charger always receives
        // depth*(depth-1)/2 units. For depth 4 that is 6 units. Keep the smallest later index with
        // a disallowed pair, and OR in every earlier index that conflicts with that same later
        // index. For depth 4 with (0,2), (1,2) and (0,3) disallowed, the result is affectedDepth 2
        // with mask 0b11 = 3.
        for (int earlier = 0;
                earlier < depth;
                earlier++) {
            for (int later = earlier + 1;
                    later < depth;
                    later++) {
                charger.reserve(
                        1L, "broad_cut_pair_cursor");
                if (!allowed.allowed(earlier, later)) {
                    if (affectedDepth < 0
                            || later < affectedDepth) {
                        affectedDepth = later;
                        conflictMask = 1L << earlier;
                    } else if (later == affectedDepth) {
                        conflictMask |=
                                1L << earlier;
                    }
                }
            }
        }
        // Null means every selected pair is allowed.
        return affectedDepth < 0
                ? null
                : new FineCspResumeCause(
                        affectedDepth, conflictMask);
    }

    static long reachabilityComponentConflictMask(
            int firstComponent,
            int secondComponent,
            int selectedCount) {
        if (selectedCount < 1 || selectedCount > 62) {
            throw new IllegalArgumentException(
                    "C3 fine component conflict needs 1..62 selected decisions");
        }
        // A negative component marks an unknown component and never conflicts. Two known,
        // different components give a conflict on bit 0 only. selectedCount is only range-checked.
        if (firstComponent >= 0 && secondComponent >= 0 && firstComponent != secondComponent) {
            return 1L;
        }
        return 0L;
    }

    // Packs the generation into the high word and the label into the low word.
    static long reachabilityComponentKey(int generation, int label) {
        if (generation < 1 || label < 0) {
            throw new IllegalArgumentException(
                    "C3 fine reachability handoff needs a positive generation and label");
        }
        // A generation of at least 1 makes the key never 0, so 0 can mark "no handoff" in
        // reachabilityComponentHandoffKnown. For example, generation 1 and label 5 give
        // 0x0000_0001_0000_0005 = 4294967301.
        return (long) generation << 32 | Integer.toUnsignedLong(label);
    }

    static boolean reachabilityComponentHandoffKnown(long key, int generation, int label) {
        // The high word must equal the given generation, and the low word read as an int must be
        // non-negative. A key of 0 is never known.
        return key != 0L && generation > 0 && (int) (key >>> 32) == generation && (int) key >= 0 && label >= 0;
    }

    static long reachabilityComponentConflictMask(
            int firstComponent,
            int secondComponent,
            int selectedCount,
            FineCspWorkCharger charger) {
        Objects.requireNonNull(charger, "C3 fine component work authority");
        // Work is charged under the same condition in which the overload below actually compares
        // two known components.
        if (firstComponent >= 0 && secondComponent >= 0) {
            charger.reserve(1L, "reachability_component_compare");
        }
        return reachabilityComponentConflictMask(firstComponent, secondComponent, selectedCount);
    }

    static final class FineCspSolver {
        private final FineCspArena arena;
        private final FineCspShellSource source;
        private final FineCspConstraint constraint;
        private int depth;
        private boolean solutionPending;
        private boolean exhausted;
        private int solutionLength;
        private long completeTuplesChecked;
        private long backjumps;

        FineCspSolver(FineCspArena arena, FineCspShellSource source, FineCspConstraint constraint) {
            this.arena = Objects.requireNonNull(arena, "C3 fine CSP arena");
            this.source = Objects.requireNonNull(source, "C3 fine CSP shell source");
            this.constraint = Objects.requireNonNull(constraint, "C3 fine CSP constraint");
        }

        /**
         * Returns a copy of the selected prefix. Once exhausted, this and every later call return
         * null until hardReset.
         */
        int[] nextSolution() {
            if (exhausted) return null;
            // The last solution's value is still selected. Rejecting it first makes the next call
            // continue enumerating instead of returning the same tuple again.
            if (solutionPending) {
                depth = solutionLength - 1;
                arena.rejectSelectedValue(depth);
                solutionPending = false;
                solutionLength = 0;
            }
            int pinnedDepth = -1;
            while (true) {
                // A pin only applies while the search stays at or below the pinned depth.
                if (pinnedDepth >= 0 && depth < pinnedDepth) pinnedDepth = -1;
                int candidate = arena.nextCandidate(depth, source);
                while (true) {
                    if (candidate < 0) {
                        // The frame ran out of values: backjump to the deepest conflicting depth.
                        long conflict = arena.exhaustedConflict(depth);
                        // The frame is closed before the exit check, so it is released even when
                        // the search ends here.
                        arena.closeExhaustedFrame(depth);
                        // With no earlier depth to blame, or at the root, no reassignment can
                        // help, so the search ends for good.
                        if (depth == 0 || conflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        // The highest set bit is the deepest conflicting depth. For example,
                        // conflict 0b1010 gives target 3, and depth 1 is carried along as that
                        // frame's remaining conflict.
                        int target = 63 - Long.numberOfLeadingZeros(conflict);
                        // The pin survives a backjump only when it moves exactly one level up from
                        // or onto the pinned frame. Any longer jump clears it.
                        boolean adjacentContinuation = target == depth - 1 && (pinnedDepth == depth
                                || pinnedDepth == target);
                        // The target's own bit is removed because the target frame changes its own
                        // value. Only the other culprits are inherited.
                        arena.addConflict(target, conflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = adjacentContinuation ? target : -1;
                        backjumps++;
                        break;
                    }
                    FineCspValueCheck value = Objects.requireNonNull(
                            constraint.checkValue(depth, candidate, arena.selectedCandidates, depth, arena),
                            "C3 fine CSP value check"
                    );
                    long conflict = value.conflictMask();
                    validateConflictMask(conflict, depth);
                    if (!value.accepted()) {
                        arena.addConflict(depth, conflict);
                        break;
                    }
                    arena.select(depth, candidate);
                    int nextDepth = depth + 1;
                    FineCspTerminalCheck terminal = Objects.requireNonNull(
                            constraint.terminalAtRetainedPrefix(
                                    arena.selectedCandidates, nextDepth, pinnedDepth, arena),
                            "C3 fine CSP terminal check"
                    );
                    long terminalConflict = terminal.conflictMask();
                    validateForwardConflictMask(terminalConflict, depth);
                    if (terminal.status() == FineCspTerminalStatus.ACCEPT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        pinnedDepth = -1;
                        solutionPending = true;
                        solutionLength = nextDepth;
                        return Arrays.copyOf(arena.selectedCandidates, nextDepth);
                    }
                    if (terminal.status() == FineCspTerminalStatus.REJECT) {
                        completeTuplesChecked = Math.addExact(completeTuplesChecked, 1L);
                        // A rejection that names no depth cannot be repaired by any earlier
                        // choice.
                        if (terminalConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        // If the rejection names the current depth, this value alone is rejected
                        // and the frame tries its next candidate. The frame is pinned so the
                        // retained-prefix terminal check can use that.
                        long currentBit = 1L << depth;
                        if ((terminalConflict & currentBit) != 0L) {
                            arena.addConflict(depth, terminalConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            pinnedDepth = depth;
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(terminalConflict);
                        arena.addConflict(target, terminalConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = -1;
                        backjumps++;
                        break;
                    }
                    // CONTINUE at full depth would step past the last frame, so it is treated as a
                    // broken constraint.
                    if (nextDepth >= arena.depthCount()) {
                        throw new IllegalStateException(
                                "C3 fine CSP terminal continued beyond its complete authority");
                    }
                    FineCspForwardCheck forward = Objects.requireNonNull(constraint.forwardCheck(
                            depth, arena.selectedCandidates, nextDepth, arena), "C3 fine CSP forward check");
                    long forwardConflict = forward.conflictMask();
                    validateForwardConflictMask(forwardConflict, depth);
                    if (forward.wipeout()) {
                        long combinedConflict = forwardConflict | terminalConflict;
                        // A wipeout that blames no selected depth means the whole search space is
                        // empty.
                        if (combinedConflict == 0L) {
                            exhausted = true;
                            return null;
                        }
                        long currentBit = 1L << depth;
                        if ((combinedConflict & currentBit) != 0L) {
                            arena.addConflict(depth, combinedConflict & ~currentBit);
                            arena.rejectSelectedValue(depth);
                            break;
                        }
                        int target = 63 - Long.numberOfLeadingZeros(combinedConflict);
                        arena.addConflict(target, combinedConflict & ~(1L << target));
                        arena.unwindTo(target);
                        depth = target;
                        pinnedDepth = -1;
                        backjumps++;
                        break;
                    }
                    // The child frame starts with the terminal conflict, so its later exhaustion
                    // also blames the depths that made the prefix non-terminal.
                    arena.seedOpenFrameConflict(nextDepth, terminalConflict);
                    depth++;
                    // Once the search is more than one level below the pinned frame, the pin no
                    // longer describes the parent.
                    if (pinnedDepth >= 0 && depth > pinnedDepth + 1) pinnedDepth = -1;
                    // Without a prepared child stage, the outer loop fetches the first candidate
                    // through the normal path.
                    if (!forward.prefixPreparedForInitialChildStage()) {
                        break;
                    }
                    candidate = arena.nextCandidateAfterPreparedForward(depth, source);
                }
            }
        }

        /**
         * Only valid while a solution is pending and the depth lies inside it with a value
         * selected there. Afterwards the search continues from that depth.
         */
        void resumeAfterMonotoneConstraint(int depth, FineCspForwardCheck check) {
            if (exhausted) return;
            if (!solutionPending || depth >= solutionLength || arena.selectedCandidate(depth) < 0) {
                throw new IllegalStateException(
                        "C3 fine CSP resume needs an affected pending solution value");
            }
            arena.resumeAfterMonotoneConstraint(depth, check);
            this.depth = depth;
            solutionPending = false;
            solutionLength = 0;
        }

        /**
         * Clears the solver's counters as well as the arena, so statistics start over.
         */
        void hardReset() {
            arena.hardReset();
            depth = 0;
            solutionPending = false;
            solutionLength = 0;
            exhausted = false;
            completeTuplesChecked = 0L;
            backjumps = 0L;
        }

        private static void validateConflictMask(long conflictMask, int depth) {
            // A value check may only blame strictly earlier depths. At depth 3 only bits 0..2
            // (mask 0b111) are allowed.
            if (conflictMask < 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("C3 fine CSP value conflict escaped earlier depths");
            }
        }

        private static void validateForwardConflictMask(long conflictMask, int depth) {
            // Forward and terminal checks may also blame the current depth. At depth 3 bits 0..3
            // (mask 0b1111) are allowed.
            if (conflictMask < 0L || (conflictMask & ~((1L << (depth + 1)) - 1L)) != 0L) {
                throw new IllegalArgumentException(
                        "C3 fine CSP forward conflict escaped selected depths");
            }
        }

        long completeTuplesChecked() {
            return completeTuplesChecked;
        }

        long backjumps() {
            return backjumps;
        }

        int solutionLength() {
            return solutionLength;
        }

        boolean hasPendingSolution() {
            return solutionPending;
        }

        boolean exhausted() {
            return exhausted;
        }
    }

    /**
     * Accepts one to three groups, each of size 1..1_286_400. The largest product, about 2.13e18,
     * still fits in a long, so multiplyExact only guards the arithmetic.
     */
    static long fineExactCombinationCount(int[] groupSizes) {
        if (groupSizes == null || groupSizes.length < 1 || groupSizes.length > 3) {
            throw new IllegalArgumentException("invalid C3 fine exact candidate groups");
        }
        long product = 1L;
        for (int size : groupSizes) {
            if (size < 1 || size > 1_286_400) {
                throw new IllegalArgumentException("C3 fine exact candidate group exceeds its bounded authority");
            }
            product = Math.multiplyExact(product, size);
        }
        return product;
    }

    /**
     * Returns the new count. When completed already equals the bound it throws, and the message
     * reports the evaluation that would have run. For example, with bound 5 and completed 5 it
     * reports exact_evaluations=6.
     */
    static long nextFineExactEvaluation(long evaluationsCompleted, long evaluationBound) {
        if (evaluationsCompleted < 0L || evaluationBound < 1L) {
            throw new IllegalArgumentException("invalid C3 fine exact evaluation budget");
        }
        if (evaluationsCompleted >= evaluationBound) {
            throw new PlanningException(
                    FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                    -1,
                    "C3_FINE_EXACT_PERFORMANCE_BLOCKER:exact_evaluations="
                            + (evaluationsCompleted + 1L) + ";bound=" + evaluationBound);
        }
        return evaluationsCompleted + 1L;
    }

    private static final class FineExactSearch implements FineCartesianVisitor {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final List<Integer> traderOrdinals;
        private final List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates;
        private final int[][] candidateOrders;
        private final C3Placement[] selectedTraders;
        private final int[] selectedCandidateIndexes;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private final long possibleCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private long exactChecked;
        private C3BandPlacement result;
        private int[] winningCandidateIndexes;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";

        private FineExactSearch(
                ZoneGrid input,
                List<UsableCell> coverageCells,
                long usableArea,
                C3LocalPlaceCatalog catalog,
                PlacementContext placements,
                int minimumTargetCount,
                int maximumTargetCount) {
            this.input = input;
            this.coverageCells = coverageCells;
            this.usableArea = usableArea;
            this.catalog = catalog;
            this.placements = placements;
            this.authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine candidate authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            this.traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            this.traderTemplates = traderOrdinals.stream().map(catalog::template).toList();
            this.candidateOrders = new int[traderOrdinals.size()][];
            int[] counts = new int[candidateOrders.length];
            for (int index = 0; index < candidateOrders.length; index++) {
                counts[index] = authority.supportedCandidateCount(traderOrdinals.get(index));
            }
            // The upper bound comes from the authority's supported counts, not from the per-trader
            // candidate orders built below.
            this.possibleCombinations = fineExactCombinationCount(counts);
            for (int index = 0; index < candidateOrders.length; index++) {
                candidateOrders[index] = fineTraderCandidateOrder(
                        input,
                        authority,
                        traderOrdinals.get(index),
                        catalog.coarseAnchor(traderOrdinals.get(index)));
            }
            this.selectedTraders = new C3Placement[traderOrdinals.size()];
            this.selectedCandidateIndexes = new int[traderOrdinals.size()];
            // -1 marks every depth as unselected until enter places a candidate there.
            Arrays.fill(selectedCandidateIndexes, -1);
            // This is the baseline, so the diagnostics report only the cache hits made during this
            // search.
            this.cacheHitsBeforeSearch = placements.cacheHits();
        }

        private C3BandPlacement search() {
            searchFineCartesianProduct(candidateOrders, 30_000_000L, this);
            // This is null when no full combination completed successfully.
            return result;
        }

        @Override
        public boolean enter(int depth, int candidate) {
            traderOrdinals.get(depth);
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(depth);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // The candidate is checked against shared availability and against the traders already
            // chosen at shallower depths. Only after that is a placement attempted.
            if (!placements.availableForFineTrader(template, x, z)
                    || !fineTraderSeparated(placements, template, x, z, selectedTraders, depth)) {
                // Rejecting a candidate at this depth settles every combination below it. With
                // order lengths 3, 4 and 5, a rejection at depth 0 counts 4 × 5 = 20 combinations.
                classifyCombinations(suffixCombinationCount(depth + 1));
                return false;
            }
            C3Placement placement = placements
                    .placeForCombinationSearch(template, authority, candidate)
                    .orElse(null);
            if (placement == null) {
                // The placement context's own reason is kept for the exhausted-failure message.
                lastFailure = placements.lastFailure();
                classifyCombinations(suffixCombinationCount(depth + 1));
                return false;
            }
            selectedTraders[depth] = placement;
            selectedCandidateIndexes[depth] = candidate;
            return true;
        }

        @Override
        public void leave(int depth, int candidate) {
            // leave must undo exactly the candidate that the matching enter accepted at this
            // depth. Any mismatch means the enter/leave pairing is broken.
            if (selectedCandidateIndexes[depth] != candidate) {
                throw new IllegalStateException("C3 fine Cartesian backtrack differs from its selected candidate");
            }
            selectedTraders[depth] = null;
            // -1 marks an empty depth, matching the fill done in the constructor.
            selectedCandidateIndexes[depth] = -1;
        }

        @Override
        public boolean complete() {
            // The combination is counted before the attempt, so a completion that throws is still
            // recorded as checked.
            classifyCombinations(1L);
            try {
                result = completeFineC3BandPlacement(
                        input,
                        coverageCells,
                        usableArea,
                        catalog,
                        placements,
                        traderOrdinals,
                        Arrays.asList(selectedTraders),
                        authority,
                        minimumTargetCount,
                        maximumTargetCount);
                // This is a copy, because leave resets selectedCandidateIndexes while the search
                // backtracks.
                winningCandidateIndexes = Arrays.copyOf(
                        selectedCandidateIndexes, selectedCandidateIndexes.length);
                return true;
            } catch (PlanningException e) {
                // Some failures are allowed to escape the search from here. Everything else is
                // recorded as the latest failure, and the search continues.
                rethrowFineExactPerformanceBlocker(e);
                lastExactFailure = e;
                lastFailure = e.code() + ":" + e.getMessage();
                return false;
            }
        }

        /**
         * This is the product of the candidate-order lengths from fromDepth to the last depth. It
         * is 1 when fromDepth is past the last depth, and Math.multiplyExact throws on overflow.
         */
        private long suffixCombinationCount(int fromDepth) {
            long product = 1L;
            for (int depth = fromDepth; depth < candidateOrders.length; depth++) {
                product = Math.multiplyExact(product, candidateOrders[depth].length);
            }
            return product;
        }

        /**
         * This is only valid after a successful search. It reports each chosen trader's candidate
         * id and the size of its candidate order.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int selectionIndex) {
            if (result == null || winningCandidateIndexes == null) {
                throw new IllegalStateException("fine trader search has no selection");
            }
            List<String> candidateIds = new ArrayList<>(traderOrdinals.size());
            List<Integer> candidateCounts = new ArrayList<>(traderOrdinals.size());
            for (int index = 0; index < traderOrdinals.size(); index++) {
                int candidate = winningCandidateIndexes[index];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(index);
                candidateIds.add(exactTraderCandidateId(
                        input,
                        template,
                        new RegionalSettlementPlan.Point(authority.x(candidate), authority.z(candidate))));
                candidateCounts.add(candidateOrders[index].length);
            }
            // This sums the per-trader candidate-order lengths, not the combination count.
            long sum = candidateCounts.stream().mapToLong(Integer::longValue).sum();
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(
                    List.of(),
                    traderOrdinals.size(),
                    candidateCounts,
                    sum,
                    0L,
                    0L,
                    possibleCombinations,
                    possibleCombinations,
                    0L,
                    exactChecked,
                    placements.cacheHits() - cacheHitsBeforeSearch,
                    false,
                    true,
                    false,
                    System.nanoTime() - startedNanos,
                    -1L,
                    "none");
            return new TraderCombinationSelectionEvidence(
                    input.worldSeed(),
                    input.zone(),
                    selectionIndex,
                    traderOrdinals.size(),
                    candidateIds,
                    C3TraderCombinationSearch.selectionFingerprint(candidateIds),
                    diagnostics);
        }

        private String lastFailure() {
            return lastFailure;
        }

        /**
         * Counts how many full combinations have been settled, whether accepted or pruned. The
         * running total may never exceed the product of the authority's supported candidate
         * counts. Math.addExact throws on long overflow instead of wrapping.
         */
        private void classifyCombinations(long count) {
            exactChecked = Math.addExact(exactChecked, count);
            if (exactChecked > possibleCombinations) {
                throw new IllegalStateException("C3 fine exact classification exceeded its Cartesian authority");
            }
        }

        private PlanningException exhaustedFailure() {
            // The message names the seed, the zone and the latest recorded failure, which is
            // "none" if nothing failed.
            String message = "C3_FINE_EXACT_TRADER_COMBINATION_EXHAUSTED:seed="
                    + input.worldSeed()
                    + ";zone="
                    + input.zone().serializedName()
                    + ";detail="
                    + lastFailure;
            // If no full combination reached completion, the failure falls back to
            // LOCAL_ENVELOPE_CERTIFICATION with -1 as the distance.
            if (lastExactFailure == null) {
                return new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                        -1,
                        message);
            }
            // Otherwise the last completion failure's code and evidence are kept, and its message
            // is appended.
            return new PlanningException(
                    lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    message + ";last_exact_failure=" + lastExactFailure.getMessage());
        }
    }

    interface FineSparseCoverageAuthority {
        List<UsableCell> coverageCells();

        LocalPlaceEnvelope envelopeAtDepth(int depth);

        int candidateX(int candidate);

        int candidateZ(int candidate);

        void requireExactPlacement(int[] selectedCandidates, int completeDepth);

        long selectedPrefixRevision(int[] selectedCandidates, int completeDepth);
    }

    private static final class FineCspProductionSearch implements FineSparseCoverageAuthority {
        private final ZoneGrid input;
        private final List<UsableCell> coverageCells;
        private final long usableArea;
        private final C3LocalPlaceCatalog catalog;
        private final PlacementContext placements;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int minimumTargetCount;
        private final int maximumTargetCount;
        private int activeMinimumTargetCount;
        private int activeMaximumTargetCount;
        private final List<Integer> traderOrdinals;
        private final int[][] traderCandidateOrders;
        private final int[] ordinalByDepth;
        private final int[] depthByOrdinal;
        private final int[] traderIndexByDepth;
        private final long possibleTraderCombinations;
        private final long startedNanos = System.nanoTime();
        private final long cacheHitsBeforeSearch;
        private final FineCspArena arena;
        private final FineCspSolver solver;
        private final FineStaticGeometryDomains geometryDomains;
        private final FineGeometryEmptyGroupMemo geometryEmptyGroups;
        private final FinePairNogoodEndpointGuard pairNogoodEndpointGuard;
        private final FineStagedGroupSink stagedGroupSink = new FineStagedGroupSink();
        private final FineCoveragePrefixMemo coverageMemo;
        private int[] coverageFailureCandidates;
        private final int[] rankingPrefixCandidates;
        private final LocalPlaceEnvelope.PlacedEnvelope[] rankingPrefixEnvelopes;
        private final int[] exactPlacementCandidates;
        private final C3Placement[] exactPlacements;
        private final long[] stagedReachabilityKeys;
        private int rankingPrefixDepth;
        private long rankingPrefixBuilds;
        private C3BandPlacement pendingResult;
        private int[] winningCandidates;
        private PlanningException lastExactFailure;
        private String lastFailure = "none";
        private boolean coverageFailureWasLast;

        @Override
        public List<UsableCell> coverageCells() {
            return coverageCells;
        }

        @Override
        public LocalPlaceEnvelope envelopeAtDepth(int depth) {
            // Depths are search positions, not template ordinals, so the envelope is looked up
            // through ordinalByDepth.
            return catalog.template(ordinalByDepth[depth]).envelope();
        }

        @Override
        public int candidateX(int candidate) {
            return authority.x(candidate);
        }

        @Override
        public int candidateZ(int candidate) {
            return authority.z(candidate);
        }

        private FineCspProductionSearch(ZoneGrid grid, List<UsableCell> cells, long usableArea,
                C3LocalPlaceCatalog catalog, PlacementContext context, int minimumTargetCount, int maximumTargetCount) {
            input = Objects.requireNonNull(grid, "C3 fine CSP input");
            // The coverage cells are copied once. List.copyOf rejects a null list or null
            // elements.
            coverageCells = List.copyOf(cells);
            this.usableArea = usableArea;
            this.catalog = Objects.requireNonNull(catalog, "C3 fine CSP catalog");
            placements = Objects.requireNonNull(context, "C3 fine CSP placements");
            authority = Objects.requireNonNull(catalog.fineCandidateAuthority(), "C3 fine CSP authority");
            this.minimumTargetCount = minimumTargetCount;
            this.maximumTargetCount = maximumTargetCount;
            activeMinimumTargetCount = minimumTargetCount;
            activeMaximumTargetCount = maximumTargetCount;
            traderOrdinals = C3RegionalRoleSchedule.traderOrdinals(maximumTargetCount);
            // Every trader ordinal must be below the band minimum, so each trader variable exists
            // at every target count the band allows.
            if (traderOrdinals.stream().anyMatch(ordinal -> ordinal >= minimumTargetCount)) {
                throw new IllegalArgumentException("C3 fine CSP band minimum must contain every frozen trader variable");
            }
            traderCandidateOrders = new int[traderOrdinals.size()][];
            int[] supportedCounts = new int[traderCandidateOrders.length];
            for (int traderIndex = 0; traderIndex < traderCandidateOrders.length; traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                supportedCounts[traderIndex] = authority.supportedCandidateCount(ordinal);
            }
            possibleTraderCombinations = DynamicRegionalPlanner.fineExactCombinationCount(supportedCounts);
            ordinalByDepth = new int[maximumTargetCount];
            depthByOrdinal = new int[maximumTargetCount];
            traderIndexByDepth = new int[maximumTargetCount];
            Arrays.fill(depthByOrdinal, -1);
            Arrays.fill(traderIndexByDepth, -1);
            rankingPrefixCandidates = new int[maximumTargetCount];
            rankingPrefixEnvelopes = new LocalPlaceEnvelope.PlacedEnvelope[maximumTargetCount];
            Arrays.fill(rankingPrefixCandidates, -1);
            exactPlacementCandidates = new int[maximumTargetCount];
            exactPlacements = new C3Placement[maximumTargetCount];
            Arrays.fill(exactPlacementCandidates, -1);
            // Trader variables are decided first, the remaining ordinals follow in order.
            int nextDepth = 0;
            // Trader ordinals take depths 0..T-1 in list order, and the rest follow by ascending
            // ordinal. With maximum 5 and traders [1, 3], ordinalByDepth is [1, 3, 0, 2, 4] and
            // depthByOrdinal is [2, 0, 3, 1, 4].
            for (int traderIndex = 0; traderIndex < traderOrdinals.size(); traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                ordinalByDepth[nextDepth] = ordinal;
                depthByOrdinal[ordinal] = nextDepth;
                traderIndexByDepth[nextDepth] = traderIndex;
                nextDepth++;
            }
            for (int ordinal = 0; ordinal < maximumTargetCount; ordinal++) {
                if (depthByOrdinal[ordinal] < 0) {
                    ordinalByDepth[nextDepth] = ordinal;
                    depthByOrdinal[ordinal] = nextDepth++;
                }
            }
            // This confirms that every ordinal received exactly one depth before anything is sized
            // from the schedule.
            if (nextDepth != maximumTargetCount) {
                throw new IllegalStateException("C3 fine CSP decision schedule is incomplete");
            }
            int[] shellCapacities = new int[maximumTargetCount];
            for (int depth = 0; depth < maximumTargetCount; depth++) {
                // A trader depth holds a single candidate per shell. Other depths get twice the
                // supported row count, with a minimum of 1. This multiplyExact sits outside the
                // preflight try, so an overflow here surfaces as ArithmeticException.
                shellCapacities[depth] = traderIndexByDepth[depth] >= 0 ? 1
                        : Math.max(1, Math.multiplyExact(authority.supportedRowCount(ordinalByDepth[depth]), 2));
            }
            // The cache hit count is taken before the search, so later counts can be measured
            // against it.
            cacheHitsBeforeSearch = context.cacheHits();
            FineNonTraderWorkBudget budget = context.fineNonTraderWorkBudget();
            budget.recordCspWork(maximumTargetCount, "csp_reachability_handoff_allocation");
            stagedReachabilityKeys = new long[maximumTargetCount];
            long baseBytes = 2048L;
            long geometryDomainBytes = 0L;
            long coverageMemoBytes = 0L;
            long endpointGuardBytes = 0L;
            long emptyGroupBytes = 0L;
            long modeledTotalBytes = 0L;
            boolean directIndex = false;
            try {
                // Fixed reservation: 2048 base bytes, seven int arrays and one long array of
                // maximumTargetCount, one int array per trader, and 96 bytes per target.
                long requiredBytes = Math.addExact(Math.addExact(Math.addExact(Math.addExact(baseBytes,
                        Math.multiplyExact(7L, FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 4))),
                        FinePrimaryDistanceCache.primitiveArrayBytes(maximumTargetCount, 8)),
                        FinePrimaryDistanceCache.primitiveArrayBytes(traderCandidateOrders.length, 4)),
                        Math.multiplyExact(96L, maximumTargetCount));
                // Each trader's candidate order is an int array sized by that trader's supported
                // count.
                for (int count : supportedCounts) {
                    requiredBytes = Math.addExact(requiredBytes, FinePrimaryDistanceCache.primitiveArrayBytes(count, 4));
                }
                int shellSlots = 0;
                for (int capacity : shellCapacities) {
                    shellSlots = Math.addExact(shellSlots, capacity);
                }
                // Geometry domains are optional. They are kept only if metadata, required bytes,
                // geometry and both shell arrays fit under the 8388608-byte cap together. A sizing
                // overflow drops them rather than failing.
                try {
                    long geometryBytes = FineStaticGeometryDomains.modeledBytes(maximumTargetCount,
                            authority.candidateCount());
                    long withGeometry = Math.addExact(requiredBytes, geometryBytes);
                    if (Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount), withGeometry),
                            Math.multiplyExact(2L, FineCspArena.shellArrayBytes(shellSlots))) <= 8388608L) {
                        geometryDomainBytes = geometryBytes;
                        requiredBytes = withGeometry;
                    }
                } catch (ArithmeticException e) {
                    geometryDomainBytes = 0L;
                }
                long coverageRequestBytes = 0L;
                try {
                    // If the coverage memo size overflows, the memo request becomes 0 and no memo
                    // is created.
                    coverageRequestBytes = FineCoveragePrefixMemo.modeledBytes(maximumTargetCount, coverageCells.size());
                } catch (ArithmeticException e) {
                    coverageRequestBytes = 0L;
                }
                long reservedBytes = Math.addExact(Math.addExact(FineCspArena.modeledMetadataBytes(maximumTargetCount),
                        requiredBytes), Math.multiplyExact(2L, FineCspArena.shellArrayBytes(shellSlots)));
                // Optional structures may only use the headroom left under the cap. When the
                // reservation already exceeds the cap, that headroom is 0.
                long optionalBytes = reservedBytes <= 8388608L ? Math.subtractExact(8388608L, reservedBytes) : 0L;
                FineStaticGeometryDomains.OptionalMemoryPlan plan = FineStaticGeometryDomains.optionalMemoryPlan(authority,
                        optionalBytes, coverageRequestBytes, geometryDomainBytes != 0L, budget::recordCspWork);
                coverageMemoBytes = plan.coverageMemoBytes();
                long directIndexBytes = plan.directIndexBytes();
                // Direct-index bytes are added to the geometry-domain bytes. A nonzero direct
                // index therefore also makes the geometry domains get built.
                if (directIndexBytes != 0L) {
                    geometryDomainBytes = Math.addExact(geometryDomainBytes, directIndexBytes);
                    directIndex = true;
                }
                long withOptional = Math.addExact(requiredBytes, Math.addExact(coverageMemoBytes, directIndexBytes));
                // The endpoint guard and empty-group memo are planned from whatever the coverage
                // memo and direct index left over.
                long remainingBytes = Math.subtractExact(Math.subtractExact(optionalBytes, coverageMemoBytes),
                        directIndexBytes);
                FinePairNogoodEndpointGuard.OptionalMemoryPlan guardPlan = FinePairNogoodEndpointGuard.optionalMemoryPlan(
                        maximumTargetCount, authority.candidateCount(), remainingBytes, geometryDomainBytes != 0L);
                endpointGuardBytes = guardPlan.endpointGuardBytes();
                emptyGroupBytes = guardPlan.emptyGroupBytes();
                modeledTotalBytes = Math.addExact(withOptional, Math.addExact(endpointGuardBytes, emptyGroupBytes));
            } catch (ArithmeticException e) {
                // Any overflow in the whole preflight is reported as a performance blocker instead
                // of an ArithmeticException.
                throw FineCspArena.performanceBlocker("arena_preflight", 0L, 64000000L,
                        ";modeled_bytes=overflow;byte_cap=8388608");
            }
            arena = new FineCspArena(shellCapacities, modeledTotalBytes, 8388608L, 64000000L, budget::recordCspWork);
            // Each optional structure is null when its modeled bytes are zero, so every user must
            // check for null.
            if (geometryDomainBytes == 0L) {
                geometryDomains = null;
            } else {
                geometryDomains = new FineStaticGeometryDomains(authority, context.fineForbiddenDeltas, ordinalByDepth,
                        traderIndexByDepth, catalog, arena, directIndex);
            }
            if (emptyGroupBytes == 0L) {
                geometryEmptyGroups = null;
            } else {
                geometryEmptyGroups = new FineGeometryEmptyGroupMemo(maximumTargetCount, authority.candidateCount(),
                        arena);
            }
            if (endpointGuardBytes == 0L) {
                pairNogoodEndpointGuard = null;
            } else {
                pairNogoodEndpointGuard = new FinePairNogoodEndpointGuard(maximumTargetCount,
                        authority.candidateCount(), context.routePairNogoods.size(), arena);
            }
            if (coverageMemoBytes == 0L) {
                coverageMemo = null;
                coverageFailureCandidates = null;
            } else {
                // Work for the coverage memo is charged before it is allocated: maximum × cells,
                // plus maximum × memo words, plus 5 × maximum.
                budget.recordCspWork(Math.addExact(Math.addExact(Math.multiplyExact((long) maximumTargetCount,
                        coverageCells.size()),
                        Math.multiplyExact((long) maximumTargetCount,
                        FineCoveragePrefixMemo.wordCount(coverageCells.size()))),
                        Math.multiplyExact(5L, maximumTargetCount)), "csp_coverage_memo_allocation");
                coverageMemo = new FineCoveragePrefixMemo(maximumTargetCount, coverageCells.size());
                coverageFailureCandidates = new int[maximumTargetCount];
                Arrays.fill(coverageFailureCandidates, -1);
            }
            // Trader candidate orders are built after the arena exists, and their work is charged
            // to the same budget.
            for (int traderIndex = 0; traderIndex < traderCandidateOrders.length; traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                traderCandidateOrders[traderIndex] = DynamicRegionalPlanner.fineTraderCandidateOrder(grid, authority,
                        ordinal, catalog.coarseAnchor(ordinal), budget::recordCspWork);
            }
            // This adapter forwards shell requests to the outer search. shellSize ignores the
            // prefix and the charger.
            FineCspShellSource shellSource = new FineCspShellSource() {
                @Override
                public FineCspShellCursor stageNextShell(int depth, int shell, int[] selectedCandidates,
                        int selectedDepth, int shellLimit, FineCspShellStage stage, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.stageNextSupportedShell(depth, shell, selectedCandidates,
                            selectedDepth, shellLimit, stage, charger);
                }

                @Override
                public FineCspShellCursor stageNextShellAfterPreparedForward(int depth, int shell,
                        int[] selectedCandidates, int selectedDepth, int shellLimit, FineCspShellStage stage,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.stageNextSupportedShellAfterPreparedForward(depth, shell,
                            selectedCandidates, selectedDepth, shellLimit, stage, charger);
                }

                @Override
                public FineCspShellCursor nextShell(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int shellLimit, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.nextSupportedShell(depth, shell, selectedCandidates,
                            selectedDepth, shellLimit, charger);
                }

                @Override
                public int shellSize(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int shellLimit, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.productionShellSize(depth, shell, shellLimit);
                }

                @Override
                public int loadShell(int depth, int shell, int[] selectedCandidates, int selectedDepth,
                        int[] candidates, int[] ranks, long[] keys, int offset, int capacity,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.loadShell(depth, shell, selectedCandidates, selectedDepth,
                            candidates, ranks, keys, offset, capacity, charger);
                }
            };
            // The value check reads the reachability key that staging stored for this depth. That
            // key is reset to 0 whenever a new shell is staged.
            solver = new FineCspSolver(arena, shellSource, new FineCspConstraint() {
                @Override
                public FineCspValueCheck checkValue(int depth, int candidate, int[] selectedCandidates,
                        int selectedDepth, FineCspWorkCharger charger) {
                    FineCspValueCheck check = FineCspProductionSearch.this.pureValueCheck(depth, candidate,
                            selectedCandidates, selectedDepth, true,
                            FineCspProductionSearch.this.stagedReachabilityKeys[depth], charger);
                    if (!check.accepted()) {
                        return check;
                    }
                    // An accepted candidate replaces any exact placement cached for this depth, so
                    // the cache entry is cleared.
                    FineCspProductionSearch.this.exactPlacementCandidates[depth] = -1;
                    FineCspProductionSearch.this.exactPlacements[depth] = null;
                    return FineCspValueCheck.acceptedValue();
                }

                @Override
                public FineCspForwardCheck forwardCheck(int depth, int[] selectedCandidates, int selectedDepth,
                        FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.forwardCheckDomains(selectedCandidates, selectedDepth, charger);
                }

                @Override
                public FineCspTerminalCheck terminalAtDepth(int[] selectedCandidates, int depth,
                        FineCspWorkCharger charger) {
                    // A retained depth of -1 means the terminal check has no retained prefix.
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, depth, -1, charger);
                }

                @Override
                public FineCspTerminalCheck terminalAtRetainedPrefix(int[] selectedCandidates, int depth,
                        int retainedDepth, FineCspWorkCharger charger) {
                    return FineCspProductionSearch.this.terminalCheck(selectedCandidates, depth, retainedDepth, charger);
                }
            });
        }

        /**
         * This sink is reusable and stateful. Only one group may be active at a time, and every
         * begin must be paired with finish or abort.
         */
        private final class FineStagedGroupSink implements FinePrimaryGroupCandidateSink {
            private boolean active;
            private int depth;
            private int shell;
            private int physicalSize;
            private int[] selectedCandidates;
            private int selectedDepth;
            private boolean geometryDomainPrepared;
            private FineCspShellStage stage;
            private FineCspWorkCharger work;
            private long geometryConflictUnion;
            private boolean geometryGroupChecked;
            private boolean geometryGroupClear;

            private void begin(int depth, int shell, int physicalSize, int[] selectedCandidates, int selectedDepth,
                    boolean geometryDomainPrepared, FineCspShellStage stage, FineCspWorkCharger work) {
                // Starting a second group before the first ends would mix staging targets, so a
                // nested begin throws.
                if (active) {
                    throw new IllegalStateException("C3 fine staged group visitor overlapped");
                }
                active = true;
                this.depth = depth;
                this.shell = shell;
                this.physicalSize = physicalSize;
                this.selectedCandidates = selectedCandidates;
                this.selectedDepth = selectedDepth;
                this.geometryDomainPrepared = geometryDomainPrepared;
                this.stage = stage;
                this.work = work;
                geometryConflictUnion = 0L;
                geometryGroupChecked = false;
                geometryGroupClear = false;
            }

            @Override
            public void accept(int candidate) {
                if (!active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long conflictMask;
                // Without prepared domains, each candidate is checked directly against the
                // selected prefix.
                if (!geometryDomainPrepared) {
                    conflictMask = fineGeometryConflictMask(depth, candidate, selectedCandidates, selectedDepth, work);
                } else if (geometryGroupClear) {
                    conflictMask = 0L;
                } else if (!geometryGroupChecked) {
                    // The first member checks the whole group; -1 marks a group without any conflict.
                    conflictMask = geometryDomains.conflictCauseOrClearGroup(depth, candidate, work);
                    geometryGroupChecked = true;
                    if (conflictMask == -1L) {
                        geometryGroupClear = true;
                        conflictMask = 0L;
                    }
                } else {
                    // Once the group is known to conflict, each remaining member is looked up on
                    // its own.
                    conflictMask = geometryDomainConflict(depth, candidate, work);
                }
                // A conflicting candidate is never staged. Its mask is recorded on the arena for
                // this depth and merged into the union that finish returns.
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    geometryConflictUnion |= conflictMask;
                    return;
                }
                stage.append(shell, physicalSize, candidate);
            }

            /**
             * This returns the union of conflict masks seen in the group and leaves the sink
             * inactive.
             */
            private long finish() {
                if (!active) {
                    throw new IllegalStateException("C3 fine staged group visitor is not active");
                }
                long union = geometryConflictUnion;
                clear();
                return union;
            }

            /**
             * Abort may be called whether or not a group is active, so error paths can always call
             * it.
             */
            private void abort() {
                if (active) {
                    clear();
                }
            }

            /**
             * Clearing drops the references to caller arrays, the stage and the charger. Depth,
             * shell and size are left as they are and are overwritten by the next begin.
             */
            private void clear() {
                active = false;
                selectedCandidates = null;
                stage = null;
                work = null;
                geometryConflictUnion = 0L;
                geometryGroupChecked = false;
                geometryGroupClear = false;
            }
        }

        private FineCspShellCursor stageNextSupportedShell(int depth, int shell, int[] selectedCandidates,
                int selectedDepth, int shellLimit, FineCspShellStage stage, FineCspWorkCharger charger) {
            // The reachability key is reset before every staged shell, so checkValue never sees a
            // key from an earlier shell.
            stagedReachabilityKeys[depth] = 0L;
            return stageNextSupportedShellAfterGeometryPreparation(depth, shell, selectedCandidates, selectedDepth,
                    shellLimit, stage, charger,
                    geometryDomains != null
                    && geometryDomains.preparePrefix(selectedCandidates, selectedDepth,
                            arena.selectedPrefixRevision(selectedCandidates, selectedDepth), charger));
        }

        private FineCspShellCursor stageNextSupportedShellAfterPreparedForward(int depth, int shell,
                int[] selectedCandidates, int selectedDepth, int shellLimit, FineCspShellStage stage,
                FineCspWorkCharger charger) {
            stagedReachabilityKeys[depth] = 0L;
            // This path assumes a successful forward check already prepared the prefix. It
            // therefore passes true without preparing again, and needs geometry domains to exist.
            if (geometryDomains == null) {
                throw new IllegalStateException("C3 fine prepared-prefix handoff lost its geometry authority");
            }
            geometryDomains.requirePreparedPrefixFromSuccessfulForward(selectedDepth);
            return stageNextSupportedShellAfterGeometryPreparation(depth, shell, selectedCandidates, selectedDepth,
                    shellLimit, stage, charger, true);
        }

        /**
         * Finds the first supported shell at or after start and stages its rows into output,
         * already ranked. For trader depths a shell is one position of the fixed candidate order
         * and stages at most one row. For other depths a shell is a physical distance group of the
         * primary directory.
         */
        private FineCspShellCursor stageNextSupportedShellAfterGeometryPreparation(int depth, int start,
                int[] selected, int count, int secondaryGroupLimit, FineCspShellStage output,
                FineCspWorkCharger work, boolean traderShell) {
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int skipped = 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidates = traderCandidateOrders[fixedOrdinal];
                for (int position = start; position < candidates.length; position++) {
                    int candidate = candidates[position];
                    if (reachabilityFiltered
                            && !placements.fineReachabilityComponentOrUnknown(catalog.template(
                            ordinalByDepth[depth]), candidate, reachabilityGeneration,
                            componentLabel)) {
                        // A candidate outside the prefix's reachability component is charged to
                        // depth zero and skipped.
                        arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    // Trader shells take their conflict from the static geometry domains.
                    // Non-trader shells check pairwise against the selected prefix.
                    long conflictMask = traderShell
                            ? geometryDomains.conflictCauseForTraderStage(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        output.append(position, 1, candidate);
                        // A single staged row needs no ranking key, so it gets rank 0 and tie 0.
                        output.rank(0, 0, 0L);
                        if (reachabilityFiltered) {
                            // The reachability key is recorded only when rows were staged through
                            // the filter, so it matches the staged rows.
                            stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration, componentLabel);
                        }
                        return new FineCspShellCursor(position, skipped, 1);
                    }
                    arena.addConflict(depth, conflictMask);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }

            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            // A missing directory is thrown as a performance blocker instead of being treated as
            // an empty shell. Otherwise the depth would look unsatisfiable.
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalGroup = start;
            while (true) {
                long preparedGroup = directory.prepareGroupForProductionVisitAndReplay(physicalGroup,
                        secondaryGroupLimit, budget, geometryEmptyGroups, depth, arena, selected,
                        count, work);
                // The low 32 bits hold the row count. -2L truncates to -2, which means skip this
                // group. Any other negative low word ends the shell. For example, -1L gives -1 and
                // returns an exhausted cursor.
                int rowCount = (int) preparedGroup;
                if (rowCount < 0) {
                    // -2 skips this group; any other negative result ends the shell
                    if (preparedGroup == -2L) {
                        skipped = Math.incrementExact(skipped);
                        physicalGroup = Math.incrementExact(physicalGroup);
                        continue;
                    }
                    return new FineCspShellCursor(-1, skipped);
                }
                int visited;
                long scannedTruthMask;
                // A non-negative row count with a negative whole value means the upper word is
                // negative. That selects the already-prepared visit paths instead of a fresh
                // visit.
                if (preparedGroup < 0L) {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        visited = reachabilityFiltered
                                ? directory.visitPreparedComponentProductionGroup(physicalGroup,
                                rowCount, budget, placements.fineReachabilityLabels,
                                reachabilityGeneration, componentLabel, stagedGroupSink)
                                : directory.visitPreparedPublishedRawProductionGroup(physicalGroup,
                                rowCount, budget, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                } else if (reachabilityFiltered) {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        visited = directory.visitPreparedComponentProductionGroup(physicalGroup,
                                rowCount, budget, placements.fineReachabilityLabels,
                                reachabilityGeneration, componentLabel, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                } else {
                    stagedGroupSink.begin(depth, physicalGroup, rowCount, selected, count,
                            traderShell, output, work);
                    try {
                        // A non-negative prepared value carries an extra int in its upper 32 bits,
                        // and it is passed on unchanged to the fresh visit.
                        visited = directory.visitFreshProductionGroup(physicalGroup, rowCount,
                                (int) (preparedGroup >> Integer.SIZE), budget, stagedGroupSink);
                        scannedTruthMask = stagedGroupSink.finish();
                    } catch (RuntimeException failure) {
                        stagedGroupSink.abort();
                        throw failure;
                    }
                }
                // The visit may report at most rowCount rows. Anything outside 0..rowCount is an
                // internal error.
                if (visited < 0 || visited > rowCount) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                // Rows dropped by the reachability filter are charged to bit 0 (1L), the bit of
                // depth zero. The component label comes from the depth-zero candidate.
                if (reachabilityFiltered && visited < rowCount) {
                    arena.addConflict(depth, 1L);
                }
                if (output.size() != 0) {
                    int staged = output.size();
                    if (staged == 1) {
                        output.rank(0, 0, 0L);
                        if (reachabilityFiltered) {
                            stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                    reachabilityGeneration, componentLabel);
                        }
                        return new FineCspShellCursor(physicalGroup, skipped, staged);
                    }
                    // Several staged rows are ranked by the ceiling of their distance to the
                    // nearest placed envelope, with the tie key breaking equal ranks.
                    FineBranchDistanceMemo rankingMemo = prepareRankingPrefix(selected, count);
                    for (int index = 0; index < staged; index++) {
                        int candidate = output.candidate(index);
                        int x = authority.x(candidate);
                        int z = authority.z(candidate);
                        long squaredDistance;
                        // Without a memo, every candidate scans all count prefix envelopes, and
                        // that cost is recorded per candidate.
                        if (rankingMemo == null) {
                            budget.recordGroupRankingKeyEvaluations(count);
                            squaredDistance = c3SquaredDistanceToNearestEnvelope(x, z,
                                    rankingPrefixEnvelopes, count);
                        } else {
                            squaredDistance = rankingMemo.nearestSquaredForGroupKey(candidate, x, z, budget);
                        }
                        output.rank(index, ceilDistance(squaredDistance), tie(input, x, z, ordinal));
                    }
                    if (reachabilityFiltered) {
                        stagedReachabilityKeys[depth] = reachabilityComponentKey(
                                reachabilityGeneration, componentLabel);
                    }
                    return new FineCspShellCursor(physicalGroup, skipped, staged);
                }
                // Only unfiltered scans are published, because a filtered group may be empty
                // because of reachability and not because of geometry alone.
                if (!reachabilityFiltered && geometryEmptyGroups != null) {
                    geometryEmptyGroups.publishProductionGroup(depth, physicalGroup, scannedTruthMask,
                            arena, selected, work);
                }
                // Skips go through incrementExact, so overflow throws instead of wrapping to a
                // negative group.
                skipped = Math.incrementExact(skipped);
                physicalGroup = Math.incrementExact(physicalGroup);
            }
        }
        /**
         * Returns the first group at or after group that has at least one supported candidate,
         * without staging anything. A trader depth returns the first supported position instead.
         */
        private FineCspShellCursor nextSupportedShell(int depth, int group, int[] selected, int count,
                int secondaryGroupLimit, FineCspWorkCharger work) {
            // The prefix must be prepared before conflictCause is used. If preparation is
            // unavailable, the pairwise geometry check is used instead.
            boolean geometryDomainsReady = geometryDomains != null
                    && geometryDomains.preparePrefix(selected, count,
                    arena.selectedPrefixRevision(selected, count), work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int skipped = 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidates = traderCandidateOrders[fixedOrdinal];
                for (int position = group; position < candidates.length; position++) {
                    int candidate = candidates[position];
                    if (reachabilityFiltered
                            && !placements.fineReachabilityComponentOrUnknown(catalog.template(
                            ordinalByDepth[depth]), candidate, reachabilityGeneration,
                            componentLabel)) {
                        arena.addConflict(depth, 1L);
                        skipped = Math.incrementExact(skipped);
                        continue;
                    }
                    long conflictMask = geometryDomainsReady
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        return new FineCspShellCursor(position, skipped);
                    }
                    arena.addConflict(depth, conflictMask);
                    skipped = Math.incrementExact(skipped);
                }
                return new FineCspShellCursor(-1, skipped);
            }
            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            while (true) {
                int rowCount = directory.groupSize(group, budget);
                if (rowCount < 0) {
                    return new FineCspShellCursor(-1, skipped);
                }
                // A group larger than the limit breaks the row bound that callers size their
                // buffers by.
                if (rowCount > secondaryGroupLimit) {
                    throw new IllegalStateException(
                            "C3 fine primary shell exceeds its proven row bound");
                }
                // A group already memoized as empty for this prefix is skipped without reading its
                // rows.
                if (geometryEmptyGroups != null && geometryEmptyGroups.replay(depth, group,
                        arena, selected, count, work)) {
                    skipped = Math.incrementExact(skipped);
                    group = Math.incrementExact(group);
                    continue;
                }

                int rowStart = directory.groupStart(group);
                int rowEnd = directory.groupEnd(group);
                boolean supported = false;
                long scannedTruthMask = 0L;
                for (int row = rowStart; row < rowEnd; row++) {
                    budget.recordDirectoryCacheRead();
                    int candidate = directory.candidate(row);
                    if (reachabilityFiltered && !placements.fineReachabilityComponentOrUnknown(template,
                            candidate, reachabilityGeneration, componentLabel)) {
                        arena.addConflict(depth, 1L);
                        continue;
                    }
                    long conflictMask = geometryDomainsReady
                            ? geometryDomainConflict(depth, candidate, work)
                            : fineGeometryConflictMask(depth, candidate, selected, count, work);
                    if (conflictMask == 0L) {
                        supported = true;
                        break;
                    }
                    arena.addConflict(depth, conflictMask);
                    // The union of the rejecting causes is what gets published when the group
                    // turns out empty. Rows dropped by reachability add nothing to it.
                    scannedTruthMask |= conflictMask;
                }
                if (supported) {
                    return new FineCspShellCursor(group, skipped);
                }
                if (!reachabilityFiltered && geometryEmptyGroups != null) {
                    geometryEmptyGroups.publish(depth, group, scannedTruthMask, arena, selected,
                            count, work);
                }
                skipped = Math.incrementExact(skipped);
                group = Math.incrementExact(group);
            }
        }
        /**
         * Returns the row count of a shell, or a negative value past the end. A trader shell
         * always holds exactly one row.
         */
        private int productionShellSize(int depth, int group, int secondaryGroupLimit) {
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                return group < traderCandidateOrders[fixedOrdinal].length ? 1 : -1;
            }
            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalSize = directory.groupSize(group, budget);
            if (physicalSize > secondaryGroupLimit) {
                throw new IllegalStateException(
                        "C3 fine primary shell exceeds its proven row bound");
            }
            return physicalSize;
        }

        private C3BandPlacement search() {
            // This is cleared first so that a result left over from an earlier call can never be
            // returned for this solution.
            pendingResult = null;
            int[] candidates = solver.nextSolution();
            if (candidates == null) {
                finalizeRememberedCoverageFailure();
                return null;
            }
            // nextSolution must have set pendingResult with the same length as the solution. An
            // accepted solution without it is an internal error, not a miss.
            if (pendingResult == null || candidates.length != pendingResult.ordered().size()) {
                throw new IllegalStateException("C3 fine CSP accepted without its exact band result");
            }
            // winningCandidates keeps its own copy, separate from the array the solver returned.
            winningCandidates = Arrays.copyOf(candidates, candidates.length);
            return pendingResult;
        }
        private void finalizeRememberedCoverageFailure() {
            // A null array, or a negative first entry, means no coverage failure was remembered,
            // so there is nothing to finalize.
            if (coverageFailureCandidates == null || coverageFailureCandidates[0] < 0) {
                return;
            }
            int target = activeMaximumTargetCount;
            // Work is charged as cells times target, computed in long with an overflow check. For
            // example, 200 coverage cells with a target of 15 charge 3000.
            placements.fineNonTraderWorkBudget().recordCspWork(Math.multiplyExact((long) coverageCells.size(), target),
                    "csp_coverage_failure_finalize");
            lastExactFailure = coverageFailure(target,
                    c3CoverageByDecision(coverageCells, coverageFailureCandidates, target));
            // lastFailure is replaced only when the coverage failure was the most recent failure
            // recorded. Otherwise a later, different failure message would be hidden.
            if (coverageFailureWasLast) {
                lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            }
        }

        /**
         * Writes the supported candidates of one shell, with their ranks and ties, starting at
         * offset, and returns how many were written. It returns -1 past the end of the shell list,
         * and 0 when the single trader candidate is rejected.
         */
        private int loadShell(int depth, int group, int[] selected, int count, int[] candidates,
                int[] ranks, long[] ties, int offset, int secondaryGroupLimit, FineCspWorkCharger work) {
            boolean geometryDomainsReady = geometryDomains != null
                    && geometryDomains.preparePrefix(selected, count,
                    arena.selectedPrefixRevision(selected, count), work);
            int reachabilityGeneration = placements.routeReachabilityGeneration();
            int componentLabel = selectedReachabilityComponentLabel(selected, count,
                    reachabilityGeneration);
            boolean reachabilityFiltered = componentLabel >= 0;
            int fixedOrdinal = traderIndexByDepth[depth];
            if (fixedOrdinal >= 0) {
                int[] candidateList = traderCandidateOrders[fixedOrdinal];
                // Past the end of the trader order, -1 ends the depth. A rejected position returns
                // 0 so that the next position can still be tried.
                if (group >= candidateList.length) {
                    return -1;
                }
                int candidate = candidateList[group];
                if (reachabilityFiltered
                        && !placements.fineReachabilityComponentOrUnknown(
                        catalog.template(ordinalByDepth[depth]), candidate,
                        reachabilityGeneration, componentLabel)) {
                    arena.addConflict(depth, 1L);
                    return 0;
                }
                long conflictMask = geometryDomainsReady
                        ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selected, count, work);
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    return 0;
                }
                candidates[offset] = candidate;
                ranks[offset] = 0;
                ties[offset] = 0L;
                return 1;
            }

            int ordinal = ordinalByDepth[depth];
            FineNonTraderWorkBudget budget = placements.fineNonTraderWorkBudget();
            FinePrimaryDistanceDirectory directory = placements.finePrimaryDistanceCache()
                    .directory(authority, ordinal, catalog.coarseAnchor(ordinal), budget);
            if (directory == null) {
                throw FineCspArena.performanceBlocker("persistent_directory_preflight",
                        arena.work(), 64000000L, ";ordinal=" + ordinal
                                + ";modeled_bytes=uncacheable");
            }
            int physicalRows = reachabilityFiltered ? directory.groupSize(group, budget) : -1;
            // In filtered mode the caller's limit must equal the exact physical row count found by
            // preflight. Any other size means the shell changed between sizing and loading.
            if (reachabilityFiltered && physicalRows != secondaryGroupLimit) {
                throw new IllegalStateException(
                        "C3 fine filtered shell changed after its exact preflight");
            }
            int loaded = reachabilityFiltered
                    ? directory.loadGroup(group, candidates, offset, secondaryGroupLimit, budget,
                    placements.fineReachabilityLabels, reachabilityGeneration, componentLabel)
                    : directory.loadGroup(group, candidates, offset, secondaryGroupLimit, budget);
            if (loaded < 0) {
                return -1;
            }
            // As in staging, rows lost to the reachability filter are charged to the depth-zero
            // bit.
            if (reachabilityFiltered && loaded < physicalRows) {
                arena.addConflict(depth, 1L);
            }
            int retained = 0;
            for (int rowOffset = 0; rowOffset < loaded; rowOffset++) {
                int candidate = candidates[offset + rowOffset];
                long conflictMask = geometryDomainsReady
                        ? geometryDomainConflict(depth, candidate, work)
                        : fineGeometryConflictMask(depth, candidate, selected, count, work);
                if (conflictMask != 0L) {
                    arena.addConflict(depth, conflictMask);
                    continue;
                }
                // Compaction is done in place. retained never exceeds rowOffset, so a write never
                // overtakes a row that has not been read yet.
                candidates[offset + retained++] = candidate;
            }
            int scanned = retained;
            FineBranchDistanceMemo rankingPrefix = prepareRankingPrefix(selected, count);
            for (int index = 0; index < scanned; index++) {
                int candidate = candidates[offset + index];
                int x = authority.x(candidate);
                int z = authority.z(candidate);
                long squaredDistance;
                if (rankingPrefix == null) {
                    budget.recordGroupRankingKeyEvaluations(count);
                    squaredDistance = c3SquaredDistanceToNearestEnvelope(x, z, rankingPrefixEnvelopes,
                            count);
                } else {
                    squaredDistance = rankingPrefix.nearestSquaredForGroupKey(candidate, x, z, budget);
                }
                ranks[offset + index] = ceilDistance(squaredDistance);
                ties[offset + index] = tie(input, x, z, ordinal);
            }
            return scanned;
        }
        private long geometryDomainConflict(int depth, int candidate, FineCspWorkCharger work) {
            return Objects.requireNonNull(geometryDomains, "fine static-geometry domain is absent")
                    .conflictCause(depth, candidate, work);
        }

        private int selectedReachabilityComponentLabel(int[] selected, int count, int generation) {
            // With generation 0 or an empty prefix there is no filtering, which is signalled by
            // -1. A label of 0 or more turns filtering on for every caller.
            if (generation == 0 || count == 0) {
                return -1;
            }
            // The component is taken from the depth-zero choice, so a non-empty prefix must have
            // depth zero assigned.
            int rootCandidate = selected[0];
            if (rootCandidate < 0) {
                throw new IllegalStateException("C3 fine reachability filter has no depth-zero representative");
            }
            return placements.fineReachabilityLabelCached(catalog.template(ordinalByDepth[0]),
                    rootCandidate, generation);
        }

        private long fineGeometryConflictMask(int depth, int candidate, int[] selected, int count,
                FineCspWorkCharger work) {
            // An empty prefix has nothing to conflict with.
            if (count == 0) {
                return 0L;
            }
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // The limit depends only on the trader role of the candidate's own template, not on
            // the chosen template.
            int secondaryGroupLimit = template.identity().traderRole() == RegionalSettlementPlan.TraderRole.NONE
                    ? 96 : 1000;
            long mask = 0L;
            for (int chosenDepth = 0; chosenDepth < count; chosenDepth++) {
                int chosen = selected[chosenDepth];
                // Unassigned depths inside the prefix are skipped and set no bit.
                if (chosen < 0) {
                    continue;
                }
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate chosenTemplate =
                        catalog.template(ordinalByDepth[chosenDepth]);
                if (!placements.fineGeometryAllowedPure(template, x, z, chosenTemplate,
                        authority.x(chosen), authority.z(chosen), secondaryGroupLimit, work)) {
                    // Bit i marks a conflict with the choice at depth i. For example, conflicts
                    // with depths 0 and 2 give 0b101, which is 5.
                    mask |= 1L << chosenDepth;
                }
            }
            return mask;
        }

        /**
         * Delegates to the full check, passing false and 0L.
         */
        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selected, int count,
                FineCspWorkCharger work) {
            return pureValueCheck(depth, candidate, selected, count, false, 0L, work);
        }

        private FineCspValueCheck pureValueCheck(int depth, int candidate, int[] selection, int decidedCount,
                                                 boolean geometryChecked, long reachabilityKey,
                                                 FineCspWorkCharger charger) {
            int ordinal = ordinalByDepth[depth];
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            requireFineCandidateAuthority(authority, ordinal, candidate, geometryChecked, charger);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            // One unit per route-rejected anchor, plus one, is reserved before the scan.
            charger.reserve(Math.addExact((long) placements.routeRejectedAnchors.size(), 1L),
                    "unary_anchor_scan");
            if (placements.fineRouteRejected(template, x, z)) {
                return FineCspValueCheck.rejected(0L);
            }
            if (template.identity().traderRole() != RegionalSettlementPlan.TraderRole.NONE
                    && !placements.separatedFromEarlierFleetTradersPure(template, x, z, charger)) {
                return FineCspValueCheck.rejected(0L);
            }
            // Bit n of the mask marks a conflict with the decision at depth n.
            long conflictMask = 0L;
            int routeReachabilityGeneration = placements.routeReachabilityGeneration();
            boolean routeCutChecked = false;
            if (routeReachabilityGeneration != 0 && decidedCount > 0) {
                int candidateComponent;
                int anchorComponent = -1;
                boolean cachedHandoff = false;
                // The upper 32 bits of the key hold the route reachability generation. A zero key,
                // or a key from an older generation, forces both components to be labelled afresh.
                if (reachabilityKey != 0L
                        && (int) (reachabilityKey >>> 32) == routeReachabilityGeneration) {
                    candidateComponent = placements.fineReachabilityLabelCached(template, candidate,
                            routeReachabilityGeneration);
                    cachedHandoff = reachabilityComponentHandoffKnown(reachabilityKey,
                            routeReachabilityGeneration, candidateComponent);
                    if (!cachedHandoff) {
                        int anchorCandidate = selection[0];
                        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate anchorTemplate =
                                catalog.template(ordinalByDepth[0]);
                        candidateComponent = placements.fineReachabilityLabel(
                                template, candidate, x, z, charger);
                        anchorComponent = placements.fineReachabilityLabel(
                                anchorTemplate, anchorCandidate,
                                authority.x(anchorCandidate), authority.z(anchorCandidate), charger);
                    }
                } else {
                    int anchorCandidate = selection[0];
                    C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate anchorTemplate =
                            catalog.template(ordinalByDepth[0]);
                    candidateComponent = placements.fineReachabilityLabel(
                            template, candidate, x, z, charger);
                    anchorComponent = placements.fineReachabilityLabel(
                            anchorTemplate, anchorCandidate,
                            authority.x(anchorCandidate), authority.z(anchorCandidate), charger);
                }
                // A negative component label means unknown, so the check only counts if both
                // labels are known or the cached handoff already settles it. When it counts, the
                // per-pair route-cut test below is skipped.
                routeCutChecked = cachedHandoff || candidateComponent >= 0 && anchorComponent >= 0;
                if (routeCutChecked && !cachedHandoff) {
                    long cause = reachabilityComponentConflictMask(
                            candidateComponent, anchorComponent, decidedCount, charger);
                    if (cause != 0L) return FineCspValueCheck.rejected(cause);
                }
            }
            // Trader places use a geometry margin of 1000 blocks against earlier places. Every
            // other place uses 96.
            int geometryMargin = template.identity().traderRole()
                    == RegionalSettlementPlan.TraderRole.NONE
                    ? 96
                    : 1000;
            // A clear endpoint guard proves that no pair nogood applies, so the per-pair nogood
            // test is skipped.
            boolean endpointGuardClear = pairNogoodEndpointGuard != null
                    && pairNogoodEndpointGuard.definitelyClear(depth, candidate, decidedCount, charger);
            for (int earlier = 0; earlier < decidedCount; earlier++) {
                int earlierCandidate = selection[earlier];
                // Undecided earlier depths hold a negative candidate and take no part in the
                // checks.
                if (earlierCandidate < 0) continue;
                int earlierOrdinal = ordinalByDepth[earlier];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate earlierTemplate = catalog.template(earlierOrdinal);
                int earlierX = authority.x(earlierCandidate);
                int earlierZ = authority.z(earlierCandidate);
                boolean allowed = endpointGuardClear
                        || placements.finePairNogoodAllowedPure(template, x, z, earlierTemplate,
                        earlierX, earlierZ, charger);
                if (allowed && !routeCutChecked) {
                    allowed = placements.fineRouteCutAllowedPure(template, x, z,
                            earlierTemplate, earlierX, earlierZ, charger);
                }
                if (allowed && !geometryChecked) {
                    allowed = placements.fineGeometryAllowedPure(template, x, z,
                            earlierTemplate, earlierX, earlierZ, geometryMargin, charger);
                }
                if (!allowed) conflictMask |= 1L << earlier;
            }
            return conflictMask == 0L
                    ? FineCspValueCheck.acceptedValue()
                    : FineCspValueCheck.rejected(conflictMask);
        }

        private FineCspForwardCheck forwardCheckDomains(
                int[] selection, int depth, FineCspWorkCharger charger) {
            // From depth 2 onward, the geometry domains are extended from the previous prefix
            // revision instead of being rebuilt. Shallower prefixes are prepared from scratch.
            boolean preparedGeometry = geometryDomains != null
                    && (depth > 1
                    ? geometryDomains.prepareExtendedPrefix(selection, depth,
                    selectedPrefixRevision(selection, depth - 1),
                    selectedPrefixRevision(selection, depth), charger)
                    : geometryDomains.preparePrefix(selection, depth,
                            selectedPrefixRevision(selection, depth), charger));
            // Before the minimum target count is reached, every depth up to that minimum is
            // checked. After it, only the next depth is checked. For example, with a minimum of 7,
            // depth 3 checks depths 3 to 6 and depth 9 checks only depth 9. Both bounds are capped
            // by the number of ordinals.
            int limit = depth < activeMinimumTargetCount
                    ? Math.min(activeMinimumTargetCount, ordinalByDepth.length)
                    : Math.min(depth + 1, ordinalByDepth.length);
            int routeReachabilityGeneration = placements.routeReachabilityGeneration();
            int selectedLabel = selectedReachabilityComponentLabel(
                    selection, depth, routeReachabilityGeneration);
            for (int future = depth; future < limit; future++) {
                int ordinal = ordinalByDepth[future];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                int traderIndex = traderIndexByDepth[future];
                long probeConflictMask = -1L;
                if (preparedGeometry) {
                    long emptyMask = geometryDomains.emptyCause(future, charger);
                    // A non-negative result means the domain is empty and is the mask of its
                    // causes. A negative result means the domain is non-empty and is passed on as
                    // the probe hint.
                    if (emptyMask >= 0L) {
                        return FineCspForwardCheck.wipedOut(emptyMask);
                    }
                    probeConflictMask = emptyMask;
                    // When no route, trader or reachability constraints apply, a non-empty
                    // prepared geometry domain is enough to prove support, so the candidate scan
                    // is skipped.
                    if (fineForwardDomainOnlyProof(placements.routeRejectedAnchors.isEmpty(),
                            template.identity().traderRole()
                                    != RegionalSettlementPlan.TraderRole.NONE,
                            placements.earlierFleetTraders.isEmpty(),
                            placements.routeReachabilityCuts.size() == 0,
                            placements.routePairNogoods.size(), pairNogoodEndpointGuard,
                            future, depth, charger)) {
                        continue;
                    }
                }
                long conflictMask = 0L;
                boolean supported = false;
                if (traderIndex >= 0) {
                    for (int candidate : traderCandidateOrders[traderIndex]) {
                        charger.reserve(1L, "forward_candidate");
                        if (selectedLabel >= 0
                                && !placements.fineReachabilityComponentOrUnknown(
                                        template, candidate, routeReachabilityGeneration,
                                        selectedLabel)) {
                            // A reachability mismatch is charged to bit 0, the anchor decision at
                            // depth 0.
                            conflictMask |= 1L;
                            continue;
                        }
                        long geometryMask = preparedGeometry
                                ? geometryDomains.conflictCauseAfterEmptyProbe(
                                        future, candidate, probeConflictMask, charger)
                                : fineGeometryConflictMask(
                                        future, candidate, selection, depth, charger);
                        if (geometryMask != 0L) {
                            conflictMask |= geometryMask;
                            continue;
                        }
                        // Geometry was already tested above, so it is passed as checked to avoid
                        // testing the pair geometry twice.
                        FineCspValueCheck valueCheck = pureValueCheck(
                                future, candidate, selection, depth, true,
                                selectedLabel < 0 ? 0L
                                        : reachabilityComponentKey(
                                                routeReachabilityGeneration, selectedLabel),
                                charger);
                        if (valueCheck.accepted()) {
                            supported = true;
                            break;
                        }
                        conflictMask |= valueCheck.conflictMask();
                    }
                } else {
                    int row = 0;
                    while (!supported) {
                        charger.reserve(1L, "forward_row_cursor");
                        int supportedRow = authority.nextSupportedRow(ordinal, row);
                        if (supportedRow < 0) {
                            break;
                        }
                        int common = authority.rowStartCandidate(supportedRow);
                        for (;;) {
                            charger.reserve(1L, "forward_candidate_cursor");
                            common = authority.nextSupportedCandidateInRow(
                                    ordinal, supportedRow, common);
                            if (common < 0) break;
                            if (selectedLabel >= 0
                                    && !placements.fineReachabilityComponentOrUnknown(
                                            template, common, routeReachabilityGeneration,
                                            selectedLabel)) {
                                conflictMask |= 1L;
                                // The cursor returns the candidate it is given if that candidate
                                // is supported, so it must be moved past a rejected one to make
                                // progress.
                                ++common;
                                continue;
                            }
                            charger.reserve(1L, "forward_candidate");
                            long geometryMask = preparedGeometry
                                    ? geometryDomains.conflictCauseAfterEmptyProbe(
                                            future, common, probeConflictMask, charger)
                                    : fineGeometryConflictMask(
                                            future, common, selection, depth, charger);
                            if (geometryMask != 0L) {
                                conflictMask |= geometryMask;
                                ++common;
                                continue;
                            }
                            FineCspValueCheck valueCheck = pureValueCheck(
                                    future, common, selection, depth, true,
                                    selectedLabel < 0 ? 0L
                                            : reachabilityComponentKey(
                                                    routeReachabilityGeneration, selectedLabel),
                                    charger);
                            if (valueCheck.accepted()) {
                                supported = true;
                                break;
                            }
                            conflictMask |= valueCheck.conflictMask();
                            ++common;
                        }
                        row = supportedRow + 1;
                    }
                }
                // On a wipe-out, the union of every candidate's conflict causes becomes the
                // explanation for backtracking.
                if (!supported) return FineCspForwardCheck.wipedOut(conflictMask);
            }
            return preparedGeometry
                    ? FineCspForwardCheck.supportedWithPreparedPrefix()
                    : FineCspForwardCheck.supported();
        }

        private FineCspTerminalCheck terminalCheck(
                int[] selection, int depth, int committedDepth,
                FineCspWorkCharger charger) {
            // This counts the leading ordinals that are already decided at depths before the
            // current one. Coverage is only measured over that contiguous prefix.
            int count = 0;
            while (count < activeMaximumTargetCount) {
                int earlierDepth = depthByOrdinal[count];
                if (earlierDepth < 0 || earlierDepth >= depth
                        || selection[earlierDepth] < 0) {
                    break;
                }
                ++count;
            }
            if (count < activeMinimumTargetCount) return FineCspTerminalCheck.continueSearch();
            C3Coverage coverage;
            if (coverageMemo == null) {
                // Without a memo, the full scan costs one unit per cell per decided place.
                charger.reserve(Math.multiplyExact(
                        (long) coverageCells.size(), count), "coverage_scan");
                coverage = c3Coverage(coverageCells, selection, count);
            } else {
                // The memo assumes that the first count ordinals were decided at exactly the first
                // count depths.
                if (count != depth) {
                    throw new IllegalStateException(
                            "C3 fine coverage decision prefix is not contiguous by ordinal");
                }
                if (depth == activeMaximumTargetCount) {
                    coverage = coverageMemo.completeExactlyWithCandidate(
                            this, selection, depth - 1, selection[depth - 1],
                            committedDepth, charger);
                    if (coverage == null) {
                        // An impossible completion is blamed on every decided depth. For example,
                        // depth 3 gives the mask 0b111.
                        return FineCspTerminalCheck.rejected((1L << depth) - 1L);
                    }
                } else {
                    coverage = coverageMemo.evaluate(this, selection, count, charger);
                }
            }
            // A prefix is accepted only when every coverage cell is within 1500 blocks of some
            // placed envelope. The exact placements must also succeed.
            if (coverage.maximumDistanceBlocks() <= 1500) {
                int firstFailedDepth = ensureExactPlacements(selection, count);
                if (firstFailedDepth >= 0) {
                    // A failed exact placement is blamed only on the depth where it failed.
                    return FineCspTerminalCheck.rejected(1L << firstFailedDepth);
                }
                coverageFailureWasLast = false;
                ArrayList<C3Placement> ordered = placementsForAcceptedPrefix(
                        selection, count);
                pendingResult = new C3BandPlacement(ordered, coverage);
                return FineCspTerminalCheck.accept();
            }
            if (count < activeMaximumTargetCount) {
                // Coverage is still too sparse, but more places may be added, so the search
                // continues. The whole prefix is passed on as the cause.
                return FineCspTerminalCheck.continueSearch((1L << depth) - 1L);
            }
            // With no room left for more places, a sparse coverage becomes a density failure and
            // is recorded as the latest failure.
            lastExactFailure = coverageFailure(count, coverage);
            lastFailure = lastExactFailure.code() + ":" + lastExactFailure.getMessage();
            coverageFailureWasLast = true;
            return FineCspTerminalCheck.rejected((1L << depth) - 1L);
        }

        private PlanningException coverageFailure(int count, C3Coverage coverage) {
            return new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
                    coverage.maximumDistanceBlocks(), coverage.farthest(), usableArea,
                    DynamicRegionalPlanner.densityFailureDetail(input, activeMaximumTargetCount, count,
                            coverage.farthest(), usableArea, 15));
        }

        private C3Coverage c3Coverage(List<UsableCell> cells, int[] selection, int count) {
            int bestDistance = 0;
            // This requires at least one coverage cell, because getFirst throws on an empty list.
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long distance = Long.MAX_VALUE;
                for (int ordinal = 0; ordinal < count; ordinal++) {
                    // Templates are indexed by ordinal here, while selections are indexed by
                    // depth, so each ordinal is mapped to its depth.
                    int depth = depthByOrdinal[ordinal];
                    requireExactPlacement(selection, depth);
                    int candidate = selection[depth];
                    distance = Math.min(distance,
                            catalog.template(ordinal).envelope().squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(), authority.x(candidate)),
                                    Math.subtractExact(cell.point().z(), authority.z(candidate))));
                }
                // This takes the per-cell minimum squared distance over the placed envelopes,
                // rounded up to whole blocks. The largest such value over all cells is kept.
                int ceilDistance = DynamicRegionalPlanner.ceilDistance(distance);
                // On equal distances, the point that comes first in POINT_ORDER wins, so the
                // farthest cell does not depend on iteration order.
                if (ceilDistance > bestDistance
                        || ceilDistance == bestDistance
                        && DynamicRegionalPlanner.POINT_ORDER.compare(cell.point(), farthest) < 0) {
                    bestDistance = ceilDistance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(bestDistance, farthest);
        }

        private int ensureExactPlacements(int[] selection, int count) {
            for (int ordinal = 0; ordinal < count; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                int candidate = selection[depth];
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                C3Placement placement = placements.placeForCombinationSearch(template, authority, candidate)
                        .orElse(null);
                if (placement == null) {
                    // The slot is cleared so that a stale placement from another branch cannot be
                    // retained. Placements for earlier ordinals in this prefix are kept.
                    exactPlacementCandidates[depth] = -1;
                    exactPlacements[depth] = null;
                    // The latest failure is a placement failure, not a coverage failure. The
                    // reason is taken from the placement context.
                    coverageFailureWasLast = false;
                    lastFailure = placements.lastFailure();
                    return depth;
                }
                exactPlacementCandidates[depth] = candidate;
                exactPlacements[depth] = placement;
            }
            return -1;
        }

        private C3Coverage c3CoverageByDecision(
                List<UsableCell> cells, int[] selection, int count) {
            int bestDistance = 0;
            RegionalSettlementPlan.Point farthest = cells.getFirst().point();
            for (UsableCell cell : cells) {
                long distance = Long.MAX_VALUE;
                // This variant walks depths in order and looks templates up by ordinal. Every
                // depth below count must already be decided.
                for (int depth = 0; depth < count; depth++) {
                    int candidate = selection[depth];
                    if (candidate < 0) {
                        throw new IllegalStateException(
                                "C3 fine coverage failure lost a selected decision");
                    }
                    distance = Math.min(distance,
                            catalog.template(ordinalByDepth[depth]).envelope().squaredDistanceTo(
                                    Math.subtractExact(cell.point().x(),
                                            authority.x(candidate)),
                                    Math.subtractExact(cell.point().z(),
                                            authority.z(candidate))));
                }
                int ceilDistance = DynamicRegionalPlanner.ceilDistance(distance);
                if (ceilDistance > bestDistance
                        || ceilDistance == bestDistance
                        && DynamicRegionalPlanner.POINT_ORDER.compare(cell.point(), farthest) < 0) {
                    bestDistance = ceilDistance;
                    farthest = cell.point();
                }
            }
            return new C3Coverage(bestDistance, farthest);
        }

        private ArrayList<C3Placement> placementsForAcceptedPrefix(
                int[] selection, int count) {
            // The result is in ordinal order, not decision order.
            ArrayList<C3Placement> ordered = new ArrayList<>(count);
            for (int ordinal = 0; ordinal < count; ordinal++) {
                int depth = depthByOrdinal[ordinal];
                // The retained placement must belong to the candidate currently selected at this
                // depth. This rejects a placement left over from an abandoned branch.
                requireRetainedExactPlacement(selection, depth);
                ordered.add(exactPlacements[depth]);
            }
            return ordered;
        }

        @Override
        public void requireExactPlacement(int[] selection, int depth) {
            if (selection == null || depth < 0 || depth >= activeMaximumTargetCount
                    || selection[depth] < 0) {
                throw new IllegalStateException(
                        "C3 fine CSP coverage lost its selected value");
            }
            int candidate = selection[depth];
            if (!authority.supports(ordinalByDepth[depth], candidate)) {
                throw new IllegalStateException(
                        "C3 fine CSP coverage selected value escaped ordinal support");
            }
            authority.x(candidate);
        }

        private void requireRetainedExactPlacement(int[] selection, int depth) {
            if (depth < 0 || exactPlacementCandidates[depth] != selection[depth]
                    || exactPlacements[depth] == null) {
                throw new IllegalStateException(
                        "C3 fine CSP selected value has no retained exact placement");
            }
        }

        @Override
        public long selectedPrefixRevision(int[] selection, int depth) {
            return arena.selectedPrefixRevision(selection, depth);
        }

        private FineBranchDistanceMemo prepareRankingPrefix(int[] selection, int depth) {
            int start = 0;
            // This finds how far the cached ranking prefix agrees with the current selection, so
            // only the entries that diverge are rebuilt.
            int common = Math.min(rankingPrefixDepth, depth);
            while (start < common && rankingPrefixCandidates[start] == selection[start]) ++start;
            // If the selection is identical at the same depth, the cached envelopes are reused
            // unchanged.
            if (start == depth && rankingPrefixDepth == depth) {
                return placements.prepareFineBranchDistanceMemoStable(
                        rankingPrefixEnvelopes, depth, depth);
            }
            // The charge covers both rebuilt and cleared entries. For example, an old depth of 5,
            // a new depth of 4 and a divergence at 2 charge 3 units. Entries 2 and 3 are rebuilt
            // and entry 4 is cleared.
            placements.fineNonTraderWorkBudget().recordCspWork(
                    (long) Math.max(rankingPrefixDepth, depth) - start, "csp_prefix_rebuild");
            for (int decision = start; decision < depth; decision++) {
                int ordinal = ordinalByDepth[decision];
                int candidate = selection[decision];
                if (candidate < 0) {
                    throw new IllegalStateException(
                            "C3 fine CSP rank prefix has an unselected decision");
                }
                rankingPrefixCandidates[decision] = candidate;
                rankingPrefixEnvelopes[decision] =
                        catalog.template(ordinal).envelope().at(
                                authority.x(candidate), authority.z(candidate));
            }
            for (int decision = depth; decision < rankingPrefixDepth; decision++) {
                rankingPrefixCandidates[decision] = -1;
                rankingPrefixEnvelopes[decision] = null;
            }
            rankingPrefixDepth = depth;
            rankingPrefixBuilds = Math.addExact(rankingPrefixBuilds, 1L);
            // The first changed index is passed so the memo can keep what it derived from the
            // unchanged entries.
            return placements.prepareFineBranchDistanceMemoStable(
                    rankingPrefixEnvelopes, depth, start);
        }

        /**
         * This only works while an accepted solution is pending. Every resume and reset clears
         * winningCandidates and pendingResult, so evidence can never describe a vector that was
         * already given up.
         */
        private TraderCombinationSelectionEvidence selectionEvidence(int targetCount) {
            if (winningCandidates == null || pendingResult == null) {
                throw new IllegalStateException("fine CSP has no selection evidence");
            }
            ArrayList<String> templateIds = new ArrayList<>(traderOrdinals.size());
            ArrayList<Integer> sizes = new ArrayList<>(traderOrdinals.size());
            long combinationIndex = 0L;
            long combinationSpace = 0L;
            for (int traderIndex = 0; traderIndex < traderOrdinals.size(); traderIndex++) {
                int ordinal = traderOrdinals.get(traderIndex);
                int candidate = winningCandidates[depthByOrdinal[ordinal]];
                int[] order = traderCandidateOrders[traderIndex];
                int position = indexOf(order, candidate);
                if (position < 0) {
                    throw new IllegalStateException("C3 fine CSP trader escaped its canonical order");
                }
                // This is a mixed-radix index over each trader's canonical order. With order
                // lengths 3 and 4 and positions 2 and 1, the index is 2 * 4 + 1 = 9. The exact
                // arithmetic throws ArithmeticException instead of wrapping.
                combinationIndex = Math.addExact(Math.multiplyExact(combinationIndex, order.length),
                        position);
                // This is the sum of the order lengths (3 + 4 = 7), not their product.
                combinationSpace = Math.addExact(combinationSpace, order.length);
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
                templateIds.add(exactTraderCandidateId(input, template,
                        new RegionalSettlementPlan.Point(authority.x(candidate), authority.z(candidate))));
                sizes.add(order.length);
            }
            // The reported rank is one-based, so index 9 becomes rank 10.
            long combinationRank = Math.addExact(combinationIndex, 1L);
            // Only cache hits made since this search started are counted.
            long cacheHits = placements.cacheHits() - cacheHitsBeforeSearch;
            TraderCombinationSearchDiagnostics diagnostics = new TraderCombinationSearchDiagnostics(List.of(),
                    traderOrdinals.size(), sizes, combinationSpace, 0L, 0L, possibleTraderCombinations,
                    possibleTraderCombinations, 0L, combinationRank, cacheHits, false, true, false,
                    System.nanoTime() - startedNanos, -1L, "none");
            return new TraderCombinationSelectionEvidence(input.worldSeed(), input.zone(), targetCount,
                    traderOrdinals.size(), templateIds,
                    C3TraderCombinationSearch.selectionFingerprint(templateIds), diagnostics);
        }

        /**
         * This is a linear scan that returns the first match, or -1 when the candidate is not in
         * the order.
         */
        private static int indexOf(int[] order, int candidate) {
            for (int index = 0; index < order.length; index++) {
                if (order[index] == candidate) {
                    return index;
                }
            }
            return -1;
        }

        private PlanningException exhaustedFailure() {
            String message = "C3_FINE_CSP_EXHAUSTED:seed=" + input.worldSeed() + ";zone="
                    + input.zone().serializedName() + ";detail=" + lastFailure + ";rank_heap_work="
                    + placements.fineNonTraderWorkBudget().work() + ";csp_work=" + arena.work()
                    + ";shell_loads=" + arena.shellLoads() + ";candidate_pops=" + arena.candidatePops()
                    + ";backjumps=" + solver.backjumps() + ";prefix_builds=" + rankingPrefixBuilds
                    + ";arena_retained_bytes=" + arena.modeledBytes() + ";arena_peak_bytes="
                    + arena.maximumModeledPeakBytes() + ";arena_byte_cap="
                    + arena.maximumModeledBytes();
            // If no exact placement failure was recorded, the result falls back to envelope
            // certification with -1 as the unserved distance. Otherwise it keeps that failure's
            // code and measurements and appends its message.
            if (lastExactFailure == null) {
                return new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1, message);
            }
            return new PlanningException(lastExactFailure.code(),
                    lastExactFailure.maximumUnservedDistanceBlocks(),
                    lastExactFailure.farthestUnservedPoint().orElse(null),
                    lastExactFailure.usableAreaBlocks(),
                    message + ";last_exact_failure=" + lastExactFailure.getMessage());
        }

        private void resumeUnaryOrdinal(int ordinal) {
            int decisionDepth = decisionDepth(ordinal);
            // The pending solution can only be resumed if it reaches the ordinal's depth. The
            // resume has an empty conflict mask because a unary restriction depends on no earlier
            // choice. In every other case the whole search is reset.
            if (solver.hasPendingSolution() && decisionDepth < solver.solutionLength()) {
                solver.resumeAfterMonotoneConstraint(decisionDepth, FineCspForwardCheck.wipedOut(0L));
                pendingResult = null;
                winningCandidates = null;
                return;
            }
            hardReset();
        }

        private void recordRoutePairNogood(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            // When the guard is absent or disabled, nothing is recorded and the points are not
            // even null-checked.
            if (pairNogoodEndpointGuard == null || !pairNogoodEndpointGuard.enabled()) {
                return;
            }
            Objects.requireNonNull(firstPoint, "first fine route-nogood point");
            Objects.requireNonNull(secondPoint, "second fine route-nogood point");
            // Any mismatch poisons the guard instead of recording a pair. This covers a missing or
            // resized pending solution, out-of-range ordinals or depths, an arena selection that
            // differs from the winning vector, an unsupported candidate, or a point that differs
            // from the candidate's coordinates.
            if (winningCandidates == null || pendingResult == null || !solver.hasPendingSolution()
                    || solver.solutionLength() != winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            if (firstOrdinal < 0 || firstOrdinal >= depthByOrdinal.length || secondOrdinal < 0
                    || secondOrdinal >= depthByOrdinal.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstDepth = decisionDepth(firstOrdinal);
            int secondDepth = decisionDepth(secondOrdinal);
            if (firstDepth >= winningCandidates.length || secondDepth >= winningCandidates.length) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            int firstCandidate = winningCandidates[firstDepth];
            int secondCandidate = winningCandidates[secondDepth];
            if (firstCandidate < 0 || secondCandidate < 0
                    || firstCandidate >= authority.candidateCount()
                    || secondCandidate >= authority.candidateCount()
                    || arena.selectedCandidates[firstDepth] != firstCandidate
                    || arena.selectedCandidates[secondDepth] != secondCandidate
                    || !authority.supports(firstOrdinal, firstCandidate)
                    || !authority.supports(secondOrdinal, secondCandidate)
                    || authority.x(firstCandidate) != firstPoint.x()
                    || authority.z(firstCandidate) != firstPoint.z()
                    || authority.x(secondCandidate) != secondPoint.x()
                    || authority.z(secondCandidate) != secondPoint.z()) {
                pairNogoodEndpointGuard.poison();
                return;
            }
            pairNogoodEndpointGuard.recordPair(firstDepth, firstCandidate, secondDepth,
                    secondCandidate, arena);
        }

        private void resumeAfterRouteLearning(int firstOrdinal, int secondOrdinal, boolean routeCheck) {
            // Without a pending solution there is nothing to resume from, so the search restarts
            // from scratch.
            if (!solver.hasPendingSolution()) {
                hardReset();
                return;
            }
            int invalidDepth = -1;
            long conflictMask = 0L;
            // A route check scans every selected pair for the earliest invalid one. Otherwise the
            // named pair is the conflict: the deeper depth is invalidated and the shallower depth
            // is its cause. Depths 2 and 5 give invalidDepth 5 and mask 1 << 2 = 4.
            if (routeCheck) {
                int solutionLength = solver.solutionLength();
                int[] selectedCandidates = arena.selectedCandidates;
                FineCspWorkCharger charger = placements.fineNonTraderWorkBudget()::recordCspWork;
                FineCspResumeCause cause = earliestInvalidSelectedPair(solutionLength,
                        (leftDepth, rightDepth) -> {
                            int leftCandidate = selectedCandidates[leftDepth];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
                                    catalog.template(ordinalByDepth[leftDepth]);
                            int rightCandidate = selectedCandidates[rightDepth];
                            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate rightTemplate =
                                    catalog.template(ordinalByDepth[rightDepth]);
                            return placements.routePairAllowedPure(template, authority.x(leftCandidate),
                                    authority.z(leftCandidate), rightTemplate,
                                    authority.x(rightCandidate), authority.z(rightCandidate), charger);
                        }, charger);
                if (cause != null) {
                    invalidDepth = cause.affectedDepth();
                    conflictMask = cause.conflictMask();
                }
            } else {
                int firstDepth = decisionDepth(firstOrdinal);
                int secondDepth = decisionDepth(secondOrdinal);
                invalidDepth = Math.max(firstDepth, secondDepth);
                conflictMask = 1L << Math.min(firstDepth, secondDepth);
            }
            // Callers must only ask for route learning when the selected vector is known to be
            // invalid. A route scan that finds no invalid pair is treated as a broken state.
            if (invalidDepth < 0) {
                throw new IllegalStateException(
                        "C3 fine route learning did not invalidate its selected vector");
            }
            solver.resumeAfterMonotoneConstraint(invalidDepth, FineCspForwardCheck.wipedOut(conflictMask));
            pendingResult = null;
            winningCandidates = null;
        }

        private int decisionDepth(int ordinal) {
            if (ordinal < 0 || ordinal >= depthByOrdinal.length) {
                throw new IllegalArgumentException("C3 fine CSP ordinal escaped its target prefix");
            }
            return depthByOrdinal[ordinal];
        }

        /**
         * This clears every piece of per-search state, including the ranking prefix, the exact
         * placements, the branch distance memo and the failure bookkeeping. The coverage memo is
         * only reset when coverage failure tracking was allocated.
         */
        private void hardReset() {
            solver.hardReset();
            if (geometryDomains != null) {
                geometryDomains.reset();
            }
            Arrays.fill(rankingPrefixCandidates, -1);
            Arrays.fill(rankingPrefixEnvelopes, null);
            rankingPrefixDepth = 0;
            Arrays.fill(exactPlacementCandidates, -1);
            Arrays.fill(exactPlacements, null);
            placements.resetFineBranchDistanceMemo();
            pendingResult = null;
            winningCandidates = null;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        /**
         * This pins the band to exactly the accepted count. The pending result is kept, but its
         * size and the solver's solution length must both equal that count. Only the failure
         * bookkeeping is cleared.
         */
        private void freezeAcceptedTarget(int activeMinimumTargetCount) {
            if (activeMinimumTargetCount < minimumTargetCount || activeMinimumTargetCount > maximumTargetCount
                    || pendingResult == null || !solver.hasPendingSolution()
                    || pendingResult.ordered().size() != activeMinimumTargetCount
                    || solver.solutionLength() != activeMinimumTargetCount) {
                throw new IllegalStateException("C3 fine target freeze requires its pending accepted prefix");
            }
            this.activeMinimumTargetCount = activeMinimumTargetCount;
            this.activeMaximumTargetCount = activeMinimumTargetCount;
            lastExactFailure = null;
            lastFailure = "none";
            coverageFailureWasLast = false;
            if (coverageFailureCandidates != null) {
                coverageMemo.resetRevisions();
                Arrays.fill(coverageFailureCandidates, -1);
            }
        }

        private boolean matchesBand(int minimumCount, int maximumCount) {
            return activeMinimumTargetCount == minimumCount
                    && activeMaximumTargetCount == maximumCount;
        }
    }

    /**
     * Points are ordered by x, then by z. This is used to break ties between equally distant
     * cells.
     */
    private static final Comparator<RegionalSettlementPlan.Point> POINT_ORDER =
            Comparator.comparingInt(RegionalSettlementPlan.Point::x)
                    .thenComparingInt(RegionalSettlementPlan.Point::z);

    /** Charges and reports a forward-domain-only proof when the flags allow it and no relevant pair scope remains. */
    static boolean fineForwardDomainOnlyProof(boolean forwardPruning, boolean routePairRelevant,
            boolean pairStatisticsMode, boolean selectedConflict, int continuations,
            FinePairNogoodEndpointGuard guard, int conflictDepth, int pairScopeDepth,
            FineCspWorkCharger charger) {
        // The work is charged only when the proof is accepted, at one unit. When continuations is
        // zero the guard is never consulted and may be null.
        Objects.requireNonNull(charger, "fine forward-domain proof work");
        if (conflictDepth < 0 || pairScopeDepth < 0 || pairScopeDepth > conflictDepth || continuations < 0) {
            throw new IllegalArgumentException("fine forward-domain proof escaped its authority");
        }
        // The proof is refused in these cases: forward pruning is off, a relevant route pair
        // exists outside pair-statistics mode, there is no selected conflict, or continuations
        // remain while the guard still sees a relevant scope.
        if (!forwardPruning || (routePairRelevant && !pairStatisticsMode) || !selectedConflict
                || (continuations != 0
                        && (guard == null || !guard.noRelevantScope(conflictDepth, pairScopeDepth)))) {
            return false;
        }
        charger.reserve(1L, "forward_domain_only_proof");
        return true;
    }

    /** Per-depth memo of empty geometry groups, replayed while the selected prefix that caused them is unchanged. */
    static final class FineGeometryEmptyGroupMemo {
        private static final long MODELED_BASE_BYTES = 512L;
        private final int depthCount;
        private final int groupCapacity;
        private final int wordsPerDepth;
        private final long[] prefixRevisions;
        private final long[] conflictMasks;
        private final long[] publishedGroups;
        private final int[] cachedPublishedWordIndexes;
        private final long[] cachedPublishedWords;

        /**
         * The whole allocation is charged before the arrays exist. With 4 depths and 100 groups
         * there are 400 entries and 2 words per depth, so the charge is 2 * 400 + 8 + 2 * 4 = 816
         * units.
         */
        FineGeometryEmptyGroupMemo(int depthCount, int groupCapacity, FineCspWorkCharger charger) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException("invalid fine geometry empty-group authority");
            }
            Objects.requireNonNull(charger, "fine geometry empty-group work");
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // This gives the number of 64-bit words needed per depth, rounded up. For example, 100
            // groups need (100 + 63) >>> 6 = 2 words.
            int wordsPerDepth = Math.addExact(groupCapacity, 63) >>> 6;
            int wordEntries = Math.multiplyExact(depthCount, wordsPerDepth);
            long units = Math.addExact(Math.addExact(Math.multiplyExact(2L, entries), wordEntries),
                    Math.multiplyExact(2L, depthCount));
            charger.reserve(units, "geometry_empty_group_allocation");
            this.depthCount = depthCount;
            this.groupCapacity = groupCapacity;
            this.wordsPerDepth = wordsPerDepth;
            this.prefixRevisions = new long[entries];
            this.conflictMasks = new long[entries];
            this.publishedGroups = new long[wordEntries];
            this.cachedPublishedWordIndexes = new int[depthCount];
            this.cachedPublishedWords = new long[depthCount];
            // A cached word index of -1 means that no published word is cached yet for that depth.
            Arrays.fill(cachedPublishedWordIndexes, -1);
        }

        boolean replay(int depth, int group, FineCspArena arena, int[] selectedCandidates,
                int currentDepth, FineCspWorkCharger charger) {
            Objects.requireNonNull(arena, "fine geometry empty-group arena");
            Objects.requireNonNull(charger, "fine geometry empty-group replay work");
            int entry = entry(depth, group);
            int wordIndex = group >>> 6;
            long groupWord;
            // Each depth caches the last published word it read. Looking up further groups in the
            // same word therefore costs no index-word charge.
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                groupWord = cachedPublishedWords[depth];
            } else {
                charger.reserve(1L, "geometry_empty_group_index_word");
                int wordEntry = wordEntry(depth, wordIndex);
                groupWord = publishedGroups[wordEntry];
                cachedPublishedWords[depth] = groupWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((groupWord & (1L << (group & 63))) == 0L) {
                return false;
            }
            charger.reserve(1L, "geometry_empty_group_probe");
            long revision = prefixRevisions[entry];
            // A zero revision is never accepted as a proof.
            if (revision == 0L) {
                return false;
            }
            long conflictMask = conflictMasks[entry];
            if (conflictMask <= 0L) {
                throw new IllegalStateException("fine geometry empty-group proof has no conflict cause");
            }
            // The conflict depth is one past the highest set bit: mask 0b101 gives 3. The proof is
            // replayed only if that prefix is already selected and its revision is unchanged.
            int conflictDepth = 64 - Long.numberOfLeadingZeros(conflictMask);
            if (conflictDepth > currentDepth
                    || arena.selectedPrefixRevision(selectedCandidates, conflictDepth) != revision) {
                return false;
            }
            arena.addConflict(depth, conflictMask);
            return true;
        }

        /**
         * Unlike replay, this indexes the arrays directly without range checks, so callers must
         * pass a depth and group inside the memo's capacity. It also reads the single-depth form
         * written by publishProductionGroup.
         */
        boolean replayPublishedProductionGroup(int depth, int group, FineCspArena arena,
                int[] selectedCandidates, int currentDepth, FineCspWorkCharger charger) {
            int wordIndex = group >>> 6;
            long groupWord;
            if (cachedPublishedWordIndexes[depth] == wordIndex) {
                groupWord = cachedPublishedWords[depth];
            } else {
                charger.reserve(1L, "geometry_empty_group_index_word");
                int wordEntry = depth * wordsPerDepth + wordIndex;
                groupWord = publishedGroups[wordEntry];
                cachedPublishedWords[depth] = groupWord;
                cachedPublishedWordIndexes[depth] = wordIndex;
            }
            if ((groupWord & (1L << (group & 63))) == 0L) {
                return false;
            }
            charger.reserve(1L, "geometry_empty_group_probe");
            int entry = depth * groupCapacity + group;
            long revision = prefixRevisions[entry];
            if (revision == 0L) {
                return false;
            }
            long conflictMask = conflictMasks[entry];
            // A negative revision is the single-depth form. Its low 32 bits hold the candidate
            // that must still be selected at the mask's only depth.
            if (revision < 0L) {
                if (selectedCandidates[Long.numberOfTrailingZeros(conflictMask)] != (int) revision) {
                    return false;
                }
            } else if (arena.selectedPrefixRevision(selectedCandidates,
                    64 - Long.numberOfLeadingZeros(conflictMask)) != revision) {
                return false;
            }
            arena.addConflict(depth, conflictMask);
            return true;
        }

        void publishProductionGroup(int depth, int group, long conflictMask,
                FineCspArena arena, int[] selectedCandidates, FineCspWorkCharger charger) {
            int entry = depth * groupCapacity + group;
            long revision;
            // A single-depth conflict stores the selected candidate with the sign bit set instead of a prefix revision.
            if ((conflictMask & (conflictMask - 1L)) == 0L) {
                revision = 0x8000_0000_0000_0000L
                        | Integer.toUnsignedLong(
                                selectedCandidates[Long.numberOfTrailingZeros(conflictMask)]);
            } else {
                revision = arena.selectedPrefixRevision(selectedCandidates,
                        64 - Long.numberOfLeadingZeros(conflictMask));
            }
            int wordIndex = group >>> 6;
            int wordEntry = depth * wordsPerDepth + wordIndex;
            long groupBit = 1L << (group & 63);
            boolean newGroup = (publishedGroups[wordEntry] & groupBit) == 0L;
            // A new group costs one extra unit because its published word is also written.
            charger.reserve(newGroup ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflictMask;
            prefixRevisions[entry] = revision;
            if (newGroup) {
                long newWord = publishedGroups[wordEntry] | groupBit;
                publishedGroups[wordEntry] = newWord;
                // The cached word is kept equal to the stored word, or later replays would miss
                // the new group.
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = newWord;
                }
            }
        }

        void publish(int depth, int group, long conflictMask, FineCspArena arena,
                int[] selectedCandidates, int currentDepth, FineCspWorkCharger charger) {
            // The conflict may only name depths below the published depth. For depth 3 the mask
            // must be within 1..7, so depth 0 can never publish.
            if (conflictMask <= 0L || (conflictMask & ~((1L << depth) - 1L)) != 0L) {
                throw new IllegalArgumentException("fine geometry empty-group conflict escaped earlier depths");
            }
            int prefixDepth = 64 - Long.numberOfLeadingZeros(conflictMask);
            // The prefix that caused the conflict must already be selected; otherwise its revision
            // would describe choices not yet made.
            if (prefixDepth > currentDepth) {
                throw new IllegalArgumentException("fine geometry empty-group prefix escaped selected depth");
            }
            int entry = entry(depth, group);
            long revision = arena.selectedPrefixRevision(selectedCandidates, prefixDepth);
            int wordIndex = group >>> 6;
            int wordEntry = wordEntry(depth, wordIndex);
            long groupBit = 1L << (group & 63);
            boolean newGroup = (publishedGroups[wordEntry] & groupBit) == 0L;
            charger.reserve(newGroup ? 3L : 2L, "geometry_empty_group_publish");
            conflictMasks[entry] = conflictMask;
            prefixRevisions[entry] = revision;
            if (newGroup) {
                long newWord = publishedGroups[wordEntry] | groupBit;
                publishedGroups[wordEntry] = newWord;
                if (cachedPublishedWordIndexes[depth] == wordIndex) {
                    cachedPublishedWords[depth] = newWord;
                }
            }
        }

        private int entry(int depth, int group) {
            if (depth < 0 || depth >= depthCount || group < 0 || group >= groupCapacity) {
                throw new IllegalArgumentException("fine geometry empty-group index escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, groupCapacity), group);
        }

        private int wordEntry(int depth, int wordIndex) {
            if (depth < 0 || depth >= depthCount || wordIndex < 0 || wordIndex >= wordsPerDepth) {
                throw new IllegalArgumentException("fine geometry empty-group word escaped its authority");
            }
            return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), wordIndex);
        }

        /**
         * This uses the same dimension limits as the constructor, so any memo that can be built
         * also has a modeled size.
         */
        static long modeledBytes(int depthCount, int groupCapacity) {
            if (depthCount < 1 || depthCount > 62 || groupCapacity < 1) {
                throw new IllegalArgumentException("invalid fine geometry empty-group modeled authority");
            }
            int entries = Math.multiplyExact(depthCount, groupCapacity);
            // Base bytes, the revision and conflict arrays, the published-group words and the per-depth word cache.
            int wordEntries = Math.multiplyExact(depthCount,
                    Math.addExact(groupCapacity, 63) >>> 6);
            long total = MODELED_BASE_BYTES;
            total = Math.addExact(total, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(entries, 8)));
            total = Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(wordEntries, 8));
            total = Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 4));
            return Math.addExact(total, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, 8));
        }
    }

	static final class FinePairNogoodEndpointGuard {
		record OptionalMemoryPlan(long endpointGuardBytes, long emptyGroupBytes) {
			OptionalMemoryPlan {
				if (endpointGuardBytes < 0L || emptyGroupBytes < 0L) {
					throw new IllegalArgumentException("negative fine pair-nogood optional-memory plan");
				}
			}
		}

		private static final long MODELED_BASE_BYTES = 512L;

		private final int depthCount;
		private final int candidateCount;
		private final int wordsPerDepth;
		private final long[] markedCandidates;
		private final int[] minimumEarlierDepthByLaterDepth;
		private boolean enabled;

		FinePairNogoodEndpointGuard(
			int depthCount,
			int candidateCount,
			int initialState,
			FineCspWorkCharger charger
		) {
			// At most 62 depths. The scope checks also require the selected prefix to stay at or
			// below the probed depth.
			if (depthCount < 1 || depthCount > 62 || candidateCount < 1 || initialState < 0) {
				throw new IllegalArgumentException("invalid fine pair-nogood endpoint-guard authority");
			}
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard work");
			this.depthCount = depthCount;
			this.candidateCount = candidateCount;
			this.wordsPerDepth = wordCount(candidateCount);
			int bitCapacity = Math.multiplyExact(depthCount, wordsPerDepth);
			// Charged before allocating. The units are the word count plus one per depth, not
			// bytes.
			charger.reserve(
				Math.addExact((long) bitCapacity, (long) depthCount),
				"pair_nogood_endpoint_guard_allocation"
			);
			this.markedCandidates = new long[bitCapacity];
			this.minimumEarlierDepthByLaterDepth = new int[depthCount];
			// depthCount is the "no pair recorded" sentinel. Callers keep selectedPrefixLength at
			// or below depth, which is below depthCount, so an untouched depth always passes the
			// scope tests.
			Arrays.fill(minimumEarlierDepthByLaterDepth, depthCount);
			// Any nonzero initial state starts the guard disabled.
			this.enabled = initialState == 0;
		}

		void recordPair(
			int firstDepth,
			int firstCandidate,
			int secondDepth,
			int secondCandidate,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard mark work");
			if (!enabled) {
				return;
			}
			// A malformed or same-depth pair disables the guard for good, because recordPair
			// returns early once enabled is false.
			if (!validEntry(firstDepth, firstCandidate) || !validEntry(secondDepth, secondCandidate)
				|| firstDepth == secondDepth) {
				poison();
				return;
			}
			// Only the later endpoint's candidate is marked. The earlier endpoint is kept only as
			// the smallest earlier depth seen for that later depth.
			int laterDepth = Math.max(firstDepth, secondDepth);
			int laterCandidate = firstDepth > secondDepth ? firstCandidate : secondCandidate;
			int earlierDepth = Math.min(firstDepth, secondDepth);

			int word = word(laterDepth, laterCandidate);
			long bit = 1L << (laterCandidate & 63);
			boolean needsBit = (markedCandidates[word] & bit) == 0L;
			boolean needsEarlierDepth = earlierDepth < minimumEarlierDepthByLaterDepth[laterDepth];
			// A duplicate pair changes nothing, so it returns without charging.
			if (!needsBit && !needsEarlierDepth) {
				return;
			}
			// Disabling around the charge means that if reserve throws, the guard stays disabled
			// instead of holding a half-applied mark, and later calls treat it as poisoned.
			enabled = false;
			charger.reserve(1L, "pair_nogood_endpoint_guard_mark");
			if (needsBit) {
				markedCandidates[word] |= bit;
			}
			if (needsEarlierDepth) {
				minimumEarlierDepthByLaterDepth[laterDepth] = earlierDepth;
			}
			enabled = true;
		}

		boolean definitelyClear(
			int depth,
			int candidate,
			int selectedPrefixLength,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine pair-nogood endpoint-guard probe work");
			requireEntry(depth, candidate);
			if (selectedPrefixLength < 0 || selectedPrefixLength > depth) {
				throw new IllegalArgumentException(
					"fine pair-nogood selected prefix escaped its target depth"
				);
			}
			// False means "not known clear", not a conflict. A disabled guard sends every probe to
			// the full check.
			if (!enabled) {
				return false;
			}
			// No recorded pair at this depth has its earlier endpoint inside the selected prefix,
			// so none can apply yet. For example, a minimum earlier depth of 3 with prefix length
			// 3 means only depths 0 to 2 are selected. This answer costs no charge.
			if (minimumEarlierDepthByLaterDepth[depth] >= selectedPrefixLength) {
				return true;
			}
			charger.reserve(1L, "pair_nogood_endpoint_guard_probe");
			// True only if this candidate was never the later endpoint of any recorded pair at
			// this depth.
			return (markedCandidates[word(depth, candidate)] & (1L << (candidate & 63))) == 0L;
		}

		boolean noRelevantScope(int depth, int selectedPrefixLength) {
			if (depth < 0 || depth >= depthCount || selectedPrefixLength < 0
				|| selectedPrefixLength > depth) {
				throw new IllegalArgumentException(
					"fine pair-nogood scope escaped its selected prefix"
				);
			}
			// The same scope test as definitelyClear, without a probe or a charge.
			return enabled && minimumEarlierDepthByLaterDepth[depth] >= selectedPrefixLength;
		}

		void poison() {
			enabled = false;
		}

		boolean enabled() {
			return enabled;
		}

		int markedCount(int depth) {
			if (depth < 0 || depth >= depthCount) {
				throw new IllegalArgumentException(
					"fine pair-nogood endpoint-guard depth escaped its authority"
				);
			}
			int count = 0;
			int offset = Math.multiplyExact(depth, wordsPerDepth);
			for (int index = 0; index < wordsPerDepth; index++) {
				count = Math.addExact(count, Long.bitCount(markedCandidates[offset + index]));
			}
			return count;
		}

		private int word(int depth, int candidate) {
			return Math.addExact(Math.multiplyExact(depth, wordsPerDepth), candidate >>> 6);
		}

		private void requireEntry(int depth, int candidate) {
			if (!validEntry(depth, candidate)) {
				throw new IllegalArgumentException(
					"fine pair-nogood endpoint escaped its guard authority"
				);
			}
		}

		private boolean validEntry(int depth, int candidate) {
			return depth >= 0 && depth < depthCount && candidate >= 0 && candidate < candidateCount;
		}

		private static int wordCount(int candidateCount) {
			// Ceiling division. For example, 100 candidates take 2 words and 64 take 1.
			return Math.toIntExact(Math.floorDiv(Math.addExact((long) candidateCount, 63L), 64L));
		}

		static long modeledBytes(int depthCount, int candidateCount) {
			if (depthCount < 1 || depthCount > 62 || candidateCount < 1) {
				throw new IllegalArgumentException(
					"invalid fine pair-nogood endpoint-guard modeled authority"
				);
			}
			// The model mirrors the constructor's arrays: one long per word for each depth, plus
			// one int per depth, plus a fixed base.
			long long64 = FinePrimaryDistanceCache.primitiveArrayBytes(
				Math.multiplyExact(depthCount, wordCount(candidateCount)),
				Long.BYTES
			);
			long ints = FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES);
			return Math.addExact(MODELED_BASE_BYTES, Math.addExact(long64, ints));
		}

		static OptionalMemoryPlan optionalMemoryPlan(
			int depthCount,
			int candidateCount,
			long memoryBudget,
			boolean emptyGroupMemoEnabled
		) {
			if (memoryBudget < 0L) {
				throw new IllegalArgumentException(
					"negative fine pair-nogood optional-memory remainder"
				);
			}
			long endpointGuardBytes = modeledBytes(depthCount, candidateCount);
			long emptyGroupBytes = 0L;
			// The endpoint guard gets first claim on the budget. The memo is planned only if it
			// fits in what remains. For example, a budget of 1000 with a guard costing 800 leaves
			// 200 for the memo. Each part is all or nothing, and zero means not planned.
			if (endpointGuardBytes <= memoryBudget) {
				memoryBudget = Math.subtractExact(memoryBudget, endpointGuardBytes);
			} else {
				endpointGuardBytes = 0L;
			}
			if (emptyGroupMemoEnabled) {
				long candidateBytes =
					FineGeometryEmptyGroupMemo.modeledBytes(depthCount, candidateCount);
				if (candidateBytes <= memoryBudget) {
					emptyGroupBytes = candidateBytes;
				}
			}
			return new OptionalMemoryPlan(endpointGuardBytes, emptyGroupBytes);
		}
	}

	static final class FineStaticGeometryDomains {
		private record DirectIndexShape(
			int minimumXUnit,
			int xSpanUnits,
			int rowCount,
			int latticeEntries
		) {
			private DirectIndexShape {
				if (xSpanUnits < 1 || rowCount < 1 || latticeEntries < 1) {
					throw new IllegalArgumentException("invalid fine geometry direct index shape");
				}
			}
		}

		private static final long MODELED_BASE_BYTES = 512L;
		private static final int[] EMPTY_INDEX = new int[0];
		private static final int REMOVAL_OWNER_BITS = 6;
		private static final int REMOVAL_OWNER_MASK =
			(1 << REMOVAL_OWNER_BITS) - 1;
		/** Largest candidate count that can still be packed. */
		private static final int MAXIMUM_PACKED_CANDIDATE = 33554430;
		private static final long GROUP_GEOMETRY_CLEAR = -1L;
		static final long DOMAIN_GEOMETRY_CLEAR = -2L;

		/**
		 * An empty interval has its minimum above its maximum, which is why a negative maximum
		 * signals emptiness.
		 */
		private static final long EMPTY_PRIMARY_MINIMUM = Long.MAX_VALUE;
		private static final long EMPTY_PRIMARY_MAXIMUM = -1L;

		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final FineForbiddenDeltaTable forbiddenDeltas;
		private final int[] ordinalByDepth;
		private final byte[] traderByDepth;
		private final int depthCount;
		private final int candidateCount;
		private final int[] removalTags;
		private final int[] removedByOwner;
		private final int[] removedTotals;
		private final int[] activeCandidates;
		private final int[] stagedRemovedByFuture;
		private final long[] minimumPrimaryByOwnerPrefix;
		private final long[] maximumPrimaryByOwnerPrefix;
		private final long[] stagedMinimumPrimaryByFuture;
		private final long[] stagedMaximumPrimaryByFuture;
		private final long[] packedCoarseAnchorByDepth;
		private final boolean primaryIntervalsEnabled;
		private final int directMinimumXUnit;
		private final int[] directRowByXUnit;
		private final int[] directMinimumZUnits;
		private final int[] directRowOffsets;
		private final int[] directCandidatePlusOne;
		private int activeDepth;
		private int trailSize;
		private boolean enabled = true;
		private long preparedSelectedRevision = -1L;
		private int preparedPrimaryDepth = -1;
		private long preparedPrimaryMinimum = Long.MAX_VALUE;
		private long preparedPrimaryMaximum = -1L;

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			FineCspWorkCharger charger
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, null, charger, false);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, null, charger, withDirectIndex);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			C3LocalPlaceCatalog catalog,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				catalog, null, charger, withDirectIndex);
		}

		FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			RegionalSettlementPlan.Point[] coarseAnchors,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this(authority, forbiddenDeltas, ordinalByDepth, traderOrdinalByDepth,
				null, coarseAnchors, charger, withDirectIndex);
		}

		private FineStaticGeometryDomains(
			C3LocalPlaceCatalog.FineCandidateAuthority authority,
			FineForbiddenDeltaTable forbiddenDeltas,
			int[] ordinalByDepth,
			int[] traderOrdinalByDepth,
			C3LocalPlaceCatalog catalog,
			RegionalSettlementPlan.Point[] coarseAnchors,
			FineCspWorkCharger charger,
			boolean withDirectIndex
		) {
			this.authority = Objects.requireNonNull(
				authority, "fine static-geometry candidate authority"
			);
			this.forbiddenDeltas = Objects.requireNonNull(
				forbiddenDeltas, "fine static-geometry forbidden deltas"
			);
			Objects.requireNonNull(ordinalByDepth, "fine static-geometry schedule");
			Objects.requireNonNull(
				traderOrdinalByDepth, "fine static-geometry trader schedule"
			);
			Objects.requireNonNull(charger, "fine static-geometry work authority");
			if (ordinalByDepth.length < 1 || ordinalByDepth.length > 62) {
				throw new IllegalArgumentException("fine static-geometry depth must be in [1,62]");
			}
			if (traderOrdinalByDepth.length != ordinalByDepth.length) {
				throw new IllegalArgumentException(
					"fine static-geometry schedules differ in length"
				);
			}
			if (coarseAnchors != null
				&& coarseAnchors.length != ordinalByDepth.length) {
				throw new IllegalArgumentException(
					"fine static-geometry coarse anchors differ in length"
				);
			}
			this.depthCount = ordinalByDepth.length;
			this.candidateCount = authority.candidateCount();
			// This is checked before any charge or allocation, so an unpackable authority costs no
			// work.
			if (candidateCount > MAXIMUM_PACKED_CANDIDATE) {
				throw new IllegalArgumentException(
					"fine static-geometry candidate authority cannot be packed"
				);
			}
			DirectIndexShape directShape = withDirectIndex
				? directIndexShape(authority, charger)
				: null;
			int bitmapEntries = Math.multiplyExact(depthCount, candidateCount);
			int squareEntries = Math.multiplyExact(depthCount, depthCount);
			// Units are array entries, not bytes, so a long counts as one. The square term covers
			// removedByOwner and the two owner-prefix primary arrays. The 8 per depth cover the
			// eight depth-length arrays. For example, depth 4 with 100 candidates gives 400 + 48 +
			// 32 = 480.
			long retainedInts = Math.addExact(
				bitmapEntries,
				Math.addExact(
					Math.multiplyExact(3L, squareEntries),
					Math.multiplyExact(8L, depthCount)
				)
			);
			charger.reserve(retainedInts, "geometry_domain_allocation");
			if (directShape != null) {
				// One unit per entry of the four index arrays allocated below. The two
				// reservations that follow are charged on top of these.
				charger.reserve(
					Math.addExact(
						Math.addExact(directShape.xSpanUnits(), directShape.rowCount()),
						Math.addExact(
							Math.addExact(directShape.rowCount(), 1L),
							directShape.latticeEntries()
						)
					),
					"geometry_domain_index_allocation"
				);
				charger.reserve(
					Math.addExact(Math.multiplyExact(3L, directShape.rowCount()), 1L),
					"geometry_domain_index_row_metadata"
				);
				charger.reserve(candidateCount, "geometry_domain_index_candidate_store");
			}
			// Copied so later changes to the caller's array do not alter the schedule.
			this.ordinalByDepth = ordinalByDepth.clone();
			this.traderByDepth = new byte[depthCount];
			for (int depth = 0; depth < depthCount; depth++) {
				// Any non-negative trader ordinal flags the depth, and a negative one means no
				// trader.
				if (traderOrdinalByDepth[depth] >= 0) {
					traderByDepth[depth] = 1;
				}
			}
			this.removalTags = new int[bitmapEntries];
			this.removedByOwner = new int[squareEntries];
			this.removedTotals = new int[depthCount];
			this.activeCandidates = new int[depthCount];
			this.stagedRemovedByFuture = new int[depthCount];
			this.minimumPrimaryByOwnerPrefix = new long[squareEntries];
			this.maximumPrimaryByOwnerPrefix = new long[squareEntries];
			this.stagedMinimumPrimaryByFuture = new long[depthCount];
			this.stagedMaximumPrimaryByFuture = new long[depthCount];
			this.packedCoarseAnchorByDepth = new long[depthCount];
			// The private constructor passes a catalog or coarse anchors, never both. With
			// neither, the anchor loop stops at once and the packed anchors stay zero.
			this.primaryIntervalsEnabled = catalog != null || coarseAnchors != null;
			// -1 marks a depth with no active candidate. The staged bounds start as empty
			// intervals.
			Arrays.fill(activeCandidates, -1);
			Arrays.fill(stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
			Arrays.fill(stagedMaximumPrimaryByFuture, -1L);
			for (int depth = 0; depth < depthCount; depth++) {
				if (!primaryIntervalsEnabled) {
					break;
				}
				RegionalSettlementPlan.Point anchor = catalog != null
					? catalog.coarseAnchor(ordinalByDepth[depth])
					: Objects.requireNonNull(
						coarseAnchors[depth], "fine static-geometry coarse anchor"
					);
				packedCoarseAnchorByDepth[depth] = packPoint(anchor.x(), anchor.z());
			}
			if (directShape == null) {
				this.directMinimumXUnit = 0;
				this.directRowByXUnit = EMPTY_INDEX;
				this.directMinimumZUnits = EMPTY_INDEX;
				this.directRowOffsets = EMPTY_INDEX;
				this.directCandidatePlusOne = EMPTY_INDEX;
			} else {
				this.directMinimumXUnit = directShape.minimumXUnit();
				this.directRowByXUnit = new int[directShape.xSpanUnits()];
				this.directMinimumZUnits = new int[directShape.rowCount()];
				this.directRowOffsets = new int[directShape.rowCount() + 1];
				this.directCandidatePlusOne = new int[directShape.latticeEntries()];
				buildDirectIndex(directShape);
			}
		}

		private void buildDirectIndex(DirectIndexShape shape) {
			int offset = 0;
			for (int row = 0; row < shape.rowCount(); row++) {
				int start = authority.rowStartCandidate(row);
				int end = authority.rowEndCandidate(row);
				int xUnit = Math.floorDiv(authority.x(start), 16);
				int xOffset = Math.toIntExact(Math.subtractExact((long) xUnit, (long) shape.minimumXUnit()));
				// directRowByXUnit stores row + 1, so 0 means no row at that X unit and a second
				// row at the same X is rejected.
				if (directRowByXUnit[xOffset] != 0) {
					throw new IllegalStateException("fine geometry direct index repeated an X row");
				}
				directRowByXUnit[xOffset] = row + 1;
				// Each row is read as running from start at its smallest Z to end - 1 at its
				// largest. For example, Z from 32 to 96 spans units 2 to 6, a width of 5.
				int minimumZUnit = Math.floorDiv(authority.z(start), 16);
				int maximumZUnit = Math.floorDiv(authority.z(end - 1), 16);
				directMinimumZUnits[row] = minimumZUnit;
				directRowOffsets[row] = offset;
				int rowWidth = Math.addExact(Math.subtractExact(maximumZUnit, minimumZUnit), 1);
				for (int candidate = start; candidate < end; candidate++) {
					int zUnit = Math.floorDiv(authority.z(candidate), 16);
					int slot = Math.addExact(offset, Math.subtractExact(zUnit, minimumZUnit));
					if (directCandidatePlusOne[slot] != 0) {
						throw new IllegalStateException("fine geometry direct index repeated a candidate point");
					}
					directCandidatePlusOne[slot] = candidate + 1;
				}
				offset = Math.addExact(offset, rowWidth);
			}
			directRowOffsets[shape.rowCount()] = offset;
			// The final offset must equal the lattice size the shape predicted.
			if (offset != shape.latticeEntries()) {
				throw new IllegalStateException("fine geometry direct index shape changed during construction");
			}
		}

		int candidateIndexAt(int x, int z, FineCspWorkCharger charger) {
			Objects.requireNonNull(charger, "fine geometry direct index work");
			if (directRowByXUnit.length == 0) {
				// Without a direct index the authority does the lookup and charges each probe
				// through the callback.
				return authority.indexOf(x, z, () ->
					charger.reserve(1L, "geometry_domain_index_probe")
				);
			}
			// The probe is charged before any early return.
			charger.reserve(1L, "geometry_domain_index_probe");
			// Only points on the 16-block lattice can match. For example, x = -17 has floorMod 15
			// and misses, while x = -16 maps to unit -1.
			if (Math.floorMod(x, 16) != 0 || Math.floorMod(z, 16) != 0) {
				return -1;
			}
			// Long arithmetic keeps extreme coordinates from wrapping before the range check.
			long xOffset = (long) Math.floorDiv(x, 16) - directMinimumXUnit;
			if (xOffset < 0L || xOffset >= directRowByXUnit.length) {
				return -1;
			}
			int rowPlusOne = directRowByXUnit[(int) xOffset];
			if (rowPlusOne == 0) {
				return -1;
			}
			int row = rowPlusOne - 1;
			long zOffset = (long) Math.floorDiv(z, 16) - directMinimumZUnits[row];
			int rowLength = directRowOffsets[row + 1] - directRowOffsets[row];
			if (zOffset < 0L || zOffset >= rowLength) {
				return -1;
			}
			// An empty slot holds 0, so it yields -1 like every other miss.
			return directCandidatePlusOne[
				Math.addExact(directRowOffsets[row], (int) zOffset)
			] - 1;
		}

		boolean directIndexEnabled() {
			return directRowByXUnit.length != 0;
		}

		boolean preparePrefix(
			int[] selectedByDepth,
			int prefixLength,
			FineCspWorkCharger charger
		) {
			// The unversioned path never records a revision, so the next versioned call always
			// recomputes.
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			return preparePrefixUncached(selectedByDepth, prefixLength, charger);
		}

		boolean preparePrefix(
			int[] selectedByDepth,
			int prefixLength,
			long selectedRevision,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine static-geometry prefix work");
			// Revisions start at 1, because -1 marks "nothing prepared".
			if (selectedRevision < 1L) {
				throw new IllegalArgumentException("fine static-geometry revision escaped its authority");
			}
			charger.reserve(1L, "geometry_domain_revision_probe");
			// A hit needs the same revision and the same active depth. The probe above is charged
			// whether or not it hits.
			if (enabled && preparedSelectedRevision == selectedRevision
				&& activeDepth == prefixLength) {
				return true;
			}
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			boolean prepared = preparePrefixUncached(
				selectedByDepth, prefixLength, charger
			);
			if (prepared) {
				publishPreparedPrimaryInterval(prefixLength);
				preparedSelectedRevision = selectedRevision;
			}
			return prepared;
		}

		void requirePreparedPrefixFromSuccessfulForward(int prefixLength) {
			// prefixLength must be below depthCount, so a complete prefix is never accepted here.
			if (prefixLength < 0 || prefixLength >= depthCount || !enabled
				|| preparedSelectedRevision < 1L || activeDepth != prefixLength
				|| primaryIntervalsEnabled && preparedPrimaryDepth != prefixLength) {
				throw new IllegalStateException(
					"fine static-geometry forward handoff escaped its exact prefix"
				);
			}
		}

		boolean prepareExtendedPrefix(
			int[] selectedByDepth,
			int prefixLength,
			long previousSelectedRevision,
			long selectedRevision,
			FineCspWorkCharger charger
		) {
			Objects.requireNonNull(charger, "fine static-geometry prefix work");
			if (previousSelectedRevision < 1L || selectedRevision < 1L) {
				throw new IllegalArgumentException("fine static-geometry revision escaped its authority");
			}
			charger.reserve(1L, "geometry_domain_revision_probe");
			if (enabled && activeDepth == prefixLength
				&& preparedSelectedRevision == selectedRevision) {
				return true;
			}

			// Incremental work applies only the newest selection. It is taken only when the
			// domains sit exactly one depth short and were last prepared at the previous revision.
			boolean directIncremental = enabled && prefixLength > 0
				&& activeDepth == prefixLength - 1
				&& preparedSelectedRevision == previousSelectedRevision;
			// Cleared before any work, so a failing or throwing preparation never leaves a stale
			// cache hit behind.
			preparedSelectedRevision = -1L;
			invalidatePreparedPrimaryInterval();
			boolean prepared;
			if (directIncremental) {
				if (prefixLength > depthCount || selectedByDepth == null
					|| selectedByDepth.length < prefixLength) {
					throw new IllegalArgumentException(
						"fine static-geometry prefix escaped its authority"
					);
				}
				int candidate = selectedByDepth[prefixLength - 1];
				if (candidate < 0 || candidate >= candidateCount) {
					throw new IllegalArgumentException(
						"fine static-geometry selected candidate is absent"
					);
				}
				prepared = applySelected(
					prefixLength - 1, candidate, charger
				);
				// A failed apply leaves the domains disabled, so every later revision check misses
				// and a full preparation is needed.
				if (!prepared) {
					enabled = false;
				}
			} else {
				prepared = preparePrefixUncached(selectedByDepth, prefixLength, charger);
			}
			if (prepared) {
				publishPreparedPrimaryInterval(prefixLength);
				preparedSelectedRevision = selectedRevision;
			}
			return prepared;
		}

		private void publishPreparedPrimaryInterval(int prefixLength) {
			invalidatePreparedPrimaryInterval();
			if (!primaryIntervalsEnabled || prefixLength >= depthCount || activeDepth != prefixLength) {
				return;
			}
			long minimum = EMPTY_PRIMARY_MINIMUM;
			long maximum = EMPTY_PRIMARY_MAXIMUM;
			if (prefixLength > 0) {
				// The slot for row prefixLength and owner column prefixLength - 1 holds the
				// interval for the next depth after every selected owner. For example, depthCount
				// 5 and prefix 2 give index 11.
				int index = prefixLength * depthCount + prefixLength - 1;
				minimum = minimumPrimaryByOwnerPrefix[index];
				maximum = maximumPrimaryByOwnerPrefix[index];
				// A non-negative maximum needs a minimum in [0, maximum]. A negative maximum marks
				// an empty interval.
				if (maximum >= 0L && (minimum < 0L || minimum > maximum)) {
					throw new IllegalStateException(
						"fine static-geometry prepared primary interval escaped authority"
					);
				}
			}
			preparedPrimaryMinimum = minimum;
			preparedPrimaryMaximum = maximum;
			preparedPrimaryDepth = prefixLength;
		}

		private void invalidatePreparedPrimaryInterval() {
			preparedPrimaryDepth = -1;
			preparedPrimaryMinimum = EMPTY_PRIMARY_MINIMUM;
			preparedPrimaryMaximum = EMPTY_PRIMARY_MAXIMUM;
		}

		/**
		 * True only after a successful versioned preparation at exactly this depth, with intervals
		 * enabled.
		 */
		private boolean preparedPrimaryIntervalMatches(int depth) {
			return primaryIntervalsEnabled && preparedSelectedRevision >= 1L
				&& preparedPrimaryDepth == depth && activeDepth == depth;
		}

        private boolean preparePrefixUncached(
            final int[] selectedCandidateIndices,
            final int selectedCount,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(selectedCandidateIndices, "fine static-geometry selected candidates");
            Objects.requireNonNull(charger, "fine static-geometry prefix work");
            if (!this.enabled) {
                return false;
            }
            if (selectedCount < 0 || selectedCount > this.depthCount || selectedCandidateIndices.length < selectedCount) {
                throw new IllegalArgumentException("fine static-geometry prefix escaped its authority");
            }
            // Finds the longest common prefix of the live branch and the requested one, charging
            // one unit per probe. Only the differing suffix is rolled back and reapplied.
            final int preparedDepth = Math.min(this.activeDepth, selectedCount);
            int commonDepth = 0;
            while (commonDepth < preparedDepth) {
                charger.reserve(1L, "geometry_domain_lcp_probe");
                if (this.activeCandidates[commonDepth] != selectedCandidateIndices[commonDepth]) {
                    break;
                }
                commonDepth++;
            }
            this.rollbackTo(commonDepth, charger);
            for (int depth = commonDepth; depth < selectedCount; depth++) {
                final int candidate = selectedCandidateIndices[depth];
                // Candidates are validated lazily. An out-of-range candidate at depth k throws
                // after depths below k are already applied, and the live state then holds that
                // valid shorter prefix.
                if (candidate < 0 || candidate >= this.candidateCount) {
                    throw new IllegalArgumentException("fine static-geometry selected candidate is absent");
                }
                if (!this.applySelected(
                    depth,
                    candidate,
                    charger
                )) {
                    // A failed application permanently disables this bookkeeping; reset does not
                    // set enabled back to true. The cached revision is dropped so no caller can
                    // reuse a half-applied prefix.
                    this.enabled = false;
                    this.preparedSelectedRevision = -1L;
                    return false;
                }
            }
            return true;
        }

        private boolean applySelected(
            final int depth,
            final int selectedCandidate,
            final FineCspWorkCharger charger
        ) {
            // Application only extends the live prefix by exactly one depth, and only onto an
            // empty slot.
            if (this.activeDepth != depth || this.activeCandidates[depth] != -1) {
                throw new IllegalStateException(
                    "fine static-geometry application escaped its unpublished suffix"
                );
            }
            final int futureRemaining = this.depthCount - depth - 1;
            if (futureRemaining > 0) {
                charger.reserve(futureRemaining, "geometry_domain_stage_clear");
                // Only the counts are cleared. The staged minimum and maximum are read only when
                // the count is positive, and stageRemoval overwrites both when it stages the first
                // removal.
                Arrays.fill(
                    this.stagedRemovedByFuture,
                    depth + 1,
                    this.depthCount,
                    0
                );
            }
            final int ordinal = this.ordinalByDepth[depth];
            final int selectedX = this.authority.x(selectedCandidate);
            final int selectedZ = this.authority.z(selectedCandidate);
            final int removalTag = packedRemovalTag(depth, selectedCandidate);
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                charger.reserve(1L, "geometry_domain_future_depth_cursor");
                final int stagedDepth = futureDepth;
                final int futureOrdinal = this.ordinalByDepth[stagedDepth];
                final int gap = this.minimumGap(stagedDepth);
                final boolean preparedForbiddenDeltas;
                if (this.directIndexEnabled()) {
                    preparedForbiddenDeltas = this.forbiddenDeltas.preparePair(
                        futureOrdinal,
                        ordinal,
                        gap,
                        charger,
                        "pair_gap"
                    );
                    if (preparedForbiddenDeltas) {
                        this.stageCandidateWindowRemovals(
                            stagedDepth,
                            futureOrdinal,
                            ordinal,
                            selectedX,
                            selectedZ,
                            gap,
                            removalTag,
                            charger
                        );
                    }
                } else {
                    preparedForbiddenDeltas = this.forbiddenDeltas.forEachForbiddenDelta(
                        futureOrdinal,
                        ordinal,
                        gap,
                        charger,
                        (deltaXUnits, deltaZUnits) -> {
                            // A forbidden delta is converted back to a block position as selected
                            // minus delta times 16. A position that overflows an int cannot hold a
                            // candidate and is skipped.
                            int look;
                            try {
                                look = this.candidateIndexAt(
                                    Math.toIntExact(Math.subtractExact(
                                        selectedX,
                                        Math.multiplyExact((long) deltaXUnits, 16)
                                    )),
                                    Math.toIntExact(Math.subtractExact(
                                        selectedZ,
                                        Math.multiplyExact((long) deltaZUnits, 16)
                                    )),
                                    charger
                                );
                            } catch (ArithmeticException e) {
                                look = -1;
                            }
                            if (look < 0) {
                                return;
                            }
                            charger.reserve(1L, "geometry_domain_support_probe");
                            if (this.authority.supports(futureOrdinal, look)) {
                                this.stageRemoval(
                                    stagedDepth,
                                    look,
                                    removalTag,
                                    charger
                                );
                            }
                        }
                    );
                }
                if (!preparedForbiddenDeltas) {
                    return false;
                }
            }
            if (futureRemaining > 0) {
                // Staged counts are private until this accounting succeeds, so a rejected operation
                // needs no undo trail and cannot publish a partial branch.
                charger.reserve(Math.multiplyExact(4L, futureRemaining), "geometry_domain_count_commit");
            }
            // Validation runs in full before any shared array is written, so a thrown exception
            // cannot leave a partially committed depth.
            int stagedAdded = 0;
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                final int ownerIndex = futureDepth * this.depthCount + depth;
                // Rollback zeroes the owner column. A nonzero entry here means this depth was
                // applied twice without a rollback in between.
                if (this.removedByOwner[ownerIndex] != 0) {
                    throw new IllegalStateException(
                        "fine static-geometry owner column was not invalidated"
                    );
                }
                final int staged = this.stagedRemovedByFuture[futureDepth];
                if (staged < 0 || this.removedTotals[futureDepth] > Integer.MAX_VALUE - staged) {
                    throw new IllegalStateException(
                        "fine static-geometry staged count escaped its authority"
                    );
                }
                final long stagedMinimum = this.stagedMinimumPrimaryByFuture[futureDepth];
                final long stagedMaximum = this.stagedMaximumPrimaryByFuture[futureDepth];
                if (staged > 0 && (stagedMinimum < 0L || stagedMaximum < stagedMinimum)) {
                    throw new IllegalStateException(
                        "fine static-geometry staged primary interval escaped its authority"
                    );
                }
                stagedAdded = Math.addExact(stagedAdded, staged);
            }
            if (this.trailSize > Integer.MAX_VALUE - stagedAdded) {
                throw new IllegalStateException("fine static-geometry live removal count overflowed");
            }
            // Commit phase: the owner column, per-depth totals and cumulative primary intervals
            // are all updated together, and only then is the candidate published.
            for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                final int staged = this.stagedRemovedByFuture[futureDepth];
                final int ownerIndex = futureDepth * this.depthCount + depth;
                this.removedByOwner[ownerIndex] = staged;
                this.removedTotals[futureDepth] += staged;
                final int ownerRowStart = futureDepth * this.depthCount;
                // An empty interval is encoded as minimum Long.MAX_VALUE and maximum -1. Readers
                // test the maximum for being negative to detect "no removals".
                long minimum = staged == 0
                    ? Long.MAX_VALUE
                    : this.stagedMinimumPrimaryByFuture[futureDepth];
                long maximum = staged == 0 ? -1L : this.stagedMaximumPrimaryByFuture[futureDepth];
                // The prefix interval at column d is the union of the staged intervals of owners
                // 0..d. For example, a prior column of [40, 90] and a staged interval of [10, 50]
                // give [10, 90].
                if (depth > 0) {
                    final int priorIndex = ownerRowStart + depth - 1;
                    final long priorMaximum = this.maximumPrimaryByOwnerPrefix[priorIndex];
                    if (priorMaximum >= 0L) {
                        minimum = Math.min(minimum, this.minimumPrimaryByOwnerPrefix[priorIndex]);
                        maximum = Math.max(maximum, priorMaximum);
                    }
                }
                this.minimumPrimaryByOwnerPrefix[ownerRowStart + depth] = minimum;
                this.maximumPrimaryByOwnerPrefix[ownerRowStart + depth] = maximum;
            }
            this.trailSize += stagedAdded;
            this.activeCandidates[depth] = selectedCandidate;
            this.activeDepth = depth + 1;
            return true;
        }

        private void stageCandidateWindowRemovals(
            final int futureDepth,
            final int futureOrdinal,
            final int selectedOrdinal,
            final int selectedX,
            final int selectedZ,
            final int gap,
            final int removalTag,
            final FineCspWorkCharger charger
        ) {
            final int minimumXUnits = this.forbiddenDeltas.minimumDeltaXUnits(
                futureOrdinal,
                selectedOrdinal,
                gap
            );
            final int minimumZUnits = this.forbiddenDeltas.minimumDeltaZUnits(
                futureOrdinal,
                selectedOrdinal,
                gap
            );
            final int width = this.forbiddenDeltas.width(futureOrdinal, selectedOrdinal, gap);
            final int height = this.forbiddenDeltas.height(futureOrdinal, selectedOrdinal, gap);
            final long maximumXUnits = Math.addExact(minimumXUnits, width - 1L);
            final long maximumZUnits = Math.addExact(minimumZUnits, height - 1L);
            // Candidate coordinates are reduced to 16-block units before they are compared
            // against the forbidden delta window.
            final int anchorXUnit = Math.floorDiv(selectedX, 16);
            final int anchorZUnit = Math.floorDiv(selectedZ, 16);
            // Because delta = anchor - point, the forbidden points span anchor - maxDelta to
            // anchor - minDelta. For example, anchor unit 10 with deltas -2..2 covers X units
            // 8..12.
            final long minimumPointXUnit = (long) anchorXUnit - maximumXUnits;
            final long maximumPointXUnit = (long) anchorXUnit - minimumXUnits;
            final long minimumPointZUnit = (long) anchorZUnit - maximumZUnits;
            final long maximumPointZUnit = (long) anchorZUnit - minimumZUnits;
            // Rows are clamped to the direct index; a window that lies wholly outside it stages
            // nothing.
            final long firstRow = Math.max(
                0L,
                minimumPointXUnit - this.directMinimumXUnit
            );
            final long lastRow = Math.min(
                (long) this.directRowByXUnit.length - 1L,
                maximumPointXUnit - this.directMinimumXUnit
            );
            if (firstRow > lastRow) {
                return;
            }
            for (long scannedRow = firstRow; scannedRow <= lastRow; scannedRow++) {
                charger.reserve(1L, "geometry_domain_window_x_cursor");
                final int encodedRow = this.directRowByXUnit[(int) scannedRow];
                if (encodedRow == 0) {
                    continue;
                }
                // directRowByXUnit stores row index plus one, so zero marks an X unit with no
                // candidate row.
                final int rowIndex = encodedRow - 1;
                final int rowStart = this.authority.rowStartCandidate(rowIndex);
                final int rowEnd = this.authority.rowEndCandidate(rowIndex);
                final int rowMinimumZUnit = Math.floorDiv(
                    this.authority.z(rowStart),
                    16
                );
                final int rowMaximumZUnit = Math.floorDiv(
                    this.authority.z(rowEnd - 1),
                    16
                );
                // The row's Z range is taken from its first and last candidates. This and the
                // early break below rely on candidates within a row being ordered by Z.
                if (maximumPointZUnit < rowMinimumZUnit || minimumPointZUnit > rowMaximumZUnit) {
                    continue;
                }
                final int minimumCandidateZ = Math.multiplyExact(Math.toIntExact(
                    Math.max(minimumPointZUnit, rowMinimumZUnit)
                ), 16);
                int candidate = this.authority.firstCandidateAtOrAfterZ(
                    rowIndex,
                    minimumCandidateZ,
                    () -> charger.reserve(1L, "geometry_domain_window_z_split_probe")
                );
                final int xUnit = Math.toIntExact(
                    (long) anchorXUnit - (long) Math.addExact(this.directMinimumXUnit, (int) scannedRow)
                );
                final long xDeltaOffset = (long) xUnit - minimumXUnits;
                int cachedZWord = -1;
                long forbiddenWord = 0L;
                scan:
                while (true) {
                    charger.reserve(1L, "geometry_domain_window_support_word_cursor");
                    final int supportedCandidate = this.authority.nextSupportedCandidateInRow(
                        futureOrdinal,
                        rowIndex,
                        candidate
                    );
                    if (supportedCandidate < 0) {
                        break;
                    }
                    // Supported candidates are read 64 at a time. For candidate 70 the word is 1
                    // and covers 64..127, and bits below bit 6 are masked off.
                    final int supportedWordStart = supportedCandidate >>> 6;
                    final int supportedWordCover = supportedWordStart << 6;
                    final int supportedWordEnd = Math.min(rowEnd, Math.addExact(supportedWordCover, Long.SIZE));
                    long supportedWord = this.authority.supportedCandidateWord(
                        futureOrdinal,
                        supportedWordStart
                    ) & (-1L << (supportedCandidate & 63));
                    // Bits at or past rowEnd belong to the next row and are cleared. With rowEnd
                    // 100, only 36 bits of the word covering 64..127 stay.
                    final int validBits = supportedWordEnd - supportedWordCover;
                    if (validBits < Long.SIZE) {
                        supportedWord &= (1L << validBits) - 1L;
                    }
                    while (supportedWord != 0L) {
                        final int supported = Math.addExact(
                            supportedWordCover,
                            Long.numberOfTrailingZeros(supportedWord)
                        );
                        final int supportedZUnit = Math.floorDiv(
                            this.authority.z(supported),
                            16
                        );
                        // Once Z passes the window, no later candidate in this ordered row can be
                        // forbidden.
                        if (supportedZUnit > maximumPointZUnit) {
                            break scan;
                        }
                        final int zUnit = Math.toIntExact(
                            (long) anchorZUnit - supportedZUnit
                        );
                        final long zDeltaOffset = (long) zUnit - minimumZUnits;
                        final boolean forbidden;
                        if (
                            xDeltaOffset >= 0L
                                && xDeltaOffset < width
                                && zDeltaOffset >= 0L
                                && zDeltaOffset < height
                        ) {
                            final int zOffset = (int) zDeltaOffset;
                            final int word = zOffset >>> 6;
                            // The X offset is fixed for the whole row, so one fetched forbidden
                            // word serves every candidate whose Z offset falls in the same 64-wide
                            // block. The cache is reset for each row.
                            if (word != cachedZWord) {
                                forbiddenWord = this.forbiddenDeltas.forbiddenWord(
                                    futureOrdinal,
                                    selectedOrdinal,
                                    gap,
                                    (int) xDeltaOffset,
                                    word,
                                    charger
                                );
                                cachedZWord = word;
                            }
                            forbidden = (forbiddenWord & (1L << (zOffset & 63))) != 0L;
                        } else {
                            forbidden = this.forbiddenDeltas.forbiddenAtPreparedDeltaUnits(
                                futureOrdinal,
                                selectedOrdinal,
                                gap,
                                xUnit,
                                zUnit,
                                charger
                            );
                        }
                        if (forbidden) {
                            this.stageRemoval(
                                futureDepth,
                                supported,
                                removalTag,
                                charger
                            );
                        }
                        supportedWord &= supportedWord - 1L;
                    }
                    if (supportedWordEnd >= rowEnd) {
                        break;
                    }
                    // Resumes at the start of the next support word of this row.
                    candidate = supportedWordEnd;
                }
            }
        }

        private void stageRemoval(
            final int depth,
            final int candidate,
            final int removalTag,
            final FineCspWorkCharger charger
        ) {
            final int index = Math.addExact(
                Math.multiplyExact(depth, this.candidateCount),
                candidate
            );
            // A candidate already removed by a live owner is skipped. Each removal is therefore
            // counted under exactly one owner, which keeps removedByOwner summing to
            // removedTotals.
            if (this.removalOwner(index) >= 0) {
                return;
            }
            charger.reserve(1L, "geometry_domain_removal");
            final int staged = this.stagedRemovedByFuture[depth];
            final long distance = this.primaryIntervalsEnabled
                ? squaredDistanceToPackedPoint(
                    this.authority.x(candidate),
                    this.authority.z(candidate),
                    this.packedCoarseAnchorByDepth[depth]
                )
                : 0L;
            // The tag is written before the branch is committed, but it stays invisible: its owner
            // depth equals activeDepth until the commit publishes the candidate, and removalOwner
            // ignores owners at or past activeDepth. An operation rejected during staging
            // therefore leaves only tags that no query can see.
            this.removalTags[index] = removalTag;
            this.stagedRemovedByFuture[depth] = Math.incrementExact(staged);
            if (staged == 0) {
                this.stagedMinimumPrimaryByFuture[depth] = distance;
                this.stagedMaximumPrimaryByFuture[depth] = distance;
            } else {
                this.stagedMinimumPrimaryByFuture[depth] = Math.min(
                    this.stagedMinimumPrimaryByFuture[depth],
                    distance
                );
                this.stagedMaximumPrimaryByFuture[depth] = Math.max(
                    this.stagedMaximumPrimaryByFuture[depth],
                    distance
                );
            }
        }

        private void rollbackTo(final int targetActiveDepth, final FineCspWorkCharger charger) {
            if (targetActiveDepth < 0 || targetActiveDepth > this.activeDepth) {
                throw new IllegalArgumentException("fine static-geometry rollback escaped its active prefix");
            }
            final int oldActiveDepth = this.activeDepth;
            long restoreCells = 0L;
            // Restoring pops depths targetActiveDepth..oldActiveDepth-1 and charges two units per
            // owner cell plus one per popped depth. For example, with depthCount 5, rolling back
            // from 3 to 1 restores 3 + 2 = 5 cells for 12 units.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                restoreCells = Math.addExact(restoreCells, this.depthCount - depth - 1L);
            }
            final long restoreUnits =
                Math.addExact(Math.multiplyExact(2L, restoreCells), oldActiveDepth - targetActiveDepth);
            if (restoreUnits > 0L) {
                charger.reserve(restoreUnits, "geometry_domain_restore");
            }
            int restored = 0;
            // Counts are checked before anything is subtracted, so a corrupt count throws with the
            // state untouched.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                    final int count = this.removedByOwner[futureDepth * this.depthCount + depth];
                    if (count < 0 || count > this.removedTotals[futureDepth]) {
                        throw new IllegalStateException(
                            "fine static-geometry restore count escaped its authority"
                        );
                    }
                    restored = Math.addExact(restored, count);
                }
            }
            if (restored > this.trailSize) {
                throw new IllegalStateException(
                    "fine static-geometry restore exceeded live removals"
                );
            }
            // Tags and prefix intervals are left in place. Tags are filtered by removalOwner, and
            // each interval column is rewritten when that depth is applied again.
            for (int depth = targetActiveDepth; depth < oldActiveDepth; depth++) {
                for (int futureDepth = depth + 1; futureDepth < this.depthCount; futureDepth++) {
                    final int index = futureDepth * this.depthCount + depth;
                    final int count = this.removedByOwner[index];
                    this.removedTotals[futureDepth] -= count;
                    this.removedByOwner[index] = 0;
                }
            }
            this.trailSize -= restored;
            Arrays.fill(this.activeCandidates, targetActiveDepth, oldActiveDepth, -1);
            this.activeDepth = targetActiveDepth;
        }

        boolean removed(final int futureDepth, final int candidate) {
            return this.removalOwner(futureDepth, candidate) >= 0;
        }

        int removalOwner(final int futureDepth, final int candidate) {
            this.requireDepthAndCandidate(futureDepth, candidate);
            return this.removalOwner(futureDepth * this.candidateCount + candidate);
        }

        private int removalOwner(final int index) {
            final int tag = this.removalTags[index];
            // Stale tags from popped or rejected branches are never cleared from removalTags; this
            // check and the candidate comparison below are what filter them out.
            final int ownerDepth = (tag & 63) - 1;
            if (ownerDepth < 0 || ownerDepth >= this.activeDepth) {
                return -1;
            }
            // A popped descendant can repeat the same owner candidate, but a sibling that retracts
            // and later regains the same candidate uses the same tag. Tag equality is therefore
            // safe only while the owner remains on the current monotone prefix.
            return this.activeCandidates[ownerDepth] == (tag >>> 6) - 1
                ? ownerDepth
                : -1;
        }

        long conflictCause(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(charger, "fine static-geometry conflict work");
            // With a matching prepared interval that holds no removals, no owner can exist, so no
            // probe is charged.
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(1L, "geometry_domain_owner_probe");
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        /**
         * Behaves the same as conflictCause and differs only in the label under which the work is
         * charged.
         */
        long conflictCauseForTraderStage(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(charger, "fine static-geometry trader-stage conflict work");
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(1L, "geometry_domain_owner_probe_trader_stage");
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long conflictCauseOrClearGroup(
            final int futureDepth,
            final int candidate,
            final FineCspWorkCharger charger
        ) {
            this.requireDepthAndCandidate(futureDepth, candidate);
            Objects.requireNonNull(charger, "fine static-geometry group conflict work");
            // Return codes: -1 means the candidate lies outside every removal interval and cannot
            // have been removed; 0 means it is inside an interval but not removed; a positive
            // value is the owner bit.
            if (this.preparedPrimaryIntervalMatches(futureDepth)) {
                if (this.preparedPrimaryMaximum < 0L) {
                    return -1L;
                }
                final long distance = squaredDistanceToPackedPoint(
                    this.authority.x(candidate),
                    this.authority.z(candidate),
                    this.packedCoarseAnchorByDepth[futureDepth]
                );
                // The intervals are conservative. Falling outside one proves the candidate was not
                // removed, while falling inside still needs the exact owner probe.
                if (
                    distance < this.preparedPrimaryMinimum
                        || distance > this.preparedPrimaryMaximum
                ) {
                    return -1L;
                }
                charger.reserve(1L, "geometry_domain_owner_probe_group_first");
                final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            // Without a matching prepared interval, the owner-prefix primary interval decides
            // whether the candidate can have been removed at all.
            charger.reserve(1L, "geometry_domain_owner_probe_group_first");
            if (!this.primaryIntervalsEnabled) {
                final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
                return owner < 0 ? 0L : 1L << owner;
            }
            if (this.activeDepth == 0) {
                return -1L;
            }
            if (futureDepth < this.activeDepth) {
                throw new IllegalArgumentException(
                    "fine static-geometry group escaped its active suffix"
                );
            }
            // Column activeDepth - 1 holds the union over all live owners for this future depth.
            // This is valid only for depths not yet applied, which is why shallower depths are
            // rejected above.
            final int prefixIndex = futureDepth * this.depthCount + this.activeDepth - 1;
            final long maximum = this.maximumPrimaryByOwnerPrefix[prefixIndex];
            if (maximum < 0L) {
                return -1L;
            }
            final long distance = squaredDistanceToPackedPoint(
                this.authority.x(candidate),
                this.authority.z(candidate),
                this.packedCoarseAnchorByDepth[futureDepth]
            );
            if (
                distance < this.minimumPrimaryByOwnerPrefix[prefixIndex]
                    || distance > maximum
            ) {
                return -1L;
            }
            final int owner = this.removalOwner(futureDepth * this.candidateCount + candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        long emptyCause(final int futureDepth, final FineCspWorkCharger charger) {
            this.requireDepth(futureDepth);
            Objects.requireNonNull(charger, "fine static-geometry empty work");
            charger.reserve(1L, "geometry_domain_empty_probe");
            // Return codes: -2 means nothing at this depth is removed; -1 means some but not all
            // supported candidates are removed. A non-negative mask means every supported
            // candidate is removed, and its bits are the owner depths that caused the wipeout.
            if (this.removedTotals[futureDepth] != this.authority.supportedCandidateCount(
                this.ordinalByDepth[futureDepth]
            )) {
                return this.removedTotals[futureDepth] == 0 ? -2L : -1L;
            }
            long causeMask = 0L;
            for (int owner = 0; owner < futureDepth; owner++) {
                charger.reserve(1L, "geometry_domain_cause_probe");
                if (this.removedByOwner[futureDepth * this.depthCount + owner] > 0) {
                    causeMask |= 1L << owner;
                }
            }
            return causeMask;
        }

        long conflictCauseAfterEmptyProbe(
            final int futureDepth,
            final int candidate,
            final long emptyCause,
            final FineCspWorkCharger charger
        ) {
            // With no removals at this depth, no candidate there can carry a conflict, so the
            // probe is skipped without charging.
            if (emptyCause == -2L) {
                return 0L;
            }
            Objects.requireNonNull(charger, "fine static-geometry forward conflict work");
            if (
                candidate >= 0
                    && candidate < this.candidateCount
                    && this.preparedPrimaryIntervalMatches(futureDepth)
                    && this.preparedPrimaryMaximum < 0L
            ) {
                return 0L;
            }
            charger.reserve(
                1L,
                "geometry_domain_owner_probe_forward"
            );
            final int owner = this.removalOwner(futureDepth, candidate);
            return owner < 0 ? 0L : 1L << owner;
        }

        void reset() {
            Arrays.fill(this.removedByOwner, 0);
            Arrays.fill(this.removedTotals, 0);
            Arrays.fill(this.activeCandidates, -1);
            Arrays.fill(this.stagedRemovedByFuture, 0);
            Arrays.fill(this.stagedMinimumPrimaryByFuture, Long.MAX_VALUE);
            Arrays.fill(this.stagedMaximumPrimaryByFuture, -1L);
            this.activeDepth = 0;
            this.trailSize = 0;
            this.preparedSelectedRevision = -1L;
            this.invalidatePreparedPrimaryInterval();
        }

        boolean enabled() {
            return this.enabled;
        }

        int activeDepth() {
            return this.activeDepth;
        }

        int trailSize() {
            return this.trailSize;
        }

        private int minimumGap(final int depth) {
            // Trader depths use the larger minimum gap.
            return this.traderByDepth[depth] == 0 ? 96 : 1_000;
        }

        private void requireDepth(final int depth) {
            if (depth < 0 || depth >= this.depthCount) {
                throw new IllegalArgumentException("fine static-geometry depth escaped its authority");
            }
        }

        private void requireDepthAndCandidate(final int depth, final int candidate) {
            this.requireDepth(depth);
            if (candidate < 0 || candidate >= this.candidateCount) {
                throw new IllegalArgumentException("fine static-geometry candidate escaped its authority");
            }
        }

        private static int packedRemovalTag(final int depth, final int candidate) {
            // Depth below 63 also keeps every cause mask 1L << owner off the sign bit. That leaves
            // the negative values -1 and -2 free to act as sentinels.
            if (depth < 0 || depth >= 63 || candidate < 0 || candidate > 33_554_430) {
                throw new IllegalArgumentException("fine static-geometry removal tag escaped its authority");
            }
            // Depth and candidate are stored one-based, so a zero tag decodes to owner -1 and
            // means "not removed". For example, depth 2 and candidate 5 give (6 << 6) | 3 = 387.
            // Bounds: depth + 1 is at most 63 and fits the low six bits; candidate + 1 is at most
            // 2^25 - 1, so the shifted value stays below 2^31 and positive.
            return ((candidate + 1) << 6) | (depth + 1);
        }

        static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long byteLimit) {
            return directIndexModeledBytesIfFit(candidates, byteLimit, null);
        }

        static OptionalMemoryPlan optionalMemoryPlan(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long budgetBudgetBytes,
                long requestedCoverageMemoBytes,
                boolean directCandidateIndexEnabled,
                FineCspWorkCharger work) {
            Objects.requireNonNull(candidates, "fine optional-memory candidate authority");
            Objects.requireNonNull(work, "fine optional-memory work authority");
            if (budgetBudgetBytes < 0L || requestedCoverageMemoBytes < 0L) {
                throw new IllegalArgumentException("negative fine optional-memory authority");
            }
            // The coverage memo is granted in full or not at all. With a budget of 1000, a request
            // of 400 leaves 600 for the direct index, while a request of 1200 gets 0 and leaves
            // all 1000.
            long coverageMemoBytes = requestedCoverageMemoBytes <= budgetBudgetBytes
                    ? requestedCoverageMemoBytes
                    : 0L;
            // This cannot overflow, since both values are non-negative and coverageMemoBytes never
            // exceeds the budget.
            long remainingBytes = Math.subtractExact(budgetBudgetBytes, coverageMemoBytes);
            // The direct index is sized only against what the coverage memo left over.
            long directIndexBytes = directCandidateIndexEnabled
                    ? directIndexModeledBytesIfFit(
                    candidates,
                    remainingBytes,
                    work)
                    : 0L;
            return new OptionalMemoryPlan(coverageMemoBytes, directIndexBytes);
        }

        /**
         * Returns the exact modeled size when it is at most byteLimit, otherwise 0, so 0 means the
         * index gets no memory. A null charger skips work charging.
         */
        private static long directIndexModeledBytesIfFit(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                long byteLimit,
                FineCspWorkCharger work) {
            if (byteLimit < 0L) {
                throw new IllegalArgumentException("negative fine geometry direct index byte authority");
            }
            // Overflow while sizing counts as not fitting and yields 0. The IllegalStateException
            // for rows off the 16-block grid is not caught.
            try {
                long exactBytes = directIndexModeledBytes(directIndexShape(candidates, work));
                return exactBytes <= byteLimit ? exactBytes : 0L;
            } catch (ArithmeticException overflow) {
                return 0L;
            }
        }

        private static DirectIndexShape directIndexShape(
                C3LocalPlaceCatalog.FineCandidateAuthority candidates,
                FineCspWorkCharger work) {
            Objects.requireNonNull(candidates, "fine geometry direct index authority");
            int rowCount = candidates.rowCount();
            int firstRowStart = candidates.rowStartCandidate(0);
            // The x extent is read only from the first candidate of the first row and the last
            // candidate of the last row.
            int lastCandidate = candidates.rowEndCandidate(rowCount - 1) - 1;
            // floorDiv keeps negative coordinates in the right 16-block unit, so x = -1 gives unit
            // -1, not 0. For example, x from -16 to 48 gives units -1 through 3, a span of 5.
            int minimumXUnit = Math.floorDiv(candidates.x(firstRowStart), 16);
            int xSpanUnits = Math.toIntExact(Math.addExact(Math.subtractExact(
                    Math.floorDiv(candidates.x(lastCandidate), 16),
                    (long) minimumXUnit), 1L));
            long latticeEntries = 0L;
            for (int row = 0; row < rowCount; row++) {
                if (work != null) {
                    // One unit is charged per row, and only when a charger is supplied. The
                    // two-argument sizing entry points pass none.
                    work.reserve(1L, "geometry_domain_index_shape_probe");
                }
                int rowStart = candidates.rowStartCandidate(row);
                int rowEnd = candidates.rowEndCandidate(row);
                // Each row must be non-empty, start on the 16-block grid in x and z, and end on it
                // in z. Only those candidates are checked.
                if (rowStart >= rowEnd
                        || Math.floorMod(candidates.x(rowStart), 16) != 0
                        || Math.floorMod(candidates.z(rowStart), 16) != 0
                        || Math.floorMod(candidates.z(rowEnd - 1), 16) != 0) {
                    throw new IllegalStateException("fine geometry direct index escaped its 16-block rows");
                }
                // Each row contributes its inclusive z span in 16-block units. For example, z 32
                // to 96 gives units 2 to 6, which is 5 entries.
                int minimumZUnit = Math.floorDiv(candidates.z(rowStart), 16);
                int maximumZUnit = Math.floorDiv(candidates.z(rowEnd - 1), 16);
                latticeEntries = Math.addExact(latticeEntries, Math.addExact(Math.subtractExact(
                        maximumZUnit, (long) minimumZUnit), 1L));
            }
            return new DirectIndexShape(
                    minimumXUnit, xSpanUnits, rowCount, Math.toIntExact(latticeEntries));
        }

        static long directIndexModeledBytes(C3LocalPlaceCatalog.FineCandidateAuthority candidates) {
            return directIndexModeledBytes(directIndexShape(candidates, null));
        }

        /**
         * Models four int arrays: one entry per x unit, one per row, one of rowCount + 1, and one
         * per lattice entry.
         */
        private static long directIndexModeledBytes(DirectIndexShape shape) {
            return Math.addExact(Math.addExact(Math.addExact(
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.xSpanUnits(), Integer.BYTES),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.rowCount(), Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.rowCount() + 1, Integer.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(shape.latticeEntries(), Integer.BYTES));
        }

        /**
         * A 0 in either field means that structure gets no memory.
         */
        record OptionalMemoryPlan(long coverageMemoBytes, long directIndexBytes) {
            OptionalMemoryPlan {
                if (coverageMemoBytes < 0L || directIndexBytes < 0L) {
                    throw new IllegalArgumentException("negative fine optional-memory selection");
                }
            }
        }

        /**
         * candidateCount must be 1 to 62. The model is 512 fixed bytes plus int arrays over
         * candidate-times-branching states and candidate pairs, two long arrays over candidate
         * pairs, four int arrays, one byte array and three long arrays per candidate. The int
         * products throw ArithmeticException instead of wrapping.
         */
        static long modeledBytes(int candidateCount, int branchingLimit) {
            if (candidateCount < 1 || candidateCount > 62 || branchingLimit < 1) {
                throw new IllegalArgumentException("invalid fine static-geometry modeled authority");
            }
            int stateCount = Math.multiplyExact(candidateCount, branchingLimit);
            int rankPairs = Math.multiplyExact(candidateCount, candidateCount);
            long lcpSlots = Math.multiplyExact(4L, FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Integer.BYTES));
            long result = Math.addExact(512L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(stateCount, Integer.BYTES));
            result = Math.addExact(result, FinePrimaryDistanceCache.primitiveArrayBytes(rankPairs, Integer.BYTES));
            result = Math.addExact(result, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(rankPairs, Long.BYTES)));
            result = Math.addExact(result, lcpSlots);
            result = Math.addExact(result, FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Byte.BYTES));
            return Math.addExact(result, Math.multiplyExact(3L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, Long.BYTES)));
        }

        private static long packPoint(int x, int z) {
            return ((long) x << 32) | (z & 0xFFFF_FFFFL);
        }

        private static int unpackPointX(long point) {
            return (int) (point >> 32);
        }

        private static int unpackPointZ(long point) {
            return (int) point;
        }

        private static long squaredDistanceToPackedPoint(int x, int z, long point) {
            long dx = x - (long) unpackPointX(point);
            long dz = z - (long) unpackPointZ(point);
            return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
        }

	}

    static final class FineCoveragePrefixMemo {
        /**
         * 1500 squared is 2,250,000, and a cell is uncovered exactly when its minimum squared
         * distance exceeds this.
         */
        private static final long COVERAGE_RADIUS_SQUARED = Math.multiplyExact(1500L, 1500);
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int SPARSE_COMPLETION_BASE_PREFIX_DEPTH = 5;

        private final int depthCount;
        private final int cellCount;
        private final int wordCount;
        private final long[] minimumSquaredBySlice;
        private final long[] uncoveredWordsBySlice;
        private final int[] candidateByDecision;
        private int[] queryCandidateByDecision;
        private final int[] maximumDistanceBySlice;
        private final int[] farthestCellBySlice;
        /**
         * Counts the leading candidateByDecision entries that prefix matching may trust.
         */
        private int publishedDepth;
        private int completionPrefixDepth;
        private long completionPrefixRevision;
        /**
         * -1 means there is no completion witness cell.
         */
        private int completionWitnessCell = -1;
        private int completionWitnessX;
        private int completionWitnessZ;
        private int queryScratchPrefixDepth;
        private long queryScratchPrefixRevision;
        // Prefix whose evaluation last failed; the adjacent prefix handoff requires it.
        private int failurePrefixDepth;
        private long failurePrefixRevision;
        private int cachedUncoveredPrefixDepth;
        private int cachedUncoveredCount;

        FineCoveragePrefixMemo(int depthCount, int cellCount) {
            // depthCount must be 1 to 15 with at least one cell. The slice arrays are sized
            // depthCount times cellCount with overflow checked.
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            this.depthCount = depthCount;
            this.cellCount = cellCount;
            this.wordCount = wordCount(cellCount);
            // Per-depth data live in flat arrays with slice index depth - 1. With cellCount 100,
            // depth 2 cell 7 sits at index 107.
            this.minimumSquaredBySlice = new long[Math.multiplyExact(depthCount, cellCount)];
            this.uncoveredWordsBySlice = new long[Math.multiplyExact(depthCount, wordCount)];
            this.candidateByDecision = new int[depthCount];
            this.queryCandidateByDecision = new int[depthCount];
            this.maximumDistanceBySlice = new int[depthCount];
            this.farthestCellBySlice = new int[depthCount];
        }

        void prepareCompletionPrefixForTest(int[] state, int depth, long revision) {
            // Uses a charger that records nothing.
            prepareCompletionPrefixForTest(state, depth, revision, (units, reason) -> {
            });
        }

        void prepareCompletionPrefixForTest(int[] state, int depth, long revision, FineCspWorkCharger work) {
            // depth must stay below depthCount, and revision must be at least 1. The reset paths
            // store 0 as the revision.
            if (state == null || state.length < depth || depth < 1 || depth >= depthCount || revision < 1L) {
                throw new IllegalArgumentException("invalid C3 fine coverage test prefix");
            }
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_completion_witness_prepare");
            // The same prefix is installed as both published and query scratch. The witness and
            // cached uncovered count are cleared so nothing from an earlier prefix carries over.
            System.arraycopy(state, 0, candidateByDecision, 0, depth);
            publishedDepth = depth;
            System.arraycopy(state, 0, queryCandidateByDecision, 0, depth);
            queryScratchPrefixDepth = depth;
            queryScratchPrefixRevision = revision;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            cachedUncoveredPrefixDepth = 0;
            cachedUncoveredCount = 0;
            completionPrefixDepth = depth;
            completionPrefixRevision = revision;
        }

        void rotateScratchForTest() {
            // Only the scratch tags are cleared, so the scratch candidates stay in place but no
            // longer match.
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
        }

        boolean completionPrefixHitForTest(int depth, long revision, FineCspWorkCharger work) {
            Objects.requireNonNull(work, "C3 fine coverage test work authority");
            work.reserve(1L, "coverage_memo_revision_probe");
            return completionPrefixMatches(depth, revision);
        }

        void invalidateCompletionPrefixForTest(int depth, int index) {
            invalidateCompletionPrefixBeforeUpdate(depth, index);
        }

        // Installs a validated depth-5 base prefix with its minimum distances and
        // uncovered bitmap, resetting all other memo state.
        void prepareSparseBasePrefixForTest(
                List<UsableCell> coverageCells,
                int[] rootDecisions,
                long[] minimumSquaredByCell,
                long[] uncoveredWords) {
            // depthCount must be at least 7, leaving decisions beyond the depth-5 base.
            if (depthCount <= SPARSE_COMPLETION_BASE_PREFIX_DEPTH + 1
                    || coverageCells == null
                    || coverageCells.size() != cellCount
                    || rootDecisions == null
                    || rootDecisions.length < SPARSE_COMPLETION_BASE_PREFIX_DEPTH
                    || minimumSquaredByCell == null
                    || minimumSquaredByCell.length != cellCount
                    || uncoveredWords == null
                    || uncoveredWords.length != wordCount) {
                throw new IllegalArgumentException("invalid C3 fine sparse D5 test authority");
            }
            int tailBits = cellCount & 63;
            int uncoveredCount = 0;
            int maximumDistance = -1;
            int farthestCell = -1;
            RegionalSettlementPlan.Point farthest = null;
            // All inputs are validated before any field is written, so a rejected call leaves the
            // memo unchanged.
            for (int word = 0; word < wordCount; word++) {
                // Bits above cellCount in the last word must be zero, or the count would include
                // padding. With cellCount 70, tailBits is 6 and the last word may use only mask
                // 0x3F.
                long allowed = word == wordCount - 1 && tailBits != 0
                        ? (1L << tailBits) - 1L
                        : -1L;
                if ((uncoveredWords[word] & ~allowed) != 0L) {
                    throw new IllegalArgumentException("C3 fine sparse D5 test bitmap exposes padding bits");
                }
                uncoveredCount = Math.addExact(uncoveredCount, Long.bitCount(uncoveredWords[word]));
            }
            for (int cell = 0; cell < cellCount; cell++) {
                long minimumSquared = minimumSquaredByCell[cell];
                boolean uncovered = (uncoveredWords[cell >>> 6] & (1L << (cell & 63))) != 0L;
                // A cell's bit must be set exactly when its minimum squared distance exceeds the
                // coverage radius squared.
                if (minimumSquared < 0L
                        || uncovered != (minimumSquared > COVERAGE_RADIUS_SQUARED)) {
                    throw new IllegalArgumentException("C3 fine sparse D5 test minimum contradicts its bitmap");
                }
                RegionalSettlementPlan.Point point = coverageCells.get(cell).point();
                int distance = ceilDistance(minimumSquared);
                // Ties on rounded-up distance go to the smallest point by x then z, so the chosen
                // cell does not depend on cell order.
                if (distance > maximumDistance || (distance == maximumDistance
                        && (farthest == null || POINT_ORDER.compare(point, farthest) < 0))) {
                    maximumDistance = distance;
                    farthestCell = cell;
                    farthest = point;
                }
            }
            // Every slice other than depth 5 is reset to sentinels: Long.MIN_VALUE for minima, and
            // -1 for candidates, distances and cells.
            Arrays.fill(minimumSquaredBySlice, Long.MIN_VALUE);
            Arrays.fill(uncoveredWordsBySlice, 0L);
            Arrays.fill(candidateByDecision, -1);
            Arrays.fill(queryCandidateByDecision, -1);
            Arrays.fill(maximumDistanceBySlice, -1);
            Arrays.fill(farthestCellBySlice, -1);
            int slice = SPARSE_COMPLETION_BASE_PREFIX_DEPTH - 1;
            System.arraycopy(minimumSquaredByCell, 0, minimumSquaredBySlice,
                    slice * cellCount, cellCount);
            System.arraycopy(uncoveredWords, 0, uncoveredWordsBySlice,
                    slice * wordCount, wordCount);
            System.arraycopy(rootDecisions, 0, candidateByDecision, 0,
                    SPARSE_COMPLETION_BASE_PREFIX_DEPTH);
            maximumDistanceBySlice[slice] = maximumDistance;
            farthestCellBySlice[slice] = farthestCell;
            completionPrefixDepth = 0;
            completionPrefixRevision = 0L;
            completionWitnessCell = -1;
            completionWitnessX = 0;
            completionWitnessZ = 0;
            queryScratchPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            failurePrefixDepth = 0;
            failurePrefixRevision = 0L;
            cachedUncoveredCount = uncoveredCount;
            cachedUncoveredPrefixDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
            publishedDepth = SPARSE_COMPLETION_BASE_PREFIX_DEPTH;
        }

        // Invalidates the completion prefix and the cached uncovered count together.
        void invalidateCoverageStateForTest(int decision, int depth) {
            invalidateCompletionPrefixBeforeUpdate(decision, depth);
            invalidateCachedUncoveredBeforeUpdate(depth);
        }

        int publishedDepthForTest() {
            return publishedDepth;
        }

        int cachedUncoveredPrefixDepthForTest() {
            return cachedUncoveredPrefixDepth;
        }

        int cachedUncoveredCountForTest() {
            return cachedUncoveredCount;
        }

        long minimumSquaredForTest(int depth, int cell) {
            if (depth < 1 || depth > depthCount || cell < 0 || cell >= cellCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test cell");
            }
            return minimumSquaredBySlice[((depth - 1) * cellCount) + cell];
        }

        long uncoveredWordForTest(int depth, int word) {
            if (depth < 1 || depth > depthCount || word < 0 || word >= wordCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test word");
            }
            return uncoveredWordsBySlice[((depth - 1) * wordCount) + word];
        }

        /**
         * Decision accessors are 0-based, while the slice accessors above take a 1-based depth.
         */
        int candidateForTest(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test decision");
            }
            return candidateByDecision[depth];
        }

        int queryCandidateForTest(int depth) {
            if (depth < 0 || depth >= depthCount) {
                throw new IllegalArgumentException("invalid C3 fine query test decision");
            }
            return queryCandidateByDecision[depth];
        }

        int maximumDistanceForTest(int depth) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return maximumDistanceBySlice[depth - 1];
        }

        int farthestCellForTest(int depth) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("invalid C3 fine coverage test depth");
            }
            return farthestCellBySlice[depth - 1];
        }

        /**
         * This short form queries with revision 0.
         */
        private C3Coverage evaluate(FineCspProductionSearch fine, int[] state, int depth, FineCspWorkCharger work) {
            return evaluate(fine, state, depth, 0L, work);
        }

        private C3Coverage evaluate(
                FineCspProductionSearch fine,
                int[] state,
                int depth,
                long queryRevision,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine coverage memo search");
            Objects.requireNonNull(state, "C3 fine coverage selected values");
            Objects.requireNonNull(work, "C3 fine coverage work authority");
            // The search's cell list must have exactly cellCount entries so the slice offsets line
            // up.
            if (depth < 1 || depth > depthCount || fine.coverageCells.size() != cellCount
                    || queryRevision < 0L) {
                throw new IllegalArgumentException("C3 fine coverage memo query escaped authority");
            }
            int foundBoundary = probeQueryPrefix(fine, state, depth, work);
            return evaluatePreparedQuery(fine, state, depth, foundBoundary,
                    queryRevision, work);
        }

        int probeQueryPrefix(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                FineCspWorkCharger work
        ) {
            if (depth < 1 || depth > depthCount) {
                throw new IllegalArgumentException("C3 fine coverage probe escaped its prefix authority");
            }
            int boundary = 0;
            // Every slice up to depth is charged and placement-checked, even past the first
            // mismatch, so this probe always costs depth work units.
            for (int slice = 0; slice < depth; slice++) {
                work.reserve(1L, "coverage_memo_prefix_probe");
                fine.requireExactPlacement(state, slice);
                int candidate = state[slice];
                // The boundary grows only while every earlier slice matched, so one mismatch
                // freezes it. For example, published [4, 9, 2] against state [4, 7, 2] gives 1,
                // not 2.
                if (slice == boundary && slice < publishedDepth
                        && candidateByDecision[slice] == candidate) {
                    boundary++;
                }
            }
            return boundary;
        }

        int probeAdjacentQueryPrefix(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine adjacent coverage authority");
            Objects.requireNonNull(state, "C3 fine adjacent coverage selected values");
            Objects.requireNonNull(work, "C3 fine adjacent coverage work authority");
            if (depth <= 2 || depth > depthCount || cachedDepth != depth - 1) {
                throw new IllegalArgumentException("C3 fine adjacent coverage handoff escaped its prefix authority");
            }
            // The flat charge of 2 is taken before the failed-prefix check, so a handoff rejected
            // with IllegalStateException has still been charged.
            work.reserve(2L, "coverage_memo_adjacent_prefix_handoff");
            // The handoff needs a retained failure at this same depth with a revision of at least
            // 1. The published prefix must also be at least as long as the cached one.
            if (failurePrefixDepth != depth || failurePrefixRevision < 1L
                    || publishedDepth < cachedDepth) {
                throw new IllegalStateException("C3 fine adjacent coverage handoff lost its failed-prefix authority");
            }
            int index = depth - 1;
            fine.requireExactPlacement(state, index);
            int candidate = state[index];
            // Only the last decision is compared, because the first depth - 1 are taken as matched
            // by the caller's cachedDepth. A hit returns depth and a miss returns cachedDepth.
            return publishedDepth >= depth
                    && candidateByDecision[index] == candidate
                    ? depth
                    : cachedDepth;
        }

        long probeCompletionPrefixRevision(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            Objects.requireNonNull(fine, "C3 fine completion revision authority");
            Objects.requireNonNull(state, "C3 fine completion revision selected values");
            Objects.requireNonNull(work, "C3 fine completion revision work authority");
            // cachedDepth may range from -1 up to depth.
            if (depth < 1 || depth > depthCount || cachedDepth < -1 || cachedDepth > depth) {
                throw new IllegalArgumentException("C3 fine completion revision escaped its prefix authority");
            }
            // A fully cached prefix takes its revision from the retained failure and charges no
            // work. Otherwise one unit is charged and the authority is asked.
            if (cachedDepth == depth) {
                return requireRetainedFailurePrefixRevision(depth);
            }
            work.reserve(1L, "coverage_memo_revision_probe");
            return fine.selectedPrefixRevision(state, depth);
        }

        int probeQueryPrefixAfterRevisionMiss(
                FineSparseCoverageAuthority fine,
                int[] state,
                int depth,
                int cachedDepth,
                FineCspWorkCharger work
        ) {
            // A query exactly one decision past the cache uses the fixed-cost adjacent handoff.
            // Anything else pays the full per-slice probe, including depth 2 with cachedDepth 1.
            return depth > 2 && cachedDepth == depth - 1
                    ? probeAdjacentQueryPrefix(fine, state, depth, cachedDepth, work)
                    : probeQueryPrefix(fine, state, depth, work);
        }

        /**
         * Extends the memo from publishedDepth up to prefixDepth and returns the coverage
         * of the deepest prepared slice.
         */
        private C3Coverage evaluatePreparedQuery(FineCspProductionSearch search, int[] decisions,
                int prefixDepth, int publishedDepth, long prefixRevision, FineCspWorkCharger charger) {
            if (prefixDepth < 1 || prefixDepth > depthCount
                    || publishedDepth < 0 || publishedDepth > prefixDepth || prefixRevision < 0) {
                throw new IllegalArgumentException("C3 fine prepared coverage query escaped authority");
            }
            // The whole update is charged before any state changes, at cellCount per rewritten
            // slice. For example, 2000 cells from depth 0 to 6 cost 12000. The long multiply
            // throws instead of wrapping.
            charger.reserve(Math.multiplyExact(cellCount, (long) prefixDepth - publishedDepth),
                    "coverage_memo_update");
            invalidateCompletionPrefixBeforeUpdate(prefixDepth, publishedDepth);
            if (prefixRevision != 0L) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
            invalidateCachedUncoveredBeforeUpdate(publishedDepth);
            if (prefixRevision != 0L) {
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(decisions, 0, queryCandidateByDecision, 0, prefixDepth);
            }
            // Drops every slice above the update start before rewriting. Advancing publishedDepth
            // once per finished slice means a failure mid-loop leaves only complete slices
            // published.
            this.publishedDepth = publishedDepth;
            for (int depth = publishedDepth; depth < prefixDepth; depth++) {
                int candidate = decisions[depth];
                LocalPlaceEnvelope envelope = search.catalog.template(search.ordinalByDepth[depth]).envelope();
                int candidateX = search.authority.x(candidate);
                int candidateZ = search.authority.z(candidate);
                int offset = depth * cellCount;
                int previousOffset = offset - cellCount;
                int wordOffset = depth * wordCount;
                charger.reserve(wordCount, "coverage_memo_uncovered_clear");
                // Bits are only ever ORed in below, so a reused slice must be cleared first.
                Arrays.fill(uncoveredWordsBySlice, wordOffset, wordOffset + wordCount, 0L);
                int maximum = 0;
                int farthest = 0;
                RegionalSettlementPlan.Point farthestPoint = search.coverageCells.getFirst().point();
                // Counts uncovered cells only for the fifth slice, index 4. That count is what
                // canPrepareSparseCompletionParent later requires for a retained length of 5.
                boolean complete = depth + 1 == 5;
                int uncovered = 0;
                for (int cell = 0; cell < cellCount; cell++) {
                    UsableCell evidence = search.coverageCells.get(cell);
                    long currentSquared = envelope.squaredDistanceTo(
                            Math.subtractExact(evidence.point().x(), candidateX),
                            Math.subtractExact(evidence.point().z(), candidateZ));
                    // Slice d holds each cell's minimum squared distance over decisions 0..d, so
                    // each slice extends the one before it.
                    long pathSquared = depth == 0
                            ? currentSquared : Math.min(
                            minimumSquaredBySlice[previousOffset + cell], currentSquared);
                    minimumSquaredBySlice[offset + cell] = pathSquared;
                    if (pathSquared > COVERAGE_RADIUS_SQUARED) {
                        // Cell c maps to word c/64 and bit c%64, so cell 130 sets bit 2 of word 2.
                        uncoveredWordsBySlice[wordOffset + (cell >>> 6)] |= 1L << (cell & 63);
                        if (complete) uncovered++;
                    }
                    int minimumCurrent = ceilDistance(pathSquared);
                    // Ties on distance go to the smaller x, then the smaller z, the same as
                    // POINT_ORDER, so the farthest cell does not depend on cell order.
                    if (minimumCurrent > maximum
                            || minimumCurrent == maximum
                            && POINT_ORDER.compare(evidence.point(), farthestPoint) < 0) {
                        maximum = minimumCurrent;
                        farthest = cell;
                        farthestPoint = evidence.point();
                    }
                }
                maximumDistanceBySlice[depth] = maximum;
                farthestCellBySlice[depth] = farthest;
                if (complete) {
                    cachedUncoveredCount = uncovered;
                    cachedUncoveredPrefixDepth = depth + 1;
                }
                candidateByDecision[depth] = candidate;
                this.publishedDepth = depth + 1;
            }
            if (prefixRevision != 0L) {
                queryScratchPrefixDepth = prefixDepth;
                queryScratchPrefixRevision = prefixRevision;
            }
            int last = prefixDepth - 1;
            // When prefixDepth equals publishedDepth nothing is recomputed, and the stored slice
            // is returned.
            return new C3Coverage(maximumDistanceBySlice[last],
                    search.coverageCells.get(farthestCellBySlice[last]).point());
        }


        /**
         * Completes the final decision with the candidate, preparing the parent prefix first
         * when its revision no longer matches.
         */
        private C3Coverage completeExactlyWithCandidate(FineCspProductionSearch search,
                int[] decisions, int prefixDepth, int candidate, int retainedPrefixLength,
                FineCspWorkCharger charger) {
            Objects.requireNonNull(search, "C3 fine coverage memo search");
            Objects.requireNonNull(decisions, "C3 fine coverage selected values");
            Objects.requireNonNull(charger, "C3 fine coverage work authority");
            // The candidate must be the final decision of the active target, so the prefix is one
            // shorter than activeMaximumTargetCount.
            if (prefixDepth < 1 || prefixDepth >= depthCount
                    || prefixDepth != search.activeMaximumTargetCount - 1
                    || search.coverageCells.size() != cellCount
                    || retainedPrefixLength < -1
                    || retainedPrefixLength > prefixDepth) {
                throw new IllegalArgumentException(
                        "C3 fine coverage completion escaped its final decision");
            }
            boolean decidesFullPrefix = retainedPrefixLength == prefixDepth;
            long completionRevision = probeCompletionPrefixRevision(
                    search, decisions, prefixDepth, retainedPrefixLength, charger);
            // A retained length equal to prefixDepth skips preparation and relies on the already
            // prepared parent.
            if (!decidesFullPrefix
                    && !completionPrefixMatches(prefixDepth, completionRevision)) {
                int queryRevisionDepth = probeQueryPrefixAfterRevisionMiss(
                        search, decisions, prefixDepth,
                        decidesFullPrefix ? -1 : retainedPrefixLength,
                        charger);
                if (canPrepareSparseCompletionParent(prefixDepth, queryRevisionDepth)) {
                    prepareSparseCompletionParent(
                            search, decisions, prefixDepth, queryRevisionDepth,
                            completionRevision, charger);
                } else {
                    evaluatePreparedQuery(
                            search, decisions, prefixDepth, queryRevisionDepth,
                            completionRevision, charger);
                    publishCompletionPrefix(
                            search.coverageCells, prefixDepth, completionRevision, charger);
                }
            }
            int parentOffset = (prefixDepth - 1) * wordCount;
            int placementOrdinal = search.ordinalByDepth[prefixDepth];
            LocalPlaceEnvelope envelope = search.catalog.template(placementOrdinal).envelope();
            int candidateX = search.authority.x(candidate);
            int candidateZ = search.authority.z(candidate);
            C3Coverage coverage;
            // A parent published one slice short can only come from sparse preparation, so the
            // sparse completion is used. A full parent uses the dense slices, with the last slice
            // serving as the output area.
            if (publishedDepth == prefixDepth - 1) {
                coverage = completeSparsePreparedCoverageSliceExactly(
                        search, decisions, prefixDepth, completionRevision, envelope,
                        candidateX, candidateZ, charger);
            } else if (publishedDepth < prefixDepth) {
                throw new IllegalStateException(
                        "C3 fine exact completion has no prepared parent authority");
            } else {
                coverage = completePreparedCoverageSliceExactly(
                        search.coverageCells, minimumSquaredBySlice,
                        (prefixDepth - 1) * cellCount, minimumSquaredBySlice,
                        (depthCount - 1) * cellCount, uncoveredWordsBySlice, parentOffset,
                        wordCount, completionWitnessCell, completionWitnessX,
                        completionWitnessZ, envelope, candidateX, candidateZ, charger);
            }
            // A null coverage means the candidate failed, and it is recorded as a failure sibling
            // of length prefixDepth+1.
            if (coverage == null) {
                search.coverageFailureCandidates = publishFailureCandidates(
                        search.coverageFailureCandidates, prefixDepth + 1,
                        completionRevision, candidate, charger);
                search.coverageFailureWasLast = true;
            }
            return coverage;
        }

        /**
         * A revision of 0 never matches, so clearing a revision to 0 invalidates it. The sparse
         * depth-6 case is accepted with only slice 5 sparsely published.
         */
        private boolean completionPrefixMatches(int prefixDepth, long prefixRevision) {
            return prefixRevision >= 1L
                    && completionPrefixRevision == prefixRevision
                    && completionPrefixDepth == prefixDepth
                    && (publishedDepth >= prefixDepth
                    || prefixDepth == 6
                    && publishedDepth == prefixDepth - 1);
        }

        /**
         * A retained failure snapshot stays usable only while its parent completion record still
         * matches.
         */
        long requireRetainedFailurePrefixRevision(int prefixDepth) {
            long currentRevision = failurePrefixRevision;
            if (failurePrefixDepth != prefixDepth
                    || !completionPrefixMatches(prefixDepth, currentRevision)) {
                throw new IllegalStateException(
                        "C3 fine retained sibling lost its failed-prefix authority");
            }
            return currentRevision;
        }

        /**
         * The sparse route applies only when completing depth 6 from a retained depth-5 prefix
         * whose uncovered count is still cached. Its cost must not exceed the dense cellCount. For
         * example, with 1000 cells and 16 words, 900 uncovered costs 917 and is allowed, while 990
         * costs 1007 and is not.
         */
        boolean canPrepareSparseCompletionParent(
                int prefixDepth, int retainedPrefixLength) {
            return prefixDepth == 6
                    && retainedPrefixLength == prefixDepth - 1
                    && publishedDepth >= retainedPrefixLength
                    && cachedUncoveredPrefixDepth == retainedPrefixLength
                    && cachedUncoveredCount >= 0
                    && cachedUncoveredCount <= cellCount
                    && Math.addExact(
                    Math.addExact((long) cachedUncoveredCount, (long) wordCount), 1L)
                    <= (long) cellCount;
        }

        /**
         * Writes minimum distances in slice prefixDepth-1 only for cells still uncovered in slice
         * retainedPrefixLength-1. Covered cells stay covered because a path minimum can only
         * shrink, so their entries are left unwritten. The slice maximum and farthest cell
         * describe only still-uncovered cells, and the maximum is -1 when none remain.
         */
        void prepareSparseCompletionParent(
                FineSparseCoverageAuthority authority, int[] decisions,
                int prefixDepth, int retainedPrefixLength, long prefixRevision,
                FineCspWorkCharger charger) {
            List<UsableCell> cells = Objects.requireNonNull(
                    authority.coverageCells(), "C3 fine sparse completion cells");
            if (!canPrepareSparseCompletionParent(prefixDepth, retainedPrefixLength)
                    || prefixRevision < 1L || cells.size() != cellCount) {
                throw new IllegalStateException(
                        "C3 fine sparse completion escaped its D5 authority");
            }
            int reducedIndex = decisions[prefixDepth - 1];
            charger.reserve(Math.addExact(
                            Math.addExact((long) cachedUncoveredCount, (long) wordCount), 1L),
                    "coverage_memo_sparse_parent_prepare");
            invalidateCompletionPrefixBeforeUpdate(prefixDepth, retainedPrefixLength);
            invalidateCachedUncoveredBeforeUpdate(retainedPrefixLength);
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            System.arraycopy(decisions, 0, queryCandidateByDecision, 0, prefixDepth);
            publishedDepth = retainedPrefixLength;
            LocalPlaceEnvelope envelope = authority.envelopeAtDepth(prefixDepth - 1);
            int candidateX = authority.candidateX(reducedIndex);
            int candidateZ = authority.candidateZ(reducedIndex);
            int parentOffset = (retainedPrefixLength - 1) * cellCount;
            int selectedOffset = (prefixDepth - 1) * cellCount;
            int parentWordOffset = (retainedPrefixLength - 1) * wordCount;
            int selectedWordOffset = (prefixDepth - 1) * wordCount;
            int finalBits = cellCount & 63;
            int uncoveredTotal = 0;
            int newUncoveredCount = 0;
            int farthest = -1;
            int farthestCell = -1;
            int farthestX = 0;
            int farthestZ = 0;
            for (int word = 0; word < wordCount; word++) {
                // Masks the padding bits of the last word. For example, 100 cells use 2 words and
                // 100 & 63 = 36 valid bits in the last one. A cell count that is a multiple of 64
                // keeps the full mask.
                long validMask = word == wordCount - 1 && finalBits != 0
                        ? (1L << finalBits) - 1L : -1L;
                long parentWord = uncoveredWordsBySlice[parentWordOffset + word];
                if ((parentWord & ~validMask) != 0L) {
                    throw new IllegalStateException(
                            "C3 fine D5 uncovered bitmap exposes padding bits");
                }
                long bits = parentWord & validMask;
                uncoveredTotal = Math.addExact(uncoveredTotal, Long.bitCount(bits));
                long retainedBits = 0L;
                while (bits != 0L) {
                    int low = Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int cellIndex = (word << 6) + low;
                    UsableCell cell = cells.get(cellIndex);
                    long currentSquared = envelope.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    long pathSquared = Math.min(
                            minimumSquaredBySlice[parentOffset + cellIndex], currentSquared);
                    minimumSquaredBySlice[selectedOffset + cellIndex] = pathSquared;
                    if (pathSquared > COVERAGE_RADIUS_SQUARED) {
                        retainedBits |= 1L << low;
                        int pathDistance = ceilDistance(pathSquared);
                        int pointX = cell.point().x();
                        int pointZ = cell.point().z();
                        // Applies the same x-then-z tie order as POINT_ORDER. farthestCell < 0
                        // accepts the first uncovered cell.
                        if (pathDistance > farthest
                                || pathDistance == farthest && (
                                farthestCell < 0 || pointX < farthestX
                                        || pointX == farthestX
                                        && pointZ < farthestZ)) {
                            farthest = pathDistance;
                            farthestCell = cellIndex;
                            farthestX = pointX;
                            farthestZ = pointZ;
                        }
                    }
                }
                newUncoveredCount = Math.addExact(
                        newUncoveredCount, Long.bitCount(retainedBits));
                uncoveredWordsBySlice[selectedWordOffset + word] = retainedBits;
            }
            // The bitmap population must equal the cached count from the dense pass, otherwise the
            // cached depth-5 state is inconsistent.
            if (uncoveredTotal != cachedUncoveredCount
                    || farthestCell < 0 && newUncoveredCount != 0) {
                throw new IllegalStateException(
                        "C3 fine cached D5 uncovered count contradicted its exact bitmap");
            }
            maximumDistanceBySlice[prefixDepth - 1] = farthest;
            farthestCellBySlice[prefixDepth - 1] = farthestCell;
            // With no uncovered cell left, no witness is kept and its coordinates are zeroed.
            int witness = newUncoveredCount == 0 ? -1 : farthestCell;
            int retentionX = witness < 0 ? 0 : farthestX;
            int retentionZ = witness < 0 ? 0 : farthestZ;
            queryScratchPrefixDepth = prefixDepth;
            queryScratchPrefixRevision = prefixRevision;
            completionWitnessCell = witness;
            completionWitnessX = retentionX;
            completionWitnessZ = retentionZ;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        /**
         * Records the farthest cell of the prefix slice as the completion witness when the
         * slice leaves cells uncovered.
         */
        private void publishCompletionPrefix(List<UsableCell> cells, int prefixDepth,
                long prefixRevision, FineCspWorkCharger charger) {
            Objects.requireNonNull(cells, "C3 fine coverage completion cells");
            Objects.requireNonNull(charger, "C3 fine coverage completion-prefix work authority");
            if (prefixDepth < 1 || prefixDepth >= depthCount || prefixRevision < 1L
                    || publishedDepth < prefixDepth || cells.size() != cellCount) {
                throw new IllegalStateException(
                        "C3 fine coverage completion prefix escaped its prepared slice");
            }
            charger.reserve(1L, "coverage_completion_witness_prepare");
            int witnessCell = -1;
            int witnessX = 0;
            int witnessZ = 0;
            // A witness is recorded only when the prefix leaves some cell beyond 1500 blocks.
            // Otherwise -1 means any candidate completes coverage.
            if (maximumDistanceBySlice[prefixDepth - 1] > 1500) {
                witnessCell = farthestCellBySlice[prefixDepth - 1];
                if (witnessCell < 0 || witnessCell >= cellCount) {
                    throw new IllegalStateException(
                            "C3 fine coverage completion witness escaped its prepared slice");
                }
                RegionalSettlementPlan.Point point = cells.get(witnessCell).point();
                witnessX = point.x();
                witnessZ = point.z();
            }
            completionWitnessCell = witnessCell;
            completionWitnessX = witnessX;
            completionWitnessZ = witnessZ;
            completionPrefixDepth = prefixDepth;
            completionPrefixRevision = prefixRevision;
        }

        private void invalidateCompletionPrefixBeforeUpdate(int requestedPrefixDepth,
                int updateFrom) {
            if (requestedPrefixDepth < 1 || requestedPrefixDepth > depthCount
                    || updateFrom < 0 || updateFrom > requestedPrefixDepth) {
                throw new IllegalArgumentException(
                        "C3 fine coverage update escaped its prefix authority");
            }
            // Clears the completion record only when this update rewrites a slice it depends on.
            // For example, a record at depth 4 is cleared by an update from 2 up to 5, but not by
            // one starting at 4.
            if (completionPrefixRevision != 0L
                    && requestedPrefixDepth >= completionPrefixDepth
                    && updateFrom < completionPrefixDepth) {
                completionPrefixRevision = 0L;
                completionPrefixDepth = 0;
            }
        }

        private void invalidateCachedUncoveredBeforeUpdate(int updateFrom) {
            if (updateFrom < 0 || updateFrom > depthCount) {
                throw new IllegalArgumentException(
                        "C3 fine uncovered-count update escaped its prefix authority");
            }
            // The cached count describes slice cachedUncoveredPrefixDepth-1, so any update
            // starting below that depth invalidates it.
            if (cachedUncoveredPrefixDepth > updateFrom) {
                cachedUncoveredPrefixDepth = 0;
                cachedUncoveredCount = 0;
            }
        }

        /** Publishes the rejected D5 sibling path without aliasing returned query snapshots. */
        int[] publishFailureCandidates(int[] previousFailure, int failureLength,
                long prefixRevision, int completingCandidate, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "C3 fine coverage failure work authority");
            // The previous failure array must not be the live query scratch. Otherwise the swap
            // below would hand the caller the array that later queries overwrite.
            if (previousFailure == null || previousFailure == queryCandidateByDecision
                    || previousFailure.length != depthCount
                    || failureLength < 2 || failureLength > depthCount
                    || prefixRevision < 1L || completingCandidate < 0) {
                throw new IllegalStateException(
                        "C3 fine coverage failure escaped its active target");
            }
            int parentDepth = failureLength - 1;
            if (!completionPrefixMatches(parentDepth, prefixRevision)) {
                throw new IllegalStateException(
                        "C3 fine coverage failure escaped its prepared prefix");
            }
            // A sibling failure under the same failed parent only overwrites the final entry in
            // place. The parent prefix stored in that array is unchanged.
            if (failurePrefixRevision == prefixRevision
                    && failurePrefixDepth == parentDepth) {
                charger.reserve(1L, "coverage_failure_snapshot_publish");
                previousFailure[parentDepth] = completingCandidate;
                return previousFailure;
            }
            if (queryScratchPrefixRevision != prefixRevision
                    || queryScratchPrefixDepth != parentDepth) {
                if (publishedDepth < parentDepth) {
                    throw new IllegalStateException(
                            "C3 fine sparse coverage failure lost its query snapshot");
                }
                // Rebuilding the snapshot from candidateByDecision is only valid while the dense
                // slices reach the parent depth.
                charger.reserve(parentDepth, "coverage_failure_snapshot_rebuild");
                queryScratchPrefixRevision = 0L;
                queryScratchPrefixDepth = 0;
                System.arraycopy(candidateByDecision, 0, queryCandidateByDecision, 0, parentDepth);
                queryScratchPrefixDepth = parentDepth;
                queryScratchPrefixRevision = prefixRevision;
            }
            charger.reserve(1L, "coverage_failure_snapshot_publish");
            queryCandidateByDecision[parentDepth] = completingCandidate;
            int[] returned = queryCandidateByDecision;
            int authorityDepth = failurePrefixDepth;
            long authorityRevision = failurePrefixRevision;
            // Swaps buffers: the filled scratch array becomes the returned failure snapshot, and
            // the caller's previous failure array becomes the new query scratch. The scratch
            // revision and depth are set to the old failure authority because that array still
            // holds the old failure's prefix.
            queryCandidateByDecision = previousFailure;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = authorityDepth;
            queryScratchPrefixRevision = authorityRevision;
            failurePrefixDepth = parentDepth;
            failurePrefixRevision = prefixRevision;
            return returned;
        }

        /**
         * Only revision tags are cleared. Slice data and publishedDepth are kept for later dense
         * updates.
         */
        void resetRevisions() {
            completionPrefixRevision = 0L;
            completionPrefixDepth = 0;
            queryScratchPrefixRevision = 0L;
            queryScratchPrefixDepth = 0;
            failurePrefixRevision = 0L;
            failurePrefixDepth = 0;
        }

        static boolean completesCoverageSlice(List<UsableCell> cells, long[] minimumSquaredByCell,
                int offset, int cellCount, int maximumDistanceBlocks, int witnessCell,
                LocalPlaceEnvelope envelope, int candidateX, int candidateZ,
                FineCspWorkCharger charger) {
            validateCoverageSlice(cells, minimumSquaredByCell, offset, cellCount, witnessCell,
                    envelope, charger);
            charger.reserve(1L, "coverage_completion_witness");
            // At most 1500 blocks everywhere means the prefix already covers all cells, so no
            // probe is charged.
            if (maximumDistanceBlocks <= 1500) {
                return true;
            }
            charger.reserve(1L, "coverage_completion_probe");
            UsableCell witness = cells.get(witnessCell);
            return completesAfterWitnessProbe(cells, minimumSquaredByCell, offset, cellCount,
                    witnessCell, witness.point().x(), witness.point().z(), envelope,
                    candidateX, candidateZ, charger);
        }

        /** Probes the prepared witness, if there is one, against the candidate. */
        static boolean completesPreparedCoverageSlice(List<UsableCell> cells,
                long[] minimumSquaredByCell, int offset, int cellCount, int witnessCell,
                int witnessX, int witnessZ, LocalPlaceEnvelope envelope,
                int candidateX, int candidateZ, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, minimumSquaredByCell, offset, cellCount, envelope,
                    charger);
            if (witnessCell < -1 || witnessCell >= cells.size()) {
                throw new IllegalArgumentException(
                        "C3 fine prepared coverage witness escaped its authority");
            }
            // A witness of -1 means the prepared prefix already covers every cell.
            if (witnessCell < 0) return true;
            charger.reserve(1L, "coverage_completion_probe");
            return completesAfterWitnessProbe(cells, minimumSquaredByCell, offset, cellCount,
                    witnessCell, witnessX, witnessZ, envelope, candidateX, candidateZ, charger);
        }

        C3Coverage completeSparsePreparedCoverageSliceExactly(
                FineSparseCoverageAuthority authority,
                int[] values,
                int depth,
                long revision,
                LocalPlaceEnvelope candidate,
                int candidateX,
                int candidateZ,
                FineCspWorkCharger charger
        ) {
            Objects.requireNonNull(authority, "C3 fine sparse completion search");
            Objects.requireNonNull(values, "C3 fine sparse completion selected values");
            Objects.requireNonNull(candidate, "C3 fine sparse completion candidate envelope");
            Objects.requireNonNull(charger, "C3 fine sparse completion work authority");
            List<UsableCell> cells = Objects.requireNonNull(authority.coverageCells(), "C3 fine sparse completion cells");
            int parentDepth = depth - 1;
            // Exact completion runs only at depth 6. It must sit on a published depth-5 prefix
            // whose cached uncovered count, revision and cell count still match, so the bitmaps
            // and slices below describe the same prefix.
            if (depth != 6
                    || publishedDepth != parentDepth
                    || cachedUncoveredPrefixDepth != parentDepth
                    || cachedUncoveredCount < 0
                    || cachedUncoveredCount > cellCount
                    || !completionPrefixMatches(depth, revision)
                    || cells.size() != cellCount) {
                throw new IllegalStateException("C3 fine sparse exact completion escaped its prepared authority");
            }
            // Slices are laid out depth-major with cellCount entries each. Depth d starts at (d -
            // 1) * cellCount, and the last slice holds the full distances; e.g. 100 cells put
            // depth 6 at 500.
            int parentBase = (parentDepth - 1) * cellCount;
            int sliceBase = (depth - 1) * cellCount;
            int fullBase = (depthCount - 1) * cellCount;
            int parentWordBase = (parentDepth - 1) * wordCount;
            int wordBase = (depth - 1) * wordCount;
            validateCoverageAuthority(cells, uncoveredWordsBySlice, wordBase, wordCount, candidate, charger);
            if (completionWitnessCell < -1 || completionWitnessCell >= cellCount) {
                throw new IllegalStateException("C3 fine sparse completion witness escaped its U6 bitmap");
            }
            // With no witness nothing is probed and covered stays 0, so the final check then
            // requires an empty depth-6 uncovered bitmap.
            int covered = 0;
            if (completionWitnessCell >= 0) {
                charger.reserve(1L, "coverage_completion_probe");
                long squared = candidate.squaredDistanceTo(Math.subtractExact(completionWitnessX, candidateX),
                        Math.subtractExact(completionWitnessZ, candidateZ));
                // The witness is probed first, so a candidate that cannot reach it returns null
                // before any other cell is charged.
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                minimumSquaredBySlice[fullBase + completionWitnessCell] = squared;
                covered = 1;
                for (int word = 0; word < wordCount; word++) {
                    charger.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWordsBySlice[wordBase + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        int index = (word << 6) + bit;
                        // The witness was already probed and counted, so its bit is skipped. If
                        // the witness is not in the bitmap, covered ends one above the bitmap
                        // count and the final check throws.
                        if (index == completionWitnessCell) {
                            continue;
                        }
                        if (index >= cellCount) {
                            throw new IllegalStateException("C3 fine sparse U6 bitmap exposes padding bits");
                        }
                        charger.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = cells.get(index);
                        squared = candidate.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), candidateX),
                                Math.subtractExact(cell.point().z(), candidateZ));
                        // A single cell outside the 1500-block radius rules the candidate out.
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        minimumSquaredBySlice[fullBase + index] = squared;
                        covered = Math.incrementExact(covered);
                    }
                }
            }
            if (covered > cachedUncoveredCount) {
                throw new IllegalStateException("C3 fine sparse U6 count escaped its U5 parent");
            }
            int missing = cachedUncoveredCount - covered;
            int unchanged = cellCount - cachedUncoveredCount;
            // Charges the whole tail in one reservation: one unit per uncovered cell not probed,
            // two per cell the prefix already covers, and one per word; e.g. 100 cells, 10
            // uncovered, 4 probed and 2 words reserve 6 + 180 + 2 = 188.
            charger.reserve(Math.addExact(Math.addExact(missing, Math.multiplyExact(2L, unchanged)), wordCount),
                    "coverage_completion_sparse_exact_tail");
            // The decision is read from values[depth - 1] and paired with the envelope and
            // coordinates at that same index.
            int parentSelected = values[depth - 1];
            LocalPlaceEnvelope parent = authority.envelopeAtDepth(depth - 1);
            int parentX = authority.candidateX(parentSelected);
            int parentZ = authority.candidateZ(parentSelected);
            int farthestDistance = maximumDistanceBySlice[depth - 1];
            int farthestIndex = farthestCellBySlice[depth - 1];
            int farthestX = 0;
            int farthestZ = 0;
            if (farthestIndex >= 0) {
                if (farthestIndex >= cellCount) {
                    throw new IllegalStateException("C3 fine sparse D6 farthest escaped its partial slice");
                }
                RegionalSettlementPlan.Point farthest = cells.get(farthestIndex).point();
                farthestX = farthest.x();
                farthestZ = farthest.z();
            } else if (covered != 0 || farthestDistance != -1) {
                throw new IllegalStateException("C3 fine sparse D6 reduction contradicted its U5 partition");
            }
            boolean needFarthest = covered == 0;
            // While cells stay uncovered, the witness must be the recorded farthest cell and lie
            // beyond 1500 blocks. The farthest cell is recomputed below only when nothing was
            // probed.
            if (!needFarthest && (farthestDistance <= 1500 || completionWitnessCell != farthestIndex)) {
                throw new IllegalStateException("C3 fine sparse D6 witness contradicted its U6 maximum");
            }
            int bestCeil = -1;
            int bestCell = -1;
            int bestX = 0;
            int bestZ = 0;
            int oldUncovered = 0;
            int nextUncovered = 0;
            // Masks the padding bits of the last word; e.g. 100 cells give 2 words and a tail of
            // 36, so only the low 36 bits of word 1 are valid.
            int validTail = cellCount & 63;
            for (int word = 0; word < wordCount; word++) {
                long valid = word == wordCount - 1 && validTail != 0 ? (1L << validTail) - 1L : -1L;
                long oldWord = uncoveredWordsBySlice[parentWordBase + word];
                long newWord = uncoveredWordsBySlice[wordBase + word];
                // The depth-6 uncovered set must be a subset of the depth-5 set, and neither may
                // set padding bits.
                if (((oldWord | newWord) & ~valid) != 0L || (newWord & ~oldWord) != 0L) {
                    throw new IllegalStateException("C3 fine sparse U5/U6 partition escaped its exact bitmaps");
                }
                long parentValid = oldWord & valid;
                long newValid = newWord & valid;
                oldUncovered = Math.addExact(oldUncovered, Long.bitCount(parentValid));
                nextUncovered = Math.addExact(nextUncovered, Long.bitCount(newValid));
                // Cells the prefix leaves uncovered: their full distance was set by the probes above.
                long uncovered = newValid;
                while (uncovered != 0L) {
                    int bit = Long.numberOfTrailingZeros(uncovered);
                    uncovered &= uncovered - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    int ceil = ceilDistance(minimumSquaredBySlice[fullBase + index]);
                    int x = cell.point().x();
                    int z = cell.point().z();
                    // Ties on the rounded-up distance go to the smaller x, then the smaller z, so
                    // the reported cell does not depend on iteration order.
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Cells uncovered by the parent prefix but covered by the selected decision.
                long changedSelected = parentValid & ~newValid;
                while (changedSelected != 0L) {
                    int bit = Long.numberOfTrailingZeros(changedSelected);
                    changedSelected &= changedSelected - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    // Cells covered by the selected decision keep the depth-6 slice minimum
                    // already stored; only the candidate distance is combined here.
                    long sliceMinimum = minimumSquaredBySlice[sliceBase + index];
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (needFarthest) {
                        int distance = ceilDistance(sliceMinimum);
                        if (distance > farthestDistance || distance == farthestDistance
                                && (farthestIndex < 0 || x < farthestX || x == farthestX && z < farthestZ)) {
                            farthestDistance = distance;
                            farthestIndex = index;
                            farthestX = x;
                            farthestZ = z;
                        }
                    }
                    long squared = candidate.squaredDistanceTo(
                            Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    int fullCeil = ceilDistance(Math.min(sliceMinimum, squared));
                    if (fullCeil > bestCeil || fullCeil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = fullCeil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Cells already covered by the parent prefix: extend their minimum with the selected decision.
                long alreadyCovered = valid & ~parentValid;
                while (alreadyCovered != 0L) {
                    int bit = Long.numberOfTrailingZeros(alreadyCovered);
                    alreadyCovered &= alreadyCovered - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    // Cells covered earlier get their depth-6 minimum from the parent minimum and
                    // the depth - 1 envelope, written into this slice before use.
                    long squared = parent.squaredDistanceTo(Math.subtractExact(cell.point().x(), parentX),
                            Math.subtractExact(cell.point().z(), parentZ));
                    long minimum = Math.min(minimumSquaredBySlice[parentBase + index], squared);
                    minimumSquaredBySlice[sliceBase + index] = minimum;
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (needFarthest) {
                        int distance = ceilDistance(minimum);
                        if (distance > farthestDistance || distance == farthestDistance
                                && (farthestIndex < 0 || x < farthestX || x == farthestX && z < farthestZ)) {
                            farthestDistance = distance;
                            farthestIndex = index;
                            farthestX = x;
                            farthestZ = z;
                        }
                    }
                    int fullCeil = ceilDistance(Math.min(minimum,
                            candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                                    Math.subtractExact(cell.point().z(), candidateZ))));
                    if (fullCeil > bestCeil || fullCeil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = fullCeil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
            }
            // Publishes only when the recounted bitmaps match the cached count and the probes, a
            // witness exists exactly when something was probed, and the worst cell lies within
            // 1500 blocks.
            if (oldUncovered == cachedUncoveredCount && nextUncovered == covered
                    && (covered == 0) == (completionWitnessCell < 0) && farthestIndex >= 0 && bestCell >= 0
                    && bestCeil <= 1500) {
                // The result is built before any field changes. A failed check leaves
                // publishedDepth and the per-depth arrays untouched, though distance entries
                // written above stay written.
                C3Coverage coverage = new C3Coverage(bestCeil, cells.get(bestCell).point());
                maximumDistanceBySlice[depth - 1] = farthestDistance;
                farthestCellBySlice[depth - 1] = farthestIndex;
                candidateByDecision[depth - 1] = parentSelected;
                this.publishedDepth = depth;
                return coverage;
            }
            throw new IllegalStateException("C3 fine sparse exact completion contradicted its partition");
        }

        static C3Coverage completePreparedCoverageSliceExactly(List<UsableCell> cells, long[] parentDistances,
                int parentBase, long[] scratch, int scratchBase, long[] uncoveredWords, int wordBase, int words,
                int witnessCell, int witnessX, int witnessZ, LocalPlaceEnvelope candidate, int candidateX,
                int candidateZ, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, uncoveredWords, wordBase, words, candidate, charger);
            Objects.requireNonNull(parentDistances, "C3 fine parent coverage distances");
            Objects.requireNonNull(scratch, "C3 fine terminal coverage scratch");
            // Both the parent slice and the scratch slice must hold cells.size() entries from
            // their base, and the witness must be -1 or a cell index.
            if (parentBase < 0 || parentBase > parentDistances.length - cells.size()
                    || scratchBase < 0 || scratchBase > scratch.length - cells.size()
                    || witnessCell < -1 || witnessCell >= cells.size()) {
                throw new IllegalArgumentException("C3 fine exact completion escaped its parent slice");
            }
            int covered = 0;
            if (witnessCell >= 0) {
                charger.reserve(1L, "coverage_completion_probe");
                long squared = candidate.squaredDistanceTo(Math.subtractExact(witnessX, candidateX),
                        Math.subtractExact(witnessZ, candidateZ));
                if (squared > COVERAGE_RADIUS_SQUARED) {
                    return null;
                }
                // Probed distances go to scratch, so this method never writes the parent slice.
                scratch[scratchBase + witnessCell] = squared;
                covered = 1;
                for (int word = 0; word < words; word++) {
                    charger.reserve(1L, "coverage_completion_word");
                    long bits = uncoveredWords[wordBase + word];
                    while (bits != 0L) {
                        int bit = Long.numberOfTrailingZeros(bits);
                        bits &= bits - 1L;
                        int index = (word << 6) + bit;
                        if (index == witnessCell) {
                            continue;
                        }
                        if (index >= cells.size()) {
                            throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                        }
                        charger.reserve(1L, "coverage_completion_probe");
                        UsableCell cell = cells.get(index);
                        squared = candidate.squaredDistanceTo(
                                Math.subtractExact(cell.point().x(), candidateX),
                                Math.subtractExact(cell.point().z(), candidateZ));
                        if (squared > COVERAGE_RADIUS_SQUARED) {
                            return null;
                        }
                        scratch[scratchBase + index] = squared;
                        covered = Math.incrementExact(covered);
                    }
                }
            }
            // Reserves one unit per cell not probed plus one per word; e.g. 100 cells, 4 probed
            // and 2 words reserve 98.
            charger.reserve(Math.addExact((long) Math.subtractExact(cells.size(), covered), (long) words),
                    "coverage_completion_exact_complement");
            int bestCeil = -1;
            int bestCell = -1;
            int bestX = 0;
            int bestZ = 0;
            int validTail = cells.size() & 63;
            for (int word = 0; word < words; word++) {
                long valid = word == words - 1 && validTail != 0 ? (1L << validTail) - 1L : -1L;
                // Cells probed above, including the witness.
                long probed = witnessCell < 0 ? 0L : uncoveredWords[wordBase + word] & valid;
                if (witnessCell >= 0 && word == witnessCell >>> 6) {
                    // The witness bit is added explicitly because the probe loop skipped it
                    // whether or not it sits in the bitmap.
                    probed |= 1L << (witnessCell & 63);
                }
                long pending = probed;
                while (pending != 0L) {
                    int bit = Long.numberOfTrailingZeros(pending);
                    pending &= pending - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    int ceil = ceilDistance(scratch[scratchBase + index]);
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
                // Remaining cells combine the parent distance with the candidate.
                long rest = valid & ~probed;
                while (rest != 0L) {
                    int bit = Long.numberOfTrailingZeros(rest);
                    rest &= rest - 1L;
                    int index = (word << 6) + bit;
                    UsableCell cell = cells.get(index);
                    long squared = candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ));
                    // A cell's distance is the nearer of the parent prefix and the candidate,
                    // rounded up before the comparison with 1500.
                    int ceil = ceilDistance(Math.min(parentDistances[parentBase + index], squared));
                    int x = cell.point().x();
                    int z = cell.point().z();
                    if (ceil > bestCeil || ceil == bestCeil
                            && (bestCell < 0 || x < bestX || x == bestX && z < bestZ)) {
                        bestCeil = ceil;
                        bestCell = index;
                        bestX = x;
                        bestZ = z;
                    }
                }
            }
            if (bestCell >= 0 && bestCeil <= 1500) {
                return new C3Coverage(bestCeil, cells.get(bestCell).point());
            }
            throw new IllegalStateException("C3 fine exact completion contradicted its parent coverage slice");
        }

        /**
         * Runs the same checks as validateCoverageAuthority, and also requires the cell index to
         * lie inside the list.
         */
        private static void validateCoverageSlice(List<UsableCell> cells, long[] uncoveredWords, int wordBase,
                int words, int cell, LocalPlaceEnvelope candidate, FineCspWorkCharger charger) {
            validateCoverageAuthority(cells, uncoveredWords, wordBase, words, candidate, charger);
            if (cell >= 0 && cell < cells.size()) {
                return;
            }
            throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
        }

        /**
         * Accepts only a non-empty cell list, a word count of exactly ceil(cells / 64), and a word
         * window that fits inside the array.
         */
        private static void validateCoverageAuthority(List<UsableCell> cells, long[] uncoveredWords, int wordBase,
                int words, LocalPlaceEnvelope candidate, FineCspWorkCharger charger) {
            Objects.requireNonNull(cells, "C3 fine coverage cells");
            Objects.requireNonNull(uncoveredWords, "C3 fine uncovered coverage words");
            Objects.requireNonNull(candidate, "C3 fine coverage candidate envelope");
            Objects.requireNonNull(charger, "C3 fine coverage work authority");
            if (!cells.isEmpty() && words == wordCount(cells.size()) && wordBase >= 0
                    && wordBase <= uncoveredWords.length - words) {
                return;
            }
            throw new IllegalArgumentException("C3 fine coverage slice escaped its authority");
        }

        /**
         * This is a feasibility test only and writes no distances. The witness probe is not
         * charged, but each word and each other probe is.
         */
        private static boolean completesAfterWitnessProbe(List<UsableCell> cells, long[] uncoveredWords,
                int wordBase, int words, int witnessCell, int witnessX, int witnessZ, LocalPlaceEnvelope candidate,
                int candidateX, int candidateZ, FineCspWorkCharger charger) {
            if (candidate.squaredDistanceTo(Math.subtractExact(witnessX, candidateX),
                    Math.subtractExact(witnessZ, candidateZ)) > COVERAGE_RADIUS_SQUARED) {
                return false;
            }
            for (int word = 0; word < words; word++) {
                charger.reserve(1L, "coverage_completion_word");
                long bits = uncoveredWords[wordBase + word];
                while (bits != 0L) {
                    int bit = Long.numberOfTrailingZeros(bits);
                    bits &= bits - 1L;
                    int index = (word << 6) + bit;
                    if (index == witnessCell) {
                        continue;
                    }
                    if (index >= cells.size()) {
                        throw new IllegalStateException("C3 fine uncovered bitmap exposes padding bits");
                    }
                    charger.reserve(1L, "coverage_completion_probe");
                    UsableCell cell = cells.get(index);
                    if (candidate.squaredDistanceTo(Math.subtractExact(cell.point().x(), candidateX),
                            Math.subtractExact(cell.point().z(), candidateZ)) > COVERAGE_RADIUS_SQUARED) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Depth count is limited to 1..15. The model is a 512-byte base plus the long distance
         * slices, the long bitmap words and five int arrays of depthCount entries; e.g. 6 depths
         * of 100 cells model 600 longs, 12 longs and five arrays of 6 ints.
         */
        static long modeledBytes(int depthCount, int cellCount) {
            if (depthCount < 1 || depthCount > 15 || cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage memo authority");
            }
            return Math.addExact(
                    Math.addExact(
                            Math.addExact(
                                    512L,
                                    FinePrimaryDistanceCache.primitiveArrayBytes(Math.multiplyExact(depthCount, cellCount), Long.BYTES)
                            ),
                            FinePrimaryDistanceCache.primitiveArrayBytes(Math.multiplyExact(depthCount, wordCount(cellCount)), Long.BYTES)
                    ),
                    Math.multiplyExact(5L, FinePrimaryDistanceCache.primitiveArrayBytes(depthCount, Integer.BYTES))
            );
        }

        private static int wordCount(int cellCount) {
            if (cellCount < 1) {
                throw new IllegalArgumentException("invalid C3 fine coverage cell count");
            }
            // Rounds up to whole 64-bit words in long arithmetic, so Integer.MAX_VALUE cells does
            // not overflow before the shift; 64 cells give 1 word and 65 give 2.
            return Math.toIntExact(Math.addExact(cellCount, 63L) >>> 6);
        }

        int publishedDepth() {
            return publishedDepth;
        }

    }

    private static int[] fineTraderCandidateOrder(ZoneGrid grid, C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int traderIndex, RegionalSettlementPlan.Point point) {
        // Delegates with null as the last argument.
        return fineTraderCandidateOrder(grid, authority, traderIndex, point, null);
    }

	/**
	 * Orders every supported trader candidate by squared distance to the coarse
	 * anchor, then by the zone tie-breaker, then by x and z.
	 */
	static int[] fineTraderCandidateOrder(
			ZoneGrid grid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor,
			FineCspWorkCharger solverWork) {
		int supportCount = candidateAuthority.supportedCandidateCount(traderOrdinal);
		if (solverWork != null) {
			solverWork.reserve(supportCount, "csp_trader_order_allocation");
		}
		int[] ordered = new int[supportCount];
		int size = 0;
		// Every cursor call is charged, including the final one that finds nothing. That makes
		// supportCount + 1 cursor units.
		for (int previous = 0;;) {
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_support_cursor");
			}
			int candidate = candidateAuthority.nextSupportedCandidate(traderOrdinal, previous);
			if (candidate < 0) {
				break;
			}
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_support_scan");
			}
			ordered[size++] = candidate;
			previous = candidate + 1;
		}
		// The enumerated support must match the count used to size the array.
		if (size != ordered.length) {
			throw new IllegalStateException(
					"C3 fine trader support count changed during canonical ordering");
		}
		// Ties are broken by the zone tie-break, then x, then z, so the order does not depend on
		// the input order.
		IntArrays.quickSort(ordered, (a, b) -> {
			if (solverWork != null) {
				solverWork.reserve(1, "csp_trader_order_comparison");
			}
			int distance = Long.compare(
					squaredDistance(candidateAuthority.x(a), candidateAuthority.z(a), coarseAnchor),
					squaredDistance(candidateAuthority.x(b), candidateAuthority.z(b), coarseAnchor));
			if (distance != 0) {
				return distance;
			}
			int stable = Long.compare(
					tie(grid, candidateAuthority.x(a), candidateAuthority.z(a), traderOrdinal),
					tie(grid, candidateAuthority.x(b), candidateAuthority.z(b), traderOrdinal));
			if (stable != 0) {
				return stable;
			}
			int x = Integer.compare(candidateAuthority.x(a), candidateAuthority.x(b));
			return x != 0 ? x : Integer.compare(candidateAuthority.z(a), candidateAuthority.z(b));
		});
		return ordered;
	}

	static void requireFineCandidateAuthority(C3LocalPlaceCatalog.FineCandidateAuthority authority, int traderOrdinal,
			int candidate, boolean prechargedPromotion, FineCspWorkCharger solverWork) {
		// A precharged promotion skips both the charge and the support check. Otherwise solverWork
		// must be non-null.
		if (prechargedPromotion) {
			return;
		}
		solverWork.reserve(1, "candidate_authority_probe");
		if (!authority.supports(traderOrdinal, candidate)) {
			throw new IllegalArgumentException(
					"C3 fine CSP candidate escaped ordinal support");
		}
	}

	/**
	 * Completes a band by choosing each open ordinal's site until coverage is within 1500 blocks.
	 * Throws DENSITY_CAP_INSUFFICIENT if no prefix gets there.
	 */
	private static C3BandPlacement completeFineC3BandPlacement(ZoneGrid zoneGrid,
			List<UsableCell> usableCells, long seed, C3LocalPlaceCatalog catalog, PlacementContext context,
			List<Integer> traderCandidateIds, List<C3Placement> traders,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int minimumSiteCount,
			int availableSiteCount) {
		LinkedHashMap<Integer, C3Placement> placementsByOrdinal =
				new LinkedHashMap<>();
		// traderCandidateIds and traders are parallel lists. A repeated id keeps its last
		// placement, and ids outside 0 to availableSiteCount - 1 are never added to the band.
		for (int index = 0; index < traderCandidateIds.size(); index++) {
			placementsByOrdinal.put(traderCandidateIds.get(index), traders.get(index));
		}
		List<C3Placement> placed = new ArrayList<>(traders);
		List<C3Placement> ordered = new ArrayList<>(availableSiteCount);
		C3Coverage lastCoverage = null;
		// Ordinals are filled in ascending order. Trader placements keep their slot. Every other
		// ordinal gets the site ranked by distance from everything placed so far, which includes
		// all traders, even those at later ordinals.
		for (int ordinal = 0; ordinal < availableSiteCount; ordinal++) {
			C3Placement placement = placementsByOrdinal.get(ordinal);
			if (placement != null) {
				ordered.add(placement);
			} else {
				C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template =
						catalog.template(ordinal);
				RegionalSettlementPlan.Point coarseAnchor = catalog.coarseAnchor(ordinal);
				C3Placement chosen = chooseFineC3FarthestSite(zoneGrid, candidateAuthority,
						placed, template, coarseAnchor, context);
				ordered.add(chosen);
				placed.add(chosen);
			}
			// Coverage is measured only once the prefix reaches minimumSiteCount. The first prefix
			// whose farthest usable cell is within 1500 blocks is returned.
			if (ordered.size() < minimumSiteCount) {
				continue;
			}
			C3Coverage coverage = c3Coverage(usableCells, ordered);
			lastCoverage = coverage;
			if (coverage.maximumDistanceBlocks() <= 1500) {
				// The band record accepts only 7 to 15 placements. A passing prefix outside that
				// range throws here instead of being returned.
				return new C3BandPlacement(List.copyOf(ordered), coverage);
			}
		}
		// lastCoverage is still null only when availableSiteCount is below minimumSiteCount. The
		// failure below reports the coverage of the full available set.
		C3Coverage coverage = Objects.requireNonNull(lastCoverage,
				"C3 fine band never reached its minimum");
		throw new PlanningException(FailureCode.DENSITY_CAP_INSUFFICIENT,
				coverage.maximumDistanceBlocks(), coverage.farthest(), seed,
				densityFailureDetail(zoneGrid, availableSiteCount, ordered.size(),
						coverage.farthest(), seed, 15));
	}

	/**
	 * Returns the first browsed candidate that is separated from the placed sites and yields a
	 * placement. Throws LOCAL_ENVELOPE_CERTIFICATION when none does.
	 */
	private static C3Placement chooseFineC3FarthestSite(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			List<C3Placement> placed, C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
			RegionalSettlementPlan.Point coarseAnchor, PlacementContext context) {
		int traderOrdinal = template.identity().ordinal();
		LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes =
				c3PlacedEnvelopes(placed);
		FineFarthestRowBrowser rows = fineFarthestRowBrowser(zoneGrid,
				candidateAuthority,
				traderOrdinal, coarseAnchor, selectedEnvelopes,
				context.fineNonTraderWorkBudget(),
				context.fineNonTraderWorkspace(),
				context.finePrimaryDistanceCache(),
				context.prepareFineBranchDistanceMemo(selectedEnvelopes));
		// The finally block returns the workspace even when placement or the separation check
		// throws.
		try {
			for (;;) {
				int candidate = rows.nextCandidate();
				if (candidate < 0) {
					break;
				}
				int x = candidateAuthority.x(candidate);
				int z = candidateAuthority.z(candidate);
				if (!fineLocationSeparated(context, template, x, z, placed)) {
					continue;
				}
				Optional<C3Placement> placement =
						context.placeForCombinationSearch(template, candidateAuthority, candidate);
				if (placement.isPresent()) {
					return placement.get();
				}
			}
		} finally {
			rows.close();
		}
		// The browser ran out without a surviving candidate.
		throw new PlanningException(FailureCode.LOCAL_ENVELOPE_CERTIFICATION, -1,
				"no exact fine asset-envelope candidate survived for ordinal="
						+ traderOrdinal + "; last=" + context.lastFailure());
	}

	/**
	 * Opens a row browser over the supported candidates of one ordinal, ranked
	 * against the coarse anchor and the already selected envelopes.
	 */
	static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace rowWorkspace) {
		return fineFarthestRowBrowser(zoneGrid, candidateAuthority, traderOrdinal, coarseAnchor,
				selectedEnvelopes, workBudget, rowWorkspace, null);
	}

	static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority,
			int traderOrdinal, RegionalSettlementPlan.Point coarseAnchor,
			LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget,
			FineRowStreamWorkspace rowWorkspace,
			FinePrimaryDistanceCache primaryDistanceCache) {
		return fineFarthestRowBrowser(zoneGrid, candidateAuthority, traderOrdinal, coarseAnchor,
				selectedEnvelopes, workBudget, rowWorkspace, primaryDistanceCache, null);
	}

	private static FineFarthestRowBrowser fineFarthestRowBrowser(ZoneGrid zoneGrid,
			C3LocalPlaceCatalog.FineCandidateAuthority candidateAuthority, int traderOrdinal,
			RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
			FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace rowWorkspace,
			FinePrimaryDistanceCache primaryDistanceCache,
			FineBranchDistanceMemo branchDistanceMemo) {
		zoneGrid = Objects.requireNonNull(zoneGrid, "C3 fine farthest-site input");
		candidateAuthority = Objects.requireNonNull(candidateAuthority,
				"C3 fine farthest-site authority");
		coarseAnchor = Objects.requireNonNull(coarseAnchor, "C3 fine coarse anchor");
		selectedEnvelopes = Objects.requireNonNull(selectedEnvelopes,
				"selected fine C3 envelopes");
		workBudget = Objects.requireNonNull(workBudget,
				"C3 fine nontrader work budget");
		rowWorkspace = Objects.requireNonNull(rowWorkspace,
				"C3 fine nontrader workspace");
		// The ranking needs a distance to at least one selected envelope.
		if (selectedEnvelopes.length == 0) {
			throw new IllegalArgumentException(
					"C3 fine farthest-site ranking requires a selected envelope");
		}
		FinePrimaryDistanceDirectory primaryDistanceDirectory =
				primaryDistanceCache == null ? null : primaryDistanceCache.directory(
						candidateAuthority, traderOrdinal, coarseAnchor, workBudget);
		return new FineFarthestRowBrowser(zoneGrid, candidateAuthority,
				traderOrdinal, coarseAnchor, selectedEnvelopes, workBudget,
				rowWorkspace, primaryDistanceDirectory, branchDistanceMemo);
	}

	/**
	 * Heap-based merge of per-row candidate streams that walk left and right
	 * from the coarse anchor. Candidates nearer the anchor come first; among
	 * equal distances, those farther from the selected envelopes win. With a
	 * primary-distance directory, candidates are loaded group by group instead.
	 */
	static final class FineFarthestRowBrowser {
		private static final int LEFT = 0;
		private static final int RIGHT = 1;

		private final ZoneGrid input;
		private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
		private final int ordinal;
		private final RegionalSettlementPlan.Point coarseAnchor;
		private final LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes;
		private final FineNonTraderWorkBudget workBudget;
		private final FineRowStreamWorkspace workspace;
		private final FinePrimaryDistanceDirectory primaryDistanceDirectory;
		private final FineBranchDistanceMemo branchDistanceMemo;
		private final Runnable cursorProbe;
		private final int[] candidateIndexes;
		private final int[] rowDirections;
		private final long[] coarseSquared;
		private final int[] nearestEnvelopeDistance;
		private final long[] stableTie;
		private int size;
		private int directoryGroup;
		private boolean emittedRootPending;
		private int emittedCandidate = -1;
		private boolean closed;

		private FineFarthestRowBrowser(ZoneGrid input,
				C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
				RegionalSettlementPlan.Point coarseAnchor, LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes,
				FineNonTraderWorkBudget workBudget, FineRowStreamWorkspace workspace,
				FinePrimaryDistanceDirectory primaryDistanceDirectory,
				FineBranchDistanceMemo branchDistanceMemo) {
			this.input = input;
			this.authority = authority;
			this.ordinal = ordinal;
			this.coarseAnchor = coarseAnchor;
			this.selectedEnvelopes = selectedEnvelopes;
			this.workBudget = workBudget;
			this.workspace = workspace;
			this.primaryDistanceDirectory = primaryDistanceDirectory;
			this.branchDistanceMemo = branchDistanceMemo;
			// Cursor probes made inside the authority are charged to the same budget as the
			// browser's own probes.
			cursorProbe = workBudget::recordCursorProbe;
			int supportedRows = authority.supportedRowCount(ordinal);
			// A row holds at most two live streams, one per side, so the heap never needs more
			// than 2 × rows slots. multiplyExact throws instead of wrapping on a huge row count. A
			// result below 2 means no row is supported.
			int capacity = Math.multiplyExact(supportedRows, 2);
			if (capacity < 2) {
				throw new IllegalStateException("C3 fine supported authority has no row stream");
			}
			// The arrays belong to the workspace from here until release.
			workspace.acquire(capacity, workBudget);
			candidateIndexes = workspace.candidateIndexes();
			rowDirections = workspace.rowDirections();
			coarseSquared = workspace.coarseSquared();
			nearestEnvelopeDistance = workspace.nearestEnvelopeDistance();
			stableTie = workspace.stableTie();
			// If initialization fails, the workspace is released here and the browser is marked
			// closed, so a later close() does nothing.
			try {
				// With a directory, candidates are loaded group by group on demand.
				if (primaryDistanceDirectory == null) {
					initializeRows();
				}
			} catch (RuntimeException exception) {
				closed = true;
				workspace.release();
				throw exception;
			}
		}

		private void initializeRows() {
			for (int row = authority.nextSupportedRow(ordinal, 0);
					row >= 0;
					row = authority.nextSupportedRow(ordinal, row + 1)) {
				workBudget.recordRowInitialization();
				int start = authority.firstCandidateAtOrAfterZ(
						row, coarseAnchor.z(), cursorProbe);
				// The anchor splits each row in two. The LEFT stream walks down from the index
				// just below the first candidate at or after the anchor z, and the RIGHT stream
				// walks up from that candidate. No candidate is in both streams.
				appendFirstSurvivor(row, LEFT, start - 1);
				appendFirstSurvivor(row, RIGHT, start);
			}
			// The heap is built bottom-up once all stream heads are appended. size / 2 - 1 is the
			// last parent slot.
			for (int index = size / 2 - 1; index >= 0; index--) {
				siftDown(index);
			}
		}

		int nextCandidate() {
			requireOpen();
			// The emitted candidate stays at the root until the next call. Only then is it
			// replaced by its row successor or removed, so the root must not change between calls.
			if (emittedRootPending) {
				advanceEmittedRoot();
			}
			// In directory mode, a group is loaded only once the heap is empty. Every candidate of
			// group g is therefore returned before any of group g + 1, and the group index only
			// increases.
			if (primaryDistanceDirectory != null && size == 0) {
				loadNextDirectoryGroup();
			}
			if (size == 0) {
				return -1;
			}

			emittedRootPending = true;
			emittedCandidate = candidateIndexes[0];
			return emittedCandidate;
		}

		/**
		 * Number of entries currently in the heap.
		 */
		int liveStreamCount() {
			return size;
		}

		void close() {
			if (closed) {
				return;
			}
			closed = true;
			workspace.release();
		}

		private void advanceEmittedRoot() {
			// This guards the lazy advance. The root must still be the candidate handed out last
			// time.
			if (size < 1 || candidateIndexes[0] != emittedCandidate) {
				throw new IllegalStateException(
						"C3 fine row browser changed its emitted stream head");
			}
			if (primaryDistanceDirectory != null) {
				// Directory entries have no row successor; the root is simply removed.
				emittedRootPending = false;
				emittedCandidate = -1;
				size--;
				if (size == 0) {
					return;
				}
				copyEntry(size, 0);
				siftDown(0);
				return;
			}

			int rowDirection = rowDirections[0];
			// Each heap entry packs its stream as row << 1 | side, as set up in
			// appendFirstSurvivor. For example, row 5 going RIGHT is stored as 11, and it unpacks
			// to row 5, side 1.
			int row = rowDirection >>> 1;
			int side = rowDirection & 1;
			int emitted = emittedCandidate;
			// The stream resumes one index past the emitted candidate, in its own direction.
			int next = firstSurvivor(row, side,
					side == LEFT ? emitted - 1 : emitted + 1);
			emittedRootPending = false;
			emittedCandidate = -1;
			if (next >= 0) {
				// The emitted value was the stream head, so its successor on the
				// same row directly replaces the consumed root.
				setEntry(0, next, rowDirection);
			} else {
				// When a stream runs out, the last heap entry fills the root and the heap shrinks
				// by one.
				size--;
				if (size == 0) {
					return;
				}
				copyEntry(size, 0);
			}
			siftDown(0);
		}

		private void appendFirstSurvivor(int row, int side, int firstOutsideAnchor) {
			int candidate = firstSurvivor(row, side, firstOutsideAnchor);
			if (candidate < 0) {
				return;
			}
			workBudget.recordStreamInsertion();
			int index = size++;
			setEntry(index, candidate, row << 1 | side);
		}

		private int firstSurvivor(int row, int side, int firstOutsideAnchor) {
			int candidate = supportedCandidate(row, side, firstOutsideAnchor);
			if (candidate >= 0) {
				workBudget.recordCandidatePromotion();
				// With a memo, only the envelopes it has not yet applied are charged. Without one,
				// every selected envelope is charged.
				workBudget.recordRankingKeyEvaluations(branchDistanceMemo == null
						? selectedEnvelopes.length
						: branchDistanceMemo.unappliedEnvelopeCount(candidate));
				return candidate;
			}
			return -1;
		}

		private int supportedCandidate(int row, int side, int firstOutsideAnchor) {
			workBudget.recordCursorProbe();
			return side == LEFT
					? authority.previousSupportedCandidateInRow(
							ordinal, row, firstOutsideAnchor)
					: authority.nextSupportedCandidateInRow(
							ordinal, row, firstOutsideAnchor);
		}

		private void setEntry(int index, int candidate, int direction) {
			candidateIndexes[index] = candidate;
			rowDirections[index] = direction;
			int x = authority.x(candidate);
			int z = authority.z(candidate);
			coarseSquared[index] = squaredDistance(x, z, coarseAnchor);
			nearestEnvelopeDistance[index] = nearestEnvelopeDistance(candidate, x, z);
			stableTie[index] = tie(input, x, z, ordinal);
		}

		private void loadNextDirectoryGroup() {
			// If the directory has no further group, size stays 0 and nextCandidate returns -1.
			if (!primaryDistanceDirectory.ensureGroup(
					directoryGroup, workBudget)) {
				return;
			}
			int start = primaryDistanceDirectory.groupStart(directoryGroup);
			int groupSize = primaryDistanceDirectory.groupEnd(directoryGroup) - start;
			// A group must fit into the workspace sized for 2 × supported rows.
			if (groupSize < 1 || groupSize > candidateIndexes.length) {
				throw new IllegalStateException(
						"C3 fine primary-distance group escaped its row-stream bound");
			}
			// rowDirections and coarseSquared are not written for directory entries. Group
			// comparisons and removals never read them.
			for (int index = 0; index < groupSize; index++) {
				workBudget.recordDirectoryCacheRead();
				int candidate = primaryDistanceDirectory.candidate(start + index);
				candidateIndexes[index] = candidate;
				int x = authority.x(candidate);
				int z = authority.z(candidate);
				workBudget.recordGroupRankingKeyEvaluations(branchDistanceMemo == null
						? selectedEnvelopes.length
						: branchDistanceMemo.unappliedEnvelopeCount(candidate));
				nearestEnvelopeDistance[index] = nearestEnvelopeDistance(
						candidate, x, z);
				stableTie[index] = tie(input, x, z, ordinal);
			}
			size = groupSize;
			directoryGroup++;
			for (int index = size / 2 - 1; index >= 0; index--) {
				siftDown(index);
			}
		}

		private void siftDown(int index) {
			while (true) {
				int left = index * 2 + 1;
				if (left >= size) {
					return;
				}
				int selected = left;
				int right = left + 1;
				if (right < size && compare(right, left) < 0) {
					selected = right;
				}
				if (compare(selected, index) >= 0) {
					return;
				}
				swap(selected, index);
				index = selected;
			}
		}

		private int compare(int first, int second) {
			if (primaryDistanceDirectory != null) {
				workBudget.recordGroupHeapComparison();
				return compareFineGroupKeys(candidateIndexes[first],
						nearestEnvelopeDistance[first], stableTie[first],
						candidateIndexes[second], nearestEnvelopeDistance[second],
						stableTie[second]);
			}
			workBudget.recordHeapComparison();
			return compareFineFarthestKeys(candidateIndexes[first],
					coarseSquared[first], nearestEnvelopeDistance[first],
					stableTie[first], candidateIndexes[second],
					coarseSquared[second], nearestEnvelopeDistance[second],
					stableTie[second]);
		}

		private void swap(int first, int second) {
			int candidate = candidateIndexes[first];
			candidateIndexes[first] = candidateIndexes[second];
			candidateIndexes[second] = candidate;
			int rowDirection = rowDirections[first];
			rowDirections[first] = rowDirections[second];
			rowDirections[second] = rowDirection;
			long distance = coarseSquared[first];
			coarseSquared[first] = coarseSquared[second];
			coarseSquared[second] = distance;
			int envelopeDistance = nearestEnvelopeDistance[first];
			nearestEnvelopeDistance[first] = nearestEnvelopeDistance[second];
			nearestEnvelopeDistance[second] = envelopeDistance;
			long tie = stableTie[first];
			stableTie[first] = stableTie[second];
			stableTie[second] = tie;
		}

		private void copyEntry(int source, int target) {
			candidateIndexes[target] = candidateIndexes[source];
			rowDirections[target] = rowDirections[source];
			coarseSquared[target] = coarseSquared[source];
			nearestEnvelopeDistance[target] = nearestEnvelopeDistance[source];
			stableTie[target] = stableTie[source];
		}

		private void requireOpen() {
			if (closed) {
				throw new IllegalStateException("fine farthest row browser is closed");
			}
		}

		private int nearestEnvelopeDistance(int candidate, int x, int z) {
			return ceilDistance(branchDistanceMemo == null
					? c3SquaredDistanceToNearestEnvelope(x, z, selectedEnvelopes)
					: branchDistanceMemo.nearestSquared(candidate));
		}
	}

	static int compareFineGroupKeys(int firstCandidate, int firstNearestEnvelope,
			long firstTie, int secondCandidate, int secondNearestEnvelope,
			long secondTie) {
		// The arguments are swapped on purpose. A larger nearest-envelope distance sorts first,
		// then a larger tie value, then the lower candidate index.
		int nearest = Integer.compare(secondNearestEnvelope, firstNearestEnvelope);
		if (nearest != 0) {
			return nearest;
		}
		int stablePreference = Long.compare(secondTie, firstTie);
		return stablePreference != 0 ? stablePreference
				: Integer.compare(firstCandidate, secondCandidate);
	}

	static int compareFineFarthestKeys(int firstCandidate, long firstDistance,
			int firstNearestEnvelope, long firstTie, int secondCandidate,
			long secondDistance, int secondNearestEnvelope, long secondTie) {
		// Outside directory mode, the nearer coarse squared distance decides first. Envelope
		// distance and tie only break equal distances.
		int distance = Long.compare(firstDistance, secondDistance);
		if (distance != 0) {
			return distance;
		}
		int nearest = Integer.compare(secondNearestEnvelope, firstNearestEnvelope);
		if (nearest != 0) {
			return nearest;
		}
		int stablePreference = Long.compare(secondTie, firstTie);
		return stablePreference != 0 ? stablePreference
				: Integer.compare(firstCandidate, secondCandidate);
	}

    /** Per-ordinal primary-distance directories bounded by a modeled byte budget. */
    static final class FinePrimaryDistanceCache {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long DIRECTORY_MODELED_BASE_BYTES = 256L;
        private static final long PRIMITIVE_ARRAY_HEADER_BYTES = 16L;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final long maximumModeledBytes;
        private final FinePrimaryDistanceDirectory[] directories;
        private final BitSet uncacheableOrdinals;
        private final BitSet boundOrdinals;
        private final int[] anchorXs;
        private final int[] anchorZs;
        private final boolean componentPositionViewsEnabled;
        /**
         * The base is charged up front. Retained bytes only grow, since directories are never
         * evicted.
         */
        private long retainedModeledBytes = MODELED_BASE_BYTES;

        FinePrimaryDistanceCache(C3LocalPlaceCatalog.FineCandidateAuthority authority, long maximumModeledBytes) {
            this.authority = Objects.requireNonNull(authority, "C3 fine primary-distance authority");
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("C3 fine primary-distance cache cannot retain its base authority");
            }
            this.maximumModeledBytes = maximumModeledBytes;
            int supportedOrdinalCount = authority.supportedOrdinalCount();
            directories = new FinePrimaryDistanceDirectory[supportedOrdinalCount];
            uncacheableOrdinals = new BitSet(supportedOrdinalCount);
            boundOrdinals = new BitSet(supportedOrdinalCount);
            anchorXs = new int[supportedOrdinalCount];
            anchorZs = new int[supportedOrdinalCount];
            // Decided once for all ordinals, so every directory has the same layout. When this is
            // true, the base plus every directory fits the limit, so no ordinal can become
            // uncacheable.
            componentPositionViewsEnabled = allDirectoriesWithComponentViewsFit(authority, maximumModeledBytes);
        }

        /**
         * Returns the cached directory of one ordinal, building it when it still fits the budget,
         * or null once the ordinal is known not to fit.
         */
        private FinePrimaryDistanceDirectory directory(C3LocalPlaceCatalog.FineCandidateAuthority authority, int ordinal,
                RegionalSettlementPlan.Point anchor, FineNonTraderWorkBudget budget) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine primary-distance cache belongs to another authority");
            }
            Objects.requireNonNull(anchor, "C3 fine primary-distance anchor");
            Objects.requireNonNull(budget, "C3 fine primary-distance work budget");
            // Validates the ordinal against the authority.
            this.authority.supportedCandidateCount(ordinal);
            // The first call binds the ordinal to its anchor, even when no directory gets built.
            // Later calls must pass the same coordinates.
            if (boundOrdinals.get(ordinal)) {
                if (anchorXs[ordinal] != anchor.x() || anchorZs[ordinal] != anchor.z()) {
                    throw new IllegalArgumentException("C3 fine primary-distance ordinal changed its coarse anchor");
                }
            } else {
                boundOrdinals.set(ordinal);
                anchorXs[ordinal] = anchor.x();
                anchorZs[ordinal] = anchor.z();
            }
            FinePrimaryDistanceDirectory directory = directories[ordinal];
            if (directory != null) {
                return directory;
            }
            if (uncacheableOrdinals.get(ordinal)) {
                return null;
            }
            int candidateCount = this.authority.supportedCandidateCount(ordinal);
            // Two slots per row. Overflow throws rather than underestimating the size.
            int rowSlots = Math.multiplyExact(this.authority.supportedRowCount(ordinal), 2);
            long directoryModeledBytes = directoryModeledBytes(candidateCount, rowSlots);
            if (componentPositionViewsEnabled) {
                directoryModeledBytes = Math.addExact(directoryModeledBytes,
                        componentPositionViewModeledBytes(candidateCount));
            }
            // Subtracting keeps the check free of overflow, since retained never exceeds the
            // maximum. Because retained never shrinks, a rejected ordinal could never fit later,
            // so the rejection is remembered.
            if (directoryModeledBytes > maximumModeledBytes - retainedModeledBytes) {
                uncacheableOrdinals.set(ordinal);
                return null;
            }
            FinePrimaryDistanceDirectory created = new FinePrimaryDistanceDirectory(this.authority, ordinal, anchor,
                    candidateCount, rowSlots, componentPositionViewsEnabled, budget);
            retainedModeledBytes = Math.addExact(retainedModeledBytes, directoryModeledBytes);
            directories[ordinal] = created;
            return created;
        }

        /**
         * For example, 10 candidates and 3 rows (6 slots) give 256 + 56 + 56 + 40 + 40 + 64 = 512
         * bytes. Component views add 24 + 2 × 56 = 136 more.
         */
        static long directoryModeledBytes(int candidateCount, int rowSlots) {
            if (candidateCount >= 1 && rowSlots >= 2) {
                return Math.addExact(Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                        DIRECTORY_MODELED_BASE_BYTES,
                        primitiveArrayBytes(candidateCount, 4)), primitiveArrayBytes(candidateCount, 4)),
                        primitiveArrayBytes(rowSlots, 4)),
                        primitiveArrayBytes(rowSlots, 4)), primitiveArrayBytes(rowSlots, 8));
            }
            throw new IllegalArgumentException("C3 fine primary-distance directory has empty authority");
        }

        static long componentPositionViewModeledBytes(int candidateCount) {
            if (candidateCount < 1) {
                throw new IllegalArgumentException("C3 fine component-position view has empty authority");
            }
            // One bit word per 64 candidates plus two int views.
            return Math.addExact(primitiveArrayBytes(Math.toIntExact(Math.addExact(candidateCount, 63L) >>> 6), 8),
                    Math.multiplyExact(2L, primitiveArrayBytes(candidateCount, 4)));
        }

        private static boolean allDirectoriesWithComponentViewsFit(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                long limit) {
            try {
                long total = MODELED_BASE_BYTES;
                for (int ordinal = 0; ordinal < authority.supportedOrdinalCount(); ordinal++) {
                    // An ordinal with no candidates or rows throws IllegalArgumentException, which
                    // is not caught here, so construction fails. Only overflow counts as not
                    // fitting.
                    int candidateCount = authority.supportedCandidateCount(ordinal);
                    total = Math.addExact(Math.addExact(total,
                            directoryModeledBytes(candidateCount,
                            Math.multiplyExact(authority.supportedRowCount(ordinal), 2))),
                            componentPositionViewModeledBytes(candidateCount));
                    if (total > limit) {
                        return false;
                    }
                }
                return true;
            } catch (ArithmeticException e) {
                return false;
            }
        }

        /** Header plus payload, rounded up to eight bytes. */
        private static long primitiveArrayBytes(int length, int elementBytes) {
            // For example, 5 ints give 16 + 20 = 36 bytes, rounded up to 40.
            return Math.addExact(Math.addExact(PRIMITIVE_ARRAY_HEADER_BYTES,
                    Math.multiplyExact((long) length, elementBytes)), 7L) & ~7L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static long modeledBaseBytes() {
            return MODELED_BASE_BYTES;
        }

        boolean componentPositionViewsEnabled() {
            return componentPositionViewsEnabled;
        }

        boolean cacheable(int ordinal) {
            return !uncacheableOrdinals.get(ordinal);
        }

        FinePrimaryDistanceDirectory cachedDirectory(int ordinal) {
            return directories[ordinal];
        }
    }

    /**
     * Memoizes each candidate's nearest squared distance to the active envelope prefix.
     * Candidate states pack a prefix token, the applied depth and the earliest argmin; the prefix
     * state packs the token (epoch and previous common depth), the window age and the stable depth.
     */
    static final class FineBranchDistanceMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int DEPTH_BITS = 6;
        private static final int DEPTH_MASK = 63;
        /**
         * Keeps every depth and argmin within the 6-bit fields.
         */
        private static final int MAXIMUM_PREFIX_DEPTH = 62;
        private static final int CANDIDATE_APPLIED_SHIFT = 6;
        /**
         * Candidate state layout: bits 0-5 hold the earliest argmin, bits 6-11 the applied depth,
         * and bits 12-43 the unsigned prefix token. A zeroed state carries token 0, which never
         * matches a live token because live epochs start at 1.
         */
        private static final int CANDIDATE_EPOCH_SHIFT = 12;
        private static final int EPOCH_BITS = 26;
        /**
         * Low 26 bits set. The same width bounds epochs and window ages.
         */
        private static final int EPOCH_MASK = 67108863;
        private static final int MAXIMUM_EPOCH = 67108863;
        /**
         * Prefix token: epoch in bits 0-25, previous common depth (at most 62) in bits 26-31.
         * Prefix state: token in bits 32-63, window age in bits 6-31, stable depth in bits 0-5. A
         * prefix state of 0 marks the memo as permanently disabled.
         */
        private static final int TOKEN_PREVIOUS_COMMON_SHIFT = 26;
        private static final int WINDOW_AGE_BITS = 26;
        private static final int WINDOW_AGE_MASK = 67108863;
        private static final int PREFIX_WINDOW_AGE_SHIFT = 6;
        private static final int PREFIX_TOKEN_SHIFT = 32;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int candidateCount;
        private final long maximumModeledBytes;
        private final long modeledBytes;
        private final long[] candidateStates;
        private final long[] nearestSquared;
        private LocalPlaceEnvelope.PlacedEnvelope[] activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
        private int activeDepth;
        /**
         * Starts at epoch 1, so the all-zero initial candidate states are never current.
         */
        private long prefixState = packPrefixState(1, 0, 0, 0);
        private long prefixChanges;

        FineBranchDistanceMemo(C3LocalPlaceCatalog.FineCandidateAuthority authority, long maximumModeledBytes) {
            Objects.requireNonNull(authority, "C3 fine branch-distance authority");
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException("C3 fine branch-distance budget cannot retain its base authority");
            }
            this.authority = authority;
            candidateCount = authority.candidateCount();
            this.maximumModeledBytes = maximumModeledBytes;
            modeledBytes = modeledBytes(candidateCount);
            // Over budget, the arrays are never allocated. cacheable() is then false for good, and
            // per-candidate calls throw.
            if (modeledBytes > maximumModeledBytes) {
                candidateStates = null;
                nearestSquared = null;
            } else {
                candidateStates = new long[candidateCount];
                nearestSquared = new long[candidateCount];
            }
        }

        FineBranchDistanceMemo prepare(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
            }
            Objects.requireNonNull(envelopes, "C3 fine branch-distance prefix");
            if (envelopes.length >= 1 && envelopes.length <= MAXIMUM_PREFIX_DEPTH) {
                if (!cacheable()) {
                    return null;
                }
                int depth = envelopes.length;
                if (depth == activeDepth) {
                    boolean sameAsActive = true;
                    for (int index = 0; sameAsActive && index < activeDepth; index++) {
                        sameAsActive = sameEnvelope(activePrefix[index], envelopes[index]);
                    }
                    if (sameAsActive) {
                        return this;
                    }
                }
                // Appending to an unchanged prefix keeps the token, so stored states stay current
                // and only the new tail is applied. Any shorter or altered prefix changes the
                // epoch, which keeps a current state's applied depth within activeDepth.
                boolean extendsActive = depth >= activeDepth;
                for (int index = 0; extendsActive && index < activeDepth; index++) {
                    extendsActive = sameEnvelope(activePrefix[index], envelopes[index]);
                }
                // After construction or a reset the epoch has already moved past every stored
                // state, so a new window starts without another epoch change.
                if (activeDepth == 0) {
                    startCurrentWindow(depth);
                } else if (!extendsActive && !advanceChangedPrefix(0, depth)) {
                    return null;
                }
                // Cloned so later writes to the caller's array cannot alter the memoized prefix.
                activePrefix = envelopes.clone();
                activeDepth = depth;
                prefixChanges = Math.addExact(prefixChanges, 1L);
                return this;
            }
            throw new IllegalArgumentException("C3 fine branch-distance prefix depth must be in [1,62]");
        }

        FineBranchDistanceMemo prepareStablePrefix(C3LocalPlaceCatalog.FineCandidateAuthority authority,
                LocalPlaceEnvelope.PlacedEnvelope[] activePrefix, int activeDepth, int stableCommonDepth) {
            if (authority != this.authority) {
                throw new IllegalArgumentException("C3 fine branch-distance memo belongs to another authority");
            }
            Objects.requireNonNull(activePrefix, "C3 fine branch-distance prefix");
            if (activeDepth >= 1 && activeDepth <= MAXIMUM_PREFIX_DEPTH && activeDepth <= activePrefix.length
                    && stableCommonDepth >= 0 && stableCommonDepth <= activeDepth) {
                if (!cacheable()) {
                    return null;
                }
                // After a reset the active depth is 0, so only 0 is accepted then.
                if (stableCommonDepth > Math.min(this.activeDepth, activeDepth)) {
                    throw new IllegalArgumentException("C3 fine branch-distance stable common prefix is invalid");
                }
                // The caller's array is kept by reference. stableCommonDepth is the caller's
                // promise that its first entries did not change since the last call, and it is
                // only used when the storage is the same array.
                if (this.activePrefix == activePrefix && this.activeDepth == activeDepth
                        && stableCommonDepth == activeDepth) {
                    return this;
                }
                boolean sameStorage = this.activePrefix == activePrefix;
                int commonDepth = sameStorage ? Math.min(stableCommonDepth, Math.min(this.activeDepth, activeDepth)) : 0;
                // Extends only when the whole previous prefix is declared stable.
                boolean extendsActive = sameStorage && activeDepth >= this.activeDepth && commonDepth == this.activeDepth;
                if (this.activeDepth == 0) {
                    startCurrentWindow(activeDepth);
                } else if (!extendsActive && !advanceChangedPrefix(commonDepth, activeDepth)) {
                    return null;
                }
                this.activePrefix = activePrefix;
                this.activeDepth = activeDepth;
                prefixChanges = Math.addExact(prefixChanges, 1L);
                return this;
            }
            throw new IllegalArgumentException("C3 fine branch-distance stable prefix is invalid");
        }

        int unappliedEnvelopeCount(int candidate) {
            requireCandidate(candidate);
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            int appliedDepth = candidatePrefixToken(candidateState) == prefixToken
                    ? candidateAppliedDepth(candidateState) : 0;
            if (appliedDepth >= 0 && appliedDepth <= activeDepth) {
                return activeDepth - appliedDepth;
            }
            throw new IllegalStateException("C3 fine branch-distance depth escaped its exact prefix");
        }

        long nearestSquared(int candidate) {
            requireCandidate(candidate);
            int x = authority.x(candidate);
            int z = authority.z(candidate);
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            boolean current = candidatePrefixToken(candidateState) == prefixToken;
            int appliedDepth = current ? candidateAppliedDepth(candidateState) : 0;
            int earliestArgmin = current ? candidateEarliestArgmin(candidateState) : -1;
            if (current) {
                requirePublishedCandidateState(appliedDepth, earliestArgmin);
            }
            long nearest = current ? nearestSquared[candidate] : Long.MAX_VALUE;
            for (int depth = appliedDepth; depth < activeDepth; depth++) {
                long squaredDistanceTo = activePrefix[depth].squaredDistanceTo(x, z);
                // Strict comparison keeps the earliest argmin on ties.
                if (squaredDistanceTo < nearest) {
                    nearest = squaredDistanceTo;
                    earliestArgmin = depth;
                }
            }
            // An empty active prefix, as after a reset, leaves nearest at Long.MAX_VALUE and
            // throws here.
            if (nearest != Long.MAX_VALUE && earliestArgmin >= 0 && earliestArgmin < activeDepth) {
                nearestSquared[candidate] = nearest;
                candidateStates[candidate] = packCandidateState(prefixToken, activeDepth, earliestArgmin);
                return nearest;
            }
            throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
        }

        /**
         * Like {@link #nearestSquared(int)}, but also reuses a state from the previous epoch or from
         * the current window when its argmin lies inside the still-shared prefix.
         */
        long nearestSquaredForGroupKey(int candidate, int x, int z, FineNonTraderWorkBudget budget) {
            // x and z are not read from the authority. They must be the candidate's position,
            // because the result is stored under the candidate index and later read by
            // nearestSquared.
            requireCandidate(candidate);
            Objects.requireNonNull(budget, "C3 fine group-key work budget");
            long prefixState = this.prefixState;
            requireActivePrefixState(prefixState);
            int prefixToken = prefixToken(prefixState);
            long candidateState = candidateStates[candidate];
            int candidatePrefixToken = candidatePrefixToken(candidateState);
            int appliedDepth = 0;
            int earliestArgmin = -1;
            if (candidatePrefixToken == prefixToken) {
                appliedDepth = candidateAppliedDepth(candidateState);
                earliestArgmin = candidateEarliestArgmin(candidateState);
                requirePublishedCandidateState(appliedDepth, earliestArgmin);
            } else {
                int currentEpoch = prefixTokenEpoch(prefixToken);
                int candidateEpoch = prefixTokenEpoch(candidatePrefixToken);
                int previousCommon = prefixTokenPreviousCommon(prefixToken);
                // Reuse across one change. The previous and current prefixes share their first
                // previousCommon envelopes, so when the stored argmin lies before the shared
                // depth, the stored minimum is also the minimum over that shared part. For
                // example, [A,B,C] at epoch 5 becomes [A,B,D] at epoch 6 with previousCommon 2. A
                // state from epoch 5 with applied depth 3 and argmin 1 then resumes at depth 2,
                // and only D is evaluated.
                if (previousCommon > 0 && currentEpoch - candidateEpoch == 1) {
                    int candidateAppliedDepth = candidateAppliedDepth(candidateState);
                    int candidateEarliestArgmin = candidateEarliestArgmin(candidateState);
                    int sharedDepth = Math.min(candidateAppliedDepth, previousCommon);
                    if (sharedDepth > 0 && candidateEarliestArgmin < sharedDepth) {
                        appliedDepth = sharedDepth;
                        earliestArgmin = candidateEarliestArgmin;
                    }
                } else {
                    // Window reuse. The stable depth is the smallest common depth of every change
                    // since the window started, so those envelopes are identical in every epoch of
                    // the window. Epochs never wrap, so the subtraction orders them correctly.
                    int stableDepth = prefixStableDepth(prefixState);
                    if (candidateEpoch >= currentEpoch - prefixWindowAge(prefixState) && stableDepth > 0) {
                        int candidateAppliedDepth = candidateAppliedDepth(candidateState);
                        int candidateEarliestArgmin = candidateEarliestArgmin(candidateState);
                        if (candidateAppliedDepth >= stableDepth && candidateEarliestArgmin < stableDepth) {
                            appliedDepth = stableDepth;
                            earliestArgmin = candidateEarliestArgmin;
                        }
                    }
                }
            }
            // Charges the envelopes still to be evaluated before evaluating them.
            budget.recordGroupRankingKeyEvaluations(activeDepth - appliedDepth);
            long nearest = appliedDepth == 0 ? Long.MAX_VALUE : nearestSquared[candidate];
            for (int depth = appliedDepth; depth < activeDepth; depth++) {
                long squaredDistanceTo = activePrefix[depth].squaredDistanceTo(x, z);
                if (squaredDistanceTo < nearest) {
                    nearest = squaredDistanceTo;
                    earliestArgmin = depth;
                }
            }
            if (nearest != Long.MAX_VALUE && earliestArgmin >= 0 && earliestArgmin < activeDepth) {
                nearestSquared[candidate] = nearest;
                candidateStates[candidate] = packCandidateState(prefixToken, activeDepth, earliestArgmin);
                return nearest;
            }
            throw new IllegalStateException("C3 fine branch-distance memo has no selected envelope");
        }

        void resetActiveBranch() {
            if (!cacheable()) {
                return;
            }
            // Advancing the epoch makes every stored state stale. A disabled memo is left
            // unchanged.
            advanceResetPrefix();
            activePrefix = new LocalPlaceEnvelope.PlacedEnvelope[0];
            activeDepth = 0;
            prefixChanges = Math.addExact(prefixChanges, 1L);
        }

        private void startCurrentWindow(int stableDepth) {
            prefixState = packPrefixState(currentEpoch(), 0, 0, stableDepth);
        }

        /** Moves to the next epoch; disables the memo for good once the epoch space is exhausted. */
        private boolean advanceChangedPrefix(int commonDepth, int depth) {
            long prefixState = this.prefixState;
            int epoch = prefixEpoch(prefixState);
            // Epochs never wrap, so a stale token can never match again. Running out of epochs
            // turns caching off for good (prefix state 0).
            if (epoch == MAXIMUM_EPOCH) {
                this.prefixState = 0L;
                return false;
            }
            int windowAge = prefixWindowAge(prefixState);
            int nextEpoch = epoch + 1;
            int nextWindowAge;
            int nextStableDepth;
            // A nonzero common depth keeps the window open and narrows its stable depth. A zero
            // common depth or a saturated window age starts a new window whose stable depth is the
            // whole new prefix.
            if (commonDepth != 0 && windowAge != WINDOW_AGE_MASK) {
                nextWindowAge = windowAge + 1;
                nextStableDepth = Math.min(prefixStableDepth(prefixState), commonDepth);
            } else {
                nextWindowAge = 0;
                nextStableDepth = depth;
            }
            this.prefixState = packPrefixState(nextEpoch, commonDepth, nextWindowAge, nextStableDepth);
            return true;
        }

        private void advanceResetPrefix() {
            int epoch = prefixEpoch(prefixState);
            prefixState = epoch == MAXIMUM_EPOCH ? 0L : packPrefixState(epoch + 1, 0, 0, 0);
        }

        private void requirePublishedCandidateState(int appliedDepth, int earliestArgmin) {
            if (appliedDepth >= 1 && appliedDepth <= activeDepth && earliestArgmin >= 0
                    && earliestArgmin < appliedDepth) {
                return;
            }
            throw new IllegalStateException("C3 fine branch-distance state escaped its exact prefix");
        }

        private void requireCandidate(int candidate) {
            if (candidateStates != null && candidate >= 0 && candidate < candidateCount) {
                return;
            }
            throw new IllegalArgumentException("C3 fine branch-distance candidate escaped its cached authority");
        }

        private static void requireActivePrefixState(long state) {
            if (state == 0L) {
                throw new IllegalStateException("C3 fine branch-distance memo is permanently disabled");
            }
        }

        private static boolean sameEnvelope(LocalPlaceEnvelope.PlacedEnvelope left,
                LocalPlaceEnvelope.PlacedEnvelope right) {
            // Envelopes compare by identity, translations by equality.
            return left.envelope() == right.envelope() && left.translation().equals(right.translation());
        }

        private static long packCandidateState(int prefixToken, int appliedDepth, int earliestArgmin) {
            return Integer.toUnsignedLong(prefixToken) << CANDIDATE_EPOCH_SHIFT
                    | (long) appliedDepth << CANDIDATE_APPLIED_SHIFT | earliestArgmin;
        }

        private static int candidatePrefixToken(long state) {
            return (int) (state >>> CANDIDATE_EPOCH_SHIFT);
        }

        private static int candidateAppliedDepth(long state) {
            return (int) (state >>> CANDIDATE_APPLIED_SHIFT) & DEPTH_MASK;
        }

        private static int candidateEarliestArgmin(long state) {
            return (int) state & DEPTH_MASK;
        }

        private static long packPrefixState(int epoch, int previousCommon, int windowAge, int stableDepth) {
            return Integer.toUnsignedLong(packPrefixToken(epoch, previousCommon)) << PREFIX_TOKEN_SHIFT
                    | (long) windowAge << PREFIX_WINDOW_AGE_SHIFT | stableDepth;
        }

        private static int packPrefixToken(int epoch, int previousCommon) {
            return previousCommon << TOKEN_PREVIOUS_COMMON_SHIFT | epoch;
        }

        private static int prefixToken(long state) {
            return (int) (state >>> PREFIX_TOKEN_SHIFT);
        }

        private static int prefixTokenEpoch(int token) {
            return token & EPOCH_MASK;
        }

        private static int prefixTokenPreviousCommon(int token) {
            return token >>> TOKEN_PREVIOUS_COMMON_SHIFT;
        }

        private static int prefixEpoch(long state) {
            return prefixTokenEpoch(prefixToken(state));
        }

        private static int prefixPreviousCommon(long state) {
            return prefixTokenPreviousCommon(prefixToken(state));
        }

        private static int prefixWindowAge(long state) {
            return (int) (state >>> PREFIX_WINDOW_AGE_SHIFT) & WINDOW_AGE_MASK;
        }

        private static int prefixStableDepth(long state) {
            return (int) state & DEPTH_MASK;
        }

        private int currentEpoch() {
            return prefixEpoch(prefixState);
        }

        private int windowAge() {
            return prefixWindowAge(prefixState);
        }

        private int stablePrefixDepth() {
            return prefixStableDepth(prefixState);
        }

        static long modeledBytes(int candidateCount) {
            if (candidateCount < 1) {
                throw new IllegalArgumentException("C3 fine branch-distance memo needs candidate authority");
            }
            // For example, 1000 candidates give 256 + 2 × (16 + 8000) = 16288 bytes.
            return Math.addExact(MODELED_BASE_BYTES,
                    Math.addExact(FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, 8),
                    FinePrimaryDistanceCache.primitiveArrayBytes(candidateCount, 8)));
        }

        boolean cacheable() {
            return candidateStates != null && prefixState != 0L;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int activeDepth() {
            return activeDepth;
        }

        int epoch() {
            return currentEpoch();
        }

        long prefixChanges() {
            return prefixChanges;
        }

        Object activePrefixStorageIdentity() {
            return activePrefix;
        }

        long candidateStateForTest(int candidate) {
            requireCandidate(candidate);
            return candidateStates[candidate];
        }

        int stablePrefixDepthForTest() {
            return stablePrefixDepth();
        }

        int windowStartEpochForTest() {
            return currentEpoch() - windowAge();
        }

        int previousCommonDepthForTest() {
            return prefixPreviousCommon(prefixState);
        }

        static int maximumEpochForTest() {
            return MAXIMUM_EPOCH;
        }

        void forceEpochForTest(int epoch) {
            if (candidateStates != null && epoch >= 1 && epoch <= MAXIMUM_EPOCH) {
                // Clearing all states keeps states from other epochs from being taken as current
                // or reusable.
                Arrays.fill(candidateStates, 0L);
                prefixState = packPrefixState(epoch, 0, 0, activeDepth);
                return;
            }
            throw new IllegalArgumentException("C3 fine branch-distance forced epoch is invalid");
        }
    }

    /**
     * Directory of one ordinal, bound to one coarse anchor.
     */
    static final class FinePrimaryDistanceDirectory implements FinePrimaryGroupCandidateSink {
        private static final int LEFT = 0;
        private static final int RIGHT = 1;
        private static final int COMPONENT_CANDIDATE_BITS = 21;
        /**
         * Low 21 bits set, the width named by COMPONENT_CANDIDATE_BITS.
         */
        private static final long COMPONENT_CANDIDATE_MASK = 2097151L;
        private static final long PRODUCTION_GROUP_REPLAYED = -2L;
        private final C3LocalPlaceCatalog.FineCandidateAuthority authority;
        private final int ordinal;
        private final RegionalSettlementPlan.Point coarseAnchor;
        private final int[] cachedCandidates;
        private final int[] groupEnds;
        private final int[] frontierCandidates;
        private final int[] frontierRowDirections;
        private final long[] frontierCoarseSquared;
        private final long[] retainedComponentPublishedGroups;
        private final long[] retainedComponentGroups;
        private FineReachabilityLabelMemo componentPositionMemo;
        private int componentPositionGeneration;
        private int componentPositionRequiredLabel = -1;
        private int componentPositionEpoch;
        private int cachedSize;
        private int publishedSize;
        private int groupCount;
        private int frontierSize;
        private boolean initializing = true;
        private boolean terminallyFailed;
        private int[] loadDestination;
        private int loadOffset;
        private int loadRetained;

        private FinePrimaryDistanceDirectory(
            C3LocalPlaceCatalog.FineCandidateAuthority authority,
            int ordinal,
            RegionalSettlementPlan.Point coarseAnchor,
            int capacity,
            int maximumStream,
            boolean prepareComponentCache,
            FineNonTraderWorkBudget work
        ) {
            this.authority = authority;
            this.ordinal = ordinal;
            this.coarseAnchor = coarseAnchor;
            this.cachedCandidates = new int[capacity];
            this.groupEnds = new int[capacity];
            this.frontierCandidates = new int[maximumStream];
            this.frontierRowDirections = new int[maximumStream];
            this.frontierCoarseSquared = new long[maximumStream];
            if (prepareComponentCache) {
                // One bit per group, in ceil(capacity / 64) words; capacity 100 gives (100 + 63)
                // >>> 6 = 2. The work is recorded before the arrays are allocated.
                int bitmapWords = Math.toIntExact((Math.addExact(capacity, 63L)) >>> 6);
                work.recordCspWork(Math.addExact(bitmapWords, Math.multiplyExact(2L, capacity)), "directory_component_view_allocation");
                this.retainedComponentPublishedGroups = new long[bitmapWords];
                this.retainedComponentGroups = new long[capacity];
            } else {
                this.retainedComponentPublishedGroups = null;
                this.retainedComponentGroups = null;
            }
            try {
                initializeRows(work);
                initializing = false;
            } catch (RuntimeException initializationFailure) {
                clearAfterInitializationFailure();
                throw initializationFailure;
            }
        }

        private void initializeRows(FineNonTraderWorkBudget work) {
            final Runnable recordProbe = work::recordCursorProbe;
            for (
                int row = authority.nextSupportedRow(ordinal, 0);
                row >= 0;
                row = authority.nextSupportedRow(ordinal, row + 1)
            ) {
                work.recordRowInitialization();
                // anchorIndex is the first candidate at or after the anchor's z. Seeding the
                // leftward stream at anchorIndex - 1 and the rightward stream at anchorIndex
                // starts them on opposite sides of the anchor, so each row is walked outward in
                // both directions.
                int anchorIndex = authority.firstCandidateAtOrAfterZ(row, coarseAnchor.z(), recordProbe);
                appendFirst(row, 0, anchorIndex - 1, work);
                appendFirst(row, 1, anchorIndex, work);
            }
            // Bottom-up heapify from the last parent; with 5 entries it sifts index 1, then index
            // 0.
            for (int index = frontierSize / 2 - 1; index >= 0; index--) {
                siftDown(index, work);
            }
        }

        private boolean ensureGroup(int requestedGroup, FineNonTraderWorkBudget work) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            // Only a materialized group or exactly the next one may be requested; each call
            // extends the directory by at most one group.
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance groups must be consumed monotonically");
            }
            if (requestedGroup < groupCount) {
                return true;
            }
            if (frontierSize == 0) {
                return false;
            }
            try {
                extendOneGroup(work);
                return true;
            } catch (RuntimeException traversalFailure) {
                // A failure during extension can leave the heap partly advanced and candidates
                // cached beyond publishedSize. The directory is therefore marked failed and
                // refuses every later request.
                terminallyFailed = true;
                throw traversalFailure;
            }
        }

        private void extendOneGroup(FineNonTraderWorkBudget work) {
            work.recordDirectoryExtension();
            // A group is every candidate sharing the root's squared distance; callers guarantee
            // the frontier is non-empty. Popping stops at the first larger distance or when the
            // heap empties.
            long group = frontierCoarseSquared[0];
            do {
                int rootCandidate = frontierCandidates[0];
                if (cachedSize >= cachedCandidates.length) {
                    throw new IllegalStateException("C3 fine primary-distance prefix exceeded its support authority");
                }
                cachedCandidates[cachedSize++] = rootCandidate;
                advanceRoot(rootCandidate, work);
            } while (frontierSize > 0 && frontierCoarseSquared[0] == group);
            // publishedSize moves only after the whole group is appended, so a failure mid-group
            // never exposes a partial group through candidate().
            publishedSize = cachedSize;
            groupEnds[groupCount++] = publishedSize;
        }

        private int extendOneGroupWithFreshTail(FineNonTraderWorkBudget work) {
            work.recordDirectoryExtension();
            long group = frontierCoarseSquared[0];
            int lastCandidate;
            do {
                int rootCandidate = frontierCandidates[0];
                if (cachedSize >= cachedCandidates.length) {
                    throw new IllegalStateException("C3 fine primary-distance prefix exceeded its support authority");
                }
                cachedCandidates[cachedSize++] = rootCandidate;
                advanceRoot(rootCandidate, work);
                lastCandidate = rootCandidate;
            } while (frontierSize > 0 && frontierCoarseSquared[0] == group);
            publishedSize = cachedSize;
            groupEnds[groupCount++] = publishedSize;
            return lastCandidate;
        }

        private void appendFirst(int row, int direction, int seedIndex, FineNonTraderWorkBudget work) {
            int candidate = supportedCandidate(row, direction, seedIndex, work);
            if (candidate < 0) {
                return;
            }
            work.recordStreamInsertion();
            // The row sits in the upper bits, the scan direction in the lowest bit.
            setFrontierEntry(frontierSize++, candidate, (row << 1) | direction);
        }

        private void advanceRoot(int previousCandidate, FineNonTraderWorkBudget work) {
            int rowDirection = frontierRowDirections[0];
            int row = rowDirection >>> 1;
            int leftDirection = rowDirection & 1;
            // Each step moves past the candidate just emitted, in the stream's own direction, so
            // one stream never emits the same candidate twice.
            int nextSeed = leftDirection == 0 ? previousCandidate - 1 : previousCandidate + 1;
            int replacement = supportedCandidate(row, leftDirection, nextSeed, work);
            if (replacement >= 0) {
                setFrontierEntry(0, replacement, rowDirection);
            } else {
                // When a stream runs dry, the last heap entry moves into the root before sifting.
                // If the dry stream was the only entry, the heap is left empty.
                frontierSize--;
                if (frontierSize == 0) {
                    return;
                }
                copyFrontierEntry(frontierSize, 0);
            }
            siftDown(0, work);
        }

        private int supportedCandidate(int row, int direction, int seedIndex, FineNonTraderWorkBudget work) {
            work.recordCursorProbe();
            int candidate = direction == 0
                ? authority.previousSupportedCandidateInRow(ordinal, row, seedIndex)
                : authority.nextSupportedCandidateInRow(ordinal, row, seedIndex);
            if (candidate >= 0) {
                work.recordCandidatePromotion();
            }
            return candidate;
        }

        private void setFrontierEntry(int index, int candidate, int rowDirection) {
            frontierCandidates[index] = candidate;
            frontierRowDirections[index] = rowDirection;
            frontierCoarseSquared[index] = squaredDistance(authority.x(candidate), authority.z(candidate), coarseAnchor);
        }

        private void siftDown(int index, FineNonTraderWorkBudget work) {
            while (true) {
                int left = index * 2 + 1;
                if (left >= frontierSize) {
                    return;
                }
                int best = left;
                int right = left + 1;
                if (right < frontierSize && compareFrontier(right, left, work) < 0) {
                    best = right;
                }
                if (compareFrontier(best, index, work) >= 0) {
                    return;
                }
                swapFrontier(best, index);
                index = best;
            }
        }

        private int compareFrontier(int left, int right, FineNonTraderWorkBudget work) {
            work.recordStaticHeapComparison();
            int distance = Long.compare(frontierCoarseSquared[left], frontierCoarseSquared[right]);
            // Equal distances fall back to the candidate id, giving a total order, so pop order
            // and group contents are deterministic.
            return distance != 0 ? distance : Integer.compare(frontierCandidates[left], frontierCandidates[right]);
        }

        private void swapFrontier(int left, int right) {
            int candidate = frontierCandidates[left];
            frontierCandidates[left] = frontierCandidates[right];
            frontierCandidates[right] = candidate;
            int rowDirection = frontierRowDirections[left];
            frontierRowDirections[left] = frontierRowDirections[right];
            frontierRowDirections[right] = rowDirection;
            long distance = frontierCoarseSquared[left];
            frontierCoarseSquared[left] = frontierCoarseSquared[right];
            frontierCoarseSquared[right] = distance;
        }

        private void copyFrontierEntry(int source, int target) {
            frontierCandidates[target] = frontierCandidates[source];
            frontierRowDirections[target] = frontierRowDirections[source];
            frontierCoarseSquared[target] = frontierCoarseSquared[source];
        }

        int groupStart(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance group is not materialized");
            }
            return group == 0 ? 0 : groupEnds[group - 1];
        }

        int groupEnd(int group) {
            if (group < 0 || group >= groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance group is not materialized");
            }
            return groupEnds[group];
        }

        int candidate(int index) {
            if (index < 0 || index >= publishedSize) {
                throw new IllegalArgumentException("C3 fine primary-distance candidate is not materialized");
            }
            return cachedCandidates[index];
        }

        int loadGroup(int group, int[] destination, int offset, int limit, FineNonTraderWorkBudget work) {
            return loadGroup(group, destination, offset, limit, work, null, 0, -1);
        }

        int loadGroup(
            int group,
            int[] destination,
            int offset,
            int limit,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel
        ) {
            int size = groupSize(group, work);
            // A negative size means no further group exists, and nothing is written.
            if (size < 0) {
                return -1;
            }
            if (size > limit) {
                throw new IllegalArgumentException("C3 fine primary shell exceeds its CSP frame authority");
            }
            // A non-null destination means a load is already running, for example because a sink
            // re-entered loadGroup. The load state lives in fields and cannot serve two loads at
            // once.
            if (loadDestination != null) {
                throw new IllegalStateException("C3 fine primary-group loads overlapped");
            }
            loadDestination = Objects.requireNonNull(destination, "C3 fine primary-group destination");
            loadOffset = offset;
            loadRetained = 0;
            try {
                // The directory passes itself as the sink, so candidates land in
                // destination[offset, offset + retained). The limit check above caps how many can
                // arrive.
                int retained = visitGroup(group, work, memo, generation, requiredLabel, this);
                // The number of sink calls must equal the returned count and stay within the group
                // size.
                if (retained != loadRetained || retained > size) {
                    throw new IllegalStateException("invalid C3 fine primary-group visit");
                }
                return retained;
            } finally {
                loadDestination = null;
                loadOffset = 0;
                loadRetained = 0;
            }
        }

        @Override
        public void accept(int candidate) {
            if (loadDestination == null) {
                throw new IllegalStateException("C3 fine primary-group load is not active");
            }
            // Writes are bounded only by the array itself. loadGroup rejects groups larger than
            // limit, so writes stop before offset + limit.
            loadDestination[loadOffset + loadRetained++] = candidate;
        }

        int visitGroup(
            int requestedGroup,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            if (!ensureGroup(requestedGroup, work)) {
                return -1;
            }
            int start = groupStart(requestedGroup);
            int end = groupEnd(requestedGroup);
            int size = end - start;
            int retained = 0;
            // The cached view applies only when a label is requested, the cache was allocated at
            // construction and the memo is prepared for this generation. Otherwise every candidate
            // is checked against the memo, or all are passed on when memo is null.
            if (memo != null && requiredLabel >= 0 && retainedComponentPublishedGroups != null && memo.preparedGeneration() == generation) {
                prepareComponentPositionKey(memo, generation, requiredLabel, work);
                long groupView = retainedComponentGroups[start];
                // A cached view is trusted only when its header carries the current epoch and the
                // group's published bit is set. Otherwise the group is classified now and its view
                // rewritten.
                if ((int) (groupView >>> 32) != componentPositionEpoch
                    || (retainedComponentPublishedGroups[requestedGroup >>> 6] & (1L << (requestedGroup & 63))) == 0L) {
                    return classifyComponentGroupAndVisit(
                        requestedGroup,
                        start,
                        end,
                        sink,
                        memo,
                        generation,
                        requiredLabel,
                        work
                    );
                }
                int cachedCount = (int) groupView;
                // A count of 0 means the group was classified and nothing survived, so the sink is
                // not called.
                if (cachedCount == 0) {
                    return 0;
                }
                return visitRetainedComponentCandidates(start, end, cachedCount, sink, work);
            } else {
                for (int order = start; order < end; order++) {
                    work.recordDirectoryCacheRead();
                    int candidate = candidate(order);
                    if (memo == null || memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                        sink.accept(candidate);
                        retained++;
                    }
                }
            }
            return retained;
        }

        private long prepareGroupForProductionVisitAndReplay(
            int requestedGroup,
            int maximumSize,
            FineNonTraderWorkBudget work,
            FineGeometryEmptyGroupMemo memo,
            int generation,
            FineCspArena arena,
            int[] destination,
            int frameOffset,
            FineCspWorkCharger charger
        ) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException("C3 fine primary-distance groups must be consumed monotonically");
            }

            int lastCandidate = -1;
            // For an already-published group only the size is validated and the memo may replay
            // it. The directory's state does not change.
            if (requestedGroup < groupCount) {
                int size = groupEnds[requestedGroup] - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
                if (size < 1) {
                    throw new IllegalStateException("C3 fine primary-distance group escaped its positive authority");
                }
                if (size > maximumSize) {
                    throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
                }
                if (memo != null
                    && memo.replayPublishedProductionGroup(
                        generation,
                        requestedGroup,
                        arena,
                        destination,
                        frameOffset,
                        charger
                    )) {
                    // -2L reports that the memo replayed the group, so no size or tail is
                    // returned.
                    return -2L;
                }
                // Already-published groups report tail -1, which makes the high half all ones and
                // the long negative even with a positive size; size 3 gives 0xFFFF_FFFF_0000_0003.
                // Callers must read the size from the low int, not from the sign of the long.
                return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
            }
            if (frontierSize == 0) {
                // An empty frontier means every row stream is exhausted and no further group
                // exists.
                return -1L;
            }
            try {
                lastCandidate = extendOneGroupWithFreshTail(work);
            } catch (RuntimeException traversalFailure) {
                terminallyFailed = true;
                throw traversalFailure;
            }
            int size = groupEnds[requestedGroup] - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
            if (size < 1) {
                throw new IllegalStateException("C3 fine primary-distance group escaped its positive authority");
            }
            if (size > maximumSize) {
                throw new IllegalStateException("C3 fine primary shell exceeds its proven row bound");
            }
            // The high half is the group's last candidate and the low half its size; candidate 7
            // with size 3 packs to 0x0000_0007_0000_0003. The results -1L (no further group) and
            // -2L (replayed) both read back as negative sizes.
            return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
        }

        private long prepareGroupForProductionVisit(int requestedGroup, FineNonTraderWorkBudget work) {
            if (terminallyFailed) {
                throw new IllegalStateException("C3 fine primary-distance directory previously failed terminally");
            }
            if (requestedGroup < 0 || requestedGroup > groupCount) {
                throw new IllegalArgumentException(
                    "C3 fine primary-distance groups must be consumed monotonically"
                );
            }
            int lastCandidate = -1;
            // Unlike the replay variant, this path applies no maximum-size bound.
            if (requestedGroup == groupCount) {
                if (frontierSize == 0) {
                    return -1L;
                }
                try {
                    lastCandidate = extendOneGroupWithFreshTail(work);
                } catch (RuntimeException traversalFailure) {
                    terminallyFailed = true;
                    throw traversalFailure;
                }
            }
            int size = groupEnds[requestedGroup]
                - (requestedGroup == 0 ? 0 : groupEnds[requestedGroup - 1]);
            if (size < 1) {
                throw new IllegalStateException(
                    "C3 fine primary-distance group escaped its positive authority"
                );
            }
            return ((long) lastCandidate << 32) | (size & 0xFFFF_FFFFL);
        }

        private int visitPreparedProductionGroup(
            int requestedGroup,
            int size,
            int lastCandidate,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            if (memo != null) {
                return visitPreparedComponentProductionGroup(
                    requestedGroup,
                    size,
                    work,
                    memo,
                    generation,
                    requiredLabel,
                    sink
                );
            }
            // A negative tail marks a group published before preparation. A non-negative tail
            // marks a group extended during preparation.
            if (lastCandidate < 0) {
                return visitPreparedPublishedRawProductionGroup(
                    requestedGroup,
                    size,
                    work,
                    sink
                );
            }
            return visitFreshProductionGroup(requestedGroup, size, lastCandidate, work, sink);
        }

        private int visitFreshProductionGroup(
            int requestedGroup,
            int size,
            int lastCandidate,
            FineNonTraderWorkBudget work,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int groupEnd = groupEnds[requestedGroup];
            int start = groupEnd - size;
            // The final candidate is not read from the cache. It is the tail returned by
            // preparation, which is the last cached entry of the freshly extended group.
            for (int order = start; order < groupEnd - 1; order++) {
                work.recordFreshRawDirectoryCacheRead();
                sink.accept(candidate(order));
            }
            sink.accept(lastCandidate);
            return size;
        }

        private int visitPreparedPublishedRawProductionGroup(
            int requestedGroup,
            int size,
            FineNonTraderWorkBudget work,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int groupEnd = groupEnds[requestedGroup];
            int start = groupEnd - size;
            int retained = 0;
            for (int order = start; order < groupEnd; order++) {
                work.recordPublishedRawDirectoryCacheRead();
                sink.accept(candidate(order));
                retained++;
            }
            return retained;
        }

        private int visitPreparedComponentProductionGroup(
            int requestedGroup,
            int size,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            Objects.requireNonNull(work, "C3 fine primary-group visit work");
            Objects.requireNonNull(sink, "C3 fine primary-group candidate sink");
            int end = groupEnds[requestedGroup];
            int start = end - size;
            int length = end - start;
            int retained = 0;
            // memo is non-null here, and the same cached-view rules as in visitGroup apply.
            if (requiredLabel >= 0 && retainedComponentPublishedGroups != null && memo.preparedGeneration() == generation) {
                prepareComponentPositionKey(memo, generation, requiredLabel, work);
                long groupView = retainedComponentGroups[start];
                if ((int) (groupView >>> 32) != componentPositionEpoch
                    || (retainedComponentPublishedGroups[requestedGroup >>> 6] & (1L << (requestedGroup & 63))) == 0L) {
                    return classifyComponentGroupAndVisit(
                        requestedGroup,
                        start,
                        end,
                        sink,
                        memo,
                        generation,
                        requiredLabel,
                        work
                    );
                }
                int cachedCount = (int) groupView;
                if (cachedCount == 0) {
                    return 0;
                }
                return visitRetainedComponentProductionCandidates(
                    start,
                    end,
                    cachedCount,
                    sink,
                    work
                );
            }
            for (int order = start; order < end; order++) {
                work.recordComponentDenseDirectoryCacheRead();
                int candidate = candidate(order);
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    retained++;
                }
            }
            return retained;
        }

        long prepareGroupForProductionVisitForTest(
            int requestedGroup,
            FineNonTraderWorkBudget work
        ) {
            return prepareGroupForProductionVisit(requestedGroup, work);
        }

        static long prepareGroupForProductionVisitAndReplayForTest(
            FinePrimaryDistanceDirectory directory,
            int requestedGroup,
            int maximumSize,
            FineNonTraderWorkBudget work,
            FineGeometryEmptyGroupMemo memo,
            int generation,
            FineCspArena arena,
            int[] destination,
            int frameOffset,
            FineCspWorkCharger charger
        ) {
            return directory.prepareGroupForProductionVisitAndReplay(
                requestedGroup,
                maximumSize,
                work,
                memo,
                generation,
                arena,
                destination,
                frameOffset,
                charger
            );
        }

        int visitPreparedProductionGroupForTest(
            int requestedGroup,
            long prepared,
            FineNonTraderWorkBudget work,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FinePrimaryGroupCandidateSink sink
        ) {
            // The low int is the size; it is negative for both -1L and -2L. The arithmetic shift
            // restores a tail of -1 for published groups.
            int size = (int) prepared;
            if (size < 0) {
                return -1;
            }
            return visitPreparedProductionGroup(
                requestedGroup,
                size,
                (int) (prepared >> 32),
                work,
                memo,
                generation,
                requiredLabel,
                sink
            );
        }

        private void prepareComponentPositionKey(
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FineNonTraderWorkBudget work
        ) {
            if (componentPositionMemo == memo
                && componentPositionGeneration == generation
                && componentPositionRequiredLabel == requiredLabel) {
                return;
            }
            // Bumping the epoch invalidates every cached view at once without touching the array.
            // Before the counter could wrap, the array is zeroed and numbering restarts at 1.
            // Stale headers then read epoch 0, which is never current, because the first key
            // change always moves the epoch off its initial 0.
            if (componentPositionEpoch == Integer.MAX_VALUE) {
                work.recordCspWork(retainedComponentGroups.length, "directory_component_view_epoch_clear");
                Arrays.fill(retainedComponentGroups, 0L);
                componentPositionEpoch = 1;
            } else {
                componentPositionEpoch++;
            }
            this.componentPositionMemo = memo;
            this.componentPositionGeneration = generation;
            this.componentPositionRequiredLabel = requiredLabel;
        }

        // The group's first slot holds the epoch (upper 32 bits) and the retained count;
        // the following slots pack up to three retained candidates + 1 in 21-bit fields.
        private int classifyComponentGroupAndVisit(
            int requestedGroup,
            int start,
            int end,
            FinePrimaryGroupCandidateSink sink,
            FineReachabilityLabelMemo memo,
            int generation,
            int requiredLabel,
            FineNonTraderWorkBudget work
        ) {
            // A group of n >= 2 candidates needs one header slot plus ceil(n / 3) packed words,
            // which never exceeds n (n = 4 needs 1 + 2 = 3). The view therefore stays inside the
            // group's own slots and never overwrites the next group's header. A single candidate
            // leaves room only for the header, so that case stores just the count.
            int size = end - start;
            work.recordDirectoryComponentClassifications(size);
            int retained = 0;
            if (size == 1) {
                int candidate = cachedCandidates[start];
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    retained = 1;
                }
                int wordIndex = requestedGroup >>> 6;
                long bit = 1L << (requestedGroup & 63);
                // Header layout: epoch 2 with 1 retained reads 0x0000_0002_0000_0001.
                retainedComponentGroups[start] = ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
                retainedComponentPublishedGroups[wordIndex] |= bit;
                return retained;
            }
            int viewOffset = start + 1;
            int slot = 0;
            long packed = 0L;
            for (int order = start; order < end; order++) {
                int candidate = cachedCandidates[order];
                if (memo.retainsComponentOrUnknown(generation, ordinal, candidate, requiredLabel)) {
                    sink.accept(candidate);
                    // Storing candidate + 1 keeps 0 free to mean "empty field", so a candidate id
                    // must stay below 2^21 - 1. Three 21-bit fields fill 63 bits; candidates 5 and
                    // 9 pack to 6 | (10 << 21).
                    packed |= ((long) candidate + 1L) << (slot * 21);
                    slot++;
                    retained++;
                    if (slot == 3) {
                        retainedComponentGroups[viewOffset++] = packed;
                        packed = 0L;
                        slot = 0;
                    }
                }
            }
            if (slot != 0) {
                retainedComponentGroups[viewOffset] = packed;
            }
            int wordIndex = requestedGroup >>> 6;
            long bit = 1L << (requestedGroup & 63);
            // The header is written only after every candidate has reached the sink. A sink that
            // throws leaves the group unclassified for this epoch, and it is classified again on
            // the next visit.
            retainedComponentGroups[start] = ((long) componentPositionEpoch << 32) | Integer.toUnsignedLong(retained);
            retainedComponentPublishedGroups[wordIndex] |= bit;
            return retained;
        }

        // Each packed entry holds up to three 21-bit candidate indexes, stored off by one.
        private int visitRetainedComponentCandidates(
                int start,
                int end,
                int limit,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget budget
        ) {
            // A one-element slice reads its candidate straight from cachedCandidates and returns 1
            // whatever the limit. Wider slices skip the entry at start and decode packed entries
            // from start + 1.
            if ((end - start) == 1) {
                budget.recordDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            // The limit counts decoded candidates, not packed slots, so it can be at most three
            // times the number of packed entries in the slice. A limit that is not a multiple of
            // three stops partway through an entry. For example, a limit of 4 takes all three
            // fields of the first entry, then only the low field of the second, and returns 4. A
            // limit of zero or less never reaches zero and ends in the exception below.
            int emitted = limit;
            for (int slot = start + 1; slot < end; slot++) {
                // The charge is once per packed entry, so up to three emitted candidates cost a
                // single unit.
                budget.recordDirectoryCacheRead();
                long entry = retainedComponentGroups[slot];
                // Fields are stored as the index plus one, so a zero field decodes to -1. With 21
                // bits, the largest index that can be stored is 2,097,150.
                sink.accept((int) (entry & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 21) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 42) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
            }
            // Reached only when the slice runs out before the limit is spent.
            throw new IllegalStateException("C3 fine component-candidate view escaped its packed group slice");
        }

        private int visitRetainedComponentProductionCandidates(
                int start,
                int end,
                int limit,
                FinePrimaryGroupCandidateSink sink,
                FineNonTraderWorkBudget budget
        ) {
            // Same slice layout and limit rule as visitRetainedComponentCandidates; only the
            // charged phase differs.
            if ((end - start) == 1) {
                budget.recordComponentCachedDirectoryCacheRead();
                sink.accept(cachedCandidates[start]);
                return 1;
            }
            int emitted = limit;
            for (int slot = start + 1; slot < end; slot++) {
                budget.recordComponentCachedDirectoryCacheRead();
                long entry = retainedComponentGroups[slot];
                sink.accept((int) (entry & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 21) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
                sink.accept((int) ((entry >>> 42) & 0x1fffffL) - 1);
                if (--emitted == 0) {
                    return limit;
                }
            }
            throw new IllegalStateException("C3 fine production component-candidate view escaped its packed group slice");
        }

        /** @return the retained group size, or {@code -1} when the group could not be ensured */
        int groupSize(int groupIndex, FineNonTraderWorkBudget budget) {
            // A group that cannot be ensured yields -1 instead of a size, so callers must test for
            // it before using the result as a length.
            if (!ensureGroup(groupIndex, budget)) {
                return -1;
            }
            return groupEnd(groupIndex) - groupStart(groupIndex);
        }

        int cachedCandidateCount() {
            return publishedSize;
        }

        int cachedGroupCount() {
            return groupCount;
        }

        int liveStreamCount() {
            return frontierSize;
        }

        boolean initialized() {
            return !initializing;
        }

        /**
         * Zeroes the frontier arrays and every size counter. cachedCandidates,
         * retainedComponentGroups and the initializing flag are left as they are.
         */
        private void clearAfterInitializationFailure() {
            Arrays.fill(frontierCandidates, 0);
            Arrays.fill(frontierRowDirections, 0);
            Arrays.fill(frontierCoarseSquared, 0L);
            frontierSize = 0;
            cachedSize = 0;
            publishedSize = 0;
            groupCount = 0;
        }
    }


    /**
     * One reusable set of parallel arrays, held by at most one browser at a time between acquire
     * and release.
     */
    static final class FineRowStreamWorkspace {
        private final int maximumCapacity;

        private int[] candidateIndexes = new int[0];
        private int[] rowDirections = new int[0];
        private long[] coarseSquared = new long[0];
        private int[] nearestEnvelopeDistance = new int[0];
        private long[] stableTie = new long[0];
        private boolean acquired;

        FineRowStreamWorkspace(int maximumCapacity) {
            // Fewer than two slots cannot hold the two half-rays a row stream needs.
            if (maximumCapacity < 2) {
                throw new IllegalArgumentException("C3 fine row-stream workspace bound must hold two half-rays");
            }
            this.maximumCapacity = maximumCapacity;
        }

        private void acquire(
                int requestedCapacity,
                FineNonTraderWorkBudget budget
        ) {
            if (requestedCapacity < 2 || requestedCapacity > maximumCapacity) {
                throw new IllegalArgumentException("C3 fine row-stream workspace escaped its row authority");
            }
            // A second acquire before release throws, so two browsers never share these arrays.
            if (acquired) {
                throw new IllegalStateException("C3 fine row-stream workspace has overlapping browsers");
            }
            Objects.requireNonNull(budget, "C3 fine row-stream allocation work");
            // The budget is charged for the whole new capacity before allocating. A budget failure
            // therefore leaves the arrays and the acquired flag unchanged.
            int targetCapacity = targetCapacity(requestedCapacity);
            if (targetCapacity > candidateIndexes.length) {
                budget.recordWorkspaceAllocation(targetCapacity);
                allocate(targetCapacity);
            }
            // Without growth the arrays keep their previous contents; after growth every array
            // starts zeroed.
            acquired = true;
        }

        private void release() {
            if (!acquired) {
                throw new IllegalStateException("C3 fine row-stream workspace was released without a browser");
            }
            acquired = false;
        }

        private int targetCapacity(int requiredCapacity) {
            if (requiredCapacity <= candidateIndexes.length) {
                return candidateIndexes.length;
            }
            // The first allocation is at least 16 entries, capped at maximumCapacity. Later growth
            // starts from the current length.
            int capacity = candidateIndexes.length == 0
                    ? Math.min(maximumCapacity, Math.max(16, requiredCapacity))
                    : candidateIndexes.length;
            // Each step doubles, but never goes below the request or above maximumCapacity.
            // Acquire already caps requests at maximumCapacity, so the loop ends. For example,
            // length 16 and request 20 give 32; length 32 and request 70 give 70.
            while (capacity < requiredCapacity) {
                capacity = Math.toIntExact(Math.min(
                        maximumCapacity,
                        Math.max(requiredCapacity, Math.multiplyExact((long) capacity, 2L))
                ));
            }
            return capacity;
        }

        private void allocate(int capacity) {
            int[] nextCandidateIndexes = new int[capacity];
            int[] nextRowDirections = new int[capacity];
            long[] nextCoarseSquared = new long[capacity];
            int[] nextNearestEnvelopeDistance = new int[capacity];
            long[] nextStableTie = new long[capacity];
            // Replace all arrays together with fresh ones; old contents are not copied.
            candidateIndexes = nextCandidateIndexes;
            rowDirections = nextRowDirections;
            coarseSquared = nextCoarseSquared;
            nearestEnvelopeDistance = nextNearestEnvelopeDistance;
            stableTie = nextStableTie;
        }

        private int[] candidateIndexes() {
            return candidateIndexes;
        }

        private int[] rowDirections() {
            return rowDirections;
        }

        private long[] coarseSquared() {
            return coarseSquared;
        }

        private int[] nearestEnvelopeDistance() {
            return nearestEnvelopeDistance;
        }

        private long[] stableTie() {
            return stableTie;
        }

        /**
         * Returns the array itself, so callers can compare identities across acquires to tell
         * whether the workspace reallocated.
         */
        Object candidateStorageIdentity() {
            return candidateIndexes;
        }

        Object rowDirectionStorageIdentity() {
            return rowDirections;
        }

        Object coarseStorageIdentity() {
            return coarseSquared;
        }

        Object nearestStorageIdentity() {
            return nearestEnvelopeDistance;
        }

        Object tieStorageIdentity() {
            return stableTie;
        }

        int capacity() {
            return candidateIndexes.length;
        }

        boolean acquired() {
            return acquired;
        }
    }

    /**
     * One running total bounded by maximumWork. The per-kind counters only feed the accessors and
     * the failure message.
     */
    static final class FineNonTraderWorkBudget {
        private final long maximumWork;
        private long work;
        private long rowsInitialized;
        private long candidatesPromoted;
        private long heapComparisons;
        private long directoryExtensions;
        private long staticHeapComparisons;
        private long groupRankingKeys;
        private long groupHeapComparisons;
        private long directoryCacheReads;

        FineNonTraderWorkBudget(long maximumWork) {
            if (maximumWork < 1) {
                throw new IllegalArgumentException("C3 fine nontrader work bound must be positive");
            }
            this.maximumWork = maximumWork;
        }

        /** Charges one heap comparison. */
        void recordHeapComparison() {
            // Counters change only after reserve succeeds, so a failure report shows the counts
            // from before the rejected charge.
            reserve(1, "heap_comparison");
            heapComparisons++;
        }

        void recordStaticHeapComparison() {
            reserve(1, "static_heap_comparison");
            // heapComparisons is the total across all heap kinds. Static and group comparisons
            // therefore count twice: once in their own counter and once here.
            staticHeapComparisons++;
            heapComparisons++;
        }

        void recordGroupHeapComparison() {
            reserve(1, "group_heap_comparison");
            groupHeapComparisons++;
            heapComparisons++;
        }

        void recordDirectoryExtension() {
            reserve(1, "directory_extension");
            directoryExtensions++;
        }

        void recordDirectoryCacheRead() {
            reserve(1, "directory_cache_read");
            directoryCacheReads++;
        }
        // The cache-read variants share one counter but report their own phase.
        void recordFreshRawDirectoryCacheRead() {
            reserve(1, "directory_cache_read_fresh_raw");
            directoryCacheReads++;
        }

        void recordPublishedRawDirectoryCacheRead() {
            reserve(1, "directory_cache_read_published_raw");
            directoryCacheReads++;
        }

        void recordComponentDenseDirectoryCacheRead() {
            reserve(1, "directory_cache_read_component_dense");
            directoryCacheReads++;
        }

        void recordComponentCachedDirectoryCacheRead() {
            reserve(1, "directory_cache_read_component_cached");
            directoryCacheReads++;
        }

        void recordDirectoryComponentClassifications(int classifications) {
            if (classifications < 0) {
                throw new IllegalArgumentException("negative C3 fine component-view classification work");
            }
            // Charges the whole classification pass at once.
            reserve(classifications, "directory_component_view_build");
            // Zero classifications charge nothing and succeed even on an exhausted budget.
            directoryCacheReads = Math.addExact(directoryCacheReads, (long) classifications);
        }

        void recordGroupRankingKey(int envelopeWork) {
            recordGroupRankingKeyEvaluations(envelopeWork);
        }

        void recordGroupRankingKeyEvaluations(int envelopeWork) {
            if (envelopeWork < 0) {
                throw new IllegalArgumentException("C3 fine group ranking key has negative envelope work");
            }
            // A group key costs its envelope work plus one; for example, 5 envelope steps charge
            // 6.
            reserve(Math.addExact(envelopeWork, 1L), "group_key");
            groupRankingKeys++;
        }

        void recordRowInitialization() {
            reserve(1, "row_init");
            rowsInitialized++;
        }

        /** Charges under the row_init phase without counting a row initialization. */
        void recordStreamInsertion() {
            reserve(1, "row_init");
        }

        void recordWorkspaceAllocation(int entries) {
            if (entries < 1) {
                throw new IllegalArgumentException("C3 fine workspace allocation entries must be positive");
            }
            reserve(entries, "workspace_allocation");
        }

        void recordCandidatePromotion() {
            reserve(1, "promotion");
            candidatesPromoted++;
        }

        void recordCursorProbe() {
            reserve(1, "cursor_probe");
        }

        void recordRankingKey(int envelopeWork) {
            recordRankingKeyEvaluations(envelopeWork);
        }

        void recordRankingKeyEvaluations(int envelopeWork) {
            if (envelopeWork < 0) {
                throw new IllegalArgumentException("C3 fine ranking key has negative envelope work");
            }
            // A ranking key costs its envelope work plus two. It is charged under promotion
            // without counting a promotion.
            reserve((long) envelopeWork + 2L, "promotion");
        }

        void recordCspWork(long amount, String phase) {
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("C3 fine CSP work phase is blank");
            }
            reserve(amount, phase);
        }

        long work() {
            return work;
        }

        long rowsInitialized() {
            return rowsInitialized;
        }

        long candidatesPromoted() {
            return candidatesPromoted;
        }

        long heapComparisons() {
            return heapComparisons;
        }

        long directoryExtensions() {
            return directoryExtensions;
        }

        long staticHeapComparisons() {
            return staticHeapComparisons;
        }

        long groupRankingKeys() {
            return groupRankingKeys;
        }

        long groupHeapComparisons() {
            return groupHeapComparisons;
        }

        long directoryCacheReads() {
            return directoryCacheReads;
        }

        /**
         * After this, any positive charge fails, while zero-amount charges still pass.
         */
        void exhaustForTest() {
            work = maximumWork;
        }

        private void reserve(long amount, String phase) {
            if (amount < 0) {
                throw new IllegalArgumentException("negative C3 fine nontrader work");
            }
            // Written as a headroom test so that work plus amount cannot overflow. As a result,
            // work never exceeds maximumWork.
            if (amount > maximumWork - work) {
                // Saturates at Long.MAX_VALUE; this value is used only in the failure message.
                long projectedWork = amount > Long.MAX_VALUE - work ? Long.MAX_VALUE : work + amount;
                throw new PlanningException(
                        FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                        -1,
                        "C3_FINE_NONTRADER_PERFORMANCE_BLOCKER:phase=" + phase
                                + ";rank_heap_work=" + projectedWork
                                + ";bound=" + maximumWork
                                + ";rows_initialized=" + rowsInitialized
                                + ";candidates_promoted=" + candidatesPromoted
                                + ";heap_comparisons=" + heapComparisons
                                + ";directory_extensions=" + directoryExtensions
                                + ";static_heap_comparisons=" + staticHeapComparisons
                                + ";group_keys=" + groupRankingKeys
                                + ";group_heap_comparisons=" + groupHeapComparisons
                                + ";directory_cache_reads=" + directoryCacheReads
                );
            }
            work += amount;
        }
    }

    enum RequiredNonTraderFallbackStatus {
        SUCCESS,
        SPATIAL_EXHAUSTED,
        SEARCH_EXHAUSTED,
        WORK_BUDGET_EXHAUSTED,
        MEMORY_BOUND_EXCEEDED
    }

    /**
     * True when no authority is available and the fallback search ended as spatially
     * or search exhausted.
     */
    static boolean completeRequiredNonTraderAuthorityExhausted(
            RequiredNonTraderFallbackStatus status,
            boolean authorityAvailable
    ) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        return !authorityAvailable
                && (status == RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED);
    }

    /** Installs one probe for the current thread; fails if one is already active. */
    static RequiredNonTraderFallbackProbe observeRequiredNonTraderFallbackForTest() {
        // At most one probe per thread. Close it before installing another, e.g. with
        // try-with-resources.
        if (REQUIRED_NONTRADER_FALLBACK_PROBE.get() != null) {
            throw new IllegalStateException("required nontrader fallback probe is already active");
        }
        RequiredNonTraderFallbackProbe probe = new RequiredNonTraderFallbackProbe();
        REQUIRED_NONTRADER_FALLBACK_PROBE.set(probe);
        return probe;
    }

    enum RequiredNonTraderFallbackLimit {
        NONE,
        STATES,
        WORK,
        EXACT_CACHE_ENTRIES,
        ORDER_ENTRIES
    }

    /** Immutable result of the required nontrader fallback search. */
    record RequiredNonTraderFallbackOutcome(
            RequiredNonTraderFallbackStatus status,
            int[] selectedCandidateIndexes,
            long visitedStates,
            long work,
            int exactCacheEntries,
            int deepestFailureDepth,
            RequiredNonTraderFallbackLimit exhaustedLimit
    ) {
        /**
         * An explicit canonical constructor, so the array can be validated and copied before the
         * fields are set.
         */
        RequiredNonTraderFallbackOutcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidateIndexes,
                long visitedStates,
                long work,
                int exactCacheEntries,
                int deepestFailureDepth,
                RequiredNonTraderFallbackLimit exhaustedLimit
        ) {
            status = Objects.requireNonNull(status, "required nontrader fallback status");
            // The array is copied here and again on read, so no caller can change the stored
            // selection. A null array throws NullPointerException at this clone.
            selectedCandidateIndexes = selectedCandidateIndexes.clone();
            exhaustedLimit = Objects.requireNonNull(exhaustedLimit, "required nontrader fallback limit");
            // The rules are: SUCCESS exactly when the selection is non-empty, and an exhausted
            // limit other than NONE exactly for the work-budget and memory-bound statuses. -1 is
            // the lowest allowed failure depth.
            if (visitedStates < 0L
                    || work < 0L
                    || exactCacheEntries < 0
                    || deepestFailureDepth < -1
                    || (status == RequiredNonTraderFallbackStatus.SUCCESS) != (selectedCandidateIndexes.length > 0)
                    || (status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                    || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED)
                    != (exhaustedLimit != RequiredNonTraderFallbackLimit.NONE)) {
                throw new IllegalArgumentException("invalid required nontrader fallback outcome");
            }
            this.status = status;
            this.selectedCandidateIndexes = selectedCandidateIndexes;
            this.visitedStates = visitedStates;
            this.work = work;
            this.exactCacheEntries = exactCacheEntries;
            this.deepestFailureDepth = deepestFailureDepth;
            this.exhaustedLimit = exhaustedLimit;
        }

        @Override
        public int[] selectedCandidateIndexes() {
            // Because the component is an array, the generated equals compares it by reference.
            // Two separately built outcomes are therefore unequal even with the same selection.
            return selectedCandidateIndexes.clone();
        }

        String detail() {
            return "status=" + status
                    + ",states=" + visitedStates
                    + ",work=" + work
                    + ",exact_cache_entries=" + exactCacheEntries
                    + ",deepest_failure_depth=" + deepestFailureDepth
                    + ",exhausted_limit=" + exhaustedLimit;
        }
    }

    @FunctionalInterface
    interface RequiredNonTraderCandidateOrder {
        int[] order(
                int depth,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderConflictEvaluator {
        long conflictMask(
                int selectedIndex,
                int candidateIndex,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderIntrinsicEvaluator {
        boolean accepted(
                int depth,
                int candidateIndex,
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    @FunctionalInterface
    interface RequiredNonTraderTerminalValidator {
        boolean accepted(
                int[] selected,
                RequiredNonTraderFallbackWorkBudget budget
        );
    }

    /**
     * Validates the search domain, reports a memory-bound failure when the order table
     * would exceed its entry limit, and otherwise runs the fallback search.
     */
    static RequiredNonTraderFallbackOutcome searchRequiredNonTraderFallback(
            int depthLimit,
            int candidateCount,
            long maximumOrderEntries,
            RequiredNonTraderFallbackWorkBudget budget,
            RequiredNonTraderCandidateOrder order,
            RequiredNonTraderConflictEvaluator conflictEvaluator,
            RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
            RequiredNonTraderTerminalValidator validator
    ) {
        Objects.requireNonNull(budget, "required nontrader fallback budget");
        Objects.requireNonNull(order, "required nontrader candidate order");
        Objects.requireNonNull(conflictEvaluator, "required nontrader conflict evaluator");
        Objects.requireNonNull(intrinsicEvaluator, "required nontrader intrinsic evaluator");
        Objects.requireNonNull(validator, "required nontrader terminal validator");
        // Depth must be between 1 and 15, and both the candidate count and the entry limit must be
        // positive.
        if (depthLimit < 1
                || depthLimit > 15
                || candidateCount < 1
                || maximumOrderEntries < 1L) {
            throw new IllegalArgumentException("invalid required nontrader fallback domain");
        }
        // This is checked before any search state exists, using long exact arithmetic. For
        // example, depth 15 with 1,000 candidates needs 15,000 order entries, so a limit of 10,000
        // reports MEMORY_BOUND_EXCEEDED instead of searching.
        if (Math.multiplyExact((long) depthLimit, (long) candidateCount) > maximumOrderEntries) {
            // Reports the budget's current counters, which may include earlier use. The depth is
            // -1 because nothing was searched.
            return new RequiredNonTraderFallbackOutcome(
                    RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED,
                    new int[0],
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    -1,
                    RequiredNonTraderFallbackLimit.ORDER_ENTRIES
            );
        }
        return new RequiredNonTraderFallbackSearch(
                depthLimit,
                candidateCount,
                budget,
                order,
                conflictEvaluator,
                intrinsicEvaluator,
                validator
        ).search();
    }

    /**
     * Finite limits on visited states, work and exact-cache entries for the fallback
     * search; exceeding one throws with the limit that was hit.
     */
    static final class RequiredNonTraderFallbackWorkBudget {
        private final long maximumStates;
        private final long maximumWork;
        private final int maximumExactCacheEntries;
        private long visitedStates;
        private long work;
        private int exactCacheEntries;

        RequiredNonTraderFallbackWorkBudget(
                long maximumStates,
                long maximumWork,
                int maximumExactCacheEntries
        ) {
            if (maximumStates < 1L || maximumWork < 1L || maximumExactCacheEntries < 1) {
                throw new IllegalArgumentException(
                        "required nontrader fallback bounds must be positive"
                );
            }
            this.maximumStates = maximumStates;
            this.maximumWork = maximumWork;
            this.maximumExactCacheEntries = maximumExactCacheEntries;
        }

        void enterState() {
            // The state is refused before it is counted, so visitedStates never exceeds
            // maximumStates.
            if (visitedStates >= maximumStates) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.STATES
                );
            }
            visitedStates++;
        }

        /**
         * Charges candidateCount * (selectedCount + ceil(log2(candidateCount)) + 4)
         * work units for building one candidate order.
         */
        void chargeRanking(int candidateCount, int selectedCount) {
            if (candidateCount < 1 || selectedCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader ranking work");
            }
            // sortFactor is ceil(log2(candidateCount)); for example, 10 candidates give 32 - 28 =
            // 4. With 3 selected, each candidate then costs 3 + 4 + 4 = 11, or 110 units in all.
            int sortFactor = candidateCount <= 1
                    ? 0
                    : 32 - Integer.numberOfLeadingZeros(candidateCount - 1);
            long perCandidate = Math.addExact((long) selectedCount, 4L + sortFactor);
            chargeWork(Math.multiplyExact((long) candidateCount, perCandidate));
        }

        void chargeCoverage(int frontierCount, int candidateCount) {
            if (frontierCount < 1 || candidateCount < 1) {
                throw new IllegalArgumentException("invalid required nontrader coverage work");
            }
            // Charges frontierCount times candidateCount, e.g. 3 frontiers over 10 candidates cost
            // 30 units.
            chargeWork(Math.multiplyExact((long) frontierCount, candidateCount));
        }

        void chargeWork(long amount) {
            if (amount < 0L) {
                throw new IllegalArgumentException("negative required nontrader fallback work");
            }
            // The headroom test cannot overflow, and a rejected charge leaves work unchanged.
            if (amount > maximumWork - work) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.WORK
                );
            }
            work += amount;
        }

        void recordExactLookup(boolean storesEntry) {
            // The lookup costs one work unit even when nothing is stored. That unit stays charged
            // if the cache-entry limit then throws.
            chargeWork(1L);
            if (!storesEntry) {
                return;
            }
            if (exactCacheEntries >= maximumExactCacheEntries) {
                throw new RequiredNonTraderFallbackBudgetExceeded(
                        RequiredNonTraderFallbackLimit.EXACT_CACHE_ENTRIES
                );
            }
            exactCacheEntries++;
        }

        long visitedStates() {
            return visitedStates;
        }

        long work() {
            return work;
        }

        int exactCacheEntries() {
            return exactCacheEntries;
        }
    }

    private static final class RequiredNonTraderFallbackBudgetExceeded extends RuntimeException {
        private final RequiredNonTraderFallbackLimit limit;

        private RequiredNonTraderFallbackBudgetExceeded(
                RequiredNonTraderFallbackLimit limit
        ) {
            // No message, cause, suppression or stack trace, which keeps this cheap to throw. It
            // carries only the limit that was hit.
            super(null, null, false, false);
            this.limit = Objects.requireNonNull(limit, "required nontrader fallback limit");
        }
    }

    static boolean requiredNonTraderFallbackTriggered(
            PlanningException failure,
            int ordinalLimit
    ) {
        Objects.requireNonNull(failure, "ordinary C3 greedy failure");
        return requiredNonTraderFallbackTriggered(
                failure.code(),
                failure.exactNonTraderFailureEvidence(),
                ordinalLimit
        );
    }

    static boolean requiredNonTraderFallbackTriggered(
            DynamicRegionalPlanner.FailureCode code,
            ExactNonTraderFailureEvidence evidence,
            int ordinalLimit
    ) {
        Objects.requireNonNull(code, "ordinary C3 greedy failure code");
        // The fallback runs only for a greedy failure at LOCAL_ENVELOPE_CERTIFICATION whose
        // evidence concerns an ordinal below the limit. In that evidence every domain candidate
        // must have been removed by the spatial filter for envelope separation, with no exact
        // attempt made. Null evidence never triggers it.
        return code == DynamicRegionalPlanner.FailureCode.LOCAL_ENVELOPE_CERTIFICATION
                && evidence != null
                && evidence.ordinal() < ordinalLimit
                && evidence.exactAttempts() == 0
                && evidence.spatiallyFilteredCandidates() == evidence.domainCandidates()
                && evidence.stageCount(ExactPlacementFailureStage.SPATIAL_FILTER)
                == evidence.domainCandidates()
                && evidence.reasonCount(ExactPlacementFailureReason.ENVELOPE_SEPARATION)
                == evidence.domainCandidates();
    }

    /**
     * Backtracking search that assigns one candidate index per depth. It jumps back to the depths
     * that caused a conflict instead of always retrying the previous depth.
     */
    private static final class RequiredNonTraderFallbackSearch {
        // Search results: the top bits carry the failure kinds, the low bits the depths whose choices conflicted.
        private static final long SEARCH_SUCCESS = Long.MIN_VALUE;
        private static final long SPATIAL_FAILURE = 1L << 62;
        private static final long INTRINSIC_FAILURE = 1L << 61;
        private static final long TERMINAL_FAILURE = 1L << 60;
        private static final long FAILURE_FLAGS =
                SPATIAL_FAILURE | INTRINSIC_FAILURE | TERMINAL_FAILURE;

        private final int depthCount;
        private final int candidateCount;
        private final long allDepthsMask;
        private final RequiredNonTraderFallbackWorkBudget budget;
        private final RequiredNonTraderCandidateOrder candidateOrder;
        private final RequiredNonTraderConflictEvaluator conflictEvaluator;
        private final RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator;
        private final RequiredNonTraderTerminalValidator terminalValidator;
        private final int[] selectedCandidateIndexes;
        private int deepestFailureDepth = -1;

        private RequiredNonTraderFallbackSearch(
                int depthCount,
                int candidateCount,
                RequiredNonTraderFallbackWorkBudget budget,
                RequiredNonTraderCandidateOrder candidateOrder,
                RequiredNonTraderConflictEvaluator conflictEvaluator,
                RequiredNonTraderIntrinsicEvaluator intrinsicEvaluator,
                RequiredNonTraderTerminalValidator terminalValidator
        ) {
            this.depthCount = depthCount;
            this.candidateCount = candidateCount;
            // For depthCount 3 this is 0b111. depthCount must be 60 or less so that depth bits
            // stay below the flag bits in 60 to 63.
            this.allDepthsMask = (1L << depthCount) - 1L;
            this.budget = budget;
            this.candidateOrder = candidateOrder;
            this.conflictEvaluator = conflictEvaluator;
            this.intrinsicEvaluator = intrinsicEvaluator;
            this.terminalValidator = terminalValidator;
            this.selectedCandidateIndexes = new int[depthCount];
            Arrays.fill(selectedCandidateIndexes, -1);
        }

        private RequiredNonTraderFallbackOutcome search() {
            try {
                long result = visit(0);
                if (result == SEARCH_SUCCESS) {
                    // The search's own selection array is passed to the outcome as it stands.
                    return outcome(
                            RequiredNonTraderFallbackStatus.SUCCESS,
                            selectedCandidateIndexes,
                            RequiredNonTraderFallbackLimit.NONE
                    );
                }
                // SPATIAL_EXHAUSTED is reported only when spatial conflict was the sole failure
                // kind. An intrinsic or terminal rejection, or an empty candidate domain (result
                // 0), reports SEARCH_EXHAUSTED. Failed searches return an empty selection.
                return outcome(
                        (result & FAILURE_FLAGS) == SPATIAL_FAILURE
                                ? RequiredNonTraderFallbackStatus.SPATIAL_EXHAUSTED
                                : RequiredNonTraderFallbackStatus.SEARCH_EXHAUSTED,
                        new int[0],
                        RequiredNonTraderFallbackLimit.NONE
                );
            } catch (RequiredNonTraderFallbackBudgetExceeded failure) {
                return outcome(
                        RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED,
                        new int[0],
                        failure.limit
                );
            }
        }

        private long visit(int depth) {
            // Every state, the terminal one included, is charged before any work. An overrun
            // thrown from anywhere in the search ends as WORK_BUDGET_EXHAUSTED with the limit it
            // carried.
            budget.enterState();
            // With depthCount 0, the empty selection goes straight to the terminal validator.
            if (depth == depthCount) {
                if (terminalValidator.accepted(selectedCandidateIndexes, budget)) {
                    return SEARCH_SUCCESS;
                }
                // A rejected complete selection blames every depth. Backtracking from here is
                // therefore chronological: the last depth tries its next candidate first.
                deepestFailureDepth = Math.max(deepestFailureDepth, depth);
                return TERMINAL_FAILURE | allDepthsMask;
            }

            int[] candidateIndexes = Objects.requireNonNull(
                    candidateOrder.order(depth, selectedCandidateIndexes, budget),
                    "required nontrader candidate order"
            );
            // The order must list exactly candidateCount indexes. Each is range-checked in the
            // loop, but duplicates are not detected.
            if (candidateIndexes.length != candidateCount) {
                throw new IllegalArgumentException("required nontrader order does not cover its candidate domain");
            }

            long failure = 0L;
            // For depth 3, earlierDepths is 0b0111 and currentDepth is 0b1000.
            long earlierDepths = (1L << depth) - 1L;
            long currentDepth = 1L << depth;
            for (int candidateIndex : candidateIndexes) {
                if (candidateIndex < 0 || candidateIndex >= candidateCount) {
                    throw new IllegalArgumentException("required nontrader candidate escaped its domain");
                }
                long conflicts = conflictEvaluator.conflictMask(
                        depth,
                        candidateIndex,
                        selectedCandidateIndexes,
                        budget
                );
                // A mask of Long.MIN_VALUE rejects the candidate spatially without blaming any
                // earlier depth. It adds no depth bit, so if every candidate here fails this way,
                // no parent's bit is set and the failure passes straight up to the root.
                if (conflicts == SEARCH_SUCCESS) {
                    failure |= SPATIAL_FAILURE;
                    continue;
                }
                // Any other mask must be non-negative and name only depths below this one. A bit
                // at or above this depth would confuse the parents' backjump test and could
                // overlap the flag bits.
                if (conflicts < 0L || (conflicts & ~earlierDepths) != 0L) {
                    throw new IllegalArgumentException("required nontrader conflict mask escaped earlier depths");
                }
                if (conflicts != 0L) {
                    // The blamed depths are kept so that, once this depth is exhausted, the
                    // parents know which earlier choices are worth changing.
                    failure |= SPATIAL_FAILURE | conflicts;
                    continue;
                }
                if (!intrinsicEvaluator.accepted(
                        depth,
                        candidateIndex,
                        selectedCandidateIndexes,
                        budget
                )) {
                    // An intrinsic rejection adds no depth bit, so changing an earlier choice is
                    // never taken to help it.
                    failure |= INTRINSIC_FAILURE;
                    continue;
                }

                selectedCandidateIndexes[depth] = candidateIndex;
                long childResult = visit(depth + 1);
                if (childResult == SEARCH_SUCCESS) {
                    return SEARCH_SUCCESS;
                }
                // A failure that does not involve this depth jumps straight back to an earlier one.
                if ((childResult & allDepthsMask & currentDepth) == 0L) {
                    return childResult;
                }
                // Only this depth's own bit is dropped. Other blamed depths and all failure flags
                // are merged in, so a SPATIAL_FAILURE found deeper still reaches search().
                failure |= childResult & ~currentDepth;
            }

            // The slot is reset only after every candidate has been tried. A backjump returns
            // above and leaves the last tried index here, and a later descent overwrites it before
            // this depth runs again.
            selectedCandidateIndexes[depth] = -1;
            // Exhausted depths and terminal rejections (recorded as depthCount) raise this value.
            // It stays -1 only if no failure was ever recorded.
            deepestFailureDepth = Math.max(deepestFailureDepth, depth);
            return failure;
        }

        private RequiredNonTraderFallbackOutcome outcome(
                RequiredNonTraderFallbackStatus status,
                int[] selectedCandidateIndexes,
                RequiredNonTraderFallbackLimit belowDepthLimit
        ) {
            return new RequiredNonTraderFallbackOutcome(
                    status,
                    selectedCandidateIndexes,
                    budget.visitedStates(),
                    budget.work(),
                    budget.exactCacheEntries(),
                    deepestFailureDepth,
                    belowDepthLimit
            );
        }
    }

    enum ExactPlacementFailureStage {
        NONE("none"),
        SPATIAL_FILTER("spatial_filter"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION("exact_location"),
        SURFACE_PREFLIGHT("surface_preflight"),
        GATEWAY("gateway"),
        FINAL_ENVELOPE("final_envelope"),
        FLEET_TRADER("fleet_trader"),
        WORLD_COORDINATE("world_coordinate"),
        COVERAGE("coverage"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureStage(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }
    }

    private static boolean fineTraderSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidateTemplate,
            int x,
            int z,
            C3Placement[] selected,
            int selectedCount
    ) {
        LocalPlaceEnvelope.PlacedEnvelope candidate =
                candidateTemplate.envelope().at(x, z);
        RegionalSettlementPlan.Point candidateCenter =
                new RegionalSettlementPlan.Point(x, z);
        for (int index = 0; index < selectedCount; index++) {
            C3Placement placed = selected[index];
            RegionalSettlementPlan.Point center = placed.location().center();
            // Trader pairs need both an allowed route pair and hasMinimumGap at 1_000, against 96
            // for ordinary locations. With nothing selected yet, the candidate passes.
            if (!context.routePairAllowed(
                    candidateTemplate,
                    candidateCenter,
                    placed.template(),
                    center
            ) || !candidate.hasMinimumGap(
                    placed.template().envelope().at(center.x(), center.z()),
                    1_000
            )) {
                return false;
            }
        }
        return true;
    }

    private static boolean fineLocationSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate candidateTemplate,
            int x,
            int z,
            List<C3Placement> selected
    ) {
        LocalPlaceEnvelope.PlacedEnvelope candidate =
                candidateTemplate.envelope().at(x, z);
        RegionalSettlementPlan.Point candidateCenter =
                new RegionalSettlementPlan.Point(x, z);
        for (C3Placement placed : selected) {
            RegionalSettlementPlan.Point center = placed.location().center();
            // Ordinary locations use a gap of 96 where traders use 1_000. An empty selection
            // always passes.
            if (!context.routePairAllowed(
                    candidateTemplate,
                    candidateCenter,
                    placed.template(),
                    center
            ) || !candidate.hasMinimumGap(
                    placed.template().envelope().at(center.x(), center.z()),
                    96
            )) {
                return false;
            }
        }
        return true;
    }

    private static int[] bitIndexes(BitSet bits) {
        int[] indexes = new int[bits.cardinality()];
        int count = 0;
        // The indexes come out in ascending order. For set bits {1, 4, 5} the result is [1, 4, 5].
        for (int index = bits.nextSetBit(0); index >= 0; index = bits.nextSetBit(index + 1)) {
            indexes[count++] = index;
        }
        return indexes;
    }

    private static long squaredDistance(int x, int z, RegionalSettlementPlan.Point point) {
        long dx = (long) x - point.x();
        long dz = (long) z - point.z();
        // The long math and exact operations keep coordinate differences from wrapping. For x 3
        // and z 4 against the origin the result is 25. Points within the world border stay far
        // below the long limit.
        return Math.addExact(Math.multiplyExact(dx, dx), Math.multiplyExact(dz, dz));
    }

    private static LocationSelection c3LocationSelection(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            List<C3Placement> ranks,
            C3Coverage coverage,
            PlacementContext context
    ) {
        return new LocationSelection(
                ranks.stream().map(C3Placement::location).toList(),
                usableAreaBlocks,
                coverage.maximumDistanceBlocks(),
                grid.cells().size(),
                cells.size(),
                context.sealAttempts(),
                context.targetedReplans(),
                context.exactDistanceChecks(),
                context.proposalCount(),
                context.acceptedSeals(),
                context.exactLocationRejects(),
                context.gatewayRejects(),
                context.nativeEnvelopeRejects()
        );
    }

    private static String densityFailureDetail(
            ZoneGrid grid,
            int targetCount,
            int selectedCount,
            RegionalSettlementPlan.Point witness,
            long pocketAreaBlocks,
            int activeUsableCells
    ) {
        // coverage_radius matches the 1_500 threshold used by the greedy completion.
        return "C3_DENSITY_CAP:seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";expected_locations=" + targetCount
                + ";reached_locations=" + selectedCount
                + ";witness=" + witness.x() + "," + witness.z()
                + ";pocket_area_blocks=" + pocketAreaBlocks
                + ";farthest=" + witness.x() + "," + witness.z()
                + ";usable_area_blocks=" + pocketAreaBlocks
                + ";candidate_budget=" + activeUsableCells
                + ";coverage_radius=1500";
    }

    private static C3TraderCombinationSearch.Outcome<C3BandPlacement> selectC3TraderPlacements(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            int ordinalLimit,
            int targetCount
    ) {
        List<Integer> traderOrdinals =
                C3RegionalRoleSchedule.traderOrdinals(targetCount);
        List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates =
                traderOrdinals.stream().map(catalog::template).toList();
        int[] traderRadii = traderTemplates.stream()
                .mapToInt(DynamicRegionalPlanner::maximumTemplateRadius)
                .toArray();
        List<List<C3TraderCombinationSearch.Candidate<UsableCell>>> traderCandidates = traderTemplates.stream()
                .map(template -> exactTraderCandidates(
                        grid,
                        cells,
                        template,
                        catalog,
                        context
                ))
                .toList();

        // One-element arrays let the validator lambda update shared state across combinations.
        // lastCacheHits starts at the current count, so only hits from this search are counted.
        long[] lastCacheHits = {context.cacheHits()};
        PlanningException[] lastFailure = {null};
        // Starts true and is folded with each rejected combination's non-trader failure.
        boolean[] completeNonTraderAuthorityExhausted = {true};
        ExactTraderCombinationFailureAccumulator traderFailures =
                new ExactTraderCombinationFailureAccumulator();
        C3TraderCombinationSearch.ExactValidator<UsableCell, C3BandPlacement> validator =
                combination -> validateExactTraderCombination(
                        grid,
                        cells,
                        usableAreaBlocks,
                        catalog,
                        context,
                        traderOrdinals,
                        traderTemplates,
                        combination,
                        ordinalLimit,
                        targetCount,
                        lastCacheHits,
                        lastFailure,
                        traderFailures,
                        completeNonTraderAuthorityExhausted
                );
        C3TraderCombinationSearch.Outcome<C3BandPlacement> outcome;
        // Trader arity comes from the role schedule, and only 1 to 3 traders have a search
        // primitive.
        switch (traderOrdinals.size()) {
            case 1 -> outcome = C3TraderCombinationSearch.searchSinglePrimitive(
                    traderCandidates.get(0),
                    DynamicRegionalPlanner::exactSingleTraderCombinationRank,
                    validator
            );
            case 2 -> outcome = C3TraderCombinationSearch.searchPairPrimitive(
                    traderCandidates.get(0),
                    traderCandidates.get(1),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(1),
                            right.value()
                    ),
                    (left, right, bound) -> exactTraderCombinationRank(
                            left,
                            traderRadii[0],
                            right,
                            traderRadii[1],
                            bound
                    ),
                    validator
            );
            case 3 -> outcome = C3TraderCombinationSearch.searchTriplePrimitivePairCached(
                    traderCandidates.get(0),
                    traderCandidates.get(1),
                    traderCandidates.get(2),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(1),
                            right.value()
                    ),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(0),
                            left.value(),
                            traderTemplates.get(2),
                            right.value()
                    ),
                    (left, right) -> exactTraderCompatible(
                            context,
                            traderTemplates.get(1),
                            left.value(),
                            traderTemplates.get(2),
                            right.value()
                    ),
                    (firstIndex, secondIndex, left, right, output) -> exactTraderPairFeatures(
                            left,
                            traderRadii[firstIndex],
                            right,
                            traderRadii[secondIndex],
                            output
                    ),
                    DynamicRegionalPlanner::exactTraderCombinationRankPairCached,
                    validator
            );
            default -> throw new IllegalStateException("unsupported C3 trader arity");
        }
        if (!outcome.accepted()) {
            String message = traderCombinationFailureDetail(grid, outcome, traderFailures);
            boolean exhausted = completeOrdinaryAuthorityExhausted(
                    outcome.accepted(),
                    outcome.diagnostics(),
                    completeNonTraderAuthorityExhausted[0]
            );
            // If any non-trader completion failed, the most recent such failure supplies the code,
            // distances and evidence. The combined detail is extended with its message.
            if (lastFailure[0] != null) {
                PlanningException failure = lastFailure[0];
                throw new PlanningException(
                        failure.code(),
                        failure.maximumUnservedDistanceBlocks(),
                        failure.farthestUnservedPoint().orElse(null),
                        failure.usableAreaBlocks(),
                        message + ";last_exact_failure=" + failure.getMessage(),
                        failure.exactNonTraderFailureEvidence(),
                        exhausted,
                        failure.completeRequiredNonTraderAuthorityExhausted()
                );
            }
            // Without a non-trader failure, only NO_COMPATIBLE_TRADER_COMBINATION maps to trader
            // separation. Every other reason maps to local envelope certification.
            FailureCode code = outcome.failureReason()
                    .equals("NO_COMPATIBLE_TRADER_COMBINATION")
                    ? FailureCode.TRADER_ENVELOPE_SEPARATION
                    : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
            throw new PlanningException(code, -1, null, -1L, message, null, exhausted);
        }
        return outcome;
    }

    private static C3TraderCombinationSearch.Validation<C3BandPlacement>
            validateExactTraderCombination(
                    ZoneGrid grid,
                    List<UsableCell> cells,
                    long usableAreaBlocks,
                    C3LocalPlaceCatalog catalog,
                    PlacementContext context,
                    List<Integer> traderOrdinals,
                    List<C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate> traderTemplates,
                    C3TraderCombinationSearch.Combination<UsableCell> traders,
                    int ordinalLimit,
                    int targetCount,
                    long[] lastCacheHits,
                    PlanningException[] lastFailure,
                    ExactTraderCombinationFailureAccumulator traderFailures,
                    boolean[] completeNonTraderAuthorityExhausted
    ) {
        ArrayList<C3Placement> acceptedTraders = new ArrayList<>(traders.arity());
        for (int index = 0; index < traders.arity(); index++) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = traderTemplates.get(index);
            UsableCell cell = traders.candidate(index).value();
            PlacementAttempt acceptedTrader = context.attemptForCombinationSearch(
                    template,
                    cell
            );
            // Traders are placed in order, and the first one that fails rejects the whole
            // combination.
            if (acceptedTrader.placement() == null) {
                traderFailures.recordTraderPlacementFailure(
                        template.identity().ordinal(),
                        cell.point(),
                        template.evidence().templateHash(),
                        acceptedTrader
                );
                return rejectedTraderCombinationValidation(
                        context,
                        lastCacheHits,
                        acceptedTrader.failure()
                );
            }
            acceptedTraders.add(acceptedTrader.placement());
        }
        C3BandPlacement selectedBand;
        try {
            selectedBand = completeC3BandPlacement(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount
            );
        } catch (PlanningException failure) {
            // Performance blockers abort the whole search rather than rejecting just this
            // combination.
            if (isPerformanceBlocker(failure.getMessage())) {
                throw failure;
            }
            completeNonTraderAuthorityExhausted[0] =
                    accumulateClassifiedTupleAuthorityExhaustion(
                            completeNonTraderAuthorityExhausted[0],
                            failure
                    );
            lastFailure[0] = failure;
            traderFailures.recordNonTraderPrefixFailure(failure);
            return rejectedTraderCombinationValidation(
                    context,
                    lastCacheHits,
                    failure.code() + ":" + failure.getMessage()
            );
        }
        long currentCacheHits = context.cacheHits();
        // The count is the cache hits since the previous recorded count. Going from 40 to 52
        // reports 12, and the baseline then advances to 52.
        long requestedSealSolutions = currentCacheHits - lastCacheHits[0];
        lastCacheHits[0] = currentCacheHits;
        return C3TraderCombinationSearch.Validation.accepted(selectedBand, requestedSealSolutions);
    }

    private static C3BandPlacement completeC3BandPlacement(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> traderOrdinals,
            List<C3Placement> acceptedTraders,
            int ordinalLimit,
            int targetCount
    ) {
        try {
            return completeC3BandPlacementGreedy(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount
            );
        } catch (PlanningException ordinaryFailure) {
            // Any other greedy failure is rethrown unchanged. The fallback also receives the
            // greedy failure.
            if (!requiredNonTraderFallbackTriggered(ordinaryFailure, ordinalLimit)) {
                throw ordinaryFailure;
            }
            return completeC3BandPlacementWithRequiredFallback(
                    grid,
                    cells,
                    usableAreaBlocks,
                    catalog,
                    context,
                    traderOrdinals,
                    acceptedTraders,
                    ordinalLimit,
                    targetCount,
                    ordinaryFailure
            );
        }
    }

    private static C3BandPlacement completeC3BandPlacementGreedy(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> traderOrdinals,
            List<C3Placement> acceptedTraders,
            int ordinalLimit,
            int targetCount
    ) {
        LinkedHashMap<Integer, C3Placement> placementsByOrdinal =
                new LinkedHashMap<>();
        for (int index = 0; index < traderOrdinals.size(); index++) {
            placementsByOrdinal.put(traderOrdinals.get(index), acceptedTraders.get(index));
        }
        // Traders of every ordinal are in selected from the start, so each non-trader site is
        // chosen against all traders, including those at later ordinals.
        ArrayList<C3Placement> selected = new ArrayList<>(placementsByOrdinal.values());
        ArrayList<C3Placement> orderedPlacements =
                new ArrayList<>(targetCount);
        C3Coverage coverage = null;

        // Ordinals are filled in ascending order. A trader keeps its accepted placement, and any
        // other ordinal gets the farthest site for its template.
        for (int ordinal = 0; ordinal < targetCount; ordinal++) {
            C3Placement placement = placementsByOrdinal.get(ordinal);
            if (placement != null) {
                orderedPlacements.add(placement);
            } else {
                C3Placement placement0 = chooseC3FarthestSite(
                    grid,
                    cells,
                    selected,
                    catalog.template(ordinal),
                    context
            );
            orderedPlacements.add(placement0);
            selected.add(placement0);
            }
            // Coverage is first checked once the prefix reaches ordinalLimit. The first prefix
            // whose farthest usable cell lies within 1_500 of a placement ends the band early.
            if (orderedPlacements.size() >= ordinalLimit) {
                coverage = c3Coverage(cells, orderedPlacements);
                if (coverage.maximumDistanceBlocks() <= 1_500) {
                    return new C3BandPlacement(List.copyOf(orderedPlacements), coverage);
                }
            }
        }

        // coverage stays null only when targetCount is below ordinalLimit. The failure reports the
        // coverage of the last, longest prefix.
        C3Coverage finalCoverage = Objects.requireNonNull(coverage, "C3 target band never reached its minimum");
        throw new PlanningException(
                FailureCode.DENSITY_CAP_INSUFFICIENT,
                finalCoverage.maximumDistanceBlocks(),
                finalCoverage.farthest(),
                usableAreaBlocks,
                densityFailureDetail(
                        grid,
                        targetCount,
                        orderedPlacements.size(),
                        finalCoverage.farthest(),
                        usableAreaBlocks,
                        15
                )
        );
    }

    /**
     * Maps a non-successful fallback status to a failure code. A density failure seen during the
     * search wins unless the search stopped on a work or memory limit. For example,
     * SEARCH_EXHAUSTED with a density failure gives DENSITY_CAP_INSUFFICIENT, while
     * WORK_BUDGET_EXHAUSTED with one gives LOCAL_ENVELOPE_CERTIFICATION.
     */
    static FailureCode requiredNonTraderFallbackFailureCode(
            RequiredNonTraderFallbackStatus status,
            boolean densityFailureSeen) {
        Objects.requireNonNull(status, "required nontrader fallback status");
        if (status == RequiredNonTraderFallbackStatus.SUCCESS) {
            throw new IllegalArgumentException("successful required fallback has no failure code");
        }
        boolean performanceLimited = status == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || status == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        return densityFailureSeen && !performanceLimited
                ? FailureCode.DENSITY_CAP_INSUFFICIENT : FailureCode.LOCAL_ENVELOPE_CERTIFICATION;
    }

/**
 * Fills the unfilled catalog indices below requiredMinimum by backtracking, keeping every greedy
 * placement fixed. The greedy indices and placements are parallel lists. The fallback is only
 * valid when at least one required index is missing; otherwise the prefix check below throws. For
 * example, with requiredMinimum 7 and greedy indices 0,1,2,4,5, the search fills indices 3 and 6
 * in that order.
 */
private static C3BandPlacement completeC3BandPlacementWithRequiredFallback(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            List<Integer> greedyIndices,
            List<C3Placement> greedyPlacements,
            int requiredMinimum,
            int requestedMaximum,
            PlanningException greedyFailure) {
        LinkedHashMap<Integer, C3Placement> selected = new LinkedHashMap<>();
        for (int index = 0; index < greedyIndices.size(); index++) {
            selected.put(greedyIndices.get(index), greedyPlacements.get(index));
        }
        int missingCount = requiredMinimum - selected.size();
        int[] requiredIndices = new int[missingCount];
        C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[] requiredTemplates =
                new C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate[missingCount];
        int resolved = 0;
        for (int index = 0; index < requiredMinimum; index++) {
            if (!selected.containsKey(index)) {
                requiredIndices[resolved] = index;
                requiredTemplates[resolved] = catalog.template(index);
                resolved++;
            }
        }
        // Every greedy index must lie below requiredMinimum for resolved to match missingCount. A
        // prefix the greedy pass already filled completely has no reason to reach this fallback.
        if (resolved != missingCount || missingCount < 1) {
            throw new IllegalStateException("invalid required C3 nontrader prefix");
        }
        RequiredNonTraderFallbackWorkBudget budget =
                context.requiredNonTraderFallbackWorkBudget();
        C3Placement[] chosenRequired = new C3Placement[missingCount];
        LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                new LocalPlaceEnvelope.PlacedEnvelope[Math.addExact(
                        greedyPlacements.size(), missingCount)];
        C3Placement[] byIndex = new C3Placement[requiredMinimum];
        for (Map.Entry<Integer, C3Placement> selectedEntry : selected.entrySet()) {
            if (selectedEntry.getKey() < requiredMinimum) {
                byIndex[selectedEntry.getKey()] = selectedEntry.getValue();
            }
        }
        // Single-element arrays let the search callbacks write results that the lambdas could not
        // assign to captured locals.
        C3BandPlacement[] completeBand = new C3BandPlacement[1];
        PlanningException[] lastBandFailure = new PlanningException[1];
        PlanningException[] firstDensityFailure = new PlanningException[1];
        RequiredNonTraderFallbackProbe probe = REQUIRED_NONTRADER_FALLBACK_PROBE.get();
        // Visited states are recorded as a difference because the budget comes from the context
        // and may already hold counts from earlier work.
        long initialVisitedStates = budget.visitedStates();
        if (probe != null) {
            probe.begin();
        }
        final RequiredNonTraderFallbackOutcome outcome;
        try {
            outcome = searchRequiredNonTraderFallback(
                    missingCount,
                    cells.size(),
                    262144L,
                    budget,
                    (depth, assigned, searchBudget) -> {
                        int count = 0;
                        for (C3Placement greedyPlacement : greedyPlacements) {
                            envelopes[count++] = c3PlacedEnvelope(greedyPlacement);
                        }
                        for (int selectedIndex = 0; selectedIndex < depth; selectedIndex++) {
                            envelopes[count++] = c3PlacedEnvelope(Objects.requireNonNull(
                                    chosenRequired[selectedIndex], "selected required C3 nontrader"));
                        }
                        // Ranking work is charged before candidates are ordered, so an exhausted
                        // budget stops the search before the cost is paid.
                        searchBudget.chargeRanking(cells.size(), count);
                        return c3FarthestCandidateOrder(
                                grid,
                                cells,
                                envelopes,
                                count,
                                context.coarseAnchor(requiredIndices[depth]),
                                requiredIndices[depth]);
                    },
                    (depth, candidate, assigned, searchBudget) ->
                            requiredNonTraderConflictMask(
                                    cells.get(candidate).point(),
                                    requiredTemplates[depth],
                                    greedyPlacements,
                                    chosenRequired,
                                    depth,
                                    context,
                                    searchBudget),
                    (depth, candidate, assigned, searchBudget) -> {
                        PlacementAttempt attempt =
                                context.attemptForRequiredNonTraderFallback(
                                        requiredTemplates[depth], cells.get(candidate), searchBudget);
                        // A failed attempt stores null at this depth. Later depths and the
                        // terminal callback require non-null values, so they only run after a
                        // successful attempt here.
                        chosenRequired[depth] = attempt.placement();
                        return attempt.placement() != null;
                    },
                    (assigned, searchBudget) -> {
                        for (int resolvedIndex = 0; resolvedIndex < missingCount; resolvedIndex++) {
                            byIndex[requiredIndices[resolvedIndex]] = Objects.requireNonNull(
                                    chosenRequired[resolvedIndex], "required C3 nontrader terminal");
                        }
                        try {
                            completeBand[0] = completeC3BandPlacementFromRequiredPrefix(
                                    grid, cells, usableAreaBlocks, catalog, context, selected,
                                    greedyPlacements, byIndex, requiredMinimum, requestedMaximum,
                                    searchBudget);
                            return true;
                        } catch (PlanningException bandFailure) {
                            // Performance blockers abort the whole search. Any other band failure
                            // is recorded, and returning false lets the search try other
                            // assignments.
                            if (isPerformanceBlocker(bandFailure.getMessage())) {
                                throw bandFailure;
                            }
                            // The last failure is overwritten on each terminal attempt, but only
                            // the first density failure is kept.
                            lastBandFailure[0] = bandFailure;
                            if (bandFailure.code() == FailureCode.DENSITY_CAP_INSUFFICIENT
                                    && firstDensityFailure[0] == null) {
                                firstDensityFailure[0] = bandFailure;
                            }
                            return false;
                        }
                    });
        } finally {
            if (probe != null) {
                probe.complete(Math.subtractExact(
                        budget.visitedStates(), initialVisitedStates));
            }
        }
        // A successful search must have passed through a terminal callback that stored a band.
        if (outcome.status() == RequiredNonTraderFallbackStatus.SUCCESS) {
            return Objects.requireNonNull(
                    completeBand[0], "successful required C3 fallback has no terminal result");
        }
        boolean performanceLimited = outcome.status()
                == RequiredNonTraderFallbackStatus.WORK_BUDGET_EXHAUSTED
                || outcome.status() == RequiredNonTraderFallbackStatus.MEMORY_BOUND_EXCEEDED;
        // Only work-budget and memory-bound exhaustion carry the PERFORMANCE_BLOCKER prefix.
        String performancePrefix = performanceLimited ? "PERFORMANCE_BLOCKER:" : "";
        String detail = performancePrefix
                + "C3_REQUIRED_NONTRADER_FALLBACK_" + outcome.status().name()
                + ":seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";minimum=" + requiredMinimum
                + ";candidates=" + cells.size()
                + ";stats=" + outcome.detail()
                + ";greedy_failure=" + greedyFailure.getMessage()
                + (lastBandFailure[0] == null
                ? "" : ";last_terminal_failure=" + lastBandFailure[0].getMessage());
        FailureCode failureCode = requiredNonTraderFallbackFailureCode(
                outcome.status(), firstDensityFailure[0] != null);
        // The density failure reuses the first density failure's distance, farthest point and
        // area, so it reports the earliest complete prefix that fell short.
        if (failureCode == FailureCode.DENSITY_CAP_INSUFFICIENT) {
            PlanningException firstDensity = firstDensityFailure[0];
            throw new PlanningException(
                    FailureCode.DENSITY_CAP_INSUFFICIENT,
                    firstDensity.maximumUnservedDistanceBlocks(),
                    firstDensity.farthestUnservedPoint().orElse(null),
                    firstDensity.usableAreaBlocks(),
                    detail + ";first_density_failure=" + firstDensity.getMessage());
        }
        boolean exhaustedAuthority = completeRequiredNonTraderAuthorityExhausted(
                outcome.status(), lastBandFailure[0] != null);
        // Non-density failures carry -1 for distance and area and no farthest point.
        throw new PlanningException(
                failureCode, -1, null, -1L, detail, null, false, exhaustedAuthority);
    }


    // Long.MIN_VALUE marks a conflict with a greedy placement; otherwise bit i marks a conflict
    // with the i-th earlier required placement.
    private static long requiredNonTraderConflictMask(
            RegionalSettlementPlan.Point point,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            List<C3Placement> greedyPlacements,
            C3Placement[] chosenRequired,
            int requiredIndex,
            PlacementContext context,
            RequiredNonTraderFallbackWorkBudget budget) {
        // Greedy placements are fixed, so one conflict with them rejects the candidate outright.
        // Each separation check against a 96-block minimum charges one unit of work.
        for (C3Placement greedyPlacement : greedyPlacements) {
            budget.chargeWork(1L);
            if (!context.separatedAtLeast(
                    placeTemplate,
                    point,
                    greedyPlacement.template(),
                    greedyPlacement.location().center(),
                    96)) {
                return Long.MIN_VALUE;
            }
        }
        long mask = 0L;
        for (int index = 0; index < requiredIndex; index++) {
            C3Placement placement = Objects.requireNonNull(
                    chosenRequired[index], "earlier required C3 nontrader");
            budget.chargeWork(1L);
            if (!context.separatedAtLeast(
                    placeTemplate,
                    point,
                    placement.template(),
                    placement.location().center(),
                    96)) {
                mask |= 1L << index;
            }
        }
        return mask;
    }


    /**
     * Builds the band from a complete required prefix, then appends indices up to requestedMaximum
     * until the maximum unserved distance is at most 1500 blocks. The coverage list holds the
     * greedy placements plus the newly placed required ones; greedy picks already in it are not
     * added twice. The list steers site choice, while the distance is measured over the ordered
     * band only. The band must end with 7 to 15 placements, or the C3BandPlacement constructor
     * throws.
     */
    private static C3BandPlacement completeC3BandPlacementFromRequiredPrefix(
            ZoneGrid grid,
            List<UsableCell> cells,
            long usableAreaBlocks,
            C3LocalPlaceCatalog catalog,
            PlacementContext context,
            Map<Integer, C3Placement> selected,
            List<C3Placement> greedyPlacements,
            C3Placement[] requiredByIndex,
            int requiredMinimum,
            int requestedMaximum,
            RequiredNonTraderFallbackWorkBudget budget) {
        ArrayList<C3Placement> coverage = new ArrayList<>(greedyPlacements);
        ArrayList<C3Placement> ordered = new ArrayList<>(requestedMaximum);
        for (int index = 0; index < requiredMinimum; index++) {
            C3Placement placement = Objects.requireNonNull(
                    requiredByIndex[index], "complete required C3 prefix");
            ordered.add(placement);
            if (!selected.containsKey(index)) {
                coverage.add(placement);
            }
        }
        budget.chargeCoverage(cells.size(), ordered.size());
        C3Coverage c3Coverage = c3Coverage(cells, ordered);
        if (c3Coverage.maximumDistanceBlocks() <= 1500) {
            return new C3BandPlacement(List.copyOf(ordered), c3Coverage);
        }
        for (int index = requiredMinimum; index < requestedMaximum; index++) {
            // A greedy pick at this index is reused as is. Only gaps get a new farthest site.
            C3Placement placement = selected.get(index);
            if (placement == null) {
                placement = chooseC3FarthestSite(
                        grid, cells, coverage, catalog.template(index), context, budget);
                coverage.add(placement);
            }
            ordered.add(placement);
            budget.chargeCoverage(cells.size(), ordered.size());
            c3Coverage = c3Coverage(cells, ordered);
            if (c3Coverage.maximumDistanceBlocks() <= 1500) {
                return new C3BandPlacement(List.copyOf(ordered), c3Coverage);
            }
        }
        throw new PlanningException(
                FailureCode.DENSITY_CAP_INSUFFICIENT,
                c3Coverage.maximumDistanceBlocks(),
                c3Coverage.farthest(),
                usableAreaBlocks,
                densityFailureDetail(
                        grid,
                        requestedMaximum,
                        ordered.size(),
                        c3Coverage.farthest(),
                        usableAreaBlocks,
                        15));
    }

    private static <R> C3TraderCombinationSearch.Validation<R> rejectedTraderCombinationValidation(
            PlacementContext context,
            long[] previousCacheHits,
            String revisionWitness) {
        // previousCacheHits is a one-slot cursor owned by the caller. Each rejection reports only
        // the hits since the previous call, then advances the cursor.
        long currentHits = context.cacheHits();
        long hitsDelta = currentHits - previousCacheHits[0];
        previousCacheHits[0] = currentHits;
        return C3TraderCombinationSearch.Validation.rejected(revisionWitness, hitsDelta);
    }

    private static List<C3TraderCombinationSearch.Candidate<UsableCell>>
            exactTraderCandidates(
            ZoneGrid grid,
            List<UsableCell> cells,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            C3LocalPlaceCatalog catalog,
            PlacementContext context) {
        int placeIndex = placeTemplate.identity().ordinal();
        ArrayList<C3TraderCombinationSearch.Candidate<UsableCell>> candidates =
                new ArrayList<>(cells.size());
        for (UsableCell cell : cells) {
            // Because && binds tighter than ||, the surface preflight applies only when it is
            // enabled and no fine candidate authority is set.
            if (!context.availableForTraderGraph(placeTemplate, cell.point())
                    || catalog.exactSurfacePreflight()
                    && catalog.fineCandidateAuthority() == null
                    && !context.exactLocalEnvelopeSurfacePreflightClear(
                    placeTemplate, cell.point())) continue;
            // Ranks by squared distance to the coarse anchor, then by higher suitability through
            // the negated score, then by the grid tie value, then by x and z. This gives a
            // deterministic total order.
            candidates.add(new C3TraderCombinationSearch.Candidate<>(
                    exactTraderCandidateId(grid, placeTemplate, cell.point()),
                    new C3TraderCombinationSearch.StableRank(
                            cell.point().squaredDistance(catalog.coarseAnchor(placeIndex)),
                            -cell.suitabilityScore(),
                            tie(grid, cell.point(), placeIndex),
                            cell.point().x(), cell.point().z()),
                    cell));
        }
        return List.copyOf(candidates);
    }

    private static String exactTraderCandidateId(
            ZoneGrid grid,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            RegionalSettlementPlan.Point point) {
        // Seed, zone, place ordinal, coordinates and template hash together keep ids distinct
        // across worlds, zones and template revisions.
        return "c3-exact|" + grid.worldSeed() + "|" + grid.zone().serializedName()
                + "|" + placeTemplate.identity().ordinal() + "|" + point.x() + ","
                + point.z() + "|" + placeTemplate.evidence().templateHash();
    }

    private static boolean exactTraderCompatible(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate firstPlace,
            UsableCell first,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate secondPlace,
            UsableCell second) {
        // A pair is compatible only if the two sites are different points and the envelopes are at
        // least 1000 blocks apart.
        return !first.point().equals(second.point()) && context.separatedAtLeast(
                firstPlace, first.point(), secondPlace, second.point(), 1000);
    }

    private static void exactSingleTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        primaryRank = Math.addExact(primaryRank, first.rank().primary());
        long preferencePenalty = 0L;
        long negativeSuitability = 0L;
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        // A single trader has no pairs, so the penalty and both deviation fields are zero.
        rank.set(primaryRank, preferencePenalty, 0L, negativeSuitability, 0L);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondSeparation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        int pairGap0 = approximateEnvelopeGap(
                first.value().point(), firstSeparation,
                second.value().point(), secondSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap0));
        // Deviation is the distance of the pair gap from 2000 blocks. For example, a gap of 1700
        // or 2300 gives 300.
        long deviation0 = Math.abs(pairGap0 - 2000L);
        maximumDeviation = Math.max(maximumDeviation, deviation0);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        rank.set(
                primaryRank0, preferencePenalty,
                deviation0,
                negativeSuitability, maximumDeviation);
    }

    /**
     * These must be the same penalty and deviation the uncached rank computes, so the cached and
     * uncached three-trader ranks agree.
     */
    private static void exactTraderPairFeatures(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondSeparation,
            C3TraderCombinationSearch.PrimitivePairFeatures features) {
        int gap = approximateEnvelopeGap(
                first.value().point(), firstSeparation,
                second.value().point(), secondSeparation);
        features.set(preferencePenalty(gap), Math.abs(gap - 2000L));
    }

    /**
     * Equivalent to the uncached three-trader rank, using precomputed pair features for pairs 0-1,
     * 0-2 and 1-2. The fields are the summed primary ranks, summed penalties, summed deviation,
     * negated suitability sum and largest single deviation.
     */
    private static void exactTraderCombinationRankPairCached(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            long pair01Penalty,
            long pair01Deviation,
            long pair02Penalty,
            long pair02Deviation,
            long pair12Penalty,
            long pair12Deviation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long totalDeviation = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        preferencePenalty = Math.addExact(preferencePenalty, pair01Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair01Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair01Deviation);
        preferencePenalty = Math.addExact(preferencePenalty, pair02Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair02Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair02Deviation);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        preferencePenalty = Math.addExact(preferencePenalty, pair12Penalty);
        totalDeviation = Math.addExact(totalDeviation, pair12Deviation);
        maximumDeviation = Math.max(maximumDeviation, pair12Deviation);
        primaryRank0 = Math.addExact(primaryRank0, third.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, third.value().suitabilityScore());
        rank.set(primaryRank0, preferencePenalty,
                totalDeviation,
                negativeSuitability, maximumDeviation);
    }

    private static void exactTraderCombinationRank(
            C3TraderCombinationSearch.Candidate<UsableCell> first,
            int firstPairSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> second,
            int secondPairSeparation,
            C3TraderCombinationSearch.Candidate<UsableCell> third,
            int thirdPairSeparation,
            C3TraderCombinationSearch.PrimitiveRank rank) {
        long primaryRank = 0L;
        long preferencePenalty = 0L;
        long totalDeviation = 0L;
        long maximumDeviation = 0L;
        long negativeSuitability = 0L;
        long primaryRank0 = Math.addExact(primaryRank, first.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, first.value().suitabilityScore());
        // The first candidate's separation is used for both pairs that involve it.
        int pairGap0 = approximateEnvelopeGap(
                first.value().point(), firstPairSeparation,
                second.value().point(), secondPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap0));
        long deviation0 = Math.abs(pairGap0 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation0);
        maximumDeviation = Math.max(maximumDeviation, deviation0);
        int pairGap1 = approximateEnvelopeGap(
                first.value().point(), firstPairSeparation,
                third.value().point(), thirdPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap1));
        long deviation1 = Math.abs(pairGap1 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation1);
        maximumDeviation = Math.max(maximumDeviation, deviation1);
        primaryRank0 = Math.addExact(primaryRank0, second.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, second.value().suitabilityScore());
        int pairGap2 = approximateEnvelopeGap(
                second.value().point(), secondPairSeparation,
                third.value().point(), thirdPairSeparation);
        preferencePenalty = Math.addExact(preferencePenalty, preferencePenalty(pairGap2));
        long deviation2 = Math.abs(pairGap2 - 2000L);
        totalDeviation = Math.addExact(totalDeviation, deviation2);
        maximumDeviation = Math.max(maximumDeviation, deviation2);
        primaryRank0 = Math.addExact(primaryRank0, third.rank().primary());
        negativeSuitability = Math.subtractExact(
                negativeSuitability, third.value().suitabilityScore());
        rank.set(
                primaryRank0,
                preferencePenalty, totalDeviation,
                negativeSuitability,
                maximumDeviation);
    }

    private static String traderCombinationFailureDetail(
            ZoneGrid grid,
            C3TraderCombinationSearch.Outcome<?> outcome,
            ExactTraderCombinationFailureAccumulator failures) {
        TraderCombinationSearchDiagnostics diagnostics = outcome.diagnostics();
        return outcome.failureReason()
                + ":seed=" + grid.worldSeed()
                + ";zone=" + grid.zone().serializedName()
                + ";arity=" + diagnostics.arity()
                + ";candidate_counts=" + diagnostics.candidateCounts()
                + ";candidates=" + diagnostics.fullGraphCandidates()
                + ";pairs=" + diagnostics.compatiblePairs()
                + "/" + diagnostics.fullGraphPairs()
                + ";combinations=" + diagnostics.compatibleCombinations()
                + "/" + diagnostics.possibleCombinations()
                + ";pre_pruned=" + diagnostics.prePrunedCombinations()
                + ";exact_checked=" + diagnostics.exactCheckedCombinations()
                + ";cache_hits=" + diagnostics.cacheHits()
                + ";time_nanos=" + diagnostics.elapsedNanos()
                + ";allocated_bytes=" + diagnostics.allocatedBytes()
                + ";complete_graph=" + diagnostics.completeCheapGraphBuilt()
                + ";search_complete=" + diagnostics.searchComplete()
                + ";artificial_top_k=" + diagnostics.artificialTopK()
                + ";exact_failure_evidence=" + failures.detail()
                + ",accounts_for_exact_checked="
                + failures.accountsFor(diagnostics.exactCheckedCombinations())
                + ";detail=" + diagnostics.failureReason();
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid grid,
            List<UsableCell> cells,
            List<C3Placement> existing,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate placeTemplate,
            PlacementContext context) {
        return chooseC3FarthestSite(
                grid, cells, existing, placeTemplate, context, null);
    }
    private static final int MINIMUM_CONNECTED_CANDIDATES = 7;
    private static final int CERTIFIED_HEIGHT_DIFFERENCE_LIMIT = 10;
    private static final int CERTIFIED_CONNECTOR_LIMIT = 15;
    private static final Comparator<UsableCell> CELL_ORDER = Comparator.comparing(
            UsableCell::point,
            POINT_ORDER
    );
    // Smaller components first; among equal sizes, the one farther from the preferred capital
    // and then the one with the larger first point ranks lower.
    private static final Comparator<Component> C3_COMPONENT_SELECTION_ORDER = Comparator
            .comparingInt((Component component) -> component.cells().size())
            .thenComparing(Comparator.comparingLong(Component::nearestAnchorSquared).reversed())
            .thenComparing(Component::firstPoint, POINT_ORDER.reversed());

    // Undirected edge key: the two points are stored in POINT_ORDER.
    private record CoarseEdgeKey(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
        private CoarseEdgeKey {
            Objects.requireNonNull(first, "first coarse edge point");
            Objects.requireNonNull(second, "second coarse edge point");
            if (POINT_ORDER.compare(first, second) > 0) {
                RegionalSettlementPlan.Point swapped = first;
                first = second;
                second = swapped;
            }
            // Equality is checked after the swap; a key from a point to itself is rejected.
            if (first.equals(second)) {
                throw new IllegalArgumentException("coarse edge needs two points");
            }
        }
    }

    private record Component(
            List<UsableCell> cells,
            long nearestAnchorSquared,
            RegionalSettlementPlan.Point firstPoint
    ) {}

    static int[] c3FarthestCandidateOrder(
            ZoneGrid grid,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            RegionalSettlementPlan.Point anchor,
            int ordinal
    ) {
        return c3FarthestCandidateOrder(
                grid,
                cells,
                envelopes,
                envelopes.length,
                anchor,
                ordinal
        );
    }

    private static int[] c3FarthestCandidateOrder(
            ZoneGrid grid,
            List<UsableCell> cells,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount,
            RegionalSettlementPlan.Point anchor,
            int ordinal
    ) {
        Objects.requireNonNull(grid, "C3 farthest-site input");
        Objects.requireNonNull(cells, "C3 farthest-site candidates");
        Objects.requireNonNull(envelopes, "selected C3 envelopes");
        Objects.requireNonNull(anchor, "C3 coarse anchor");
        // At least one selected envelope is required. The private overload ranks against the first
        // selectedCount envelopes only.
        if (selectedCount < 1 || selectedCount > envelopes.length) {
            throw new IllegalArgumentException("C3 farthest-site ranking requires a selected envelope");
        }
        int candidateCount = cells.size();
        long[] anchorSquaredDistances = new long[candidateCount];
        int[] envelopeDistances = new int[candidateCount];
        int[] suitabilityScores = new int[candidateCount];
        long[] ties = new long[candidateCount];
        for (int index = 0; index < candidateCount; index++) {
            UsableCell cell = Objects.requireNonNull(cells.get(index), "C3 farthest-site candidate");
            RegionalSettlementPlan.Point point = cell.point();
            anchorSquaredDistances[index] = point.squaredDistance(anchor);
            envelopeDistances[index] = c3DistanceToNearestEnvelope(
                    point.x(),
                    point.z(),
                    envelopes,
                    selectedCount
            );
            suitabilityScores[index] = cell.suitabilityScore();
            ties[index] = tie(grid, point, ordinal);
        }
        return stableC3FarthestIndexSort(
                anchorSquaredDistances,
                envelopeDistances,
                suitabilityScores,
                ties
        );
    }

    // Bottom-up stable merge sort of candidate indices.
    private static int[] stableC3FarthestIndexSort(
            long[] anchorSquaredDistances,
            int[] envelopeDistances,
            int[] suitabilityScores,
            long[] ties
    ) {
        int count = anchorSquaredDistances.length;
        int[] source = new int[count];
        int[] target = new int[count];
        for (int index = 0; index < count; index++) {
            source[index] = index;
        }
        // Doubling stops by jumping straight to count once width passes count / 2, so width * 2
        // never overflows int. Zero or one candidate skips the loop and returns the identity
        // order.
        for (int width = 1; width < count; width = width > count / 2 ? count : width * 2) {
            // Bounds are computed in long and clamped to count, so start + 2 * width cannot wrap
            // for large arrays.
            for (int start = 0; start < count; start = (int) Math.min(count, (long) start + width * 2L)) {
                int middle = (int) Math.min(count, (long) start + width);
                int end = (int) Math.min(count, (long) middle + width);
                int left = start;
                int right = middle;
                for (int index = start; index < end; index++) {
                    // Taking the left run on a compare result of zero or less keeps the sort
                    // stable. The final index comparison already makes the order total, so no two
                    // candidates ever compare equal.
                    if (right >= end
                            || (left < middle
                            && c3FarthestIndexCompare(
                            source[left],
                            source[right],
                            anchorSquaredDistances,
                            envelopeDistances,
                            suitabilityScores,
                            ties
                    ) <= 0)
                    ) {
                        target[index] = source[left++];
                    } else {
                        target[index] = source[right++];
                    }
                }
            }
            // The buffers swap after every pass, so the finished order is always in source, never
            // in target.
            int[] swap = source;
            source = target;
            target = swap;
        }
        return source;
    }

    private static int c3FarthestIndexCompare(
            int a,
            int b,
            long[] anchorSquaredDistances,
            int[] envelopeDistances,
            int[] suitabilityScores,
            long[] ties
    ) {
        // Candidates closer to the anchor come first. Ties then go to the larger distance from any
        // selected envelope, then the higher suitability score, then the larger tie value, and
        // finally the lower list index.
        int anchorComparison = Long.compare(anchorSquaredDistances[a], anchorSquaredDistances[b]);
        if (anchorComparison != 0) {
            return anchorComparison;
        }
        int envelopeComparison = Integer.compare(envelopeDistances[b], envelopeDistances[a]);
        if (envelopeComparison != 0) {
            return envelopeComparison;
        }
        int suitabilityComparison = Integer.compare(suitabilityScores[b], suitabilityScores[a]);
        if (suitabilityComparison != 0) {
            return suitabilityComparison;
        }
        int tieComparison = Long.compare(ties[b], ties[a]);
        if (tieComparison != 0) {
            return tieComparison;
        }
        return Integer.compare(a, b);
    }

    private static C3Placement chooseC3FarthestSite(
            ZoneGrid grid,
            List<UsableCell> cells,
            List<C3Placement> selected,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            PlacementContext context,
            RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget
    ) {
        int ordinal = template.identity().ordinal();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        // A null budget means combination search. Otherwise the ranking and each candidate visit
        // are charged before work is done.
        if (requiredNonTraderFallbackWorkBudget != null) {
            requiredNonTraderFallbackWorkBudget.chargeRanking(cells.size(), selectedEnvelopes.length);
        }
        int[] candidateOrder = c3FarthestCandidateOrder(
                grid,
                cells,
                selectedEnvelopes,
                context.coarseAnchor(ordinal),
                ordinal
        );
        ExactNonTraderFailureAccumulator evidence = new ExactNonTraderFailureAccumulator(
                ordinal,
                candidateOrder.length,
                template.evidence().templateHash()
        );
        // Candidates are tried in ranked order, and the first exact placement wins. The failure
        // evidence records rank positions, not indices into cells.
        for (int index = 0; index < candidateOrder.length; index++) {
            UsableCell cell = cells.get(candidateOrder[index]);
            if (requiredNonTraderFallbackWorkBudget != null) {
                requiredNonTraderFallbackWorkBudget.chargeWork(selected.size());
            }
            if (!c3LocationSeparated(context, template, cell.point(), selected)) {
                evidence.recordSpatialConflict(index, cell.point());
                continue;
            }
            PlacementAttempt attempt = requiredNonTraderFallbackWorkBudget == null
                    ? context.attemptForCombinationSearch(template, cell)
                    : context.attemptForRequiredNonTraderFallback(
                    template,
                    cell,
                    requiredNonTraderFallbackWorkBudget
            );
            if (attempt.placement() != null) {
                return attempt.placement();
            }
            evidence.recordExactFailure(index, cell.point(), attempt);
        }
        ExactNonTraderFailureEvidence exactEvidence = evidence.freeze();
        // This is reached only when every ranked candidate failed separation or exact placement.
        throw new PlanningException(
                FailureCode.LOCAL_ENVELOPE_CERTIFICATION,
                -1,
                "no exact asset-envelope candidate survived for ordinal="
                        + template.identity().ordinal() + "; exact_nontrader_evidence="
                        + exactEvidence.detail() + "; last=" + context.lastFailure(),
                exactEvidence
        );
    }

    private static boolean c3LocationSeparated(
            PlacementContext context,
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point location,
            List<C3Placement> selected
    ) {
        // The new location must be at least 96 blocks from every placement already chosen. An
        // empty selection always passes.
        for (C3Placement existing : selected) {
            if (!context.separatedAtLeast(
                    template,
                    location,
                    existing.template(),
                    existing.location().center(),
                    96
            )) {
                return false;
            }
        }
        return true;
    }

    private static C3Coverage c3Coverage(List<UsableCell> cells, List<C3Placement> selected) {
        int distance = 0;
        // cells must not be empty. With no selected placements, every distance is
        // Integer.MAX_VALUE.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        LocalPlaceEnvelope.PlacedEnvelope[] selectedEnvelopes = c3PlacedEnvelopes(selected);
        for (UsableCell cell : cells) {
            int nearest = c3DistanceToNearestEnvelope(cell.point(), selectedEnvelopes);
            // Among cells at the same maximum distance, the smallest point in POINT_ORDER is
            // reported.
            if (nearest > distance || (nearest == distance && POINT_ORDER.compare(cell.point(), farthest) < 0)) {
                distance = nearest;
                farthest = cell.point();
            }
        }
        return new C3Coverage(distance, farthest);
    }

    private static LocalPlaceEnvelope.PlacedEnvelope[] c3PlacedEnvelopes(List<C3Placement> placements) {
        LocalPlaceEnvelope.PlacedEnvelope[] envelopes =
                new LocalPlaceEnvelope.PlacedEnvelope[placements.size()];
        for (int index = 0; index < placements.size(); index++) {
            envelopes[index] = c3PlacedEnvelope(placements.get(index));
        }
        return envelopes;
    }

    private static LocalPlaceEnvelope.PlacedEnvelope c3PlacedEnvelope(C3Placement placed) {
        RegionalSettlementPlan.Point center = placed.location().center();
        return placed.template().envelope().at(center.x(), center.z());
    }

    private static int c3DistanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3DistanceToNearestEnvelope(point.x(), point.z(), envelopes);
    }

    private static int c3DistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3DistanceToNearestEnvelope(x, z, envelopes, envelopes.length);
    }

    private static int c3DistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount
    ) {
        return ceilDistance(c3SquaredDistanceToNearestEnvelope(x, z, envelopes, selectedCount));
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes
    ) {
        return c3SquaredDistanceToNearestEnvelope(x, z, envelopes, envelopes.length);
    }

    private static long c3SquaredDistanceToNearestEnvelope(
            int x,
            int z,
            LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
            int selectedCount
    ) {
        // With selectedCount 0 this stays Long.MAX_VALUE, which ceilDistance turns into
        // Integer.MAX_VALUE.
        long nearest = Long.MAX_VALUE;
        for (int index = 0; index < selectedCount; index++) {
            nearest = Math.min(nearest, envelopes[index].squaredDistanceTo(x, z));
        }
        return nearest;
    }

    private static int approximateEnvelopeGap(
            RegionalSettlementPlan.Point first,
            int firstRadius,
            RegionalSettlementPlan.Point second,
            int secondRadius
    ) {
        // Centre distance minus both radii, rounded down. Overlapping envelopes give a negative
        // gap.
        return (int) Math.floor(first.distance(second)
                - firstRadius
                - secondRadius);
    }

    private static int maximumTemplateRadius(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template
    ) {
        LocalPlaceEnvelope.Bounds bounds = template.envelope().bounds();
        long maximumSquared = 0L;
        // The radius is measured from the origin to the farthest bounds corner. For example, x in
        // -3..4 and z in -2..5 gives 16 + 25 = 41, so the radius is 7. Exact arithmetic throws on
        // overflow.
        for (int x : new int[] {bounds.minX(), bounds.maxX()}) {
            for (int z : new int[] {bounds.minZ(), bounds.maxZ()}) {
                maximumSquared = Math.max(maximumSquared, Math.addExact(
                        Math.multiplyExact((long) x, x),
                        Math.multiplyExact((long) z, z)
                ));
            }
        }
        return ceilDistance(maximumSquared);
    }

    // Exact integer ceiling of the square root; Long.MAX_VALUE means "no envelope".
    private static int ceilDistance(long squared) {
        if (squared == Long.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        // The double square root can be off by one for large values, so the two loops correct it
        // to the exact floor. For example, 50 gives a floor of 7; since 49 is not 50 the result is
        // 8, while 49 gives exactly 7.
        long root = (long) Math.sqrt(squared);
        while (Math.multiplyExact(root, root) > squared) {
            root--;
        }
        // The guard on Integer.MAX_VALUE keeps root + 1 squared within long range. toIntExact
        // throws if the ceiling does not fit in an int.
        while (root < Integer.MAX_VALUE && Math.multiplyExact(root + 1, root + 1) <= squared) {
            root++;
        }
        return Math.toIntExact(Math.multiplyExact(root, root) == squared ? root : root + 1);
    }

    private static RegionalGridRoutePlanner.RoutingGridView coarseRoutingView(ZoneGrid grid) {
        Objects.requireNonNull(grid, "regional zone grid");
        // toUnmodifiableMap throws if two cells share a point. sample returns null for points that
        // have no cell.
        Map<RegionalSettlementPlan.Point, UsableCell> cells = grid.cells().stream()
                .collect(Collectors.toUnmodifiableMap(UsableCell::point, Function.identity()));
        return new RegionalGridRoutePlanner.RoutingGridView() {
            @Override
            public int gridStepBlocks() {
                return grid.gridStepBlocks();
            }

            @Override
            public UsableCell sample(RegionalSettlementPlan.Point point) {
                return cells.get(point);
            }
        };
    }

    private static List<UsableCell> selectConnectedComponent(ZoneGrid grid) {
        return selectConnectedComponent(grid, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(ZoneGrid grid) {
        return selectConnectedComponent(grid, null);
    }

    static List<UsableCell> selectC3ConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        return selectC3ConnectedComponentWithEvidence(grid, routingView).cells();
    }

    /**
     * Picks the largest component connected over safe coarse edges; if it is too small, falls
     * back to the routing view's certified site components.
     */
    static C3ConnectedComponentSelection selectC3ConnectedComponentWithEvidence(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        Objects.requireNonNull(grid, "C3 connected-component grid");
        // Without a routing view, every adjacent cell connects, and the result counts as
        // exhaustive.
        if (routingView == null) {
            return new C3ConnectedComponentSelection(
                    selectConnectedComponent(grid, null),
                    false,
                    true
            );
        }
        // Walking an edge in routing steps only lands exactly on the neighbouring coarse cell when
        // the routing step divides the grid step. For example, a grid step of 32 with a routing
        // step of 8 gives four samples per edge. Without this check the walk would overshoot the
        // second point.
        if (grid.gridStepBlocks() % routingView.gridStepBlocks() != 0) {
            throw new IllegalArgumentException(
                    "C3 coarse connectivity requires a routing step that divides the grid"
            );
        }
        Component coarseComponent = largestConnectedComponent(grid, routingView);
        // The certified fallback is consulted only when the coarse component is smaller than
        // MINIMUM_CONNECTED_CANDIDATES.
        if (coarseComponent.cells().size() >= MINIMUM_CONNECTED_CANDIDATES) {
            return new C3ConnectedComponentSelection(coarseComponent.cells(), false, true);
        }
        RegionalGridRoutePlanner.CertifiedSiteComponents certified =
                routingView.certifiedSiteComponents(
                        grid.cells(),
                        CERTIFIED_HEIGHT_DIFFERENCE_LIMIT,
                        CERTIFIED_CONNECTOR_LIMIT
                );
        if (certified == null) {
            throw insufficientConnectedCandidates();
        }
        Component largest = largestCertifiedSiteComponent(grid, certified);
        if (largest == null || largest.cells().size() < MINIMUM_CONNECTED_CANDIDATES) {
            throw insufficientConnectedCandidates();
        }
        return new C3ConnectedComponentSelection(
                largest.cells(),
                true,
                certified.exhaustive()
        );
    }

    private static List<UsableCell> selectConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        Component selected = largestConnectedComponent(grid, routingView);
        if (selected.cells().size() < MINIMUM_CONNECTED_CANDIDATES) {
            throw insufficientConnectedCandidates();
        }
        return selected.cells();
    }

    private static Component largestConnectedComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingView
    ) {
        HashMap<RegionalSettlementPlan.Point, UsableCell> pending = new HashMap<>();
        for (UsableCell cell : grid.cells()) {
            pending.put(cell.point(), cell);
        }
        ArrayList<Component> components = new ArrayList<>();
        HashMap<CoarseEdgeKey, Boolean> certifiedEdges = new HashMap<>();
        while (!pending.isEmpty()) {
            // Seeding each component from the smallest pending point keeps the result independent
            // of HashMap iteration order. This scans all pending cells once per component.
            RegionalSettlementPlan.Point first = pending.keySet().stream()
                    .min(POINT_ORDER)
                    .orElseThrow();
            ArrayDeque<RegionalSettlementPlan.Point> queue = new ArrayDeque<>();
            ArrayList<UsableCell> component = new ArrayList<>();
            queue.add(first);
            while (!queue.isEmpty()) {
                RegionalSettlementPlan.Point point = queue.removeFirst();
                UsableCell cell = pending.remove(point);
                // A cell can be queued by more than one neighbour. Any copy after the first finds
                // it already removed and is skipped.
                if (cell == null) {
                    continue;
                }
                component.add(cell);
                int step = grid.gridStepBlocks();
                for (RegionalSettlementPlan.Point adjacent : List.of(
                        new RegionalSettlementPlan.Point(point.x() - step, point.z()),
                        new RegionalSettlementPlan.Point(point.x() + step, point.z()),
                        new RegionalSettlementPlan.Point(point.x(), point.z() - step),
                        new RegionalSettlementPlan.Point(point.x(), point.z() + step)
                )) {
                    // Only the four axis neighbours one grid step away are joined. Without a
                    // routing view every such neighbour joins. With a routing view, each
                    // undirected edge is certified at most once, through the cache.
                    if (pending.containsKey(adjacent)
                            && (routingView == null || certifiedEdges.computeIfAbsent(
                                    new CoarseEdgeKey(point, adjacent),
                                    edge -> safeC3CoarseEdge(routingView, point, adjacent)
                            ))
                    ) {
                        queue.add(adjacent);
                    }
                }
            }
            component.sort(CELL_ORDER);
            long nearest = component.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(grid.preferredCapital()))
                    .min()
                    .orElseThrow();
            components.add(new Component(List.copyOf(component), nearest, component.getFirst().point()));
        }
        // An empty grid leaves no components, and the orElseThrow in selectLargestComponent then
        // throws.
        return selectLargestComponent(components);
    }

    private static Component largestCertifiedSiteComponent(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        List<Component> ordered = certifiedSiteComponents(grid, components);
        return ordered.isEmpty() ? null : ordered.getFirst();
    }

    static List<List<UsableCell>> orderedC3CertifiedSiteComponents(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        Objects.requireNonNull(components, "certified C3 site components");
        List<Component> ordered = certifiedSiteComponents(grid, components);
        // The single-component case only counts when one certified component holds every grid
        // cell.
        boolean singleCertifiedComponent = ordered.size() == 1
                && ordered.getFirst().cells().size() == grid.cells().size();
        if (!components.exhaustive() && !singleCertifiedComponent) {
            throw new IllegalArgumentException(
                    "ordered C3 component enumeration requires exhaustive or all-unified evidence"
            );
        }
        // Components below the minimum size are dropped, so the returned list can be empty.
        return ordered.stream()
                .filter(component -> component.cells().size() >= MINIMUM_CONNECTED_CANDIDATES)
                .map(Component::cells)
                .toList();
    }

    // Groups cells by certified component id (0 = unassigned) and orders them best first.
    private static List<Component> certifiedSiteComponents(
            ZoneGrid grid,
            RegionalGridRoutePlanner.CertifiedSiteComponents components
    ) {
        LinkedHashMap<Integer, ArrayList<UsableCell>> byComponent = new LinkedHashMap<>();
        for (UsableCell cell : grid.cells()) {
            int componentId = components.componentId(cell.point().x(), cell.point().z());
            if (componentId < 0) {
                throw new IllegalStateException("negative certified routing component id");
            }
            // Cells with component id 0 belong to no certified component and are left out
            // entirely.
            if (componentId == 0) {
                continue;
            }
            byComponent.computeIfAbsent(componentId, ignored -> new ArrayList<>()).add(cell);
        }
        ArrayList<Component> ordered = new ArrayList<>(byComponent.size());
        for (ArrayList<UsableCell> component : byComponent.values()) {
            component.sort(CELL_ORDER);
            long nearest = component.stream()
                    .mapToLong(cell -> cell.point().squaredDistance(grid.preferredCapital()))
                    .min()
                    .orElseThrow();
            ordered.add(new Component(
                    List.copyOf(component),
                    nearest,
                    component.getFirst().point()
            ));
        }
        // The reversed order puts the best component first. Two components can never tie
        // completely, because their first points are distinct cells.
        ordered.sort(C3_COMPONENT_SELECTION_ORDER.reversed());
        return List.copyOf(ordered);
    }

    private static Component selectLargestComponent(List<Component> components) {
        return components.stream()
                .max(C3_COMPONENT_SELECTION_ORDER)
                .orElseThrow();
    }

    /**
     * The message text says seven, which must stay in step with MINIMUM_CONNECTED_CANDIDATES.
     */
    private static PlanningException insufficientConnectedCandidates() {
        return new PlanningException(
                FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES,
                -1,
                "the largest connected analytical land component has fewer than seven cells"
        );
    }

    // Walks an axis-aligned edge in routing steps; every sample must exist and stay within the
    // height difference limit of the previous one.
    static boolean safeC3CoarseEdge(
            RegionalGridRoutePlanner.RoutingGridView routingView,
            RegionalSettlementPlan.Point first,
            RegionalSettlementPlan.Point second
    ) {
        int directionX = Integer.compare(second.x(), first.x());
        int directionZ = Integer.compare(second.z(), first.z());
        // Only axis-aligned edges can be walked; a diagonal pair is never safe.
        if (directionX != 0 && directionZ != 0) {
            return false;
        }
        int routingStep = routingView.gridStepBlocks();
        RegionalSettlementPlan.Point previousPoint = first;
        UsableCell previous = routingView.sample(previousPoint);
        if (previous == null) {
            return false;
        }
        // Equal endpoints skip the walk and count as safe once the first sample exists. addExact
        // and multiplyExact throw rather than wrap near the int limits.
        while (!previousPoint.equals(second)) {
            previousPoint = new RegionalSettlementPlan.Point(
                    Math.addExact(previousPoint.x(), Math.multiplyExact(directionX, routingStep)),
                    Math.addExact(previousPoint.z(), Math.multiplyExact(directionZ, routingStep))
            );
            UsableCell next = routingView.sample(previousPoint);
            if (next == null) {
                return false;
            }
            // Only consecutive samples are compared, not the two ends. Four routing steps that
            // each rise 10 blocks pass, even though the total climb is 40. The difference is taken
            // in long so extreme surface heights cannot overflow.
            if (Math.abs((long) next.surfaceY() - previous.surfaceY())
                    > CERTIFIED_HEIGHT_DIFFERENCE_LIMIT) {
                return false;
            }
            previous = next;
        }
        return true;
    }

    record C3ConnectedComponentSelection(
            List<UsableCell> cells,
            boolean certifiedRoutingFallback,
            boolean exhaustive
    ) {
        C3ConnectedComponentSelection(
                List<UsableCell> cells,
                boolean certifiedRoutingFallback,
                boolean exhaustive
        ) {
            List<UsableCell> owned = cells == null ? List.of() : List.copyOf(cells);
            // A selection must hold at least seven cells. A selection that is not from the
            // certified fallback must be exhaustive. A null cell list becomes empty and is
            // rejected.
            if (owned.size() < MINIMUM_CONNECTED_CANDIDATES
                    || (!certifiedRoutingFallback && !exhaustive)) {
                throw new IllegalArgumentException(
                        "invalid C3 connected-component selection evidence"
                );
            }
            this.cells = owned;
            this.certifiedRoutingFallback = certifiedRoutingFallback;
            this.exhaustive = exhaustive;
        }
    }

    private record TraderCandidate(UsableCell cell, int preferencePenalty, int middlePenalty,
            long tie) {
    }

    private record TraderPair(TraderCandidate first, TraderCandidate second,
            int preferencePenalty, int middlePenalty, int suitabilityScore, long tie) {
    }

    private record CandidateEdge(int left, int right, int length, long key) {
    }

    enum RouteResolutionStatus {
        VERIFIED_ROUTE,
        COMPLETE_DISCONNECTED,
        WORK_LIMIT,
        ENDPOINT_AUTHORITY_CHANGED,
        AUTHORITY_ERROR
    }

    private record LoopEdge(CandidateEdge edge, int detourPermille) {
    }

    private record RoutedEdge(CandidateEdge edge, RegionalGridRoutePlanner.Route route,
            boolean loop, int detourPermille) {
    }
    private static final Comparator<CandidateEdge> CANDIDATE_ORDER =
            Comparator.comparingInt(CandidateEdge::length)
                    .thenComparingInt(CandidateEdge::left)
                    .thenComparingInt(CandidateEdge::right);
    /**
     * Loops with the highest detour come first. Equal detours go to the shorter candidate, then to
     * the lower key, so the order is total.
     */
    private static final Comparator<LoopEdge> LOOP_ORDER =
            Comparator.comparingInt(LoopEdge::detourPermille)
                    .reversed()
                    .thenComparingInt(edge -> edge.edge().length())
                    .thenComparingLong(edge -> edge.edge().key());

    /**
     * Capitals are tried nearest to the preferred capital first, then by higher suitability, then
     * by the seeded tie. At most 64 are tried, and the first one with a feasible trader pair wins.
     */
    private static TraderSites chooseTraderSites(ZoneGrid grid,
            List<UsableCell> cells) {
        List<UsableCell> capitals = cells.stream()
                .filter(cell -> siteEligible(cell,
                        RegionalSettlementPlan.LocationRole.CAPITAL))
                .sorted(Comparator
                        .comparingLong((UsableCell cell) ->
                                cell.point().squaredDistance(
                                        grid.preferredCapital()))
                        .thenComparing(Comparator.comparingInt(
                                UsableCell::suitabilityScore).reversed())
                        .thenComparingLong(cell -> tie(grid,
                                cell.point(), 0)))
                .limit(64L)
                .toList();
        if (capitals.isEmpty()) {
            throw new PlanningException(
                    FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                    "no capital candidate carries its local envelope and "
                            + "384-block halo");
        }

        for (UsableCell capital : capitals) {
            TraderPair pair = chooseTraderPair(grid, cells, capital);
            if (pair != null) {
                return new TraderSites(capital, pair.first().cell(),
                        pair.second().cell());
            }
        }
        throw new PlanningException(
                FailureCode.TRADER_ENVELOPE_SEPARATION, -1,
                "no feasible capital plus two regional traders was found "
                        + "within the fixed 64x512 triplet candidate budget");
    }

    /**
     * Returns null when no two eligible traders are each at least 1,000 blocks, envelope to
     * envelope, from the capital and from each other.
     */
    private static TraderPair chooseTraderPair(ZoneGrid grid,
            List<UsableCell> cells, UsableCell capital) {
        List<TraderCandidate> candidates = new ArrayList<>();
        for (UsableCell traderCell : cells) {
            if (!siteEligible(traderCell,
                    RegionalSettlementPlan.LocationRole.TRADER_TOWN)
                    || capital.point().equals(traderCell.point())) {
                continue;
            }
            int capitalGap = envelopeGap(traderCell.point(),
                    RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                    capital.point(), RegionalSettlementPlan.LocationRole.CAPITAL);
            // Traders whose envelope gap to the capital is under 1,000 blocks are dropped before
            // the 512 cut, so the cut never spends slots on them.
            if (capitalGap < 1_000) {
                continue;
            }
            int firstPreference = preferencePenalty(capitalGap);
            // The middle penalty measures distance from the 2,000-block ideal gap. A gap of 1,200
            // gives 800.
            int firstMiddle = Math.abs(capitalGap - 2_000);
            candidates.add(new TraderCandidate(traderCell, firstPreference,
                    firstMiddle,
                    tie(grid, traderCell.point(), 1)));
        }
        candidates.sort(TRADER_CANDIDATE_ORDER);
        // Only the best 512 traders are kept, which caps the pair search below about 131,000 pairs
        // per capital.
        if (candidates.size() > 512) {
            candidates.subList(512, candidates.size()).clear();
        }

        TraderPair best = null;
        // Because right always starts after left, each unordered pair is scored once.
        for (int left = 0; left < candidates.size(); left++) {
            for (int right = left + 1; right < candidates.size(); right++) {
                TraderCandidate firstCandidate = candidates.get(left);
                TraderCandidate secondCandidate = candidates.get(right);
                int traderGap = envelopeGap(firstCandidate.cell().point(),
                        RegionalSettlementPlan.LocationRole.TRADER_TOWN,
                        secondCandidate.cell().point(),
                        RegionalSettlementPlan.LocationRole.TRADER_TOWN);
                if (traderGap < 1_000) {
                    continue;
                }
                // Each pair penalty adds both traders' capital terms to the trader-to-trader term.
                // Math.addExact throws ArithmeticException instead of wrapping. The second tie is
                // rotated before the XOR, so two candidates with equal ties do not cancel to zero.
                TraderPair pair = new TraderPair(firstCandidate, secondCandidate,
                        Math.addExact(Math.addExact(
                                firstCandidate.preferencePenalty(), secondCandidate.preferencePenalty()),
                                preferencePenalty(traderGap)),
                        Math.addExact(Math.addExact(
                                firstCandidate.middlePenalty(), secondCandidate.middlePenalty()),
                                Math.abs(traderGap - 2_000)),
                        Math.addExact(firstCandidate.cell().suitabilityScore(),
                                secondCandidate.cell().suitabilityScore()),
                        firstCandidate.tie() ^ Long.rotateLeft(secondCandidate.tie(), 17));
                if (best == null || TRADER_PAIR_ORDER.compare(pair, best) < 0) {
                    best = pair;
                }
            }
        }
        return best;
    }

    /**
     * There is no penalty inside the 1,500 to 2,500 band, and it grows linearly outside it. A gap
     * of 1,200 gives 300, 2,000 gives 0, and 3,100 gives 600.
     */
    private static int preferencePenalty(int gap) {
        if (gap < 1_500) {
            return 1_500 - gap;
        }
        return gap > 2_500 ? gap - 2_500 : 0;
    }

    private static UsableCell chooseFarthestSite(ZoneGrid grid,
            List<UsableCell> cells, List<RegionalSettlementPlan.Location> existing,
            RegionalSettlementPlan.LocationRole role, int salt) {
        // Picks the eligible cell farthest from every existing envelope. With no existing
        // locations, every distance is Integer.MAX_VALUE, so suitability and then the tie decide.
        return cells.stream()
                .filter(cell -> siteEligible(cell, role))
                .filter(cell -> locationSeparated(cell.point(), role, existing))
                .max(Comparator
                        .comparingInt((UsableCell cell) ->
                                distanceToNearestEnvelope(cell.point(), existing))
                        .thenComparingInt(UsableCell::suitabilityScore)
                        .thenComparingLong(cell -> tie(grid, cell.point(), salt)))
                .orElseThrow(() -> new PlanningException(
                        FailureCode.INSUFFICIENT_USABLE_SITE_CANDIDATES, -1,
                        "no additional role-eligible location candidate remains"));
    }

    private static boolean siteEligible(UsableCell cell,
            RegionalSettlementPlan.LocationRole role) {
        // A site needs its own envelope plus a 384-block halo of inland clearance.
        return cell.inlandClearanceBlocks() >= role.envelopeRadiusBlocks() + 384;
    }

    private static boolean locationSeparated(RegionalSettlementPlan.Point point,
            RegionalSettlementPlan.LocationRole role,
            List<RegionalSettlementPlan.Location> existing) {
        for (RegionalSettlementPlan.Location location : existing) {
            // Any existing location whose envelope is closer than 96 blocks to this one rules the
            // point out.
            if (envelopeGap(point, role, location.center(), location.role()) < 96) {
                return false;
            }
        }
        return true;
    }

    private static int envelopeGap(RegionalSettlementPlan.Point left,
            RegionalSettlementPlan.LocationRole leftRole,
            RegionalSettlementPlan.Point right,
            RegionalSettlementPlan.LocationRole rightRole) {
        // The gap is the center distance minus both envelope radii, floored. It is negative when
        // the envelopes overlap. For example, a distance of 2,500.7 with radii 300 and 200 gives
        // 2,000.
        return (int) Math.floor(left.distance(right)
                - leftRole.envelopeRadiusBlocks()
                - rightRole.envelopeRadiusBlocks());
    }

    private static RegionalSettlementPlan.Location location(ZoneGrid grid,
            UsableCell cell, RegionalSettlementPlan.LocationRole role,
            RegionalSettlementPlan.TraderRole traderRole, int stableOrdinal) {
        // The seed depends on the world seed, the zone's progression index, the ordinal and the
        // point. The same inputs always give the same plot count and id.
        long seed = mix64(grid.worldSeed()
                ^ grid.zone().progressionIndex() * -7046029254386353131L
                ^ stableOrdinal * -3335678366873096957L
                ^ pointSalt(cell.point()));
        // floorMod keeps the offset in 0 to (max − min) even when the high 32 bits are negative as
        // an int, so plots land in [minimumPlots, maximumPlots]. This requires maximumPlots >=
        // minimumPlots. Otherwise the modulus is zero or negative.
        int offset = Math.floorMod((int) (seed >>> 32),
                role.maximumPlots() - role.minimumPlots() + 1);
        String id = grid.zone().serializedName() + "_location_"
                + stableOrdinal + "_" + Long.toUnsignedString(seed, 36);
        return new RegionalSettlementPlan.Location(id, cell.point(),
                cell.surfaceY(), role.envelopeRadiusBlocks(),
                cell.inlandClearanceBlocks(), role, traderRole,
                role.minimumPlots() + offset);
    }

    private static Coverage coverage(List<UsableCell> cells,
            List<RegionalSettlementPlan.Location> locations) {
        int maximum = 0;
        // getFirst throws on an empty list, so coverage needs at least one cell.
        RegionalSettlementPlan.Point farthest = cells.getFirst().point();
        for (UsableCell cell : cells) {
            int distance = distanceToNearestEnvelope(cell.point(), locations);
            // On equal distances the smaller point by x, then z, is kept. Ties therefore do not
            // depend on list order.
            if (distance > maximum
                    || distance == maximum && POINT_ORDER.compare(cell.point(), farthest) < 0) {
                maximum = distance;
                farthest = cell.point();
            }
        }
        return new Coverage(maximum, farthest);
    }

    private static int distanceToNearestEnvelope(
            RegionalSettlementPlan.Point point,
            List<RegionalSettlementPlan.Location> locations) {
        int nearest = Integer.MAX_VALUE;
        for (RegionalSettlementPlan.Location location : locations) {
            // The distance is rounded up and then reduced by the radius, with points inside an
            // envelope counting as 0. For example, 510.2 blocks with radius 200 gives 311. An
            // empty location list yields Integer.MAX_VALUE.
            int distanceToEnvelope = Math.max(0, (int) Math.ceil(point.distance(location.center()))
                    - location.envelopeRadiusBlocks());
            nearest = Math.min(nearest, distanceToEnvelope);
        }
        return nearest;
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        RouteAttemptContext context =
                new RouteAttemptContext(locations.size());
        return roadGraph(grid, routingGrid, locations, false, context, true);
    }

    static RegionalSettlementPlan.RegionalRoadGraph requiredRoadGraphForTest(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations) {
        // A null grid is accepted because the full overload never reads it. Optional loops are
        // left out, so only the required tree is routed.
        return roadGraph(null, routingGrid, locations, false,
                new RouteAttemptContext(locations.size()), false);
    }

    private static RegionalSettlementPlan.RegionalRoadGraph roadGraph(ZoneGrid grid,
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations, boolean includeReachabilityWitness,
            RouteAttemptContext context, boolean includeOptionalLoops) {
        int locationCount = locations.size();
        // Each location proposes up to its six nearest neighbours, and always at least one, even
        // for a single location. At least one location is needed: with none, building the tree
        // fails when its lists and arrays are created.
        int degree = Math.max(1, Math.min(6, locationCount - 1));
        Map<Long, CandidateEdge> candidates = new LinkedHashMap<>();
        for (int left = 0; left < locationCount; left++) {
            int origin = left;
            List<Integer> neighbors = new ArrayList<>(locationCount - 1);
            for (int right = 0; right < locationCount; right++) {
                if (right != left) {
                    neighbors.add(right);
                }
            }
            // Equal route lengths are ordered by location id, so the same k neighbours are chosen
            // every run.
            neighbors.sort(Comparator.comparingInt((Integer right) ->
                            length(routePoint(locations.get(origin)),
                                    routePoint(locations.get(right))))
                    .thenComparing(right -> locations.get(right).id()));
            for (int index = 0; index < Math.min(degree, neighbors.size()); index++) {
                putCandidate(candidates, locations, left, neighbors.get(index));
            }
        }

        List<CandidateEdge> sorted = new ArrayList<>(candidates.values());
        sorted.sort(CANDIDATE_ORDER);
        // Length budgets grow with the location count up to fixed caps. For 10 locations they are
        // 20,000 paved and 12,000 secondary. Paved reaches its cap at 15 locations, and secondary
        // reaches its cap at 15 as well.
        int paved = Math.min(30_000, 2_000 * locationCount);
        int secondary = Math.min(18_000, 1_200 * locationCount);
        int exactBudget = context.nominalExactBudget();
        int expansionBudget = context.expansionBudget();

        ArrayList<RoutedEdge> selected = requiredRoutedTree(routingGrid,
                locations, sorted, includeReachabilityWitness, context);
        assignRouteTypes(selected, locations, paved, secondary);
        if (includeOptionalLoops) {
            Set<Long> selectedKeys = new HashSet<>();
            for (RoutedEdge selectedEdge : selected) {
                selectedKeys.add(selectedEdge.edge().key());
            }
            // Routes found for loop candidates are reused across passes.
            Map<Long, RegionalGridRoutePlanner.Route> loopRouteCache =
                    new HashMap<>();
            // At most two optional loops are added, one per pass. Detours are recomputed each pass
            // because the previous loop may have shortened tree paths.
            for (int pass = 0; pass < 2; pass++) {
                List<LoopEdge> loops = new ArrayList<>();
                for (CandidateEdge candidate : sorted) {
                    if (selectedKeys.contains(candidate.key())) {
                        continue;
                    }
                    int treeLength = shortestRoutedPathLength(locationCount,
                            selected, candidate.left(), candidate.right());
                    if (treeLength == Integer.MAX_VALUE) {
                        continue;
                    }
                    // Detour is the current network path over the straight candidate length, in
                    // permille. A 4,000-block tree path against a 2,000-block candidate gives
                    // 2,000, which clears the 1,600 threshold.
                    int detour = (int) Math.min(Integer.MAX_VALUE,
                            treeLength * 1_000L / candidate.length());
                    if (detour > 1_600) {
                        loops.add(new LoopEdge(candidate, detour));
                    }
                }
                loops.sort(LOOP_ORDER);
                RoutedEdge accepted = null;
                for (LoopEdge loop : loops) {
                    CandidateEdge candidate = loop.edge();
                    RegionalGridRoutePlanner.Route cachedRoute =
                            loopRouteCache.get(candidate.key());
                    // Only uncached candidates spend an exact search, so the budget check guards
                    // new searches alone.
                    if (cachedRoute == null) {
                        if (context.searches() >= exactBudget) {
                            break;
                        }
                        RouteResolution loopResolution =
                                resolveRoute(routingGrid, locations, candidate, context, false);
                        // Loops are optional, so running out of route work ends this pass instead
                        // of failing the plan.
                        if (loopResolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                            break;
                        }
                        // A changed endpoint authority still aborts planning, even though the loop
                        // itself is optional.
                        if (loopResolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                            throw endpointAuthorityFailure(candidate, locations,
                                    loopResolution.rejectedEndpointOrdinal());
                        }
                        cachedRoute = loopResolution.route();
                        if (cachedRoute == null) {
                            // No route: this optional loop is skipped.
                            continue;
                        }
                        loopRouteCache.put(candidate.key(), cachedRoute);
                    }
                    RegionalGridRoutePlanner.Route route = cachedRoute;
                    int treeLength = shortestRoutedPathLength(locationCount,
                            selected, candidate.left(), candidate.right());
                    // Detour is measured against the routed length of the loop itself.
                    int exactDetour = (int) Math.min(Integer.MAX_VALUE,
                            treeLength * 1_000L / route.centerlineLengthBlocks());
                    if (exactDetour <= 1_600) {
                        continue;
                    }
                    RoutedEdge trial = new RoutedEdge(candidate, route, true, exactDetour);
                    // Among loops that keep both length budgets, the best by routedLoopOrder is
                    // chosen.
                    if (fitsRouteBudgetsWithOptionalLoop(selected, trial,
                            locations, paved, secondary)
                            && (accepted == null || routedLoopOrder(trial, accepted) < 0)) {
                        accepted = trial;
                    }
                }
                if (accepted == null) {
                    break;
                }
                selected.add(accepted);
                selectedKeys.add(accepted.edge().key());
            }
        }

        // Route types are assigned again so that the accepted loops are counted against the paved
        // and secondary budgets.
        Map<Long, RegionalSettlementPlan.RegionalRouteType> routeTypes =
                assignRouteTypes(selected, locations, paved, secondary);
        int pavedLength = 0;
        int secondaryLength = 0;
        List<RegionalSettlementPlan.RegionalRoadEdge> outputs =
                new ArrayList<>(selected.size());
        for (RoutedEdge routed : selected) {
            RegionalSettlementPlan.RegionalRouteType type =
                    routeTypes.get(routed.edge().key());
            if (type == RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD) {
                pavedLength = Math.addExact(pavedLength,
                        routed.route().centerlineLengthBlocks());
            } else {
                secondaryLength = Math.addExact(secondaryLength,
                        routed.route().centerlineLengthBlocks());
            }
            outputs.add(toOutput(routed, locations, type));
        }
        // Edges are sorted by endpoint ids so the output order does not depend on selection order.
        outputs.sort(Comparator
                .comparing(RegionalSettlementPlan.RegionalRoadEdge::fromLocationId)
                .thenComparing(RegionalSettlementPlan.RegionalRoadEdge::toLocationId));
        int exactSearchesUsed = context.searches();
        int exactBudgetUsed = context.publishedExactBudget();
        // The budgets are checked once, after all routing. Loop gating used the nominal exact
        // budget, while this check uses the published one.
        if (exactSearchesUsed > exactBudgetUsed || context.totalExpansions() > expansionBudget) {
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                    -1, "regional exact-route or A-star budget exceeded");
        }
        return new RegionalSettlementPlan.RegionalRoadGraph(degree,
                routingGrid.gridStepBlocks(), outputs,
                (int) selected.stream().filter(RoutedEdge::loop).count(), paved,
                pavedLength, secondary, secondaryLength,
                exactBudgetUsed, exactSearchesUsed,
                context.maximumExpansions(),
                expansionBudget, context.totalExpansions());
    }

    private static ArrayList<RoutedEdge> requiredRoutedTree(
            RegionalGridRoutePlanner.RoutingGridView routingGrid,
            List<RegionalSettlementPlan.Location> locations,
            List<CandidateEdge> sorted,
            boolean includeReachabilityWitness,
            RouteAttemptContext context) {
        int locationCount = locations.size();
        ArrayList<RoutedEdge> selected = new ArrayList<>(locationCount - 1);
        boolean[] connected = new boolean[locationCount];
        // The tree grows from location 0. Each round connects exactly one new location, so n
        // locations yield n − 1 edges.
        connected[0] = true;
        for (int selectedCount = 1; selectedCount < locationCount; selectedCount++) {
            RoutedEdge accepted = null;
            boolean crossingCandidateSeen = false;
            // Candidates are scanned in length order, and only edges crossing the
            // connected/unconnected cut count. The first crossing candidate decides the round:
            // every outcome either accepts it or throws, so later crossing candidates are never
            // routed.
            for (CandidateEdge candidate : sorted) {
                if (connected[candidate.left()] == connected[candidate.right()]) {
                    continue;
                }
                crossingCandidateSeen = true;
                // Required routes are never skipped. Work limits, authority changes and
                // disconnection all fail the plan.
                RouteResolution resolution =
                        resolveRoute(routingGrid, locations, candidate, context, true);
                if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                    throw requiredRouteFailure(candidate, locations,
                            RequiredRouteFailureReason.WORK_LIMIT, null);
                }
                if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                    throw endpointAuthorityFailure(candidate, locations,
                            resolution.rejectedEndpointOrdinal());
                }
                if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                    throw new PlanningException(
                            FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "regional route authority rejected a sealed endpoint: route="
                                    + locations.get(candidate.left()).id() + "->"
                                    + locations.get(candidate.right()).id()
                                    + ";detail=" + resolution.detail());
                }
                RegionalGridRoutePlanner.Route route = resolution.route();
                if (route == null) {
                    if (includeReachabilityWitness) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                resolution.reachabilityCutWitness());
                    }
                    throw new PlanningException(
                            FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "a required endpoint pair is completely disconnected: route="
                                    + locations.get(candidate.left()).id()
                                    + "->"
                                    + locations.get(candidate.right()).id());
                }
                accepted = new RoutedEdge(candidate, route, false, 1_000);
                break;
            }
            // This is reached only when no k-nearest candidate crosses the cut, meaning the
            // candidate graph alone is disconnected.
            if (accepted == null && !crossingCandidateSeen) {
                // Only the shortest edge across the complete cut is tried.
                Iterator<CandidateEdge> crossCut =
                        completeCrossCutCandidates(locations, connected).iterator();
                if (crossCut.hasNext()) {
                    CandidateEdge candidate = crossCut.next();
                    RouteResolution resolution = resolveRoute(routingGrid,
                            locations, candidate, context, true);
                    if (resolution.status() == RouteResolutionStatus.WORK_LIMIT) {
                        throw requiredRouteFailure(candidate, locations,
                                RequiredRouteFailureReason.WORK_LIMIT, null);
                    }
                    if (resolution.status() == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
                        throw endpointAuthorityFailure(candidate, locations,
                                resolution.rejectedEndpointOrdinal());
                    }
                    if (resolution.status() == RouteResolutionStatus.AUTHORITY_ERROR) {
                        throw new PlanningException(
                                FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "regional route authority rejected a sealed endpoint: route="
                                        + locations.get(candidate.left()).id() + "->"
                                        + locations.get(candidate.right()).id()
                                        + ";detail=" + resolution.detail());
                    }
                    RegionalGridRoutePlanner.Route route = resolution.route();
                    if (route == null) {
                        if (includeReachabilityWitness) {
                            throw requiredRouteFailure(candidate, locations,
                                    RequiredRouteFailureReason.COMPLETE_DISCONNECTED,
                                    resolution.reachabilityCutWitness());
                        }
                        throw new PlanningException(
                                FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                                "a required complete-cut endpoint pair is completely disconnected: route="
                                        + locations.get(candidate.left()).id()
                                        + "->"
                                        + locations.get(candidate.right()).id());
                    }
                    accepted = new RoutedEdge(candidate, route, false, 1_000);
                }
            }
            if (accepted == null) {
                throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED,
                        -1, "the k-nearest candidate graph has no bounded routed frontier edge");
            }
            selected.add(accepted);
            CandidateEdge edge = accepted.edge();
            // The endpoint that was outside the connected set is marked, whichever side of the
            // edge it is on.
            connected[connected[edge.left()] ? edge.right() : edge.left()] = true;
        }
        return selected;
    }

    private static List<CandidateEdge> completeCrossCutCandidates(
            List<RegionalSettlementPlan.Location> locations,
            boolean[] connected) {
        List<CandidateEdge> candidates = new ArrayList<>();
        for (int left = 0; left < locations.size(); left++) {
            for (int right = left + 1; right < locations.size(); right++) {
                // Only pairs with exactly one endpoint already connected cross the cut.
                if (connected[left] == connected[right]) {
                    continue;
                }
                candidates.add(new CandidateEdge(left, right,
                        length(routePoint(locations.get(left)),
                                routePoint(locations.get(right))),
                        pairKey(left, right)));
            }
        }
        candidates.sort(CANDIDATE_ORDER);
        return List.copyOf(candidates);
    }

    private static RequiredRouteFailure requiredRouteFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            RequiredRouteFailureReason reason,
            RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
        // An ordinal of -1 means no endpoint was rejected.
        return new RequiredRouteFailure(edge.left(), edge.right(),
                locations.get(edge.left()).id(), locations.get(edge.right()).id(),
                reason,
                -1, witness);
    }

    private static RequiredRouteFailure endpointAuthorityFailure(
            CandidateEdge edge,
            List<RegionalSettlementPlan.Location> locations,
            int rejectedEndpointOrdinal) {
        return new RequiredRouteFailure(edge.left(), edge.right(),
                locations.get(edge.left()).id(), locations.get(edge.right()).id(),
                RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED,
                rejectedEndpointOrdinal, null);
    }

    /** Gateway and outward-port pair identifying one cached route search. */
    record RouteCacheKey(
            RegionalSettlementPlan.Point fromGateway, RegionalSettlementPlan.Point fromPort,
            RegionalSettlementPlan.Point toGateway, RegionalSettlementPlan.Point toPort) {
        /**
         * The ports are part of the key, so the same gateways with a different outward direction
         * form a separate cache entry.
         */
        RouteCacheKey {
            Objects.requireNonNull(fromGateway, "cached route start gateway");
            Objects.requireNonNull(fromPort, "cached route start port");
            Objects.requireNonNull(toGateway, "cached route end gateway");
            Objects.requireNonNull(toPort, "cached route end port");
        }
    }

    private record PathStep(int node, int distance) {}

    /**
     * Maps a regional route failure code to its resolution status. An exhausted search proves
     * disconnection; an expansion limit is only a work limit and never counts as that proof.
     */
    static RouteResolutionStatus routeFailureResolutionStatus(
            RegionalGridRoutePlanner.RouteFailureCode code) {
        return switch (Objects.requireNonNull(code, "regional route failure code")) {
            case NO_USABLE_ROUTE -> RouteResolutionStatus.COMPLETE_DISCONNECTED;
            case EXPANSION_BUDGET_EXCEEDED -> RouteResolutionStatus.WORK_LIMIT;
            case ENDPOINT_OUTSIDE_USABLE_GRID -> RouteResolutionStatus.AUTHORITY_ERROR;
        };
    }

    private static void putCandidate(Map<Long, CandidateEdge> edges,
            List<RegionalSettlementPlan.Location> points, int left, int right) {
        // Normalizes the pair so either argument order yields the same key. putIfAbsent keeps the
        // first edge added for a pair.
        int low = Math.min(left, right);
        int high = Math.max(left, right);
        long key = pairKey(low, high);
        edges.putIfAbsent(key, new CandidateEdge(low, high,
                length(routePoint(points.get(low)), routePoint(points.get(high))), key));
    }

    private static RegionalSettlementPlan.RegionalRoadEdge toOutput(
            RoutedEdge edge, List<RegionalSettlementPlan.Location> points,
            RegionalSettlementPlan.RegionalRouteType routeType) {
        CandidateEdge candidate = edge.edge();
        return new RegionalSettlementPlan.RegionalRoadEdge(
                points.get(candidate.left()).id(), points.get(candidate.right()).id(),
                routeType, edge.route().centerLine(), edge.route().naturalFirstAirY(),
                edge.route().centerlineLengthBlocks(),
                edge.loop(), edge.detourPermille());
    }

    /**
     * Resolves one candidate edge through the route cache and the routing authority. A seal
     * rejection caused by an authority change searches again unless a gateway lost its authority.
     */
    private static RouteResolution resolveRoute(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, CandidateEdge candidate,
            RouteAttemptContext context, boolean required) {
        var from = points.get(candidate.left());
        var to = points.get(candidate.right());
        RegionalSettlementPlan.Point fromPoint = routePoint(from);
        RegionalSettlementPlan.Point toPoint = routePoint(to);
        RouteCacheKey cacheKey = new RouteCacheKey(
                fromPoint, routePort(view, from), toPoint, routePort(view, to));
        // A cached accepted route wins before the negative cache is consulted.
        RegionalGridRoutePlanner.Route cached = context.accepted(cacheKey);
        if (cached != null) {
            return RouteResolution.verified(cached);
        }
        // Only optional edges read or write the rejection cache, so a required edge is always
        // searched again.
        if (!required && context.optionalRejected(cacheKey)) {
            return RouteResolution.completeDisconnected();
        }
        while (true) {
            // Each pass draws a fresh budget. A zero budget ends the loop as a work limit,
            // including after authority-change retries.
            int searchBudget = context.beginSearch(required);
            if (searchBudget == 0) {
                return RouteResolution.workLimit();
            }
            RegionalGridRoutePlanner.Route route;
            try {
                route = gatewayAwareRoute(view, from, to,
                        searchBudget);
                if (route == null) {
                    return RouteResolution.authorityError(
                            "gateway or outward port is outside the routing authority");
                }
                context.accountExpansions(route.expansions());
            } catch (RegionalGridRoutePlanner.RouteException exception) {
                // The charge is clamped to the budget granted, so a failure reporting more
                // expansions cannot overdraw the context.
                context.accountExpansions(Math.min(searchBudget, exception.expansions()));
                return switch (routeFailureResolutionStatus(exception.code())) {
                    // routeFailureResolutionStatus never yields VERIFIED_ROUTE or
                    // ENDPOINT_AUTHORITY_CHANGED, so these arms only guard the exhaustive switch.
                    case VERIFIED_ROUTE ->
                            throw new IllegalStateException("a failed route cannot classify as verified");
                    case COMPLETE_DISCONNECTED -> {
                        if (!required) {
                            context.rejectOptional(cacheKey);
                        }
                        yield RouteResolution.completeDisconnected(exception.reachabilityCutWitness());
                    }
                    case WORK_LIMIT -> RouteResolution.workLimit();
                    case ENDPOINT_AUTHORITY_CHANGED ->
                            throw new IllegalStateException("a RouteException cannot classify an endpoint mutation");
                    case AUTHORITY_ERROR -> RouteResolution.authorityError(exception.getMessage());
                };
            }
            RegionalGridRoutePlanner.RouteSeal seal = view.seal(route);
            if (seal.accepted()) {
                // The sealed route is cached and returned in place of the raw search result.
                context.accept(cacheKey, seal.route());
                return RouteResolution.verified(seal.route());
            }
            // A rejection without an authority change cannot be cured by searching again.
            if (!seal.authorityChanged()) {
                return RouteResolution.authorityError(
                        "route seal rejected without a novel routing-authority mutation: "
                                + seal.rejectionReason());
            }
            // The scan covers every location, not just this edge's two ends. It reports the lowest
            // ordinal whose gateway lost authority.
            int rejectedEndpoint = firstUnauthorizedGatewayEndpoint(view, points);
            if (rejectedEndpoint >= 0) {
                return RouteResolution.endpointAuthorityChanged(rejectedEndpoint);
            }
            // Every gateway is still authorized; search again against the current authority.
        }
    }

    /**
     * @return the first ordinal whose gateway and outward port are no longer authorized, or -1
     * when every gateway still is. Locations without a gateway are skipped.
     */
    private static int firstUnauthorizedGatewayEndpoint(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points) {
        for (int index = 0; index < points.size(); index++) {
            var location = points.get(index);
            if (location.gateway().isEmpty()) {
                continue;
            }
            if (!gatewayStillAuthorized(view, location)) {
                return index;
            }
        }
        return -1;
    }

    private static boolean gatewayStillAuthorized(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location location) {
        Objects.requireNonNull(view, "current gateway routing authority");
        Objects.requireNonNull(location, "current gateway location");
        RegionalSettlementPlan.Point gateway = routePoint(location);
        RegionalSettlementPlan.Point port = outwardPort(location, view.gridStepBlocks());
        // A gateway stays authorized only while both its cell and its port cell sample as usable
        // and the step between them is allowed.
        return view.sample(gateway) != null
                && view.sample(port) != null
                && view.allowsStep(gateway, port);
    }

    /** Test hook resolving one required route and returning it when it was verified. */
    static RegionalGridRoutePlanner.Route resolveRouteForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId) {
        Objects.requireNonNull(points, "test regional route locations");
        // Requires leftId < rightId, both within range, matching the order putCandidate produces.
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        RouteResolution resolution = resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                new RouteAttemptContext(points.size()), true);
        if (resolution.status() != RouteResolutionStatus.VERIFIED_ROUTE) {
            // Any non-verified status is reported under this failure code, with the actual status
            // in the message.
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                    "TEST_ROUTE_RESOLUTION:" + resolution.status() + ";detail=" + resolution.detail());
        }
        return resolution.route();
    }

    /** Test hook returning the endpoint ordinal rejected after a seal-time authority mutation. */
    static int rejectedEndpointOrdinalAfterSealMutationForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId,
            boolean required) {
        Objects.requireNonNull(points, "test regional route locations");
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        RouteResolution resolution = resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                new RouteAttemptContext(points.size()), required);
        if (resolution.status() != RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED) {
            throw new AssertionError("test route did not expose an endpoint authority mutation: "
                    + resolution.status());
        }
        return resolution.rejectedEndpointOrdinal();
    }

    /** Test hook returning how many optional-route rejections one resolution left cached. */
    static int negativeRouteCacheEntriesForTest(
            RegionalGridRoutePlanner.RoutingGridView view,
            List<RegionalSettlementPlan.Location> points, int leftId, int rightId,
            boolean required) {
        Objects.requireNonNull(points, "test regional route locations");
        if (leftId < 0 || rightId <= leftId || rightId >= points.size()) {
            throw new IllegalArgumentException("invalid test regional route endpoints");
        }
        RouteAttemptContext context = new RouteAttemptContext(points.size());
        CandidateEdge candidate = new CandidateEdge(leftId, rightId,
                length(routePoint(points.get(leftId)), routePoint(points.get(rightId))),
                pairKey(leftId, rightId));
        resolveRoute(
                Objects.requireNonNull(view, "test regional routing grid"), points, candidate,
                context, required);
        return context.optionalRejectedCount();
    }

    /**
     * Routes between the outward ports of two gated locations and adds the gateway points at both
     * ends, paying one grid step and the grade to each port. Without both gateways the route runs
     * directly between the route points. Returns null when a gateway or port is not usable.
     */
    private static RegionalGridRoutePlanner.Route gatewayAwareRoute(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location from,
            RegionalSettlementPlan.Location to,
            int expansionBudget) {
        // If either end lacks a gateway, the route runs between the raw route points and no port
        // stubs are added.
        if (from.gateway().isEmpty() || to.gateway().isEmpty()) {
            return RegionalGridRoutePlanner.plan(view, routePoint(from), routePoint(to), expansionBudget);
        }
        int outward = view.gridStepBlocks();
        RegionalSettlementPlan.Point gateway = routePoint(from);
        RegionalSettlementPlan.Point destinationGateway = routePoint(to);
        RegionalSettlementPlan.Point start = outwardPort(from, outward);
        RegionalSettlementPlan.Point end = outwardPort(to, outward);
        UsableCell gatewayCell = view.sample(gateway);
        UsableCell startCell = view.sample(start);
        UsableCell endCell = view.sample(end);
        UsableCell destinationGatewayCell = view.sample(destinationGateway);
        // These are the same sample and allowsStep checks gatewayStillAuthorized uses. A failure
        // here returns null, which resolveRoute reports as an authority error, not a
        // disconnection.
        if (gatewayCell == null || startCell == null || endCell == null
                || destinationGatewayCell == null
                || !view.allowsStep(gateway, start)
                || !view.allowsStep(end, destinationGateway)) {
            return null;
        }
        RegionalGridRoutePlanner.Route internal = RegionalGridRoutePlanner.plan(view, start, end,
                expansionBudget);
        // The centerline and naturalGround lists stay parallel, each one point longer at both ends
        // than the internal route. The gateway surfaceY stands in for the first-air height at
        // those two points.
        ArrayList<RegionalSettlementPlan.Point> center =
                new ArrayList<>(internal.centerLine().size() + 2);
        center.add(gateway);
        center.addAll(internal.centerLine());
        center.add(destinationGateway);
        ArrayList<Integer> naturalGround =
                new ArrayList<>(internal.naturalFirstAirY().size() + 2);
        naturalGround.add(gatewayCell.surfaceY());
        naturalGround.addAll(internal.naturalFirstAirY());
        naturalGround.add(destinationGatewayCell.surfaceY());
        // Each gateway-to-port stub adds one grid step of length and 8 cost per block of height
        // change. With a step of 16, gateway/port heights 64/66 at the source and 70/67 at the
        // destination give turns 32 and grade (2 + 3) * 8 = 40. That is 72 added to the internal
        // weighted cost.
        long source = Math.abs((long) gatewayCell.surfaceY() - startCell.surfaceY());
        long destination = Math.abs((long) destinationGatewayCell.surfaceY() - endCell.surfaceY());
        long turns = Math.multiplyExact(2L, outward);
        long grade = Math.multiplyExact(source + destination, 8L);
        long weighted = Math.addExact(internal.weightedCost(), Math.addExact(turns, grade));
        // Only the internal search is counted in expansions; the two stubs cost no search work.
        return new RegionalGridRoutePlanner.Route(center, naturalGround,
                Math.addExact(internal.centerlineLengthBlocks(), Math.multiplyExact(2, outward)),
                weighted, internal.expansions());
    }

    /** The point one given step outward from the location's gateway. */
    private static RegionalSettlementPlan.Point outwardPort(
            RegionalSettlementPlan.Location location, int outwardBlocks) {
        LocalPlaceGateway.Outward outward = location.gateway().orElseThrow().outward();
        RegionalSettlementPlan.Point anchor = routePoint(location);
        // Throws ArithmeticException instead of wrapping when the offset overflows int.
        // orElseThrow requires the location to have a gateway.
        return new RegionalSettlementPlan.Point(
                Math.addExact(anchor.x(), Math.multiplyExact(outward.stepX(), outwardBlocks)),
                Math.addExact(anchor.z(), Math.multiplyExact(outward.stepZ(), outwardBlocks)));
    }

    /**
     * Key of the block 16 steps outward from the template's gateway, with the template placed at
     * the planned anchor.
     */
    private static long templateOutwardPortKey(
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
            RegionalSettlementPlan.Point plannedGateway) {
        Objects.requireNonNull(template, "regional route template");
        return outwardPortKey(template.gateway(), plannedGateway);
    }

    /** Test hook exposing the outward port key encoding. */
    static long outwardPortKeyForTest(
            LocalPlaceGateway gateway, RegionalSettlementPlan.Point plannedGateway) {
        return outwardPortKey(gateway, plannedGateway);
    }

    private static long outwardPortKey(
            LocalPlaceGateway gateway, RegionalSettlementPlan.Point plannedGateway) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        Objects.requireNonNull(plannedGateway, "regional route template anchor");
        return outwardPortKey(gateway, plannedGateway.x(), plannedGateway.z());
    }

    private static long outwardPortKey(
            LocalPlaceGateway gateway, int plannedX, int plannedZ) {
        Objects.requireNonNull(gateway, "regional route template gateway");
        RegionalSettlementPlan.Point relative = gateway.relativePoint();
        LocalPlaceGateway.Outward outward = gateway.outward();
        int originX = Math.addExact(plannedX, relative.x());
        int originZ = Math.addExact(plannedZ, relative.z());
        // The port key is always 16 blocks out from the gateway, whatever the grid step. With
        // planned (100, 200), relative (3, -2) and step (1, 0), the keyed block is (119, 198).
        return RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(
                Math.addExact(originX, Math.multiplyExact(outward.stepX(), 16)),
                Math.addExact(originZ, Math.multiplyExact(outward.stepZ(), 16)));
    }

    private static RegionalSettlementPlan.Point routePort(
            RegionalGridRoutePlanner.RoutingGridView view,
            RegionalSettlementPlan.Location location) {
        // Gated locations key on their outward port and ungated ones on their route point. This
        // matches the endpoints gatewayAwareRoute actually searches between.
        return location.gateway().isPresent() ? outwardPort(location, view.gridStepBlocks())
                : routePoint(location);
    }

    static void requireFailedPortsSplit(
            RegionalGridRoutePlanner.ReachabilityCutWitness witness,
            RegionalSettlementPlan.Point from, RegionalSettlementPlan.Point to) {
        Objects.requireNonNull(witness, "failed-route reachability cut");
        Objects.requireNonNull(from, "failed-route source outward port");
        Objects.requireNonNull(to, "failed-route target outward port");
        // A valid cut holds the source port and excludes the target. Anything else is treated as
        // an internal inconsistency.
        if (!witness.contains(from) || witness.contains(to)) {
            throw new IllegalStateException("exhausted reachability cut does not split its failed outward ports");
        }
    }

    private static RegionalSettlementPlan.Point routePoint(RegionalSettlementPlan.Location location) {
        // An explicit route anchor takes precedence over the location centre.
        return location.routeAnchor()
                .map(RegionalRouteAnchor::worldPoint)
                .orElse(location.center());
    }

    private static Map<Long, RegionalSettlementPlan.RegionalRouteType> assignRouteTypes(
            List<RoutedEdge> edges, List<RegionalSettlementPlan.Location> points,
            int pavedBudget, int ruralBudget) {
        // Edge order matters. Non-hamlet edges claim paved budget first, and then hamlet edges are
        // tried in list order. With a paved budget of 100, non-hamlet edges totalling 60 and
        // hamlet edges of 30 then 20, the 30 is paved (total 90) and the 20 becomes a rural trail.
        HashMap<Long, RegionalSettlementPlan.RegionalRouteType> result = new HashMap<>();
        int paved = 0;
        // City and village edges must all be paved. Any overrun fails the whole plan, with no
        // fallback to rural.
        for (RoutedEdge edge : edges) {
            if (touchesHamlet(edge.edge(), points)) {
                continue;
            }
            paved = Math.addExact(paved, edge.route().centerlineLengthBlocks());
            if (paved > pavedBudget) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "required paved city/village routes exceed the regional budget");
            }
            result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
        }

        int ruralTrail = 0;
        for (RoutedEdge edge : edges) {
            if (!touchesHamlet(edge.edge(), points)) {
                continue;
            }
            int length = edge.route().centerlineLengthBlocks();
            // A hamlet edge is paved whenever it still fits the paved budget, and is a rural trail
            // only otherwise.
            if (paved + length <= pavedBudget) {
                paved += length;
                result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.PAVED_ROAD);
                continue;
            }
            if (ruralTrail + length > ruralBudget) {
                throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED, -1,
                        "hamlet route fits neither paved nor rural centerline budget");
            }
            ruralTrail += length;
            result.put(edge.edge().key(), RegionalSettlementPlan.RegionalRouteType.RURAL_TRAIL);
        }
        // Returns an immutable copy keyed by pair key.
        return Map.copyOf(result);
    }

    private static boolean fitsRouteBudgetsWithOptionalLoop(
            List<RoutedEdge> edges, RoutedEdge loop,
            List<RegionalSettlementPlan.Location> points, int pavedBudget, int ruralBudget) {
        ArrayList<RoutedEdge> candidate = new ArrayList<>(edges.size() + 1);
        candidate.addAll(edges);
        candidate.add(loop);
        // This is a trial assignment. Only a budget overrun means "does not fit"; any other
        // planning failure propagates.
        try {
            assignRouteTypes(candidate, points, pavedBudget, ruralBudget);
            return true;
        } catch (PlanningException exception) {
            if (exception.code() == FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED) {
                return false;
            }
            throw exception;
        }
    }

    private static boolean touchesHamlet(
            CandidateEdge edge, List<RegionalSettlementPlan.Location> points) {
        // An edge counts as a hamlet edge if either endpoint is a hamlet.
        return points.get(edge.left()).role() == RegionalSettlementPlan.LocationRole.HAMLET
                || points.get(edge.right()).role() == RegionalSettlementPlan.LocationRole.HAMLET;
    }

    private static int routedLoopOrder(RoutedEdge left, RoutedEdge right) {
        // Larger detours sort first, then shorter centerlines, then pair key. The key makes the
        // order total and repeatable.
        int detour = Integer.compare(right.detourPermille(), left.detourPermille());
        if (detour != 0) {
            return detour;
        }
        int length = Integer.compare(left.route().centerlineLengthBlocks(),
                right.route().centerlineLengthBlocks());
        if (length != 0) {
            return length;
        }
        return Long.compare(left.edge().key(), right.edge().key());
    }

    private static int shortestRoutedPathLength(int nodes, List<RoutedEdge> mainEdges,
                                               int left, int right) {
        // The node count must exceed every endpoint index on the edges. Weights here are routed
        // centerline lengths, not straight-line lengths.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(nodes);
        for (int index = 0; index < nodes; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (RoutedEdge edge : mainEdges) {
            CandidateEdge topology = edge.edge();
            int length = edge.route().centerlineLengthBlocks();
            adjacency.get(topology.left()).add(new PathStep(topology.right(), length));
            adjacency.get(topology.right()).add(new PathStep(topology.left(), length));
        }
        int[] distances = new int[nodes];
        // Integer.MAX_VALUE marks a node not yet reached. It is also what is returned when right
        // is unreachable.
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[left] = 0;
        PriorityQueue<PathStep> frontier = new PriorityQueue<>(Comparator
                .comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        frontier.add(new PathStep(left, 0));
        while (!frontier.isEmpty()) {
            PathStep current = frontier.remove();
            // Stale queue entries left by later improvements are skipped rather than removed.
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            // The first time the target is popped, its distance is final.
            if (current.node() == right) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int candidate = Math.addExact(current.distance(), next.distance());
                if (candidate < distances[next.node()]) {
                    distances[next.node()] = candidate;
                    frontier.add(new PathStep(next.node(), candidate));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static int shortestPathLength(int nodes, List<CandidateEdge> mainEdges,
                                          List<LoopEdge> loops, int left, int right) {
        // Weights here are straight-line candidate lengths, with loop edges added to the main
        // edges.
        ArrayList<List<PathStep>> adjacency = new ArrayList<>(nodes);
        for (int index = 0; index < nodes; index++) {
            adjacency.add(new ArrayList<>());
        }
        for (CandidateEdge edge : mainEdges) {
            addPathEdge(adjacency, edge);
        }
        for (LoopEdge loop : loops) {
            addPathEdge(adjacency, loop.edge());
        }
        int[] distances = new int[nodes];
        Arrays.fill(distances, Integer.MAX_VALUE);
        distances[left] = 0;
        PriorityQueue<PathStep> frontier = new PriorityQueue<>(Comparator
                .comparingInt(PathStep::distance).thenComparingInt(PathStep::node));
        frontier.add(new PathStep(left, 0));
        while (!frontier.isEmpty()) {
            PathStep current = frontier.remove();
            if (current.distance() != distances[current.node()]) {
                continue;
            }
            if (current.node() == right) {
                return current.distance();
            }
            for (PathStep next : adjacency.get(current.node())) {
                int candidate = current.distance() + next.distance();
                if (candidate < distances[next.node()]) {
                    distances[next.node()] = candidate;
                    frontier.add(new PathStep(next.node(), candidate));
                }
            }
        }
        return Integer.MAX_VALUE;
    }

    private static void addPathEdge(List<List<PathStep>> adjacency, CandidateEdge edge) {
        adjacency.get(edge.left()).add(new PathStep(edge.right(), edge.length()));
        adjacency.get(edge.right()).add(new PathStep(edge.left(), edge.length()));
    }

    private static int length(RegionalSettlementPlan.Point left, RegionalSettlementPlan.Point right) {
        // The length is the distance rounded up and never below 1, so coincident points still give
        // a positive edge weight. A distance of 10.2 gives 11, and 0 gives 1.
        return Math.max(1, (int) Math.ceil(left.distance(right)));
    }

    private static int ceilDiv(int value, int step) {
        // Assumes a positive step and a value small enough that value + step - 1 does not
        // overflow. For example, ceilDiv(33, 16) is 3.
        return (value + step - 1) / step;
    }

    private static long pairKey(int left, int right) {
        // Packs the low index into the high 32 bits and the high index, unsigned, into the low 32
        // bits. The shifted half has zero low bits, so the XOR acts as an OR. For example,
        // pairKey(2, 5) is 0x0000_0002_0000_0005. Callers order the pair first, so (5, 2) maps to
        // the same key.
        return ((long) left << 32) ^ (right & 0xffff_ffffL);
    }

    private static long tie(ZoneGrid grid, RegionalSettlementPlan.Point point, int salt) {
        return tie(grid, point.x(), point.z(), salt);
    }

    static long tie(ZoneGrid grid, int x, int z, int salt) {
        // Deterministic tie-break value from the world seed, zone progression, salt and point. The
        // multiplications bind before the xors, and int operands are widened to long, so products
        // wrap in 64 bits rather than 32.
        return mix64(grid.worldSeed()
                ^ grid.zone().progressionIndex() * -7046029254386353131L
                ^ salt * -3335678366873096957L
                ^ pointSalt(x, z));
    }

    private static long pointSalt(RegionalSettlementPlan.Point point) {
        return pointSalt(point.x(), point.z());
    }

    private static long pointSalt(int x, int z) {
        // x and z are widened to long before each multiply, so the products wrap in 64 bits and
        // are the same for the same point.
        return x * -7723592293110705685L ^ z * 3935559000370003845L;
    }

    private static long mix64(long value) {
        // Each xor-shift and each multiplication by an odd constant is invertible on 64 bits. So
        // mix64 maps distinct inputs to distinct outputs while spreading nearby inputs apart.
        long mixed = (value ^ value >>> 30) * -4658895280553007687L;
        mixed = (mixed ^ mixed >>> 27) * -7723592293110705685L;
        return mixed ^ mixed >>> 31;
    }

    public static final class PlanningException extends IllegalStateException {
        private final FailureCode code;
        private final int maximumUnservedDistanceBlocks;
        private final RegionalSettlementPlan.Point farthestUnservedPoint;
        private final long usableAreaBlocks;
        private final String detail;
        private final ExactNonTraderFailureEvidence exactNonTraderFailureEvidence;
        private final boolean completeOrdinaryAuthorityExhausted;
        private final boolean completeRequiredNonTraderAuthorityExhausted;

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                String detail) {
            // An area of -1 and a null point mean no coverage evidence was recorded.
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail, null);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, null, -1L, detail,
                    exactNonTraderFailureEvidence);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, null);
        }

        private PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, exactNonTraderFailureEvidence, false);
        }

        PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
                boolean completeOrdinaryAuthorityExhausted) {
            this(code, maximumUnservedDistanceBlocks, farthestUnservedPoint, usableAreaBlocks,
                    detail, exactNonTraderFailureEvidence, completeOrdinaryAuthorityExhausted,
                    false);
        }

        PlanningException(
                FailureCode code,
                int maximumUnservedDistanceBlocks,
                RegionalSettlementPlan.Point farthestUnservedPoint,
                long usableAreaBlocks,
                String detail,
                ExactNonTraderFailureEvidence exactNonTraderFailureEvidence,
                boolean completeOrdinaryAuthorityExhausted,
                boolean completeRequiredNonTraderAuthorityExhausted) {
            // code must be non-null; the message has the form "CODE: detail".
            super(Objects.requireNonNull(code, "failure code").name() + ": " + detail);
            this.code = code;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.farthestUnservedPoint = farthestUnservedPoint;
            this.usableAreaBlocks = usableAreaBlocks;
            this.detail = detail;
            this.exactNonTraderFailureEvidence = exactNonTraderFailureEvidence;
            this.completeOrdinaryAuthorityExhausted = completeOrdinaryAuthorityExhausted;
            this.completeRequiredNonTraderAuthorityExhausted =
                    completeRequiredNonTraderAuthorityExhausted;
        }

        public FailureCode code() {
            return code;
        }

        public int maximumUnservedDistanceBlocks() {
            return maximumUnservedDistanceBlocks;
        }

        /**
         * Empty when the failure recorded no point.
         */
        public Optional<RegionalSettlementPlan.Point> farthestUnservedPoint() {
            return Optional.ofNullable(farthestUnservedPoint);
        }

        public long usableAreaBlocks() {
            return usableAreaBlocks;
        }

        ExactNonTraderFailureEvidence exactNonTraderFailureEvidence() {
            return exactNonTraderFailureEvidence;
        }

        boolean completeOrdinaryAuthorityExhausted() {
            return completeOrdinaryAuthorityExhausted;
        }

        boolean completeRequiredNonTraderAuthorityExhausted() {
            return completeRequiredNonTraderAuthorityExhausted;
        }

        /**
         * Returns this when the flag already matches. Otherwise it builds a new exception, which
         * records a fresh stack trace at this point and carries no cause.
         */
        private PlanningException withCompleteOrdinaryAuthorityExhausted(boolean exhausted) {
            if (completeOrdinaryAuthorityExhausted == exhausted) {
                return this;
            }
            return new PlanningException(code, maximumUnservedDistanceBlocks,
                    farthestUnservedPoint, usableAreaBlocks, detail, exactNonTraderFailureEvidence,
                    exhausted, completeRequiredNonTraderAuthorityExhausted);
        }
    }

    public record LocationSelection(
            List<RegionalSettlementPlan.Location> locations,
            long usableAreaBlocks,
            int maximumUnservedDistanceBlocks,
            int candidateCells,
            int usableConnectedCells,
            int exactLocalEnvelopeSealAttempts,
            int targetedLocalReplans,
            int exactEnvelopeDistanceChecks,
            int localPlanProposals,
            int acceptedLocalEnvelopeSeals,
            int rejectedExactLocationCandidates,
            int rejectedGatewayCandidates,
            int rejectedNativeEnvelopeCandidates) {

        public LocationSelection(
                List<RegionalSettlementPlan.Location> locations,
                long usableAreaBlocks,
                int maximumUnservedDistanceBlocks,
                int candidateCells,
                int usableConnectedCells) {
            // Zero counters pass every counter check, so this form is valid whenever the five
            // leading values are.
            this(locations, usableAreaBlocks, maximumUnservedDistanceBlocks, candidateCells,
                    usableConnectedCells, 0, 0, 0, 0, 0, 0, 0, 0);
        }

        public LocationSelection(
                List<RegionalSettlementPlan.Location> locations,
                long usableAreaBlocks,
                int maximumUnservedDistanceBlocks,
                int candidateCells,
                int usableConnectedCells,
                int exactLocalEnvelopeSealAttempts,
                int targetedLocalReplans,
                int exactEnvelopeDistanceChecks,
                int localPlanProposals,
                int acceptedLocalEnvelopeSeals,
                int rejectedExactLocationCandidates,
                int rejectedGatewayCandidates,
                int rejectedNativeEnvelopeCandidates) {
            List<RegionalSettlementPlan.Location> copied =
                    locations == null ? List.of() : List.copyOf(locations);
            // Accepts 1..15 locations and an unserved distance in 0..1500. Connected cells may not
            // exceed candidate cells, and targeted replans are at most 8 and never more than the
            // seal attempts. A null list becomes empty and is rejected.
            if (copied.isEmpty()
                    || copied.size() > 15
                    || usableAreaBlocks < 1L
                    || maximumUnservedDistanceBlocks < 0
                    || maximumUnservedDistanceBlocks > 1500
                    || candidateCells < 1
                    || usableConnectedCells < 1
                    || usableConnectedCells > candidateCells
                    || exactLocalEnvelopeSealAttempts < 0
                    || targetedLocalReplans < 0
                    || targetedLocalReplans > 8
                    || exactEnvelopeDistanceChecks < 0
                    || exactLocalEnvelopeSealAttempts < targetedLocalReplans
                    || localPlanProposals < 0
                    || acceptedLocalEnvelopeSeals < 0
                    || rejectedExactLocationCandidates < 0
                    || rejectedGatewayCandidates < 0
                    || rejectedNativeEnvelopeCandidates < 0) {
                throw new IllegalArgumentException("invalid regional location selection");
            }
            this.locations = copied;
            this.usableAreaBlocks = usableAreaBlocks;
            this.maximumUnservedDistanceBlocks = maximumUnservedDistanceBlocks;
            this.candidateCells = candidateCells;
            this.usableConnectedCells = usableConnectedCells;
            this.exactLocalEnvelopeSealAttempts = exactLocalEnvelopeSealAttempts;
            this.targetedLocalReplans = targetedLocalReplans;
            this.exactEnvelopeDistanceChecks = exactEnvelopeDistanceChecks;
            this.localPlanProposals = localPlanProposals;
            this.acceptedLocalEnvelopeSeals = acceptedLocalEnvelopeSeals;
            this.rejectedExactLocationCandidates = rejectedExactLocationCandidates;
            this.rejectedGatewayCandidates = rejectedGatewayCandidates;
            this.rejectedNativeEnvelopeCandidates = rejectedNativeEnvelopeCandidates;
        }
    }

    public record ZoneGrid(
            long worldSeed,
            MacroZone zone,
            int gridStepBlocks,
            List<UsableCell> cells,
            RegionalSettlementPlan.Point preferredCapital) {

        public ZoneGrid(
                long worldSeed,
                MacroZone zone,
                int gridStepBlocks,
                List<UsableCell> cells,
                RegionalSettlementPlan.Point preferredCapital) {
            zone = Objects.requireNonNull(zone, "macro zone");
            preferredCapital = Objects.requireNonNull(preferredCapital, "preferred capital");
            if (gridStepBlocks < 16 || gridStepBlocks > 512) {
                throw new IllegalArgumentException("analytical grid step must be in [16,512]");
            }
            List<UsableCell> copied = cells == null
                    ? List.of()
                    : cells.stream().sorted(CELL_ORDER).toList();
            if (copied.isEmpty()) {
                throw new IllegalArgumentException("analytical grid is empty");
            }
            HashSet<RegionalSettlementPlan.Point> points = new HashSet<>();
            for (UsableCell cell : copied) {
                // Duplicates are detected by point alone, even when the other cell fields differ.
                if (!points.add(cell.point())) {
                    throw new IllegalArgumentException("duplicate analytical grid cell");
                }
            }
            this.worldSeed = worldSeed;
            this.zone = zone;
            this.gridStepBlocks = gridStepBlocks;
            this.cells = copied;
            this.preferredCapital = preferredCapital;
        }
    }

    private record RoutingStampedPlacementAttempt(
            PlacementAttempt attempt,
            long routingAuthorityRevision) {

        private RoutingStampedPlacementAttempt {
            Objects.requireNonNull(attempt, "routing-stamped placement attempt");
            // Zero is a valid revision; only negatives are rejected.
            if (routingAuthorityRevision < 0L) {
                throw new IllegalArgumentException("negative placement routing-authority revision");
            }
        }
    }

    private record PlacementKey(
            int ordinal,
            RegionalSettlementPlan.Point point,
            String templateHash) {}

    /** Records conflicting point pairs per pair of catalog ordinals, within a modeled byte budget. */
    static final class RoutePairNogoodIndex {
        /**
         * Modeled bytes are a budget estimate, not measured memory. They are a fixed base, a
         * per-scope overhead and a per-slot cost, all charged against maximumModeledBytes.
         */
        private static final long MODELED_BASE_BYTES = 2_048L;
        private static final long MODELED_SCOPE_BYTES = 256L;
        private static final long MODELED_SLOT_BYTES = 24L;
        private static final int INITIAL_SCOPE_CAPACITY = 4;

        private final long maximumModeledBytes;
        private final String[] templateHashes;
        private final LongPairSet[] conflictsByScope;
        private long retainedModeledBytes = MODELED_BASE_BYTES;
        private int activeScopes;
        /**
         * size counts distinct pairs across all scopes. activeScopes counts scopes created so far,
         * which are never dropped.
         */
        private int size;

        RoutePairNogoodIndex(List<String> currentTemplateHashes) {
            this(currentTemplateHashes, 8L * 1_024L * 1_024L);
        }

        RoutePairNogoodIndex(List<String> currentTemplateHashes, long maximumModeledBytes) {
            Objects.requireNonNull(currentTemplateHashes,
                    "regional route template hashes");
            // 7..15 catalog templates give 21..105 ordinal-pair scopes, the same 7..15 bounds that
            // C3BandPlacement enforces.
            if (currentTemplateHashes.size() < 7 || currentTemplateHashes.size() > 15) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood index needs 7..15 catalog templates");
            }
            // The smallest accepted budget is 2048 + 256 + 24 * 4 = 2400 modeled bytes: the base
            // plus one freshly created scope. The one-argument constructor uses 8 MiB.
            if (maximumModeledBytes < MODELED_BASE_BYTES + MODELED_SCOPE_BYTES
                    + MODELED_SLOT_BYTES * INITIAL_SCOPE_CAPACITY) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood byte budget cannot hold one scope");
            }
            // The hashes are copied into an array here, so the frozen catalog does not follow
            // later changes to the caller's list.
            this.templateHashes = currentTemplateHashes.toArray(String[]::new);
            for (int index = 0; index < this.templateHashes.length; index++) {
                String hash = this.templateHashes[index];
                if (hash == null || hash.isBlank()) {
                    throw new IllegalArgumentException(
                            "regional route pair-nogood index needs frozen template hashes");
                }
            }
            this.maximumModeledBytes = maximumModeledBytes;
            this.conflictsByScope =
                    new LongPairSet[triangularScopeCount(this.templateHashes.length)];
        }

        boolean add(int ordinal, RegionalSettlementPlan.Point point, String templateHash,
                int otherOrdinal, RegionalSettlementPlan.Point otherPoint,
                String otherTemplateHash) {
            requireFrozenTemplate(ordinal, templateHash);
            requireFrozenTemplate(otherOrdinal, otherTemplateHash);
            return add(ordinal, point, otherOrdinal, otherPoint);
        }

        boolean add(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int lowerOrdinal = Math.min(firstOrdinal, secondOrdinal);
            int upperOrdinal = Math.max(firstOrdinal, secondOrdinal);
            int scopeIndex = scopeIndex(lowerOrdinal, upperOrdinal);
            LongPairSet existing = conflictsByScope[scopeIndex];
            // The point of the lower ordinal always comes first in the stored pair.
            long first = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            // A repeated pair returns false before any allocation. Duplicates therefore neither
            // grow a table nor consume budget, and size counts distinct pairs only.
            if (existing != null && existing.contains(first, second)) {
                return false;
            }
            if (existing == null) {
                long allocation = MODELED_SCOPE_BYTES
                        + MODELED_SLOT_BYTES * INITIAL_SCOPE_CAPACITY;
                // The budget is checked before anything changes, so a
                // REGIONAL_ROUTE_BUDGET_EXCEEDED failure leaves the index exactly as it was. A new
                // scope costs 256 + 24 * 4 = 352 modeled bytes.
                requireAllocation(allocation, retainedModeledBytes + allocation,
                        activeScopes + 1);
                existing = new LongPairSet(INITIAL_SCOPE_CAPACITY);
                conflictsByScope[scopeIndex] = existing;
                retainedModeledBytes += allocation;
                activeScopes++;
            } else if (existing.needsGrowth()) {
                int oldCapacity = existing.capacity();
                int newCapacity = Math.multiplyExact(oldCapacity, 2);
                // The budget check charges the full new array, because old and new arrays coexist
                // during the rehash. Only the difference is kept afterwards: growing 4 to 8 must
                // fit retained + 192 bytes, and then retained rises by 96.
                long allocation = MODELED_SLOT_BYTES * newCapacity;
                requireAllocation(allocation, retainedModeledBytes + allocation, activeScopes);
                existing.grow(newCapacity);
                retainedModeledBytes = Math.addExact(retainedModeledBytes,
                        MODELED_SLOT_BYTES * (long) (newCapacity - oldCapacity));
            }
            existing.add(first, second);
            size++;
            return true;
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                String firstTemplateHash, int secondOrdinal,
                RegionalSettlementPlan.Point secondPoint, String secondTemplateHash) {
            requireFrozenTemplate(firstOrdinal, firstTemplateHash);
            requireFrozenTemplate(secondOrdinal, secondTemplateHash);
            return allows(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
        }

        boolean allows(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            requirePair(firstOrdinal, firstPoint, secondOrdinal, secondPoint);
            int lower = Math.min(firstOrdinal, secondOrdinal);
            int upper = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet scope = conflictsByScope[scopeIndex(lower, upper)];
            if (scope == null) {
                return true;
            }
            // Uses the same lower-ordinal-first ordering as add, so the argument order of the two
            // locations does not matter.
            long first = pointKey(firstOrdinal < secondOrdinal ? firstPoint : secondPoint);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondPoint : firstPoint);
            return !scope.contains(first, second);
        }

        /** Coordinate-only check; template hashes are not verified here, and each probe is charged. */
        boolean allowsPure(int firstOrdinal, int firstX, int firstZ,
                int secondOrdinal, int secondX, int secondZ,
                FineCspWorkCharger workBudget) {
            Objects.requireNonNull(workBudget, "regional route pair work authority");
            // This is checked before the range checks, so an equal pair fails with the
            // distinct-ordinals message even when the ordinal is out of range.
            if (firstOrdinal == secondOrdinal) {
                throw new IllegalArgumentException(
                        "regional route nogood needs two distinct location ordinals");
            }
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
            int lower = Math.min(firstOrdinal, secondOrdinal);
            int upper = Math.max(firstOrdinal, secondOrdinal);
            LongPairSet scope = conflictsByScope[scopeIndex(lower, upper)];
            // A scope with no recorded conflicts is answered without charging the work budget. An
            // active scope costs one unit plus one per probed slot.
            if (scope == null) {
                return true;
            }
            workBudget.reserve(1L, "pair_nogood_active_scope_probe");
            long first = pointKey(firstOrdinal < secondOrdinal ? firstX : secondX,
                    firstOrdinal < secondOrdinal ? firstZ : secondZ);
            long second = pointKey(firstOrdinal < secondOrdinal ? secondX : firstX,
                    firstOrdinal < secondOrdinal ? secondZ : firstZ);
            return !scope.contains(first, second, workBudget);
        }

        int size() {
            return size;
        }

        int activeScopes() {
            return activeScopes;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        static int pairSlotForTest(RegionalSettlementPlan.Point first,
                RegionalSettlementPlan.Point second, int capacity) {
            if (capacity < 2 || Integer.bitCount(capacity) != 1) {
                throw new IllegalArgumentException(
                        "test route pair table capacity must be a power of two");
            }
            // Uses the same slot function as the tables, so probe start positions can be checked;
            // the capacity guard mirrors their power-of-two sizes.
            return LongPairSet.slot(
                    pointKey(Objects.requireNonNull(first, "test first point")),
                    pointKey(Objects.requireNonNull(second, "test second point")),
                    capacity);
        }

        private void requirePair(int firstOrdinal, RegionalSettlementPlan.Point firstPoint,
                int secondOrdinal, RegionalSettlementPlan.Point secondPoint) {
            if (firstOrdinal == secondOrdinal) {
                throw new IllegalArgumentException(
                        "regional route nogood needs two distinct location ordinals");
            }
            Objects.requireNonNull(firstPoint, "first route-nogood point");
            Objects.requireNonNull(secondPoint, "second route-nogood point");
            requireOrdinal(firstOrdinal);
            requireOrdinal(secondOrdinal);
        }

        private void requireOrdinal(int ordinal) {
            if (ordinal < 0 || ordinal >= templateHashes.length) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood ordinal is outside its catalog");
            }
        }

        private void requireFrozenTemplate(int ordinal, String templateHash) {
            requireOrdinal(ordinal);
            // This also rejects a null hash, since equals on the stored non-blank hash returns
            // false for null.
            if (!templateHashes[ordinal].equals(templateHash)) {
                throw new IllegalArgumentException(
                        "regional route pair-nogood scope changed its catalog template");
            }
        }

        private void requireAllocation(long allocationBytes, long requestedRetainedBytes,
                int requestedActiveScopes) {
            if (requestedRetainedBytes <= maximumModeledBytes) {
                return;
            }
            // A distance of -1 marks that no unserved distance applies. entries reports size + 1,
            // the count the rejected add would have reached.
            throw new PlanningException(FailureCode.REGIONAL_ROUTE_BUDGET_EXCEEDED,
                    -1, "C3_ROUTE_PAIR_NOGOOD_PERFORMANCE_BLOCKER:entries=" + (size + 1L)
                    + ";active_scopes=" + activeScopes
                    + ";requested_active_scopes=" + requestedActiveScopes
                    + ";retained_bytes=" + retainedModeledBytes
                    + ";allocation_bytes=" + allocationBytes
                    + ";requested_peak_bytes=" + requestedRetainedBytes
                    + ";budget_bytes=" + maximumModeledBytes);
        }

        private int scopeIndex(int lowerOrdinal, int upperOrdinal) {
            int count = templateHashes.length;
            // Triangular index of the unordered ordinal pair, counted row by row for lower = 0, 1,
            // .... The product lower * (2n - lower - 1) is always even, so the division is exact
            // and must stay after the multiplication. With n = 7: (0,1) -> 0, (0,6) -> 5, (1,2) ->
            // 6 and (5,6) -> 20, the last of the 21 slots from triangularScopeCount.
            return lowerOrdinal * (2 * count - lowerOrdinal - 1) / 2
                    + upperOrdinal - lowerOrdinal - 1;
        }

        private static int triangularScopeCount(int count) {
            return count * (count - 1) / 2;
        }

        private static long pointKey(RegionalSettlementPlan.Point point) {
            return pointKey(point.x(), point.z());
        }

        private static long pointKey(int x, int z) {
            // Packs x into the high 32 bits and z into the low 32 bits. The mask stops a negative
            // z from sign-extending over x. For x = 1, z = -1 this gives 0x00000001FFFFFFFF;
            // without the mask the result would be -1 for every x.
            return ((long) x << 32) | (z & 0xFFFFFFFFL);
        }

        private static final class LongPairSet {
            private long[] firstKeys;
            private long[] secondKeys;
            private byte[] states;
            private int size;

            private LongPairSet(int capacity) {
                firstKeys = new long[capacity];
                secondKeys = new long[capacity];
                states = new byte[capacity];
            }

            private boolean contains(long first, long second) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    if (states[slot] == 0) {
                        return false;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return true;
                    }
                    // Linear probing; the mask wraps past the end only because capacity is a power
                    // of two.
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private boolean contains(long first, long second,
                    FineCspWorkCharger workBudget) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    // States are 0 empty, 1 occupied.
                    workBudget.reserve(1L, "pair_nogood_hash_probe");
                    if (states[slot] == 0) {
                        return false;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return true;
                    }
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private void add(long first, long second) {
                int slot = slot(first, second, firstKeys.length);
                while (true) {
                    if (states[slot] == 0) {
                        states[slot] = 1;
                        firstKeys[slot] = first;
                        secondKeys[slot] = second;
                        size++;
                        return;
                    }
                    if (firstKeys[slot] == first && secondKeys[slot] == second) {
                        return;
                    }
                    slot = (slot + 1) & (firstKeys.length - 1);
                }
            }

            private boolean needsGrowth() {
                // Growth happens at half full, before the next insert, so the load stays at or
                // below one half and every probe loop always reaches an empty slot. With capacity
                // 4, the third distinct pair triggers growth to 8. Entries are never removed, so
                // an empty slot reliably ends a search.
                return size >= firstKeys.length / 2;
            }

            private int capacity() {
                return firstKeys.length;
            }

            private void grow(int newCapacity) {
                long[] oldFirst = firstKeys;
                long[] oldSecond = secondKeys;
                byte[] oldStates = states;
                firstKeys = new long[newCapacity];
                secondKeys = new long[newCapacity];
                states = new byte[newCapacity];
                // size restarts at zero because add counts each reinserted entry again. Every
                // entry must be reinserted, since its slot depends on the table length.
                size = 0;
                for (int i = 0; i < oldStates.length; i++) {
                    if (oldStates[i] != 0) {
                        add(oldFirst[i], oldSecond[i]);
                    }
                }
            }

            private static int slot(long first, long second, int length) {
                // Rotating the second key keeps (a, b) and (b, a) apart and stops equal keys from
                // cancelling to zero before mixing. Only the low bits survive the mask, so
                // capacity must be a power of two, which doubling from 4 ensures.
                long hash = mix64(first ^ Long.rotateLeft(second, 29));
                return (int) hash & (length - 1);
            }
        }
    }

    /**
     * Laminar partition of outward-port points by retained reachability cuts. Two points with
     * different labels are separated by at least one recorded cut.
     */
    static final class ReachabilityCutIndex {
        private static final long MODELED_BASE_BYTES = 2048L;
        private static final long MODELED_ENTRY_BYTES = 256L;
        private static final long MODELED_POINT_SLOT_BYTES = 24L;
        private static final long MODELED_LABEL_SLOT_BYTES = 4L;
        private static final int INITIAL_POINT_CAPACITY = 4;
        private final long maximumModeledBytes;
        private PointPartitionMap partitions = new PointPartitionMap(INITIAL_POINT_CAPACITY);
        private long retainedModeledBytes = MODELED_BASE_BYTES
                + INITIAL_POINT_CAPACITY * (MODELED_POINT_SLOT_BYTES + MODELED_LABEL_SLOT_BYTES);
        private int retainedCuts;
        private int nextLabel = 1;
        private long checks;
        private long rejections;
        private long oversizeBypasses;

        ReachabilityCutIndex(long maximumModeledBytes) {
            // The budget must at least cover the empty index, 2048 + 4*(24+4) = 2160 bytes.
            if (maximumModeledBytes < MODELED_BASE_BYTES
                    + INITIAL_POINT_CAPACITY * (MODELED_POINT_SLOT_BYTES + MODELED_LABEL_SLOT_BYTES)) {
                throw new IllegalArgumentException("regional reachability-cut byte budget cannot hold its base index");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        ReachabilityCutIndex() {
            // Default budget of 8 MiB of modeled bytes.
            this(8388608L);
        }

        boolean add(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int firstLabel = partitions.get(witness.pointKeyAt(0));
            int labeledPoints = 0;
            // Every point of a new cut must lie inside one existing part of the partition.
            for (int pointIndex = 0; pointIndex < witness.pointCount(); pointIndex++) {
                int pointLabel = partitions.get(witness.pointKeyAt(pointIndex));
                if (pointLabel != firstLabel) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_NONLAMINAR_AUTHORITY:old_label=" + firstLabel
                            + ";mixed_label=" + pointLabel
                            + ";point_index=" + pointIndex + ";retained_cuts=" + retainedCuts);
                }
                if (pointLabel != 0) {
                    labeledPoints++;
                }
            }
            // Label 0 marks a point that is in no cut and is never given a size. A nonzero label's
            // tracked size must be at least the number of its points this witness names.
            int trackedSize = firstLabel == 0 ? 0 : partitions.labelSize(firstLabel);
            if (firstLabel != 0) {
                if (trackedSize < labeledPoints) {
                    throw new PlanningException(FailureCode.REGIONAL_GRAPH_DISCONNECTED, -1,
                            "C3_ROUTE_REACHABILITY_CUT_LABEL_COUNT_AUTHORITY:label=" + firstLabel
                            + ";tracked=" + trackedSize
                            + ";witness=" + labeledPoints + ";retained_cuts=" + retainedCuts);
                }
                // The cut covers its whole part and so separates nothing new.
                if (trackedSize == labeledPoints) {
                    return false;
                }
            }
            // Once nextLabel reaches Integer.MAX_VALUE, incrementing it would overflow, so from
            // then on every cut is bypassed.
            if (this.nextLabel > 0 && this.nextLabel != Integer.MAX_VALUE) {
                // A labeled witness only relabels keys it already holds, so only an all-unlabeled
                // witness adds keys to the table.
                int addedPoints = firstLabel == 0 ? witness.pointCount() : 0;
                int requiredSize;
                try {
                    requiredSize = Math.addExact(partitions.size(), addedPoints);
                } catch (ArithmeticException e) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                int capacity;
                // Keep the table at most half full, so probing always meets an empty slot. For
                // example, capacity 4 holds 2 points, so a third point doubles it to 8. Doubling
                // stops once capacity passes 2^29, because doubling 2^30 would overflow int.
                for (capacity = partitions.capacity(); requiredSize > capacity / 2; capacity *= 2) {
                    if (capacity > 536870912) {
                        oversizeBypasses = incrementSaturated(oversizeBypasses);
                        return false;
                    }
                }
                int labelCapacity;
                // The label-size table is indexed by label and must reach nextLabel. The cap again
                // stops the doubling before it overflows.
                for (labelCapacity = partitions.labelCapacity(); this.nextLabel >= labelCapacity;
                        labelCapacity *= 2) {
                    if (labelCapacity > 536870912) {
                        oversizeBypasses = incrementSaturated(oversizeBypasses);
                        return false;
                    }
                }
                // Modeled bytes are base + capacity*24 + labelCapacity*4 + 256 per retained cut.
                // The empty index is 2048 + 4*24 + 4*4 = 2160. After a first 3-point cut it is
                // 2048 + 8*24 + 4*4 + 256 = 2512.
                long retainedBytes = Math.addExact(MODELED_BASE_BYTES,
                        Math.addExact(Math.addExact(capacity * MODELED_POINT_SLOT_BYTES,
                                labelCapacity * MODELED_LABEL_SLOT_BYTES),
                                (retainedCuts + 1L) * MODELED_ENTRY_BYTES));
                long peakBytes = retainedBytes;
                boolean growsPoints = capacity != partitions.capacity();
                boolean growsLabels = labelCapacity != partitions.labelCapacity();
                // While growing, the old and the new tables are alive at the same time.
                if (growsPoints) {
                    peakBytes = Math.addExact(retainedModeledBytes,
                            Math.addExact(Math.addExact(capacity * MODELED_POINT_SLOT_BYTES,
                                    labelCapacity * MODELED_LABEL_SLOT_BYTES), MODELED_ENTRY_BYTES));
                } else if (growsLabels) {
                    peakBytes = Math.addExact(retainedModeledBytes,
                            Math.addExact(labelCapacity * MODELED_LABEL_SLOT_BYTES, MODELED_ENTRY_BYTES));
                }
                // A cut over budget is just not recorded. Later separation checks then see fewer
                // splits and never a wrong one.
                if (peakBytes > maximumModeledBytes) {
                    oversizeBypasses = incrementSaturated(oversizeBypasses);
                    return false;
                }
                // Every bypass return comes before this point, so a rejected cut leaves the
                // partition untouched.
                PointPartitionMap target;
                // A grown table is filled on the side and swapped in only after all puts, so the
                // old table stays in use until then.
                if (growsPoints) {
                    target = partitions.grown(capacity, labelCapacity);
                } else {
                    if (growsLabels) {
                        partitions.growLabels(labelCapacity);
                    }
                    target = partitions;
                }
                int label = this.nextLabel;
                for (int pointIndex = 0; pointIndex < witness.pointCount(); pointIndex++) {
                    target.put(witness.pointKeyAt(pointIndex), label);
                }
                target.setLabelSize(label, witness.pointCount());
                // The new part is carved out of the old one. Here labeledPoints equals the witness
                // point count and is below trackedSize, so the old part keeps at least one point.
                if (firstLabel != 0) {
                    target.setLabelSize(firstLabel, trackedSize - witness.pointCount());
                }
                partitions = target;
                this.nextLabel++;
                retainedCuts++;
                retainedModeledBytes = retainedBytes;
                return true;
            }
            oversizeBypasses = incrementSaturated(oversizeBypasses);
            return false;
        }

        boolean separates(RegionalSettlementPlan.Point first, RegionalSettlementPlan.Point second) {
            Objects.requireNonNull(first, "first regional outward port");
            Objects.requireNonNull(second, "second regional outward port");
            return separates(first.x(), first.z(), second.x(), second.z());
        }

        boolean separates(int firstX, int firstZ, int secondX, int secondZ) {
            return separates(RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(firstX, firstZ),
                    RegionalGridRoutePlanner.ReachabilityCutWitness.canonicalPointKey(secondX, secondZ));
        }

        boolean separates(long firstKey, long secondKey) {
            // Only this overload counts checks and rejections. The separatesPure variants leave
            // the counters alone.
            checks = incrementSaturated(checks);
            if (separatesPure(firstKey, secondKey)) {
                rejections = incrementSaturated(rejections);
                return true;
            }
            return false;
        }

        boolean separatesPure(long firstKey, long secondKey) {
            return partitions.get(firstKey) != partitions.get(secondKey);
        }

        boolean separatesPure(long firstKey, long secondKey, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "regional reachability-cut work authority");
            // With no retained cut every key has label 0. Returning early keeps the charger from
            // paying for probes that cannot separate anything.
            if (retainedCuts == 0) {
                return false;
            }
            return labelPure(firstKey, charger) != labelPure(secondKey, charger);
        }

        int labelPure(long key, FineCspWorkCharger charger) {
            Objects.requireNonNull(charger, "regional reachability-cut work authority");
            if (retainedCuts == 0) {
                return 0;
            }
            return partitions.get(key, charger);
        }

        static long modeledWeight(RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            Objects.requireNonNull(witness, "regional reachability-cut witness");
            int capacity;
            // This takes the same half-full capacity that add would choose for a fresh table. For
            // 5 points the capacity is 16, giving 256 + 16*24 + 16 = 656.
            for (capacity = INITIAL_POINT_CAPACITY; witness.pointCount() > capacity / 2; capacity *= 2) {}
            return Math.addExact(MODELED_ENTRY_BYTES, Math.addExact(capacity * MODELED_POINT_SLOT_BYTES, 16L));
        }

        int size() {
            return retainedCuts;
        }

        /**
         * The generation changes exactly when a cut is retained, so labels read under one
         * generation are stale after the next retained cut.
         */
        int generation() {
            return retainedCuts;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        long checks() {
            return checks;
        }

        long rejections() {
            return rejections;
        }

        long oversizeBypasses() {
            return oversizeBypasses;
        }

        /**
         * Counters stop at Long.MAX_VALUE instead of wrapping to negative.
         */
        private static long incrementSaturated(long value) {
            return value == Long.MAX_VALUE ? value : value + 1L;
        }

        // Open-addressing map from point key to partition label, with per-label point counts.
        private static final class PointPartitionMap {
            private final long[] keys;
            private final int[] labels;
            private final byte[] states;
            private int[] labelSizes = new int[4];
            private int size;

            private PointPartitionMap(int capacity) {
                if (capacity >= 4 && Integer.bitCount(capacity) == 1) {
                    keys = new long[capacity];
                    labels = new int[capacity];
                    states = new byte[capacity];
                    return;
                }
                throw new IllegalArgumentException("regional point-cut table capacity must be a power of two");
            }

            private int get(long key) {
                // No entry is ever removed, so a state of 0 ends every probe chain. The caller's
                // half-full rule guarantees such a slot exists.
                for (int slot = slot(key, keys.length); states[slot] != 0; slot = (slot + 1) & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                }
                return 0;
            }

            private int get(long key, FineCspWorkCharger charger) {
                int slot = slot(key, keys.length);
                while (true) {
                    // One unit is charged per probed slot, including the final empty slot or the
                    // matching one.
                    charger.reserve(1L, "reachability_cut_hash_probe");
                    if (states[slot] == 0) {
                        return 0;
                    }
                    if (keys[slot] == key) {
                        return labels[slot];
                    }
                    slot = (slot + 1) & (keys.length - 1);
                }
            }

            private void put(long key, int label) {
                int slot;
                for (slot = slot(key, keys.length); states[slot] != 0; slot = (slot + 1) & (keys.length - 1)) {
                    if (keys[slot] == key) {
                        labels[slot] = label;
                        return;
                    }
                }
                states[slot] = 1;
                keys[slot] = key;
                labels[slot] = label;
                size++;
            }

            private int labelSize(int label) {
                return label < labelSizes.length ? labelSizes[label] : 0;
            }

            private void setLabelSize(int label, int labelSize) {
                if (label >= 0 && label < labelSizes.length && labelSize >= 0) {
                    labelSizes[label] = labelSize;
                    return;
                }
                throw new IllegalArgumentException("invalid regional point-partition label size");
            }

            private void growLabels(int labelCapacity) {
                if (labelCapacity >= labelSizes.length && Integer.bitCount(labelCapacity) == 1) {
                    if (labelCapacity != labelSizes.length) {
                        labelSizes = Arrays.copyOf(labelSizes, labelCapacity);
                    }
                    return;
                }
                throw new IllegalArgumentException("regional label table capacity must be a growing power of two");
            }

            private PointPartitionMap grown(int capacity, int labelCapacity) {
                PointPartitionMap map = new PointPartitionMap(capacity);
                map.growLabels(labelCapacity);
                // Label sizes keep their indexes when the table grows, since labels are never
                // renumbered.
                System.arraycopy(labelSizes, 0, map.labelSizes, 0, labelSizes.length);
                for (int slot = 0; slot < states.length; slot++) {
                    if (states[slot] != 0) {
                        // The home slot depends on capacity, so every key is reinserted rather
                        // than copied slot for slot.
                        map.put(keys[slot], labels[slot]);
                    }
                }
                return map;
            }

            private int size() {
                return size;
            }

            private int capacity() {
                return keys.length;
            }

            private int labelCapacity() {
                return labelSizes.length;
            }

            private static int slot(long key, int capacity) {
                return (int) mix64(key) & (capacity - 1);
            }
        }
    }

    @FunctionalInterface
    interface FineReachabilityLabelSource {
        int label(int ordinal, int candidate, FineCspWorkCharger charger);
    }

    /**
     * Per-generation table of reachability labels for every ordinal/candidate pair. When the table
     * would exceed its byte budget it is never allocated and lookups report a miss.
     */
    static final class FineReachabilityLabelMemo {
        private static final long MODELED_BASE_BYTES = 256L;
        private static final int MISS = -1;
        private final int ordinalCount;
        private final int candidateCount;
        private final int entryCount;
        private final long retainedModeledBytes;
        private int[] entries;
        private int preparedGeneration;

        FineReachabilityLabelMemo(int ordinalCount, int candidateCount, long maximumModeledBytes) {
            if (ordinalCount >= 1 && candidateCount >= 1 && maximumModeledBytes >= 1L) {
                this.ordinalCount = ordinalCount;
                this.candidateCount = candidateCount;
                int requestedEntries;
                long requestedBytes;
                try {
                    requestedEntries = Math.multiplyExact(ordinalCount, candidateCount);
                    requestedBytes = Math.addExact(MODELED_BASE_BYTES,
                            FinePrimaryDistanceCache.primitiveArrayBytes(requestedEntries, 4));
                } catch (ArithmeticException e) {
                    requestedEntries = 0;
                    requestedBytes = Long.MAX_VALUE;
                }
                // An overflowing product or a table over budget turns the memo off: entryCount
                // becomes 0, only the base bytes are counted, and materialize reports false.
                if (requestedBytes > maximumModeledBytes) {
                    entryCount = 0;
                    retainedModeledBytes = MODELED_BASE_BYTES;
                } else {
                    entryCount = requestedEntries;
                    retainedModeledBytes = requestedBytes;
                }
                return;
            }
            throw new IllegalArgumentException("invalid C3 fine reachability-label memo authority");
        }

        boolean materialize(int preparedGeneration, FineCspWorkCharger charger, FineReachabilityLabelSource source) {
            requireGeneration(preparedGeneration);
            Objects.requireNonNull(charger, "C3 fine reachability-label work authority");
            Objects.requireNonNull(source, "C3 fine reachability-label source");
            if (entryCount == 0) {
                return false;
            }
            // Generation 0 is never valid, so preparedGeneration 0 means nothing is prepared.
            if (this.preparedGeneration == preparedGeneration) {
                return true;
            }
            int[] entries = this.entries;
            // The array is allocated once and reused for later generations. The allocation is
            // charged entryCount units before it happens.
            if (entries == null) {
                charger.reserve(entryCount, "reachability_label_materialization_allocation");
                entries = new int[entryCount];
            }
            // Invalidate first so a failed refill never leaves a half-written table marked as prepared.
            this.preparedGeneration = 0;
            for (int ordinal = 0; ordinal < ordinalCount; ordinal++) {
                for (int candidate = 0; candidate < candidateCount; candidate++) {
                    charger.reserve(1L, "reachability_label_materialization_entry");
                    entries[index(ordinal, candidate)] = source.label(ordinal, candidate, charger);
                }
            }
            // The array is kept only after a full fill. If the first fill fails, the next call
            // allocates again and charges the allocation again.
            this.entries = entries;
            this.preparedGeneration = preparedGeneration;
            return true;
        }

        int find(int generation, int ordinal, int candidate) {
            requireGeneration(generation);
            requireLookup(ordinal, candidate);
            // Out-of-range lookups still throw on a miss. A table prepared for another generation
            // yields MISS.
            return entries != null && preparedGeneration == generation ? entries[index(ordinal, candidate)] : MISS;
        }

        boolean retainsComponentOrUnknown(int generation, int ordinal, int candidate, int component) {
            // A negative component means no constraint. Any negative label, MISS included, counts
            // as unknown and keeps the candidate.
            if (component < 0) {
                return true;
            }
            int label = find(generation, ordinal, candidate);
            return label < 0 || label == component;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        boolean cacheable() {
            return entryCount != 0;
        }

        boolean allocated() {
            return entries != null;
        }

        int preparedGeneration() {
            return preparedGeneration;
        }

        private int index(int ordinal, int candidate) {
            // Row-major layout. With 5 candidates, (ordinal 2, candidate 4) maps to entry 14.
            return Math.addExact(Math.multiplyExact(ordinal, candidateCount), candidate);
        }

        private void requireGeneration(int generation) {
            if (generation < 1) {
                throw new IllegalArgumentException("C3 fine reachability-label generation must be positive");
            }
        }

        private void requireLookup(int ordinal, int candidate) {
            if (ordinal >= 0 && ordinal < ordinalCount && candidate >= 0 && candidate < candidateCount) {
                return;
            }
            throw new IllegalArgumentException("C3 fine reachability-label lookup escaped its authority");
        }
    }

    enum ExactPlacementFailureReason {
        NONE("none"),
        ENVELOPE_SEPARATION("envelope_separation"),
        PREVIOUS_ACCEPTANCE_REJECTION("previous_acceptance_rejection"),
        EXACT_LOCATION_UNSUITABLE("exact_location_unsuitable"),
        DRY_CORE_SURFACE_FLUID("dry_core_surface_fluid"),
        OCEAN_BIOME_IN_ENVELOPE_OR_HALO("ocean_biome_in_envelope_or_halo"),
        REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO("rejected_large_water_in_envelope_or_halo"),
        OUTSIDE_REQUIRED_MACRO_ZONE("outside_required_macro_zone"),
        FOREIGN_STRUCTURE_PROTECTION("foreign_structure_protection"),
        LAYOUT_ENVELOPE_HASH_MISMATCH("layout_envelope_hash_mismatch"),
        UNSUPPORTED_LOCAL_BRIDGE_CHANNEL("unsupported_local_bridge_channel"),
        GATEWAY_OUTWARD_PORT_NOT_ROUTABLE("gateway_outward_port_not_routable"),
        FLEET_TRADER_ENVELOPE_GAP("fleet_trader_envelope_gap"),
        WORLD_COORDINATE_OVERFLOW("world_coordinate_overflow"),
        DENSITY_CAP("density_cap"),
        UNKNOWN("unknown");

        private final String serializedName;

        ExactPlacementFailureReason(String serializedName) {
            this.serializedName = serializedName;
        }

        String serializedName() {
            return serializedName;
        }

        static ExactPlacementFailureReason fromSealFailure(GeneratorNativeRegionalGridFactory.LocalEnvelopeSealFailure failure) {
            // This switch expression has no default, so a new seal-failure constant stops
            // compilation until it is mapped here.
            return switch (Objects.requireNonNull(failure, "local-envelope seal failure")) {
                case NONE -> NONE;
                case OUTSIDE_REQUIRED_MACRO_ZONE -> OUTSIDE_REQUIRED_MACRO_ZONE;
                case FOREIGN_STRUCTURE_PROTECTION -> FOREIGN_STRUCTURE_PROTECTION;
                case LAYOUT_ENVELOPE_HASH_MISMATCH -> LAYOUT_ENVELOPE_HASH_MISMATCH;
                case DRY_CORE_SURFACE_FLUID -> DRY_CORE_SURFACE_FLUID;
                case OCEAN_BIOME_IN_ENVELOPE_OR_HALO -> OCEAN_BIOME_IN_ENVELOPE_OR_HALO;
                case REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO -> REJECTED_LARGE_WATER_IN_ENVELOPE_OR_HALO;
                case UNSUPPORTED_LOCAL_BRIDGE_CHANNEL -> UNSUPPORTED_LOCAL_BRIDGE_CHANNEL;
            };
        }
    }

    record PlacementAttempt(C3Placement placement, String failure, ExactPlacementFailureStage failureStage,
            ExactPlacementFailureReason failureReason) {
        PlacementAttempt {
            Objects.requireNonNull(failure, "placement failure");
            Objects.requireNonNull(failureStage, "placement failure stage");
            Objects.requireNonNull(failureReason, "placement failure reason");
            // An accepted attempt has no failure at all; a rejected one has a full failure.
            boolean accepted = placement != null;
            // The failure text "none" is reserved for accepted attempts, so a rejection whose text
            // is "none" throws here.
            if (accepted != failure.equals("none") || accepted != (failureStage == ExactPlacementFailureStage.NONE)
                    || accepted != (failureReason == ExactPlacementFailureReason.NONE)) {
                throw new IllegalArgumentException("inconsistent exact placement attempt");
            }
        }

        static PlacementAttempt accepted(C3Placement placement) {
            return new PlacementAttempt(Objects.requireNonNull(placement, "accepted C3 placement"), "none",
                    ExactPlacementFailureStage.NONE, ExactPlacementFailureReason.NONE);
        }

        static PlacementAttempt rejected(String failure) {
            return rejected(ExactPlacementFailureStage.UNKNOWN, ExactPlacementFailureReason.UNKNOWN, failure);
        }

        static PlacementAttempt rejected(ExactPlacementFailureStage stage, ExactPlacementFailureReason reason,
                String failure) {
            // NONE is checked before the null checks. A null stage or reason passes this test and
            // then fails requireNonNull.
            if (stage != ExactPlacementFailureStage.NONE && reason != ExactPlacementFailureReason.NONE) {
                return new PlacementAttempt(null, Objects.requireNonNull(failure, "failure"),
                        Objects.requireNonNull(stage, "failure stage"),
                        Objects.requireNonNull(reason, "failure reason"));
            }
            throw new IllegalArgumentException("rejected placement needs a failure stage and reason");
        }

        PlacementAttempt withFailureContext(String failure) {
            if (placement != null) {
                throw new IllegalStateException("accepted placement cannot acquire rejection context");
            }
            // The stage and reason are kept; only the failure text is replaced.
            return rejected(failureStage, failureReason, failure);
        }
    }

    record ExactFailureWitness(long combination, int rank, int ordinal, RegionalSettlementPlan.Point anchor,
            String templateHash, ExactPlacementFailureStage stage, ExactPlacementFailureReason reason) {
        ExactFailureWitness {
            if (combination < 0L || rank < -1 || ordinal < -1) {
                throw new IllegalArgumentException("invalid exact failure witness index");
            }
            // A null or blank hash prints as "unknown".
            templateHash = templateHash != null && !templateHash.isBlank() ? templateHash : "unknown";
            Objects.requireNonNull(stage, "exact failure witness stage");
            Objects.requireNonNull(reason, "exact failure witness reason");
            if (stage == ExactPlacementFailureStage.NONE || reason == ExactPlacementFailureReason.NONE) {
                throw new IllegalArgumentException("exact failure witness cannot be successful");
            }
        }

        ExactFailureWitness withCombination(long combination) {
            return new ExactFailureWitness(combination, rank, ordinal, anchor, templateHash, stage, reason);
        }

        String detail() {
            // A combination of 0 prints as "none", as do a rank or ordinal of -1. The anchor adds
            // its own comma between x and z.
            return "combination=" + (combination == 0L ? "none" : combination)
                    + ",rank=" + (rank < 0 ? "none" : rank)
                    + ",ordinal=" + (ordinal < 0 ? "none" : ordinal)
                    + ",anchor=" + (anchor == null ? "none" : anchor.x() + "," + anchor.z())
                    + ",template_hash=" + templateHash
                    + ",stage=" + stage.serializedName() + ",reason=" + reason.serializedName();
        }
    }

    /**
     * Frozen per-ordinal summary of a nontrader scan that ran out of candidates. Every candidate
     * in the domain must be either spatially filtered or exactly attempted, so the evidence is
     * only valid after the whole domain is scanned.
     */
    static final class ExactNonTraderFailureEvidence {
        private static final ExactPlacementFailureStage[] STAGES = ExactPlacementFailureStage.values();
        private static final ExactPlacementFailureReason[] REASONS = ExactPlacementFailureReason.values();
        private final int ordinal;
        private final int domainCandidates;
        private final int spatiallyFilteredCandidates;
        private final int exactAttempts;
        private final long[] stageCounts;
        private final long[] reasonCounts;
        private final ExactFailureWitness firstCanonicalFailure;

        private ExactNonTraderFailureEvidence(
                int ordinal,
                int domainCandidates,
                int spatiallyFilteredCandidates,
                int exactAttempts,
                long[] stageTotals,
                long[] reasonTotals,
                ExactFailureWitness firstCanonicalFailure
        ) {
            this.ordinal = ordinal;
            this.domainCandidates = domainCandidates;
            this.spatiallyFilteredCandidates = spatiallyFilteredCandidates;
            this.exactAttempts = exactAttempts;
            // These are copies, so an accumulator that keeps recording after freeze() cannot
            // change evidence that has already been frozen.
            this.stageCounts = stageTotals.clone();
            this.reasonCounts = reasonTotals.clone();
            this.firstCanonicalFailure = Objects.requireNonNull(firstCanonicalFailure, "first canonical exact-nontrader failure");
            // addExact makes an overflowing sum throw rather than wrap into a false match. A NONE
            // count means a success was recorded as a failure, so it is rejected. For example,
            // domain 5 with 2 filtered and 3 attempted passes, but 2 and 2 throws.
            if (ordinal < 0
                    || domainCandidates < 1
                    || spatiallyFilteredCandidates < 0
                    || exactAttempts < 0
                    || Math.addExact(spatiallyFilteredCandidates, exactAttempts) != domainCandidates
                    || stageCounts.length != STAGES.length
                    || reasonCounts.length != REASONS.length
                    || stageCounts[ExactPlacementFailureStage.NONE.ordinal()] != 0L
                    || reasonCounts[ExactPlacementFailureReason.NONE.ordinal()] != 0L) {
                throw new IllegalArgumentException("invalid exact-nontrader failure evidence");
            }
        }

        int ordinal() {
            return ordinal;
        }

        int domainCandidates() {
            return domainCandidates;
        }

        int spatiallyFilteredCandidates() {
            return spatiallyFilteredCandidates;
        }

        int exactAttempts() {
            return exactAttempts;
        }

        long stageCount(ExactPlacementFailureStage stage) {
            return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
        }

        long reasonCount(ExactPlacementFailureReason reason) {
            return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
        }

        ExactFailureWitness firstCanonicalFailure() {
            return firstCanonicalFailure;
        }

        String detail() {
            return "ordinal=" + ordinal
                    + ",domain=" + domainCandidates
                    + ",spatial_filtered=" + spatiallyFilteredCandidates
                    + ",exact_attempts=" + exactAttempts
                    + ",stage_counts=" + stageHistogram(stageCounts)
                    + ",reason_counts=" + reasonHistogram(reasonCounts)
                    + ",first={" + firstCanonicalFailure.detail() + "}";
        }

        /**
         * Output follows enum declaration order and skips zero buckets, for example
         * "spatial_filter:2|gateway:1". Reordering the enum changes the text, and all-zero counts
         * print "none".
         */
        private static String stageHistogram(long[] counts) {
            StringBuilder builder = new StringBuilder();
            for (ExactPlacementFailureStage stage : STAGES) {
                long count = counts[stage.ordinal()];
                if (count == 0L) {
                    continue;
                }
                if (!builder.isEmpty()) {
                    builder.append('|');
                }
                builder.append(stage.serializedName()).append(':').append(count);
            }
            return builder.isEmpty() ? "none" : builder.toString();
        }

        private static String reasonHistogram(long[] counts) {
            StringBuilder builder = new StringBuilder();
            for (ExactPlacementFailureReason reason : REASONS) {
                long count = counts[reason.ordinal()];
                if (count == 0L) {
                    continue;
                }
                if (!builder.isEmpty()) {
                    builder.append('|');
                }
                builder.append(reason.serializedName()).append(':').append(count);
            }
            return builder.isEmpty() ? "none" : builder.toString();
        }
    }

    /**
     * Mutable collector for one nontrader ordinal. Call freeze() only after every candidate rank
     * has been recorded exactly once, or the evidence constructor rejects the totals.
     */
    static final class ExactNonTraderFailureAccumulator {
        private final int ordinal;
        private final int domainCandidates;
        private final String templateHash;
        private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
        private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];
        private int spatiallyFilteredCandidates;
        private int exactAttempts;
        private ExactFailureWitness firstSpatialFailure;
        private ExactFailureWitness firstExactFailure;

        ExactNonTraderFailureAccumulator(int ordinal, int domainCandidates, String templateHash) {
            if (ordinal < 0 || domainCandidates < 1) {
                throw new IllegalArgumentException("exact-nontrader diagnostics need a non-empty candidate domain");
            }
            this.ordinal = ordinal;
            this.domainCandidates = domainCandidates;
            // A null or blank hash becomes "unknown", the same placeholder used for witnesses that
            // have no evidence.
            this.templateHash = templateHash == null || templateHash.isBlank() ? "unknown" : templateHash;
        }

        /**
         * A spatial conflict always counts as SPATIAL_FILTER with ENVELOPE_SEPARATION. Only the
         * first such candidate is kept as a witness.
         */
        void recordSpatialConflict(int rank, RegionalSettlementPlan.Point anchor) {
            validateRank(rank);
            spatiallyFilteredCandidates = Math.incrementExact(spatiallyFilteredCandidates);
            increment(stageCounts, ExactPlacementFailureStage.SPATIAL_FILTER.ordinal());
            increment(reasonCounts, ExactPlacementFailureReason.ENVELOPE_SEPARATION.ordinal());
            if (firstSpatialFailure == null) {
                // The combination ordinal stays 0L here. withCombination replaces it when the
                // evidence is merged into a trader-combination accumulator.
                firstSpatialFailure = new ExactFailureWitness(
                        0L,
                        rank,
                        ordinal,
                        Objects.requireNonNull(anchor, "spatial candidate"),
                        templateHash,
                        ExactPlacementFailureStage.SPATIAL_FILTER,
                        ExactPlacementFailureReason.ENVELOPE_SEPARATION
                );
            }
        }

        void recordExactFailure(
                int rank,
                RegionalSettlementPlan.Point anchor,
                PlacementAttempt attempt
        ) {
            validateRank(rank);
            Objects.requireNonNull(anchor, "exact candidate");
            Objects.requireNonNull(attempt, "exact placement attempt");
            if (attempt.placement() != null) {
                throw new IllegalArgumentException("successful placement is not failure evidence");
            }
            exactAttempts = Math.incrementExact(exactAttempts);
            // An attempt that reports the NONE stage or reason is counted here but makes freeze()
            // throw.
            increment(stageCounts, attempt.failureStage().ordinal());
            increment(reasonCounts, attempt.failureReason().ordinal());
            if (firstExactFailure == null) {
                firstExactFailure = new ExactFailureWitness(
                        0L,
                        rank,
                        ordinal,
                        anchor,
                        templateHash,
                        attempt.failureStage(),
                        attempt.failureReason()
                );
            }
        }

        ExactNonTraderFailureEvidence freeze() {
            // An exact-evaluation failure is preferred over a spatial-filter rejection as the witness.
            ExactFailureWitness first = firstExactFailure != null ? firstExactFailure : firstSpatialFailure;
            return new ExactNonTraderFailureEvidence(
                    ordinal,
                    domainCandidates,
                    spatiallyFilteredCandidates,
                    exactAttempts,
                    stageCounts,
                    reasonCounts,
                    Objects.requireNonNull(first, "exhausted nontrader scan has no evidence")
            );
        }

        /**
         * Ranks are zero-based positions inside the candidate domain, so valid values are 0 to
         * domainCandidates - 1.
         */
        private void validateRank(int rank) {
            if (rank < 0 || rank >= domainCandidates) {
                throw new IllegalArgumentException("exact-nontrader failure rank escaped its candidate domain");
            }
        }
    }

    /**
     * Counts rejected trader combinations. Each record call consumes exactly one combination
     * ordinal, so accountsFor() holds only when every combination was reported once.
     */
    static final class ExactTraderCombinationFailureAccumulator {
        private final long[] stageCounts = new long[ExactPlacementFailureStage.values().length];
        private final long[] reasonCounts = new long[ExactPlacementFailureReason.values().length];
        private long combinationsRejected;
        private long traderPlacementFailures;
        private long nonTraderPrefixFailures;
        private long otherFailures;
        private ExactFailureWitness firstCanonicalFailure;

        void recordTraderPlacementFailure(
                int traderRank,
                RegionalSettlementPlan.Point trader,
                String templateHash,
                PlacementAttempt attempt
        ) {
            Objects.requireNonNull(trader, "trader failure anchor");
            Objects.requireNonNull(attempt, "trader placement failure");
            if (attempt.placement() != null) {
                throw new IllegalArgumentException("accepted trader is not failure evidence");
            }
            // Combination ordinals start at 1, unlike the 0L used by nontrader witnesses before
            // they are merged.
            long ordinal = nextRejectedCombination();
            traderPlacementFailures = Math.incrementExact(traderPlacementFailures);
            increment(stageCounts, attempt.failureStage().ordinal());
            increment(reasonCounts, attempt.failureReason().ordinal());
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = new ExactFailureWitness(
                        ordinal,
                        -1,
                        traderRank,
                        trader,
                        templateHash,
                        attempt.failureStage(),
                        attempt.failureReason()
                );
            }
        }

        void recordNonTraderPrefixFailure(PlanningException failure) {
            Objects.requireNonNull(failure, "nontrader prefix failure");
            recordNonTraderPrefixFailure(failure.exactNonTraderFailureEvidence(), failure.code());
        }

        void recordNonTraderPrefixFailure(ExactNonTraderFailureEvidence evidence, FailureCode code) {
            Objects.requireNonNull(code, "nontrader prefix failure code");
            long ordinal = nextRejectedCombination();
            nonTraderPrefixFailures = Math.incrementExact(nonTraderPrefixFailures);
            // Without per-candidate evidence, only DENSITY_CAP_INSUFFICIENT has a known stage and
            // reason. Every other code falls into the UNKNOWN buckets and is also counted as an
            // "other" failure.
            if (evidence == null) {
                ExactPlacementFailureStage stage = code == FailureCode.DENSITY_CAP_INSUFFICIENT
                        ? ExactPlacementFailureStage.COVERAGE
                        : ExactPlacementFailureStage.UNKNOWN;
                ExactPlacementFailureReason reason = code == FailureCode.DENSITY_CAP_INSUFFICIENT
                        ? ExactPlacementFailureReason.DENSITY_CAP
                        : ExactPlacementFailureReason.UNKNOWN;
                increment(stageCounts, stage.ordinal());
                increment(reasonCounts, reason.ordinal());
                otherFailures = Math.incrementExact(otherFailures);
                if (firstCanonicalFailure == null) {
                    firstCanonicalFailure = new ExactFailureWitness(
                            ordinal,
                            -1,
                            -1,
                            null,
                            "unknown",
                            stage,
                            reason
                    );
                }
                return;
            }
            // The whole per-candidate histogram is added for one combination, so stage and reason
            // totals can exceed combinationsRejected. For example, evidence over a domain of 5
            // adds 5 to the stage totals.
            mergeStageCounts(stageCounts, evidence);
            mergeReasonCounts(reasonCounts, evidence);
            if (firstCanonicalFailure == null) {
                firstCanonicalFailure = evidence.firstCanonicalFailure().withCombination(ordinal);
            }
        }

        long combinationsRejected() {
            return combinationsRejected;
        }

        long traderPlacementFailures() {
            return traderPlacementFailures;
        }

        long nonTraderPrefixFailures() {
            return nonTraderPrefixFailures;
        }

        long stageCount(ExactPlacementFailureStage stage) {
            return stageCounts[Objects.requireNonNull(stage, "failure stage").ordinal()];
        }

        long reasonCount(ExactPlacementFailureReason reason) {
            return reasonCounts[Objects.requireNonNull(reason, "failure reason").ordinal()];
        }

        ExactFailureWitness firstCanonicalFailure() {
            return firstCanonicalFailure;
        }

        /**
         * A negative total never matches, because the rejected count starts at 0 and only grows.
         */
        boolean accountsFor(long totalCombinations) {
            return totalCombinations >= 0L && combinationsRejected == totalCombinations;
        }

        String detail() {
            return "combinations_rejected=" + combinationsRejected
                    + ",trader_placement_failures=" + traderPlacementFailures
                    + ",nontrader_prefix_failures=" + nonTraderPrefixFailures
                    + ",other_failures=" + otherFailures
                    + ",stage_counts=" + ExactNonTraderFailureEvidence.stageHistogram(stageCounts)
                    + ",reason_counts=" + ExactNonTraderFailureEvidence.reasonHistogram(reasonCounts)
                    + ",first={" + (firstCanonicalFailure == null ? "none" : firstCanonicalFailure.detail()) + "}";
        }

        private long nextRejectedCombination() {
            combinationsRejected = Math.incrementExact(combinationsRejected);
            return combinationsRejected;
        }
    }

    private static void increment(long[] counts, int ordinal) {
        counts[ordinal] = Math.incrementExact(counts[ordinal]);
    }

    /**
     * The length check guards the ordinal indexing below. A differently sized array would misalign
     * the buckets.
     */
    private static void mergeStageCounts(long[] counts, ExactNonTraderFailureEvidence evidence) {
        if (counts.length != ExactPlacementFailureStage.values().length) {
            throw new IllegalArgumentException("failure-stage histogram shape changed");
        }
        for (ExactPlacementFailureStage stage : ExactPlacementFailureStage.values()) {
            counts[stage.ordinal()] = Math.addExact(counts[stage.ordinal()], evidence.stageCount(stage));
        }
    }

    private static void mergeReasonCounts(long[] counts, ExactNonTraderFailureEvidence evidence) {
        if (counts.length != ExactPlacementFailureReason.values().length) {
            throw new IllegalArgumentException("failure-reason histogram shape changed");
        }
        for (ExactPlacementFailureReason reason : ExactPlacementFailureReason.values()) {
            counts[reason.ordinal()] = Math.addExact(counts[reason.ordinal()], evidence.reasonCount(reason));
        }
    }

    /**
     * Open-addressing memo of placement attempts. Key 0 marks an empty slot and is never stored.
     * Entries are never removed one at a time; only clear() empties the table.
     */
    static final class FinePlacementCache {
        private final long[] keys;
        private final PlacementAttempt[] attempts;
        private final long[] routingAuthorityRevisions;
        private final int maximumEntries;
        private int size;

        FinePlacementCache(int capacity) {
            this(capacity, capacity / 2);
        }

        FinePlacementCache(int capacity, int maximumEntries) {
            // The capacity must be a power of two so that masking with capacity - 1 wraps probes.
            // A load of at most one half leaves empty slots, which ends every probe loop. For
            // example, capacity 16 allows at most 8 entries.
            if (capacity < 2
                    || Integer.bitCount(capacity) != 1
                    || maximumEntries < 1
                    || maximumEntries > capacity / 2) {
                throw new IllegalArgumentException("fine placement cache needs a power-of-two table at <=0.5 load");
            }
            this.keys = new long[capacity];
            this.attempts = new PlacementAttempt[capacity];
            this.routingAuthorityRevisions = new long[capacity];
            this.maximumEntries = maximumEntries;
        }

        PlacementAttempt get(long key) {
            requireKey(key);
            // Probing stops at the first empty slot. This is correct only because entries are
            // never deleted individually.
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return attempts[slot];
                }
            }
            return null;
        }

        void put(long key, PlacementAttempt attempt) {
            // Entries stored through this overload carry revision 0.
            put(key, attempt, 0L);
        }

        void put(long key, PlacementAttempt attempt, long routingAuthorityRevision) {
            requireKey(key);
            requireRevision(routingAuthorityRevision);
            // Linear probing: a zero key marks an empty slot.
            int slot = slot(key);
            while (keys[slot] != 0L && keys[slot] != key) {
                slot = (slot + 1) & (keys.length - 1);
            }
            if (keys[slot] == 0L) {
                // The limit applies only to new keys. Overwriting an existing key is still allowed
                // when the table is full.
                if (size >= maximumEntries) {
                    throw new IllegalStateException("C3 fine placement memo exceeded its exact-evaluation authority");
                }
                keys[slot] = key;
                size++;
            }
            attempts[slot] = Objects.requireNonNull(attempt, "fine placement attempt");
            routingAuthorityRevisions[slot] = routingAuthorityRevision;
        }

        long routingAuthorityRevision(long key) {
            requireKey(key);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    return routingAuthorityRevisions[slot];
                }
            }
            throw new IllegalArgumentException("fine placement cache revision key is absent");
        }

        void restamp(long key, long routingAuthorityRevision) {
            // Unlike the other lookups, a zero key is not rejected up front. It never matches a
            // stored key, so it ends in the absent-key exception.
            requireRevision(routingAuthorityRevision);
            for (int slot = slot(key); keys[slot] != 0L; slot = (slot + 1) & (keys.length - 1)) {
                if (keys[slot] == key) {
                    routingAuthorityRevisions[slot] = routingAuthorityRevision;
                    return;
                }
            }
            throw new IllegalArgumentException("fine placement cache restamp key is absent");
        }

        void clear() {
            Arrays.fill(keys, 0L);
            Arrays.fill(attempts, null);
            Arrays.fill(routingAuthorityRevisions, 0L);
            size = 0;
        }

        int slot(long key) {
            // Only the low bits of the mixed key select the start slot.
            return (int) mix64(key) & (keys.length - 1);
        }

        int capacity() {
            return keys.length;
        }

        int size() {
            return size;
        }

        private static void requireKey(long key) {
            if (key == 0L) {
                throw new IllegalArgumentException("fine placement cache key must be non-zero");
            }
        }

        private static void requireRevision(long revision) {
            if (revision < 0L) {
                throw new IllegalArgumentException("fine placement cache routing-authority revision is negative");
            }
        }
    }

    /**
     * REUSE keeps the cached attempt as it is. RESTAMP keeps it under the current revision. REJECT
     * discards it.
     */
    enum RoutingAuthorityCacheDecision {
        REUSE,
        RESTAMP,
        REJECT
    }

    /** Reuses an entry unless it depends on edges and its revision is stale; then the recheck decides. */
    static RoutingAuthorityCacheDecision routingAuthorityCacheDecision(
            boolean containsEdges,
            long storedRevision,
            long currentRevision,
            BooleanSupplier epochValueRecheck
    ) {
        // A revision can only move forward. A current revision lower than the stored one means the
        // caller mixed up its arguments.
        if (storedRevision < 0L || currentRevision < storedRevision) {
            throw new IllegalArgumentException("routing-authority cache revisions must be monotone");
        }
        // The recheck must be non-null even when the entry will be reused without calling it.
        Objects.requireNonNull(epochValueRecheck, "routing-authority value recheck");
        // Entries that do not depend on edges are valid at any revision. The recheck runs only for
        // stale entries that do depend on edges.
        if (!containsEdges || storedRevision == currentRevision) {
            return RoutingAuthorityCacheDecision.REUSE;
        }
        return epochValueRecheck.getAsBoolean()
                ? RoutingAuthorityCacheDecision.RESTAMP
                : RoutingAuthorityCacheDecision.REJECT;
    }

    /**
     * Four-way set-associative cache of minimum-gap results for pairs of
     * envelope templates, keyed by template ordinals, the minimum gap and the
     * translation of the second anchor relative to the first.
     */
    static final class TranslationRelativeSeparationCache {
        private static final long MODELED_BASE_BYTES = 512L;
        private static final int WAYS = 4;
        private static final byte SEPARATED_FALSE = 1;
        private static final byte SEPARATED_TRUE = 2;

        private final int capacity;
        private final int setMask;
        private final long modeledBytes;
        private final long maximumModeledBytes;
        private Table table;
        private long hits;
        private long misses;
        private long evictions;
        private long pureHits;
        private long pureMisses;
        private int occupiedEntries;
        private int logicalExactDistanceChecks;
        private int computedExactDistanceChecks;

        TranslationRelativeSeparationCache(int capacity) {
            this(capacity, Long.MAX_VALUE);
        }

        TranslationRelativeSeparationCache(int capacity, long maximumModeledBytes) {
            // Capacity must be WAYS times a power of two, so setMask can stand in for a modulo.
            // For example, 16 gives 4 sets and a mask of 3. Values like 12 or 24 are rejected.
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(
                        "translation-relative separation capacity must be four times a power of two");
            }
            // The budget is checked before the table size is modeled. A budget below the fixed
            // base could never hold any table.
            if (maximumModeledBytes < MODELED_BASE_BYTES) {
                throw new IllegalArgumentException(
                        "translation-relative separation byte budget is too small");
            }
            this.capacity = capacity;
            this.setMask = sets - 1;
            this.modeledBytes = modeledBytes(capacity);
            this.maximumModeledBytes = maximumModeledBytes;
            if (modeledBytes > maximumModeledBytes) {
                throw new IllegalArgumentException(
                        "translation-relative separation table exceeds its modeled byte budget");
            }
        }

        /**
         * Cached minimum-gap test for two placed envelopes. It accepts any non-negative gap and
         * rejects a template pair whose envelopes change.
         */
        boolean separatedAtLeast(
                int firstOrdinal,
                LocalPlaceEnvelope first,
                RegionalSettlementPlan.Point firstOrigin,
                int secondOrdinal,
                LocalPlaceEnvelope second,
                RegionalSettlementPlan.Point secondOrigin,
                int minimumBlocks) {
            Objects.requireNonNull(first, "first local-place envelope");
            Objects.requireNonNull(firstOrigin, "first local-place anchor");
            Objects.requireNonNull(second, "second local-place envelope");
            Objects.requireNonNull(secondOrigin, "second local-place anchor");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            int ordinalKey = templatePairKey(firstOrdinal, secondOrdinal);
            validatePlacedBounds(first.bounds(), firstOrigin);
            validatePlacedBounds(second.bounds(), secondOrigin);
            boolean boundsSeparated = boundsHaveMinimumGap(
                    first.bounds(), firstOrigin, second.bounds(), secondOrigin, minimumBlocks);
            if (!boundsSeparated) {
                // Counted before the cache lookup, so hits are included.
                // computedExactDistanceChecks counts only the exact checks actually run on a miss.
                logicalExactDistanceChecks++;
            }
            // The difference of two ints can exceed the int range, so it is taken in long and
            // stored as long.
            long translationX = (long) secondOrigin.x() - firstOrigin.x();
            long translationZ = (long) secondOrigin.z() - firstOrigin.z();
            Table current = table();
            current.registerEnvelopePair(ordinalKey, first, second);
            // The hash only picks the set. A hit still needs all four key fields to match, so two
            // keys that collide share a set but never share an answer.
            int set = (int) relativeKeyHash(ordinalKey, minimumBlocks, translationX, translationZ) & setMask;
            int base = set * WAYS;
            int free = -1;
            // Remembers the first empty lane but keeps scanning, because a matching entry may sit
            // in a later lane.
            for (int lane = 0; lane < WAYS; lane++) {
                int slot = base + lane;
                byte state = current.states[slot];
                // State 0 marks an empty slot. Stored results are always 1 or 2.
                if (state == 0) {
                    if (free < 0) {
                        free = slot;
                    }
                    continue;
                }
                if (current.pairKeys[slot] != ordinalKey
                        || current.minimumBlocks[slot] != minimumBlocks
                        || current.deltaX[slot] != translationX
                        || current.deltaZ[slot] != translationZ) {
                    continue;
                }
                hits++;
                return state == SEPARATED_TRUE;
            }
            misses++;
            LocalPlaceEnvelope.PlacedEnvelope placedFirst = first.at(firstOrigin.x(), firstOrigin.z());
            LocalPlaceEnvelope.PlacedEnvelope placedSecond = second.at(secondOrigin.x(), secondOrigin.z());
            boolean separated;
            // A bounds pass is trusted without the exact check, and it is still cached.
            if (boundsSeparated) {
                separated = true;
            } else {
                computedExactDistanceChecks++;
                separated = placedFirst.hasMinimumGap(placedSecond, minimumBlocks);
            }
            int target;
            if (free >= 0) {
                target = free;
                occupiedEntries++;
            } else {
                // Round-robin eviction per set. Masking keeps the lane in 0..3 whatever byte is
                // stored.
                int victim = current.nextVictim[set] & (WAYS - 1);
                current.nextVictim[set] = (byte) ((victim + 1) & (WAYS - 1));
                target = base + victim;
                evictions++;
            }
            // The key fields are written before the state. A slot counts as occupied only once its
            // state is nonzero.
            current.pairKeys[target] = ordinalKey;
            current.minimumBlocks[target] = minimumBlocks;
            current.deltaX[target] = translationX;
            current.deltaZ[target] = translationZ;
            current.states[target] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        /**
         * Variant taking raw coordinates that charges work through the given charger. It keeps its
         * own hit and miss counters and shares the table with separatedAtLeast.
         */
        boolean separatedAtLeastPure(
                int firstOrdinal,
                LocalPlaceEnvelope first,
                int firstX,
                int firstZ,
                int secondOrdinal,
                LocalPlaceEnvelope second,
                int secondX,
                int secondZ,
                int minimumBlocks,
                FineCspWorkCharger charger,
                String phase) {
            Objects.requireNonNull(first, "first local-place envelope");
            Objects.requireNonNull(second, "second local-place envelope");
            Objects.requireNonNull(charger, "fine separation work authority");
            if (minimumBlocks < 0) {
                throw new IllegalArgumentException("local-place minimum gap must be non-negative");
            }
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("fine separation work phase is blank");
            }
            int ordinalKey = templatePairKey(firstOrdinal, secondOrdinal);
            validatePlacedBounds(first.bounds(), firstX, firstZ);
            validatePlacedBounds(second.bounds(), secondX, secondZ);
            // One unit is charged before any work, even when the bounds test answers at once.
            charger.reserve(1L, phase);
            // Unlike separatedAtLeast, a bounds pass here returns without caching and without
            // touching the hit or miss counters.
            if (boundsHaveMinimumGap(
                    first.bounds(), firstX, firstZ, second.bounds(), secondX, secondZ, minimumBlocks)) {
                return true;
            }
            long translationX = (long) secondX - firstX;
            long translationZ = (long) secondZ - firstZ;
            Table current = table();
            current.registerEnvelopePair(ordinalKey, first, second);
            // A second unit is charged for the cache probe. The exact check on a miss gets the
            // charger and phase as well.
            charger.reserve(1L, phase);
            int set = (int) relativeKeyHash(ordinalKey, minimumBlocks, translationX, translationZ) & setMask;
            int base = set * WAYS;
            int free = -1;
            for (int lane = 0; lane < WAYS; lane++) {
                int slot = base + lane;
                byte state = current.states[slot];
                if (state == 0) {
                    if (free < 0) {
                        free = slot;
                    }
                    continue;
                }
                if (current.pairKeys[slot] != ordinalKey
                        || current.minimumBlocks[slot] != minimumBlocks
                        || current.deltaX[slot] != translationX
                        || current.deltaZ[slot] != translationZ) {
                    continue;
                }
                pureHits++;
                return state == SEPARATED_TRUE;
            }
            pureMisses++;
            boolean separated = first.hasMinimumGapAt(
                    firstX, firstZ, second, secondX, secondZ, minimumBlocks, charger, phase);
            int target;
            if (free >= 0) {
                target = free;
                occupiedEntries++;
            } else {
                int victim = current.nextVictim[set] & (WAYS - 1);
                current.nextVictim[set] = (byte) ((victim + 1) & (WAYS - 1));
                target = base + victim;
                evictions++;
            }
            current.pairKeys[target] = ordinalKey;
            current.minimumBlocks[target] = minimumBlocks;
            current.deltaX[target] = translationX;
            current.deltaZ[target] = translationZ;
            current.states[target] = separated ? SEPARATED_TRUE : SEPARATED_FALSE;
            return separated;
        }

        int capacity() {
            return capacity;
        }

        long modeledBytes() {
            return modeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int occupiedEntries() {
            return occupiedEntries;
        }

        long hits() {
            return hits;
        }

        long misses() {
            return misses;
        }

        long evictions() {
            return evictions;
        }

        long pureHits() {
            return pureHits;
        }

        long pureMisses() {
            return pureMisses;
        }

        int exactDistanceChecks() {
            return logicalExactDistanceChecks;
        }

        int computedExactDistanceChecks() {
            return computedExactDistanceChecks;
        }

        private Table table() {
            // The table is allocated lazily on the first lookup.
            if (table == null) {
                table = new Table(capacity, capacity / WAYS);
            }
            return table;
        }

        private static final class Table {
            private final int[] pairKeys;
            private final int[] minimumBlocks;
            private final long[] deltaX;
            private final long[] deltaZ;
            private final byte[] states;
            private final byte[] nextVictim;
            /**
             * 15 * 15 must match the catalog size used by templatePairKey. Every pair key indexes
             * straight into these arrays.
             */
            private final LocalPlaceEnvelope[] firstEnvelopeByPair = new LocalPlaceEnvelope[15 * 15];
            private final LocalPlaceEnvelope[] secondEnvelopeByPair = new LocalPlaceEnvelope[
                    firstEnvelopeByPair.length];

            private Table(int capacity, int sets) {
                pairKeys = new int[capacity];
                minimumBlocks = new int[capacity];
                deltaX = new long[capacity];
                deltaZ = new long[capacity];
                states = new byte[capacity];
                nextVictim = new byte[sets];
            }

            private void registerEnvelopePair(
                    int pairKey, LocalPlaceEnvelope first, LocalPlaceEnvelope second) {
                LocalPlaceEnvelope registeredFirst = firstEnvelopeByPair[pairKey];
                if (registeredFirst == null) {
                    firstEnvelopeByPair[pairKey] = first;
                    secondEnvelopeByPair[pairKey] = second;
                    return;
                }
                // Entries are keyed by ordinal, not by envelope. Reusing an ordinal pair with
                // different envelope instances (compared by identity) would return answers
                // computed for other shapes, so it is rejected.
                if (registeredFirst != first || secondEnvelopeByPair[pairKey] != second) {
                    throw new IllegalArgumentException(
                            "translation-relative cache template pair changed within one context");
                }
            }
        }

        /**
         * Order matters: (3,5) gives 50 and (5,3) gives 78. Keys run from 0 to 224.
         */
        private static int templatePairKey(int first, int second) {
            int catalogSize = 15;
            if (first < 0 || first >= catalogSize
                    || second < 0 || second >= catalogSize) {
                throw new IllegalArgumentException(
                        "translation-relative separation ordinal is outside the C3 catalog");
            }
            return first * catalogSize + second;
        }

        private static void validatePlacedBounds(
                LocalPlaceEnvelope.Bounds bounds, RegionalSettlementPlan.Point origin) {
            validatePlacedBounds(bounds, origin.x(), origin.z());
        }

        /**
         * Results are discarded. Each call exists only to throw ArithmeticException when a placed
         * bound overflows int.
         */
        private static void validatePlacedBounds(LocalPlaceEnvelope.Bounds bounds, int originX, int originZ) {
            Math.addExact(bounds.minX(), originX);
            Math.addExact(bounds.minZ(), originZ);
            Math.addExact(bounds.maxX(), originX);
            Math.addExact(bounds.maxZ(), originZ);
        }

        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                RegionalSettlementPlan.Point firstOrigin,
                LocalPlaceEnvelope.Bounds second,
                RegionalSettlementPlan.Point secondOrigin,
                int minimumBlocks) {
            // A zero gap is always met, so no distance is computed.
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance(
                    (long) first.minX() + firstOrigin.x(), (long) first.maxX() + firstOrigin.x(),
                    (long) second.minX() + secondOrigin.x(), (long) second.maxX() + secondOrigin.x());
            long dz = intervalDistance(
                    (long) first.minZ() + firstOrigin.z(), (long) first.maxZ() + firstOrigin.z(),
                    (long) second.minZ() + secondOrigin.z(), (long) second.maxZ() + secondOrigin.z());
            // Either axis gap reaching the minimum is enough. Otherwise the corner distance
            // decides, written as dx² >= m² - dz². With m=5, dx=3 and dz=4: 9 >= 25-16 passes.
            // With dx=dz=3: 9 >= 16 fails.
            return !(dx < minimumBlocks && dz < minimumBlocks)
                    || dx * dx >= (long) minimumBlocks * minimumBlocks - dz * dz;
        }

        /**
         * Same test as above with the anchors passed as raw coordinates.
         */
        private static boolean boundsHaveMinimumGap(
                LocalPlaceEnvelope.Bounds first,
                int firstDeltaX,
                int firstDeltaZ,
                LocalPlaceEnvelope.Bounds second,
                int secondDeltaX,
                int secondDeltaZ,
                int minimumBlocks) {
            if (minimumBlocks == 0) {
                return true;
            }
            long dx = intervalDistance(
                    (long) first.minX() + firstDeltaX, (long) first.maxX() + firstDeltaX,
                    (long) second.minX() + secondDeltaX, (long) second.maxX() + secondDeltaX);
            long dz = intervalDistance(
                    (long) first.minZ() + firstDeltaZ, (long) first.maxZ() + firstDeltaZ,
                    (long) second.minZ() + secondDeltaZ, (long) second.maxZ() + secondDeltaZ);
            return !(dx < minimumBlocks && dz < minimumBlocks)
                    || dx * dx >= (long) minimumBlocks * minimumBlocks - dz * dz;
        }

        /**
         * Gap between two closed intervals. It returns 0 when they overlap or touch. For example,
         * [0,4] and [7,9] give 3.
         */
        private static long intervalDistance(long firstMin, long firstMax, long secondMin, long secondMax) {
            if (firstMax < secondMin) {
                return secondMin - firstMax;
            }
            return secondMax < firstMin ? firstMin - secondMax : 0L;
        }

        /**
         * Counts pairKeys and minimumBlocks as ints, deltaX and deltaZ as longs, states and
         * nextVictim as bytes, and both 225-slot envelope arrays at 8 bytes per slot, on top of
         * the base. Exact arithmetic throws instead of wrapping.
         */
        static long modeledBytes(int capacity) {
            int sets = capacity / WAYS;
            if (capacity < WAYS || capacity % WAYS != 0 || Integer.bitCount(sets) != 1) {
                throw new IllegalArgumentException(
                        "translation-relative separation capacity must be four times a power of two");
            }
            long bytes = MODELED_BASE_BYTES;
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Integer.BYTES)));
            bytes = Math.addExact(bytes, Math.multiplyExact(2L, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Long.BYTES)));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(capacity, Byte.BYTES));
            bytes = Math.addExact(bytes, FinePrimaryDistanceCache.primitiveArrayBytes(sets, Byte.BYTES));
            return Math.addExact(bytes, Math.multiplyExact(2L,
                    FinePrimaryDistanceCache.primitiveArrayBytes(
                            Math.multiplyExact(15, 15),
                            Long.BYTES)));
        }

        private static long relativeKeyHash(int ordinalKey, int minimumBlocks, long dx, long dz) {
            // Only the low bits survive setMask. The SplitMix64-style finalizer below spreads
            // every input bit into them.
            long value = dx * 0x9E3779B97F4A7C15L
                    ^ Long.rotateLeft(dz * 0xD1B54A32D192ED03L, 27)
                    ^ ordinalKey * 0x94D049BB133111EBL ^ minimumBlocks * 0x369DEA0F31A53F85L;
            value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
            value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
            return value ^ (value >>> 31);
        }

    }

    /*
     * Memoizes exact separation results per template pair on a 16-block translation lattice,
     * using one "known" and one "separated" bitset per pair.
     */
    static final class FineTranslationSeparationStencil {
        private static final int STEP_BLOCKS = 16;
        private static final byte UNPREPARED = 0;
        private static final byte READY = 1;
        private static final byte EXACT_FALLBACK = 2;
        private static final long MODELED_BASE_BYTES = 2_048L;

        private final LocalPlaceEnvelope[] envelopes;
        private final int ordinalCount;
        private final long maximumModeledBytes;
        private final long[][] knownWords;
        private final long[][] separatedWords;
        private final int[] minimumDeltaXUnits;
        private final int[] minimumDeltaZUnits;
        private final int[] widths;
        private final int[] heights;
        private final int[] minimumGaps;
        private final byte[] states;
        private long retainedModeledBytes;

        FineTranslationSeparationStencil(LocalPlaceEnvelope[] envelopes, long maximumModeledBytes) {
            if (envelopes == null || envelopes.length < 1 || envelopes.length > 15) {
                throw new IllegalArgumentException("invalid C3 fine geometry-stencil template authority");
            }
            // The array is copied so that later changes to the caller's array cannot swap
            // templates under prepared pairs. The envelopes themselves are shared, not copied.
            this.envelopes = Arrays.copyOf(envelopes, envelopes.length);
            for (LocalPlaceEnvelope envelope : this.envelopes) {
                Objects.requireNonNull(envelope, "C3 fine geometry-stencil envelope");
            }
            ordinalCount = envelopes.length;
            this.maximumModeledBytes = maximumModeledBytes;
            int pairCount = Math.multiplyExact(ordinalCount, ordinalCount);
            long metadataBytes = modeledMetadataBytes(ordinalCount);
            // The budget must at least cover the fixed metadata. Per-pair bitsets are then
            // admitted lazily against whatever remains.
            if (maximumModeledBytes < metadataBytes) {
                throw new IllegalArgumentException("C3 fine geometry-stencil byte budget cannot hold metadata");
            }
            knownWords = new long[pairCount][];
            separatedWords = new long[pairCount][];
            minimumDeltaXUnits = new int[pairCount];
            minimumDeltaZUnits = new int[pairCount];
            widths = new int[pairCount];
            heights = new int[pairCount];
            minimumGaps = new int[pairCount];
            states = new byte[pairCount];
            retainedModeledBytes = metadataBytes;
        }

        boolean separatedAtLeastPure(
                int ordinal,
                LocalPlaceEnvelope envelope,
                int originX,
                int originZ,
                int otherOrdinal,
                LocalPlaceEnvelope otherEnvelope,
                int otherOriginX,
                int otherOriginZ,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            Objects.requireNonNull(charger, "fine geometry-stencil work authority");
            if (phase == null || phase.isBlank()) {
                throw new IllegalArgumentException("fine geometry-stencil work phase is blank");
            }
            requirePair(ordinal, envelope, otherOrdinal, otherEnvelope);
            if (minimumGap < 0) {
                throw new IllegalArgumentException("fine geometry-stencil minimum gap is negative");
            }
            TranslationRelativeSeparationCache.validatePlacedBounds(
                    envelope.bounds(), originX, originZ);
            TranslationRelativeSeparationCache.validatePlacedBounds(
                    otherEnvelope.bounds(), otherOriginX, otherOriginZ);
            // Every valid query costs one probe unit. The charge comes before the zero-gap and
            // bounding-box shortcuts, so those answers are billed too.
            charger.reserve(1L, "geometry_stencil_probe");
            // A zero gap is always satisfied, so the pair needs no stencil and no exact check.
            if (minimumGap == 0) {
                return true;
            }
            // If the bounding boxes alone already keep the gap, the answer is true without
            // touching the stencil.
            if (TranslationRelativeSeparationCache.boundsHaveMinimumGap(
                    envelope.bounds(), originX, originZ,
                    otherEnvelope.bounds(), otherOriginX, otherOriginZ,
                    minimumGap)) {
                return true;
            }
            // The delta is widened to long because subtracting two int origins can overflow.
            // Division by 16 further down is exact, since only multiples of 16 reach it.
            long deltaX = (long) otherOriginX - originX;
            long deltaZ = (long) otherOriginZ - originZ;
            // Only translations whose X and Z deltas are both multiples of 16 can hit the stencil,
            // because each bit stands for one lattice step; any other offset is answered by the
            // exact check and never cached.
            if ((Math.floorMod(deltaX, (long) STEP_BLOCKS) != 0L)
                    || (Math.floorMod(deltaZ, (long) STEP_BLOCKS) != 0L)) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }

            int pairIndex = pairIndex(ordinal, otherOrdinal);
            if (!preparePair(pairIndex, envelope, otherEnvelope, minimumGap, charger, phase)) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }
            // A prepared bitset is valid for only one gap per ordered pair. Asking the same pair
            // with another gap on the lattice fails loudly instead of returning stale bits.
            // Off-lattice and fallback queries do not reach this check.
            if (minimumGaps[pairIndex] != minimumGap) {
                throw new IllegalArgumentException("C3 fine geometry-stencil pair changed its minimum gap");
            }
            long unitDeltaX = deltaX / STEP_BLOCKS;
            long unitDeltaZ = deltaZ / STEP_BLOCKS;
            long offsetX = unitDeltaX - minimumDeltaXUnits[pairIndex];
            long offsetZ = unitDeltaZ - minimumDeltaZUnits[pairIndex];
            if (offsetX < 0L || offsetX >= widths[pairIndex]
                    || offsetZ < 0L || offsetZ >= heights[pairIndex]) {
                return exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
            }
            // Cells are stored row by row, Z major, with 64 cells per long word. The offset checks
            // above keep the index inside width times height.
            int cellIndex = Math.toIntExact(Math.addExact(
                    Math.multiplyExact(offsetZ, widths[pairIndex]), offsetX));
            int wordIndex = cellIndex >>> 6;
            long bitMask = 1L << (cellIndex & 63);
            if ((knownWords[pairIndex][wordIndex] & bitMask) == 0L) {
                boolean separated = exact(envelope, originX, originZ, otherEnvelope,
                        otherOriginX, otherOriginZ, minimumGap, charger, phase);
                if (separated) {
                    separatedWords[pairIndex][wordIndex] |= bitMask;
                }
                // The known bit is set only after the exact check returns. If that check throws,
                // the cell stays unknown and is recomputed next time, so no half-written result is
                // left behind.
                knownWords[pairIndex][wordIndex] |= bitMask;
                return separated;
            }
            return (separatedWords[pairIndex][wordIndex] & bitMask) != 0L;
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        int preparedPairs() {
            int count = 0;
            for (byte state : states) {
                if (state == READY) {
                    count++;
                }
            }
            return count;
        }

        private boolean preparePair(
                int pairIndex,
                LocalPlaceEnvelope envelope,
                LocalPlaceEnvelope otherEnvelope,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            byte state = states[pairIndex];
            if (state == READY) {
                return true;
            }
            if (state == EXACT_FALLBACK) {
                return false;
            }
            LocalPlaceEnvelope.Bounds bounds = envelope.bounds();
            LocalPlaceEnvelope.Bounds otherBounds = otherEnvelope.bounds();
            int minimumDeltaX;
            int minimumDeltaZ;
            int width;
            int height;
            int wordCount;
            long bytes;
            try {
                long lowDeltaX = Math.subtractExact(Math.subtractExact((long) bounds.minX(),
                        (long) otherBounds.maxX()), minimumGap);
                long highDeltaX = Math.addExact(Math.subtractExact((long) bounds.maxX(),
                        (long) otherBounds.minX()), minimumGap);
                long lowDeltaZ = Math.subtractExact(Math.subtractExact((long) bounds.minZ(),
                        (long) otherBounds.maxZ()), minimumGap);
                long highDeltaZ = Math.addExact(Math.subtractExact((long) bounds.maxZ(),
                        (long) otherBounds.minZ()), minimumGap);
                // The window holds only the unit deltas strictly between the low and high limits,
                // where the bounding boxes alone cannot prove the gap. For example, two boxes
                // spanning X 0..31 with gap 4 give low -35 and high 35, so units -2..2 and width
                // 5.
                minimumDeltaX = Math.toIntExact(Math.floorDiv(lowDeltaX, (long) STEP_BLOCKS) + 1L);
                int highUnitX = Math.toIntExact(Math.floorDiv(
                        highDeltaX - 1L, (long) STEP_BLOCKS));
                minimumDeltaZ = Math.toIntExact(Math.floorDiv(lowDeltaZ, (long) STEP_BLOCKS) + 1L);
                int highUnitZ = Math.toIntExact(Math.floorDiv(
                        highDeltaZ - 1L, (long) STEP_BLOCKS));
                width = Math.addExact(Math.subtractExact(highUnitX, minimumDeltaX), 1);
                height = Math.addExact(Math.subtractExact(highUnitZ, minimumDeltaZ), 1);
                // The word count rounds the cell count up to whole 64-bit words, so a 5 by 5
                // window of 25 cells needs a single word in each bitset.
                wordCount = Math.toIntExact(Math.addExact(
                        Math.multiplyExact(width, height), 63L) >>> 6);
                bytes = Math.multiplyExact(2L,
                        FinePrimaryDistanceCache.primitiveArrayBytes(wordCount, Long.BYTES));
            } catch (ArithmeticException e) {
                // EXACT_FALLBACK is sticky. A pair whose window overflows int arithmetic, or does
                // not fit the byte budget, is never tried again, and every later query for it uses
                // the exact check.
                states[pairIndex] = EXACT_FALLBACK;
                return false;
            }
            // Written as a subtraction so the comparison cannot overflow. This holds because
            // retained bytes never exceed the maximum: the constructor checks the metadata against
            // it, and each pair is admitted only when it fits.
            if (bytes > maximumModeledBytes - retainedModeledBytes) {
                states[pairIndex] = EXACT_FALLBACK;
                return false;
            }
            // The allocation is charged before any array or state changes. If the charger throws,
            // the pair stays UNPREPARED and the byte total is untouched.
            charger.reserve(Math.multiplyExact(2L, (long) wordCount),
                    "geometry_stencil_allocation");
            long[] knownWordArray = new long[wordCount];
            long[] separatedWordArray = new long[wordCount];
            minimumDeltaXUnits[pairIndex] = minimumDeltaX;
            minimumDeltaZUnits[pairIndex] = minimumDeltaZ;
            widths[pairIndex] = width;
            heights[pairIndex] = height;
            minimumGaps[pairIndex] = minimumGap;
            knownWords[pairIndex] = knownWordArray;
            separatedWords[pairIndex] = separatedWordArray;
            retainedModeledBytes = Math.addExact(retainedModeledBytes, bytes);
            states[pairIndex] = READY;
            return true;
        }

        private boolean exact(
                LocalPlaceEnvelope envelope,
                int originX,
                int originZ,
                LocalPlaceEnvelope otherEnvelope,
                int otherOriginX,
                int otherOriginZ,
                int minimumGap,
                FineCspWorkCharger charger,
                String phase
        ) {
            return envelope.hasMinimumGapAt(originX, originZ, otherEnvelope,
                    otherOriginX, otherOriginZ, minimumGap, charger, phase);
        }

        private void requirePair(
                int ordinal,
                LocalPlaceEnvelope envelope,
                int otherOrdinal,
                LocalPlaceEnvelope otherEnvelope
        ) {
            // Envelopes are compared by identity against the copy taken at construction. Callers
            // must pass the same instances, not equal ones.
            if (ordinal < 0 || ordinal >= ordinalCount
                    || otherOrdinal < 0 || otherOrdinal >= ordinalCount
                    || envelopes[ordinal] != envelope
                    || envelopes[otherOrdinal] != otherEnvelope) {
                throw new IllegalArgumentException(
                        "C3 fine geometry-stencil query escaped its frozen templates");
            }
        }

        /**
         * Pairs are ordered, so (a, b) and (b, a) get separate bitsets and windows.
         */
        private int pairIndex(int ordinal, int otherOrdinal) {
            return ordinal * ordinalCount + otherOrdinal;
        }

        /**
         * Mirrors the fields of this class: two long-sized arrays and five int-sized arrays of
         * count squared entries, one byte array of count squared, and one long-sized array of
         * count, plus a fixed base. The count is limited to 1..15, so at most 225 pairs.
         */
        static long modeledMetadataBytes(int count) {
            if (count < 1 || count > 15) {
                throw new IllegalArgumentException(
                        "invalid C3 fine geometry-stencil ordinal count");
            }
            int squared = Math.multiplyExact(count, count);
            return Math.addExact(Math.addExact(Math.addExact(Math.addExact(
                    MODELED_BASE_BYTES,
                    Math.multiplyExact(2L, FinePrimaryDistanceCache
                            .primitiveArrayBytes(squared, Long.BYTES))),
                    Math.multiplyExact(5L, FinePrimaryDistanceCache
                            .primitiveArrayBytes(squared, Integer.BYTES))),
                    FinePrimaryDistanceCache.primitiveArrayBytes(squared, Byte.BYTES)),
                    FinePrimaryDistanceCache.primitiveArrayBytes(count, Long.BYTES));
        }
    }

    private static final class PlacementContext {
        private final ZoneGrid input;
        private final RegionalGridRoutePlanner.RoutingGridView routingGrid;
        private final C3LocalPlaceCatalog catalog;
        private final GeneratorNativeRegionalGridFactory.BuildResult gridBuild;
        private List<FleetTraderEnvelope> earlierFleetTraders;
        private final Map<PlacementKey, RoutingStampedPlacementAttempt> cache = new HashMap<>();
        private final FinePlacementCache fineCache;
        private final FineNonTraderWorkBudget fineNonTraderWorkBudget;
        private final FineRowStreamWorkspace fineNonTraderWorkspace;
        private final FinePrimaryDistanceCache finePrimaryDistanceCache;
        private final FineBranchDistanceMemo fineBranchDistanceMemo;
        private FineCspProductionSearch fineCspSearch;
        private RequiredNonTraderFallbackWorkBudget requiredNonTraderFallbackWorkBudget;
        private final TranslationRelativeSeparationCache separationCache =
                new TranslationRelativeSeparationCache(16384);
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
        private long fineExactEvaluations;
        private TraderCombinationSelectionEvidence traderCombinationSelectionEvidence;
        private String lastFailure = "none";

        private PlacementContext(
                ZoneGrid input,
                RegionalGridRoutePlanner.RoutingGridView routingGrid,
                C3LocalPlaceCatalog catalog,
                GeneratorNativeRegionalGridFactory.BuildResult gridBuild,
                List<FleetTraderEnvelope> fleetTraders
        ) {
            this.input = input;
            this.routingGrid = routingGrid;
            this.catalog = catalog;
            this.gridBuild = gridBuild;
            // List.copyOf rejects a null list or null elements here, unlike the replace and update
            // methods, which map null to an empty list.
            earlierFleetTraders = List.copyOf(fleetTraders);
            this.routePairNogoods = new RoutePairNogoodIndex(
                    catalog.templates().stream().map(template ->
                            template.evidence().templateHash()).toList());
            // All fine-grained helpers exist only when the catalog has a fine candidate authority.
            // Otherwise they are null and must be null-checked before use.
            fineReachabilityLabels = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineReachabilityLabelMemo(
                    catalog.templates().size(),
                    catalog.fineCandidateAuthority().candidateCount(),
                    4194304L);
            fineCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePlacementCache(
                            65536,
                            Math.toIntExact(32768L));
            fineNonTraderWorkBudget = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineNonTraderWorkBudget(
                            64000000L);
            fineForbiddenDeltas = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineForbiddenDeltaTable(catalog.templates().stream()
                            .map(C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate::envelope)
                            .toArray(LocalPlaceEnvelope[]::new));
            fineNonTraderWorkspace = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineRowStreamWorkspace(Math.multiplyExact(
                            catalog.fineCandidateAuthority().rowCount(), 2));
            finePrimaryDistanceCache = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FinePrimaryDistanceCache(
                            catalog.fineCandidateAuthority(),
                            8388608L);
            fineBranchDistanceMemo = catalog.fineCandidateAuthority() == null
                    ? null
                    : new FineBranchDistanceMemo(
                            catalog.fineCandidateAuthority(),
                            8388608L);
        }

        private RegionalGridRoutePlanner.RoutingGridView routingGrid() {
            return routingGrid;
        }

        /**
         * A null list counts as empty. An unchanged list is a no-op. Any change drops the search
         * state, the fine cache, committed selections and trader evidence, but keeps rejected
         * anchors and the placement cache.
         */
        private void replaceEarlierFleetTraders(List<FleetTraderEnvelope> fleetTraders) {
            List<FleetTraderEnvelope> normalized = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            if (earlierFleetTraders.equals(normalized)) {
                return;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
        }

        /**
         * Resets like replaceEarlierFleetTraders. It returns true only when some trader location
         * conflicts with the new fleet traders, not merely because the list changed. Locations are
         * indexed in parallel with catalog templates.
         */
        private boolean updateEarlierFleetTraders(
                List<FleetTraderEnvelope> fleetTraders,
                List<RegionalSettlementPlan.Location> locations
        ) {
            List<FleetTraderEnvelope> normalized = fleetTraders == null
                    ? List.of() : List.copyOf(fleetTraders);
            if (earlierFleetTraders.equals(normalized)) {
                return false;
            }
            if (fineCspSearch != null) {
                fineCspSearch.hardReset();
            }
            if (fineCache != null) {
                fineCache.clear();
            }
            committedSelection.clear();
            traderCombinationSelectionEvidence = null;
            pendingRouteReselection = false;
            earlierFleetTraders = normalized;
            boolean changed = false;
            for (int i = 0; i < locations.size(); i++) {
                RegionalSettlementPlan.Location location = locations.get(i);
                if (location.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(catalog.template(i), location.center())) {
                    changed = true;
                }
            }
            return changed;
        }

        private boolean rejectAcceptedAnchor(int ordinal, RegionalSettlementPlan.Point point, String reason) {
            C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template = catalog.template(ordinal);
            PlacementKey key = new PlacementKey(ordinal, point, template.evidence().templateHash());
            // The failure text is built before the budget check, so an exhausted budget still
            // records which anchor and template were involved.
            lastFailure = "C3_ACCEPTANCE_ANCHOR_REPLAN:seed=" + input.worldSeed()
                    + ";zone=" + input.zone().serializedName()
                    + ";location=" + template.identity().locationId()
                    + ";ordinal=" + ordinal
                    + ";anchor=" + point.x() + "," + point.z()
                    + ";reason=" + (reason == null || reason.isBlank() ? "unknown" : reason)
                    + ";attempt=" + (targetedReplans + 1)
                    + ";replan_budget=8"
                    + ";template_hash=" + template.evidence().templateHash();
            // At most 8 targeted replans are allowed. Past that, the rejection is refused and the
            // caller gets false.
            if (targetedReplans >= 8) {
                lastFailure += ";status=budget_exhausted";
                return false;
            }
            // Rejecting the same ordinal, point and template hash twice is a caller error, not a
            // retry.
            if (!routeRejectedAnchors.add(key)) {
                throw new IllegalArgumentException(
                        "C3 acceptance rejected an already rejected placement key");
            }
            if (fineCspSearch != null) {
                fineCspSearch.resumeUnaryOrdinal(ordinal);
            }
            return true;
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell
        ) {
            // The attempt may carry no placement; that case becomes an empty Optional.
            return Optional.ofNullable(attemptForCombinationSearch(template, cell).placement());
        }

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell
        ) {
            // A null budget marks the ordinary combination-search path. The required-nontrader
            // fallback always passes a non-null budget.
            return attemptForCombinationSearch(template, cell, null);
        }

        private PlacementAttempt attemptForRequiredNonTraderFallback(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell,
                RequiredNonTraderFallbackWorkBudget budget
        ) {
            return attemptForCombinationSearch(template, cell,
                    Objects.requireNonNull(budget, "required nontrader fallback budget"));
        }

        private PlacementAttempt attemptForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell,
                RequiredNonTraderFallbackWorkBudget budget) {
            int ordinal = template.identity().ordinal();
            // The template must be the same instance the catalog holds for its ordinal. An equal
            // copy is refused.
            if (catalog.template(ordinal) != template) {
                throw new IllegalArgumentException("placement template is outside its catalog");
            }
            // The template hash is part of the key, so differing template content under one
            // ordinal never shares a cached attempt.
            PlacementKey key = new PlacementKey(ordinal, cell.point(), template.evidence().templateHash());
            // Route-rejected anchors are checked before the cache, so an anchor rejected during
            // acceptance stays rejected even if the cache still holds an accepted attempt for it.
            if (routeRejectedAnchors.contains(key)) {
                if (budget != null) {
                    budget.recordExactLookup(false);
                }
                PlacementAttempt attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.PREVIOUS_ACCEPTANCE_REJECTION,
                        ExactPlacementFailureReason.PREVIOUS_ACCEPTANCE_REJECTION,
                        "C3_ACCEPTANCE_ANCHOR_PREVIOUSLY_REJECTED:ordinal=" + ordinal);
                lastFailure = attempt.failure();
                return attempt;
            }
            RoutingStampedPlacementAttempt stampedAttempt = cache.get(key);
            if (stampedAttempt != null) {
                if (budget != null) {
                    budget.recordExactLookup(false);
                }
                PlacementAttempt cachedAttempt = stampedAttempt.attempt();
                long routingAuthorityRevision = routingGrid.routingAuthorityRevision();
                // The supplier dereferences the cached placement, so it is valid only when the
                // first argument is true, meaning the cached attempt was accepted.
                RoutingAuthorityCacheDecision decision = routingAuthorityCacheDecision(
                        cachedAttempt.placement() != null,
                        stampedAttempt.routingAuthorityRevision(),
                        routingAuthorityRevision,
                        () -> gatewayStillAuthorized(cachedAttempt.placement().location()));
                if (decision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejection = gatewayAuthorityRejection(template, cell.point());
                    // The rejection is cached under the current revision, so later lookups at this
                    // revision return it without repeating the gateway check.
                    cache.put(key, new RoutingStampedPlacementAttempt(rejection, routingAuthorityRevision));
                    lastFailure = rejection.failure();
                    return rejection;
                }
                if (decision == RoutingAuthorityCacheDecision.RESTAMP) {
                    // The attempt still holds at the new revision. Restamping it keeps the next
                    // lookup at this revision from repeating the gateway check.
                    cache.put(key, new RoutingStampedPlacementAttempt(cachedAttempt, routingAuthorityRevision));
                }
                cacheHits++;
                lastFailure = cachedAttempt.failure();
                return cachedAttempt;
            }
            // Only a cache miss is recorded as a fresh lookup. Route-rejected and cached answers
            // are recorded as non-fresh.
            if (budget != null) {
                budget.recordExactLookup(true);
            }
            PlacementAttempt freshAttempt = evaluateExactPlacement(template, cell);
            cache.put(key, new RoutingStampedPlacementAttempt(
                    freshAttempt, routingGrid.routingAuthorityRevision()));
            lastFailure = freshAttempt.failure();
            return freshAttempt;
        }

        private PlacementAttempt evaluateExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell) {
            // A fine candidate authority sends every evaluation down the unary receipt path, and
            // only the ordinary path records grid cache misses.
            if (catalog.fineCandidateAuthority() != null) {
                return evaluateFineExactPlacement(template, cell);
            }
            gridBuild.recordOrdinaryExactPlacementCacheMiss(input.zone());
            int ordinal = template.identity().ordinal();
            PlacementAttempt attempt;
            // Every ordinary evaluation counts as a seal attempt, including those rejected before
            // sealing.
            sealAttempts++;
            try {
                TerrainOracle.ColumnSample sample = gridBuild.exactLocationSample(cell.point());
                if (!suitableExactLocation(sample)) {
                    exactLocationRejects++;
                    attempt = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.EXACT_LOCATION,
                            ExactPlacementFailureReason.EXACT_LOCATION_UNSUITABLE,
                            "EXACT_LOCATION_UNSUITABLE:ordinal=" + ordinal);
                } else {
                    // When the catalog turns exact surface preflight off, the preflight counts as
                    // clear and sealing is the only envelope check.
                    GeneratorNativeRegionalGridFactory.LocalSurfacePreflight preflight = catalog.exactSurfacePreflight()
                            ? gridBuild.exactLocalEnvelopeSurfacePreflight(template.envelope(), cell.point())
                            : GeneratorNativeRegionalGridFactory.LocalSurfacePreflight.CLEAR;
                    if (!preflight.clear()) {
                        nativeEnvelopeRejects++;
                        attempt = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.SURFACE_PREFLIGHT,
                                ExactPlacementFailureReason.fromSealFailure(preflight.sealFailure()),
                                preflight.sealFailure().name() + ":ordinal=" + ordinal);
                    } else {
                    RegionalSettlementPlan.Point gatewayOffset = template.gateway().relativePoint();
                    RegionalSettlementPlan.Point gatewayPoint = new RegionalSettlementPlan.Point(
                            Math.addExact(cell.point().x(), gatewayOffset.x()),
                            Math.addExact(cell.point().z(), gatewayOffset.z()));
                    // A column is sampled only where the routing grid has a cell. A null sample
                    // falls through to the gateway rejection below.
                    TerrainOracle.ColumnSample gatewaySample = routingGrid.sample(gatewayPoint) != null
                            ? gridBuild.exactLocationSample(gatewayPoint)
                            : null;
                    LocalPlaceGateway.Outward outward = template.gateway().outward();
                    // The outward port lies 16 blocks per unit of outward step beyond the gateway.
                    // A gateway at (100, 200) with step (1, 0) gives (116, 200).
                    RegionalSettlementPlan.Point outwardPoint = new RegionalSettlementPlan.Point(
                            Math.addExact(gatewayPoint.x(), Math.multiplyExact(outward.stepX(), 16)),
                            Math.addExact(gatewayPoint.z(), Math.multiplyExact(outward.stepZ(), 16)));
                    TerrainOracle.ColumnSample outwardSample = routingGrid.sample(outwardPoint) != null
                            ? gridBuild.exactLocationSample(outwardPoint)
                            : null;
                    // Both the gateway and its outward port must be routable columns, and the grid
                    // must allow the single step between them.
                    if (gatewaySample == null || !routableExactLocation(gatewaySample)
                            || outwardSample == null || !routableExactLocation(outwardSample)
                            || !routingGrid.allowsStep(gatewayPoint, outwardPoint)) {
                        gatewayRejects++;
                        attempt = PlacementAttempt.rejected(
                                ExactPlacementFailureStage.GATEWAY,
                                ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                                "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
                    } else {
                        GeneratorNativeRegionalGridFactory.LocalEnvelopeSealResult result
                                = gridBuild.sealLocalEnvelope(
                                        input.zone(), template.evidence(), template.envelope(), cell.point());
                        if (!result.certified()) {
                            nativeEnvelopeRejects++;
                            attempt = PlacementAttempt.rejected(
                                    ExactPlacementFailureStage.FINAL_ENVELOPE,
                                    ExactPlacementFailureReason.fromSealFailure(result.failure()),
                                    result.failure().name() + ":ordinal=" + ordinal);
                        } else {
                            // The route anchor takes the gateway column's surface height, while
                            // the location below keeps the anchor cell's own surface height.
                            RegionalRouteAnchor anchor = new RegionalRouteAnchor(
                                    gatewayPoint, gatewaySample.surfaceY());
                            C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                            // Trader separation is checked only after the envelope is sealed. Its
                            // failures are counted as exact-location rejects, since there is no
                            // separate counter.
                            if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                                    && !separatedFromEarlierFleetTraders(template, cell.point())) {
                                exactLocationRejects++;
                                attempt = PlacementAttempt.rejected(
                                        ExactPlacementFailureStage.FLEET_TRADER,
                                        ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                                        "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                            } else {
                                RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(
                                        identity.locationId(), cell.point(), sample.surfaceY(),
                                        identity.role().envelopeRadiusBlocks(), cell.inlandClearanceBlocks(),
                                        identity.role(), identity.traderRole(), identity.plotCount(),
                                        template.evidence(), template.gateway(), anchor,
                                        template.envelope(), result.certificate());
                                acceptedSeals++;
                                attempt = PlacementAttempt.accepted(new C3Placement(template, location));
                            }
                        }
                    }
                    }
                }
            } catch (ArithmeticException exception) {
                gatewayRejects++;
                attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.WORLD_COORDINATE,
                        ExactPlacementFailureReason.WORLD_COORDINATE_OVERFLOW,
                        "C3_GATEWAY_WORLD_COORDINATE_OVERFLOW:ordinal=" + ordinal);
            }
            // Context is appended only to rejections. The proposal number is 1-based from
            // targetedReplans, and the maximum of 9 is fixed text.
            if (attempt.placement() == null) {
                attempt = attempt.withFailureContext(attempt.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + cell.point().x() + "," + cell.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return attempt;
        }

        private PlacementAttempt evaluateFineExactPlacement(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                UsableCell cell) {
            int ordinal = template.identity().ordinal();
            sealAttempts++;
            GeneratorNativeRegionalGridFactory.ExactLocalPlacementUnaryResult result
                    = catalog.fineWitnessUnaryReceipt(ordinal, template, cell.point());
            // A receipt precomputed by the catalog is preferred. Without one, the routing grid
            // itself must provide unary preflight authority.
            if (result == null) {
                if (!(routingGrid instanceof PrimitiveRoutingComponentAuthority authority)
                        || !authority.hasExactLocalPlacementUnaryPreflightAuthority()) {
                    throw new IllegalStateException("C3 fine placement lost exact unary authority");
                }
                result = Objects.requireNonNull(authority.exactLocalPlacementUnaryPreflight(
                                input.zone(),
                                ordinal,
                                template.evidence(),
                                template.envelope(),
                                template.gateway(),
                                cell.point()),
                        "C3 fine exact unary receipt");
            }

            // A receipt that does not match this zone, ordinal, template hash and anchor is
            // treated as a broken invariant, not as a placement rejection.
            if (!result.matches(input.zone(), ordinal, template.evidence().templateHash(), cell.point())) {
                throw new IllegalStateException("C3 fine exact unary receipt differs from its placement");
            }
            PlacementAttempt attempt;
            if (!result.accepted()) {
                // A rejected receipt may carry only these stages, and any other stage is a state
                // error. Fleet-trader separation is never part of the receipt and is checked below
                // against this context.
                switch (result.failureStage()) {
                    case EXACT_LOCATION -> exactLocationRejects++;
                    case SURFACE_PREFLIGHT, FINAL_ENVELOPE -> nativeEnvelopeRejects++;
                    case GATEWAY, WORLD_COORDINATE -> gatewayRejects++;
                    default -> throw new IllegalStateException(
                            "invalid rejected C3 fine unary stage: " + result.failureStage());
                }
                attempt = PlacementAttempt.rejected(
                        result.failureStage(), result.failureReason(), result.failure());
            } else if (result.routingAuthorityRevision() != routingGrid.routingAuthorityRevision()
                    && !result.gatewayStillAuthorized(routingGrid)) {
                gatewayRejects++;
                attempt = PlacementAttempt.rejected(
                        ExactPlacementFailureStage.GATEWAY,
                        ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                        "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal);
            } else {
                C3LocalPlaceTemplatePlanner.TemplateIdentity identity = template.identity();
                if (identity.traderRole() != RegionalSettlementPlan.TraderRole.NONE
                        && !separatedFromEarlierFleetTraders(template, cell.point())) {
                    exactLocationRejects++;
                    attempt = PlacementAttempt.rejected(
                            ExactPlacementFailureStage.FLEET_TRADER,
                            ExactPlacementFailureReason.FLEET_TRADER_ENVELOPE_GAP,
                            "C3_FLEET_TRADER_ENVELOPE_GAP:ordinal=" + ordinal);
                } else {
                    RegionalRouteAnchor anchor = new RegionalRouteAnchor(
                            result.gatewayPoint(),
                            result.gatewaySample().surfaceY());
                    RegionalSettlementPlan.Location location = new RegionalSettlementPlan.Location(
                            identity.locationId(),
                            cell.point(),
                            result.anchorSample().surfaceY(),
                            identity.role().envelopeRadiusBlocks(),
                            cell.inlandClearanceBlocks(),
                            identity.role(),
                            identity.traderRole(),
                            identity.plotCount(),
                            template.evidence(),
                            template.gateway(),
                            anchor,
                            template.envelope(),
                            result.certificate());
                    acceptedSeals++;
                    attempt = PlacementAttempt.accepted(new C3Placement(template, location));
                }
            }
            if (attempt.placement() == null) {
                attempt = attempt.withFailureContext(attempt.failure()
                        + ";zone=" + input.zone().serializedName()
                        + ";anchor=" + cell.point().x() + "," + cell.point().z()
                        + ";template_hash=" + template.evidence().templateHash()
                        + ";proposal=" + (targetedReplans + 1)
                        + ";maximum_proposals=9");
            }
            return attempt;
        }

        /**
         * Runs the surface preflight unconditionally, unlike the evaluation path, which honours
         * the catalog's exactSurfacePreflight flag.
         */
        private boolean exactLocalEnvelopeSurfacePreflightClear(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            return gridBuild.exactLocalEnvelopeSurfacePreflight(template.envelope(), point).clear();
        }

        private Optional<C3Placement> placeForCombinationSearch(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                C3LocalPlaceCatalog.FineCandidateAuthority authority,
                int index) {
            int ordinal = template.identity().ordinal();
            // The authority must be the catalog's current one and the template the very instance
            // the catalog holds for its ordinal.
            if (authority != catalog.fineCandidateAuthority()
                    || catalog.template(ordinal) != template
                    || !authority.supports(ordinal, index)) {
                throw new IllegalArgumentException("C3 fine placement escaped its ordinal authority");
            }
            int x = authority.x(index);
            int z = authority.z(index);
            // A route-rejected fine anchor returns empty before any cache lookup, leaving the
            // cache and lastFailure untouched.
            if (fineRouteRejected(template, x, z)) {
                return Optional.empty();
            }
            long key = finePlacementCacheKey(ordinal, index);
            FinePlacementCache cache = Objects.requireNonNull(
                    this.fineCache, "C3 fine placement cache");
            PlacementAttempt cachedAttempt = cache.get(key);
            if (cachedAttempt != null) {
                long routingAuthorityRevision = routingGrid.routingAuthorityRevision();
                RoutingAuthorityCacheDecision decision = routingAuthorityCacheDecision(
                        cachedAttempt.placement() != null,
                        cache.routingAuthorityRevision(key),
                        routingAuthorityRevision,
                        () -> gatewayStillAuthorized(cachedAttempt.placement().location()));
                if (decision == RoutingAuthorityCacheDecision.REJECT) {
                    gatewayRejects++;
                    PlacementAttempt rejection = gatewayAuthorityRejection(
                            template, new RegionalSettlementPlan.Point(x, z));
                    cache.put(key, rejection, routingAuthorityRevision);
                    lastFailure = rejection.failure();
                    return Optional.empty();
                }
                if (decision == RoutingAuthorityCacheDecision.RESTAMP) {
                    cache.restamp(key, routingAuthorityRevision);
                }
                cacheHits++;
                lastFailure = cachedAttempt.failure();
                // A cached rejection yields empty, while its failure text is still kept in
                // lastFailure.
                return Optional.ofNullable(cachedAttempt.placement());
            }

            // The counter is advanced before evaluating, so an evaluation that throws has still
            // been counted.
            fineExactEvaluations = nextFineExactEvaluation(fineExactEvaluations, 32_768L);
            // Fine candidates carry no clearance or suitability evidence, so both are 0 and an
            // accepted location records 0 inland clearance. The UsableCell constructor still
            // rejects coordinates beyond the world border.
            PlacementAttempt freshAttempt = evaluateExactPlacement(
                    template,
                    new UsableCell(
                            new RegionalSettlementPlan.Point(x, z),
                            authority.surfaceY(index),
                            0,
                            0));
            cache.put(key, freshAttempt, routingGrid.routingAuthorityRevision());
            lastFailure = freshAttempt.failure();
            return Optional.ofNullable(freshAttempt.placement());
        }

        private boolean gatewayStillAuthorized(RegionalSettlementPlan.Location location) {
            return DynamicRegionalPlanner.gatewayStillAuthorized(
                    routingGrid, Objects.requireNonNull(location, "cached placement location"));
        }

        /**
         * Builds the same failure context as evaluateExactPlacement, for rejections produced by a
         * failed revision check.
         */
        private PlacementAttempt gatewayAuthorityRejection(
                C3LocalPlaceTemplatePlanner.C3LocalPlaceTemplate template,
                RegionalSettlementPlan.Point point) {
            int ordinal = template.identity().ordinal();
            return PlacementAttempt.rejected(
                            ExactPlacementFailureStage.GATEWAY,
                            ExactPlacementFailureReason.GATEWAY_OUTWARD_PORT_NOT_ROUTABLE,
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal)
                    .withFailureContext(
                            "C3_GATEWAY_OUTWARD_PORT_NOT_ROUTABLE:ordinal=" + ordinal
                                    + ";zone=" + input.zone().serializedName()
                                    + ";anchor=" + point.x() + "," + point.z()
                                    + ";template_hash=" + template.evidence().templateHash()
                                    + ";proposal=" + (targetedReplans + 1)
                                    + ";maximum_proposals=9");
        }

        private static long finePlacementCacheKey(int ordinal, int index) {
            // The ordinal fills the high 32 bits and the index the low 32 bits as unsigned, then 1
            // is added so ordinal 0 with index 0 never yields key 0. For example, ordinal 2 and
            // index 5 give (2 << 32) | 5 = 8589934597, stored as 8589934598. Math.addExact throws
            // only for ordinal Integer.MAX_VALUE with index -1.
            return Math.addExact(((long) ordinal << 32) | ((long) index & 0xffff_ffffL), 1L);
        }

        private String lastFailure() {
            return lastFailure;
        }

        private FineNonTraderWorkBudget fineNonTraderWorkBudget() {
            return Objects.requireNonNull(
                    this.fineNonTraderWorkBudget,
                    "C3 fine nontrader ranking escaped its fine placement context");
        }

        private FineCspProductionSearch fineCspSearch(
                List<UsableCell> cells,
                long evaluationLimit,
                int minTarget,
                int maxTarget) {
            if (catalog.fineCandidateAuthority() == null) {
                throw new IllegalStateException("fine CSP escaped into ordinary placement authority");
            }
            // The search is created once per context. Later calls must request the same target
            // band, and their cells and evaluation limit are ignored.
            if (fineCspSearch == null) {
                fineCspSearch = new FineCspProductionSearch(
                        input, cells, evaluationLimit, catalog, this, minTarget, maxTarget);
            } else if (!fineCspSearch.matchesBand(minTarget, maxTarget)) {
                throw new IllegalStateException(
                        "one fine placement context cannot change its CSP target band");
            }
            return fineCspSearch;
        }

        /**
         * Freezing needs a fine authority and a search already created by fineCspSearch.
         */
        private void freezeFineAcceptedTarget(int index) {
            if (catalog.fineCandidateAuthority() == null || fineCspSearch == null) {
                throw new IllegalStateException(
                        "C3 fine target freeze escaped its successful placement search");
            }
            fineCspSearch.freezeAcceptedTarget(index);
        }

        private FineRowStreamWorkspace fineNonTraderWorkspace() {
            return Objects.requireNonNull(
                    this.fineNonTraderWorkspace,
                    "C3 fine nontrader workspace escaped its fine placement context");
        }

        private FinePrimaryDistanceCache finePrimaryDistanceCache() {
            return Objects.requireNonNull(
                    this.finePrimaryDistanceCache,
                    "C3 fine primary-distance cache escaped its fine placement context");
        }

        /**
         * The memo is prepared against the catalog's current fine candidate authority. It is
         * absent in a context without fine placement, and then this throws.
         */
        private FineBranchDistanceMemo prepareFineBranchDistanceMemo(
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes) {
            return Objects.requireNonNull(
                            this.fineBranchDistanceMemo,
                            "C3 fine branch-distance memo escaped its fine placement context")
                    .prepare(catalog.fineCandidateAuthority(), envelopes);
        }

        /**
         * Like prepareFineBranchDistanceMemo, but passes the stable range of envelopes through to
         * the memo.
         */
        private FineBranchDistanceMemo prepareFineBranchDistanceMemoStable(
                LocalPlaceEnvelope.PlacedEnvelope[] envelopes,
                int stableStart, int stableEnd) {
            return Objects.requireNonNull(
                            this.fineBranchDistanceMemo,
                            "C3 fine branch-distance memo escaped its fine placement context")
                    .prepareStablePrefix(catalog.fineCandidateAuthority(), envelopes,
                            stableStart, stableEnd);
        }

        private void resetFineBranchDistanceMemo() {
            Objects.requireNonNull(
                    this.fineBranchDistanceMemo,
                    "C3 fine branch-distance memo escaped its fine placement context").resetActiveBranch();
        }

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
     * Inclusive limit on the absolute value of either horizontal coordinate.
     */
    private static final long WORLD_BORDER_BLOCKS = 30_000_000L;

/*
 * Plans trader and non-trader placements for one zone. It learns route failures as pair nogoods
 * and reachability cuts, and those then prune later candidate selections.
 */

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

    private static final class RequiredRouteFailure extends RuntimeException {
        private final int left;
        private final int right;
        private final String fromId;
        private final String toId;
        private final RequiredRouteFailureReason reason;
        private final int rejectedEndpointOrdinal;
        private final RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness;

        private RequiredRouteFailure(int left, int right, String fromId, String toId,
                                     RequiredRouteFailureReason reason,
                                     int rejectedEndpointOrdinal,
                                     RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            // The endpoint indexes must satisfy 0 <= left < right, and both ids must be non-blank.
            if (left < 0 || right <= left || fromId == null || fromId.isBlank() || toId == null || toId.isBlank()) {
                throw new IllegalArgumentException("invalid required-route failure");
            }
            this.left = left;
            this.right = right;
            this.fromId = fromId;
            this.toId = toId;
            this.reason = Objects.requireNonNull(reason, "required route failure reason");
            // The endpoint ordinal is non-negative exactly when the reason is
            // ENDPOINT_AUTHORITY_CHANGED. Every other reason must pass a negative value such as
            // -1.
            if ((reason == RequiredRouteFailureReason.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority failure may identify an endpoint");
            }
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            // A reachability cut is allowed only with COMPLETE_DISCONNECTED, and even there it may
            // be null.
            if (reachabilityCutWitness != null
                    && reason != RequiredRouteFailureReason.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        private int left() { return left; }
        private int right() { return right; }
        private String fromId() { return fromId; }
        private String toId() { return toId; }
        private RequiredRouteFailureReason reason() { return reason; }
        private int rejectedEndpointOrdinal() { return rejectedEndpointOrdinal; }
        private RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness() {
            return reachabilityCutWitness;
        }
    }

    private record RouteResolution(RouteResolutionStatus status,
                                   RegionalGridRoutePlanner.Route route,
                                   String detail,
                                   int rejectedEndpointOrdinal,
                                   RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
        private RouteResolution(RouteResolutionStatus status,
                                RegionalGridRoutePlanner.Route route, String detail,
                                int rejectedEndpointOrdinal,
                                RegionalGridRoutePlanner.ReachabilityCutWitness reachabilityCutWitness) {
            status = Objects.requireNonNull(status, "regional route resolution status");
            // A null detail is stored as "", so detail() never returns null.
            detail = detail == null ? "" : detail;
            // A route is present exactly when the status is VERIFIED_ROUTE. Every failure status
            // must pass null.
            if ((status == RouteResolutionStatus.VERIFIED_ROUTE) != (route != null)) {
                throw new IllegalArgumentException("only a verified regional route may carry route evidence");
            }
            if (reachabilityCutWitness != null
                    && status != RouteResolutionStatus.COMPLETE_DISCONNECTED) {
                throw new IllegalArgumentException("only complete disconnection may carry a reachability cut");
            }
            if ((status == RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED)
                    != (rejectedEndpointOrdinal >= 0)) {
                throw new IllegalArgumentException("only an endpoint-authority result may identify an endpoint");
            }
            this.status = status;
            this.route = route;
            this.detail = detail;
            this.rejectedEndpointOrdinal = rejectedEndpointOrdinal;
            this.reachabilityCutWitness = reachabilityCutWitness;
        }

        /**
         * A verified result always carries a non-null route.
         */
        private static RouteResolution verified(RegionalGridRoutePlanner.Route route) {
            return new RouteResolution(RouteResolutionStatus.VERIFIED_ROUTE,
                    Objects.requireNonNull(route, "verified regional route"), "", -1, null);
        }

        private static RouteResolution completeDisconnected() {
            return completeDisconnected(null);
        }

        private static RouteResolution completeDisconnected(
                RegionalGridRoutePlanner.ReachabilityCutWitness witness) {
            return new RouteResolution(RouteResolutionStatus.COMPLETE_DISCONNECTED, null, "", -1, witness);
        }

        private static RouteResolution workLimit() {
            return new RouteResolution(RouteResolutionStatus.WORK_LIMIT, null, "", -1, null);
        }

        private static RouteResolution endpointAuthorityChanged(int rejectedEndpointOrdinal) {
            // The ordinal must be >= 0, or the canonical constructor throws.
            return new RouteResolution(RouteResolutionStatus.ENDPOINT_AUTHORITY_CHANGED, null,
                    "routing seal invalidated a selected gateway stub",
                    rejectedEndpointOrdinal, null);
        }

        private static RouteResolution authorityError(String detail) {
            return new RouteResolution(RouteResolutionStatus.AUTHORITY_ERROR, null, detail, -1, null);
        }
    }

    /**
     * This is a route cache bounded by a modeled byte count derived from center-line length, not
     * by measured memory.
     */
    static final class AcceptedRouteCache {
        private static final long MODELED_ENTRY_BYTES = 512L;
        private static final long MODELED_POINT_BYTES = 96L;

        private final long maximumModeledBytes;
        private final LinkedHashMap<RouteCacheKey, WeightedRoute> routes = new LinkedHashMap<>();
        private long retainedModeledBytes;

        /**
         * The budget must be at least 1.
         */
        AcceptedRouteCache(long maximumModeledBytes) {
            if (maximumModeledBytes < 1L) {
                throw new IllegalArgumentException(
                        "accepted regional route cache byte budget must be positive");
            }
            this.maximumModeledBytes = maximumModeledBytes;
        }

        /**
         * This returns null when the key is absent or was evicted.
         */
        RegionalGridRoutePlanner.Route get(RouteCacheKey key) {
            WeightedRoute route = routes.get(Objects.requireNonNull(key, "accepted regional route cache key"));
            return route == null ? null : route.route();
        }

        void putIfAbsent(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            Objects.requireNonNull(key, "accepted regional route cache key");
            Objects.requireNonNull(route, "accepted regional route");
            // An existing key keeps its place and is not re-weighed. Neither get nor putIfAbsent
            // reorders entries, so eviction is first-in-first-out, not least-recently-used.
            if (routes.containsKey(key)) {
                return;
            }
            long modeledWeight = modeledWeight(route);
            if (modeledWeight > maximumModeledBytes) {
                // A route heavier than the whole budget is not cached.
                return;
            }
            // This loop always ends with a non-empty map when it calls next(). The weight is at
            // most the budget, so once every entry is evicted the retained total is 0 and the new
            // route fits.
            while (retainedModeledBytes + modeledWeight > maximumModeledBytes) {
                // Evict the earliest accepted route first (insertion order).
                var iterator = routes.entrySet().iterator();
                var evicted = iterator.next();
                retainedModeledBytes -= evicted.getValue().modeledBytes();
                iterator.remove();
            }
            routes.put(key, new WeightedRoute(route, modeledWeight));
            retainedModeledBytes += modeledWeight;
        }

        int size() {
            return routes.size();
        }

        long retainedModeledBytes() {
            return retainedModeledBytes;
        }

        long maximumModeledBytes() {
            return maximumModeledBytes;
        }

        /**
         * Example: a route with 10 center-line points weighs 512 + 96 × 10 = 1472 modeled bytes.
         * Overflow throws ArithmeticException instead of wrapping to a small weight.
         */
        static long modeledWeight(RegionalGridRoutePlanner.Route route) {
            return Math.addExact(MODELED_ENTRY_BYTES,
                    Math.multiplyExact(MODELED_POINT_BYTES,
                            Objects.requireNonNull(route, "accepted regional route").centerLine().size()));
        }

        private record WeightedRoute(RegionalGridRoutePlanner.Route route, long modeledBytes) {}
    }

    /**
     * This holds the search-count and expansion budgets shared by all route searches for one set
     * of 1 to 15 locations. It also holds the accepted-route cache and the rejected optional keys.
     */
    private static final class RouteAttemptContext {
        private final int nominalExactBudget;
        private final int expansionBudget;
        /**
         * 8,388,608 modeled bytes holds about 5,698 routes of 10 points each. A single route fits
         * only up to 87,376 points: (8,388,608 − 512) / 96.
         */
        private final AcceptedRouteCache accepted = new AcceptedRouteCache(8388608L);
        /**
         * Keys added here are never removed, and this set has no byte budget.
         */
        private final Set<RouteCacheKey> optionalRejected = new HashSet<>();
        private int searches;
        private int maximumExpansions;
        private int totalExpansions;

        private RouteAttemptContext(int locations) {
            // Only 1 to 15 locations are accepted.
            if (locations < 1 || locations > 15) {
                throw new IllegalArgumentException("route attempt context needs 1..15 locations");
            }
            // Example: 5 locations give 19 nominal searches and 750,000 expansions. 15 locations
            // give 49, capped to 48, and exactly 2,250,000.
            this.nominalExactBudget = Math.min(48, 3 * locations + 4);
            this.expansionBudget = Math.min(2250000, 150_000 * locations);
        }

        // Returns the expansion cap for the next search, or 0 when no search may start.
        private int beginSearch(boolean mandatory) {
            // Mandatory searches skip the search-count limit but still stop once the shared
            // expansion budget is used up. searches can therefore exceed nominalExactBudget.
            if (!mandatory && searches >= nominalExactBudget) {
                return 0;
            }
            int remainingExpansions = expansionBudget - totalExpansions;
            if (remainingExpansions <= 0) {
                return 0;
            }
            searches++;
            // Each search is capped at 65,536 expansions, or at whatever remains if less. Example:
            // 10,000 remaining gives a cap of 10,000.
            return Math.min(65536, remainingExpansions);
        }

        private void accountExpansions(int expansions) {
            maximumExpansions = Math.max(maximumExpansions, expansions);
            // totalExpansions throws on int overflow. maximumExpansions records the largest single
            // search, not a sum.
            totalExpansions = Math.addExact(totalExpansions, expansions);
        }

        private RegionalGridRoutePlanner.Route accepted(RouteCacheKey key) {
            return accepted.get(key);
        }

        private boolean optionalRejected(RouteCacheKey key) {
            return optionalRejected.contains(key);
        }

        private void accept(RouteCacheKey key, RegionalGridRoutePlanner.Route route) {
            accepted.putIfAbsent(key, route);
        }

        private void rejectOptional(RouteCacheKey key) {
            optionalRejected.add(key);
        }

        private int optionalRejectedCount() {
            return optionalRejected.size();
        }

        private int nominalExactBudget() {
            return nominalExactBudget;
        }

        /**
         * This reports the actual search count when mandatory searches went past the nominal
         * budget.
         */
        private int publishedExactBudget() {
            return Math.max(nominalExactBudget, searches);
        }

        private int expansionBudget() {
            return expansionBudget;
        }

        private int searches() {
            return searches;
        }

        private int maximumExpansions() {
            return maximumExpansions;
        }

        private int totalExpansions() {
            return totalExpansions;
        }
    }

    /**
     * Lower penalties come first, then higher suitability, then tie, and the point comes last. Two
     * distinct cells therefore never compare equal.
     */
    private static final Comparator<TraderCandidate> TRADER_CANDIDATE_ORDER =
            Comparator.comparingInt(TraderCandidate::preferencePenalty)
                    .thenComparingInt(TraderCandidate::middlePenalty)
                    .thenComparing(Comparator.comparingInt((TraderCandidate candidate) ->
                            candidate.cell().suitabilityScore()).reversed())
                    .thenComparingLong(TraderCandidate::tie)
                    .thenComparing(candidate -> candidate.cell().point(), POINT_ORDER);

    /**
     * Pairs order the same way as single candidates. Both points come last, so distinct pairs
     * never compare equal.
     */
    private static final Comparator<TraderPair> TRADER_PAIR_ORDER =
            Comparator.comparingInt(TraderPair::preferencePenalty)
                    .thenComparingInt(TraderPair::middlePenalty)
                    .thenComparing(Comparator.comparingInt(TraderPair::suitabilityScore)
                            .reversed())
                    .thenComparingLong(TraderPair::tie)
                    .thenComparing(pair -> pair.first().cell().point(), POINT_ORDER)
                    .thenComparing(pair -> pair.second().cell().point(), POINT_ORDER);
}

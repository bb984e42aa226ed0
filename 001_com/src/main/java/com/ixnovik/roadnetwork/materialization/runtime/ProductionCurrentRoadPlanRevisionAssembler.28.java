/*
 * Holds the immutable value types used while assembling a road plan revision: terrain reads that
 * can be replayed against a `DtcV4TerrainView`, map keys for cached terrain and earthwork queries,
 * and the state, keys, labels and linked nodes of a detour search. Construction states and detour
 * keys are totally ordered so they can sit in sorted structures. Endpoint tangent rules and the
 * ramp prefilter are applied per candidate. `CompletedProfileQueryState` captures every cache of a
 * finished `ProfileQueryContext` into unmodifiable copies and later pours them back into a
 * brand-new context. It checks a query-count rule on the way in and refuses contexts that hold
 * partial or stale state.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.ixnovik.roadnetwork.structure.physical.support.CutCoverPortalEarthworkCompiler;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Every type in the shown body is a record or enum that validates itself in its constructor, so an
 * invalid instance fails at creation rather than partway through a search.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * `minimumY` matters only for `ENGINEERING` and `VERTICAL` reads, and `maximumY` only for
     * `VERTICAL`; a `SURFACE` read ignores both bounds. `expected` must be non-null, because
     * `replay` calls `equals` on it.
     */
    private record LocalEarthworkRead(
            LocalEarthworkReadKind kind,
            int x,
            int z,
            int minimumY,
            int maximumY,
            Object expected
    ) {

        // Re-reads the recorded column and fails if the terrain no longer matches what was observed.
        private void replay(DtcV4TerrainView view) {
            // This switch expression has no default branch, so adding a constant to
            // `LocalEarthworkReadKind` will not compile until it gets a case here.
            Object current = switch (kind) {
                case SURFACE -> view.plannedSurface(x, z);
                case ENGINEERING -> view.plannedEngineeringColumn(x, z, minimumY);
                case VERTICAL -> view.plannedVerticalColumn(x, z, minimumY, maximumY);
            };
            // Comparison relies on value equality of the view's result objects, so a fresh but
            // equal reading passes and any differing field aborts the caller.
            if (!expected.equals(current)) {
                throw new IllegalStateException("LOCAL_EARTHWORK_DEPENDENCY_CHANGED");
            }
        }
    }

    private record HorizontalWaypoint(int x, int z) {
    }

    /**
     * Record equality on all three components makes this usable as a hash key; the same x/z at a
     * different route height is a separate cache entry.
     */
    private record EngineeringColumnKey(int x, int z, int routeY) {
    }

    /**
     * The step components keep straight banks in different travel directions apart, even on the
     * same cell and height.
     */
    private record BridgeBankKey(int x, int z, int routeY, int stepX, int stepZ) {
    }

    /**
     * Turn keys carry both the incoming and the outgoing step, so the same cell with a different
     * turn is compiled and cached separately.
     */
    private record BridgeTurnBankKey(
            int x,
            int z,
            int routeY,
            int incomingX,
            int incomingZ,
            int outgoingX,
            int outgoingZ
    ) {
    }

    private record CutCoverKey(int x, int z, int routeY, int stepX, int stepZ) {
    }

    private record CurveCutCoverKey(
            int x,
            int z,
            int routeY,
            int incomingX,
            int incomingZ,
            int outgoingX,
            int outgoingZ
    ) {
    }

    /**
     * Pairs a result with the terrain reads it depended on, so the result can be revalidated by
     * replaying each read.
     */
    private record CompletedLocalEarthwork(Object result, List<LocalEarthworkRead> reads) {

        private CompletedLocalEarthwork {
            Objects.requireNonNull(result, "completed local earthwork");
            // `List.copyOf` rejects a null list or null elements and yields an unmodifiable list,
            // so later changes to the caller's list never reach this record.
            List<LocalEarthworkRead> copy = List.copyOf(reads);
            reads = copy;
        }
    }

    /**
     * Keeps only ground height, surface kind and foundation flag from an engineering column; these
     * are the values stored in `paidBearingFacts`.
     */
    private record BridgeBearingFacts(
            int groundY,
            DtcV4TerrainView.SurfaceKind kind,
            boolean foundationFullBlock
    ) {

        private static BridgeBearingFacts from(DtcV4TerrainView.PlannedEngineeringColumn column) {
            return new BridgeBearingFacts(column.groundY(), column.kind(), column.foundationFullBlock());
        }
    }

    /**
     * Declaration order is significant: `DetourConstructionState.compareTo` sorts by this enum's
     * ordinal first, so reordering constants changes search ordering.
     */
    enum DetourConstructionMode {
        ORDINARY,
        OPEN_WATER,
        CLOSED_WATER_UNPROVEN,
        UNRESOLVED_ENGINEERING
    }

    record DetourConstructionState(
            int minimumY,
            int maximumY,
            DetourConstructionMode mode,
            int waterEntryX,
            int waterEntryZ,
            int bridgeMinimumY,
            int bridgeMaximumY
    ) implements Comparable<DetourConstructionState> {

        DetourConstructionState {
            Objects.requireNonNull(mode, "mode");
            // Allowed heights span -4096 to 4095 and the band may be a single height. For example,
            // (70, 60) is rejected because the minimum exceeds the maximum.
            if (minimumY < -4096 || maximumY > 4095 || minimumY > maximumY) {
                throw new IllegalArgumentException("INVALID_DETOUR_CONSTRUCTION_BAND");
            }
            // Only water modes may carry a water entry point.
            if (mode != DetourConstructionMode.OPEN_WATER && mode != DetourConstructionMode.CLOSED_WATER_UNPROVEN
                    && (waterEntryX != 0 || waterEntryZ != 0)) {
                throw new IllegalArgumentException("UNBOUND_DETOUR_WATER_ENTRY");
            }
            // The bridge band must nest inside the main band. For example, `ordinary(60, 70, 62,
            // 80)` throws because 80 exceeds 70.
            if (bridgeMinimumY < minimumY || bridgeMaximumY > maximumY || bridgeMinimumY > bridgeMaximumY) {
                throw new IllegalArgumentException("INVALID_DETOUR_PREFERRED_BAND");
            }
        }

        /**
         * Uses the whole band as the bridge band and (0, 0) as the water entry, which the
         * constructor requires for non-water modes.
         */
        static DetourConstructionState ordinary(int minimumY, int maximumY) {
            return new DetourConstructionState(minimumY, maximumY, DetourConstructionMode.ORDINARY, 0, 0,
                    minimumY, maximumY);
        }

        static DetourConstructionState ordinary(int minimumY, int maximumY, int bridgeMinimumY, int bridgeMaximumY) {
            return new DetourConstructionState(minimumY, maximumY, DetourConstructionMode.ORDINARY, 0, 0,
                    bridgeMinimumY, bridgeMaximumY);
        }

        static DetourConstructionState openWater(
                int minimumY,
                int maximumY,
                int bridgeMinimumY,
                int bridgeMaximumY,
                int waterEntryX,
                int waterEntryZ
        ) {
            return new DetourConstructionState(minimumY, maximumY, DetourConstructionMode.OPEN_WATER,
                    waterEntryX, waterEntryZ, bridgeMinimumY, bridgeMaximumY);
        }

        static DetourConstructionState closedWater(
                int minimumY,
                int maximumY,
                int bridgeMinimumY,
                int bridgeMaximumY,
                int waterEntryX,
                int waterEntryZ
        ) {
            return new DetourConstructionState(minimumY, maximumY, DetourConstructionMode.CLOSED_WATER_UNPROVEN,
                    waterEntryX, waterEntryZ, bridgeMinimumY, bridgeMaximumY);
        }

        /**
         * Like `ordinary`, the bridge band equals the full band and no water entry is recorded;
         * only the mode differs.
         */
        static DetourConstructionState unresolved(int minimumY, int maximumY) {
            return new DetourConstructionState(minimumY, maximumY, DetourConstructionMode.UNRESOLVED_ENGINEERING,
                    0, 0, minimumY, maximumY);
        }

        /**
         * Lexicographic over all seven components, with mode first. Every record component takes
         * part, so the result is zero exactly when `equals` holds, which keeps sorted collections
         * consistent.
         */
        @Override
        public int compareTo(DetourConstructionState other) {
            int order = mode.compareTo(other.mode);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(minimumY, other.minimumY);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(maximumY, other.maximumY);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(waterEntryX, other.waterEntryX);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(waterEntryZ, other.waterEntryZ);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(bridgeMinimumY, other.bridgeMinimumY);
            return order != 0 ? order : Integer.compare(bridgeMaximumY, other.bridgeMaximumY);
        }
    }

    /**
     * Cost is a non-negative long; zero-cost transitions are allowed.
     */
    private record DetourConstructionTransition(long cost, DetourConstructionState construction) {

        private DetourConstructionTransition {
            Objects.requireNonNull(construction, "construction");
            if (cost < 0L) {
                throw new IllegalArgumentException("INVALID_DETOUR_COST");
            }
        }
    }

    private record DetourEdgeQueryDemand(int logical, int provider) {
    }

    /**
     * `direction` ranges from -1 to 3, where -1 marks the initial key. Grid indices are
     * non-negative.
     */
    record DetourKey(
            int xIndex,
            int zIndex,
            int direction,
            boolean hasTurn,
            int straightRunBlocks,
            int compactedRunBlocks,
            DetourConstructionState construction
    ) implements Comparable<DetourKey> {

        DetourKey {
            Objects.requireNonNull(construction, "construction");
            if (xIndex < 0 || zIndex < 0 || direction < -1 || direction > 3) {
                throw new IllegalArgumentException("INVALID_DETOUR_KEY");
            }
            // This evaluates to 12. A directed key therefore needs `straightRunBlocks` from 1 to
            // 12 and `compactedRunBlocks` from 1 to 256. For example, direction 2 with a straight
            // run of 13 throws `INVALID_DETOUR_HISTORY`.
            int maximumStraightRun = Math.multiplyExact(2, 6);
            if (direction < 0) {
                // The initial key has no direction and therefore no run history.
                if (hasTurn || straightRunBlocks != 0 || compactedRunBlocks != 0) {
                    throw new IllegalArgumentException("INVALID_INITIAL_DETOUR_KEY");
                }
            } else if (straightRunBlocks < 1 || straightRunBlocks > maximumStraightRun || compactedRunBlocks < 1
                    || compactedRunBlocks > 256) {
                throw new IllegalArgumentException("INVALID_DETOUR_HISTORY");
            }
        }

        @Override
        public int compareTo(DetourKey other) {
            // Position comes first, then direction, turn flag and run lengths, with the
            // construction state as the final tie-break. All components are compared, so ordering
            // agrees with `equals`.
            int order = Integer.compare(xIndex, other.xIndex);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(zIndex, other.zIndex);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(direction, other.direction);
            if (order != 0) {
                return order;
            }
            order = Boolean.compare(hasTurn, other.hasTurn);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(straightRunBlocks, other.straightRunBlocks);
            if (order != 0) {
                return order;
            }
            order = Integer.compare(compactedRunBlocks, other.compactedRunBlocks);
            return order != 0 ? order : construction.compareTo(other.construction);
        }
    }

    record DetourLabel(
            long traveledBlocks,
            long pathCost,
            int compactedStations,
            int steps,
            int turns,
            int engineeringStraightRunBlocks,
            int failedPrefixCount,
            long sequence
    ) {

        DetourLabel {
            // `compactedStations` must be at least 1 and the engineering straight run is capped at
            // 4096. Every counter and the sequence must be non-negative.
            if (traveledBlocks < 0L || pathCost < 0L || compactedStations < 1 || steps < 0 || turns < 0
                    || engineeringStraightRunBlocks < 0 || engineeringStraightRunBlocks > 4096
                    || failedPrefixCount < 0 || sequence < 0L) {
                throw new IllegalArgumentException("INVALID_DETOUR_LABEL");
            }
        }
    }

    /**
     * Each node links to its predecessor through `previous`, forming a chain that can be walked
     * back to a node whose `previous` is null. The constructor does not check `previous`.
     */
    record DetourSearchNode(
            DetourKey key,
            int engineeringStraightRunBlocks,
            int steps,
            int turns,
            int compactedStations,
            long traveledBlocks,
            long pathCost,
            long estimatedCost,
            long sequence,
            DetourSearchNode previous
    ) {

        DetourSearchNode {
            Objects.requireNonNull(key, "key");
            // `estimatedCost` may not fall below `pathCost`, so the estimate never subtracts from
            // cost already paid. For example, `pathCost` 40 with `estimatedCost` 35 throws.
            if (engineeringStraightRunBlocks < 0 || engineeringStraightRunBlocks > 4096 || steps < 0 || turns < 0
                    || compactedStations < 1 || traveledBlocks < 0L || pathCost < 0L || estimatedCost < pathCost
                    || sequence < 0L) {
                throw new IllegalArgumentException("INVALID_DETOUR_SEARCH_NODE");
            }
        }
    }

    /**
     * Each end is either absent (step 0, 0) or a unit cardinal step. A required end carries a flat
     * window of 6 to 21 blocks; an absent end must carry 0.
     */
    record EndpointTangentConstraint(
            int startStepX,
            int startStepZ,
            int endStepX,
            int endStepZ,
            int startFlatBlocks,
            int endFlatBlocks
    ) {

        // A required tangent gets the default flat window of six blocks.
        EndpointTangentConstraint(int startStepX, int startStepZ, int endStepX, int endStepZ) {
            this(startStepX, startStepZ, endStepX, endStepZ,
                    startStepX == 0 && startStepZ == 0 ? 0 : 6,
                    endStepX == 0 && endStepZ == 0 ? 0 : 6);
        }

        EndpointTangentConstraint {
            validateCardinalOrAbsent(startStepX, startStepZ, "start");
            validateCardinalOrAbsent(endStepX, endStepZ, "end");
            validateFlatWindow(startStepX, startStepZ, startFlatBlocks);
            validateFlatWindow(endStepX, endStepZ, endFlatBlocks);
        }

        private static void validateFlatWindow(int stepX, int stepZ, int flatBlocks) {
            boolean absent = stepX == 0 && stepZ == 0;
            // An absent end accepts only 0, and a present end accepts only 6 through 21. For
            // example, step (1, 0) with 5 blocks fails, and (0, 0) with 6 blocks also fails.
            if (absent ? flatBlocks == 0 : flatBlocks >= 6 && flatBlocks <= 21) {
                return;
            }
            throw new IllegalArgumentException("invalid endpoint flat window");
        }

        /**
         * Goes through the four-argument constructor, which assigns 0-block windows to both absent
         * ends.
         */
        private static EndpointTangentConstraint none() {
            return new EndpointTangentConstraint(0, 0, 0, 0);
        }

        private boolean startRequired() {
            return startStepX != 0 || startStepZ != 0;
        }

        private boolean endRequired() {
            return endStepX != 0 || endStepZ != 0;
        }

        /**
         * An unconstrained end accepts any direction; a constrained end needs an exact match of
         * both step components.
         */
        private boolean startMatches(int stepX, int stepZ) {
            return !startRequired() || startStepX == stepX && startStepZ == stepZ;
        }

        private boolean endMatches(int stepX, int stepZ) {
            return !endRequired() || endStepX == stepX && endStepZ == stepZ;
        }

        private static void validateCardinalOrAbsent(int stepX, int stepZ, String end) {
            // The sum of absolute values is 1 only for (±1, 0) and (0, ±1); diagonals such as (1,
            // 1) and longer steps such as (2, 0) are rejected.
            if (stepX == 0 && stepZ == 0 || Math.abs(stepX) + Math.abs(stepZ) == 1) {
                return;
            }
            throw new IllegalArgumentException("invalid " + end + " tangent");
        }
    }

    record ExactProfileCheck(List<Boolean> cutOrFillSegments, int interventionCells) {

        ExactProfileCheck {
            // The copy is unmodifiable and rejects null entries. `interventionCells` must lie from
            // 0 to 1,000,000.
            cutOrFillSegments = List.copyOf(cutOrFillSegments);
            if (interventionCells < 0 || interventionCells > 1000000) {
                throw new IllegalArgumentException("INVALID_PROFILE_INTERVENTION_COUNT");
            }
        }
    }

    record HorizontalProfileStation(int x, int z, int runFromPrevious) {

        HorizontalProfileStation {
            // A run of 0 is permitted; 256 is the largest accepted distance from the previous
            // station.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    record LeftRampGroundPrefilter(
            int footY,
            boolean singleStation,
            boolean risingPrefixReachable,
            boolean descendingStartReachable,
            int highestInteriorGround,
            long descendingMinimumDeck
    ) {

        /**
         * With `footY` 64 and a single station, only ground 64 passes. With several stations and
         * `highestInteriorGround` 66, ground 65 fails and 67 passes if the rising prefix is
         * reachable. Ground below 64 is checked against `descendingMinimumDeck`, widened to long.
         */
        boolean allows(int ground) {
            if (singleStation) {
                return ground == footY;
            }
            if (ground >= footY) {
                return risingPrefixReachable && ground >= highestInteriorGround;
            }
            return descendingStartReachable && ground >= descendingMinimumDeck;
        }
    }

    /**
     * Optional values let a cached "no column here" answer be stored, since `Map.copyOf` throws on
     * null values.
     */
    private record CompletedProfileQueryState(
            Map<Long, DtcV4TerrainView.PlannedSurface> surfaces,
            Map<EngineeringColumnKey, Optional<DtcV4TerrainView.PlannedEngineeringColumn>> engineering,
            Map<Long, BridgeBearingFacts> paidBearingFacts,
            Set<EngineeringColumnKey> bearingFromEngineering,
            Map<VerticalColumnKey, Optional<DtcV4TerrainView.PlannedVerticalColumn>> vertical,
            Map<Long, List<DtcV4TerrainView.PlannedVerticalColumn>> paidVerticalIntervals,
            Map<VerticalColumnKey, DtcV4TerrainView.PlannedVerticalColumn> verticalFromPaidIntervals,
            Map<BridgeBankKey, BridgeBankEarthworkCompiler.Result> bridgeBanks,
            Map<BridgeTurnBankKey, BridgeBankEarthworkCompiler.TurnResult> bridgeTurnBanks,
            Map<CutCoverKey, CutCoverPortalEarthworkCompiler.Result> cutCover,
            Map<CurveCutCoverKey, CutCoverPortalEarthworkCompiler.CurveResult> curveCutCover,
            int paidQueries,
            int surfacesFromEngineering
    ) {

        private CompletedProfileQueryState {
            surfaces = Map.copyOf(surfaces);
            engineering = Map.copyOf(engineering);
            paidBearingFacts = Map.copyOf(paidBearingFacts);
            bearingFromEngineering = Set.copyOf(bearingFromEngineering);
            vertical = Map.copyOf(vertical);
            // Map values here are mutable lists, so each list is copied separately; otherwise
            // later edits to the context's lists would leak into the snapshot.
            paidVerticalIntervals = paidVerticalIntervals.entrySet().stream()
                    .collect(Collectors.toUnmodifiableMap(
                            Map.Entry::getKey,
                            entry -> List.copyOf(entry.getValue())));
            verticalFromPaidIntervals = Map.copyOf(verticalFromPaidIntervals);
            bridgeBanks = Map.copyOf(bridgeBanks);
            bridgeTurnBanks = Map.copyOf(bridgeTurnBanks);
            cutCover = Map.copyOf(cutCover);
            curveCutCover = Map.copyOf(curveCutCover);
            // Surfaces learned from engineering columns were not paid for separately.
            long paidUniqueSurfaces = (long) surfaces.size() - surfacesFromEngineering;
            if (surfacesFromEngineering < 0
                    || surfacesFromEngineering > surfaces.size()
                    || paidQueries < 0
                    || paidQueries > 8192
                    || paidQueries != paidUniqueSurfaces + engineering.size() + vertical.size()) {
                throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_QUERY_MISMATCH");
            }
        }

        private static CompletedProfileQueryState capture(ProfileQueryContext context) {
            // Capture is refused while a direct ranking is active or a bridge-approach or
            // longitudinal-order hint is pending, because none of those are kept in the snapshot.
            if (context.directRankingActive
                    || context.pendingBridgeApproachIntrusion != null
                    || context.pendingLongitudinalOrderHint != null) {
                throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_PARTIAL_STATE");
            }
            return new CompletedProfileQueryState(
                    context.surfaces,
                    context.engineering,
                    context.paidBearingFacts,
                    context.bearingFromEngineering,
                    context.vertical,
                    context.paidVerticalIntervals,
                    context.verticalFromPaidIntervals,
                    context.bridgeBanks,
                    context.bridgeTurnBanks,
                    context.cutCover,
                    context.curveCutCover,
                    context.usedQueries(),
                    context.surfacesFromEngineering);
        }

        private void restoreInto(ProfileQueryContext context) {
            // The target context must be untouched: every cache empty, both counters zero and no
            // pending state, so restoring never merges two searches.
            if (context.usedQueries() != 0
                    || context.directRankingActive
                    || !context.surfaces.isEmpty()
                    || !context.engineering.isEmpty()
                    || !context.paidBearingFacts.isEmpty()
                    || !context.bearingFromEngineering.isEmpty()
                    || !context.vertical.isEmpty()
                    || !context.paidVerticalIntervals.isEmpty()
                    || !context.verticalFromPaidIntervals.isEmpty()
                    || !context.bridgeBanks.isEmpty()
                    || !context.bridgeTurnBanks.isEmpty()
                    || !context.cutCover.isEmpty()
                    || !context.curveCutCover.isEmpty()
                    || context.surfacesFromEngineering != 0
                    || context.pendingBridgeApproachIntrusion != null
                    || context.pendingLongitudinalOrderHint != null) {
                throw new IllegalStateException("PROFILE_COMPLETED_SEARCH_RESTORE_NOT_FRESH");
            }
            // `putAll` and `addAll` write into the context's own collections, which must therefore
            // be mutable.
            context.surfaces.putAll(surfaces);
            context.engineering.putAll(engineering);
            context.paidBearingFacts.putAll(paidBearingFacts);
            context.bearingFromEngineering.addAll(bearingFromEngineering);
            context.vertical.putAll(vertical);
            // Each interval list is re-wrapped in an `ArrayList`, so the context can extend it
            // while the snapshot's unmodifiable copy stays unchanged for later restores.
            paidVerticalIntervals.forEach((key, intervals) -> context.paidVerticalIntervals.put(key,
                    new ArrayList<>(intervals)));
            context.verticalFromPaidIntervals.putAll(verticalFromPaidIntervals);
            context.bridgeBanks.putAll(bridgeBanks);
            context.bridgeTurnBanks.putAll(bridgeTurnBanks);
            context.cutCover.putAll(cutCover);
            context.curveCutCover.putAll(curveCutCover);
            // Counters are restored with the caches, so the restored context keeps the same
            // paid-query accounting the constructor verified.
            context.queries = paidQueries;
            context.surfacesFromEngineering = surfacesFromEngineering;
        }
    }

    /**
     * Including both Y bounds in the key means different height ranges at the same x/z are cached
     * as separate vertical columns.
     */
    private record VerticalColumnKey(
            int x,
            int z,
            int minimumYInclusive,
            int maximumYExclusive
    ) {
    }
}

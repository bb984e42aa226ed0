/*
 * Plans roadside decoration placements along verified vehicle routes and returns either a plan
 * holding every placement or a rejected result holding none. `plan` checks that the three source
 * sets belong together and sorts and bounds the candidates and exclusions. It merges the
 * exclusions into per-route station intervals, then prepares each candidate against route
 * geometry, clearance, spacing and per-chunk limits. Next it scans corridor cross-sections and
 * turn sweeps near the candidates for intersections, and finally expands each candidate into 3D
 * envelope cells. Every step charges work units and counters to one `MutableReceipt`. Any `Abort`,
 * `ArithmeticException` or other `RuntimeException` ends planning with a rejected result whose
 * receipt holds the counters reached so far.
 */
package com.ixnovik.roadnetwork.materialization.vehicle;

import com.ixnovik.roadnetwork.chunk.ChunkKey;
import com.ixnovik.roadnetwork.materialization.VerifiedRouteSurfaceHeightProfile;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.util.CanonicalSha256;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

/** Deterministic, bounded, all-or-nothing roadside decoration placement planner. */
public final class RoadsideDecorationPlanner {
    /**
     * Shared proof tokens passed to the issue factories; their nested classes have private
     * constructors, so only code inside this planner can create them.
     */
    private static final PlacementIssueProof PLACEMENT_ISSUE_PROOF = new PlacementIssueProof();
    private static final PlanIssueProof PLAN_ISSUE_PROOF = new PlanIssueProof();
    /**
     * Default exclusion index root kept in the receipt until `plan` computes the real root; a
     * rejection raised before that point reports this value.
     */
    private static final String EMPTY_EXCLUSION_INDEX_ROOT =
            new CanonicalSha256("dtc-road-network:roadside-decoration-exclusion-index:v1").put(0L).finish();

    /**
     * Marker handed to `RoadsideDecorationPlacement.issue` in `materializePlacement`.
     */
    static final class PlacementIssueProof implements RoadsideDecorationPlacement.IssueProof {
        private PlacementIssueProof() {}
    }

    /**
     * Marker handed to `RoadsideDecorationPlan.issue` once every check and work reservation has
     * passed.
     */
    static final class PlanIssueProof implements RoadsideDecorationPlan.IssueProof {
        private PlanIssueProof() {}
    }

    /**
     * Block column keyed by dimension and x/z only, ignoring height; used to find which candidate
     * first claimed a column and whether a protected corridor cell hits it.
     */
    private record HorizontalCell(String dimension, int x, int z) {}

    /**
     * Orders by dimension name, then by chunk key, so sorted chunk lists come out in a fixed order
     * across runs.
     */
    private record ChunkAddress(String dimension, ChunkKey chunk) implements Comparable<ChunkAddress> {
        @Override
        public int compareTo(ChunkAddress other) {
            int comparison = dimension.compareTo(other.dimension);
            return comparison != 0 ? comparison : chunk.compareTo(other.chunk);
        }
    }

    /**
     * Spacing is tracked per route and decoration kind; the map value is the station ordinal of
     * the last accepted candidate with that key.
     */
    private record SpacingKey(String routeId, RoadsideDecorationKind kind) {}

    /**
     * Inclusive range of station ordinals on one route.
     */
    private record Interval(int first, int last) {}

    /**
     * Geometry of one route; `prepareRoutes` only builds one when the height list is as long as
     * the corridor's station list and has at least two stations.
     */
    private record RouteGeometry(
            CompiledVehicleCorridor compiled,
            List<VerifiedRouteSurfaceHeightProfile.HeightStation> heights,
            VerifiedVehicleTurnProfile turns) {}

    private record RouteIndex(Map<String, RouteGeometry> byId) {}

    /**
     * `anchorColumn` is true for exactly the column at along 0 whose width index equals the
     * asset's `lateralInwardBlocks`, matching the anchor position computed in `prepareCandidate`.
     */
    private record EnvelopeColumn(HorizontalCell horizontal, boolean anchorColumn) {}

    /**
     * Result of `prepareCandidate`, kept until every candidate has passed the intersection scan;
     * columns are ordered along the route first, then across it.
     */
    private record PreparedCandidate(
            RoadsideDecorationCandidate candidate,
            VehicleTravelDirection travelDirection,
            VehicleTravelDirection assetFacing,
            RoadPosition anchor,
            List<EnvelopeColumn> columns) {}

    /**
     * Plans with the default policy and default limits.
     */
    public RoadsideDecorationResult plan(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet,
            Collection<RoadsideDecorationCandidate> candidates,
            Collection<RoadsideDecorationExclusion> exclusions) {
        return plan(
                corridorSet,
                turnProfileSet,
                driveabilitySet,
                candidates,
                exclusions,
                RoadsideDecorationPolicy.defaults(),
                RoadsideDecorationLimits.defaults());
    }

    /**
     * Arguments are null-checked before the try, so a null argument throws directly instead of
     * becoming a rejected result. The order inside matters: cheap budget preflights run before
     * iteration, exclusions are indexed before candidates use them, and the corridor intersection
     * scan runs only once every candidate's horizontal cells are known.
     */
    public RoadsideDecorationResult plan(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            VerifiedVehicleDriveabilitySet driveabilitySet,
            Collection<RoadsideDecorationCandidate> candidates,
            Collection<RoadsideDecorationExclusion> exclusions,
            RoadsideDecorationPolicy policy,
            RoadsideDecorationLimits limits) {
        Objects.requireNonNull(corridorSet, "corridorSet");
        Objects.requireNonNull(turnProfileSet, "turnProfileSet");
        Objects.requireNonNull(driveabilitySet, "driveabilitySet");
        Objects.requireNonNull(candidates, "candidates");
        Objects.requireNonNull(exclusions, "exclusions");
        Objects.requireNonNull(policy, "policy");
        Objects.requireNonNull(limits, "limits");

        // Created before the try so every rejection path can freeze the counters and work units
        // reached up to the failure.
        MutableReceipt receipt =
                new MutableReceipt(corridorSet, turnProfileSet, driveabilitySet, policy, limits);
        try {
            // Each set must report it was issued for the corridor set, and the driveability set
            // also for the turn profile set; otherwise no geometry is read.
            if (!turnProfileSet.issuedFor(corridorSet) || !driveabilitySet.issuedFor(corridorSet, turnProfileSet)) {
                throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                        "vehicle corridor, turn and driveability sets differ");
            }
            // Runs before the candidates are even iterated, so an oversized protected network is
            // rejected without touching candidate data.
            preflightProtectedOccurrences(corridorSet, turnProfileSet, receipt, limits);
            List<RoadsideDecorationCandidate> boundedCandidates =
                    boundedCandidates(candidates, receipt, limits);
            List<RoadsideDecorationExclusion> boundedExclusions =
                    boundedExclusions(exclusions, receipt, limits);
            // The total envelope cell count is checked against its limit before any candidate
            // geometry is built.
            receipt.placementCellsPlanned = plannedCells(boundedCandidates, receipt, limits);
            requireUniqueDecorationIds(boundedCandidates, receipt, limits);
            // Work for the exclusion root is charged before the root is hashed, so an exhausted
            // budget stops planning ahead of the hashing.
            receipt.reserve(indexRootWork(boundedExclusions.size()), limits);
            receipt.exclusionIndexRootSha256 =
                    RoadsideDecorationPlan.exclusionIndexRoot(boundedExclusions);
            Map<String, List<Interval>> exclusionIndex =
                    validateAndIndexExclusions(boundedExclusions, corridorSet, receipt, limits);

            ArrayList<RoadsideDecorationPlacement> placements = new ArrayList<>(boundedCandidates.size());
            // With no candidates, routes are not prepared and no intersection scan runs; the plan
            // then holds only the exclusions and an empty placement list.
            if (!boundedCandidates.isEmpty()) {
                RouteIndex routes = prepareRoutes(corridorSet, turnProfileSet, receipt, limits);
                ArrayList<PreparedCandidate> prepared = new ArrayList<>(boundedCandidates.size());
                // These maps accumulate across candidates in sorted order. `spacing` holds the
                // last accepted ordinal per route and kind, `chunkOccupancy` holds the decoration
                // ids per chunk, and `horizontalCells` maps each column to its first claimant.
                HashMap<SpacingKey, Integer> spacing = new HashMap<>();
                HashMap<ChunkAddress, Set<String>> chunkOccupancy = new HashMap<>();
                HashMap<HorizontalCell, String> horizontalCells = new HashMap<>();
                for (RoadsideDecorationCandidate candidate : boundedCandidates) {
                    prepared.add(prepareCandidate(
                            candidate,
                            routes.byId(),
                            exclusionIndex,
                            corridorSet.sourcePolicy(),
                            policy,
                            spacing,
                            chunkOccupancy,
                            horizontalCells,
                            receipt,
                            limits));
                }
                // Overwrites the running counters with the final map sizes after all candidates
                // were prepared.
                receipt.chunksCompiled = chunkOccupancy.size();
                receipt.candidateHorizontalCells = horizontalCells.size();
                scanProtectedCandidateIntersections(
                        routes, corridorSet, chunkOccupancy.keySet(), horizontalCells, receipt, limits);
                // Shared across all placements so that two decorations claiming the same 3D block
                // are caught even when their horizontal columns were only recorded once.
                HashSet<RoadPosition> occupied = new HashSet<>();
                for (PreparedCandidate candidate : prepared) {
                    placements.add(materializePlacement(candidate, occupied, receipt, limits));
                    // Counted only after the placement was fully built, so a rejected receipt
                    // shows how many placements completed.
                    receipt.placementsReserved++;
                }
            }

            // Charges for the placement index root and for plan issuance before doing that work;
            // the issuance cost uses the final placement, cell and chunk counts.
            receipt.reserve(indexRootWork(placements.size()), limits);
            String placementRoot = RoadsideDecorationPlan.placementIndexRoot(placements);
            receipt.reserve(planIssuanceWork(
                    boundedExclusions.size(), placements.size(), receipt.placementCellsReserved,
                    receipt.chunksCompiled), limits);
            RoadsideDecorationReceipt issuedReceipt = receipt.freeze(RoadsideDecorationFailure.NONE, placementRoot);
            RoadsideDecorationPlan plan = RoadsideDecorationPlan.issue(
                    PLAN_ISSUE_PROOF,
                    corridorSet,
                    turnProfileSet,
                    driveabilitySet,
                    policy,
                    limits,
                    boundedExclusions,
                    placements,
                    issuedReceipt);
            // The detail text "reserved" marks a successful result.
            return new RoadsideDecorationResult(
                    Optional.of(plan), RoadsideDecorationFailure.NONE, "reserved", issuedReceipt);
        } catch (Abort rejection) {
            return rejected(rejection.failure, rejection.getMessage(), receipt);
        } catch (ArithmeticException rejection) {
            return rejected(RoadsideDecorationFailure.COORDINATE_OVERFLOW,
                    rejection.getMessage(), receipt);
        } catch (RuntimeException rejection) {
            return rejected(RoadsideDecorationFailure.UNSTABLE_INPUT,
                    rejection.getMessage(), receipt);
        }
    }

    /**
     * Copies the candidates into natural order while charging one work unit per element. Iteration
     * stops at the first element beyond `maxCandidates`; with a limit of 10, the eleventh element
     * aborts, so an oversized collection is never fully read. A null element throws
     * `NullPointerException`, and the catch-all turns it into `UNSTABLE_INPUT`.
     */
    private static List<RoadsideDecorationCandidate> boundedCandidates(
            Collection<RoadsideDecorationCandidate> candidates,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        ArrayList<RoadsideDecorationCandidate> sorted = new ArrayList<>();
        for (RoadsideDecorationCandidate candidate : candidates) {
            receipt.candidatesSubmitted = Math.incrementExact(receipt.candidatesSubmitted);
            receipt.work(limits);
            if (receipt.candidatesSubmitted > limits.maxCandidates()) {
                throw abort(RoadsideDecorationFailure.CANDIDATE_BUDGET_EXCEEDED,
                        "candidate iteration exceeded limit");
            }
            sorted.add(Objects.requireNonNull(candidate, "candidate"));
        }
        // The sort cost is reserved before sorting, and the copy cost afterwards.
        receipt.reserve(sortWork(sorted.size()), limits);
        sorted.sort(null);
        receipt.reserve(sorted.size(), limits);
        return List.copyOf(sorted);
    }

    /**
     * Same bounded copy-and-sort as for candidates, plus a duplicate check. Equal exclusions that
     * sort next to each other are found by comparing each element with its predecessor, one work
     * unit per pair. The abort detail names only the route id.
     */
    private static List<RoadsideDecorationExclusion> boundedExclusions(
            Collection<RoadsideDecorationExclusion> exclusions,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        ArrayList<RoadsideDecorationExclusion> sorted = new ArrayList<>();
        for (RoadsideDecorationExclusion exclusion : exclusions) {
            receipt.exclusionsSubmitted = Math.incrementExact(receipt.exclusionsSubmitted);
            receipt.work(limits);
            if (receipt.exclusionsSubmitted > limits.maxExclusions()) {
                throw abort(RoadsideDecorationFailure.EXCLUSION_BUDGET_EXCEEDED,
                        "exclusion iteration exceeded limit");
            }
            sorted.add(Objects.requireNonNull(exclusion, "exclusion"));
        }
        receipt.reserve(sortWork(sorted.size()), limits);
        sorted.sort(null);
        for (int index = 1; index < sorted.size(); index++) {
            receipt.work(limits);
            if (sorted.get(index - 1).equals(sorted.get(index))) {
                throw abort(RoadsideDecorationFailure.DUPLICATE_EXCLUSION,
                        sorted.get(index).routeId());
            }
        }
        receipt.reserve(sorted.size(), limits);
        return List.copyOf(sorted);
    }

    /**
     * Sums `envelopeCellCount` over all candidates in a long. The receipt is updated on every
     * step, so a rejection shows the partial sum that crossed the limit. A sum beyond int range
     * throws from `toIntExact` before the limit check and is reported through the
     * `ArithmeticException` path.
     */
    private static int plannedCells(
            List<RoadsideDecorationCandidate> candidates,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        long total = 0;
        for (RoadsideDecorationCandidate candidate : candidates) {
            receipt.work(limits);
            total = Math.addExact(total, candidate.asset().envelopeCellCount());
            receipt.placementCellsPlanned = Math.toIntExact(total);
            if (total > limits.maxPlacementCells()) {
                throw abort(RoadsideDecorationFailure.PLACEMENT_CELL_BUDGET_EXCEEDED,
                        "placement cells=" + total);
            }
        }
        return Math.toIntExact(total);
    }

    /**
     * Estimates the protected cells as compiled corridor stations times corridor width, plus the
     * verified turn sweep cells. Both parts are recorded before the check. For example, 1000
     * stations at width 5 give 5000, and adding 300 sweep cells gives 5300, which is compared with
     * `maxProtectedCellOccurrences`.
     */
    private static void preflightProtectedOccurrences(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        receipt.work(limits);
        long corridorCells = Math.multiplyExact(
                (long) corridorSet.receipt().stationsCompiled(),
                corridorSet.sourcePolicy().corridorWidthBlocks());
        long turnCells = turnProfileSet.receipt().sweepCellsVerified();
        long total = Math.addExact(corridorCells, turnCells);
        receipt.corridorCellOccurrences = Math.toIntExact(corridorCells);
        receipt.turnCellOccurrences = Math.toIntExact(turnCells);
        if (total > limits.maxProtectedCellOccurrences()) {
            throw abort(RoadsideDecorationFailure.PROTECTED_CELL_BUDGET_EXCEEDED,
                    "protected occurrences=" + total);
        }
    }

    /**
     * Decoration ids must be unique across all candidates, because chunk occupancy and the cell
     * maps identify a decoration by its id.
     */
    private static void requireUniqueDecorationIds(
            List<RoadsideDecorationCandidate> candidates,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        HashSet<String> ids = new HashSet<>();
        for (RoadsideDecorationCandidate candidate : candidates) {
            receipt.work(limits);
            if (!ids.add(candidate.decorationId())) {
                throw abort(RoadsideDecorationFailure.DUPLICATE_DECORATION,
                        candidate.decorationId());
            }
        }
    }

    /**
     * Cost model for a sort: count times (ceil(log2 count) + 1), and zero for fewer than two
     * items. For count 5, count-1 is 4, which needs 3 bits, so the cost is 5 × 4 = 20. For count 2
     * the cost is 2 × 2 = 4.
     */
    private static long sortWork(int count) {
        if (count < 2) {
            return 0;
        }
        int depth = 32 - Integer.numberOfLeadingZeros(count - 1);
        return Math.multiplyExact((long) count, Math.addExact(depth, 1));
    }

    /**
     * Issuance cost is 8 plus 5 per exclusion, 5 per placement, 8 per placement cell and 4 per
     * chunk, plus weighted sort costs. With 0 exclusions, 1 placement, 4 cells and 1 chunk: 8 + 5
     * + 8 + 24 + 4 + 2 × sortWork(4) = 49 + 24 = 73.
     */
    private static long planIssuanceWork(
            int exclusions,
            int placements,
            int placementCells,
            int chunksCompiled) {
        long work = 8;
        work = Math.addExact(work, Math.multiplyExact(5L, exclusions));
        work = Math.addExact(work, Math.multiplyExact(5L, placements));
        work = Math.addExact(work, Math.multiplyExact(2L, placementCells));
        work = Math.addExact(work, Math.multiplyExact(6L, placementCells));
        work = Math.addExact(work, Math.multiplyExact(4L, chunksCompiled));
        work = Math.addExact(work, Math.multiplyExact(3L, sortWork(exclusions)));
        work = Math.addExact(work, Math.multiplyExact(3L, sortWork(placements)));
        return Math.addExact(work, Math.multiplyExact(2L, sortWork(placementCells)));
    }

    /**
     * Cost of an index root: two units per entry, plus a sort, plus one. For 3 entries: 6 + 9 + 1
     * = 16.
     */
    private static long indexRootWork(int count) {
        return Math.addExact(Math.addExact(Math.multiplyExact(2L, count), sortWork(count)), 1L);
    }

    /**
     * Cost of issuing one placement: three units per cell, plus a sort of the cells, plus one. For
     * 4 cells: 12 + 12 + 1 = 25.
     */
    private static long placementIssuanceWork(int cells) {
        return Math.addExact(
                Math.addExact(Math.multiplyExact(3L, cells), sortWork(cells)), 1L);
    }

    /**
     * Builds the route map from the compiled corridors. Each route must have a turn profile and a
     * height list as long as its station list, must appear only once, and must have at least two
     * stations. Afterwards the map size must equal both the corridor count and the turn profile
     * count, so no route is missing from either set.
     */
    private static RouteIndex prepareRoutes(
            VerifiedVehicleCorridorSet corridorSet,
            VerifiedVehicleTurnProfileSet turnProfileSet,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        HashMap<String, RouteGeometry> byId = new HashMap<>();
        for (CompiledVehicleCorridor compiled : corridorSet.corridors()) {
            receipt.work(limits);
            String routeId = compiled.routeId();
            List<VerifiedRouteSurfaceHeightProfile.HeightStation> heights =
                    corridorSet.sourceSurfacePlan().heightStationsForRoute(routeId);
            PreparedVehicleCorridor corridor = compiled.corridor();
            VerifiedVehicleTurnProfile turns = turnProfileSet.profile(routeId)
                    .orElseThrow(() -> abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                            routeId + ":turn-profile"));
            // `containsKey` rejects a route id that appears twice among the corridors, under the
            // same station-count detail.
            if (heights.size() != corridor.stationCount() || byId.containsKey(routeId)) {
                throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                        routeId + ":station-count");
            }
            // At least two stations are required because `directionAt` always reads a neighbouring
            // station.
            if (heights.size() < 2) {
                throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                        routeId + ":too-few-stations");
            }
            byId.put(routeId, new RouteGeometry(compiled, heights, turns));
        }
        if (byId.size() != corridorSet.corridorCount()
                || byId.size() != driveableRouteCount(turnProfileSet)) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    "incomplete vehicle-route coverage");
        }
        receipt.reserve(byId.size(), limits);
        return new RouteIndex(Map.copyOf(byId));
    }

    /**
     * Every turn profile counts as one driveable route here; the driveability set itself is not
     * consulted.
     */
    private static int driveableRouteCount(VerifiedVehicleTurnProfileSet turnProfileSet) {
        return turnProfileSet.profileCount();
    }

    /**
     * Derives the step direction between two consecutive stations. They must belong to the same
     * route, have ordinals exactly one apart, and lie in the same dimension. The deltas are
     * computed in long so extreme coordinates cannot wrap, and each must be -1, 0 or 1. Any step
     * that `fromUnitStep` does not map returns null and is treated as a binding mismatch.
     */
    private static VehicleTravelDirection requireDirection(
            VerifiedRouteSurfaceHeightProfile.HeightStation from,
            VerifiedRouteSurfaceHeightProfile.HeightStation to) {
        if (!from.routeId().equals(to.routeId())
                || to.ordinal() != Math.incrementExact(from.ordinal())
                || !from.alignmentPosition().dimension().equals(to.alignmentPosition().dimension())) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    from.routeId() + ":dimension");
        }
        long deltaX = (long) to.alignmentPosition().x() - from.alignmentPosition().x();
        long deltaZ = (long) to.alignmentPosition().z() - from.alignmentPosition().z();
        if (deltaX < -1 || deltaX > 1 || deltaZ < -1 || deltaZ > 1) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    from.routeId() + ":step");
        }
        VehicleTravelDirection direction =
                VehicleTravelDirection.fromUnitStep((int) deltaX, (int) deltaZ);
        if (direction == null) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    from.routeId() + ":step");
        }
        return direction;
    }

    /**
     * Uses the step leaving the station, except at the last station, which uses the step arriving
     * at it. On a five-station route, ordinal 0 uses 0→1 and ordinal 4 uses 3→4.
     */
    private static VehicleTravelDirection directionAt(RouteGeometry route, int ordinal) {
        if (ordinal < 0 || ordinal >= route.heights().size()) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    route.compiled().routeId() + ":direction-index");
        }
        return ordinal < route.heights().size() - 1
                ? requireDirection(route.heights().get(ordinal), route.heights().get(ordinal + 1))
                : requireDirection(route.heights().get(ordinal - 1), route.heights().get(ordinal));
    }

    /**
     * A station must be the exact element stored at its ordinal in the route's height list. The
     * matching corridor station must then agree on ordinal, x, z and `topHalfY`, which ties the
     * height profile and the corridor to the same geometry before any cell is derived from it.
     */
    private static void requireStationBinding(
            RouteGeometry route,
            VerifiedRouteSurfaceHeightProfile.HeightStation station) {
        int ordinal = station.ordinal();
        if (ordinal < 0 || ordinal >= route.heights().size()
                || !route.compiled().routeId().equals(station.routeId())
                || !route.heights().get(ordinal).equals(station)) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    station.routeId() + ":" + ordinal);
        }
        VehicleCorridorStation corridorStation =
                route.compiled().corridor().stations().get(ordinal);
        if (corridorStation.ordinal() != ordinal
                || corridorStation.x() != station.alignmentPosition().x()
                || corridorStation.z() != station.alignmentPosition().z()
                || corridorStation.topHalfY() != station.topHalfY()) {
            throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                    station.routeId() + ":" + ordinal);
        }
    }

    /**
     * Scans protected cells only in chunks near candidate footprints. The probe radius is twice
     * the minimum turn radius plus the half width; a minimum radius of 6 and a half width of 2
     * give 14 blocks. For every station found there, it checks the straight cross-section and any
     * turn sweep centred on that station against the candidate columns. Stations of routes outside
     * the index are skipped.
     */
    private static void scanProtectedCandidateIntersections(
            RouteIndex routes,
            VerifiedVehicleCorridorSet corridorSet,
            Collection<ChunkAddress> candidateChunks,
            Map<HorizontalCell, String> candidateCells,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        VehicleGeometryPolicy geometryPolicy = corridorSet.sourcePolicy();
        int probeRadius = Math.addExact(
                Math.multiplyExact(2, geometryPolicy.envelope().minimumTurnRadiusBlocks()),
                geometryPolicy.halfWidthBlocks());
        List<ChunkAddress> probeChunks =
                protectionProbeChunks(candidateChunks, probeRadius, receipt, limits);
        for (ChunkAddress address : probeChunks) {
            receipt.work(limits);
            List<VerifiedRouteSurfaceHeightProfile.HeightStation> stations =
                    corridorSet.sourceSurfacePlan().heightStationsInChunk(
                            address.dimension(), address.chunk());
            for (VerifiedRouteSurfaceHeightProfile.HeightStation station : stations) {
                receipt.work(limits);
                RouteGeometry route = routes.byId().get(station.routeId());
                if (route == null) {
                    continue;
                }
                // Binding is rechecked because this station comes from a per-chunk lookup rather
                // than from the route's own list.
                requireStationBinding(route, station);
                VehicleTravelDirection incoming = directionAt(route, station.ordinal());
                // Checks the cross-section at the station: lateral offsets from -halfWidth to
                // +halfWidth at along 0, so a half width of 2 checks 5 columns. The first
                // candidate column found aborts with that candidate's id.
                for (int lateral = -geometryPolicy.halfWidthBlocks();
                        lateral <= geometryPolicy.halfWidthBlocks(); lateral++) {
                    receipt.work(limits);
                    HorizontalCell cell =
                            horizontal(station.alignmentPosition(), incoming, 0, lateral);
                    String occupant = candidateCells.get(cell);
                    if (occupant != null) {
                        throw abort(RoadsideDecorationFailure.CORRIDOR_INTERSECTION,
                                occupant + ":" + cell.x() + ":" + cell.z());
                    }
                }
                // A turn is swept from the station at its ordinal. The number of cells the sweep
                // finds must equal the count the turn descriptor declares, which guards against
                // the sweep geometry drifting from the verified turn profile.
                VehicleTurnDescriptor turn = route.turns().turnAt(station.ordinal()).orElse(null);
                if (turn != null) {
                    int verifiedSweep = scanTurnSweep(
                            route, turn, geometryPolicy.halfWidthBlocks(),
                            candidateCells, receipt, limits);
                    if (verifiedSweep != turn.sweepCellCount()) {
                        throw abort(RoadsideDecorationFailure.SOURCE_BINDING_MISMATCH,
                                turn.routeId() + ":turn-sweep-count");
                    }
                }
            }
        }
    }

    /**
     * Expands each candidate chunk into a square of neighbours. The radius in chunks is the block
     * radius divided by 16, rounded up; 14 blocks gives (14 + 15) / 16 = 1, so a 3×3 square.
     * Owners are sorted first so the work charged and the point where the probe limit trips are
     * the same on every run. Each distinct probe counts toward `maxProtectionProbeChunks`, while
     * repeated probes still cost one work unit each.
     */
    private static List<ChunkAddress> protectionProbeChunks(
            Collection<ChunkAddress> candidateChunks,
            int probeRadiusBlocks,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        receipt.reserve(
                Math.addExact(candidateChunks.size(), sortWork(candidateChunks.size())), limits);
        ArrayList<ChunkAddress> owners = new ArrayList<>(candidateChunks);
        owners.sort(null);
        int chunkRadius = Math.floorDiv(Math.addExact(probeRadiusBlocks, 15), 16);
        HashSet<ChunkAddress> probes = new HashSet<>();
        for (ChunkAddress owner : owners) {
            for (int dx = -chunkRadius; dx <= chunkRadius; dx++) {
                for (int dz = -chunkRadius; dz <= chunkRadius; dz++) {
                    receipt.work(limits);
                    ChunkAddress probe = new ChunkAddress(owner.dimension(), new ChunkKey(
                            Math.addExact(owner.chunk().x(), dx),
                            Math.addExact(owner.chunk().z(), dz)));
                    if (probes.contains(probe)) {
                        continue;
                    }
                    receipt.protectionProbeChunks =
                            Math.incrementExact(receipt.protectionProbeChunks);
                    if (receipt.protectionProbeChunks > limits.maxProtectionProbeChunks()) {
                        throw abort(RoadsideDecorationFailure.PROTECTION_PROBE_CHUNK_BUDGET_EXCEEDED,
                                "probe chunks=" + receipt.protectionProbeChunks);
                    }
                    probes.add(probe);
                }
            }
        }
        receipt.reserve(
                Math.addExact(Math.multiplyExact(2L, probes.size()), sortWork(probes.size())),
                limits);
        // Sorted so stations are scanned, and aborts raised, in a fixed order.
        ArrayList<ChunkAddress> sorted = new ArrayList<>(probes);
        sorted.sort(null);
        return List.copyOf(sorted);
    }

    /**
     * Rebuilds the turn as a quarter ring around a circle centre. The centre is the turn's centre
     * station moved back by the radius along the incoming direction and forward by the radius
     * along the outgoing direction. Every cell in the bounding box of radius plus half width is
     * tested, at one work unit each. Matching cells are counted, and any that a candidate claims
     * aborts.
     */
    private static int scanTurnSweep(
            RouteGeometry route,
            VehicleTurnDescriptor turn,
            int halfWidthBlocks,
            Map<HorizontalCell, String> candidateCells,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        RoadPosition center = route.heights().get(turn.centerOrdinal()).alignmentPosition();
        VehicleTravelDirection incoming = turn.incomingDirection();
        VehicleTravelDirection outgoing = turn.outgoingDirection();
        int radius = turn.radiusBlocks();
        // For a centre station at (10, 0), incoming (1, 0), outgoing (0, 1) and radius 4, the
        // circle centre is (10 - 4 + 0, 0 - 0 + 4) = (6, 4).
        int centreX = Math.addExact(
                Math.subtractExact(
                        center.x(), Math.multiplyExact(incoming.deltaX(), radius)),
                Math.multiplyExact(outgoing.deltaX(), radius));
        int centreZ = Math.addExact(
                Math.subtractExact(
                        center.z(), Math.multiplyExact(incoming.deltaZ(), radius)),
                Math.multiplyExact(outgoing.deltaZ(), radius));
        int boxRadius = Math.addExact(radius, halfWidthBlocks);
        int minX = Math.subtractExact(centreX, boxRadius);
        int maxX = Math.addExact(centreX, boxRadius);
        int minZ = Math.subtractExact(centreZ, boxRadius);
        int maxZ = Math.addExact(centreZ, boxRadius);
        // Both box corners are bounds-checked so every cell built inside the loop stays within the
        // coordinate range.
        requireHorizontalBounds(minX, minZ);
        requireHorizontalBounds(maxX, maxZ);
        long innerSquared = Math.multiplyExact(
                (long) radius - halfWidthBlocks, (long) radius - halfWidthBlocks);
        long outerSquared = Math.multiplyExact(
                (long) radius + halfWidthBlocks, (long) radius + halfWidthBlocks);
        int verified = 0;
        for (int x = minX; x <= maxX; x = Math.incrementExact(x)) {
            for (int z = minZ; z <= maxZ; z = Math.incrementExact(z)) {
                receipt.work(limits);
                long relativeX = (long) x - centreX;
                long relativeZ = (long) z - centreZ;
                long incomingProjection = Math.addExact(
                        Math.multiplyExact(relativeX, incoming.deltaX()),
                        Math.multiplyExact(relativeZ, incoming.deltaZ()));
                long outgoingProjection = Math.addExact(
                        Math.multiplyExact(relativeX, outgoing.deltaX()),
                        Math.multiplyExact(relativeZ, outgoing.deltaZ()));
                // Keeps only the quarter where the offset does not point against the incoming
                // direction and does not point along the outgoing one. In the example, cell (6, 0)
                // has offset (0, -4), giving incoming projection 0 and outgoing projection -4, so
                // it is kept.
                if (incomingProjection < 0 || outgoingProjection > 0) {
                    continue;
                }
                long distance = Math.addExact(
                        Math.multiplyExact(relativeX, relativeX),
                        Math.multiplyExact(relativeZ, relativeZ));
                // The ring test uses squared distances to avoid square roots. With radius 4 and
                // half width 1 the band is 9 to 25, so (6, 0) at squared distance 16 counts, while
                // (10, 0) at 32 is skipped.
                if (distance < innerSquared || distance > outerSquared) {
                    continue;
                }
                HorizontalCell cell = new HorizontalCell(
                        center.dimension(), x, z);
                String occupant = candidateCells.get(cell);
                if (occupant != null) {
                    throw abort(RoadsideDecorationFailure.CORRIDOR_INTERSECTION,
                            occupant + ":" + x + ":" + z);
                }
                verified++;
            }
        }
        return verified;
    }

    /**
     * Checks each exclusion in sorted order and merges it into its route's interval list. The
     * route must exist, and the last ordinal must be below the station count. Only the newest
     * interval is compared, so a route's list stays ascending and disjoint when its exclusions
     * arrive in ascending first-ordinal order, which the binary search in `overlapsExclusion`
     * depends on.
     */
    private static Map<String, List<Interval>> validateAndIndexExclusions(
            List<RoadsideDecorationExclusion> exclusions,
            VerifiedVehicleCorridorSet routes,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        HashMap<String, ArrayList<Interval>> intervals = new HashMap<>();
        for (RoadsideDecorationExclusion exclusion : exclusions) {
            receipt.work(limits);
            receipt.exclusionsExamined++;
            CompiledVehicleCorridor route = routes.corridor(exclusion.routeId()).orElse(null);
            if (route == null) {
                throw abort(RoadsideDecorationFailure.UNKNOWN_ROUTE, exclusion.routeId());
            }
            if (exclusion.lastStationOrdinal() >= route.corridor().stationCount()) {
                throw abort(RoadsideDecorationFailure.STATION_OUT_OF_RANGE,
                        exclusion.routeId() + ":exclusion");
            }
            ArrayList<Interval> routeIntervals = intervals.computeIfAbsent(
                    exclusion.routeId(), ignored -> new ArrayList<>());
            Interval next = new Interval(exclusion.firstStationOrdinal(), exclusion.lastStationOrdinal());
            if (routeIntervals.isEmpty()) {
                routeIntervals.add(next);
                continue;
            }
            Interval last = routeIntervals.getLast();
            // The comparison is done in long so that a last ordinal of `Integer.MAX_VALUE` cannot
            // wrap. Touching or overlapping ranges merge: [2,5] then [6,9] becomes [2,9], while
            // [2,5] then [8,9] stay separate.
            if (next.first() <= last.last() + 1L) {
                routeIntervals.set(routeIntervals.size() - 1,
                        new Interval(last.first(), Math.max(last.last(), next.last())));
            } else {
                routeIntervals.add(next);
            }
        }
        HashMap<String, List<Interval>> copied = new HashMap<>();
        // Charges for copying every exclusion and every route list before building the read-only
        // map.
        receipt.reserve(Math.addExact((long) exclusions.size(), (long) intervals.size()), limits);
        intervals.forEach((routeId, values) -> copied.put(routeId, List.copyOf(values)));
        return Map.copyOf(copied);
    }

    /**
     * Binary search over one route's merged intervals, one work unit per probe. A route with no
     * exclusions yields false. With [2,9] and [20,25], the query [10,12] moves right past [2,9],
     * finds [20,25] starting after 12, and returns false. The query [8,12] hits [2,9] at once and
     * returns true.
     */
    private static boolean overlapsExclusion(
            List<Interval> intervals,
            int first,
            int last,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        if (intervals == null || intervals.isEmpty()) {
            return false;
        }
        int low = 0;
        int high = intervals.size() - 1;
        while (low <= high) {
            receipt.work(limits);
            int middle = (low + high) >>> 1;
            Interval interval = intervals.get(middle);
            if (interval.last() < first) {
                low = middle + 1;
            } else if (interval.first() <= last) {
                return true;
            } else {
                high = middle - 1;
            }
        }
        return false;
    }

    /**
     * Rejects asset forms and placements the planner does not support: live entities,
     * runtime-ticking assets, incomplete collision envelopes and the carriageway zone. Per-kind
     * rules follow, and kinds without a case pass the switch. Block-entity form is accepted only
     * for cargo containers.
     */
    private static void validateAssetAndContext(RoadsideDecorationCandidate candidate) {
        RoadsideDecorationAsset asset = candidate.asset();
        if (asset.form() == RoadsideDecorationAssetForm.LIVE_ENTITY) {
            throw abort(RoadsideDecorationFailure.LIVE_ENTITY_UNSAFE,
                    candidate.decorationId());
        }
        if (asset.runtimeTicking()) {
            throw abort(RoadsideDecorationFailure.RUNTIME_TICKING_UNSAFE,
                    candidate.decorationId());
        }
        if (!asset.conservativeCollisionEnvelopeComplete()) {
            throw abort(RoadsideDecorationFailure.INCOMPLETE_ASSET_ENVELOPE,
                    candidate.decorationId());
        }
        if (candidate.zone() == RoadsideDecorationZone.CARRIAGEWAY) {
            throw abort(RoadsideDecorationFailure.CARRIAGEWAY_UNSUPPORTED,
                    candidate.decorationId());
        }
        switch (asset.kind()) {
            case LITTER -> {
                if (asset.form() != RoadsideDecorationAssetForm.STATIC_BLOCK) {
                    throw contextMismatch(candidate);
                }
            }
            case GARBAGE_BIN -> {
                if (asset.form() != RoadsideDecorationAssetForm.STATIC_BLOCK) {
                    throw contextMismatch(candidate);
                }
            }
            // Cargo containers need an industrial or service-area context and must sit on a
            // service pad or in a lay-by.
            case CARGO_CONTAINER -> {
                if ((candidate.context() != RoadsideDecorationContext.INDUSTRIAL
                        && candidate.context() != RoadsideDecorationContext.SERVICE_AREA)
                        || (candidate.zone() != RoadsideDecorationZone.SERVICE_PAD
                                && candidate.zone() != RoadsideDecorationZone.LAY_BY)) {
                    throw contextMismatch(candidate);
                }
            }
            // Wrecks must be static block pairs in a lay-by, outside viewpoint contexts. Their
            // asset id must be in the passive wreck catalogue, and the root hash must match the
            // catalogue entry. The `contains` check comes first, so the descriptor lookup never
            // runs for an unknown id.
            case VEHICLE_WRECK -> {
                var wreck = asset.assetId();
                if (candidate.zone() != RoadsideDecorationZone.LAY_BY
                        || candidate.context() == RoadsideDecorationContext.VIEWPOINT
                        || asset.form()
                                != RoadsideDecorationAssetForm.STATIC_BLOCK_PAIR
                        || !DoomsdayRoadsideAssetCatalog.passiveWreckIds().contains(wreck)
                        || !asset.rootSha256().equals(DoomsdayRoadsideAssetCatalog
                                .passiveWreckDescriptor(wreck).rootSha256())) {
                    throw contextMismatch(candidate);
                }
            }
        }
        if (asset.form() == RoadsideDecorationAssetForm.STATIC_BLOCK_ENTITY
                && asset.kind() != RoadsideDecorationKind.CARGO_CONTAINER) {
            throw contextMismatch(candidate);
        }
    }

    private static Abort contextMismatch(RoadsideDecorationCandidate candidate) {
        return abort(RoadsideDecorationFailure.CONTEXT_MISMATCH, candidate.decorationId());
    }

    /**
     * Checks one candidate against its route and the shared state, then builds its footprint. The
     * longitudinal span is the station ordinal minus the asset's before-blocks to the ordinal plus
     * its after-blocks; ordinal 50 with 1 before and 2 after spans [49, 52]. Spacing is recorded
     * only after every check has passed, and all shared maps are changed in place.
     */
    private static PreparedCandidate prepareCandidate(
            RoadsideDecorationCandidate candidate,
            Map<String, RouteGeometry> routes,
            Map<String, List<Interval>> exclusions,
            VehicleGeometryPolicy geometryPolicy,
            RoadsideDecorationPolicy policy,
            Map<SpacingKey, Integer> spacing,
            Map<ChunkAddress, Set<String>> chunkOccupancy,
            Map<HorizontalCell, String> occupiedHorizontalCells,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        receipt.work(limits);
        receipt.candidatesExamined++;
        RouteGeometry route = routes.get(candidate.routeId());
        if (route == null) {
            throw abort(RoadsideDecorationFailure.UNKNOWN_ROUTE, candidate.routeId());
        }
        validateAssetAndContext(candidate);
        int ordinal = candidate.stationOrdinal();
        int before = Math.subtractExact(ordinal, candidate.asset().longitudinalBeforeBlocks());
        int after = Math.addExact(ordinal, candidate.asset().longitudinalAfterBlocks());
        if (ordinal >= route.heights().size()
                || before < 0 || after >= route.heights().size()) {
            throw abort(RoadsideDecorationFailure.STATION_OUT_OF_RANGE,
                    candidate.decorationId());
        }
        // The span must leave `endpointClearanceStations` free at both ends. On 100 stations with
        // a clearance of 10, the limit is 100 - 11 = 89, so spans must stay within [10, 89].
        int endpointLimit =
                Math.subtractExact(route.heights().size(),
                        Math.addExact(policy.endpointClearanceStations(), 1));
        if (before < policy.endpointClearanceStations() || after > endpointLimit) {
            throw abort(RoadsideDecorationFailure.ENDPOINT_CLEARANCE,
                    candidate.decorationId());
        }
        // Each station in the span must be entered over a surface span; any other span kind
        // rejects the candidate.
        for (int sample = before; sample <= after; sample++) {
            receipt.work(limits);
            if (route.compiled().corridor().stations().get(sample).incomingSpanKind()
                    != VehicleSpanKind.SURFACE) {
                throw abort(RoadsideDecorationFailure.PHYSICAL_SPAN,
                        candidate.decorationId() + ":" + sample);
            }
        }
        // Each turn blocks its centre ordinal plus or minus (radius + turn clearance). A turn at
        // 40 with radius 4 and clearance 3 blocks [33, 47], so a span of [49, 52] passes and [45,
        // 48] is rejected.
        for (VehicleTurnDescriptor turn : route.turns().turns()) {
            receipt.work(limits);
            int turnRadius = Math.addExact(turn.radiusBlocks(), policy.turnClearanceStations());
            int turnBefore = Math.subtractExact(turn.centerOrdinal(), turnRadius);
            if (before <= Math.addExact(turn.centerOrdinal(), turnRadius)
                    && after >= turnBefore) {
                throw abort(RoadsideDecorationFailure.TURN_CLEARANCE,
                        candidate.decorationId() + ":" + turn.centerOrdinal());
            }
        }
        if (overlapsExclusion(
                exclusions.get(candidate.routeId()), before, after, receipt, limits)) {
            throw abort(RoadsideDecorationFailure.EXCLUDED_SITE, candidate.decorationId());
        }

        // The nearest occupied offset must clear the half width plus the shoulder gap plus one.
        // The farthest occupied offset, nearest + width - 1, must not exceed the policy maximum.
        // With half width 2 and gap 1 the minimum is 4; nearest 4 and width 2 occupy offsets 4 to
        // 5.
        int emptyOffset = Math.addExact(
                geometryPolicy.halfWidthBlocks(),
                Math.addExact(policy.emptyShoulderGapBlocks(), 1));
        int occupiedMaximum = Math.addExact(
                candidate.nearestLateralOffsetBlocks(), candidate.asset().lateralWidthBlocks() - 1);
        if (candidate.nearestLateralOffsetBlocks() < emptyOffset
                || occupiedMaximum > policy.maximumLateralOffsetBlocks()) {
            throw abort(RoadsideDecorationFailure.LATERAL_CLEARANCE,
                    candidate.decorationId());
        }

        SpacingKey spacingKey = new SpacingKey(candidate.routeId(), candidate.asset().kind());
        Integer previous = spacing.get(spacingKey);
        // Measures the gap from the last accepted ordinal of the same route and kind in candidate
        // iteration order. The subtraction is done in long so it cannot overflow.
        if (previous != null
                && (long) ordinal - previous
                        < policy.minimumSpacing(candidate.asset().kind())) {
            throw abort(RoadsideDecorationFailure.SPACING_TOO_SMALL,
                    candidate.decorationId());
        }

        VerifiedRouteSurfaceHeightProfile.HeightStation station = route.heights().get(candidate.stationOrdinal());
        requireStationBinding(route, station);
        VehicleTravelDirection travel = directionAt(route, candidate.stationOrdinal());
        // The anchor sits `lateralInwardBlocks` beyond the nearest offset on the candidate's side,
        // one block above the station's `bodyY`.
        int anchorInward = Math.addExact(
                candidate.nearestLateralOffsetBlocks(), candidate.asset().lateralInwardBlocks());
        int anchorLateral = Math.multiplyExact(candidate.side().lateralSign(), anchorInward);
        HorizontalCell anchorHorizontal = horizontal(station.alignmentPosition(), travel, 0, anchorLateral);
        int anchorY = Math.addExact(station.bodyY(), 1);
        RoadPosition anchor = new RoadPosition(
                anchorHorizontal.dimension(), anchorHorizontal.x(), anchorY, anchorHorizontal.z());
        // Used only as the list's initial capacity.
        int columnCount = Math.multiplyExact(
                candidate.asset().longitudinalLengthBlocks(), candidate.asset().lateralWidthBlocks());
        ArrayList<EnvelopeColumn> columns = new ArrayList<>(columnCount);

        HashSet<ChunkAddress> footprintChunks = new HashSet<>();
        for (int along = -candidate.asset().longitudinalBeforeBlocks();
                along <= candidate.asset().longitudinalAfterBlocks(); along++) {
            for (int width = 0; width < candidate.asset().lateralWidthBlocks(); width++) {
                int lateral = Math.multiplyExact(
                        candidate.side().lateralSign(),
                        Math.addExact(candidate.nearestLateralOffsetBlocks(), width));
                HorizontalCell horizontal = horizontal(
                        station.alignmentPosition(), travel, along, lateral);
                receipt.work(limits);
                boolean anchorColumn =
                        along == 0 && width == candidate.asset().lateralInwardBlocks();
                columns.add(new EnvelopeColumn(horizontal, anchorColumn));
                // The first candidate to claim a column keeps it. The counter rises only for new
                // columns, and the check after the loop requires it to equal the map size. A
                // column shared with another candidate is not rejected here; it fails later as a
                // 3D overlap when the heights meet.
                if (occupiedHorizontalCells.putIfAbsent(horizontal, candidate.decorationId()) == null) {
                    receipt.candidateHorizontalCells =
                            Math.incrementExact(receipt.candidateHorizontalCells);
                }
                footprintChunks.add(new ChunkAddress(horizontal.dimension(), ChunkKey.containing(horizontal.x(), horizontal.z())));
            }
        }
        if (receipt.candidateHorizontalCells != occupiedHorizontalCells.size()) {
            throw abort(RoadsideDecorationFailure.UNSTABLE_INPUT,
                    candidate.decorationId() + ":horizontal-count");
        }
        // Footprint chunks are sorted so occupancy updates and chunk-limit aborts happen in a
        // fixed order. Each chunk may hold at most `maximumDecorationsPerChunk` ids, and the
        // number of distinct chunks must stay within `maxChunks`.
        receipt.reserve(Math.addExact(footprintChunks.size(), sortWork(footprintChunks.size())), limits);
        ArrayList<ChunkAddress> sortedFootprintChunks = new ArrayList<>(footprintChunks);
        sortedFootprintChunks.sort(null);
        for (ChunkAddress chunk : sortedFootprintChunks) {
            receipt.work(limits);
            Set<String> occupants = chunkOccupancy.computeIfAbsent(chunk, ignored -> new HashSet<>());
            occupants.add(candidate.decorationId());
            receipt.chunksCompiled = chunkOccupancy.size();
            if (occupants.size() > policy.maximumDecorationsPerChunk()) {
                throw abort(RoadsideDecorationFailure.CHUNK_BUDGET_EXCEEDED,
                        candidate.decorationId() + ":per-chunk");
            }
            if (receipt.chunksCompiled > limits.maxChunks()) {
                throw abort(RoadsideDecorationFailure.CHUNK_BUDGET_EXCEEDED,
                        "chunks=" + receipt.chunksCompiled);
            }
        }
        spacing.put(spacingKey, ordinal);
        VehicleTravelDirection assetFacing = assetFacing(candidate, travel);
        receipt.reserve(columns.size(), limits);
        return new PreparedCandidate(
                candidate, travel, assetFacing, anchor, List.copyOf(columns));
    }

    /**
     * Stacks `heightBlocks` cells on every column, starting at the anchor Y. Any position already
     * taken, by this decoration or an earlier one, aborts with `DECORATION_OVERLAP`. Only the
     * anchor column's lowest cell is flagged as the anchor. Two columns of height 2 give 4 cells,
     * costed as 4 + 25 = 29 units before any work is done.
     */
    private static RoadsideDecorationPlacement materializePlacement(
            PreparedCandidate prepared,
            Set<RoadPosition> occupiedCells,
            MutableReceipt receipt,
            RoadsideDecorationLimits limits) {
        RoadsideDecorationCandidate candidate = prepared.candidate();
        int cellCount = candidate.asset().envelopeCellCount();
        receipt.reserve(Math.addExact(cellCount, placementIssuanceWork(cellCount)), limits);
        ArrayList<RoadsideDecorationEnvelopeCell> cells = new ArrayList<>(cellCount);
        for (EnvelopeColumn column : prepared.columns()) {
            for (int height = 0; height < candidate.asset().heightBlocks(); height++) {
                HorizontalCell horizontal = column.horizontal();
                RoadPosition position = new RoadPosition(
                        horizontal.dimension(), horizontal.x(),
                        Math.addExact(prepared.anchor().y(), height), horizontal.z());
                if (!occupiedCells.add(position)) {
                    throw abort(RoadsideDecorationFailure.DECORATION_OVERLAP,
                            candidate.decorationId());
                }
                cells.add(new RoadsideDecorationEnvelopeCell(
                        candidate.decorationId(), candidate.asset().assetId(), candidate.asset().kind(),
                        position, column.anchorColumn() && height == 0));
                receipt.placementCellsReserved++;
            }
        }
        return RoadsideDecorationPlacement.issue(
                PLACEMENT_ISSUE_PROOF, candidate, prepared.travelDirection(),
                prepared.assetFacing(), prepared.anchor(), cells);
    }

    /**
     * Assets without cardinal facing get null. Wrecks face the travel direction on the right side
     * and the opposite direction otherwise. Other assets face the negation of their side's lateral
     * step from `horizontal`. Travelling (1, 0) with lateral sign s, the decoration sits toward
     * (0, s) and faces (0, -s), back toward the route alignment.
     */
    private static VehicleTravelDirection assetFacing(
            RoadsideDecorationCandidate candidate,
            VehicleTravelDirection travel) {
        if (!candidate.asset().cardinalFacing()) {
            return null;
        }
        if (candidate.asset().kind() == RoadsideDecorationKind.VEHICLE_WRECK) {
            return candidate.side() == RoadsideDecorationSide.RIGHT ? travel : opposite(travel);
        }
        VehicleTravelDirection outward = VehicleTravelDirection.fromUnitStep(
                        Math.multiplyExact(travel.deltaZ(), candidate.side().lateralSign()),
                        Math.multiplyExact(-travel.deltaX(), candidate.side().lateralSign()));
        if (outward == null) {
            throw abort(RoadsideDecorationFailure.UNSTABLE_INPUT,
                    candidate.decorationId() + ":facing");
        }
        return outward;
    }

    /**
     * Negates a direction. A result `fromUnitStep` cannot map throws `IllegalArgumentException`,
     * which `plan` reports as unstable input.
     */
    private static VehicleTravelDirection opposite(VehicleTravelDirection direction) {
        VehicleTravelDirection opposite =
                VehicleTravelDirection.fromUnitStep(
                        -direction.deltaX(), -direction.deltaZ());
        if (opposite == null) {
            throw new IllegalArgumentException("invalid cardinal direction");
        }
        return opposite;
    }

    /**
     * Moves `along` blocks in the travel direction and `lateral` blocks across it. The lateral
     * step is (-dz, dx) times the offset. Travelling (1, 0) from (100, 50), along 2 and lateral 3
     * give (102, 53). All arithmetic is exact, and the result must lie within the coordinate
     * bounds.
     */
    private static HorizontalCell horizontal(
            RoadPosition centre,
            VehicleTravelDirection travel,
            int along,
            int lateral) {
        int x = Math.addExact(centre.x(), Math.addExact(
                Math.multiplyExact(travel.deltaX(), along),
                Math.multiplyExact(-travel.deltaZ(), lateral)));
        int z = Math.addExact(centre.z(), Math.addExact(
                Math.multiplyExact(travel.deltaZ(), along),
                Math.multiplyExact(travel.deltaX(), lateral)));
        requireHorizontalBounds(x, z);
        return new HorizontalCell(centre.dimension(), x, z);
    }

    private static void requireHorizontalBounds(int x, int z) {
        // Absolute values are taken in long so that `Integer.MIN_VALUE` is rejected instead of
        // wrapping to a negative value.
        if (Math.abs((long) x) > 60_000_000L || Math.abs((long) z) > 60_000_000L) {
            throw abort(RoadsideDecorationFailure.COORDINATE_OVERFLOW, x + ":" + z);
        }
    }

    /**
     * A rejected receipt takes, in place of a placement root, a hash of the failure name and every
     * counter. Rejections with different failures or different progress therefore carry different
     * roots. The detail is shortened before it is returned.
     */
    private static RoadsideDecorationResult rejected(
            RoadsideDecorationFailure failure,
            String detail,
            MutableReceipt receipt) {
        RoadsideDecorationReceipt issuedReceipt = receipt.freeze(failure,
                new CanonicalSha256("dtc-road-network:unissued-roadside-decoration-plan:v3")
                        .put(failure.name())
                        .put(receipt.candidatesSubmitted)
                        .put(receipt.candidatesExamined)
                        .put(receipt.exclusionsSubmitted)
                        .put(receipt.exclusionsExamined)
                        .put(receipt.corridorCellOccurrences)
                        .put(receipt.turnCellOccurrences)
                        .put(receipt.protectionProbeChunks)
                        .put(receipt.candidateHorizontalCells)
                        .put(receipt.placementCellsPlanned)
                        .put(receipt.placementCellsReserved)
                        .put(receipt.placementsReserved)
                        .put(receipt.chunksCompiled)
                        .put(receipt.workUnits)
                        .finish());
        return new RoadsideDecorationResult(
                Optional.empty(), failure, boundedDetail(detail), issuedReceipt);
    }

    /**
     * Null becomes empty text, and anything longer than 512 characters is cut to its first 512.
     */
    private static String boundedDetail(String detail) {
        String text = Objects.requireNonNullElse(detail, "");
        return text.length() <= 512 ? text : text.substring(0, 512);
    }

    private static Abort abort(RoadsideDecorationFailure failure, String detail) {
        return new Abort(failure, detail);
    }

    /**
     * Carries the failure code out of nested helpers. Suppression and stack traces are disabled,
     * so throwing it records no call stack; a null detail becomes empty text.
     */
    private static final class Abort extends RuntimeException {
        private final RoadsideDecorationFailure failure;

        private Abort(RoadsideDecorationFailure failure, String detail) {
            super(Objects.requireNonNullElse(detail, ""), null, false, false);
            this.failure = Objects.requireNonNull(failure, "failure");
        }
    }

    /**
     * Holds the running counters and work total for one `plan` call, together with the source
     * roots captured at construction, so that success and rejection freeze the same fields.
     */
    private static final class MutableReceipt {
        private final String corridorSetRoot;
        private final String turnProfileSetRoot;
        private final String driveabilitySetRoot;
        private final String policyRoot;
        private final String limitsRoot;
        /**
         * Counters are ints raised by the helpers as they progress; several are overwritten with
         * final map sizes after candidate preparation.
         */
        private int candidatesSubmitted;
        private int candidatesExamined;
        private int exclusionsSubmitted;
        private int exclusionsExamined;
        private int corridorCellOccurrences;
        private int turnCellOccurrences;
        private int protectionProbeChunks;
        private int candidateHorizontalCells;
        private int placementCellsPlanned;
        private int placementCellsReserved;
        private int placementsReserved;
        private int chunksCompiled;
        /**
         * Total work charged so far; it never exceeds `limits.maxWorkUnits()`, because `reserve`
         * checks before adding.
         */
        private long workUnits;
        private String exclusionIndexRootSha256 = EMPTY_EXCLUSION_INDEX_ROOT;

        private MutableReceipt(
                VerifiedVehicleCorridorSet corridorSet,
                VerifiedVehicleTurnProfileSet turnProfileSet,
                VerifiedVehicleDriveabilitySet driveabilitySet,
                RoadsideDecorationPolicy policy,
                RoadsideDecorationLimits limits) {
            corridorSetRoot = corridorSet.rootSha256();
            turnProfileSetRoot = turnProfileSet.rootSha256();
            driveabilitySetRoot = driveabilitySet.rootSha256();
            policyRoot = policy.rootSha256();
            limitsRoot = limits.rootSha256();
        }

        /**
         * One unit per loop step, so every loop stops once the budget runs out.
         */
        private void work(RoadsideDecorationLimits limits) {
            reserve(1L, limits);
        }

        /**
         * Compares against the remaining budget instead of adding first, which cannot overflow.
         * With a maximum of 100 and 95 used, reserving 6 fails because 6 > 5, and the message
         * reports 101. A failed reservation leaves `workUnits` unchanged.
         */
        private void reserve(long units, RoadsideDecorationLimits limits) {
            if (units < 0L) {
                throw new IllegalArgumentException("negative work reservation");
            }
            if (units > limits.maxWorkUnits() - workUnits) {
                throw abort(RoadsideDecorationFailure.WORK_BUDGET_EXCEEDED,
                        "minimum work=" + Math.addExact(workUnits, units));
            }
            workUnits = Math.addExact(workUnits, units);
        }

        /**
         * Snapshots the counters, the source roots and the two index roots into an immutable
         * receipt; the caller supplies the failure and the placement root.
         */
        private RoadsideDecorationReceipt freeze(
                RoadsideDecorationFailure failure, String placementIndexRootSha256) {
            return new RoadsideDecorationReceipt(
                    failure,
                    candidatesSubmitted,
                    candidatesExamined,
                    exclusionsSubmitted,
                    exclusionsExamined,
                    corridorCellOccurrences,
                    turnCellOccurrences,
                    protectionProbeChunks,
                    candidateHorizontalCells,
                    placementCellsPlanned,
                    placementCellsReserved,
                    placementsReserved,
                    chunksCompiled,
                    workUnits,
                    corridorSetRoot,
                    turnProfileSetRoot,
                    driveabilitySetRoot,
                    policyRoot,
                    limitsRoot,
                    exclusionIndexRootSha256,
                    placementIndexRootSha256);
        }
    }
}

/*
 * Assembles road plan revisions by checking horizontal profile stations and engineered candidate
 * geometry against endpoint tangent constraints, deriving per-station height bands from terrain,
 * and running a vehicle longitudinal preflight before a profiled candidate is admitted. Control
 * runs from admittedProfiledCandidate, which clears the pending order hint, into
 * constrainedProfiledCandidate, which checks the stations, delegates to profiledCandidate and then
 * re-checks the resulting segments. Rejection reasons go into a caller-supplied StringBuilder, and
 * the endpoint helpers write only into an empty builder, so the earliest reason wins.
 * ProfileQueryContext is the shared state: its workContinuation collects call counts and timing
 * and can resume partially built bands, and initialProfileStationBands may throw Yield when a
 * query slice expires, so callers must be ready to run again. TerminalProofPermit draws at most
 * one proof from a TerminalProofBudget that several permits can share.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleDriveabilityLimits;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleLongitudinalPreflight;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringDecision;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.function.Function;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Minimum deck rise over the stream bed is the default bridge flow depth plus one; for
     * example, a flow depth of 3 gives 4. addExact makes class initialisation fail rather than
     * wrap if the sum overflows.
     */
    private static final int BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS =
            Math.addExact(PhysicalEvidencePolicy.defaults().bridgeFlowDepthBlocks(),
                    1);

    /**
     * Plain substring test, so the marker counts wherever it appears inside a longer rejection
     * text; a null argument throws NullPointerException.
     */
    static boolean shortBridgeApproachNeedsDetourFirst(String directRejection) {
        Objects.requireNonNull(directRejection, "directRejection");
        return directRejection.contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT");
    }

    /**
     * Keeps the profiles whose stations pass the endpoint tangent check, reports each dropped
     * profile with its first rejection reason, and ranks the survivors in input order. The result
     * is an unmodifiable copy, so a ranker that returns null makes List.copyOf throw.
     */
    static <T, R> List<R> rankEndpointCompatibleProfiles(
            List<T> profiles,
            Function<T, List<HorizontalProfileStation>> stations,
            EndpointTangentConstraint tangent,
            BiConsumer<T, String> rejected,
            Function<T, R> ranker
    ) {
        Objects.requireNonNull(profiles, "profiles");
        Function<T, List<HorizontalProfileStation>> stationOf =
                Objects.requireNonNull(stations, "stations");
        EndpointTangentConstraint endpoint = Objects.requireNonNull(tangent, "constraint");
        BiConsumer<T, String> reject = Objects.requireNonNull(rejected, "rejected");
        Function<T, R> rank = Objects.requireNonNull(ranker, "ranker");
        // Presized to the input count because every profile yields either one ranked value or one
        // rejection.
        var ranked = new ArrayList<R>(profiles.size());
        for (T profile : profiles) {
            // A fresh builder per profile is needed because rejectEndpointTangent writes only into
            // an empty builder; a shared one would repeat the first profile's reason for every
            // later profile.
            var rejection = new StringBuilder();
            if (!profileStationsRespectEndpointTangents(stationOf.apply(profile), endpoint, rejection)) {
                reject.accept(profile, rejection.toString());
                continue;
            }
            ranked.add(rank.apply(profile));
        }
        return List.copyOf(ranked);
    }

    /**
     * Formats the interruption detail with the number of queries used during the interrupted
     * profile. For example, label "A", phase "p", before 10 and after 14 give
     * "INTERRUPTED_PROFILE=A,phase=p;queries=4".
     */
    static String interruptedProfileDetail(String label, String phase, int beforeQueries, int afterQueries) {
        String failedLabel = Objects.requireNonNull(label, "label");
        String retainedPhase = Objects.requireNonNull(phase, "phase");
        // Rejecting a negative start count or a count that went backwards guarantees the reported
        // difference is never negative.
        if (beforeQueries < 0 || afterQueries < beforeQueries) {
            throw new IllegalArgumentException("INVALID_INTERRUPTED_PROFILE_QUERIES");
        }
        return "INTERRUPTED_PROFILE=" + failedLabel
                + ",phase=" + retainedPhase
                + ";queries=" + Math.subtractExact(afterQueries, beforeQueries);
    }

    /**
     * Checks the segments of a finished candidate: from each required end, the first segment must
     * point in the tangent direction, and the straight run of matching segments must total at
     * least 6 blocks. For example, with a tangent that accepts an east step, east segments of 4
     * and 3 blocks followed by a north one give a run of 7 and pass. An empty segment list skips
     * both loops and fails as too short.
     */
    private static boolean candidateRespectsEndpointTangents(
            EngineeringCandidate candidate,
            EndpointTangentConstraint tangent,
            StringBuilder rejection
    ) {
        List<RouteSegment> geometry = candidate.segments();
        if (tangent.startRequired()) {
            long run = 0L;
            for (int index = 0; index < geometry.size(); index++) {
                RouteSegment segment = geometry.get(index);
                // Only the signs of the deltas are kept, so a segment's direction does not depend
                // on its length, and a diagonal segment yields two non-zero steps.
                int stepX = Integer.compare(
                        segment.end().x(), segment.start().x());
                int stepZ = Integer.compare(
                        segment.end().z(), segment.start().z());
                if (index == 0 && !tangent.startMatches(stepX, stepZ)) {
                    rejectEndpointTangent(rejection, "FINAL_ENDPOINT_START_DIRECTION");
                    return false;
                }
                // After the first segment, a mismatch only ends the straight run; the run length
                // then decides the result.
                if (!tangent.startMatches(stepX, stepZ)) {
                    break;
                }
                run = Math.addExact(run, segment.lengthBlocks());
            }
            // The run is a long with addExact, so even very long geometry cannot wrap below the
            // 6-block threshold.
            if (run < 6L) {
                rejectEndpointTangent(rejection, "FINAL_ENDPOINT_START_TANGENT_TOO_SHORT");
                return false;
            }
        }
        if (tangent.endRequired()) {
            long run = 0L;
            // The end side walks backwards from the last segment, but each step is still measured
            // from that segment's start to its end, so endMatches sees the travel direction toward
            // the endpoint.
            for (int index = geometry.size() - 1; index >= 0; index--) {
                RouteSegment segment = geometry.get(index);
                int stepX = Integer.compare(
                        segment.end().x(), segment.start().x());
                int stepZ = Integer.compare(
                        segment.end().z(), segment.start().z());
                if (index == geometry.size() - 1 && !tangent.endMatches(stepX, stepZ)) {
                    rejectEndpointTangent(rejection, "FINAL_ENDPOINT_END_DIRECTION");
                    return false;
                }
                if (!tangent.endMatches(stepX, stepZ)) {
                    break;
                }
                run = Math.addExact(run, segment.lengthBlocks());
            }
            if (run < 6L) {
                rejectEndpointTangent(rejection, "FINAL_ENDPOINT_END_TANGENT_TOO_SHORT");
                return false;
            }
        }
        return true;
    }

    /**
     * Decides whether a previously profiled decision can be reused for this edge unchanged. The
     * road class, direct length and both end positions must still match the edge and its nodes.
     * Every segment must be a chained, axis-aligned piece of this edge. The tangents and both flat
     * attachment windows must hold. A decision without a selected candidate, or with an empty
     * segment list, throws NoSuchElementException instead of returning false.
     */
    private static boolean retainedProfileSatisfiesEndpointConstraints(
            ReusableProfiledDecision retained,
            EndpointTangentConstraint tangent
    ) {
        EngineeringDecision decision = retained.decision();
        EngineeringCandidate candidate = decision.selectedCandidate().orElseThrow();
        List<RouteSegment> geometry = candidate.segments();
        if (decision.roadClass() != retained.edge().roadClass()
                || decision.directLengthBlocks() != retained.edge().lengthBlocks()
                || !geometry.getFirst().start().equals(retained.firstNode().position())
                || !geometry.getLast().end().equals(retained.secondNode().position())) {
            return false;
        }
        RoadPosition previous = retained.firstNode().position();
        for (RouteSegment segment : geometry) {
            long deltaX = (long) segment.end().x() - segment.start().x();
            long deltaZ = (long) segment.end().z() - segment.start().z();
            // The deltas are taken in long so that extreme coordinates cannot overflow. The zero
            // test below is true both when the two deltas are zero (a zero-length segment) and
            // when both are non-zero (a diagonal), and both are refused. lengthBlocks must equal
            // the Manhattan span exactly.
            long manhattan = Math.abs(deltaX) + Math.abs(deltaZ);
            // Each segment must be axis-aligned, chained and owned by this edge.
            if (!segment.routeId().equals(retained.edge().id())
                    || !segment.start().equals(previous)
                    || (deltaX == 0L) == (deltaZ == 0L)
                    || segment.lengthBlocks() != manhattan) {
                return false;
            }
            // Carrying the previous end forward is what enforces that each segment starts where
            // the last one ended, beginning at the first node.
            previous = segment.end();
        }
        // A throwaway builder is passed because only the boolean matters here; each flat window is
        // measured against the y of its own attachment node.
        return candidateRespectsEndpointTangents(candidate, tangent, new StringBuilder())
                && retainedEndpointWindowIsFlat(
                        geometry, true, tangent.startFlatBlocks(),
                        retained.firstNode().position().y())
                && retainedEndpointWindowIsFlat(
                        geometry, false, tangent.endFlatBlocks(),
                        retained.secondNode().position().y());
    }

    /**
     * Walks segments inward from one end until at least `required` blocks are covered, and
     * requires both ends of each visited segment to lie at attachmentY. For example, with required
     * 5 and flat segments of 3 and 4 blocks, covered reaches 7 and the window passes; if the whole
     * geometry totals only 4 blocks the result is false. A required value of 0 or less never
     * enters the loop and returns true.
     */
    private static boolean retainedEndpointWindowIsFlat(
            List<RouteSegment> geometry,
            boolean fromStart,
            int required,
            int attachmentY
    ) {
        long covered = 0L;
        for (int index = 0; covered < required && index < geometry.size(); index++) {
            RouteSegment segment = geometry.get(fromStart ? index : geometry.size() - 1 - index);
            if (segment.start().y() != attachmentY || segment.end().y() != attachmentY) {
                return false;
            }
            covered = Math.addExact(covered, segment.lengthBlocks());
        }
        return covered >= required;
    }

    /**
     * Only the first reason is kept, so later checks in the same pass cannot overwrite the reason
     * that failed first.
     */
    private static void rejectEndpointTangent(StringBuilder rejection, String value) {
        if (rejection.isEmpty()) {
            rejection.append(value);
        }
    }

    /**
     * runFromPrevious is validated on construction to lie in 0..256 inclusive. It is the
     * horizontal distance from the preceding station, and for the first station it is never read
     * by the distance or tangent sums below.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Ties a rejected edge's terminal stations to the permit that was holding a terminal proof and
     * the underbody witness from the longitudinal preflight.
     */
    private record LongitudinalOrderHint(
            RoadEdge edge,
            List<HorizontalProfileStation> terminalStations,
            TerminalProofPermit permit,
            VehicleLongitudinalPreflight.UnderbodyWitness witness
    ) {
        private LongitudinalOrderHint {
            // The stations are copied first, so a null list or a null element throws before the
            // other null checks run.
            terminalStations = List.copyOf(terminalStations);
            Objects.requireNonNull(edge, "hint edge");
            Objects.requireNonNull(permit, "hint permit");
            Objects.requireNonNull(witness, "hint witness");
        }
    }

    /**
     * Parallel per-station arrays indexed like the station list. The record holds the array
     * references, so writes through one ProfileStationBands are seen by every holder of the same
     * arrays.
     */
    record ProfileStationBands(
            int[] groundY, int[] minimumY, int[] maximumY,
            long[] distanceFromStart, DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds
    ) {
    }

    // Takes at most one proof from the shared budget; later calls reuse the acquired slot.
    private static final class TerminalProofPermit {
        /**
         * The budget's used counter is changed directly here, so every permit built on the same
         * budget draws from one shared count.
         */
        private final TerminalProofBudget budget;
        /**
         * Once set, later tryAcquire calls succeed without consuming another proof.
         */
        private boolean acquired;
        /**
         * Set on a failed acquisition and never cleared, so it records that this permit hit the
         * limit at least once.
         */
        private boolean budgetExhausted;

        private TerminalProofPermit(TerminalProofBudget budget) {
            this.budget = Objects.requireNonNull(budget, "budget");
        }

        /**
         * For example, with maximumProofs 2 and used already 2, the call marks the permit
         * exhausted, adds the budget reason only if no earlier reason exists, and returns false.
         * With used 1, it raises used to 2 and holds the slot for good.
         */
        private boolean tryAcquire(StringBuilder rejection) {
            if (acquired) {
                return true;
            }
            if (budget.used >= budget.maximumProofs) {
                budgetExhausted = true;
                if (rejection.isEmpty()) {
                    rejection.append("DETOUR_TERMINAL_PROOF_BUDGET");
                }
                return false;
            }
            budget.used++;
            acquired = true;
            return true;
        }

        private boolean acquired() {
            return acquired;
        }

        private boolean budgetExhausted() {
            return budgetExhausted;
        }
    }

    /**
     * Package-visible entry that passes no terminal proof permit, so no longitudinal order hint
     * can come from this path.
     */
    static Optional<EngineeringCandidate> constrainedProfiledCandidate(
            DtcV4TerrainView terrain, RoadEdge edge, RoadPosition startAttachment,
            RoadPosition endAttachment,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            List<HorizontalProfileStation> stations, ProfileQueryContext queries,
            StringBuilder rejection, EndpointTangentConstraint tangent
    ) {
        return constrainedProfiledCandidate(
                terrain,
                edge,
                startAttachment,
                endAttachment,
                footprints,
                stations,
                queries,
                rejection,
                tangent,
                null);
    }

    /**
     * Wraps profiledCandidate with endpoint checks on both sides and charges the call to the work
     * continuation when one is present.
     */
    private static Optional<EngineeringCandidate> constrainedProfiledCandidate(
            DtcV4TerrainView terrain, RoadEdge edge, RoadPosition startAttachment,
            RoadPosition endAttachment,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            List<HorizontalProfileStation> stations, ProfileQueryContext queries,
            StringBuilder rejection, EndpointTangentConstraint tangent,
            TerminalProofPermit terminalProofPermit
    ) {
        var continuation = queries.workContinuation;
        // The clock is read only when there is a continuation to charge, and startNanos is used
        // only under that same condition.
        long startNanos = continuation == null ? 0L : System.nanoTime();
        if (continuation != null) {
            continuation.profileCandidateCalls++;
        }
        try {
            // Stations are checked first so that profiledCandidate, with its terrain queries, is
            // never run for a layout that cannot meet the tangents.
            if (!profileStationsRespectEndpointTangents(stations, tangent, rejection)) {
                return Optional.empty();
            }
            Optional<EngineeringCandidate> profiled = profiledCandidate(
                    terrain, edge, startAttachment, endAttachment,
                    footprints, stations, queries, rejection, true, true,
                    tangent, terminalProofPermit);
            // The produced segments are checked again because the candidate's geometry, not the
            // station list, is what gets admitted. An empty result passes through with whatever
            // reason profiledCandidate recorded.
            if (profiled.isEmpty() || candidateRespectsEndpointTangents(
                    profiled.orElseThrow(), tangent, rejection)) {
                return profiled;
            }
            return Optional.empty();
        } catch (CurrentRoadTerrainQuerySlice.Yield yield) {
            if (continuation != null) {
                continuation.profileCandidateYields++;
            }
            throw yield;
        } finally {
            if (continuation != null) {
                continuation.profileCandidateNanos = Math.addExact(
                        continuation.profileCandidateNanos,
                        System.nanoTime() - startNanos);
            }
        }
    }

    /**
     * Package-visible entry without a permit; because the hint needs an acquired permit, this path
     * always leaves pendingLongitudinalOrderHint null.
     */
    static Optional<EngineeringCandidate> admittedProfiledCandidate(
            DtcV4TerrainView terrain, RoadEdge edge, RoadPosition startAttachment,
            RoadPosition endAttachment,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            List<HorizontalProfileStation> stations, ProfileQueryContext queries,
            StringBuilder rejection, EndpointTangentConstraint tangent
    ) {
        return admittedProfiledCandidate(
                terrain,
                edge,
                startAttachment,
                endAttachment,
                footprints,
                stations,
                queries,
                rejection,
                tangent,
                null);
    }

    private static Optional<EngineeringCandidate> admittedProfiledCandidate(
            DtcV4TerrainView terrain, RoadEdge edge, RoadPosition startAttachment,
            RoadPosition endAttachment,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            List<HorizontalProfileStation> stations, ProfileQueryContext queries,
            StringBuilder rejection, EndpointTangentConstraint tangent,
            TerminalProofPermit terminalProofPermit
    ) {
        // Cleared before any work so that a hint from an earlier call never survives into this
        // call's result; only this call's own rejection can set it again.
        queries.pendingLongitudinalOrderHint = null;
        Optional<EngineeringCandidate> profiled = constrainedProfiledCandidate(
                terrain, edge, startAttachment, endAttachment,
                footprints, stations, queries, rejection, tangent,
                terminalProofPermit);
        if (profiled.isEmpty()) {
            return profiled;
        }
        EngineeringCandidate candidate = profiled.orElseThrow();
        // Trail edges skip the vehicle preflight and are admitted once the profile and tangent
        // checks pass.
        if (edge.roadClass() == RoadClass.TRAIL) {
            return profiled;
        }
        var longitudinal = VehicleLongitudinalPreflight.check(
                candidate,
                VehicleGeometryPolicy.conservativeRoadV1(),
                VehicleDriveabilityLimits.defaults());
        if (longitudinal.outcome() == VehicleLongitudinalPreflight.Outcome.NOT_REJECTED) {
            return profiled;
        }
        // A hint is recorded only when this call holds an acquired terminal proof and the outcome
        // is exactly REJECTED; any other outcome that is not NOT_REJECTED is reported without a
        // hint.
        if (terminalProofPermit != null && terminalProofPermit.acquired()
                && longitudinal.outcome()
                        == VehicleLongitudinalPreflight.Outcome.REJECTED) {
            longitudinal.underbodyWitness().ifPresent(witness ->
                    queries.pendingLongitudinalOrderHint =
                            new LongitudinalOrderHint(
                                    edge, stations, terminalProofPermit, witness));
        }
        // Every preflight field goes into one reason string, so the rejection alone identifies the
        // candidate, the policy root, the failure and the receipt.
        return rejectProfile(rejection, "PROFILE_VEHICLE_CHORD_"
                + longitudinal.outcome()
                + ":candidate=" + longitudinal.candidateId()
                + ",policy=" + longitudinal.policyRootSha256()
                + ",failure=" + longitudinal.failure()
                + ",detail=" + longitudinal.detail()
                + ",receipt=" + longitudinal.receipt());
    }

    /**
     * Station-based form of the tangent check, used before any candidate exists. Each step's
     * direction is the sign of the change from the previous station, and its length is the current
     * station's runFromPrevious. For example, stations (0,0), (3,0) run 3, (6,0) run 3, (6,4) run
     * 4 under a tangent that accepts the east step give a start run of 6 and pass, and the run
     * stops at the north step.
     */
    private static boolean profileStationsRespectEndpointTangents(
            List<HorizontalProfileStation> stations,
            EndpointTangentConstraint tangent,
            StringBuilder rejection
    ) {
        Objects.requireNonNull(stations, "stations");
        Objects.requireNonNull(tangent, "constraint");
        // A single station has no step to measure, so lists shorter than two fail whether or not
        // either end is constrained.
        if (stations.size() < 2) {
            rejectEndpointTangent(rejection, "ENDPOINT_TANGENT_PROFILE_TOO_SHORT");
            return false;
        }
        if (tangent.startRequired()) {
            var start = stations.getFirst();
            long run = 0L;
            for (int index = 1; index < stations.size(); index++) {
                var previous = stations.get(index - 1);
                var current = stations.get(index);
                int stepX = Integer.compare(current.x(), previous.x());
                int stepZ = Integer.compare(current.z(), previous.z());
                if (index == 1 && !tangent.startMatches(stepX, stepZ)) {
                    rejectEndpointTangent(rejection, "ENDPOINT_START_DIRECTION");
                    return false;
                }
                if (!tangent.startMatches(stepX, stepZ)) {
                    break;
                }
                run = Math.addExact(run, current.runFromPrevious());
            }
            if (run < 6L) {
                rejectEndpointTangent(rejection, "ENDPOINT_START_TANGENT_TOO_SHORT");
                return false;
            }
        }
        if (tangent.endRequired()) {
            long run = 0L;
            // Stops at index 1 because every step needs a previous station; the first station
            // never contributes its own run.
            for (int index = stations.size() - 1; index > 0; index--) {
                var previous = stations.get(index - 1);
                var current = stations.get(index);
                int stepX = Integer.compare(current.x(), previous.x());
                int stepZ = Integer.compare(current.z(), previous.z());
                if (index == stations.size() - 1 && !tangent.endMatches(stepX, stepZ)) {
                    rejectEndpointTangent(rejection, "ENDPOINT_END_DIRECTION");
                    return false;
                }
                if (!tangent.endMatches(stepX, stepZ)) {
                    break;
                }
                run = Math.addExact(run, current.runFromPrevious());
            }
            if (run < 6L) {
                rejectEndpointTangent(rejection, "ENDPOINT_END_TANGENT_TOO_SHORT");
                return false;
            }
        }
        return true;
    }

    /**
     * Builds ground, height range, cumulative distance, surface and kind for every station,
     * rejecting protected, unsafe or unevidenced points. When the continuation holds bands
     * retained for the same stations and originY, it continues from their copies at the saved
     * index instead of starting over.
     */
    static Optional<ProfileStationBands> initialProfileStationBands(
            List<HorizontalProfileStation> stations, int originY,
            ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection
    ) {
        int count = stations.size();
        var continuation = queries.workContinuation;
        var cursor = continuation == null ? null
                : continuation.initialBandsFor(stations, originY);
        // Working on a copy means a later failure or yield cannot damage the retained checkpoint.
        var preserved = cursor == null ? null : cursor.copyBands();
        int[] ground = preserved == null ? new int[count] : preserved.groundY();
        int[] minimum = preserved == null ? new int[count] : preserved.minimumY();
        int[] maximum = preserved == null ? new int[count] : preserved.maximumY();
        long[] distance = preserved == null ? new long[count]
                : preserved.distanceFromStart();
        DtcV4TerrainView.PlannedSurface[] resolved = preserved == null
                ? new DtcV4TerrainView.PlannedSurface[count]
                : preserved.surfaces();
        ProfileStationKind[] stationKinds = preserved == null
                ? new ProfileStationKind[count] : preserved.kinds();
        for (int index = cursor == null ? 0 : cursor.nextIndex(); index < count; index++) {
            var station = stations.get(index);
            var surface = queries.surface(station.x(), station.z());
            resolved[index] = surface;
            // distance[0] stays 0, so distances are measured from the first station and its own
            // runFromPrevious is ignored.
            if (index > 0) {
                long step = station.runFromPrevious();
                distance[index] = Math.addExact(distance[index - 1], step);
            }
            // The surface is queried and stored before the footprint test, so a protected station
            // still leaves its resolved surface in the array.
            if (protectedFootprintAt(station.x(), station.z(), footprints)) {
                rejectProfile(rejection, "COARSE_PROTECTED@"
                        + station.x() + "," + station.z());
                return Optional.empty();
            }
            ground[index] = surface.groundY();
            // Dry ground allows four blocks either way, clamped to -4096..4095; for example,
            // ground 100 gives 96..104, while ground 4094 gives 4090..4095.
            if (surface.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                stationKinds[index] = ProfileStationKind.SURFACE;
                minimum[index] = Math.toIntExact(Math.max(
                        -4096L, (long) surface.groundY()
                                - 4L));
                maximum[index] = Math.toIntExact(Math.min(
                        4095L, (long) surface.groundY()
                                + 4L));
            } else if (surface.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                var evidence = queries.engineering(station.x(), station.z(), originY)
                        .orElse(null);
                if (evidence == null
                        || evidence.kind() != DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                    rejectProfile(rejection, "WATER_EVIDENCE_UNAVAILABLE@"
                            + station.x() + "," + station.z());
                    return Optional.empty();
                }
                stationKinds[index] = ProfileStationKind.WATER;
                // The deck must clear both the water top by 5 and the bed by the minimum rise. For
                // example, surface top 62, ground 55 and rise 4 give max(67, 59) = 67, with a
                // ceiling of min(4095, 131) = 131.
                minimum[index] = Math.max(
                        Math.addExact(evidence.surfaceTopY(), 5),
                        Math.addExact(
                                evidence.groundY(),
                                BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS));
                maximum[index] = Math.min(4095,
                        Math.addExact(minimum[index], 64));
            } else {
                // Any other surface kind is refused outright, and its kind is included in the
                // reason.
                rejectProfile(rejection, "COARSE_UNSAFE@" + station.x()
                        + "," + station.z() + ":" + surface.kind());
                return Optional.empty();
            }
            // This can only trip when clamping crosses the bounds, such as a water minimum above
            // 4095, because the ceiling then drops below the floor.
            if (minimum[index] > maximum[index]) {
                rejectProfile(rejection, "COARSE_HEIGHT_RANGE_EMPTY@" + index);
                return Optional.empty();
            }
            // Every 16 stations the partial bands are retained so an expired slice can resume here.
            if (continuation != null && continuation.activeDirectProof != null) {
                // settled counts the stations finished so far, which is also the index a resumed
                // pass starts from.
                int settled = index + 1;
                // Bands are retained after every 16th station and after the last one, and a yield
                // happens only if retention succeeded, stations remain and the slice has expired.
                // For example, with 40 stations the checkpoints fall at 16, 32 and 40, and a yield
                // is possible only at 16 or 32.
                if ((settled % 16 == 0 || settled == count)
                        && continuation.retainInitialBands(
                                stations,
                                originY,
                                settled,
                                new ProfileStationBands(
                                        ground,
                                        minimum,
                                        maximum,
                                        distance,
                                        resolved,
                                        stationKinds),
                                queries)
                        && settled < count
                        && continuation.querySlice.sliceExpired()) {
                    // Throwing after a checkpoint means the next attempt resumes at settled
                    // instead of requerying the earlier stations.
                    throw new CurrentRoadTerrainQuerySlice.Yield();
                }
            }
        }
        // The returned record shares the working arrays, including any resumed from a checkpoint
        // copy.
        return Optional.of(new ProfileStationBands(
                ground, minimum, maximum, distance, resolved, stationKinds));
    }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every kind except SURFACE counts as engineered.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Package-visible entry that passes null for failedProof.
     */
    static boolean forwardProfileBands(
            List<HorizontalProfileStation> stations, ProfileStationBands bands,
            int[] requestedMinimum, int[] requestedMaximum, int originY,
            RoadClass roadClass, ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection
    ) {
        return forwardProfileBands(
                stations,
                bands,
                requestedMinimum,
                requestedMaximum,
                originY,
                roadClass,
                queries,
                footprints,
                rejection,
                null);
    }

    /**
     * Passes -1 as commitmentIndex and null carriageway and ownerStationIndex arrays, keeping the
     * caller's failedProof.
     */
    private static boolean forwardProfileBands(
            List<HorizontalProfileStation> stations, ProfileStationBands bands,
            int[] requestedMinimum, int[] requestedMaximum, int originY,
            RoadClass roadClass, ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection, String[] failedProof
    ) {
        return forwardProfileBands(
                stations,
                bands,
                requestedMinimum,
                requestedMaximum,
                originY,
                roadClass,
                queries,
                footprints,
                rejection,
                failedProof,
                -1,
                null,
                null);
    }

    /**
     * Passes false as the final flag, with all other arguments unchanged.
     */
    private static boolean forwardProfileBands(
            List<HorizontalProfileStation> stations, ProfileStationBands bands,
            int[] requestedMinimum, int[] requestedMaximum, int originY,
            RoadClass roadClass, ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection, String[] failedProof,
            int commitmentIndex, boolean[] carriageway, int[] ownerStationIndex
    ) {
        return forwardProfileBands(
                stations,
                bands,
                requestedMinimum,
                requestedMaximum,
                originY,
                roadClass,
                queries,
                footprints,
                rejection,
                failedProof,
                commitmentIndex,
                carriageway,
                ownerStationIndex,
                false);
    }

}

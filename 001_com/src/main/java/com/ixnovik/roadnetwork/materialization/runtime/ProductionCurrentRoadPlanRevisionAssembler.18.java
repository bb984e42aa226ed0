/*
 * Builds the vertical profile of one road edge and turns it into an EngineeringCandidate.
 * Horizontal stations get per-station height bands and kinds (surface, or one of the engineered
 * kinds). These bands are narrowed by a forward reachability pass, re-prepared for tunnel exits
 * and coalesced bridge runs, and solved for engineered runs and turn windows. Final heights are
 * then selected, and the intervals become RouteSegments backed by crossing evidence.
 * profiledCandidate drives all of this. Whenever a refinement step returns a different station
 * list, it calls itself again with that list and the same ProfileRefinementState, whose one-shot
 * flags stop each refinement from repeating. Every failure ends as an empty Optional, with the
 * reason accumulated in the caller's StringBuilder.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.model.RouteSegment;
import com.ixnovik.roadnetwork.model.SegmentType;
import com.ixnovik.roadnetwork.planning.BridgeRunEvidence;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import com.ixnovik.roadnetwork.planning.EngineeringCrossingRun;
import com.ixnovik.roadnetwork.planning.EngineeringStrategy;
import com.ixnovik.roadnetwork.planning.TunnelEvidence;
import com.ixnovik.roadnetwork.planning.TunnelRunEvidence;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.slf4j.Logger;

/**
 * profiledCandidate is static, so everything it works on arrives as arguments. The mutable state
 * shared across its recursive retries is the ProfileRefinementState and ProfileQueryContext passed
 * down unchanged, except for the bridge-exit foot retry, which starts a new refinement state.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Each info line below is emitted only when profileContext.logOnce returns true for its key
     * and arguments, so repeated retries of the same edge do not repeat the same diagnostic.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Replacement bands for a mountain run that could not be held flat; boxedMountain marks the
     * stations of that run and replaces boxedMountainFlatRun when this result is adopted after the
     * natural engineered-run solve fails.
     */
    record BoxedFlatBands(int[] minimumY, int[] maximumY, boolean[] boxedMountain) {}

    /**
     * Pairs the seed stations for a bridge-exit retry with the retry descriptor; the descriptor is
     * stored in the refinement state so only one such retry is started per chain.
     */
    private record BridgeExitFootRefinement(List<HorizontalProfileStation> stations, BridgeExitFootRetry retry) {}

    /**
     * Result of the sampled profile check: one cut-or-fill flag per segment and the total
     * intervention cell count that ends up in the candidate.
     */
    record ExactProfileCheck(List<Boolean> cutOrFillSegments, int interventionCells) {
        ExactProfileCheck {
            // The list is copied so later changes to the caller's list cannot alter a check that
            // has already been accepted.
            cutOrFillSegments = List.copyOf(cutOrFillSegments);
            // Counts outside 0..1000000 are rejected here, so a negative or runaway total never
            // reaches EngineeringCandidate.createWithCrossingRuns.
            if (interventionCells < 0 || interventionCells > 1000000) {
                throw new IllegalArgumentException("INVALID_PROFILE_INTERVENTION_COUNT");
            }
        }
    }

    /**
     * A planar point of the profile; runFromPrevious is the horizontal distance from the preceding
     * station. The grade and segment loops start at index 1, so the first station's run is never
     * read.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // Runs outside 0..256 are rejected at construction, e.g. a run of 300 throws
            // INVALID_PROFILE_STATION_RUN before any band work starts.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * The full band state returned by the post-engineered downhill bridge step. All six arrays
     * replace the working arrays together, so they must stay index-aligned with the station list.
     */
    record PostEngineeredProfileBands(int[] minimumY, int[] maximumY, ProfileStationKind[] kinds,
            int[] reachableMinimum, int[] reachableMaximum, int[] flatGroups) {}

    /**
     * Like PostEngineeredProfileBands, plus the boxed-mountain flags that the post-grade boxed
     * step produces and that are carried into segment typing and crossing evidence.
     */
    record PostGradeBoxedProfileBands(int[] minimumY, int[] maximumY, ProfileStationKind[] kinds,
            int[] reachableMinimum, int[] reachableMaximum, int[] flatGroups, boolean[] boxedMountain) {}

    /** Defensive copy of the band arrays at one preparation phase, used for diagnostics. */
    record ProfileBandSnapshot(String phase, ProfileStationKind[] kinds, int[] minimumY, int[] maximumY) {
        /**
         * The clones make a snapshot immune to the in-place System.arraycopy writes and later band
         * tightening applied to the working arrays after the snapshot is taken. Null arrays are
         * not accepted, since clone would throw.
         */
        ProfileBandSnapshot {
            kinds = kinds.clone();
            minimumY = minimumY.clone();
            maximumY = maximumY.clone();
        }
    }

    /**
     * Parallel per-station arrays. The record does not copy them, so while the locals minimum,
     * maximum and kinds point at the same arrays, every in-place write to those locals is also
     * seen by the next forwardProfileBands call that receives this record.
     */
    record ProfileStationBands(int[] groundY, int[] minimumY, int[] maximumY, long[] distanceFromStart,
            DtcV4TerrainView.PlannedSurface[] surfaces, ProfileStationKind[] kinds) {}

    /**
     * Classification of a station. Every kind except SURFACE counts as engineered, so the order of
     * constants carries no meaning here.
     */
    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * True for every kind other than SURFACE.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /** One terminal proof slot taken from a shared budget; acquiring twice uses only one slot. */
    private static final class TerminalProofPermit {
        /**
         * Shared with other permits; used is counted against maximumProofs across all permits
         * drawing on this budget.
         */
        private final TerminalProofBudget budget;
        /**
         * Once set, later tryAcquire calls succeed without touching the budget, so recursive
         * retries that reuse the same permit cost at most one slot.
         */
        private boolean acquired;
        /**
         * Records that an acquisition was refused because the budget was already spent.
         */
        private boolean budgetExhausted;

        private TerminalProofPermit(TerminalProofBudget budget) {
            this.budget = Objects.requireNonNull(budget, "budget");
        }

        /**
         * Returns true when this permit already holds a slot or can take one. For example, with
         * maximumProofs 2 and used 2, a first call on a new permit returns false and marks
         * budgetExhausted.
         */
        private boolean tryAcquire(StringBuilder failure) {
            if (acquired) {
                return true;
            }
            if (budget.used >= budget.maximumProofs) {
                budgetExhausted = true;
                // Only an empty failure gets the budget code, so a more specific reason written
                // earlier in the same attempt is kept.
                if (failure.isEmpty()) {
                    failure.append("DETOUR_TERMINAL_PROOF_BUDGET");
                }
                return false;
            }
            // The slot is counted before the permit is marked, and this is the only place that
            // increments used.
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
     * Returns a candidate for the edge between start and end along inputStations, or empty with
     * the reason in failure. Each refinement step that changes the station list re-enters this
     * method; allowBoundaryRefinement and auditIntervals are switched off on some retries so that
     * their step runs once. proofPermit may be null, which leaves the terminal proof unmetered.
     */
    private static Optional<EngineeringCandidate> profiledCandidate(
            DtcV4TerrainView view,
            RoadEdge edge,
            RoadPosition start,
            RoadPosition end,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            List<HorizontalProfileStation> inputStations,
            ProfileQueryContext profileContext,
            StringBuilder failure,
            boolean allowBoundaryRefinement,
            boolean auditIntervals,
            EndpointTangentConstraint tangentConstraint,
            TerminalProofPermit proofPermit,
            ProfileRefinementState expensiveState
    ) {
        // Only the outermost call of a chain records its input, so the bridge-exit foot refinement
        // later works from these stations rather than from whatever refined list the current
        // recursion holds.
        if (expensiveState.sourceInput == null) {
            expensiveState.sourceInput = List.copyOf(inputStations);
        }
        // Endpoint heights must lie in -4096..4095 inclusive; for instance an end at 4096 is
        // rejected before any terrain query is spent.
        if (start.y() < -4096 || start.y() > 4095 || end.y() < -4096 || end.y() > 4095) {
            return rejectProfile(failure, "ENDPOINT_Y_OUT_OF_RANGE");
        }

        // Vehicle tangent stations are inserted before bands are computed, so every later array
        // covers them. An empty result returns without adding a reason, relying on what the helper
        // wrote into failure.
        Optional<List<HorizontalProfileStation>> tangentStations = insertRequiredVehicleTangentStations(
                inputStations,
                tangentConstraint,
                failure
        );
        if (tangentStations.isEmpty()) {
            return Optional.empty();
        }
        List<HorizontalProfileStation> stations = tangentStations.orElseThrow();
        final int stationCount = stations.size();
        // At least two stations are needed: later code indexes stationCount - 1 and stationCount -
        // 2, and one segment needs two ends.
        if (stationCount < 2) {
            return rejectProfile(failure, "PROFILE_TOO_SHORT");
        }
        // The initial bands take the higher endpoint as their reference height; with start y 64
        // and end y 70, 70 is passed.
        Optional<ProfileStationBands> initialBands = initialProfileStationBands(
                stations,
                Math.max(start.y(), end.y()),
                profileContext,
                footprints,
                failure
        );
        if (initialBands.isEmpty()) {
            return Optional.empty();
        }
        ProfileStationBands bands = initialBands.orElseThrow();
        final int[] ground = bands.groundY();
        int[] minimum = bands.minimumY();
        int[] maximum = bands.maximumY();
        ProfileStationKind[] kinds = bands.kinds();
        // On passes without boundary refinement, refined role runs are compacted first. If
        // compaction changes the list, the whole method restarts on the compacted list with
        // refinement still off; the chain stops once compaction returns an equal list.
        if (!allowBoundaryRefinement) {
            Optional<List<HorizontalProfileStation>> compactedStations = compactRefinedRoleRuns(
                    stations,
                    kinds,
                    ground,
                    tangentConstraint,
                    failure,
                    expensiveState
            );
            if (compactedStations.isEmpty()) {
                return Optional.empty();
            }
            if (!compactedStations.orElseThrow().equals(stations)) {
                return profiledCandidate(
                        view,
                        edge,
                        start,
                        end,
                        footprints,
                        compactedStations.orElseThrow(),
                        profileContext,
                        failure,
                        false,
                        auditIntervals,
                        tangentConstraint,
                        proofPermit,
                        expensiveState
                );
            }
        }
        // The sampled ground at both ends must equal the endpoint heights. A start on ground 63
        // with start.y 64 fails here, with message ENDPOINT_GROUND_MISMATCH:63 followed by the end
        // ground.
        if (ground[0] != start.y() || ground[stationCount - 1] != end.y()) {
            return rejectProfile(failure, "ENDPOINT_GROUND_MISMATCH:" + ground[0] + "," + ground[stationCount - 1]);
        }
        // Endpoints are pinned to exact heights. The writes go into the arrays held by bands, so
        // the forward pass below sees one-block bands at both ends.
        minimum[0] = start.y();
        maximum[0] = start.y();
        minimum[stationCount - 1] = end.y();
        maximum[stationCount - 1] = end.y();
        // Pinned copies taken before any forward pass narrows the bands. Every re-preparation
        // (earlier tunnel exit, coalesced and boundary passes) starts from these, and diagnostics
        // report them as the original bands.
        final int[] originalMinimum = minimum.clone();
        final int[] originalMaximum = maximum.clone();
        final ProfileStationKind[] originalKinds = kinds.clone();
        // Forward reachable windows: index 0 is seeded with start.y and the rest are filled by
        // forwardProfileBands.
        int[] reachableMinimum = new int[stationCount];
        int[] reachableMaximum = new int[stationCount];
        // Per-station notes from the forward pass. Later steps read them to decide retries, for
        // example by testing for GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT.
        String[] reasons = new String[stationCount];
        reachableMinimum[0] = start.y();
        reachableMaximum[0] = start.y();
        boolean[] boxedFlatMountain = new boolean[stationCount];
        // A one-element out-parameter for the station where the forward pass stopped; -1 means
        // none was reported.
        int[] forwardFailureStation = new int[] {-1};
        StringBuilder forwardFailure = new StringBuilder();
        // Text describing the earlier tunnel exit search. It stays null when the first forward
        // pass succeeds, which suppresses the priorEarlierTunnelExit suffix on later failures.
        String earlierDetail = null;
        // Index of a constructive tunnel exit, or -1. When set, later steps recheck its shape, its
        // segment types and its tunnel evidence before the candidate is accepted.
        int constructiveExit = -1;
        // The diagnostic reverse retry is requested only on passes that still allow both boundary
        // refinement and interval audit, and only when a work continuation exists and reports
        // these stations as eligible.
        final boolean diagnosticReverseRetry = profileContext.workContinuation != null
                && allowBoundaryRefinement
                && auditIntervals
                && profileContext.workContinuation.directInitialForwardEligible(stations);
        // The first forward pass is given -1 as the forced exit, so no earlier tunnel end is
        // imposed.
        if (!forwardProfileBands(
                stations,
                bands,
                reachableMinimum,
                reachableMaximum,
                end.y(),
                edge.roadClass(),
                profileContext,
                footprints,
                forwardFailure,
                reasons,
                -1,
                boxedFlatMountain,
                forwardFailureStation,
                diagnosticReverseRetry
        )) {
            // When the forward pass fails, the code first tries to end a tunnel earlier, before
            // the water that blocked the pass; a negative index means no such exit was found.
            StringBuilder earlierFailure = new StringBuilder();
            int earlierTunnelEnd = earlierTunnelExitBeforeWater(
                    stations,
                    bands,
                    originalKinds,
                    originalMinimum,
                    originalMaximum,
                    boxedFlatMountain,
                    reachableMinimum,
                    reachableMaximum,
                    forwardFailureStation[0],
                    edge.roadClass(),
                    earlierFailure
            );
            earlierDetail = earlierFailure.toString();
            if (earlierTunnelEnd < 0) {
                // The fallback is a constructive exit. Its detail names the ordinary handoff at
                // the next station, e.g. exit 12 is recorded with ordinaryHandoffStation=13.
                constructiveExit = constructiveTunnelExitBeforeWater(
                        stations,
                        bands,
                        originalKinds,
                        originalMinimum,
                        originalMaximum,
                        boxedFlatMountain,
                        reachableMinimum,
                        reachableMaximum,
                        forwardFailureStation[0],
                        edge.roadClass()
                );
                if (constructiveExit >= 0) {
                    earlierTunnelEnd = constructiveExit;
                    earlierDetail += ";constructiveForefieldExit=" + constructiveExit
                            + ",ordinaryHandoffStation=" + (constructiveExit + 1)
                            + ",requiresBoundPhysicalForefield=true";
                }
            }
            // With no usable exit, one short water approach gap refinement is tried per chain,
            // guarded by shortWaterApproachGapRefined.
            if (earlierTunnelEnd < 0) {
                if (!expensiveState.shortWaterApproachGapRefined) {
                    StringBuilder gapFailure = new StringBuilder();
                    Optional<List<HorizontalProfileStation>> refinedInitialGap = refineInitialShortWaterApproachGap(
                            stations,
                            bands.kinds(),
                            forwardFailureStation[0],
                            forwardFailureStation[0] >= 0 && forwardFailureStation[0] < reasons.length
                                    ? reasons[forwardFailureStation[0]]
                                    : null,
                            gapFailure
                    );
                    if (refinedInitialGap.isEmpty()) {
                        // An empty refinement result rejects the profile, joining the forward and
                        // gap reasons with ';' and tagging the phase INITIAL.
                        return rejectProfile(failure, forwardFailure + ";" + gapFailure + ";forwardPhase=INITIAL");
                    }
                    if (!refinedInitialGap.orElseThrow().equals(stations)) {
                        // The flag is set before recursing, so the recursive call cannot take this
                        // branch again on the refined list.
                        expensiveState.shortWaterApproachGapRefined = true;
                        // The log names the station before the failing one as the foot, and the
                        // count of stations the refinement added.
                        if (profileContext.logOnce(
                                "initial-short-water-approach-gap",
                                edge.id(),
                                stations.get(forwardFailureStation[0] - 1).x(),
                                stations.get(forwardFailureStation[0] - 1).z(),
                                refinedInitialGap.orElseThrow().size() - stations.size()
                        )) {
                            LOGGER.info(
                                    "DTC Road initial short water approach gap refined edge={} foot=({},{}),"
                                            + "added_stations={} note=PROFILE_PROOF_STILL_REQUIRED",
                                    edge.id(),
                                    stations.get(forwardFailureStation[0] - 1).x(),
                                    stations.get(forwardFailureStation[0] - 1).z(),
                                    refinedInitialGap.orElseThrow().size() - stations.size()
                            );
                        }
                        // The caller's failure is cleared so the recursive attempt writes its own
                        // reason; several branches below only append when failure is empty.
                        failure.setLength(0);
                        return profiledCandidate(
                                view,
                                edge,
                                start,
                                end,
                                footprints,
                                refinedInitialGap.orElseThrow(),
                                profileContext,
                                failure,
                                allowBoundaryRefinement,
                                auditIntervals,
                                tangentConstraint,
                                proofPermit,
                                expensiveState
                        );
                    }
                }
                // Reached when the gap refinement was already used or produced the same stations:
                // the initial failure is reported with the earlier tunnel exit detail.
                return rejectProfile(
                        failure,
                        forwardFailure + ";forwardPhase=INITIAL;earlierTunnelExit[" + earlierDetail + "]"
                );
            }
            // The retry starts from the pinned originals, with their own clones, rather than from
            // whatever the failed pass left in bands' arrays. Ground, distances and surfaces do
            // not change between passes and are shared.
            ProfileStationBands earlierPreparation = new ProfileStationBands(
                    ground,
                    originalMinimum.clone(),
                    originalMaximum.clone(),
                    bands.distanceFromStart(),
                    bands.surfaces(),
                    originalKinds.clone()
            );
            int[] earlierReachableMinimum = new int[stationCount];
            int[] earlierReachableMaximum = new int[stationCount];
            // Index 0 of the pinned bands equals start.y, so the retry's reachable window starts
            // at the start height.
            earlierReachableMinimum[0] = earlierPreparation.minimumY()[0];
            earlierReachableMaximum[0] = earlierPreparation.maximumY()[0];
            String[] earlierReasons = new String[stationCount];
            StringBuilder earlierForwardFailure = new StringBuilder();
            final int[] earlierForwardFailureStation = new int[] {-1};
            // The second forward pass forces the tunnel to end at earlierTunnelEnd and passes no
            // boxed array or failure-station holder.
            if (!forwardProfileBands(
                    stations,
                    earlierPreparation,
                    earlierReachableMinimum,
                    earlierReachableMaximum,
                    end.y(),
                    edge.roadClass(),
                    profileContext,
                    footprints,
                    earlierForwardFailure,
                    earlierReasons,
                    earlierTunnelEnd,
                    null,
                    earlierForwardFailureStation
            )) {
                final int retryFailureStation = earlierForwardFailureStation[0];
                // When the retry failed on a constructive exit, one water approach gap refinement
                // behind that exit is tried per chain, under its own flag separate from the
                // initial gap refinement.
                if (constructiveExit == earlierTunnelEnd
                        && !expensiveState.constructiveExitWaterApproachGapRefined) {
                    StringBuilder exitGapFailure = new StringBuilder();
                    Optional<List<HorizontalProfileStation>> refinedExitGap =
                            refineConstructiveExitShortWaterApproachGap(
                                    stations,
                                    earlierPreparation.kinds(),
                                    retryFailureStation,
                                    retryFailureStation >= 0
                                            && retryFailureStation < earlierReasons.length
                                            ? earlierReasons[retryFailureStation]
                                            : null,
                                    constructiveExit,
                                    exitGapFailure
                            );
                    if (refinedExitGap.isEmpty()) {
                        return rejectProfile(
                                failure,
                                forwardFailure + ";earlierTunnelExit@" + earlierTunnelEnd + "="
                                        + earlierForwardFailure + ";" + exitGapFailure
                                        + ";forwardPhase=EARLIER_EXIT_RETRY"
                        );
                    }
                    if (!refinedExitGap.orElseThrow().equals(stations)) {
                        // As with the initial gap, the flag is set and failure cleared before
                        // recursing, so the retry reports only its own result.
                        expensiveState.constructiveExitWaterApproachGapRefined = true;
                        if (profileContext.logOnce(
                                "constructive-exit-water-approach-gap",
                                edge.id(),
                                stations.get(retryFailureStation - 1).x(),
                                stations.get(retryFailureStation - 1).z(),
                                refinedExitGap.orElseThrow().size() - stations.size()
                        )) {
                            LOGGER.info(
                                    "DTC Road constructive exit water approach gap refined edge={} "
                                            + "foot=({},{}),added_stations={} note=PROFILE_PROOF_STILL_REQUIRED",
                                    edge.id(),
                                    stations.get(retryFailureStation - 1).x(),
                                    stations.get(retryFailureStation - 1).z(),
                                    refinedExitGap.orElseThrow().size() - stations.size()
                            );
                        }
                        failure.setLength(0);
                        return profiledCandidate(
                                view,
                                edge,
                                start,
                                end,
                                footprints,
                                refinedExitGap.orElseThrow(),
                                profileContext,
                                failure,
                                allowBoundaryRefinement,
                                auditIntervals,
                                tangentConstraint,
                                proofPermit,
                                expensiveState
                        );
                    }
                }
                // A second constructive exit is searched for only when the retry failed at the
                // same station as the first pass, the exit in use was constructive, and the
                // retry's note mentions GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT. The first exit
                // index is passed along to this search; otherwise the result is -1.
                final int secondConstructiveExit = retryFailureStation == forwardFailureStation[0]
                        && constructiveExit == earlierTunnelEnd
                        && retryFailureStation >= 0
                        && earlierReasons[retryFailureStation] != null
                        && earlierReasons[retryFailureStation]
                        .contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT")
                        ? constructiveTunnelExitBeforeWater(
                                stations,
                                bands,
                                originalKinds,
                                originalMinimum,
                                originalMaximum,
                                boxedFlatMountain,
                                reachableMinimum,
                                reachableMaximum,
                                forwardFailureStation[0],
                                edge.roadClass(),
                                earlierTunnelEnd
                        )
                        : -1;
                if (secondConstructiveExit < 0) {
                    // The rejection carries both forward failures and the exit station, tagged
                    // EARLIER_EXIT_RETRY.
                    return rejectProfile(
                            failure,
                            forwardFailure + ";earlierTunnelExit@" + earlierTunnelEnd + "="
                                    + earlierForwardFailure
                                    + ";forwardPhase=EARLIER_EXIT_RETRY;earlierTunnelExit["
                                    + earlierDetail + "]"
                    );
                }
                // The third preparation again clones the pinned originals, so it does not inherit
                // narrowing from either failed pass.
                ProfileStationBands secondExitPreparation = new ProfileStationBands(
                        ground,
                        originalMinimum.clone(),
                        originalMaximum.clone(),
                        bands.distanceFromStart(),
                        bands.surfaces(),
                        originalKinds.clone()
                );
                final int[] secondExitMinimum = new int[stationCount];
                final int[] secondExitMaximum = new int[stationCount];
                secondExitMinimum[0] = secondExitPreparation.minimumY()[0];
                secondExitMaximum[0] = secondExitPreparation.maximumY()[0];
                final String[] secondExitReasons = new String[stationCount];
                StringBuilder secondExitFailure = new StringBuilder();
                if (!forwardProfileBands(
                        stations,
                        secondExitPreparation,
                        secondExitMinimum,
                        secondExitMaximum,
                        end.y(),
                        edge.roadClass(),
                        profileContext,
                        footprints,
                        secondExitFailure,
                        secondExitReasons,
                        secondConstructiveExit,
                        null,
                        null
                )) {
                    return rejectProfile(
                            failure,
                            forwardFailure + ";earlierTunnelExit@" + earlierTunnelEnd + "="
                                    + earlierForwardFailure + ";earlierTunnelExit@"
                                    + secondConstructiveExit + "=" + secondExitFailure
                                    + ";forwardPhase=SECOND_EARLIER_EXIT_RETRY;earlierTunnelExit["
                                    + earlierDetail + "]"
                    );
                }
                // On success, the detail records why the first constructive exit was dropped, and
                // all working references switch to the second exit's preparation.
                earlierDetail += ";firstConstructiveExitFailed@" + earlierTunnelEnd + "="
                        + earlierForwardFailure
                        + ";selectedConstructiveForefieldExit=" + secondConstructiveExit;
                earlierTunnelEnd = secondConstructiveExit;
                constructiveExit = secondConstructiveExit;
                earlierPreparation = secondExitPreparation;
                earlierReachableMinimum = secondExitMinimum;
                earlierReachableMaximum = secondExitMaximum;
                earlierReasons = secondExitReasons;
            }
            // From here the locals alias the accepted preparation's arrays again, so in-place
            // writes below keep bands and the locals in step.
            bands = earlierPreparation;
            minimum = earlierPreparation.minimumY();
            maximum = earlierPreparation.maximumY();
            kinds = earlierPreparation.kinds();
            reachableMinimum = earlierReachableMinimum;
            reachableMaximum = earlierReachableMaximum;
            reasons = earlierReasons;
            // Logged once per edge and portal with the portal's coordinates.
            if (profileContext.logOnce(
                    "earlier-tunnel-exit-bands",
                    edge.id(),
                    earlierTunnelEnd,
                    stations.get(earlierTunnelEnd).x(),
                    stations.get(earlierTunnelEnd).z()
            )) {
                LOGGER.info(
                        "DTC Road earlier tunnel exit bands prepared edge={} portal={} x={} z={}",
                        edge.id(),
                        earlierTunnelEnd,
                        stations.get(earlierTunnelEnd).x(),
                        stations.get(earlierTunnelEnd).z()
                );
            }
        }
        // Notes from the accepted forward preparation; they are quoted as pre= if a coalesced
        // mixed bridge is rejected later.
        final String[] initialForwardReasons = reasons.clone();
        // Preparation must not have altered the constructive exit's station layout; the check is
        // repeated after portal expansion and again on the final segment types.
        if (constructiveExit >= 0
                && !constructiveTunnelExitShape(stations, kinds, constructiveExit)) {
            return rejectProfile(failure, "CONSTRUCTIVE_EXIT_GEOMETRY_CHANGED");
        }

        // Boundary refinement of engineered intervals runs at most once per chain: a changed list
        // recurses with allowBoundaryRefinement false, and the result goes through
        // withEarlierTunnelExitHandoff with the earlier exit detail and a stage label.
        if (allowBoundaryRefinement) {
            Optional<List<HorizontalProfileStation>> refined = refineEngineeredBoundaryIntervals(
                    stations,
                    kinds,
                    failure,
                    constructiveExit
            );
            if (refined.isEmpty()) {
                return Optional.empty();
            }
            if (!refined.orElseThrow().equals(stations)) {
                return withEarlierTunnelExitHandoff(profiledCandidate(
                    view,
                    edge,
                    start,
                    end,
                    footprints,
                    refined.orElseThrow(),
                    profileContext,
                    failure,
                    false,
                    auditIntervals,
                    tangentConstraint,
                    proofPermit,
                    expensiveState
            ), failure, earlierDetail, "ENGINEERED_BOUNDARY_REFINEMENT");
            }
        }

        // Kinds and bands as they stood before coalescing; the comparison below uses them to find
        // ravine stations that became water.
        final ProfileStationKind[] preCoalesceKinds = kinds.clone();
        final int[] preCoalesceMinimum = minimum.clone();
        final int[] preCoalesceMaximum = maximum.clone();
        // coalesceStraightBridgeCompatibleRuns edits kinds in place. A true result is taken as a
        // change to kinds, which triggers a full re-preparation of the bands.
        if (coalesceStraightBridgeCompatibleRuns(stations, kinds)) {
            // Ravine stations that coalescing turned into water interrupt an otherwise prepared bridge run.
            final boolean[] coalescedInterruption = new boolean[stationCount];
            // Bookkeeping is keyed by the first station of each water run: coalescedRunId maps
            // every station of a recorded run to its start, and runEnd, coreStart and coreEnd are
            // stored at that start index. A value of -1 means not part of a recorded run.
            final int[] coalescedRunId = new int[stationCount];
            final int[] coalescedRunEnd = new int[stationCount];
            final int[] coalescedCoreStart = new int[stationCount];
            final int[] coalescedCoreEnd = new int[stationCount];
            Arrays.fill(coalescedRunId, -1);
            Arrays.fill(coalescedRunEnd, -1);
            Arrays.fill(coalescedCoreStart, -1);
            Arrays.fill(coalescedCoreEnd, -1);
            // The span of all interruptions, used only in logs; it stays stationCount..-1 when
            // there are none.
            int coalescedStart = stationCount;
            int coalescedEnd = -1;
            // Only interior stations are examined, since the endpoints are pinned.
            for (int station = 1; station + 1 < stationCount; station++) {
                coalescedInterruption[station] = preCoalesceKinds[station] == ProfileStationKind.RAVINE
                        && kinds[station] == ProfileStationKind.WATER;
                if (coalescedInterruption[station]) {
                    coalescedStart = Math.min(coalescedStart, station);
                    coalescedEnd = Math.max(coalescedEnd, station);
                }
            }
            // Each maximal interior water run is scanned. A run is recorded only when it contains
            // an interruption, has at least one originally prepared water station, and has
            // forefield on a side. Example: pre kinds S R W W R S become S W W W W S; run 1..4 has
            // core 2..3, so it is recorded with runEnd 4.
            for (int station = 1; station + 1 < stationCount; station++) {
                if (kinds[station] != ProfileStationKind.WATER) {
                    continue;
                }
                final int runStart = station;
                int runEnd = station;
                // The run never extends onto the last station, which stays an endpoint.
                while (runEnd + 1 < stationCount - 1 && kinds[runEnd + 1] == ProfileStationKind.WATER) {
                    runEnd++;
                }
                boolean containsInterruption = false;
                int firstPreparedWater = -1;
                int lastPreparedWater = -1;
                for (int method = runStart; method <= runEnd; method++) {
                    containsInterruption |= coalescedInterruption[method];
                    if (preCoalesceKinds[method] == ProfileStationKind.WATER) {
                        if (firstPreparedWater < 0) {
                            firstPreparedWater = method;
                        }
                        lastPreparedWater = method;
                    }
                }
                // Forefield means coalesced water outside the originally prepared core. A run
                // whose first and last stations were already water has neither, and is not
                // recorded.
                final boolean hasUpstreamForefield = firstPreparedWater > runStart;
                final boolean hasDownstreamForefield = lastPreparedWater < runEnd;
                if (containsInterruption && firstPreparedWater >= 0
                        && (hasUpstreamForefield || hasDownstreamForefield)) {
                    coalescedRunEnd[runStart] = runEnd;
                    coalescedCoreStart[runStart] = firstPreparedWater;
                    coalescedCoreEnd[runStart] = lastPreparedWater;
                    for (int method = runStart; method <= runEnd; method++) {
                        coalescedRunId[method] = runStart;
                    }
                }
                // Jumping to runEnd makes the loop's increment continue after the run, so each run
                // is scanned once.
                station = runEnd;
            }
            // All coalescing edits are discarded except the interruptions, which become water with
            // their pre-coalesce bands. The writes land in bands' arrays, so the next forward pass
            // sees exactly this mix.
            System.arraycopy(originalMinimum, 0, minimum, 0, stationCount);
            System.arraycopy(originalMaximum, 0, maximum, 0, stationCount);
            System.arraycopy(originalKinds, 0, kinds, 0, stationCount);
            for (int station = 1; station + 1 < stationCount; station++) {
                if (coalescedInterruption[station]) {
                    kinds[station] = ProfileStationKind.WATER;
                    minimum[station] = preCoalesceMinimum[station];
                    maximum[station] = preCoalesceMaximum[station];
                }
            }
            // The reachable windows are reset and reseeded from start.y, so values from the
            // earlier pass cannot leak into the re-preparation.
            Arrays.fill(reachableMinimum, 0);
            Arrays.fill(reachableMaximum, 0);
            reachableMinimum[0] = start.y();
            reachableMaximum[0] = start.y();
            // The query count before re-preparing is kept so each log line can show how many
            // profile queries the re-preparation spent.
            final int prepareQueriesBefore = profileContext.usedQueries();
            StringBuilder reprepareFailure = new StringBuilder();
            reasons = new String[stationCount];
            if (!forwardProfileBands(
                    stations,
                    bands,
                    reachableMinimum,
                    reachableMaximum,
                    end.y(),
                    edge.roadClass(),
                    profileContext,
                    footprints,
                    reprepareFailure,
                    reasons,
                    constructiveExit,
                    null,
                    null
            )) {
                if (profileContext.logOnce(
                        "coalesced-reprepare",
                        coalescedStart,
                        coalescedEnd,
                        prepareQueriesBefore,
                        profileContext.usedQueries(),
                        false
                )) {
                    LOGGER.info(
                            "DTC Road coalesced bridge reprepare range={}..{} queriesBefore={} queriesAfter={} accepted=false",
                            coalescedStart,
                            coalescedEnd,
                            prepareQueriesBefore,
                            profileContext.usedQueries()
                    );
                }
                // The first recorded reason wins; the coalesced failure is added only if nothing
                // was written earlier.
                if (failure.isEmpty()) {
                    failure.append(reprepareFailure).append(";forwardPhase=COALESCED");
                    if (earlierDetail != null) {
                        failure.append(";priorEarlierTunnelExit[").append(earlierDetail).append(']');
                    }
                }
                return Optional.empty();
            }
            final String[] coalescedReasons = reasons;
            final boolean[] boundaryRefinementApplied = new boolean[stationCount];
            boolean boundaryRefined = false;
            // A recorded run is flagged for boundary treatment when its first station is still
            // water after re-preparation and the forward pass left a note there.
            for (int station = 1; station + 1 < stationCount; station++) {
                if (coalescedRunEnd[station] >= 0
                        && kinds[station] == ProfileStationKind.WATER
                        && coalescedReasons[station] != null) {
                    boundaryRefinementApplied[station] = true;
                    boundaryRefined = true;
                }
            }
            if (boundaryRefined) {
                // The boundary variant rebuilds from the originals. Interruption stations of a
                // flagged run that lie outside its prepared core become SURFACE, and those inside
                // the core stay WATER; all of them keep their pre-coalesce bands.
                final int[] boundaryMinimum = originalMinimum.clone();
                final int[] boundaryMaximum = originalMaximum.clone();
                final ProfileStationKind[] boundaryKinds = originalKinds.clone();
                for (int station = 1; station + 1 < stationCount; station++) {
                    if (coalescedInterruption[station]) {
                        final int runStart = coalescedRunId[station];
                        if (runStart >= 0
                                && boundaryRefinementApplied[runStart]
                                && (station < coalescedCoreStart[runStart]
                                || station > coalescedCoreEnd[runStart])) {
                            boundaryKinds[station] = ProfileStationKind.SURFACE;
                        } else {
                            boundaryKinds[station] = ProfileStationKind.WATER;
                        }
                        boundaryMinimum[station] = preCoalesceMinimum[station];
                        boundaryMaximum[station] = preCoalesceMaximum[station];
                    }
                }
                final ProfileStationBands boundaryBands = new ProfileStationBands(
                        ground,
                        boundaryMinimum,
                        boundaryMaximum,
                        bands.distanceFromStart(),
                        bands.surfaces(),
                        boundaryKinds
                );
                final int[] boundaryReachableMinimum = new int[stationCount];
                final int[] boundaryReachableMaximum = new int[stationCount];
                boundaryReachableMinimum[0] = start.y();
                boundaryReachableMaximum[0] = start.y();
                final String[] boundaryReasons = new String[stationCount];
                StringBuilder boundaryFailure = new StringBuilder();
                // The boundary bands get their own forward pass with fresh reachable arrays,
                // leaving the accepted coalesced arrays untouched if this pass fails.
                if (!forwardProfileBands(
                        stations,
                        boundaryBands,
                        boundaryReachableMinimum,
                        boundaryReachableMaximum,
                        end.y(),
                        edge.roadClass(),
                        profileContext,
                        footprints,
                        boundaryFailure,
                        boundaryReasons,
                        constructiveExit,
                        null,
                        null
                )) {
                    if (profileContext.logOnce(
                            "coalesced-boundary-reprepare",
                            coalescedStart,
                            coalescedEnd,
                            prepareQueriesBefore,
                            profileContext.usedQueries(),
                            false
                    )) {
                        LOGGER.info(
                                "DTC Road coalesced bridge boundary reprepare range={}..{} "
                                        + "queriesBefore={} queriesAfter={} accepted=false",
                                coalescedStart,
                                coalescedEnd,
                                prepareQueriesBefore,
                                profileContext.usedQueries()
                        );
                    }
                    if (failure.isEmpty()) {
                        failure.append(boundaryFailure).append(";forwardPhase=COALESCED_BOUNDARY");
                        if (earlierDetail != null) {
                            failure.append(";priorEarlierTunnelExit[").append(earlierDetail).append(']');
                        }
                    }
                    return Optional.empty();
                }
                // Each flagged run whose core start is still water with a note ends this call.
                // Either the one-per-chain coalesced gap refinement recurses with new stations, or
                // the run is rejected as an unsupported mixed bridge.
                for (int station = 1; station + 1 < stationCount; station++) {
                    if (!boundaryRefinementApplied[station]) {
                        continue;
                    }
                    final int coreStart = coalescedCoreStart[station];
                    if (boundaryKinds[coreStart] != ProfileStationKind.WATER
                            || boundaryReasons[coreStart] == null) {
                        continue;
                    }
                    // The witness reported when the coalesced gap refinement has already been used
                    // in this chain.
                    String shortGapWitness = "ALREADY_REFINED";
                    if (!expensiveState.coalescedShortWaterApproachGapRefined) {
                        StringBuilder boundaryGapFailure = new StringBuilder();
                        Optional<List<HorizontalProfileStation>> refinedBoundaryGap =
                                refineInitialShortWaterApproachGap(
                                        stations,
                                        boundaryKinds,
                                        coreStart,
                                        boundaryReasons[coreStart],
                                        boundaryGapFailure
                                );
                        if (refinedBoundaryGap.isPresent()
                                && !refinedBoundaryGap.orElseThrow().equals(stations)) {
                            // The refinement is marked as used before recursing, so the retried
                            // chain falls through to the rejection instead of refining again.
                            expensiveState.coalescedShortWaterApproachGapRefined = true;
                            if (profileContext.logOnce(
                                    "coalesced-short-water-approach-gap",
                                    edge.id(),
                                    stations.get(coreStart - 1).x(),
                                    stations.get(coreStart - 1).z(),
                                    refinedBoundaryGap.orElseThrow().size() - stations.size()
                            )) {
                                LOGGER.info(
                                        "DTC Road coalesced short water approach gap refined edge={} "
                                                + "foot=({},{}),added_stations={} note=PROFILE_PROOF_STILL_REQUIRED",
                                        edge.id(),
                                        stations.get(coreStart - 1).x(),
                                        stations.get(coreStart - 1).z(),
                                        refinedBoundaryGap.orElseThrow().size() - stations.size()
                                );
                            }
                            failure.setLength(0);
                            return withEarlierTunnelExitHandoff(profiledCandidate(
                                    view,
                                    edge,
                                    start,
                                    end,
                                    footprints,
                                    refinedBoundaryGap.orElseThrow(),
                                    profileContext,
                                    failure,
                                    allowBoundaryRefinement,
                                    auditIntervals,
                                    tangentConstraint,
                                    proofPermit,
                                    expensiveState
                            ), failure, earlierDetail, "COALESCED_SHORT_WATER_APPROACH_REFINEMENT");
                        }
                        // The refinement returned empty or the same stations; a witness describing
                        // that outcome goes into the rejection text.
                        shortGapWitness = shortWaterApproachGapDeclineWitness(
                                stations,
                                boundaryKinds,
                                coreStart,
                                boundaryReasons[coreStart]
                        );
                    }
                    // The four snapshots are cloned on construction, so the witness sees each
                    // phase's bands even though the working arrays change right after.
                    final String upstreamWitness = coalescedMixedBridgeUpstreamWitness(
                            stations,
                            ground,
                            coreStart,
                            new ProfileBandSnapshot(
                                    "original",
                                    originalKinds,
                                    originalMinimum,
                                    originalMaximum
                            ),
                            new ProfileBandSnapshot(
                                    "preCoalesce",
                                    preCoalesceKinds,
                                    preCoalesceMinimum,
                                    preCoalesceMaximum
                            ),
                            new ProfileBandSnapshot("full", kinds, minimum, maximum),
                            new ProfileBandSnapshot(
                                    "boundary",
                                    boundaryKinds,
                                    boundaryMinimum,
                                    boundaryMaximum
                            ),
                            boundaryReachableMinimum,
                            boundaryReachableMaximum
                    );
                    return rejectProfile(
                            failure,
                            "COALESCED_MIXED_BRIDGE_UNSUPPORTED@"
                                    + station + "-" + coalescedRunEnd[station]
                                    + "[core=" + coreStart + "-" + coalescedCoreEnd[station]
                                    + ",pre=" + initialForwardReasons[coreStart]
                                    + ",full=" + coalescedReasons[station]
                                    + ",boundary=" + boundaryReasons[coreStart]
                                    + ",gapRefinement=" + shortGapWitness
                                    + ",upstream=[" + upstreamWitness + "]]"
                    );
                }
                // The boundary result is copied into the existing arrays rather than reassigned,
                // so bands still aliases the working arrays.
                System.arraycopy(boundaryMinimum, 0, minimum, 0, stationCount);
                System.arraycopy(boundaryMaximum, 0, maximum, 0, stationCount);
                System.arraycopy(boundaryKinds, 0, kinds, 0, stationCount);
                System.arraycopy(boundaryReachableMinimum, 0, reachableMinimum, 0, stationCount);
                System.arraycopy(boundaryReachableMaximum, 0, reachableMaximum, 0, stationCount);
                reasons = boundaryReasons;
                if (profileContext.logOnce(
                        "coalesced-boundary-reprepare",
                        coalescedStart,
                        coalescedEnd,
                        prepareQueriesBefore,
                        profileContext.usedQueries(),
                        true
                )) {
                    LOGGER.info(
                            "DTC Road coalesced bridge boundary reprepare range={}..{} "
                                    + "queriesBefore={} queriesAfter={} accepted=true",
                            coalescedStart,
                            coalescedEnd,
                            prepareQueriesBefore,
                            profileContext.usedQueries()
                    );
                }
            }
            // Coalescing must be stable after re-preparation: a second call that changes kinds
            // again rejects. The reported span trims unchanged stations from both ends, e.g.
            // differences only at 5..7 give @5-7.
            final ProfileStationKind[] firstKinds = kinds.clone();
            if (coalesceStraightBridgeCompatibleRuns(stations, kinds)) {
                int changedStart = 1;
                int changedEnd = stationCount - 2;
                while (changedStart + 1 < stationCount && firstKinds[changedStart] == kinds[changedStart]) {
                    changedStart++;
                }
                while (changedEnd > changedStart && firstKinds[changedEnd] == kinds[changedEnd]) {
                    changedEnd--;
                }
                return rejectProfile(
                        failure,
                        "BRIDGE_COALESCE_REPREPARATION_UNSTABLE@" + changedStart + "-" + changedEnd
                );
            }
            if (profileContext.logOnce(
                    "coalesced-reprepare",
                    coalescedStart,
                    coalescedEnd,
                    prepareQueriesBefore,
                    profileContext.usedQueries(),
                    true
            )) {
                LOGGER.info(
                        "DTC Road coalesced bridge reprepare range={}..{} queriesBefore={} "
                                + "queriesAfter={} accepted=true",
                        coalescedStart,
                        coalescedEnd,
                        prepareQueriesBefore,
                        profileContext.usedQueries()
                );
            }
        }

        // Gaps at coalesced bridge boundaries are refined. A changed list sets
        // coalescedBoundaryRefined, which is the precondition for the singleton tunnel boundary
        // retry further down.
        Optional<List<HorizontalProfileStation>> boundaryRefined =
                refineCoalescedBridgeBoundaryGaps(stations, kinds, failure);
        if (boundaryRefined.isEmpty()) {
            return Optional.empty();
        }
        if (!boundaryRefined.orElseThrow().equals(stations)) {
            expensiveState.coalescedBoundaryRefined = true;
            return withEarlierTunnelExitHandoff(profiledCandidate(
                    view,
                    edge,
                    start,
                    end,
                    footprints,
                    boundaryRefined.orElseThrow(),
                    profileContext,
                    failure,
                    false,
                    auditIntervals,
                    tangentConstraint,
                    proofPermit,
                    expensiveState
            ), failure, earlierDetail, "COALESCED_BOUNDARY_REFINEMENT");
        }

        // Portal expansion receives only kinds, ground and minimum, so maximum is not touched
        // here. The constructive exit shape is then rechecked against the updated kinds.
        expandTunnelPortalBands(kinds, ground, minimum);
        if (constructiveExit >= 0
                && !constructiveTunnelExitShape(stations, kinds, constructiveExit)) {
            return rejectProfile(failure, "CONSTRUCTIVE_EXIT_REPREPARATION_CHANGED");
        }
        // Ordinary tunnel exits are constrained with the constructive exit index supplied
        // separately; false ends the attempt with whatever reason the call wrote.
        if (!constrainOrdinaryTunnelExitBands(
                kinds,
                ground,
                minimum,
                maximum,
                failure,
                constructiveExit
        )) {
            return Optional.empty();
        }
        // Bands before bearing tightening are kept because both engineered-run solves take the
        // pre-bearing and tightened bands side by side.
        final int[] preBearingMinimum = minimum.clone();
        final int[] preBearingMaximum = maximum.clone();
        if (!tightenBridgeBearingBands(
                stations,
                kinds,
                ground,
                minimum,
                maximum,
                profileContext,
                failure
        )) {
            return Optional.empty();
        }
        // The tightened bands are kept for the post-grade boxed step, which needs them together
        // with the engineered bands.
        final int[] repreparedMinimum = minimum.clone();
        final int[] repreparedMaximum = maximum.clone();
        boolean[] boxedMountainFlatRun = new boolean[stationCount];
        // Band history for the grade diagnostic: AFTER_NATURAL, AFTER_BOXED and AFTER_ENGINEERED,
        // added in that order as phases apply.
        final List<ProfileBandSnapshot> boundsChronology = new ArrayList<>(3);
        StringBuilder constraintFailure = new StringBuilder();
        // On success the solver returns one target per station; these targets drive turn windows
        // and the post-engineered bridge step.
        Optional<int[]> solved = constrainEngineeredRunsWithRavineTurnBridge(
                stations,
                bands.surfaces(),
                kinds,
                ground,
                preBearingMinimum,
                preBearingMaximum,
                minimum,
                maximum,
                bands.distanceFromStart(),
                reachableMinimum,
                reachableMaximum,
                end.y(),
                edge.roadClass(),
                profileContext,
                footprints,
                constraintFailure
        );
        // Bridge preparation context is added to the constraint failure text whether or not the
        // solve succeeded; it only matters if that text is reported.
        appendBridgePreparationFailureContext(
                constraintFailure,
                reasons,
                stations,
                bands.surfaces(),
                kinds,
                ground,
                minimum,
                maximum,
                preBearingMinimum,
                preBearingMaximum,
                "AFTER_NATURAL_CONSTRAINT_FAILURE"
        );

        if (solved.isEmpty()) {
            // A single mountain station between two surface stations can be rewritten once per
            // chain, and only after a coalesced boundary refinement has happened.
            if (expensiveState.coalescedBoundaryRefined
                    && !expensiveState.singletonTunnelBoundaryRefined) {
                final int stale = flatGroupTunnelNoInteriorFailureIndex(constraintFailure);
                if (stale >= 1 && stale + 1 < stationCount
                        && kinds[stale] == ProfileStationKind.MOUNTAIN
                        && kinds[stale - 1] == ProfileStationKind.SURFACE
                        && kinds[stale + 1] == ProfileStationKind.SURFACE) {
                    // The floor range is where the three neighbouring bands overlap. Mins 60, 62,
                    // 61 and maxes 70, 68, 69 give 62..68, so the rewrite is tried; if the overlap
                    // is empty, no rewrite is tried.
                    final int compatibleLow = Math.max(
                            minimum[stale - 1],
                            Math.max(minimum[stale], minimum[stale + 1])
                    );
                    final int compatibleHigh = Math.min(
                            maximum[stale - 1],
                            Math.min(maximum[stale], maximum[stale + 1])
                    );
                    final Optional<List<HorizontalProfileStation>> boundaryRewrite =
                            compatibleLow <= compatibleHigh
                                    ? refineSingletonMountainBoundary(stations, kinds, stale)
                                    : Optional.empty();
                    if (boundaryRewrite.isPresent()) {
                        // Only coordinates new to the rewrite, plus the stale station itself, are
                        // recorded as singleton boundary samples; stations kept from the previous
                        // list are skipped.
                        final Set<Long> previousKeys = new HashSet<>();
                        for (final HorizontalProfileStation station : stations) {
                            previousKeys.add(ProfileRefinementState.coordinate(station.x(), station.z()));
                        }
                        for (final HorizontalProfileStation station :
                                boundaryRewrite.orElseThrow()) {
                            final long coordinate = ProfileRefinementState.coordinate(
                                    station.x(),
                                    station.z()
                            );
                            if (previousKeys.contains(coordinate)
                                    && (station.x() != stations.get(stale).x()
                                    || station.z() != stations.get(stale).z())) {
                                continue;
                            }
                            expensiveState.singletonTunnelBoundarySamples.add(coordinate);
                        }
                        // The low edge of the overlap is stored as the tunnel floor for the retry,
                        // and the flag prevents a second rewrite.
                        expensiveState.singletonTunnelFloorLow = compatibleLow;
                        expensiveState.singletonTunnelBoundaryRefined = true;
                        return withEarlierTunnelExitHandoff(profiledCandidate(
                                view,
                                edge,
                                start,
                                end,
                                footprints,
                                boundaryRewrite.orElseThrow(),
                                profileContext,
                                failure,
                                false,
                                auditIntervals,
                                tangentConstraint,
                                proofPermit,
                                expensiveState
                        ), failure, earlierDetail, "SINGLETON_TUNNEL_BOUNDARY_REFINEMENT");
                    }
                }
            }
            if (solved.isEmpty()) {
                // The natural solve failed, so its bands are recorded as the first phase in the
                // history.
                boundsChronology.add(new ProfileBandSnapshot(
                        "AFTER_NATURAL",
                        kinds,
                        minimum,
                        maximum
                ));
            }
            // Only the boxed-mountain attempt writes to boxedFailure; its text is appended after
            // the constraint failure when both attempts fail.
            StringBuilder boxedFailure = new StringBuilder();
            // Only a mountain run that could not be held flat is retried as a boxed cut.
            final boolean boxedCanFix = constraintFailure.toString().startsWith("ENGINEERED_RUN_NOT_FLAT@")
                    && constraintFailure.toString().contains("kind=MOUNTAIN");

            Optional<BoxedFlatBands> box = boxedCanFix
                    ? boxedMountainFlatBands(
                            stations,
                            kinds,
                            minimum,
                            maximum,
                            profileContext,
                            footprints,
                            boxedFailure
                    )
                    : Optional.empty();
            // The first empty check at this point reports the natural failure, and the boxed
            // failure after a ';' when one was produced.
            if (solved.isEmpty() && box.isEmpty()) {
                if (failure.isEmpty()) {
                    failure.append(constraintFailure);
                    if (!boxedFailure.isEmpty()) {
                        failure.append(';').append(boxedFailure);
                    }
                }
                return Optional.empty();
            }
            if (solved.isEmpty()) {
                // The boxed bands replace minimum and maximum by reference, so from here those
                // locals no longer alias bands' arrays.
                minimum = box.orElseThrow().minimumY();
                maximum = box.orElseThrow().maximumY();
                boxedMountainFlatRun = box.orElseThrow().boxedMountain();
                boundsChronology.add(new ProfileBandSnapshot(
                        "AFTER_BOXED",
                        kinds,
                        minimum,
                        maximum
                ));
                StringBuilder boxedConstraintFailure = new StringBuilder();
                // The solve is rerun on the boxed bands with the same pre-bearing inputs; if it
                // fails as well, its own failure text is the one reported.
                solved = constrainEngineeredRunsWithRavineTurnBridge(
                        stations,
                        bands.surfaces(),
                        kinds,
                        ground,
                        preBearingMinimum,
                        preBearingMaximum,
                        minimum,
                        maximum,
                        bands.distanceFromStart(),
                        reachableMinimum,
                        reachableMaximum,
                        end.y(),
                        edge.roadClass(),
                        profileContext,
                        footprints,
                        boxedConstraintFailure
                );
                appendBridgePreparationFailureContext(
                        boxedConstraintFailure,
                        reasons,
                        stations,
                        bands.surfaces(),
                        kinds,
                        ground,
                        minimum,
                        maximum,
                        preBearingMinimum,
                        preBearingMaximum,
                        "AFTER_BOXED_CONSTRAINT_FAILURE"
                );
                if (solved.isEmpty() && failure.isEmpty()) {
                    failure.append(boxedConstraintFailure);
                }
                if (solved.isEmpty()) {
                    return Optional.empty();
                }
            }
        }
        boundsChronology.add(new ProfileBandSnapshot("AFTER_ENGINEERED", kinds, minimum, maximum));
        // Copies of the solved bands, taken before turn windows narrow minimum and maximum; the
        // post-grade boxed step compares them with the later bands.
        final int[] engineeredMinimum = minimum.clone();
        final int[] engineeredMaximum = maximum.clone();
        final int[] targets = solved.orElseThrow();
        // Turn windows produce one flat group id per station, which the grade pass, height
        // selection and segment typing all use.
        Optional<int[]> flatGroups = constrainVehicleTurnWindows(
                stations,
                kinds,
                minimum,
                maximum,
                targets,
                tangentConstraint,
                failure
        );
        if (flatGroups.isEmpty()) {
            return Optional.empty();
        }
        // Reachable windows are recomputed from the final bands, each station limited by the rise
        // allowed over its run. With the previous window 60..64, allowed 3 and band 58..70, the
        // window becomes 58..67. Exact arithmetic throws instead of wrapping.
        reachableMinimum[0] = minimum[0];
        reachableMaximum[0] = maximum[0];
        for (int station = 1; station < stationCount; station++) {
            final int allowed = maximumProfileRise(stations.get(station).runFromPrevious(), edge.roadClass());
            reachableMinimum[station] = Math.max(minimum[station], Math.subtractExact(reachableMinimum[station - 1], allowed));
            reachableMaximum[station] = Math.min(maximum[station], Math.addExact(reachableMaximum[station - 1], allowed));
            // An empty window means the grade cannot be met at this station. The post-engineered
            // downhill bridge step gets the first chance, and a successful result replaces every
            // working array.
            if (reachableMinimum[station] > reachableMaximum[station]) {
                StringBuilder postEngineeredFailure = new StringBuilder();
                Optional<PostEngineeredProfileBands> postBands =
                        completePostEngineeredDownhillBridges(
                                stations,
                                new ProfileStationBands(
                                        ground,
                                        minimum,
                                        maximum,
                                        bands.distanceFromStart(),
                                        bands.surfaces(),
                                        kinds
                                ),
                                targets,
                                flatGroups.orElseThrow(),
                                reachableMinimum,
                                reachableMaximum,
                                station,
                                end.y(),
                                edge.roadClass(),
                                profileContext,
                                footprints,
                                tangentConstraint,
                                postEngineeredFailure
                        );
                if (postBands.isEmpty()) {
                    // The post-grade boxed mountain is tried once per chain, only when the blocked
                    // station is surface and the next one is mountain.
                    if (!expensiveState.postGradeBoxedAttempted
                            && station + 1 < stationCount
                            && kinds[station] == ProfileStationKind.SURFACE
                            && kinds[station + 1] == ProfileStationKind.MOUNTAIN) {
                        expensiveState.postGradeBoxedAttempted = true;
                        Optional<PostGradeBoxedProfileBands> boxedAfterGrade =
                                completePostGradeBoxedMountain(
                                        stations,
                                        kinds,
                                        repreparedMinimum,
                                        repreparedMaximum,
                                        engineeredMinimum,
                                        engineeredMaximum,
                                        minimum,
                                        maximum,
                                        targets,
                                        flatGroups.orElseThrow(),
                                        boxedMountainFlatRun,
                                        reachableMinimum,
                                        reachableMaximum,
                                        station,
                                        edge.roadClass(),
                                        tangentConstraint,
                                        profileContext,
                                        footprints
                                );
                        if (boxedAfterGrade.isPresent()) {
                            minimum = boxedAfterGrade.orElseThrow().minimumY();
                            maximum = boxedAfterGrade.orElseThrow().maximumY();
                            kinds = boxedAfterGrade.orElseThrow().kinds();
                            reachableMinimum = boxedAfterGrade.orElseThrow().reachableMinimum();
                            reachableMaximum = boxedAfterGrade.orElseThrow().reachableMaximum();
                            flatGroups = Optional.of(
                                    boxedAfterGrade.orElseThrow().flatGroups()
                            );
                            boxedMountainFlatRun = boxedAfterGrade.orElseThrow().boxedMountain();
                            if (profileContext.logOnce(
                                    "post-grade-boxed",
                                    edge.id(),
                                    station
                            )) {
                                LOGGER.info(
                                        "DTC Road post-grade boxed mountain prepared edge={} "
                                                + "station={}",
                                        edge.id(),
                                        station
                                );
                            }
                            // Breaking out leaves the loop with the boxed result's reachable
                            // windows for all stations, not just those before the blocked one.
                            break;
                        }
                    }
                    // Reached when no boxed attempt applied or it failed. The grade diagnostic
                    // uses the band history, and the rejection names the station, its kind and
                    // flat group.
                    final String grade = engineeredForwardGradeDiagnostic(
                            stations,
                            kinds,
                            ground,
                            minimum,
                            maximum,
                            reachableMinimum,
                            reachableMaximum,
                            flatGroups.orElseThrow(),
                            boxedMountainFlatRun,
                            edge.roadClass(),
                            station,
                            boundsChronology
                    );
                    if (profileContext.logOnce("engineered-forward-grade", edge.id(), grade)) {
                        LOGGER.info("DTC Road engineered forward grade rejected edge={} detail={}", edge.id(), grade);
                    }
                    return rejectProfile(
                            failure,
                            "ENGINEERED_FORWARD_GRADE@" + station
                                    + "[x=" + stations.get(station).x()
                                    + ",z=" + stations.get(station).z()
                                    + ",kind=" + kinds[station]
                                    + ",group=" + flatGroups.orElseThrow()[station] + "]"
                                    + (postEngineeredFailure.isEmpty()
                                    ? ""
                                    : ";postEngineeredRavine=" + postEngineeredFailure)
                    );
                }
                minimum = postBands.orElseThrow().minimumY();
                maximum = postBands.orElseThrow().maximumY();
                kinds = postBands.orElseThrow().kinds();
                reachableMinimum = postBands.orElseThrow().reachableMinimum();
                reachableMaximum = postBands.orElseThrow().reachableMaximum();
                flatGroups = Optional.of(postBands.orElseThrow().flatGroups());
                if (profileContext.logOnce("post-engineered-downhill", edge.id(), station)) {
                    LOGGER.info(
                            "DTC Road post-engineered downhill bridge prepared edge={} station={}",
                            edge.id(),
                            station
                    );
                }
                // The loop ends here; later stations take their windows from the returned bands
                // rather than from this loop.
                break;
            }
        }

        // Heights are chosen within the reachable windows, respecting flat groups and kinds, to
        // land on end.y.
        Optional<int[]> reachable = selectReachableProfileHeights(
                stations,
                ground,
                reachableMinimum,
                reachableMaximum,
                flatGroups.orElseThrow(),
                kinds,
                end.y(),
                edge.roadClass(),
                failure
        );
        if (reachable.isEmpty()) {
            return Optional.empty();
        }
        final int[] y = reachable.orElseThrow();
        // The selected profile must start at the exact start height.
        if (y[0] != start.y()) {
            return rejectProfile(failure, "START_PROFILE_MISMATCH");
        }
        // The interval audit recurses with auditIntervals false and boundary refinement back on,
        // so the audit runs at most once per chain.
        if (auditIntervals) {
            Optional<List<HorizontalProfileStation>> audited = auditOrdinaryProfileIntervals(
                    stations,
                    y,
                    kinds,
                    profileContext,
                    footprints,
                    failure,
                    constructiveExit
            );
            if (audited.isEmpty()) {
                return Optional.empty();
            }
            if (!audited.orElseThrow().equals(stations)) {
                return withEarlierTunnelExitHandoff(profiledCandidate(
                        view,
                        edge,
                        start,
                        end,
                        footprints,
                        audited.orElseThrow(),
                        profileContext,
                        failure,
                        true,
                        false,
                        tangentConstraint,
                        proofPermit,
                        expensiveState
                ), failure, earlierDetail, "ORDINARY_INTERVAL_AUDIT");
            }
        }
        // The before-and-after comparison is logged only on chains begun by a bridge-exit foot
        // retry, which carry the earlier profile snapshot.
        if (expensiveState.bridgeExitProfileBeforeRetry != null
                && profileContext.logOnce(
                "bridge-exit-profile-difference",
                edge.id(),
                expensiveState.bridgeExitFootRetry
        )) {
            LOGGER.info(
                    "DTC Road bridge exit retry profile comparison edge={} retry={} detail={} "
                            + "note=PAID_PROFILE_VALUES_ONLY_NOT_PHYSICAL_APPROVAL",
                    edge.id(),
                    expensiveState.bridgeExitFootRetry,
                    bridgeExitProfileDifference(
                            expensiveState.bridgeExitProfileBeforeRetry,
                            stations,
                            y,
                            kinds,
                            expensiveState.bridgeExitFootRetry,
                            edge.roadClass()
                    )
            );
        }
        // A bridge-exit turn clearance failure allows one foot refinement. The retry runs with a
        // new refinement state holding the refined seed stations, the retry descriptor and a
        // snapshot of this profile, so the other one-shot flags start unset for it.
        Optional<String> turnClearanceFailure =
                bridgeExitTurnClearanceFailure(stations, y, kinds, edge.roadClass());
        if (turnClearanceFailure.isPresent()) {
            if (expensiveState.bridgeExitFootRetry == null) {
                Optional<BridgeExitFootRefinement> footRefinement = refineBridgeExitTurnFoot(
                        stations,
                        expensiveState.sourceInput,
                        turnClearanceFailure.orElseThrow(),
                        edge.roadClass()
                );
                if (footRefinement.isPresent()) {
                    // Recording the retry on the current state too makes any later clearance
                    // failure in this chain report RETRY_ALREADY_USED.
                    expensiveState.bridgeExitFootRetry = footRefinement.orElseThrow().retry();
                    final ProfileRefinementState retryState = new ProfileRefinementState();
                    retryState.sourceInput = footRefinement.orElseThrow().stations();
                    retryState.bridgeExitFootRetry = footRefinement.orElseThrow().retry();
                    retryState.bridgeExitProfileBeforeRetry = bridgeExitProfileSnapshot(
                            stations,
                            y,
                            kinds
                    );
                    if (profileContext.logOnce(
                            "bridge-exit-foot-refinement",
                            edge.id(),
                            footRefinement.orElseThrow().retry(),
                            turnClearanceFailure.orElseThrow()
                    )) {
                        LOGGER.info(
                                "DTC Road bridge exit foot refinement edge={} x={} z={} pivot=({},{}),"
                                        + "status={} source_input_count={} final_count={} retry_seed_count={} "
                                        + "failure={} binding={} note=PROFILE_PROOF_STILL_REQUIRED",
                                edge.id(),
                                footRefinement.orElseThrow().retry().x(),
                                footRefinement.orElseThrow().retry().z(),
                                footRefinement.orElseThrow().retry().turn().x(),
                                footRefinement.orElseThrow().retry().turn().z(),
                                footRefinement.orElseThrow().stations().size() > expensiveState.sourceInput.size()
                                        ? "INSERTED_SEED_POINT"
                                        : "PIN_EXISTING_SEED_POINT",
                                expensiveState.sourceInput.size(),
                                stations.size(),
                                footRefinement.orElseThrow().stations().size(),
                                turnClearanceFailure.orElseThrow(),
                                profileContext.bridgeDiagnosticBinding()
                        );
                    }
                    return withEarlierTunnelExitHandoff(profiledCandidate(
                            view,
                            edge,
                            start,
                            end,
                            footprints,
                            footRefinement.orElseThrow().stations(),
                            profileContext,
                            failure,
                            true,
                            true,
                            tangentConstraint,
                            proofPermit,
                            retryState
                    ), failure, earlierDetail, "BRIDGE_EXIT_FOOT_REFINEMENT");
                }
            }
            // No refinement was possible, or it was already spent: the status is logged with a
            // probe detail and the clearance failure is reported.
            final String retryStatus = expensiveState.bridgeExitFootRetry == null
                    ? "NO_NEW_BOUND_STATION"
                    : "RETRY_ALREADY_USED";
            if (profileContext.logOnce(
                    "bridge-exit-foot-refinement-noop",
                    edge.id(),
                    turnClearanceFailure.orElseThrow(),
                    retryStatus,
                    stations.size()
            )) {
                LOGGER.info(
                        "DTC Road bridge exit foot refinement edge={} status={} stations={} probe={} "
                                + "retry={} final_guard={}",
                        edge.id(),
                        retryStatus,
                        stations.size(),
                        bridgeExitFootProbeDetail(
                                stations,
                                turnClearanceFailure.orElseThrow(),
                                edge.roadClass()
                        ),
                        expensiveState.bridgeExitFootRetry,
                        turnClearanceFailure.orElseThrow()
                );
            }
            return rejectProfile(failure, turnClearanceFailure.orElseThrow());
        }
        // The terminal proof slot is taken only after every cheaper check has passed; a refused
        // slot stops the attempt with the budget reason.
        if (proofPermit != null && !proofPermit.tryAcquire(failure)) {
            return Optional.empty();
        }

        final List<RouteSegment> segments = new ArrayList<>(stationCount - 1);
        // The sampled check supplies the cut-or-fill flags and intervention count that segment
        // typing and the candidate need.
        Optional<ExactProfileCheck> profileCheck = sampledProfileCheck(
                stations,
                y,
                ground,
                kinds,
                failure,
                constructiveExit
        );
        if (profileCheck.isEmpty()) {
            return Optional.empty();
        }
        // One type per segment: types[i - 1] belongs to the interval ending at station i.
        Optional<SegmentType[]> typesOptional = segmentTypes(
                edge,
                stations,
                y,
                ground,
                kinds,
                boxedMountainFlatRun,
                profileCheck.orElseThrow(),
                minimum,
                maximum,
                reachableMinimum,
                reachableMaximum,
                flatGroups.orElseThrow(),
                failure
        );
        if (typesOptional.isEmpty()) {
            return Optional.empty();
        }
        final SegmentType[] types = typesOptional.orElseThrow();
        // A constructive exit must survive into the segments: the exit station sits higher than
        // the one before, the segment two before the exit is a tunnel portal, and the two segments
        // starting at exit - 1 and exit are ordinary forefield. For example, exit 10 needs
        // types[8] as portal and types[9] and types[10] as forefield.
        if (constructiveExit >= 0
                && (!constructiveTunnelExitShape(stations, kinds, constructiveExit)
                || y[constructiveExit] <= y[constructiveExit - 1]
                || types[constructiveExit - 2] != SegmentType.TUNNEL_PORTAL
                || !ordinaryForefieldSegment(types[constructiveExit - 1])
                || !ordinaryForefieldSegment(types[constructiveExit]))) {
            return rejectProfile(failure, "CONSTRUCTIVE_EXIT_BINDING_MISSING");
        }
        final int interventions = profileCheck.orElseThrow().interventionCells();
        long gradedRun = 0L;
        // Every interval must move along exactly one axis. Integer.compare yields -1, 0 or 1, so
        // equal zero-tests mean either a repeated point or a diagonal step, e.g. (5,5) to (6,7).
        for (int index = 1; index < stationCount; index++) {
            HorizontalProfileStation previous = stations.get(index - 1);
            HorizontalProfileStation current = stations.get(index);
            final int run = current.runFromPrevious();
            final int dx = Integer.compare(current.x(), previous.x());
            final int dz = Integer.compare(current.z(), previous.z());
            if ((dx == 0) == (dz == 0)) {
                return rejectProfile(failure, "NON_CARDINAL_INTERVAL@" + index);
            }
            segments.add(RouteSegment.create(
                    edge.id(),
                    segments.size(),
                    types[index - 1],
                    new RoadPosition(edge.dimension(), previous.x(), y[index - 1], previous.z()),
                    new RoadPosition(edge.dimension(), current.x(), y[index], current.z()),
                    run
            ));
            // Total horizontal run, summed with overflow checking; it decides between primary and
            // alternative surface below.
            gradedRun = Math.addExact(gradedRun, run);
        }
        Optional<List<EngineeringCrossingRun>> evidence = crossingRuns(
                stations,
                y,
                kinds,
                boxedMountainFlatRun,
                types,
                profileContext,
                footprints,
                failure
        );
        if (evidence.isEmpty()) {
            // The intrusion is read and cleared together, so a stale intrusion cannot steer a
            // later attempt. Without one, the crossing failure already written stands.
            BridgeApproachIntrusion intrusion = profileContext.pendingBridgeApproachIntrusion;
            profileContext.pendingBridgeApproachIntrusion = null;
            if (intrusion == null) {
                return Optional.empty();
            }
            // At most 16 dry bridge replans are allowed per chain; the limit is reported after the
            // existing reason.
            if (expensiveState.dryBridgeApproachRefinements >= 16) {
                failure.append(";DRY_BRIDGE_APPROACH_REFINEMENT_LIMIT");
                return Optional.empty();
            }
            StringBuilder replanFailure = new StringBuilder();
            // A deck crossing dry ground is replanned differently for the bridge body than for its
            // approach; the intrusion point is pinned in the state before recursing.
            Optional<List<HorizontalProfileStation>> refined = intrusion.body()
                    ? refineDryBridgeBodyIntrusion(stations, intrusion, replanFailure)
                    : refineDryBridgeApproachIntrusion(stations, intrusion, replanFailure);
            if (refined.isPresent()) {
                expensiveState.dryBridgeApproachPins.add(
                        ProfileRefinementState.coordinate(intrusion.x(), intrusion.z())
                );
                expensiveState.dryBridgeApproachRefinements++;
                if (profileContext.logOnce(
                        "dry-bridge-approach-replan",
                        intrusion,
                        expensiveState.dryBridgeApproachRefinements
                )) {
                    LOGGER.info(
                            "DTC Road dry bridge approach replan x={} z={} previousDeckY={} "
                                    + "groundY={} crossing={} body={} refinement={} binding={}",
                            intrusion.x(),
                            intrusion.z(),
                            intrusion.deckY(),
                            intrusion.column().groundY(),
                            intrusion.crossingKind(),
                            intrusion.body(),
                            expensiveState.dryBridgeApproachRefinements,
                            profileContext.bridgeDiagnosticBinding()
                    );
                }
                failure.setLength(0);
                return withEarlierTunnelExitHandoff(profiledCandidate(
                        view,
                        edge,
                        start,
                        end,
                        footprints,
                        refined.orElseThrow(),
                        profileContext,
                        failure,
                        true,
                        true,
                        tangentConstraint,
                        proofPermit,
                        expensiveState
                ), failure, earlierDetail, "DRY_BRIDGE_APPROACH_REFINEMENT");
            }
            failure.append(';').append(replanFailure);
            return Optional.empty();
        }
        // A constructive exit also needs tunnel evidence whose last segment is the portal at exit
        // - 2 and whose variant is natural covered or boxed cut cover.
        if (constructiveExit >= 0) {
            boolean evidenceBound = false;
            for (EngineeringCrossingRun run : evidence.orElseThrow()) {
                if (run instanceof TunnelRunEvidence tunnel
                        && tunnel.lastSegmentOrdinal() == constructiveExit - 2
                        && (tunnel.evidence().variant() == TunnelEvidence.Variant.NATURAL_COVERED
                        || tunnel.evidence().variant()
                        == TunnelEvidence.Variant.BOXED_CUT_COVER)) {
                    evidenceBound = true;
                }
            }
            if (!evidenceBound) {
                return rejectProfile(failure, "CONSTRUCTIVE_EXIT_EVIDENCE_MISSING");
            }
        }
        final boolean hasBridge = evidence.orElseThrow().stream()
                .anyMatch(item -> item instanceof BridgeRunEvidence);
        final boolean hasTunnel = evidence.orElseThrow().stream()
                .anyMatch(item -> item instanceof TunnelRunEvidence);
        // Strategy precedence: composite, then bridge, tunnel, trail, then surface. A plain road
        // with graded run 40 on a 40-block edge whose endpoints share an x or z is primary
        // surface; a run of 41 becomes alternative surface.
        final EngineeringStrategy strategy = hasBridge && hasTunnel
                ? EngineeringStrategy.COMPOSITE
                : hasBridge
                ? EngineeringStrategy.BRIDGE
                : hasTunnel
                ? EngineeringStrategy.TUNNEL
                : edge.roadClass() == RoadClass.TRAIL
                ? EngineeringStrategy.TRAIL
                : gradedRun <= edge.lengthBlocks() && (start.x() == end.x() || start.z() == end.z())
                ? EngineeringStrategy.PRIMARY_SURFACE
                : EngineeringStrategy.ALTERNATIVE_SURFACE;
        try {
            // Invariant violations inside candidate creation surface as IllegalArgumentException
            // and become a CANDIDATE_INVARIANT rejection carrying the exception message.
            EngineeringCandidate candidate = EngineeringCandidate.createWithCrossingRuns(
                    strategy,
                    segments,
                    gradedRun,
                    Math.subtractExact(end.y(), start.y()),
                    interventions,
                    0,
                    stationCount,
                    true,
                    evidence.orElseThrow()
            );
            // The selected-bridge diagnostic has its own catch, so any runtime error while
            // capturing it only logs the error class and never discards the already built
            // candidate.
            try {
                if (candidate.bridgeRuns().stream().anyMatch(run -> run.evidence().gradedApproach())
                        && profileContext.logOnce(
                        "selected-bridge-source-rows",
                        edge.id(),
                        candidate.id()
                )) {
                    ProfiledBridgeSelectionDiagnostic.Snapshot diagnostic =
                            ProfiledBridgeSelectionDiagnostic.capture(
                                    candidate,
                                    stations,
                                    ground,
                                    originalMinimum,
                                    originalMaximum,
                                    originalKinds,
                                    minimum,
                                    maximum,
                                    reachableMinimum,
                                    reachableMaximum,
                                    kinds,
                                    flatGroups.orElseThrow(),
                                    y
                            );
                    LOGGER.info(
                            "DTC Road selected bridge profile candidate={} snapshot={} "
                                    + "bridges={}/{} rows={}/{} truncated={} binding={} note=SOURCE_BANDS_AFTER_ENDPOINT_PIN_NOT_BUILD_APPROVAL",
                            candidate.id(),
                            diagnostic.root(),
                            diagnostic.shownBridges(),
                            diagnostic.totalBridges(),
                            diagnostic.shownRows(),
                            diagnostic.requestedRows(),
                            diagnostic.truncated(),
                            profileContext.bridgeDiagnosticBinding()
                    );
                    for (String row : diagnostic.bridges()) {
                        LOGGER.info(
                                "DTC Road selected bridge profile rows candidate={} snapshot={} detail={}",
                                candidate.id(),
                                diagnostic.root(),
                                row
                        );
                    }
                }
            } catch (RuntimeException diagnosticEntryFailure) {
                LOGGER.warn(
                        "DTC Road selected bridge profile diagnostic unavailable candidate={} error={}",
                        candidate.id(),
                        diagnosticEntryFailure.getClass().getSimpleName()
                );
            }
            // Success returns the candidate without writing to failure.
            return Optional.of(candidate);
        } catch (IllegalArgumentException exception) {
            return rejectProfile(failure, "CANDIDATE_INVARIANT:" + exception.getMessage());
        }
    }
}

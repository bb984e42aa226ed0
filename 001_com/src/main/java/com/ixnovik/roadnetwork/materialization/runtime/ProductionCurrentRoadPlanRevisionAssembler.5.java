/*
 * Fits a graded bridge into a road's horizontal profile. Stations along a straight run carry
 * ground heights and allowed deck bands. For a water or ravine body, the search looks for a dry
 * left foot height, a right foot height past the body, and a common deck height between them. It
 * walks left feet outward from the body and tries up to five foot-height passes. For water it
 * extends the deck across further water runs. Each candidate pair is checked with ramp selection,
 * vehicle tests, bearing checks and bank earthwork queries through the shared ProfileQueryContext.
 * The parallel station arrays are written only once a pair survives every check; otherwise a
 * diagnostic string is left in the failure slot.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;

/**
 * Holds no per-instance state: the logger and the deck-rise constant are static, and the
 * graded-bridge search works only on the arrays, context and footprints passed to it.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Used only for info messages that ProfileQueryContext.logOnce has first allowed, so a
     * repeated candidate or selection is logged once rather than on every evaluation.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * One block more than the default policy's bridge flow depth. If the flow depth were 3, dry
     * ground at y=64 lying between two water runs would force the deck floor to at least 68.
     * Math.addExact makes class initialisation fail instead of wrapping if the policy depth were
     * Integer.MAX_VALUE.
     */
    private static final int BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS =
            Math.addExact(PhysicalEvidencePolicy.defaults().bridgeFlowDepthBlocks(), 1);

    /**
     * Result of a single-foot bearing test. The detail string is also pasted into failure
     * diagnostics, and a bounded left foot whose detail starts with CUT_DEPTH is passed on to the
     * earthwork check instead of being rejected.
     */
    private record BridgeBearingCheck(boolean safe, String detail, boolean dryCutCandidate) {
        /**
         * The two-argument form always sets dryCutCandidate to false; the right foot uses it when
         * an exact bank earthwork result replaces the plain bearing check.
         */
        private BridgeBearingCheck(boolean safe, String detail) {
            this(safe, detail, false);
        }
    }

    /**
     * Returned by bridgeEndpointBearingFailure for a complete left/right pair. Its fields are
     * formatted as phase@(x=..,z=..,deckY=..):detail for the rejection diagnostic and are also
     * passed to the once-only log key.
     */
    record BridgeEndpointFailure(String phase, int x, int z, int deckY, String detail) {
    }

    /**
     * One profile station. runFromPrevious is the horizontal run from the preceding station and
     * feeds maximumProfileRise for approach and exit grades.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // Runs outside 0..256 are rejected at construction, so a station list never holds a
            // negative step or one longer than 256. A zero run is allowed.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Cheap test on a candidate deck height before ramps are built for a left foot at footY. A
     * single-station approach must stay level with the foot. A rising ramp must clear the highest
     * interior ground. A descending ramp must not drop below descendingMinimumDeck.
     */
    record LeftRampGroundPrefilter(
            int footY,
            boolean singleStation,
            boolean risingPrefixReachable,
            boolean descendingStartReachable,
            int highestInteriorGround,
            long descendingMinimumDeck
    ) {
        /**
         * Example: footY=64, highestInteriorGround=66, risingPrefixReachable=true. Then allows(65)
         * is false because the interior ground at 66 is above it, and allows(67) is true. A value
         * below 64 is judged only against descendingStartReachable and descendingMinimumDeck.
         */
        boolean allows(int groundY) {
            if (singleStation) {
                return groundY == footY;
            }
            return groundY >= footY
                    ? risingPrefixReachable && groundY >= highestInteriorGround
                    : descendingStartReachable && groundY >= descendingMinimumDeck;
        }
    }

    /**
     * Classifies each profile station. The bridge search only starts on WATER or RAVINE. It walks
     * left feet only over SURFACE stations. It stops the left walk at MOUNTAIN, WATER or
     * BRIDGE_APPROACH. It marks rewritten ramp stations as BRIDGE_APPROACH.
     */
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
     * Result of selectMonotoneBridgeRamps. The graded-bridge search reads the chosen deckY from it
     * and later rebuilds both ramps with monotoneBridgeRamp for that deck.
     */
    private record SelectedBridgeRamps(int deckY, int[] left, int[] right) {
    }

    /*
     * Fits a graded bridge over the water or ravine run that starts at surfaceStart. On success the
     * profile bands and station kinds are rewritten; otherwise a failure detail is recorded.
     */
    private static boolean prepareReachableGradedBridge(
            int surfaceStart,
            ProfileStationKind kind,
            List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] groundY,
            int[] floor,
            int[] ceiling,
            long[] distance,
            int[] reachableFloor,
            int[] reachableCeiling,
            int endDeckY,
            RoadClass roadClass,
            ProfileQueryContext query,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            String[] failure,
            int requestedEnd,
            int[] waterBridgeLeftBounds,
            int[] waterBridgeRightBounds
    ) {
        // A non-null left-bounds array switches to the bounded mode. In that mode only RAVINE is
        // accepted, both bound arrays must match the station count, and only bearing pass 0 is
        // run. Any mismatch returns false without recording a failure detail.
        boolean bounded = waterBridgeLeftBounds != null;
        if (bounded && (kind != ProfileStationKind.RAVINE
                || waterBridgeRightBounds == null
                || waterBridgeLeftBounds.length != kinds.length
                || waterBridgeRightBounds.length != kinds.length)) {
            return false;
        }
        // The body needs at least two stations before it, so left feet at index 1 or higher exist
        // and surfaceStart-1 gives a direction. It also needs a station after it, and surfaceStart
        // must really hold the requested kind.
        if (surfaceStart <= 1 || surfaceStart + 1 >= kinds.length
                || kind != ProfileStationKind.WATER && kind != ProfileStationKind.RAVINE
                || kinds[surfaceStart] != kind) {
            recordWaterBridgePreparationFailure(failure, "GRADED_NO_LEFT_DRY_RUN");
            return false;
        }
        // end grows over the contiguous stations of the same kind but never reaches the last
        // station. Example: length 10 with kinds 4..9 all WATER stops at end=8, keeping index 9
        // free as the goal.
        int bodyStart = surfaceStart;
        int end = bodyStart;
        while (end + 1 < kinds.length - 1 && kinds[end + 1] == kind) {
            end++;
        }
        // A requested end only makes sense for a ravine body shortened inside its natural extent:
        // surfaceStart <= requestedEnd < end. Anything else fails silently; only the
        // shortened-ravine retries below ever pass a non-negative value.
        if (requestedEnd >= 0 && (kind != ProfileStationKind.RAVINE || requestedEnd < surfaceStart || requestedEnd >= end)) {
            return false;
        }
        // A negative requestedEnd means the whole run. Otherwise the deck stops early, and the
        // stations from requestedEnd+1 to end are later crossed by the right ramp.
        int actualEnd = requestedEnd >= surfaceStart ? requestedEnd : end;
        // The deck band is the intersection of every body station's [floor, ceiling]. Example:
        // bands 70..75, 68..73 and 71..80 leave 71..73, and the flat deck must lie inside it.
        int runFloor = floor[surfaceStart];
        int runCeiling = ceiling[surfaceStart];
        for (int bodyIndex = surfaceStart + 1; bodyIndex <= actualEnd; bodyIndex++) {
            runFloor = Math.max(runFloor, floor[bodyIndex]);
            runCeiling = Math.min(runCeiling, ceiling[bodyIndex]);
        }
        if (runFloor > runCeiling) {
            recordWaterBridgePreparationFailure(failure, "GRADED_FLAT_DECK_BAND_EMPTY");
            return false;
        }
        // The direction is the sign of the step into the body, one of -1, 0 or 1 per axis. Every
        // later forwardStep test is made against this pair.
        int directionX = Integer.compare(stations.get(surfaceStart).x(), stations.get(surfaceStart - 1).x());
        int directionZ = Integer.compare(stations.get(surfaceStart).z(), stations.get(surfaceStart - 1).z());
        // Both components zero, or both non-zero, is rejected. This means no movement or a
        // diagonal step. Example: (1,0) passes, while (1,1) and (0,0) fail. The whole run from the
        // station before the body to the one after it must also be straight.
        if (directionX == 0 == (directionZ == 0)
                || !straightStationRun(stations, Math.max(0, surfaceStart - 1), Math.min(kinds.length - 1, end + 1))) {
            recordWaterBridgePreparationFailure(failure, "GRADED_WATER_RUN_NOT_STRAIGHT");
            return false;
        }

        // selected* records a pair whose water exit reaches the bank and ends the search at once.
        // degraded* keeps the first safe pair whose exit does not, and is used only if nothing
        // better is found.
        int selectedLeft = -1;
        int selectedLeftY = 0;
        int selectedDeckY = 0;
        int selectedRight = -1;
        int selectedRightY = 0;
        int selectedActualEnd = actualEnd;
        int degradedLeft = -1;
        int degradedLeftY = 0;
        int degradedDeckY = 0;
        int degradedRight = -1;
        int degradedRightY = 0;
        int degradedActualEnd = actualEnd;
        // Per-shortened-body failure strings are collected only when a caller wants a diagnostic,
        // the body is an unshortened ravine, and so retries with shorter ends can follow.
        List<String> shortenedRavineBodyFailures = failure != null && requestedEnd < 0 && kind == ProfileStationKind.RAVINE
                ? new ArrayList<>()
                : null;
        int shortenedRavineBodies = 0;
        boolean sawLowerStraight = false;
        boolean sawLeftApproach = false;
        boolean sawLeftBearing = false;
        boolean sawHigherStraight = false;
        boolean sawRightGrade = false;
        boolean sawLeftFootBand = false;
        // The best* values describe the left foot with the smallest run shortfall. They are only
        // appended to the failure detail when the search failed at the foot band, approach or left
        // bearing stage.
        int bestLeft = -1;
        int bestLeftMin = 0;
        int bestLeftMax = 0;
        int bestRun = -1;
        int bestAllowedRise = 0;
        int bestNeededRise = -1;
        long bestRequiredRun = -1L;
        long bestRunShortfall = Long.MAX_VALUE;
        // The firstPair* values snapshot the first rejected left/right pair. firstPairReason codes
        // the stage: 6 empty deck band with a gap, 5 no monotone ramps, 3 unreachable dry surface
        // after the exit, 4 right bearing unsafe. Later rejections do not overwrite it.
        int firstPairLeft = -1;
        int firstPairBearingPass = -1;
        int firstPairLeftY = 0;
        int firstPairBodyStart = -1;
        int firstPairRunEnd = -1;
        int firstPairRight = -1;
        int firstPairRightY = 0;
        int firstPairAllowedMin = 0;
        int firstPairAllowedMax = -1;
        int firstPairReason = 0;
        int firstPairFailureIndex = -1;
        int firstPairFailureMin = 0;
        int firstPairFailureMax = -1;
        int firstPairFootGround = 0;
        String firstBearingDetail = null;
        String firstCompleteVariantFailure = null;
        boolean selectionFailureLogged = false;
        List<String> earthworkFailureSummaries = new ArrayList<>();
        List<String> rightEarthworkFailureSummaries = new ArrayList<>();
        // Bounded mode runs only pass 0. Otherwise passes 0..4 try different foot-height bands. A
        // later pass runs only while nothing is selected and no degraded pair was found, so a
        // degraded pair found on pass 0 stops further passes.
        int bearingPassCount = bounded ? 1 : 5;
        for (int bearingPass = 0; bearingPass < bearingPassCount
                && selectedLeft < 0 && (bearingPass == 0 || degradedLeft < 0); bearingPass++) {
            // Left feet are walked outward from the station just before the body. The walk stops
            // at the first station that is not a straight forward step, not dry passable ground,
            // is a mountain, water or approach station, or lies more than 4096 distance units
            // before the body.
            for (int left = bodyStart - 1; left > 0; left--) {
                if (!forwardStep(stations, left, left + 1, directionX, directionZ)
                        || surfaces[left].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                        || kinds[left] == ProfileStationKind.MOUNTAIN
                        || kinds[left] == ProfileStationKind.WATER
                        || kinds[left] == ProfileStationKind.BRIDGE_APPROACH
                        || distance[bodyStart] - distance[left] > 4_096L) {
                    break;
                }
                // Non-surface stations such as ravine stations still let the walk continue outward
                // but cannot be feet themselves.
                if (kinds[left] != ProfileStationKind.SURFACE) {
                    continue;
                }
                sawLowerStraight = true;
                int leftMin;
                int leftMax;
                // Pass 0 puts the foot on the ground or up to two blocks above it, clipped to the
                // station's reachable band.
                if (bearingPass == 0) {
                    leftMin = Math.max(reachableFloor[left], groundY[left]);
                    leftMax = Math.min(reachableCeiling[left], Math.addExact(groundY[left], 2));
                } else if (bearingPass == 1 || bearingPass == 4) {
                    leftMin = Math.max(reachableFloor[left], Math.subtractExact(groundY[left], 4));
                    leftMax = Math.min(reachableCeiling[left], Math.subtractExact(groundY[left], 1));
                } else if (left >= 2
                        && kinds[left - 1] == ProfileStationKind.SURFACE
                        && kinds[left - 2] == ProfileStationKind.MOUNTAIN
                        && forwardStep(stations, left - 2, left - 1, directionX, directionZ)
                        && forwardStep(stations, left - 1, left, directionX, directionZ)) {
                    int approachRise = maximumProfileRise(stations.get(left).runFromPrevious(), roadClass);
                    int goalRise = maximumProfileRise(Math.toIntExact(distance[kinds.length - 1] - distance[left]), roadClass);
                    int reachableByFoot = Math.max(
                            Math.subtractExact(reachableFloor[left - 1], approachRise),
                            Math.subtractExact(endDeckY, goalRise));
                    int maximumByFoot = Math.min(
                            Math.addExact(reachableCeiling[left - 1], approachRise),
                            Math.addExact(endDeckY, goalRise));
                    leftMin = Math.max(Math.addExact(groundY[left], 3), reachableByFoot);
                    leftMax = Math.min(maximumByFoot, Math.addExact(groundY[left], 249));
                } else {
                    continue;
                }
                // The descending-transition flag is passed to orderedBridgeFootCandidates. It is
                // always set on cut passes. On pass 0 it is set for water when the deck floor is
                // above the whole foot band and the station before the foot could still sit at the
                // band's top.
                boolean descendingTransitionFoot =
                        bearingPass == 1
                        || bearingPass == 4
                        || kind == ProfileStationKind.WATER
                                && bearingPass == 0
                                && left > 0
                                && left < bodyStart - 2
                                && runFloor > leftMax
                                && groundY[left - 1] <= leftMax
                                && leftMax <= reachableCeiling[left - 1];
                int[] leftYs = orderedBridgeFootCandidates(
                        leftMin, leftMax, descendingTransitionFoot);
                // approachRun is the distance from the foot to the last station before the body,
                // and approachRise is the height the road class may climb over that run.
                int approachRun = Math.toIntExact(distance[bodyStart - 1] - distance[left]);
                int approachRise = maximumProfileRise(approachRun, roadClass);
                // An empty foot band is kept only as a fallback diagnostic when no foot has been
                // recorded yet; it never replaces a foot with a real band.
                if (leftMin > leftMax) {
                    if (bestLeft < 0) {
                        bestLeft = left;
                        bestLeftMin = leftMin;
                        bestLeftMax = leftMax;
                        bestRun = approachRun;
                        bestAllowedRise = approachRise;
                    }
                } else {
                    sawLeftFootBand = true;
                    // neededRise is how far the foot band lies from the deck band. Example: foot
                    // 64..66 and deck 71..73 need 71-66=5. A foot band overlapping the deck needs
                    // 0.
                    int neededRise = leftMax < runFloor
                            ? Math.subtractExact(runFloor, leftMax)
                            : leftMin > runCeiling
                            ? Math.subtractExact(leftMin, runCeiling)
                            : 0;
                    // The ceilDiv by 1000 of neededRise*1000 gives back neededRise itself, so
                    // requiredRun is compared one-for-one with approachRun. Example: 5 needed over
                    // a run of 3 leaves a shortfall of 2, and the smallest shortfall wins the
                    // diagnostic.
                    long requiredRun = ceilDiv(Math.multiplyExact(neededRise, 1_000L), 1_000);
                    long runShortfall = Math.max(0L, requiredRun - approachRun);
                    if (bestLeft < 0 || runShortfall < bestRunShortfall) {
                        bestLeft = left;
                        bestLeftMin = leftMin;
                        bestLeftMax = leftMax;
                        bestRun = approachRun;
                        bestAllowedRise = approachRise;
                        bestNeededRise = neededRise;
                        bestRequiredRun = requiredRun;
                        bestRunShortfall = runShortfall;
                    }
                }
                // The label lets a failed left bearing or earthwork check drop straight to the
                // next foot height, skipping all remaining right feet for this leftY.
                leftCandidates:
                for (int leftY : leftYs) {
                    // The foot height is skipped when no deck inside the run band is within
                    // approachRise of it. Example: band 70..72, leftY 64, rise 4 gives
                    // max(70,60)=70 above min(72,68)=68.
                    if (Math.max(runFloor, Math.subtractExact(leftY, approachRise))
                            > Math.min(runCeiling, Math.addExact(leftY, approachRise))) {
                        continue;
                    }
                    sawLeftApproach = true;
                    // The prefilter is built once per foot and height and then reused for every
                    // right candidate tried with them.
                    LeftRampGroundPrefilter leftGroundPrefilter =
                            leftRampGroundPrefilter(stations, groundY, left, bodyStart - 1, leftY, roadClass);
                    // runEnd, runFloor2 and runCeiling2 start from the body and may grow as
                    // further water runs are merged. They are reset for every foot height, so
                    // merges from one height never carry over to another.
                    int runEnd = actualEnd;
                    int runFloor2 = runFloor;
                    int runCeiling2 = runCeiling;
                    // For a shortened ravine, the right search starts after the full ravine, so
                    // the stations from actualEnd+1 to end lie between the deck and the right foot
                    // and are bridged by the right ramp.
                    int lower = requestedEnd >= bodyStart ? end + 1 : actualEnd + 1;
                    // The right foot walks forward while steps stay straight and within 4096
                    // distance units of the left foot. It stops before the last station, which is
                    // kept for the goal height.
                    for (; lower + 1 < kinds.length
                            && forwardStep(stations, lower - 1, lower, directionX, directionZ)
                            && distance[lower] - distance[left] <= 4_096L; lower++) {
                        // Another water run ahead is merged into the deck when the ground between
                        // it and the current deck is all dry SURFACE. The merged deck band must
                        // remain non-empty; otherwise the right search stops.
                        if (kind == ProfileStationKind.WATER
                                && surfaces[lower].kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                                && kinds[lower] == ProfileStationKind.WATER) {
                            boolean clearLowerTerrain = true;
                            int lowerFloor = runFloor2;
                            int lowerCeiling = runCeiling2;
                            for (int terrain = runEnd + 1; terrain < lower; terrain++) {
                                if (surfaces[terrain].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                                        || kinds[terrain] != ProfileStationKind.SURFACE) {
                                    clearLowerTerrain = false;
                                    break;
                                }
                                // Dry ground between two water runs lifts the deck floor
                                // by the minimum bridge flow rise.
                                lowerFloor = Math.max(
                                        lowerFloor,
                                        Math.addExact(
                                                groundY[terrain],
                                                BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS));
                            }
                            if (!clearLowerTerrain) {
                                break;
                            }
                            // Extends the newly met water run as far as it continues straight as
                            // surface water within the 4096 limit. It stops before the last
                            // station.
                            int nextWater = lower;
                            while (nextWater + 1 < kinds.length - 1
                                    && forwardStep(stations, nextWater, nextWater + 1, directionX, directionZ)
                                    && surfaces[nextWater + 1].kind()
                                    == DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                                    && kinds[nextWater + 1] == ProfileStationKind.WATER
                                    && distance[nextWater + 1] - distance[left] <= 4_096L) {
                                nextWater++;
                            }
                            // The merged band combines the raised floor over the dry gap with
                            // every band in the new water run. Example: deck 71..73 and a gap at
                            // ground 68 with a rise of 4 give floor 72, and a new run with ceiling
                            // 72 leaves 72..72.
                            int nextFloor = lowerFloor;
                            int nextCeiling = lowerCeiling;
                            for (int later = lower; later <= nextWater; later++) {
                                nextFloor = Math.max(nextFloor, floor[later]);
                                nextCeiling = Math.min(nextCeiling, ceiling[later]);
                            }
                            if (nextFloor > nextCeiling) {
                                break;
                            }
                            // Setting lower to the run's last station makes the loop increment
                            // land on the first station after it, which becomes the next
                            // right-foot candidate.
                            runEnd = nextWater;
                            runFloor2 = nextFloor;
                            runCeiling2 = nextCeiling;
                            lower = nextWater;
                            continue;
                        }
                        // Any station other than dry passable SURFACE ends the right search. This
                        // includes ravine stations met when the kind is water.
                        if (surfaces[lower].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                                || kinds[lower] != ProfileStationKind.SURFACE) {
                            break;
                        }
                        sawHigherStraight = true;
                        // The right foot band sits on the ground or up to two blocks above it. It
                        // must also stay within exitRise of the goal height endDeckY over the
                        // distance still left to the last station.
                        int exitRise = maximumProfileRise(
                                Math.toIntExact(distance[kinds.length - 1] - distance[lower]), roadClass);
                        int higherMin = Math.max(groundY[lower],
                                Math.subtractExact(endDeckY, exitRise));
                        int higherMax = Math.min(Math.addExact(groundY[lower], 2),
                                Math.addExact(endDeckY, exitRise));
                        // In bounded mode the right foot is limited by the caller's per-station
                        // bounds and lifted to three or four blocks above ground. It is still kept
                        // within reach of the goal.
                        if (bounded) {
                            higherMin = Math.max(Math.max(
                                    waterBridgeLeftBounds[lower], Math.addExact(groundY[lower], 3)),
                                    Math.subtractExact(endDeckY, exitRise));
                            higherMax = Math.min(Math.min(
                                    waterBridgeRightBounds[lower], Math.addExact(groundY[lower], 4)),
                                    Math.addExact(endDeckY, exitRise));
                        }
                        // For a ravine with a gap of ravine stations before the right foot, the
                        // ramp is measured from the last deck station. For water it starts on the
                        // first station after the deck.
                        int rampStart = kind == ProfileStationKind.RAVINE && lower > runEnd + 1
                                ? runEnd : runEnd + 1;
                        int rampRise = maximumProfileRise(
                                Math.toIntExact(distance[lower] - distance[rampStart]), roadClass);
                        // Each right height narrows the deck to what the left foot, the right ramp
                        // and the run band all allow. Example: run 71..75, leftY 66 with rise 6
                        // (60..72), rightY 68 with rise 4 (64..72) give 71..72.
                        for (int rightY = higherMin; rightY <= higherMax; rightY++) {
                            int allowedMin = Math.max(
                                    Math.max(runFloor2, Math.subtractExact(leftY, approachRise)),
                                    Math.subtractExact(rightY, rampRise));
                            int allowedMax = Math.min(
                                    Math.min(runCeiling2, Math.addExact(leftY, approachRise)),
                                    Math.addExact(rightY, rampRise));
                            // An empty band is recorded as reason 6 only when stations lie between
                            // deck and foot, then the next right height is tried.
                            if (allowedMin > allowedMax) {
                                if (firstPairLeft < 0 && lower > runEnd + 1) {
                                    firstPairLeft = left;
                                    firstPairBearingPass = bearingPass;
                                    firstPairLeftY = leftY;
                                    firstPairBodyStart = bodyStart;
                                    firstPairRunEnd = runEnd;
                                    firstPairRight = lower;
                                    firstPairRightY = rightY;
                                    firstPairAllowedMin = allowedMin;
                                    firstPairAllowedMax = allowedMax;
                                    firstPairReason = 6;
                                    firstPairFailureIndex = rampStart;
                                    firstPairFailureMin = higherMin;
                                    firstPairFailureMax = higherMax;
                                    firstPairFootGround = groundY[lower];
                                }
                                continue;
                            }
                            sawRightGrade = true;
                            // Ramp selection gets the shared deck band and the prefilter. It also
                            // gets two water-only smoothing flags, one for a foot below a rising
                            // left approach and one for a long water deck exiting down onto a
                            // longer right ramp. A null result means no monotone pair fits.
                            SelectedBridgeRamps gradedRamps = selectMonotoneBridgeRamps(
                                    stations,
                                    groundY,
                                    left,
                                    bodyStart - 1,
                                    leftY,
                                    rampStart,
                                    lower,
                                    rightY,
                                    allowedMin,
                                    allowedMax,
                                    roadClass,
                                    leftGroundPrefilter,
                                    kind == ProfileStationKind.WATER
                                            && left > 0
                                            && left < bodyStart - 2
                                            && allowedMin > leftY
                                            && groundY[left - 1] <= leftY
                                            && leftY <= reachableCeiling[left - 1],
                                    kind == ProfileStationKind.WATER
                                            && longWaterDeckForExitSmoothing(
                                                    stations, bodyStart, runEnd)
                                            && lower > runEnd + 2
                                            && allowedMin > rightY);
                            // Reason 5 points at the left foot; the pair is abandoned and the next
                            // right height is tried.
                            if (gradedRamps == null) {
                                if (firstPairLeft < 0) {
                                    firstPairLeft = left;
                                    firstPairBearingPass = bearingPass;
                                    firstPairLeftY = leftY;
                                    firstPairBodyStart = bodyStart;
                                    firstPairRunEnd = runEnd;
                                    firstPairRight = lower;
                                    firstPairRightY = rightY;
                                    firstPairAllowedMin = allowedMin;
                                    firstPairAllowedMax = allowedMax;
                                    firstPairReason = 5;
                                    firstPairFailureIndex = left;
                                }
                                continue;
                            }
                            int deckY = gradedRamps.deckY();
                            // Both vehicle tests apply to water only. They reject the pair
                            // silently, without touching any diagnostic.
                            if (kind == ProfileStationKind.WATER
                                    && flatFootToUnitBridgeRampFailsVehicle(
                                    stations,
                                    kinds,
                                    groundY,
                                    reachableFloor,
                                    reachableCeiling,
                                    left,
                                    bodyStart - 1,
                                    leftY,
                                    deckY)) {
                                continue;
                            }
                            if (kind == ProfileStationKind.WATER
                                    && flatDeckToSteepBridgeExitFailsVehicle(
                                    stations,
                                    bodyStart,
                                    runEnd,
                                    rampStart,
                                    lower,
                                    deckY,
                                    rightY)) {
                                continue;
                            }
                            // The ground past the exit is checked for reachability from the right
                            // foot height. A failing station index makes this a reason 3 failure,
                            // with that station's band kept for the diagnostic.
                            int firstFailingDrySurface = firstUnreachableStraightDrySurfaceAfterBridgeExit(
                                    lower,
                                    rightY,
                                    rightY,
                                    stations,
                                    surfaces,
                                    kinds,
                                    groundY,
                                    floor,
                                    ceiling,
                                    distance,
                                    endDeckY,
                                    directionX,
                                    directionZ,
                                    roadClass);
                            if (firstFailingDrySurface >= 0) {
                                if (firstCompleteVariantFailure == null) {
                                    firstCompleteVariantFailure = gradedBridgePairFailureDetail(
                                            "firstGeometricallyReachablePairFailure",
                                            stations,
                                            surfaces,
                                            kinds,
                                            groundY,
                                            floor,
                                            ceiling,
                                            left,
                                            bearingPass,
                                            leftY,
                                            bodyStart,
                                            runEnd,
                                            lower,
                                            rightY,
                                            deckY,
                                            allowedMax,
                                            3,
                                            firstFailingDrySurface,
                                            floor[firstFailingDrySurface],
                                            ceiling[firstFailingDrySurface],
                                            groundY[firstFailingDrySurface],
                                            null);
                                }
                                if (firstPairLeft < 0) {
                                    firstPairLeft = left;
                                    firstPairBearingPass = bearingPass;
                                    firstPairLeftY = leftY;
                                    firstPairBodyStart = bodyStart;
                                    firstPairRunEnd = runEnd;
                                    firstPairRight = lower;
                                    firstPairRightY = rightY;
                                    firstPairAllowedMin = allowedMin;
                                    firstPairAllowedMax = allowedMax;
                                    firstPairReason = 3;
                                    firstPairFailureIndex = firstFailingDrySurface;
                                    firstPairFailureMin = floor[firstFailingDrySurface];
                                    firstPairFailureMax = ceiling[firstFailingDrySurface];
                                }
                                continue;
                            }
                            // Passes 0 and 1 test the left foot's plain bearing. A bounded foot
                            // whose detail starts with CUT_DEPTH goes on to the earthwork check
                            // below. Any other unsafe result abandons this foot height entirely.
                            if (bearingPass <= 1) {
                                BridgeBearingCheck leftBearing = bridgeBearingCheck(
                                        query, footprints,
                                        stations.get(left).x(), stations.get(left).z(),
                                        leftY, directionX, directionZ);
                                boolean leftCutRequiresOwnedEarthwork =
                                        bounded && leftBearing.detail().startsWith("CUT_DEPTH");
                                if (!leftBearing.safe() && !leftCutRequiresOwnedEarthwork) {
                                    if (firstCompleteVariantFailure == null) {
                                        firstCompleteVariantFailure = gradedBridgePairFailureDetail(
                                                "firstGeometricallyReachablePairFailure",
                                                stations,
                                                surfaces,
                                                kinds,
                                                groundY,
                                                floor,
                                                ceiling,
                                                left,
                                                bearingPass,
                                                leftY,
                                                bodyStart,
                                                runEnd,
                                                lower,
                                                rightY,
                                                deckY,
                                                allowedMax,
                                                8,
                                                left,
                                                0,
                                                -1,
                                                groundY[left],
                                                leftBearing.detail());
                                    }
                                    continue leftCandidates;
                                }
                                if (bearingPass == 0 && !bounded) {
                                    sawLeftBearing = true;
                                }
                            }
                            // From pass 1 on, and always in bounded mode, the left bank also needs
                            // an accepted earthwork result. On pass 1 it therefore passes both
                            // tests. On passes 2 to 4 only earthwork is checked.
                            if (bearingPass != 0 || bounded) {
                                BridgeBankEarthworkCompiler.Result earthwork = query.bridgeBank(
                                        stations.get(left).x(), stations.get(left).z(),
                                        leftY, directionX, directionZ, footprints);
                                if (!earthwork.accepted()) {
                                    if (firstCompleteVariantFailure == null) {
                                        firstCompleteVariantFailure = gradedBridgePairFailureDetail(
                                                "firstGeometricallyReachablePairFailure",
                                                stations,
                                                surfaces,
                                                kinds,
                                                groundY,
                                                floor,
                                                ceiling,
                                                left,
                                                bearingPass,
                                                leftY,
                                                bodyStart,
                                                runEnd,
                                                lower,
                                                rightY,
                                                deckY,
                                                allowedMax,
                                                7,
                                                left,
                                                0,
                                                -1,
                                                groundY[left],
                                                earthwork.failure().name());
                                    }
                                    // Only the first 16 earthwork rejections from passes 2 to 4
                                    // are summarised, which keeps the failure string bounded.
                                    if (bearingPass >= 2 && earthworkFailureSummaries.size() < 16) {
                                        earthworkFailureSummaries.add(
                                                "foot=" + left + "@(" + stations.get(left).x() + ","
                                                        + stations.get(left).z() + "),y=" + leftY
                                                        + ",earthwork=" + earthwork.failure());
                                    }
                                    continue leftCandidates;
                                }
                                sawLeftBearing = true;
                            }
                            // The right foot's plain bearing is computed first. In bounded mode it
                            // is replaced by the exact bank earthwork result. When unbounded, an
                            // unsafe right bearing gets an earthwork retry only on pass 3, or on
                            // pass 4 for a ravine.
                            BridgeBearingCheck rightBearing = bridgeBearingCheck(
                                    query, footprints,
                                    stations.get(lower).x(), stations.get(lower).z(),
                                    rightY, directionX, directionZ);
                            BridgeBankEarthworkCompiler.Result rightEarthwork = null;
                            if (bounded) {
                                rightEarthwork = query.bridgeBank(
                                        stations.get(lower).x(), stations.get(lower).z(),
                                        rightY, directionX, directionZ, footprints);
                                rightBearing = new BridgeBearingCheck(
                                        rightEarthwork.accepted(),
                                        rightEarthwork.accepted() ? "EXACT_BANK" : "EXACT_BANK_" + rightEarthwork.failure());
                            } else if (!rightBearing.safe()
                                    && (bearingPass == 3
                                    || bearingPass == 4 && kind == ProfileStationKind.RAVINE)) {
                                rightEarthwork = query.bridgeBank(
                                        stations.get(lower).x(), stations.get(lower).z(),
                                        rightY, directionX, directionZ, footprints);
                                if (rightEarthwork.accepted()) {
                                    rightBearing = new BridgeBearingCheck(true, "EXACT_BANK");
                                } else if (rightEarthworkFailureSummaries.size() < 16) {
                                    rightEarthworkFailureSummaries.add(
                                            "foot=" + lower + "@(" + stations.get(lower).x() + ","
                                                    + stations.get(lower).z() + "),y=" + rightY
                                                    + ",earthwork=" + rightEarthwork.failure());
                                }
                            }
                            // A safe right foot counts as reaching the bank outright for a ravine.
                            // For water it depends on gradedBridgeExitReachesImmediateWater from
                            // the right foot height.
                            if (rightBearing.safe()) {
                                boolean exitReachesBank = kind != ProfileStationKind.WATER
                                        || gradedBridgeExitReachesImmediateWater(
                                                lower,
                                                rightY,
                                                stations,
                                                surfaces,
                                                kinds,
                                                floor,
                                                ceiling,
                                                directionX,
                                                directionZ,
                                                roadClass);
                                // Once a degraded pair exists, later safe pairs whose exit misses
                                // the bank are ignored without the endpoint check. Only
                                // bank-reaching pairs are still examined.
                                if (degradedLeft < 0 || exitReachesBank) {
                                    BridgeEndpointFailure endpointFailure =
                                            bridgeEndpointBearingFailure(
                                                    stations.get(left),
                                                    stations.get(lower),
                                                    leftY,
                                                    rightY,
                                                    directionX,
                                                    directionZ,
                                                    null,
                                                    query,
                                                    footprints);
                                    // An endpoint failure becomes reason 9 and is kept as the
                                    // first complete-variant failure if none exists. It is logged
                                    // at most once per call, and only if logOnce also allows the
                                    // key. Then the next right height is tried.
                                    if (endpointFailure != null) {
                                        String detail = endpointFailure.phase() + "@(x="
                                                + endpointFailure.x() + ",z="
                                                + endpointFailure.z() + ",deckY="
                                                + endpointFailure.deckY() + "):"
                                                + endpointFailure.detail();
                                        String compactDetail = gradedBridgePairFailureDetail(
                                                "firstCompleteVariantFailure",
                                                stations,
                                                surfaces,
                                                kinds,
                                                groundY,
                                                floor,
                                                ceiling,
                                                left,
                                                bearingPass,
                                                leftY,
                                                bodyStart,
                                                runEnd,
                                                lower,
                                                rightY,
                                                deckY,
                                                deckY,
                                                9,
                                                left,
                                                0,
                                                -1,
                                                groundY[left],
                                                detail);
                                        if (firstCompleteVariantFailure == null) {
                                            firstCompleteVariantFailure = compactDetail;
                                        }
                                        if (!selectionFailureLogged) {
                                            selectionFailureLogged = true;
                                            String binding = query.bridgeDiagnosticBinding();
                                            if (query.logOnce(
                                                    "complete-bridge-variant-rejected",
                                                    left,
                                                    stations.get(left).x(), stations.get(left).z(), leftY,
                                                    lower,
                                                    stations.get(lower).x(), stations.get(lower).z(), rightY,
                                                    bodyStart, runEnd, deckY, directionX, directionZ,
                                                    endpointFailure.phase(), endpointFailure.x(),
                                                    endpointFailure.z(), endpointFailure.deckY(),
                                                    endpointFailure.detail(), binding)) {
                                                LOGGER.info(
                                                        "DTC Road complete bridge variant rejected {} binding={}",
                                                        compactDetail,
                                                        binding);
                                            }
                                        }
                                        continue;
                                    }
                                    // The first pair passing every check with a reaching exit is
                                    // selected. The break chain below then leaves the
                                    // right-height, right-foot, foot-height and left-foot loops,
                                    // and the pass loop condition ends the outer loop.
                                    if (exitReachesBank) {
                                        selectedLeft = left;
                                        selectedLeftY = leftY;
                                        selectedRight = lower;
                                        selectedRightY = rightY;
                                        selectedDeckY = deckY;
                                        selectedActualEnd = runEnd;
                                        break;
                                    }
                                    // Only the first safe pair whose exit misses the bank is kept
                                    // as degraded; the search goes on for a better one.
                                    if (degradedLeft < 0) {
                                        degradedLeft = left;
                                        degradedLeftY = leftY;
                                        degradedRight = lower;
                                        degradedRightY = rightY;
                                        degradedDeckY = deckY;
                                        degradedActualEnd = runEnd;
                                    }
                                }
                                continue;
                            }
                            // A right foot still unsafe after any earthwork retry is reason 4.
                            // Both diagnostics carry the bearing detail, plus the earthwork
                            // failure when a bank check ran.
                            if (firstCompleteVariantFailure == null) {
                                firstCompleteVariantFailure = gradedBridgePairFailureDetail(
                                        "firstGeometricallyReachablePairFailure",
                                        stations,
                                        surfaces,
                                        kinds,
                                        groundY,
                                        floor,
                                        ceiling,
                                        left,
                                        bearingPass,
                                        leftY,
                                        bodyStart,
                                        runEnd,
                                        lower,
                                        rightY,
                                        deckY,
                                        allowedMax,
                                        4,
                                        lower,
                                        0,
                                        -1,
                                        groundY[lower],
                                        rightBearing.detail()
                                                + (rightEarthwork == null
                                                ? ""
                                                : ",earthwork=" + rightEarthwork.failure()));
                            }
                            if (firstPairLeft < 0) {
                                firstPairLeft = left;
                                firstPairBearingPass = bearingPass;
                                firstPairLeftY = leftY;
                                firstPairBodyStart = bodyStart;
                                firstPairRunEnd = runEnd;
                                firstPairRight = lower;
                                firstPairRightY = rightY;
                                firstPairAllowedMin = allowedMin;
                                firstPairAllowedMax = allowedMax;
                                firstPairReason = 4;
                                firstBearingDetail = rightBearing.detail()
                                        + (rightEarthwork == null
                                        ? ""
                                        : ",earthwork=" + rightEarthwork.failure());
                            }
                        }
                        // Stop scanning further right feet once a selection exists.
                        if (selectedLeft >= 0) {
                            break;
                        }
                    }
                    // Stop trying further heights for this left foot once a selection exists.
                    if (selectedLeft >= 0) {
                        break;
                    }
                }
                // Stop walking further left feet once a selection exists.
                if (selectedLeft >= 0) {
                    break;
                }
            }
        }
        // The degraded pair is used only when no pass found a bank-reaching pair.
        if (selectedLeft < 0 && degradedLeft >= 0) {
            selectedLeft = degradedLeft;
            selectedLeftY = degradedLeftY;
            selectedRight = degradedRight;
            selectedRightY = degradedRightY;
            selectedDeckY = degradedDeckY;
            selectedActualEnd = degradedActualEnd;
        }
        // A whole ravine that failed is retried with each shorter body end, from end-1 down to
        // bodyStart. Example: bodyStart 8 and end 12 try ends 11, 10, 9 and 8. Each retry passes a
        // requestedEnd, so it never shortens again, and the first success returns true.
        if (selectedLeft < 0 && requestedEnd < 0 && kind == ProfileStationKind.RAVINE) {
            for (int shortEnd = end - 1; shortEnd >= bodyStart; shortEnd--) {
                // Each retry gets its own failure slot only when diagnostics are being collected,
                // so a dereference below happens only for a non-null slot.
                String[] shortenedRavineFailure = shortenedRavineBodyFailures == null
                        ? null
                        : new String[1];
                shortenedRavineBodies++;
                if (prepareReachableGradedBridge(
                        surfaceStart,
                        kind,
                        stations,
                        surfaces,
                        kinds,
                        groundY,
                        floor,
                        ceiling,
                        distance,
                        reachableFloor,
                        reachableCeiling,
                        endDeckY,
                        roadClass,
                        query,
                        footprints,
                        shortenedRavineFailure,
                        shortEnd,
                        waterBridgeLeftBounds,
                        waterBridgeRightBounds)) {
                    return true;
                }
                // At most 16 retry failures are kept. shortenedRavineBodies keeps counting, so the
                // omitted number can be reported.
                if (shortenedRavineBodyFailures != null
                        && shortenedRavineBodyFailures.size() < 16) {
                    shortenedRavineBodyFailures.add(
                            "body=" + bodyStart + ".." + shortEnd + ":"
                                    + (shortenedRavineFailure[0] == null
                                    ? "REJECTED_WITHOUT_DETAIL"
                                    : shortenedRavineFailure[0]));
                }
            }
        }
        if (selectedLeft < 0) {
            // The headline reason names the first stage never reached, checked in search order.
            // Any recorded pair failure overrides it with the generic bearing-or-ramp reason.
            String detail = firstPairLeft >= 0
                    ? "GRADED_BEARING_OR_RAMP_UNSAFE"
                    : !sawLowerStraight
                    ? "GRADED_NO_STRAIGHT_DRY_LEFT_FOOT"
                    : !sawLeftFootBand
                    ? "GRADED_LEFT_FOOT_BAND_EMPTY"
                    : !sawLeftApproach
                    ? "GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT"
                    : !sawHigherStraight
                    ? "GRADED_NO_STRAIGHT_DRY_RIGHT_FOOT"
                    : !sawRightGrade
                    ? "GRADED_RIGHT_GRADE_UNREACHABLE"
                    : !sawLeftBearing
                    ? "GRADED_LEFT_BEARING_UNSAFE"
                    : "GRADED_BEARING_OR_RAMP_UNSAFE";
            // Best-foot geometry is appended only when the failure came from the foot band, the
            // approach or the left bearing. For later stages it would describe a foot that did get
            // past them.
            if (bestLeft >= 0
                    && (!sawLeftFootBand || !sawLeftApproach || !sawLeftBearing)) {
                detail += "[water=" + bodyStart + ".." + actualEnd
                        + ",deck=" + runFloor + ".." + runCeiling
                        + ",foot=" + bestLeft + "@("
                        + stations.get(bestLeft).x() + "," + stations.get(bestLeft).z() + ")"
                        + ",ground=" + groundY[bestLeft]
                        + ",reachable=" + reachableFloor[bestLeft] + ".." + reachableCeiling[bestLeft]
                        + ",footBand=" + bestLeftMin + ".." + bestLeftMax
                        + ",approachRun=" + bestRun
                        + ",maxRise=" + bestAllowedRise
                        + ",neededRise=" + bestNeededRise
                        + ",requiredRun=" + bestRequiredRun
                        + "]";
            }
            // Left and right bank summaries follow the headline, then the first pair failure, then
            // the first complete-variant failure, all in one string.
            if (!earthworkFailureSummaries.isEmpty()) {
                detail += ",supportedBankChecks=[" + String.join("|", earthworkFailureSummaries) + "]";
            }
            if (!rightEarthworkFailureSummaries.isEmpty()) {
                detail += ",supportedRightBankChecks=["
                        + String.join("|", rightEarthworkFailureSummaries) + "]";
            }
            if (firstPairLeft >= 0) {
                detail += gradedBridgePairFailureDetail(
                        "firstPairFailure",
                        stations,
                        surfaces,
                        kinds,
                        groundY,
                        floor,
                        ceiling,
                        firstPairLeft,
                        firstPairBearingPass,
                        firstPairLeftY,
                        firstPairBodyStart,
                        firstPairRunEnd,
                        firstPairRight,
                        firstPairRightY,
                        firstPairAllowedMin,
                        firstPairAllowedMax,
                        firstPairReason,
                        firstPairFailureIndex,
                        firstPairFailureMin,
                        firstPairFailureMax,
                        firstPairFootGround,
                        firstBearingDetail);
            }
            if (firstCompleteVariantFailure != null) {
                detail += firstCompleteVariantFailure;
            }
            // The main detail is recorded first and the shortened-ravine summary second; how the
            // two combine in the slot is left to recordWaterBridgePreparationFailure.
            recordWaterBridgePreparationFailure(failure, detail);
            if (shortenedRavineBodyFailures != null && !shortenedRavineBodyFailures.isEmpty()) {
                // Example: 20 shortened bodies tried with 16 kept report omitted=4.
                int omitted = Math.max(0, shortenedRavineBodies - shortenedRavineBodyFailures.size());
                recordWaterBridgePreparationFailure(
                        failure,
                        "shortenedRavineBodies=["
                                + String.join("|", shortenedRavineBodyFailures)
                                + (omitted == 0 ? "" : "|omitted=" + omitted) + "]");
            }
            return false;
        }

        // Both ramps are rebuilt for the chosen deck with the same water smoothing flags used
        // during selection. The left ramp runs from the foot to the station before the body, so
        // leftRamp[0] is the foot.
        int[] leftRamp = monotoneBridgeRamp(
                stations,
                groundY,
                selectedLeft,
                bodyStart - 1,
                selectedLeftY,
                selectedDeckY,
                true,
                roadClass,
                kind == ProfileStationKind.WATER
                        && selectedLeft > 0
                        && selectedLeft < bodyStart - 2
                        && selectedDeckY > selectedLeftY
                        && groundY[selectedLeft - 1] <= selectedLeftY
                        && selectedLeftY <= reachableCeiling[selectedLeft - 1]);
        // rightStart repeats the rampStart rule so that rightRamp[0] lines up with the ramp's
        // first station. That is the last deck station for a ravine with a gap, otherwise the
        // first station after the deck.
        int rightStart = kind == ProfileStationKind.RAVINE && selectedRight > selectedActualEnd + 1
                ? selectedActualEnd : selectedActualEnd + 1;
        int[] rightRamp = monotoneBridgeRamp(
                stations,
                groundY,
                rightStart,
                selectedRight,
                selectedDeckY,
                selectedRightY,
                false,
                roadClass,
                kind == ProfileStationKind.WATER
                        && longWaterDeckForExitSmoothing(
                                stations, bodyStart, selectedActualEnd)
                        && selectedRight > selectedActualEnd + 2
                        && selectedDeckY > selectedRightY);
        // Selection already found ramps for this deck, but the rebuilt ramps can still come back
        // null, and then nothing is written.
        if (leftRamp == null || rightRamp == null) {
            recordWaterBridgePreparationFailure(failure, "GRADED_SELECTED_RAMP_NOT_MONOTONE");
            return false;
        }
        // Every ramp station between the feet must sit at or above its ground. Deck stations are
        // skipped, and the first station where ground is higher fails the whole bridge.
        for (int index = selectedLeft + 1; index < selectedRight; index++) {
            if (index >= bodyStart && index <= selectedActualEnd) {
                continue;
            }
            int rampY = index < bodyStart
                    ? leftRamp[index - selectedLeft]
                    : rightRamp[index - rightStart];
            if (rampY < groundY[index]) {
                recordWaterBridgePreparationFailure(failure, "GRADED_RAMP_TERRAIN_ABOVE_PROFILE@" + index);
                return false;
            }
        }
        // The feet are pinned to their chosen heights. Only the left foot's reachable band is
        // narrowed too.
        ceiling[selectedLeft] = selectedLeftY;
        floor[selectedLeft] = selectedLeftY;
        reachableCeiling[selectedLeft] = selectedLeftY;
        reachableFloor[selectedLeft] = selectedLeftY;
        ceiling[selectedRight] = selectedRightY;
        floor[selectedRight] = selectedRightY;
        // Deck stations, including dry gaps merged between water runs, take the body kind at the
        // flat deck height. Every other station between the feet becomes BRIDGE_APPROACH, pinned
        // to its ramp height.
        for (int index = selectedLeft + 1; index < selectedRight; index++) {
            if (index >= bodyStart && index <= selectedActualEnd) {
                kinds[index] = kind;
                ceiling[index] = selectedDeckY;
                floor[index] = selectedDeckY;
            } else {
                kinds[index] = ProfileStationKind.BRIDGE_APPROACH;
                floor[index] = index < bodyStart ? leftRamp[index - selectedLeft] : rightRamp[index - rightStart];
                ceiling[index] = floor[index];
            }
            // Reachable bands are narrowed only for stations before the body, so stations after it
            // keep their previous reachable values.
            if (index < surfaceStart) {
                reachableFloor[index] = floor[index];
                reachableCeiling[index] = ceiling[index];
            }
        }

        // The selected bridge is logged at most once for the same feet, body range, deck and foot
        // heights.
        if (query.logOnce("graded-bridge", selectedLeft, selectedRight, bodyStart, selectedActualEnd,
                selectedDeckY, selectedLeftY, selectedRightY)) {
            LOGGER.info("DTC Road bounded graded bridge feet={}..{} body={}..{} deckY={} footY={}..{}",
                    selectedLeft, selectedRight, bodyStart, selectedActualEnd,
                    selectedDeckY, selectedLeftY, selectedRightY);
        }
        return true;
    }

}

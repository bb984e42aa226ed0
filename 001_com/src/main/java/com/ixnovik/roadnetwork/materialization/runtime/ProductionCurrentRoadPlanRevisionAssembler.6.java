/*
 * Shapes the vertical profile of a road route across ravines and water. Each station along the
 * route carries an allowed height band in parallel minimum/maximum arrays, and these methods
 * narrow some bands to single heights where a bridge deck and its ramps go.
 * constrainEngineeredRunsWithRavineTurnBridge drives the work: it calls constrainEngineeredRuns,
 * and when a ravine run cannot be held flat it prepares a straight or right-angle-turn bridge that
 * pins the arrays in place, then retries. All arrays are indexed like the selected station list,
 * and cumulativeRun holds running horizontal distance. Bands are always widened by
 * maximumProfileRise per run, and separate checks test whether a conservative vehicle envelope
 * clears particular ramp shapes.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceHeightInterpolation;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleGeometryPolicy;
import com.ixnovik.roadnetwork.materialization.vehicle.VehicleKinematicEnvelope;
import com.ixnovik.roadnetwork.model.RoadClass;
import java.util.List;
import java.util.Optional;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {

    /**
     * Walks forward from the foot at footIndex, carrying the band of heights reachable from footY,
     * and returns false only when the first water station cannot be reached: either because it
     * lies right after the foot, or because even the full accumulated rise from footY, clipped
     * only by that station's own band, misses it. Every stop it cannot judge yields true: a
     * non-forward step, more than 4096 of run, a station that is neither water nor dry surface, a
     * dry band that empties, or running out of stations.
     */
    private static boolean gradedBridgeExitReachesImmediateWater(
            int footIndex,
            int footY,
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] minimum,
            int[] maximum,
            int stepX,
            int stepZ,
            RoadClass roadClass) {
        int min = footY;
        int max = footY;
        long horizontal = 0L;
        int bridgeRise = 0;
        for (int index = footIndex + 1; index < kinds.length; index++) {
            // Leaving the straight stepX/stepZ direction ends the walk.
            if (!forwardStep(selected, index - 1, index, stepX, stepZ)) {
                return true;
            }
            horizontal = Math.addExact(
                    horizontal,
                    selected.get(index).runFromPrevious());
            if (horizontal > 4_096L) {
                return true;
            }
            // A station counts as water only when both the planned surface and the profile role
            // say water.
            boolean water = surfaces[index].kind()
                    == DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                    && kinds[index] == ProfileStationKind.WATER;
            if (!water && (
                    surfaces[index].kind()
                            != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                            || kinds[index] != ProfileStationKind.SURFACE)) {
                return true;
            }
            // bridgeRise sums the per-step limits without clipping, so it measures how far a deck
            // could move from footY over the whole walk; runs whose limits are 2 and 3 give a
            // bridgeRise of 5 at the second station.
            int rise = maximumProfileRise(
                    selected.get(index).runFromPrevious(),
                    roadClass);
            bridgeRise = Math.addExact(bridgeRise, rise);
            // The next band widens the previous one by this step's rise and clips it to the
            // station's allowed band; with min = max = 70 and a rise of 2 it is 68..72 before
            // clipping.
            int nextMin = Math.max(
                    minimum[index],
                    Math.subtractExact(min, rise));
            int nextMax = Math.min(
                    maximum[index],
                    Math.addExact(max, rise));
            if (water) {
                // Water that is reachable by grade alone counts as reached.
                if (nextMin <= nextMax) {
                    return true;
                }
                // At the first step the bridge envelope would equal the graded band that was just
                // found empty, so the answer is already false.
                if (index == footIndex + 1) {
                    return false;
                }
                // Later water is measured against footY widened by the whole unclipped rise, which
                // ignores the bands of the dry stations in between.
                int bridgeMin = Math.max(minimum[index],
                        Math.subtractExact(footY, bridgeRise));
                int bridgeMax = Math.min(maximum[index],
                        Math.addExact(footY, bridgeRise));
                return bridgeMin <= bridgeMax;
            }
            // An empty band on dry ground ends the walk without a verdict on the water.
            if (nextMin > nextMax) {
                return true;
            }
            min = nextMin;
            max = nextMax;
        }
        return true;
    }

    /**
     * Returns the first station after footIndex where the graded band, carried from
     * startMin..startMax over a straight run of dry surface stations, becomes empty and cannot be
     * excused; otherwise returns -1. It also returns -1 at the first station that is not dry, not
     * a surface or not a forward step, and when it runs out of stations.
     */
    private static int firstUnreachableStraightDrySurfaceAfterBridgeExit(
            int footIndex,
            int startMin,
            int startMax,
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] minimum,
            int[] maximum,
            long[] cumulativeRun,
            int targetY,
            int stepX,
            int stepZ,
            RoadClass roadClass) {
        int min = startMin;
        int max = startMax;
        for (int index = footIndex + 1; index < kinds.length; index++) {
            if (surfaces[index].kind()
                    != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || kinds[index] != ProfileStationKind.SURFACE
                    || !forwardStep(selected, index - 1, index, stepX, stepZ)) {
                return -1;
            }
            int rise = maximumProfileRise(
                    selected.get(index).runFromPrevious(),
                    roadClass);
            // The band is widened by the step's rise and clipped to the station's allowed band, as
            // in the water walk.
            int nextMin = Math.max(
                    minimum[index],
                    Math.subtractExact(min, rise));
            int nextMax = Math.min(
                    maximum[index],
                    Math.addExact(max, rise));
            if (nextMin <= nextMax) {
                min = nextMin;
                max = nextMax;
                continue;
            }
            // The last station is never excused; earlier ones are tested against a band that also
            // still reaches targetY at the route end.
            if (index + 1 != kinds.length) {
                // remaining is the rise allowed over all the run left to the final station. For
                // example, band 60..64 with rise 2, targetY 70 and remaining 5 gives endMin =
                // max(58, 65) = 65 and endMax = min(66, 75) = 66.
                int remaining = maximumProfileRise(
                        Math.toIntExact(Math.subtractExact(
                                cumulativeRun[kinds.length - 1],
                                cumulativeRun[index])),
                        roadClass);
                int endMin = Math.max(
                        Math.subtractExact(min, rise),
                        Math.subtractExact(targetY, remaining));
                int endMax = Math.min(
                        Math.addExact(max, rise),
                        Math.addExact(targetY, remaining));
                // Passing under the band with tunnel cover, or over it with clearance, is not a failure.
                if (minimum[index] > endMax) {
                    if (endMin <= Math.min(
                            endMax,
                            maximumTunnelFloorYForMinimumCover(
                                    ground[index]))) {
                        return -1;
                    }
                } else if (maximum[index] < endMin
                        && Math.max(endMin, Math.addExact(ground[index], 5))
                        <= endMax) {
                    return -1;
                }
            }
            // Otherwise this index, including the final station, is the first unreachable one.
            return index;
        }
        return -1;
    }

    /**
     * Formats one bracketed diagnostic fragment, led by a comma and prefix, that describes the
     * foot, the body band, the exit station with its allowed band, and a stage text chosen by the
     * numeric stage code. footIndex and exitIndex must always be valid stations. Only stage 3
     * reads the station arrays at stageIndex; other stages print the given numbers or stageCause
     * as they are, and unknown codes print UNKNOWN.
     */
    private static String gradedBridgePairFailureDetail(
            String prefix,
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] minimum,
            int[] maximum,
            int footIndex,
            int footPass,
            int footY,
            int bridgeMin,
            int bridgeMax,
            int exitIndex,
            int exitY,
            int exitMin,
            int exitMax,
            int stage,
            int stageIndex,
            int stageMin,
            int stageMax,
            int stageGround,
            String stageCause) {
        HorizontalProfileStation foot = selected.get(footIndex);
        HorizontalProfileStation exit = selected.get(exitIndex);
        String stageDescription = switch (stage) {
            case 1 -> "APPROACH_TERRAIN_ABOVE_DECK@index="
                    + stageIndex + ",ground="
                    + stageGround + ",deckHigh="
                    + stageMax;
            case 2 -> "RAMP_BAND_CONFLICT@index=" + stageIndex
                    + ",low=" + stageMin + ",high=" + stageMax;
            case 3 -> "IMMEDIATE_DRY_EXIT_UNREACHABLE@index="
                    + stageIndex + "@("
                    + selected.get(stageIndex).x() + ","
                    + selected.get(stageIndex).z() + "),run="
                    + selected.get(stageIndex).runFromPrevious()
                    + ",surface="
                    + surfaces[stageIndex].kind()
                    + ",role="
                    + kinds[stageIndex]
                    + ",ground="
                    + ground[stageIndex]
                    + ",band=" + stageMin + ".."
                    + stageMax;
            case 4 -> "RIGHT_BEARING_UNSAFE:" + stageCause;
            case 5 -> "MONOTONE_RAMP_UNAVAILABLE@"
                    + stageIndex;
            case 6 -> "COMMON_DECK_BAND_EMPTY,rightRampStart="
                    + stageIndex + ",exitFootBand=" + stageMin
                    + ".." + stageMax + ",ground=" + stageGround;
            case 7 -> "LEFT_BANK_UNSAFE:" + stageCause;
            case 8 -> "LEFT_BEARING_UNSAFE:" + stageCause;
            case 9 -> "COMPLETE_VARIANT_UNSAFE:"
                    + stageCause;
            default -> "UNKNOWN";
        };
        return "," + prefix + "=["
                + "foot=" + footIndex + "@("
                + foot.x() + "," + foot.z()
                + "),footPass=" + footPass
                + ",footY=" + footY
                + ",body=" + bridgeMin + ".." + bridgeMax
                + ",exit=" + exitIndex + "@("
                + exit.x() + "," + exit.z()
                + "),exitY=" + exitY
                + ",deck=" + exitMin + ".." + exitMax
                + ",exitRun="
                + exit.runFromPrevious()
                + ",exitSurface="
                + surfaces[exitIndex].kind()
                + ",exitRole=" + kinds[exitIndex]
                + ",exitGround=" + ground[exitIndex]
                + ",exitAllowed="
                + minimum[exitIndex] + ".."
                + maximum[exitIndex]
                + ",stage=" + stageDescription
                + "]";
    }

    /**
     * Looks for a ravine run that cannot be kept flat and starts right after a right-angle turn.
     * If a deck, turn bank, exit station, bearing and ramp all check out, it writes them into the
     * arrays and returns true; otherwise it changes no array and returns false. The scan starts at
     * index 2 so that two stations exist before the ravine, and it stops two short of the end so
     * that an exit station and a final station remain.
     */
    private static boolean prepareReachableGradedRavineTurnBridge(
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] absoluteMinimum,
            int[] absoluteMaximum,
            int[] minimum,
            int[] maximum,
            long[] cumulativeRun,
            int[] turnMinimum,
            int[] turnMaximum,
            int footY,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        for (int index = 2; index + 2 < kinds.length; index++) {
            if (kinds[index] != ProfileStationKind.RAVINE) {
                continue;
            }
            int ravineEnd = index;
            // The run is never extended onto the final station.
            while (ravineEnd + 1 < kinds.length - 1
                    && kinds[ravineEnd + 1] == ProfileStationKind.RAVINE) {
                ravineEnd++;
            }
            // These are identity values for max and min, so the loop below yields the intersection
            // of the bands from the station before the ravine through bridgeFlatScopeLast's
            // result.
            int flatraw = Integer.MIN_VALUE;
            int flatcap = Integer.MAX_VALUE;
            int flatLast = bridgeFlatScopeLast(
                    kinds,
                    ravineEnd,
                    minimum,
                    maximum);
            for (int scan = index - 1; scan <= flatLast; scan++) {
                flatraw = Math.max(flatraw, minimum[scan]);
                flatcap = Math.min(flatcap, maximum[scan]);
            }
            // A non-empty intersection means a flat crossing fits, so this run needs no bridge and
            // the scan jumps past it.
            if (flatraw <= flatcap) {
                index = ravineEnd;
                continue;
            }
            // The turn is the station just before the ravine; rightIndex is the one before the
            // turn, and exitIndex is the station after the ravine's first.
            int leftIndex = index - 1;
            int rightIndex = leftIndex - 1;
            int exitIndex = index + 1;
            HorizontalProfileStation before = selected.get(rightIndex);
            HorizontalProfileStation turn = selected.get(leftIndex);
            HorizontalProfileStation targetAfter = selected.get(index);
            // Integer.compare reduces each step to a direction sign of -1, 0 or 1 per axis.
            int beforeX = Integer.compare(
                    turn.x(),
                    before.x());
            int beforeZ = Integer.compare(
                    turn.z(),
                    before.z());
            int afterX = Integer.compare(
                    targetAfter.x(),
                    turn.x());
            int afterZ = Integer.compare(
                    targetAfter.z(),
                    turn.z());
            // Because == binds tighter than ^, this is true only when exactly one axis changes, so
            // zero-length and diagonal steps fail.
            boolean beforeCardinal = beforeX == 0 ^ beforeZ == 0;
            boolean afterCardinal = afterX == 0 ^ afterZ == 0;
            // Both legs must be perpendicular (dot product 0) and have runs of exactly 6, the
            // ravine must step on in the outgoing direction, and the stations on both sides of the
            // turn must be dry.
            if (!beforeCardinal || !afterCardinal
                    || beforeX * afterX + beforeZ * afterZ != 0
                    || turn.runFromPrevious() != 6
                    || targetAfter.runFromPrevious()
                    != 6
                    || !forwardStep(
                            selected,
                            index,
                            exitIndex,
                            afterX,
                            afterZ)
                    || surfaces[rightIndex].kind()
                    != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                    || surfaces[leftIndex].kind()
                    != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                index = ravineEnd;
                continue;
            }
            // The deck must lie within 4 of the turn's ground, inside the absolute bands of
            // rightIndex, the first ravine station and the next station, and inside the turn band
            // stored at rightIndex.
            int beforeMin = Math.subtractExact(
                    ground[leftIndex],
                    4);
            int beforeMax = Math.addExact(
                    ground[leftIndex],
                    4);
            int raw = Math.max(
                    Math.max(absoluteMinimum[rightIndex], beforeMin),
                    Math.max(
                            absoluteMinimum[index],
                            absoluteMinimum[exitIndex]));
            int cap = Math.min(
                    Math.min(absoluteMaximum[rightIndex], beforeMax),
                    Math.min(
                            absoluteMaximum[index],
                            absoluteMaximum[exitIndex]));
            raw = Math.max(raw, turnMinimum[rightIndex]);
            cap = Math.min(cap, turnMaximum[rightIndex]);
            // The highest candidate must also lie within 4 of the ground at rightIndex; the long
            // cast keeps this subtraction from overflowing.
            if (raw > cap || Math.abs(
                    (long) cap - ground[rightIndex])
                    > 4L) {
                index = ravineEnd;
                continue;
            }
            // Candidates are tried from highest to lowest, so the first accepted deck is the
            // highest one that works.
            for (int bridgeY = cap; bridgeY >= raw; bridgeY--) {
                if (!context
                        .bridgeTurnBank(
                                turn.x(),
                                turn.z(),
                                bridgeY,
                                beforeX,
                                beforeZ,
                                afterX,
                                afterZ,
                                footprints)
                        .accepted()) {
                    continue;
                }
                // Exit candidates stop at the second-to-last station, at the first step that
                // leaves the outgoing direction, or once more than 4096 of run lies between the
                // turn and the candidate.
                for (int exit = exitIndex + 1; exit < kinds.length - 1;
                        exit++) {
                    if (!forwardStep(
                            selected,
                            exit - 1,
                            exit,
                            afterX,
                            afterZ)
                            || Math.toIntExact(Math.subtractExact(
                            cumulativeRun[exit],
                            cumulativeRun[leftIndex]))
                            > 4_096) {
                        break;
                    }
                    // Only dry surface stations can take the exit; other stations are passed over.
                    if (surfaces[exit].kind()
                            != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                            || kinds[exit] != ProfileStationKind.SURFACE) {
                        continue;
                    }
                    // The exit height must lie 0 to 4 above ground, within its absolute band, and
                    // within footY plus or minus the rise allowed over the remaining run, so footY
                    // is still reachable at the end.
                    int remaining = maximumProfileRise(
                            Math.toIntExact(Math.subtractExact(
                                    cumulativeRun[kinds.length - 1],
                                    cumulativeRun[exit])),
                            roadClass);
                    int exitMin = Math.max(
                            Math.max(ground[exit], absoluteMinimum[exit]),
                            Math.subtractExact(
                                    footY,
                                    remaining));
                    int exitMax = Math.min(
                            Math.min(
                                    Math.addExact(ground[exit], 4),
                                    absoluteMaximum[exit]),
                            Math.addExact(footY, remaining));
                    // bridgeRise is the rise allowed between exitIndex and the exit, which bounds
                    // how far the exit height can differ from bridgeY.
                    int bridgeRise = maximumProfileRise(
                            Math.toIntExact(Math.subtractExact(
                                    cumulativeRun[exit],
                                    cumulativeRun[exitIndex])),
                            roadClass);
                    int bridgeMin = Math.max(
                            exitMin,
                            Math.subtractExact(
                                    bridgeY,
                                    bridgeRise));
                    int bridgeMax = Math.min(
                            exitMax,
                            Math.addExact(bridgeY, bridgeRise));
                    if (bridgeMin > bridgeMax) {
                        continue;
                    }
                    // Exit heights are also tried from highest to lowest.
                    for (int exitY = bridgeMax; exitY >= bridgeMin; exitY--) {
                        // && binds tighter than ||, so a height is rejected when its bearing is
                        // unsafe, or when it needs a mixed bank that context.bridgeBank does not
                        // accept.
                        if (!bridgeBearingSafe(
                                context,
                                footprints,
                                selected.get(exit).x(),
                                selected.get(exit).z(),
                                exitY,
                                afterX,
                                afterZ)
                                || mixedBridgeBankRequired(
                                context,
                                selected.get(exit).x(),
                                selected.get(exit).z(),
                                exitY,
                                afterX,
                                afterZ)
                                && !context
                                .bridgeBank(
                                        selected.get(exit).x(),
                                        selected.get(exit).z(),
                                        exitY,
                                        afterX,
                                        afterZ,
                                        footprints)
                                .accepted()) {
                            continue;
                        }
                        int[] ramp = monotoneBridgeRamp(
                                selected,
                                ground,
                                exitIndex,
                                exit,
                                bridgeY,
                                exitY,
                                false,
                                roadClass);
                        // A null ramp rejects this exit height, and the next lower one is tried.
                        if (ramp == null) {
                            continue;
                        }
                        // Success pins the four stations around the turn to the deck height; the
                        // fill loop then overwrites exitIndex with ramp[0].
                        minimum[rightIndex] = bridgeY;
                        maximum[rightIndex] = bridgeY;
                        minimum[leftIndex] = bridgeY;
                        maximum[leftIndex] = bridgeY;
                        minimum[index] = bridgeY;
                        maximum[index] = bridgeY;
                        minimum[exitIndex] = bridgeY;
                        maximum[exitIndex] = bridgeY;
                        // Stations from exitIndex up to, but not including, exit become bridge
                        // approaches pinned to the ramp, which is indexed from exitIndex.
                        for (int fill = exitIndex; fill < exit; fill++) {
                            kinds[fill] =
                                    ProfileStationKind.BRIDGE_APPROACH;
                            maximum[fill] = ramp[fill - exitIndex];
                            minimum[fill] = ramp[fill - exitIndex];
                        }
                        maximum[exit] = exitY;
                        minimum[exit] = exitY;
                        // The turn band at rightIndex is pinned as well, so it agrees with the
                        // deck.
                        turnMaximum[rightIndex] = bridgeY;
                        turnMinimum[rightIndex] = bridgeY;
                        return true;
                    }
                }
            }
            index = ravineEnd;
        }
        return false;
    }

    /**
     * Returns the result of constrainEngineeredRuns, retrying after each successful bridge
     * preparation, which pins parts of minimum, maximum and kinds first. Only a failure that names
     * a RAVINE station as not flat triggers a preparation, and each retry must fail on a later
     * ravine run than the one prepared last, which bounds the loop. When it gives up, the first
     * failure text and any preparation failures are appended to rejection only if rejection is
     * still empty.
     */
    static Optional<int[]> constrainEngineeredRunsWithRavineTurnBridge(
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] absoluteMinimum,
            int[] absoluteMaximum,
            int[] minimum,
            int[] maximum,
            long[] cumulativeRun,
            int[] turnMinimum,
            int[] turnMaximum,
            int footY,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection) {
        // The value -1 lets the first ravine run at any index be attempted.
        int lastAttemptedRavineRun = -1;
        while (true) {
            StringBuilder first = new StringBuilder();
            Optional<int[]> direct = constrainEngineeredRuns(
                    selected,
                    kinds,
                    minimum,
                    maximum,
                    first);
            if (direct.isPresent()) {
                return direct;
            }
            // Any other failure leaves ravineRun at -1, which the check below always treats as
            // already attempted.
            int ravineRun = first.toString().startsWith(
                    "ENGINEERED_RUN_NOT_FLAT@")
                    && first.toString().contains("kind=RAVINE")
                    ? firstNonFlatRavineRun(
                    kinds,
                    minimum,
                    maximum)
                    : -1;
            // There is no progress past the ravine run prepared last time, so the loop stops with
            // the current failure.
            if (ravineRun <= lastAttemptedRavineRun) {
                if (rejection.isEmpty()) {
                    rejection.append(first);
                }
                return Optional.empty();
            }
            // One-element arrays act as out-parameters for each attempt's failure text.
            String[] straightFailure = new String[1];
            // The first straight attempt passes the working bands in the absolute-band slots and
            // no trailing bands.
            boolean straightPrepared =
                    prepareFirstNonFlatStraightRavineBridge(
                            selected,
                            surfaces,
                            kinds,
                            ground,
                            minimum,
                            maximum,
                            cumulativeRun,
                            turnMinimum,
                            turnMaximum,
                            footY,
                            roadClass,
                            context,
                            footprints,
                            straightFailure);
            // The turn bridge is tried only when no straight bridge was prepared, and the fallback
            // only when neither was, through && short-circuiting.
            boolean turnPrepared =
                    !straightPrepared
                            && prepareReachableGradedRavineTurnBridge(
                            selected,
                            surfaces,
                            kinds,
                            ground,
                            absoluteMinimum,
                            absoluteMaximum,
                            minimum,
                            maximum,
                            cumulativeRun,
                            turnMinimum,
                            turnMaximum,
                            footY,
                            roadClass,
                            context,
                            footprints);
            String[] fallbackFailure = new String[1];
            // The fallback passes the working bands as the absolute bands and the caller's
            // absolute bands as the trailing pair, which prepareReachableGradedBridge then
            // receives.
            boolean fallbackPrepared =
                    !straightPrepared
                            && !turnPrepared
                            && prepareFirstNonFlatStraightRavineBridge(
                            selected,
                            surfaces,
                            kinds,
                            ground,
                            minimum,
                            maximum,
                            cumulativeRun,
                            turnMinimum,
                            turnMaximum,
                            footY,
                            roadClass,
                            context,
                            footprints,
                            fallbackFailure,
                            absoluteMinimum,
                            absoluteMaximum);
            if (!straightPrepared && !turnPrepared && !fallbackPrepared) {
                if (rejection.isEmpty()) {
                    rejection.append(first);
                    if (straightFailure[0] != null) {
                        rejection.append(";straightRavinePreparation=")
                                .append(straightFailure[0]);
                    }
                    if (fallbackFailure[0] != null) {
                        rejection.append(";originalFarFootPreparation=")
                                .append(fallbackFailure[0]);
                    }
                }
                return Optional.empty();
            }
            // This ravine run is remembered, so the next iteration has to fail further along the
            // route.
            lastAttemptedRavineRun = ravineRun;
        }
    }

    /**
     * Overload without trailing bands; it forwards null for both.
     */
    private static boolean prepareFirstNonFlatStraightRavineBridge(
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] absoluteMinimum,
            int[] absoluteMaximum,
            long[] cumulativeRun,
            int[] turnMinimum,
            int[] turnMaximum,
            int footY,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            String[] failure) {
        return prepareFirstNonFlatStraightRavineBridge(
                selected,
                surfaces,
                kinds,
                ground,
                absoluteMinimum,
                absoluteMaximum,
                cumulativeRun,
                turnMinimum,
                turnMaximum,
                footY,
                roadClass,
                context,
                footprints,
                failure,
                null,
                null);
    }

    /**
     * Finds the first ravine run whose flat scope has no common height in the given absolute
     * bands. If the stations from two before the run through one after it form a straight run, it
     * hands the run to prepareReachableGradedBridge along with -1 and the optional trailing bands;
     * otherwise it returns false.
     */
    private static boolean prepareFirstNonFlatStraightRavineBridge(
            List<HorizontalProfileStation> selected,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] absoluteMinimum,
            int[] absoluteMaximum,
            long[] cumulativeRun,
            int[] turnMinimum,
            int[] turnMaximum,
            int footY,
            RoadClass roadClass,
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            String[] failure,
            int[] minimum,
            int[] maximum) {
        int index = firstNonFlatRavineRun(kinds, absoluteMinimum, absoluteMaximum);
        if (index < 0) {
            return false;
        }
        int ravineEnd = index;
        // The run end stops before the final station, as in the other ravine scans.
        while (ravineEnd + 1 < kinds.length - 1
                && kinds[ravineEnd + 1] == ProfileStationKind.RAVINE) {
            ravineEnd++;
        }
        // index < 2 leaves no room for two stations before the ravine; the end of the straight
        // check is capped at the last station.
        if (index < 2
                || !straightStationRun(
                selected,
                index - 2,
                Math.min(ravineEnd + 1, selected.size() - 1))) {
            return false;
        }
        return prepareReachableGradedBridge(
                index,
                ProfileStationKind.RAVINE,
                selected,
                surfaces,
                kinds,
                ground,
                absoluteMinimum,
                absoluteMaximum,
                cumulativeRun,
                turnMinimum,
                turnMaximum,
                footY,
                roadClass,
                context,
                footprints,
                failure,
                -1,
                minimum,
                maximum);
    }

    /**
     * Returns the start of the first ravine run, scanning from station 1 to the second-to-last,
     * whose bands from the station before the run through bridgeFlatScopeLast's result have an
     * empty intersection; returns -1 when every ravine run can be held flat. A run that passes is
     * skipped as a whole by jumping to its end.
     */
    private static int firstNonFlatRavineRun(
            ProfileStationKind[] kinds,
            int[] minimum,
            int[] maximum) {
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (kinds[index] != ProfileStationKind.RAVINE) {
                continue;
            }
            int ravineEnd = index;
            while (ravineEnd + 1 < kinds.length - 1
                    && kinds[ravineEnd + 1] == ProfileStationKind.RAVINE) {
                ravineEnd++;
            }
            int raw = Integer.MIN_VALUE;
            int cap = Integer.MAX_VALUE;
            int last = bridgeFlatScopeLast(
                    kinds,
                    ravineEnd,
                    minimum,
                    maximum);
            for (int scan = index - 1; scan <= last; scan++) {
                raw = Math.max(raw, minimum[scan]);
                cap = Math.min(cap, maximum[scan]);
            }
            // For example, bands 60..64 and 66..70 give raw 66 and cap 64, so no flat height
            // exists.
            if (raw > cap) {
                return index;
            }
            index = ravineEnd;
        }
        return -1;
    }

    /**
     * Reports whether a 1:1 ramp from a flat foot up to the first bridge height fails the vehicle
     * envelope, for one narrow layout; any other layout returns false. The layout needs surface
     * stations before, at and after the foot, the approach directly after the foot, footY at or
     * above the ground and inside the band of the station before the foot, a ramp run equal to its
     * rise, at least wheelbase minus 1 of run, and a foot run of at least overhang plus 1.
     */
    static boolean flatFootToUnitBridgeRampFailsVehicle(
            List<HorizontalProfileStation> selected,
            ProfileStationKind[] kinds,
            int[] ground,
            int[] minimum,
            int[] maximum,
            int footIndex,
            int approachIndex,
            int footY,
            int firstY) {
        if (footIndex < 1
                || approachIndex != footIndex + 1
                || approachIndex >= selected.size()
                || kinds[footIndex - 1] != ProfileStationKind.SURFACE
                || kinds[footIndex] != ProfileStationKind.SURFACE
                || kinds[approachIndex] != ProfileStationKind.SURFACE
                || ground[footIndex - 1] > footY
                || footY < minimum[footIndex - 1]
                || footY > maximum[footIndex - 1]) {
            return false;
        }
        int run = selected.get(approachIndex).runFromPrevious();
        int support = firstY - footY;
        VehicleKinematicEnvelope envelope =
                VehicleGeometryPolicy.conservativeRoadV1().envelope();
        if (run != support
                || run < envelope.wheelbaseBlocks() - 1
                || selected.get(footIndex).runFromPrevious()
                < envelope.rearOverhangBlocks() + 1) {
            return false;
        }
        // Compares 2·(wheelbase−1)·overhang with clearanceHalfBlocks·wheelbase in longs; for
        // instance, wheelbase 4, overhang 1 and 2 half-blocks of clearance give 6 against 8, so
        // the ramp passes.
        return Math.multiplyExact(
                2L,
                Math.multiplyExact(
                        envelope.wheelbaseBlocks() - 1L,
                        envelope.rearOverhangBlocks()))
                > Math.multiplyExact(
                (long) envelope.groundClearanceHalfBlocks(),
                envelope.wheelbaseBlocks());
    }

    /**
     * Reports whether dropping from a long flat deck to a lower exit, with one ramp station
     * between them, exceeds the envelope's ground clearance once the edge is smoothed over half a
     * wheelbase. Only this layout is tested: an even wheelbase, a deck whose end stations are at
     * least 24 apart by Manhattan distance, an exit run of at least half a wheelbase, and a deck
     * above the exit; anything else returns false.
     */
    static boolean flatDeckToSteepBridgeExitFailsVehicle(
            List<HorizontalProfileStation> selected,
            int deckStart,
            int deckEnd,
            int rampIndex,
            int exitIndex,
            int deckY,
            int exitY) {
        if (rampIndex != deckEnd + 1
                || exitIndex != rampIndex + 1
                || deckStart < 0
                || exitIndex >= selected.size()) {
            return false;
        }
        VehicleKinematicEnvelope envelope =
                VehicleGeometryPolicy.conservativeRoadV1().envelope();
        int halfWheelbase = envelope.wheelbaseBlocks() / 2;
        int run = selected.get(exitIndex).runFromPrevious();
        if (envelope.wheelbaseBlocks() % 2 != 0
                || !longWaterDeckForExitSmoothing(
                selected,
                deckStart,
                deckEnd)
                || run < halfWheelbase
                || deckY <= exitY) {
            return false;
        }
        // centeredTop receives the deck top, the full drop from deck top to exit top, -1, half the
        // wheelbase and the exit run.
        long fullTop = RouteSurfaceHeightInterpolation.fullBlockTop(deckY);
        long smoothedTop = RouteSurfaceHeightInterpolation.centeredTop(
                fullTop,
                Math.subtractExact(
                        fullTop,
                        RouteSurfaceHeightInterpolation.fullBlockTop(exitY)),
                -1,
                halfWheelbase,
                run);
        // Because the wheelbase is even and positive here, this equals testing whether the
        // smoothed drop exceeds 2·groundClearanceHalfBlocks; a clearance of 1 half-block means any
        // drop above 2 fails.
        return Math.multiplyExact(
                Math.subtractExact(fullTop, smoothedTop),
                halfWheelbase)
                > Math.multiplyExact(
                (long) envelope.groundClearanceHalfBlocks(),
                envelope.wheelbaseBlocks());
    }

    /**
     * True when the Manhattan distance between the two stations is at least 24, computed in longs;
     * invalid or reversed indices return false, and only positions are read.
     */
    private static boolean longWaterDeckForExitSmoothing(
            List<HorizontalProfileStation> selected,
            int footIndex,
            int deckIndex) {
        if (footIndex < 0 || deckIndex < footIndex
                || deckIndex >= selected.size()) {
            return false;
        }
        return Math.abs((long) selected.get(deckIndex).x()
                - selected.get(footIndex).x())
                + Math.abs((long) selected.get(deckIndex).z()
                - selected.get(footIndex).z()) >= 24L;
    }

    /**
     * One horizontal station of the route: its block position and the horizontal run from the
     * previous station.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {

        HorizontalProfileStation {
            // Runs outside 0..256 are rejected with IllegalArgumentException; a run of 0 is
            // allowed.
            if (runFromPrevious < 0
                    || runFromPrevious > 256) {
                throw new IllegalArgumentException(
                        "INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Role of each station in the vertical profile, held in an array parallel to the station list.
     */
    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * Every role except SURFACE counts as engineered.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }
}

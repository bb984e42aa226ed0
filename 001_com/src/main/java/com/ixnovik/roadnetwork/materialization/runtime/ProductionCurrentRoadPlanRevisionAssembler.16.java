/*
 * Works out the vertical profile of a road over a chain of horizontal stations. Each station has a
 * kind (surface, bridge approach, water, ravine or mountain) and an allowed Y band.
 * forwardProfileBands walks the stations in order, cuts each band down to what the previous
 * station can reach within the per-run rise, and turns stations into tunnels or ravines when the
 * plain band cannot be reached; it can pause and resume through the query continuation. The
 * tunnel-exit searches look back from a failing water station for an earlier point where a
 * greedily extended tunnel could surface instead. completePostGradeBoxedMountain tries to hold a
 * surface station and the tunnel after it at one shared level, working on copies and keeping the
 * result only if the engineered-run and turn-window constraints give unchanged results. All band
 * arrays run parallel to the station list; the forward pass writes them in place.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.SegmentType;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * Vertical clearance between tunnel floor and ground: the MAIN road headroom plus one block,
     * used whatever the road class of the profile; addExact throws instead of wrapping.
     */
    private static final int TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS = Math.addExact(
            RouteSurfaceGeometryPolicy.v4ThreeSevenThree().headroomBlocks(RoadClass.MAIN), 1);

    /**
     * One horizontal station; runFromPrevious is the horizontal run from the station before it.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // Runs outside 0..256 are rejected when the record is built, so every station the
            // methods below see has a run in that range.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Station classification for vertical planning; the forward pass and the boxing code rewrite
     * it, turning SURFACE or WATER into MOUNTAIN (treated as tunnel) or RAVINE.
     */
    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Parallel per-station arrays indexed like the station list: ground height, the allowed floor
     * band, cumulative distance from the first station, planned surfaces and kinds.
     * forwardProfileBands writes minimumY, maximumY and kinds in place.
     */
    record ProfileStationBands(
            int[] groundY,
            int[] minimumY,
            int[] maximumY,
            long[] distanceFromStart,
            DtcV4TerrainView.PlannedSurface[] surfaces,
            ProfileStationKind[] kinds) {
    }

    /**
     * Forward reachability pass: from station 1 onward it intersects each allowed band with the
     * previous reachable band widened by the rise over the run, and stores the result in
     * reachableLower/Upper, whose index 0 the caller must fill. It returns false at the first
     * station whose band stays empty. It may throw Yield after saving state, so a later call
     * resumes partway through the walk.
     */
    private static boolean forwardProfileBands(
            List<HorizontalProfileStation> stations,
            ProfileStationBands profile,
            int[] reachableLower,
            int[] reachableUpper,
            int startY,
            RoadClass roadClass,
            ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            StringBuilder rejection,
            String[] bridgeRejections,
            int forbiddenIndex,
            boolean[] engineeredSurfaceGates,
            int[] rejectedIndex,
            boolean exactSlices) {
        int size = stations.size();
        int[] groundY = profile.groundY();
        int[] minimumY = profile.minimumY();
        int[] maximumY = profile.maximumY();
        long[] distance = profile.distanceFromStart();
        DtcV4TerrainView.PlannedSurface[] surfaces = profile.surfaces();
        ProfileStationKind[] kinds = profile.kinds();
        // The flat tunnel band is the overlap of the reachable bands along the current MOUNTAIN
        // run; it starts as the full -4096..4095 range used throughout this class.
        boolean flatTunnelActive = false;
        int flatTunnelLower = -4096;
        int flatTunnelUpper = 4095;
        ProfileCompilationContinuation continuation = queries.workContinuation;
        // A cursor is requested only for exact slices with a continuation; a null cursor means a
        // fresh walk from index 1.
        ProfileCompilationContinuation.DirectInitialForwardCursor cursor = exactSlices && continuation != null
                ? continuation.directInitialForwardFor(stations, startY, roadClass)
                : null;
        if (cursor != null) {
            // restoreInto receives every array the loop writes, and the saved flat-tunnel state is
            // read back just below, so the loop continues at nextIndex() with the same state it
            // had when it stopped.
            cursor.restoreInto(
                    profile,
                    reachableLower,
                    reachableUpper,
                    bridgeRejections,
                    engineeredSurfaceGates,
                    queries);
            flatTunnelActive = cursor.flatTunnelActive();
            flatTunnelLower = cursor.flatTunnelLow();
            flatTunnelUpper = cursor.flatTunnelHigh();
        }
        for (int index = cursor == null ? 1 : cursor.nextIndex(); index < size; index++) {
            String[] bridgeNotes = null;
            // Greedy tunnel extension. flatTunnelActive is cleared as soon as a non-MOUNTAIN
            // station is stored, so here the previous station is MOUNTAIN. A SURFACE station after
            // it becomes MOUNTAIN if it fits the flat band, the startY ± remaining-distance window
            // and the cover limit under its ground. The last station and forbiddenIndex are never
            // converted, and the gate flag marks the conversion for the exit searches.
            if (index + 1 < size
                    && index != forbiddenIndex
                    && flatTunnelActive
                    && kinds[index] == ProfileStationKind.SURFACE) {
                // floorDiv(d * 1000, 1000) with d the remaining distance to the last station gives
                // d, and multiplyExact throws if d * 1000 overflows. For example, startY 64 and d
                // 40 allow 24..104 before the flat band and cover clip it.
                int exitHeight = Math.toIntExact(Math.floorDiv(
                        Math.multiplyExact(
                                Math.subtractExact(distance[size - 1], distance[index]), 1000),
                        1000L));
                int low = Math.max(flatTunnelLower, Math.subtractExact(startY, exitHeight));
                int high = Math.min(Math.min(flatTunnelUpper, Math.addExact(startY, exitHeight)),
                        maximumTunnelFloorYForMinimumCover(groundY[index]));
                if (low <= high) {
                    if (engineeredSurfaceGates != null) {
                        engineeredSurfaceGates[index] = true;
                    }
                    kinds[index] = ProfileStationKind.MOUNTAIN;
                    minimumY[index] = low;
                    maximumY[index] = high;
                }
            }

            // Entering water from a station that is neither water nor a bridge approach starts a
            // bridge attempt: a plain bridge first, then a graded one. If both fail, the note is
            // kept for this station's rejection message and, when an array is given, per station.
            if (kinds[index] == ProfileStationKind.WATER
                    && kinds[index - 1] != ProfileStationKind.WATER
                    && kinds[index - 1] != ProfileStationKind.BRIDGE_APPROACH) {
                bridgeNotes = new String[1];
                boolean compiledBridge = prepareReachableWaterBridge(
                        index, stations, surfaces, kinds,
                        groundY, minimumY, maximumY, distance,
                        reachableLower, reachableUpper, startY,
                        roadClass, queries, footprints, bridgeNotes);
                boolean compiledBridgeAssistedGrade = false;
                if (!compiledBridge) {
                    compiledBridgeAssistedGrade = prepareReachableGradedWaterBridge(
                            index, stations, surfaces, kinds,
                            groundY, minimumY, maximumY, distance,
                            reachableLower, reachableUpper, startY,
                            roadClass, queries, footprints, bridgeNotes);
                }
                if (!compiledBridge && !compiledBridgeAssistedGrade
                        && bridgeRejections != null) {
                    bridgeRejections[index] = bridgeNotes[0];
                }
            }

            // The first surface station after a tunnel may be cut down to the tunnel envelope
            // below its ground, but never below -4096, so the portal can meet a tunnel floor lower
            // than the ordinary band. For example, ground 70 with an envelope of 5 lets minimumY
            // drop to 65.
            if (index + 1 < size
                    && kinds[index] == ProfileStationKind.SURFACE
                    && kinds[index - 1] == ProfileStationKind.MOUNTAIN) {
                int cutFloor = Math.max(-4096, Math.subtractExact(
                        groundY[index], TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS));
                minimumY[index] = Math.min(minimumY[index], cutFloor);
            }

            // Reachable band = allowed band ∩ [previous lower − rise, previous upper + rise]. For
            // example, previous 60..62, rise 2 and allowed 63..80 give 63..64.
            int rise = maximumProfileRise(
                    stations.get(index).runFromPrevious(), roadClass);
            int lower = Math.max(minimumY[index],
                    Math.subtractExact(reachableLower[index - 1], rise));
            int upper = Math.min(maximumY[index],
                    Math.addExact(reachableUpper[index - 1], rise));
            // The plain band is unreachable at a station that is not the last. The hidden-work
            // band is then what the previous station can reach, limited to startY ± remaining
            // distance, and it decides whether a tunnel or ravine can replace the station.
            if (lower > upper && index + 1 < size) {
                int exitHeight = Math.toIntExact(Math.floorDiv(
                        Math.multiplyExact(
                                Math.subtractExact(distance[size - 1], distance[index]), 1000),
                        1000L));
                int hiddenWorkLower = Math.max(
                        Math.subtractExact(reachableLower[index - 1], rise),
                        Math.subtractExact(startY, exitHeight));
                int hiddenWorkUpper = Math.min(
                        Math.addExact(reachableUpper[index - 1], rise),
                        Math.addExact(startY, exitHeight));
                // Unreachable water becomes a tunnel beneath it when part of the hidden-work band
                // lies at or below the highest floor that keeps minimum cover under groundY.
                if (kinds[index] == ProfileStationKind.WATER) {
                    int tunnelUpper = Math.min(hiddenWorkUpper,
                            maximumTunnelFloorYForMinimumCover(groundY[index]));
                    if (hiddenWorkLower <= tunnelUpper) {
                        kinds[index] = ProfileStationKind.MOUNTAIN;
                        minimumY[index] = hiddenWorkLower;
                        maximumY[index] = tunnelUpper;
                        lower = hiddenWorkLower;
                        upper = tunnelUpper;
                    }
                } else if (kinds[index] == ProfileStationKind.SURFACE
                        && minimumY[index] > hiddenWorkUpper) {
                    // The whole allowed band lies above what can be reached (ground too high), so
                    // the station tunnels through under the same cover rule.
                    int tunnelUpper = Math.min(hiddenWorkUpper,
                            maximumTunnelFloorYForMinimumCover(groundY[index]));
                    if (hiddenWorkLower <= tunnelUpper) {
                        kinds[index] = ProfileStationKind.MOUNTAIN;
                        minimumY[index] = hiddenWorkLower;
                        maximumY[index] = tunnelUpper;
                        lower = hiddenWorkLower;
                        upper = tunnelUpper;
                    }
                } else if (kinds[index] == ProfileStationKind.SURFACE
                        && maximumY[index] < hiddenWorkLower) {
                    // The whole allowed band lies below what can be reached (ground too low), so
                    // the station becomes a ravine crossing whose floor stays at least five blocks
                    // above ground. For example, ground 40 and hidden work 30..50 give 45..50.
                    int ravineLower = Math.max(
                            hiddenWorkLower,
                            Math.addExact(groundY[index], 5));
                    if (ravineLower <= hiddenWorkUpper) {
                        kinds[index] = ProfileStationKind.RAVINE;
                        minimumY[index] = ravineLower;
                        maximumY[index] = hiddenWorkUpper;
                        lower = ravineLower;
                        upper = hiddenWorkUpper;
                    }
                }
            }
            // Still empty after every engineering option: record the index, build a message with
            // the band history and any bridge note, and stop without touching later stations.
            if (lower > upper) {
                if (rejectedIndex != null) {
                    rejectedIndex[0] = index;
                }
                rejectProfile(rejection, "FORWARD_GRADE_OR_CUT_FILL@" + index
                        + "[x=" + stations.get(index).x()
                        + ",z=" + stations.get(index).z()
                        + ",run=" + stations.get(index).runFromPrevious()
                        + ",ground=" + groundY[index]
                        + ",kind=" + kinds[index]
                        + ",previousKind=" + kinds[index - 1]
                        + ",allowed=" + minimumY[index] + ".." + maximumY[index]
                        + ",previous=" + reachableLower[index - 1] + ".." + reachableUpper[index - 1]
                        + ",rise=" + rise
                        + ",reachable=" + lower + ".." + upper
                        + ",history=" + forwardBandHistory(stations, kinds, groundY,
                                        minimumY, maximumY, reachableLower, reachableUpper, index)
                        + (bridgeNotes == null || bridgeNotes[0] == null
                                ? ""
                                : ",bridgePreparation=" + bridgeNotes[0]) + "]");
                return false;
            }
            // Stored only after the band is known to be non-empty, so every reachable entry before
            // a failing index remains valid.
            reachableLower[index] = lower;
            reachableUpper[index] = upper;
            // A new MOUNTAIN run starts its flat band from the overlap of the previous station's
            // reach and this one's; a continuing run keeps narrowing it. Extension stays active
            // only while that band is non-empty.
            if (kinds[index] == ProfileStationKind.MOUNTAIN) {
                if (flatTunnelActive
                        && kinds[index - 1] == ProfileStationKind.MOUNTAIN) {
                    flatTunnelLower = Math.max(flatTunnelLower, lower);
                    flatTunnelUpper = Math.min(flatTunnelUpper, upper);
                } else {
                    flatTunnelLower = Math.max(
                            reachableLower[index - 1], lower);
                    flatTunnelUpper = Math.min(
                            reachableUpper[index - 1], upper);
                }
                flatTunnelActive = flatTunnelLower <= flatTunnelUpper;
            } else if (kinds[index - 1] == ProfileStationKind.MOUNTAIN) {
                flatTunnelActive = false;
            }
            if (exactSlices && continuation != null) {
                boolean sliceExpired = continuation.querySlice.sliceExpired();
                // State is saved every eighth station, at the last station and whenever the slice
                // has expired. Yield is thrown only if that save succeeded, stations remain and
                // the slice has expired, so the resumed walk starts at index + 1.
                boolean savedForwardState = (index % 8) == 0
                        || index + 1 == size
                        || sliceExpired;
                if (savedForwardState
                        && continuation.retainDirectInitialForward(
                                stations, startY, roadClass, index + 1,
                                profile, reachableLower, reachableUpper,
                                bridgeRejections, engineeredSurfaceGates,
                                flatTunnelActive, flatTunnelLower,
                                flatTunnelUpper, queries)
                        && index + 1 < size
                        && sliceExpired) {
                    throw new CurrentRoadTerrainQuerySlice.Yield();
                }
            }
        }
        // Every station now has a non-empty reachable band.
        return true;
    }

    /**
     * Same search with no diagnostic output.
     */
    static int earlierTunnelExitBeforeWater(
            List<HorizontalProfileStation> stations,
            ProfileStationBands profile,
            ProfileStationKind[] priorKinds,
            int[] fixedLower,
            int[] fixedUpper,
            boolean[] engineeredSurfaceGates,
            int[] priorLower,
            int[] priorUpper,
            int failedIndex,
            RoadClass roadClass) {
        return earlierTunnelExitBeforeWater(stations, profile,
                priorKinds, fixedLower, fixedUpper, engineeredSurfaceGates,
                priorLower, priorUpper, failedIndex, roadClass, null);
    }

    /**
     * Called after the forward pass fails at a water station whose previous station is SURFACE and
     * whose station two back was converted by greedy extension. It looks back along that tunnel
     * for an earlier greedy station that could be the exit instead. It returns the latest suitable
     * index or -1, and can append a trace of the decision to diagnostic.
     */
    static int earlierTunnelExitBeforeWater(
            List<HorizontalProfileStation> stations,
            ProfileStationBands profile,
            ProfileStationKind[] priorKinds,
            int[] fixedLower,
            int[] fixedUpper,
            boolean[] engineeredSurfaceGates,
            int[] priorLower,
            int[] priorUpper,
            int failedIndex,
            RoadClass roadClass,
            StringBuilder diagnostic) {
        ProfileStationKind[] kinds = profile.kinds();
        if (diagnostic != null) {
            diagnostic.append("count=").append(kinds.length)
                    .append(",failed=").append(failedIndex);
            if (failedIndex >= 0 && failedIndex < stations.size()
                    && failedIndex < kinds.length) {
                HorizontalProfileStation failedStation = stations.get(failedIndex);
                diagnostic.append("@(")
                        .append(failedStation.x())
                        .append(',')
                        .append(failedStation.z())
                        .append(")")
                        .append(",failedKind=")
                        .append(kinds[failedIndex]);
                if (failedIndex > 0) {
                    diagnostic.append(",previousKind=")
                            .append(kinds[failedIndex - 1]);
                }
            }
        }
        // Preconditions in order: index 3..count-2, kind WATER, previous SURFACE, and a greedy
        // gate two stations back. The first that fails names the reason, and each check guards the
        // array access of the next.
        String reason = failedIndex < 3 || failedIndex >= kinds.length - 1
                ? "FAILED_INDEX"
                : kinds[failedIndex] != ProfileStationKind.WATER
                ? "FAILED_KIND"
                : kinds[failedIndex - 1] != ProfileStationKind.SURFACE
                ? "PREVIOUS_KIND"
                : !engineeredSurfaceGates[failedIndex - 2]
                ? "NO_GREEDY_PREDECESSOR"
                : null;
        if (reason != null) {
            if (diagnostic != null) {
                diagnostic.append(",reason=").append(reason).append(",decision=NONE");
            }
            return -1;
        }
        // For example, with kinds S at 1, M at 2..5, S at 6 and W at 7, the predecessor is 5,
        // tunnelStart is 2 and only index 5 is checked.
        int predecessorIndex = failedIndex - 2;
        int tunnelStart = predecessorIndex;
        while (tunnelStart > 0 && kinds[tunnelStart - 1] == ProfileStationKind.MOUNTAIN) {
            tunnelStart--;
        }
        if (diagnostic != null) {
            diagnostic.append(",mountain=")
                    .append(tunnelStart)
                    .append("..")
                    .append(predecessorIndex)
                    .append(",lastGreedy=")
                    .append(engineeredSurfaceGates[predecessorIndex]);
        }
        int checked = 0;
        int notGreedy = 0;
        int nonSurface = 0;
        int nonStraight = 0;
        int unreachable = 0;
        // Scans backwards from the latest candidate and keeps at least three tunnel stations
        // before any exit. It returns the first station that was greedy, originally SURFACE, on a
        // straight run to the water, and whose ordinary band meets the widened prior reach of the
        // station before it.
        for (int exitIndex = predecessorIndex; exitIndex - tunnelStart >= 3; exitIndex--) {
            checked++;
            // The first two rows are also checked for straightness so the diagnostic can report it.
            boolean runStraight = (engineeredSurfaceGates[exitIndex]
                    && priorKinds[exitIndex] == ProfileStationKind.SURFACE
                    || diagnostic != null && checked <= 2)
                    && straightStationRun(stations, exitIndex - 1, failedIndex);

            // Placeholder values; the diagnostic prints them only for rows that reach the band
            // test.
            int selectedRise = 0;
            int intersectionLower = 0;
            int intersectionUpper = -1;
            String selectedReason;
            if (!engineeredSurfaceGates[exitIndex]) {
                notGreedy++;
                selectedReason = "NOT_GREEDY";
            } else if (priorKinds[exitIndex] != ProfileStationKind.SURFACE) {
                nonSurface++;
                selectedReason = "ORIGINAL_NOT_SURFACE";
            } else if (!runStraight) {
                nonStraight++;
                selectedReason = "NON_STRAIGHT";
            } else {
                selectedRise = maximumProfileRise(
                        stations.get(exitIndex).runFromPrevious(), roadClass);
                // The candidate is tested against its fixed ordinary band and the prior reach of
                // the station before it, widened by the rise over the candidate's run.
                intersectionLower = Math.max(fixedLower[exitIndex],
                        Math.subtractExact(priorLower[exitIndex - 1], selectedRise));
                intersectionUpper = Math.min(fixedUpper[exitIndex],
                        Math.addExact(priorUpper[exitIndex - 1], selectedRise));
                if (intersectionLower <= intersectionUpper) {
                    selectedReason = "SELECTED";
                } else {
                    selectedReason = "BAND_UNREACHABLE";
                    unreachable++;
                }
            }
            boolean selected = selectedReason.equals("SELECTED");
            boolean includeReachability = selected
                    || selectedReason.equals("BAND_UNREACHABLE");
            // Only the first two rows and a selected row are written, which keeps the trace short
            // on long tunnels.
            if (diagnostic != null && (checked <= 2 || selected)) {
                HorizontalProfileStation station = stations.get(exitIndex);
                diagnostic.append(";row=").append(exitIndex)
                        .append("@(").append(station.x()).append(',')
                        .append(station.z()).append("),run=")
                        .append(station.runFromPrevious())
                        .append(",greedy=")
                        .append(engineeredSurfaceGates[exitIndex])
                        .append(",originalKind=")
                        .append(priorKinds[exitIndex])
                        .append(",straight=")
                        .append(runStraight)
                        .append(",previousReach=")
                        .append(priorLower[exitIndex - 1]).append("..")
                        .append(priorUpper[exitIndex - 1])
                        .append(",ordinaryBand=")
                        .append(fixedLower[exitIndex]).append("..")
                        .append(fixedUpper[exitIndex]);
                if (includeReachability) {
                    diagnostic.append(",rise=")
                            .append(selectedRise)
                            .append(",intersection=")
                            .append(intersectionLower).append("..")
                            .append(intersectionUpper);
                }
                diagnostic.append(",reason=").append(selectedReason);
            }
            if (selected) {
                if (diagnostic != null) {
                    diagnostic.append(";checked=").append(checked)
                            .append(",decision=SELECTED@").append(exitIndex);
                }
                return exitIndex;
            }
        }
        // Counters say why nothing qualified; checked 0 means the tunnel before the predecessor
        // was too short for any exit with three tunnel stations behind it.
        if (diagnostic != null) {
            diagnostic.append(";checked=").append(checked)
                    .append(",notGreedy=").append(notGreedy)
                    .append(",originalEngineered=").append(nonSurface)
                    .append(",nonStraight=").append(nonStraight)
                    .append(",bandUnreachable=").append(unreachable);
            if (checked == 0) {
                diagnostic.append(",reason=INSUFFICIENT_BODY");
            }
            diagnostic.append(",decision=NONE");
        }
        return -1;
    }

    /**
     * Overload with no search limit; Integer.MAX_VALUE - 1 never caps the predecessor index.
     */
    private static int constructiveTunnelExitBeforeWater(
            List<HorizontalProfileStation> stations,
            ProfileStationBands profile,
            ProfileStationKind[] priorKinds,
            int[] fixedLower,
            int[] fixedUpper,
            boolean[] engineeredSurfaceGates,
            int[] priorLower,
            int[] priorUpper,
            int waterIndex,
            RoadClass roadClass) {
        return constructiveTunnelExitBeforeWater(stations, profile,
                priorKinds, fixedLower, fixedUpper, engineeredSurfaceGates,
                priorLower, priorUpper, waterIndex, roadClass,
                Integer.MAX_VALUE);
    }

    /**
     * Looks back from a water station for a greedy tunnel station that can become a climbing exit.
     * Its floor may be cut to the tunnel envelope below ground, must sit strictly above everything
     * the station before it can reach, and must let the next station be reached. Returns the
     * latest such index below inclusiveSearchLimit, or -1.
     */
    private static int constructiveTunnelExitBeforeWater(
            List<HorizontalProfileStation> stations,
            ProfileStationBands profile,
            ProfileStationKind[] priorKinds,
            int[] fixedLower,
            int[] fixedUpper,
            boolean[] engineeredSurfaceGates,
            int[] priorLower,
            int[] priorUpper,
            int waterIndex,
            RoadClass roadClass,
            int inclusiveSearchLimit) {
        ProfileStationKind[] kinds = profile.kinds();
        // Same preconditions as earlierTunnelExitBeforeWater: WATER in 3..count-2, SURFACE before
        // it and a greedy gate two back.
        if (waterIndex < 3
                || waterIndex >= kinds.length - 1
                || kinds[waterIndex] != ProfileStationKind.WATER
                || kinds[waterIndex - 1] != ProfileStationKind.SURFACE
                || !engineeredSurfaceGates[waterIndex - 2]) {
            return -1;
        }
        int predecessorIndex = waterIndex - 2;
        int tunnelStart = predecessorIndex;
        while (tunnelStart > 0 && kinds[tunnelStart - 1] == ProfileStationKind.MOUNTAIN) {
            tunnelStart--;
        }
        // inclusiveSearchLimit bounds exit indices exclusively; a limit of 8 starts the scan at 7
        // at most.
        int inclusiveUpper = Math.min(predecessorIndex, inclusiveSearchLimit - 1);
        for (int exitIndex = inclusiveUpper;
                exitIndex - tunnelStart >= 3;
                exitIndex--) {
            // Both the exit and the station after it must originally be SURFACE, because the next
            // station is the landing that must stay reachable.
            if (!engineeredSurfaceGates[exitIndex]
                    || priorKinds[exitIndex] != ProfileStationKind.SURFACE
                    || priorKinds[exitIndex + 1] != ProfileStationKind.SURFACE
                    || !straightStationRun(stations, exitIndex - 1, waterIndex)) {
                continue;
            }
            // Combined horizontal run over the exit and the station after it, capped at 4097.
            long span = (long) stations.get(exitIndex).runFromPrevious()
                    + stations.get(exitIndex + 1).runFromPrevious();
            if (span > 4097L) {
                continue;
            }
            int candidateRise = maximumProfileRise(
                    stations.get(exitIndex).runFromPrevious(), roadClass);
            // The floor may drop to groundY minus the tunnel envelope (never below -4096) when
            // that is under the ordinary band, then is raised to what the previous station can
            // reach.
            int candidateLower = Math.max(-4096,
                    Math.min(fixedLower[exitIndex],
                            Math.subtractExact(profile.groundY()[exitIndex],
                                    TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS)));
            candidateLower = Math.max(candidateLower,
                    Math.subtractExact(priorLower[exitIndex - 1], candidateRise));
            int candidateUpper = Math.min(fixedUpper[exitIndex],
                    Math.addExact(priorUpper[exitIndex - 1], candidateRise));
            // Rejects empty bands and floors that do not clear the previous reachable top. For
            // example, fixed 70..80, ground 72, envelope 5, prior 60..62 and rise 6 give 67..68,
            // which is accepted since 67 > 62; with rise 3 the upper bound 65 falls below 67 and
            // the candidate is rejected.
            if (candidateLower > candidateUpper
                    || candidateLower <= priorUpper[exitIndex - 1]) {
                continue;
            }
            // The support station must have a non-empty ordinary band reachable from the candidate
            // band over its own run.
            int supportRise = maximumProfileRise(
                    stations.get(exitIndex + 1).runFromPrevious(), roadClass);
            int supportLower = Math.max(fixedLower[exitIndex + 1],
                    Math.subtractExact(candidateLower, supportRise));
            int supportUpper = Math.min(fixedUpper[exitIndex + 1],
                    Math.addExact(candidateUpper, supportRise));
            if (supportLower <= supportUpper) {
                return exitIndex;
            }
        }
        return -1;
    }

    /**
     * Tests whether a station already has the shape of a constructive exit. At least three
     * MOUNTAIN stations must end right before it, it and the next station must be SURFACE, and the
     * run from exit-2 to exit+1 must be straight. Its own run must be at least 2, and the two runs
     * together at most 4097.
     */
    private static boolean constructiveTunnelExitShape(
            List<HorizontalProfileStation> stations,
            ProfileStationKind[] kinds,
            int exitIndex) {
        if (exitIndex < 3
                || exitIndex + 1 >= kinds.length
                || kinds[exitIndex - 1] != ProfileStationKind.MOUNTAIN
                || kinds[exitIndex] != ProfileStationKind.SURFACE
                || kinds[exitIndex + 1] != ProfileStationKind.SURFACE
                || !straightStationRun(stations, exitIndex - 2, exitIndex + 1)) {
            return false;
        }
        int tunnelStart = exitIndex - 1;
        while (tunnelStart > 0 && kinds[tunnelStart - 1] == ProfileStationKind.MOUNTAIN) {
            tunnelStart--;
        }
        return exitIndex - tunnelStart >= 3
                && stations.get(exitIndex).runFromPrevious() >= 2
                && (long) stations.get(exitIndex).runFromPrevious()
                + stations.get(exitIndex + 1).runFromPrevious() <= 4097L;
    }

    /**
     * Segment types that count as ordinary ground-level road; any other type, null included, gives
     * false.
     */
    private static boolean ordinaryForefieldSegment(SegmentType type) {
        return type == SegmentType.SURFACE_ROAD
                || type == SegmentType.SURFACE_TRAIL
                || type == SegmentType.CUT_OR_FILL;
    }

    /**
     * Tries to hold a surface station and the tunnel run after it at one shared level just above
     * the prior tunnel band. It re-runs the engineered-run and turn-window constraints on copies
     * and requires unchanged results and a reachable profile throughout. Returns the new bands
     * only when every check passes; the input band arrays are never written.
     */
    static Optional<PostGradeBoxedProfileBands> completePostGradeBoxedMountain(
            List<HorizontalProfileStation> stations,
            ProfileStationKind[] kinds,
            int[] reachableLower,
            int[] reachableUpper,
            int[] tunnelLower,
            int[] tunnelUpper,
            int[] priorTunnelLower,
            int[] priorTunnelUpper,
            int[] tunnelOnlyLower,
            int[] tunnelOnlyUpper,
            boolean[] engineeredSurfaceGates,
            int[] ordinaryLower,
            int[] ordinaryUpper,
            int surfaceIndex,
            RoadClass roadClass,
            EndpointTangentConstraint endpointTangents,
            ProfileQueryContext queries,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        int size = stations.size();
        // Needs SURFACE followed by MOUNTAIN, at least three stations after the surface station,
        // and every array as long as the station list.
        if (surfaceIndex < 1 || surfaceIndex + 3 >= size
                || kinds.length != size
                || reachableLower.length != size
                || reachableUpper.length != size
                || tunnelLower.length != size
                || tunnelUpper.length != size
                || priorTunnelLower.length != size
                || priorTunnelUpper.length != size
                || tunnelOnlyLower.length != size
                || tunnelOnlyUpper.length != size
                || engineeredSurfaceGates.length != size
                || ordinaryLower.length != size
                || ordinaryUpper.length != size
                || kinds[surfaceIndex] != ProfileStationKind.SURFACE
                || kinds[surfaceIndex + 1] != ProfileStationKind.MOUNTAIN) {
            return Optional.empty();
        }
        int boxStart = surfaceIndex + 1;
        int boxEnd = boxStart;
        // The box covers consecutive MOUNTAIN stations but never reaches the final station.
        while (boxEnd + 1 < size - 1
                && kinds[boxEnd + 1] == ProfileStationKind.MOUNTAIN) {
            boxEnd++;
        }
        // The box needs at least three tunnel stations, two SURFACE stations after it, a
        // surface-bound forefield and a straight run from the surface station to the first station
        // past the box.
        if (boxEnd - boxStart < 2
                || boxEnd + 2 >= size
                || !surfaceBoundTunnelForefield(
                        stations, kinds, boxStart, boxEnd)
                || !straightStationRun(stations, surfaceIndex, boxEnd + 1)
                || kinds[boxEnd + 1] != ProfileStationKind.SURFACE
                || kinds[boxEnd + 2] != ProfileStationKind.SURFACE) {
            return Optional.empty();
        }

        // tunnelOnlyLower/Upper are later compared with the constraint results, so they hold those
        // per-station values. The surface station must have non-negative ones and the station
        // before it negative ones. The ordinary band must be open at the station before and empty
        // at the surface station.
        int ordinaryJunctionLower = tunnelOnlyLower[surfaceIndex];
        int ordinaryJunctionUpper = tunnelOnlyUpper[surfaceIndex];
        if (ordinaryJunctionLower < 0
                || ordinaryJunctionUpper < 0
                || kinds[surfaceIndex - 1] != ProfileStationKind.SURFACE
                || tunnelOnlyLower[surfaceIndex - 1] >= 0
                || tunnelOnlyUpper[surfaceIndex - 1] >= 0
                || ordinaryLower[surfaceIndex - 1] > ordinaryUpper[surfaceIndex - 1]
                || ordinaryLower[surfaceIndex] <= ordinaryUpper[surfaceIndex]) {
            return Optional.empty();
        }

        // The flat box runs from the surface station through the last mountain station.
        for (int index = 0; index < size; index++) {
            // Exactly the stations surfaceIndex..boxEnd may carry the junction values. Box
            // stations must have no greedy gate and share one prior tunnel band.
            boolean inBox = index >= surfaceIndex && index <= boxEnd;
            if ((tunnelOnlyLower[index] == ordinaryJunctionLower) != inBox
                    || (tunnelOnlyUpper[index] == ordinaryJunctionUpper) != inBox) {
                return Optional.empty();
            }
            if (inBox && index > surfaceIndex
                    && kinds[index] != ProfileStationKind.MOUNTAIN) {
                return Optional.empty();
            }
            if (inBox && engineeredSurfaceGates[index]) {
                return Optional.empty();
            }
            if (inBox && (priorTunnelLower[index] != priorTunnelLower[surfaceIndex]
                    || priorTunnelUpper[index] != priorTunnelUpper[surfaceIndex])) {
                return Optional.empty();
            }
        }

        // Shared level = ordinary floor of the station before minus the rise over the surface
        // station's run, computed in long so the range check comes before any narrowing. For
        // example, 70 − 2 = 68, which also requires a prior tunnel top of exactly 67 and 68 within
        // the surface station's reach.
        int rise = maximumProfileRise(
                stations.get(surfaceIndex).runFromPrevious(), roadClass);
        long sharedLongLevel = (long) ordinaryLower[surfaceIndex - 1] - rise;
        if (sharedLongLevel < -4096L || sharedLongLevel > 4095L) {
            return Optional.empty();
        }
        int sharedLevel = (int) sharedLongLevel;
        if (sharedLevel != priorTunnelUpper[surfaceIndex] + 1L
                || sharedLevel < reachableLower[surfaceIndex]
                || sharedLevel > reachableUpper[surfaceIndex]) {
            return Optional.empty();
        }

        // The Manhattan span from the surface station to the box end must be 3..4096, and the flat
        // span must be available at sharedLevel.
        int span = Math.addExact(
                Math.abs(stations.get(boxEnd).x() - stations.get(surfaceIndex).x()),
                Math.abs(stations.get(boxEnd).z() - stations.get(surfaceIndex).z()));
        if (span < 3
                || span > 4096
                || !boxedFlatSpanAvailable(queries, footprints, stations,
                        surfaceIndex, boxEnd, sharedLevel)) {
            return Optional.empty();
        }

        // Copies, so a rejected attempt leaves the caller's arrays as they were.
        int[] boxedLower = tunnelLower.clone();
        int[] boxedUpper = tunnelUpper.clone();
        ProfileStationKind[] boxedKinds = kinds.clone();
        boolean[] boxedGates = engineeredSurfaceGates.clone();
        // Pin the whole box to sharedLevel and gate the mountain stations, but not the surface
        // station.
        for (int index = surfaceIndex; index <= boxEnd; index++) {
            boxedLower[index] = sharedLevel;
            boxedUpper[index] = sharedLevel;
            if (index >= surfaceIndex + 1) {
                boxedGates[index] = true;
            }
        }

        StringBuilder rejection = new StringBuilder();
        // The engineered-run constraint on the boxed copy must give exactly the values already in
        // tunnelOnlyLower; the rejection text is local and discarded.
        int[] engineeredLevels = constrainEngineeredRuns(
                stations, boxedKinds, boxedLower, boxedUpper, rejection)
                .orElse(null);
        if (engineeredLevels == null || !Arrays.equals(engineeredLevels, tunnelOnlyLower)) {
            return Optional.empty();
        }
        // The turn-window result must equal tunnelOnlyUpper; it becomes the flat groups of the
        // result.
        int[] cutFillGroups = constrainVehicleTurnWindows(
                stations, boxedKinds, boxedLower, boxedUpper,
                engineeredLevels, endpointTangents, rejection)
                .orElse(null);
        if (cutFillGroups == null || !Arrays.equals(cutFillGroups, tunnelOnlyUpper)) {
            return Optional.empty();
        }
        // The constraint passes received the boxed arrays, so any change they made is rejected
        // here: kinds must match, the box must stay at sharedLevel and every other station must
        // equal its prior tunnel band.
        for (int index = 0; index < size; index++) {
            if (boxedKinds[index] != kinds[index]) {
                return Optional.empty();
            }
            if (index >= surfaceIndex && index <= boxEnd) {
                if (boxedLower[index] != sharedLevel || boxedUpper[index] != sharedLevel) {
                    return Optional.empty();
                }
            } else if (boxedLower[index] != priorTunnelLower[index]
                    || boxedUpper[index] != priorTunnelUpper[index]) {
                return Optional.empty();
            }
        }

        // Recompute reachable bands from station 0, whose band is used as is, applying the per-run
        // rise; any empty band rejects the boxing.
        int[] finalPriorLower = new int[size];
        int[] finalPriorUpper = new int[size];
        finalPriorLower[0] = boxedLower[0];
        finalPriorUpper[0] = boxedUpper[0];
        for (int index = 1; index < size; index++) {
            int stepRise = maximumProfileRise(
                    stations.get(index).runFromPrevious(), roadClass);
            finalPriorLower[index] = Math.max(boxedLower[index],
                    Math.subtractExact(finalPriorLower[index - 1], stepRise));
            finalPriorUpper[index] = Math.min(boxedUpper[index],
                    Math.addExact(finalPriorUpper[index - 1], stepRise));
            if (finalPriorLower[index] > finalPriorUpper[index]) {
                return Optional.empty();
            }
        }
        // boxedGates fills the boxedMountain component.
        return Optional.of(new PostGradeBoxedProfileBands(
                boxedLower, boxedUpper, boxedKinds,
                finalPriorLower, finalPriorUpper,
                cutFillGroups, boxedGates));
    }

    /**
     * Result of a successful boxing: new allowed bands and kinds, reachable bands recomputed over
     * them, the turn-window groups and the gate flags with the box marked.
     */
    record PostGradeBoxedProfileBands(
            int[] minimumY,
            int[] maximumY,
            ProfileStationKind[] kinds,
            int[] reachableMinimum,
            int[] reachableMaximum,
            int[] flatGroups,
            boolean[] boxedMountain) {}
}

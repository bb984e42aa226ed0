/*
 * Decides whether a straight stretch of a planned road profile can be built as a water or ravine
 * bridge, and returns BridgeEvidence or writes a rejection reason into a caller's failure builder.
 * bridgeEvidence drives the check. It finds the flat deck body between any approach stations,
 * tests both endpoints through bridgeEndpointBearingFailure, samples deck columns at heights
 * interpolated by sampledBridgeBlockY, and then tests pier zones. All terrain, bank and footprint
 * queries go through a shared ProfileQueryContext, which also holds cached banks, the last
 * refinable intrusion and once-only logging. When a dry column blocks the deck, the intrusion lets
 * a caller split the blocking segment with the refine methods and run the check again.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.planning.BridgeEvidence;
import com.ixnovik.roadnetwork.planning.BridgeObstacle;
import com.ixnovik.roadnetwork.structure.physical.support.BridgeBankEarthworkCompiler;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * A point on the planned road. The start is inclusive and every later station carries the
     * horizontal run that reaches it.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        /**
         * Runs from 0 to 256 inclusive are accepted, so a start station can carry 0. A run of 257
         * or a negative run throws before the record exists.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /** The structural role of a profile station. */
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
     * The span runs from station startIndex to station endIndex + 1, so stations startIndex + 1
     * through endIndex are interior. routeYs and kinds are indexed per station, and the caller
     * must supply a station after endIndex.
     */
    private static Optional<BridgeEvidence> bridgeEvidence(
            List<HorizontalProfileStation> stations, int[] routeYs, int startIndex, int endIndex,
            ProfileStationKind kind, ProfileStationKind[] kinds, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints, StringBuilder failure) {
        var start = stations.get(startIndex);
        var end = stations.get(endIndex + 1);
        int startRouteY = routeYs[startIndex];
        int endRouteY = routeYs[endIndex + 1];
        // Integer.compare turns the coordinate change into a unit direction of -1, 0 or 1 on each
        // axis.
        int stepX = Integer.compare(end.x(), start.x());
        int stepZ = Integer.compare(end.z(), start.z());
        // Only one axis may change, so this Manhattan sum is the straight span length. addExact
        // throws rather than wrapping on overflow.
        int length = Math.addExact(Math.abs(end.x() - start.x()), Math.abs(end.z() - start.z()));
        // Exactly one direction component must be nonzero. For example, start (0,0) and end (10,3)
        // give steps 1 and 1 and are rejected, and equal endpoints give 0 and 0 and are also
        // rejected.
        if (length <= 0 || length > 4096 || (stepX != 0) == (stepZ != 0)) {
            return rejectBridgeEvidence(failure, "BRIDGE_LENGTH_OR_GEOMETRY");
        }
        // A span is graded when the station right after the start or right before the end is an
        // approach station.
        boolean graded = kinds[startIndex + 1] == ProfileStationKind.BRIDGE_APPROACH
                || kinds[endIndex] == ProfileStationKind.BRIDGE_APPROACH;
        int bodyStartRun = 0;
        int bodyEndRun = length;
        if (graded) {
            // Approach stations are trimmed from both ends of the interior, and whatever stays
            // between them is the deck body.
            int bodyFirst = startIndex + 1;
            while (bodyFirst <= endIndex && kinds[bodyFirst] == ProfileStationKind.BRIDGE_APPROACH) {
                bodyFirst++;
            }
            int bodyLast = endIndex;
            while (bodyLast >= bodyFirst && kinds[bodyLast] == ProfileStationKind.BRIDGE_APPROACH) {
                bodyLast--;
            }
            // When every interior station is an approach station, nothing is left to carry a body.
            if (bodyFirst > bodyLast) {
                return rejectBridgeEvidence(failure, "BRIDGE_BODY_ABSENT");
            }
            // The body starts at the last leading approach station. For example, with start (0,0),
            // an approach station at (6,0) and the first body station at (10,0), bodyStartRun is
            // 6.
            bodyStartRun = Math.addExact(Math.abs(stations.get(bodyFirst - 1).x() - start.x()),
                    Math.abs(stations.get(bodyFirst - 1).z() - start.z()));
            // A ravine span followed by a trailing approach station ends its body at bodyLast
            // itself. Any other case ends the body at the station after bodyLast.
            int bodyEndStation = kind == ProfileStationKind.RAVINE
                    && bodyLast + 1 <= endIndex
                    && kinds[bodyLast + 1] == ProfileStationKind.BRIDGE_APPROACH
                    ? bodyLast : bodyLast + 1;
            bodyEndRun = Math.addExact(Math.abs(stations.get(bodyEndStation).x() - start.x()),
                    Math.abs(stations.get(bodyEndStation).z() - start.z()));
            // The body needs a positive length and the same route Y at both ends, which makes the
            // deck level.
            if (bodyStartRun >= bodyEndRun
                    || routeYs[bodyFirst - 1] != routeYs[bodyEndStation]) {
                return rejectBridgeEvidence(failure, "BRIDGE_BODY_NOT_FLAT");
            }
        }
        int[] entryTurn = bridgeEntryTurn(stations, routeYs, startIndex, stepX, stepZ, startRouteY);
        // The dry-cut flag is passed only for an ungraded ravine span that has no entry turn.
        BridgeEndpointFailure endpointFailure = bridgeEndpointBearingFailure(
                start, end, startRouteY, endRouteY, stepX, stepZ, entryTurn, context, footprints,
                kind == ProfileStationKind.RAVINE && !graded && entryTurn == null);
        if (endpointFailure != null) {
            String diagnostic = bridgeBearingDiagnostic(
                    stations, routeYs, kinds, startIndex, endIndex, kind, graded,
                    bodyStartRun, bodyEndRun, stepX, stepZ, entryTurn, endpointFailure,
                    context.bridgeDiagnosticBinding());
            // Rejection happens either way. The context decides whether this diagnostic has
            // already been logged under the same key.
            if (context.logOnce("bridge-bearing-unsafe", diagnostic)) {
                LOGGER.info("DTC Road bridge bearing rejected {}", diagnostic);
            }
            return rejectBridgeEvidence(failure, diagnostic);
        }
        // worstHeadroom falls only when a column proves clearance. It stays at MAX_VALUE if no
        // column does, and then clearanceProven stays false.
        int worstHeadroom = Integer.MAX_VALUE;
        boolean clearanceProven = false;
        // Each offset is a run distance from the start station along the span direction.
        for (int offset : engineeredEvidenceOffsets(stations, startIndex, endIndex, start, stepX, stepZ, length)) {
            int x = Math.addExact(start.x(), Math.multiplyExact(stepX, offset));
            int z = Math.addExact(start.z(), Math.multiplyExact(stepZ, offset));
            int blockY = sampledBridgeBlockY(stations, routeYs, startIndex, endIndex, offset);
            // The body range includes both of its end offsets.
            boolean bridgeBody = offset >= bodyStartRun && offset <= bodyEndRun;
            // A protected footprint rejects the column before its terrain is looked at.
            if (protectedFootprintAt(x, z, footprints)) {
                return rejectBridgeEvidence(failure, "BRIDGE_FOOTPRINT@" + x + "," + z);
            }
            var engineering = context.engineering(x, z, blockY).orElse(null);
            // && binds tighter than ||. A column is unsafe if it is missing, has no full-block
            // foundation, or has a blocked shaft. A blocked shaft is allowed only on a graded
            // approach column that is dry and whose deck sits exactly at ground level.
            if (engineering == null || !engineering.foundationFullBlock()
                    || !engineering.bridgeShaftClear()
                            && !(graded && !bridgeBody
                                    && engineering.kind() == DtcV4TerrainView.SurfaceKind.DRY_PASSABLE
                                    && blockY == engineering.groundY())) {
                // An unsafe column falls through to the intrusion diagnostic below.
            } else if (kind == ProfileStationKind.WATER) {
                // Water spans accept surface water and dry land columns. Any other surface kind
                // rejects the whole span.
                if (engineering.kind() != DtcV4TerrainView.SurfaceKind.SURFACE_WATER
                        && engineering.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                    return rejectBridgeEvidence(failure, "BRIDGE_FLUID_UNSAFE@" + x + "," + z);
                }
                // Only body columns over surface water prove clearance. Their headroom is measured
                // from the water surface top, not from the ground.
                if (bridgeBody && engineering.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                    clearanceProven = true;
                    worstHeadroom = Math.min(worstHeadroom, Math.subtractExact(blockY, engineering.surfaceTopY()));
                }
                // A safe column skips the intrusion handling below, which only unsafe columns
                // reach.
                continue;
            } else if (engineering.kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                // Every non-water span kind needs dry passable ground under each safe column.
                return rejectBridgeEvidence(failure, "RAVINE_COLUMN_UNSAFE@" + x + "," + z);
            } else {
                // For example, a deck at 70 over ground at 64 gives headroom 6 and counts. A body
                // column with headroom 4 is not rejected here, but it proves nothing.
                int headroom = Math.subtractExact(blockY, engineering.groundY());
                // Only body columns at least five blocks above the ground prove a ravine crossing.
                if (bridgeBody && headroom >= 5) {
                    clearanceProven = true;
                    worstHeadroom = Math.min(worstHeadroom, headroom);
                }
                continue;
            }
            // This finds the segment that holds the offset, and a boundary offset belongs to the
            // earlier segment. With runs 6 then 10, offset 6 maps to startIndex and offset 7 maps
            // to startIndex + 1.
            int segmentIndex = startIndex;
            int segmentOffset = 0;
            while (segmentIndex < endIndex
                    && offset > segmentOffset + stations.get(segmentIndex + 1).runFromPrevious()) {
                segmentOffset += stations.get(segmentIndex + 1).runFromPrevious();
                segmentIndex++;
            }
            BridgeApproachIntrusion intrusion = new BridgeApproachIntrusion(
                    segmentIndex, x, z, blockY, kind, graded, bridgeBody, engineering);
            // The context keeps one pending intrusion, so a later refinable rejection replaces an
            // earlier one. A caller can split that segment and retry.
            if (intrusion.refinable() || intrusion.refinableBody()) {
                context.pendingBridgeApproachIntrusion = intrusion;
            }
            String diagnostic = bridgeColumnDiagnostic(
                    stations, routeYs, kinds, startIndex, endIndex, kind, graded, bodyStartRun,
                    bodyEndRun, offset, x, z, blockY, engineering,
                    context.bridgeDiagnosticBinding());
            if (context.logOnce("bridge-column-unsafe", diagnostic)) {
                LOGGER.warn("DTC Road bridge column rejected {}", diagnostic);
            }
            return rejectBridgeEvidence(failure, diagnostic);
        }
        // The water path adds any body headroom, so a water span whose worst body column sits 3
        // above the surface still fails here.
        if (!clearanceProven || worstHeadroom < 5) {
            return rejectBridgeEvidence(failure, "BRIDGE_CLEARANCE_UNPROVEN");
        }
        // Piers sit at multiples of 64 strictly inside the span. A length of 150 puts piers at 64
        // and 128. A length of 40 gives a spacing of 40 and no pier offsets at all.
        int pierSpacing = Math.min(64, length);
        for (int offset = pierSpacing; offset < length; offset += pierSpacing) {
            int x = Math.addExact(start.x(), Math.multiplyExact(stepX, offset));
            int z = Math.addExact(start.z(), Math.multiplyExact(stepZ, offset));
            if (!bridgePierZoneSafe(context, footprints, x, z,
                    sampledBridgeBlockY(stations, routeYs, startIndex, endIndex, offset), stepX, stepZ)) {
                return rejectBridgeEvidence(failure, "BRIDGE_PIER_ZONE_UNSAFE@" + x + "," + z);
            }
        }
        // The support depth is the height difference between the two endpoint route Ys.
        int supportDepth = Math.abs(endRouteY - startRouteY);
        return Optional.of(new BridgeEvidence(
                kind == ProfileStationKind.WATER ? BridgeObstacle.WATER : BridgeObstacle.RAVINE,
                length, pierSpacing, true, true, supportDepth,
                worstHeadroom,
                true, true, true, bodyStartRun, bodyEndRun));
    }

    /**
     * This overload runs the endpoint checks with the dry-cut allowance turned off.
     */
    static BridgeEndpointFailure bridgeEndpointBearingFailure(
            HorizontalProfileStation start, HorizontalProfileStation end, int startRouteY,
            int endRouteY, int stepX, int stepZ, int[] entryTurn, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints) {
        return bridgeEndpointBearingFailure(start, end, startRouteY, endRouteY, stepX, stepZ,
                entryTurn, context, footprints, false);
    }

    /**
     * Checks run in a fixed order: start bearing or turn bank, then end bearing, then the start
     * and end mixed banks. The first failure is returned, and null means every check passed.
     */
    static BridgeEndpointFailure bridgeEndpointBearingFailure(
            HorizontalProfileStation start, HorizontalProfileStation end, int startRouteY,
            int endRouteY, int stepX, int stepZ, int[] entryTurn, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            boolean dryCutAtStart) {
        // A start with an entry turn is proven by the turn bank instead of a straight bearing.
        if (entryTurn == null) {
            // Without an entry turn, the start must pass the bearing check straight along the
            // bridge direction.
            var startBearing = selectedBridgeBearingCheck(context, footprints,
                    start.x(), start.z(), startRouteY, stepX, stepZ, dryCutAtStart);
            if (!startBearing.safe()) {
                return new BridgeEndpointFailure(
                        "START_RAW", start.x(), start.z(), startRouteY, startBearing.detail());
            }
        } else {
            // With an entry turn, the bank is checked using both the inbound direction and the
            // bridge direction.
            var startTurnBank = context.bridgeTurnBank(
                    start.x(), start.z(), startRouteY, entryTurn[0], entryTurn[1], stepX, stepZ,
                    footprints);
            if (!startTurnBank.accepted()) {
                return new BridgeEndpointFailure("START_TURN", start.x(), start.z(), startRouteY,
                        startTurnBank.failure().name());
            }
        }
        // The end receives the dry-cut allowance only when the start had no entry turn.
        var endBearing = selectedBridgeBearingCheck(
                context, footprints, end.x(), end.z(), endRouteY, stepX, stepZ,
                dryCutAtStart && entryTurn == null);
        if (!endBearing.safe()) {
            return new BridgeEndpointFailure(
                    "END_RAW", end.x(), end.z(), endRouteY, endBearing.detail());
        }
        // The start's mixed bank is checked only without an entry turn, because a turn bank
        // already covered the start.
        if (entryTurn == null && mixedBridgeBankRequired(context, start.x(), start.z(), startRouteY, stepX, stepZ)) {
            var startBank = context.bridgeBank(
                    start.x(), start.z(), startRouteY, stepX, stepZ, footprints);
            if (!startBank.accepted()) {
                return new BridgeEndpointFailure(
                        "START_MIXED", start.x(), start.z(), startRouteY, startBank.failureDetail());
            }
        }
        if (mixedBridgeBankRequired(context, end.x(), end.z(), endRouteY, stepX, stepZ)) {
            var endBank = context.bridgeBank(
                    end.x(), end.z(), endRouteY, stepX, stepZ, footprints);
            if (!endBank.accepted()) {
                return new BridgeEndpointFailure(
                        "END_MIXED", end.x(), end.z(), endRouteY, endBank.failureDetail());
            }
        }
        return null;
    }

    /** Describes a rejected bridge endpoint together with the stations around the span ends. */
    static String bridgeBearingDiagnostic(
            List<HorizontalProfileStation> stations, int[] routeYs, ProfileStationKind[] kinds,
            int startIndex, int endIndex, ProfileStationKind kind, boolean graded,
            int bodyStartRun, int bodyEndRun, int stepX, int stepZ, int[] entryTurn,
            BridgeEndpointFailure endpoint, String protectedContract) {
        // The endpoint's phase, deck Y and reason come first, followed by the span layout and a
        // window of stations.
        var text = new StringBuilder("BRIDGE_BEARING_UNSAFE@").append(endpoint.x()).append(',')
                .append(endpoint.z())
                .append("[phase=").append(endpoint.phase())
                .append(",deckY=").append(endpoint.deckY())
                .append(",reason=").append(endpoint.detail())
                .append(",kind=").append(kind)
                .append(",graded=").append(graded)
                .append(",ordinals=").append(startIndex).append("..").append(endIndex)
                .append(",core=").append(bodyStartRun).append("..").append(bodyEndRun)
                .append(",step=").append(stepX).append(',').append(stepZ)
                .append(",entryTurn=").append(entryTurn == null
                        ? "NONE" : entryTurn[0] + "," + entryTurn[1])
                .append(",binding={").append(protectedContract).append('}')
                .append(",stationWindow=");
        // Each endpoint contributes the stations from one before it to two after it, clamped to
        // the list. The TreeSet sorts and removes duplicates, so startIndex 3, endIndex 9 and 11
        // stations give 2,3,4,5,8,9,10.
        var orderedIndices = new TreeSet<Integer>();
        for (int endpointIndex : new int[] {startIndex, endIndex}) {
            for (int i = Math.max(0, endpointIndex - 1);
                    i <= Math.min(stations.size() - 1, endpointIndex + 2);
                    i++) {
                orderedIndices.add(i);
            }
        }
        int previous = -1;
        for (int i : orderedIndices) {
            if (previous >= 0) {
                // Neighbouring indices are joined by |, and a skipped range shows as |...|.
                text.append(i == previous + 1 ? "|" : "|...|");
            }
            var station = stations.get(i);
            text.append(i).append("@(").append(station.x()).append(',').append(station.z())
                    .append("):run").append(station.runFromPrevious())
                    .append(":routeY=").append(routeYs[i])
                    .append(":role=").append(kinds[i]);
            previous = i;
        }
        return text.append(']').toString();
    }

    /** Describes the sampled deck column that rejected the bridge. */
    static String bridgeColumnDiagnostic(
            List<HorizontalProfileStation> stations, int[] routeYs, ProfileStationKind[] kinds,
            int startIndex, int endIndex, ProfileStationKind kind, boolean graded,
            int bodyStartRun, int bodyEndRun, int offset, int x, int z, int blockY,
            DtcV4TerrainView.PlannedEngineeringColumn engineering, String protectedContract) {
        // The labels follow the order of the unsafe test in bridgeEvidence, so a present column
        // with a foundation can only have failed on its shaft.
        String reason = engineering == null
                ? "COLUMN_MISSING"
                : !engineering.foundationFullBlock() ? "NO_FOUNDATION" : "SHAFT_UNSAFE";
        // This uses the same boundary rule as bridgeEvidence, so segmentOrdinal matches the one
        // stored in the intrusion.
        int segmentIndex = startIndex;
        int segmentOffset = 0;
        while (segmentIndex < endIndex
                && offset > segmentOffset + stations.get(segmentIndex + 1).runFromPrevious()) {
            segmentOffset += stations.get(segmentIndex + 1).runFromPrevious();
            segmentIndex++;
        }
        var text = new StringBuilder("BRIDGE_COLUMN_UNSAFE@").append(x).append(',').append(z)
                .append("[reason=").append(reason)
                .append(",deckY=").append(blockY)
                .append(",kind=").append(kind)
                .append(",ordinals=").append(startIndex).append("..").append(endIndex)
                .append(",offset=").append(offset)
                .append(",core=").append(bodyStartRun).append("..").append(bodyEndRun)
                .append(",graded=").append(graded)
                .append(",body=").append(offset >= bodyStartRun && offset <= bodyEndRun)
                .append(",segmentOrdinal=").append(segmentIndex)
                .append(",segmentOffset=").append(offset - segmentOffset)
                .append(",segmentRun=").append(stations.get(segmentIndex + 1).runFromPrevious())
                .append(",column=").append(engineering == null ? "MISSING" : engineering)
                .append(",binding={").append(protectedContract).append('}')
                .append(",stationWindow=");
        var orderedIndices = new TreeSet<Integer>();
        // The window also centres on the segment holding the failed column, so the stations near
        // the column appear as well.
        for (int endpoint : new int[] {startIndex, segmentIndex, endIndex}) {
            for (int i = Math.max(0, endpoint - 1); i <= Math.min(stations.size() - 1, endpoint + 2); i++) {
                orderedIndices.add(i);
            }
        }
        int previous = -1;
        for (int i : orderedIndices) {
            if (previous >= 0) {
                text.append(i == previous + 1 ? "|" : "|...|");
            }
            var station = stations.get(i);
            text.append(i).append("@(").append(station.x()).append(',').append(station.z())
                    .append("):run").append(station.runFromPrevious())
                    .append(":routeY=").append(routeYs[i])
                    .append(":role=").append(kinds[i]);
            previous = i;
        }
        return text.append(']').toString();
    }

    /** Inserts a station at a refinable bridge approach intrusion. */
    static Optional<List<HorizontalProfileStation>> refineDryBridgeApproachIntrusion(
            List<HorizontalProfileStation> stations, BridgeApproachIntrusion intrusion,
            StringBuilder failure) {
        // The intrusion itself reports whether an approach split is allowed. The body variant
        // below checks refinableBody instead.
        if (!intrusion.refinable()) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_APPROACH_NOT_REFINABLE");
        }
        return insertDryBridgeIntrusionStation(stations, intrusion, failure);
    }

    /** Inserts a station at a refinable bridge body intrusion. */
    static Optional<List<HorizontalProfileStation>> refineDryBridgeBodyIntrusion(
            List<HorizontalProfileStation> stations, BridgeApproachIntrusion intrusion,
            StringBuilder failure) {
        if (!intrusion.refinableBody()) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_BODY_NOT_REFINABLE");
        }
        return insertDryBridgeIntrusionStation(stations, intrusion, failure);
    }

    /**
     * The intrusion segment is split into two runs at the intrusion point. The list keeps its
     * length order, and only the station that followed the intrusion gets a shorter run.
     */
    private static Optional<List<HorizontalProfileStation>> insertDryBridgeIntrusionStation(
            List<HorizontalProfileStation> stations, BridgeApproachIntrusion intrusion,
            StringBuilder failure) {
        int segmentIndex = intrusion.segmentOrdinal();
        // The ordinal has to name a segment that has a following station.
        if (segmentIndex < 0 || segmentIndex >= stations.size() - 1) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_APPROACH_SEGMENT_MISMATCH");
        }
        // A station already at the intrusion point would produce a zero-length run, so such a
        // duplicate is rejected.
        if (stations.stream().anyMatch(station ->
                station.x() == intrusion.x() && station.z() == intrusion.z())) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_APPROACH_STATION_ALREADY_PRESENT");
        }
        var from = stations.get(segmentIndex);
        var to = stations.get(segmentIndex + 1);
        // Long arithmetic keeps the coordinate differences from overflowing int.
        long stepX = (long) to.x() - from.x();
        long stepZ = (long) to.z() - from.z();
        long segmentRun = Math.abs(stepX) + Math.abs(stepZ);
        long firstRun = Math.abs((long) intrusion.x() - from.x())
                + Math.abs((long) intrusion.z() - from.z());
        long secondRun = Math.abs((long) to.x() - intrusion.x())
                + Math.abs((long) to.z() - intrusion.z());
        // The segment must be axis-aligned and its stored run must match its geometry. The point
        // must lie on the segment's line and strictly between its ends. From (0,0) to (10,0) with
        // run 10, the point (4,0) splits into 4 and 6, while (4,1) is rejected.
        if ((stepX != 0) == (stepZ != 0)
                || segmentRun != to.runFromPrevious()
                || firstRun <= 0 || secondRun <= 0 || firstRun + secondRun != segmentRun
                || stepX == 0 && intrusion.x() != from.x()
                || stepZ == 0 && intrusion.z() != from.z()) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_APPROACH_SEGMENT_MISMATCH");
        }
        // A list of 8192 or more stations receives no further station.
        if (stations.size() >= 8192) {
            return rejectRefinedStations(failure, "DRY_BRIDGE_APPROACH_STATION_BUDGET");
        }
        var refined = new ArrayList<HorizontalProfileStation>(stations.size() + 1);
        refined.addAll(stations.subList(0, segmentIndex + 1));
        // Both new runs are smaller than the original run, which was at most 256, so the station
        // constructor accepts them.
        refined.add(new HorizontalProfileStation(
                intrusion.x(), intrusion.z(), Math.toIntExact(firstRun)));
        refined.add(new HorizontalProfileStation(to.x(), to.z(), Math.toIntExact(secondRun)));
        refined.addAll(stations.subList(segmentIndex + 2, stations.size()));
        // The refined profile is returned as an unmodifiable copy.
        return Optional.of(List.copyOf(refined));
    }

    /**
     * Returns the inbound unit direction when the start station is a right-angle turn onto the
     * bridge, and null otherwise.
     */
    private static int[] bridgeEntryTurn(
            List<HorizontalProfileStation> stations, int[] routeYs, int startIndex,
            int bridgeDirectionX, int bridgeDirectionZ, int bridgeRouteY) {
        // A turn needs a station before the start and one after it.
        if (startIndex <= 0 || startIndex + 1 >= stations.size()) {
            return null;
        }
        var before = stations.get(startIndex - 1);
        var deck = stations.get(startIndex);
        var after = stations.get(startIndex + 1);
        int inboundX = Integer.compare(deck.x(), before.x());
        int inboundZ = Integer.compare(deck.z(), before.z());
        // A turn needs a perpendicular inbound leg, six-block runs on both sides and a level route.
        if ((inboundX != 0) == (inboundZ != 0)
                || inboundX * bridgeDirectionX + inboundZ * bridgeDirectionZ != 0
                || deck.runFromPrevious() != 6
                || after.runFromPrevious() != 6
                || routeYs[startIndex - 1] != bridgeRouteY
                || routeYs[startIndex] != bridgeRouteY
                || routeYs[startIndex + 1] != bridgeRouteY) {
            return null;
        }
        // For example, a bridge heading +X entered from (5,-6) to (5,0) gives inbound (0,1), which
        // is perpendicular to the bridge, so (0,1) is returned if the runs and route Ys also
        // match.
        return new int[] {inboundX, inboundZ};
    }

    /**
     * The route Y is interpolated linearly inside the segment holding the offset, working in
     * half-block units and rounding to the nearest half. An even half count maps to that height
     * minus one block, and an odd count floors to the block in between. With Y 64 to 65 over a run
     * of 2, offsets 0, 1 and 2 give 64, 65 and 65.
     */
    private static int sampledBridgeBlockY(
            List<HorizontalProfileStation> stations, int[] routeYs,
            int startIndex, int endIndex, int offset) {
        int travelled = 0;
        for (int index = startIndex; index <= endIndex; index++) {
            int run = stations.get(index + 1).runFromPrevious();
            // An offset that lands exactly on a station uses the segment that ends there.
            if (offset <= travelled + run) {
                int localOffset = offset - travelled;
                // The sign is applied after flooring the absolute value, so climbs and descents
                // round by the same amount.
                long doubledSlope = 2L * ((long) routeYs[index + 1] - routeYs[index]);
                long scaledNumerator = Math.addExact(
                        Math.multiplyExact(Math.abs(doubledSlope), localOffset),
                        run / 2L);
                long halfBlock = Math.addExact(
                        2L * ((long) routeYs[index] + 1L),
                        Long.signum(doubledSlope) * Math.floorDiv(scaledNumerator, run));
                return (halfBlock & 1L) == 0L
                        ? Math.toIntExact(halfBlock / 2L - 1L)
                        : Math.toIntExact(Math.floorDiv(halfBlock, 2L));
            }
            travelled += run;
        }
        // Offsets past the total run of the span have no segment to sample, so they throw.
        throw new IllegalArgumentException("bridge sample exceeds route");
    }

    private static boolean bridgeBearingSafe(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            int x, int z, int routeY, int stepX, int stepZ) {
        // Reduces the raw bearing check to its safe flag.
        return bridgeBearingCheck(context, footprints, x, z, routeY, stepX, stepZ).safe();
    }

    private static boolean bridgeBearingOrAcceptedBank(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            int x, int z, int routeY, int stepX, int stepZ) {
        // Reduces the cached-bank-or-raw check to its safe flag.
        return bridgeBearingOrAcceptedBankCheck(
                context, footprints, x, z, routeY, stepX, stepZ).safe();
    }

    /**
     * A bank already accepted in the context for this exact position, route Y and direction is
     * used as proof without any raw check. Otherwise the raw bearing decides. A raw failure's
     * detail also records whether the cached bank was absent or rejected, and its dryCutCandidate
     * is kept.
     */
    private static BridgeBearingCheck bridgeBearingOrAcceptedBankCheck(
            ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            int x, int z, int routeY, int stepX, int stepZ) {
        var cached = context.bridgeBanks.get(new BridgeBankKey(x, z, routeY, stepX, stepZ));
        if (cached != null && cached.accepted()) {
            return new BridgeBearingCheck(true, "CACHED_BANK");
        }
        var raw = bridgeBearingCheck(context, footprints, x, z, routeY, stepX, stepZ);
        return raw.safe()
                ? raw
                : new BridgeBearingCheck(
                        false,
                        "cachedBank=" + (cached == null
                                ? "ABSENT" : "REJECTED:" + cached.failure()) + ",raw=" + raw.detail(),
                        raw.dryCutCandidate());
    }

    /**
     * The record's value equality makes all five fields part of the cache key, so a different
     * route Y or direction misses the cache.
     */
    private record BridgeBankKey(int x, int z, int routeY, int stepX, int stepZ) {}

    private record BridgeBearingCheck(
            boolean safe, String detail, boolean dryCutCandidate) {
        /**
         * A check built without the flag is never a dry-cut candidate.
         */
        private BridgeBearingCheck(boolean safe, String detail) {
            this(safe, detail, false);
        }
    }

    /**
     * The phase is one of START_RAW, START_TURN, END_RAW, START_MIXED or END_MIXED, and deckY is
     * the endpoint's route Y.
     */
    record BridgeEndpointFailure(
            String phase, int x, int z, int deckY, String detail) {}
}

/*
 * Builds candidate detour routes between two road positions and scores them against the planned
 * terrain. Each candidate is a list of stations made only of axis-aligned legs. Offset profiles
 * run out to a line shifted 64 to 256 blocks from the midpoint and come back, in three legs.
 * Local-window profiles leave the straight axis between two fractional points and return, in five
 * legs. Both kinds search for a station spacing that fits the station budget and drop duplicate
 * geometry by coordinate signature. rankProfile samples an attempt's stations at turns and at even
 * intervals, and folds terrain, footprint and length penalties into a ProfileRisk.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;

public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {

    /**
     * Main-road headroom plus one block; addExact makes class initialisation fail rather than wrap
     * if the policy value is at the int limit.
     */
    private static final int TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS =
            Math.addExact(
                    RouteSurfaceGeometryPolicy.v4ThreeSevenThree()
                            .headroomBlocks(RoadClass.MAIN),
                    1);
    /**
     * Tried in this order, each with the negative side before the positive side, so at most eight
     * offset profiles come out.
     */
    private static final int[] BOUNDED_OFFSET_PROFILE_BLOCKS =
            {64, 128, 192, 256};
    /**
     * Each row holds two fractions {numA, denA, numB, denB} of the dominant-axis span: 1/4 to 3/4,
     * 1/8 to 7/8, and 3/8 to 5/8.
     */
    private static final int[] BOUNDED_LOCAL_OFFSET_BLOCKS = {64, 128};
    private static final int[][] BOUNDED_LOCAL_WINDOWS =
            {{1, 4, 3, 4}, {1, 8, 7, 8}, {3, 8, 5, 8}};

    private record HorizontalWaypoint(int x, int z) {
    }

    /**
     * runFromPrevious must lie in 0..256; 256 is also the largest spacing the station builders
     * will choose.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            if (runFromPrevious < 0
                    || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    private record OffsetProfile(String label, List<HorizontalProfileStation> stations) {
        private OffsetProfile {
            if (label == null || label.isBlank()) {
                throw new IllegalArgumentException("OFFSET_PROFILE_LABEL_REQUIRED");
            }
            // Copied before the size check, so the record holds its own list and later edits to
            // the caller's list cannot change it; List.copyOf also rejects null elements.
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("OFFSET_PROFILE_GEOMETRY_REQUIRED");
            }
        }
    }

    /**
     * sequence must be non-negative and is passed through unchanged as the last ProfileRisk field.
     */
    private record ProfileAttempt(
            String label,
            List<HorizontalProfileStation> stations,
            int sequence
    ) {
        private ProfileAttempt {
            if (label == null || label.isBlank() || sequence < 0) {
                throw new IllegalArgumentException("INVALID_PROFILE_ATTEMPT");
            }
            stations = List.copyOf(stations);
            if (stations.size() < 2) {
                throw new IllegalArgumentException("PROFILE_ATTEMPT_GEOMETRY_REQUIRED");
            }
        }
    }

    private static List<OffsetProfile> boundedOffsetProfiles(
            RoadPosition start,
            RoadPosition end,
            int maxStations
    ) {
        // The differences are taken in long so that coordinates near the int limits cannot
        // overflow.
        long dx = Math.abs((long) end.x() - start.x());
        long dz = Math.abs((long) end.z() - start.z());
        // floorDiv rounds toward negative infinity, so the midpoint is the same in either
        // direction: start 0, end 5 gives 2, and start 5, end 0 gives 5 + (-3) = 2.
        int midX = Math.toIntExact(Math.addExact(start.x(),
                Math.floorDiv((long) end.x() - start.x(), 2L)));
        int midZ = Math.toIntExact(Math.addExact(start.z(),
                Math.floorDiv((long) end.z() - start.z(), 2L)));
        var profiles = new ArrayList<OffsetProfile>();
        var seen = new HashSet<String>();
        for (int offset : BOUNDED_OFFSET_PROFILE_BLOCKS) {
            // When the route runs mostly along Z (ties included), the detour line is a shifted X;
            // otherwise it is a shifted Z.
            if (dz >= dx) {
                // Null means the shifted coordinate lies beyond ±60,000,000, and that side is
                // skipped.
                Integer negativeX = offsetCoordinate(midX, -offset);
                Integer positiveX = offsetCoordinate(midX, offset);
                if (negativeX != null) {
                    addOffsetProfile(
                            profiles,
                            seen,
                            start,
                            end,
                            negativeX,
                            null,
                            "X_OFFSET_NEG_" + offset,
                            maxStations);
                }
                if (positiveX != null) {
                    addOffsetProfile(
                            profiles,
                            seen,
                            start,
                            end,
                            positiveX,
                            null,
                            "X_OFFSET_POS_" + offset,
                            maxStations);
                }
            } else {
                Integer negativeZ = offsetCoordinate(midZ, -offset);
                Integer positiveZ = offsetCoordinate(midZ, offset);
                if (negativeZ != null) {
                    addOffsetProfile(
                            profiles,
                            seen,
                            start,
                            end,
                            null,
                            negativeZ,
                            "Z_OFFSET_NEG_" + offset,
                            maxStations);
                }
                if (positiveZ != null) {
                    addOffsetProfile(
                            profiles,
                            seen,
                            start,
                            end,
                            null,
                            positiveZ,
                            "Z_OFFSET_POS_" + offset,
                            maxStations);
                }
            }
        }
        return List.copyOf(profiles);
    }

    private static List<OffsetProfile> boundedLocalOffsetProfiles(
            RoadPosition start,
            RoadPosition end,
            long maxRun,
            int maxStations
    ) {
        long dx = Math.abs((long) end.x() - start.x());
        long dz = Math.abs((long) end.z() - start.z());
        long axialMaximum = Math.max(dx, dz);
        // A zero-length route, a non-positive run budget or a budget of fewer than two stations
        // yields no local profiles.
        if (maxRun <= 0L
                || maxStations < 2
                || axialMaximum == 0L) {
            return List.of();
        }
        boolean zDominant = dz >= dx;
        int midX = midpointCoordinate(start.x(), end.x());
        int midZ = midpointCoordinate(start.z(), end.z());
        var profiles = new ArrayList<OffsetProfile>();
        var seen = new HashSet<String>();
        for (int windowIndex = 0;
                windowIndex < BOUNDED_LOCAL_WINDOWS.length;
                windowIndex++) {
            int[] window = BOUNDED_LOCAL_WINDOWS[windowIndex];
            // Example: with start z=0, end z=400 and window {1,4,3,4}, fracA = 100 and fracB =
            // 300.
            int fracA = fractionCoordinate(
                    zDominant ? start.z() : start.x(),
                    zDominant ? end.z() : end.x(),
                    window[0],
                    window[1]);
            int fracB = fractionCoordinate(
                    zDominant ? start.z() : start.x(),
                    zDominant ? end.z() : end.x(),
                    window[2],
                    window[3]);
            for (int offsetBlocks : BOUNDED_LOCAL_OFFSET_BLOCKS) {
                for (int sign : new int[] {-1, 1}) {
                    // The offset is applied to the midpoint of the cross axis, not to the start
                    // coordinate.
                    Integer coordinate = offsetCoordinate(
                            zDominant ? midX : midZ,
                            Math.multiplyExact(sign, offsetBlocks));
                    if (coordinate == null) {
                        continue;
                    }
                    // Example: with start (0,0) and end (0,400), window 0 and offset +64, the path
                    // is (0,0)→(0,100)→(64,100)→(64,300)→(0,300)→(0,400), giving legs of 100, 64,
                    // 200, 64 and 100.
                    var waypoints = new ArrayList<HorizontalWaypoint>(4);
                    if (zDominant) {
                        waypoints.add(new HorizontalWaypoint(start.x(), fracA));
                        waypoints.add(
                                new HorizontalWaypoint(coordinate, fracA));
                        waypoints.add(
                                new HorizontalWaypoint(coordinate, fracB));
                        waypoints.add(new HorizontalWaypoint(end.x(), fracB));
                    } else {
                        waypoints.add(new HorizontalWaypoint(fracA, start.z()));
                        waypoints.add(
                                new HorizontalWaypoint(fracA, coordinate));
                        waypoints.add(
                                new HorizontalWaypoint(fracB, coordinate));
                        waypoints.add(new HorizontalWaypoint(fracB, end.z()));
                    }
                    Optional<List<HorizontalProfileStation>> stations =
                            horizontalWaypointProfileStations(
                                    start,
                                    end,
                                    waypoints,
                                    maxRun,
                                    maxStations);
                    // A profile is skipped when it fails validation, or when an earlier window or
                    // offset already produced the same coordinate sequence; seen.add returns false
                    // for a duplicate.
                    if (stations.isEmpty()
                            || !seen.add(
                                    stations.orElseThrow().stream()
                                            .map(station ->
                                                    station.x() + "," + station.z())
                                            .collect(java.util.stream.Collectors.joining(
                                                    ";")))) {
                        continue;
                    }
                    profiles.add(new OffsetProfile(
                            (zDominant ? "X" : "Z")
                                    + "_LOCAL_WINDOW_"
                                    + windowIndex
                                    + "_"
                                    + (sign < 0 ? "NEG_" : "POS_")
                                    + offsetBlocks,
                            stations.orElseThrow()));
                }
            }
        }
        return List.copyOf(profiles);
    }

    /**
     * Matches only windows 0 and 1 at the 64-block offset, for example "X_LOCAL_WINDOW_1_NEG_64".
     */
    private static boolean prioritizedLocalProfile(String label) {
        return (label.contains("_LOCAL_WINDOW_0_")
                || label.contains("_LOCAL_WINDOW_1_"))
                && label.endsWith("_64");
    }

    private static Optional<List<HorizontalProfileStation>>
            horizontalWaypointProfileStations(
                    RoadPosition start,
                    RoadPosition end,
                    List<HorizontalWaypoint> waypoints,
                    long maxRun,
                    int maxStations
            ) {
        // The polyline is start, then the waypoints, then end, so it always has waypoints.size() +
        // 1 legs.
        var points = new ArrayList<HorizontalWaypoint>(waypoints.size() + 2);
        points.add(new HorizontalWaypoint(start.x(), start.z()));
        points.addAll(waypoints);
        points.add(new HorizontalWaypoint(end.x(), end.z()));
        long totalLength = 0L;
        var legLengths = new ArrayList<Long>(points.size() - 1);
        int previousSignX = 0;
        int previousSignZ = 0;
        for (int index = 1; index < points.size(); index++) {
            HorizontalWaypoint previous = points.get(index - 1);
            HorizontalWaypoint current = points.get(index);
            long deltaX =
                    (long) current.x() - previous.x();
            long deltaZ =
                    (long) current.z() - previous.z();
            // Each leg must move along exactly one axis, which rejects both diagonal legs and
            // zero-length legs.
            if ((deltaX == 0L) == (deltaZ == 0L)) {
                return Optional.empty();
            }
            int signX = Long.signum(deltaX);
            int signZ = Long.signum(deltaZ);
            // Rejects a leg that exactly reverses the previous one, such as +Z followed by -Z. A
            // turn or a straight continuation passes.
            if (index > 1
                    && signX == -previousSignX
                    && signZ == -previousSignZ) {
                return Optional.empty();
            }
            long legLength = Math.addExact(Math.abs(deltaX),
                    Math.abs(deltaZ));
            // The first and last legs need at least 6 blocks and interior legs at least 12. In the
            // example above the shortest leg is 64, so all pass.
            if (legLength < ((index == 1 || index + 1 == points.size()) ? 6 : 12)) {
                return Optional.empty();
            }
            legLengths.add(legLength);
            totalLength = Math.addExact(totalLength, legLength);
            previousSignX = signX;
            previousSignZ = signZ;
        }
        // The total must be positive and at most 250,000, and maxRun must be at least
        // ceilDiv(total × 1000, 1750). For the 528-block example, 528,000 / 1750 ≈ 301.7, so
        // maxRun must be at least 302.
        if (totalLength <= 0L
                || totalLength > 250_000L
                || maxRun < ceilDiv(Math.multiplyExact(totalLength, 1_000L), 1_750)) {
            return Optional.empty();
        }
        // Spacing starts at 32 and grows by 8 up to 256. Example legs 100, 64, 200, 64, 100 at
        // spacing 32 need 1 + 4+2+7+2+4 = 20 stations; with maxStations 16, spacing 40 gives 1 +
        // 3+2+5+2+3 = 16 and stops the loop.
        int spacing = 32;
        while (spacing < 256
                && waypointProfileStationCount(legLengths, spacing) > maxStations) {
            spacing = Math.min(
                    256,
                    Math.addExact(spacing, 8));
        }
        // Even the widest spacing cannot fit the budget, so there is no profile.
        if (waypointProfileStationCount(legLengths, spacing) > maxStations) {
            return Optional.empty();
        }
        var stations = new ArrayList<HorizontalProfileStation>();
        // The first station carries a run of 0, so cumulative runs in rankProfile start at zero.
        stations.add(new HorizontalProfileStation(start.x(), start.z(), 0));
        for (int pointIndex = 1; pointIndex < points.size(); pointIndex++) {
            HorizontalWaypoint waypoint = points.get(pointIndex);
            appendProfileLeg(stations, waypoint.x(), waypoint.z(), spacing);
        }
        // The estimate is checked again against the stations actually appended, and the last
        // station must land exactly on end.
        return stations.size() <= maxStations
                && stations.getLast().x() == end.x()
                && stations.getLast().z() == end.z()
                ? Optional.of(List.copyOf(stations))
                : Optional.empty();
    }

    /**
     * Estimate of one start station plus ceilDiv(leg, spacing) stations per leg; it does not
     * depend on leg direction.
     */
    private static long waypointProfileStationCount(
            List<Long> legLengths,
            int spacing
    ) {
        long count = 1L;
        for (Long legLength : legLengths) {
            count = Math.addExact(count, ceilDiv(legLength, spacing));
        }
        return count;
    }

    /**
     * Same floor-rounded midpoint as in boundedOffsetProfiles, so it gives one value whichever
     * endpoint comes first.
     */
    private static int midpointCoordinate(int from, int to) {
        return Math.toIntExact(Math.addExact(from,
                Math.floorDiv((long) to - from, 2L)));
    }

    /**
     * The fraction must lie strictly between 0 and 1, so the result lies between from and to,
     * rounded toward negative infinity.
     */
    private static int fractionCoordinate(
            int from,
            int to,
            int numerator,
            int denominator
    ) {
        if (numerator <= 0
                || denominator <= 0
                || numerator >= denominator) {
            throw new IllegalArgumentException("INVALID_PROFILE_FRACTION");
        }
        return Math.toIntExact(Math.addExact(from,
                Math.floorDiv(
                        Math.multiplyExact((long) to - from, numerator),
                        denominator)));
    }

    private static ProfileRisk rankProfile(
            ProfileAttempt attempt,
            RoadEdge edge,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
            ProfileQueryContext context
    ) {
        var stations = attempt.stations();
        // cumulativeRuns[i] is the sum of runFromPrevious up to station i; index 0 stays 0.
        var cumulativeRuns = new long[stations.size()];
        var sampleIndices = new TreeSet<Integer>();
        for (int index = 1; index < stations.size(); index++) {
            cumulativeRuns[index] = Math.addExact(
                    cumulativeRuns[index - 1],
                    stations.get(index).runFromPrevious());
            if (index + 1 < stations.size()) {
                var previous = stations.get(index - 1);
                var current = stations.get(index);
                var next = stations.get(index + 1);
                int directionX = Integer.compare(current.x(), previous.x());
                int directionZ = Integer.compare(current.z(), previous.z());
                int nextDirectionX = Integer.compare(next.x(), current.x());
                int nextDirectionZ = Integer.compare(next.z(), current.z());
                // Integer.compare gives -1, 0 or 1 per axis. When the direction changes at a
                // station, that station and both neighbours are sampled so the turn is always
                // checked.
                if (directionX != nextDirectionX || directionZ != nextDirectionZ) {
                    sampleIndices.add(index - 1);
                    sampleIndices.add(index);
                    sampleIndices.add(index + 1);
                }
            }
        }
        // Up to 64 further samples are spread evenly and always include the first and last
        // station. With 100 stations, sample 63 maps to 63 × 99 / 63 = 99.
        int sampleCount = Math.min(
                64,
                stations.size());
        // This branch avoids dividing by sampleCount - 1 when that would be zero.
        if (sampleCount == 1) {
            sampleIndices.add(0);
        } else {
            for (int index = 0; index < sampleCount; index++) {
                sampleIndices.add(Math.toIntExact(Math.floorDiv(
                        Math.multiplyExact(
                                index,
                                (long) stations.size() - 1L),
                        sampleCount - 1L)));
            }
        }
        int footprintHits = 0;
        int abruptIntervals = 0;
        long abruptExcess = 0L;
        int waterSamples = 0;
        int waterRuns = 0;
        int roleChanges = 0;
        long totalVariation = 0L;
        Integer previousIndex = null;
        DtcV4TerrainView.PlannedSurface previous = null;
        // The TreeSet yields ascending, de-duplicated indices, so turn samples and even samples
        // merge and each pair is compared in route order.
        for (int sampleIndex : sampleIndices) {
            var station = stations.get(sampleIndex);
            // The visit counter on the context is incremented only while its directRankingActive
            // flag is set.
            if (context.directRankingActive) {
                context.directRankingSampleVisits++;
            }
            DtcV4TerrainView.PlannedSurface current =
                    context.surface(station.x(), station.z());
            if (protectedFootprintAt(station.x(), station.z(), footprints)) {
                footprintHits++;
            }
            // waterSamples counts every water sample; waterRuns counts only entries into water,
            // including a route that starts in water.
            if (current.kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                waterSamples++;
                if (previous == null
                        || previous.kind()
                                != DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                    waterRuns++;
                }
            }
            if (previous != null) {
                if (previous.kind() != current.kind()) {
                    roleChanges++;
                }
                long groundStep = Math.abs((long) current.groundY()
                        - previous.groundY());
                totalVariation = Math.addExact(totalVariation, groundStep);
                // The allowed rise is maximumProfileRise for the run between the two samples and
                // this edge's road class, plus 2 × 4 = 8 blocks of slack. Only the step above that
                // limit adds to abruptExcess.
                long allowedRise = Math.addExact(
                        maximumProfileRise(
                                Math.toIntExact(Math.subtractExact(
                                        cumulativeRuns[sampleIndex],
                                        cumulativeRuns[previousIndex])),
                                edge.roadClass()),
                        Math.multiplyExact(
                                2L,
                                4));
                if (groundStep > allowedRise) {
                    abruptIntervals++;
                    abruptExcess = Math.addExact(
                            abruptExcess,
                            Math.subtractExact(groundStep, allowedRise));
                }
            }
            previousIndex = sampleIndex;
            previous = current;
        }
        // The next-to-last value is how far the profile's total run exceeds the edge length,
        // floored at zero, so a shorter profile is not credited.
        return new ProfileRisk(
                footprintHits,
                abruptIntervals,
                abruptExcess,
                waterRuns,
                waterSamples,
                roleChanges,
                totalVariation,
                Math.max(
                        0L,
                        Math.subtractExact(
                                cumulativeRuns[cumulativeRuns.length - 1],
                                edge.lengthBlocks())),
                attempt.sequence());
    }

    /**
     * Computed in long so the sum cannot wrap; null is returned past ±60,000,000, so the int cast
     * only ever narrows values in range.
     */
    private static Integer offsetCoordinate(int base, int offset) {
        long value = (long) base + offset;
        return Math.abs(value) > 60_000_000L
                ? null
                : Integer.valueOf((int) value);
    }

    /**
     * Cover is the tunnel envelope plus 6 blocks below the route. If the envelope were 5, a route
     * at Y 70 would allow a floor no higher than 70 - 11 = 59.
     */
    static int maximumTunnelFloorYForMinimumCover(int routeY) {
        return Math.subtractExact(
                routeY,
                Math.addExact(
                        TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS,
                        6));
    }

    /**
     * Top of the tunnel envelope is routeY plus the main-road headroom plus one block.
     */
    static int tunnelEnvelopeMaximumY(int routeY) {
        return Math.addExact(routeY, TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS);
    }

    private static void addOffsetProfile(
            ArrayList<OffsetProfile> profiles,
            Set<String> seen,
            RoadPosition start,
            RoadPosition end,
            Integer fixedX,
            Integer fixedZ,
            String label,
            int maxStations
    ) {
        // A fixed line that coincides with the start or end coordinate would make the first or
        // last leg zero length, so that candidate is dropped. Each comparison unboxes only after
        // the null check.
        if ((fixedX != null
                        && (fixedX == start.x() || fixedX == end.x()))
                || (fixedZ != null
                        && (fixedZ == start.z()
                                || fixedZ == end.z()))) {
            return;
        }
        Optional<List<HorizontalProfileStation>> stations =
                horizontalOffsetProfileStations(
                        start, end, fixedX, fixedZ, maxStations);
        if (stations.isEmpty()) {
            return;
        }
        // Profiles with identical coordinates but different labels collapse to the first label
        // added.
        String signature = stations.get().stream()
                .map(station -> station.x() + "," + station.z())
                .collect(java.util.stream.Collectors.joining(";"));
        if (seen.add(signature)) {
            profiles.add(new OffsetProfile(label, stations.get()));
        }
    }

    private static Optional<List<HorizontalProfileStation>>
            horizontalOffsetProfileStations(
                    RoadPosition start,
                    RoadPosition end,
                    Integer fixedX,
                    Integer fixedZ,
                    int maxStations
            ) {
        // Exactly one of fixedX and fixedZ must be set, and at least two stations must be allowed.
        if ((fixedX == null) == (fixedZ == null) || maxStations < 2) {
            return Optional.empty();
        }
        // Length of the three legs. Example: start (0,0), end (10,400), fixedX 69 gives 69 + 400 +
        // 59 = 528.
        long detour = fixedX != null
                ? Math.addExact(Math.addExact(
                        Math.abs((long) fixedX - start.x()),
                        Math.abs((long) end.z() - start.z())),
                        Math.abs((long) end.x() - fixedX))
                : Math.addExact(Math.addExact(
                        Math.abs((long) fixedZ - start.z()),
                        Math.abs((long) end.x() - start.x())),
                        Math.abs((long) end.z() - fixedZ));
        // Same 250,000-block cap as the waypoint profiles. A zero detour can only come from start
        // equal to end at the fixed line, which is already filtered out.
        if (detour <= 0L
                || detour > 250_000L) {
            return Optional.empty();
        }
        // Same spacing search as horizontalWaypointProfileStations: 32, then steps of 8, capped at
        // 256.
        int spacing = 32;
        while (spacing < 256
                && offsetProfileStationCount(
                        start, end, fixedX, fixedZ, spacing) > maxStations) {
            spacing = Math.min(
                    256,
                    Math.addExact(spacing, 8));
        }
        if (offsetProfileStationCount(
                start, end, fixedX, fixedZ, spacing) > maxStations) {
            return Optional.empty();
        }
        var stations = new ArrayList<HorizontalProfileStation>();
        stations.add(new HorizontalProfileStation(start.x(), start.z(), 0));
        // Legs go across to the fixed line, along it to the end's level, and then back across to
        // end by the final append.
        if (fixedX != null) {
            appendProfileLeg(stations, fixedX, start.z(), spacing);
            appendProfileLeg(stations, fixedX, end.z(), spacing);
        } else {
            appendProfileLeg(stations, start.x(), fixedZ, spacing);
            appendProfileLeg(stations, end.x(), fixedZ, spacing);
        }
        appendProfileLeg(stations, end.x(), end.z(), spacing);
        return stations.size() <= maxStations
                ? Optional.of(List.copyOf(stations))
                : Optional.empty();
    }

    /**
     * Gives the same one-plus-ceilDiv-per-leg estimate for the three offset legs, without building
     * any stations.
     */
    private static long offsetProfileStationCount(
            RoadPosition start,
            RoadPosition end,
            Integer fixedX,
            Integer fixedZ,
            int spacing
    ) {
        return fixedX != null
                ? Math.addExact(1L, Math.addExact(
                        ceilDiv(Math.abs((long) fixedX - start.x()), spacing),
                        Math.addExact(
                                ceilDiv(
                                        Math.abs((long) end.z() - start.z()),
                                        spacing),
                                ceilDiv(
                                        Math.abs((long) end.x() - fixedX),
                                        spacing))))
                : Math.addExact(1L, Math.addExact(
                        ceilDiv(Math.abs((long) fixedZ - start.z()), spacing),
                        Math.addExact(
                                ceilDiv(
                                        Math.abs((long) end.x() - start.x()),
                                        spacing),
                                ceilDiv(
                                        Math.abs((long) end.z() - fixedZ),
                                        spacing))));
    }

}

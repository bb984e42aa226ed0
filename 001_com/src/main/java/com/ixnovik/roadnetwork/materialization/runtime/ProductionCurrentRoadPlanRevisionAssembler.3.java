/*
 * Prepares and narrows the height bands of a road's vertical profile along a polyline of
 * horizontal stations. It first derives turn and endpoint anchor distances from axis-aligned
 * segment geometry and inserts interpolated stations at them. It then works on parallel
 * per-station arrays (kind, seed height, lower and upper bound) that all passes mutate in place.
 * Those passes widen tunnel portals, clamp ordinary tunnel exits and bridge bearings, merge
 * straight mixed water/ravine runs into water, and search for a water bridge whose dry feet and
 * level deck are reachable. Failures return false or an empty Optional, and only the first
 * recorded reason is kept in the shared reason buffer.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.materialization.RouteSurfaceGeometryPolicy;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.structure.physical.evidence.PhysicalEvidencePolicy;
import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.TreeSet;

import org.slf4j.Logger;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * One block more than the default policy's bridge flow depth; dry columns under a candidate
     * water bridge push the deck's lower bound to their seed plus this value. Math.addExact makes
     * class initialisation fail rather than wrap on overflow.
     */
    private static final int BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS = Math.addExact(
            PhysicalEvidencePolicy.defaults().bridgeFlowDepthBlocks(), 1);
    /**
     * MAIN road headroom from the surface geometry policy plus one block; expandTunnelPortalBands
     * lets the first surface station after a mountain drop this far below its seed.
     */
    private static final int TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS = Math.addExact(
            RouteSurfaceGeometryPolicy.v4ThreeSevenThree().headroomBlocks(RoadClass.MAIN), 1);

    /**
     * Block coordinates plus the block distance from the previous station. The first station's run
     * is never added to any cumulative length in this class, so its value does not affect anchor
     * positions.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // Runs are limited to 0..256 per step; longer straight stretches must be split into
            // several stations.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    enum ProfileStationKind {
        SURFACE,
        BRIDGE_APPROACH,
        WATER,
        RAVINE,
        MOUNTAIN;

        /**
         * True for every kind except SURFACE.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }

    /**
     * Builds a compact diagnostic: index 3 at (10,-4) of kind WATER with band 60..64 gives
     * "3@(10,-4):WATER:60..64".
     */
    private static String flatConflictWitness(int index, List<HorizontalProfileStation> stations,
            ProfileStationKind[] kinds, int[] lower, int[] upper) {
        HorizontalProfileStation station = stations.get(index);
        return index + "@(" + station.x() + "," + station.z() + "):" + kinds[index] + ":" + lower[index] + ".."
                + upper[index];
    }

    /**
     * Returns an empty Optional when anchors cannot be computed or the 8192-station budget is
     * exceeded, and the original list itself when no anchor is needed. Otherwise it walks each
     * original segment with its cumulative start and end. For every anchor strictly inside the
     * segment it adds a station offset along the segment's unit direction. Example: a segment
     * (0,0)->(10,0) spanning distance 0..10 with anchor 6 becomes (6,0) run 6, then (10,0) run 4.
     * Interpolation relies on the axis-aligned segments that vehicleTurnAnchorDistances enforces.
     */
    private static Optional<List<HorizontalProfileStation>> insertRequiredVehicleTangentStations(
            List<HorizontalProfileStation> stations, EndpointTangentConstraint tangent, StringBuilder featureReason) {
        TreeSet<Long> requiredAnchors = requiredVehicleAnchorDistances(stations, tangent, featureReason).orElse(null);
        if (requiredAnchors == null) {
            return Optional.empty();
        }
        if (requiredAnchors.isEmpty()) {
            return Optional.of(stations);
        }
        ArrayList<HorizontalProfileStation> inserted = new ArrayList<>();
        inserted.add(stations.getFirst());
        long originalCumulative = 0L;
        // Cumulative distance of the most recently emitted station; each new run is measured from
        // it, not from the original previous station.
        long firstNewRun = 0L;
        for (int index = 1; index < stations.size(); index++) {
            HorizontalProfileStation previous = stations.get(index - 1);
            HorizontalProfileStation current = stations.get(index);
            long nextCumulative = Math.addExact(originalCumulative, current.runFromPrevious());
            int directionX = Integer.compare(current.x(), previous.x());
            int directionZ = Integer.compare(current.z(), previous.z());
            // Both bounds are exclusive, so an anchor that already coincides with a station adds
            // nothing, and anchors at or below zero or at or beyond the total length are never
            // inserted.
            for (long required : requiredAnchors.subSet(
                    originalCumulative, false, nextCumulative, false)) {
                long distance = Math.subtractExact(required, originalCumulative);
                int x = Math.toIntExact(Math.addExact(previous.x(), Math.multiplyExact(directionX, distance)));
                int z = Math.toIntExact(Math.addExact(previous.z(), Math.multiplyExact(directionZ, distance)));
                // The run is the distance from the last emitted station, so all runs still sum to
                // the original segment length.
                inserted.add(new HorizontalProfileStation(x, z, Math.toIntExact(Math.subtractExact(required, firstNewRun))));
                firstNewRun = required;
                if (inserted.size() > 8192) {
                    return rejectRefinedStations(featureReason, "TURN_TANGENT_STATION_BUDGET");
                }
            }
            // The original end station is always re-emitted with the remainder of the segment as
            // its run.
            inserted.add(new HorizontalProfileStation(
                    current.x(), current.z(), Math.toIntExact(Math.subtractExact(nextCumulative, firstNewRun))));
            firstNewRun = nextCumulative;
            originalCumulative = nextCumulative;
            if (inserted.size() > 8192) {
                return rejectRefinedStations(featureReason, "TURN_TANGENT_STATION_BUDGET");
            }
        }
        return Optional.of(List.copyOf(inserted));
    }

    /**
     * Adds endpoint anchors to the turn anchors. The total length sums runs from index 1 on. If a
     * start tangent is required, anchors go at 6 and at startFlatBlocks; for an end tangent they
     * go at length-6 and length-endFlatBlocks. Example: length 40, start flat 10 and end flat 8
     * give extra anchors 6, 10, 34 and 32. The TreeSet drops duplicates such as a flat length of
     * 6.
     */
    private static Optional<TreeSet<Long>> requiredVehicleAnchorDistances(
            List<HorizontalProfileStation> stations, EndpointTangentConstraint tangent, StringBuilder failureReason) {
        TreeSet<Long> requiredAnchors = vehicleTurnAnchorDistances(stations, failureReason).orElse(null);
        if (requiredAnchors == null) {
            return Optional.empty();
        }
        long length = 0L;
        for (int index = 1; index < stations.size(); index++) {
            length = Math.addExact(length, stations.get(index).runFromPrevious());
        }
        // Rejects the profile when it is shorter than either required flat, before any endpoint
        // anchor could fall outside it.
        if (length < Math.max(tangent.startFlatBlocks(), tangent.endFlatBlocks())) {
            return rejectTurnAnchors(failureReason, "ENDPOINT_TANGENT_TOO_SHORT");
        }
        if (tangent.startRequired()) {
            requiredAnchors.add(6L);
            requiredAnchors.add((long) tangent.startFlatBlocks());
        }
        if (tangent.endRequired()) {
            requiredAnchors.add(Math.subtractExact(length, 6L));
            requiredAnchors.add(Math.subtractExact(length, tangent.endFlatBlocks()));
        }
        return Optional.of(requiredAnchors);
    }

    /**
     * Validates the geometry and records each segment's unit direction and cumulative distance. At
     * every interior station where the direction changes, it measures the contiguous
     * same-direction length before and after the turn. Both must be at least 6, and consecutive
     * turns must be at least 12 apart. It adds anchors at turn-6, turn and turn+6. Example:
     * (0,0),(20,0),(20,15) turns at distance 20 with flats 20 and 15, giving anchors 14, 20 and
     * 26.
     */
    private static Optional<TreeSet<Long>> vehicleTurnAnchorDistances(
            List<HorizontalProfileStation> stations, StringBuilder failureReason) {
        if (stations.size() < 2) {
            return rejectTurnAnchors(failureReason, "TURN_PROFILE_TOO_SHORT");
        }
        int segmentCount = stations.size() - 1;
        int[] directionX = new int[segmentCount];
        int[] directionZ = new int[segmentCount];
        long[] cumulative = new long[stations.size()];
        for (int segment = 0; segment < segmentCount; segment++) {
            HorizontalProfileStation previous = stations.get(segment);
            HorizontalProfileStation current = stations.get(segment + 1);
            long dx = (long) current.x() - previous.x();
            long dz = (long) current.z() - previous.z();
            long run = Math.addExact(Math.abs(dx), Math.abs(dz));
            // Equal zero-tests reject both diagonal steps and zero-length steps. A run that
            // differs from the Manhattan distance between the stations is also rejected.
            if ((dx == 0L) == (dz == 0L) || run != current.runFromPrevious()) {
                return rejectTurnAnchors(failureReason, "TURN_PROFILE_GEOMETRY@" + (segment + 1));
            }
            directionX[segment] = Long.signum(dx);
            directionZ[segment] = Long.signum(dz);
            cumulative[segment + 1] = Math.addExact(cumulative[segment], run);
        }
        TreeSet<Long> anchors = new TreeSet<>();
        // Sentinel for no turn seen yet, so the first turn skips the spacing check.
        long previousAnchor = Long.MIN_VALUE;
        for (int turn = 1; turn + 1 < stations.size(); turn++) {
            int incomingX = directionX[turn - 1];
            int incomingZ = directionZ[turn - 1];
            int outgoingX = directionX[turn];
            int outgoingZ = directionZ[turn];
            // A straight continuation is not a turn and adds no anchors.
            if (incomingX == outgoingX && incomingZ == outgoingZ) {
                continue;
            }
            if (incomingX == -outgoingX && incomingZ == -outgoingZ) {
                return rejectTurnAnchors(failureReason, "TURN_U_TURN@" + turn);
            }
            long incomingFlat = 0L;
            for (int segment = turn - 1; segment >= 0
                    && directionX[segment] == incomingX && directionZ[segment] == incomingZ; segment--) {
                incomingFlat = Math.addExact(incomingFlat, stations.get(segment + 1).runFromPrevious());
            }
            long outgoingFlat = 0L;
            for (int segment = turn; segment < segmentCount
                    && directionX[segment] == outgoingX && directionZ[segment] == outgoingZ; segment++) {
                outgoingFlat = Math.addExact(outgoingFlat, stations.get(segment + 1).runFromPrevious());
            }
            long turnDistance = cumulative[turn];
            if (incomingFlat < 6L || outgoingFlat < 6L) {
                return rejectTurnAnchors(failureReason, "TURN_TANGENT_TOO_SHORT@" + turn);
            }
            if (previousAnchor != Long.MIN_VALUE
                    && turnDistance - previousAnchor < Math.multiplyExact(2L, 6)) {
                return rejectTurnAnchors(failureReason, "TURN_WINDOWS_OVERLAP@" + turn);
            }
            anchors.add(Math.subtractExact(turnDistance, 6L));
            anchors.add(turnDistance);
            anchors.add(Math.addExact(turnDistance, 6L));
            previousAnchor = turnDistance;
        }
        return Optional.of(anchors);
    }

    private static Optional<TreeSet<Long>> rejectTurnAnchors(StringBuilder failureReason, String reason) {
        // First-write-wins: an earlier, more specific reason is never overwritten.
        if (failureReason.isEmpty()) {
            failureReason.append(reason);
        }
        return Optional.empty();
    }

    // Union-find root lookup with path compression.
    private static int findFlatGroup(int[] parent, int value) {
        int root = value;
        while (parent[root] != root) {
            root = parent[root];
        }
        // Second pass points every node on the walked path directly at the root, so later lookups
        // are shorter.
        while (parent[value] != value) {
            int next = parent[value];
            parent[value] = root;
            value = next;
        }
        return root;
    }

    /**
     * The larger root is always attached under the smaller, so each group's root is its lowest
     * index.
     */
    private static void unionFlatGroup(int[] parent, int first, int second) {
        int firstRoot = findFlatGroup(parent, first);
        int secondRoot = findFlatGroup(parent, second);
        if (firstRoot != secondRoot) {
            if (firstRoot < secondRoot) {
                parent[secondRoot] = firstRoot;
            } else {
                parent[firstRoot] = secondRoot;
            }
        }
    }

    /**
     * Only interior SURFACE stations that directly follow a MOUNTAIN station are changed. Their
     * lower bound can only move down, to the seed minus the tunnel envelope, but not below -4096.
     * The upper bound is untouched.
     */
    private static void expandTunnelPortalBands(ProfileStationKind[] kinds, int[] seeds, int[] lower) {
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (kinds[index] == ProfileStationKind.SURFACE && kinds[index - 1] == ProfileStationKind.MOUNTAIN) {
                lower[index] = Math.min(lower[index], Math.max(
                        -4096,
                        Math.subtractExact(seeds[index], TUNNEL_ENVELOPE_ABOVE_ROUTE_BLOCKS)));
            }
        }
    }

    /**
     * Uses -1 as the exemption, which never matches because the scan starts at index 1.
     */
    static boolean constrainOrdinaryTunnelExitBands(ProfileStationKind[] kinds, int[] seeds,
            int[] lower, int[] upper, StringBuilder failureReason) {
        return constrainOrdinaryTunnelExitBands(kinds, seeds, lower, upper, failureReason, -1);
    }

    /**
     * Applies to each interior SURFACE station preceded by MOUNTAIN and followed by SURFACE,
     * skipping the index equal to exemptedMountainStart. It intersects the band with seed±4 inside
     * -4096..4095. Example: seed 64 turns 50..90 into 60..68, while 70..90 becomes 70..68 and
     * fails with that index. Stations before the failing one stay narrowed, because the arrays are
     * changed in place.
     */
    private static boolean constrainOrdinaryTunnelExitBands(ProfileStationKind[] kinds, int[] seeds,
            int[] lower, int[] upper, StringBuilder failureReason, int exemptedMountainStart) {
        // Mismatched array lengths fail before any array is touched.
        if (kinds.length != seeds.length || kinds.length != lower.length || kinds.length != upper.length) {
            if (failureReason.isEmpty()) {
                failureReason.append("ORDINARY_TUNNEL_EXIT_BAND_INPUT");
            }
            return false;
        }
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (kinds[index - 1] != ProfileStationKind.MOUNTAIN
                    || kinds[index] != ProfileStationKind.SURFACE
                    || kinds[index + 1] != ProfileStationKind.SURFACE
                    || index == exemptedMountainStart) {
                continue;
            }
            lower[index] = Math.max(lower[index], Math.max(
                    -4096,
                    Math.subtractExact(seeds[index], 4)));
            upper[index] = Math.min(upper[index], Math.min(
                    4095,
                    Math.addExact(seeds[index], 4)));
            if (lower[index] > upper[index]) {
                if (failureReason.isEmpty()) {
                    failureReason.append("ORDINARY_TUNNEL_EXIT_BAND_CONFLICT@").append(index);
                }
                return false;
            }
        }
        return true;
    }

    /**
     * For each maximal run of one bridge kind (WATER or RAVINE), the stations just before and
     * after act as bearings. BRIDGE_APPROACH bearings are left alone, and any other non-SURFACE
     * bearing fails. A SURFACE bearing is clamped to seed..seed+2. Example: seed 62 with band
     * 60..70 becomes 62..64. A fixed band of 66..66 would become empty; it is kept only on a
     * straight cardinal bank that the context accepts as a cached bridge bank at height 66.
     * Otherwise the empty band is stored and the method fails.
     */
    private static boolean tightenBridgeBearingBands(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds, int[] seeds,
            int[] lower, int[] upper, ProfileQueryContext context, StringBuilder failureReason) {
        for (int index = 1; index + 1 < kinds.length; index++) {
            ProfileStationKind bridgeKind = kinds[index];
            if (bridgeKind != ProfileStationKind.WATER && bridgeKind != ProfileStationKind.RAVINE) {
                continue;
            }
            int bridgeStart = index;
            // The run never extends onto the last station, so index+1 is always a valid bearing;
            // bridgeStart is at least 1, so bridgeStart-1 is too.
            while (index + 1 < kinds.length - 1 && kinds[index + 1] == bridgeKind) {
                index++;
            }
            int directionX = Integer.compare(stations.get(bridgeStart).x(), stations.get(bridgeStart - 1).x());
            int directionZ = Integer.compare(stations.get(bridgeStart).z(), stations.get(bridgeStart - 1).z());
            // The bridge axis comes from the single step into the run. The bank is treated as
            // straight only when every step from the left bearing to the right bearing follows
            // that same cardinal direction.
            boolean cardinalBridgeAxis = (directionX == 0) != (directionZ == 0);
            boolean straightBankSegment = cardinalBridgeAxis
                    && straightStationRun(stations, bridgeStart - 1, index + 1);
            for (int bearingIndex : new int[] { bridgeStart - 1, index + 1 }) {
                if (kinds[bearingIndex] == ProfileStationKind.BRIDGE_APPROACH) {
                    continue;
                }
                if (kinds[bearingIndex] != ProfileStationKind.SURFACE) {
                    if (failureReason.isEmpty()) {
                        HorizontalProfileStation station = stations.get(bearingIndex);
                        failureReason.append("BRIDGE_BEARING_NOT_SURFACE@").append(bearingIndex)
                                .append("[run=").append(bridgeKind)
                                .append(",bearing=").append(kinds[bearingIndex])
                                .append(",x=").append(station.x())
                                .append(",z=").append(station.z()).append(']');
                    }
                    return false;
                }
                int originalLower = lower[bearingIndex];
                int originalUpper = upper[bearingIndex];
                int tightenedLower = Math.max(originalLower, seeds[bearingIndex]);
                int tightenedUpper = Math.min(originalUpper, Math.addExact(seeds[bearingIndex], 2));
                if (tightenedLower <= tightenedUpper) {
                    lower[bearingIndex] = tightenedLower;
                    upper[bearingIndex] = tightenedUpper;
                } else if (originalLower == originalUpper
                        && straightBankSegment
                        && context.acceptedCachedBridgeBank(stations.get(bearingIndex).x(),
                        stations.get(bearingIndex).z(), originalLower, directionX, directionZ)) {
                    lower[bearingIndex] = originalLower;
                    upper[bearingIndex] = originalUpper;
                } else {
                    lower[bearingIndex] = tightenedLower;
                    upper[bearingIndex] = tightenedUpper;
                }
                if (lower[bearingIndex] > upper[bearingIndex]) {
                    if (failureReason.isEmpty()) {
                        failureReason.append("BRIDGE_BEARING_HEIGHT_EMPTY@").append(bearingIndex);
                    }
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Finds maximal interior runs of WATER, RAVINE or BRIDGE_APPROACH. When a run holds both water
     * and ravine and lies on one straight line from the station before it to the station after it,
     * every RAVINE becomes WATER. Example: SURFACE, WATER, RAVINE, WATER, SURFACE on a straight
     * line becomes one WATER run. tightenBridgeBearingBands then sees SURFACE bearings instead of
     * failing on a WATER bearing of the middle RAVINE run. Returns whether anything changed.
     */
    private static boolean coalesceStraightBridgeCompatibleRuns(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds) {
        boolean changed = false;
        for (int index = 1; index + 1 < kinds.length; index++) {
            if (!bridgeCompatible(kinds[index])) {
                continue;
            }
            int runStart = index;
            boolean hasWater = kinds[index] == ProfileStationKind.WATER;
            boolean hasRavine = kinds[index] == ProfileStationKind.RAVINE;
            while (index + 1 < kinds.length - 1 && bridgeCompatible(kinds[index + 1])) {
                index++;
                hasWater |= kinds[index] == ProfileStationKind.WATER;
                hasRavine |= kinds[index] == ProfileStationKind.RAVINE;
            }
            if (hasWater && hasRavine && straightStationRun(stations, runStart - 1, index + 1)) {
                for (int changedIndex = runStart; changedIndex <= index; changedIndex++) {
                    if (kinds[changedIndex] == ProfileStationKind.RAVINE) {
                        kinds[changedIndex] = ProfileStationKind.WATER;
                        changed = true;
                    }
                }
            }
        }
        return changed;
    }

    private static boolean bridgeCompatible(ProfileStationKind kind) {
        return kind == ProfileStationKind.WATER
                || kind == ProfileStationKind.RAVINE
                || kind == ProfileStationKind.BRIDGE_APPROACH;
    }

    /**
     * Steps are compared only by sign, so runs of different lengths still count as straight.
     * Out-of-range or empty spans, and a first step that is diagonal or zero-length, return false.
     */
    private static boolean straightStationRun(
            List<HorizontalProfileStation> stations, int start, int end) {
        if (start < 0 || end >= stations.size() || start >= end) {
            return false;
        }
        HorizontalProfileStation firstStation = stations.get(start);
        HorizontalProfileStation secondStation = stations.get(start + 1);
        int directionX = Integer.compare(secondStation.x(), firstStation.x());
        int directionZ = Integer.compare(secondStation.z(), firstStation.z());
        if ((directionX == 0) == (directionZ == 0)) {
            return false;
        }
        for (int index = start + 2; index <= end; index++) {
            HorizontalProfileStation previous = stations.get(index - 1);
            HorizontalProfileStation current = stations.get(index);
            if (Integer.compare(current.x(), previous.x()) != directionX
                    || Integer.compare(current.z(), previous.z()) != directionZ) {
                return false;
            }
        }
        return true;
    }

    /**
     * Searches for the shortest straight, cardinal bridge over the water run at runIndex with a
     * single deck height. That height must fit dry feet at both ends, clear the intervening dry
     * ground, and stay reachable from the far foot to touchdown. On success it rewrites kinds and
     * bands between the feet. On failure it records the first reason and leaves the arrays
     * untouched.
     */
    private static boolean prepareReachableWaterBridge(
            int runIndex, List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] columns,
            ProfileStationKind[] kinds, int[] seeds, int[] lower, int[] upper,
            long[] cumulative, int[] cardinalLower, int[] cardinalUpper,
            int touchdown, RoadClass roadClass, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            String[] failureReason) {
        if (runIndex <= 0 || runIndex + 1 >= kinds.length
                || kinds[runIndex] != ProfileStationKind.WATER) {
            recordWaterBridgePreparationFailure(failureReason, "HIGH_BANK_INELIGIBLE_WATER_RUN");
            return false;
        }
        int water = runIndex;
        int waterEnd = runIndex;
        // The water run is extended forward but never onto the last station.
        while (waterEnd + 1 < kinds.length - 1 && kinds[waterEnd + 1] == ProfileStationKind.WATER) {
            waterEnd++;
        }
        int directionX = Integer.compare(stations.get(runIndex).x(), stations.get(runIndex - 1).x());
        int directionZ = Integer.compare(stations.get(runIndex).z(), stations.get(runIndex - 1).z());
        if ((directionX == 0) == (directionZ == 0)) {
            recordWaterBridgePreparationFailure(failureReason, "HIGH_BANK_NON_CARDINAL_ENTRY");
            return false;
        }
        int[] selected = null;
        long selectedRun = Long.MAX_VALUE;
        // Walk back from the water run to find a dry left foot, then forward for a dry right foot past the run.
        for (int candidate = runIndex - 1; candidate > 0
                && forwardStep(stations, candidate, candidate + 1, directionX, directionZ)
                && kinds[candidate] != ProfileStationKind.MOUNTAIN
                && kinds[candidate] != ProfileStationKind.WATER; candidate--) {
            // Only DRY_PASSABLE columns can be a left foot; others are stepped over while the
            // backward walk continues.
            if (columns[candidate].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                continue;
            }
            // Initial deck band for this left foot: seed..seed+2 inside its cardinal band and
            // below 4095. Example: seed 63 with a cardinal band of 55..80 gives 63..65.
            int left = Math.max(cardinalLower[candidate], seeds[candidate]);
            int right = Math.min(cardinalUpper[candidate],
                    Math.min(4095,
                            Math.addExact(seeds[candidate], 2)));
            if (left > right) {
                continue;
            }
            for (int far = candidate + 1; far + 1 < kinds.length
                    && forwardStep(stations, far - 1, far, directionX, directionZ)
                    && kinds[far] != ProfileStationKind.MOUNTAIN; far++) {
                long bridgeRun = Math.addExact(
                        Math.abs((long) stations.get(far).x() - stations.get(candidate).x()),
                        Math.abs((long) stations.get(far).z() - stations.get(candidate).z()));
                // Spans longer than 4096 blocks end the search for this left foot, since later far
                // stations on the straight line are only farther away.
                if (bridgeRun > 4096L) {
                    break;
                }
                // Only stations past the end of the water run can be the right foot; stations
                // before that only narrow the deck band.
                if (far >= water && far > waterEnd) {
                    if (columns[far].kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                        left = Math.max(left, lower[far]);
                        right = Math.min(right, upper[far]);
                        if (left > right) {
                            break;
                        }
                        continue;
                    }
                    if (columns[far].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                        break;
                    }
                    // Distance from the far foot to the last station. The value maximumProfileRise
                    // returns for it bounds how far the deck may sit from touchdown, and the
                    // result is intersected with the far seed..seed+2.
                    int farTarget = Math.toIntExact(Math.subtractExact(cumulative[kinds.length - 1], cumulative[far]));
                    int drop = maximumProfileRise(farTarget, roadClass);
                    int endpointLow = Math.max(seeds[far], Math.subtractExact(touchdown, drop));
                    int endpointHigh = Math.min(Math.min(4095,
                                    Math.addExact(seeds[far], 2)),
                            Math.addExact(touchdown, drop));
                    int reachableLow = Math.max(left, endpointLow);
                    int reachableHigh = Math.min(right, endpointHigh);
                    // Considers only spans strictly shorter than the best so far, so on equal
                    // length the first pair found wins. The whole band is checked first, then each
                    // height from low to high. The first height whose onward dry surface is
                    // reachable and whose two bearings are both safe is taken.
                    if (reachableLow <= reachableHigh && bridgeRun < selectedRun
                            && firstUnreachableStraightDrySurfaceAfterBridgeExit(far, reachableLow, reachableHigh,
                            stations, columns, kinds, seeds, lower, upper, cumulative,
                            touchdown, directionX, directionZ, roadClass) < 0) {
                        for (int heightIndex = reachableLow; heightIndex <= reachableHigh; heightIndex++) {
                            if (firstUnreachableStraightDrySurfaceAfterBridgeExit(far, heightIndex, heightIndex,
                                    stations, columns, kinds, seeds, lower, upper, cumulative,
                                    touchdown, directionX, directionZ, roadClass) < 0
                                    && bridgeBearingSafe(context, knownFootprints,
                                    stations.get(candidate).x(), stations.get(candidate).z(),
                                    heightIndex, directionX, directionZ)
                                    && bridgeBearingSafe(context, knownFootprints,
                                    stations.get(far).x(), stations.get(far).z(),
                                    heightIndex, directionX, directionZ)) {
                                selected = new int[] { candidate, far, heightIndex, heightIndex };
                                selectedRun = bridgeRun;
                                break;
                            }
                        }
                    }
                    // Whether or not this dry station became the right foot, the deck must clear
                    // it by the minimum deck rise to continue past it.
                    left = Math.max(left, Math.addExact(seeds[far], BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS));
                    if (left > right) {
                        break;
                    }
                    continue;
                }
                // Surface water under the span intersects the deck band with that station's band;
                // any other column instead raises the lower bound to clear it by the minimum deck
                // rise.
                if (columns[far].kind() == DtcV4TerrainView.SurfaceKind.SURFACE_WATER) {
                    left = Math.max(left, lower[far]);
                    right = Math.min(right, upper[far]);
                } else {
                    left = Math.max(left, Math.addExact(seeds[far], BRIDGE_FLOW_MINIMUM_DECK_RISE_BLOCKS));
                }
                if (left > right) {
                    break;
                }
            }
        }
        if (selected == null) {
            recordWaterBridgePreparationFailure(failureReason, "HIGH_BANK_NO_LEVEL_DRY_FEET_AND_DECK");
            return false;
        }
        int left = selected[0];
        int right = selected[1];
        int deckLow = selected[2];
        int deckHigh = selected[3];
        // The left foot becomes SURFACE with its cardinal band pinned to the deck height. Every
        // station strictly between the feet becomes WATER at that height, and those before
        // runIndex also get their cardinal band pinned.
        kinds[left] = ProfileStationKind.SURFACE;
        cardinalLower[left] = Math.max(cardinalLower[left], deckLow);
        cardinalUpper[left] = Math.min(cardinalUpper[left], deckHigh);
        for (int index = left + 1; index < right; index++) {
            kinds[index] = ProfileStationKind.WATER;
            lower[index] = deckLow;
            upper[index] = deckHigh;
            if (index < runIndex) {
                cardinalLower[index] = deckLow;
                cardinalUpper[index] = deckHigh;
            }
        }
        // The context decides whether this key and these values were already logged, so repeated
        // identical bridges log once.
        if (context.logOnce("grade-reachable-bridge", left, right, deckLow, deckHigh,
                stations.get(left).x(), stations.get(left).z(), stations.get(right).x(), stations.get(right).z())) {
            LOGGER.info("DTC Road bounded grade-reachable bridge left={} right={} deck={}..{} from=({},{}),to=({},{})",
                    left, right, deckLow, deckHigh,
                    stations.get(left).x(), stations.get(left).z(), stations.get(right).x(), stations.get(right).z());
        }
        return true;
    }

    /**
     * Same contract as prepareReachableGradedBridge, with the bridge kind fixed to WATER.
     */
    private static boolean prepareReachableGradedWaterBridge(
            int runIndex, List<HorizontalProfileStation> stations,
            DtcV4TerrainView.PlannedSurface[] columns,
            ProfileStationKind[] kinds, int[] seeds, int[] lower, int[] upper,
            long[] cumulative, int[] cardinalLower, int[] cardinalUpper,
            int touchdown, RoadClass roadClass, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            String[] failureReason) {
        return prepareReachableGradedBridge(runIndex, ProfileStationKind.WATER, stations, columns,
                kinds, seeds, lower, upper, cumulative, cardinalLower, cardinalUpper, touchdown,
                roadClass, context, knownFootprints, failureReason);
    }
}

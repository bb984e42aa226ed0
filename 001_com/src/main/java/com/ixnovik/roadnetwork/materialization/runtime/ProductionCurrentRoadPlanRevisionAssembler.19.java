/*
 * Refines and compacts horizontal road-profile stations: cardinal points where each station stores
 * its Manhattan run from the one before. It inserts denser stations at boundaries between station
 * kinds: unit steps at kind changes, 8-block samples where bridge compatibility changes, and extra
 * samples before a short water approach. It also drops redundant unit stations that are not
 * anchors or pinned. Every method takes a kinds array parallel to the station list, which must
 * match it in length, and caps results at 8192 stations. Failures return an empty Optional and
 * record only the first witness in a shared StringBuilder, so a non-empty builder flags an earlier
 * failure.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * All members shown are static and share no state; each call works only on the lists and arrays
 * passed in.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler
        implements CurrentRoadPlanRevisionAssembler {

    /**
     * runFromPrevious is the distance from the preceding station, which the refiners check against
     * the Manhattan distance between coordinates. The first station's run is carried along
     * unchanged.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {

        /**
         * Runs are limited to 0..256, so any method that builds a merged or recomputed station
         * must keep its run within 256 or construction throws.
         */
        HorizontalProfileStation {
            if (runFromPrevious < 0
                    || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Parallel to the station list: kinds[i] classifies stations.get(i), and kind changes between
     * neighbours mark the boundaries the refiners act on.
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
     * Passes -1 as the skipped boundary; because the loop starts at index 1, no boundary is
     * exempted.
     */
    private static Optional<List<HorizontalProfileStation>> refineEngineeredBoundaryIntervals(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds,
            StringBuilder rejections) {
        return refineEngineeredBoundaryIntervals(stations, kinds, rejections, -1);
    }

    /**
     * Expands each interval whose two end stations differ in kind into unit steps, for example
     * previous (0,0) and current (3,0) with run 3 become (1,0), (2,0), (3,0), each with run 1. The
     * interval ending at endpointTangentSkipBoundary is left as it is.
     */
    private static Optional<List<HorizontalProfileStation>> refineEngineeredBoundaryIntervals(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds,
            StringBuilder rejections, int endpointTangentSkipBoundary) {
        // A length mismatch is rejected before any work is done. The list must also be non-empty,
        // because getFirst is called next.
        if (stations.size() != kinds.length) {
            return rejectRefinedStations(rejections, "REFINEMENT_INPUT_MISMATCH");
        }
        var output = new ArrayList<HorizontalProfileStation>();
        output.add(stations.getFirst());
        for (var index = 1; index < stations.size(); index++) {
            var previous = stations.get(index - 1);
            var current = stations.get(index);
            var run = current.runFromPrevious();
            // Only the kinds at the two ends of the interval are compared, so a run between two
            // equal kinds is never split.
            var boundaryRun = kinds[index - 1] != kinds[index]
                    && index != endpointTangentSkipBoundary;
            // A run of 0 or 1 cannot be split further, so the station is copied unchanged.
            if (!boundaryRun || run <= 1) {
                output.add(current);
                continue;
            }
            var stepX = Integer.compare(current.x(), previous.x());
            var stepZ = Integer.compare(current.z(), previous.z());
            // Exactly one axis must change. A diagonal step or a zero-length step, where both
            // deltas are 0, cannot be walked in unit steps.
            if (((stepX == 0) == (stepZ == 0))) {
                return rejectRefinedStations(rejections,
                        "REFINEMENT_NON_CARDINAL@" + index);
            }
            // The last step lands on previous + run*step and stands in for current itself. It
            // matches current's coordinates only when run equals the axis distance.
            for (var step = 1; step <= run; step++) {
                // The budget check runs before each add, so output never grows past 8192 stations.
                if (output.size() >= 8192) {
                    return rejectRefinedStations(rejections,
                            "REFINEMENT_STATION_BUDGET@" + index);
                }
                output.add(new HorizontalProfileStation(
                        Math.addExact(previous.x(), Math.multiplyExact(stepX, step)),
                        Math.addExact(previous.z(), Math.multiplyExact(stepZ, step)), 1));
            }
        }
        return Optional.of(List.copyOf(output));
    }

    /**
     * Splits a single MOUNTAIN station lying between two SURFACE stations into unit steps on both
     * sides. Returns empty, without a witness, whenever the pattern or its geometry does not hold.
     * The caller's kinds array is not updated here.
     */
    static Optional<List<HorizontalProfileStation>> refineSingletonMountainBoundary(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds, int index) {
        // index must have a neighbour on each side, and the three stations must pass
        // straightStationRun.
        if (stations.size() != kinds.length || index < 1
                || index + 1 >= kinds.length
                || kinds[index - 1] != ProfileStationKind.SURFACE
                || kinds[index] != ProfileStationKind.MOUNTAIN
                || kinds[index + 1] != ProfileStationKind.SURFACE
                || !straightStationRun(stations, index - 1, index + 1)) {
            return Optional.empty();
        }
        var before = stations.get(index - 1);
        var mountain = stations.get(index);
        var after = stations.get(index + 1);
        var firstDistance = Math.abs((long) mountain.x() - before.x())
                + Math.abs((long) mountain.z() - before.z());
        var secondDistance = Math.abs((long) after.x() - mountain.x())
                + Math.abs((long) after.z() - mountain.z());
        // Both stored runs must equal the real Manhattan distances, or the unit expansion would
        // not land on the stations.
        if (firstDistance != mountain.runFromPrevious()
                || secondDistance != after.runFromPrevious()) {
            return Optional.empty();
        }
        // Expanding runs a and b yields 1 + a + b stations in place of 3, so the list grows by a +
        // b - 2. For example, runs 3 and 4 turn 3 stations into 8, adding 5.
        var addedStations = (long) stations.get(index).runFromPrevious()
                + stations.get(index + 1).runFromPrevious() - 2L;
        // Zero growth means there is nothing to split. More than 64 added stations, or a total
        // over 8192, is also declined.
        if (addedStations <= 0 || addedStations > 64L
                || stations.size() + addedStations > 8192L) {
            return Optional.empty();
        }
        // Both boundaries of the three-station copy differ in kind, so both intervals are
        // expanded. Its rejection text goes into a throwaway builder and is discarded.
        var refined = refineEngineeredBoundaryIntervals(List.of(stations.get(index - 1),
                        stations.get(index),
                        stations.get(index + 1)),
                new ProfileStationKind[] { ProfileStationKind.SURFACE,
                        ProfileStationKind.MOUNTAIN, ProfileStationKind.SURFACE },
                new StringBuilder()).orElse(null);
        if (refined == null) {
            return Optional.empty();
        }
        var output = new ArrayList<HorizontalProfileStation>(
                Math.toIntExact(stations.size() + addedStations));
        // The prefix ends before index-1 and the suffix starts after index+1, because the refined
        // block already contains the three replaced stations.
        output.addAll(stations.subList(0, index - 1));
        output.addAll(refined);
        output.addAll(stations.subList(index + 2, stations.size()));
        return Optional.of(List.copyOf(output));
    }

    /**
     * Extracts the index from a witness of the form
     * TUNNEL_HAS_NO_INTERIOR@12[stage=FLAT_GROUP,..., which yields 12. Returns -1 when the builder
     * is null, the prefix is not at its start, the marker is missing, or the text between them is
     * not an integer.
     */
    private static int flatGroupTunnelNoInteriorFailureIndex(StringBuilder rejection) {
        final var prefix = "TUNNEL_HAS_NO_INTERIOR@";
        final var marker = "[stage=FLAT_GROUP,";
        if (rejection == null || rejection.indexOf(prefix) != 0) {
            return -1;
        }
        final var markerIndex = rejection.indexOf(marker, prefix.length());
        if (markerIndex < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(rejection.substring(prefix.length(), markerIndex));
        } catch (NumberFormatException exception) {
            return -1;
        }
    }

    /**
     * Where bridgeCompatible differs between an interval's two end kinds and the run exceeds 8,
     * inserts a station every 8 blocks from previous and then re-adds current. For example, run 20
     * gives stations at 8 and 16 with run 8, then current with run 4.
     */
    static Optional<List<HorizontalProfileStation>> refineCoalescedBridgeBoundaryGaps(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds,
            StringBuilder rejections) {
        if (stations.size() != kinds.length) {
            return rejectRefinedStations(rejections,
                    "COALESCED_REFINEMENT_INPUT_MISMATCH");
        }
        var output = new ArrayList<HorizontalProfileStation>(stations.size());
        output.add(stations.getFirst());
        for (var index = 1; index < stations.size(); index++) {
            var previous = stations.get(index - 1);
            var current = stations.get(index);
            var run = current.runFromPrevious();
            // Intervals where both ends agree on bridgeCompatible, or whose run is 8 or less, are
            // kept as they are.
            if (bridgeCompatible(kinds[index - 1]) == bridgeCompatible(kinds[index])
                    || run <= 8) {
                output.add(current);
                continue;
            }
            var stepX = Integer.compare(current.x(), previous.x());
            var stepZ = Integer.compare(current.z(), previous.z());
            if (((stepX == 0) == (stepZ == 0))) {
                return rejectRefinedStations(rejections,
                        "COALESCED_REFINEMENT_NON_CARDINAL@" + index);
            }
            // distance stays strictly below run, so no inserted station lands on current. A run of
            // 16 gets only the station at 8, and current keeps run 8.
            for (var distance = 8; distance < run;
                    distance = Math.addExact(distance, 8)) {
                // Stops at 8191 so one slot is always left for re-adding current.
                if (output.size() >= 8191) {
                    return rejectRefinedStations(rejections,
                            "COALESCED_REFINEMENT_STATION_BUDGET@" + index);
                }
                output.add(new HorizontalProfileStation(
                        Math.addExact(previous.x(), Math.multiplyExact(stepX, distance)),
                        Math.addExact(previous.z(), Math.multiplyExact(stepZ, distance)),
                        8));
            }
            if (output.size() >= 8192) {
                return rejectRefinedStations(rejections,
                        "COALESCED_REFINEMENT_STATION_BUDGET@" + index);
            }
            // current's run is recomputed from the last station actually added, which is the final
            // sample or previous when no sample fit.
            var finalSource = output.getLast();
            var finalRun = Math.addExact(
                    Math.abs(current.x() - finalSource.x()),
                    Math.abs(current.z() - finalSource.z()));
            output.add(new HorizontalProfileStation(current.x(), current.z(), finalRun));
        }
        return Optional.of(List.copyOf(output));
    }

    /**
     * Inserts up to 16 samples, spaced 8 blocks apart, between a MOUNTAIN station and the SURFACE
     * foot in front of a short WATER run. This only happens when validation reports
     * GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT. Ineligible input is returned as the same list, and
     * only a length mismatch or the station budget records a witness.
     */
    static Optional<List<HorizontalProfileStation>> refineInitialShortWaterApproachGap(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds, int waterIndex,
            String validation, StringBuilder rejection) {
        Objects.requireNonNull(stations, "stations");
        Objects.requireNonNull(kinds, "kinds");
        Objects.requireNonNull(rejection, "rejection");
        if (stations.size() != kinds.length) {
            return rejectRefinedStations(rejection,
                    "INITIAL_WATER_APPROACH_REFINEMENT_INPUT_MISMATCH");
        }
        // The pattern required at waterIndex-2 .. waterIndex is MOUNTAIN, SURFACE, WATER.
        if (waterIndex < 2 || waterIndex >= stations.size()
                || validation == null
                || !validation.contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT")
                || kinds[waterIndex] != ProfileStationKind.WATER
                || kinds[waterIndex - 1] != ProfileStationKind.SURFACE
                || kinds[waterIndex - 2] != ProfileStationKind.MOUNTAIN) {
            return Optional.of(stations);
        }
        var upstream = stations.get(waterIndex - 2);
        var foot = stations.get(waterIndex - 1);
        var water = stations.get(waterIndex);
        var dryRun = foot.runFromPrevious();
        // The dry run must be long enough to hold an 8-block sample, and the water run must be no
        // longer than that spacing.
        if (dryRun <= 8
                || water.runFromPrevious() > 8) {
            return Optional.of(stations);
        }
        var stepX = Integer.compare(foot.x(), upstream.x());
        var stepZ = Integer.compare(foot.z(), upstream.z());
        // The upstream-to-foot step must be cardinal, water must continue in the same direction,
        // and both stored runs must match their coordinate distances.
        if (((stepX == 0) == (stepZ == 0))
                || Integer.compare(water.x(), foot.x()) != stepX
                || Integer.compare(water.z(), foot.z()) != stepZ
                || Math.abs((long) foot.x() - upstream.x())
                        + Math.abs((long) foot.z() - upstream.z()) != dryRun
                || Math.abs((long) water.x() - foot.x())
                        + Math.abs((long) water.z() - foot.z())
                        != water.runFromPrevious()) {
            return Optional.of(stations);
        }
        final var spacing = 8;
        // Subtracting 1 keeps a sample from landing on the upstream station. dryRun 16 gives one
        // sample at 8 from the foot, not two. dryRun 20 gives samples at 16 and 8, with runs 4 and
        // 8, and the foot then gets run 8.
        final var interiorCount = Math.min(16, Math.floorDiv(dryRun - 1, spacing));
        if (interiorCount <= 0) {
            return Optional.of(stations);
        }
        if (stations.size() + interiorCount > 8192) {
            return rejectRefinedStations(rejection,
                    "INITIAL_WATER_APPROACH_REFINEMENT_STATION_BUDGET");
        }
        var refined = new ArrayList<HorizontalProfileStation>(
                stations.size() + interiorCount);
        // Copies everything up to and including the upstream MOUNTAIN station; the original foot
        // is rebuilt below with its shortened run.
        refined.addAll(stations.subList(0, waterIndex - 1));
        // Interior samples are inserted from the one farthest from the foot to the nearest.
        var remaining = dryRun;
        // remaining holds the distance still to be covered to the foot. The first sample absorbs
        // whatever the 16-sample cap leaves: dryRun 200 puts the first sample 128 from the foot
        // with run 72.
        for (var offset = interiorCount; offset >= 1; offset--) {
            final var distance = Math.multiplyExact(offset, spacing);
            final var x = Math.subtractExact(
                    foot.x(), Math.multiplyExact(stepX, distance));
            final var z = Math.subtractExact(
                    foot.z(), Math.multiplyExact(stepZ, distance));
            refined.add(new HorizontalProfileStation(
                    x, z, Math.subtractExact(remaining, distance)));
            remaining = distance;
        }
        // After the loop, remaining equals spacing, so the foot's new run is 8.
        refined.add(new HorizontalProfileStation(
                foot.x(), foot.z(), remaining));
        refined.addAll(stations.subList(waterIndex, stations.size()));
        return Optional.of(List.copyOf(refined));
    }

    /**
     * Produces a diagnostic string naming the first check that keeps
     * refineInitialShortWaterApproachGap from changing the list. The checks run in the same order
     * as in that method, and ELIGIBLE_BUT_UNCHANGED means every check passed. The three stations
     * are described whether or not their indexes are valid.
     */
    static String shortWaterApproachGapDeclineWitness(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds, int waterIndex,
            String validation) {
        Objects.requireNonNull(stations, "stations");
        Objects.requireNonNull(kinds, "kinds");
        // The rows are built before any check, so the output still describes out-of-range or
        // mismatched input.
        final var mountain = shortWaterApproachGapRow(stations, kinds, waterIndex - 2);
        final var foot = shortWaterApproachGapRow(stations, kinds, waterIndex - 1);
        final var water = shortWaterApproachGapRow(stations, kinds, waterIndex);
        final String reason;
        if (stations.size() != kinds.length) {
            reason = "INPUT_LENGTH_MISMATCH";
        } else if (waterIndex < 2 || waterIndex >= stations.size()) {
            reason = "WATER_INDEX_OUT_OF_RANGE";
        } else if (validation == null
                || !validation.contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT")) {
            reason = "NO_SHORT_LEFT_APPROACH_FAILURE";
        } else if (kinds[waterIndex] != ProfileStationKind.WATER) {
            reason = "WATER_ROLE_MISMATCH";
        } else if (kinds[waterIndex - 1] != ProfileStationKind.SURFACE) {
            reason = "FOOT_ROLE_MISMATCH";
        } else if (kinds[waterIndex - 2] != ProfileStationKind.MOUNTAIN) {
            reason = "UPSTREAM_ROLE_MISMATCH";
        } else {
            final var upstream = stations.get(waterIndex - 2);
            final var foot2 = stations.get(waterIndex - 1);
            final var water2 = stations.get(waterIndex);
            final var dryRun = foot2.runFromPrevious();
            final var spacing = 8;
            final var stepX = Integer.compare(foot2.x(), upstream.x());
            final var stepZ = Integer.compare(foot2.z(), upstream.z());
            if (dryRun <= spacing) {
                reason = "DRY_RUN_NOT_LONGER_THAN_SAMPLE_SPACING";
            } else if (water2.runFromPrevious() > spacing) {
                reason = "WATER_RUN_EXCEEDS_SAMPLE_SPACING";
            } else if (((stepX == 0) == (stepZ == 0))) {
                reason = "UPSTREAM_GAP_NOT_AXIS_ALIGNED";
            } else if (Integer.compare(water2.x(), foot2.x()) != stepX
                    || Integer.compare(water2.z(), foot2.z()) != stepZ) {
                reason = "WATER_DIRECTION_CHANGED";
            } else if (Math.abs((long) foot2.x() - upstream.x())
                    + Math.abs((long) foot2.z() - upstream.z()) != dryRun) {
                reason = "DRY_RUN_DISTANCE_MISMATCH";
            } else if (Math.abs((long) water2.x() - foot2.x())
                    + Math.abs((long) water2.z() - foot2.z())
                    != water2.runFromPrevious()) {
                reason = "WATER_RUN_DISTANCE_MISMATCH";
            } else {
                final var interiorCount = Math.min(16, Math.floorDiv(dryRun - 1, spacing));
                // With dryRun above 8, interiorCount is at least 1, so in practice the station
                // budget decides between the last two outcomes.
                reason = interiorCount <= 0 ? "NO_INTERIOR_SAMPLES"
                        : stations.size() + interiorCount > 8192
                                ? "STATION_BUDGET" : "ELIGIBLE_BUT_UNCHANGED";
            }
        }
        // Example shape: reason=FOOT_ROLE_MISMATCH,mountain=3@(10,4)/run=5/kind=MOUNTAIN, followed
        // by the foot and water rows.
        return "reason=" + reason
                + ",mountain=" + mountain
                + ",foot=" + foot
                + ",water=" + water;
    }

    /**
     * Renders one station as index@(x,z)/run=r/kind=k, or as index@UNAVAILABLE when the index
     * falls outside the station list.
     */
    private static String shortWaterApproachGapRow(
            List<HorizontalProfileStation> stations, ProfileStationKind[] kinds, int index) {
        if (index < 0 || index >= stations.size()) {
            return index + "@UNAVAILABLE";
        }
        final var station = stations.get(index);
        // kinds may be shorter than stations when the lengths mismatch, so the kind falls back to
        // a placeholder.
        final var kind = index < kinds.length ? kinds[index] : "UNAVAILABLE";
        return index + "@(" + station.x() + "," + station.z() + ")"
                + "/run=" + station.runFromPrevious()
                + "/kind=" + kind;
    }

    /**
     * Handles a SURFACE exit station right after a MOUNTAIN station, followed by a short dry foot
     * and then WATER. The dry run from exit to foot is replaced with unit steps, so (0,0) to a
     * foot at (3,0) becomes (1,0), (2,0), (3,0), each with run 1.
     */
    static Optional<List<HorizontalProfileStation>>
            refineConstructiveExitShortWaterApproachGap(
                    List<HorizontalProfileStation> stations, ProfileStationKind[] kinds,
                    int waterIndex, String validation, int exitIndex, StringBuilder rejection) {
        Objects.requireNonNull(stations, "stations");
        Objects.requireNonNull(kinds, "kinds");
        Objects.requireNonNull(rejection, "rejection");
        if (stations.size() != kinds.length) {
            return rejectRefinedStations(rejection,
                    "CONSTRUCTIVE_WATER_APPROACH_REFINEMENT_INPUT_MISMATCH");
        }
        // The foot must sit directly between exit and water, since waterIndex is fixed at
        // exitIndex + 2.
        if (exitIndex < 1 || waterIndex != exitIndex + 2 || waterIndex >= stations.size()
                || validation == null
                || !validation.contains("GRADED_LEFT_STRAIGHT_APPROACH_TOO_SHORT")
                || kinds[exitIndex - 1] != ProfileStationKind.MOUNTAIN
                || kinds[exitIndex] != ProfileStationKind.SURFACE
                || kinds[waterIndex - 1] != ProfileStationKind.SURFACE
                || kinds[waterIndex] != ProfileStationKind.WATER) {
            return Optional.of(stations);
        }
        var exit = stations.get(exitIndex);
        var foot = stations.get(waterIndex - 1);
        var water = stations.get(waterIndex);
        var dryRun = foot.runFromPrevious();
        // This variant only handles short dry runs of 2 to 8; longer ones are left to the
        // spaced-sample refinement.
        if (dryRun < 2
                || dryRun > 8
                || water.runFromPrevious() > 8) {
            return Optional.of(stations);
        }
        var stepX = Integer.compare(foot.x(), exit.x());
        var stepZ = Integer.compare(foot.z(), exit.z());
        if (((stepX == 0) == (stepZ == 0))
                || Integer.compare(water.x(), foot.x()) != stepX
                || Integer.compare(water.z(), foot.z()) != stepZ
                || Math.abs((long) foot.x() - exit.x())
                        + Math.abs((long) foot.z() - exit.z()) != dryRun
                || Math.abs((long) water.x() - foot.x())
                        + Math.abs((long) water.z() - foot.z())
                        != water.runFromPrevious()) {
            return Optional.of(stations);
        }
        // The foot is replaced by dryRun unit stations, so the list grows by dryRun - 1.
        var addedStations = dryRun - 1;
        if (stations.size() + addedStations > 8192) {
            return rejectRefinedStations(rejection,
                    "CONSTRUCTIVE_WATER_APPROACH_REFINEMENT_STATION_BUDGET");
        }
        var refined = new ArrayList<HorizontalProfileStation>(
                stations.size() + addedStations);
        // exitIndex + 1 is exclusive, so the copy ends with the exit station, which the steps
        // start from.
        refined.addAll(stations.subList(0, exitIndex + 1));
        for (var distance = 1; distance < dryRun; distance++) {
            refined.add(new HorizontalProfileStation(
                    Math.addExact(exit.x(), Math.multiplyExact(stepX, distance)),
                    Math.addExact(exit.z(), Math.multiplyExact(stepZ, distance)), 1));
        }
        // The foot keeps its coordinates, but its run becomes 1 because the last unit step
        // precedes it.
        refined.add(new HorizontalProfileStation(foot.x(), foot.z(), 1));
        refined.addAll(stations.subList(waterIndex, stations.size()));
        return Optional.of(List.copyOf(refined));
    }

    /**
     * Always returns empty and keeps only the first witness, so later failures never overwrite the
     * original cause.
     */
    private static Optional<List<HorizontalProfileStation>> rejectRefinedStations(
            StringBuilder rejections, String witness) {
        if (rejections.isEmpty()) {
            rejections.append(witness);
        }
        return Optional.empty();
    }

    /**
     * Removes interior unit stations that lie on straight, same-kind stretches with nearly equal
     * control radii. The surviving runs are then recomputed from the last kept station. The first
     * and last stations are always kept. refined, kinds and controlRadii must have equal lengths.
     */
    private static Optional<List<HorizontalProfileStation>> compactRefinedRoleRuns(
            List<HorizontalProfileStation> refined, ProfileStationKind[] kinds, int[] controlRadii,
            EndpointTangentConstraint constraint, StringBuilder rejections,
            ProfileRefinementState refinementState) {
        if (refined.size() != kinds.length || kinds.length != controlRadii.length) {
            return rejectRefinedStations(rejections, "COMPACTION_INPUT_MISMATCH");
        }
        // The required anchor distances come back empty on failure, and the compaction stops
        // without adding its own witness.
        final var absolute = requiredVehicleAnchorDistances(refined, constraint,
                rejections).orElse(null);
        if (absolute == null) {
            return Optional.empty();
        }
        final var output = new ArrayList<HorizontalProfileStation>();
        output.add(refined.getFirst());
        // Holds the distance summed from the first station up to source, which is what the anchor
        // distances are matched against.
        var absoluteDistance = 0L;
        // The loop stops before the last station, because every candidate needs a successor to
        // test direction and spacing.
        for (var index = 1; index + 1 < refined.size(); index++) {
            final var reference = refined.get(index - 1);
            final var source = refined.get(index);
            final var successor = refined.get(index + 1);
            absoluteDistance = Math.addExact(
                    absoluteDistance, source.runFromPrevious());
            final var incomingX = Integer.compare(source.x(), reference.x());
            final var incomingZ = Integer.compare(source.z(), reference.z());
            final var outgoingX = Integer.compare(successor.x(), source.x());
            final var outgoingZ = Integer.compare(successor.z(), source.z());
            // Radii may differ by at most 4 on either side. The 256 bound keeps a merged run
            // valid: from (0,0), stations (1,0) and (2,0) of unit runs drop out, and (3,0) is
            // appended with run 3.
            final var removable = source.runFromPrevious() == 1
                    && successor.runFromPrevious() == 1
                    && kinds[index - 1] == kinds[index]
                    && kinds[index] == kinds[index + 1]
                    && incomingX == outgoingX
                    && incomingZ == outgoingZ
                    && Math.max(
                            Math.abs((long) controlRadii[index] - controlRadii[index - 1]),
                            Math.abs((long) controlRadii[index + 1] - controlRadii[index]))
                            <= 4L
                    && Math.addExact(
                            Math.abs((long) successor.x() - output.getLast().x()),
                            Math.abs((long) successor.z() - output.getLast().z()))
                            <= 256L;
            // Even a removable station is kept when it sits at a required anchor distance or when
            // the refinement state pins it with its radius.
            if (removable && !absolute.contains(absoluteDistance)
                    && !refinementState.pinned(
                            source, controlRadii[index])) {
                continue;
            }
            // Kept stations are appended with their run measured from the last kept station, not
            // from their original predecessor.
            appendCompactedStation(output, source, rejections);
            if (!rejections.isEmpty()) {
                return Optional.empty();
            }
        }
        // The last station is appended unconditionally, so a failing final geometry check also
        // yields empty.
        appendCompactedStation(output, refined.getLast(), rejections);
        return rejections.isEmpty() ? Optional.of(List.copyOf(output)) : Optional.empty();
    }

    /**
     * Appends source only if it differs from the last output station along exactly one axis by at
     * most 256. Otherwise it records COMPACTION_GEOMETRY, unless a witness already exists, and
     * leaves the output as it was.
     */
    private static void appendCompactedStation(
            ArrayList<HorizontalProfileStation> output, HorizontalProfileStation source,
            StringBuilder rejections) {
        final var previous = output.getLast();
        final var deltaX = Math.subtractExact(source.x(), previous.x());
        final var deltaZ = Math.subtractExact(source.z(), previous.z());
        final var run = Math.addExact(Math.abs(deltaX), Math.abs(deltaZ));
        // Both deltas being zero, meaning a duplicate point, fails the same test as a diagonal
        // step.
        if ((deltaX == 0) == (deltaZ == 0)
                || run > 256) {
            if (rejections.isEmpty()) {
                rejections.append("COMPACTION_GEOMETRY");
            }
            return;
        }
        output.add(new HorizontalProfileStation(source.x(), source.z(), run));
    }

    /**
     * Delegates to the overload with -1 as its final argument.
     */
    private static Optional<List<HorizontalProfileStation>> auditOrdinaryProfileIntervals(
            List<HorizontalProfileStation> stations, int[] controlRadii,
            ProfileStationKind[] kinds, ProfileQueryContext context,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> knownFootprints,
            StringBuilder rejections) {
        return auditOrdinaryProfileIntervals(stations, controlRadii, kinds, context,
                knownFootprints, rejections, -1);
    }

}

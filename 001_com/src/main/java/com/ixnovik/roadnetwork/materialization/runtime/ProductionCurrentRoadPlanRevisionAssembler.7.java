/*
 * Builds vertical road profiles over a chain of horizontal stations. It picks a bridge deck height
 * with two monotone ramps joining the ground ends to it, and it flattens runs of mountain stations
 * onto one boxed floor height. Each station's run from its predecessor, passed through
 * maximumProfileRise with a road class, caps how far height may change between neighbours. Lower
 * and upper bound arrays, indexed like the station list, give each station's allowed band. Deck
 * search runs a cheap ground prefilter before the two-pass ramp solver for each candidate height.
 * Boxed floors are graded against the reachable prefix and nearby turns, then confirmed by span
 * queries on a ProfileQueryContext.
 */
package com.ixnovik.roadnetwork.materialization.runtime;

import com.ixnovik.roadnetwork.model.RoadClass;
import com.mojang.logging.LogUtils;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;

/**
 * Holds no state besides the logger: every helper is static and works on its arguments, so the
 * helpers can be called in any order.
 */
public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Per-station bounds after boxing, indexed like the station list; boxedMountain marks the
     * stations whose lower and upper bounds were both pinned to the chosen floor.
     */
    record BoxedFlatBands(int[] minimumY, int[] maximumY, boolean[] boxedMountain) {}

    /**
     * Floor range implied by committed anchors, with a text label naming the station that set each
     * side; the label only feeds diagnostics.
     */
    record BoxedGradeRange(int minimumY, int maximumY, String bindingAnchors) {}

    /**
     * One route point; runFromPrevious is the horizontal run from the previous station and is what
     * maximumProfileRise turns into a height step.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // The run must be 0..256 inclusive, otherwise construction fails, so a stored station
            // never carries a negative or oversized step.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    /**
     * Conditions on a left-ramp deck height that are derived from ground alone; the deck loop
     * checks them before the full ramp solver, so a rejected height skips that work.
     */
    static record LeftRampGroundPrefilter(
        int footY,
        boolean singleStation,
        boolean risingPrefixReachable,
        boolean descendingStartReachable,
        int highestInteriorGround,
        long descendingMinimumDeck
    ) {

        boolean allows(int deckY) {
            // A one-station ramp cannot change height, so only the foot height itself passes.
            if (this.singleStation) {
                return deckY == this.footY;
            }
            // A rising or level ramp ends at the deck, so the deck must clear the highest ground,
            // and every ground point must lie within the cumulative rise from the foot.
            if (deckY >= this.footY) {
                return this.risingPrefixReachable && deckY >= this.highestInteriorGround;
            }
            // A descending ramp never rises above the foot, so all ground must sit at or below it,
            // and the deck may be no lower than any ground point minus the rise still available
            // after that point.
            return this.descendingStartReachable && deckY >= this.descendingMinimumDeck;
        }
    }

    /**
     * Signals an exhausted query budget; the boxed proof loop logs and rethrows it, so it ends the
     * whole boxedMountainFlatBands call.
     */
    private static final class ProfileQueryBudgetExceeded extends RuntimeException {
        private static final long serialVersionUID = 1L;

        private ProfileQueryBudgetExceeded(String message) {
            // No suppression and no stack trace: this only signals an exhausted query budget.
            super(message, null, false, false);
        }
    }

    /**
     * Classification of each station; boxedMountainFlatBands acts only on runs of MOUNTAIN.
     */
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
     * The chosen deck height with the left ramp heights (foot to deck) and the right ramp heights
     * (deck to head), each array indexed from its own first station.
     */
    private record SelectedBridgeRamps(int deckY, int[] left, int[] right) {}

    /**
     * Splits the deck range at priorityMaximum and searches the upper part first, so a deck at or
     * above both ends and the minimum beats any lower deck that would also fit. Example: feet 64
     * and 70 with range 60..80 give priorityMaximum 70, so 70..80 is searched first, then 60..69.
     */
    private static SelectedBridgeRamps selectMonotoneBridgeRamps(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int leftStart,
        int leftEnd,
        int leftFootY,
        int rightStart,
        int rightEnd,
        int rightHeadY,
        int minimumDeckY,
        int maximumDeckY,
        RoadClass roadClass,
        LeftRampGroundPrefilter leftPrefilter,
        boolean leftInterpolates,
        boolean rightInterpolates
    ) {
        // Decks at or above both feet are tried first; lower decks only afterwards.
        int priorityMaximum = Math.max(minimumDeckY, Math.max(leftFootY, rightHeadY));
        SelectedBridgeRamps priority = selectMonotoneBridgeRampsInRange(
            stations,
            lowerBounds,
            leftStart,
            leftEnd,
            leftFootY,
            rightStart,
            rightEnd,
            rightHeadY,
            priorityMaximum,
            maximumDeckY,
            roadClass,
            leftPrefilter,
            leftInterpolates,
            rightInterpolates
        );
        if (priority != null) {
            return priority;
        }

        // Only the lower part remains; its cap is one below priorityMaximum so no deck is tried
        // twice, and the result is null when neither part fits.
        return selectMonotoneBridgeRampsInRange(
            stations,
            lowerBounds,
            leftStart,
            leftEnd,
            leftFootY,
            rightStart,
            rightEnd,
            rightHeadY,
            minimumDeckY,
            Math.min(maximumDeckY, priorityMaximum - 1),
            roadClass,
            leftPrefilter,
            leftInterpolates,
            rightInterpolates
        );
    }

    /**
     * Scans decks upward and returns the lowest one whose left and right ramps both solve, or null
     * if none does. The left ramp goes first because the prefilter can skip it cheaply, and a
     * failed left ramp makes the right one pointless.
     */
    private static SelectedBridgeRamps selectMonotoneBridgeRampsInRange(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int leftStart,
        int leftEnd,
        int leftFootY,
        int rightStart,
        int rightEnd,
        int rightHeadY,
        int minimumDeckY,
        int maximumDeckY,
        RoadClass roadClass,
        LeftRampGroundPrefilter leftPrefilter,
        boolean leftInterpolates,
        boolean rightInterpolates
    ) {
        for (int deckY = minimumDeckY; deckY <= maximumDeckY; deckY++) {
            if (!leftPrefilter.allows(deckY)) {
                continue;
            }
            // The left ramp runs from the foot to the deck; its start station is the anchor and is
            // exempt from the ground bound.
            int[] left = monotoneBridgeRamp(
                stations,
                lowerBounds,
                leftStart,
                leftEnd,
                leftFootY,
                deckY,
                true,
                roadClass,
                leftInterpolates
            );
            if (left == null) {
                continue;
            }
            // The right ramp starts at the deck and ends at the head; with startIsAnchor false, it
            // is the head station that skips the ground bound.
            int[] right = monotoneBridgeRamp(
                stations,
                lowerBounds,
                rightStart,
                rightEnd,
                deckY,
                rightHeadY,
                false,
                roadClass,
                rightInterpolates
            );
            if (right != null) {
                return new SelectedBridgeRamps(deckY, left, right);
            }
        }
        return null;
    }

    /**
     * Builds the prefilter for the left span leftStart..leftEnd from the maximumProfileRise of
     * each station's run across the span.
     */
    static LeftRampGroundPrefilter leftRampGroundPrefilter(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int leftStart,
        int leftEnd,
        int leftFootY,
        RoadClass roadClass
    ) {
        // With no interior to test, an equal start and end means a single station, and a reversed
        // span lets every deck through, leaving the ramp solver to reject it.
        if (leftStart >= leftEnd) {
            return new LeftRampGroundPrefilter(
                leftFootY,
                leftStart == leftEnd,
                true,
                true,
                Integer.MIN_VALUE,
                Long.MIN_VALUE
            );
        }

        // Total rise capacity of the whole span; Math.addExact throws instead of wrapping on
        // overflow.
        long total = 0L;
        for (int index = leftStart + 1; index <= leftEnd; index++) {
            total = Math.addExact(
                total,
                maximumProfileRise(stations.get(index).runFromPrevious(), roadClass)
            );
        }
        long cumulative = 0L;
        int highestInterior = Integer.MIN_VALUE;
        long descendingMinimumDeck = Long.MIN_VALUE;
        boolean risingPrefixReachable = true;
        boolean descendingStartReachable = true;
        // The second pass walks the same span while tracking the rise used so far. Example: with
        // rises 2 and 3, foot 64 and grounds 65 then 66, the rising prefix stays reachable
        // (65<=66, 66<=69), the descending start fails, and descendingMinimumDeck becomes
        // max(65-3, 66-0)=66.
        for (int index = leftStart + 1; index <= leftEnd; index++) {
            cumulative = Math.addExact(
                cumulative,
                maximumProfileRise(stations.get(index).runFromPrevious(), roadClass)
            );
            long groundY = lowerBounds[index];
            highestInterior = Math.max(highestInterior, lowerBounds[index]);
            // Computed in long, so the foot plus the accumulated rise cannot overflow int.
            risingPrefixReachable &= groundY <= (long) leftFootY + cumulative;
            descendingStartReachable &= groundY <= leftFootY;
            // total minus cumulative is the rise still available from this station to the deck, so
            // this is the lowest deck a descent could reach from here.
            descendingMinimumDeck = Math.max(
                descendingMinimumDeck,
                groundY - (total - cumulative)
            );
        }
        return new LeftRampGroundPrefilter(
            leftFootY,
            false,
            risingPrefixReachable,
            descendingStartReachable,
            highestInterior,
            descendingMinimumDeck
        );
    }

    /**
     * Overload that solves without interpolation, so each station follows its ground bound
     * wherever the slope limits allow.
     */
    private static int[] monotoneBridgeRamp(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int fromIndex,
        int toIndex,
        int startY,
        int endY,
        boolean startIsAnchor,
        RoadClass roadClass
    ) {
        return monotoneBridgeRamp(
            stations,
            lowerBounds,
            fromIndex,
            toIndex,
            startY,
            endY,
            startIsAnchor,
            roadClass,
            false
        );
    }

    /**
     * Solves for heights from startY at fromIndex to endY at toIndex that move only toward endY,
     * stay at or above ground and change by at most maximumProfileRise between neighbours. A
     * backward pass builds, for each station, the band from which endY is still reachable. A
     * forward pass then walks from startY, picking heights inside both that band and the step
     * limit. Returns null when no such profile exists.
     */
    private static int[] monotoneBridgeRamp(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int fromIndex,
        int toIndex,
        int startY,
        int endY,
        boolean startIsAnchor,
        RoadClass roadClass,
        boolean interpolate
    ) {
        // A reversed range has no profile, and a single station holds one height, so both ends
        // must match.
        if (fromIndex > toIndex) {
            return null;
        }
        if (fromIndex == toIndex) {
            return startY == endY ? new int[] { startY } : null;
        }
        int length = toIndex - fromIndex + 1;
        int direction = Integer.compare(endY, startY);
        // The reachable arrays are indexed by offset from fromIndex, and the last slot is pinned
        // to endY.
        int[] reachableLower = new int[length];
        int[] reachableUpper = new int[length];
        reachableLower[length - 1] = endY;
        reachableUpper[length - 1] = endY;
        // The anchored end is exempt from the ground bound, so only the free end is checked here:
        // the start when the end is the anchor, otherwise the end.
        if ((!startIsAnchor && startY < lowerBounds[fromIndex])
            || (startIsAnchor && endY < lowerBounds[toIndex])) {
            return null;
        }
        // Backward pass: the band of heights from which the end height is still reachable.
        for (int index = toIndex - 1; index >= fromIndex; index--) {
            int offset = index - fromIndex;
            // The step into the next station uses that station's run.
            int required = maximumProfileRise(stations.get(index + 1).runFromPrevious(), roadClass);
            // The anchored start station ignores ground, so the ramp can leave a foot that sits
            // below it.
            int lower = startIsAnchor && index == fromIndex
                ? Integer.MIN_VALUE
                : lowerBounds[index];
            // Rising: a station must be at least the start, its ground and the next station's
            // lower bound minus one step, and it never exceeds endY.
            if (direction > 0) {
                lower = Math.max(
                    Math.max(startY, lower),
                    Math.subtractExact(reachableLower[offset + 1], required)
                );
                reachableUpper[offset] = Math.min(
                    endY,
                    reachableUpper[offset + 1]
                );
            } else if (direction < 0) {
                // Descending: a station must be at least endY, its ground and the next lower
                // bound, and at most startY and one step above the next upper bound.
                lower = Math.max(endY, Math.max(lower, reachableLower[offset + 1]));
                reachableUpper[offset] = Math.min(
                    startY,
                    Math.addExact(reachableUpper[offset + 1], required)
                );
            } else {
                // Level: every station holds startY, which must clear its ground.
                lower = Math.max(startY, lower);
                reachableUpper[offset] = startY;
            }
            reachableLower[offset] = lower;
            // An empty band means endY cannot be reached from this station, so no profile exists.
            if (reachableLower[offset] > reachableUpper[offset]) {
                return null;
            }
        }

        // The start height must lie in the first band, otherwise the forward pass cannot stay
        // inside the bands.
        if (startY < reachableLower[0] || startY > reachableUpper[0]) {
            return null;
        }
        int[] result = new int[length];
        result[0] = startY;
        int previous = startY;
        // Forward pass: each station's window is its reachable band intersected with one step from
        // the previous height in the ramp's direction.
        for (int index = fromIndex + 1; index <= toIndex; index++) {
            int offset = index - fromIndex;
            int required = maximumProfileRise(stations.get(index).runFromPrevious(), roadClass);
            int lower = reachableLower[offset];
            int upper = reachableUpper[offset];
            int minimum;
            int maximum;
            if (direction > 0) {
                minimum = Math.max(lower, previous);
                maximum = Math.min(upper, Math.addExact(previous, required));
            } else if (direction < 0) {
                minimum = Math.max(lower, Math.subtractExact(previous, required));
                maximum = Math.min(upper, previous);
            } else {
                minimum = Math.max(lower, previous);
                maximum = Math.min(upper, previous);
            }
            if (minimum > maximum) {
                return null;
            }
            // The preferred height is the ground bound, or, when interpolating, the
            // rounded straight line between both ends by Manhattan progress.
            int ideal = lowerBounds[index];
            if (interpolate && direction != 0) {
                long distance = Math.abs(
                    (long) stations.get(index).x() - stations.get(fromIndex).x()
                ) + Math.abs(
                    (long) stations.get(index).z() - stations.get(fromIndex).z()
                );
                long total = Math.abs(
                    (long) stations.get(toIndex).x() - stations.get(fromIndex).x()
                ) + Math.abs(
                    (long) stations.get(toIndex).z() - stations.get(fromIndex).z()
                );
                long change = (long) endY - startY;
                // Example: startY 60, endY 70, total distance 20 and this station 7 away give
                // scaled = 10*7 + 10 = 80 and floorDiv(80, 20) = 4, so ideal is 64; the half-total
                // term rounds the exact 63.5 up.
                long scaled = Math.addExact(Math.multiplyExact(change, distance), total / 2L);
                ideal = Math.toIntExact(Math.addExact(
                    startY,
                    Math.floorDiv(scaled, total)
                ));
            }
            // The last station is forced to endY; the others take the ideal clamped into their
            // window, so the ramp hugs the ground or the straight line where the slope allows.
            previous = index == toIndex
                ? endY
                : Math.max(minimum, Math.min(maximum, ideal));
            // Only the forced last height can fall outside its window.
            if (previous < minimum || previous > maximum) {
                return null;
            }
            result[offset] = previous;
        }
        // Confirms that the walk finished on endY.
        return previous == endY ? result : null;
    }

    /**
     * Rising variant with the start as anchor; a lower end is refused before solving.
     */
    private static int[] monotoneAscendingBridgeRamp(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int fromIndex,
        int toIndex,
        int startY,
        int endY,
        RoadClass roadClass
    ) {
        return endY < startY
            ? null
            : monotoneBridgeRamp(
                stations,
                lowerBounds,
                fromIndex,
                toIndex,
                startY,
                endY,
                true,
                roadClass
            );
    }

    /**
     * Falling variant with the end as anchor, so the start must clear ground; a higher end is
     * refused before solving.
     */
    private static int[] monotoneDescendingBridgeRamp(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int fromIndex,
        int toIndex,
        int startY,
        int endY,
        RoadClass roadClass
    ) {
        return endY > startY
            ? null
            : monotoneBridgeRamp(
                stations,
                lowerBounds,
                fromIndex,
                toIndex,
                startY,
                endY,
                false,
                roadClass
            );
    }

    /**
     * Accumulates failure reasons in the first slot of a caller-owned array, joined with ';'; a
     * null array turns recording off.
     */
    private static void recordWaterBridgePreparationFailure(
        String[] failure,
        String reason
    ) {
        if (failure != null) {
            failure[0] = failure[0] == null ? reason : failure[0] + ";" + reason;
        }
    }

    /**
     * True when the step from first to second moves by exactly the given sign on each axis (-1, 0
     * or 1), so a zero sign demands no movement on that axis.
     */
    private static boolean forwardStep(
        List<HorizontalProfileStation> stations,
        int first,
        int second,
        int requiredSignX,
        int requiredSignZ
    ) {
        return Integer.compare(stations.get(second).x(), stations.get(first).x()) == requiredSignX
            && Integer.compare(stations.get(second).z(), stations.get(first).z()) == requiredSignZ;
    }

    /**
     * Keeps only the first rejection reason written to the builder and always returns an empty
     * result, so callers can return its value directly.
     */
    private static Optional<int[]> rejectFlatGroups(StringBuilder reason, String value) {
        if (reason.isEmpty()) {
            reason.append(value);
        }
        return Optional.empty();
    }

    /**
     * Convenience form that discards the rejection reason.
     */
    static Optional<BoxedFlatBands> boxedMountainFlatBands(
        List<HorizontalProfileStation> stations,
        ProfileStationKind[] kinds,
        int[] unchangedLowerBounds,
        int[] unchangedUpperBounds,
        ProfileQueryContext probe,
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints
    ) {
        return boxedMountainFlatBands(
            stations,
            kinds,
            unchangedLowerBounds,
            unchangedUpperBounds,
            probe,
            footprints,
            new StringBuilder()
        );
    }

    /**
     * Walks maximal MOUNTAIN runs that have a station on both sides. For each run whose scope
     * shares no common height, it picks one floor height and writes it into both bound arrays for
     * the run's stations. The bounds are copied first, so the inputs stay unchanged and later runs
     * see the earlier pinned floors. Returns empty at the first unsupported run, writing one
     * reason if rejection is still empty.
     */
    static Optional<BoxedFlatBands> boxedMountainFlatBands(
        List<HorizontalProfileStation> stations,
        ProfileStationKind[] kinds,
        int[] unchangedLowerBounds,
        int[] unchangedUpperBounds,
        ProfileQueryContext probe,
        List<CurrentChunkStructureTargetRegistry.KnownFootprint> footprints,
        StringBuilder rejection
    ) {
        int[] lower = unchangedLowerBounds.clone();
        int[] upper = unchangedUpperBounds.clone();
        boolean[] boxed = new boolean[kinds.length];
        boolean changed = false;
        int geometricPortalStart = -1;
        // start stops two before the end, and the while loop keeps end at most the second-to-last
        // index, so bandStart and bandEnd always exist.
        for (int start = 1; start + 1 < kinds.length; start++) {
            if (kinds[start] != ProfileStationKind.MOUNTAIN) {
                continue;
            }
            int end = start;
            while (end + 1 < kinds.length - 1
                && kinds[end + 1] == ProfileStationKind.MOUNTAIN) {
                end++;
            }
            // The portal stations on either side of the mountain run.
            int bandStart = start - 1;
            int bandEnd = end + 1;
            int flatBeforeEnd = tunnelFlatScopeLast(
                stations,
                kinds,
                start,
                end,
                unchangedLowerBounds,
                unchangedUpperBounds
            );
            int surfaceMaximum = Integer.MIN_VALUE;
            int tunnelMinimum = Integer.MAX_VALUE;
            // Compares the highest ground with the lowest ceiling, from the opening portal through
            // the last flat-scope station given by tunnelFlatScopeLast.
            for (int index = bandStart; index <= flatBeforeEnd; index++) {
                surfaceMaximum = Math.max(surfaceMaximum, unchangedLowerBounds[index]);
                tunnelMinimum = Math.min(tunnelMinimum, unchangedUpperBounds[index]);
            }
            // The mountain run only needs a boxed floor when no common height fits its scope.
            if (surfaceMaximum <= tunnelMinimum) {
                start = end;
                continue;
            }

            boolean straightBand = straightStationRun(stations, bandStart, bandEnd);
            // Heights still reachable at the first portal from the already graded prefix.
            int previousLower = lower[0];
            int previousUpper = upper[0];
            // Carries the band forward with MAIN road class rises, intersecting each station's
            // current bounds, and stops early once the band is empty.
            for (int index = 1; index <= bandStart && previousLower <= previousUpper; index++) {
                int maximumRise = maximumProfileRise(
                    stations.get(index).runFromPrevious(),
                    RoadClass.MAIN
                );
                previousLower = Math.toIntExact(Math.max(
                    (long) lower[index],
                    (long) previousLower - maximumRise
                ));
                previousUpper = Math.toIntExact(Math.min(
                    (long) upper[index],
                    (long) previousUpper + maximumRise
                ));
            }
            if (previousLower > previousUpper) {
                if (rejection.isEmpty()) {
                    rejection.append("BOXED_TUNNEL_CURRENT_PREFIX_UNREACHABLE@").append(start).append('-').append(end);
                }
                return Optional.empty();
            }
            // The floor must also fit the closing portal's band.
            int minimum = Math.max(previousLower, unchangedLowerBounds[bandEnd]);
            int maximum = Math.min(previousUpper, unchangedUpperBounds[bandEnd]);
            int adjacentTurnPortal = bandEnd;
            // Fallback for a straight band where the closing portal's ground lies above every
            // reachable height and the forefield qualifies: either bridge-bound, or surface-bound
            // with the two runs after the last mountain station totalling at most 4097.
            if (minimum > maximum && straightBand
                && unchangedLowerBounds[bandEnd] > previousUpper
                && (bridgeBoundTunnelForefield(stations, kinds, start, end)
                    || surfaceBoundTunnelForefield(stations, kinds, start, end)
                        && (long) stations.get(bandEnd).runFromPrevious()
                            + stations.get(bandEnd + 1).runFromPrevious() <= 4097L)) {
                // Let the closing portal take one rise step and end the span at the last mountain station.
                int maximumRise = maximumProfileRise(
                    stations.get(bandEnd).runFromPrevious(),
                    RoadClass.MAIN
                );
                minimum = Math.max(previousLower, unchangedLowerBounds[bandEnd] - maximumRise);
                maximum = Math.min(previousUpper, unchangedUpperBounds[bandEnd] + maximumRise);
                adjacentTurnPortal = end;
            }

            // Narrows the floor range further by the stations around any turn whose window
            // straddles the span.
            int[] adjustedFloor = boxedAdjacentTurnFloorRange(
                stations,
                unchangedLowerBounds,
                unchangedUpperBounds,
                bandStart,
                adjacentTurnPortal,
                minimum,
                maximum
            );
            int firstCandidateY = adjustedFloor[0];
            int lastCandidateY = adjustedFloor[1];

            HorizontalProfileStation first = stations.get(bandStart);
            HorizontalProfileStation last = stations.get(adjacentTurnPortal);
            int directionX = Integer.compare(last.x(), first.x());
            int directionZ = Integer.compare(last.z(), first.z());
            // Manhattan length of the span between the two portals, which the straight-span rule
            // below tests.
            int remainingDistance = Math.addExact(
                Math.abs(last.x() - first.x()),
                Math.abs(last.z() - first.z())
            );
            // A straight span must be axis-aligned and between 3 and 4096 blocks long.
            if (firstCandidateY > lastCandidateY || (straightBand && (
                remainingDistance < 3
                    || remainingDistance > 4096
                    || (directionX == 0) == (directionZ == 0)))) {
                if (rejection.isEmpty()) {
                    rejection.append("BOXED_TUNNEL_BOUNDARY_UNSUPPORTED@").append(start).append('-').append(end);
                }
                return Optional.empty();
            }
            boolean found = false;
            // Records the opening portal of the first run that needs boxing; it stays fixed for
            // later runs and decides which stations count as committed anchors.
            if (geometricPortalStart < 0) {
                geometricPortalStart = bandStart;
            }
            // This range and its anchor label only feed the diagnostics below; the candidate loop
            // uses firstCandidateY..lastCandidateY.
            BoxedGradeRange gradeRange = boxedCommittedAnchorFloorRange(
                stations,
                kinds,
                lower,
                upper,
                geometricPortalStart,
                bandStart,
                adjacentTurnPortal,
                firstCandidateY,
                lastCandidateY
            );
            // Diagnostics are written only when probe.logOnce returns true for these values.
            if (probe.logOnce(
                "boxed-proof-begin",
                start,
                end,
                bandStart,
                adjacentTurnPortal,
                first.x(),
                first.z(),
                last.x(),
                last.z(),
                remainingDistance,
                straightBand,
                firstCandidateY,
                lastCandidateY,
                gradeRange.minimumY(),
                gradeRange.maximumY(),
                gradeRange.bindingAnchors(),
                probe.usedQueries(),
                probe.cachedQueryCounts()
            )) {
                LOGGER.info(
                    "DTC Road boxed proof begin body={}..{} portals={}..{} "
                        + "start=({}, {}) end=({}, {}) length={} straight={} "
                        + "localY={}..{} committedAnchorY={}..{} anchors={} queriesBefore={} cache={}",
                    start,
                    end,
                    bandStart,
                    adjacentTurnPortal,
                    first.x(),
                    first.z(),
                    last.x(),
                    last.z(),
                    remainingDistance,
                    straightBand,
                    firstCandidateY,
                    lastCandidateY,
                    gradeRange.minimumY(),
                    gradeRange.maximumY(),
                    gradeRange.bindingAnchors(),
                    probe.usedQueries(),
                    probe.cachedQueryCounts()
                );
                LOGGER.info(
                    "DTC Road boxed boundary detail={}",
                    boxedBoundaryDiagnostic(
                        stations,
                        kinds,
                        unchangedLowerBounds,
                        unchangedUpperBounds,
                        start,
                        end,
                        adjacentTurnPortal,
                        firstCandidateY,
                        lastCandidateY,
                        firstCandidateY,
                        lastCandidateY
                    )
                );
                LOGGER.info(
                    "DTC Road boxed current-prefix candidate body={}..{} "
                        + "necessaryY={}..{} flatTurnPhysicalProof=REQUIRED",
                    start,
                    end,
                    previousLower,
                    previousUpper
                );
            }
            // The lowest floor height whose span passes the physical query wins.
            for (int y = firstCandidateY; y <= lastCandidateY; y++) {
                // Query count before this height, so the logs show what one candidate cost.
                int queriesBeforeCandidate = probe.usedQueries();
                boolean available;
                try {
                    // A straight band is checked from portal to portal; a curved band is checked
                    // from the first mountain station to the closing portal.
                    available = straightBand
                        ? boxedFlatSpanAvailable(probe, footprints, stations, bandStart, adjacentTurnPortal, y)
                        : boxedCurvedSpanAvailable(
                            probe,
                            footprints,
                            stations,
                            start,
                            bandEnd,
                            y
                        );
                } catch (ProfileQueryBudgetExceeded exhausted) {
                    // Budget exhaustion is logged with this candidate and rethrown, ending the
                    // whole search instead of trying higher floors.
                    LOGGER.warn(
                        "DTC Road boxed proof interrupted body={}..{} floorY={} "
                            + "queriesBefore={} queriesAfter={} cache={} pending={}",
                        start,
                        end,
                        y,
                        queriesBeforeCandidate,
                        probe.usedQueries(),
                        probe.cachedQueryCounts(),
                        exhausted.getMessage()
                    );
                    throw exhausted;
                }
                if (probe.logOnce(
                    "boxed-proof-end",
                    start,
                    end,
                    y,
                    available,
                    queriesBeforeCandidate,
                    probe.usedQueries(),
                    probe.cachedQueryCounts()
                )) {
                    LOGGER.info(
                        "DTC Road boxed proof end body={}..{} floorY={} available={} "
                            + "queriesBefore={} queriesAfter={} cache={}",
                        start,
                        end,
                        y,
                        available,
                        queriesBeforeCandidate,
                        probe.usedQueries(),
                        probe.cachedQueryCounts()
                    );
                }
                if (!available) {
                    continue;
                }
                // Only the mountain stations are pinned; the portals keep their own bands.
                for (int index = start; index <= end; index++) {
                    lower[index] = y;
                    upper[index] = y;
                    boxed[index] = true;
                }
                changed = true;
                found = true;
                break;
            }
            if (!found) {
                if (rejection.isEmpty()) {
                    rejection.append("BOXED_TUNNEL_EARTHWORK_UNSAFE@").append(start).append('-').append(end);
                }
                return Optional.empty();
            }
            // Resume after this run; the loop increment moves to the first station past it.
            start = end;
        }
        // Also empty when no run needed boxing, and rejection is left untouched in that case.
        return changed ? Optional.of(new BoxedFlatBands(lower, upper, boxed)) : Optional.empty();
    }

    /**
     * Builds one line of text with the bounds in play and the two stations on each side of the
     * mountain run, for logging only.
     */
    static String boxedBoundaryDiagnostic(
        List<HorizontalProfileStation> stations,
        ProfileStationKind[] kinds,
        int[] lowerBounds,
        int[] upperBounds,
        int start,
        int end,
        int portalEnd,
        int previousLower,
        int previousUpper,
        int nextLower,
        int nextUpper
    ) {
        StringBuilder detail = new StringBuilder()
            .append("phase=BEFORE_BOXED_BODY_SELECTION,scope=")
            .append(start - 1)
            .append("..")
            .append(portalEnd)
            .append(",boundaryBeforeTurn=")
            .append(previousLower)
            .append("..")
            .append(previousUpper)
            .append(",boundaryAfterTurn=")
            .append(nextLower)
            .append("..")
            .append(nextUpper)
            .append(",stations=");
        // LinkedHashSet keeps the listed order and drops repeated indices; indices outside the
        // route are skipped below.
        LinkedHashSet<Integer> indices = new LinkedHashSet<>();
        indices.add(start - 2);
        indices.add(start - 1);
        indices.add(end + 1);
        indices.add(end + 2);
        for (int index : indices) {
            if (index < 0 || index >= stations.size()) {
                continue;
            }
            HorizontalProfileStation station = stations.get(index);
            detail.append('{')
                .append(index)
                .append("@(")
                .append(station.x())
                .append(',')
                .append(station.z())
                .append("):run=")
                .append(station.runFromPrevious())
                .append(":kind=")
                .append(kinds[index])
                .append(":band=")
                .append(lowerBounds[index])
                .append("..")
                .append(upperBounds[index])
                .append('}');
        }
        return detail.toString();
    }

    /**
     * Combines the local floor range with committed anchors. Each anchor allows its own band
     * widened by one block per block of run between it and the span, and the tightest lower and
     * upper bounds win. Example: an anchor with band 70..90 lying 5 blocks before start gives
     * 65..95.
     */
    static BoxedGradeRange boxedCommittedAnchorFloorRange(
        List<HorizontalProfileStation> stations,
        ProfileStationKind[] kinds,
        int[] lowerBounds,
        int[] upperBounds,
        int portalStart,
        int start,
        int end,
        int localLower,
        int localUpper
    ) {
        // Prefix sums of the runs, so the run between any two stations is a difference of two
        // entries.
        long[] cumulative = new long[stations.size()];
        for (int index = 1; index < cumulative.length; index++) {
            cumulative[index] = Math.addExact(
                cumulative[index - 1],
                stations.get(index).runFromPrevious()
            );
        }
        long lower = localLower;
        long upper = localUpper;
        String lowerAnchor = "local";
        String upperAnchor = "local";
        for (int index = 0; index < stations.size(); index++) {
            // Anchors are both route ends and every station up to the first portal.
            boolean realAnchor = (index == 0 || index == stations.size() - 1)
                || index <= portalStart;
            if (!realAnchor) {
                continue;
            }
            // Run to the nearer end of the span; an anchor inside the span has zero run.
            long run = index < start
                ? cumulative[start] - cumulative[index]
                : index > end ? cumulative[index] - cumulative[end] : 0L;
            // run times 1000, floor-divided by 1000, equals run, and multiplyExact throws on
            // overflow instead of wrapping.
            long allowance = Math.floorDiv(Math.multiplyExact(run, 1000), 1000L);
            long candidateLower = Math.subtractExact(lowerBounds[index], allowance);
            long candidateUpper = Math.addExact(upperBounds[index], allowance);
            HorizontalProfileStation station = stations.get(index);
            String anchor = index + "@(" + station.x() + "," + station.z() + "):"
                + kinds[index] + ":" + lowerBounds[index] + ".." + upperBounds[index]
                + ":run=" + run;
            // The comparisons are strict, so on ties the earliest anchor keeps the label.
            if (candidateLower > lower) {
                lower = candidateLower;
                lowerAnchor = anchor;
            }
            if (candidateUpper < upper) {
                upper = candidateUpper;
                upperAnchor = anchor;
            }
        }
        return new BoxedGradeRange(
            Math.toIntExact(lower),
            Math.toIntExact(upper),
            "lower=" + lowerAnchor + ",upper=" + upperAnchor
        );
    }

    /**
     * Returns the floor range for the span start..end, tightened by every direction change whose
     * surrounding window partly overlaps the span; window stations outside the span add their
     * bounds. A turn leaves the range alone when its window lies wholly inside or wholly outside
     * the span, or has under 6 blocks of run on either side.
     */
    private static int[] boxedAdjacentTurnFloorRange(
        List<HorizontalProfileStation> stations,
        int[] lowerBounds,
        int[] upperBounds,
        int start,
        int end,
        int defaultLower,
        int defaultUpper
    ) {
        int lower = defaultLower;
        int upper = defaultUpper;
        for (int turn = 1; turn + 1 < stations.size(); turn++) {
            HorizontalProfileStation previous = stations.get(turn - 1);
            HorizontalProfileStation current = stations.get(turn);
            HorizontalProfileStation next = stations.get(turn + 1);
            int beforeX = Integer.compare(current.x(), previous.x());
            int beforeZ = Integer.compare(current.z(), previous.z());
            int afterX = Integer.compare(next.x(), current.x());
            int afterZ = Integer.compare(next.z(), current.z());
            // Equal step signs before and after mean there is no turn here.
            if (beforeX == afterX && beforeZ == afterZ) {
                continue;
            }
            // Extend the turn by at least 6 blocks of run on each side.
            int previousStart = turn;
            int lengthBefore = 0;
            // Each step adds the run at previousStart before moving back. Example: runs of 4 give
            // 4 then 8, so previousStart lands two stations before the turn.
            while (previousStart > 0 && lengthBefore < 6) {
                lengthBefore = Math.addExact(
                    lengthBefore,
                    stations.get(previousStart).runFromPrevious()
                );
                previousStart--;
            }
            int nextEnd = turn;
            int lengthAfter = 0;
            while (nextEnd + 1 < stations.size() && lengthAfter < 6) {
                lengthAfter = Math.addExact(
                    lengthAfter,
                    stations.get(nextEnd + 1).runFromPrevious()
                );
                nextEnd++;
            }
            if (lengthBefore < 6
                || lengthAfter < 6
                || previousStart > end
                || nextEnd < start
                || (previousStart >= start && nextEnd <= end)) {
                continue;
            }
            // Only window stations outside the span constrain the floor; the stations inside are
            // the ones being boxed.
            for (int index = previousStart; index <= nextEnd; index++) {
                if (index < start || index > end) {
                    lower = Math.max(lower, lowerBounds[index]);
                    upper = Math.min(upper, upperBounds[index]);
                }
            }
        }
        return new int[] { lower, upper };
    }

}

/*
 * Builds vertical road profiles over a list of horizontal stations. Each station has an allowed
 * height band and a kind, and the height change between neighbours is capped by maximumProfileRise
 * over the incoming run. Forward reachability intervals are carried from the first station onward.
 * When a surface station's band lies wholly below what is reachable,
 * completePostEngineeredDownhillBridges turns it into a ravine bridge deck, reruns the engineering
 * passes and repeats until no forward interval is empty. selectReachableProfileHeights chooses
 * concrete heights that end at a given height, and failures return Optional.empty with text
 * appended to a shared StringBuilder.
 */
package com.ixnovik.roadnetwork.materialization.runtime;
import com.ixnovik.cities.city.terrain.v4.DtcV4TerrainView;
import com.ixnovik.roadnetwork.model.RoadClass;
import com.ixnovik.roadnetwork.model.RoadEdge;
import com.ixnovik.roadnetwork.model.RoadPosition;
import com.ixnovik.roadnetwork.planning.EngineeringCandidate;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

public final class ProductionCurrentRoadPlanRevisionAssembler implements CurrentRoadPlanRevisionAssembler {
    /**
     * One horizontal sample of the route: block column x/z plus the horizontal run from the
     * previous station, which is the run the grade limit is computed over.
     */
    record HorizontalProfileStation(int x, int z, int runFromPrevious) {
        HorizontalProfileStation {
            // The run must lie in 0..256, so a station never sits more than 256 blocks from its
            // predecessor; anything else throws at construction.
            if (runFromPrevious < 0 || runFromPrevious > 256) {
                throw new IllegalArgumentException("INVALID_PROFILE_STATION_RUN");
            }
        }
    }

    private enum ProfileRouteShape { X_THEN_Z, Z_THEN_X, X_MIDLINE, Z_MIDLINE }

    /**
     * Parallel per-station arrays indexed by station position; every array is expected to have one
     * entry per station.
     */
    record ProfileStationBands(int[] groundY, int[] minimumY, int[] maximumY, long[] distanceFromStart,
                               DtcV4TerrainView.PlannedSurface[] surfaces, ProfileStationKind[] kinds) {}

    enum ProfileStationKind {
        SURFACE, BRIDGE_APPROACH, WATER, RAVINE, MOUNTAIN;

        /**
         * Every kind except SURFACE counts as engineered, so a BRIDGE_APPROACH station is
         * engineered too.
         */
        private boolean engineered() {
            return this != SURFACE;
        }
    }
    /**
     * Lets one proof attempt draw at most one unit from a TerminalProofBudget that may be shared
     * with other permits.
     */
    private static final class TerminalProofPermit {
        private final TerminalProofBudget budget;
        /**
         * Once set, further tryAcquire calls succeed without spending more budget.
         */
        private boolean acquired;
        /**
         * Records that an acquire was refused because the shared budget had no units left.
         */
        private boolean budgetExhausted;

        private TerminalProofPermit(TerminalProofBudget budget) {
            this.budget = Objects.requireNonNull(budget, "budget");
        }

        private boolean tryAcquire(StringBuilder diagnostic) {
            // A second call on an already acquired permit does not count against the budget again.
            if (acquired) {
                return true;
            }
            // With the budget at its cap, the permit is refused; the diagnostic is written only if
            // nothing was reported earlier, so an earlier reason is kept.
            if (budget.used >= budget.maximumProofs) {
                budgetExhausted = true;
                if (diagnostic.isEmpty()) {
                    diagnostic.append("DETOUR_TERMINAL_PROOF_BUDGET");
                }
                return false;
            }
            // The shared counter moves only on a first successful acquire, e.g. with maximumProofs
            // 3 and used 2 this call makes used 3 and the next new permit is refused.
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
     * A named copy of kinds and bands taken at one engineering phase, used by the diagnostic
     * builders.
     */
    record ProfileBandSnapshot(String phase, ProfileStationKind[] kinds, int[] minimumY, int[] maximumY) {
        ProfileBandSnapshot {
            // The arrays are cloned here so later edits to the caller's working arrays do not
            // change an earlier snapshot.
            kinds = kinds.clone();
            minimumY = minimumY.clone();
            maximumY = maximumY.clone();
        }
    }
    /**
     * Result of the downhill bridge repair: repaired bands and kinds, the forward reachability
     * recomputed from them, and the flat group ids from the last turn window pass.
     */
    record PostEngineeredProfileBands(int[] minimumY, int[] maximumY, ProfileStationKind[] kinds,
                                              int[] reachableMinimum, int[] reachableMaximum, int[] flatGroups) {}
    static Optional<PostEngineeredProfileBands> completePostEngineeredDownhillBridges(
            List<HorizontalProfileStation> stations, ProfileStationBands source,
            int[] heights, int[] providerV4FlatGroups, int[] post4Lower, int[] post4Upper,
            int firstRightAdjacentBridge, int secondEndY, RoadClass roadClass,
            ProfileQueryContext queryContext,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> anchoredFootprints,
            EndpointTangentConstraint endpointTangents, StringBuilder failureReason) {
        // All inputs are cloned, so the caller's arrays stay unchanged whether the repair succeeds
        // or fails.
        int stationCount = stations.size();
        int[] minimumY = source.minimumY().clone();
        int[] maximumY = source.maximumY().clone();
        ProfileStationKind[] kinds = source.kinds().clone();
        int[] reachableMinimum = post4Lower.clone();
        int[] reachableMaximum = post4Upper.clone();
        int[] currentHeights = heights.clone();
        int[] currentFlatGroups = providerV4FlatGroups.clone();
        // Index of the last bridge repaired; each new target must lie further right, which stops
        // the loop from repairing the same station twice and ensures it ends.
        int repairedLeftAdjacentBridge = -1;
        int bridgeIndex = firstRightAdjacentBridge;
        while (bridgeIndex >= 0) {
            // A target is refused if it does not advance, is one of the first two stations or the
            // last station, is in a flat group, is already engineered, or its terrain surface is
            // not DRY_PASSABLE.
            if (bridgeIndex <= repairedLeftAdjacentBridge || bridgeIndex < 2 || bridgeIndex + 1 >= stationCount
                    || currentFlatGroups[bridgeIndex] >= 0
                    || kinds[bridgeIndex] != ProfileStationKind.SURFACE
                    || source.surfaces()[bridgeIndex].kind() != DtcV4TerrainView.SurfaceKind.DRY_PASSABLE) {
                return Optional.empty();
            }
            // Finds the last station before the bridge whose own minimum binds tighter than the
            // minimum carried forward from its predecessor, defaulting to station 0.
            int leftAdjacentTransition = 0;
            for (int transition = 1; transition < bridgeIndex; transition++) {
                int transitionRise = maximumProfileRise(
                        stations.get(transition).runFromPrevious(), roadClass);
                if (minimumY[transition] > reachableMinimum[transition - 1] - transitionRise) {
                    leftAdjacentTransition = transition;
                }
            }
            int providerHeight = currentHeights[leftAdjacentTransition];
            // A negative height at that station rejects the repair.
            if (providerHeight < 0) {
                return Optional.empty();
            }
            int allowedRise = maximumProfileRise(
                    stations.get(bridgeIndex).runFromPrevious(), roadClass);
            // Lowest and highest heights reachable at the bridge from the predecessor's interval,
            // e.g. reach 70..72 with an allowed rise of 2 gives 68..74.
            int preManifestLeft = Math.subtractExact(reachableMinimum[bridgeIndex - 1], allowedRise);
            int preManifestRight = Math.addExact(reachableMaximum[bridgeIndex - 1], allowedRise);
            // Only a downhill gap is repaired: the station's whole band must lie below the lowest
            // reachable height, otherwise this method does not apply.
            if (maximumY[bridgeIndex] >= preManifestLeft) {
                return Optional.empty();
            }
            // Rise allowed over the remaining distance to the last station, so the deck can still
            // reach secondEndY.
            int tailRise = maximumProfileRise(Math.toIntExact(
                    source.distanceFromStart()[stationCount - 1]
                            - source.distanceFromStart()[bridgeIndex]), roadClass);
            // The deck keeps at least five blocks of clearance above the ground.
            int deckMinimum = Math.max(Math.max(preManifestLeft, Math.subtractExact(
                    secondEndY, tailRise)), Math.addExact(source.groundY()[bridgeIndex], 5));
            // Example: pre-manifest 68..74, secondEndY 66, tailRise 6 and ground 50 give
            // deckMinimum max(68, 60, 55) = 68 and deckMaximum min(74, 72) = 72.
            int deckMaximum = Math.min(preManifestRight, Math.addExact(
                    secondEndY, tailRise));
            // An empty deck range means no deck height satisfies reach, clearance and the end
            // height together.
            if (deckMinimum > deckMaximum) {
                return Optional.empty();
            }
            // Bands and kinds before the repair are kept to check afterwards that no previously
            // fixed station was loosened.
            ProfileStationKind[] beforeRepairKinds = kinds.clone();
            int[] beforeRepairMinimum = minimumY.clone();
            int[] beforeRepairMaximum = maximumY.clone();
            // Marks stations whose band was already fixed: flat group members, engineered
            // stations, and neighbours of stations whose kind bridgeCompatible accepts.
            boolean[] postManifestBounds = new boolean[stationCount];
            for (int boundaryIndex = 0; boundaryIndex < stationCount; boundaryIndex++) {
                postManifestBounds[boundaryIndex] |= currentFlatGroups[boundaryIndex] >= 0
                        || kinds[boundaryIndex] != ProfileStationKind.SURFACE;
                if (bridgeCompatible(kinds[boundaryIndex])) {
                    if (boundaryIndex > 0) postManifestBounds[boundaryIndex - 1] = true;
                    if (boundaryIndex + 1 < stationCount) postManifestBounds[boundaryIndex + 1] = true;
                }
            }
            // The target itself must not be one of those fixed stations.
            if (postManifestBounds[bridgeIndex]) return Optional.empty();
            // The target becomes a RAVINE station with the deck range as its band before the
            // ravine bridge preparation runs.
            kinds[bridgeIndex] = ProfileStationKind.RAVINE;
            minimumY[bridgeIndex] = deckMinimum;
            maximumY[bridgeIndex] = deckMaximum;
            // A one-element holder so the preparation can hand back a rejection code, which is
            // appended only when one was set.
            String[] bridgeRejection = new String[1];
            if (!prepareReachableGradedRavineBridge(bridgeIndex, stations, source.surfaces(), kinds,
                    source.groundY(), minimumY, maximumY, source.distanceFromStart(),
                    reachableMinimum, reachableMaximum, secondEndY,
                    roadClass, queryContext, anchoredFootprints, bridgeRejection)) {
                if (bridgeRejection[0] != null) failureReason.append(bridgeRejection[0]);
                return Optional.empty();
            }
            // The later passes run in a fixed order because constrainEngineeredRuns yields the
            // heights that constrainVehicleTurnWindows needs to derive flat groups; any failure
            // ends the whole repair.
            if (!tightenBridgeBearingBands(stations, kinds, source.groundY(), minimumY,
                    maximumY, queryContext, failureReason)) return Optional.empty();
            currentHeights = constrainEngineeredRuns(stations, kinds, minimumY, maximumY,
                    failureReason).orElse(null);
            if (currentHeights == null) return Optional.empty();
            currentFlatGroups = constrainVehicleTurnWindows(stations, kinds, minimumY, maximumY,
                    currentHeights, endpointTangents, failureReason).orElse(null);
            if (currentFlatGroups == null) return Optional.empty();
            // Each fixed station must keep its kind, and its band may only narrow (minimum not
            // lower, maximum not higher); any other change rejects the repair with that station's
            // index.
            for (int boundaryIndex = 0; boundaryIndex < stationCount; boundaryIndex++) {
                if (!postManifestBounds[boundaryIndex] || (kinds[boundaryIndex] == beforeRepairKinds[boundaryIndex]
                        && minimumY[boundaryIndex] >= beforeRepairMinimum[boundaryIndex]
                        && maximumY[boundaryIndex] <= beforeRepairMaximum[boundaryIndex])) {
                    continue;
                }
                failureReason.append("POST_ENGINEERED_BOUND_SELECTION_CHANGED@")
                        .append(boundaryIndex);
                return Optional.empty();
            }
            repairedLeftAdjacentBridge = bridgeIndex;
            // Reset to -1 so that, if the forward sweep finds no empty interval, the loop ends and
            // the repaired bands are returned.
            bridgeIndex = -1;
            // Recompute forward reachability; the first empty band is the next bridge to repair.
            reachableMinimum[0] = minimumY[0];
            reachableMaximum[0] = maximumY[0];
            // Each station's reachable interval is its band intersected with the predecessor's
            // interval widened by the grade limit; e.g. reach 68..72 with a rise of 2 and a band
            // of 40..80 gives 66..74.
            for (int boundaryIndex = 1; boundaryIndex < stationCount; boundaryIndex++) {
                int forwardRise = maximumProfileRise(
                        stations.get(boundaryIndex).runFromPrevious(), roadClass);
                int reachable = Math.max(minimumY[boundaryIndex], Math.subtractExact(
                        reachableMinimum[boundaryIndex - 1], forwardRise));
                reachableMinimum[boundaryIndex] = reachable;
                int reachableTop = Math.min(maximumY[boundaryIndex], Math.addExact(
                        reachableMaximum[boundaryIndex - 1], forwardRise));
                reachableMaximum[boundaryIndex] = reachableTop;
                // An empty interval makes this station the next repair target, which must lie
                // right of the one just repaired.
                if (reachable > reachableTop) {
                    bridgeIndex = boundaryIndex;
                    break;
                }
            }
        }
        // Reached only when a full forward sweep found every interval non-empty.
        return Optional.of(new PostEngineeredProfileBands(minimumY, maximumY, kinds,
                reachableMinimum, reachableMaximum, currentFlatGroups));
    }
    /**
     * Same selection without station kinds, so the preference for stations before bridge
     * approaches is never applied.
     */
    static Optional<int[]> selectReachableProfileHeights(List<HorizontalProfileStation> stations,
                                                                 int[] solvedV4Heights, int[] forwardLower,
                                                                 int[] forwardUpper, int[] flatGroupIds, int selectedEndY,
                                                                 RoadClass roadClass,
                                                                 StringBuilder failureReason) {
        return selectReachableProfileHeights(stations, solvedV4Heights, forwardLower, forwardUpper,
                flatGroupIds, null, selectedEndY, roadClass, failureReason);
    }

    /**
     * Picks one height per station inside the forward bands, keeping each flat group level and
     * ending exactly at selectedEndY.
     */
    static Optional<int[]> selectReachableProfileHeights(List<HorizontalProfileStation> stations,
                                                                 int[] solvedV4Heights, int[] forwardLower,
                                                                 int[] forwardUpper, int[] flatGroupIds,
                                                                 ProfileStationKind[] kinds, int selectedEndY,
                                                                 RoadClass roadClass,
                                                                 StringBuilder failureReason) {
        int stationCount = stations.size();
        // Needs at least two stations and arrays all of the station count; kinds may be null.
        if (stationCount < 2 || solvedV4Heights.length != stationCount
                || forwardLower.length != stationCount || forwardUpper.length != stationCount
                || flatGroupIds.length != stationCount || kinds != null && kinds.length != stationCount) {
            return rejectFlatGroups(failureReason, "PROFILE_HEIGHT_INPUT_MISMATCH");
        }
        // Group ids are recorded when a run of one id starts, so an id that starts a second run is
        // reported as non-contiguous; negative ids mean no group.
        Set<Integer> completedGroups = new HashSet<>();
        for (int i = 0; i < stationCount; i++) {
            if (flatGroupIds[i] >= 0 && (i == 0 || flatGroupIds[i] != flatGroupIds[i - 1])
                    && !completedGroups.add(flatGroupIds[i])) {
                return rejectFlatGroups(failureReason, "NON_CONTIGUOUS_FLAT_GROUP@" + i);
            }
        }
        int[] lower = forwardLower.clone();
        int[] upper = forwardUpper.clone();
        for (int i = 0; i < stationCount; i++) {
            if (i > 0) {
                // Inside a flat group the limit is 0, forcing equal heights; otherwise it is the
                // rise allowed over this station's run.
                int limit = flatGroupIds[i] >= 0 && flatGroupIds[i] == flatGroupIds[i - 1]
                        ? 0 : maximumProfileRise(stations.get(i).runFromPrevious(), roadClass);
                // Narrows each band by the predecessor's band widened by the limit, e.g. previous
                // 60..64, limit 2 and input 50..70 give 58..66.
                lower[i] = Math.max(lower[i], Math.subtractExact(lower[i - 1], limit));
                upper[i] = Math.min(upper[i], Math.addExact(upper[i - 1], limit));
            }
            if (lower[i] > upper[i]) return rejectFlatGroups(failureReason, "FLAT_GROUP_FORWARD_GRADE@" + i);
        }
        // The chosen end height must lie in the last station's narrowed band or no profile can end
        // there.
        if (selectedEndY < lower[stationCount - 1] || selectedEndY > upper[stationCount - 1]) {
            return rejectFlatGroups(failureReason, "FLAT_GROUP_END_HEIGHT@" + (stationCount - 1));
        }
        int[] selected = new int[stationCount];
        selected[stationCount - 1] = selectedEndY;
        // The backward pass fixes each station from its chosen successor, using the successor's
        // incoming run for the limit, so every step stays within the grade.
        for (int i = stationCount - 2; i >= 0; i--) {
            boolean keepsFlatGroup = flatGroupIds[i] >= 0 && flatGroupIds[i] == flatGroupIds[i + 1];
            int limit = keepsFlatGroup ? 0
                    : maximumProfileRise(stations.get(i + 1).runFromPrevious(), roadClass);
            int boundedLower = Math.max(lower[i], Math.subtractExact(selected[i + 1], limit));
            int boundedUpper = Math.min(upper[i], Math.addExact(selected[i + 1], limit));
            if (boundedLower > boundedUpper) {
                if (failureReason.isEmpty()) {
                    failureReason.append("BACKWARD_GRADE_OR_CUT_FILL@").append(i);
                }
                return Optional.empty();
            }
            // Flat group members copy the successor's height; other stations aim for the solved
            // height and are clamped into range below.
            int desired = keepsFlatGroup ? selected[i + 1] : solvedV4Heights[i];
            // Two ungrouped surface stations before a bridge approach keep the higher downstream height.
            if (kinds != null && i + 2 < stationCount && kinds[i] == ProfileStationKind.SURFACE
                    && kinds[i + 1] == ProfileStationKind.SURFACE
                    && kinds[i + 2] == ProfileStationKind.BRIDGE_APPROACH
                    && flatGroupIds[i] < 0 && flatGroupIds[i + 1] < 0
                    && selected[i + 1] > solvedV4Heights[i]) {
                desired = selected[i + 1];
            }
            // Clamps the desired height into the interval, e.g. desired 75 with bounds 66..70
            // gives 70.
            selected[i] = Math.max(boundedLower, Math.min(boundedUpper, desired));
        }
        return Optional.of(selected);
    }
    /**
     * Renders up to three stations before the failing one with position, kind, ground, allowed
     * band and reachable interval, separated by '|'.
     */
    private static String forwardBandHistory(List<HorizontalProfileStation> stations,
                                             ProfileStationKind[] kinds, int[] groundY, int[] minimumY,
                                             int[] maximumY, int[] reachableMinimum, int[] reachableMaximum,
                                             int failingIndex) {
        StringBuilder history = new StringBuilder();
        // The window starts at 0 when the failing index is below 3 and is empty when the failing
        // index is 0.
        for (int i = Math.max(0, failingIndex - 3); i < failingIndex; i++) {
            if (!history.isEmpty()) history.append('|');
            HorizontalProfileStation station = stations.get(i);
            history.append(i).append("@(").append(station.x()).append(',').append(station.z())
                    .append("):").append(kinds[i]).append(":g").append(groundY[i]).append(":a")
                    .append(minimumY[i]).append("..").append(maximumY[i]).append(":r")
                    .append(reachableMinimum[i]).append("..").append(reachableMaximum[i]);
        }
        return history.toString();
    }

    /** Describes the two stations before successorIndex and all four band snapshots. */
    static String coalescedMixedBridgeUpstreamWitness(List<HorizontalProfileStation> stations,
                                                              int[] groundY, int successorIndex,
                                                              ProfileBandSnapshot post2,
                                                              ProfileBandSnapshot post3,
                                                              ProfileBandSnapshot post4,
                                                              ProfileBandSnapshot journeyBefore,
                                                              int[] reachableMinimum,
                                                              int[] reachableMaximum) {
        StringBuilder witness = new StringBuilder();
        // A successorIndex of 0 gives an empty string, and 1 gives only the leftAdjacent entry.
        for (int i = Math.max(0, successorIndex - 2); i < successorIndex; i++) {
            HorizontalProfileStation station = stations.get(i);
            if (!witness.isEmpty()) witness.append('|');
            witness.append(i == successorIndex - 1 ? "leftAdjacent=" : "predecessor=")
                    .append(i).append("@(").append(station.x()).append(',').append(station.z())
                    .append(")/run=").append(station.runFromPrevious()).append("/ground=")
                    .append(groundY[i]);
            // Snapshots are always written in the order post2, post3, post4, journeyBefore, each
            // as phase=kind:min..max for this station.
            for (ProfileBandSnapshot snapshot : List.of(post2, post3, post4, journeyBefore)) {
                witness.append('/').append(snapshot.phase()).append('=')
                        .append(snapshot.kinds()[i]).append(':').append(snapshot.minimumY()[i])
                        .append("..").append(snapshot.maximumY()[i]);
            }
            witness.append("/boundaryReach=").append(reachableMinimum[i]).append("..")
                    .append(reachableMaximum[i]);
        }
        return witness.toString();
    }

    /**
     * Builds the failure text for an empty forward interval at failingIndex, which must be at
     * least 1 because the predecessor's reach is read.
     */
    static String engineeredForwardGradeDiagnostic(List<HorizontalProfileStation> stations,
                                                           ProfileStationKind[] kinds,
                                                           int[] groundY,
                                                           int[] minimumY,
                                                           int[] maximumY,
                                                           int[] reachableMinimum,
                                                           int[] reachableMaximum,
                                                           int[] flatGroupIds,
                                                           boolean[] engineeredBounds,
                                                           RoadClass roadClass,
                                                           int failingIndex,
                                                           List<ProfileBandSnapshot> snapshots) {
        // lowerSource and upperSource are the last stations before the failure whose own band
        // bound is tighter than the carried reach, pointing at where each side of the interval was
        // set; both default to 0.
        int lowerSource = 0;
        int upperSource = 0;
        for (int i = 1; i < failingIndex; i++) {
            int transitionLimit = maximumProfileRise(stations.get(i).runFromPrevious(), roadClass);
            if (minimumY[i] > reachableMinimum[i - 1] - transitionLimit) lowerSource = i;
            if (maximumY[i] < reachableMaximum[i - 1] + transitionLimit) upperSource = i;
        }
        // The incoming range is the predecessor's reach widened by this rise, i.e. the heights the
        // failing station could have taken.
        int finalRise = maximumProfileRise(stations.get(failingIndex).runFromPrevious(), roadClass);
        StringBuilder diagnostic = new StringBuilder("ENGINEERED_FORWARD_GRADE@")
                .append(failingIndex).append("[previous=").append(reachableMinimum[failingIndex - 1])
                .append("..").append(reachableMaximum[failingIndex - 1]).append(",rise=")
                .append(finalRise).append(",incoming=")
                .append(reachableMinimum[failingIndex - 1] - finalRise).append("..")
                .append(reachableMaximum[failingIndex - 1] + finalRise).append(",lowerSource=")
                .append(lowerSource).append(",upperSource=").append(upperSource)
                .append(",stations=");
        // Insertion order sets the report order and duplicates collapse, so a source inside the
        // window is printed once.
        Set<Integer> reported = new LinkedHashSet<>();
        // Reports from three stations before to six after the failure, clipped to the station
        // list.
        for (int i = Math.max(0, failingIndex - 3);
             i <= Math.min(stations.size() - 1, failingIndex + 6); i++) reported.add(i);
        reported.add(lowerSource);
        reported.add(upperSource);
        // When the failing station is in a flat group, the group's last station and up to two
        // after it are also reported.
        if (flatGroupIds[failingIndex] >= 0) {
            int last = failingIndex;
            while (last + 1 < stations.size()
                    && flatGroupIds[last + 1] == flatGroupIds[failingIndex]) last++;
            for (int i = last; i <= Math.min(stations.size() - 1, last + 2); i++) reported.add(i);
        }
        for (int i : reported) {
            HorizontalProfileStation station = stations.get(i);
            diagnostic.append('{').append(i).append("@(").append(station.x()).append(',')
                    .append(station.z()).append("):run=").append(station.runFromPrevious())
                    .append(",g=").append(groundY[i]);
            for (ProfileBandSnapshot snapshot : snapshots) {
                diagnostic.append(',').append(snapshot.phase()).append('=')
                        .append(snapshot.kinds()[i]).append(':').append(snapshot.minimumY()[i])
                        .append("..").append(snapshot.maximumY()[i]);
            }
            // AFTER_TURNS shows the current bands after all snapshots; boxed shows the
            // engineeredBounds flag.
            diagnostic.append(",AFTER_TURNS=").append(kinds[i]).append(':')
                    .append(minimumY[i]).append("..").append(maximumY[i]).append(",group=")
                    .append(flatGroupIds[i]).append(",boxed=").append(engineeredBounds[i]);
            // Reachable intervals are printed only up to the failing station.
            if (i <= failingIndex) {
                diagnostic.append(",reachable=").append(reachableMinimum[i]).append("..")
                        .append(reachableMaximum[i]);
            }
            diagnostic.append('}');
        }
        return diagnostic.append(']').toString();
    }

    /**
     * Builds the stations for one route shape and profiles them as a first attempt.
     */
    private static Optional<EngineeringCandidate> profiledCandidate(DtcV4TerrainView terrain,
            RoadEdge slot, RoadPosition start, RoadPosition end,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> anchoredFootprints,
            ProfileRouteShape shape, int maximumStations, ProfileQueryContext queryContext,
            StringBuilder failureReason) {
        // Endpoint heights outside -4096..4095 are refused before any stations are built.
        if (start.y() < -4096 || start.y() > 4095 || end.y() < -4096 || end.y() > 4095) {
            return rejectProfile(failureReason, "ENDPOINT_Y_OUT_OF_RANGE");
        }
        // An empty result from station building is reported as a station budget or geometry
        // failure.
        List<HorizontalProfileStation> stations = horizontalProfileStations(
                start, end, shape, maximumStations).orElse(null);
        if (stations == null) {
            return rejectProfile(failureReason, "STATION_BUDGET_OR_GEOMETRY");
        }
        // Uses the defaults for a first attempt: endpoints treated as already proved, tangents
        // aligned, no tangent constraint and no terminal proof permit.
        return profiledCandidate(terrain, slot, start, end, anchoredFootprints, stations,
                queryContext, failureReason, true, true, EndpointTangentConstraint.none(), null);
    }

    private static Optional<EngineeringCandidate> profiledCandidate(DtcV4TerrainView terrain,
            RoadEdge slot, RoadPosition start, RoadPosition end,
            List<CurrentChunkStructureTargetRegistry.KnownFootprint> anchoredFootprints,
            List<HorizontalProfileStation> stations, ProfileQueryContext queryContext,
            StringBuilder failureReason, boolean endpointsProvedPreviously,
            boolean endpointTangentsAligned,
            EndpointTangentConstraint endpointTangents, TerminalProofPermit terminalProofPermit) {
        // Each call gets a new ProfileRefinementState, so no refinement state carries over between
        // candidates.
        return profiledCandidate(terrain, slot, start, end, anchoredFootprints, stations,
                queryContext, failureReason, endpointsProvedPreviously, endpointTangentsAligned,
                endpointTangents, terminalProofPermit, new ProfileRefinementState());
    }

}
